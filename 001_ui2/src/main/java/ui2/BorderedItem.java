/*
 * Draws a widget framed by up to eight frame images from the shared interface resources: four
 * corners and four edges, each given as a frame index, or -1 for none. The edge frames also set
 * the padding rectangle for the content. fitContentWidth and fitContentHeight add the edge frame
 * sizes to a content size and pass the total to setWidth and setHeight, which then recompute the
 * padding. Painting clips to the widget, draws the corners first, then stretches each edge between
 * the corners that bound it.
 */
package ui2;

import javax.microedition.lcdui.Graphics;
import Gameplay.MainCanvas;
import graphics.FrameInfo;
import graphics.Painter;
import ui.Widget;

public final class BorderedItem extends Widget {
    private int topLeft = -1;
    private int top = -1;
    private int topRight = -1;
    private int right = -1;
    private int bottomRight = -1;
    private int bottom = -1;
    private int bottomLeft = -1;
    private int left = -1;
    /**
     * Content area inside the frames. x and y are the left frame width and top frame height; width
     * and height are what remains after both opposite frames are taken off. A side with no frame
     * leaves its value unchanged.
     */
    private FrameInfo padding = new FrameInfo();

    public boolean marked = false;

    public void fitContentWidth(int contentWidth) {
        // The width is the content width plus the right and left frame widths.
        if (right != -1) {
            contentWidth += MainCanvas.interfaceResources.frames[right].width;
        }
        if (left != -1) {
            contentWidth += MainCanvas.interfaceResources.frames[left].width;
        }
        setWidth(contentWidth);
    }

    /**
     * Mirrors fitContentWidth vertically. The top and bottom frame heights are added before
     * setHeight, so when both frames exist padding.height comes back out as the original content
     * height.
     */
    public void fitContentHeight(int contentHeight) {
        if (top != -1) {
            contentHeight += MainCanvas.interfaceResources.frames[top].height;
        }
        if (bottom != -1) {
            contentHeight += MainCanvas.interfaceResources.frames[bottom].height;
        }
        setHeight(contentHeight);
    }

    private void updatePadding() {
        if (top != -1) {
            // The top frame's height sets padding.y, and the left frame's width sets padding.x.
            padding.y = MainCanvas.interfaceResources.frames[top].height;
        }
        if (left != -1) {
            padding.x = MainCanvas.interfaceResources.frames[left].width;
        }
    }

    /**
     * padding.width is recomputed only when a right frame exists. Example: width 60, a left frame
     * 4 wide and a right frame 6 wide give padding.x 4 and padding.width 60 - 4 - 6 = 50.
     */
    public void setWidth(int x) {
        super.setWidth(x);
        updatePadding();
        if (right != -1) {
            padding.width = getWidth() - padding.x - MainCanvas.interfaceResources.frames[right].width;
        }
    }

    public void setHeight(int y) {
        super.setHeight(y);
        updatePadding();
        if (bottom != -1) {
            padding.height = getHeight() - padding.y - MainCanvas.interfaceResources.frames[bottom].height;
        }
    }

    public BorderedItem(int topLeft, int top, int topRight, int right, int bottomRight, int bottom, int bottomLeft, int left) {
        this.topLeft = topLeft;
        this.top = top;
        this.topRight = topRight;
        this.right = right;
        this.bottomRight = bottomRight;
        this.bottom = bottom;
        this.bottomLeft = bottomLeft;
        this.left = left;
    }

    /**
     * The corners decide where each edge starts and how much it is shortened. The top-left corner
     * offsets the top edge by its width and the left edge by its height, the top-right corner
     * offsets the right edge, and the bottom-left corner offsets the bottom edge. Example: width
     * 100, a top-left corner 8 wide and a top-right corner 10 wide draw the top edge at x + 8 with
     * length 82. Always returns true.
     */
    public boolean paint(Graphics g, int x, int y) {
        // The clip is pushed before any drawing and popped at the end, so frames larger than the
        // widget are cut at its bounds.
        Painter.pushClip(g, x, y, getWidth(), getHeight(), true);
        super.paint(g, x, y);
        // edge lengths, shortened by the corner frames
        int bottomLength = getWidth();
        int topLength = getWidth();
        int leftLength = getHeight();
        int rightLength = getHeight();
        // edge offsets, taken from the corner frames
        int leftStart = 0;
        int topStart = 0;
        int rightStart = 0;
        int bottomStart = 0;
        if (topLeft != -1) {
            Painter.drawFrame(g, MainCanvas.interfaceResources, topLeft, false, x, y);
            topLength -= MainCanvas.interfaceResources.frames[topLeft].width;
            leftLength -= MainCanvas.interfaceResources.frames[topLeft].height;
            leftStart = MainCanvas.interfaceResources.frames[topLeft].height;
            topStart = MainCanvas.interfaceResources.frames[topLeft].width;
        }
        if (topRight != -1) {
            Painter.drawFrame(g, MainCanvas.interfaceResources, topRight, false, x + getWidth() - MainCanvas.interfaceResources.frames[topRight].width, y);
            topLength -= MainCanvas.interfaceResources.frames[topRight].width;
            rightLength -= MainCanvas.interfaceResources.frames[topRight].height;
            rightStart = MainCanvas.interfaceResources.frames[topRight].height;
        }
        if (bottomRight != -1) {
            Painter.drawFrame(g, MainCanvas.interfaceResources, bottomRight, false, x + getWidth() - MainCanvas.interfaceResources.frames[bottomRight].width, y + getHeight() - MainCanvas.interfaceResources.frames[bottomRight].height);
            bottomLength -= MainCanvas.interfaceResources.frames[bottomRight].width;
            rightLength -= MainCanvas.interfaceResources.frames[bottomRight].height;
        }
        if (bottomLeft != -1) {
            Painter.drawFrame(g, MainCanvas.interfaceResources, bottomLeft, false, x, y + getHeight() - MainCanvas.interfaceResources.frames[bottomLeft].height);
            bottomLength -= MainCanvas.interfaceResources.frames[bottomLeft].width;
            leftLength -= MainCanvas.interfaceResources.frames[bottomLeft].height;
            bottomStart = MainCanvas.interfaceResources.frames[bottomLeft].width;
        }
        if (left != -1) {
            Painter.drawVerticalEdge(g, x, y + leftStart, leftLength, left);
        }
        if (top != -1) {
            Painter.drawHorizontalEdge(g, x + topStart, y, topLength, top);
        }
        if (right != -1) {
            // The right and bottom edges are placed against the far side using their own frame
            // size, so they stay flush with that side at any widget size.
            Painter.drawVerticalEdge(g, x + getWidth() - MainCanvas.interfaceResources.frames[right].width, y + rightStart, rightLength, right);
        }
        if (bottom != -1) {
            Painter.drawHorizontalEdge(g, x + bottomStart, y + getHeight() - MainCanvas.interfaceResources.frames[bottom].height, bottomLength, bottom);
        }
        Painter.popClip(g);
        return true;
    }
}
