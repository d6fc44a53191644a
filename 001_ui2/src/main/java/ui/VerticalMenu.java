/*
 * A Menu that places its children side by side from x 0, separated by the padding. It moves the
 * selection between neighbours on key codes 8 and 4 and sends every other key to the selected
 * child.
 */
package ui;

import Gameplay.MainCanvas;

public class VerticalMenu extends Menu {

    /**
     * Example: widths 40 and 30 with padding 4 put the second child at x 44 and give a minimum
     * width of 74. The minimum height is the larger of the item height and the tallest child.
     * Turning drawFrame off means paint sets no clip for this menu.
     */
    public void layout() {
        super.layout();
        int h = 0;
        int x = 0;
        for (int i = 0; i < getItems().size(); i++) {
            Widget o = (Widget) getItems().elementAt(i);
            h = Math.max(h, o.getHeight());
            o.setX(x);
            x += o.getWidth() + getPadding();
        }

        setMinHeight(Math.max(getItemHeight(), h));
        setMinWidth(x - getPadding());
        layoutChildren();
        drawFrame = false;
    }

    /**
     * The key throttling from Menu is repeated here instead of calling super, because
     * Menu.handleKey would forward every key to the child.
     */
    public final void handleKey(boolean pressed, int pressedAt, int key) {
        if (pressed) repeatAt = 0;
        if (key == '\0') return;
        if (MainCanvas.currentTime - pressedAt < repeatAt) return;
        repeatAt = (repeatAt == 0) ? repeatDelay : repeatAt + repeatInterval;
        if (selected == null) return;

        // Key 8 walks forward with nextFocusable and key 4 walks backward with prevFocusable.
        switch (key) {
            case 8: {
                Widget w = selected, prev = w;
                // A neighbour of kind KIND_FOCUSABLE cancels the move. Otherwise the walk
                // continues while the candidate is not focusable, and falls back to the current
                // selection when the walk returns the same widget twice in a row.
                if ((w = nextFocusable(w)).kind == KIND_FOCUSABLE) w = selected;
                else if (prev != w) {
                    prev = null;
                    for (; !w.isFocusable(); w = nextFocusable(w))
                        if (w == prev) {
                            w = selected;
                            break;
                        } else prev = w;
                }
                // When no other focusable neighbour is found, the key is forwarded to the selected
                // child. This happens on the last child, for example, where nextFocusable returns
                // that same widget.
                if (w == selected || !w.isFocusable()) selected.handleKey(pressed, pressedAt, key);
                else setSelected(w);
                break;
            }
            case 4: {
                Widget w = selected, prev = w;
                if ((w = prevFocusable(w)).kind == KIND_FOCUSABLE) w = selected;
                else if (prev != w) {
                    prev = null;
                    for (; !w.isFocusable(); w = prevFocusable(w))
                        if (w == prev) {
                            w = selected;
                            break;
                        } else prev = w;
                }
                // Same fallback as for key 8. On the first child, prevFocusable returns the
                // selection itself, so the key goes to it.
                if (w == selected || !w.isFocusable()) selected.handleKey(pressed, pressedAt, key);
                else setSelected(w);
                break;
            }
            default: {
                selected.handleKey(pressed, pressedAt, key);
                break;
            }
        }
    }
}
