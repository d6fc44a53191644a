/**
 * Closes GraphicsUtil.showAlert's Alert on any command by returning to the game's canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AlertListener implements CommandListener {
    public void commandAction(Command c, Displayable d) {
        PlatformMIDlet.display.setCurrent(PlatformMIDlet.canvas);
    }
}
