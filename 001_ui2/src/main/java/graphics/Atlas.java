/*
 * Holds a sprite sheet's frame table with its name and path; draw code reads frames for sprite
 * sizes.
 */
package graphics;

import javax.microedition.lcdui.Image;

public final class Atlas
{
    public Image image;
    public FrameInfo[] frames;

    public String name;
    public String path;

    private Atlas()
    {
    }

    public Atlas(Image img, FrameInfo[] parsedFrames, String atlasPath, String atlasName)
    {
        path = atlasPath;
        name = atlasName;
        image = img;
        frames = parsedFrames;
    }
}
