/*
 * Keeps a Vector of widgets that belong to one Menu. Inserting through insertElementAt, addItem or
 * add first points the widget's parent at owner, which stays null after the no-argument
 * constructor.
 */
package graphics;

import ui.Menu;
import ui.Widget;

import java.util.Vector;

public final class OwnedVector extends Vector {
    public Menu owner;

    public OwnedVector() {
    }

    public OwnedVector(Menu menu) {
        this.owner = menu;
    }

    public final void insertElementAt(Object element, int index) {
        Widget widget;
        (widget = (Widget) element).parent = this.owner;
        super.insertElementAt(widget, index);
    }

    public final void addItem(Widget widget) {
        widget.parent = this.owner;
        super.addElement(widget);
    }

    public final boolean add(Object element) {
        addItem((Widget) element);
        return true;
    }
}
