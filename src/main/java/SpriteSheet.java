/*
 * Wraps one image, shared through an LruCache keyed by image id, as a grid of equal cells; the
 * constructors derive the cell size from the whole image, from a given cell size, or from a column
 * and row count. drawCell picks a cell in row-major order from the column count. drawPanel paints
 * a filled rounded box with the first cell stamped on each corner, and drawTiled builds a box of
 * cells from a 3x3 tile layout. release drops only this sheet's reference to the image, which
 * imageCache keeps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private static int fillColor = 16375721;
    private static int borderColor = 13918483;
    private static int accentColor = 16354068;
    public int imageWidth;
    public int imageHeight;
    public int cellWidth;
    public int cellHeight;
    private Image image;
    public int columns;
    private int[] cellCache;
    /**
     * loadImage looks images up here first and adds them after ImageBank loads them.
     */
    public static LruCache imageCache = new LruCache(16);

    public SpriteSheet(int imageId) {
        this.loadImage(imageId);
        this.cellWidth = this.imageWidth;
        this.cellHeight = this.imageHeight;
        this.columns = 1;
    }

    public SpriteSheet(int imageId, int cellWidth, int cellHeight, byte unused) {
        this.loadImage(imageId);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // Columns are the number of whole cells across; an image narrower than one cell still
        // counts as one column.
        this.columns = this.imageWidth / this.cellWidth;
        if (this.columns == 0) {
            ++this.columns;
        }

    }

    public SpriteSheet(int imageId, int columns, int rows) {
        this.loadImage(imageId);
        this.columns = columns;
        // For example, a 60x40 image with 3 columns and 2 rows has 20x20 cells.
        this.cellWidth = this.imageWidth / this.columns;
        this.cellHeight = this.imageHeight / rows;
        if (this.columns == 0) {
            ++this.columns;
        }

    }

    private final void loadImage(int imageId) {
        if ((this.image = (Image)imageCache.get(imageId)) == null) {
            imageCache.put(this.image = ImageBank.loadImage(imageId), imageId);
        }

        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.LEFT|Graphics.TOP);
    }

    public final void drawCell(Graphics g, int x, int y, int cell, int transform) {
        // Cell n comes from column n % columns and row n / columns; with 4 columns, cell 6 is
        // taken from column 2, row 1.
        g.drawRegion(this.image, cell % this.columns * this.cellWidth, cell / this.columns * this.cellHeight, this.cellWidth, this.cellHeight, transform, x, y, Graphics.LEFT|Graphics.TOP);
    }

    public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        // Label.strokeStyle tracks the stroke style last set, so setStrokeStyle is called only on
        // a change.
        if (Label.strokeStyle != Graphics.SOLID) {
            Label.strokeStyle = Graphics.SOLID;
            g.setStrokeStyle(Graphics.SOLID);
        }

        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width - 1, height - 1, 4, 4);
        // Label.foreground records the color left set on g.
        g.setColor(Label.foreground = accentColor);
        g.drawRoundRect(x + 2, y + 2, width - 5, height - 5, 4, 4);
        // corner positions on the right and bottom edges
        width += x - this.cellWidth;
        height += y - this.cellHeight;
        // The first cell is drawn at all four corners, with a different transform for each of the
        // last three.
        g.drawRegion(this.image, 0, 0, this.cellWidth, this.cellHeight, 0, x, y, Graphics.LEFT|Graphics.TOP);
        g.drawRegion(this.image, 0, 0, this.cellWidth, this.cellHeight, 5, width, y, Graphics.LEFT|Graphics.TOP);
        g.drawRegion(this.image, 0, 0, this.cellWidth, this.cellHeight, 6, x, height, Graphics.LEFT|Graphics.TOP);
        g.drawRegion(this.image, 0, 0, this.cellWidth, this.cellHeight, 3, width, height, Graphics.LEFT|Graphics.TOP);
    }

    public final void drawTiled(Graphics g, int x, int y, int cols, int rows) {
        // cols and rows become last indexes; a 4x3 box takes source columns 0, 1, 1 and 2 times
        // cellWidth, and rows 0, 1 and 2 times cellHeight.
        --cols;
        --rows;
        int srcY = 0;
        int row = 0;

        // first and last rows/columns use the edge tiles, the rest the middle tile
        while(row <= rows) {
            if (row == rows) {
                srcY += this.cellHeight;
            }

            int col = 0;
            int srcX = 0;
            int dx = x;

            while(col <= cols) {
                if (col == cols) {
                    srcX += this.cellWidth;
                }

                g.drawRegion(this.image, srcX, srcY, this.cellWidth, this.cellHeight, 0, dx, y, Graphics.LEFT|Graphics.TOP);
                if (col == 0) {
                    srcX = this.cellWidth;
                }

                ++col;
                dx += this.cellWidth;
            }

            if (row == 0) {
                srcY = this.cellHeight;
            }

            ++row;
            y += this.cellHeight;
        }

    }

    public final void release() {
        // Only this sheet's reference is dropped; the image stays in imageCache.
        this.image = null;
        this.cellCache = null;
    }
}
