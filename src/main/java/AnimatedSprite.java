/*
 * Label that cycles through a run of cells in row 0 of a SpriteSheet, stepping one cell each
 * frameDelay milliseconds of GameScreen.now as it is painted.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Label
{
    private SpriteSheet frameSet;
    private int startFrame;
    private int endFrame;
    private int frameIndex;
    private long nextFrameTime;
    private int frameDelay;

    public AnimatedSprite(Sprite owner)
    {
        super(owner);
    }

    public final AnimatedSprite setup(int unused, int y, int startFrame, int frameCount,
                                      int frameDelay, int imageId, int columns, int rows)
    {
        // Releases any sheet from an earlier setup before a new one is loaded.
        onDispose();

        posX = 0;
        posY = y;
        this.frameDelay = frameDelay;
        frameSet = new SpriteSheet(imageId, columns, rows);
        width = frameSet.cellWidth;
        height = frameSet.cellHeight;
        this.startFrame = startFrame;
        this.frameIndex = startFrame;
        // endFrame is exclusive: start 2 with 3 frames shows cells 2, 3, 4, then 2 again.
        endFrame = startFrame + frameCount;

        return this;
    }

    public final void onDispose()
    {
        if (frameSet != null)
        {
            frameSet.release();
            frameSet = null;
        }
    }

    public final void paintAt(Graphics g, int x, int y)
    {
        // Advances at most one cell per paint, however late the call is.
        if (GameScreen.now >= nextFrameTime)
        {
            nextFrameTime = GameScreen.now + frameDelay;
            frameIndex++;
            if (frameIndex >= endFrame)
                frameIndex = startFrame;
        }
        frameSet.drawCell(g, x, y, frameIndex, 0);
    }
}
