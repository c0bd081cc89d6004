/*
 * Tests the phone app's connection to a DVR by driving it through Phone and checking AppState
 * fields, dialog text and the decoded picture. Each test points the phone at a local port (a Dvr
 * server or a bare ServerSocket) and calls connect or open. It then waits, with millisecond
 * timeouts, for the login, a dialog or the red picture.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/** DVR Connect: the login, the picture, and each way it can fail. */
public class ConnectTest extends LiveViewTest {
    /** The stand-in's colour for channel 1. */
    static final int RED = 0xEE0E0E;

    /**
     * Reads the LiveView instance's "video" field, so it only means something once a connection
     * has created that instance.
     */
    static Object decoder() {
        return Phone.get(Phone.get("LiveView", "instance"), "video");
    }

    @Test
    public void anAcceptedLoginSendsTheGroupsAccountAndShowsThePicture() throws Exception {
        // Group 2 is chosen here, and slot 2 of accounts and passwords is set to the same
        // credentials the Dvr below accepts.
        Phone.set("AppState", "group", 2);
        ((String[]) Phone.get("AppState", "accounts"))[2] = "admin";
        ((String[]) Phone.get("AppState", "passwords"))[2] = "654321";
        try (Dvr dvr = new Dvr("admin", "654321", "0", 4)) {
            Phone.dial(dvr.port);
            Phone.connect();
            dvr.await("login accepted: admin");
            Phone.waitFor("the waiting animation to go",
                    () -> Phone.get(Phone.get("LiveView", "instance"), "waitAnimation") == null, 5000);
            assertEquals(false, Phone.get("AppState", "pal"));
            // With pal false the source height is 224, against 272 in the PAL test, so these two
            // tests tell the formats apart.
            assertEquals(224, Phone.get(decoder(), "sourceHeight"));
            assertEquals(4, Phone.get("AppState", "channels"));
            // Passes once more than 0.8 of the screen shows RED.
            Phone.waitFor("the stand-in's red picture", () -> Phone.share(RED) > 0.8, 5000);
        }
    }

    @Test
    public void aPalDvrGivesThePalPicture() throws Exception {
        Phone.set("AppState", "group", 0);
        try (Dvr dvr = new Dvr("1", 8)) {
            Phone.dial(dvr.port);
            Phone.connect();
            assertEquals(true, Phone.get("AppState", "pal"));
            assertEquals(272, Phone.get(decoder(), "sourceHeight"));
            assertEquals(8, Phone.get("AppState", "channels"));
            Phone.waitFor("the stand-in's red picture", () -> Phone.share(RED) > 0.8, 5000);
        }
    }

    @Test
    public void aLoginReplySplitAcrossTwoReadsIsReadWhole() throws Exception {
        Phone.set("AppState", "group", 0);
        try (ServerSocket dvr = new ServerSocket(0)) {
            Phone.dial(dvr.getLocalPort());
            Phone.open(0);
            try (Socket client = dvr.accept()) {
                // The 32-byte request is read in full before any reply, so the reply comes after
                // the whole request.
                new DataInputStream(client.getInputStream()).readFully(new byte[32]);
                OutputStream out = client.getOutputStream();
                out.write(new byte[] {0, 0, 1, (byte) 0xFE});
                out.write("0024000E".getBytes());
                out.flush();
                // The pause makes the reply arrive in two reads; the checks below pass only if the
                // client waits for the rest instead of parsing the first part.
                Thread.sleep(500);
                out.write(new byte[] {1, 8, 0, 0});
                // Firmware and model are zero-padded to 12 and 8 bytes, and the expected strings
                // leave the padding out.
                out.write(Arrays.copyOf("2.1".getBytes(), 12));
                out.write(Arrays.copyOf("8CH-TWO".getBytes(), 8));
                out.flush();
                Phone.waitFor("the login", () -> (Boolean) Phone.get(Phone.get("NetworkClient", "instance"), "ready"), 5000);
                assertEquals(true, Phone.get("AppState", "pal"));
                assertEquals(8, Phone.get("AppState", "channels"));
                assertEquals("2.1", Phone.get("AppState", "firmware"));
                assertEquals("8CH-TWO", Phone.get("AppState", "model"));
            }
        }
    }

    @Test
    public void anAddressShorterThanSixCharactersOpensNothing() {
        Phone.set("AppState", "group", 0);
        ((String[]) Phone.get("AppState", "addresses"))[0] = "1.2.3";
        Phone.open(0);
        // Dialog text is compared verbatim, including the leading tab and "6".
        assertEquals("\t6Incorrect DVR Address", Phone.waitForDialog(5000));
        // The null instance shows no live view was created for the bad address.
        assertNull(Phone.get("LiveView", "instance"));
    }

    @Test
    public void noDvrAtTheAddressShowsDvrNotExist() throws Exception {
        int port;
        // The socket closes before dialing, so nothing listens on the port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Phone.dial(port);
        Phone.open(0);
        assertEquals("\t6DVR Not Exist or IP error", Phone.waitForDialog(10000));
    }

    @Test
    public void aRefusedLoginShowsIncorrectAccountOrPassword() throws Exception {
        Phone.set("AppState", "group", 0);
        try (Dvr dvr = new Dvr("guest", "123456", "0", 4)) {
            Phone.dial(dvr.port);
            Phone.open(0);
            dvr.await("login refused: guest");
            assertEquals("\t6Incorrect Account ID\nor Password", Phone.waitForDialog(10000));
        }
    }

    @Test
    public void noReplyWithinFiveSecondsShowsModelNotSupported() throws Exception {
        connectSilently(() -> {
            long asked = System.currentTimeMillis();
            assertEquals("\t6DVR model is not supported", Phone.waitForDialog(10000));
            // At least 4500 ms must pass, which leaves some slack below the five-second wait.
            assertTrue(System.currentTimeMillis() - asked >= 4500);
        });
    }
}
