import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Remote control in the live view: keys become DVR commands once the keypad is unlocked. */
public class RemoteControlTest extends LiveViewTest {
    @After
    public void upright() {
        Phone.set("AppState", "rotated", false);
    }

    /** Connects to dvr with the keypad unlocked or locked. */
    static Object live(Dvr dvr, boolean unlocked) {
        Phone.set("AppState", "keypadUnlocked", unlocked);
        Phone.dial(dvr.port);
        return Phone.connect();
    }

    /** Presses each key and expects its command, or none within 300 ms for -1. */
    static void keys(Dvr dvr, int[] keys, int[] commands) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            // A 300 ms wait is enough to show silence, and it keeps the next key's command from
            // being taken as this one's.
            assertEquals("key " + keys[i], commands[i], dvr.command(commands[i] == -1 ? 300 : 5000));
        }
    }

    @Test
    public void keysBeforeTheKeyPanelWasOpenedReachTheDvrAndThePictureGoesOn() throws Exception {
        try (Dvr dvr = new Dvr("0", 4)) {
            Object live = live(dvr, true);
            // Digit 2 sends command 50 at once on 4 channels, shows the digit in the entry
            // overlay, and more than 80% of the picture's pixels must then be within 40 of
            // 0x0DED0E in each colour component.
            Phone.press(50);
            assertEquals(50, dvr.command());
            assertEquals("the entry overlay shows the digit", true, Phone.get(Phone.get(live, "entryOnes"), "visible"));
            Phone.waitFor("the picture of channel 2, green", () -> Phone.share(0x0DED0E) > 0.8, 5000);
            Phone.press(Phone.key("upKey"));
            assertEquals(13, dvr.command());
        }
    }

    @Test
    public void arrowsFireStarAndDigitsSendTheirCommandsAndHashRotates() throws Exception {
        try (Dvr dvr = new Dvr("0", 4)) {
            live(dvr, true);
            // Up, down, left, right and fire send 13, 14, 7, 10 and 15; '*' sends 12, and '0' and
            // '4' send their own codes.
            keys(dvr, new int[] {Phone.key("upKey"), Phone.key("downKey"), Phone.key("leftKey"),
                Phone.key("rightKey"), Phone.key("fireKey"), 42, 48, 52},
                new int[] {13, 14, 7, 10, 15, 12, 48, 52});
            // 35 is '#': it turns rotation on, and the arrows then send the commands of other
            // arrows, such as up sending 7, which left sent before.
            Phone.press(35);
            assertEquals(true, Phone.get("AppState", "rotated"));
            keys(dvr, new int[] {Phone.key("upKey"), Phone.key("downKey"), Phone.key("leftKey"), Phone.key("rightKey")},
                new int[] {7, 10, 14, 13});
            Phone.press(35);
            assertEquals(false, Phone.get("AppState", "rotated"));
        }
    }

    @Test
    public void nothingGoesOutWhileTheKeypadIsLocked() throws Exception {
        try (Dvr dvr = new Dvr("0", 4)) {
            live(dvr, false);
            for (int key : new int[] {Phone.key("upKey"), Phone.key("fireKey"), 42, 49}) {
                Phone.press(key);
            }
            // None of these keys, including a digit, may send anything within 1.5 s while the
            // keypad is locked.
            assertEquals(-1, dvr.command(1500));
        }
    }

    @Test
    public void eightChannelsBuildTwoDigitEntriesAndALoneDigitGoesAfterTwoSeconds() throws Exception {
        try (Dvr dvr = new Dvr("0", 8)) {
            live(dvr, true);
            // On 8 channels a first digit waits for a second: 4 then 1 sends 133, 4 then 2 sends
            // 134 and 9 then 9 sends 132, while 0 goes out at once as 48.
            keys(dvr, new int[] {52, 49, 52, 50, 57, 57, 48}, new int[] {-1, 133, -1, 134, -1, 132, 48});
            // 3 alone sends nothing for at least 1.2 s, then goes out as 51 within 3 s.
            Phone.press(51);
            assertEquals("a lone digit waits for a second", -1, dvr.command(1200));
            assertEquals(51, dvr.command(3000));
            // 1 and 0 make no entry on 8 channels, so nothing goes out for them; 7 then waits, and
            // goes out alone as 55.
            keys(dvr, new int[] {49, 48, 55}, new int[] {-1, -1, -1});
            assertEquals("10 is no entry on 8 channels; 7 goes alone", 55, dvr.command(3000));
        }
    }

    @Test
    public void sixteenChannelsAlsoTakeTenToSixteenAndTheirSplitScreens() throws Exception {
        try (Dvr dvr = new Dvr("0", 16)) {
            live(dvr, true);
            // On 16 channels, key pairs give 1,0 as 48, 1,6 as 70, 4,4 as 136, 8,1 as 137, 9,2 as
            // 138 and 9,9 as 132, with nothing sent after each first digit.
            keys(dvr, new int[] {49, 48, 49, 54, 52, 52, 56, 49, 57, 50, 57, 57},
                new int[] {-1, 48, -1, 70, -1, 136, -1, 137, -1, 138, -1, 132});
        }
    }
}
