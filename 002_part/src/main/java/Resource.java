/**
 * Reads the game's big-endian data streams. A failed read gives 0 (or leaves the buffer as it
 * was) instead of a checked exception, so loaders read straight through. Strings are in the
 * modified UTF-8 form of DataInputStream.readUTF.
 */
import java.io.DataInputStream;

public final class Resource {
    private final DataInputStream in;

    public Resource(DataInputStream in) {
        this.in = in;
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (Exception e) {
            return 0;
        }
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (Exception e) {
            return 0;
        }
    }

    public int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    public int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public void readFully(byte[] b) {
        try {
            in.readFully(b);
        } catch (Exception e) {
        }
    }

    public String readString() {
        try {
            return in.readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    public void close() {
        try {
            in.close();
        } catch (Exception e) {
        }
    }
}
