/**
 * An image as the drawing helpers pass it around; image is the lcdui Image that is drawn.
 */
import javax.microedition.lcdui.Image;

public final class Bitmap {
    public Image image;

    public Bitmap(Image image) {
        this.image = image;
    }
}
