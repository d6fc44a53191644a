/*
 * Base widget: keeps size, padding, position, colours, an optional icon frame, an image and an
 * attached editor, and draws them in paint. Actions sit in three soft-key slots and are merged with
 * those passed up from child widgets by resolveActions, which walks the parent chain. Tooltips
 * travel up the same chain through setActiveTooltip. The setters keep width and innerWidth apart by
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
   * Key-repeat threshold in ms since the press: subclasses' handleKey set it to 0, then
   * repeatDelay, then raise it by repeatInterval for each repeat.
   */
  public int repeatAt = 0;
  public int repeatDelay = 500;
  public int repeatInterval = 90;
  public byte kind;
  public static byte TYPE_IMAGE = 1;
  public static byte TYPE_SPLIT_PANEL = 2;
  public static byte TYPE_TEXT_FIELD = 4;
  public static byte KIND_ACTIVE = 5;
  public static byte TYPE_CLIPPED = 6;
  public static byte TYPE_WRAPPED_TEXT = 7;
  public static byte STYLE_ROOT = 8;
  public static byte STYLE_GROUP = 9;
  public static byte KIND_FOCUSABLE = 10;
  public static byte TYPE_LIST = 11;
  public static byte TYPE_ANIMATION = 12;
  public static byte TYPE_TILED_IMAGE = 14;
  public static byte TYPE_FULLWIDTH = 15;
  public boolean visible = true;
  private byte enabledState = -1;
  private boolean focused;
  private int innerWidth;
  private int padding = 3;
  private int width;
  private int height;
  /**
   * Upper bound applied by setHeight and setMinHeight; 0 disables the clamp.
   */
  private int maxHeight = 10000;
  private int offsetX;
  private int offsetY;
  public int textColor = -1;
  public int backColor = -1;
  public int borderColor = -1;
  private int iconIndex = -1;
  private Image image;
  public Font font = Font.getFont((byte) 0);
  public static Font defaultFont = Font.getFont((byte) 0);
  private Font fontCache = this.font;
  public String text = "";
  public Object tag;
  public boolean dirty = true;
  private WidgetHeader ownTooltip;
  /**
   * Own actions, one per soft-key slot (2048, 512 and 1024 go to slots 0, 1 and 2);
   * resolvedActions holds them merged with those a child passed up.
   */
  private ActionButton[] slotActions;
  private ActionButton[] resolvedActions;
  private byte borderMode = 0;
  public Menu parent;
  private boolean focusable;
  public int yOffset;
  public boolean inView;
  private byte dock;
  private boolean centeredV;
  private boolean centeredH;
  private TextField input;
  public WidgetHeader activeTooltip;
  public boolean hasTooltip;
  private boolean locked;
  private boolean imageAtBottom;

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
   * centeredV centres yOffset within the parent's inner height, and centeredH centres
   * offsetX within the parent's inner width. For example, inner width 200 and width 150 give
   * offsetX 25. A parent size of 0 skips centring. offsetX is written directly, so this works even
   * when the widget is locked.
   */
  public final void layoutChildren() {
    if (this.parent != null) {
      if (this.centeredV && this.parent.getItemHeight() != 0) {
        this.yOffset = (this.parent.getItemHeight() - this.height) / 2;
      }

      if (this.centeredH && ((Widget) this.parent).innerWidth != 0) {
        this.offsetX = (((Widget) this.parent).innerWidth - this.width) / 2;
      }
    }

  }

  /**
   * Ignored once lock has run, so the position holds against later calls.
   */
  public final void setX(int value) {
    if (!this.locked) {
      this.offsetX = value;
    }

  }

  public final int getX() {
    return this.offsetX;
  }

  public final void setY(int value) {
    if (!this.locked) {
      this.offsetY = value;
    }

  }

  public final int getY() {
    return this.offsetY;
  }

  public void update() {
    if (this.input != null) {
      this.input.update();
    }

  }

  public final void lock(boolean value) {
    this.locked = value;
  }

  public final boolean isAbsolute() {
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
      if (this.backColor != -1 && this.iconIndex == -1) {
        graphics.setColor(this.backColor);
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

      // With imageAtBottom, the image's bottom-left sits on the widget's bottom edge (anchor 36 =
      // BOTTOM|LEFT); otherwise its top-left is at (x, y).
      if (this.image != null) {
        if (this.imageAtBottom) {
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

      // The caller's colour is restored before the input draws itself; the input's bottom-right
      // corner (anchor 40) is placed at the widget's top-right.
      graphics.setColor(savedColor);
      if (this.input != null && this.input.visible) {
        this.input.paint(graphics, x + this.width, y, 40);
      }

      return true;
    }
  }

  public final TextField getInput() {
    return this.input;
  }

  /**
   * Takes over the input's own tooltip and passes it up the parent chain.
   */
  public final void setInput(TextField value) {
    this.input = value;
    if (this.input != null) {
      this.setActiveTooltip(((Widget) this.input).ownTooltip);
    }

  }

  public void setCenteredV(boolean value) {
    this.centeredV = value;
  }

  public void setCenteredH(boolean value) {
    this.centeredH = value;
  }

  public final boolean isCenteredH() {
    return this.centeredH;
  }

  public boolean isFocusable() {
    return this.isEnabled();
  }

  public final void setFocusable(boolean value) {
    this.focusable = value;
  }

  public final byte getBorderMode() {
    return this.borderMode;
  }

  public final void setBorderMode(byte value) {
    this.borderMode = value;
  }

  public boolean canMoveUp() {
    return true;
  }

  public boolean canMoveDown() {
    return true;
  }

  public final byte getEnabledState() {
    return this.enabledState;
  }

  /**
   * enabledState starts at -1 and setEnabled makes it 1 or 0; only 1 counts as enabled.
   */
  public boolean isEnabled() {
    if (this.enabledState == 1) {
      return true;
    }
    return false;
  }

  public void setEnabled(boolean value) {
    this.enabledState = value ? (byte) 1 : (byte) 0;
  }

  public final boolean isFocused() {
    return this.focused;
  }

  /**
   * Becoming focused re-resolves the actions and tooltip up the parent chain so parents show this
   * widget's ones, and requests a repaint.
   */
  public void setFocused(boolean value) {
    this.focused = value;

    if (this.focused) {
      this.resolveActions(this.slotActions);
      this.setActiveTooltip(this.activeTooltip);
      Gameplay.MainCanvas.repaintNeeded = true;
    }

  }

  public final void setBackground(String path, boolean atBottom) {
    this.imageAtBottom = atBottom;
    this.image = Painter.loadImage(path);
  }

  public final Image getBackground() {
    return this.image;
  }

  public final void setIconId(int value) {
    this.iconIndex = value;
  }

  public final int getIconId() {
    return this.iconIndex;
  }

  /**
   * Dock in an ItemList: 2 stacks from the top, 1 from the bottom, 3 fills the space between.
   */
  public final void setDock(byte value) {
    this.dock = value;
  }

  public final byte getDock() {
    return this.dock;
  }

  /**
   * True when this widget is the first element of its parent's page list; false without a parent
   * or with an empty list.
   */
  public final boolean isFirst() {
    if (this.parent != null && this.parent.getItems().size() > 0 && this == this.parent.getItems().elementAt(0)) {
      return true;
    }

    return false;
  }

  public final boolean isLast() {
    if (this.parent != null && this.parent.getItems().size() > 0 && this == this.parent.getItems().elementAt(this.parent.getItems().size() - 1)) {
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

  public int getWidth() {
    return this.width;
  }

  public void setHeight(int value) {
    if (this.maxHeight != 0 && value > this.maxHeight) {
      value = this.maxHeight;
    }

    this.height = value;
  }

  public int getHeight() {
    return this.height;
  }

  public void setMaxHeight(int value) {
    this.maxHeight = value;
  }

  public final int getAvailHeight() {
    return this.maxHeight;
  }

  public final int getItemWidth() {
    return this.innerWidth;
  }

  /**
   * Inverse of setWidth: inner width 94 with padding 3 gives width 100.
   */
  public void setMinWidth(int value) {
    this.innerWidth = value;
    this.width = value + 2 * this.padding;
  }

  public void setItemWidth(int value) {
    this.innerWidth = value;
  }

  public final int getItemHeight() {
    return this.height - 2 * this.padding;
  }

  /**
   * Adds padding on both sides, then clamps to maxHeight like setHeight.
   */
  public void setMinHeight(int value) {
    this.height = value + 2 * this.padding;
    if (this.maxHeight != 0 && this.height > this.maxHeight) {
      this.height = this.maxHeight;
    }

  }

  public final WidgetHeader getTooltip() {
    return this.ownTooltip;
  }

  public void setTooltip(WidgetHeader value) {
    this.ownTooltip = value;
    this.setActiveTooltip(value);
  }

  /**
   * A non-empty tooltip becomes active; null or empty falls back to this widget's own
   * ownTooltip. The result goes to the parent, which applies the same rule, so the nearest
   * non-empty tooltip wins up the chain.
   */
  public void setActiveTooltip(WidgetHeader value) {
    if (value != null && !value.isEmpty()) {
      this.activeTooltip = value;
    } else {
      this.activeTooltip = this.ownTooltip;
    }

    if (this.parent != null) {
      this.parent.setActiveTooltip(this.activeTooltip);
    }

  }

  public final int getPadding() {
    return this.padding;
  }

  public final void setPadding(int value) {
    this.padding = value;
  }

  /**
   * Derives whichever width is missing from the other, recomputes innerWidth and grows height by
   * the padding change on both sides. Example: width 100, innerWidth 0, padding 3 and value 5 give
   * innerWidth 90, height +4 and padding 5.
   */
  public final void setGap(int value) {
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
   * A null action is ignored. An action whose align is not 2048, 512 or 1024 is not stored, but
   * resolution still runs. A later action with the same align replaces the earlier one.
   */
  public final void addAction(ActionButton action) {
    if (action == null) {
      return;
    }
    if (this.slotActions == null) {
      this.slotActions = new ActionButton[3];
    }

    if (action.align == 2048) {
      this.slotActions[0] = action;
    } else if (action.align == 512) {
      this.slotActions[1] = action;
    } else if (action.align == 1024) {
      this.slotActions[2] = action;
    }

    this.resolveActions(this.slotActions);
  }

  // Resolves the actions of this widget and passes the result on up the parent chain.
  public final void resolveActions(ActionButton[] source) {
    // Per slot, an action from source wins over this widget's own; with neither, the slot is null.
    // The merged array becomes the source for the parent, so a child's slot 2 action overrides the
    // parent's while the parent keeps its own slots 0 and 1.
    Widget widget = this;
    while (true) {
      if (widget.resolvedActions == null) {
        widget.resolvedActions = new ActionButton[3];
      }

      for (int index = 0; index < 3; ++index) {
        if (source != null && source[index] != null) {
          if (index == 0) {
            System.out.println();
          }

          widget.resolvedActions[index] = source[index];
        } else if (widget.slotActions != null) {
          widget.resolvedActions[index] = widget.slotActions[index];
        } else {
          widget.resolvedActions[index] = null;
        }
      }

      if (widget.parent == null) {
        return;
      }
      Widget parent = widget.parent;
      source = widget.resolvedActions;
      widget = parent;
    }
  }

  /**
   * With slotActions null, this widget's resolved slots empty and each parent falls back to its own
   * actions up the chain.
   */
  public final void clearActions() {
    this.slotActions = null;
    this.resolveActions(this.slotActions);
  }

  /**
   * Removes only the first action whose actionFor(1024) returns 3, then re-resolves; slotActions must
   * already exist, as the loop reads its length.
   */
  public final void removeBackAction() {
    for (int index = 0; index < this.slotActions.length; ++index) {
      if (this.slotActions[index] != null && this.slotActions[index].actionFor((short) 1024) == 3) {
        this.slotActions[index] = null;
        this.resolveActions(this.slotActions);
        return;
      }
    }

  }

  public final ActionButton[] getButtons() {
    return this.resolvedActions;
  }

  public final ActionButton[] getSlotActions() {
    return this.slotActions;
  }

  /**
   * clearActions runs while parent is still set, so parents drop this widget's actions
   * before the link is cut.
   */
  public void dispose() {
    this.clearActions();
    this.parent = null;
    this.font = null;
    this.fontCache = null;
    this.text = null;
    this.image = null;
    this.setTooltip((WidgetHeader) null);
  }

  public void handleKey(boolean pressed, int pressedAt, int key) {
  }
}
