// Stand-in for the JSR-184 (M3G) API: takes the vertex data and keeps nothing, since nothing draws it.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }
}
