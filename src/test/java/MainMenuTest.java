/*
 * Checks what the first start shows: five main menu entries, the version label and a title sprite,
 * and how keys and taps move through and open the entries. The menu screen is read once after the
 * start and kept in menu; both tests read and change its selection, so each one sets its own
 * starting point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start and the main menu. */
public class MainMenuTest {
    static Object menu;

    @BeforeClass
    public static void start() {
        Phone.start("memory");
        menu = Phone.get("MainMenuScreen", "instance");
    }

    static String entry(int i) {
        return (String) Phone.get(((Object[]) Phone.get(menu, "menuItems"))[i], "text");
    }

    static int selected() {
        return (Integer) Phone.get(menu, "selectedIndex");
    }

    @Test
    public void startShowsTitleVersionAndFiveEntriesThatKeysWalkThrough() {
        String[] expected = {"DVR Connect", "Login Setup", "Language", "Help", "Exit"};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], entry(i));
        }
        assertEquals("V1.0.0", Phone.get(Phone.get(menu, "versionLabel"), "text"));
        assertNotNull(Phone.get(Phone.get(menu, "titleBar"), "sprite"));
        // selectItem(0) is called directly so the walk starts on entry 0, whatever the other test
        // left selected.
        Phone.call(menu, "selectItem", 0);
        Phone.press(56);
        assertEquals(1, selected());
        // 2 goes up: from 1 to 0, then wraps from 0 to 4.
        Phone.press(50);
        Phone.press(50);
        assertEquals("2 on the first entry wraps to the last", 4, selected());
        Phone.press(56);
        assertEquals("8 on the last entry wraps to the first", 0, selected());
        Phone.press(Phone.key("upKey"));
        assertEquals(4, selected());
        Phone.press(Phone.key("downKey"));
        assertEquals(0, selected());
    }

    @Test
    public void aTapSelectsAnEntryAndASecondTapOpensIt() {
        Object help = ((Object[]) Phone.get(menu, "menuItems"))[3];
        // Four pixels in from the Help entry's corner lands inside it.
        int x = (Integer) Phone.get(help, "posX") + 4;
        int y = (Integer) Phone.get(help, "posY") + 4;
        Phone.tap(x, y);
        assertEquals(3, selected());
        // The first tap only selects Help; the screen opens on the second tap of the entry already
        // selected.
        assertNull(Phone.get("HelpScreen", "instance"));
        Phone.tap(x, y);
        Phone.waitFor("help", () -> Phone.get("HelpScreen", "instance") != null, 5000);
        // 0 closes help so the main menu takes keys again.
        Phone.press(48);
        Phone.waitFor("help to close", () -> Phone.get("HelpScreen", "instance") == null, 5000);
    }
}
