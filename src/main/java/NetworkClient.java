/*
 * Runs a socket session on its own thread as a state machine: connect to the address and port
 * picked by AppState.group, send a login packet, parse the login reply, then while playing send
 * queued commands and split incoming bytes into packets. A shift register over the last four bytes
 * finds packet markers (values 504 to 511), and each marker chooses the buffer for the bytes that
 * follow; finished video frames go to VideoDecoder.current. Errors land in pendingError, which run
 * turns into a reconnect or a stop. The I/O methods are synchronized, and busy guards the shared
 * command writer.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class NetworkClient implements Runnable
{
    /**
     * States stepped through by run; stop returns the client to STATE_IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_AUTHENTICATING = 2;
    private static final int STATE_RECEIVING_LOGIN = 3;
    private static final int STATE_PLAYING = 4;

    public static NetworkClient instance;

    /**
     * Set once a login reply is parsed; while true, I/O errors reconnect instead of stopping, and
     * sendCommand accepts commands.
     */
    public boolean ready;
    public int state;
    /**
     * Copy of the last pendingError that run did not turn into a reconnect.
     */
    public int lastError;
    /**
     * GameScreen.now at the start of the latest run iteration.
     */
    public long lastTick;

    /**
     * Error of the latest operation, cleared at its start: 3 I/O, 4 bad argument, 5 security, 6
     * reply type 0x0F.
     */
    private int pendingError;
    private Thread thread;
    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Last four bytes read, newest in the low byte; kept across reads so a marker split between
     * two reads is still found.
     */
    private int shiftReg;
    /**
     * Where incoming bytes go: 0 skipped until a marker, 1 frameBuf, 2 bulkBuf, 3 shortBuf.
     */
    private int readMode;
    /**
     * 2048-byte read buffer, allocated by the first successful connect and reused.
     */
    private byte[] readBuf;
    private byte[] frameBuf;
    private int frameLen;
    private byte[] bulkBuf;
    private int bulkLen;
    private byte[] shortBuf;
    private int shortLen;
    /**
     * Commands queued by sendCommand, created on first use and sent by run while playing.
     */
    private PacketWriter commands;
 
    /**
     * True while run is looping; stop waits on it.
     */
    private boolean running;
    /**
     * Keeps a nested or concurrent stop from closing the streams twice.
     */
    private boolean closing;
    /**
     * Set while the command writer is appended to or turned into bytes, so sendCommand and run
     * don't use it at once.
     */
    private boolean busy;

    public NetworkClient()
    {
        instance = this;
        closing = false;
    }

    /**
     * Stops any current session first, resets parsing state and drops the packet buffers
     * (reallocated on demand), then starts a thread at priority 6; resetReady clears ready so
     * errors stop instead of reconnecting.
     */
    public final void start(boolean reconnect, boolean resetReady)
    {
        if (state != STATE_IDLE)  stop(false);

        state = STATE_CONNECTING;
        pendingError = 0;
        readMode = 0;

        frameBuf = null;
        bulkBuf = null;
        shortBuf = null;

        if (resetReady)  ready = false;

        thread = new Thread(this);
        thread.setPriority(6);
        thread.start();
    }

    /**
     * Clearing thread makes run leave its loop at the next check; without force this waits up to 3
     * seconds for running to clear, then closes output, input and socket, ignoring close errors.
     */
    public final void stop(boolean force)
    {
        thread = null;
        state = STATE_IDLE;

        long deadline = System.currentTimeMillis() + 3000;		        // 3s timeout
        if (!force)
        {
            while (running)
            {
                Thread.yield();
                if (System.currentTimeMillis() >= deadline)  break;
            }
        }

	// Returns early when a close is already under way.
	if (closing)  return;
        closing = true;

        try
        {
            if (output != null)  output.close();
            if (input != null)  input.close();
            if (socket != null)  socket.close();
        }
        catch (Exception e)
        {
            // swallow
        }
        finally
        {
            // Streams are nulled even when a close throws, so send and receive then do nothing.
            output = null;
            input = null;
            socket = null;
        }

        closing = false;
    }

    /**
     * Appends a packet starting with the 0x1FE marker to the queue; dropped unless playing and
     * ready, or while the writer is busy being drained.
     */
    public final void sendCommand(int command)
    {
        if (state != STATE_PLAYING)    return;
	if (!ready)    return;
	if (busy)      return;
        busy = true;
        if (commands == null)  commands = new PacketWriter();

        commands.writeInt(0x1FE);        // packet header
        commands.writeHex(0x10);
        commands.writeHex(0x85);
        commands.writeHex(command);
	busy = false;
    }

    public final void run()
    {
        while (!GameScreen.quit && Thread.currentThread() == thread)
        {
            running = true;

            lastTick = GameScreen.now;
            switch (state)
            {
		case STATE_CONNECTING:
                    // With ready set, a failed connect on an I/O error waits 2 seconds before the
                    // next try; clearing pendingError keeps the code below from also reconnecting,
                    // while other failures go on to it.
                    if (!connect())
                        if (ready)
                            if (pendingError == 3)
                            {
                                pendingError = 0;
                                try { Thread.sleep(2000); }   // Connector retry delay: 2 seconds
                                catch (Exception e) { }
                            }
                    break;

		case STATE_AUTHENTICATING:            // login request
                    {
                        // Login packet: marker 0x1FE, two header values, then the account name and
                        // password of AppState.group, written with widths 12 and 8.
                        PacketWriter req = new PacketWriter();
                        String name = AppState.accounts[AppState.group];
                        String pass = AppState.passwords[AppState.group];

                        req.writeInt(0x1FE);               // 510
                        req.writeHex(0x20);                 // 32
                        req.writeHex(0x8A);                 // 138
                        req.writeString(name, 12);
                        req.writeString(pass, 8);

                        if (send(req.toBytes(true)))
                        {
                            // Clears the shift register and mode so the reply scan starts at a
                            // clean boundary.
                            shiftReg = 0;
                            readMode = 0;
                            state = STATE_RECEIVING_LOGIN;
                        }
                    }
                    break;

                case STATE_RECEIVING_LOGIN:
                    receive();
                    break;

                case STATE_PLAYING:
                    {
                        // Takes the queued bytes under busy so sendCommand cannot append midway;
                        // the socket write happens after busy is cleared.
                        if (!busy && commands != null && commands.length != 0)
                        {
                            busy = true;
                            byte[] dispatch = commands.toBytes(true);
                            busy = false;
                            send(dispatch);
                        }
                        // Then reads what has arrived and dispatches complete packets.
                        receiveBulk();
                    }
                    break;
            }

            if (pendingError != 0)
            {
                if ((pendingError == 3) && ready)
                {
                    // Reconnect: close the broken connection, then restart from CONNECTING
                    // state, preserving ready flag for auto-reconnect and a stop asked meanwhile
                    Thread worker = thread;
                    // If stop cleared or replaced thread meanwhile, the loop ends instead of
                    // reconnecting.
                    if (worker != Thread.currentThread())  break;
                    // Force skips waiting for running, which this thread itself holds true; stop
                    // also clears thread, so the saved worker is put back.
                    stop(true);
                    thread = worker;
                    state = STATE_CONNECTING;
                    pendingError = 0;
                }
                else
                {
                    lastError = pendingError;
                    // Before login succeeds the session ends on any other error; after it the loop
                    // goes on in its current state with the error recorded.
                    if (!ready)
                    {
                        stop(true);
                        break;
                    }
                }
            }
            Thread.yield();
        }

        running = false;
    }

    // --- Connection methods ---

    private synchronized boolean connect()
    {
        // Opens the socket for the selected group, sets keep-alive, linger, buffer sizes and no
        // send delay, and opens both streams; success moves to STATE_AUTHENTICATING.
        boolean ok = false;

        state = STATE_CONNECTING;
        try
        {
            pendingError = 0;

            socket = (SocketConnection)Connector.open(
                "socket://" + AppState.addresses[AppState.group] + ":" +
                Integer.toString(AppState.ports[AppState.group]));

            if (socket != null)
            {
                socket.setSocketOption(SocketConnection.KEEPALIVE, 1000);
                socket.setSocketOption(SocketConnection.LINGER, 5);
                socket.setSocketOption(SocketConnection.SNDBUF, 256);
                socket.setSocketOption(SocketConnection.RCVBUF, 2048);
                socket.setSocketOption(SocketConnection.DELAY, 0);

                input = socket.openInputStream();
                output = socket.openOutputStream();

                if (readBuf == null)  readBuf = new byte[2048];

                state = STATE_AUTHENTICATING;
                ok = true;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Connector.open throws IllegalArgumentException for a malformed address string.
            pendingError = 4;
        }
        catch (IOException e)
        {
            // I/O failures get code 3, which run treats as reconnectable once ready.
            pendingError = 3;
        }
        catch (SecurityException e)
        {
            pendingError = 5;
        }

        return ok;
    }

    /**
     * Writes and flushes a whole packet; returns false without setting an error when there is no
     * output stream.
     */
    private synchronized boolean send(byte[] data)
    {
        boolean ok = false;

        if (output != null)
        {
            pendingError = 0;
            try
            {
                output.write(data);
                output.flush();
                ok = true;
            }
            catch (IOException e)
            {
                pendingError = 3;
            }
            catch (SecurityException e)
            {
                pendingError = 5;
            }
        }
        return ok;
    }

    /**
     * Called only while waiting for the login reply: finds a 510 marker, collects the short packet
     * after it and acts on its reply type.
     */
    private synchronized void receive()
    {
        if (input == null)  return;

        pendingError = 0;
        try
        {
            int start = 0;
            // Blocks until bytes arrive; a result of 0 or -1 leaves all state unchanged for the
            // next call.
            int len = input.read(readBuf, 0, 2048);
            if (len <= 0)  return;

            // Each pass consumes from start; a mode change ends a pass early so the rest of the
            // read is handled in the new mode.
            do
            {
                int pos = start;

                switch (readMode)
                {
                    default:
                        {
                            // Wait for the 510 marker that starts a short packet
                            for (;;)
                            {
                                if (pos >= len)  break;
                                int b = readBuf[pos++] & 0xFF;
                                shiftReg = (shiftReg << 8) | b;
                                // Bytes 00 00 01 FE leave shiftReg at 0x000001FE = 510, and the
                                // bytes after them go to shortBuf.
                                if (shiftReg == 510)
                                {
                                    readMode = 3;
                                    if (shortBuf == null)  shortBuf = new byte[128];
                                    shortLen = 0;
                                    break;
                                }
                            }
                        }
                        break;

		case 3:
                        {
                            for (;;)
                            {
                                if (pos >= len)  break;
                                int b = readBuf[pos++] & 0xFF;
                                // Bytes past 128 still shift into shiftReg but are not stored; the
                                // bytes of the closing marker are stored too.
                                if (shortLen < 128)  shortBuf[shortLen++] = (byte)b;
                                shiftReg = (shiftReg << 8) | b;
                                // Stops at any marker 504 to 511, that is bytes 00 00 01 F8 to 00
                                // 00 01 FF.
                                if ((shiftReg & ~7) == 504)  break;
                            }
                        }

                        // With fewer than 8 bytes the mode stays 3 and collecting goes on in the
                        // next pass or read.
                        if (shortLen >= 8)
                        {
                            readMode = 0;
                            ByteReader rdr = new ByteReader(shortBuf);
                            // The second value read is the reply type.
                            rdr.readHex();              // seq/header

                            switch (rdr.readHex())
                            {
                                case 0x0E:
                                    // Wait for the rest of a reply split across reads: it is
                                    // 32 bytes long.
                                    if (shortLen < 32)
                                    {
                                        readMode = 3;
                                        break;
                                    }
                                    // Reply fields in order: a flag passed to the video decoder
                                    // with AppState.rotated, a channel count, two skipped bytes,
                                    // then firmware and model strings of 12 and 8.
                                    VideoDecoder.current.applySize(rdr.readBoolean(), AppState.rotated);
                                    AppState.channels = rdr.readByte();
                                    rdr.readByte();   // skip
                                    rdr.readByte();   // skip
                                    AppState.firmware = rdr.readString(12);
                                    AppState.model = rdr.readString(8);
                                    // ready enables reconnects and commands, and the playing state
                                    // hands later reads to receiveBulk.
                                    ready = true;
                                    state = STATE_PLAYING;
                                    // When the reply ended on a marker from 504 to 510, the packet
                                    // that marker starts is opened so its bytes are not lost.
                                    if(shiftReg >= 504 && shiftReg <= 510)  dispatchFrame();
                                    break;

                                case 0x0F:
                                    // Reply type 0x0F closes the connection and reports code 6.
                                    stop(true);
                                    pendingError = 6;
                                    break;
                            }
                        }
			break;
		}

                start = pos;
	    }while (start < len);
	}catch (IOException e)  {
            pendingError = 3;
        } catch (SecurityException e)  {
            pendingError = 5;
        }
    }

    /**
     * Called while playing: appends incoming bytes to the buffer chosen by readMode until a
     * marker, then lets dispatchFrame pick the next buffer; returns true when any bytes were read.
     */
    private synchronized boolean receiveBulk()
    {
        boolean ok = false;

        if (input != null)
        {
            pendingError = 0;
            try
            {
                int start = 0;
                int len = input.read(readBuf, 0, 2048);
                if (len > 0)
                {
                    do
                    {
                        int pos = start;

                        switch (readMode)
                        {
                            // Mode 0 skips bytes until any marker.
                            default:
                                {
                                    for (;;)
                                    {
                                        if (pos >= len)  break;
                                        int b = readBuf[pos++] & 0xFF;
                                        shiftReg = (shiftReg << 8) | b;
                                        if ((shiftReg & ~7) != 504)  continue;
                                        dispatchFrame();
                                        break;
                                    }
                                }
                                break;

                            case 1:
                                {
                                    for (;;)
                                    {
                                        if (pos >= len)  break;
                                        int b = readBuf[pos++] & 0xFF;
                                        // Frames keep at most 65536 bytes; the rest are dropped,
                                        // but markers are still found.
                                        if (frameLen < 65536)  frameBuf[frameLen++] = (byte)b;
                                        shiftReg = (shiftReg << 8) | b;
                                        if ((shiftReg & ~7) != 504)  continue;
                                        dispatchFrame();
                                        break;
                                    }
                                }
                                break;

                            case 3:
                                {
                                    for (;;)
                                    {
                                        if (pos >= len)  break;
                                        int b = readBuf[pos++] & 0xFF;
                                        // Short packets keep at most 128 bytes.
                                        if (shortLen < 128)  shortBuf[shortLen++] = (byte)b;
                                        shiftReg = (shiftReg << 8) | b;
                                        if ((shiftReg & ~7) != 504)  continue;
                                        dispatchFrame();
                                        break;
                                    }
                                }
                                break;

                            case 2:
                                {
                                    for (;;)
                                    {
                                        if (pos >= len)  break;
                                        int b = readBuf[pos++] & 0xFF;
                                        // Bulk packets keep at most 16384 bytes.
                                        if (bulkLen < 16384)  bulkBuf[bulkLen++] = (byte)b;
                                        shiftReg = (shiftReg << 8) | b;
                                        if ((shiftReg & ~7) != 504)  continue;
                                        dispatchFrame();
                                        break;
                                    }
                                }
                                break;
                        }
                        start = pos;
                    }while (start < len);
                    ok = true;
                }
            }catch (IOException e)  {
                pendingError = 3;
            }catch (SecurityException e)  {
                pendingError = 5;
            }
        }
        return ok;
    }

    // Finishes the current packet and selects the buffer for the next one by its marker (504..510)
    private void dispatchFrame()
    {
        // A finished video frame is decoded here; frameLen includes the marker bytes that ended
        // it, since each byte is stored before the marker test.
        switch (readMode)
        {
            case 1:
                VideoDecoder.current.decodeFrame(frameBuf, frameLen);
                break;
        }

        readMode = 0;

        // 0x1F8 and 0x1F9 open a frame, 0x1FA to 0x1FD a bulk packet, 0x1FE a short packet; 0x1FF
        // leaves mode 0, so bytes are skipped until the next marker. Each buffer is allocated once
        // and reset by its length.
        switch (shiftReg)
        {
            case 0x1F8:
            case 0x1F9:
                readMode = 1;
                if (frameBuf == null)  frameBuf = new byte[65536];
                frameLen = 0;
                break;

            case 0x1FA:
            case 0x1FB:
            case 0x1FC:
            case 0x1FD:
                readMode = 2;
                if (bulkBuf == null)  bulkBuf = new byte[16384];
                bulkLen = 0;
                break;

            case 0x1FE:
                readMode = 3;
                if (shortBuf == null)  shortBuf = new byte[128];
                shortLen = 0;
                break;
        }

        shiftReg = 0;
    }
}
