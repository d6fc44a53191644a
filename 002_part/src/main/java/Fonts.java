/**
 * Draws and measures text with GraphicsUtil.fonts by index (0..5: small, medium, large; even
 * plain, odd bold). The large fonts 4 and 5 are drawn white, for the black screens they are used
 * on; the others black.
 */
public final class Fonts {

    public static void drawText(int font, String s, int x, int y, int anchor) {
        GameGraphics g = GraphicsUtil.getCanvas();
        g.setColor(font >= 4 ? 0xFFFFFF : 0);
        g.graphics.setFont(GraphicsUtil.fonts[font]);
        g.graphics.drawString(s, x, y, anchor);
    }

    public static int lineHeight(int font) {
        return GraphicsUtil.fonts[font].getHeight();
    }

    public static int stringWidth(int font, String s) {
        return GraphicsUtil.fonts[font].stringWidth(s);
    }
}
