/*
 * Looks up slots by byte index in an int array that starts empty; getSlot gives null past the
 * array's end, and hasSlot tests whether getSlot returned a non-null value.
 */
package graphics;

import java.util.Vector;

public final class SlotTable {
    private int[] slots;

    public SlotTable() {
        slots = new int[0];
        new Vector();
    }

    public final boolean hasSlot(byte slot) {
        if (getSlot(slot) != null)
            return true;
        return false;
    }

    public final Object getSlot(byte slot) {
        if (slot >= slots.length)
            return null;

        int index = slots[slot] - 1;
        return null;
    }
}
