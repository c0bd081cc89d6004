/*
 * Checks that settings survive an exit and a new start with the file record store, and that after
 * settingsVersion is changed the next start keeps none of the changed values. Each test writes
 * values straight into AppState's static fields, exits through the main menu's Exit entry and
 * starts again, then reads the same fields back. Both tests share one emulator run and one record
 * store, so the second test starts from whatever the first one saved.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit saves the settings to the record store; the next start reads them back. */
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        // A new temporary home directory is set before the first start, so the file store begins
        // without records from earlier runs.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("file");
    }

    /** Exit from the main menu, then start again. */
    static void restart() {
        // Entry 4 of the main menu is Exit.
        Phone.open(4);
        // The quit flag turns true only once the exit has gone through; starting again before that
        // would race the old MIDlet.
        Phone.waitFor("the exit", () -> (Boolean) Phone.get("GameScreen", "quit"), 5000);
        Phone.start("file");
    }

    static Object at(String table, int group) {
        Object values = Phone.get("AppState", table);
        // The tables are either int[] or String[]; an int comes back boxed, so assertEquals(9000,
        // ...) compares two Integers.
        return values instanceof int[] ? (Object) ((int[]) values)[group] : ((String[]) values)[group];
    }

    @Test
    public void theSettingsComeBackAtTheNextStart() {
        // Every value set here differs from its default, so each assertion after the restart can
        // only pass if that value was saved and read back.
        Phone.set("AppState", "group", 4);
        Phone.set("AppState", "language", 2);
        Phone.set("AppState", "rotated", true);
        Phone.set("AppState", "pal", true);
        Phone.set("AppState", "keypadUnlocked", true);
        ((String[]) Phone.get("AppState", "addresses"))[8] = "192.0.2.8";
        ((int[]) Phone.get("AppState", "ports"))[8] = 9000;
        ((String[]) Phone.get("AppState", "accounts"))[8] = "user8";
        ((String[]) Phone.get("AppState", "passwords"))[8] = "888888";
        restart();
        assertEquals(4, Phone.get("AppState", "group"));
        assertEquals(2, Phone.get("AppState", "language"));
        assertEquals(true, Phone.get("AppState", "rotated"));
        assertEquals(true, Phone.get("AppState", "pal"));
        assertEquals(true, Phone.get("AppState", "keypadUnlocked"));
        assertEquals("192.0.2.8", at("addresses", 8));
        assertEquals(9000, at("ports", 8));
        assertEquals("user8", at("accounts", 8));
        assertEquals("888888", at("passwords", 8));
        // Group 7 was never touched, so it must still hold the default account after the load.
        assertEquals("guest", at("accounts", 7));
        Object menu = Phone.get("MainMenuScreen", "instance");
        // Language 2 was restored, and the rebuilt menu shows it: entry 0 is the Italian label.
        assertEquals("Connetti DVR", Phone.get(((Object[]) Phone.get(menu, "menuItems"))[0], "text"));
    }

    @Test
    public void aRecordFromAnOlderVersionIsIgnored() {
        // After the restart, the language and account 0 must be back to their defaults, 0 and
        // guest, not the values set here.
        Phone.set("AppState", "settingsVersion", 65537);
        Phone.set("AppState", "language", 2);
        ((String[]) Phone.get("AppState", "accounts"))[0] = "old";
        restart();
        assertEquals(0, Phone.get("AppState", "language"));
        assertEquals("guest", at("accounts", 0));
    }
}
