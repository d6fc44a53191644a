/*
 * Holds one list entry's icon, text and type id, plus the bullet state that ItemList.paint draws;
 * a filled value of -1 means no bullets.
 */
package ui3;

import anim.TileLayer;

public final class ListItem {

    public int typeId;
    public TileLayer icon;
    public TileLayer overlay;
    public int price;
    public String name;
    public String description;
    public boolean highlighted = false;
    public int filled = -1;
    public int capacity = -1;
    public int[] offsets;

    /**
     * This constructor ignores the overlay and price arguments, storing null and 0, and leaves
     * offsets null.
     */
    public ListItem(int typeId, TileLayer icon, TileLayer overlay, int price, String description, String name) {
        this.typeId = typeId;
        this.icon = icon;
        this.overlay = null;
        this.price = 0;
        this.name = name;
        this.description = description;
    }

    public ListItem(int typeId, int filled, int capacity, TileLayer icon, TileLayer overlay, int price, String description, String name) {
        this.typeId = typeId;
        this.icon = icon;
        this.overlay = overlay;
        this.price = price;
        this.name = name;
        this.description = description;
        this.filled = filled;
        this.capacity = capacity;
        // The icon's "ap" offsets, x then y, as ItemList.paint adds them to the slot position. The
        // other constructor leaves offsets null but also keeps filled at -1, so paint never reads
        // them.
        this.offsets = new int[] {
                TileLayer.getOffset(icon, "ap", true),
                TileLayer.getOffset(icon, "ap", false)
        };
    }

}
