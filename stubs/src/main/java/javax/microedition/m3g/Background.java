// Stand-in for the JSR-184 (M3G) API: takes the clear settings and keeps nothing, since Graphics3D clears nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    public void setColor(int argb) {
    }

    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
