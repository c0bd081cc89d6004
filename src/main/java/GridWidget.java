import javax.microedition.lcdui.Graphics;

public final class GridWidget extends Label {

    private SpriteSheet baseSprite;
    private SpriteSheet gridSprite;
    private int highlightIndex;
    private long   highlightExpiry;

    public GridWidget(Sprite owner) {
        super(owner);
    }

    // configure(x, y, imageId, gridImageId, columns, rows)
    // Releases any previous sheets, loads the base image and the grid sheet,
    // and takes its size from the base image.
    public final GridWidget configure(int x, int y,
                                      int imageId,
                                      int gridImageId, int columns, int rows) {
        // Release previous sprites if re-configuring
        onDispose();

        posX = x;
        posY = y;
        baseSprite = new SpriteSheet(imageId);
        // The size comes from the base image. indexAt instead checks bounds against the grid
        // sheet's image.
        width      = baseSprite.imageWidth;
        height     = baseSprite.imageHeight;
        gridSprite = new SpriteSheet(gridImageId, columns, rows);
        highlightIndex       = -1;
        highlightExpiry = 0;
        return this;
    }

    // Highlights one grid cell; a non-zero duration (ms) clears it again after that time.
    public final void highlight(int index, int duration) {
        highlightIndex       = index;
        highlightExpiry = 0;    // reset before applying new duration
        // With index -1 or a duration of 0 there is no expiry; the highlight stays until the next
        // call.
        if (index != -1 && duration != 0) {
            highlightExpiry = GameScreen.now + duration;
        }
    }

    // Releases both sprite sheets.
    public final void onDispose() {
        if (baseSprite != null) {
            baseSprite.release();
            baseSprite = null;
        }
        if (gridSprite != null) {
            gridSprite.release();
            gridSprite = null;
        }
    }

    public final void paintAt(Graphics g, int posX, int posY) {
        // Expiry is only checked while painting, so the highlight ends at the first paint after
        // its time.
        if (highlightExpiry != 0 && GameScreen.now >= highlightExpiry) {
            highlightIndex       = -1;
            highlightExpiry = 0;
        }
        // configure must have run after any onDispose, since both sheets are null afterwards.
        baseSprite.draw(g, posX, posY);
        if (highlightIndex != -1) {
            // Cells are numbered row by row: with 3 columns, index 5 is column 2, row 1. The cell
            // drawn is the one with the same index.
            gridSprite.drawCell(g,
                                posX + (highlightIndex % gridSprite.columns)
                                       * gridSprite.cellWidth,
                                posY + (highlightIndex / gridSprite.columns)
                                       * gridSprite.cellHeight,
                                highlightIndex, 0);
        }
    }

    // Returns the grid cell under a pointer event, or -1.
    public final int indexAt(int pointer) {
        if ((pointer & 0xFFF) != 241) {
            return -1;
        }
        int px = ((pointer >>> 12) & 0x3FF) - posX;
        int py = ((pointer >>> 22) & 0x3FF) - posY;
        if (px < 0 || px >= gridSprite.imageWidth
                || py < 0 || py >= gridSprite.imageHeight) {
            return -1;
        }
        // Matches the numbering in paintAt, so the result can be passed to highlight. For example,
        // 20 px cells, 3 columns, px 45 and py 25 give 2 + 1 * 3 = 5.
        return (px / gridSprite.cellWidth)
             + (py / gridSprite.cellHeight) * gridSprite.columns;
    }
}
