/**
 * The drawing surface every helper draws on. Each call goes to graphics, the lcdui Graphics that
 * the canvas hands in; images come as Bitmap.
 */
import javax.microedition.lcdui.Graphics;

public final class GameGraphics {
    public Graphics graphics;

    public void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(Bitmap image, int x, int y, int anchor) {
        graphics.drawImage(image.image, x, y, anchor);
    }

    public void drawRegion(Bitmap image, int sx, int sy, int w, int h, int transform, int x, int y,
                           int anchor) {
        graphics.drawRegion(image.image, sx, sy, w, h, transform, x, y, anchor);
    }
}
