import javax.microedition.lcdui.Graphics;

/**
 * Paints one plain shape: configure sets the bounds and shape fields, and paintAt picks a Graphics
 * primitive by shapeType. Before drawing, the colour and stroke style are compared with Label's
 * shared foreground and strokeStyle. They are pushed to Graphics only when they differ, so those
 * statics must always match what was last set on Graphics.
 */
public final class ShapeWidget extends Label {

    private int shapeType;
    private int color;
    private int reserved;      // always 0, never read
    private int arcWidth;
    private int arcHeight;

    public ShapeWidget(Sprite sprite) {
        super(sprite);
    }

    // Only the size is taken from the arguments; position (0,0), colour (0x10)
    // and shape (2, filled rectangle) are fixed.
    public final ShapeWidget configure(int posX, int posY, int width, int height,
            int arg1, int arg2, int color, int shapeType) {
        this.posX = 0;
        this.posY = 0;
        this.width = width;
        this.height = height;
        this.arcWidth = 0;
        this.arcHeight = 0;
        this.color = 0x10;
        this.shapeType = 0x2;
        this.reserved = 0;
        return this;
    }

    public final void onDispose() {
    }

    public final void paintAt(Graphics g, int posX, int posY) {
        if (foreground != color) {
            g.setColor(foreground = color);
        }
        if (strokeStyle != Graphics.SOLID) {
            strokeStyle = Graphics.SOLID;
            g.setStrokeStyle(Graphics.SOLID);
        }

        // A shapeType outside 0 to 6 draws nothing.
        switch (shapeType) {
        case 0x00:
            g.drawLine(posX, posY, posX + width, posY + height);
            break;
        case 0x01:
            // MIDP outline primitives cover width + 1 pixels, so one is subtracted to match the
            // filled size.
            g.drawRect(posX, posY, width - 1, height - 1);
            break;
        case 0x02:
            g.fillRect(posX, posY, width, height);
            break;
        case 0x03:
            g.drawRoundRect(posX, posY, width - 1, height - 1, arcWidth, arcHeight);
            break;
        case 0x04:
            g.fillRoundRect(posX, posY, width, height, arcWidth, arcHeight);
            break;
        case 0x05:
            // For the arc shapes, the two arc fields act as the start angle and the arc angle in
            // degrees.
            g.drawArc(posX, posY, width, height, arcWidth, arcHeight);
            break;
        case 0x06:
            g.fillArc(posX, posY, width, height, arcWidth, arcHeight);
            break;
        }
    }
}
