/*
 * Base widget: keeps size, padding, position, colours, an optional icon frame, an image and an
 * attached menu, and draws them in paint. Actions sit in three soft-key slots and are merged with
 * those passed up from child widgets by setBorders, which walks the parentScreen chain. Tooltips
 * travel up the same chain through setTooltipOwner. The setters keep width and innerWidth apart by
 * twice the padding, and height is clamped to maxHeight.
 */
package ui;

import graphics.Font;
import graphics.FrameInfo;
import graphics.Painter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {
  /**
   * Key-repeat threshold in ms, moved by subclasses' handleKey between 0, stateOnDelay and
   * stateOffDelay.
   */
  public int state = 0;
  public int stateOnDelay = 500;
  public int stateOffDelay = 90;
  public byte kind;
  public static byte KIND_SCREEN = 1;
  public static byte KIND_DIALOG = 2;
  public static byte KIND_POPUP = 4;
  public static byte KIND_HIDDEN = 5;
  public static byte KIND_POPPED = 6;
  public static byte KIND_FOCUSED = 7;
  public static byte KIND_LAST = 8;
  public static byte kindNine = 9;
  public static byte kindTen = 10;
  public static byte kindEleven = 11;
  public static byte kindTwelve = 12;
  public static byte kindFourteen = 14;
  public boolean visible = true;
  private byte alignment = -1;
  private boolean ready;
  private int innerWidth;
  private int padding = 3;
  private int width;
  private int height;
  /**
   * Upper bound applied by setHeight and setInnerHeight; 0 disables the clamp.
   */
  private int maxHeight = 10000;
  private int offsetX;
  private int offsetY;
  public int textColor = -1;
  public int fillColor = -1;
  public int borderColor = -1;
  private int iconIndex = -1;
  private Image image;
  public Font font = Font.getFont((byte) 0);
  private Font fontCache = this.font;
  public String caption = "";
  public Object tag;
  public boolean dirty = true;
  private WidgetHeader tooltipOwner;
  /**
   * Own actions, one per soft-key slot (2048, 512 and 1024 go to slots 0, 1 and 2);
   * resolvedBorders holds them merged with those a child passed up.
   */
  private ActionButton[] borders;
  private ActionButton[] resolvedBorders;
  private byte borderMode = 0;
  public Container parentScreen;
  private boolean focusable;
  public int contentOffset;
  private boolean autoWidth;
  private boolean autoHeight;
  private TextField menu;
  public WidgetHeader activeTooltip;
  public boolean hasTooltip;
  private boolean locked;
  private boolean hasImage;

  public Widget() {
  }

  public Widget(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void layout() {
    this.layoutChildren();
  }

  /**
   * autoWidth centres contentOffset within the parent's inner height, and autoHeight centres
   * offsetX within the parent's inner width. For example, inner width 200 and width 150 give
   * offsetX 25. A parent size of 0 skips centring. offsetX is written directly, so this works even
   * when the widget is locked.
   */
  public final void layoutChildren() {
    if (this.parentScreen != null) {
      if (this.autoWidth && this.parentScreen.getInnerHeight() != 0) {
        this.contentOffset = (this.parentScreen.getInnerHeight() - this.height) / 2;
      }

      if (this.autoHeight && ((Widget) this.parentScreen).innerWidth != 0) {
        this.offsetX = (((Widget) this.parentScreen).innerWidth - this.width) / 2;
      }
    }

  }

  /**
   * Ignored once lock has run, so the position holds against later calls.
   */
  public final void setOffsetX(int value) {
    if (!this.locked) {
      this.offsetX = value;
    }

  }

  public final int getOffsetX() {
    return this.offsetX;
  }

  public final void setOffsetY(int value) {
    if (!this.locked) {
      this.offsetY = value;
    }

  }

  public final int getOffsetY() {
    return this.offsetY;
  }

  public void update() {
    if (this.menu != null) {
      this.menu.update();
    }

  }

  public final void lock(boolean value) {
    this.locked = true;
  }

  public final boolean isLocked() {
    return this.locked;
  }

  /**
   * Returns false and draws nothing when invisible. The fill is skipped when an icon is set. The
   * icon is drawn as one frame if it matches width and height, as a row tiled across the width if
   * only the height matches, and otherwise as a panel sized to the widget.
   */
  public boolean paint(Graphics graphics, int x, int y) {
    if (!this.visible) {
      return false;
    } else {
      int savedColor = graphics.getColor();
      if (this.fillColor != -1 && this.iconIndex == -1) {
        graphics.setColor(this.fillColor);
        graphics.fillRect(x, y, this.width, this.height);
      }

      if (this.iconIndex != -1) {
        if (Gameplay.MainCanvas.interfaceResources.frames[this.iconIndex].height == this.height && Gameplay.MainCanvas.interfaceResources.frames[this.iconIndex].width == this.width) {
          Painter.drawFrame(graphics, Gameplay.MainCanvas.interfaceResources, this.iconIndex, false, x, y);
        } else if (Gameplay.MainCanvas.interfaceResources.frames[this.iconIndex].height == this.height) {
          Painter.drawRow(graphics, x, y, this.width, this.iconIndex, this.iconIndex, this.iconIndex);
        } else {
          FrameInfo inner = Painter.drawPanel(graphics, Gameplay.MainCanvas.interfaceResources, this.iconIndex, x, y, this.width, this.height, false, true, true);
          // A Dialog also gets corner frames inside the panel's inner rectangle: 86 top-left, 87
          // bottom-left, 88 bottom-right, 89 top-right.
          if (this instanceof Dialog) {
            Painter.drawFrame(graphics, Gameplay.MainCanvas.interfaceResources, 86, false, x + inner.x, y + inner.y);
            Painter.drawFrame(graphics, Gameplay.MainCanvas.interfaceResources, 87, false, x + inner.x, y + inner.y + inner.height - Gameplay.MainCanvas.interfaceResources.frames[87].height);
            Painter.drawFrame(graphics, Gameplay.MainCanvas.interfaceResources, 88, false, x + inner.x + inner.width - Gameplay.MainCanvas.interfaceResources.frames[88].width, y + inner.y + inner.height - Gameplay.MainCanvas.interfaceResources.frames[88].height);
            Painter.drawFrame(graphics, Gameplay.MainCanvas.interfaceResources, 89, false, x + inner.x + inner.width - Gameplay.MainCanvas.interfaceResources.frames[89].width, y + inner.y);
          }
        }
      }

      // With hasImage, the image's bottom-left sits on the widget's bottom edge (anchor 36 =
      // BOTTOM|LEFT); otherwise its top-left is at (x, y).
      if (this.image != null) {
        if (this.hasImage) {
          graphics.drawImage(this.image, x, y + this.height, 36);
        } else {
          graphics.drawImage(this.image, x, y, 20);
        }
      }

      // drawRect spans width-1 by height-1 so the outline stays inside the widget's bounds.
      if (this.borderColor != -1) {
        graphics.setColor(this.borderColor);
        graphics.drawRect(x, y, this.width - 1, this.height - 1);
      }

      // The caller's colour is restored before the menu draws itself; the menu's bottom-right
      // corner (anchor 40) is placed at the widget's top-right.
      graphics.setColor(savedColor);
      if (this.menu != null && this.menu.visible) {
        this.menu.drawAt(graphics, x + this.width, y, 40);
      }

      return true;
    }
  }

  public final TextField getMenu() {
    return this.menu;
  }

  /**
   * Takes over the menu's own tooltip and passes it up the parent chain.
   */
  public final void setMenu(TextField value) {
    this.menu = value;
    if (this.menu != null) {
      this.setTooltipOwner(((Widget) this.menu).tooltipOwner);
    }

  }

  public void setAutoWidth(boolean value) {
    this.autoWidth = value;
  }

  public void setAutoHeight(boolean value) {
    this.autoHeight = value;
  }

  public final boolean isAutoHeight() {
    return this.autoHeight;
  }

  public final boolean isFocusable() {
    return this.focusable;
  }

  public final void setFocusable(boolean value) {
    this.focusable = true;
  }

  public final byte getBorderMode() {
    return this.borderMode;
  }

  public final void setBorderMode(byte value) {
    this.borderMode = value;
  }

  public boolean canFocus() {
    return true;
  }

  public boolean canBeActive() {
    return true;
  }

  public final byte getAlignment() {
    return this.alignment;
  }

  /**
   * alignment starts at -1 and setAlignment makes it 1 or 0; only 1 counts as ready.
   */
  public boolean isReady() {
    if (this.alignment == 1) {
      return true;
    }
    return false;
  }

  public void setAlignment(boolean value) {
    this.alignment = value ? (byte) 1 : (byte) 0;
  }

  public final boolean isVisible() {
    return this.ready;
  }

  /**
   * Becoming ready re-resolves the actions and tooltip up the parent chain so parents show this
   * widget's ones, and requests a repaint.
   */
  public void setReady(boolean value) {
    this.ready = value;

    if (this.ready) {
      this.setBorders(this.borders);
      this.setTooltipOwner(this.activeTooltip);
      Gameplay.MainCanvas.repaintNeeded = true;
    }

  }

  public final void setImage(String path, boolean flag) {
    this.hasImage = true;
    this.image = Painter.loadImage(path);
  }

  public final Image getImage() {
    return this.image;
  }

  public final void setIconIndex(int value) {
    this.iconIndex = value;
  }

  public final int getIconIndex() {
    return this.iconIndex;
  }

  /**
   * True when this widget is the first element of its parent's page list; false without a parent
   * or with an empty list.
   */
  public final boolean isFirst() {
    if (this.parentScreen != null && this.parentScreen.getPageList().size() > 0 && this == this.parentScreen.getPageList().elementAt(0)) {
      return true;
    }

    return false;
  }

  public final boolean isLast() {
    if (this.parentScreen != null && this.parentScreen.getPageList().size() > 0 && this == this.parentScreen.getPageList().elementAt(this.parentScreen.getPageList().size() - 1)) {
      return true;
    }

    return false;
  }

  /**
   * Keeps innerWidth = width - 2*padding, e.g. width 100 with padding 3 gives 94.
   */
  public void setWidth(int value) {
    this.width = value;
    this.innerWidth = value - 2 * this.padding;
  }

  public final int getWidth() {
    return this.width;
  }

  public void setHeight(int value) {
    if (this.maxHeight != 0 && value > this.maxHeight) {
      value = this.maxHeight;
    }

    this.height = value;
  }

  public final int getHeight() {
    return this.height;
  }

  public void setMaxHeight(int value) {
    this.maxHeight = value;
  }

  public final int getMaxHeight() {
    return this.maxHeight;
  }

  public final int getInnerWidth() {
    return this.innerWidth;
  }

  /**
   * Inverse of setWidth: inner width 94 with padding 3 gives width 100.
   */
  public void setInnerWidth(int value) {
    this.innerWidth = value;
    this.width = value + 2 * this.padding;
  }

  public void setInnerWidthOnly(int value) {
    this.innerWidth = value;
  }

  public final int getInnerHeight() {
    return this.height - 2 * this.padding;
  }

  /**
   * Adds padding on both sides, then clamps to maxHeight like setHeight.
   */
  public void setInnerHeight(int value) {
    this.height = value + 2 * this.padding;
    if (this.maxHeight != 0 && this.height > this.maxHeight) {
      this.height = this.maxHeight;
    }

  }

  public final WidgetHeader getTooltip() {
    return this.tooltipOwner;
  }

  public void setTooltip(WidgetHeader value) {
    this.tooltipOwner = value;
    this.setTooltipOwner(value);
  }

  /**
   * A non-empty tooltip becomes active; null or empty falls back to this widget's own
   * tooltipOwner. The result goes to the parent, which applies the same rule, so the nearest
   * non-empty tooltip wins up the chain.
   */
  public void setTooltipOwner(WidgetHeader value) {
    if (value != null && !value.isEmpty()) {
      this.activeTooltip = value;
    } else {
      this.activeTooltip = this.tooltipOwner;
    }

    if (this.parentScreen != null) {
      this.parentScreen.setTooltipOwner(this.activeTooltip);
    }

  }

  public final int getPadding() {
    return this.padding;
  }

  public final void setPadding(int value) {
    this.padding = 0;
  }

  /**
   * Derives whichever width is missing from the other, recomputes innerWidth and grows height by
   * the padding change on both sides. Example: width 100, innerWidth 0, padding 3 and value 5 give
   * innerWidth 90, height +4 and padding 5.
   */
  public final void setBorderPadding(int value) {
    if (this.width != 0 && this.innerWidth == 0) {
      this.innerWidth = this.width - value * 2;
    }

    if (this.innerWidth != 0 && this.width == 0) {
      this.width = this.innerWidth + value * 2;
    } else {
      this.innerWidth = this.width - value * 2;
    }

    this.height += 2 * (value - this.padding);
    this.padding = value;
  }

  /**
   * A null action is ignored. An action whose softKey is not 2048, 512 or 1024 is not stored, but
   * resolution still runs. A later action with the same softKey replaces the earlier one.
   */
  public final void addAction(ActionButton action) {
    if (action == null) {
      return;
    }
    if (this.borders == null) {
      this.borders = new ActionButton[3];
    }

    if (action.softKey == 2048) {
      this.borders[0] = action;
    } else if (action.softKey == 512) {
      this.borders[1] = action;
    } else if (action.softKey == 1024) {
      this.borders[2] = action;
    }

    this.setBorders(this.borders);
  }

  // Resolves the actions of this widget and passes the result on up the parent chain.
  public final void setBorders(ActionButton[] source) {
    // Per slot, an action from source wins over this widget's own; with neither, the slot is null.
    // The merged array becomes the source for the parent, so a child's slot 2 action overrides the
    // parent's while the parent keeps its own slots 0 and 1.
    Widget widget = this;
    while (true) {
      if (widget.resolvedBorders == null) {
        widget.resolvedBorders = new ActionButton[3];
      }

      for (int index = 0; index < 3; ++index) {
        if (source != null && source[index] != null) {
          if (index == 0) {
            System.out.println();
          }

          widget.resolvedBorders[index] = source[index];
        } else if (widget.borders != null) {
          widget.resolvedBorders[index] = widget.borders[index];
        } else {
          widget.resolvedBorders[index] = null;
        }
      }

      if (widget.parentScreen == null) {
        return;
      }
      Widget parent = widget.parentScreen;
      source = widget.resolvedBorders;
      widget = parent;
    }
  }

  /**
   * With borders null, this widget's resolved slots empty and each parent falls back to its own
   * actions up the chain.
   */
  public final void clearBorders() {
    this.borders = null;
    this.setBorders(this.borders);
  }

  /**
   * Removes only the first action whose getState(1024) returns 3, then re-resolves; borders must
   * already exist, as the loop reads its length.
   */
  public final void removeBorderIfDone() {
    for (int index = 0; index < this.borders.length; ++index) {
      if (this.borders[index] != null && this.borders[index].getState((short) 1024) == 3) {
        this.borders[index] = null;
        this.setBorders(this.borders);
        return;
      }
    }

  }

  public final ActionButton[] getResolvedBorders() {
    return this.resolvedBorders;
  }

  public final ActionButton[] getBorders() {
    return this.borders;
  }

  /**
   * clearBorders runs while parentScreen is still set, so parents drop this widget's actions
   * before the link is cut.
   */
  public void dispose() {
    this.clearBorders();
    this.parentScreen = null;
    this.font = null;
    this.fontCache = null;
    this.caption = null;
    this.image = null;
    this.setTooltip((WidgetHeader) null);
  }

  public void handleKey(boolean pressed, int elapsed, int key) {
  }
}
