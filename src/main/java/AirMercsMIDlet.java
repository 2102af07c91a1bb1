/*
 * Entry point for the MIDP application: shows the GameView canvas when started and reports
 * destruction when asked; pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AirMercsMIDlet extends MIDlet {
    Display display = Display.getDisplay(this);
    GameView gameView = new GameView(this);

    public final void startApp() {
        this.display.setCurrent(this.gameView);
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean withPrompt) {
       notifyDestroyed();
    }
}
