/*
 * A Label that draws either a whole image or one cell of a sprite sheet. setImage sets frame -1 so
 * paintAt draws the full image, while setRegion cuts the image into cells of the widget's own size
 * and setFrame chooses which cell paintAt draws. Both setters release the previous sheet first.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteWidget extends Label {
    private SpriteSheet sprite;
    private int frame;
    private int regionState;
    private boolean hidden;

    public SpriteWidget(Sprite owner) {
        super(owner);
    }

    public final SpriteWidget setImage(int x, int y, int imageId) {
        this.onDispose();
        this.posX = x;
        this.posY = y;
        this.sprite = new SpriteSheet(imageId);
        this.width = this.sprite.imageWidth;
        this.height = this.sprite.imageHeight;
        this.frame = -1;
        this.regionState = 0;
        return this;
    }

    public final SpriteWidget setRegion(int x, int y, int imageId, int width, int height) {
        this.onDispose();
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.sprite = new SpriteSheet(imageId, width, height, (byte)0);
        this.regionState = 0;
        this.frame = 0;
        return this;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final void onDispose() {
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }

    }

    public final void paintAt(Graphics g, int x, int y) {
        if (!this.hidden) {
            if (this.frame != -1) {
                // The frame is a cell index in drawCell's row-major order; LiveView passes digits
                // 0 to 9 directly.
                this.sprite.drawCell(g, x, y, this.frame, 0);
            } else {
                this.sprite.draw(g, x, y);
            }
        }
    }
}
