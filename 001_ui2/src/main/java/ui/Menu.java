/*
 * A container widget that keeps its children in a lazily created OwnedVector, lays them out,
 * updates and paints them, and tracks one selected child that receives focus and key events. paint
 * clips to the inner area when drawFrame is set, skips children outside the clip, and offsets the
 * others by padding and scrollOffset. The selected child is painted last, with the focus overlay
 * moved to it. nextFocusable and prevFocusable walk the list for subclasses that move the
 * selection, and handleKey throttles repeated keys before passing them to the selected child.
 */
package ui;

import Gameplay.MainCanvas;
import Gameplay.OverlayManager;
import graphics.FrameInfo;
import graphics.OwnedVector;
import graphics.Painter;
import javax.microedition.lcdui.Graphics;

public class Menu extends Widget {
    /**
     * Created on first use by getItems with this menu as owner. The shown code reads it only
     * through getItems.
     */
    private OwnedVector items;
    /**
     * Added to the y of each non-absolute child, both when culling and when painting.
     */
    public int scrollOffset;
    public Widget selected;
    public ProgressBar scrollBar;
    public boolean active;
    public boolean scrollable = false;
    /**
     * Child layout is skipped while this is false.
     */
    public boolean needsLayout = true;
    public boolean drawFrame = true;
    public boolean visible = true;

    public Menu() {
        setEnabled(true);
    }

    public final OwnedVector getItems() {
        if (this.items == null) {
            this.items = new OwnedVector(this);
        }
        return this.items;
    }

    public void layout() {
        if (needsLayout) {
            Widget item;

            // Items without an enabled state take the menu's active flag, the others their own focusability.
            int i = 0;
            for (; i < getItems().size(); i++) {
                item = (Widget) getItems().elementAt(i);
                item.layout();
                if (item.getEnabledState() == -1)
                    item.setEnabled(active);
                else
                    item.setEnabled(item.isFocusable());
            }
        }
    }

    public void update() {
        super.update();
        for (int i = 0; i < getItems().size(); i++)
            ((Widget) getItems().elementAt(i)).update();
    }

    /**
     * Children are disposed before the list is emptied, because they can no longer be reached
     * afterwards. The list is then detached from this menu and the selection dropped.
     */
    public void dispose() {
        int i = getItems().size();
        for (int j = 0; j < i; j++)
            ((Widget) getItems().elementAt(j)).dispose();
        getItems().removeAllElements();
        getItems().owner = null;
        selected = null;
        super.dispose();
    }

    public boolean paint(Graphics graphics, int x, int y) {

        // super.visible is the Widget field, not this class's own visible field. A false result
        // from Widget.paint also stops the menu from drawing.
        if (getItems() == null || !super.visible) return false;
        if (!super.paint(graphics, x, y)) return false;
        // The clip covers the area inside the padding. It is popped at the end under the same
        // drawFrame check, so pushes and pops stay paired.
        if (drawFrame) Painter.pushClip(graphics, x + getPadding(), y + getPadding(), getWidth() - 2 * getPadding(), getHeight() - 2 * getPadding(), true);

        int i = getItems().size();
        boolean focused = false;
        int focusX = 0;
        int focusY = 0;

        for (int j = 0; j < i; j++) {
            Widget item = (Widget) getItems().elementAt(j);
            FrameInfo clip = Painter.getClip(graphics);
            boolean shouldRender = false;

            if (clip == null) {
                shouldRender = true;
            } else {
                // Children whose vertical span misses the clip are skipped. With y 10, padding 2,
                // item y 30 and scroll offset 4, the item covers 46 up to 46 plus its height.
                int top = y + getPadding() + item.getY() + scrollOffset;
                int bottom = top + item.getHeight();
                if (bottom > clip.y && top < clip.y + clip.height) shouldRender = true;
            }

            if (shouldRender) {
                int paintX, paintY;
                // Absolute children use their own coordinates as screen positions and ignore the
                // menu offset and scroll offset.
                if (item.isAbsolute()) {
                    paintX = item.getX();
                    paintY = item.getY();
                } else {
                    paintX = x + getPadding() + item.getX();
                    paintY = y + getPadding() + item.getY() + scrollOffset;
                }

                // The selected child is held back and painted after all the others, so it is drawn
                // on top.
                if (item == selected) {
                    focused = true;
                    focusX = paintX;
                    focusY = paintY;
                } else {
                    item.paint(graphics, paintX, paintY);
                }
            }
        }
        if (focused) {
            // The overlay is moved only for a focusable selection.
            if (selected.isFocusable()) {
                OverlayManager.getInstance().setPosition(focusX, focusY);
            }
            selected.paint(graphics, focusX, focusY);
        }
        // The scroll bar sits to the right of the item area, one padding past its width.
        if (scrollBar != null) scrollBar.paint(graphics, x + 2 * getPadding() + getItemWidth(), y + getPadding());
        if (drawFrame) Painter.popClip(graphics);
        return true;
    }

    public void setSelected(Widget item) {
        if (item == null) return;
        if (item.isFocusable()) OverlayManager.getInstance().setTarget(item);
        if (selected != null) selected.setFocused(false);
        item.setFocused(true);
        selected = item;
    }

    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused) {
            // On focus, a selection that is missing or no longer among the items is replaced by
            // what nextFocusable returns from the start. On blur only the child loses focus, and
            // the selection is kept.
            if (selected == null || getItems() != null && !getItems().contains(selected)) selected = nextFocusable(null);
            setSelected(selected);
        } else if (selected != null) {
            selected.setFocused(false);
        }
    }

    public void selectIndex(int index) {
        if (index < 0 || index >= getItems().size()) return;
        setSelected((Widget) getItems().elementAt(index));
    }

    public boolean canMoveUp() {
        if (selected != null && !selected.canMoveUp()) return false;
        return true;
    }

    public boolean canMoveDown() {
        if (selected != null && !selected.canMoveDown()) return false;
        return true;
    }

    /**
     * Steps forward from item, or from the first child when item is null, over children whose kind
     * is KIND_FOCUSABLE, and returns the first child of another kind. A child taller than the item
     * height that still reaches past it, counting scrollOffset, is returned as is. At the last
     * child the index does not advance, so the same child comes back and is returned. Example:
     * from A, with B next and of another kind, B is returned.
     */
    public final Widget nextFocusable(Widget item) {
        while (true) {
            Widget widget = null;
            if (item == null) {
                if (getItems().size() > 0) widget = (Widget) getItems().elementAt(0);
            } else {
                if (item.getHeight() > getItemHeight()) {
                    if (item.getY() + item.getHeight() + scrollOffset > getItemHeight()) return item;
                }
                int i = getItems().indexOf(item);
                if (i + 1 != getItems().size()) i++;
                widget = (Widget) getItems().elementAt(i);
            }

            if (widget == null) return item;
            if (widget.kind != Widget.KIND_FOCUSABLE || item == widget) return widget;
            item = widget;
        }
    }

    /**
     * Backward mirror of nextFocusable. A tall child whose top lies above the view (y plus
     * scrollOffset below 0) is returned as is. At the first child no earlier element exists, so
     * the current item comes back. A null item starts at element 0.
     */
    public final Widget prevFocusable(Widget item) {
        while (true) {
            Widget widget = null;
            if (item == null) {
                widget = (Widget) getItems().elementAt(0);
            } else {
                if (item.getHeight() > getItemHeight()) {
                    if (item.getY() + scrollOffset < 0) return item;
                }
                int i = getItems().indexOf(item);
                if (i - 1 >= 0) {
                    i--;
                    widget = (Widget) getItems().elementAt(i);
                }
            }

            if (widget == null) return item;
            if (widget.kind != Widget.KIND_FOCUSABLE) return widget;
            item = widget;
        }
    }

    public void handleKey(boolean pressed, int pressedAt, int key) {
        // A press resets the repeat timer so the first step after it uses repeatDelay and later
        // held steps use repeatInterval.
        if (pressed) repeatAt = 0;
        if (key == '\0') return;
        // Key events that arrive before the current delay has passed since pressedAt are dropped.
        if (MainCanvas.currentTime - pressedAt < repeatAt) return;
        // Example with repeatDelay 300 and repeatInterval 100: after a press, events pass at 0,
        // 300, 400 and 500 time units since pressedAt.
        repeatAt = (repeatAt == 0) ? repeatDelay : repeatAt + repeatInterval;
        if (selected == null) return;
        selected.handleKey(pressed, pressedAt, key);
    }
}
