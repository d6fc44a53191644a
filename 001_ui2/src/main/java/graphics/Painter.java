/*
 * Static helpers shared by the game and its widgets: the string table, resources and images,
 * atlases (.obj frame tables paired with images, cached and reference-counted), frame, panel,
 * strip and bitmap-font text drawing, a clip stack, small maths helpers and the record-store
 * reads and writes of the saved options.
 */
package graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Painter
{
    private static String[] strings;

    /** Frame tables by .obj name. */
    private static Hashtable tables = new Hashtable();
    /** Atlases by image name; Atlas.name is the frame table's name. */
    private static Hashtable atlases = new Hashtable();
    private static Hashtable refCounts = new Hashtable();
    /** The frame table each image was preloaded with, kept after the atlas is dropped. */
    private static Hashtable pairs = new Hashtable();

    /** Saved clips, each {x, y, width, height}. */
    private static Vector clips = new Vector();

    private static DataInputStream record;
    private static ByteArrayOutputStream recordBytes;
    private static DataOutputStream recordOut;

    private Painter()
    {
    }

    // ---- strings

    /**
     * Reads the string table: a big-endian short count, then count strings written by
     * DataOutputStream.writeUTF; entry i is getString(i).
     */
    public static void loadStrings(MIDlet midlet, String path)
    {
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        try
        {
            String[] table = new String[in.readShort()];
            for (int i = 0; i < table.length; i++)
            {
                table[i] = in.readUTF();
            }
            in.close();
            strings = table;
        }
        catch (IOException e)
        {
        }
    }

    public static String getString(int index)
    {
        return strings[index];
    }

    public static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1)
        {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Breaks text into lines no wider than width, after the last space that fits, or inside a
     * word that alone is wider; '\n' always breaks and a '\r' before it is dropped. When
     * lineStarts is given, lineStarts[i] gets the offset in text where line i starts.
     */
    public static String[] wrapText(String text, Font font, int width, int[] lineStarts)
    {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length)
        {
            int end = start;
            int lastSpace = -1;
            int lineWidth = 0;
            while (end < length && text.charAt(end) != '\n')
            {
                char c = text.charAt(end);
                if (c == ' ')
                {
                    lastSpace = end;
                }
                lineWidth += font.charWidth(c);
                if (lineWidth > width && end > start)
                {
                    break;
                }
                end++;
            }
            int next = end;
            if (end < length && text.charAt(end) == '\n')
            {
                next = end + 1;
            }
            else if (end < length && lastSpace > start)
            {
                end = lastSpace;
                next = lastSpace + 1;
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r"))
            {
                line = line.substring(0, line.length() - 1);
            }
            if (lineStarts != null && lines.size() < lineStarts.length)
            {
                lineStarts[lines.size()] = start;
            }
            lines.addElement(line);
            start = next;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---- resources

    /** Resource names are absolute: a name without a leading '/' gets one. */
    private static String resourceName(String name)
    {
        return name.startsWith("/") ? name : "/" + name;
    }

    /** Returns null when the resource is missing. */
    public static DataInputStream openResource(String name)
    {
        InputStream in = Painter.class.getResourceAsStream(resourceName(name));
        return in == null ? null : new DataInputStream(in);
    }

    /** The whole resource as bytes, or null when it is missing or unreadable. */
    public static byte[] loadResource(String name)
    {
        InputStream in = openResource(name);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Returns null when the image is missing or cannot be decoded. */
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(resourceName(name));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static int readInt(DataInputStream in) throws IOException
    {
        return in.readInt();
    }

    public static short readShort(DataInputStream in) throws IOException
    {
        return in.readShort();
    }

    /** A string written by DataOutputStream.writeUTF; never null. */
    public static String readString(DataInputStream in) throws IOException
    {
        return in.readUTF();
    }

    public static void readBytes(byte[] bytes, DataInputStream in) throws IOException
    {
        in.readFully(bytes);
    }

    /** The big-endian 16-bit value at bytes[index] and bytes[index + 1]. */
    public static short getShort(byte[] bytes, int index)
    {
        return (short) (((bytes[index] & 0xFF) << 8) | (bytes[index + 1] & 0xFF));
    }

    public static int toUnsigned(byte value)
    {
        return value & 0xFF;
    }

    /** Bit n of a byte, counted from the least significant bit. */
    public static int bitMask(int n)
    {
        return 1 << n;
    }

    // ---- atlases

    /**
     * Reads a .obj frame table: a big-endian short count, then per frame the shorts x, y, width
     * and height of its source rect in the image. A font's .obj continues after it (see Font).
     */
    static FrameInfo[] readFrames(DataInputStream in) throws IOException
    {
        FrameInfo[] frames = new FrameInfo[in.readShort()];
        for (int i = 0; i < frames.length; i++)
        {
            frames[i] = new FrameInfo(in.readShort(), in.readShort(), in.readShort(), in.readShort());
        }
        return frames;
    }

    /** Loads and caches a frame table. */
    public static void preload(String obj)
    {
        if (tables.get(obj) == null)
        {
            DataInputStream in = openResource(obj);
            try
            {
                tables.put(obj, readFrames(in));
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Loads and caches the atlas of an image with a frame table, unless it is cached; the loader
     * holds its first reference.
     */
    public static void preload(String obj, String png)
    {
        if (findAtlas(png, obj) == null)
        {
            preload(obj);
            atlases.put(png, new Atlas(loadImage(png), (FrameInfo[]) tables.get(obj), png, obj));
            refCounts.put(png, new Integer(1));
            pairs.put(png, obj);
        }
    }

    public static Atlas loadAtlas(String obj, String png)
    {
        preload(obj, png);
        return (Atlas) atlases.get(png);
    }

    /** Loads an image with the frame table it was preloaded with; null if it never was. */
    public static Atlas loadAtlas(String png)
    {
        String obj = (String) pairs.get(png);
        return obj == null ? null : loadAtlas(obj, png);
    }

    /** The cached atlas of the image with that frame table, or null. */
    public static Atlas findAtlas(String png, String obj)
    {
        Atlas atlas = (Atlas) atlases.get(png);
        return atlas != null && atlas.name.equals(obj) ? atlas : null;
    }

    public static void retainAtlas(String png, String obj)
    {
        if (findAtlas(png, obj) != null)
        {
            refCounts.put(png, new Integer(((Integer) refCounts.get(png)).intValue() + 1));
        }
    }

    /** Drops a reference; the atlas leaves the cache with its last one. */
    public static void releaseAtlas(String obj, String png)
    {
        if (findAtlas(png, obj) != null)
        {
            int count = ((Integer) refCounts.get(png)).intValue() - 1;
            if (count <= 0)
            {
                unload(obj, png);
            }
            else
            {
                refCounts.put(png, new Integer(count));
            }
        }
    }

    /** Drops the atlas from the cache, whatever references are left. */
    public static void unload(String obj, String png)
    {
        if (findAtlas(png, obj) != null)
        {
            atlases.remove(png);
            refCounts.remove(png);
        }
    }

    // ---- drawing

    /** Draws one frame with its top-left corner at (x, y), mirrored left to right if asked. */
    public static void drawFrame(Graphics g, Atlas atlas, int frame, boolean mirror, int x, int y)
    {
        FrameInfo f = atlas.frames[frame];
        g.drawRegion(atlas.image, f.x, f.y, f.width, f.height,
                     mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The same, cut to the clip rect; a frame wholly outside it is skipped. */
    public static void drawFrame(Graphics g, Atlas atlas, int frame, boolean mirror, int x, int y,
                                 int clipX, int clipY, int clipWidth, int clipHeight)
    {
        FrameInfo f = atlas.frames[frame];
        if (x >= clipX + clipWidth || y >= clipY + clipHeight || x + f.width <= clipX || y + f.height <= clipY)
        {
            return;
        }
        pushClip(g, clipX, clipY, clipWidth, clipHeight, true);
        drawFrame(g, atlas, frame, mirror, x, y);
        popClip(g);
    }

    /** Repeats a source rect of the image from (x, y) over a width x height area, cut at its edges. */
    private static void tile(Graphics g, Image image, int sx, int sy, int sw, int sh,
                             int x, int y, int width, int height)
    {
        if (width <= 0 || height <= 0 || sw <= 0 || sh <= 0)
        {
            return;
        }
        pushClip(g, x, y, width, height, true);
        for (int ty = y; ty < y + height; ty += sh)
        {
            for (int tx = x; tx < x + width; tx += sw)
            {
                g.drawRegion(image, sx, sy, sw, sh, Sprite.TRANS_NONE, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        popClip(g);
    }

    /**
     * Draws a width x height panel from one frame cut into a 3x3 grid: corner cells of a third of
     * the frame's width and height, edge and middle cells repeated. fill draws the middle,
     * horizontalEdges the top and bottom edges, verticalEdges the left and right ones; corners
     * come with both edges. Returns the inner rect, relative to (x, y), inside the edges drawn.
     */
    public static FrameInfo drawPanel(Graphics g, Atlas atlas, int frame, int x, int y, int width, int height,
                                      boolean fill, boolean horizontalEdges, boolean verticalEdges)
    {
        FrameInfo f = atlas.frames[frame];
        int cellW = f.width / 3;
        int cellH = f.height / 3;
        int midW = f.width - 2 * cellW;
        int midH = f.height - 2 * cellH;
        int borderW = verticalEdges ? cellW : 0;
        int borderH = horizontalEdges ? cellH : 0;
        FrameInfo inner = new FrameInfo(borderW, borderH, width - 2 * borderW, height - 2 * borderH);
        int right = x + width - cellW;
        int bottom = y + height - cellH;
        if (fill)
        {
            tile(g, atlas.image, f.x + cellW, f.y + cellH, midW, midH, x + inner.x, y + inner.y, inner.width, inner.height);
        }
        if (horizontalEdges)
        {
            tile(g, atlas.image, f.x + cellW, f.y, midW, cellH, x + inner.x, y, inner.width, cellH);
            tile(g, atlas.image, f.x + cellW, f.y + f.height - cellH, midW, cellH, x + inner.x, bottom, inner.width, cellH);
        }
        if (verticalEdges)
        {
            tile(g, atlas.image, f.x, f.y + cellH, cellW, midH, x, y + inner.y, cellW, inner.height);
            tile(g, atlas.image, f.x + f.width - cellW, f.y + cellH, cellW, midH, right, y + inner.y, cellW, inner.height);
        }
        if (horizontalEdges && verticalEdges)
        {
            tile(g, atlas.image, f.x, f.y, cellW, cellH, x, y, cellW, cellH);
            tile(g, atlas.image, f.x + f.width - cellW, f.y, cellW, cellH, right, y, cellW, cellH);
            tile(g, atlas.image, f.x, f.y + f.height - cellH, cellW, cellH, x, bottom, cellW, cellH);
            tile(g, atlas.image, f.x + f.width - cellW, f.y + f.height - cellH, cellW, cellH, right, bottom, cellW, cellH);
        }
        return inner;
    }

    /**
     * A horizontal strip of the interface atlas, width long: the left frame, the middle frame
     * repeated, the right frame at the end.
     */
    public static void drawRow(Graphics g, int x, int y, int width, int left, int middle, int right)
    {
        Atlas atlas = Gameplay.MainCanvas.interfaceResources;
        int leftW = atlas.frames[left].width;
        int rightW = atlas.frames[right].width;
        drawFrame(g, atlas, left, false, x, y);
        drawHorizontalEdge(g, x + leftW, y, width - leftW - rightW, middle);
        drawFrame(g, atlas, right, false, x + width - rightW, y);
    }

    /** A vertical strip of the interface atlas, height long: top, middle repeated, bottom. */
    public static void drawColumn(Graphics g, int x, int y, int height, int top, int middle, int bottom)
    {
        Atlas atlas = Gameplay.MainCanvas.interfaceResources;
        int topH = atlas.frames[top].height;
        int bottomH = atlas.frames[bottom].height;
        drawFrame(g, atlas, top, false, x, y);
        drawVerticalEdge(g, x, y + topH, height - topH - bottomH, middle);
        drawFrame(g, atlas, bottom, false, x, y + height - bottomH);
    }

    /** One interface frame repeated rightwards over length pixels. */
    public static void drawHorizontalEdge(Graphics g, int x, int y, int length, int frame)
    {
        Atlas atlas = Gameplay.MainCanvas.interfaceResources;
        FrameInfo f = atlas.frames[frame];
        tile(g, atlas.image, f.x, f.y, f.width, f.height, x, y, length, f.height);
    }

    /** One interface frame repeated downwards over length pixels. */
    public static void drawVerticalEdge(Graphics g, int x, int y, int length, int frame)
    {
        Atlas atlas = Gameplay.MainCanvas.interfaceResources;
        FrameInfo f = atlas.frames[frame];
        tile(g, atlas.image, f.x, f.y, f.width, f.height, x, y, f.width, length);
    }

    public static void drawText(Graphics g, int x, int y, String text, Font font)
    {
        drawText(g, x, y, text, font, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text in a bitmap font. The anchor takes the lcdui bits: HCENTER or RIGHT move it left
     * by half or all of its width, VCENTER or BOTTOM (and BASELINE) up by half or all of the
     * font's height; otherwise (x, y) is its top-left corner. Null text draws nothing (OptionDialog
     * draws its amount text, which only UpgradeMenu sets).
     */
    public static void drawText(Graphics g, int x, int y, String text, Font font, int anchor)
    {
        if (text == null)
        {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= font.stringWidth(text) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= font.stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= font.getHeight() / 2;
        }
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
        {
            y -= font.getHeight();
        }
        for (int i = 0; i < text.length(); i++)
        {
            int frame = font.frameOf(text.charAt(i));
            if (frame >= 0)
            {
                drawFrame(g, font.atlas, frame, false, x, y);
                x += font.atlas.frames[frame].width;
            }
        }
    }

    // ---- clip stack

    /**
     * Saves the current clip and sets a new one, or narrows the current one to the rect when
     * intersect is set. popClip restores the saved clip.
     */
    public static void pushClip(Graphics g, int x, int y, int width, int height, boolean intersect)
    {
        clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
        if (intersect)
        {
            g.clipRect(x, y, width, height);
        }
        else
        {
            g.setClip(x, y, width, height);
        }
    }

    public static void popClip(Graphics g)
    {
        if (!clips.isEmpty())
        {
            int[] clip = (int[]) clips.lastElement();
            clips.removeElementAt(clips.size() - 1);
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
    }

    /** The current clip while one is pushed, else null. */
    public static FrameInfo getClip(Graphics g)
    {
        if (clips.isEmpty())
        {
            return null;
        }
        return new FrameInfo(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /** Forgets the clips saved for a Graphics that is no longer drawn on. */
    public static void releaseGraphics(Graphics g)
    {
        clips.removeAllElements();
    }

    /** Moves a box of the given width so it stays margin pixels inside the screen's sides. */
    public static int clampX(int x, int width, int margin)
    {
        return clamp(x, width, margin, Gameplay.MainCanvas.screenWidth);
    }

    public static int clampY(int y, int height, int margin)
    {
        return clamp(y, height, margin, Gameplay.MainCanvas.screenHeight);
    }

    private static int clamp(int position, int size, int margin, int screenSize)
    {
        if (position + size > screenSize - margin)
        {
            position = screenSize - margin - size;
        }
        return position < margin ? margin : position;
    }

    // ---- maths

    /** Goes linearly from from to to over duration; before 0 it is from, from duration on it is to. */
    public static int interpolate(long from, long to, long duration, long elapsed)
    {
        if (elapsed >= duration)
        {
            return (int) to;
        }
        if (elapsed <= 0)
        {
            return (int) from;
        }
        return (int) (from + (to - from) * elapsed / duration);
    }

    /** The same, with the elapsed time counted in whole steps of step ms. */
    public static int interpolate(long from, long to, long duration, long elapsed, long step)
    {
        return interpolate(from, to, duration, elapsed - elapsed % step);
    }

    /** A speed accelerating from speed to target, reached after accelTime ms. */
    public static int accelerate(int speed, int target, int accelTime, int elapsed)
    {
        return interpolate(speed, target, accelTime, elapsed);
    }

    /** A speed slowing from speed to target over accelTime ms, counted in steps of step ms. */
    public static int approach(long speed, long target, long accelTime, long elapsed, long step)
    {
        return interpolate(speed, target, accelTime, elapsed, step);
    }

    /** The sine of an angle in degrees, times 1000. */
    public static int sin(int degrees)
    {
        return (int) Math.round(Math.sin(Math.toRadians(degrees)) * 1000);
    }

    // ---- record store: one record read or written at a time, as DataInput/DataOutputStream data

    /** Opens a record for the read methods; false if the store or the record is missing. */
    public static boolean openRecord(String store, int id)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try
            {
                record = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            }
            finally
            {
                rs.closeRecordStore();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Reads give "", 0 or false past the record's end. */
    public static String readString()
    {
        try
        {
            return record.readUTF();
        }
        catch (IOException e)
        {
            return "";
        }
    }

    public static byte readByte()
    {
        try
        {
            return record.readByte();
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    public static int readInt()
    {
        try
        {
            return record.readInt();
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    public static boolean readBoolean()
    {
        try
        {
            return record.readBoolean();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static void closeRecord()
    {
        record = null;
    }

    /** Starts a new record for the write methods; saveRecord stores it. */
    public static void beginWrite()
    {
        recordBytes = new ByteArrayOutputStream();
        recordOut = new DataOutputStream(recordBytes);
    }

    /** A null string is written as "". */
    public static void writeString(String value) throws IOException
    {
        recordOut.writeUTF(value == null ? "" : value);
    }

    public static void writeByte(int value) throws IOException
    {
        recordOut.writeByte(value);
    }

    public static void writeInt(int value) throws IOException
    {
        recordOut.writeInt(value);
    }

    public static void writeBoolean(boolean value) throws IOException
    {
        recordOut.writeBoolean(value);
    }

    /** Stores the written record as record id of the store, creating both if needed. */
    public static void saveRecord(String store, int id) throws IOException
    {
        byte[] data = recordBytes.toByteArray();
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try
            {
                rs.setRecord(id, data, 0, data.length);
            }
            catch (InvalidRecordIDException e)
            {
                rs.addRecord(data, 0, data.length);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.toString());
        }
    }
}
