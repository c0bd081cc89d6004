/*
 * Checks that choosing a language changes the main menu's labels at once. choose() opens the
 * Language entry, checks its three names, presses 8 until the wanted one is selected, confirms
 * with 5 and waits for the list to close; entry() reads a main menu label.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Language: the main menu follows the language chosen at once. */
public class LanguageTest {
    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    static void choose(int language) {
        Phone.open(2);
        Object list = Phone.ready("OptionMenu");
        assertArrayEquals(new String[] {"English", "\u7e41\u9ad4\u4e2d\u6587", "Italiano"},
                (String[]) Phone.get(Phone.get(list, "menu"), "items"));
        while ((Integer) Phone.get(list, "selected") != language) {
            Phone.press(56);
        }
        Phone.press(53);
        Phone.waitFor("the list to close", () -> Phone.get("OptionMenu", "instance") == null, 5000);
    }

    static String entry(int i) {
        Object menu = Phone.get("MainMenuScreen", "instance");
        return (String) Phone.get(((Object[]) Phone.get(menu, "menuItems"))[i], "text");
    }

    @Test
    public void theMainMenuFollowsTheLanguageChosen() {
        // Entries 0 and 4 are compared after each choice, and the test ends on language 0, so the
        // menu is English again for any test that follows.
        choose(1);
        assertEquals(1, Phone.get("AppState", "language"));
        assertEquals("\u958b\u59cb\u9023\u7dda", entry(0));
        assertEquals("\u7d50\u675f\u96e2\u958b", entry(4));
        choose(2);
        assertEquals("Connetti DVR", entry(0));
        assertEquals("Uscita", entry(4));
        choose(0);
        assertEquals("DVR Connect", entry(0));
        assertEquals("Exit", entry(4));
    }
}
