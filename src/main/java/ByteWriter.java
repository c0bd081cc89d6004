/**
 * Builds a byte array in the layout ByteReader decodes: big-endian ints, two-byte length prefixes,
 * uppercase hex digits and zero-padded fixed-width strings. Each public write reserves room
 * through ensureCapacity first, because the private writeShort and putInt store bytes without
 * checking capacity, and toBytes hands over the result and empties the writer for reuse.
 */
public class ByteWriter {
    
    protected int length;
    private int capacity;
    private byte[] buffer;
    
    public ByteWriter() {
    }
    
    /**
     * The length argument is ignored; the buffer always starts at 46 bytes.
     */
    public ByteWriter(int length) {
        this.capacity = 46;
        this.buffer = new byte[46];
    }
    
    public final void reset() {
        this.buffer = null;
        this.capacity = (this.length = 0);
    }
    
    public final byte[] toBytes(boolean b) {
        // An empty writer returns null; an exactly full buffer is returned without copying,
        // otherwise a copy trimmed to length is made, and reset then drops the writer's own
        // reference either way.
        if (this.length == 0) {
            return null;
        }
        byte[] array;
        if (this.length == this.capacity) {
            array = this.buffer;
        }
        else {
            array = new byte[this.length];
            System.arraycopy(this.buffer, 0, array, 0, this.length);
        }
        this.reset();
        return array;
    }
    
    private final void ensureCapacity(final int n) {
        // Example: length 46 plus 4 more bytes needs 50, and (50 + 127) & ~127 gives a capacity of
        // 128; a null buffer, after reset or the no-argument constructor, is simply allocated.
        if (this.length + n > this.capacity) {
            // grow to the next multiple of 128 bytes
            this.capacity = (this.length + n + 127 & 0xFFFFFF80);
            final byte[] buffer = this.buffer;
            this.buffer = new byte[this.capacity];
            if (buffer != null) {
                System.arraycopy(buffer, 0, this.buffer, 0, this.length);
            }
        }
    }
    
    public final void writeBoolean(final boolean b) {
        this.ensureCapacity(1);
        this.buffer[this.length++] = (byte)(b ? 1 : 0);
    }
    
    public final void writeBooleanArray(final boolean[] array) {
        final int length = array.length;
        this.ensureCapacity(length + 2);
        this.writeShort(length);
        for (int i = 0; i < length; ++i) {
            this.buffer[this.length++] = (byte)(array[i] ? 1 : 0);
        }
    }
    
    private final void writeShort(final int n) {
        this.buffer[this.length++] = (byte)(n >>> 8);
        this.buffer[this.length++] = (byte)n;
    }
    
    public final void writeHex(final int n) {
        this.ensureCapacity(4);
        for (int i = 0; i < 4; ++i) {
            // Nibbles below 10 map to '0' + n and the rest to 55 + n, giving uppercase 'A' to 'F'.
            this.buffer[this.length++] = (byte)(((n >>> (3 - i << 2) & 0xF) < 10) ? (48 + (n >>> (3 - i << 2) & 0xF)) : (55 + (n >>> (3 - i << 2) & 0xF)));
        }
    }
    
    private final void putInt(final int n) {
        final byte[] buffer = this.buffer;
        final int n2 = this.length;
        buffer[n2] = (byte)(n >>> 24);
        buffer[n2 + 1] = (byte)(n >>> 16);
        buffer[n2 + 2] = (byte)(n >>> 8);
        buffer[n2 + 3] = (byte)n;
        this.length = n2 + 4;
    }
    
    public final void writeInt(final int n) {
        this.ensureCapacity(4);
        this.putInt(n);
    }
    
    public final void writeIntArray(final int[] array) {
        final int length = array.length;
        this.ensureCapacity((length << 2) + 2);
        this.writeShort(length);
        for (int i = 0; i < length; ++i) {
            this.putInt(array[i]);
        }
    }
    
    public final void writeString(final String s, final int n) {
        this.ensureCapacity(n);
        final int length = s.length();
        int i;
        // Each char is cut to its low byte; text longer than n is truncated and shorter text is
        // padded with zero bytes, so exactly n bytes are always written.
        for (i = 0; i < length && i < n; ++i) {
            this.buffer[this.length++] = (byte)s.charAt(i);
        }
        while (i < n) {
            this.buffer[this.length++] = 0;
            ++i;
        }
    }
}
