/*
 * Shows wrapped text as one TextField per line and moves a caret between lines. layout splits the
 * text with Painter.wrapText into line items that remember their start offset in the text, and
 * splits again if layout toggles overflowing. handleKey moves to the previous line for key 2 and
 * the next line for key 1, keeping the caret column, and passes other keys to the selected line,
 * with key repeat. selectIndex maps a character offset back to a line and a caret.
 */
package ui2;

import java.util.Vector;
import Gameplay.MainCanvas;
import graphics.Painter;
import ui.ItemList;
import ui.Widget;

public final class PagedTextList extends ItemList {
    private boolean paged;

    private ui.TextField palette;

    /**
     * Start offset of each wrapped line, filled by wrapText and copied into each line's offset.
     */
    private int[] offsets = new int[100];

    public PagedTextList() {
        kind = Widget.TYPE_WRAPPED_TEXT;
        setPaged(true);
    }

    public boolean isAtTop() {
        if (getItems().indexOf(selected) == 1) {
            return true;
        }
        return false;
    }

    public boolean canMoveUp() {
        // True when nothing is selected, when the text is paged and fits, or when the last line is
        // selected and can move up itself.
        if (selected == null || (paged && !overflowing) || (selected.canMoveUp() && getItems().elementAt(getItems().size() - 1) == selected)) {
            return true;
        }
        return false;
    }

    public boolean canMoveDown() {
        getItems().elementAt(0);
        // False only when a line is selected, the list scrolls (not paged, or overflowing), and
        // that line either cannot move down or is not the first item.
        if (selected != null && (!paged || overflowing) && (!selected.canMoveDown() || getItems().elementAt(0) != selected)) {
            return false;
        }
        return true;
    }

	public void handleKey(boolean down, int pressedAt, int key) {
		// A fresh press resets the repeat timer. Holding the key then waits repeatDelay once
		// and repeatInterval after that.
		if(down) repeatAt=0;
        // Key 0 is ignored. repeatAt is updated before the null check, so a press with no
        // selection still moves the repeat timer on.
        if (key != 0 && MainCanvas.currentTime - pressedAt >= repeatAt) {
            repeatAt = (repeatAt == 0 ? repeatDelay
                    : repeatAt + repeatInterval);
            if (selected == null) return;
            // moving to another line keeps the caret column
            if (key == 2) {
            	if(selected.canMoveUp()) {
            		// The casts rely on every child being a TextField, which rebuildItems ensures.
            		int caret=((TextField)selected).getCaret();
            		setSelected(findPrevVisible(selected));
            		((TextField)selected).setCaret(caret);
            	}  else {
                    selected.handleKey(down, pressedAt, key);
            	}
            }
            else if (key == 1) {
            	if(selected.canMoveDown()) {
            		int caret=((TextField)selected).getCaret();
            		setSelected(findNextVisible(selected));
            		((TextField)selected).setCaret(caret);
            	}
            	else {
                    selected.handleKey(down, pressedAt, key);
            	}
            }
            else {
            	selected.handleKey(down, pressedAt, key);
            }
        }
	}

	/**
	 * Picks the last line whose offset is at most n and puts the caret n minus that offset into
	 * it. Example: offsets 0, 20, 41 and n 25 select the second line with caret 5. If n comes
	 * before every offset, the first line is used.
	 */
	public void selectIndex(int n) {
        Vector children = getItems();
		int count = children.size();
        TextField closest = (TextField) children.elementAt(0);
		for (int i = 0; i < count; i++) {
            TextField c = (TextField) children.elementAt(i);
            if (c.offset > n) break;
            closest = c;
        }
        closest.setCaret(n-closest.offset);
        setSelected(closest);
	}

    public void layout() {
        // Without text there is nothing to wrap, and the current items stay.
        if (text == null) {
            return;
        }
        boolean wasOverflowing;
        rebuildItems();
        wasOverflowing = overflowing;
        super.layout();
        // Layout can toggle overflowing, which changes the available width. The lines are
        // rewrapped once more with the new width.
        if (wasOverflowing != overflowing) {
            rebuildItems();
            super.layout();
        }
    }

    public void setPaged(boolean flag) {
        paged = flag;
        if (!flag) {
            active = true;
        }
    }

    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
    }

    // splits the label into one line item per wrapped line
    private void rebuildItems() {
        getItems().removeAllElements();
        int width = getItemWidth();
        if (palette == null) {
            byte[] modes = new byte[] { (byte) 0, (byte) 1, (byte) 2, (byte) 3 };
            palette = new ui.TextField(modes);
        }
        ui.TextField firstPalette = null;
        String[] lines = Painter.wrapText(text, font, width, offsets);
        for (int i = 0, j = lines.length; i < j; i++) {
            // All lines share one input. The first line gets palette, and later lines get whatever
            // input the first line reports, so a mode change applies across lines.
            TextField line = new TextField((byte) 4);
            line.setInput(palette);
            if (i == 0) {
				firstPalette = line.getInput();
            } else {
				line.setInput(firstPalette);
			}
            line.font = font;
            line.backColor = backColor;
            // Paged text is read-only; unpaged lines can be edited.
            line.setReadOnly(paged);
            line.text = lines[i];
            line.offset = offsets[i];
            getItems().addItem(line);
        }
    }
}
