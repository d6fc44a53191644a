/*
 * Holds the per-slot meshes for one stretch of the path in items.
 */
package scene;

import java.util.Vector;

public final class Cell {
    public Vector items;

    public Cell(float start, float end) {
        this.items = new Vector();
    }
}
