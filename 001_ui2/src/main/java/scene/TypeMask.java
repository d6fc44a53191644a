package scene;

/**
 * Pairs a slot number, type, with the channel bytes it accepts. matches scans that list, which the
 * constructor fills with the single matchType, and layer and visible shape the cell meshes created
 * for the slot.
 */
public final class TypeMask {
    public byte type;
    public byte layer;
    public boolean visible;
    private byte[] types;

    public TypeMask(byte type, byte matchType, byte options, boolean alwaysVisible) {
        this.type = type;
        this.types = new byte[] { matchType };
        this.layer = 0;
        this.visible = false;
    }

    public final boolean matches(byte otherType) {
        for (int i = 0; i < this.types.length; ++i) {
            if (this.types[i] == otherType)
                return true;
        }
        return false;
    }
}
