/**
 * Decodes a byte array with a single cursor that every read advances: big-endian shorts and ints,
 * arrays with a two-byte count, four-character hexadecimal numbers and fixed-width zero-padded
 * strings, matching the layout ByteWriter produces, so fields must be read in the order they were
 * written.
 */
public final class ByteReader {
    
    private int position;
    private byte[] data;
    
    public ByteReader() {
    }
    
    public ByteReader(byte[] data) {
        this.position = 0;
        this.data = data;
    }
    
    public final void rewind() {
        this.position = 0;
    }
    
    public final boolean readBoolean() {
        return this.data[this.position++] != 0;
    }
    
    public final boolean[] readBooleanArray() {
        final boolean[] array = new boolean[this.readShort() & 0xFFFF];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (this.data[this.position++] != 0);
        }
        return array;
    }
    
    public final int readByte() {
        return this.data[this.position++];
    }
    
    /**
     * The high byte is not masked, so the result is signed: bytes 0xFF 0x10 give -240, which is
     * why the array readers mask the count with 0xFFFF to get 65296.
     */
    public final int readShort() {
        return this.data[this.position++] << 8 | (this.data[this.position++] & 0xFF);
    }
    
    public final int readHex() {
        int n = 0;
        // Digit i fills bits (3 - i) * 4, most significant first, so "1A2f" yields 0x1A2F; a byte
        // that is not a hex digit is still consumed but leaves its nibble zero.
        for (int i = 0; i < 4; ++i) {
            final byte b = this.data[this.position++];
            if (b >= 48 && b <= 57) {
                n |= b - 48 << (3 - i << 2);
            }
            else if (b >= 65 && b <= 70) {
                n |= 10 + b - 65 << (3 - i << 2);
            }
            else {
                if (b < 97) {
                    continue;
                }
                if (b > 102) {
                    continue;
                }
                n |= 10 + b - 97 << (3 - i << 2);
            }
        }
        return n;
    }
    
    public final int readInt() {
        return (this.data[this.position++] & 0xFF) << 24 | (this.data[this.position++] & 0xFF) << 16 | (this.data[this.position++] & 0xFF) << 8 | (this.data[this.position++] & 0xFF);
    }
    
    public final int[] readIntArray() {
        final int[] array = new int[this.readShort() & 0xFFFF];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.readInt();
        }
        return array;
    }
    
    public final String readString(final int width) {
        int n;
        // Stops at the first zero byte but always advances by the full width, so a string that
        // fills the field needs no terminator.
        for (n = 0; n < width && this.data[this.position + n] != 0; ++n) {
        }
        final String s = new String(this.data, this.position, n);
        this.position += width;
        return s;
    }
}
