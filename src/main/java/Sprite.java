/*
 * Screen objects kept in GameScreen.objects, each owning a list of Labels that render paints at
 * offsets from the sprite's position. A new sprite links itself in after the last sprite not
 * marked removed and raises GameScreen.enteringCount. close and arrange raise
 * GameScreen.closingCount and GameScreen.movingCount, and stopMoving lowers movingCount. arrange
 * sets up a slide between the current position and a target found from the children's bounding
 * box, and each later render call moves the sprite one step along it. dispose stops any slide,
 * unlinks the sprite and disposes its children.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite extends LinkedNode {
    /**
     * Each entry combines one of bits 16 or 32 with one of bits 64 or 128, or uses just one of
     * them, which gives the eight directions arrange picks from at random.
     */
    private static final int[] ANCHOR_FLAGS = {80, 16, 144, 64, 128, 96, 32, 160};
    /**
     * These key codes are copied from GameScreen once, when this class is initialised.
     */
    public static final int RIGHT_SOFT_KEY = GameScreen.rightSoftKeyCode;
    public static final int UP_KEY = GameScreen.upKey;
    public static final int FIRE_KEY = GameScreen.fireKey;
    public static final int LEFT_KEY = GameScreen.leftKey;
    public static final int LEFT_SOFT_KEY = GameScreen.leftSoftKeyCode;
    public static final int RIGHT_KEY = GameScreen.rightKey;
    public static final int DOWN_KEY = GameScreen.downKey;

    protected boolean entering;
    protected int depth;
    private int duration;
    protected boolean closing;
    private int fromX;
    private int fromY;
    protected boolean active;
    private int toX;
    private int toY;
    /**
     * 0 when still and 1 while sliding; each sprite with a nonzero value adds one to
     * GameScreen.movingCount.
     */
    protected int moveState;
    private int elapsed;
    private boolean removed = false;
    protected boolean enabled = true;
    public boolean visible;
    public int posX;
    public int posY;
    protected NodeList children;

    public abstract void onEnter();

    public abstract void onLeave();

    public abstract void onKey(int keyCode);

    public abstract void onExit();

    public final void dispose() {
        active = false;
        visible = false;
        // Runs before unlinking so that a sprite still sliding gives back its share of
        // GameScreen.movingCount.
        stopMoving();
        onExit();
        unlink();
        GameScreen.updateDepths();
        // Children are disposed from last to first.
        LinkedNode cur = children.last;
        while (null != cur) {
            // Label.dispose() unlinks its node, so the previous link is saved before the call.
            LinkedNode prev = cur.previous;
            cur.dispose();
            cur = prev;
        }

        children = null;
        GameScreen.collectGarbage();
    }

    /**
     * Walks back from the tail of GameScreen.objects past any sprite marked removed and links this
     * sprite in right after the first one found. When the list is empty or every sprite is
     * removed, it goes to the front instead.
     */
    public Sprite(boolean firstFlag, boolean secondFlag) {
        children = new NodeList();
        NodeList list = GameScreen.objects;
        if (!enabled || !removed) {
            // find the last sprite in the list that is not marked as removed
            LinkedNode cur = list.last;
            LinkedNode prevNotRemoved = null;
            while (cur != null) {
                if (((Sprite) cur).removed) {
                    cur = cur.previous;
                } else {
                    prevNotRemoved = cur;
                    break;
                }
            }

            // cur is null only when the walk above ran off the front of the list.
            if (cur == null) {
                // none found: insert at the front of the list
                cur = this;
                cur.unlink();
                if (list.first != null) {
                    cur.next = list.first;
                    list.first.previous = cur;
                } else {
                    list.last = cur;
                }

                list.first = cur;
                cur.list = list;
            } else {
                // insert right after the sprite that was found
                cur = this;
                LinkedNode target = prevNotRemoved;
                if ((target != null) || (cur.next != null)) {
                    if (target == null) {
                        target = cur.list.last;
                    }

                    cur.unlink();
                    // Splices this node in after target and fixes list.last when target was the
                    // tail, or otherwise the back link of the node that follows.
                    cur.next = target.next;
                    cur.previous = target;
                    cur.list = target.list;
                    target.next = cur;
                    if (cur.list.last == target) {
                        cur.list.last = cur;
                    } else {
                        cur.next.previous = cur;
                    }
                }
            }
        } else {
            list.add(this);
        }

        GameScreen.updateDepths();
        entering = true;
        GameScreen.enteringCount = GameScreen.enteringCount + 1;
    }

    /**
     * Guarded by closing, so GameScreen.closingCount grows only once per sprite. A sprite still
     * sliding keeps its visibility.
     */
    public final void close() {
        if (!closing) {
            if (moveState == 0) {
                visible = false;
            }

            active = false;
            closing = true;
            GameScreen.closingCount = GameScreen.closingCount + 1;
        }
    }

    /**
     * Finds the children's bounding box relative to the sprite, moves it to screen space, and sets
     * a slide of the given number of steps between the current position and a target. Here right
     * ends as the smallest child x, left as the largest right edge, bottom as the smallest y and
     * top as the largest bottom edge.
     */
    public final void arrange(int steps, int flags) {
        stopMoving();
        duration = steps;
        elapsed = 0;
        // The sentinels are replaced by the first child; with no children, they stay at these
        // values.
        int bottom = 10000;
        int right = 10000;
        int top = -10000;
        int left = -10000;

        // bounding box of all children
        for (LinkedNode cur = children.first; cur != null; cur = cur.next) {
            Label label = (Label) cur;
            int start = label.posX;
            int end = start + label.width;
            if (start < right) {
                right = start;
            }

            if (end > left) {
                left = end;
            }

            start = label.posY;
            end = start + label.height;
            if (start < bottom) {
                bottom = start;
            }

            if (end > top) {
                top = end;
            }
        }

        right += posX;
        left += posX;
        bottom += posY;
        top += posY;
        int width = GameScreen.width;
        int height = GameScreen.height;
        int targetX = posX;
        int targetY = posY;
        // no direction bits given: pick a random position and direction
        if ((flags & 240) == 0) {
            int spanX = left - right;
            targetX = LcgRandom.nextRandom(width + spanX) - spanX;
            int spanY = top - bottom;
            targetY = LcgRandom.nextRandom(height + spanY) - spanY;
            flags |= ANCHOR_FLAGS[LcgRandom.nextRandom(8)];
        }

        // With posX 50 and children from x 0 to 40, right is 50 and left is 90. Bit 64 gives
        // targetX -90, which puts the box at -90 to -50; bit 128 on a 240 wide screen gives 190.
        if ((flags & 64) != 0) {
            targetX = -left;
        } else if ((flags & 128) != 0) {
            targetX = width - right;
        }

        if ((flags & 16) != 0) {
            targetY = -bottom;
        } else if ((flags & 32) != 0) {
            targetY = height - top;
        }

        // bit 1 moves out to the target, otherwise moves in from it
        if ((flags & 1) != 0) {
            fromX = posX;
            fromY = posY;
            toX = targetX;
            toY = targetY;
        } else {
            fromX = targetX;
            fromY = targetY;
            toX = posX;
            toY = posY;
        }

        // movingCount counts sprites with a nonzero moveState; stopMoving() at the top keeps a
        // repeated arrange() from counting twice.
        moveState = 1;
        GameScreen.movingCount = GameScreen.movingCount + 1;
    }

    /**
     * Lowers movingCount only when a slide was running, so calling it while idle leaves the
     * counter as it is.
     */
    private void stopMoving() {
        GameScreen.movingCount += (moveState == 0 ? 0 : -1);
        moveState = 0;
    }

    /**
     * Each call moves the sprite to step elapsed + 1 of duration. With duration 4, five calls use
     * steps 1 to 5 before the slide stops.
     */
    protected final void render(Graphics graphics) {
        if (moveState != 0) {
            switch (moveState) {
                case 1:
                    posX = LcgRandom.lerpStep(fromX, toX, duration, elapsed + 1);
                    posY = LcgRandom.lerpStep(fromY, toY, duration, elapsed + 1);
                    break;

                default:
                    break;
            }

            if (++elapsed > duration) {
                stopMoving();
            }
        }

        // Children are painted in list order at the sprite's position plus their own; hidden
        // labels are skipped, and the sprite's own visible flag is not checked here.
        for (LinkedNode node = children.first; node != null; node = node.next) {
            Label label = (Label) node;
            if (label.visible) {
                label.paintAt(graphics, posX + label.posX, posY + label.posY);
            }
        }
    }
}
