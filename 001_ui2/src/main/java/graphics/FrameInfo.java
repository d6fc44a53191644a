/*
 * A rectangle: a frame's source rect in an atlas image, a panel's inner rect (relative to the
 * panel), or a screen area.
 */
package graphics;

public final class FrameInfo
{
    public int x;
    public int y;
    public int width;
    public int height;

    public FrameInfo()
    {
    }

    public FrameInfo(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public FrameInfo(FrameInfo other)
    {
        this(other.x, other.y, other.width, other.height);
    }
}
