/*
 * Lays out each character of a string as its own TextField cell, packing the cells into
 * VerticalMenu rows no wider than maxWidth. moveUp and moveDown record the position of the
 * selected cell, change row, and then select the cell nearest that position in the new row.
 */
package ui2;

import java.util.Vector;
import graphics.Font;
import ui.ItemList;
import ui.Menu;
import ui.VerticalMenu;
import ui.Widget;

public final class WrappedText extends ItemList {
    private String letters;

    private int maxWidth;

    public void moveUp() {
    	// Assumes the selected row is a Menu with a selected cell; y is that cell's position
    	// measured from this list.
    	int y=selected.getY()+((Menu)selected).selected.getY();
    	super.moveUp();
    	focusNearest(y);
    }

    public void moveDown() {
       	int y=selected.getY()+((Menu)selected).selected.getY();
       	super.moveDown();
       	focusNearest(y);
    }

    // selects the item of the new row that lies closest to the previous position
    private void focusNearest(int y) {
       	Vector cells=((Menu)selected).getItems();
       	int minDistance=100000;
       	int distance;
       	// Distances are expected to fall and then rise. The first cell whose distance does not
       	// improve ends the scan, and the cell before it is chosen. Example: old y 40 and cells at
       	// 10, 30, 50 give 30, 10, 10, so index 1 wins and ties go to the earlier cell. If
       	// distances keep falling, the last cell is chosen.
       	for(int i=0;i<cells.size();i++) {
       		Widget cell=(Widget)cells.elementAt(i);
       		if((distance=Math.abs(selected.getY()+cell.getY()-y))<minDistance) minDistance=distance;
       		else if(i-1>=0) {
       			((Menu)selected).selectIndex(i-1);
       			return;
       		} else {
       			((Menu)selected).selectIndex(0);
       			return;
       		}
       	}
       	((Menu)selected).selectIndex(cells.size()-1);
    }

    public WrappedText(String text, Font font, int maxWidth, int borderColor) {
        this.letters = text;
        this.font = font;
        this.maxWidth = maxWidth;
        setGap(3);
        setEnabled(true);
        int currentWidth = 0;
        VerticalMenu row;

        (row=new VerticalMenu()).setEnabled(true);
        row.setGap(getPadding());
        for (int i = 0; i < text.length(); i++) {
            TextField cell;
            (cell=new TextField((byte) 4, text.charAt(i)+"", font, true, true, true)).setGap(getPadding());
            cell.refreshState();
            // A character that would push the row past maxWidth starts a new row.
            if (cell.getWidth() + currentWidth > this.maxWidth) {
                currentWidth = 0;
                getItems().addItem(row);
                (row=new VerticalMenu()).setEnabled(true);
                row.setGap(getPadding());
            }
            currentWidth += cell.getWidth() + row.getPadding();
            row.getItems().addItem(cell);
        }

        // Empty text leaves no rows.
        if (currentWidth != 0) {
            getItems().addItem(row);
        }

        setWidth(this.maxWidth);
    }
}
