// Stand-in for the JSR-184 (M3G) API: takes the strips and keeps nothing, since nothing draws them.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
