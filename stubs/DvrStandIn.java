/*
 * DVR stand-in: a plain replacement for the 4/8/16-channel DVR that the program views and
 * controls. It is not a DVR and follows no maker's protocol: it answers what NetworkClient and
 * VideoDecoder send and expect, so that the program's own code can run here.
 *
 *   java stubs/DvrStandIn.java [port] [account] [password] [pal] [channels]
 *
 * Defaults: 8841 guest 000000 0 4. pal is 1 for PAL (272 lines), 0 for NTSC (224 lines). It
 * listens on 127.0.0.1, checks the login, then streams a generated picture four times a second:
 * the chosen channel's colour, as many white blocks top left as its number, and a white bar that
 * moves across. Each command received is printed as a number; a digit command picks the channel.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class DvrStandIn {
    static final byte[] MARKER = {0, 0, 1, (byte) 0xFE};
    static final byte[] FRAME_MARKER = {0, 0, 1, (byte) 0xF8};
    // Y, Cb, Cr of each channel; entry 0 is the split view shown for '0' and the split commands.
    static final int[][] COLOURS = {
        {128, 128, 128}, {81, 90, 240}, {145, 54, 34}, {41, 240, 110}, {210, 16, 146},
        {170, 166, 16}, {106, 202, 222}, {90, 200, 100}, {160, 60, 190}, {60, 150, 200},
        {200, 100, 80}, {120, 90, 60}, {50, 170, 170}, {180, 40, 120}, {100, 220, 140},
        {140, 110, 200}, {70, 110, 70}};

    final int port;
    final String account;
    final String password;
    final boolean pal;
    final int channels;
    volatile int channel = 1;

    DvrStandIn(int port, String account, String password, boolean pal, int channels) {
        this.port = port;
        this.account = account;
        this.password = password;
        this.pal = pal;
        this.channels = channels;
    }

    public static void main(String[] args) throws IOException {
        new DvrStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8841,
                args.length > 1 ? args[1] : "guest", args.length > 2 ? args[2] : "000000",
                args.length > 3 && args[3].equals("1"), args.length > 4 ? Integer.parseInt(args[4]) : 4)
                .serve();
    }

    void serve() throws IOException {
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("DVR stand-in listening on 127.0.0.1:" + server.getLocalPort() + ", "
                + (pal ? "PAL" : "NTSC") + ", " + channels + " channels");
        while (true) {
            try (Socket client = server.accept()) {
                System.out.println("client connected");
                session(client);
            } catch (IOException e) {
                // the client went away; wait for the next one
            }
            System.out.println("client disconnected");
        }
    }

    void session(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        final OutputStream out = client.getOutputStream();
        byte[] login = new byte[32];
        in.readFully(login);
        String name = field(login, 12, 12);
        String pass = field(login, 24, 8);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(MARKER);
        if (!name.equals(account) || !pass.equals(password)) {
            System.out.println("login refused: " + name);
            hex(reply, 12);
            hex(reply, 0x0F);
            out.write(reply.toByteArray());
            out.flush();
            return;
        }
        System.out.println("login accepted: " + name);
        hex(reply, 36);
        hex(reply, 0x0E);
        reply.write(pal ? 1 : 0);
        reply.write(channels);
        reply.write(0);
        reply.write(0);
        text(reply, "1.0", 12);
        text(reply, channels + "CH-SIM", 8);
        out.write(reply.toByteArray());
        out.flush();
        Thread streamer = new Thread(() -> {
            try {
                for (int n = 0; ; n++) {
                    Thread.sleep(250);
                    out.write(frame(n));
                    out.flush();
                }
            } catch (Exception e) {
                // the session ends when the client leaves
            }
        });
        streamer.setDaemon(true);
        streamer.start();
        try {
            readCommands(in);
        } finally {
            streamer.interrupt();
        }
    }

    // A command is 00 00 01 FE, "0010", "0085" and the command, each in four hex digits.
    void readCommands(InputStream in) throws IOException {
        int shift = 0;
        int b;
        while ((b = in.read()) != -1) {
            shift = shift << 8 | b;
            if (shift != 0x1FE) {
                continue;
            }
            shift = 0;
            byte[] packet = new byte[12];
            new DataInputStream(in).readFully(packet);
            int command = Integer.parseInt(new String(packet, 8, 4, "US-ASCII"), 16);
            System.out.println("command " + command);
            pick(command);
        }
    }

    // Digits 1-9 pick channels 1-9; on 16 channels '0' and A-F are 10 and 11-16. Any other digit
    // command, '0' on 4 and 8 channels and the split commands 132-138, shows the split view.
    void pick(int command) {
        int picked = -1;
        if (command >= 49 && command <= 57) {
            picked = command - 48;
        } else if (command == 48) {
            picked = channels == 16 ? 10 : 0;
        } else if (command >= 65 && command <= 70) {
            picked = command - 54;
        } else if (command >= 132 && command <= 138) {
            picked = 0;
        }
        if (picked >= 0 && picked <= channels) {
            channel = picked;
        }
    }

    // One intra frame in VideoDecoder's format: a marker, a 3-byte header, then one slice per row
    // of 40 macroblocks, each block coded by its DC value alone and the end-of-block code.
    byte[] frame(int n) {
        BitWriter bits = new BitWriter();
        for (byte m : FRAME_MARKER) {
            bits.put(m & 0xFF, 8);
        }
        bits.put(0x80 | 1 << 3, 8);
        bits.put(0, 16);
        int[] colour = COLOURS[channel];
        int rows = pal ? 17 : 14;
        for (int row = 0; row < rows; row++) {
            bits.put(1, 24);
            bits.put(row, 5);
            for (int col = 0; col < 40; col++) {
                boolean white = col == n % 40 || (row == 0 && col < channel);
                for (int block = 0; block < 6; block++) {
                    int value = block < 4 ? colour[0] : colour[block - 3];
                    if (white) {
                        value = block < 4 ? 235 : 128;
                    }
                    bits.put(value, 8);
                    bits.put(2, 2);
                }
            }
            bits.align();
        }
        return bits.out.toByteArray();
    }

    static final class BitWriter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc;
        int count;

        void put(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                acc = acc << 1 | (value >>> i & 1);
                if (++count == 8) {
                    out.write(acc);
                    acc = 0;
                    count = 0;
                }
            }
        }

        void align() {
            while (count != 0) {
                put(0, 1);
            }
        }
    }

    static String field(byte[] data, int offset, int width) {
        int n = 0;
        while (n < width && data[offset + n] != 0) {
            n++;
        }
        return new String(data, offset, n);
    }

    static void hex(ByteArrayOutputStream out, int value) {
        String digits = Integer.toHexString(0x10000 | value).substring(1).toUpperCase();
        out.write(digits.getBytes(), 0, 4);
    }

    static void text(ByteArrayOutputStream out, String value, int width) {
        byte[] bytes = new byte[width];
        System.arraycopy(value.getBytes(), 0, bytes, 0, Math.min(width, value.length()));
        out.write(bytes, 0, width);
    }
}
