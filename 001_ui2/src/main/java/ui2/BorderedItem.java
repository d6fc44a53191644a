package ui2;

import javax.microedition.lcdui.Graphics;
import Gameplay.MainCanvas;
import graphics.FrameInfo;
import graphics.Painter;
import ui.Widget;

public final class BorderedItem extends Widget {
    /**
     * A value of -1 means that part of the border has no frame. Frame sizes are read only for
     * parts that are not -1.
     */
    private int topLeft = -1;
    private int left = -1;
    private int topRight = -1;
    private int right = -1;
    private int bottomRight = -1;
    private int bottom = -1;
    private int bottomLeft = -1;
    private int top = -1;
    private FrameInfo padding = new FrameInfo();

    public boolean marked = false;

    public void placeX(int x) {
        // The content origin is shifted by the right and top frame widths.
        if (right != -1) {
            x += MainCanvas.interfaceResources.frames[right].width;
        }
        if (top != -1) {
            x += MainCanvas.interfaceResources.frames[top].width;
        }
        setWidth(x);
    }

    public void placeY(int y) {
        if (left != -1) {
            y += MainCanvas.interfaceResources.frames[left].height;
        }
        if (bottom != -1) {
            y += MainCanvas.interfaceResources.frames[bottom].height;
        }
        setHeight(y);
    }

    private void updatePadding() {
        if (left != -1) {
            // The left frame's height sets padding.y, and the top frame's width sets padding.x.
            padding.y = MainCanvas.interfaceResources.frames[left].height;
        }
        if (top != -1) {
            padding.x = MainCanvas.interfaceResources.frames[top].width;
        }
    }

    public void setWidth(int x) {
        super.setWidth(x);
        updatePadding();
        if (right != -1) {
            // The padding width depends on getWidth(), so it is recomputed on every placement.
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

    public BorderedItem(int topLeft, int left, int topRight, int right, int bottomRight, int bottom, int bottomLeft, int top) {
        this.topLeft = topLeft;
        this.left = left;
        this.topRight = topRight;
        this.right = right;
        this.bottomRight = bottomRight;
        this.bottom = bottom;
        this.bottomLeft = bottomLeft;
        this.top = top;
    }

    public boolean paint(Graphics g, int x, int y) {
        Painter.pushClip(g, x, y, getWidth(), getHeight(), true);
        super.paint(g, x, y);
        // edge lengths, shortened by the corner frames
        int borderHeight = getWidth();
        int boundHeight = getWidth();
        int boundWidth = getHeight();
        int offsetX = getHeight();
        // edge offsets, taken from the corner frames
        int offsetY = 0;
        int widthTL = 0;
        int heightN = 0;
        int borderWidth = 0;
        // Corners are drawn first because their sizes set where the edges start and how long they
        // are.
        if (topLeft != -1) {
            Painter.drawFrame(g, MainCanvas.interfaceResources, topLeft, false, x, y);
            boundHeight -= MainCanvas.interfaceResources.frames[topLeft].width;
            boundWidth -= MainCanvas.interfaceResources.frames[topLeft].height;
            offsetY = MainCanvas.interfaceResources.frames[topLeft].height;
            widthTL = MainCanvas.interfaceResources.frames[topLeft].width;
        }
        if (topRight != -1) {
            Painter.drawFrame(g, MainCanvas.interfaceResources, topRight, false, x + getWidth() - MainCanvas.interfaceResources.frames[topRight].width, y);
            boundHeight -= MainCanvas.interfaceResources.frames[topRight].width;
            offsetX -= MainCanvas.interfaceResources.frames[topRight].height;
            heightN = MainCanvas.interfaceResources.frames[topRight].height;
        }
        if (bottomRight != -1) {
            Painter.drawFrame(g, MainCanvas.interfaceResources, bottomRight, false, x + getWidth() - MainCanvas.interfaceResources.frames[bottomRight].width, y + getHeight() - MainCanvas.interfaceResources.frames[bottomRight].height);
            borderHeight -= MainCanvas.interfaceResources.frames[bottomRight].width;
            offsetX -= MainCanvas.interfaceResources.frames[bottomRight].height;
        }
        if (bottomLeft != -1) {
            Painter.drawFrame(g, MainCanvas.interfaceResources, bottomLeft, false, x, y + getHeight() - MainCanvas.interfaceResources.frames[bottomLeft].height);
            borderHeight -= MainCanvas.interfaceResources.frames[bottomLeft].width;
            boundWidth -= MainCanvas.interfaceResources.frames[bottomLeft].height;
            borderWidth = MainCanvas.interfaceResources.frames[bottomLeft].width;
        }
        if (top != -1) {
            Painter.drawVerticalEdge(g, x, y + offsetY, boundWidth, top);
        }
        if (left != -1) {
            Painter.drawHorizontalEdge(g, x + widthTL, y, boundHeight, left);
        }
        if (right != -1) {
            Painter.drawVerticalEdge(g, x + getWidth() - MainCanvas.interfaceResources.frames[right].width, y + heightN, offsetX, right);
        }
        if (bottom != -1) {
            Painter.drawHorizontalEdge(g, x + borderWidth, y + getHeight() - MainCanvas.interfaceResources.frames[bottom].height, borderHeight, bottom);
        }
        // Edge drawing may change the clip, so it is reset before returning.
        Painter.popClip(g);
        return true;
    }
}
