/*
 * Captioned panel drawn either as a grid of sprite-sheet tiles or as a rounded placeholder box.
 * setCaption and setPicture re-run fitToWidth, which measures the item with a cell-sized margin
 * and lowers the font until the item fits the screen. paintAt centres the caption inside that
 * margin. The public static colours are shared with LabelItem's frame drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class PictureItem extends Label {

    /**
     * Total horizontal and vertical margin around the caption; paintAt puts half of it on each
     * side.
     */
    private int captionX;
    private int captionY;
    private String caption;
    private String[] lines;
    private TextSize[] lineInfos;
    private SpriteSheet picture;
    private int scrollX;
    private int scrollY;
    /**
     * Set for sheets from setPicture, so measure rounds the size to whole cells that drawTiled can
     * fill.
     */
    private boolean scaled;
    private int fontId;
    private boolean hidden;
    private static int placeholderFill = 8157879;
    private static int placeholderBorder = 16777215;
    public static int focusFillColor = 4870274;
    public static int focusBorderColor = 7769782;
    public static int labelColor = 13224922;
    public static int activeFillColor = 14870270;
    public static int activeBorderColor = 5000268;
    public static int defaultPad = 0;
    private static int emptyMarkerColor = 16711680;

    public PictureItem(Sprite parent) {
        super(parent);
        this.fontId = AppState.smallFontLevel;
    }

    public final PictureItem setCaption(String text) {
        this.caption = text;
        this.lines = null;
        this.scrollX = 0;
        this.scrollY = 0;
        this.fitToWidth();
        return this;
    }

    public final void setPicture(int iconIndex) {
        if (this.picture != null) {
            this.picture.release();
            this.picture = null;
        }
        this.picture = new SpriteSheet(1102, 3, 3);
        this.scaled = true;
        this.fitToWidth();
    }

    private void measure() {
        int cellW;
        int cellH;
        cellW = 12;
        cellH = 12;
        if (this.picture != null) {
            cellW = this.picture.cellWidth;
            cellH = this.picture.cellHeight;
        }
        this.captionX = cellW;
        this.captionY = cellH;
        this.lineInfos = null;
        // With no caption, width and height keep their previous values and only the margins are
        // reset.
        if (this.caption == null) {
            return;
        }
        TextSize size = Label.measureText(null, this.fontId, this.caption);
        this.width = cellW + size.width;
        this.height = cellH + size.height;
        if (this.picture != null && scaled) {
            // round the size up to whole tiles, widening the caption margins accordingly
            int rem;
            // With cellWidth 10 and a text width of 33, width is 43, rem 3 and pad 7, giving width
            // 50 and captionX 17; the caption is then drawn 8 px in, 33 px wide.
            if ((rem = this.width % this.picture.cellWidth) != 0) {
                int pad = this.picture.cellWidth - rem;
                this.width += pad;
                this.captionX += pad;
            }
            if ((rem = this.height % this.picture.cellHeight) != 0) {
                int pad = this.picture.cellHeight - rem;
                this.height += pad;
                this.captionY += pad;
            }
        }
    }

    private void fitToWidth() {
        this.measure();
        // Stops at font 0 even if the item is still 8 px or less from the screen width.
        while (this.width >= GameScreen.width - 8 && this.fontId != 0) {
            this.fontId--;
            this.measure();
        }
        this.setAlignment(3);
    }

    public final void onDispose() {
        if (this.picture != null) {
            this.picture.release();
            this.picture = null;
        }
        this.caption = null;
        this.lines = null;
        this.lineInfos = null;
    }

    public final void paintAt(Graphics g, int x, int y) {
        Label.setFont(this.fontId);
        // strokeStyle caches the stroke set on g. The placeholder outline is drawn with the solid
        // stroke.
        if (Label.strokeStyle != Graphics.SOLID) {
            Label.strokeStyle = Graphics.SOLID;
            g.setStrokeStyle(Graphics.SOLID);
        }
        if (this.picture != null) {
            if (scaled) {
                // The tile counts divide exactly when measure rounded the size to whole cells.
                this.picture.drawTiled(g, x, y,
                        this.width / this.picture.cellWidth, this.height / this.picture.cellHeight);
            } else {
                this.picture.drawPanel(g, x, y, this.width, this.height);
            }
        } else {
            g.setColor(placeholderFill);
            g.fillRoundRect(x, y, this.width, this.height, 5, 5);
            g.setColor(placeholderBorder);
            g.drawRoundRect(x + 1, y + 1, this.width - 3, this.height - 3, 4, 4);
        }
        if (this.caption == null) {
            if (!this.hidden) {
                int centerX = x + (this.width >> 1);
                g.setColor(emptyMarkerColor);
                // Draws five lines widening upward from the bottom centre, from 1 px to 9 px,
                // forming a downward triangle; this happens only when lines holds entries.
                if (this.lines != null && 0 < this.lines.length) {
                    int baseY = y + this.height - 1;
                    for (int step = 0; step < 5; step++) {
                        g.drawLine(centerX - step, baseY - step, centerX + step, baseY - step);
                    }
                }
            }
        } else if (!this.hidden) {
            g.setColor(labelColor);
            // The caption is inset by half of each margin and wrapped to the width minus the
            // horizontal margin.
            Label.drawString(this.caption, x + this.captionX / 2, y + this.captionY / 2, this.width - this.captionX, 1);
        }
        // Colours were set directly on g, so the shared colour cache is invalidated.
        Label.foreground = -1;
    }
}
