/**
 * The part's MIDlet. It creates the MenuScreen, makes it current and starts its loop; exit ends
 * the loop and the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet extends MIDlet {
    static Display display;
    static Displayable canvas;
    static PlatformMIDlet instance;

    protected void startApp() {
        if (instance != this) {
            instance = this;
            display = Display.getDisplay(this);
            MenuScreen screen = new MenuScreen();
            canvas = screen;
            display.setCurrent(screen);
            screen.start();
            return;
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        ((GameCanvas) canvas).stop();
    }

    static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
