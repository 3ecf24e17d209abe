/*
 * Holds the menus, map, shop and message box of the game, with the state a subclass's paint builds
 * on, since paint itself is left undefined here. A thread in run() repaints about every 80 ms.
 * Each paint handler reads the key bits set by keyPressed, may switch screens through setState,
 * and otherwise draws on a 128 by 128 screen. setState keeps the previous state for the message
 * box to return to, resets the menu cursor and stops music on any move except into state 4.
 * Progress and settings live in GameUtil's static arrays and are saved as nine bytes in record 1
 * of the "save" store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends Canvas implements Runnable {
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The order matters: paintMainMenu switches on indexes 0 to 4 and greys item 1 when there is
     * no saved game.
     */
    static final String[] mainMenuItems = {"新游戏", "继续游戏", "游戏设置", "游戏帮助", "退出游戏"};
    /**
     * Item 0 resumes the race (state 4), and item 1 goes to the main menu (state 3).
     */
    static final String[] pauseItems = {"继续游戏", "返回主菜单"};
    /**
     * Car prices in thousands, indexed by car level 0 to 4.
     */
    static final byte[] carPrices = {10, 20, 30, 40, 50};
    GameMIDlet midlet;
    Image bannerImage;
    Image logoImage;
    Image titleImage;
    /**
     * Values seen in this code: 11 at start, 12 after the splash, 3 main menu, 5 map, 6 help, 7
     * options, 8 shop, 13 story, 15 message, 4 race.
     */
    byte state;
    /**
     * The state left by the last setState, where the message screen returns to.
     */
    byte lastState;
    /**
     * Cursor of whichever list is on screen; setState puts it back to 0, so every menu opens on
     * its first item.
     */
    int menuIndex;
    int splashTimer;
    Player player;
    /**
     * A bit per key pressed since the last frame: 10 UP, 11 DOWN, 12 LEFT, 13 RIGHT, 14 FIRE or 5,
     * 17 left soft key, 18 right soft key, 0 any other key.
     */
    int keysPressed;
    boolean loaded;
    byte loadStage;
    /**
     * A game that can be continued; it is saved.
     */
    boolean canContinue;
    int playerScore;
    int rivalScore;
    boolean playerCrashed;
    /**
     * The map cursor: levels 0 to 2, 3 the shop.
     */
    int selectedIndex;
    /**
     * Levels raced this session.
     */
    boolean[] levelRaced = new boolean[3];
    /**
     * Lines of at most 9 characters, shown by the message box and the story screen.
     */
    String[] dialogLines;
    int dialogEnd;
    int storyIndex;
    boolean dialogDone;
    Image[] bossImages = new Image[3];
    Image selectBack;
    Image shopImage;
    Sprite mapSprite;
    Sprite cursorSprite;
    /**
     * Map buttons: levels 0 to 2, then the shop.
     */
    int[][] buttonPos = {{16, 20}, {44, 52}, {20, 80}, {96, 50}};

    /**
     * Restores the saved record before anything draws. Bytes 0 to 5 go to saveData, 6 and 7 to
     * settings, and byte 8 is the continue flag, the same layout saveGame writes. With no record,
     * or on any store error, GameUtil's defaults stay.
     */
    GameScreen(GameMIDlet dlet) {
        midlet = dlet;
        setFullScreenMode(true);
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                // saveGame only adds a record to an empty store, and a store's first record gets
                // id 1.
                byte[] data = rs.getRecord(1);
                System.arraycopy(data, 0, GameUtil.saveData, 0, 6);
                System.arraycopy(data, 6, GameUtil.settings, 0, 2);
                canContinue = data[8] != 0;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        bannerImage = GameUtil.loadImage("/banner.png");
        // The splash handler moves on from here to 12.
        state = 11;
    }

    /**
     * serviceRepaints waits for the pending paint to finish, so each pass is one painted frame and
     * frameCounter counts frames; with the 80 ms sleep that is at most about 12 a second. The loop
     * never returns, and an interrupt only cuts one sleep short.
     */
    public void run() {
        for (;;) {
            repaint();
            serviceRepaints();
            GameUtil.frameCounter++;
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    byte getState() {
        return state;
    }

    /**
     * lastState is taken before the change, so a showMessage followed by paintMessage's
     * setState(lastState) lands back on the caller. Only a move into state 4 leaves the player
     * open; any other move closes it and clears the field, so the next playMusic builds a new one.
     */
    void setState(byte newState) {
        lastState = state;
        state = newState;
        menuIndex = 0;
        if (newState != 4 && player != null) {
            player.close();
            player = null;
        }
    }

    protected void keyPressed(int keyCode) {
        // The only way out of the locked-level message in the story screen
        if (keyCode == -7 && state == 13) {
            setState((byte)5);
            return;
        }
        // Bit 0 stands for any key without a bit of its own, so keysPressed is non-zero after
        // every press and the any-key screens react to it.
        int bit = 0;
        switch (keyCode) {
            // Number keys are matched before getGameAction, so 2, 8, 4, 6 and 5 act as directions
            // and fire whatever game actions the device gives them.
            case KEY_NUM2:
                bit = 10;
                break;
            case KEY_NUM8:
                bit = 11;
                break;
            case KEY_NUM4:
                bit = 12;
                break;
            case KEY_NUM6:
                bit = 13;
                break;
            case KEY_NUM5:
                bit = 14;
                break;
            case -6:
                bit = 17;
                break;
            case -7:
                bit = 18;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        bit = 10;
                        break;
                    case DOWN:
                        bit = 11;
                        break;
                    case LEFT:
                        bit = 12;
                        break;
                    case RIGHT:
                        bit = 13;
                        break;
                    case FIRE:
                        bit = 14;
                }
        }
        // Bits build up until something clears them: several keys in one frame are all seen, and
        // the same key twice in a frame counts once.
        keysPressed |= 1 << bit;
    }

    boolean isKeyHit(byte key) {
        return (keysPressed & (1 << key)) != 0;
    }

    /**
     * Reads and clears one bit, so a later check in the same frame no longer sees that key.
     */
    boolean consumeKey(byte key) {
        boolean hit = isKeyHit(key);
        keysPressed &= ~(1 << key);
        return hit;
    }

    void clearKeys() {
        keysPressed = 0;
    }

    /**
     * Level and portrait number are joined as digits, so level 1, portrait 2 gives /boss12.png; a
     * missing file leaves that slot null.
     */
    void loadBoss(int level) {
        for (int i = 0; i < 3; i++) {
            bossImages[i] = GameUtil.loadImage("/boss" + level + i + ".png");
        }
    }

    // The map loads these again when it next finds them null.
    void releaseMapImages() {
        selectBack = null;
        shopImage = null;
        mapSprite = null;
        cursorSprite = null;
    }

    /**
     * Writes nine bytes: six from saveData, two from settings, then 1 or 0 for canContinue. The
     * first save adds the record and later saves overwrite record 1; any store error is dropped
     * silently.
     */
    void saveGame() {
        byte[] data = new byte[9];
        System.arraycopy(GameUtil.saveData, 0, data, 0, 6);
        System.arraycopy(GameUtil.settings, 0, data, 6, 2);
        data[8] = (byte)(canContinue ? 1 : 0);
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Starts the looping race music when none is running; a failure leaves the race silent.
    void playMusic() {
        if (player == null) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                // -1 loops without end, until setState closes the player.
                player.setLoopCount(-1);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    // UP and DOWN move the menu cursor round count items.
    void moveCursor(int count) {
        // Adding count - 1 steps back without a negative remainder: with five items, UP from 0
        // gives (0 + 4) % 5 = 4. UP and DOWN in one frame cancel out.
        if (isKeyHit((byte)10)) {
            menuIndex = (menuIndex + count - 1) % count;
        }
        if (isKeyHit((byte)11)) {
            menuIndex = (menuIndex + 1) % count;
        }
    }

    // The focused item is yellow, a disabled one grey.
    void drawMenu(Graphics g, String[] items, int y, int disabled) {
        for (int i = 0; i < items.length; i++) {
            // The focus test comes first, so a focused disabled item is yellow; 16777215
            // (0xFFFFFF, white) is the normal colour, and -1 for disabled greys nothing.
            int colour = i == menuIndex ? 16776960 : (i == disabled ? 8421504 : 16777215);
            // Anchor 17 is TOP | HCENTER, so rows are centred on x 64, 16 px apart.
            GameUtil.drawText(g, items[i], 64, y + i * 16, colour, 0, 17);
        }
    }

    /**
     * Callers return right after this, so nothing else of the old screen runs that frame.
     */
    void showMessage(String text) {
        dialogLines = GameUtil.splitText(text, 9);
        setState((byte)15);
    }

    /**
     * Shows the logo for 20 frames, about 1.6 s at the 80 ms step, then drops the image.
     */
    void paintSplash(Graphics g) {
        if (logoImage == null) {
            logoImage = GameUtil.loadImage("/logo.png");
        }
        GameUtil.clearScreen(g, 0);
        g.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        if (++splashTimer >= 20) {
            logoImage = null;
            setState((byte)12);
        }
    }

    /**
     * Any key goes to the main menu before anything is drawn, and releases the title image.
     */
    void paintTitleMenu(Graphics g) {
        if (keysPressed != 0) {
            titleImage = null;
            setState((byte)3);
            return;
        }
        if (titleImage == null) {
            titleImage = GameUtil.loadImage("/title.png");
        }
        g.drawImage(titleImage, 0, 0, 20);
        // The prompt shows for five frames and hides for five: frameCounter 0 to 4 shows it, 5 to
        // 9 hides it.
        if (GameUtil.frameCounter / 5 % 2 == 0) {
            GameUtil.drawText(g, "按任意键继续", 64, 100, 16777215, 0, 17);
        }
    }

    void paintMainMenu(Graphics g) {
        moveCursor(mainMenuItems.length);
        if (isKeyHit((byte)14)) {
            switch (menuIndex) {
                case 0:
                    // A new game has no car, 14 thousand and no level progress. It is saved at
                    // once so the old record is replaced, and the map cursor starts on the shop
                    // because the levels need a car.
                    GameUtil.saveData = new byte[]{-1, 14, 0, 0, 0, 0};
                    for (int i = 0; i < levelRaced.length; i++) {
                        levelRaced[i] = false;
                    }
                    canContinue = false;
                    selectedIndex = 3;
                    saveGame();
                    setState((byte)5);
                    return;
                case 1:
                    if (canContinue) {
                        setState((byte)5);
                        return;
                    }
                    // Without a saved game the press does nothing and the menu is drawn as usual.
                    break;
                case 2:
                    setState((byte)7);
                    return;
                case 3:
                    setState((byte)6);
                    return;
                case 4:
                    // Saved here because destroyApp saves nothing.
                    saveGame();
                    midlet.notifyDestroyed();
                    return;
            }
        }
        GameUtil.clearScreen(g, 0);
        drawMenu(g, mainMenuItems, 12, canContinue ? -1 : 1);
    }

    void paintOptions(Graphics g) {
        moveCursor(2);
        if (isKeyHit((byte)14)) {
            if (menuIndex == 0) {
                GameUtil.settings[0] = (byte)(1 - GameUtil.settings[0]);
            } else {
                // Difficulty steps 0, 1, 2, then back to 0, and is shown as 1 to 3.
                GameUtil.settings[1] = (byte)((GameUtil.settings[1] + 1) % 3);
            }
        }
        // Only leaving with the right soft key saves the options.
        if (isKeyHit((byte)18)) {
            saveGame();
            setState((byte)3);
            return;
        }
        GameUtil.clearScreen(g, 0);
        drawMenu(g, new String[]{"音乐:" + (GameUtil.settings[0] == 0 ? "开" : "关"), "难度:" + (GameUtil.settings[1] + 1)}, 40, -1);
    }

    void paintHelp(Graphics g) {
        if (keysPressed != 0) {
            setState((byte)3);
            return;
        }
        GameUtil.clearScreen(g, 0);
        // Entry 1 of group 3 is cut into 9-character lines drawn from y 4.
        drawLines(g, GameUtil.splitText(GameUtil.getText(3, 1), 9), 4, 16777215);
    }

    void paintLevelSelect(Graphics g) {
        // All four map images load together on first use and after releaseMapImages; selectBack
        // alone decides.
        if (selectBack == null) {
            selectBack = GameUtil.loadImage("/select.png");
            shopImage = GameUtil.loadImage("/shop.png");
            mapSprite = new Sprite("/map.png", 3, 16, 16);
            cursorSprite = new Sprite("/cursor.png", 1, 16, 10);
        }
        // The four spots form a ring. LEFT or UP steps back by adding 3 mod 4 (0 goes to 3), and
        // RIGHT or DOWN steps forward. If both kinds come in one frame, back wins.
        if (isKeyHit((byte)12) || isKeyHit((byte)10)) {
            selectedIndex = (selectedIndex + 3) % 4;
        } else if (isKeyHit((byte)13) || isKeyHit((byte)11)) {
            selectedIndex = (selectedIndex + 1) % 4;
        }
        if (isKeyHit((byte)14)) {
            // Index 3 opens the shop; any other index needs a car, meaning saveData[0] of 0 or
            // more.
            if (selectedIndex == 3) {
                setState((byte)8);
                return;
            } else if (GameUtil.saveData[0] < 0) {
                showMessage(GameUtil.getText(3, 2));
                return;
            }
            loadBoss(selectedIndex);
            dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 0), 9);
            dialogEnd = 2;
            storyIndex = 0;
            dialogDone = false;
            setState((byte)13);
            return;
        }
        if (isKeyHit((byte)18)) {
            saveGame();
            setState((byte)3);
            return;
        }
        g.drawImage(selectBack, 0, 0, 20);
        // With the shop at (96, 50) its image is drawn at (68, 20).
        g.drawImage(shopImage, buttonPos[3][0] - 4 - 24, buttonPos[3][1] + 10 - 40, 20);
        // Frame i of the map strip marks level i, 10 px below its button. The loop relies on
        // frameCount being no more than the four button entries.
        for (int i = 0; i < mapSprite.frameCount; i++) {
            mapSprite.drawFrame(i, g, buttonPos[i][0], buttonPos[i][1] + 10);
        }
        cursorSprite.draw(g, buttonPos[selectedIndex][0], buttonPos[selectedIndex][1]);
        // drawFrame leaves the clip on the last frame drawn, so the full 128 by 128 clip is set
        // again for whatever paints next.
        g.setClip(0, 0, 128, 128);
    }

    void paintShop(Graphics g) {
        moveCursor(carPrices.length);
        if (isKeyHit((byte)14)) {
            // Money and prices are both in thousands: with 14, car 0 at 10 leaves 4, and car 1 at
            // 20 then brings up the refusal text.
            if (GameUtil.saveData[1] >= carPrices[menuIndex]) {
                GameUtil.saveData[1] -= carPrices[menuIndex];
                // The bought level replaces any car owned, and the purchase is saved at once.
                GameUtil.saveData[0] = (byte)menuIndex;
                saveGame();
            } else {
                showMessage(GameUtil.getText(3, 3));
                return;
            }
        }
        // Goes back to the map without saving, since each purchase was saved when made.
        if (isKeyHit((byte)18)) {
            setState((byte)5);
            return;
        }
        GameUtil.clearScreen(g, 0);
        // Money is stored in thousands and shown in full, so 14 reads as 14000.
        GameUtil.drawText(g, "金钱:" + GameUtil.saveData[1] * 1000, 64, 2, 16777215, 0, 17);
        String[] rows = new String[carPrices.length];
        for (int i = 0; i < rows.length; i++) {
            // With saveData[0] at -1 no row gets the owned marker.
            rows[i] = "赛车" + (i + 1) + " " + carPrices[i] * 1000 + (i == GameUtil.saveData[0] ? " 已有" : "");
        }
        drawMenu(g, rows, 24, -1);
    }

    void paintMessage(Graphics g) {
        if (keysPressed != 0) {
            // setState also resets menuIndex, so a shop reopened this way starts on its first car.
            setState(lastState);
            return;
        }
        GameUtil.clearScreen(g, 0);
        g.setColor(16777215);
        // The white box grows 14 px per line plus 4, and the black lines start at y 42, 2 px
        // inside it.
        g.fillRect(8, 40, 112, dialogLines.length * 14 + 4);
        drawLines(g, dialogLines, 42, 0);
    }

    void paintPause(Graphics g) {
        moveCursor(pauseItems.length);
        if (isKeyHit((byte)14)) {
            setState(menuIndex == 0 ? (byte)4 : (byte)3);
            return;
        }
        GameUtil.clearScreen(g, 0);
        drawMenu(g, pauseItems, 48, -1);
    }

    /**
     * Lines go at x 10 with anchor 20 (TOP | LEFT), 14 px apart from y, in one colour and without
     * an outline.
     */
    void drawLines(Graphics g, String[] lines, int y, int colour) {
        g.setColor(colour);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 10, y + i * 14, 20);
        }
    }
}
