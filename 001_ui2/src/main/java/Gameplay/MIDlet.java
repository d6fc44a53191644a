/*
 * Application entry point. The constructor records the singleton and starts the canvas loop before
 * the platform calls startApp, which shows the canvas. destroyApp saves options, requests garbage
 * collection and pauses 200 ms before reporting destruction.
 */
package Gameplay;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class MIDlet extends javax.microedition.midlet.MIDlet {

  private MainCanvas canvas;

  private static MIDlet instance;

  public MIDlet() {
    instance = this;
    this.canvas = new MainCanvas();
    this.canvas.startLoop();
  }

  protected void startApp() { Display.getDisplay(this).setCurrent(canvas); }

  protected void pauseApp() {}

  protected synchronized void destroyApp(boolean unconditional) {
    MainCanvas.saveOptions();

    System.gc();

    try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }

    notifyDestroyed();
  }

  public static MIDlet getInstance() { return instance; }

  public final void showAlert(String text) {
    Alert alert;
    (alert = new Alert("Внимание", text, null, AlertType.ALARM)).setTimeout(6000);
    // Once the six-second alert closes, the display returns to the canvas.
    Display.getDisplay(this).setCurrent(alert, canvas);
  }

}
