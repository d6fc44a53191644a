package ui;

import Gameplay.MainCanvas;
import Gameplay.OverlayManager;

/**
 * Vertical list that stacks child widgets, optionally pins some to the top or bottom, and shows a
 * ProgressBar scroll bar when content is taller than the list.
 */
public class ItemList extends Menu {
	public Widget fillItem;
	private boolean autoFit = true;

	private boolean autoCollapse = true;

	public boolean overflowing;

	public ItemList() {
		kind = Widget.TYPE_LIST;
	}

	public void layout() {

		if (getItems() == null)
			return;

		int y = 0;
		int topY = 0;
		// Running height taken by bottom-docked items; it grows upward from the available height.
		int bottomHeight = 0;
		int maxChildWidth = 0;

		int i;
		Widget item;
		for (i = 0; i < getItems().size(); i++) {
			item = (Widget) getItems().elementAt(i);
			if (item instanceof Menu)
				((Menu) item).scrollable = scrollable;
			// Children get the list width unless they are sticky, or have a preferred width while
			// auto-fit is on.
			if (!scrollable && (!item.isAbsolute()) && ((item.getWidth() == 0) || !autoFit))
				item.setWidth(getWidth());

			if (item.getEnabledState() == -1)
				item.setEnabled(active);
			else
				item.setEnabled(item.isFocusable());

			if (needsLayout)
				item.layout(); // layout groups recursive

			// In scrollable mode the widest child width is kept and later passed to setMaxHeight.
			if (scrollable)
				maxChildWidth = Math.max(maxChildWidth, item.getWidth());

			// dock 2 stacks from the top, 1 from the bottom, 3 fills the space left between them
			if (item.getDock() == 2) {
				item.setY(topY);
				topY += item.getHeight() + getPadding();
				placeFill(topY, bottomHeight);
			} else if (item.getDock() == 1) {
				bottomHeight += item.getHeight() + getPadding();
				item.setY(getAvailHeight() - bottomHeight);
				placeFill(topY, bottomHeight);
			} else if (item.getDock() == 3) {
				fillItem = item;
				placeFill(topY, bottomHeight);
				item.layout();
			} else
				item.setY(y);

			// y advances for every item, pinned ones included, so the overflow test below counts
			// all of them.
			y += item.getHeight() + getPadding();
		}

		if (y == 0)
			setHeight(getAvailHeight());
		else {
			// Drop the gap after the last item, e.g. two 20px items with gap 2 give 44 - 2 = 42.
			y -= getPadding();
			if (getItems().size() != 0)
				setHeight(y);
			if (y > getHeight()) {
				// Content taller than the list: the scroll bar is sized to the visible height against
				// the full content height.
				this.scrollBar = new ProgressBar(getHeight(), y);
				setHeight(getAvailHeight());
				if (autoFit)
					setItemWidth(getWidth() - getPadding() - scrollBar.getWidth());
				overflowing = true;
			} else {
				if (scrollBar != null) {
					if (autoFit)
						setItemWidth(getWidth() + scrollBar.getWidth());
					scrollBar = null;
					overflowing = false;
				}
				if (scrollable)
					setMaxHeight(maxChildWidth);
				else if (!visible)
					setHeight(getAvailHeight());
			}

		}
		// Keep focus on something after a relayout; leaves selected null if no item can take
		// focus.
		if (this.selected == null)
			this.selected = this.nextFocusable(null);

		update();
	}

	/**
	 * Stretches the fill item to the space between the top and bottom stacks, e.g. 200 avail, top
	 * 40, bottom 30, gap 2 gives 126.
	 */
	private void placeFill(int y, int bottomHeight) {

		if (fillItem != null) {
			fillItem.setMaxHeight(getAvailHeight() - y - bottomHeight - 2 * getPadding());
			fillItem.setHeight(fillItem.getAvailHeight());
			fillItem.setY(y);
		}

	}

	/**
	 * autoFit is cleared around the nested layout so it cannot call setItemWidth again and loop.
	 */
	public final void setItemWidth(int width) {
		super.setItemWidth(width);
		this.autoFit = false;
		layout();
		this.autoFit = true;

	}

	public void update() {
		super.update();
		if (scrollBar != null)
			scrollBar.setProgress(getHeight(), scrollOffset);
		
		int size = this.getItems().size();
		for (int i = 0; i < size; i++) {
			Widget item = (Widget) getItems().elementAt(i);

			// scrollOffset moves the items; an item is in view if any part overlaps 0..height.
			item.inView = scrollOffset + item.getY() + item.getHeight() > 0 && (scrollOffset + item.getY() < getHeight());
			item.update();
		}

	}

	/**
	 * Absolute y of a widget, adding each ancestor's position, scroll offset and gap.
	 */
	private static int offsetOf(Widget widget) {

		int offset = widget.getY();
		Menu p = widget.parent;
		while (p != null) {
			offset += p.getY() + p.scrollOffset + p.getPadding();
			p = p.parent;
		}
		return offset;
	}

	public final void requestLayout() {
		Menu topParent;
		// Walks up to the nearest root-styled ancestor, or to the topmost one if there is none.
		for (topParent = parent; topParent.parent != null && topParent.kind != Widget.STYLE_ROOT; topParent = topParent.parent) {
			// do nothing
		}
		if (topParent != null) {
			// With autoCollapse set, the direct parent skips its own layout while the top ancestor
			// lays out. needsLayout is restored to true afterwards.
			if (autoCollapse) {
				parent.needsLayout = false;
			}
			topParent.layout();
			parent.needsLayout = true;
			parent.setSelected(this);
		}
	}

	public final void setTooltip(WidgetHeader header) {
		super.setTooltip(header);
	}

	/**
	 * Moves focus one step the other way, skipping fully visible items that can't take focus. The
	 * last check stops the loop when the step returns the same widget.
	 */
	public final Widget findPrevVisible(Widget from) {
		Widget prevFocus = nextFocusable(from);
		if (prevFocus.kind == KIND_FOCUSABLE)
			return from;
		if (from == prevFocus)
			return from;

		// skip items that are fully visible but cannot take focus
		Widget last = null;
		while (isFullyVisible(prevFocus) && !prevFocus.isFocusable()) {
			if (prevFocus == last)
				return from;
			last = prevFocus;
			prevFocus = nextFocusable(prevFocus);
		}
		return prevFocus;
	}

	/**
	 * A list that is not selectable itself still takes focus for its children when they are
	 * (active), as a combo box or a tree does.
	 */
	public boolean isFocusable() {
		if ((super.isFocusable() || active) && getItems().size() > 0)
			return true;
		return false;

	}

	public final Widget findNextVisible(Widget from) {

		Widget nextFocus = prevFocusable(from);
		if (nextFocus.kind == KIND_FOCUSABLE)
			return from;
		if (from == nextFocus)
			return from;

		// skip items that are fully visible but cannot take focus
		Widget last = null;
		while (isFullyVisible(nextFocus) && !nextFocus.isFocusable()) {
			if (nextFocus == last)
				return from;
			last = nextFocus;
			nextFocus = prevFocusable(nextFocus);
		}
		return nextFocus;
	}

	private boolean isFullyVisible(Widget widget) {
		if (widget.getY() >= -scrollOffset && scrollOffset + widget.getY() + widget.getHeight() <= getHeight())
			return true;
		return false;
	}

	public void setSelected(Widget selected) {
		if (selected == null)
			return;
		adjustScroll(selected);
		super.setSelected(selected);
	}

	/**
	 * Ancestors stop at the root, or at one too short to show the widget whole.
	 */
	private void adjustScroll(Widget widget) {
		// scroll each enclosing menu so that the widget comes into view
		Menu p = widget.parent;
		while (p != null) {
			if (p.kind == STYLE_ROOT || widget.getHeight() > p.getHeight()) {
				break;
			}
			int oy = offsetOf(widget);
			int py = offsetOf(p);
			if (oy < py + p.getPadding()) {
				// Scroll so the widget's top lines up with the parent's inner top.
				p.scrollOffset -= (oy - (py + p.getPadding()));
			} else if (oy + widget.getHeight() > py + p.getPadding() + p.getHeight()) {
				// Scroll so the widget's bottom lines up with the parent's inner bottom.
				p.scrollOffset += (py + p.getHeight() + p.getPadding()) - (oy + widget.getHeight());
			}
			p = p.parent;
		}
	}

	/**
	 * True when neither the selected child nor this list can step further that way, so the
	 * enclosing list moves instead (key 2 steps to the next item, key 1 to the previous one).
	 */
	public boolean canMoveUp() {
		if (selected == null)
			return true;
		if (selected.canMoveUp()) {
			if (findPrevVisible(selected) == selected)
				return true;
		} else
			return false;
		return false;
	}

	public boolean canMoveDown() {
		if (selected == null)
			return true;
		if (selected.canMoveDown()) {
			if (findNextVisible(selected) == selected)
				return true;
		} else
			return false;
		return false;

	}

	public final Widget innermostChild() {
		Widget child = selected;
		while ((child != null) && (child instanceof Menu) && (((Menu) child).selected != null)) {
			child = ((Menu) child).selected;
		}
		return child;
	}

	public void moveUp() {
		Widget target = findPrevVisible(selected);
		if (selected == target)
			return;
		scrollTo(target);
	}

	public void moveDown() {
		Widget target = findNextVisible(selected);
		if (this.selected == target)
			return;
		scrollTo(target);
	}

	private void scrollTo(Widget target) {

		if (target.isFocusable()) {
			setSelected(target);
		} else {
			adjustScroll(target);
			if (!isFullyVisible(this.selected))
				setSelected(target);
		}

		// Clears the overlay target and buttons when the new selection can't act.
		if (!this.selected.isFocusable() || !isFullyVisible(this.selected)) {
			OverlayManager.getInstance().setTarget((Widget) null);
			resolveActions((ActionButton[]) null);
		}
	}

	public void handleKey(boolean pressed, int pressedAt, int key) {
		if (pressed)
			repeatAt = 0;
		if (key != 0)
			if (MainCanvas.currentTime - pressedAt < repeatAt) {
			} else {
				// First repeat waits repeatDelay, later repeats repeatInterval.
				repeatAt = repeatAt == 0 ? repeatDelay : repeatAt + repeatInterval;

				if (selected == null)
					return;

				// Key 2 moves up and key 1 moves down when the child allows it; otherwise the
				// child gets the key.
				if (key == 2) {
					if (this.selected.canMoveUp()) {
						moveUp();
						return;
					}
					this.selected.handleKey(pressed, pressedAt, key);
				} else if (key == 1) {
					if ((this.selected.canMoveDown())) {
						moveDown();
						return;
					}
					this.selected.handleKey(pressed, pressedAt, key);
				} else {
					this.selected.handleKey(pressed, pressedAt, key);
				}
			}
	}

}
