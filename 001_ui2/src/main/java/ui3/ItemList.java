/*
 * Shows a scrolling window of ListItems, one per slot position, with a cursor that moveUp and
 * moveDown keep inside both the list and the window. items must be assigned before moving,
 * painting or selecting, since the constructor leaves it null. For each visible item, paint draws
 * the cursor image, the icon, an optional highlight frame and a row of bullets.
 */
package ui3;

import anim.TileLayer;
import graphics.Atlas;
import graphics.Painter;

import javax.microedition.lcdui.Graphics;

public final class ItemList {

    public ListItem[] items;
    private int cursor;
    private int scrollOffset;
    private int visibleCount;
    private int[][] slotPositions;
    private TileLayer cursorImage;

    public ItemList(int[][] slotPositions, TileLayer cursorImage) {
        visibleCount = slotPositions.length;
        this.slotPositions = slotPositions;
        this.cursorImage = cursorImage;
    }

    public final void moveDown() {
        cursor++;
        if (cursor >= items.length) {
            // bail at bottom of list
            cursor--;
            return;
        }
        // Scrolls by one once the cursor passes the last visible slot: with 3 slots, moving from 2
        // to 3 shifts scrollOffset from 0 to 1.
        if (cursor >= scrollOffset + visibleCount) {
            scrollOffset++;
        }
    }

    public final void moveUp() {
        cursor--;
        if (cursor < 0) {
            // bail at top of list
            cursor = 0;
            return;
        }
        if (cursor < scrollOffset) {
            scrollOffset--;
        }
    }

    public final void paint(Graphics g, Atlas atlas) {
        int slot = 0;
        for (int i = scrollOffset; i < scrollOffset + visibleCount && i < items.length; i++) {
            if (items[i] == null) {
                // A null item ends the painting, so no item after a gap is drawn.
                break;
            }
            if (cursor == i && cursorImage != null) {
                TileLayer.paint(g, cursorImage, false, slotPositions[slot][0], slotPositions[slot][1], 0L, 0L, false, false);
            }
            TileLayer.paint(g, items[i].icon, false, slotPositions[slot][0], slotPositions[slot][1], 0L, 0L, false, false);

            // if highlighted, draw highlight layer
            if (items[i].highlighted) {
                // Frame 40 is centred on the slot, using frame 25's size for the centring.
                Painter.drawFrame(
                        g, atlas, 40, false,
                        slotPositions[slot][0] - atlas.frames[25].width / 2,
                        slotPositions[slot][1] - atlas.frames[25].height / 2
                );
            }

            if (items[i].filled != -1) {
                // draw bullets leftwards from the anchor: filled ones first, then empty ones up to capacity
                int x = slotPositions[slot][0] + items[i].offsets[0];
                int y = slotPositions[slot][1] + items[i].offsets[1];
                // Bullet k sits (k + 1) steps left of the anchor, each step frame 42's width plus
                // one pixel. With width 4, capacity 3 and filled 1, x - 5 gets a filled bullet and
                // x - 10 and x - 15 get empty ones.
                for (int bullet = 0; bullet < items[i].capacity; bullet++) {
                    if (bullet < items[i].filled) {
                        Painter.drawFrame(g, atlas, 42, false,
                                x - (bullet + 1) * (atlas.frames[42].width + 1),
                                y - atlas.frames[42].height);
                    } else {
                        Painter.drawFrame(g, atlas, 41, false,
                                x - (bullet + 1) * (atlas.frames[42].width + 1),
                                y - atlas.frames[42].height);
                    }
                }
            }
            slot++;
        }
    }

    public final ListItem getSelected() {
        return items[cursor];
    }
}
