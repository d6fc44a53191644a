// Stand-in for the JSR-184 (M3G) API: takes positions, texture coordinates and colour and keeps nothing, since nothing draws them.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setDefaultColor(int argb) {
    }
}
