/*
 * Checks how the live view behaves when the DVR accepts the login and then sends no picture.
 * Before each test a local server answers every connection with an accepted-login reply and then
 * stays silent, recording each socket in clients so tests can count reconnections. The phone dials
 * that server, unlocks the keypad, opens entry 0 and waits until the network client reports ready.
 * After each test the phone goes home, and closing the server ends the peer thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A DVR that accepts the login and then sends nothing. */
public class StallTest {
    ServerSocket server;
    final List<Socket> clients = new ArrayList<>();

    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    @Before
    public void listen() throws Exception {
        server = new ServerSocket(0);
        Thread peer = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    // Reads the 32-byte login first. The reply follows the layout DvrStandIn sends
                    // on an accepted login, with NTSC, 4 channels and blank text fields, and no
                    // frame ever follows it.
                    new DataInputStream(client.getInputStream()).readFully(new byte[32]);
                    OutputStream out = client.getOutputStream();
                    out.write(new byte[] {0, 0, 1, (byte) 0xFE});
                    out.write("0024000E".getBytes());
                    out.write(new byte[] {0, 4, 0, 0});
                    out.write(new byte[20]);
                    out.flush();
                }
            } catch (Exception e) {
                // closed at the end of the test
            }
        });
        // Daemon, so a peer blocked in accept cannot keep the JVM alive; accept throws once close
        // shuts the server.
        peer.setDaemon(true);
        peer.start();
        Phone.dial(server.getLocalPort());
        Phone.set("AppState", "keypadUnlocked", true);
        Phone.open(0);
        Phone.waitFor("the login", () -> Phone.get("NetworkClient", "instance") != null
                && (Boolean) Phone.get(Phone.get("NetworkClient", "instance"), "ready"), 10000);
    }

    @After
    public void close() throws Exception {
        Phone.home();
        server.close();
    }

    @Test
    public void aStreamThatStallsForTenSecondsShowsTheHintAndConnectsAgain() {
        Object live = Phone.get("LiveView", "instance");
        long stalled = System.currentTimeMillis();
        Phone.waitFor("the hint", () -> Phone.get(live, "pressHint") != null, 15000);
        // Rounds the wait to whole seconds with a tolerance of one. For example, 9,700 ms gives
        // (9700 + 500) / 1000 = 10, and anything from 8,500 ms to 11,499 ms passes.
        assertEquals(10, (System.currentTimeMillis() - stalled + 500) / 1000, 1);
        Phone.waitFor("a second connection", () -> clients.size() == 2, 10000);
        Phone.waitFor("the hint to go", () -> Phone.get(live, "pressHint") == null, 10000);
    }

    @Test
    public void aConnectionTheDvrResetsIsClosedBeforeTheNextIsMade() throws Exception {
        Object broken = Phone.get(Phone.get("NetworkClient", "instance"), "socket");
        // Turning linger on with a timeout of zero makes close reset the connection instead of
        // ending it normally.
        clients.get(0).setSoLinger(true, 0);
        clients.get(0).close();
        Phone.waitFor("a second connection", () -> clients.size() == 2, 10000);
        assertTrue(((Socket) Phone.get(broken, "socket")).isClosed());
    }

    @Test
    public void theKeyPanelWaitsForAPicture() {
        // The peer never sends a frame, so the key must not open the panel, and a wait animation
        // appears instead.
        Object live = Phone.ready("LiveView");
        Phone.press(Phone.key("leftSoftKeyCode"));
        assertEquals(false, Phone.get(live, "panelOpen"));
        assertNotNull(Phone.get(live, "waitAnimation"));
    }
}
