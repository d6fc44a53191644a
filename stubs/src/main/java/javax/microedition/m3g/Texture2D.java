// Stand-in for the JSR-184 (M3G) API: holds its image; wrapping and blending are not kept, since nothing draws.
package javax.microedition.m3g;

public class Texture2D extends Object3D {

    public static final int FUNC_BLEND = 225;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private Image2D image;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setWrapping(int wrapS, int wrapT) {
    }

    public void setBlending(int func) {
    }
}
