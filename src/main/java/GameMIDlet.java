/*
 * Starts the game once: the first startApp makes a RaceScreen, shows it and runs its frame loop on
 * a new thread, and later calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    RaceScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new RaceScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
