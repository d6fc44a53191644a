/*
 * Form screens are kept as a stack linked through previous, with the static current at its top.
 * init positions a screen from a frame or the full display and links it to the current screen,
 * skipping popped ones. It gives the root an exit action with confirmation and other screens a
 * back action; pushScene makes a screen current. Popping disposes the top screen, refocuses the
 * one below and unpauses a game scene; pushing and popping both release overlay sounds.
 */
package ui;

import app.game.GameScene;

import graphics.FrameInfo;

import javax.microedition.lcdui.Graphics;

public class FormWidget extends ItemList {
  private static FormWidget current;
  public FormWidget previous;
  private boolean locked;

  public FormWidget() {
    this.init((FrameInfo) null, false);
  }

  public FormWidget(FrameInfo frame, boolean focus) {
    this.init(frame, focus);
  }

  /**
   * A frame sets position, maximum height and width, so its height is only a cap; without a frame
   * the screen fills the display.
   */
  public final void init(FrameInfo frame, boolean focus) {
    if (frame != null) {
      this.setX(frame.x);
      this.setY(frame.y);
      this.setMaxHeight(frame.height);
      this.setWidth(frame.width);
    } else {
      this.setMaxHeight(Gameplay.MainCanvas.screenHeight);
      this.setHeight(Gameplay.MainCanvas.screenHeight);
      this.setWidth(Gameplay.MainCanvas.screenWidth);
    }

    this.previous = current;

    while (this.previous != null &&
        this.previous.kind == Widget.TYPE_CLIPPED) {
      this.previous = this.previous.previous;
    }

    this.visible = false;
    if (this.previous == null) {
      this.addAction(
          new ActionButton(this, (short) 6,
              "\u0412\u044b\u0445\u043e\u0434", Dialog.MODE_ONE,
              "\u0412\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0432\u044b\u0439\u0442\u0438 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f?",
              1024));
    } else {
      this.addAction(
          new ActionButton(
              this, (short) 3,
              "\u041d\u0430\u0437\u0430\u0434", 1024));
    }

    if (focus) {
      super.layout();
      this.setFocused(true);
    }

    this.kind = Widget.KIND_ACTIVE;
  }

  public static FormWidget getCurrent() {
    return current;
  }

  public final void lockScreen() {
    this.locked = true;
  }

  public final boolean isBusy() {
    return this.locked;
  }

  public boolean paint(Graphics graphics, int x, int y) {
    return super.paint(graphics, x, y);
  }

  /**
   * Does nothing at the root; otherwise disposes the top and returns to the screen below,
   * restoring that screen's focus.
   */
  public static void popScene() {
    if (current.previous != null) {
      current.dispose();
      current = current.previous;
      current.setSelected(current.selected);
      if (current != null && current instanceof GameScene) {
        Gameplay.MainCanvas.setPaused(false, true);
      }

      Gameplay.OverlayManager.getInstance().validateTarget();
    }
  }

  public void dispose() {
    super.dispose();
    Gameplay.OverlayManager.getInstance().setTarget((Widget) null);
    Gameplay.OverlayManager.getInstance().commitTarget();
  }

  /**
   * target must be on the previous chain, since the loop only ends when it becomes current.
   */
  public static void popUntil(FormWidget target) {
    while (current != target) {
      popScene();
    }

  }

  public static void closeDialogs() {
    while (current.kind == Widget.TYPE_CLIPPED) {
      popScene();
    }

  }

  public static void clearScenes() {
    while (current.previous != null) {
      popScene();
    }

  }

  public static void clearScreen() {
    for (FormWidget screen = current; screen.previous != null; ) {
      FormWidget formWidget = screen;
      screen = screen.previous;
      formWidget.previous = null;
      screen.dispose();
    }

  }

  /**
   * A null argument keeps the current screen but still unpauses a game scene and releases sounds.
   */
  public static void pushScene(FormWidget screen) {
    if (screen != null) {
      current = screen;
    }

    if (current != null && current instanceof GameScene) {
      Gameplay.MainCanvas.setPaused(false, true);
    }

    Gameplay.OverlayManager.getInstance().validateTarget();
  }
}
