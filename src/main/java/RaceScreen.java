/*
 * Runs a braking race between the player's car and a computer rival, along with its loading,
 * result, story and lose screens, all advanced and drawn from paint. paint dispatches on the
 * inherited screen state. The loader fills resources one stage per frame and then calls initRace;
 * the race screen steps through start lights, race ticks and a result phase; drawStory sends the
 * game back to loading once a level's story ends. Both cars move toward smaller world y, brake
 * before the stop line at y 35 and slide left. Each run's end turns playerScore or rivalScore
 * nonzero, and once both are nonzero they decide loss, draw or win, which then changes money and
 * per-level progress in GameUtil.saveData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends GameScreen {
    /**
     * Row 0 holds the player's car at indices 0 to 4, chosen by carLevel; row 1 holds the rival at
     * indices 1 to 3, chosen by selectedIndex + 1. loadStageImages fills only these slots, so row
     * 1 indices 0 and 4 stay null.
     */
    Sprite[][] carSprites = new Sprite[2][5];
    /**
     * Drawn while a car is braking (state 1), indexed the same way as carSprites.
     */
    Sprite[][] brakingSprites = new Sprite[2][5];
    /**
     * Drawn while a car slides left after braking (state 3), indexed the same way as carSprites.
     */
    Sprite[][] sideCarSprites = new Sprite[2][5];
    /**
     * One sprite shared by both cars; drawCars shows it in place of a car that reached y 35 while
     * still driving or braking.
     */
    Sprite burstSprite = null;
    /**
     * Red, yellow and green start lights, three frames each, stepped through by drawCountdown.
     */
    Sprite[] lightSprites = new Sprite[3];
    /**
     * Per-level side images for road segments 1 and up: index 0 is drawn anchored to the right
     * edge at x 128, index 1 to the left edge at x 0.
     */
    Image[] backImages = new Image[2];
    /**
     * Index 0 is the repeating road stretch for segments 1 and up; index 1 is drawn only for
     * segment 0, the top 128 px of the course that holds the stop line at y 35.
     */
    Image[] roadImages = new Image[2];
    /**
     * Indexed by GameUtil.raceResult: 0 when the player scored lower than the rival, 1 when equal,
     * 2 when higher.
     */
    Image[] resultImages = new Image[3];
    /**
     * Markers drawn 40 px above the cars: index 0 over the player, index 1 over the rival.
     */
    Image[] hudImages = new Image[2];
    /**
     * Added by initRace to the rival's computed braking line, picked anew each race by
     * GameUtil.random from the difficulty in GameUtil.settings[1].
     */
    int rivalBrakeOffset;
    /**
     * Countdown ticks 0 to 26: each block of 9 ticks is one light, and each 3 ticks is one frame
     * of that light.
     */
    int lightTick = 0;
    byte resultTimer = 0;
    /**
     * Counts down once every second frame on the lose screen; that screen leaves when it reaches
     * 0.
     */
    byte failTimer = 0;
    /**
     * Remaining paints of the crash burst, index 0 for the player and 1 for the rival; drawCars
     * decrements an entry each time it draws that burst.
     */
    byte[] burstCharges = new byte[2];
    /**
     * Row of carStats and index into row 0 of the car sprites. It is copied from
     * GameUtil.saveData[0] in initRace and must lie in 0 to 4.
     */
    byte carLevel;
    /**
     * Index of the 128 px road segment whose top edge is nearest below the screen top;
     * updateCamera derives it from scrollOffset.
     */
    byte roadSegment;
    /**
     * World y shown at the top of the screen; every world position is drawn at y - scrollOffset.
     */
    int scrollOffset;
    /**
     * 0 accelerating, 1 braking, 2 crashed, 3 sliding left after braking; rivalState uses the same
     * codes.
     */
    byte playerState;
    byte rivalState;
    /**
     * Positions are world coordinates. The cars move toward smaller y and are stopped at 35.
     */
    int playerY;
    int playerX;
    int rivalY;
    int rivalX;
    /**
     * Player car rows by carLevel. Columns: starting speed and slide, top speed, acceleration per
     * tick, starting brake force, brake force step. Speeds are in hundredths of a pixel per tick,
     * since the update moves a car by speed / 100.
     */
    final int[][] carStats = {
        { 0, 1500, 60, 16, 2 },
        { 0, 1600, 50, 10, 2 },
        { 0, 1700, 56, 12, 2 },
        { 0, 1800, 60, 15, 2 },
        { 0, 2000, 70, 20, 4 }
    };
    /**
     * Rival rows by selectedIndex, one per level, with the same columns as carStats.
     */
    final int[][] rivalStats = {
        { 0, 1600, 56, 10, 2 },
        { 0, 1700, 56, 12, 2 },
        { 0, 1800, 60, 15, 2 }
    };
    /**
     * Sideways speed in hundredths of a pixel per tick, spent as leftward movement in state 3.
     */
    int playerSlide;
    int playerSpeed;
    int playerTopSpeed;
    int playerAccel;
    /**
     * Starts at column 3 and grows by playerBrakeStep each braking tick until it is pinned to
     * playerAccel.
     */
    int playerBrake;
    int playerBrakeStep;
    int rivalSlide;
    int rivalSpeed;
    int rivalTopSpeed;
    int rivalAccel;
    int rivalBrake;
    int rivalBrakeStep;
    /**
     * World y of the white braking strip: the player's estimated stopping distance above the stop
     * line, so braking as the car reaches it brings the car to rest near y 35.
     */
    int brakeStripY;
    int brakeStripHeight;
    /**
     * World y at which the rival starts braking on its own; see initRace.
     */
    int rivalBrakeY;
    /**
     * Set when a car's run ends. Its update then does nothing, so its score stays at -2.
     */
    boolean playerFinished;
    boolean rivalFinished;
    /**
     * Set once the level's money threshold is met on a win. drawStory then skips the story.
     */
    boolean[] levelCleared = new boolean[3];
    /**
     * 0 waits for a key, 1 races, 2 shows the result, 3 runs the start lights. initRace enters 3
     * through setPhase.
     */
    byte phase = 0;

    public RaceScreen(GameMIDlet dlet) {
        super(dlet);
        // Both arrays are cleared for three levels, so GameScreen.levelRaced needs at least
        // three entries.
        for (int i = 0; i < this.levelCleared.length; i++) {
            this.levelCleared[i] = false;
            levelRaced[i] = false;
        }
    }

    /**
     * Dispatches on getState(): state 1 loads, 4 races, 13 shows the story and 14 the lose screen.
     * Any exception from a handler is swallowed. keysPressed is cleared in finally, so a key press
     * is seen by one paint only.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            g.setClip(0, 0, 128, 128);
            switch (getState()) {
                case 1:
                    this.drawLoading(g);
                    break;
                case 3:
                    this.paintMainMenu(g);
                    g.setClip(0, 0, 128, 128);
                    if (bannerImage != null) {
                        g.drawImage(bannerImage, 0, 128 - bannerImage.getHeight(), 20);
                    }
                    break;
                case 4:
                    this.drawRacePhase(g);
                    break;
                case 5:
                    this.paintLevelSelect(g);
                    break;
                case 6:
                    this.paintHelp(g);
                    break;
                case 7:
                    this.paintOptions(g);
                    break;
                case 8:
                    this.paintShop(g);
                    break;
                case 9:
                    this.paintPause(g);
                    break;
                case 11:
                    this.paintSplash(g);
                    break;
                case 12:
                    this.paintTitleMenu(g);
                    break;
                case 13:
                    this.drawStory(g);
                    break;
                case 14:
                    this.drawLose(g);
                    break;
                case 15:
                    this.paintMessage(g);
            }
        } catch (Exception e) {
        } finally {
            keysPressed = 0;
        }

        // Blanks the canvas outside the 128 by 128 game area: the strip right of x 128 and the
        // strip below y 128. On a 128 by 128 canvas both strips have zero width or height.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(128, 0, this.getWidth() - 128, this.getHeight());
        g.fillRect(0, 128, 128, this.getHeight() - 128);
    }

    /**
     * Sets up one race from the chosen car (carLevel) and level (selectedIndex). Both cars start
     * at world y 1396 in separate lanes, their stats come from the tables, the two brake lines are
     * computed and the start lights begin. drawLoading calls it once the staged loader is done,
     * and it also loads the level's road and side images itself.
     */
    private void initRace() {
        carLevel = GameUtil.saveData[0];
        burstCharges[1] = burstCharges[0] = 0;
        resultTimer = 40;
        failTimer = 40;
        // With scrollOffset 1280 the cars at y 1396 appear at screen y 116, near the bottom edge.
        // roadSegment 10 is replaced by 11 on the first updateCamera call.
        scrollOffset = 1280;
        roadSegment = 10;
        playerScore = 0;
        rivalScore = 0;
        // setPhase(3) also resets lightTick, so the lights always start from red.
        this.setPhase((byte)3);
        playerY = 1396;
        playerX = 50;
        rivalY = 1396;
        rivalX = 90;
        // Slide and speed both start from column 0, which is 0 in every row of both tables, so
        // each car starts standing still with no sideways motion.
        playerSlide = carStats[carLevel][0];
        playerSpeed = carStats[carLevel][0];
        playerTopSpeed = carStats[carLevel][1];
        playerAccel = carStats[carLevel][2];
        playerBrake = carStats[carLevel][3];
        playerBrakeStep = carStats[carLevel][4];
        // selectedIndex picks the rival's row and must be 0 to 2 here.
        rivalSlide = rivalStats[selectedIndex][0];
        rivalSpeed = rivalStats[selectedIndex][0];
        rivalTopSpeed = rivalStats[selectedIndex][1];
        rivalAccel = rivalStats[selectedIndex][2];
        rivalBrake = rivalStats[selectedIndex][3];
        rivalBrakeStep = rivalStats[selectedIndex][4];
        // Random offset of the rival's brake point, depending on difficulty
        switch (GameUtil.settings[1]) {
            // A settings[1] value outside 0 to 2 leaves rivalBrakeOffset at the previous race's value,
            // which is 0 on the first race.
            case 0:
                rivalBrakeOffset = GameUtil.random(-30, 80);
                break;
            case 1:
                rivalBrakeOffset = GameUtil.random(-20, -70);
                break;
            case 2:
                rivalBrakeOffset = GameUtil.random(-10, -60);
                break;
        }

        // For carLevel 0, playerBrakeDistance returns 280, so the strip starts at world y 315 and,
        // being 20 px tall, covers y 315 to 334.
        brakeStripY = this.playerBrakeDistance() + 35;
        // The rival starts braking once rivalY reaches this line. A negative rivalBrakeOffset moves its
        // brake point nearer the wall and a positive one moves it further away.
        rivalBrakeY = this.rivalBrakeDistance() + 35 + rivalBrakeOffset;
        brakeStripHeight = 20;
        // States, finish flags and playerCrashed are reset here because the same object's fields
        // carry over from the previous race.
        playerState = 0;
        rivalState = 0;
        playerFinished = false;
        rivalFinished = false;
        playerCrashed = false;
        this.loadLevelImages();
    }

    /**
     * Called by drawStory just before loaded is cleared and the loader restarts, so the old
     * objects are unreferenced before loadStageImages allocates new ones.
     */
    private void releaseRaceImages() {
        // Releases exactly what loadStageImages stages 0 to 4 loaded. backImages and roadImages
        // are replaced by loadLevelImages instead.
        burstSprite = null;
        lightSprites[0] = null;
        lightSprites[1] = null;
        lightSprites[2] = null;

        for(int i = 0; i < 3; ++i) {
            resultImages[i] = null;
        }

        // Both rows are cleared at indices 1 to 3 here; only row 0 has indices 0 and 4, which are
        // cleared below.
        for(int i = 0; i < 2; ++i) {
            carSprites[i][1] = null;
            carSprites[i][2] = null;
            carSprites[i][3] = null;
            brakingSprites[i][1] = null;
            brakingSprites[i][2] = null;
            brakingSprites[i][3] = null;
            sideCarSprites[i][1] = null;
            sideCarSprites[i][2] = null;
            sideCarSprites[i][3] = null;
        }

        carSprites[0][0] = null;
        carSprites[0][4] = null;
        brakingSprites[0][0] = null;
        brakingSprites[0][4] = null;
        sideCarSprites[0][0] = null;
        sideCarSprites[0][4] = null;
        hudImages[0] = null;
        hudImages[1] = null;
    }

    /**
     * Loads one resource group per call, chosen by stage: 0 burst, 1 lights, 2 result images, 3
     * car sprites, 4 markers, 5 sets loaded. Any other stage does nothing. drawLoading calls it
     * once per paint with stage 0, 1, 2 and so on until loaded is set.
     */
    private void loadStageImages(int stage) {
        switch (stage) {
            case 0:
                this.burstSprite = new Sprite("/burst.png", 4, 16, 16);
                break;
            case 1:
                this.lightSprites[0] = new Sprite("/red.png", 3, 6, 6);
                this.lightSprites[1] = new Sprite("/yellow.png", 3, 6, 6);
                this.lightSprites[2] = new Sprite("/green.png", 3, 6, 6);
                break;
            case 2:
                for(int i = 0; i < 3; ++i) {
                    // File names run from /result0.png to /result2.png, matching raceResult 0 to
                    // 2.
                    this.resultImages[i] = GameUtil.loadImage("/result" + i + ".png");
                }
                break;
            case 3:
                for(int i = 0; i < 2; ++i) {
                    // Row and index are joined as text: for i = 1 and index 2 the files are
                    // /car12.png, /zcar12.png and /hcar12.png.
                    carSprites[i][1] = new Sprite("/car" + i + "1.png", 1, 10, 16);
                    carSprites[i][2] = new Sprite("/car" + i + "2.png", 1, 10, 16);
                    carSprites[i][3] = new Sprite("/car" + i + "3.png", 1, 9, 18);
                    brakingSprites[i][1] = new Sprite("/zcar" + i + "1.png", 1, 16, 16);
                    brakingSprites[i][2] = new Sprite("/zcar" + i + "2.png", 1, 16, 16);
                    brakingSprites[i][3] = new Sprite("/zcar" + i + "3.png", 1, 18, 17);
                    sideCarSprites[i][1] = new Sprite("/hcar" + i + "1.png", 1, 16, 10);
                    sideCarSprites[i][2] = new Sprite("/hcar" + i + "2.png", 1, 17, 10);
                    sideCarSprites[i][3] = new Sprite("/hcar" + i + "3.png", 1, 18, 9);
                }

                // Indices 0 and 4 are loaded only for the player row, since carLevel reaches 0 to
                // 4 while the rival uses selectedIndex + 1, which is 1 to 3.
                this.carSprites[0][0] = new Sprite("/car00.png", 1, 10, 16);
                this.carSprites[0][4] = new Sprite("/car04.png", 1, 11, 19);
                this.brakingSprites[0][0] = new Sprite("/zcar00.png", 1, 16, 16);
                this.brakingSprites[0][4] = new Sprite("/zcar04.png", 1, 18, 18);
                this.sideCarSprites[0][0] = new Sprite("/hcar00.png", 1, 16, 10);
                this.sideCarSprites[0][4] = new Sprite("/hcar04.png", 1, 19, 10);
                break;
            case 4:
                hudImages[0] = GameUtil.loadImage("/1p.png");
                hudImages[1] = GameUtil.loadImage("/cpu.png");
                break;
            case 5:
                // Setting loaded makes the next drawLoading call start the race instead of loading
                // further.
                loaded = true;
        }

    }

    /**
     * Replaces the two road images and two side images for the level in selectedIndex. A
     * selectedIndex outside 0 to 2 leaves roadImages null.
     */
    private void loadLevelImages() {
        // References are dropped before the new images load, so this object never holds the old
        // and new images at the same time.
        for(int i = 0; i < this.backImages.length; ++i) {
            this.backImages[i] = null;
        }

        for(int i = 0; i < this.roadImages.length; ++i) {
            this.roadImages[i] = null;
        }

        // Levels 0 and 1 share /road10.png and differ only in the end segment.
        switch (selectedIndex) {
            case 0:
                this.roadImages[0] = GameUtil.loadImage("/road10.png");
                this.roadImages[1] = GameUtil.loadImage("/road11.png");
                break;
            case 1:
                this.roadImages[0] = GameUtil.loadImage("/road10.png");
                this.roadImages[1] = GameUtil.loadImage("/road21.png");
                break;
            case 2:
                this.roadImages[0] = GameUtil.loadImage("/road30.png");
                this.roadImages[1] = GameUtil.loadImage("/road31.png");
        }

        for(int i = 0; i < this.backImages.length; ++i) {
            // selectedIndex + 1 and i are joined as text: level 1, image 0 loads /back20.png.
            this.backImages[i] = GameUtil.loadImage("/back" + (selectedIndex + 1) + i + ".png");
        }

    }

    /**
     * Paint handler for the loading state. Each frame either loads one more stage and draws the
     * hint and progress bar, or, once loaded is set, starts the race and switches to state 4.
     */
    private void drawLoading(Graphics g) {
        if (loaded) {
            // loadStage returns to 0 so that the next load starts again at stage 0.
            loadStage = 0;
            // initRace runs before the state changes, so the first race frame already has
            // positions, stats and level images.
            this.initRace();
            canContinue = true;
            this.setState((byte)4);
            // The three boss images are dropped and System.gc is called before loadBoss is called
            // with the level index, so two sets are never referenced at once. A selectedIndex
            // outside 0 to 2 keeps the old images.
            switch (selectedIndex) {
                case 0:
                    this.bossImages[2] = (this.bossImages[1] = this.bossImages[0] = null);
                    System.gc();
                    this.loadBoss(0);
                    break;
                case 1:
                    this.bossImages[2] = (this.bossImages[1] = this.bossImages[0] = null);
                    System.gc();
                    this.loadBoss(1);
                    break;
                case 2:
                    this.bossImages[2] = (this.bossImages[1] = this.bossImages[0] = null);
                    System.gc();
                    this.loadBoss(2);
            }
        } else {
            // Loads one resource group per frame and draws the progress bar
            this.loadStageImages(loadStage++);
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(1048560);
            g.drawString("白色刹车带处按5键刹车", 64, 64, 17);
            g.setColor(16777215);
            // The bar is min(loadStage, 10) * 10 + 46 px wide: after stage 2 loads, loadStage is 3
            // and the bar is 76 px wide. The second, 2 px tall rect is 2 px wider and starts 1 px
            // further left.
            g.fillRect(15, 118, (loadStage > 10 ? 10 : loadStage) * 10 + 46, 4);
            g.fillRect(14, 118, (loadStage > 10 ? 10 : loadStage) * 10 + 48, 2);
            GameUtil.drawText(g, "读取中", 22, 100, 16777215, 0, 20);
        }

    }

    /**
     * Returns true when key code 18 was consumed this frame and the screen switched to state 9;
     * drawRacePhase then skips the whole race frame, updates included. With no keys pressed it
     * returns false at once.
     */
    private boolean checkPause() {
        if (keysPressed == 0) {
            return false;
        } else {
            boolean paused = false;
            if (consumeKey((byte)18)) {
                this.setState((byte)9);
                paused = true;
            }

            return paused;
        }
    }

    /**
     * Phase 3 is the only phase with entry work: it restarts the start lights at tick 0.
     */
    private void setPhase(byte newPhase) {
        phase = newPhase;
        switch (phase) {
            case 3:
                lightTick = 0;
        }

    }

    /**
     * Lose screen, state 14, entered from the result phase after a crash with saveData[1] below
     * 10. A key press or the timer running out replaces the save and returns to state 3.
     */
    private void drawLose(Graphics g) {
        if (keysPressed != 0 || failTimer == 0) {
            canContinue = false;
            // The save is replaced by a new six-entry array rather than edited, and saveGame is
            // called before the state changes.
            GameUtil.saveData = new byte[]{-1, 14, 0, 0, 0, 0};
            saveGame();
            this.setState((byte)3);
        }

        // Drawing still happens in the frame that leaves the screen, as long as failTimer is above
        // 0.
        if (failTimer > 0) {
            GameUtil.clearScreen(g, 0);
            GameUtil.drawText(g, "你失败了", 64, 64, 16777215, 0, 17);
        }

        // The prompt shows while failTimer is above 10. Starting from 40 and dropping once per two
        // frames, that is about the first 60 frames, and the screen closes itself after about 80.
        if (failTimer > 10) {
            GameUtil.drawText(g, "按任意键继续", 64, 108, 16777215, 16711680, 17);
        }

        if (GameUtil.frameCounter % 2 == 0) {
            --failTimer;
        }

    }

    // Distance the player's car travels while braking to a stop, used to place the brake strip
    private int playerBrakeDistance() {
        // Estimates the stopping distance by replaying the braking in updatePlayer. Each tick the
        // brake force grows by playerBrakeStep and is taken off the speed until it reaches playerAccel;
        // after that the speed falls by playerAccel per tick. The speeds are summed and divided by
        // 100 to give pixels. For carLevel 0 (1500, 60, 16, 2) there are 22 ramp steps, which
        // cover 24904 and leave speed 642. Then 10 coast steps cover 3120, so the result is 28024
        // / 100 = 280. playerBrakeStep and playerAccel must be nonzero.
        int brakeSum = 0;
        int coastSum = 0;
        int speed = this.playerTopSpeed;
        // For carLevel 0: (60 - 16) / 2 = 22 ramp steps. Integer division drops any remainder, so
        // for carLevel 3, (60 - 15) / 2 = 22, the ramp ends at force 59, below playerAccel.
        int brakeSteps = (this.playerAccel - this.playerBrake) / this.playerBrakeStep;

        for(byte step = 1; step <= brakeSteps; step++) {
            speed -= this.playerBrake + this.playerBrakeStep * step;
            brakeSum += speed;
        }

        // Coast steps are the number of whole playerAccel decrements that fit in the remaining
        // speed, with the remainder dropped: for carLevel 0, 642 / 60 = 10.
        int coastSteps = speed / this.playerAccel;

        for(byte step = 1; step <= coastSteps; step++) {
            speed -= this.playerAccel;
            coastSum += speed;
        }

        // Dividing the summed speeds by 100 turns hundredths of a pixel into pixels, the same unit
        // updatePlayer moves by each tick.
        return (brakeSum + coastSum) / 100;
    }

    // Distance the rival's car travels while braking to a stop
    private int rivalBrakeDistance() {
        // Same estimate as playerBrakeDistance, using the rival's row of rivalStats. rivalBrakeStep and
        // rivalAccel must be nonzero.
        int brakeSum = 0;
        int coastSum = 0;
        int speed = this.rivalTopSpeed;
        // For rival row 0 (1600, 56, 10, 2): 23 ramp steps leave speed 818, then 818 / 56 gives 14
        // coast steps; the sums 29440 and 5572 give 35012 / 100 = 350.
        int brakeSteps = (this.rivalAccel - this.rivalBrake) / this.rivalBrakeStep;

        for(byte step = 1; step <= brakeSteps; step++) {
            speed -= this.rivalBrake + this.rivalBrakeStep * step;
            brakeSum += speed;
        }

        int coastSteps = speed / this.rivalAccel;

        for(byte step = 1; step <= coastSteps; step++) {
            speed -= this.rivalAccel;
            coastSum += speed;
        }

        return (brakeSum + coastSum) / 100;
    }

    /**
     * One race tick: each car may start braking, then the player, the rival and the camera move in
     * that order, so the camera follows the player's new position.
     */
    private void updateRace() {
        switch (playerState) {
            case 0:
                // Key code 14 starts braking only from state 0. Once a car is braking or sliding,
                // further presses do nothing, and no path returns it to accelerating.
                if (isKeyHit((byte)14)) {
                    this.playerState = 1;
                }
        }

        switch (rivalState) {
            case 0:
                // The check uses <=, so a rival that moves past its line in one step still starts
                // braking on the next tick.
                if (rivalY <= rivalBrakeY) {
                    this.rivalState = 1;
                }
        }

        this.updatePlayer();
        this.updateRival();
        this.updateCamera();
    }

    /**
     * Keeps the player at screen y 64 while scrollOffset is above 20, then lets the view ease
     * upward by 2 px per tick until scrollOffset is 0 or less, bringing the end segment into view.
     */
    private void updateCamera() {
        if (this.scrollOffset > 20) {
            // Example: from 1280 the view holds still until playerY reaches 1344; at playerY 1300
            // the offset becomes 1236. The offset only ever decreases during a race.
            if (this.playerY - this.scrollOffset <= 64) {
                this.scrollOffset = this.playerY - 64;
            }
        } else if (this.scrollOffset > 0) {
            this.scrollOffset -= 2;
        }

        // Offset 1236 gives segment 10; offset 0 gives segment 1, so drawBackground also draws
        // segment 0, the end image.
        this.roadSegment = (byte)(this.scrollOffset / 128 + 1);
    }

    /**
     * Advances the player's car one tick unless its run has ended. The state decides how speed and
     * slide change; then the car moves up by speed / 100 and left by slide / 100, and the end
     * checks set playerScore.
     */
    private void updatePlayer() {
        if (!this.playerFinished) {
            switch (this.playerState) {
                case 0:
                    // For carLevel 0 (accel 60, top 1500) the speed is 1440 after tick 24, the
                    // check sees 1500 and snaps to it, so from tick 24 on the car covers 15 px per
                    // tick.
                    this.playerSpeed += this.playerAccel;
                    // The speed snaps to playerTopSpeed once the next increase would reach it, so it
                    // never exceeds the top speed.
                    if (this.playerSpeed + this.playerAccel >= this.playerTopSpeed) {
                        this.playerSpeed = this.playerTopSpeed;
                    }
                    break;
                case 1:
                    // The brake force ramps by playerBrakeStep per tick. Once the next step would reach
                    // playerAccel, the force is pinned there and the car switches to state 3. For
                    // decel 16, step 2 and accel 60 the force goes 18, 20, … 56, then 60.
                    this.playerBrake += this.playerBrakeStep;
                    if (this.playerBrake + this.playerBrakeStep >= this.playerAccel) {
                        this.playerBrake = this.playerAccel;
                        this.playerState = 3;
                    }

                    this.playerSpeed -= this.playerBrake;
                    break;
                case 3:
                    // In state 3, playerSlide grows by playerAccel per tick up to playerTopSpeed
                    // and is spent as leftward movement. Meanwhile the speed falls by playerBrake,
                    // which now equals playerAccel, until it ends at 0.
                    this.playerSlide += this.playerAccel;
                    if (this.playerSlide + this.playerAccel >= this.playerTopSpeed) {
                        this.playerSlide = this.playerTopSpeed;
                    }

                    this.playerSpeed -= this.playerBrake;
                    if (this.playerSpeed + this.playerBrake <= 0) {
                        this.playerSpeed = 0;
                    }

                    // The count survives only while the car stays live: a move to y 35 or less, or
                    // being at x below 48 with y above 90, ends the run, so a positive score means
                    // a slide at x 0 or less with y from 36 to 90.
                    if (this.playerX <= 0) {
                        ++playerScore;
                    }
            }

            // At top speed 1500 this is 15 px per tick; any speed below 100 moves the car nothing.
            this.playerY -= this.playerSpeed / 100;
            // Reaching y 35 while still driving or braking is a crash. The burst plays for
            // frameCount * 2 frames, playerCrashed records that the player crashed, and
            // saveData[0] becomes -1. Any arrival at y 35 ends the car's run.
            if (this.playerY <= 35) {
                this.playerY = 35;
                // Only states 0 and 1 crash here. A sliding car, state 3, that reaches y 35 keeps
                // its sprite and gets no burst.
                switch (this.playerState) {
                    case 0:
                    case 1:
                        burstCharges[0] = (byte)(burstSprite.frameCount * 2);
                        this.playerState = 2;
                        playerCrashed = true;
                        GameUtil.saveData[0] = -1;
                        // playerFinished is set just below, so playerScore leaves this call as -2,
                        // not -1.
                        playerScore = -1;
                }

                this.playerFinished = true;
            }

            // With the slide at playerTopSpeed, 1500 for carLevel 0, the car moves 15 px left per
            // tick.
            this.playerX -= this.playerSlide / 100;
            // A car that turns off while still below y 90 is held at x 48 and its run ends at
            // once, since it starts at x 50.
            if (this.playerX < 48 && this.playerY > 90) {
                this.playerX = 48;
                this.playerFinished = true;
            }

            // -2 marks a car whose run has ended. drawRacePhase compares playerScore with
            // rivalScore, so an ended run ranks below a car that is still counting ticks at x 0 or
            // less.
            if (this.playerFinished) {
                playerScore = -2;
            }
        }

    }

    /**
     * Same tick rules as updatePlayer, applied to the rival's fields. A rival crash sets
     * rivalScore and its burst but touches neither playerCrashed nor GameUtil.saveData.
     */
    private void updateRival() {
        if (!this.rivalFinished) {
            switch (this.rivalState) {
                case 0:
                    this.rivalSpeed += this.rivalAccel;
                    if (this.rivalSpeed + this.rivalAccel >= this.rivalTopSpeed) {
                        this.rivalSpeed = this.rivalTopSpeed;
                    }
                    break;
                case 1:
                    this.rivalBrake += this.rivalBrakeStep;
                    if (this.rivalBrake + this.rivalBrakeStep >= this.rivalAccel) {
                        this.rivalBrake = this.rivalAccel;
                        this.rivalState = 3;
                    }

                    this.rivalSpeed -= this.rivalBrake;
                    break;
                case 3:
                    this.rivalSlide += this.rivalAccel;
                    if (this.rivalSlide + this.rivalAccel >= this.rivalTopSpeed) {
                        this.rivalSlide = this.rivalTopSpeed;
                    }

                    this.rivalSpeed -= this.rivalBrake;
                    if (this.rivalSpeed + this.rivalBrake <= 0) {
                        this.rivalSpeed = 0;
                    }

                    if (this.rivalX <= 0) {
                        ++rivalScore;
                    }
            }

            this.rivalY -= this.rivalSpeed / 100;
            if (this.rivalY <= 35) {
                this.rivalY = 35;
                switch (this.rivalState) {
                    case 0:
                    case 1:
                        burstCharges[1] = (byte)(burstSprite.frameCount * 2);
                        this.rivalState = 2;
                        rivalScore = -1;
                }

                this.rivalFinished = true;
            }

            this.rivalX -= this.rivalSlide / 100;
            if (this.rivalX < 48 && this.rivalY > 90) {
                this.rivalX = 48;
                this.rivalFinished = true;
            }

            if (this.rivalFinished) {
                rivalScore = -2;
            }
        }

    }

    /**
     * Background and strip first, then cars and markers on top.
     */
    private void drawScene(Graphics g) {
        this.drawBackground(g);
        this.drawCars(g);
    }

    private void drawBackground(Graphics g) {
        // The fill colour depends only on whether selectedIndex is 2.
        g.setColor(selectedIndex == 2 ? 6710886 : 4741233);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16777215);
        // The strip is painted before the road segments, and those are drawn over it.
        g.fillRect(0, this.brakeStripY - this.scrollOffset, 128, this.brakeStripHeight);
        this.drawRoadSegment(g, this.roadSegment);
        this.drawRoadSegment(g, (byte)(this.roadSegment - 1));
    }

    /**
     * Draws one 128 px segment with its top at world y segment * 128. For offset 1300, segment 11
     * lands at screen y 108 and segment 10 at -20, so the pair covers the screen. Segments below 1
     * draw only roadImages[1].
     */
    private void drawRoadSegment(Graphics g, byte segment) {
        int y = segment * 128 - this.scrollOffset;
        if (segment < 1) {
            g.drawImage(this.roadImages[1], 0, y, 20);
        } else {
            g.drawImage(this.backImages[0], 128, y, 24);
            g.drawImage(this.backImages[1], 0, y, 20);
            g.drawImage(this.roadImages[0], 0, y, 20);
        }
    }

    /**
     * Picks each car's sprite from its state, draws it at its world position less scrollOffset,
     * then draws both markers. A car in state 2 shows the burst until its charge runs out and is
     * not drawn after that.
     */
    private void drawCars(Graphics g) {
        switch (playerState) {
            case 0:
                this.carSprites[0][carLevel].draw(g, playerX, playerY - scrollOffset);
                break;
            case 1:
                this.brakingSprites[0][carLevel].draw(g, playerX, playerY - scrollOffset);
                break;
            case 2:
                if (this.burstCharges[0] > 0) {
                    burstSprite.draw(g, playerX, playerY - scrollOffset);
                    --this.burstCharges[0];
                }
                break;
            case 3:
                this.sideCarSprites[0][carLevel].draw(g, playerX, playerY - scrollOffset);
        }

        switch (rivalState) {
            case 0:
                // selectedIndex + 1 picks the rival's sprite: level 0 uses index 1, level 2 uses
                // index 3.
                carSprites[1][selectedIndex + 1].draw(g, rivalX, rivalY - scrollOffset);
                break;
            case 1:
                brakingSprites[1][selectedIndex + 1].draw(g, rivalX, rivalY - scrollOffset);
                break;
            case 2:
                if (this.burstCharges[1] > 0) {
                    burstSprite.draw(g, rivalX, rivalY - scrollOffset);
                    --this.burstCharges[1];
                }
                break;
            case 3:
                sideCarSprites[1][selectedIndex + 1].draw(g, rivalX, rivalY - scrollOffset);
        }

        g.setClip(0, 0, 128, 128);
        // The player's marker is not clamped: while the camera follows, the player sits at screen
        // y 64 and the marker at 24.
        g.drawImage(this.hudImages[0], playerX - 14, playerY - scrollOffset - 40, 20);
        // Keep the rival's marker on screen
        int hudY = rivalY - scrollOffset - 40;
        // Example: a rival at world y 1100 with scrollOffset 1236 gives hudY -176, so its marker
        // sits at the top edge. A rival below the screen gets its marker pinned with its bottom
        // edge at y 128.
        if (hudY <= 0) {
            hudY = 0;
        } else if (hudY >= 128) {
            hudY = 128 - this.hudImages[1].getHeight();
        }

        g.drawImage(this.hudImages[1], rivalX - 14, hudY, 20);
    }

    /**
     * Paint handler for state 4. Unless paused, each frame plays music if enabled, draws the scene
     * and the lights, then runs the current phase; cars only move in phase 1. clearKeys runs at
     * the end of every unpaused frame.
     */
    private void drawRacePhase(Graphics g) {
        if (!this.checkPause()) {
            if (GameUtil.settings[0] == 0) {
                this.playMusic();
            }

            this.drawScene(g);
            // drawCountdown can switch phase 3 to 1, and the switch below reads phase afterwards,
            // so the first race tick runs in the same frame the lights finish.
            this.drawCountdown(g);
            switch (phase) {
                case 0:
                    if (keysPressed != 0) {
                        this.setPhase((byte)3);
                    }

                    GameUtil.drawText(g, "按任意键开始", 64, 64, 16777215, 16711680, 17);
                    break;
                case 1:
                    this.updateRace();
                    // The race ends on the first tick where neither score is 0, so a car still
                    // counting at x 0 or less keeps the race going only until the other car's run
                    // ends.
                    if (playerScore == 0 || rivalScore == 0) {
                        break;
                    }

                    this.setPhase((byte)2);
                    // levelRaced lets drawStory skip this level's story next time.
                    levelRaced[selectedIndex] = true;
                    // dialogEnd 2 starts the dialogue at its first two lines.
                    dialogEnd = 2;
                    // Both scores are nonzero here: player 3 against rival -2 is a win, -2 against
                    // -2 is a draw, and -2 against any positive count is a loss.
                    if (playerScore < rivalScore) {
                        GameUtil.raceResult = 0;
                    } else if (playerScore == rivalScore && playerScore != 0) {
                        GameUtil.raceResult = 1;
                    } else if (playerScore > rivalScore) {
                        GameUtil.raceResult = 2;
                    }

                    switch (GameUtil.raceResult) {
                        case 0:
                            // A loss by crash (playerCrashed) skips the money penalty. Otherwise
                            // the penalty of 1 or 2 matches the 1000 or 2000 shown on the result
                            // screen, and saveData[1] never drops below 0.
                            if (!playerCrashed) {
                                switch (selectedIndex) {
                                    case 0:
                                        if (GameUtil.saveData[1] >= 1) {
                                            GameUtil.saveData[1]--;
                                        } else {
                                            GameUtil.saveData[1] = 0;
                                        }
                                        break;
                                    case 1:
                                        if (GameUtil.saveData[1] >= 2) {
                                            GameUtil.saveData[1] -= 2;
                                        } else {
                                            GameUtil.saveData[1] = 0;
                                        }
                                        break;
                                    case 2:
                                        if (GameUtil.saveData[1] >= 2) {
                                            GameUtil.saveData[1] -= 2;
                                        } else {
                                            GameUtil.saveData[1] = 0;
                                        }
                                        break;
                                }
                            }
                            break;
                        case 2:
                            // The money threshold is checked before the prize is added. Level 0
                            // with saveData[1] at 8 is marked cleared and ends at 10; with 6 it
                            // ends at 8, and the clear is found later by the key handling in phase
                            // 2.
                            switch (selectedIndex) {
                                case 0:
                                    if (GameUtil.saveData[1] >= 8) {
                                        // Clearing a level moves the next level's slot from 0 to 1
                                        // (saveData[3] is level 1's slot, saveData[4] level 2's);
                                        // level 2 sets saveData[5] to -1 instead.
                                        if (GameUtil.saveData[3] == 0) {
                                            GameUtil.saveData[3] = 1;
                                        }

                                        this.levelCleared[selectedIndex] = true;
                                    }

                                    GameUtil.saveData[1] += 2;
                                    break;
                                case 1:
                                    if (GameUtil.saveData[1] >= 12) {
                                        if (GameUtil.saveData[4] == 0) {
                                            GameUtil.saveData[4] = 1;
                                        }

                                        this.levelCleared[selectedIndex] = true;
                                    }

                                    GameUtil.saveData[1] += 4;
                                    break;
                                case 2:
                                    if (GameUtil.saveData[1] >= 20) {
                                        if (GameUtil.saveData[5] == 0) {
                                            GameUtil.saveData[5] = -1;
                                        }

                                        this.levelCleared[selectedIndex] = true;
                                    }

                                    GameUtil.saveData[1] += 4;
                            }

                            // saveData is a byte array; a win can reach at most 99 + 4 = 103
                            // before this cap brings it back to 99.
                            if (GameUtil.saveData[1] >= 99) {
                                GameUtil.saveData[1] = 99;
                            }
                            break;
                    }
                    break;
                case 2:
                    // Result phase: a key press either pages the dialogue or leaves the race
                    // screen, and everything after the key handling draws this frame's result.
                    --this.resultTimer;
                    if (keysPressed != 0) {
                        // This check reads the dialogLines built by the previous frame's drawing,
                        // since this frame's drawing comes later. A draw (raceResult 1) and a
                        // level already at slot 4 have no dialogue to page.
                        if (GameUtil.raceResult != 1 && GameUtil.saveData[selectedIndex + 2] != 4 && this.dialogEnd < this.dialogLines.length) {
                            this.dialogEnd += 2;
                        } else {
                            dialogEnd = 2;
                            switch (GameUtil.raceResult) {
                                case 0:
                                    if (playerCrashed) {
                                        // A crash with saveData[1] below 10 ends the game through
                                        // the lose screen; otherwise the game is saved and the
                                        // level select opens with selectedIndex 3.
                                        if (GameUtil.saveData[1] < 10) {
                                            failTimer = 40;
                                            this.setState((byte)14);
                                        } else {
                                            this.saveGame();
                                            selectedIndex = 3;
                                            this.setState((byte)5);
                                        }
                                    } else {
                                        this.saveGame();
                                        this.setState((byte)5);
                                    }
                                    break;
                                case 1:
                                    if (playerCrashed) {
                                        if (GameUtil.saveData[1] < 10) {
                                            failTimer = 40;
                                            this.setState((byte)14);
                                        } else {
                                            // A crashed draw with enough money sets the level's
                                            // slot to 4, so later result screens show the result
                                            // image instead of dialogue.
                                            GameUtil.saveData[selectedIndex + 2] = 4;
                                            this.saveGame();
                                            selectedIndex = 3;
                                            this.setState((byte)5);
                                        }
                                    } else {
                                        this.saveGame();
                                        this.setState((byte)5);
                                    }
                                    break;
                                case 2:
                                    // The thresholds are checked again here, after phase 1 added
                                    // the prize: level 0 that had 6 before the race now has 8 and
                                    // is cleared at this point, with its own slot set to 4.
                                    switch (selectedIndex) {
                                        case 0:
                                            if (GameUtil.saveData[1] >= 8) {
                                                if (GameUtil.saveData[3] == 0) {
                                                    GameUtil.saveData[3] = 1;
                                                }

                                                GameUtil.saveData[selectedIndex + 2] = 4;
                                                this.levelCleared[selectedIndex] = true;
                                            }
                                            break;
                                        case 1:
                                            if (GameUtil.saveData[1] >= 12) {
                                                if (GameUtil.saveData[4] == 0) {
                                                    GameUtil.saveData[4] = 1;
                                                }

                                                GameUtil.saveData[selectedIndex + 2] = 4;
                                                this.levelCleared[selectedIndex] = true;
                                            }
                                            break;
                                        case 2:
                                            if (GameUtil.saveData[1] >= 20) {
                                                if (GameUtil.saveData[5] == 0) {
                                                    GameUtil.saveData[5] = -1;
                                                }

                                                GameUtil.saveData[selectedIndex + 2] = 4;
                                                this.levelCleared[selectedIndex] = true;
                                            }
                                            break;
                                    }

                                    // Every win is saved and returns to the level select, whether
                                    // or not the level was cleared.
                                    this.saveGame();
                                    this.setState((byte)5);
                            }
                        }
                    }

                    // Drawing for the result phase follows. It runs even in the frame that changed
                    // state above.
                    g.setClip(0, 0, 128, 128);
                    if (GameUtil.raceResult == 0) {
                        if (GameUtil.saveData[selectedIndex + 2] != 4) {
                            // Slot values 1 to 3 pick which of the three boss images is drawn
                            // above the dialogue box.
                            switch (GameUtil.saveData[selectedIndex + 2]) {
                                case 1:
                                    g.drawImage(this.bossImages[0], 12, 0, 20);
                                    break;
                                case 2:
                                    g.drawImage(this.bossImages[1], 12, 0, 20);
                                    break;
                                case 3:
                                    g.drawImage(this.bossImages[2], 12, 0, 20);
                            }

                            g.setColor(16777215);
                            // The box is 27 px tall and rows are 12 px apart, so two lines show at
                            // a time. That is why dialogEnd steps by 2, and the first line
                            // shown is dialogLines[dialogEnd - 2].
                            g.fillRect(8, 92, 112, 27);
                            g.setColor(0);
                            g.setClip(8, 92, 112, 27);
                            // The loss dialogue is split again every frame from the level's text
                            // 2, with 9 as splitText's second argument.
                            this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 2), 9);

                            for(int i = 0; i < this.dialogLines.length; ++i) {
                                g.drawString(this.dialogLines[i + this.dialogEnd - 2], 10, 94 + 12 * i, 20);
                            }
                        }

                        // Slot 4 replaces the dialogue with the result image, drawn with its top
                        // centre at (64, 64), and a money line centred horizontally at y 114.
                        if (GameUtil.saveData[selectedIndex + 2] == 4) {
                            g.drawImage(this.resultImages[GameUtil.raceResult], 64, 64, 17);
                            switch (selectedIndex) {
                                case 0:
                                    g.drawString("损失金钱1000", 64 - g.getFont().stringWidth("损失金钱1000") / 2, 114, 20);
                                    break;
                                case 1:
                                    g.drawString("损失金钱2000", 64 - g.getFont().stringWidth("损失金钱2000") / 2, 114, 20);
                                    break;
                                case 2:
                                    g.drawString("损失金钱2000", 64 - g.getFont().stringWidth("损失金钱2000") / 2, 114, 20);
                            }
                        }
                    } else if (GameUtil.raceResult == 2) {
                        if (GameUtil.saveData[selectedIndex + 2] != 4) {
                            // The money after the prize picks text 3, 4 or 5 by band, and the slot
                            // is raised to 1, 2 or 3 but never lowered. The bands are below 5, 5
                            // to 7 and 8 up for level 0; below 10, 10 to 11 and 12 up for level 1;
                            // below 15, 15 to 19 and 20 up for level 2.
                            switch (selectedIndex) {
                                case 0:
                                    if (GameUtil.saveData[1] < 5) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 3), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 0) {
                                            GameUtil.saveData[selectedIndex + 2] = 1;
                                        }
                                    } else if (GameUtil.saveData[1] >= 5 && GameUtil.saveData[1] < 8) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 4), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 1) {
                                            GameUtil.saveData[selectedIndex + 2] = 2;
                                        }
                                    } else if (GameUtil.saveData[1] >= 8) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 5), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 2) {
                                            GameUtil.saveData[selectedIndex + 2] = 3;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (GameUtil.saveData[1] < 10) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 3), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 0) {
                                            GameUtil.saveData[selectedIndex + 2] = 1;
                                        }
                                    } else if (GameUtil.saveData[1] >= 10 && GameUtil.saveData[1] < 12) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 4), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 1) {
                                            GameUtil.saveData[selectedIndex + 2] = 2;
                                        }
                                    } else if (GameUtil.saveData[1] >= 12) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 5), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 2) {
                                            GameUtil.saveData[selectedIndex + 2] = 3;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (GameUtil.saveData[1] < 15) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 3), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 0) {
                                            GameUtil.saveData[selectedIndex + 2] = 1;
                                        }
                                    } else if (GameUtil.saveData[1] >= 15 && GameUtil.saveData[1] < 20) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 4), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 1) {
                                            GameUtil.saveData[selectedIndex + 2] = 2;
                                        }
                                    } else if (GameUtil.saveData[1] >= 20) {
                                        this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, 5), 9);
                                        if (GameUtil.saveData[selectedIndex + 2] <= 2) {
                                            GameUtil.saveData[selectedIndex + 2] = 3;
                                        }
                                    }
                                    break;
                            }

                            // The slot raised just above chooses this frame's boss image.
                            switch (GameUtil.saveData[selectedIndex + 2]) {
                                case 1:
                                    g.drawImage(this.bossImages[0], 12, 0, 20);
                                    break;
                                case 2:
                                    g.drawImage(this.bossImages[1], 12, 0, 20);
                                    break;
                                case 3:
                                    g.drawImage(this.bossImages[2], 12, 0, 20);
                            }

                            g.setColor(16777215);
                            g.fillRect(8, 92, 112, 27);
                            g.setColor(0);
                            g.setClip(8, 92, 112, 27);

                            for(int i = 0; i < this.dialogLines.length; ++i) {
                                g.drawString(this.dialogLines[i + this.dialogEnd - 2], 10, 94 + 12 * i, 20);
                            }
                        }

                        if (GameUtil.saveData[selectedIndex + 2] == 4) {
                            g.drawImage(this.resultImages[GameUtil.raceResult], 64, 64, 17);
                            switch (selectedIndex) {
                                case 0:
                                    g.drawString("赢取金钱2000", 64 - g.getFont().stringWidth("赢取金钱2000") / 2, 114, 20);
                                    break;
                                case 1:
                                    g.drawString("赢取金钱4000", 64 - g.getFont().stringWidth("赢取金钱4000") / 2, 114, 20);
                                    break;
                                case 2:
                                    g.drawString("赢取金钱4000", 64 - g.getFont().stringWidth("赢取金钱4000") / 2, 114, 20);
                            }
                        }
                    } else if (GameUtil.raceResult == 1) {
                        // A draw shows only the result image, with no dialogue or money line.
                        g.drawImage(this.resultImages[GameUtil.raceResult], 64, 64, 17);
                    }
            }

            this.clearKeys();
        }
    }

    // Start lights: red, yellow, green, nine ticks each
    private void drawCountdown(Graphics g) {
        // Only phase 3 draws lights; in every other phase only the clip is set.
        g.setClip(0, 0, 128, 128);
        switch (phase) {
            case 3:
                // Example: lightTick 13 falls in the second light (13 / 9 = 1) and draws yellow
                // frame (13 - 9) / 3 = 1, with red and green at frame 0.
                switch (lightTick / 9) {
                    case 0:
                        lightSprites[0].drawFrame(lightTick / 3, g, 52, 44);
                        lightSprites[1].drawFrame(0, g, 64, 44);
                        lightSprites[2].drawFrame(0, g, 76, 44);
                        break;
                    case 1:
                        lightSprites[0].drawFrame(0, g, 52, 44);
                        lightSprites[1].drawFrame((lightTick - 9) / 3, g, 64, 44);
                        lightSprites[2].drawFrame(0, g, 76, 44);
                        break;
                    case 2:
                        lightSprites[0].drawFrame(0, g, 52, 44);
                        lightSprites[1].drawFrame(0, g, 64, 44);
                        lightSprites[2].drawFrame((lightTick - 18) / 3, g, 76, 44);
                }

                // After tick 26 the phase becomes 1 and the race starts. The cars stood still
                // during the lights, because updateRace runs only in phase 1.
                if (++lightTick >= 27) {
                    this.setPhase((byte)1);
                }
        }

    }

    /**
     * Paint handler for state 13. It pages the level's story two lines per key press. Once the
     * story is done, it releases map and race images and sends the game to the loading state,
     * which then starts the race. Each frame redraws the level-select backdrop with the boss image
     * and a dialogue box.
     */
    private void drawStory(Graphics g) {
        if (keysPressed != 0) {
            // While the level is not cleared and lines remain, a key press pages on; otherwise the
            // key decides what follows.
            if (!this.levelCleared[selectedIndex] && dialogEnd < dialogLines.length) {
                this.dialogEnd += 2;
            } else {
                if (this.levelCleared[selectedIndex]) {
                    this.dialogLines = null;
                    this.dialogDone = true;
                } else if (selectedIndex != 0 && (selectedIndex < 1 || !this.levelCleared[selectedIndex - 1])) {
                    if (!this.levelCleared[selectedIndex]) {
                        this.dialogLines = GameUtil.splitText(GameUtil.getText(3, 0), 9);
                    }
                } else if (levelRaced[selectedIndex]) {
                    this.dialogDone = true;
                    this.dialogLines = null;
                } else if (GameUtil.storyTable[selectedIndex][++this.storyIndex] == 9) {
                    this.dialogLines = null;
                    this.dialogDone = true;
                } else {
                    this.dialogLines = GameUtil.splitText(GameUtil.getText(selectedIndex, storyIndex), 9);
                }

                // Race resources are dropped, and setting loaded to false sends state 1 back
                // through the staged loader.
                if (this.dialogDone) {
                    this.releaseMapImages();
                    this.releaseRaceImages();
                    loaded = false;
                    this.setState((byte)1);
                }
            }
        }

        // The map screen is redrawn under the dialogue every frame.
        g.drawImage(selectBack, 0, 0, 20);
        // The image sits 28 px left of and 30 px above button 3.
        g.drawImage(shopImage, buttonPos[3][0] - 4 - 24, buttonPos[3][1] + 10 - 40, 20);

        // Frame i of mapSprite is drawn 10 px below button i, once for each of the sprite's
        // frames.
        for(int i = 0; i < mapSprite.frameCount; ++i) {
            mapSprite.drawFrame(i, g, buttonPos[i][0], buttonPos[i][1] + 10);
        }

        // The cursor marks the button of the level the story belongs to.
        cursorSprite.draw(g, buttonPos[selectedIndex][0], buttonPos[selectedIndex][1]);
        g.setClip(0, 0, 128, 128);
        switch (GameUtil.saveData[selectedIndex + 2]) {
            case 1:
                g.drawImage(bossImages[0], 12, 0, 20);
                break;
            case 2:
                g.drawImage(bossImages[1], 12, 0, 20);
                break;
            case 3:
                g.drawImage(bossImages[2], 12, 0, 20);
        }

        g.setColor(16777215);
        // This box is 1 px lower and 1 px shorter than the result-phase box, and its rows still
        // start at y 94.
        g.fillRect(8, 93, 112, 26);
        g.setColor(0);
        g.setClip(8, 93, 112, 26);

        // Rows are 12 px apart, starting at dialogLines[dialogEnd - 2], and the 26 px clip leaves
        // room for two of them.
        for(int i = 0; i < dialogLines.length; ++i) {
            g.drawString(dialogLines[i + dialogEnd - 2], 10, 94 + 12 * i, 20);
        }
    }
}
