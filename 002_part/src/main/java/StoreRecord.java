/**
 * One saved record: read from the bytes GraphicsUtil.readRecord returned, or written into a
 * buffer whose bytes go to GraphicsUtil.writeRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Gives typed, sequential access to one record. The data constructor reads through a Resource, so
 * reads past the end give 0. The no-argument constructor leaves in unset and collects writes in
 * bytes.
 */
public final class StoreRecord {
    private Resource in;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    StoreRecord(byte[] data) {
        in = new Resource(new DataInputStream(new ByteArrayInputStream(data)));
    }

    StoreRecord() {
    }

    /**
     * Fills b[off] to b[off + len - 1] one byte at a time; bytes past the end of the record come
     * back as 0.
     */
    public void readBytes(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            b[i] = in.readByte();
        }
    }

    public byte readByte() {
        return in.readByte();
    }

    public int readInt() {
        return in.readInt();
    }

    public void writeBytes(byte[] b, int off, int len) {
        bytes.write(b, off, len);
    }

    public void writeByte(int v) {
        bytes.write(v);
    }

    /**
     * Goes through out, which writes four big-endian bytes into bytes after anything writeByte or
     * writeBytes put there earlier.
     */
    public void writeInt(int v) {
        try {
            out.writeInt(v);
        } catch (Exception e) {
        }
    }
}
