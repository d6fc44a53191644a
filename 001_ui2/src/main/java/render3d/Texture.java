package render3d;

import java.io.IOException;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Texture2D;

public final class Texture {

    private Texture2D texture2D;    // internal texture
    private short[] size = new short[]{256,256};
    private String path;

    // constructor with path to image; any extension is replaced by .png
    public Texture(String imageName, boolean forMaterial) throws Exception {

        // start filename with /
        if (!imageName.startsWith("/")) {
            imageName = "/" + imageName;
        }

        // cut off any extension
        int index;
        if ((index = imageName.indexOf(".")) != -1) {
            imageName = imageName.substring(0, index);
        }

        // add our desired extension
        path = imageName + ".png";

        try {
            // The first object in the file must be an Image2D.
            Image2D image = (Image2D) Loader.load(path)[0];
            texture2D = new Texture2D(image);
            size = new short[] { (short) image.getWidth(), (short) image.getHeight() };
        } catch (IOException e) {
            throw new Exception("texture load error");
        }

    }

    public final short getWidth() {
        return size[0];
    }

    public final short getHeight() {
        return size[1];
    }

    // returns a reference to the internal texture object
    final Object getTexture() {
        return texture2D;
    }

}
