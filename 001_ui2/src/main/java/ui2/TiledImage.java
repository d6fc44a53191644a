/*
 * Repeats an ImageItem picture along the inner width, then draws one last copy flush with the
 * right end so the row ends on a whole tile. layout only sets the height to the picture height
 * plus padding above and below.
 */
package ui2;

import javax.microedition.lcdui.Graphics;

public final class TiledImage extends ImageItem
{
  public TiledImage()
  {
    kind = TYPE_TILED_IMAGE;
  }

  public TiledImage(int resourceIndex, int padding)
  {
    super(resourceIndex, padding);
    kind = TYPE_TILED_IMAGE;
  }

  public final void layout()
  {
    this.setHeight(super.getHeight() + 2*getPadding());
  }

  public final boolean paint(Graphics g, int x, int y)
  {
    if(!super.paint(g, x, y))
      return false;
    x += getPadding();
    y += getPadding();
    int width = super.getWidth();
    // Example: width 100, padding 2 and tile 30 give limit 66, so tiles go at 0, 30 and 60, then
    // the last at 66.
    int limit = getItemWidth() - 2*getPadding() - width;

    for(int i=0, tileX = x; i < limit; i += width, tileX += width)
      super.paintAt(g, tileX, y);
    super.paintAt(g, x + getItemWidth() - 2*getPadding() - width, y);

    return true;
  }
}
