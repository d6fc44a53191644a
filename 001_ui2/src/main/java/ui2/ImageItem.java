/*
 * Shows one picture: either frame frameIndex of the shared interface resources or a separately
 * loaded Image, with the frame winning whenever frameIndex is not -1. layout makes that picture's
 * size the minimum size, getWidth and getHeight report it (0 when neither source is set), and
 * paint draws it inside the padding, shifted down by yOffset. paintAt draws the same picture at a
 * raw position, with no padding and no base widget paint, which lets TiledImage repeat it.
 */
package ui2;

import graphics.Painter;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import Gameplay.MainCanvas;
import ui.ActionButton;
import ui.Widget;

public class ImageItem extends Widget
{
  private Image image;
  /**
   * -1 means no frame is chosen, so the loaded image is used instead.
   */
  private int frameIndex = -1;
  private String link;

  public ImageItem()
  {
    kind = TYPE_IMAGE;
  }

  public ImageItem(String path)
  {
    kind = TYPE_IMAGE;
    loadImage(path);
  }

  public ImageItem(int resourceIndex, int padding)
  {
    kind = TYPE_IMAGE;
    this.frameIndex = resourceIndex;
    // The second argument is stored as yOffset, a downward shift applied when painting, not as
    // padding.
    this.yOffset = padding;
  }

  /**
   * Setting a link also makes the item focusable. A non-empty link adds a download soft key on
   * the next layout, and each later layout puts a new one in the same soft-key slot.
   */
  public final void setLink(String link)
  {
    this.link = link;
    setEnabled(true);
  }

  public final String getLink()
  {
    return link;
  }

  public final void loadImage(String path)
  {
    image = Painter.loadImage(path);
  }

  public final void setFrameIndex(int resourceIndex)
  {
    this.frameIndex = resourceIndex;
  }

  public final int getWidth()
  {
    int width = 0;

    if(frameIndex != -1)
      width = MainCanvas.interfaceResources.frames[frameIndex].width;
    else if(image != null)
      width = image.getWidth();
    return width;
  }

  public final int getHeight()
  {
    int height = 0;

    if(frameIndex != -1)
      height = MainCanvas.interfaceResources.frames[frameIndex].height;
    else if(image != null)
      height = image.getHeight();
    return height;
  }

  public void layout()
  {
    if(frameIndex != -1)
    {
      setMinWidth(MainCanvas.interfaceResources.frames[frameIndex].width);
      setMinHeight(MainCanvas.interfaceResources.frames[frameIndex].height);
    }
    else if(image != null)
    {
      setMinWidth(image.getWidth());
      setMinHeight(image.getHeight());
    }

    // The soft key is only added when the link is non-null and non-empty.
    if(link != null && link.length() > 0)
      addAction(new ActionButton(this, (short) 5, "Скачать", 2048));

    layoutChildren();
  }

  public boolean paint(Graphics g, int x, int y)
  {
    // The base paint also gets y plus yOffset, so the widget background moves down together with
    // the picture.
    if(!super.paint(g, x, y + yOffset))
      return false;

    if(frameIndex != -1)
      Painter.drawFrame(g, MainCanvas.interfaceResources, frameIndex, false, x + getPadding(), y + getPadding() + yOffset);
    else if(image != null)
      g.drawImage(image, x + getPadding(), y + getPadding() + yOffset, Graphics.TOP | Graphics.LEFT);

    return true;
  }

  public final void paintAt(Graphics g, int x, int y)
  {
    if(frameIndex != -1)
      Painter.drawFrame(g, MainCanvas.interfaceResources, frameIndex, false, x, y);
    else if(image != null)
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
