import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit saves the settings to the record store; the next start reads them back. */
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("file");
    }

    /** Exit from the main menu, then start again. */
    static void restart() {
        Phone.open(4);
        Phone.waitFor("the exit", () -> (Boolean) Phone.get("GameScreen", "quit"), 5000);
        Phone.start("file");
    }

    static Object at(String table, int group) {
        Object values = Phone.get("AppState", table);
        return values instanceof int[] ? (Object) ((int[]) values)[group] : ((String[]) values)[group];
    }

    @Test
    public void theSettingsComeBackAtTheNextStart() {
        Phone.set("AppState", "menuStart", 4);
        Phone.set("AppState", "menuCount", 2);
        Phone.set("AppState", "soundOn", true);
        Phone.set("AppState", "vibrateOn", true);
        Phone.set("AppState", "fullScreen", true);
        ((String[]) Phone.get("AppState", "labelsA"))[8] = "192.0.2.8";
        ((int[]) Phone.get("AppState", "colorTable"))[8] = 9000;
        ((String[]) Phone.get("AppState", "labelsB"))[8] = "user8";
        ((String[]) Phone.get("AppState", "labelsC"))[8] = "888888";
        restart();
        assertEquals(4, Phone.get("AppState", "menuStart"));
        assertEquals(2, Phone.get("AppState", "menuCount"));
        assertEquals(true, Phone.get("AppState", "soundOn"));
        assertEquals(true, Phone.get("AppState", "vibrateOn"));
        assertEquals(true, Phone.get("AppState", "fullScreen"));
        assertEquals("192.0.2.8", at("labelsA", 8));
        assertEquals(9000, at("colorTable", 8));
        assertEquals("user8", at("labelsB", 8));
        assertEquals("888888", at("labelsC", 8));
        assertEquals("guest", at("labelsB", 7));
        Object menu = Phone.get("MainScreen2", "instance");
        assertEquals("Connetti DVR", Phone.get(((Object[]) Phone.get(menu, "menuItems"))[0], "text"));
    }

    @Test
    public void aRecordFromAnOlderVersionIsIgnored() {
        Phone.set("AppState", "menuIndex", 65537);
        Phone.set("AppState", "menuCount", 2);
        ((String[]) Phone.get("AppState", "labelsB"))[0] = "old";
        restart();
        assertEquals(0, Phone.get("AppState", "menuCount"));
        assertEquals("guest", at("labelsB", 0));
    }
}
