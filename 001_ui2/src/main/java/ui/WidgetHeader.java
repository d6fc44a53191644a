/*
 * Tooltip holder: a non-null caption becomes a scrolling MarqueeText in font 1 with no fill.
 * isEmpty is true only when there is neither text nor a mode code; Widget.setActiveTooltip then falls
 * back to the widget's own tooltip.
 */
package ui;

import graphics.Font;

import ui2.MarqueeText;

public final class WidgetHeader {
  private MarqueeText text;
  private int modeCode = -1;

  public WidgetHeader() {
  }

  public WidgetHeader(String caption, int value) {
    if (caption == null) {
      this.text = null;
    } else {
      this.text = new MarqueeText(caption, 7, true);
      this.text.font = Font.getFont((byte) 1);
      this.text.setCenteredV(false);
    }

    if (this.text != null) {
      this.text.backColor = -1;
    }
  }

  public final boolean isEmpty() {
    if (this.text == null && this.modeCode == -1) {
      return true;
    } else {
      return false;
    }
  }

  public final void setModeCode(int modeCode) {
    this.modeCode = modeCode;
  }
}
