/*
 * Word-wraps text into lines at the inner width and shows a window of them from topLine to
 * bottomLine, scrolled one line per key. layout wraps and, while the view is at the top, fits
 * bottomLine to the lines that fit. paint draws the window downward from the top or, once the last
 * line is in view, upward from the bottom edge. It feeds a ProgressBar with the scroll position
 * when the text is taller than the widget.
 */
package ui2;

import graphics.Font;
import graphics.Painter;
import javax.microedition.lcdui.Graphics;
import Gameplay.MainCanvas;
import ui.ProgressBar;
import ui.Widget;

public final class WrappedText2 extends Widget
{
  private String[] lines = new String[0];
  /**
   * Left shift for each line, in pixels; all zero unless centred.
   */
  private byte[] offsets;
  private int topLine;
  private int bottomLine;
  private ProgressBar scroller;
  private boolean centered;

  public WrappedText2()
  {
    kind = TYPE_WRAPPED_TEXT;
  }

  public WrappedText2(String text)
  {
    kind = TYPE_WRAPPED_TEXT;
    this.text = text;
  }

  public WrappedText2(String text, Font font)
  {
    kind = TYPE_WRAPPED_TEXT;
    this.text = text;
    this.font = font;
  }

  /**
   * Centres each line within the inner width.
   */
  public final void setCentered(boolean b)
  {
    centered = b;
  }

  public final void layout()
  {
    wrap(true);

    // Height 50 with font height 12 fits 4 lines, so 10 lines give bottomLine 3; this runs only at
    // the top, so a scrolled position is kept.
    if(topLine == 0)
      bottomLine = Math.min(getItemHeight() / font.getHeight(), lines.length) - 1;
  }

  private void wrap(boolean adjust)
  {
    // Empty text or zero width leaves the lines unchanged. Otherwise the loop runs at most twice:
    // if the text is too tall, it adds a scroller, narrows the width and wraps once more.
    while(text != null && text.length() != 0 && getItemWidth() != 0)
    {
      lines = Painter.wrapText(text, font, getItemWidth(), null);
      offsets = new byte[lines.length];

      if(centered)
        for(int i=0; i < lines.length; i++)
          offsets[i] = (byte)(getItemWidth() - font.stringWidth(lines[i]) >> 1);

      int height = lines.length * font.getHeight();
      setMinHeight(height);

      if(height != 0 && height > getItemHeight())
      {
        scroller = new ProgressBar(getItemHeight(), height);
        setHeight(getAvailHeight());

        if(!adjust)
          break;
        // Leaves room for the scroller plus three paddings beside the text.
        setItemWidth(getItemWidth() - 3*getPadding() - scroller.getItemWidth());
        adjust = false;
      }
      else
        break;
    }
  }

  public final boolean paint(Graphics g, int x, int y)
  {
    if(!super.paint(g, x, y))
      return false;
    x += getPadding();
    y += getPadding();

    Painter.pushClip(g, x, y, getItemWidth() - 2*getPadding(), getItemHeight(), true);

    //  scroller
    int progress;

    // Top-aligned drawing goes one line past bottomLine so that a partly visible next line shows
    // below.
    if(bottomLine != lines.length - 1)
    {
      //  top aligned
      int offsetY = 0;

      for(int i = topLine, limit = bottomLine + 1; i <= limit; i++)
      {
        Painter.drawText(g, x + offsets[i], y  + offsetY, lines[i], font);
        offsetY += font.getHeight();
      }
      // progress is the negative of the scrolled-off height.
      progress = -topLine * font.getHeight();
    }
    else
    {
      //  bottom aligned
      int offsetY = -font.getHeight();
      // Bottom-aligned drawing works upward from the bottom edge and adds one line above topLine
      // when scrolled, so the top edge shows a partial line.
      int limit = topLine;

      if(topLine != 0)
        limit--;
      // Equals the most negative scroll, so the bar shows the end.
      progress = getItemHeight() - lines.length * font.getHeight();

      for(int i = bottomLine; i >= limit; i--)
      {
        Painter.drawText(g, x + offsets[i], y + getItemHeight() + offsetY, lines[i], font);
        offsetY -= font.getHeight();
      }
    }

    if(scroller != null)
    {
      scroller.setProgress(getItemHeight(), progress);
      // The bar sits to the right of the text column.
      scroller.paint(g, x + getPadding() + getItemWidth(), y);
    }
    Painter.popClip(g);
    return true;
  }

  public final void handleKey(boolean firstPress, int pressedAt, int key)
  {
    if(firstPress)
      repeatAt = 0;
    //  key repeat delay
    if(key == 0 || MainCanvas.currentTime - pressedAt < repeatAt)
      return;
    repeatAt = (repeatAt == 0) ? repeatDelay : repeatAt + repeatInterval;

    // Both bounds shift together, so the window keeps its size; scrolling stops when the last line
    // or the first line is reached.
    if(key == 2)
    {
      if(bottomLine < lines.length - 1)
      {
        topLine++;
        bottomLine++;
      }
    }
    else if(key == 1)
    {
      if(topLine > 0)
      {
        topLine--;
        bottomLine--;
      }
    }
  }

  public final boolean canMoveUp()
  {
    // True only while the window shows the last line.
    return (bottomLine == lines.length - 1);
  }

  public final boolean canMoveDown()
  {
    return (topLine == 0);
  }
}
