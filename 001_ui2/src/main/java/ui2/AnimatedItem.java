/*
 * Plays a TileLayer animation centred in a box sized like interface frame 1. setPath loads the
 * layer file and must run before loadAnimation, which picks a named layer from that path. Gaining
 * focus rewinds the animation, and each paint draws it at MainCanvas.currentTime.
 */
package ui2;

import anim.TileLayer;
import Gameplay.MainCanvas;
import javax.microedition.lcdui.Graphics;
import ui.Widget;

public final class AnimatedItem extends Widget
{
  private TileLayer animation;
  private String path;
  /**
   * Set once TileLayer.paint returns true, so the repaint request below fires only once for each
   * unbroken run of true results.
   */
  private boolean wasDone;

  public AnimatedItem()
  {
    kind = TYPE_ANIMATION;
  }

  public final void layout()
  {
    super.layout();

    // The size comes from frame 1 of the interface resources, not from the loaded animation.
    setHeight(MainCanvas.interfaceResources.frames[1].height);
    setWidth(MainCanvas.interfaceResources.frames[1].width);
  }

  public final void setPath(String path)
  {
    TileLayer.load(path);
    this.path = path;
  }

  public final void loadAnimation(String name)
  {
    animation = TileLayer.getLayer(this.path, name);
  }

  public final void setFocused(boolean status)
  {
    super.setFocused(status);

    if(status)
      TileLayer.resetOrigin(animation);
  }

  public final boolean paint(Graphics g, int x, int y)
  {
    if(!super.paint(g, x, y))
      return false;
    boolean busy;

    // The animation is anchored at the centre of the inner area, inside the padding.
    if((busy = TileLayer.paint(g, animation, false, x + getPadding() + getItemWidth() / 2, y + getPadding() + getItemHeight() / 2, MainCanvas.currentTime, -1L, false, false))
        && !wasDone)
    {
      MainCanvas.repaintNeeded = true;
      wasDone = true;
    }
    else if(!busy)
      wasDone = false;

    return true;
  }
}
