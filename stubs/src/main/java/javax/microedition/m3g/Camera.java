// Stand-in for the JSR-184 (M3G) API: takes the projection and keeps nothing, since Graphics3D draws nothing.
package javax.microedition.m3g;

public class Camera extends Object3D {

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
