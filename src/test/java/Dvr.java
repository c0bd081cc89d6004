import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the DVR stand-in from stubs/ on a free port of 127.0.0.1 and reads what it prints.
 */
final class Dvr implements AutoCloseable {
    final int port;
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    /** A DVR for account guest, password 000000; pal "0" or "1" and channels as the stand-in takes them. */
    Dvr(String pal, int channels) throws Exception {
        this("guest", "000000", pal, channels);
    }

    Dvr(String account, String password, String pal, int channels) throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DvrStandIn.java",
                Integer.toString(port), account, password, pal, Integer.toString(channels))
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("DVR stand-in listening");
    }

    /** Waits for a line that starts so, skipping the lines before it. */
    void await(String start) throws InterruptedException {
        String line;
        do {
            line = lines.poll(30, TimeUnit.SECONDS);
            if (line == null) {
                throw new AssertionError("the stand-in did not print " + start);
            }
        } while (!line.startsWith(start));
    }

    /** The next command the stand-in received, or -1 when none came within the time. */
    int command(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (String line; (line = lines.poll(Math.max(1, end - System.currentTimeMillis()),
                TimeUnit.MILLISECONDS)) != null; ) {
            if (line.startsWith("command ")) {
                return Integer.parseInt(line.substring(8));
            }
        }
        return -1;
    }

    int command() throws InterruptedException {
        return command(5000);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
