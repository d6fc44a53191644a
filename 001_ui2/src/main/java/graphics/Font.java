/*
 * A bitmap font: glyph frames from a .obj frame table drawn from its image, registered by id.
 * Painter.drawText draws with it.
 */
package graphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Font
{
    private static Hashtable fonts = new Hashtable();

    private byte id;
    /** Glyph k is frame k of the atlas. */
    Atlas atlas;
    private String chars;
    private int height;

    /**
     * Reads the font's .obj file: the frame table Painter.readFrames reads (one frame per glyph,
     * rects in the png), then one writeUTF string whose character k is drawn with frame k. The
     * line height is the tallest glyph; a glyph's advance is its frame width.
     */
    public Font(String objFile, String pngFile, byte id)
    {
        this.id = id;
        FrameInfo[] frames = new FrameInfo[0];
        chars = "";
        DataInputStream in = Painter.openResource(objFile);
        try
        {
            frames = Painter.readFrames(in);
            chars = in.readUTF();
            in.close();
        }
        catch (IOException e)
        {
        }
        atlas = new Atlas(Painter.loadImage(pngFile), frames, pngFile, objFile);
        for (int i = 0; i < frames.length; i++)
        {
            height = Math.max(height, frames[i].height);
        }
    }

    public static void register(Font font)
    {
        fonts.put(new Byte(font.id), font);
    }

    public static Font getFont(byte id)
    {
        return (Font) fonts.get(new Byte(id));
    }

    public int getHeight()
    {
        return height;
    }

    /** The frame of a character, or -1 when the font has no glyph for it. */
    int frameOf(char c)
    {
        return chars.indexOf(c);
    }

    /** The advance of a character: its glyph's width, 0 when the font has no glyph for it. */
    int charWidth(char c)
    {
        int frame = frameOf(c);
        return frame < 0 ? 0 : atlas.frames[frame].width;
    }

    public int stringWidth(String s)
    {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
        {
            width += charWidth(s.charAt(i));
        }
        return width;
    }
}
