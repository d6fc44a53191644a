/*
 * Shows one item at a time, chosen by slot. entries holds ready items and labels holds strings
 * that are wrapped in a new item on demand; entries is checked first. The chosen item is laid out
 * and the switcher takes its size. Painting forwards to it, inset by the padding.
 */
package ui2;

import javax.microedition.lcdui.Graphics;
import graphics.SlotTable;
import ui.Widget;

public final class ItemSwitcher extends Widget {
    private ImageItem current;

    private SlotTable labels = new SlotTable();

    private SlotTable entries;

    public ItemSwitcher() {
        new SlotTable();
        entries = new SlotTable();
    }

    public void select(byte slot) {
        ImageItem item;
        if (entries.hasSlot(slot)) {
            ImageItem entry;
            (entry=(ImageItem) entries.getSlot(slot)).setIconId(getIconId());
            item= entry;
        }
        else if (labels.hasSlot(slot)) {
            ImageItem textItem;
            (textItem=new ImageItem((String) labels.getSlot(slot))).setIconId(getIconId());
            item = textItem;
        }
        else {
            item=null;
        }
        // An unknown slot leaves the current item and the size as they were.
        if (item != null) {
            current = item;
            current.setIconId(getIconId());
            // The shown item takes this switcher's icon frame and parent, so it paints as if it were a
            // child.
            current.parent = parent;
            current.setEnabled(true);
            current.layout();
            setWidth(current.getWidth());
            setHeight(current.getHeight());
        }
    }

    public boolean paint(Graphics g, int x, int y) {
        if (current != null) {
            return current.paint(g, x + getPadding(), y + getPadding());
        }
        return true;
    }
}
