/*
 * Draws one line of text clipped to the inner width and slides it back and forth when it is wider
 * than that width. While the text overflows and the widget loops or has focus, the offset comes
 * from MainCanvas.currentTime and speed; otherwise the text rests at the left, or in the middle
 * when centred horizontally.
 */
package ui2;

import graphics.Font;
import graphics.Painter;
import javax.microedition.lcdui.Graphics;
import Gameplay.MainCanvas;
import ui.Widget;

public final class MarqueeText extends Widget
{
  private int speed;
  /**
   * Recomputed on every paint from the current text and width.
   */
  private int overflowWidth;

  private boolean looping;

  public MarqueeText()
  {
  }

  public MarqueeText(String label, int textColor, boolean centered)
  {
    text = label;
    speed = 7;
    looping = true;
  }

  public MarqueeText(String text, Font font, int scrollSpeed, boolean looping)
  {
    this.text = text;
    this.font = font;
    speed = scrollSpeed;
    this.looping = looping;
  }

  public final void layout()
  {
    //  adjust height
    if(getItemHeight() == 0)
      setMinHeight(font.getHeight());

    super.layout();
  }

  public final void setSpeed(int speed)
  {
    this.speed = speed;
  }

  public final boolean paint(Graphics g, int x, int y)
  {
    if(!super.paint(g, x, y))
      return false;

    int scrollX = 0;
    int time = MainCanvas.currentTime;

    super.paint(g, x, y);

    x += getPadding();
    y += getPadding() + yOffset;
    int width = getItemWidth();
    Painter.pushClip(g, x, y, width, getItemHeight(), true);

    //  width by which the text overflows
    overflowWidth = Math.max(0, font.stringWidth(text) - getItemWidth());

    if(overflowWidth != 0 && (looping || isFocused()))
    {
      if(!text.startsWith(" "))
      {
        // The text gets a space at each end while scrolling; the leading space marks that state,
        // and only that leading space is removed once scrolling stops.
        text = " " + text + " ";
        overflowWidth = Math.max(0, font.stringWidth(text) - getItemWidth());
      }
      // Ping-pong offset: with speed 7 and time 10000, relTime is 70; for overflow 30, 70/30 is 2
      // (even), so scrollX is -10; at relTime 100, 100/30 is 3 (odd), so scrollX is -30 + 10 =
      // -20, moving back.
      int relTime = (time * speed) / 1000;

      if((relTime / overflowWidth) % 2 == 0)
        scrollX = -relTime % overflowWidth;
      else
        scrollX = -overflowWidth + (relTime % overflowWidth);
    }
    else
    {
      if(text.startsWith(" "))
        text = text.substring(1, text.length());
      if(isCenteredH())
        x += (width - font.stringWidth(text)) / 2;
    }
    Painter.drawText(g, x + scrollX, y, text, font);
    Painter.popClip(g);
    return true;
  }
}
