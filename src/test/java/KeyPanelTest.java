import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Key panel: six DVR buttons and, on a touch screen, two on-screen keypads. */
public class KeyPanelTest {
    static Dvr dvr;
    static Object live;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("memory");
        dvr = new Dvr("0", 4);
        Phone.set("AppState", "keypadUnlocked", true);
        Phone.dial(dvr.port);
        live = Phone.connect();
    }

    @AfterClass
    public static void stop() {
        dvr.close();
    }

    /** The left soft key opens the panel. */
    static void open() {
        // panelOpen turns true only after the key has been handled, so the test waits on it
        // instead of a fixed delay.
        Phone.press(Phone.key("leftSoftKeyCode"));
        Phone.waitFor("the panel", () -> (Boolean) Phone.get(live, "panelOpen"), 5000);
    }

    @After
    public void close() {
        Phone.press(Phone.key("rightSoftKeyCode"));
        Phone.waitFor("the panel to close", () -> !(Boolean) Phone.get(live, "panelOpen"), 5000);
    }

    /** Taps the middle of a cell of one of the panel's grids. */
    static void tap(String grid, int cell) {
        Object widget = Phone.get(live, grid);
        Object cells = Phone.get(widget, "gridSprite");
        int width = (Integer) Phone.get(cells, "cellWidth");
        int height = (Integer) Phone.get(cells, "cellHeight");
        int columns = (Integer) Phone.get(cells, "columns");
        // The column is cell % columns and the row is cell / columns; with 3 columns of 20 by 16
        // at (10, 100), cell 4 is column 1, row 1, and the tap lands at (40, 124).
        Phone.tap((Integer) Phone.get(widget, "posX") + cell % columns * width + width / 2,
                (Integer) Phone.get(widget, "posY") + cell / columns * height + height / 2);
    }

    @Test
    public void theLeftSoftKeyFirstUnlocksTheKeypadThenOpensThePanel() {
        // With the keypad locked, the first left soft key press only unlocks it and leaves the
        // panel closed; the second press opens it.
        Phone.set("AppState", "keypadUnlocked", false);
        Phone.press(Phone.key("leftSoftKeyCode"));
        assertEquals(true, Phone.get("AppState", "keypadUnlocked"));
        assertEquals(false, Phone.get(live, "panelOpen"));
        open();
    }

    @Test
    public void theSixButtonsSendTheirCommands() throws Exception {
        open();
        // Expected commands of buttons 0 to 5, in the order that right steps through them.
        int[] commands = {5, 7, 11, 10, 8, 6};
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.key("fireKey"));
            assertEquals("button " + i, commands[i], dvr.command());
            Phone.press(Phone.key("rightKey"));
        }
        // Six presses of right from button 0 come back to 0, so right wraps.
        assertEquals("right on the last button wraps to the first", 0, Phone.get(live, "selectedIndex"));
        // Left from button 0 wraps to button 5.
        Phone.press(Phone.key("leftKey"));
        assertEquals(5, Phone.get(live, "selectedIndex"));
        tap("buttonRow", 2);
        assertEquals("a tap selects and presses a button", 11, dvr.command());
        assertEquals(2, Phone.get(live, "selectedIndex"));
    }

    @Test
    public void tapsOnTheKeypadsActAsDigitAndArrowKeys() throws Exception {
        open();
        // Cells 0 to 8 send '1' to '9', cell 9 sends 12, the same command the '*' key sends in the
        // live view, and cell 10 sends '0'.
        int[] digits = {49, 50, 51, 52, 53, 54, 55, 56, 57, 12, 48};
        for (int cell = 0; cell < digits.length; cell++) {
            tap("digitPad", cell);
            assertEquals("keypad cell " + cell, digits[cell], dvr.command());
        }
        // Cells marked -1 send nothing; the other cells send the commands of up, left, fire, right
        // and down.
        int[] arrows = {-1, 13, -1, 7, 15, 10, -1, 14, -1};
        for (int cell = 0; cell < arrows.length; cell++) {
            tap("arrowPad", cell);
            // An empty cell is given only 300 ms to stay silent, so a late command from it would
            // not be read by the next cell's check.
            assertEquals("arrow cell " + cell, arrows[cell], dvr.command(arrows[cell] == -1 ? 300 : 5000));
        }
    }
}
