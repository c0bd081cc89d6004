/*
 * Checks Login Setup, where one of nine groups is chosen and its DVR IP, port, account and
 * password are entered. Before each test, open() closes any list still open with 0 and opens the
 * list afresh from main menu entry 1. Rows 0 to 4 are the group, IP, port, account and password;
 * moveTo() presses 8 until the wanted row is selected, and choose() also presses 5. Values are
 * typed into the text box with Phone.enter and read back from AppState's arrays, indexed by group.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Login Setup: nine groups of DVR IP, port, account and password. */
public class LoginSetupTest {
    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    /** Opens Login Setup anew from the main menu. */
    @Before
    public void open() {
        // A test can end with the list open, and the main menu only takes keys once the list is
        // gone.
        if (Phone.get("OptionMenu", "instance") != null) {
            Phone.press(48);
            Phone.waitFor("Login Setup to close", () -> Phone.get("OptionMenu", "instance") == null, 5000);
        }
        Phone.open(1);
        Phone.ready("OptionMenu");
    }

    static String item(int i) {
        return ((String[]) Phone.get(Phone.get(Phone.get("OptionMenu", "instance"), "menu"), "items"))[i];
    }

    static void choose(int item) {
        moveTo(item);
        Phone.press(53);
    }

    static void moveTo(int item) {
        while ((Integer) Phone.get(Phone.get("OptionMenu", "instance"), "selected") != item) {
            Phone.press(56);
        }
    }

    static int group() {
        return (Integer) Phone.get("AppState", "group");
    }

    static int port(int group) {
        return ((int[]) Phone.get("AppState", "ports"))[group];
    }

    static String value(String table, int group) {
        return ((String[]) Phone.get("AppState", table))[group];
    }

    @Test
    public void theValuesEnteredBelongToTheGroupChosen() {
        Phone.set("AppState", "group", 0);
        // Choosing the group row moves from group 0 to 1; the label counts from 1 and brackets the
        // chosen group, so group 1 shows as [2].
        choose(0);
        assertEquals(1, group());
        assertEquals("Group \rr1[2]3456789", item(0));
        choose(1);
        Phone.enter("127.0.0.1");
        choose(2);
        Phone.enter("8000");
        choose(3);
        Phone.enter("admin");
        choose(4);
        Phone.enter("654321");
        assertEquals("127.0.0.1", value("addresses", 1));
        assertEquals(8000, port(1));
        assertEquals("admin", value("accounts", 1));
        assertEquals("654321", value("passwords", 1));
        // The rows show the new values, and the password row hides all six characters.
        assertEquals("DVR IP\n\rr(127.0.0.1)", item(1));
        assertEquals("DVR Port \rr(8000)", item(2));
        assertEquals("Account ID \rr(admin)", item(3));
        assertEquals("Password \rr(******)", item(4));
        // Group 0 keeps its defaults: an empty address, port 8841, guest and 000000.
        assertEquals("", value("addresses", 0));
        assertEquals(8841, port(0));
        assertEquals("guest", value("accounts", 0));
        assertEquals("000000", value("passwords", 0));
    }

    @Test
    public void leftAndRightOnTheGroupEntryStepAndWrap() {
        Phone.set("AppState", "group", 0);
        moveTo(0);
        // On the group row, 4 from group 0 wraps to 8 and 6 from 8 wraps to 0; left and right do
        // the same.
        Phone.press(52);
        assertEquals(8, group());
        assertEquals("Group \rr12345678[9]", item(0));
        Phone.press(54);
        assertEquals(0, group());
        Phone.press(Phone.key("leftKey"));
        assertEquals(8, group());
        Phone.press(Phone.key("rightKey"));
        assertEquals(0, group());
        Phone.set("AppState", "group", 8);
        // Selecting the row on group 8 also wraps, to group 0.
        choose(0);
        assertEquals("select on the last group wraps to the first", 0, group());
    }

    /** A lone "-" once ended the frame loop, and the menu froze: the time limit makes that a failure. */
    @Test(timeout = 30000)
    public void aPortOutside1To65535OrAPasswordNotSixLongLeavesTheOldValue() {
        // Group 2 is used so that the value set by the first test, in group 1, is not in the way.
        Phone.set("AppState", "group", 2);
        choose(2);
        // 65535 is accepted as the highest port; each of 65536, -5 and a lone minus sign is then
        // refused, and the port stays 65535.
        Phone.enter("65535");
        assertEquals(65535, port(2));
        for (String port : new String[] {"65536", "-5", "-"}) {
            choose(2);
            Phone.enter(port);
            assertEquals(port, 65535, port(2));
        }
        choose(4);
        // A five-character password is refused: group 2 keeps 000000 and its row still shows six
        // asterisks.
        Phone.enter("12345");
        assertEquals("000000", value("passwords", 2));
        assertEquals("Password \rr(******)", item(4));
    }
}
