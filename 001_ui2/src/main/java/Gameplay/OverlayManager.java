/*
 * Draws a highlight frame behind one widget of the current form and slides it between widgets.
 * setTarget only queues a widget, and the next draw call commits it: the old current becomes
 * previous and the time is stamped. For 150 ms after that, draw interpolates position and size
 * from the previous widget to the current one, then rests at the position given by setPosition.
 * The static drawPanel and drawPattern paint a framed full-width band and a screen-wide hatch.
 */
package Gameplay;

import ui2.BorderedItem;

import ui.FormWidget;

import ui.Widget;

import graphics.FrameInfo;

import graphics.Painter;

import javax.microedition.lcdui.Graphics;

public final class OverlayManager {

  /**
   * When null, draw paints only the backdrop and the widget, with no frame or slide.
   */
  private BorderedItem view;

  /**
   * Requested widget, moved into current by commitTarget. previous is the widget the slide starts
   * from.
   */
  private Widget target;

  private Widget current;

  private Widget previous;

  private int posX;

  private int posY;

  private int animX;

  private int animY;

  /**
   * Stamped from MainCanvas.currentTime on each commit and compared with 150 to tell whether a
   * slide is running.
   */
  private int switchTime = -1;

  private boolean needsSwitch;

  private boolean animating;

  private int margin;

  public boolean selected;

  private static OverlayManager instance;

  public static OverlayManager getInstance() {
    if (instance == null) instance = new OverlayManager();
    return instance;
  }

  public static void setView(BorderedItem view) { getInstance().view = view; }

  /**
   * Grows the frame by margin on every side; with margin 2 and a 40x10 widget at (10,20), a 44x14
   * frame is painted at (8,18).
   */
  private void drawHighlight(Graphics g, int x, int y, int w, int h) {
    view.dirty = false;

    view.setWidth(w + 2 * margin);
    view.setHeight(h + 2 * margin);

    view.paint(g, x - margin, y - margin);
  }

  public final void draw(Graphics g, int parallaxX) {
    // Every return path below pops this clip again, which keeps push and pop balanced.
    if (FormWidget.getCurrent().kind == Widget.TYPE_CLIPPED)
      Painter.pushClip(g, FormWidget.getCurrent().getX(), FormWidget.getCurrent().getY(),
          FormWidget.getCurrent().getWidth(), FormWidget.getCurrent().getHeight(), false);

    if (this.needsSwitch) {
      this.commitTarget();
      this.needsSwitch = false;
    }

    if (current == null) {
      if (FormWidget.getCurrent().kind == Widget.TYPE_CLIPPED) Painter.popClip(g);
      return;
    }

    // Slide and resize the highlight from the previous widget to the current one over 150 ms
    if (view != null && previous != null && MainCanvas.currentTime - switchTime <= 150) {
      // Asks for another frame so the slide keeps advancing until 150 has passed.
      MainCanvas.repaintNeeded = true;

      animating = true;

      int x = Painter.interpolate(animX, posX, 150, MainCanvas.currentTime - switchTime, 20);
      int y = Painter.interpolate(animY, posY, 150, MainCanvas.currentTime - switchTime, 20);
      int w = Painter.interpolate(previous.getWidth(), current.getWidth(), 150, MainCanvas.currentTime - switchTime, 20);
      int h = Painter.interpolate(previous.getHeight(), current.getHeight(), 150, MainCanvas.currentTime - switchTime, 20);

      drawBackdrop(g);

      drawHighlight(g, x, y, w, h);

      current.paint(g, posX, posY);
    } else {
      // While at rest the slide origin follows the position, so the next switch starts from here.
      animX = posX;
      animY = posY;

      drawBackdrop(g);

      if (view != null) drawHighlight(g, posX, posY, current.getWidth(), current.getHeight());

      current.paint(g, posX, posY);
    }

    if (FormWidget.getCurrent().kind == Widget.TYPE_CLIPPED) Painter.popClip(g);

    // isAnimating can therefore return true only while code inside this draw call is running.
    animating = false;
  }

  private void drawBackdrop(Graphics g) {
    // -1 means no background color
    if (current.backColor == -1) return;

    int oldColor = g.getColor();

    g.setColor(current.backColor);
    g.fillRect(posX, posY, current.getWidth(), current.getHeight());
    g.setColor(oldColor);
  }

  public final void validateTarget() {
    Widget form;
    // A null target still queues a switch, which clears current on the next draw.
    if ((form = target) == null) {
      this.setTarget(null);
      return;
    }
    // Drop the target if its top-level form is no longer the current one
    while (form.parent != null) form = form.parent;
    if (form != FormWidget.getCurrent()) this.setTarget(null);
  }

  public final void setTarget(Widget target) {
    // This flag is set even when the widget is already current.
    if (target != null && target.kind == Widget.TYPE_CLIPPED) selected = true;

    // Re-selecting the current widget changes nothing and does not restart the slide; null is
    // always accepted.
    if (target != null && this.current == target) return;

    this.target = target;
    this.needsSwitch = true;

    // The slide starts from the present position, so setTarget must be called before setPosition
    // moves to the new widget.
    this.animX = this.posX;
    this.animY = this.posY;
  }

  public final void commitTarget() {
    this.previous = this.current;
    this.current = this.target;

    this.switchTime = MainCanvas.currentTime;
  }

  public final void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  public final Widget getCurrent() { return this.current; }

  public final boolean isAnimating() { return this.animating; }

  public final void setMargin(int margin) { this.margin = margin; }

  /**
   * Uses the caller's current colour. With y 50, height 20 and padding 4, the band fills rows 46
   * to 73, and rows are drawn at 46 and 74.
   */
  public static void drawPanel(Graphics g, int x, int y, int width, int height, int padding) {
    // The band spans the full screen width and extends padding pixels above and below the given height.
    g.fillRect(0, y - padding, MainCanvas.screenWidth, height + padding * 2);

    Painter.drawRow(g, 0, y - padding, MainCanvas.screenWidth, 3, 3, 3);
    Painter.drawRow(g, 0, y + height + padding, MainCanvas.screenWidth, 3, 3, 3);

    FrameInfo frameSet =
        Painter.drawPanel(g, MainCanvas.interfaceResources, 110, x, y, width, height, true, true, true);

    // Corner sprites placed inside the frame
    Painter.drawFrame(g, MainCanvas.interfaceResources, 86, false, x + frameSet.x, y + frameSet.y);

    // The right and bottom corners subtract the sprite's own size so that it sits inside the
    // frame's edge.
    Painter.drawFrame(g, MainCanvas.interfaceResources, 87, false, x + frameSet.x,
        y + frameSet.y + frameSet.height - MainCanvas.interfaceResources.frames[87].height);
    Painter.drawFrame(g, MainCanvas.interfaceResources, 88, false,
        x + frameSet.x + frameSet.width - MainCanvas.interfaceResources.frames[88].width,
        y + frameSet.y + frameSet.height - MainCanvas.interfaceResources.frames[88].height);
    Painter.drawFrame(g, MainCanvas.interfaceResources, 89, false,
        x + frameSet.x + frameSet.width - MainCanvas.interfaceResources.frames[89].width, y + frameSet.y);
  }

  public static void drawPattern(Graphics g, int style) {
    g.setColor(0);
    // Screen width plus height lets each line from (0,y) to (y,0) reach the far corner; for
    // 240x320, y runs up to 558.
    int diameter = MainCanvas.screenWidth + MainCanvas.screenHeight;

    Painter.pushClip(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, false);

    // Diagonal hatching over the whole screen
    for (int y = 0; y < diameter; y += 2) g.drawLine(0, y, y, 0);

    Painter.popClip(g);
  }

}
