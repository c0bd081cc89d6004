/*
 * Drives the live view's option menu through the phone harness and checks what each System entry
 * does. system opens the menu and returns its entries, and choose then moves the selection to an
 * index, confirms it and waits for the menu to close. Each choice therefore needs a fresh system
 * call before it. The first test walks through keypad unlock, rotation on and off, DVR Info and
 * Disconnect against a 16-channel DVR, and the second checks the entries inside connectSilently.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The live view's System menu: keypad lock, rotation, DVR Info and Disconnect. */
public class SystemMenuTest extends LiveViewTest {
    /** Opens the System menu with the right soft key and returns its entries. */
    static String[] system() {
        Phone.press(Phone.key("rightSoftKeyCode"));
        return (String[]) Phone.get(Phone.get(Phone.ready("OptionMenu"), "menu"), "items");
    }

    static void choose(int entry) {
        Object list = Phone.get("OptionMenu", "instance");
        // Moves the selection one press at a time, so entry must be an index within the open menu
        // or the loop never ends.
        while ((Integer) Phone.get(list, "selected") != entry) {
            Phone.press(56);
        }
        Phone.press(53);
        Phone.waitFor("the menu to close", () -> Phone.get("OptionMenu", "instance") == null, 5000);
    }

    @Test
    public void theSystemMenuLocksRotatesShowsTheDvrAndDisconnects() throws Exception {
        // Starting locked makes the first entry read Keypad Unlock; choosing it flips both the
        // state and the label to Keypad Lock.
        Phone.set("AppState", "keypadUnlocked", false);
        try (Dvr dvr = new Dvr("0", 16)) {
            Phone.dial(dvr.port);
            Object live = Phone.connect();
            assertArrayEquals(new String[] {"Keypad Unlock", "Screen Rotate", "Disconnect", "DVR Info"}, system());
            choose(0);
            Phone.waitFor("the unlock", () -> (Boolean) Phone.get("AppState", "keypadUnlocked"), 5000);
            assertEquals("Keypad Lock", system()[0]);
            choose(1);
            Object decoder = Phone.get(live, "video");
            Phone.waitFor("the rotated picture", () -> (Boolean) Phone.get(decoder, "rotated"), 5000);
            // Rotation swaps the axes, so the decoder's width now equals its frame height.
            assertEquals(Phone.get(decoder, "localFrameHeight"), Phone.get(decoder, "width"));
            system();
            choose(1);
            Phone.waitFor("the picture upright", () -> !(Boolean) Phone.get(decoder, "rotated"), 5000);
            system();
            choose(3);
            Phone.waitFor("DVR Info", () -> Phone.get(live, "popup") != null
                    && Phone.get(Phone.get(live, "popup"), "caption") != null, 5000);
            // The caption lists the model, firmware, video type, channel count, IP, this DVR's
            // port and the account.
            assertEquals("\rL\t9DVR Model:\rr\t5DVR-16CH-SIM\t9\nFirmware Ver:\rr\t5V1.0\t9\nVideo Type:\rr\t5NTSC\t9\n"
                    + "Channel Count:\rr\t516\t9\nDVR IP:\n\rr\t5127.0.0.1\t9\nDVR Port:\rr\t5" + dvr.port
                    + "\t9\nAccount ID:\rr\t5guest", Phone.get(Phone.get(live, "popup"), "caption"));
            Phone.press(48);
            Phone.waitFor("DVR Info to close", () -> Phone.get(live, "popup") == null, 5000);
            system();
            choose(2);
            Phone.waitFor("the main menu", () -> Phone.get("MainMenuScreen", "instance") != null
                    && Phone.get("LiveView", "instance") == null, 5000);
            // Disconnect must also drop the socket, and the DVR reports this.
            dvr.await("client disconnected");
        }
    }

    @Test
    public void dvrInfoIsOfferedOnlyOnceTheDvrAccepted() throws Exception {
        connectSilently(() -> {
            Phone.ready("LiveView");
            assertArrayEquals(new String[] {"Keypad Unlock", "Screen Rotate", "Disconnect"}, system());
        });
    }
}
