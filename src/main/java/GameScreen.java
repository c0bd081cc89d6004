/*
 * Full-screen game canvas that owns the main loop and input. The constructor detects the platform,
 * works out key codes (switching to screen commands when no soft keys are found) and starts a
 * thread whose loop, each frame, removes closing sprites, enters one waiting sprite, delivers
 * queued key and pointer events to the top sprites, then paints the objects and overlays lists and
 * sleeps to hold the frame rate. Input callbacks hand events to the loop through a 16-slot ring
 * buffer of ints, with pointer type, x and y packed into one int. Sprites share state with the
 * loop through static fields such as now, topDepth and the moving, entering and closing counters.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The constructor stores itself in instance, and the static methods reach the canvas through it.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    // --- Static fields ---

    private static GameScreen instance;
    private static Display display;
    /**
     * Sampled at the start of each frame and again before painting; volatile because other
     * threads, such as NetworkClient's, read it.
     */
    public static volatile long now;
    public static int width;
    public static int height;
    /**
     * Height of the drawn soft key button, or 0 when there is none; set by setSoftKeys.
     */
    public static int softKeyMask;
    private static int frameCount;
    public static boolean pointerEnabled;
    /**
     * Set by quit; ends this frame loop and NetworkClient's loop.
     */
    public static boolean quit;
    /**
     * The frame loop updates, delivers events and paints only while running; pause and resume
     * toggle it.
     */
    public static boolean running;
    /**
     * Set half a second after the loop starts; painting waits for it.
     */
    public static boolean started;

    /**
     * Labels painted above all sprites and hit-tested first by pointer presses.
     */
    protected static NodeList overlays;
    /**
     * Sprites in paint order; the last nodes are the top ones that get input first.
     */
    protected static NodeList objects;
    /**
     * Counters kept by sprites: closing sprites are disposed only while movingCount is 0, and one
     * entering sprite is entered per frame while enteringCount is non-zero.
     */
    protected static int movingCount;
    protected static int enteringCount;
    protected static int closingCount;

    // --- Static fields (default keys) ---

    public static int fireKey = -5;
    public static int upKey = -1;
    public static int downKey = -2;
    public static int leftKey = -3;
    public static int rightKey = -4;
    /**
     * 0 means not found; the constructor then switches to screen commands and uses the codes
     * 0xF001 and 0xF002.
     */
    public static int leftSoftKeyCode;
    public static int rightSoftKeyCode;

    // --- Static fields (runtime) ---

    private static int topDepth;
    private static boolean needsRedraw;
    /**
     * Target frame length in milliseconds, from setFrameRate.
     */
    private static long frameMillis;
    private static Graphics graphics;
    private static Thread gameThread;
    /**
     * Event being offered to sprites; delivery stops once it reads 0.
     */
    private static int currentEvent;
    private static int keyState;				// bit0=fire, bit1=up, bit2=down, bit3=left, bit4=right

    // --- Software keypad button references ---

    private static Command leftCommand;
    private static Command rightCommand;
    private static LabelItem leftSoftButton;
    private static LabelItem rightSoftButton;
    /**
     * Code substituted for a soft key press when non-zero.
     */
    private static int leftSoftAction;
    private static int rightSoftAction;
    /**
     * True in command mode; also cleared while commandAction runs, so a nested call is ignored.
     */
    private static boolean commandsEnabled;

    // --- Key/pointer ring buffer queue ---

    private static int queueHead;
    /**
     * Ring buffer indices: head equal to tail means empty, and one slot stays unused, so at most
     * 15 events wait.
     */
    private static int queueTail;
    private static int[] keyQueue = new int[16];
    private static int pointerX;
    private static int pointerY;

    /**
     * Key codes, lists, fonts, timing and the random seed are set up only while JavaStart.started
     * is false; a later construction just rebinds instance and display and starts a new thread,
     * which ends the old loop.
     */
    public GameScreen()
    {
        super(false);

        String platform = System.getProperty("microedition.platform");
        if (platform == null)  platform = "";

        // Families matched by substring: 1 Motorola, 2 Nokia, 3 SonyEricsson, 4 intent, 10 the
        // exact string j2me, 0 anything else.
        int deviceType = 0;
        if (platform.indexOf("Motorola") != -1)       deviceType = 1;
        else if (platform.indexOf("Nokia") != -1)     deviceType = 2;
        else if (platform.indexOf("SonyEricsson") != -1) deviceType = 3;
        else if (platform.indexOf("intent") != -1)    deviceType = 4;
        else if (platform.equals("j2me"))             deviceType = 10;

        instance = this;
        display = Display.getDisplay(JavaStart.instance);
        setFullScreenMode(true);

        display.numAlphaLevels();
        pointerEnabled = hasPointerEvents();
        if (!JavaStart.started)
        {
            overlays = new NodeList();
            objects = new NodeList();

            // Nokia and SonyEricsson get -6 and -7 as soft keys directly.
            if (deviceType == 2 || deviceType == 3)
            {
                leftSoftKeyCode = -6;
                rightSoftKeyCode = -7;
            }

            if (deviceType != 2)
            {
                fireKey = getKeyCode(FIRE);
                upKey   = getKeyCode(UP);
                downKey = getKeyCode(DOWN);
                leftKey = getKeyCode(LEFT);
                rightKey= getKeyCode(RIGHT);
            }

            // Types 0, 1 and 10 probe key names; type 4 keeps 0 for both soft keys and so ends in
            // command mode.
            if (deviceType < 2 || deviceType > 4)
            {
                leftSoftKeyCode = findSoftKeyCode(0);
                rightSoftKeyCode = findSoftKeyCode(1);
            }

            // No soft keys found: fall back to commands
            if (leftSoftKeyCode == 0 || rightSoftKeyCode == 0)
            {
                commandsEnabled = true;
                leftSoftKeyCode = 0xF001;
                rightSoftKeyCode = 0xF002;

                // Both commands start with a blank label; setSoftKeys swaps in new Command objects
                // when labels change.
                rightCommand = new Command(" ", Command.SCREEN, 1);
                addCommand(rightCommand);
                leftCommand = new Command(" ", Command.SCREEN, 2);
                addCommand(leftCommand);
                setCommandListener(this);
            }
            Label.initFonts();
            now = System.currentTimeMillis();
            LcgRandom.seed = (int)now * LcgRandom.seed * 1103515245;
            // 20 fps gives frameMillis = 1000 / 21 = 47 ms.
            setFrameRate(20);
        }

        try { display.flashBacklight(2000); } catch (IllegalArgumentException e) { }

        // Cleared before the thread starts, or the new loop would exit at once after an earlier
        // quit.
        quit = false;
        (gameThread = new Thread(this)).start();
    }

    /**
     * Re-fetches the Graphics the loop paints with whenever the size changes.
     */
    protected void sizeChanged(int w, int h)
    {
        width = w;
        height = h;
        graphics = getGraphics();
    }

    public static final void setFrameRate(int fps)
    {
        // Divides by fps + 1: 20 fps gives 47 ms per frame.
        frameMillis = 1000 / (fps + 1);
    }

    public static final void pause()
    {
        running = false;
    }

    public static final void resume()
    {
        running = true;
    }

    // Recount enabled sprites, storing the running count in each sprite
    protected static final void updateDepths()
    {
        // Depth is the count of enabled sprites up to and including this one: enabled flags true,
        // false, true, false give depths 1, 1, 2, 2 and topDepth 2, so the last two count as top
        // for events and pointer hits.
        int count = 0;
        for (LinkedNode node = objects.first; node != null; node = node.next)
        {
            Sprite sprite = (Sprite)node;
            if (sprite.enabled)
            {
                count++;
            }
            sprite.depth = count;
        }

        topDepth = count;
    }

    /**
     * Frame loop; it exits when quit is set or when a newer GameScreen has replaced gameThread.
     */
    public void run()
    {
        sizeChanged(getWidth(), getHeight());
        // null makes this canvas the current screen.
        setScreen(null);

        long frameTime = 0;

        try { Thread.sleep(500); } catch (Exception e) { }
        started = true;

        while (!quit && Thread.currentThread() == gameThread)
        {
            long t0 = now = System.currentTimeMillis();
            frameCount++;

            if (running)
            {
		// Closing sprites are removed only when none are moving; the walk saves previous before
		// dispose so it survives the node leaving the list.
		if (movingCount == 0 && closingCount != 0)
                {
                    LinkedNode node = objects.last;
                    while (node != null)
                    {
                        LinkedNode next = node.previous;
                        Sprite sprite = (Sprite)node;
                        if (sprite.closing && sprite.moveState == 0)
                        {
                            closingCount--;
                            node.dispose();
                        }
                        node = next;
                    }
                }

                // At most one entering sprite per frame, the first in list order, gets onEnter and
                // then becomes visible.
                if (enteringCount != 0)
                {
                    LinkedNode node = objects.first;
                    while (true)
                    {
                        Sprite sprite = (Sprite)node;
                        if (sprite.entering)
                        {
                            enteringCount--;
                            sprite.entering = false;

                            sprite.onEnter();

                            sprite.visible = true;
                            break;
                        }
                        node = node.next;
                        if (node == null)  break;
                    }
                }

                // Drains the queue one event at a time; an empty queue ends the frame with the
                // update and paint pass.
                while (true)
                {
                    int event;
                    if (queueHead == queueTail)
                    {
                        event = 0;
                    }
                    else
                    {
                        event = keyQueue[queueHead];
                        queueHead++;
                        if (queueHead == 16)  queueHead = 0;
                    }

                    // Queue empty: update and paint the frame
                    if (event == 0)
                    {
                        // Each visible, non-closing sprite at top depth is marked active and gets
                        // onLeave once per frame, last to first.
                        LinkedNode node = objects.last;
                        if (node != null)
                        {
                            do
                            {
                                Sprite sprite = (Sprite)node;
                                if (sprite.visible && sprite.depth >= topDepth && !sprite.closing)
                                {
                                    sprite.active = true;
                                    sprite.onLeave();
                                }
                                node = node.previous;
                            } while (node != null);

                            // Painting waits for started, and nothing is painted when objects is
                            // empty; sprites draw in list order, overlays on top, and
                            // flushGraphics copies the off-screen buffer to the display.
                            if (started)
                            {
                                needsRedraw = false;
                                // now is sampled again so animations paint against the time of
                                // painting rather than of the frame start.
                                now = System.currentTimeMillis();

                                Label.setGraphics(graphics);
                                for (node = objects.first; node != null; node = node.next)
                                {
                                    Sprite sprite = (Sprite)node;
                                    if (sprite.visible)
                                        sprite.render(graphics);
                                }

                                for (node = overlays.first; node != null; node = node.next)
                                {
                                    Label label = (Label)node;
                                    if (label.visible)
                                        label.paintAt(graphics, label.posX, label.posY);
                                }

                                flushGraphics();
                            }
                        }
                        break;
                    }

                    currentEvent = event;

                    // Sprites are offered the event from the top down, stopping at the first one
                    // below topDepth.
                    Sprite sprite = (Sprite)objects.last;
                    while (sprite != null)
                    {
                        if (sprite.depth < topDepth)  break;

                        if (sprite.visible && sprite.active &&
                            !sprite.closing && sprite.moveState == 0)
                        {
                            int packed = 0;
                            // Pointer events (240 release, 241 press, 242 drag in the low 12 bits)
                            // are rewritten relative to the sprite; other events, and pointers
                            // left of or above the sprite, go through unchanged.
                            if (pointerEnabled)
                            {
                                packed = event & 0xFFF;
                                if (packed >= 240 && packed <= 242)
                                {
                                    // x is in bits 12 to 21 and y in bits 22 to 31; a press at
                                    // (100, 50) over a sprite at (20, 10) becomes 241 | 80 << 12 |
                                    // 40 << 22.
                                    int px = (event >>> 12) & 0x3FF;
                                    int py = (event >>> 22) & 0x3FF;
                                    px -= sprite.posX;
                                    py -= sprite.posY;
                                    if (px >= 0 && py >= 0)
                                        packed = packed | (px << 12) | (py << 22);
                                    else
                                        packed = 0;
                                }
                                else
                                {
                                    packed = 0;
                                }
                            }
                            sprite.onKey(packed != 0 ? packed : event);
                            if (currentEvent == 0)  break;
                        }
                        sprite = (Sprite)sprite.previous;
                    }
                }
            }

            long currentTime = System.currentTimeMillis();
            // frameTime keeps its previous value when the clock shows no time passed.
            if (t0 != currentTime)
                frameTime = currentTime - t0;

            // Sleeps the rest of the frame, at least 1 ms so other threads run: 47 ms target minus
            // 30 ms of work sleeps 17 ms.
            long sleepTime = frameMillis - frameTime;
            if (sleepTime <= 0)  sleepTime = 1;
            try { Thread.sleep(sleepTime); } catch (Exception e) { }
        }
    }

    /**
     * Sets the default font index and applies it at once.
     */
    public static final void setFontLevel(int level)
    {
        Label.defaultFontIndex = level;
        Label.setFont(level);
    }

    /**
     * Only the first call acts: it sets quit, which stops the frame and network loops, clears the
     * display and ends the MIDlet.
     */
    public static final void quit()
    {
        if (quit)  return;
        quit = true;

        display.setCurrent(null);
        JavaStart.instance.destroyApp(false);
        JavaStart.instance.notifyDestroyed();
    }

    /**
     * null means this game canvas.
     */
    public static final void setScreen(Displayable d)
    {
        if (d == null)  d = instance;
        display.setCurrent(d);
    }

    /**
     * Empties the shared image cache before asking the VM to collect and yielding.
     */
    public static final void collectGarbage()
    {
        SpriteSheet.imageCache.clear();
        System.gc();
        Thread.yield();
    }

    /**
     * Probes codes -30 to 30 and returns the first whose upper-cased name contains SOFT with 1 or
     * LEFT (side 0) or 2 or RIGHT (otherwise), or 0 when none matches.
     */
    private final int findSoftKeyCode(int side)
    {
        String sidePrefix = "1";
        String sideSuffix = "LEFT";
        if (side != 0)
        {
            sidePrefix = "2";
            sideSuffix = "RIGHT";
        }

        String name = null;
        int code = -30;
        do
        {
            try
            {
                // Codes the device does not map throw here and are skipped by the catch.
                name = getKeyName(code);
                name = name.toUpperCase();
                if (name.indexOf("SOFT") != -1)
                {
                    if (name.indexOf(sidePrefix) != -1 || name.indexOf(sideSuffix) != -1)
                        return code;
                }
            }
            catch (Exception e) { }
            code++;
        }while (code <= 30);

        return 0;
    }

    /**
     * In command mode each label goes on a screen Command, replaced only when its text changes;
     * otherwise labels go on LabelItem buttons created on first need and bound to the soft key
     * codes, and a null label disposes the button.
     */
    public static final void setSoftKeys(String leftLabel, int leftAction, String rightLabel, int rightAction)
    {
        GameScreen self = instance;

        // Right soft key
        if (rightCommand == null)
        {
            if (rightLabel != null)
            {
                if (rightSoftButton == null)
                {
                    rightSoftButton = new LabelItem(null).setFramedTextAt(0, 0, "", false);
                }
                rightSoftButton.setText(rightLabel);
                rightSoftButton.setFontId(AppState.smallFontLevel);
                rightSoftButton.keyCode = rightSoftKeyCode;
                rightSoftButton.setAlignment(0x88);
            }
            else if (rightSoftButton != null)
            {
                rightSoftButton.dispose();
                rightSoftButton = null;
            }
        }
        else
        {
            // A null label becomes a blank, so the command stays present but empty.
            if (rightLabel == null)  rightLabel = " ";
            String current = rightCommand.getLabel();
            if (!rightLabel.equals(current))
            {
                self.removeCommand(rightCommand);
                rightCommand = new Command(rightLabel, Command.SCREEN, 1);
                self.addCommand(rightCommand);
            }
        }

        // Left soft key
        if (leftCommand == null)
        {
            if (leftLabel != null)
            {
                if (leftSoftButton == null)
                {
                    leftSoftButton = new LabelItem(null).setFramedTextAt(0, 0, "", false);
                }
                leftSoftButton.setText(leftLabel);
                leftSoftButton.setFontId(AppState.smallFontLevel);
                leftSoftButton.keyCode = leftSoftKeyCode;
                leftSoftButton.setAlignment(0x84);
            }
            else if (leftSoftButton != null)
            {
                leftSoftButton.dispose();
                leftSoftButton = null;
            }
        }
        else
        {
            if (leftLabel == null)  leftLabel = " ";
            String current = leftCommand.getLabel();
            if (!leftLabel.equals(current))
            {
                self.removeCommand(leftCommand);
                leftCommand = new Command(leftLabel, Command.SCREEN, 2);
                self.addCommand(leftCommand);
            }
        }

        // Soft key button height
        softKeyMask = 0;
        // Takes the left button's height, or the right one's when only it exists, else stays 0.
        if (leftSoftButton != null)
            softKeyMask = leftSoftButton.height;
        else if (rightSoftButton != null)
            softKeyMask = rightSoftButton.height;

        // Store logical keys
        leftSoftAction = leftAction;
        // Actions replace the soft key code in keyPressed when non-zero.
        rightSoftAction = rightAction;
    }

    /**
     * Appends at the tail; when the buffer is full the event is dropped rather than overwriting
     * unread ones.
     */
    private static void enqueueKey(int key)
    {
        int nextTail = queueTail + 1;
        if (nextTail == 16)  nextTail = 0;
        if (nextTail != queueHead)
        {
            keyQueue[queueTail] = key;
            queueTail = nextTail;
        }
    }

    /**
     * Sets the held bit for fire and the four directions, frames a soft key button while held, and
     * queues the key, or the soft key's action when one is set; releases are never queued.
     */
    protected final void keyPressed(int key)
    {
        // Update key state bitmask
        int ks = keyState;
        if      (key == fireKey)   ks |= (1 << 0);
        else if (key == upKey)     ks |= (1 << 1);
        else if (key == downKey)   ks |= (1 << 2);
        else if (key == leftKey)   ks |= (1 << 3);
        else if (key == rightKey)  ks |= (1 << 4);
        else if (key == leftSoftKeyCode)
        {
            if (leftSoftButton != null)  leftSoftButton.setFramed(true);
            if (leftSoftAction != 0)  key = leftSoftAction;
        }
        else if (key == rightSoftKeyCode)
        {
            if (rightSoftButton != null)  rightSoftButton.setFramed(true);
            if (rightSoftAction != 0)  key = rightSoftAction;
        }

        keyState = ks;
        enqueueKey(key);
    }

    /**
     * Clears held bits and unframes soft key buttons; nothing is queued here.
     */
    protected final void keyReleased(int key)
    {
        // Update key state bitmask
        int ks = keyState;
        if      (key == fireKey)   ks &= ~(1 << 0);
        else if (key == upKey)     ks &= ~(1 << 1);
        else if (key == downKey)   ks &= ~(1 << 2);
        else if (key == leftKey)   ks &= ~(1 << 3);
        else if (key == rightKey)  ks &= ~(1 << 4);
        else if (key == leftSoftKeyCode)
        {
            if (leftSoftButton != null)  leftSoftButton.setFramed(false);
            if (leftSoftAction != 0)
                return;
        }
        else if (key == rightSoftKeyCode)
        {
            if (rightSoftButton != null)  rightSoftButton.setFramed(false);
        }

        keyState = ks;
    }

    /**
     * In command mode the two screen commands act as soft key presses, with no matching release.
     */
    public final void commandAction(Command cmd, Displayable d)
    {
        if (!commandsEnabled)  return;

        // Temporarily guard
        commandsEnabled = false;

        if (cmd == leftCommand)        keyPressed(leftSoftKeyCode);
        else if (cmd == rightCommand)  keyPressed(rightSoftKeyCode);

        commandsEnabled = true;
    }

    /**
     * Presses and releases over a visible label with a keyCode become key events for that code,
     * checking overlays top down, then labels of top-depth sprites ready for input at their
     * offset; other presses and releases, and every drag, are queued as packed pointer events.
     */
    private void handlePointer(int x, int y, int type)
    {
        pointerX = x;
        pointerY = y;
        boolean handled = false;
        int hitKey = 0;

        if (type != 242)  // Not dragged? Check button/sprite hit
        {
            // Check overlay labels (buttons)
            handled = false;
            LinkedNode node = overlays.last;
            while (node != null)
            {
                Label label = (Label)node;
                if (label.visible && label.keyCode != 0)
                {
                    if (x >= label.posX && x < label.posX + label.width &&
                        y >= label.posY && y < label.posY + label.height)
                    {
                        hitKey = label.keyCode;
                        handled = true;
                        break;
                    }
                }
                node = node.previous;
            }

            // Check sprite-attached labels
            if (!handled)
            {
                Sprite sprite = (Sprite)objects.last;
                while (sprite != null && sprite.depth >= topDepth)
                {
                    if (sprite.visible && sprite.active && !sprite.closing && sprite.moveState == 0)
                    {
                        LinkedNode child = sprite.children.last;
                        while (child != null)
                        {
                            Label label = (Label)child;
                            if (label.visible && label.keyCode != 0)
                            {
                                int lx = sprite.posX + label.posX;
                                int ly = sprite.posY + label.posY;
                                if (x >= lx && x < lx + label.width &&
                                    y >= ly && y < ly + label.height)
                                {
                                    hitKey = label.keyCode;
                                    handled = true;
                                    break;
                                }
                            }
                            child = child.previous;
                        }
                        if (handled)  break;
                    }
                    sprite = (Sprite)sprite.previous;
                }
            }

            // If button hit, route to keyPressed/keyReleased
            if (handled)
            {
                // Release (240) maps to keyReleased, press to keyPressed.
                if (type == 240)
                    keyReleased(hitKey);
                else
                    keyPressed(hitKey);
                return;
            }
        }

        // Pack as pointer event
        int packed = type | (pointerX << 12) | (pointerY << 22);
        // Type in bits 0 to 11, x in 12 to 21, y in 22 to 31: a press at (10, 20) is 241 | 10 <<
        // 12 | 20 << 22.
        enqueueKey(packed);
    }

    protected final void pointerPressed(int x, int y)
    {
        handlePointer(x, y, 241);
    }

    protected final void pointerReleased(int x, int y)
    {
        handlePointer(x, y, 240);
    }

    protected final void pointerDragged(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        handlePointer(x, y, 242);
    }
}
