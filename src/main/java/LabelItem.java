/*
 * Text item with an optional one-pixel outline and an optional rounded frame. Its setters
 * re-measure through layout, which adds the outline and frame margins to the text size. paintAt
 * draws the frame, then four offset outline copies, then the text, using Label's shared font and
 * colour cache.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Label {

    private String text;
    /**
     * 0 means no frame, 1 a frame in focus colours, and 2 a frame in active colours with black
     * text.
     */
    private int frameStyle;
    private boolean outlined;
    private boolean formatted;
    private char[] charBuffer2;
    private int cursor;
    private int fontId;
    private int outlineColor;
    public int textColor;

    public LabelItem(Sprite parent) {
        super(parent);
        this.fontId = defaultFontIndex;
    }

    /**
     * Frame and outline are cleared before setText, so an outline must be set afterwards;
     * setOutline re-measures to include it.
     */
    public final LabelItem setTextAt(int x, int y, String text) {
        this.frameStyle = 0;
        this.outlined = false;
        this.posX = x;
        this.posY = y;
        this.setText(text);
        return this;
    }

    public final LabelItem setFramedTextAt(int x, int y, String text, boolean framed) {
        this.frameStyle = framed ? 2 : 1;
        this.outlined = false;
        this.posX = x;
        this.posY = y;
        this.setText(text);
        return this;
    }

    public final void setOutline(int color) {
        this.outlined = true;
        this.outlineColor = color;
        this.layout();
    }

    public final void setText(String value) {
        this.text = value;
        this.cursor = 0;
        this.layout();
    }

    public final void setFramed(boolean framed) {
        this.frameStyle = framed ? 2 : 1;
    }

    public final void setFontId(int id) {
        this.fontId = id;
        this.layout();
    }

    /**
     * The outline adds one pixel on each side, and the frame adds 4 px on each side horizontally
     * and 3 px vertically, matching the insets in paintAt; 40x12 text with both becomes 50x20.
     */
    private void layout() {
        TextSize size = Label.measureText(null, this.fontId, this.text);
        this.formatted = size.multiline != 0;
        this.width = size.width;
        this.height = size.height;
        if (this.outlined) {
            this.width += 2;
            this.height += 2;
        }
        if (this.frameStyle != 0) {
            this.width += 8;
            this.height += 6;
        }
    }

    public final void onDispose() {
        this.charBuffer2 = null;
        this.text = null;
    }

    private void drawTextColored(Graphics g, int x, int y, int color) {
        // Label.foreground caches the colour last set on g, so a repeated colour skips setColor.
        if (Label.foreground != color) {
            Label.foreground = color;
            g.setColor(color);
        }
        if (this.formatted) {
            Label.drawString(this.text, x, y, this.width, 0);
        } else {
            g.drawString(this.text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paintAt(Graphics g, int x, int y) {
        int fillColor = this.textColor;
        if (this.frameStyle != 0) {
            int borderFill = PictureItem.focusFillColor;
            int borderStroke = PictureItem.focusBorderColor;
            fillColor = PictureItem.labelColor;
            if (this.frameStyle == 2) {
                borderFill = PictureItem.activeFillColor;
                borderStroke = PictureItem.activeBorderColor;
                fillColor = 0;
            }
            g.setColor(borderFill);
            g.fillRoundRect(x, y, this.width, this.height, 5, 5);
            g.setColor(borderStroke);
            g.drawRoundRect(x + 1, y + 1, this.width - 3, this.height - 3, 4, 4);
            x += 4;
            y += 3;
            // g.setColor was called directly above, so the cache is invalidated.
            Label.foreground = -1;
        }
        Label.setFont(this.fontId);
        if (this.outlined) {
            // The shift by one keeps the left and top outline copies at x-1 and y-1 inside the
            // measured box.
            x++;
            y++;
            this.drawTextColored(g, x - 1, y, this.outlineColor);
            this.drawTextColored(g, x + 1, y, this.outlineColor);
            this.drawTextColored(g, x, y - 1, this.outlineColor);
            this.drawTextColored(g, x, y + 1, this.outlineColor);
        }
        this.drawTextColored(g, x, y, fillColor);
    }
}
