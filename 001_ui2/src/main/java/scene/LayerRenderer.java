/*
 * Draws one slot's mesh from each cell of a chosen grid cell set, clearing the renderer before the
 * pass when pass is 1 or after it when pass is 2.
 */
package scene;

import render3d.CameraRig;
import render3d.Mesh;
import render3d.Renderer;

public final class LayerRenderer {
    private ChunkGrid grid;
    private int cellSet;
    private byte slot;
    private byte pass;

    public LayerRenderer(ChunkGrid grid, byte slot, byte pass, int cellSet) {
        this.cellSet = 3;
        this.pass = 0;
        this.grid = grid;
        this.slot = slot;
        this.pass = pass;
        this.cellSet = 3;
    }

    public final int[] render(Renderer renderer, CameraRig camera) {
        Cell[] cells = null;
        // cellSet values 3, 1 and 2 select the range, active and visible cells. With no cells,
        // nothing is drawn and no clear happens.
        if (this.cellSet == 3)
            cells = this.grid.getRangeCells();
        else if (this.cellSet == 1)
            cells = this.grid.getActiveCells();
        else if (this.cellSet == 2)
            cells = this.grid.getVisibleCells();
        if (cells == null || cells.length == 0)
            return null;
        if (this.pass == 1)
            renderer.clear();
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i] != null && cells[i].items != null && cells[i].items.size() != 0) {
                // Cells filled by the loader hold three slot entries, so slot must stay below 3;
                // cells with no items are skipped.
                Mesh mesh = (Mesh) cells[i].items.elementAt(this.slot);
                if (mesh != null)
                    mesh.render(renderer, camera, false);
            }
        }
        if (this.pass == 2)
            renderer.clear();
        return null;
    }
}
