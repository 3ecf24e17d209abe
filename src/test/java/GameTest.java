import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    static GameMIDlet midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet)org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void startReachesMainMenu() throws Exception {
        for (int i = 0; i < 100 && midlet.screen == null; i++) {
            Thread.sleep(50);
        }
        RaceScreen screen = midlet.screen;
        for (int i = 0; i < 100 && screen.getState() != 12; i++) {
            Thread.sleep(50);
        }
        assertEquals(12, screen.getState());
        screen.keyPressed(Canvas_KEY_NUM1);
        for (int i = 0; i < 40 && screen.getState() != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, screen.getState());
    }

    static final int Canvas_KEY_NUM1 = 49;
}
