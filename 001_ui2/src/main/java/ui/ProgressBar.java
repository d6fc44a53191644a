package ui;

import javax.microedition.lcdui.Graphics;

import graphics.FrameInfo;

/**
 * Scroll bar six pixels wide. setProgress sizes and places a thumb inside a two-pixel inset, and
 * paint draws an outline that skips the corner pixels and then fills the thumb.
 */
public final class ProgressBar extends Widget {
	private FrameInfo barRect = new FrameInfo();
	private int barColor;
	private int contentHeight;

	{
		this.barColor = 10790052;
	}

	public ProgressBar(int visibleHeight, int contentHeight) {
		super(6, visibleHeight);

		setGap(0);
		this.contentHeight = contentHeight;
		setWidth(6);

		setHeight(visibleHeight);
	}

	public final void setProgress(int visibleHeight, int offset) {
		barRect.height = getHeight() - 4;
		barRect.y = 2;
		
		barRect.width = getWidth() - 4;
		barRect.x = 2;

		// For example, a height of 100 gives a track of 96, and 100 visible out of 200 content
		// halves the thumb to 48. An offset of -50 then gives y = 2 + 48 * -50 / -100 = 26.
		// Content that fits leaves the thumb filling the whole track.
		if (visibleHeight < this.contentHeight) {
		    barRect.height = (barRect.height * visibleHeight) / this.contentHeight;
			// offset is zero or negative while scrolled down, and visibleHeight - contentHeight is negative, so
			// the quotient moves the thumb down.
			barRect.y += ((getHeight() - 4 - barRect.height) * offset) / (visibleHeight - this.contentHeight);
		}

	}

	public final boolean paint(Graphics g, int x, int y) {
		if (!super.paint(g, x, y)) {
			return false;
		}
		int oldColor = g.getColor();
		g.setColor(barColor);
		
		x += getPadding();
		y += getPadding();
		g.drawLine(x + 0x1, y, (x + getWidth()) - 0x1 - 1, y);
		g.drawLine((x + getWidth()) - 1, y + 0x1, (x + getWidth()) - 1, (y + getHeight()) - 0x1 - 1);
		g.drawLine(x + 0x1, (y + getHeight()) - 1, (x + getWidth()) - 0x1 - 1, (y + getHeight()) - 1);
		g.drawLine(x, y + 0x1, x, (y + getHeight()) - 0x1 - 1);
		g.fillRect(x + barRect.x, y + barRect.y, barRect.width, barRect.height);

		g.setColor(oldColor);
		return true;
	}
}
