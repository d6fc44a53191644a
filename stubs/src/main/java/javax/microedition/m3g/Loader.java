// Stand-in for the JSR-184 (M3G) API: loads a PNG resource as one Image2D; it reads no .m3g files.
package javax.microedition.m3g;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Loader {

    private Loader() {
    }

    /**
     * Throws IOException when the resource is missing or is not an image.
     */
    public static Object3D[] load(String name) throws IOException {
        return new Object3D[] { new Image2D(Image.createImage(name)) };
    }
}
