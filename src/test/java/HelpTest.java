/*
 * Steps through the help screen's pages with digit, arrow, soft and fire keys and checks the
 * current page after each press. open() runs before every test: it waits until any earlier help
 * screen is gone, opens Help (entry 3) and caches its page object and page count in the static
 * fields text and pages. Each test must close help again, with 0 or with fire past the last page,
 * or the next open() times out. Key codes 48 to 57 are the characters '0' to '9'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Help: pages of text in the chosen language, stepped with the keys. */
public class HelpTest {
    static Object text;
    static int pages;

    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    @Before
    public void open() {
        // The previous test's help screen may still be closing when this runs.
        Phone.waitFor("no help", () -> Phone.get("HelpScreen", "instance") == null, 5000);
        Phone.open(3);
        text = Phone.get(Phone.ready("HelpScreen"), "pages");
        pages = (Integer) Phone.get(text, "pageCount");
    }

    static int page() {
        return (Integer) Phone.get(text, "currentPage");
    }

    static void closed() {
        Phone.waitFor("help to close", () -> Phone.get("HelpScreen", "instance") == null, 5000);
    }

    @Test
    public void keysStepAndJumpThroughThePagesAndZeroCloses() {
        assertTrue(pages > 5);
        // The title counts pages from 1, so page 0 of, say, 9 reads "1/9 Page".
        assertEquals("1/" + pages + " Page", Phone.get(Phone.get(Phone.get("HelpScreen", "instance"), "title"), "text"));
        assertTrue(((String[]) Phone.get(text, "pageTexts"))[0].contains("Keypad Usage"));
        // 8 moves to the next page, 2 to the previous one, 6 jumps to the last page and 4 to the
        // first.
        Phone.press(56);
        assertEquals(1, page());
        Phone.press(Phone.key("downKey"));
        assertEquals(2, page());
        Phone.press(50);
        // 2 went back to page 1, and up goes back one more, to 0.
        Phone.press(Phone.key("upKey"));
        assertEquals(0, page());
        Phone.press(50);
        assertEquals("2 stays on the first page", 0, page());
        Phone.press(54);
        assertEquals(pages - 1, page());
        Phone.press(56);
        assertEquals("8 stays on the last page", pages - 1, page());
        Phone.press(52);
        assertEquals(0, page());
        Phone.press(Phone.key("rightKey"));
        assertEquals(pages - 1, page());
        Phone.press(Phone.key("leftKey"));
        assertEquals(0, page());
        Phone.press(Phone.key("rightSoftKeyCode"));
        assertEquals("the right soft key is Next", 1, page());
        Phone.press(Phone.key("leftSoftKeyCode"));
        assertEquals("the left soft key is Prev", 0, page());
        // 0 closes help from any page.
        Phone.press(48);
        closed();
    }

    @Test
    public void fireStepsOnAndClosesPastTheLastPage() {
        // Fire steps on from page 0 to 1; after 6 jumps to the last page, fire closes help instead
        // of stepping on.
        Phone.press(Phone.key("fireKey"));
        assertEquals(1, page());
        Phone.press(54);
        Phone.press(Phone.key("fireKey"));
        closed();
    }

    @Test
    public void thePagesAreInTheChosenLanguage() {
        Phone.press(48);
        closed();
        // The language is set in AppState directly and help is reopened, so the pages are built
        // anew in language 1.
        Phone.set("AppState", "language", 1);
        open();
        assertTrue(((String[]) Phone.get(text, "pageTexts"))[0].contains("\u6309\u9375\u8aaa\u660e"));
        Phone.press(48);
        closed();
        // Language 0 is put back for the tests that follow in the same run.
        Phone.set("AppState", "language", 0);
    }
}
