/*
 * Drives screens frame by frame. Each test gets a fresh RaceScreen with fixed save data, sends key
 * codes through keyPressed and paints onto an off-screen 128 by 128 image, then checks state, save
 * bytes and dialog text. GameUtil's arrays are static and shared, so newScreen resets them. The
 * record store persists and is reread by each new screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Drives the real MIDlet, started in MicroEmulator without a window, and RaceScreens made from it.
public class GameTest {
    static GameMIDlet midlet;
    static Image image;
    /**
     * 53 is the character code of '5', the KEY_NUM5 value keyPressed maps to the fire bit.
     */
    static final int KEY_5 = 53;
    /**
     * keyPressed treats -7 as the right soft key.
     */
    static final int RIGHT_SOFT = -7;
    RaceScreen s;
    int up, down, left, fire;

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet)org.microemu.MIDletBridge.getCurrentMIDlet();
        image = Image.createImage(128, 128);
    }

    @Before
    public void newScreen() {
        s = new RaceScreen(midlet);
        // Car 0 owned, 14 thousand, music off so no player starts unless a test turns it on. These
        // are set after the constructor, which loads the store over them.
        GameUtil.saveData = new byte[]{0, 14, 0, 0, 0, 0};
        GameUtil.settings = new byte[]{1, 0};
        s.canContinue = false;
        up = s.getKeyCode(Canvas.UP);
        down = s.getKeyCode(Canvas.DOWN);
        left = s.getKeyCode(Canvas.LEFT);
        fire = s.getKeyCode(Canvas.FIRE);
    }

    /**
     * Each call is exactly one painted frame on the test thread.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            s.paint(image.getGraphics());
        }
    }

    /**
     * One frame follows each key, so every press is handled on its own frame, in order.
     */
    void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            s.keyPressed(keys[i]);
            frames(1);
        }
    }

    void at(int state) {
        s.setState((byte)state);
    }

    String[] text(int group, int index) {
        return GameUtil.splitText(GameUtil.getText(group, index), 9);
    }

    // From the map on level, through the story and the loader, to the first race frame
    void toRace(int level) {
        at(5);
        s.selectedIndex = level;
        press(fire);
        // The level must be open: on a locked level only the right soft key leaves state 13, so
        // this loop would never end.
        while (s.getState() == 13) {
            press(KEY_5);
        }
        // Seven frames take the loader (state 1) through its stages into the race.
        frames(7);
        assertEquals(4, s.getState());
    }

    // The race of level is at its first phase 1 frame with these scores; then one more frame.
    void score(int level, int player, int rival) {
        toRace(level);
        // 26 frames stay in phase 3; the scores are set just before the 27th frame, which is the
        // first phase 1 frame.
        frames(26);
        s.playerScore = player;
        s.rivalScore = rival;
        frames(1);
        assertEquals(2, s.phase);
        frames(1);
    }

    @Test
    public void startReachesMainMenuAfterSplashAndTitle() throws Exception {
        // The midlet's own screen runs on its thread, so this polls up to 200 times 50 ms for the
        // title state 12.
        for (int i = 0; i < 200 && (midlet.screen == null || midlet.screen.getState() != 12); i++) {
            Thread.sleep(50);
        }
        assertEquals(12, midlet.screen.getState());
        // 49 is the '1' key, which has no bit of its own; any key leaves the title.
        midlet.screen.keyPressed(49);
        for (int i = 0; i < 40 && midlet.screen.getState() != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, midlet.screen.getState());
    }

    @Test
    public void mainMenuNewGameAndContinue() {
        at(3);
        // Down then fire picks item 1, which without a saved game stays on the menu.
        press(down, fire);
        assertEquals("continue needs a saved game", 3, s.getState());
        s.canContinue = true;
        press(fire);
        assertEquals(5, s.getState());
        // at(3) resets the cursor to item 0, new game, which resets the 50 set here back to 14.
        at(3);
        GameUtil.saveData[1] = 50;
        press(fire);
        assertArrayEquals(new byte[]{-1, 14, 0, 0, 0, 0}, GameUtil.saveData);
        assertFalse(s.canContinue);
        assertEquals(5, s.getState());
        assertEquals(3, s.selectedIndex);
    }

    @Test
    public void optionsChangeMusicAndDifficultyAndSaveThem() {
        at(7);
        // Music goes 1 to 0, and difficulty goes 0, 1, 2, 0, so both end at 0.
        press(fire, down, fire, fire, fire, RIGHT_SOFT);
        assertArrayEquals(new byte[]{0, 0}, GameUtil.settings);
        at(7);
        // Music 0 to 1 and difficulty 0 to 1 are saved on leaving; a new screen reads them back
        // from the store.
        press(fire, down, fire, RIGHT_SOFT);
        assertEquals(3, s.getState());
        GameUtil.settings = new byte[]{0, 0};
        new RaceScreen(midlet);
        assertArrayEquals(new byte[]{1, 1}, GameUtil.settings);
    }

    @Test
    public void helpOpensFromTheMenuAndAnyKeyCloses() {
        at(3);
        press(down, down, down, fire);
        assertEquals(6, s.getState());
        press(KEY_5);
        assertEquals(3, s.getState());
    }

    @Test
    public void mapMovesRoundAndWantsACar() {
        at(5);
        s.selectedIndex = 0;
        // Left from 0 wraps to 3 and up from 3 steps to 2. With no car, fire shows the message,
        // and any key returns to the map.
        press(left);
        assertEquals(3, s.selectedIndex);
        press(up);
        assertEquals(2, s.selectedIndex);
        GameUtil.saveData[0] = -1;
        press(fire);
        assertEquals(15, s.getState());
        assertArrayEquals(text(3, 2), s.dialogLines);
        press(KEY_5);
        assertEquals(5, s.getState());
    }

    @Test
    public void shopSellsACarAndRefusesTooLittleMoney() {
        at(5);
        s.selectedIndex = 3;
        // With no car and 14 thousand, car 0 at 10 leaves 4; car 1 at 20 is then refused, leaving
        // the save as it was.
        GameUtil.saveData[0] = -1;
        press(fire);
        assertEquals(8, s.getState());
        press(fire);
        assertEquals(0, GameUtil.saveData[0]);
        assertEquals(4, GameUtil.saveData[1]);
        press(down, fire);
        assertEquals(15, s.getState());
        assertArrayEquals(text(3, 3), s.dialogLines);
        assertEquals(0, GameUtil.saveData[0]);
        assertEquals(4, GameUtil.saveData[1]);
    }

    @Test
    public void storyPagesThenLoaderAndLockedLevelGoesBack() {
        at(5);
        s.selectedIndex = 0;
        GameUtil.saveData[2] = 2;
        press(fire);
        assertEquals(13, s.getState());
        // loadBoss fills all three portraits of the level.
        assertNotNull(s.bossImages[1]);
        assertArrayEquals(text(0, 0), s.dialogLines);
        // Each 5 press moves on a page; after the second comes the loader, state 1.
        press(KEY_5);
        assertArrayEquals(text(0, 1), s.dialogLines);
        press(KEY_5);
        assertEquals(1, s.getState());
        at(5);
        s.selectedIndex = 1;
        // Level 1 with level 0 not cleared: the locked text stays after two presses. The right
        // soft key, sent without a frame, goes straight to the map.
        press(fire, KEY_5, KEY_5);
        assertEquals(13, s.getState());
        assertArrayEquals(text(3, 0), s.dialogLines);
        s.keyPressed(RIGHT_SOFT);
        assertEquals(5, s.getState());
    }

    @Test
    public void loaderLoadsInStagesThenStartsTheRace() {
        toRace(0);
        assertTrue(s.canContinue);
        assertEquals(3, s.phase);
        assertNotNull(s.burstSprite);
        assertNotNull(s.bossImages[0]);
    }

    @Test
    public void raceLightsThenBrakingOnTheStripStopsShortOfTheWall() {
        toRace(0);
        // Phase 3 lasts 26 frames, and phase 1 starts on the 27th.
        frames(26);
        assertEquals(3, s.phase);
        frames(1);
        assertEquals(1, s.phase);
        // playerY falls as the car advances; braking starts once it is within 10 px of the strip.
        while (s.playerY > s.brakeStripY + 10) {
            frames(1);
        }
        press(KEY_5);
        assertEquals(1, s.playerState);
        frames(200);
        assertFalse(s.playerCrashed);
        assertTrue(s.playerY > 35);
        assertTrue(s.playerX <= 0);
        assertEquals(2, s.phase);
    }

    @Test
    public void raceWithoutBrakingCrashes() {
        toRace(0);
        // Without braking, 200 frames end in a crash, which also takes the car (saveData[0] back
        // to -1).
        frames(200);
        assertTrue(s.playerCrashed);
        assertEquals(-1, GameUtil.saveData[0]);
    }

    @Test
    public void resultsPayWinsChargeLossesAndEndCrashes() {
        // A win at level 0 pays 2, so 6 becomes 8, level 0's unlock balance, and its story stage
        // becomes 4.
        GameUtil.saveData[1] = 6;
        score(0, 3, 1);
        assertEquals(2, GameUtil.raceResult);
        assertEquals(8, GameUtil.saveData[1]);
        assertArrayEquals(text(0, 5), s.dialogLines);
        press(KEY_5);
        assertEquals(4, GameUtil.saveData[2]);
        assertEquals(5, s.getState());

        // A loss charges 1, so 8 becomes 7.
        score(0, -2, 1);
        assertEquals(0, GameUtil.raceResult);
        assertEquals(7, GameUtil.saveData[1]);
        press(KEY_5);
        assertEquals(5, s.getState());

        // The crash cases start at 12 and 9, which the loss charge makes 11 and 8, either side of
        // carPrices[0] = 10. The first returns to the map with the cursor on the shop; the second
        // ends on the lose screen 14.
        GameUtil.saveData[1] = 12;
        score(0, -2, 1);
        s.playerCrashed = true;
        press(KEY_5);
        assertEquals(5, s.getState());
        assertEquals(3, s.selectedIndex);

        GameUtil.saveData[1] = 9;
        score(0, -2, 1);
        s.playerCrashed = true;
        press(KEY_5);
        assertEquals(14, s.getState());
    }

    @Test
    public void loseScreenWritesTheFreshRecord() {
        // Any key on the lose screen writes a new game's record and clears canContinue, whatever
        // the money was.
        GameUtil.saveData[1] = 30;
        s.canContinue = true;
        at(14);
        press(KEY_5);
        assertEquals(3, s.getState());
        assertFalse(s.canContinue);
        assertArrayEquals(new byte[]{-1, 14, 0, 0, 0, 0}, GameUtil.saveData);
    }

    @Test
    public void pauseResumesOrLeavesTheRace() {
        toRace(0);
        // Pausing at frame 30 and painting five paused frames must leave playerY unchanged.
        frames(30);
        int y = s.playerY;
        press(RIGHT_SOFT);
        assertEquals(9, s.getState());
        frames(5);
        press(fire);
        assertEquals(4, s.getState());
        assertEquals(y, s.playerY);
        press(RIGHT_SOFT, down, fire);
        assertEquals(3, s.getState());
    }

    @Test
    public void raceMusicPlaysOnlyWhenOn() {
        // newScreen turned music off, so there is no player. Switching it on starts one on the
        // next race frame, and pausing closes it through setState.
        toRace(0);
        frames(2);
        assertNull(s.player);
        GameUtil.settings[0] = 0;
        frames(1);
        assertNotNull(s.player);
        press(RIGHT_SOFT);
        assertNull(s.player);
    }

    @Test
    public void saveOutlivesARestart() {
        // Saved, then overwritten in memory; a new screen restores both the bytes and the flag
        // from record 1.
        GameUtil.saveData = new byte[]{2, 33, 4, 1, 0, 0};
        s.canContinue = true;
        s.saveGame();
        GameUtil.saveData = new byte[]{-1, 14, 0, 0, 0, 0};
        RaceScreen restarted = new RaceScreen(midlet);
        assertArrayEquals(new byte[]{2, 33, 4, 1, 0, 0}, GameUtil.saveData);
        assertTrue(restarted.canContinue);
    }

    @Test
    public void keyBits() {
        at(3);
        // KEY_5 and FIRE share bit 14; consumeKey clears it, so the FIRE press sets it anew.
        s.keyPressed(KEY_5);
        assertTrue(s.consumeKey((byte)14));
        s.keyPressed(fire);
        assertTrue(s.isKeyHit((byte)14));
        s.keyPressed(RIGHT_SOFT);
        assertTrue(s.isKeyHit((byte)18));
        s.clearKeys();
        // In state 13 the right soft key leaves for the map before any bit is set, so keysPressed
        // stays 0.
        at(13);
        s.keyPressed(RIGHT_SOFT);
        assertEquals(5, s.getState());
        assertEquals(0, s.keysPressed);
    }

    @Test
    public void randomStaysWithinItsBoundsInEitherOrder() {
        boolean low = false, high = false;
        // 2000 draws from 51 values: the chance of never drawing one end is about 2 ×
        // (50/51)^2000, near 1e-17.
        for (int i = 0; i < 2000; i++) {
            int r = GameUtil.random(-20, -70);
            assertTrue(r >= -70 && r <= -20);
            low |= r == -70;
            high |= r == -20;
        }
        assertTrue(low && high);
    }

    @Test
    public void textsSplitIntoBoxLines() {
        // Ten characters at 9 a line give a full line and a one-character remainder.
        assertArrayEquals(new String[]{"123456789", "0"}, GameUtil.splitText("1234567890", 9));
        assertArrayEquals(new String[]{"先赢下上一关，按右软", "键返回。"}, GameUtil.splitText(GameUtil.getText(3, 0), 10));
        // Every level text fits in two lines of 9 characters.
        for (int level = 0; level < 3; level++) {
            for (int i = 0; i < 6; i++) {
                assertTrue(text(level, i).length <= 2);
            }
        }
    }

    @Test
    public void winsUnlockTheNextLevelAtEightTwelveAndTwenty() {
        // Per level, the balance that clears it and the prize a win pays.
        int[] unlock = {8, 12, 20};
        int[] prize = {2, 4, 4};
        for (int level = 0; level < 3; level++) {
            for (int under = 1; under >= 0; under--) {
                // Called by hand so each run starts from fresh save data and a new screen.
                newScreen();
                if (level > 0) {
                    // The previous level must be cleared for this one to open.
                    s.levelCleared[level - 1] = true;
                }
                // under 1 leaves the win one short of the threshold and under 0 lands on it: at
                // level 0 that is 5 + 2 = 7 and 6 + 2 = 8.
                GameUtil.saveData[1] = (byte)(unlock[level] - prize[level] - under);
                score(level, 3, 1);
                press(KEY_5);
                assertEquals(5, s.getState());
                assertEquals(under == 0, s.levelCleared[level]);
                assertEquals(under == 0, GameUtil.saveData[level + 2] == 4);
            }
        }
    }
}
