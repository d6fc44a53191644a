/*
 * Splits a path's length into equal-width cells and tracks which contiguous run of cells a
 * distance range covers. setRange copies that run into one reused array, which is returned as the
 * range, visible and active cells alike, and the layer renderers draw from it.
 */
package scene;

import app.path.SplinePath;
import render3d.Mesh;

public final class ChunkGrid {
    private Cell[] cells;
    private Cell[] visibleCells;
    private Cell[] activeCells;
    private Cell[] rangeCells;
    public byte mode;
    public float maxDistance;
    public float cellWidth;
    public SplinePath path;

    public ChunkGrid(SplinePath spline, float cellSize, float maxDistance, float factor) {
        mode = 2;
        this.rangeCells = new Cell[10];
        this.path = spline;
        this.maxDistance = maxDistance;
        this.cellWidth = cellSize;
        // One cell per whole cellSize plus one for the remainder: a length of 10 with cellSize 0.7
        // gives 14 + 1 = 15 cells.
        int cellCount = (int) (spline.length / cellSize) + 1;
        this.cells = new Cell[cellCount];
        for (int i = 0; i < this.cells.length; ++i) {
            float start = i * cellSize;
            this.cells[i] = new Cell(start, (i + 1) * cellSize);
        }
    }

    /**
     * Calls build on every non-null mesh and counts the results in 26 bins of width 10, so each
     * result must lie in 0..259 to index the histogram.
     */
    public final void binByHeight() {
        int binCount = 26;
        int[] histogram = new int[binCount];
        for (int i = 0; i < this.cells.length; ++i) {
            for (int slot = 0; slot < this.cells[i].items.size(); ++slot) {
                Mesh mesh = (Mesh) this.cells[i].items.elementAt(slot);
                if (mesh != null) {
                    int height = mesh.build();
                    int bin = height / 10;
                    ++histogram[bin];
                }
            }
        }
    }

    public final void setRange(float[] distanceRange) {
        // Example: range 1.5..3.0 with width 0.7 gives cells 2 to 4, so three cells are copied;
        // both indexes are clamped to the grid.
        int startIndex = (int) (distanceRange[0] / this.cellWidth);
        int endIndex = (int) (distanceRange[1] / this.cellWidth);
        if (startIndex < 0)
            startIndex = 0;
        if (endIndex >= this.cells.length)
            endIndex = this.cells.length - 1;
        int cellCount = endIndex - startIndex + 1;
        if (this.rangeCells.length < cellCount)
            this.rangeCells = new Cell[cellCount];
        else {
            for (int i = cellCount; i < this.rangeCells.length; ++i)
                this.rangeCells[i] = null;
        }
        System.arraycopy(this.cells, startIndex, this.rangeCells, 0, cellCount);
        this.visibleCells = this.rangeCells;
        this.activeCells = this.rangeCells;
    }

    public final Cell[] getCells() {
        return this.cells;
    }

    public final Cell[] getActiveCells() {
        return this.activeCells;
    }

    public final Cell[] getVisibleCells() {
        return this.visibleCells;
    }

    public final Cell[] getRangeCells() {
        return this.rangeCells;
    }
}
