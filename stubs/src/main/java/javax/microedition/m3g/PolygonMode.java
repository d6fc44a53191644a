// Stand-in for the JSR-184 (M3G) API: the culling constants; the setting is not kept, since nothing draws.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;

    public void setCulling(int mode) {
    }
}
