import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.BeforeClass;

/** Tests that go into the live view: one start for the class, back to the main menu after each. */
public abstract class LiveViewTest {
    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    @After
    public void home() {
        Phone.home();
    }

    /** DVR Connect to a peer that accepts the connection and never answers; runs while connected. */
    static void connectSilently(Runnable whileConnected) throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            Phone.dial(silent.getLocalPort());
            Phone.open(0);
            try (Socket client = silent.accept()) {
                whileConnected.run();
            }
        }
    }
}
