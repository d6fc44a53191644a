// Stand-in for the JSR-184 (M3G) API: the blending constant; the setting is not kept, since nothing draws.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;

    public void setBlending(int mode) {
    }
}
