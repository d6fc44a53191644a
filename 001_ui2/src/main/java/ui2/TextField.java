/*
 * A single-line text box that either shows text read-only, optionally split at a separator into a
 * left part and a right-aligned part, or edits it through a ui.TextField input object that
 * produces characters. update takes a pending character from the input, inserts it at the caret
 * and scrolls so the caret stays visible. handleKey moves the caret, switches the input mode or
 * forwards keys to the input. When the parent is a wrapped-text widget, edits go into the parent's
 * whole text at caret plus offset, and moving the caret past this line's ends changes the
 * selection in the parent PagedTextList instead.
 */
package ui2;

import graphics.Font;
import graphics.FrameInfo;
import graphics.Painter;
import javax.microedition.lcdui.Graphics;
import Gameplay.MainCanvas;
import ui.ActionButton;
import ui.Widget;

public final class TextField extends Widget
{
  private boolean readOnly;

  /**
   * Caret index runs from 0 to text.length(); prevCaret lets update notice the caret arriving at
   * 0.
   */
  private int caret;
  private int prevCaret;
  /**
   * Cursor rectangle, relative to the widget's top-left corner.
   */
  private FrameInfo cursor = new FrameInfo();

  private int lastBlink;
  /**
   * Horizontal text shift; it is zero or negative and changes by one character width at a time.
   */
  private int scrollX;
  private boolean blinking = true;

  /**
   * Index in the parent's text where this field's text begins; it is used only when the parent is
   * a wrapped-text widget.
   */
  public int offset;
  private ActionButton command;
  private String separator;

  public TextField(byte type)
  {
    init(type, "", font, false, false);
  }

  public TextField(byte type, String text, Font font, boolean autoWidth, boolean multiline, boolean readOnly)
  {
    setEnabled(readOnly);
    init(type, text, font, readOnly, autoWidth);
  }

  public TextField(String text, String separator, Font font)
  {
    this.separator = separator;
    init((byte)0, text, font, true, false);
  }

  private void init(byte type, String text, Font font, boolean readOnly, boolean autoWidth)
  {
    if(!readOnly)
      backColor = 0xffffff;

    setEnabled(true);
    this.kind = TYPE_TEXT_FIELD;

    //  input modes by field type
    switch(type)
    {
      case   1:
        setInput(new ui.TextField(new byte[]{ 4 }));
        break;

      case   2:
        setInput(new ui.TextField(new byte[]{ 0, 1 }));
        break;

      case   3:
        setInput(new ui.TextField(new byte[]{ 2, 3 }));
        break;

      case   4:
        setInput(new ui.TextField(new byte[]{ 0, 1, 2, 3 }));
        break;

      case   5:
        setInput(new ui.TextField(new byte[]{ 5 }));
        break;
    }
    // Text and font must be set before layout, because layout measures the font height and places
    // the caret at the end of the text.
    this.text = text;
    setReadOnly(readOnly);

    this.font = font;

    // With autoWidth, the minimum width is the full text width.
    if(autoWidth)
      refreshState();
    layout();
    update();
  }

  public final void refreshState()
  {
    setMinWidth(font.stringWidth(text));
  }

  public final void layout()
  {
    if(getItemHeight() <= 0)
      setMinHeight(font.getHeight());

    // Centres the text vertically: item height 20 and font height 14 give yOffset 3.
    yOffset = (getItemHeight() - font.getHeight()) / 2;
    super.layout();

    if(getInput() != null)
      getInput().setLinked(this);

    //  set caret at end of text
    if(readOnly || text == null)
      setCaret(0);
    else
      setCaret(text.length());

    // The erase command is created only once; after that, update re-adds the same object.
    if(!readOnly && command == null)
      setCommand(new ActionButton(this, (short) 2, "Стереть", 2048, 4096));
  }

  public final void update()
  {
    // An early return while hidden or unfocused means no pending character is taken.
    if(!visible || !isFocused())
      return;
    super.update();

    //  insert typed character
    if(!readOnly)
    {
      updateCursor();

      int key;

      if(getInput() != null && (key = getInput().takePending()) != -1)
      {
        char ch = (char)key;

        if(parent != null && parent.kind == TYPE_WRAPPED_TEXT)
        {
          // The parent is re-wrapped and then selects the index just after the new character.
          parent.text = insertChar(parent.text, caret + offset, ch);
          parent.layout();
          ((PagedTextList)parent).selectIndex(caret + 1 + offset);
        }
        else
        {
          text = insertChar(text, caret, ch);
          moveRight();
          // Runs update again so the scroll check below sees the new caret position.
          update();
        }
      }

      //  scroll cursor into view
      if(cursor.x > getItemWidth())
      {
        //  cursor past right edge: scroll left by one char
        scrollX -= font.stringWidth(text.substring(caret - 1, caret));
        // Each pass scrolls by at most one character width, so a far jump of the caret is caught
        // up over several updates.
        updateCursor();
      }
      else if(cursor.x - getPadding() < 0 && scrollX < 0)
      {
        //  cursor past left edge: scroll right by one char
        scrollX += font.stringWidth(text.substring(caret, caret + 1));
        updateCursor();
      }
    }

    // The erase key is dropped when the caret moves onto position 0, and restored once the caret
    // is past 0 and the first action slot is empty.
    if(prevCaret > 0 && caret == 0)
    {
      super.clearActions();
      return;
    }
    else if(caret > 0 && (getSlotActions() == null || getSlotActions()[0] == null))
      setCommand(command);
  }

  public final void setFocused(boolean focus)
  {
    super.setFocused(focus);
  }

  public final void setCenteredH(boolean centered)
  {
    super.setCenteredH(centered);
  }

  public final void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
    // With no input, update never inserts characters.
    if(readOnly)
      setInput(null);
    // A field made read-only after its first layout loses the erase key that layout gave it.
    if(readOnly)
      clearActions();
  }

  //-----------------------------------------------------------------------------------------------
  //  inherited object methods
  //-----------------------------------------------------------------------------------------------

  public final boolean paint(Graphics g, int x, int y)
  {
    if(!visible)
      return false;

    if(!super.paint(g, x, y))
      return false;
    int textX = x + getPadding();
    int textY = y + getPadding() + yOffset;

    Painter.pushClip(g, textX, textY, getItemWidth(), getItemHeight(), true);

    if(separator == null)
      Painter.drawText(g, textX + scrollX, textY, text, font);
    else
    {
      //  text split around separator: left part and right-aligned part
      int sepPos = text.indexOf(separator);
      // label is everything before the first separator; the part after it is drawn flush with the
      // right end of the inner width.
      String label = text.substring(0, sepPos);
      String optional = text.substring(sepPos + separator.length(), text.length());
      Painter.drawText(g, textX + scrollX, textY, label, font);
      Painter.drawText(g, textX + scrollX + getItemWidth() - font.stringWidth(optional), textY, optional, font);
    }

    Painter.popClip(g);

    if(!isFocused())
      return true;

    // Only an editable field that has focus shows a cursor.
    if(readOnly)
      return true;

    //  draw cursor
    int previous = g.getColor();
    g.setColor(0);

    // Blink cycle: with lastBlink at 1000, the cursor shows until 1400, stays hidden until 1800,
    // and the first paint after that restarts the cycle.
    if(!blinking || MainCanvas.currentTime < lastBlink + 400)
      g.drawRect(x + cursor.x, y + cursor.y, cursor.width, cursor.height);
    else if(MainCanvas.currentTime > lastBlink + 800)
      lastBlink = MainCanvas.currentTime;
    g.setColor(previous);

    return true;
  }

  //-----------------------------------------------------------------------------------------------
  //  object methods
  //-----------------------------------------------------------------------------------------------

  private void moveRight()
  {
    // Resetting lastBlink makes the cursor visible right after each move.
    lastBlink = MainCanvas.currentTime;
    prevCaret = caret;
    caret++;
    updateCursor();
  }

  private void moveLeft()
  {
    lastBlink = MainCanvas.currentTime;
    prevCaret = caret;
    caret--;
    updateCursor();
  }

  public final void setCaret(int n)
  {
    caret = n;

    if(caret < 0)
      caret = 0;
    else if(caret > text.length())
      caret = text.length();
    updateCursor();
  }

  public final int getCaret()
  {
    return caret;
  }

  private void updateCursor()
  {
    // Moving below 0 or past the end inside a wrapped-text parent hands the move to the parent's
    // selection and returns without clamping or recomputing the cursor.
    if(caret < 0)
    {
      if(offset > 0 && parent != null && parent.kind == TYPE_WRAPPED_TEXT)
      {
        ((PagedTextList)parent).selectIndex(offset + caret);
        return;
      }
      else
        caret = 0;
    }
    else if( caret > text.length())
    {
      if(parent != null && parent.kind == TYPE_WRAPPED_TEXT && offset + caret < parent.text.length())
      {
        ((PagedTextList)parent).selectIndex(offset + caret);
        return;
      }
      else
        caret = text.length();
    }

    cursor.y = getPadding() / 2;
    // With padding 4 and font height 12, the cursor starts at y 2 and is 12 + 4 - 1 = 15 high.
    cursor.height = font.getHeight() + (getPadding() / 2 << 1) - 1;
    // x is the width of the text before the caret, plus the padding and the current scroll.
    cursor.x = scrollX + getPadding() + font.stringWidth(text.substring(0, caret));
    cursor.width = 1;
  }

  public final void deleteChar()
  {
    if(readOnly)
    {
      //  delete last char
      text = removeChar(text, text.length());
      update();
    }
    else if(parent != null && parent.kind == TYPE_WRAPPED_TEXT)
    {
      parent.text = removeChar(parent.text, caret + offset);
      parent.layout();
      moveLeft();
      ((PagedTextList)parent).selectIndex(caret + offset);
    }
    else
    {
      //  delete char at caret
      text = removeChar(text, caret);
      moveLeft();
      update();
    }
  }

  private static String insertChar(String text, int position, char ch)
  {
    String before = text.substring(0, position);
    String after = text.substring(position, text.length());

    return before + ch + after;
  }

  /**
   * Removes the character before position: removeChar("abc", 2) gives "ac"; position 0 returns the
   * text unchanged.
   */
  private static String removeChar(String text, int position)
  {
    if(position == 0)
      return text;
    else if(position == text.length())
    {
      //  last char
      return text.substring(0, text.length() - 1);
    }
    String before = text.substring(0, position - 1);
    String after = text.substring(position, text.length());

    return before + after;
  }

  public final boolean canMoveUp()
  {
    return true;
  }

  public final boolean canMoveDown()
  {
    return true;
  }

  /**
   * A key fires once on first press, then after repeatDelay, then every repeatInterval
   * while held.
   */
  public final void handleKey(boolean firstPress, int pressedAt, int key)
  {
    if(readOnly)
      return;

    // repeatAt holds the elapsed time needed before the next firing; with repeatDelay 500 and
    // repeatInterval 100, a held key fires at 0, 500, 600, 700 and so on.
    if(firstPress)
      repeatAt = 0;
    //  key repeat delay
    if(key == 0 || MainCanvas.currentTime - pressedAt < repeatAt)
      return;
    repeatAt = (repeatAt == 0) ? repeatDelay : repeatAt + repeatInterval;

    if(key == 8)
    {
      moveRight();
    }
    else if(key == 4)
    {
      moveLeft();
    }
    else if(key == 2816)
    {
      if(getInput() != null)
        getInput().nextMode();
    }
    else
    {
      //  pass other keys to the editor
      if(getInput() != null)
        getInput().handleKey(firstPress, pressedAt, key);
    }
  }

  public final ActionButton getCommand()
  {
    return command;
  }

  /**
   * Clearing first leaves this command as the only action.
   */
  public final void setCommand(ActionButton command)
  {
    clearActions();
    this.command = command;
    super.addAction(this.command);
  }
}
