/**
 * A ByteWriter that calls reset() once when it is constructed.
 */
public final class PacketWriter extends ByteWriter {
    public PacketWriter() {
        reset();
    }
}
