/*
 * A drop-down list with a header text field that is always shown and a buttons list that
 * showButtons inserts below it and showList removes again. Moving the selection off the open
 * buttons list closes it, and so does applying a choice. applySelection first copies the chosen
 * button's icon and label into the header.
 */
package ui2;

import ui.ActionButton;
import ui.ItemList;
import ui.Widget;

public final class ListMenu extends ItemList {
    private ActionButton listButton;
    public ItemList buttons;

    private TextField header;
    private boolean readOnly;


    /**
     * Up navigation is refused while the buttons list has focus.
     */
    public boolean canMoveUp() {
    	return !buttons.isFocused();
    }


    public void setWidth(int width) {
    	super.setWidth(width);
    	// Example: width 200, header height 20, padding 2 and header padding 1 give the buttons
    	// list 200 - 20 - 6 - 2 = 172.
    	buttons.setWidth(width - header.getHeight() - getPadding() * 3 - header.getPadding() * 2);
    }

    public void layout() {
    	super.layout();
    }

    public void setSelected(Widget widget) {
    	if (selected == buttons && widget != buttons) {
    		showList();
    	}
    	super.setSelected(widget);
    }

    public void applySelection() {
		// The header copies the icon frame and label of the innermost selected button before the list
		// closes.
		header.setIconId(buttons.innermostChild().getIconId());
		header.text = buttons.innermostChild().text;
    	showList();
    }

    public void showButtons() {
    	 getItems().addItem(buttons);
         super.layout();
         requestLayout();
         // The parent selects this menu before the menu selects the buttons, so focus reaches the
         // open list.
         if(parent!=null) parent.setSelected(this);
         setSelected(buttons);
    }

    public void showList() {
    	getItems().removeElement(buttons);
        super.layout();
        // The list button is the soft key again, and the superclass call leaves the header as the
        // selection without triggering the collapse check.
        addAction(listButton);
        super.setSelected(header);
    }

    public void setReadOnly(boolean flag) {
    	readOnly=flag;
    	header.setReadOnly(flag);
    }

    public ListMenu() {
        kind=Widget.STYLE_ROOT;

        listButton = new ActionButton(this, (short) 8, "Список", 2048);

        header = new TextField((byte) 1);
        // readOnly is still false at this point; setReadOnly changes the header later.
        header.setReadOnly(readOnly);
        header.layout();
        getItems().addItem(header);

        buttons = new ItemList();
        buttons.visible=true;
        buttons.setEnabled(false);
        buttons.active=true;

        buttons.addAction(new ActionButton(this, (short) 9));

        buttons.addAction(new ActionButton(this, (short) 43, "Назад", 1024));

        setGap(2);
        backColor=0xFFFFFF;
        borderColor=0xE0E0E0;
        setEnabled(false);
        active=true;
        addAction(listButton);
    }
}
