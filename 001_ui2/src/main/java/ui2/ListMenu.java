package ui2;

import ui.ActionButton;
import ui.ItemList;
import ui.Widget;

public final class ListMenu extends ItemList {
    private ActionButton listButton;
    private ItemList buttons;

    private TextField header;
    private boolean selected2;


    public boolean canMoveUp() {
    	return !buttons.isFocused();
    }


    public void setWidth(int width) {
    	super.setWidth(width);
    	// The button list gets the row width minus the header height and the gaps of both this
    	// menu and the header.
    	buttons.setWidth(width - header.getHeight() - getGap() * 3 - header.getGap() * 2);
    }

    public void layout() {
    	super.layout();
    }

    public void setSelected(Widget widget) {
    	// Moving selection off the expanded button list folds it back into the list view first.
    	if (selected == buttons && widget != buttons) {
    		showList();
    	}
    	super.setSelected(widget);
    }

    public void syncSize() {
		// The header copies the colour and label of the innermost selected button before the list
		// closes.
		header.colorIndex = buttons.innermostChild().colorIndex;
		header.label = buttons.innermostChild().label;
    	showList();
    }

    public void showButtons() {
    	 getItems().addItem(buttons);
         super.layout();
         requestLayout();
         // The parent selects this menu before the buttons are selected, so focus reaches the
         // newly added list.
         if(parent!=null) parent.setSelected(this);
         setSelected(buttons);
    }

    public void showList() {
    	getItems().removeElement(buttons);
        super.layout();
        // Goes through the override first, then the superclass call leaves the header as the
        // selection without triggering the collapse check.
        setSelected(listButton);
        super.setSelected(header);
    }

    public void setSelected(boolean flag) {
    	selected2=flag;
    	header.setReadOnly(flag);
    }

    public ListMenu() {
        style=Widget.STYLE_ROOT;

        listButton = new ActionButton(this, (short) 8, "Список", 2048);

        header = new TextField((byte) 1);
        header.setReadOnly(selected2);
        header.layout();
        getItems().addItem(header);

        buttons = new ItemList();
        buttons.visible=true;
        buttons.setVisible(false);
        buttons.active=true;

        buttons.setSelected(new ActionButton(this, (short) 9));

        buttons.setSelected(new ActionButton(this, (short) 43, "Назад", 1024));

        setGap(2);
        bgColor=0xFFFFFF;
        fgColor=0xE0E0E0;
        setVisible(false);
        active=true;
        setSelected(listButton);
    }
}
