/*
 * Loads images by numeric id from three sources: a per-slot store, a chain of resource banks, and
 * single .dat files. Each bank that opens reads its 12-byte header and its index of id and size
 * pairs, then pushes itself onto a static linked list. loadImage tries SlotStorage first, then the
 * first bank whose id range covers the id, then a lone resource file. readEntry finds an entry by
 * summing the sizes before it and keeps the bank stream open, so later reads further on can skip
 * ahead instead of reopening. release closes that stream, evicts the bank's cached images and
 * unlinks it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageBank {

    /**
     * Newest bank; loadImage walks from here through next, so newer banks are searched before
     * older ones with overlapping ranges.
     */
    private static ImageBank head;
    private ImageBank next;
    private ImageBank previous;
    private String fileName;
    /**
     * Kept bank stream; for 22832 banks it stays null until the first readEntry opens it.
     */
    private InputStream stream;
    /**
     * Byte position of stream after the last read; Integer.MAX_VALUE makes every offset look
     * backwards and so forces a reopen.
     */
    private int streamPos;
    private int count;
    /**
     * Inclusive id range read unsigned from the header, letting loadImage pick a bank without
     * scanning its index.
     */
    private int minId;
    private int maxId;
    /**
     * Parallel arrays in file order; the shorts hold unsigned 16-bit values, so every read masks
     * with 0xFFFF and sizes reach up to 65535.
     */
    private short[] ids;
    private short[] sizes;
    /**
     * Shared scratch for buildPath: '/', up to 10 digits and a 4-character suffix need 15 of the
     * 16 chars.
     */
    private static final char[] nameBuf = new char[16];

    public ImageBank(int id) {
        try {
            this.fileName = buildPath(id, ".bnk");
            InputStream is;
            if ((is = this.getClass().getResourceAsStream(this.fileName)) != null) {
                byte[] buf = new byte[1024];
                // Header layout: magic, entry count, min id and max id as shorts, then the payload
                // length as an int.
                is.read(buf, 0, 12);
                ByteReader reader = new ByteReader(buf);
                int magic = reader.readShort();
                int entryCount = reader.readShort();
                this.minId = reader.readShort() & 0xFFFF;
                this.maxId = reader.readShort() & 0xFFFF;
                int payloadLength = reader.readInt();
                // 22832: the index follows the payload in the bank itself;
                // 22833: the bank stream is kept open and the index is read from the .idx file
                if (magic == 22832) {
                    // skip may return fewer bytes than asked, so it is repeated until the whole
                    // payload is passed and the index behind it can be read from the same stream.
                    int skipped = 0;
                    while (skipped < payloadLength) {
                        skipped += (int) is.skip(payloadLength - skipped);
                    }
                } else if (magic == 22833) {
                    // The bank stream, already 12 bytes in, is kept so the first readEntry can
                    // skip forward without reopening.
                    this.stream = is;
                    this.streamPos = 12;
                    is = this.getClass().getResourceAsStream(buildPath(id, ".idx"));
                    // The first 4 bytes of the .idx stream are read but never used before its
                    // entries.
                    is.read(buf, 0, 4);
                }
                this.count = entryCount;
                this.ids = new short[entryCount];
                this.sizes = new short[entryCount];
                int index = 0;
                // Entries are 4 bytes each and are read in batches of at most 256, so one batch
                // fills the 1024-byte buffer exactly; 600 entries are read as 256, 256 and 88.
                while (entryCount != 0) {
                    int batchCount = entryCount;
                    if (entryCount >= 256) {
                        batchCount = 256;
                    }
                    entryCount -= batchCount;
                    is.read(buf, 0, batchCount << 2);
                    // The reader wraps buf, so it is rewound to parse each refilled batch from its
                    // start.
                    reader.rewind();
                    while (batchCount > 0) {
                        this.ids[index] = (short) reader.readShort();
                        this.sizes[index] = (short) reader.readShort();
                        batchCount--;
                        index++;
                    }
                }
                // This closes the stream the index came from: the bank itself for 22832, the .idx
                // file for 22833, which leaves this.stream open.
                is.close();
                // Only a bank whose resource opened reaches this linking; an exception earlier
                // leaves it unlinked and unused.
                if (head != null) {
                    this.next = head;
                    head.previous = this;
                }
                head = this;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Emptying the index makes later readEntry calls return null; a second call finds the bank
     * already unlinked and leaves the list alone.
     */
    public final void release() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (Exception e) {
            }
            this.stream = null;
        }
        this.count = 0;
        this.sizes = null;
        this.ids = null;
        SpriteSheet.imageCache.removeRange(this.minId, this.maxId);
        // A linked bank is the head or has a previous one.
        if (this.previous != null || head == this) {
            if (this.next != null) {
                this.next.previous = this.previous;
            }
            if (this.previous != null) {
                this.previous.next = this.next;
            } else {
                head = this.next;
            }
            this.previous = null;
            this.next = null;
        }
    }

    /**
     * Returns the entry's bytes, or null if the id is not indexed, the bank is released or a read
     * fails; synchronized keeps stream and streamPos consistent between callers.
     */
    private synchronized byte[] readEntry(int id) {
        byte[] data = null;
        int count;
        if ((count = this.count) != 0) {
            // Entries lie back to back after the 12-byte header in index order; with sizes 100 and
            // 200 before the wanted entry, offset becomes 312.
            int offset = 12;
            int index = 0;
            for (; index < count; index++) {
                if ((this.ids[index] & 0xFFFF) == id) {
                    break;
                }
                offset += this.sizes[index] & 0xFFFF;
            }
            if (index != count) {
                int size = this.sizes[index] & 0xFFFF;
                int pos = this.streamPos;
                try {
                    InputStream in;
                    // reopen the bank when seeking backwards
                    if ((in = this.stream) == null || offset < this.streamPos) {
                        if (in != null) {
                            in.close();
                        }
                        in = this.getClass().getResourceAsStream(this.fileName);
                        this.stream = in;
                        pos = 0;
                    }
                    // If the last read ended at 312 and this entry starts at 500, 188 bytes are
                    // skipped on the open stream.
                    int skip = offset - pos;
                    int read = 0;
                    // Stops early when skip makes no progress instead of looping forever; the
                    // entry is then not read.
                    do {
                        if (read >= skip) break;
                        int skipped = (int) in.skip(skip - read);
                        if (skipped <= 0) throw new IOException();
                        read += skipped;
                    } while (true);
                    data = new byte[size];
                    // read may return fewer bytes than asked, so it is repeated until the entry is
                    // whole.
                    for (read = 0; read < size; ) {
                        int n = in.read(data, read, size - read);
                        if (n <= 0) throw new IOException();
                        read += n;
                    }
                    this.streamPos = offset + size;
                } catch (Exception e) {
                    // The stream stands at an unknown place, so the next read reopens the bank.
                    data = null;
                    this.streamPos = Integer.MAX_VALUE;
                }
            }
        }
        return data;
    }

    // Builds "/<id><suffix>"; digits are taken from the negated id
    private static String buildPath(int id, String suffix) {
        // For id 42, n is -42 and digits becomes 2; the loop below writes '2' at buf[2] and '4' at
        // buf[1], start is 3, and the result is "/42.bnk".
        char[] buf = nameBuf;
        int n = -id;
        int digits = 1;
        int tmp = n;
        while (tmp <= -10) {
            tmp /= 10;
            digits++;
        }
        buf[0] = '/';
        int start = digits + 1;
        while (n <= -10) {
            // n % 10 is zero or negative here, so subtracting it from '0' gives the digit
            // character.
            buf[digits--] = (char) ('0' - n % 10);
            n /= 10;
        }
        buf[digits] = (char) ('0' - n);
        int len = suffix.length();
        suffix.getChars(0, len, buf, start);
        return new String(buf, 0, start + len);
    }

    /**
     * Returns null for ids of zero or below, for ids found nowhere, and for data that
     * Image.createImage cannot decode.
     */
    public static final Image loadImage(int id) {
        Image img = null;
        int key = id;
        byte[] data = null;
        if (key > 0 && (data = SlotStorage.readSlot(key)) == null) {
            for (ImageBank bank = head; bank != null; bank = bank.next) {
                // Only the first bank covering the id is asked; if that bank lacks the entry, the
                // search goes to the .dat file, not to other banks.
                if (key >= bank.minId && key <= bank.maxId) {
                    data = bank.readEntry(key);
                    break;
                }
            }
            if (data == null) {
                data = readRaw(key);
            }
        }
        if (data != null) {
            try {
                img = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }
        }
        return img;
    }

    /**
     * Reads the whole "/<id>.dat" resource byte by byte, or returns null if it is absent or
     * reading fails; the finally block closes whatever stream was not already closed and set to
     * null.
     */
    private static byte[] readRaw(int id) {
        byte[] data = null;
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            String name;
            if ((in = (name = buildPath(id, ".dat")).getClass().getResourceAsStream(name)) != null) {
                bos = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    bos.write(b);
                }
                bos.close();
                data = bos.toByteArray();
                bos = null;
                in.close();
                in = null;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }
}
