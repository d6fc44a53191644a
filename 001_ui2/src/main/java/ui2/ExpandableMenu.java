/*
 * A list that shows a root item and, when expanded, a second list of sub-items below it.
 * setRootItem must run before collapse, or before expand with items, because both use the root
 * item; setRootItem also sizes the sub-list. Expanding gives the root item the hide button as its
 * action and appends the sub-list. Collapsing gives back the open button, removes the sub-list and
 * reselects the root. While expanded, update looks up the pending typed character in initials and
 * selects the first sub-item whose label starts with it, in either case.
 */
package ui2;

import java.util.Vector;
import ui.ActionButton;
import ui.ItemList;
import ui.Menu;
import ui.Widget;

public final class ExpandableMenu extends ItemList {
    private Widget rootItem;

    private ActionButton openButton;

    private ActionButton hideButton;

    private ItemList menu;

    private boolean expanded;

    /** First character and menu index of each sub-item, for typing to select. */
    private Vector initials = new Vector();



    public void setFocused(boolean flag) {
        super.setFocused(flag);
    }

    public void addItem(Widget widget) {
        // Items with an empty label get no initials entry. The stored index is the item's position
        // in the sub-list, read before the add.
        if (widget.text.length() > 0) initials.addElement(new int[] {widget.text.charAt(0), menu.getItems().size()});
        menu.getItems().addItem(widget);
    }

    public void setRootItem(Widget widget) {
        rootItem = widget;
        getItems().insertElementAt(rootItem, 0);
        rootItem.layout();
        if (openButton != null) {
            rootItem.addAction(openButton);
        }
        // The menu width leaves room for the root item's height plus three outer gaps and two
        // of its own gaps.
        menu.setWidth(getWidth() - rootItem.getHeight() - getPadding() * 3 - rootItem.getPadding() * 2);
    }

    public void collapse() {
        expanded = false;
        if (openButton != null) {
            rootItem.addAction(openButton);
        }
        getItems().removeElement(menu);
        layout();
        requestLayout();
        setSelected(rootItem);
    }

    public void update() {
        int typed;
        super.update();
        // The pending character is taken even while collapsed, so a key typed then is used up
        // without selecting anything.
        if (getInput() != null && (typed = getInput().takePending()) != -1 && expanded) {
            int lower = Character.toLowerCase((char) typed);
            int upper = Character.toUpperCase((char) typed);
            // no case mapping: derive the other case of a Cyrillic letter by its fixed offset
            if (lower == upper) {
                lower = typed;
                // 1040 to 1103 spans the basic Cyrillic capitals and small letters, 32 apart.
                // Example: typed 1040 gives lower 1072 and upper 1040; typed 1072 gives lower 1072
                // and upper 1040.
                if (typed + 32 <= 1103) {
                    lower += 32;
                }
                upper = typed;
                if (typed - 32 >= 1040) {
                    upper -= 32;
                }
            }

            // The first matching entry wins; the sub-list gets focus first if it does not have it.
            for (int i = 0; i < initials.size(); i++) {
                int[] entry = (int[]) initials.elementAt(i);
                if (entry[0] == lower || entry[0] == upper) {
                    if (!menu.isFocused()) {
                        setSelected(menu);
                    }
                    menu.selectIndex(entry[1]);
                    return;
                }
            }
        }
    }

    public void handleKey(boolean down, int pressedAt, int key) {
        super.handleKey(down, pressedAt, key);
        if (getInput() != null) {
            // Key 2816 cycles the input mode instead of being passed to the input.
            if (key == 2816) {
                getInput().nextMode();
            } else {
                getInput().handleKey(down, pressedAt, key);
            }
        }
    }

    public void expand() {
        // An empty sub-list never expands, so expanded stays false and the hide button is not
        // added.
        if (menu.getItems().size() == 0) {
            return;
        }
        expanded = true;
        rootItem.addAction(hideButton);
        getItems().addItem(menu);
        layout();
        requestLayout();
        layout();
    }

    public ExpandableMenu(boolean flag1, boolean autoCollapse2, boolean flag3, boolean altMode) {
        this.openButton = new ActionButton(this, (short) 10, "Открыть", 2048);
        this.hideButton = new ActionButton(this, (short) 11, "Скрыть", 2048);
        this.menu = new ItemList();
        this.menu.visible = true;
        this.menu.setEnabled(false);
        this.menu.active = true;
        setEnabled(false);
        active = true;
    }
}
