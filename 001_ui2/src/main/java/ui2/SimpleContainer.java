/*
 * An item list whose only setup is the group style kind.
 */
package ui2;

import ui.ItemList;

public final class SimpleContainer extends ItemList {
    TogglePanel playingPanel;
    
	public SimpleContainer() {
		super();
		kind=STYLE_GROUP;
	}
}
