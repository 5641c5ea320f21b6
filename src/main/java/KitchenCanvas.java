/*
 * Runs a tile-matching cooking game on a MIDP canvas. One thread loops in run(). Each frame, a
 * method chosen by scene number (10 menu, 11 play, 12 options, 13 results, 14 high scores, 16
 * help) draws into the back buffer and advances that scene. Scene 9 shows logos from paint, and
 * scene 17 is the pause panel. Key events set bits that drawBackground or updatePauseMenu latch
 * once per frame for wasPressed and isHeld. In play, findMatches, markTiles and dropTiles clear
 * and refill the board, and cleared tiles fill ingredient stacks that customers' recipes consume.
 * Settings, max level and five high scores persist in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and game loop in one object: the constructor sizes the back buffer, loads settings and
 * the splash images, then starts a thread on run(). Gameplay coordinates use a 240-unit design
 * space, which drawSprite and fillArea scale by 3/4 into the 180-pixel view, so a design x of 240
 * maps to 180 pixels. Sprites drawn in clipMode skip that scaling.
 */
public final class KitchenCanvas extends Canvas implements Runnable {
    /**
     * Minimum frame length in milliseconds. run() sleeps out whatever is left of it, so the loop
     * runs at most about 20 frames per second.
     */
    public static int frameDelay = 50;
    /**
     * Seeded from the clock, so board layouts, customer orders and spawn timing differ from run to
     * run.
     */
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Size of the play view in screen pixels, equal to the 240-unit design space times 3/4.
     * drawSprite clips sprites to this area, and init centres it horizontally through offsetX.
     */
    public static int viewWidth = 180;
    public static int viewHeight = 180;
    /**
     * Set by the constructor: the canvas width, and the canvas height plus 22. The back buffer is
     * created at this size, and the vertical clip limits are derived from it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Raises the top clip edge used by drawSprite. When screenHeight is 240 and the view is 180,
     * the top limit is (240-180)/2-24 = 6.
     */
    public static int hudHeight = 24;
    /**
     * Off-screen frame: run() composes each frame into it through backGraphics, and paint copies
     * it to the display.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * True while the main menu was opened from the pause panel. The menu then draws other labels
     * for its first and last entries, and choosing the first entry returns to play at
     * savedSceneStep without resetting the board.
     */
    private boolean gameSuspended = false;
    /**
     * sceneStep of the game at the moment it was suspended, restored when the game is resumed from
     * the menu.
     */
    private int savedSceneStep = 0;
    /**
     * Set when the last menu entry is chosen. drawOverlay then draws the confirm prompt and reads
     * the soft keys, while drawMainMenu stops drawing its entries.
     */
    private boolean exitPrompt = false;
    /**
     * Square drawn over each progress block on the loading screen. It stays null if the resource
     * cannot be read, and then only the coloured squares show.
     */
    public Image loadingImage = null;
    /**
     * Drawn nine at a time by drawHelp, starting at helpScroll. With 36 entries the scroll stops
     * at 27. Blank entries space out the sections.
     */
    public String[] helpLines = {"【操作说明】", "方向键/2，4，6，8键", "控制光标移动。五向操",
        "纵杆/5键确定选项。", "左软键为返回", "右软键为确定", "", "【游戏规则】", "玩家作为饭馆的料理师，", "为了满足不同客人的需",
        "求，需要调理不同的食", "材。而且，如果让客人", "等待太久的话，客人可", "是会发火的哦。如果客", "人发怒离开，游戏结束。",
        "根据饭馆的客人数量，", "饭馆规模，玩家将获得", "不同的称号，为了获得", "食神的称号，大家努力", "啊！", "", "【关于发行】",
        "示例无线代理发行", "发行网站：", "  mbox.publisher.example", "  Tel:000-0000000", "EMAIL:", "  support@publisher.example", "",
        "【关于开发】", "开发商：", "  示例工作室", "  ExampleStudio", "  欢迎访问", "  www.studio.example", ""};
    /**
     * Board size in cells. Each cell is 24 by 20 design units, with the board's top-left at (14,
     * 8), so column c starts at c*24+14 and row r at r*20+8.
     */
    public static int gridCols = 8;
    public static int gridRows = 7;
    /**
     * Each key has its own bit, so any set of keys fits in one long mask. keyAny is added on every
     * press and removed on every release, whatever the key.
     */
    public static int keyUp = 1;
    public static int keyDown = 2;
    public static int keyLeft = 4;
    public static int keyRight = 8;
    public static int keyFire = 16;
    public static int keyOne = 32;
    public static int keyThree = 128;
    public static int keySeven = 2048;
    public static int keyNine = 8192;
    public static int keyPound = 32768;
    public static int keyStar = 65536;
    public static int keyLeftSoft = 131072;
    public static int keyRightSoft = 262144;
    public static int keyMenu = 524288;
    public static int keyAny = 1048576;
    /**
     * Play phases: phaseStart runs the opening banners and board slide, phaseMain is normal play,
     * and phaseEnd follows an angry customer and waits for a key before the results.
     */
    public static int phaseStart = 0;
    public static int phaseMain = 2;
    public static int phaseEnd = 3;
    /**
     * Twice the screen size in design units. fillArea's 3/4 scaling turns it into 1.5 times the
     * screen size.
     */
    public int clipWidth;
    public int clipHeight;
    /**
     * Screen position of the view's top-left corner, added to every drawn coordinate. On a
     * 240-pixel-wide screen offsetX is (240-180)/2 = 30, and offsetY stays 0.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Images indexed by their position in the packed resource. loadImages puts only the current
     * scene's group (18-20 splash, 12-17 menu screens, 0-11 play) into a fresh 21-slot array, and
     * drawSprite skips any null slot.
     */
    public Image[] sprites = null;
    /**
     * scene picks the per-frame method in run(). sceneStep is that method's own stage: 0 means
     * initialise on the next frame, and setScene always resets it to 0.
     */
    public int scene;
    public int menuIndex;
    public int cooldown;
    public int sceneStep;
    public int phase;
    /**
     * keyState holds keys currently down and is updated by press and release events. keyBuffer
     * collects presses since the last latch, so a key pressed and released within one frame is
     * still seen. Each latch moves the old keysHeld to keysPrev, sets keysHeld to
     * keyState|keyBuffer, and sets keysPressed to buffered keys that were not held at the previous
     * latch.
     */
    public long keyState;
    public long keysHeld;
    public long keysPressed;
    public long keyBuffer;
    public long keysPrev;
    /**
     * Frames since the last key accepted by wasPressed (which resets it to 0) or isHeld (which
     * sets it to 2). drawOverlay and updatePauseMenu add one per frame and wrap it at 10000.
     */
    public short tick;
    public int drawColor;
    public boolean redrawNeeded;
    /**
     * 0 mutes music, and any other value lets playMusic start tracks. The default record stores 3,
     * and the options screen toggles between 0 and 1. vibrateOn 0 makes vibrate() do nothing.
     */
    public int soundOn;
    public int vibrateOn;
    /**
     * Kept in descending order. drawResults inserts new scores, and saveSettings writes all five.
     */
    public int[] highScores = new int[5];
    public int totalBonus;
    /**
     * Highest level reached in any finished game. The menu lets the start level range from 0 up to
     * it.
     */
    public int totalGames;
    public int maxLevel;
    /**
     * comboCount counts consecutive findMatches scans that found a match and drops to 0 on the
     * first scan without one. chainCount counts consecutive customers served at the best result
     * tier. bestCombo and bestChain keep the highest values reached in a game.
     */
    public int comboCount;
    public int chainCount;
    public int bestCombo;
    public int bestChain;
    /**
     * Frames left before a found match is removed. findMatches sets it to 4 in normal play and 3
     * in the bonus stage, and each frame lowers it. At 1 the flagged tiles are removed and gravity
     * runs. A new scan only starts while it is 0.
     */
    public int clearDelay;
    /**
     * matchRun is the size of the group floodMatch is growing. matchTotal sums the qualifying
     * groups of the current scan and feeds the gauge.
     */
    public int matchRun;
    public int matchTotal;
    /**
     * Start level chosen on the menu, from 0 to maxLevel. With 0, play starts at level 1; with any
     * other value, play starts at that level.
     */
    public int startLevelPick;
    /**
     * Smallest group that counts as a match: 3 in normal play and 2 during the bonus drop stage.
     */
    public int minMatchSize;
    public int score;
    /**
     * Level is 0 during the opening countdown, then 1 to 10. Many timings divide patience by
     * 85-level*7, which gives 78 frames per anger step at level 1 and 15 at level 10.
     */
    public int level;
    /**
     * Indexed [column][row]. Every Tile is created once in init and reused, with type -1 marking
     * an empty cell.
     */
    public Tile[][] grid = new Tile[gridCols][gridRows];
    /**
     * Pieces dropping during the bonus stage. type -1 marks a free slot, and row holds a
     * design-unit y rather than a cell index.
     */
    public Tile[] falling = new Tile[15];
    /**
     * Sparks flying from a match to the ingredient stacks, at most ten at once. Positions and
     * steps are in hundredths of a design unit.
     */
    public Effect[] effects = new Effect[10];
    /**
     * Blocks on their way into the seven stack columns. -1 is free, kind+10 shows an arrival
     * sprite at the top, and kind 0 to 6 falls toward that column's stack.
     */
    public int[] lineSlots = new int[15];
    /**
     * Frame counter for the lineSlots entry with the same index.
     */
    public int[] slotFrames = new int[10];
    /**
     * Points earned for each seat's last dish, drawn while that customer walks away.
     */
    public int[] payouts = new int[3];
    /**
     * Frame counter and flag for the level banner, which rises 10 units per frame and hides after
     * 16 frames.
     */
    public int levelBannerTimer;
    public boolean showLevelBanner;
    /**
     * 1 while the player holds the tile under the cursor. Arrows then swap it with a neighbour
     * instead of just moving the cursor, and findMatches leaves it out of every group.
     */
    public int cursorHeld;
    /**
     * cursorCol and cursorRow give the cursor cell, and during a move targetCol and targetRow give
     * the destination. moveStep is 0 when idle; a move sets it to 2, and it advances each frame
     * until 4, when the cursor lands on the target. moveDirection is 0 up, 1 down, 2 left, 3
     * right.
     */
    public int cursorCol;
    public int cursorRow;
    public int moveStep;
    public int moveDirection;
    public int targetCol;
    public int targetRow;
    /**
     * Decorative pieces scrolling left across the title screen. The type picks the sprite, X and
     * speed move it, the frame drives a small bob, and itemActive marks a slot in use.
     */
    public int[] itemType = new int[10];
    public int[] itemX = new int[10];
    public int[] itemSpeed = new int[10];
    public int[] itemFrame = new int[10];
    /**
     * Frames of the title screen's opening slide. It is set to 50 when the slide finishes, and
     * decorations and start keys are only handled once it passes 40.
     */
    public int introTimer;
    /**
     * Bonus stage spawning: a piece appears every dropInterval frames in basketCol, takes its type
     * from nextPieceType, and falls fallSpeed design units per frame.
     */
    public int dropCountdown;
    public int dropInterval;
    public int basketCol;
    public int nextPieceType;
    public int fallSpeed;
    /**
     * Position of the score just inserted by drawResults, which blinks on the high-score screen.
     * It is -1 when the score did not place.
     */
    public int highlightIndex;
    /**
     * Progress of the strip wipe between results and high scores: 0 idle, 1 running, 2 finished.
     */
    public int animStage;
    /**
     * Per-strip counters for that wipe. There is one per 50-unit horizontal strip, and each grows
     * 4 per frame from a staggered negative start.
     */
    public int[] scrollOffsets = new int[7];
    /**
     * Three seats, one entry per customer. customerState runs: 0 walk in, 1-2 step down, 3 walk to
     * the counter, 4 step down and place the order, 5 wait, 6 ingredients flying, 7 dish landing,
     * 8 result shown, 10-11 step back and return, 12-13 rise, 14 walk out until off screen, when
     * customerActive turns false.
     */
    public int[] customerType = new int[3];
    public int[] customerX = new int[3];
    public int[] customerY = new int[3];
    public int[] customerSlot = new int[3];
    public int[] customerState = new int[3];
    /**
     * customerMood is 0, 1 or 2, set from the anger band, and picks the face and the shaking.
     * patience counts frames spent waiting. patience/(85-level*7) is the anger level, capped at 9,
     * and 9 ends the game.
     */
    public int[] customerMood = new int[3];
    public int[] patience = new int[3];
    /**
     * Result icon for the last served dish: 0 if anger was below 1, 1 below 4, 2 below 7,
     * otherwise 3. Only tier 0 keeps chainCount growing.
     */
    public int[] resultTier = new int[3];
    public boolean[] customerActive = new boolean[3];
    /**
     * Frames since the customer's state counter was last reset. It drives walk animation and the
     * dish sequence.
     */
    public int[] stateFrame = new int[3];
    /**
     * Spawn checks made with exactly one customer present since the last spawn. Above
     * (11-level)*10 a spawn is forced.
     */
    public int missCount;
    /**
     * Height of the dish being set down in front of each seat.
     */
    public int[] plateY = new int[3];
    /**
     * Dishes served this game. It is compared against levelThresholds to level up and is the
     * divisor of the results rating.
     */
    public int dishesServed;
    /**
     * Ingredients flying from the stacks to the dishes, indexed customer*3+k. -1 means none;
     * otherwise the value is the ingredient type.
     */
    public int[] pickedTiles = new int[9];
    /**
     * Ingredients that have reached each seat's dish. The third one starts state 7.
     */
    public int[] deliveredCount = new int[3];
    /**
     * Three trail points per flying ingredient, indexed customer*9+k*3+point.
     */
    public int[] flyX = new int[27];
    public int[] flyY = new int[27];
    /**
     * Transition flag shared by the menu screens. 3 makes the main menu slide in from the right. 0
     * marks a menu slide-out, or the high-score screen entered from the menu. 1 marks the
     * high-score screen entered from results with the strip wipe.
     */
    public int subMode;
    /**
     * Stacked ingredient blocks drawn this frame. Above 30 a customer spawn is forced.
     */
    public int liveCount;
    /**
     * Result rank 0 to 4 set by drawResults, also stored in the saved score's last digit as
     * rank+1.
     */
    public int rank;
    /**
     * Counts frames while tiles fall. Its parity decides whether a falling tile is drawn half a
     * cell or a full cell lower.
     */
    public int tickCounter;
    /**
     * Set after a removal made during a combo. It blocks findMatches until every falling tile has
     * landed, and is then cleared.
     */
    public boolean isChaining;
    public boolean[] itemActive = new boolean[10];
    /**
     * menuFrame counts title-screen frames, and menuTimer times slide animations or marks the last
     * decoration spawn. slideTimer and slideX drive the title screen's slides, and slideX is
     * reused as an x offset by the other menu screens.
     */
    public int menuFrame;
    public int menuTimer;
    public int slideTimer;
    public int slideX;
    /**
     * Highlighted main-menu entry, 0 to 4.
     */
    public int menuChoice;
    public boolean frozen;
    /**
     * Seat whose anger ended the game. That customer stays seated while the others leave.
     */
    public int angryCustomer;
    /**
     * Frames in the current phase or screen. It restarts at each phase change and times most
     * animations.
     */
    public int frameCount;
    /**
     * gaugeTarget collects match points up to 384. gaugeShown is drawn as a bar up to 96 units
     * tall and climbs 3 per frame toward gaugeTarget/4. Reaching exactly 96 starts the bonus
     * stage.
     */
    public int gaugeShown;
    public int gaugeTarget;
    /**
     * Board mode: 0 normal swapping, 1 the board falls away under a banner, 2 bonus drop with the
     * basket, 4 one-frame refill, 5 short pause before returning to 0.
     */
    public int stage;
    public int stageTimer;
    /**
     * Set to 1 once a waiting customer's recipe can be met when ingredients still in flight are
     * counted. From then on, the serve loop takes back the per-frame patience increase.
     */
    public int[] waitTicks = new int[3];
    /**
     * For each ingredient type, how many the seated customers' orders still need. Columns short of
     * it flash.
     */
    public int[] requiredCount = new int[7];
    /**
     * Blocks stacked in each ingredient column, 0 to 7.
     */
    public int[] stackHeight = new int[7];
    /**
     * Frames left of the drop animation after blocks are taken from a column.
     */
    public int[] stackAnim = new int[7];
    /**
     * Blocks of each type launched by a match but not yet landed on the stack.
     */
    public int[] pendingStack = new int[7];
    /**
     * Becomes 1 once the first black full fill has been done. init and the game's reset set it
     * back to 0.
     */
    public int backdropDrawn;
    private Thread gameThread = null;
    /**
     * Set while the canvas is hidden. run() spins on Thread.yield() and key events are ignored.
     */
    private boolean paused = false;
    /**
     * True while loadImages runs. Keys are ignored, and paint shows the progress bar.
     */
    private boolean loadingFlag = false;
    /**
     * Cleared by exitGame to end run()'s loop.
     */
    public boolean running = true;
    /**
     * Frames spent in the splash scene. paint picks the logo from it, and at 100 run() switches to
     * the menu.
     */
    private int introCounter = 0;
    /**
     * Number of images in the current load and number already finished, used to draw the progress
     * bar.
     */
    private int loadTotal = 0;
    private int loadDone = 0;
    /**
     * Set when loading finishes, so the next paint still shows the full bar once; paint then
     * clears it.
     */
    private boolean loadedFlag = false;
    /**
     * Slide position of the pause panel, 0 to 7. fadingOut makes it count back, and below 0 play
     * resumes.
     */
    private int fadeFrame = 0;
    private boolean fadingOut = false;
    /**
     * When true, drawSprite takes coordinates as given, without 3/4 scaling, and only clips to the
     * target rectangle.
     */
    private boolean clipMode = false;
    /**
     * Records that the pause came from the left soft key. That pause offers the main menu on the
     * right soft key.
     */
    private boolean pausedByLeftSoft = false;
    /**
     * First help line shown, 0 to helpLines.length-9.
     */
    private int helpScroll = 0;

    /**
     * Full-screen mode is set first, so getWidth and getHeight report the full-screen size.
     * setScene(9) loads the splash images before the thread starts, because paint draws them
     * without a null check.
     */
    public KitchenCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight() + 22;
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        init();
        setScene(9);
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Interruptions are swallowed, so the frame simply ends early.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
    }

    /**
     * Each pass waits while paused, advances one frame for the current scene, pushes it to the
     * screen with repaint and serviceRepaints, then sleeps out the rest of frameDelay.
     */
    public final void run() {
        running = true;
        while (running) {
            // Busy-yields while the canvas is hidden; hideNotify and showNotify flip paused.
            do {
                Thread.yield();
            } while (paused);
            long frameStart = System.currentTimeMillis();
            // The splash scene only counts frames; paint draws its logos directly.
            if (scene == 9) {
                if (++introCounter == 100) {
                    setScene(10);
                }
            } else if (scene == 17) {
                // The pause scene leaves the back buffer untouched, so the frozen game frame stays
                // under the panel that paint draws.
                updatePauseMenu();
            } else if (running) {
                if (scene == 11) {
                    // Play passes a random track from 1 to 5 each frame, and other scenes pass
                    // track 0. playMusic does nothing while sound is off.
                    playMusic(randomInt(5) + 1);
                } else {
                    playMusic(0);
                }
                // A fresh Graphics starts each frame with a full-image clip, because the draw
                // methods leave narrow clips set.
                backGraphics = backBuffer.getGraphics();
                // Must come first: it clears the frame and latches this frame's keys for the scene
                // method.
                drawBackground(backGraphics);
                if (scene == 10) {
                    drawMainMenu(backGraphics);
                } else if (scene == 14) {
                    drawHighScores(backGraphics);
                } else if (scene == 13) {
                    drawResults(backGraphics);
                } else if (scene == 16) {
                    drawHelp(backGraphics);
                } else if (scene == 12) {
                    drawOptions(backGraphics);
                } else if (scene == 11) {
                    drawGame(backGraphics);
                }
                // Drawn last, so the HUD and prompts sit on top. It also advances tick, which
                // wasPressed needs to reach 2.
                drawOverlay(backGraphics);
            }
            repaint();
            serviceRepaints();
            long now;
            // Example: a frame that took 30 ms sleeps 20 ms, while frames longer than 50 ms go
            // straight on.
            if (running && (now = System.currentTimeMillis()) - frameStart < frameDelay) {
                sleep(frameDelay - (now - frameStart));
            }
        }
        // Reached after exitGame clears running; it calls nutty_kitchenMIDlet.quit().
        nutty_kitchenMIDlet.quit();
    }

    /**
     * Sets up view geometry, input, settings and the reusable Tile and Effect objects. The
     * constructor calls it once, before any scene runs.
     */
    private void init() {
        clipWidth = screenWidth * 2;
        clipHeight = screenHeight * 2;
        offsetX = (screenWidth - viewWidth) / 2;
        offsetY = 0;
        clearKeys();
        tick = 0;
        backdropDrawn = 0;
        loadSettings();
        redrawNeeded = false;
        if (loadingImage == null) {
            try {
                loadingImage = Image.createImage("/loading.png");
            } catch (Exception ex) {
            }
        }
        // Every board cell, bonus piece and effect gets its object here. Later code only rewrites
        // their fields and never replaces them.
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = new Tile();
            }
        }
        for (int i = 0; i < falling.length; i++) {
            falling[i] = new Tile();
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effect();
        }
    }

    /**
     * Reads ten ints in a fixed order: sound, vibration, two totals, max level, then the five high
     * scores. That order must match createDefaultRecord and saveSettings. An empty store gets the
     * defaults written instead.
     */
    private void loadSettings() {
        String storeName = "joujSCR";
        try {
            // Opening with create set to true makes the store if it does not exist, so an empty
            // store is the first-run case.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                createDefaultRecord(store);
                return;
            }
            // Only a store with exactly one record is read. A read error leaves the fields at
            // their current values and is printed.
            if (store != null && store.getNumRecords() == 1) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                soundOn = in.readInt();
                vibrateOn = in.readInt();
                totalBonus = in.readInt();
                totalGames = in.readInt();
                maxLevel = in.readInt();
                highScores[0] = in.readInt();
                highScores[1] = in.readInt();
                highScores[2] = in.readInt();
                highScores[3] = in.readInt();
                highScores[4] = in.readInt();
                in.close();
                bytes.close();
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("load db error " + ex);
        }
    }

    /**
     * Sets default settings and a preset score table, writes them as the first record in the order
     * loadSettings reads, and closes the store.
     */
    private void createDefaultRecord(RecordStore store) {
        soundOn = 3;
        vibrateOn = 1;
        totalBonus = 0;
        totalGames = 0;
        maxLevel = 0;
        // The last digit of each score is its star rating
        highScores[0] = 500003;
        highScores[1] = 400002;
        highScores[2] = 300002;
        highScores[3] = 200001;
        highScores[4] = 100001;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(soundOn);
            out.writeInt(vibrateOn);
            out.writeInt(totalBonus);
            out.writeInt(totalGames);
            out.writeInt(maxLevel);
            out.writeInt(highScores[0]);
            out.writeInt(highScores[1]);
            out.writeInt(highScores[2]);
            out.writeInt(highScores[3]);
            out.writeInt(highScores[4]);
            byte[] data = bytes.toByteArray();
            out.close();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(" initial recorestore error" + ex);
        }
    }

    /**
     * Overwrites record 1 with the current values in the order loadSettings reads. If the store is
     * empty, it writes the defaults instead, which also resets the current fields to those
     * defaults.
     */
    private void saveSettings() {
        String storeName = "joujSCR";
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                createDefaultRecord(store);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(soundOn);
            out.writeInt(vibrateOn);
            out.writeInt(totalBonus);
            out.writeInt(totalGames);
            out.writeInt(maxLevel);
            out.writeInt(highScores[0]);
            out.writeInt(highScores[1]);
            out.writeInt(highScores[2]);
            out.writeInt(highScores[3]);
            out.writeInt(highScores[4]);
            byte[] data = bytes.toByteArray();
            out.close();
            store.setRecord(1, data, 0, data.length);
            out.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("SAVE DBkakaka " + ex);
        }
    }

    /**
     * Drops all held and buffered input. Scene changes, visibility changes and some menu actions
     * call it so that a key held across the change does not act twice.
     */
    private void clearKeys() {
        keyState = 0L;
        keysPressed = 0L;
        keysPrev = 0L;
        keyBuffer = 0L;
        keysHeld = 0L;
    }

    /**
     * Synchronized with the latch blocks, so a press cannot slip in between reading keyBuffer and
     * clearing it. Every press sets keyAny and the key's bit in both keyState and keyBuffer.
     * Presses during loading or while hidden are dropped.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (!paused && !loadingFlag) {
            keyBuffer |= keyAny;
            keyState |= keyAny;
            switch (keyCode) {
                case -23:
                    keyBuffer |= keyMenu;
                    keyState |= keyMenu;
                    break;
                case -22:
                    keyBuffer |= keyRightSoft;
                    keyState |= keyRightSoft;
                    break;
                case -21:
                    keyBuffer |= keyLeftSoft;
                    keyState |= keyLeftSoft;
                    break;
                case -20:
                // 5 is fire and 2, 8, 4, 6 are up, down, left, right, next to the negative device
                // codes. 0 only sets keyAny.
                case KEY_NUM5:
                    keyBuffer |= keyFire;
                    keyState |= keyFire;
                    break;
                case -6:
                case KEY_NUM8:
                    keyBuffer |= keyDown;
                    keyState |= keyDown;
                    break;
                case -5:
                case KEY_NUM6:
                    keyBuffer |= keyRight;
                    keyState |= keyRight;
                    break;
                case -2:
                case KEY_NUM4:
                    keyBuffer |= keyLeft;
                    keyState |= keyLeft;
                    break;
                case -1:
                case KEY_NUM2:
                    keyBuffer |= keyUp;
                    keyState |= keyUp;
                    break;
                case KEY_POUND:
                    keyBuffer |= keyPound;
                    keyState |= keyPound;
                    break;
                case KEY_STAR:
                    keyBuffer |= keyStar;
                    keyState |= keyStar;
                    break;
                case KEY_NUM0:
                    break;
                case KEY_NUM1:
                    keyBuffer |= keyOne;
                    keyState |= keyOne;
                    break;
                case KEY_NUM3:
                    keyBuffer |= keyThree;
                    keyState |= keyThree;
                    break;
                case KEY_NUM7:
                    keyBuffer |= keySeven;
                    keyState |= keySeven;
                    break;
                case KEY_NUM9:
                    keyBuffer |= keyNine;
                    keyState |= keyNine;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears only keyState. The buffered press stays until the next latch, so a quick tap is still
     * reported once.
     */
    public final void keyReleased(int keyCode) {
        if (!paused && !loadingFlag) {
            keyState &= ~keyAny;
            switch (keyCode) {
                case -23:
                    keyState &= ~keyMenu;
                    break;
                case -22:
                    keyState &= ~keyRightSoft;
                    break;
                case -21:
                    keyState &= ~keyLeftSoft;
                    break;
                case -20:
                case KEY_NUM5:
                    keyState &= ~keyFire;
                    break;
                case -6:
                case KEY_NUM8:
                    keyState &= ~keyDown;
                    break;
                case -5:
                case KEY_NUM6:
                    keyState &= ~keyRight;
                    break;
                case -2:
                case KEY_NUM4:
                    keyState &= ~keyLeft;
                    break;
                case -1:
                case KEY_NUM2:
                    keyState &= ~keyUp;
                    break;
                case KEY_POUND:
                    keyState &= ~keyPound;
                    break;
                case KEY_STAR:
                    keyState &= ~keyStar;
                    break;
                case KEY_NUM0:
                    break;
                case KEY_NUM1:
                    keyState &= ~keyOne;
                    break;
                case KEY_NUM3:
                    keyState &= ~keyThree;
                    break;
                case KEY_NUM7:
                    keyState &= ~keySeven;
                    break;
                case KEY_NUM9:
                    keyState &= ~keyNine;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Waits half a second after the canvas becomes visible, then lets run() continue with empty
     * input.
     */
    public final void showNotify() {
        System.gc();
        sleep(500L);
        paused = false;
        clearKeys();
    }

    /**
     * Stops the loop and the music while hidden, and forgets held keys.
     */
    public final void hideNotify() {
        paused = true;
        stopMusic();
        clearKeys();
    }

    /**
     * Draws and advances one frame of play. sceneStep 0 resets the whole game state and board.
     * sceneStep 3 then runs every frame: the opening animation, the board for the current stage,
     * customers walking and waiting, ingredient stacks and effects, serving, spawning, and finally
     * input. Input and matching come last, so their results are drawn on the next frame.
     */
    private void drawGame(Graphics g) {
        // Dishes needed to leave each level, indexed by level-1: level 1 ends at 5 dishes, level 2
        // at 15, level 9 at 275.
        int[] levelThresholds = {5, 15, 30, 50, 75, 105, 150, 200, 275, -999};
        int dx = 0;
        int dy = 0;
        // Cursor animation frames; frameCount%8/2 steps through them every two frames.
        int[] cursorFrames = {0, 1, 2, 1};
        int swapping = 0;
        // Design x for each seat: where a customer stops on arrival (seatX), where they stand at
        // the counter (counterX), and where flying ingredients meet the dish (dishX).
        int[] seatX = {128, 166, 204};
        int[] counterX = {110, 148, 186};
        int[] dishX = {124, 162, 200};
        // Seats sorted by patience, most impatient first, rebuilt each frame before serving.
        int[] order = {0, 1, 2};
        // Scratch per-ingredient counts, used first for the shortage markers and then for serving.
        int[] available = new int[7];
        int activeCustomers = 0;
        // Three ingredient types needed by each dish
        int[][] recipes = {{1, 1, 3}, {2, 3, 6}, {0, 1, 5}, {0, 4, 5}, {2, 4, 5}, {0, 3, 6}, {2, 4, 6}};
        // Reset for a new game. It clears effects, stacks, customers and counters, and fills the
        // board with random tiles. Any matches these tiles form by chance are cleared by
        // findMatches once play starts.
        if (sceneStep == 0) {
            for (int n = 0; n < 10; n++) {
                effects[n].active = false;
                effects[n].toLine = false;
            }
            phase = phaseStart;
            gaugeShown = 0;
            gaugeTarget = 0;
            for (int n = 0; n < 7; n++) {
                requiredCount[n] = 0;
                stackHeight[n] = 0;
                stackAnim[n] = 0;
                pendingStack[n] = 0;
            }
            cursorHeld = 0;
            moveStep = 0;
            targetCol = 3;
            targetRow = 3;
            cursorCol = 3;
            cursorRow = 3;
            moveDirection = -1;
            level = 0;
            showLevelBanner = false;
            stage = 0;
            dishesServed = 0;
            minMatchSize = 3;
            matchRun = 0;
            matchTotal = 0;
            comboCount = 0;
            chainCount = 0;
            bestCombo = 0;
            bestChain = 0;
            missCount = 0;
            score = 0;
            tickCounter = 0;
            isChaining = false;
            animStage = 0;
            backdropDrawn = 0;
            for (int n = 0; n < 3; n++) {
                customerActive[n] = false;
                deliveredCount[n] = 0;
                patience[n] = 0;
                payouts[n] = 0;
                waitTicks[n] = 0;
            }
            for (int n = 0; n < 9; n++) {
                pickedTiles[n] = -1;
                for (int k = 0; k < 3; k++) {
                    flyX[n * 3 + k] = 0;
                    flyY[n * 3 + k] = 0;
                }
            }
            for (int n = 0; n < 15; n++) {
                lineSlots[n] = -1;
            }
            for (int col = 0; col < gridCols; col++) {
                for (int row = 0; row < gridRows; row++) {
                    grid[col][row].state = 1;
                    grid[col][row].type = randomInt(7);
                    grid[col][row].flash = 0;
                    grid[col][row].falling = 0;
                    grid[col][row].swapDir = -1;
                    grid[col][row].col = col;
                    grid[col][row].row = row;
                }
            }
            // Starts at -1 because it is incremented before use, so the first drawn frame is 0.
            frameCount = -1;
            // Step 3 is the running state; it stays there until setScene is called again.
            sceneStep = 3;
            angryCustomer = 0;
        }
        frameCount++;
        if (sceneStep == 3) {
            // Floor tiles come from one source region in stage 0 and another in the bonus stages.
            // Stage 2 also shades the basket column.
            if (stage == 0) {
                for (int n = 0; n < 4; n++) {
                    for (int k = 0; k < 4; k++) {
                        drawSprite(g, 0, n * 48 + 14, k * 40 + 8, 48, 40, 172, 94, 0);
                    }
                }
                drawSprite(g, 0, 206, 10, 2, 138, 270, 10, 0);
            } else {
                for (int n = 0; n < 4; n++) {
                    for (int k = 0; k < 4; k++) {
                        drawSprite(g, 0, n * 48 + 14, k * 40 + 8, 48, 40, 180, 370, 0);
                    }
                }
                drawSprite(g, 0, 206, 10, 2, 138, 274, 10, 0);
                if (stage == 2) {
                    for (int n = 0; n < 4; n++) {
                        drawSprite(g, 0, basketCol * 24 + 14, n * 40 + 8, 24, 40, 230, 370, 0);
                    }
                }
            }
            // Opening timeline: the first banner drops in over frames 0-8 and holds. It leaves
            // over 25-33 while the second drops in, and the second leaves over 50-59. Over 50-63
            // the board slides down from 140 units above. At frame 64 the phase becomes phaseMain
            // and frameCount restarts.
            if (phase == phaseStart) {
                if (frameCount < 9) {
                    drawSprite(g, 0, 55, frameCount * 10 - 15, 112, 30, 150, 335, 0);
                } else if (frameCount < 25) {
                    drawSprite(g, 0, 55, 67, 112, 30, 150, 335, 0);
                } else if (frameCount < 34) {
                    drawSprite(g, 0, 55, (frameCount - 25) * 12 + 67, 112, 30, 150, 335, 0);
                    drawSprite(g, 0, 36, (frameCount - 25) * 10 - 20, 148, 30, 0, 335, 0);
                } else if (frameCount < 50) {
                    drawSprite(g, 0, 36, 67, 148, 30, 0, 335, 0);
                } else if (frameCount < 64) {
                    if (frameCount < 60) {
                        drawSprite(g, 0, 36, (frameCount - 50) * 11 + 67, 148, 30, 0, 335, 0);
                    }
                    for (int col = 0; col < gridCols; col++) {
                        for (int row = 0; row < gridRows; row++) {
                            drawSprite(g, 1, col * 24 + 14, (frameCount - 50) * 10 + row * 20 + 8 - 140, 24, 20, 0,
                                    grid[col][row].type * 20 + 80, 0);
                        }
                    }
                } else {
                    phase = phaseMain;
                    frameCount = 0;
                }
            }
            if (phase == phaseMain || phase == phaseEnd) {
                // Normal-stage board pass. Settled tiles are drawn with their flash frame: flash
                // 1-4 takes source x flash*30, 5 takes 150, and 6 or more takes 180. flash then
                // advances through 6 and wraps to 0. Tiles in a swap are skipped here and drawn by
                // the swap block.
                if (stage == 0) {
                    int fallingTiles = 0;
                    for (int col = 0; col < gridCols; col++) {
                        for (int row = 0; row < gridRows; row++) {
                            if (grid[col][row].type >= 0 && grid[col][row].falling == 0) {
                                if (grid[col][row].flash == 0) {
                                    if (grid[col][row].swapDir >= 0) {
                                        swapping = 1;
                                        continue;
                                    }
                                    drawSprite(g, 1, col * 24 + 14, row * 20 + 8, 24, 20, 0, grid[col][row].type * 20 + 80, 0);
                                } else if (grid[col][row].flash < 5) {
                                    drawSprite(g, 1, col * 24 + 14, row * 20 + 8, 24, 20, grid[col][row].flash * 30,
                                            grid[col][row].type * 20 + 80, 0);
                                } else if (grid[col][row].flash < 6) {
                                    drawSprite(g, 1, col * 24 + 14, row * 20 + 8, 24, 20, 150, grid[col][row].type * 20 + 80, 0);
                                } else {
                                    drawSprite(g, 1, col * 24 + 14, row * 20 + 8, 24, 20, 180, grid[col][row].type * 20 + 80, 0);
                                }
                                if (grid[col][row].flash > 0 && grid[col][row].flash < 5) {
                                    grid[col][row].flash++;
                                } else if (grid[col][row].flash > 0 && grid[col][row].flash < 6) {
                                    grid[col][row].flash++;
                                } else {
                                    grid[col][row].flash = 0;
                                }
                            } else if (grid[col][row].falling == 1) {
                                // A falling tile moves half a cell per frame from fallRow toward
                                // row. On even tickCounter it is drawn 10 units below fallRow; on
                                // odd it is drawn 20 below and fallRow advances. From fallRow 2 to
                                // row 4 this takes four frames. On landing it gets state 1, so the
                                // next scan checks it.
                                fallingTiles++;
                                if (tickCounter % 2 == 0) {
                                    drawSprite(g, 1, col * 24 + 14, grid[col][row].fallRow * 20 + 8 + 10, 24, 20, 0,
                                            grid[col][row].type * 20 + 80, 0);
                                } else {
                                    drawSprite(g, 1, col * 24 + 14, grid[col][row].fallRow * 20 + 8 + 20, 24, 20, 0,
                                            grid[col][row].type * 20 + 80, 0);
                                    grid[col][row].fallRow++;
                                    if (grid[col][row].row == grid[col][row].fallRow) {
                                        fallingTiles--;
                                        grid[col][row].falling = 0;
                                        grid[col][row].state = 1;
                                        grid[col][row].swapDir = -1;
                                    }
                                }
                            } else {
                                // An empty cell that is not falling gets a new random tile at
                                // once. Only this normal-stage pass refills cells this way.
                                grid[col][row].type = randomInt(7);
                                grid[col][row].falling = 0;
                                grid[col][row].state = 1;
                                grid[col][row].swapDir = -1;
                                grid[col][row].flash = 0;
                            }
                        }
                    }
                    // tickCounter only runs while something falls. Once nothing does, isChaining
                    // is cleared and findMatches may scan again.
                    if (fallingTiles > 0) {
                        tickCounter++;
                    } else if (fallingTiles == 0) {
                        tickCounter = 0;
                        isChaining = false;
                    }
                    // These offsets are computed before moveStep advances further below. A swap
                    // starts with moveStep 2, so the tile with swapDir 0 is drawn 20-6*2 = 8 units
                    // below its new cell and slides up. At moveStep 3 both tiles are drawn in
                    // place and swapDir is cleared.
                    if (swapping == 1) {
                        // Draw the two tiles being swapped sliding past each other
                        for (int n = 0; n < 2; n++) {
                            int tileCol;
                            int tileRow;
                            if (n == 0) {
                                tileCol = cursorCol;
                                tileRow = cursorRow;
                            } else {
                                tileCol = targetCol;
                                tileRow = targetRow;
                            }
                            if (grid[tileCol][tileRow].swapDir == 0) {
                                dx = 0;
                                dy = -6 * moveStep + 20;
                            } else if (grid[tileCol][tileRow].swapDir == 1) {
                                dx = 0;
                                dy = 6 * moveStep - 20;
                            } else if (grid[tileCol][tileRow].swapDir == 2) {
                                dx = -8 * moveStep + 25;
                                dy = 0;
                            } else if (grid[tileCol][tileRow].swapDir == 3) {
                                dx = 8 * moveStep - 25;
                                dy = 0;
                            }
                            // The cursor's origin cell, which now holds the neighbour's tile, gets
                            // state 1 so it is checked for matches. The held tile is only checked
                            // after it is put down.
                            if (moveStep == 3) {
                                grid[tileCol][tileRow].swapDir = -1;
                                dx = 0;
                                dy = 0;
                                if (n == 0) {
                                    grid[tileCol][tileRow].state = 1;
                                }
                            }
                            drawSprite(g, 1, tileCol * 24 + 14 + dx, tileRow * 20 + 8 + dy, 24, 20, 0,
                                    grid[tileCol][tileRow].type * 20 + 80, 0);
                        }
                    }
                    // Redraws the held tile on top of the board while the cursor is idle.
                    if (moveStep == 0 && cursorHeld == 1) {
                        drawSprite(g, 1, cursorCol * 24 + 14, cursorRow * 20 + 8, 24, 20, 0,
                                grid[cursorCol][cursorRow].type * 20 + 80, 0);
                    }
                } else if (stage == 1) {
                    // Stage 1: the board slides down 10 units per frame while a banner drops in
                    // over frames 11-49 and leaves over 50-64. At 65 the board is emptied, the
                    // cursor is taken off the board, and the bonus drop is set up.
                    stageTimer++;
                    for (int col = 0; col < gridCols; col++) {
                        for (int row = 0; row < gridRows; row++) {
                            if (grid[col][row].type >= 0 && grid[col][row].flash == 0) {
                                drawSprite(g, 1, col * 24 + 14, row * 20 + 8 + stageTimer * 10, 24, 20, 0,
                                        grid[col][row].type * 20 + 80, 0);
                            }
                        }
                    }
                    if (stageTimer > 10 && stageTimer < 50) {
                        if ((stageTimer - 10) * 10 - 50 < 53) {
                            drawSprite(g, 0, 26, (stageTimer - 10) * 10 - 50, 172, 54, 0, 366, 0);
                        } else {
                            drawSprite(g, 0, 26, 53, 172, 54, 0, 366, 0);
                        }
                    } else if (stageTimer < 65) {
                        drawSprite(g, 0, 26, (stageTimer - 50) * 10 + 53, 172, 54, 0, 366, 0);
                    } else {
                        // 768 is the bonus stage length in frames. The gauge shows stageTimer/8,
                        // so it starts full at 96 and drains as the timer counts down.
                        stage = 2;
                        stageTimer = 768;
                        for (int col = 0; col < gridCols; col++) {
                            for (int row = 0; row < gridRows; row++) {
                                grid[col][row].flash = 0;
                                grid[col][row].state = 0;
                                grid[col][row].swapDir = -1;
                                grid[col][row].type = -1;
                            }
                        }
                        cursorHeld = 0;
                        cursorCol = -1;
                        cursorRow = -1;
                        minMatchSize = 2;
                        for (int n = 0; n < 15; n++) {
                            falling[n].col = 0;
                            falling[n].row = 0;
                            falling[n].state = -1;
                            falling[n].type = -1;
                        }
                        dropInterval = 5;
                        dropCountdown = dropInterval;
                        fallSpeed = 9;
                        basketCol = 3;
                        nextPieceType = randomInt(7);
                    }
                } else if (stage == 2 || stage >= 4) {
                    // Bonus and refill stages draw the board as stage 0 does, but empty cells are
                    // not refilled here; only dropTiles adds new tiles, in stage 4.
                    int fallingTiles = 0;
                    for (int col = 0; col < gridCols; col++) {
                        for (int row = 0; row < gridRows; row++) {
                            if (grid[col][row].type >= 0 && grid[col][row].falling == 0) {
                                if (grid[col][row].flash == 0) {
                                    if (grid[col][row].swapDir >= 0) {
                                        continue;
                                    }
                                    drawSprite(g, 1, col * 24 + 14, row * 20 + 8, 24, 20, 0, grid[col][row].type * 20 + 80, 0);
                                } else if (grid[col][row].flash < 5) {
                                    drawSprite(g, 1, col * 24 + 14, row * 20 + 8, 24, 20, grid[col][row].flash * 30,
                                            grid[col][row].type * 20 + 80, 0);
                                } else if (grid[col][row].flash < 6) {
                                    drawSprite(g, 1, col * 24 + 14, row * 20 + 8, 24, 20, 150, grid[col][row].type * 20 + 80, 0);
                                } else {
                                    drawSprite(g, 1, col * 24 + 14, row * 20 + 8, 24, 20, 180, grid[col][row].type * 20 + 80, 0);
                                }
                                if (grid[col][row].flash > 0 && grid[col][row].flash < 5) {
                                    grid[col][row].flash++;
                                } else if (grid[col][row].flash > 0 && grid[col][row].flash < 6) {
                                    grid[col][row].flash++;
                                } else {
                                    grid[col][row].flash = 0;
                                }
                            } else if (grid[col][row].falling == 1) {
                                fallingTiles++;
                                if (tickCounter % 2 == 0) {
                                    drawSprite(g, 1, col * 24 + 14, grid[col][row].fallRow * 20 + 8 + 10, 24, 20, 0,
                                            grid[col][row].type * 20 + 80, 0);
                                } else {
                                    drawSprite(g, 1, col * 24 + 14, grid[col][row].fallRow * 20 + 8 + 20, 24, 20, 0,
                                            grid[col][row].type * 20 + 80, 0);
                                    grid[col][row].fallRow++;
                                    if (grid[col][row].row == grid[col][row].fallRow) {
                                        fallingTiles--;
                                        grid[col][row].falling = 0;
                                        grid[col][row].state = 1;
                                        grid[col][row].swapDir = -1;
                                    }
                                }
                            }
                        }
                    }
                    if (fallingTiles > 0) {
                        tickCounter++;
                    } else if (fallingTiles == 0) {
                        tickCounter = 0;
                        isChaining = false;
                    }
                    // When the bonus timer runs out, the stage ends only once no combo is in
                    // progress. Until then stageTimer is held at 0.
                    if (stage == 2) {
                        for (int n = 0; n < 15; n++) {
                            if (falling[n].type >= 0) {
                                drawSprite(g, 1, falling[n].col * 24 + 14, falling[n].row, 24, 20, 0, falling[n].type * 20 + 80, 0);
                            }
                        }
                        stageTimer--;
                        if (stageTimer < 0) {
                            if (comboCount == 0) {
                                stage = 4;
                            }
                            stageTimer = 0;
                        }
                    } else if (stage == 4) {
                        // Stage 4 lasts one frame of gravity and refill. Stage 5 then waits 16
                        // frames before normal play resumes with the cursor back at the centre.
                        dropTiles();
                        stageTimer = 0;
                        stage = 5;
                    } else if (stage == 5) {
                        stageTimer++;
                        if (stageTimer > 15) {
                            targetCol = 3;
                            targetRow = 3;
                            cursorCol = 3;
                            cursorRow = 3;
                            minMatchSize = 3;
                            stage = 0;
                        }
                    }
                }
                // The level banner rises 10 units per frame from near the bottom of the board.
                if (showLevelBanner) {
                    levelBannerTimer++;
                    drawSprite(g, 0, 14, 149 - levelBannerTimer * 10, 194, 24, 0, 310, 0);
                    if (levelBannerTimer > 15) {
                        showLevelBanner = false;
                        levelBannerTimer = 0;
                    }
                }
                // The game-over panel drops 20 units per frame for seven frames, then holds.
                if (phase == phaseEnd) {
                    if (frameCount < 7) {
                        drawSprite(g, 11, 14, 8 + frameCount * 20 - 150, 194, 142, 0, 0, 0);
                        drawSprite(g, 11, 14, 8 + frameCount * 20 - 110, 194, 53, 0, 143, 0);
                    } else {
                        drawSprite(g, 11, 14, 8, 194, 142, 0, 0, 0);
                        drawSprite(g, 11, 14, 48, 194, 53, 0, 143, 0);
                    }
                }
                // Customer walk-in, ordering and leaving states
                for (int cust = 0; cust < 3; cust++) {
                    if (customerActive[cust]) {
                        activeCustomers++;
                        stateFrame[cust]++;
                        if (customerState[cust] == 0) {
                            customerX[cust] -= 6;
                            if (customerX[cust] <= seatX[customerSlot[cust]]) {
                                customerX[cust] = seatX[customerSlot[cust]];
                                customerState[cust] = 1;
                            }
                        } else if (customerState[cust] != 1 && customerState[cust] != 2) {
                            if (customerState[cust] == 3) {
                                customerX[cust] -= 4;
                                if (customerX[cust] <= counterX[customerSlot[cust]]) {
                                    customerX[cust] = counterX[customerSlot[cust]];
                                    customerState[cust] = 4;
                                }
                            } else if (customerState[cust] == 4) {
                                customerY[cust] += 2;
                                if (customerY[cust] >= 185) {
                                    customerY[cust] = 185;
                                    customerState[cust] = 5;
                                    for (int k = 0; k < 3; k++) {
                                        // Reaching the counter places the order. Each of the
                                        // recipe's three ingredients is added to requiredCount, so
                                        // a repeated type, as in the first recipe, counts twice.
                                        requiredCount[recipes[customerType[cust]][k]]++;
                                    }
                                }
                            } else if (customerState[cust] == 5) {
                                // Vibrates every 20 frames while a waiting customer's anger is
                                // above 6. At level 1 that starts after 7*78 = 546 frames.
                                if (phase == phaseMain && patience[cust] / (85 - level * 7) > 6 && frameCount % 20 == 13) {
                                    vibrate();
                                }
                            } else if (customerState[cust] == 10) {
                                customerY[cust] -= 2;
                                if (customerY[cust] <= 182) {
                                    customerY[cust] = 182;
                                    customerState[cust] = 11;
                                }
                            } else if (customerState[cust] == 11) {
                                customerX[cust] += 4;
                                if (customerX[cust] >= seatX[customerSlot[cust]]) {
                                    customerX[cust] = seatX[customerSlot[cust]];
                                    customerState[cust] = 12;
                                }
                            } else if (customerState[cust] != 12 && customerState[cust] != 13) {
                                if (customerState[cust] == 14) {
                                    customerX[cust] -= 6;
                                    if (customerX[cust] < 69) {
                                        customerActive[cust] = false;
                                    }
                                }
                            } else {
                                customerY[cust] -= 2;
                                if (customerY[cust] <= 177) {
                                    customerState[cust] = 13;
                                }
                                if (customerY[cust] <= 170) {
                                    customerY[cust] = 170;
                                    customerState[cust] = 14;
                                }
                            }
                        } else {
                            customerY[cust] += 2;
                            if (customerY[cust] > 177) {
                                customerState[cust] = 2;
                            }
                            if (customerY[cust] >= 182) {
                                customerY[cust] = 182;
                                customerState[cust] = 3;
                            }
                        }
                    }
                }
            }
            drawSprite(g, 0, 0, 0, 240, 8, 0, 0, 0);
            drawSprite(g, 0, 0, 8, 16, 142, 0, 74, 0);
            drawSprite(g, 0, 206, 8, 34, 142, 18, 74, 0);
            drawSprite(g, 0, 0, 150, 240, 10, 0, 10, 0);
            if (phase == phaseEnd) {
                drawSprite(g, 10, 104, 159, 130, 78, 0, 0, 0);
            } else {
                drawSprite(g, 0, 104, 159, 130, 78, 54, 154, 0);
            }
            if (gaugeShown < gaugeTarget / 4 && comboCount == 0) {
                gaugeShown += 3;
                if (gaugeShown > gaugeTarget / 4) {
                    gaugeShown = gaugeTarget / 4;
                }
                if (gaugeShown == 96) {
                    stage = 1;
                    gaugeShown = 0;
                    gaugeTarget = 0;
                    stageTimer = 0;
                }
            }
            if (stage == 0) {
                drawSprite(g, 0, 222, 54 + (96 - gaugeShown / 2 * 2), 14, gaugeShown / 2 * 2, 242, 44, 0);
            } else if (stage < 2) {
                drawSprite(g, 0, 222, 54, 14, 96, 256, 44, 0);
            } else {
                drawSprite(g, 0, 222, 54 + (96 - stageTimer / 8 / 2 * 2), 14, stageTimer / 8 / 2 * 2, 256, 44, 0);
            }
            if (phase == phaseMain && stage == 0) {
                if (moveStep > 0) {
                    if (moveDirection == 0) {
                        dx = 0;
                        dy = -6 * moveStep;
                    } else if (moveDirection == 1) {
                        dx = 0;
                        dy = 6 * moveStep;
                    } else if (moveDirection == 2) {
                        dx = -8 * moveStep;
                        dy = 0;
                    } else if (moveDirection == 3) {
                        dx = 8 * moveStep;
                        dy = 0;
                    }
                    moveStep++;
                    if (moveStep >= 4) {
                        dx = 0;
                        dy = 0;
                        cursorCol = targetCol;
                        cursorRow = targetRow;
                        moveStep = 0;
                    }
                } else {
                    dx = 0;
                    dy = 0;
                }
                if (cursorHeld == 0) {
                    drawSprite(g, 1, cursorCol * 24 + 14 + dx, cursorRow * 20 + 8 + dy, 26, 22,
                            cursorFrames[frameCount % 8 / 2] * 30, 230, 0);
                } else {
                    drawSprite(g, 1, cursorCol * 24 + 14 + dx, cursorRow * 20 + 8 + dy, 26, 22,
                            cursorFrames[frameCount % 8 / 2] * 30 + 90, 230, 0);
                }
            }
            // Customers in states below 2 or above 12 walk behind the counter, so they are drawn
            // before every counter piece. The others are drawn in the next loop, between the
            // counter's back and front pieces.
            for (int cust = 0; cust < 3; cust++) {
                if (customerActive[cust] && (customerState[cust] < 2 || customerState[cust] > 12)) {
                    if (customerMood[cust] == 0) {
                        drawSprite(g, 2 + customerType[cust], customerX[cust], customerY[cust], 40, 50,
                                stateFrame[cust] % 3 * 40, 50, 0);
                    } else {
                        drawSprite(g, 2 + customerType[cust], customerX[cust], customerY[cust], 40, 50,
                                stateFrame[cust] % 3 * 40, 50, 0);
                        // A customer whose mood is not 0 gets an extra overlay, drawn 2 units
                        // lower on two frames out of three.
                        if (stateFrame[cust] % 3 == 1) {
                            drawSprite(g, 2 + customerType[cust], customerX[cust], customerY[cust], 40, 50, 40, 0, 0);
                        } else {
                            drawSprite(g, 2 + customerType[cust], customerX[cust], customerY[cust] + 2, 40, 50, 40, 0, 0);
                        }
                    }
                }
            }
            for (int cust = 0; cust < 3; cust++) {
                drawSprite(g, 0, cust * 38 + 122, 202, 14, 16, 172, 74, 0);
                if (customerActive[cust] && customerState[cust] >= 2 && customerState[cust] <= 12) {
                    int shakeX = 0;
                    int shakeY = 0;
                    // Waiting customers shake according to mood: mood 1 jitters x by -1 to 1, and
                    // mood 2 also jitters y by -2 to 2.
                    if (customerState[cust] == 5) {
                        if (customerMood[cust] == 1) {
                            shakeX = randomInt(3) - 1;
                        } else if (customerMood[cust] == 2) {
                            shakeX = randomInt(3) - 1;
                            shakeY = randomInt(5) - 2;
                        }
                    }
                    drawSprite(g, 2 + customerType[cust], customerX[cust] + shakeX, customerY[cust] + shakeY, 40, 50,
                            customerMood[cust] * 40, 0, 0);
                }
                drawSprite(g, 0, cust * 38 + 112, 218, 34, 18, 188, 74, 0);
                if (customerActive[cust] && customerState[cust] >= 2 && customerState[cust] <= 12) {
                    // States 5 and 6 show the order and the anger meter. State 7 sets the dish
                    // down: it drops 8 units per frame from frame 8, and the customer bobs on
                    // frames 13-14. After frame 16 the payout is scored, and state 8 shows the
                    // result.
                    if (customerState[cust] != 5 && customerState[cust] != 6) {
                        if (customerState[cust] == 7) {
                            if (stateFrame[cust] < 14) {
                                if (stateFrame[cust] > 7 && plateY[cust] < 206) {
                                    plateY[cust] += 8;
                                    if (plateY[cust] >= 206) {
                                        plateY[cust] = 206;
                                    }
                                }
                                if (stateFrame[cust] == 13) {
                                    customerY[cust] -= 5;
                                }
                            } else if (stateFrame[cust] == 14) {
                                plateY[cust] = 203;
                                customerY[cust] += 5;
                            } else if (stateFrame[cust] == 15) {
                                plateY[cust] = 206;
                            } else if (stateFrame[cust] > 16) {
                                // The tier comes from the anger when served. Example at level 2
                                // (divisor 71) with chainCount 3 before a tier-0 serve: chainCount
                                // becomes 4, the bonus is 4*50*2 = 400, and the payout is
                                // 400+200+400 = 1000, under the 2500 cap.
                                customerState[cust] = 8;
                                int bonus = 0;
                                if (patience[cust] / (85 - level * 7) < 1) {
                                    resultTier[cust] = 0;
                                    chainCount++;
                                    bonus = chainCount * 50 * level;
                                } else if (patience[cust] / (85 - level * 7) < 4) {
                                    resultTier[cust] = 1;
                                    if (chainCount > bestChain) {
                                        bestChain = chainCount;
                                    }
                                    chainCount = 0;
                                    bonus = chainCount * 20 * level;
                                } else if (patience[cust] / (85 - level * 7) < 7) {
                                    resultTier[cust] = 2;
                                    if (chainCount > bestChain) {
                                        bestChain = chainCount;
                                    }
                                    chainCount = 0;
                                } else {
                                    resultTier[cust] = 3;
                                    if (chainCount > bestChain) {
                                        bestChain = chainCount;
                                    }
                                    chainCount = 0;
                                }
                                stateFrame[cust] = 0;
                                // The payout is capped at level*1000+500 and at 9900. Every term
                                // is a multiple of 50, so the score's last digit stays 0.
                                payouts[cust] = 400 + level * 100 + bonus;
                                if (payouts[cust] > level * 1000 + 500) {
                                    payouts[cust] = level * 1000 + 500;
                                }
                                if (payouts[cust] > 9900) {
                                    payouts[cust] = 9900;
                                }
                                score += payouts[cust];
                                // The cap ends in 0 as well, leaving the last digit free for
                                // drawResults to add the rank.
                                if (score > 9999990) {
                                    score = 9999990;
                                }
                            }
                            drawSprite(g, 1, cust * 38 + 114, plateY[cust], 30, 20, customerType[cust] * 30, 60, 0);
                        } else if (customerState[cust] == 8) {
                            // The result icon and the plate are shown for about ten frames before
                            // the customer leaves.
                            drawSprite(g, 9, cust * 38 + 118, 162, 30, 20, resultTier[cust] * 30, 90, 0);
                            drawSprite(g, 1, cust * 38 + 114, 206, 25, 20, customerType[cust] * 30, 60, 0);
                            if (stateFrame[cust] > 10) {
                                customerState[cust] = 10;
                            }
                        } else if (customerState[cust] >= 10 && customerState[cust] <= 12 && phase == phaseMain) {
                            // While the customer walks back, the payout is drawn above the seat in
                            // the small font.
                            drawNumber(g, 3, cust * 30 + 132, 167, payouts[cust], 6, false);
                        }
                    } else if (phase == phaseMain) {
                        // Waiting mood bands: anger below 4 is calm, below 7 is mood 1, otherwise
                        // mood 2. The meter frame is anger capped at 9, laid out three per row;
                        // anger 5, for example, uses column 2 of row 1.
                        if (customerState[cust] == 5) {
                            if (patience[cust] / (85 - level * 7) < 4) {
                                customerMood[cust] = 0;
                            } else if (patience[cust] / (85 - level * 7) < 7) {
                                customerMood[cust] = 1;
                            } else {
                                customerMood[cust] = 2;
                            }
                        }
                        int anger = patience[cust] / (85 - level * 7);
                        if (anger > 9) {
                            anger = 9;
                        }
                        drawSprite(g, 9, cust * 38 + 112, 162, 40, 30, anger % 3 * 40, anger / 3 * 30, 0);
                        drawSprite(g, 1, cust * 38 + 114, 162, 30, 20, customerType[cust] * 30, 60, 0);
                        if (anger == 9) {
                            // An angry customer ends the game; everyone else leaves
                            phase = phaseEnd;
                            frameCount = 0;
                            angryCustomer = cust;
                            comboCount = 0;
                            chainCount = 0;
                            vibrate();
                            for (int other = 0; other < 3; other++) {
                                if (cust != other) {
                                    if (customerState[other] == 5) {
                                        customerState[other] = 10;
                                    } else if (customerState[other] == 0) {
                                        customerState[other] = 14;
                                    }
                                    // The other customers get patience for anger 8, so their
                                    // meters show 8 while they leave.
                                    patience[other] = (85 - level * 7) * 8;
                                    customerMood[other] = 1;
                                }
                            }
                        }
                    }
                }
            }
            drawSprite(g, 0, 0, 159, 106, 78, 54, 74, 0);
            drawSprite(g, 0, 232, 159, 8, 78, 162, 74, 0);
            // Block landing: a kind+10 entry shows its arrival sprite for 3 frames, or 5 when
            // started at -2. It then falls 4 units per frame until drop passes 40-7*height. With
            // an empty column that happens when slotFrames reaches 11. The column then grows by
            // one, capped at 7, and one pending block is settled.
            for (int n = 0; n < 15; n++) {
                if (lineSlots[n] != -1) {
                    if (lineSlots[n] >= 10) {
                        drawSprite(g, 1, 8 + (lineSlots[n] - 10) * 12, 168, 11, 6, 76, 222, 0);
                        slotFrames[n]++;
                        if (slotFrames[n] >= 3) {
                            slotFrames[n] = 0;
                            lineSlots[n] -= 10;
                        }
                    } else {
                        int drop = slotFrames[n] * 4;
                        if (168 + drop > 208 - stackHeight[lineSlots[n]] * 7) {
                            int top = 208 - stackHeight[lineSlots[n]] * 7;
                            drawSprite(g, 1, 8 + lineSlots[n] * 12, 168 + top, 11, 6, lineSlots[n] * 11, 222, 0);
                            stackHeight[lineSlots[n]]++;
                            pendingStack[lineSlots[n]]--;
                            if (stackHeight[lineSlots[n]] > 7) {
                                stackHeight[lineSlots[n]] = 7;
                            }
                            lineSlots[n] = -1;
                        } else {
                            drawSprite(g, 1, 8 + lineSlots[n] * 12, 168 + drop, 11, 6, lineSlots[n] * 11, 222, 0);
                        }
                        slotFrames[n]++;
                    }
                }
            }
            // Stacks are drawn bottom-up, 6 units per block. After blocks are taken, stackAnim (2
            // per removed block) lifts the stack by stackAnim/2 blocks and alternates a 4-unit bob
            // while it counts down, so the stack settles over a few frames.
            liveCount = 0;
            for (int n = 0; n < 7; n++) {
                if (stackAnim[n] == 0) {
                    for (int k = 0; k < stackHeight[n]; k++) {
                        drawSprite(g, 1, 8 + n * 12, 208 - k * 6, 11, 6, n * 11, 222, 0);
                        liveCount++;
                    }
                } else {
                    stackAnim[n]--;
                    if (stackAnim[n] % 2 == 0) {
                        for (int k = 0; k < stackHeight[n]; k++) {
                            drawSprite(g, 1, 8 + n * 12, 208 - (k + stackAnim[n] / 2) * 6, 11, 6, n * 11, 222, 0);
                            liveCount++;
                        }
                    } else {
                        for (int k = 0; k < stackHeight[n]; k++) {
                            drawSprite(g, 1, 8 + n * 12, 204 - (k + stackAnim[n] / 2) * 6, 11, 6, n * 11, 222, 0);
                            liveCount++;
                        }
                    }
                    if (stackAnim[n] == 1) {
                        stackAnim[n] = 0;
                    }
                }
            }
            // Shortage markers: a column flashes when its stacked plus in-flight blocks are fewer
            // than the orders need. An empty column without a shortage blinks a small marker for
            // 13 frames out of 16.
            for (int n = 0; n < 7; n++) {
                available[n] = stackHeight[n];
                available[n] += pendingStack[n];
                if (available[n] - requiredCount[n] < 0) {
                    drawSprite(g, 0, 10 + n * 12, 192 + frameCount % 6 / 2 * 2, 6, 16, 190 + n * 12, 210, 0);
                } else if (available[n] == 0 && frameCount % 16 > 2) {
                    drawSprite(g, 0, 10 + n * 12, 207, 6, 4, 190 + n * 12, 210, 0);
                }
            }
            if (phase == phaseStart) {
                drawSprite(g, 0, 117, 184, 100, 30, 60, 280, 0);
            }
            // Level icon: level+1 indexes a six-per-row sheet, so level 5 uses column 0 of row 1.
            drawSprite(g, 1, 220, 25, 20, 20, (level + 1) % 6 * 20, (level + 1) / 6 * 20, 0);
            // Each effect steps toward its column's landing point at design (8+kind*12, 168),
            // stored times 100. setEffectVelocity snaps it onto that point at the end, so the
            // equality test fires. On arrival one lineSlots entry is claimed, or two when toLine
            // is set, the second starting 2 frames later. This matches the 2 pending blocks that a
            // bonus-stage match adds.
            for (int n = 0; n < 10; n++) {
                if (effects[n].active) {
                    effects[n].age++;
                    setEffectVelocity(n);
                    effects[n].x += effects[n].dx;
                    effects[n].y += effects[n].dy;
                    if (effects[n].x == (8 + effects[n].kind * 12) * 100 && effects[n].y == 16800) {
                        effects[n].active = false;
                        int placed = 0;
                        for (int k = 0; k < 15; k++) {
                            if (lineSlots[k] == -1) {
                                lineSlots[k] = effects[n].kind + 10;
                                if (!effects[n].toLine) {
                                    slotFrames[k] = 0;
                                    break;
                                }
                                if (placed > 0) {
                                    slotFrames[k] = -2;
                                    break;
                                }
                                slotFrames[k] = 0;
                                placed++;
                            }
                        }
                        effects[n].toLine = false;
                    }
                    // The head is drawn at the current position, and four trail sprites from other
                    // source rows are drawn at the previous steps.
                    drawSprite(g, 1, effects[n].x / 100, effects[n].y / 100, 10, 10, 160 + effects[n].kind * 10, 50, 0);
                    drawSprite(g, 1, (effects[n].x - effects[n].dx) / 100, (effects[n].y - effects[n].dy) / 100, 10, 10,
                            160 + effects[n].kind * 10, 40, 0);
                    drawSprite(g, 1, (effects[n].x - effects[n].dx * 2) / 100, (effects[n].y - effects[n].dy * 2) / 100, 10, 10,
                            160 + effects[n].kind * 10, 40, 0);
                    drawSprite(g, 1, (effects[n].x - effects[n].dx * 3) / 100, (effects[n].y - effects[n].dy * 3) / 100, 10, 10,
                            160 + effects[n].kind * 10, 30, 0);
                    drawSprite(g, 1, (effects[n].x - effects[n].dx * 4) / 100, (effects[n].y - effects[n].dy * 4) / 100, 10, 10,
                            160 + effects[n].kind * 10, 30, 0);
                }
            }
            // Patience grows one per frame for each waiting customer, but only in normal play: not
            // during the bonus stages, and not after the game ends.
            for (int cust = 0; cust < 3; cust++) {
                if (customerActive[cust] && customerState[cust] == 5 && phase == phaseMain && stage == 0) {
                    patience[cust]++;
                }
            }
            // Serve the longest-waiting customers first
            if (patience[0] > patience[1] && patience[0] > patience[2]) {
                order[0] = 0;
                if (patience[1] > patience[2]) {
                    order[1] = 1;
                    order[2] = 2;
                } else {
                    order[1] = 2;
                    order[2] = 1;
                }
            } else if (patience[1] > patience[0] && patience[1] > patience[2]) {
                order[0] = 1;
                if (patience[0] > patience[2]) {
                    order[1] = 0;
                    order[2] = 2;
                } else {
                    order[1] = 2;
                    order[2] = 0;
                }
            } else {
                // Ties fall to this branch, so seat 2 comes first among equals; all-zero patience
                // gives the order 2, 1, 0.
                order[0] = 2;
                if (patience[0] > patience[1]) {
                    order[1] = 0;
                    order[2] = 1;
                } else {
                    order[1] = 1;
                    order[2] = 0;
                }
            }
            // Serving: available starts as the stacked blocks, and each waiting customer, most
            // impatient first, subtracts its recipe. The subtraction stays even when that customer
            // cannot be served, so blocks it needs are held back from the customers after it.
            if (phase == phaseMain) {
                for (int n = 0; n < 7; n++) {
                    available[n] = stackHeight[n];
                }
                for (int n = 0; n < 3; n++) {
                    if (customerActive[order[n]] && customerState[order[n]] == 5) {
                        int recipe = customerType[order[n]];
                        for (int k = 0; k < 3; k++) {
                            available[recipes[recipe][k]]--;
                        }
                        // All three counts still at or above zero means the stacks hold the whole
                        // recipe. The blocks are taken, the orders reduced, and each ingredient
                        // starts flying from its column (x = type*13+6, y 223) toward the dish.
                        if (available[recipes[recipe][0]] >= 0 && available[recipes[recipe][1]] >= 0
                                && available[recipes[recipe][2]] >= 0) {
                            for (int k = 0; k < 3; k++) {
                                stackHeight[recipes[recipe][k]]--;
                                if (stackHeight[recipes[recipe][k]] > 0) {
                                    stackAnim[recipes[recipe][k]] += 2;
                                } else {
                                    stackAnim[recipes[recipe][k]] = 0;
                                }
                                requiredCount[recipes[recipe][k]]--;
                                pickedTiles[order[n] * 3 + k] = recipes[recipe][k];
                                for (int m = 0; m < 3; m++) {
                                    flyY[order[n] * 9 + k * 3 + m] = 223;
                                    flyX[order[n] * 9 + k * 3 + m] = pickedTiles[order[n] * 3 + k] * 13 + 6;
                                }
                            }
                            customerState[order[n]] = 6;
                            dishesServed++;
                            waitTicks[order[n]] = 0;
                            // The equality test needs dishesServed to rise by one at a time. Level
                            // is at least 1 here, because customers spawn only after frame 179 has
                            // set it. The -999 entry is never matched, so level stops at 10.
                            if (dishesServed == levelThresholds[level - 1] && level < 10) {
                                level++;
                                showLevelBanner = true;
                            }
                        } else if (waitTicks[order[n]] > 0) {
                            // Once waitTicks is set, patience is stepped back each frame,
                            // cancelling the increase above, so the customer stops getting angrier
                            // while their ingredients are on the way.
                            if (stage == 0 && patience[order[n]] > 0) {
                                patience[order[n]]--;
                            }
                        } else {
                            // In-flight blocks are counted only for this test. If they would
                            // complete the recipe, patience is stepped back and waitTicks is set.
                            // The pending counts are then removed again, so later customers are
                            // tested against the stacks alone.
                            for (int k = 0; k < 7; k++) {
                                available[k] += pendingStack[k];
                            }
                            if (available[recipes[recipe][0]] >= 0 && available[recipes[recipe][1]] >= 0
                                    && available[recipes[recipe][2]] >= 0) {
                                if (patience[order[n]] > 0) {
                                    patience[order[n]]--;
                                }
                                waitTicks[order[n]] = 1;
                            }
                            for (int k = 0; k < 7; k++) {
                                available[k] -= pendingStack[k];
                            }
                        }
                    }
                }
            }
            // Flying ingredients move right 16 units per frame until they reach the dish x, then
            // up 10 per frame to y 175. The two trail points follow 6 and 13 units behind while
            // moving right, then 5 and 11 below. The third arrival for a seat starts the dish
            // animation.
            for (int n = 0; n < 9; n++) {
                if (pickedTiles[n] >= 0) {
                    for (int k = 0; k < 3; k++) {
                        drawSprite(g, 1, flyX[n * 3 + k], flyY[n * 3 + k], 10, 10, pickedTiles[n] * 10 + 160, 50 - k * 10, 0);
                    }
                    if (dishX[n / 3] > flyX[n * 3]) {
                        flyX[n * 3] += 16;
                        flyX[n * 3 + 1] = flyX[n * 3] - 6;
                        flyX[n * 3 + 2] = flyX[n * 3 + 1] - 7;
                        if (dishX[n / 3] <= flyX[n * 3]) {
                            for (int k = 0; k < 3; k++) {
                                flyX[n * 3 + k] = dishX[n / 3];
                            }
                        }
                    } else if (flyY[n * 3] > 175) {
                        flyY[n * 3] -= 10;
                        flyY[n * 3 + 1] = flyY[n * 3] + 5;
                        flyY[n * 3 + 2] = flyY[n * 3 + 1] + 6;
                    } else {
                        flyY[n * 3] = 175;
                        deliveredCount[n / 3]++;
                        pickedTiles[n] = -1;
                        if (deliveredCount[n / 3] == 3) {
                            customerState[n / 3] = 7;
                            deliveredCount[n / 3] = 0;
                            plateY[n / 3] = 162;
                            stateFrame[n / 3] = 0;
                        }
                    }
                }
            }
            // The countdown comes first. From frame 180 a spawn check runs every 5 frames, skipped
            // when level 1 already has one customer or level 2 has two.
            if (phase == phaseMain) {
                if (frameCount >= 180) {
                    if (frameCount < 200) {
                        drawSprite(g, 0, 134, 184, 58, 30, 0, 280, 0);
                        drawSprite(g, 0, 186, 184, 26, 30, 240, 240, 0);
                    }
                    if (frameCount % 5 == 0 && (level != 1 || activeCustomers != 1) && (level != 2 || activeCustomers != 2)) {
                        if (activeCustomers == 1) {
                            missCount++;
                        }
                        // The chance per check is level*10*(3-active) out of 300: 60/300 at level
                        // 3 with one customer, none with all three seated. A spawn is forced when
                        // missCount exceeds (11-level)*10 or more than 30 blocks are stacked. The
                        // first free seat is used.
                        if (randomInt(300) >= 300 - level * 10 * (3 - activeCustomers) || missCount > (11 - level) * 10
                                || liveCount > 30) {
                            for (int cust = 0; cust < 3; cust++) {
                                if (!customerActive[cust]) {
                                    customerActive[cust] = true;
                                    customerX[cust] = 236;
                                    customerY[cust] = 170;
                                    customerSlot[cust] = cust;
                                    customerState[cust] = 0;
                                    customerType[cust] = randomInt(7);
                                    stateFrame[cust] = 0;
                                    customerMood[cust] = 0;
                                    patience[cust] = 0;
                                    missCount = 0;
                                    waitTicks[cust] = 0;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // During frames 0-179 the digit 9-frameCount/20 shows, counting from 9 down to
                    // 1, and frame 179 sets the starting level.
                    drawSprite(g, 0, 96, 184, 58, 30, 0, 280, 0);
                    drawSprite(g, 0, 154, 182, 24, 34, (9 - frameCount / 20) * 24, 240, 0);
                    drawSprite(g, 0, 176, 184, 62, 30, 162, 280, 0);
                    if (frameCount == 179) {
                        if (startLevelPick > 0) {
                            level = startLevelPick;
                        } else {
                            level = 1;
                        }
                        showLevelBanner = true;
                        levelBannerTimer = 0;
                    }
                }
                // Match pipeline in normal play: scan when idle, count clearDelay down, and at 1
                // remove the flagged tiles and drop the columns. A removal during a combo sets
                // isChaining, so the next scan waits for the drop to finish.
                if (stage == 0) {
                    if (clearDelay == 0 && !isChaining && phase != phaseEnd) {
                        findMatches();
                    } else if (clearDelay == 1) {
                        markTiles(1);
                        clearDelay--;
                        dropTiles();
                        if (comboCount > 0) {
                            isChaining = true;
                        }
                    } else if (clearDelay > 0) {
                        clearDelay--;
                    }
                    // Input is read only when no move is animating. isHeld lets an arrow repeat
                    // while held: a move runs moveStep from 2 to 4, so a held arrow moves the
                    // cursor one cell every two frames. trySwap returns true at once when no tile
                    // is held, so arrows then just move the cursor.
                    if (moveStep == 0) {
                        if (isHeld(keyUp)) {
                            if (cursorRow > 0 && trySwap(cursorCol, cursorRow, 0)) {
                                targetRow = cursorRow - 1;
                                moveStep = 2;
                                moveDirection = 0;
                            }
                        } else if (isHeld(keyDown)) {
                            if (cursorRow < gridRows - 1 && trySwap(cursorCol, cursorRow, 1)) {
                                targetRow = cursorRow + 1;
                                moveStep = 2;
                                moveDirection = 1;
                            }
                        } else if (isHeld(keyLeft)) {
                            if (cursorCol > 0 && trySwap(cursorCol, cursorRow, 2)) {
                                targetCol = cursorCol - 1;
                                moveStep = 2;
                                moveDirection = 2;
                            }
                        } else if (isHeld(keyRight)) {
                            if (cursorCol < gridCols - 1 && trySwap(cursorCol, cursorRow, 3)) {
                                targetCol = cursorCol + 1;
                                moveStep = 2;
                                moveDirection = 3;
                            }
                        } else if (wasPressed(keyFire) && grid[cursorCol][cursorRow].type >= 0
                                && grid[cursorCol][cursorRow].flash == 0 && grid[cursorCol][cursorRow].falling == 0) {
                            // Fire picks up or puts down the tile under the cursor, but not a cell
                            // that is empty, flashing or falling. Putting a tile down sets its
                            // state to 1, so it is checked for matches.
                            cursorHeld = (cursorHeld + 1) % 2;
                            if (cursorHeld == 0) {
                                grid[cursorCol][cursorRow].state = 1;
                            }
                        }
                    }
                } else if (stage == 2) {
                    // Bonus stage: every dropInterval frames the next piece enters the basket
                    // column at y -11. If that column's top cell is already filled, the stage
                    // ends; while a combo is running, the new piece is discarded instead.
                    dropCountdown--;
                    if (dropCountdown <= 0) {
                        for (int n = 0; n < 15; n++) {
                            if (falling[n].type >= 0) {
                                continue;
                            }
                            falling[n].type = nextPieceType;
                            falling[n].col = basketCol;
                            falling[n].row = -11;
                            nextPieceType = randomInt(7);
                            if (grid[falling[n].col][0].type >= 0) {
                                if (comboCount == 0) {
                                    stage = 4;
                                } else {
                                    falling[n].type = -1;
                                }
                            }
                            break;
                        }
                        dropCountdown = dropInterval;
                    }
                    // Pieces fall fallSpeed units per frame and land in cell row/20 once the cell
                    // below is off the board or filled. Example in an empty column: from -11 at 9
                    // per frame, a piece reaches 124 after 15 frames and settles in row 6.
                    if (stage == 2) {
                        for (int n = 0; n < 15; n++) {
                            if (falling[n].type >= 0) {
                                falling[n].row += fallSpeed;
                                if (falling[n].row / 20 + 1 >= gridRows || grid[falling[n].col][falling[n].row / 20 + 1].type >= 0) {
                                    grid[falling[n].col][falling[n].row / 20].type = falling[n].type;
                                    grid[falling[n].col][falling[n].row / 20].state = 1;
                                    falling[n].type = -1;
                                }
                            }
                        }
                        if (clearDelay == 0 && !isChaining) {
                            findMatches();
                        } else if (clearDelay == 1) {
                            markTiles(1);
                            clearDelay--;
                            dropTiles();
                            if (comboCount > 0) {
                                isChaining = true;
                            }
                        } else if (clearDelay > 0) {
                            clearDelay--;
                        }
                        if (wasPressed(keyLeft)) {
                            if (basketCol > 0) {
                                basketCol--;
                            }
                        } else if (wasPressed(keyRight) && basketCol < gridCols - 1) {
                            basketCol++;
                        }
                    }
                }
            } else if (phase == phaseEnd) {
                // After the end, waiting customers are sent off. From frame 21, fire or either
                // soft key opens the results.
                for (int cust = 0; cust < 3; cust++) {
                    if (customerActive[cust] && angryCustomer != cust && customerState[cust] == 5) {
                        customerState[cust] = 10;
                        patience[cust] = (85 - level * 7) * 8;
                        customerMood[cust] = 1;
                    }
                }
                if ((wasPressed(keyFire) || wasPressed(keyLeftSoft) || wasPressed(keyRightSoft)) && frameCount > 20) {
                    setScene(13);
                }
            }
        }
    }

    /**
     * A bound of zero or less is treated as 1 and gives 0.
     */
    private int randomInt(int bound) {
        int next = random.nextInt();
        if (bound <= 0) {
            bound = 1;
        }
        return Math.abs(next) % bound;
    }

    // Draws a region of a sprite sheet; outside clip mode all coordinates are scaled to 3/4
    private void drawSprite(Graphics g, int image, int x, int y, int width, int height, int srcX, int srcY, int anchor) {
        // The sheet is drawn shifted by -srcX and -srcY, and the clip is set to the target
        // rectangle, so only that region shows. The anchor is 0 for top-left, 1 for centre and 2
        // for bottom-centre.
        if (sprites[image] != null) {
            int anchorX;
            int anchorY;
            // Clip-mode callers pass coordinates that are not scaled further, so only the anchor
            // and the view offset are applied.
            if (clipMode) {
                anchorX = 0;
                anchorY = 0;
                if (anchor == 1) {
                    anchorX = width / 2;
                    anchorY = height / 2;
                } else if (anchor == 2) {
                    anchorX = width / 2;
                    anchorY = height;
                }
                g.setClip(x + offsetX - anchorX, y + offsetY - anchorY, width, height);
            } else {
                // Destination and source are both scaled by 3/4, rounding down: design x 14
                // becomes 10, and width 24 becomes 18. The clip is then trimmed so nothing is
                // drawn left of the view, above the HUD-adjusted top, or right of the view.
                x = x * 3 / 4;
                y = y * 3 / 4;
                int scaledWidth = width * 3 / 4;
                int scaledHeight = height * 3 / 4;
                srcX = srcX * 3 / 4;
                srcY = srcY * 3 / 4;
                anchorX = 0;
                anchorY = 0;
                if (anchor == 1) {
                    anchorX = scaledWidth / 2;
                    anchorY = scaledHeight / 2;
                } else if (anchor == 2) {
                    anchorX = scaledWidth / 2;
                    anchorY = scaledHeight;
                }
                int clipX;
                int clipW;
                if (x + offsetX - anchorX < (screenWidth - viewWidth) / 2) {
                    clipX = (screenWidth - viewWidth) / 2;
                    clipW = scaledWidth - ((screenWidth - viewWidth) / 2 - (x + offsetX - anchorX));
                } else {
                    clipX = x + offsetX - anchorX;
                    clipW = scaledWidth;
                }
                int clipY;
                int clipH;
                if (y + offsetY - anchorY < (screenHeight - viewHeight) / 2 - hudHeight) {
                    clipY = (screenHeight - viewHeight) / 2 - hudHeight;
                    clipH = scaledHeight - ((screenHeight - viewHeight) / 2 - hudHeight - (y + offsetY - anchorY));
                } else {
                    clipY = y + offsetY - anchorY;
                    clipH = scaledHeight;
                }
                g.setClip(clipX, clipY, clipW < viewWidth + (screenWidth - viewWidth) / 2 - clipX ? clipW
                        : viewWidth + (screenWidth - viewWidth) / 2 - clipX, clipH);
            }
            // Drawing the whole sheet offset by the source position puts the wanted region under
            // the clip.
            g.drawImage(sprites[image], x + offsetX - anchorX - srcX, y + offsetY - anchorY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns true whether or not anything was played.
     */
    private boolean playMusic(int track) {
        if (soundOn > 0) {
            nutty_kitchenMIDlet.musicPlayer.playTrack(track);
        }
        return true;
    }

    /**
     * Sets the player's volume to the given value and stops the music when it is 0.
     */
    private void setSoundOn(int value) {
        nutty_kitchenMIDlet.musicPlayer.volume = value;
        if (value == 0) {
            stopMusic();
        }
    }

    private static void stopMusic() {
        nutty_kitchenMIDlet.musicPlayer.stop();
    }

    /**
     * Accepts a key only if at least two frames have passed since the last accepted one, then
     * resets tick. So once wasPressed returns true, any further wasPressed or isHeld test in the
     * same frame returns false, and the order of tests sets the priority.
     */
    private boolean wasPressed(long mask) {
        if ((keysPressed & mask) != 0L && tick >= 2) {
            tick = 0;
            return true;
        }
        return false;
    }

    /**
     * Like wasPressed, but tests held keys and leaves tick at 2, so the same key is accepted again
     * on the next frame while it is held.
     */
    private boolean isHeld(long mask) {
        if ((keysHeld & mask) != 0L && tick >= 2) {
            tick = 2;
            return true;
        }
        return false;
    }

    // Lets tiles fall into empty cells and refills the columns from the top
    private void dropTiles() {
        // heldRow and heldGap track a held tile that has a gap beneath it; this pass leaves that
        // tile in place. -99 means none.
        int heldRow = -99;
        int heldGap = 0;
        int col = cursorCol;
        int row = cursorRow;
        // During a move the held tile already sits in the target cell, so that cell is the one
        // kept in place.
        if (moveStep > 0) {
            if (moveDirection == 0) {
                row--;
            } else if (moveDirection == 1) {
                row++;
            } else if (moveDirection == 2) {
                col--;
            } else if (moveDirection == 3) {
                col++;
            }
        }
        for (int x = 0; x < gridCols; x++) {
            int gap = 0;
            int moved = 0;
            int skipped = 0;
            // Each column is scanned bottom-up. gap counts empty cells below, and every tile above
            // a gap moves down by it. The moved tile is marked falling, with fallRow at its old
            // row, so drawGame animates the fall.
            for (int y = gridRows - 1; y >= 0; y--) {
                if (grid[x][y].type < 0) {
                    gap++;
                } else if (col == x && row == y && cursorHeld == 1) {
                    if (gap != 0) {
                        gap++;
                        heldGap = 1;
                        heldRow = y;
                    }
                } else if (gap != 0) {
                    moved++;
                    // When a tile's destination would be the held cell, the gap shrinks by one so
                    // the tile stops just above it; skipped records that this happened.
                    if (heldRow == y + gap) {
                        gap--;
                        heldGap = 0;
                        skipped = 1;
                    }
                    if (grid[x][y].type >= 0) {
                        grid[x][y + gap].falling = 1;
                        grid[x][y + gap].type = grid[x][y].type;
                        grid[x][y + gap].state = 0;
                        grid[x][y + gap].flash = 0;
                        grid[x][y + gap].col = x;
                        grid[x][y + gap].fallRow = y;
                        grid[x][y + gap].row = y + gap;
                        grid[x][y].falling = 0;
                        grid[x][y].type = -1;
                        grid[x][y].state = 0;
                        grid[x][y].flash = 0;
                    }
                }
            }
            if (moved < heldRow + gap && heldRow != -99 && skipped == 0) {
                gap--;
                heldGap = 0;
            }
            // New tiles are spawned only in stages 0 and 4. The n-th new tile goes to row n, or
            // n+1 past the held cell, starting at fallRow spawned-gap above the board. With a gap
            // of 2, the tiles in rows 0 and 1 start at -2 and -1, and both fall two rows.
            if (stage == 0 || stage == 4) {
                int spawned = 0;
                for (int n = 0; n < gap - heldGap; n++) {
                    int shift;
                    if (moved >= heldRow + gap && row != 0 || heldRow == -99 || skipped != 0) {
                        shift = 0;
                    } else if (row <= n) {
                        shift = 1;
                    } else {
                        shift = 0;
                    }
                    grid[x][n + shift].type = randomInt(7);
                    grid[x][n + shift].state = 0;
                    grid[x][n + shift].flash = 0;
                    grid[x][n + shift].col = x;
                    grid[x][n + shift].row = n + shift;
                    grid[x][n + shift].fallRow = spawned - gap;
                    grid[x][n + shift].falling = 1;
                    spawned++;
                }
            }
            heldRow = -99;
            heldGap = 0;
        }
    }

    /**
     * Vibrates for 500 ms when enabled; failures are ignored.
     */
    private void vibrate() {
        if (vibrateOn == 0) {
            return;
        }
        try {
            Display.getDisplay(nutty_kitchenMIDlet.instance).vibrate(500);
        } catch (Exception ex) {
        }
    }

    // Draws a number digit by digit in one of several fonts
    private void drawNumber(Graphics g, int style, int x, int y, int value, int spacing, boolean leftToRight) {
        // Counts digits (0 to 9 give 1, 1234 gives 4) and sets divisor to 10 to that power.
        int digits = 1;
        int divisor = 1;
        for (int power = 10; value / power != 0; power *= 10) {
            digits++;
        }
        for (int n = 0; n < digits; n++) {
            divisor *= 10;
        }
        // Styles 3, 6 and 7 first draw a prefix sprite one spacing to the left of the leading
        // digit.
        if (style == 3) {
            clipMode = true;
            drawSprite(g, 1, x - 30 - digits * spacing, y * 3 / 4, 5, 10, 0, 195, 0);
            clipMode = false;
        } else if (style == 6) {
            drawSprite(g, 13, x - digits * spacing, y, 20, 20, 3, 170, 0);
        } else if (style == 7) {
            drawSprite(g, 12, x - digits * spacing, y, 20, 20, 240, 120, 0);
        }
        // Digits come out most significant first, as value%divisor divided by divisor/10, so 1234
        // gives 1, 2, 3, 4. The leading digit is drawn (digits-1)*spacing from x, so with
        // leftToRight false, x is where the last digit goes.
        for (int n = digits - 1; n >= 0; n--) {
            if (digits > n) {
                int digit;
                if (value == 0) {
                    digit = 0;
                } else {
                    digit = value % divisor;
                }
                if (digit > 0 && divisor > 9) {
                    digit /= divisor / 10;
                }
                // Styles 0 and 3 draw in clip mode. Style 0 scales both coordinates itself; style
                // 3 scales only y.
                if (style == 0) {
                    if (leftToRight) {
                        clipMode = true;
                        drawSprite(g, 1, (x + n * spacing) * 3 / 4, y * 3 / 4, 7, 13, digit * 7, 30, 0);
                        clipMode = false;
                    } else {
                        clipMode = true;
                        drawSprite(g, 1, (x - n * spacing) * 3 / 4, y * 3 / 4, 7, 13, digit * 7, 30, 0);
                        clipMode = false;
                    }
                } else if (style == 3) {
                    if (leftToRight) {
                        clipMode = true;
                        drawSprite(g, 1, x - 30 + n * spacing, y * 3 / 4, 5, 10, digit * 5 + 5, 195, 0);
                        clipMode = false;
                    } else {
                        clipMode = true;
                        drawSprite(g, 1, x - 30 - n * spacing, y * 3 / 4, 5, 10, digit * 5 + 5, 195, 0);
                        clipMode = false;
                    }
                } else if (style != 5 && style != 6) {
                    // Style 7 uses digit+1 as a cell index in image 12, two cells per row. Styles
                    // 5 and 6 use it in image 13, six per row.
                    if (style == 7) {
                        digit++;
                        if (leftToRight) {
                            drawSprite(g, 12, x + n * spacing, y, 20, 20, digit % 2 * 20 + 240, digit / 2 * 20 + 120, 0);
                        } else {
                            drawSprite(g, 12, x - n * spacing, y, 20, 20, digit % 2 * 20 + 240, digit / 2 * 20 + 120, 0);
                        }
                    } else if (leftToRight) {
                        drawSprite(g, 1, x + n * spacing, y, digit % 5 * 20 + 20, digit / 5 * 15 + 9, 20, 15, 0);
                    } else {
                        drawSprite(g, 1, x - n * spacing, y, digit % 5 * 20 + 20, digit / 5 * 15 + 9, 20, 15, 0);
                    }
                } else {
                    digit++;
                    if (leftToRight) {
                        drawSprite(g, 13, x + n * spacing, y, 20, 20, digit % 6 * 20 + 190 - 187, digit / 6 * 20 + 170, 0);
                    } else {
                        drawSprite(g, 13, x - n * spacing, y, 20, 20, digit % 6 * 20 + 190 - 187, digit / 6 * 20 + 170, 0);
                    }
                }
                divisor /= 10;
            }
        }
    }

    /**
     * With no tile held, nothing changes, and true lets the cursor just move. Otherwise both cells
     * get a swapDir telling drawGame where each tile slides from (0 from below, 1 from above, 2
     * from the right, 3 from the left), and the types are exchanged. If the neighbour is flashing
     * or falling, both marks are undone and false keeps the cursor still. The caller checks the
     * board edge first.
     */
    private boolean trySwap(int col, int row, int direction) {
        int otherCol = 0;
        int otherRow = 0;
        if (cursorHeld == 0) {
            return true;
        }
        if (direction == 0) {
            otherCol = col;
            otherRow = row - 1;
            grid[col][row].swapDir = 1;
            grid[otherCol][otherRow].swapDir = 0;
        } else if (direction == 1) {
            otherCol = col;
            otherRow = row + 1;
            grid[col][row].swapDir = 0;
            grid[otherCol][otherRow].swapDir = 1;
        } else if (direction == 2) {
            otherCol = col - 1;
            otherRow = row;
            grid[col][row].swapDir = 3;
            grid[otherCol][otherRow].swapDir = 2;
        } else if (direction == 3) {
            otherCol = col + 1;
            otherRow = row;
            grid[col][row].swapDir = 2;
            grid[otherCol][otherRow].swapDir = 3;
        }
        if (grid[otherCol][otherRow].flash <= 0 && grid[otherCol][otherRow].falling <= 0) {
            int type = grid[col][row].type;
            grid[col][row].type = grid[otherCol][otherRow].type;
            grid[otherCol][otherRow].type = type;
            return true;
        }
        grid[col][row].swapDir = -1;
        grid[otherCol][otherRow].swapDir = -1;
        return false;
    }

    /**
     * Resets sceneStep, so the new scene initialises itself. Images are reloaded only when
     * entering or leaving play, when none are loaded, or when going from splash to menu, because
     * the menu screens share one image group. Keys are cleared in every case.
     */
    private void setScene(int next) {
        sceneStep = 0;
        int previous = scene;
        scene = next;
        if (previous == 11 && scene != 11 || previous != 11 && scene == 11 || sprites == null || scene == 10 && previous == 9) {
            stopMusic();
            loadImages();
        }
        clearKeys();
    }

    /**
     * Frees the old images before loading the scene's group, and repaints after each image so
     * paint's progress bar advances. Play loads images 0-11, which shows 12 blocks.
     */
    private void loadImages() {
        sprites = null;
        System.gc();
        int first = 0;
        int last = 0;
        switch (scene) {
            case 9:
                first = 18;
                last = 20;
                break;
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
                first = 12;
                last = 17;
                break;
            case 11:
                first = 0;
                last = 11;
                break;
            default:
                System.out.println("loadImage wrong!!!1" + scene);
                break;
        }
        loadTotal = last - first + 1;
        loadingFlag = true;
        loadDone = 0;
        repaint();
        serviceRepaints();
        for (int n = first; n <= last; n++) {
            // loadImage reopens the resource for every index and skips the entries before it.
            loadImage("/img.dat", n);
            loadDone++;
            repaint();
            serviceRepaints();
        }
        loadingFlag = false;
        loadedFlag = true;
    }

    // Reads one image (or all when index is -1) from the packed image file
    private void loadImage(String path, int index) {
        try {
            // Layout: an int count, then for each image a short byte length followed by that many
            // bytes of image data. The first call after sprites is nulled creates the 21-slot
            // array. A failure prints a message.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readInt();
            if (sprites == null) {
                sprites = new Image[21];
            }
            for (int n = 0; n < count; n++) {
                short length = in.readShort();
                if (index == -1) {
                    byte[] data = new byte[length];
                    in.readFully(data);
                    sprites[n] = Image.createImage(data, 0, length);
                } else if (n != index) {
                    in.skipBytes(length);
                } else if (n == index) {
                    byte[] data = new byte[length];
                    in.readFully(data);
                    sprites[n] = Image.createImage(data, 0, length);
                }
            }
            in.close();
        } catch (Exception ex) {
            System.out.println("create Image wrong!");
        }
    }

    /**
     * Scans each cell in state 1, meaning changed since its last check, and floods its same-type
     * neighbours. A group of at least minMatchSize is flagged for removal, schedules the clear,
     * and launches an effect toward its ingredient column. In normal play after the countdown it
     * also feeds the gauge. Cell states: 0 checked, 1 needs a check, 2 boundary for this flood, 3
     * in the current group, 5 different type still awaiting its own check, 6 flagged.
     */
    private void findMatches() {
        int matched = 0;
        int col = cursorCol;
        int row = cursorRow;
        // The held tile's cell, shifted to the target during a move, is kept out of every flood.
        if (moveStep > 0) {
            if (moveDirection == 0) {
                row--;
            } else if (moveDirection == 1) {
                row++;
            } else if (moveDirection == 2) {
                col--;
            } else if (moveDirection == 3) {
                col++;
            }
        }
        matchTotal = 0;
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                if (grid[x][y].state == 1) {
                    if (grid[x][y].type >= 0) {
                        matchRun = 1;
                        grid[x][y].state = 3;
                        // With a tile held, its cell is marked as a boundary so no group can
                        // include it, and a scan starting on that cell counts only itself.
                        if (cursorHeld == 1) {
                            grid[col][row].state = 2;
                            if (x != col || y != row) {
                                floodMatch(x, y);
                            }
                        } else {
                            floodMatch(x, y);
                        }
                        if (matchRun >= minMatchSize) {
                            matched = 1;
                            matchTotal += matchRun;
                            if (level > 0 && stage == 0) {
                                // Example: level 2, comboCount 2 from earlier scans, 6 tiles
                                // matched so far in this scan: 2*6/7+1 = 2 points. The 384 cap is
                                // four times the full bar.
                                gaugeTarget += comboCount * matchTotal / (6 + level / 2) + 1;
                                if (gaugeTarget > 384) {
                                    gaugeTarget = 384;
                                }
                            }
                            if (stage == 0) {
                                clearDelay = 4;
                            } else {
                                clearDelay = 3;
                            }
                            // If all 10 effects are busy, no effect is launched for this run, and
                            // nothing is counted as pending.
                            for (int n = 0; n < 10; n++) {
                                if (effects[n].active) {
                                    continue;
                                }
                                effects[n].active = true;
                                // Normal play adds one pending block per group, and the bonus
                                // stage adds two.
                                pendingStack[grid[x][y].type] += stage == 0 ? 1 : 2;
                                effects[n].kind = grid[x][y].type;
                                // The start point is the group's first cell, in hundredths: cell
                                // (2, 3) starts at x 7450, y 7900.
                                effects[n].x = (x * 25 + 12) * 100 + 1250;
                                effects[n].y = (y * 20 + 19) * 100;
                                effects[n].age = 0;
                                if (stage == 0) {
                                    effects[n].toLine = false;
                                } else {
                                    effects[n].toLine = true;
                                }
                                break;
                            }
                            markTiles(0);
                        } else {
                            markTiles(0);
                        }
                        matchRun = 0;
                    } else {
                        markTiles(0);
                    }
                } else if (grid[x][y].state != 6) {
                    // Cells that do not need a check lose their temporary marks, except flagged
                    // ones.
                    grid[x][y].state = 0;
                }
            }
        }
        // A scan without any match ends the combo, after recording bestCombo capped at 99.
        if (matched == 0) {
            if (comboCount > bestCombo) {
                bestCombo = comboCount;
                if (bestCombo > 99) {
                    bestCombo = 99;
                }
            }
            comboCount = 0;
            return;
        }
        comboCount++;
    }

    /**
     * Depth-first growth of a group over the four neighbours still at state 0 or 1. A same-type
     * neighbour joins the group (state 3, matchRun+1) and is expanded in turn. A different one
     * becomes 5 if it still needs its own check, otherwise 2, so this flood passes it by.
     * Recursion depth is at most the board's 56 cells.
     */
    private void floodMatch(int col, int row) {
        if (col > 0 && grid[col - 1][row].state < 2) {
            if (grid[col][row].type == grid[col - 1][row].type) {
                matchRun++;
                grid[col - 1][row].state = 3;
                floodMatch(col - 1, row);
            } else if (grid[col - 1][row].state != 1 && grid[col - 1][row].state != 5) {
                grid[col - 1][row].state = 2;
            } else {
                grid[col - 1][row].state = 5;
            }
        }
        if (col < gridCols - 1 && grid[col + 1][row].state < 2) {
            if (grid[col][row].type == grid[col + 1][row].type) {
                matchRun++;
                grid[col + 1][row].state = 3;
                floodMatch(col + 1, row);
            } else if (grid[col + 1][row].state != 1 && grid[col + 1][row].state != 5) {
                grid[col + 1][row].state = 2;
            } else {
                grid[col + 1][row].state = 5;
            }
        }
        if (row > 0 && grid[col][row - 1].state < 2) {
            if (grid[col][row].type == grid[col][row - 1].type) {
                matchRun++;
                grid[col][row - 1].state = 3;
                floodMatch(col, row - 1);
            } else if (grid[col][row - 1].state != 1 && grid[col][row - 1].state != 5) {
                grid[col][row - 1].state = 2;
            } else {
                grid[col][row - 1].state = 5;
            }
        }
        if (row < gridRows - 1 && grid[col][row + 1].state < 2) {
            if (grid[col][row].type == grid[col][row + 1].type) {
                matchRun++;
                grid[col][row + 1].state = 3;
                floodMatch(col, row + 1);
                return;
            }
            if (grid[col][row + 1].state == 1 || grid[col][row + 1].state == 5) {
                grid[col][row + 1].state = 5;
                return;
            }
            grid[col][row + 1].state = 2;
        }
    }

    // Mode 0 flags a finished match for clearing, mode 1 removes the flagged tiles
    private void markTiles(int mode) {
        if (mode == 0) {
            for (int col = 0; col < gridCols; col++) {
                for (int row = 0; row < gridRows; row++) {
                    // Called after each flood. Cells of a large enough group become 6 with flash
                    // 1, which starts the flash animation. Cells of a group that was too small
                    // drop to 0, and cells still awaiting a check go back to 1.
                    if (grid[col][row].state == 3 && matchRun >= minMatchSize) {
                        grid[col][row].state = 6;
                        grid[col][row].flash = 1;
                    } else if (grid[col][row].state != 5 && grid[col][row].state != 1) {
                        if (grid[col][row].state != 6) {
                            grid[col][row].state = 0;
                        }
                    } else {
                        grid[col][row].state = 1;
                    }
                }
            }
        } else if (mode == 1) {
            // Flagged cells become empty (type -1), so dropTiles can fill the gaps.
            for (int col = 0; col < gridCols; col++) {
                for (int row = 0; row < gridRows; row++) {
                    if (grid[col][row].state == 6) {
                        grid[col][row].type = -1;
                        grid[col][row].state = 0;
                        grid[col][row].flash = 0;
                        grid[col][row].swapDir = -1;
                    } else if (grid[col][row].state != 5 && grid[col][row].state != 1) {
                        grid[col][row].state = 0;
                    } else {
                        grid[col][row].state = 1;
                    }
                }
            }
        }
    }

    /**
     * Step toward the effect's landing point: the remaining distance is halved at least once, and
     * again until both parts are within 999 hundredths, so steps shrink near the end. From 12000
     * away this gives 6000, 3000, 1500, then 750, a step of 7.5 units. When both halves round to
     * 0, the effect is put exactly on the target so drawGame's arrival test can match.
     */
    private void setEffectVelocity(int index) {
        int dx = (8 + effects[index].kind * 12) * 100 - effects[index].x;
        int dy = 16800 - effects[index].y;
        do {
            dx /= 2;
            dy /= 2;
        } while (dx >= 1000 || dy >= 1000 || dx <= -1000 || dy <= -1000);
        if (dx == 0 && dy == 0) {
            effects[index].x = (8 + effects[index].kind * 12) * 100;
            effects[index].y = 16800;
        }
        effects[index].dx = dx;
        effects[index].dy = dy;
    }

    /**
     * run() and loadImages request it through repaint and serviceRepaints. While loading, and once
     * more just after, it draws the progress screen. In the splash scene it draws one of three
     * logos on white. Otherwise it copies the back buffer and, in the pause scene, overlays the
     * pause panel.
     */
    public final void paint(Graphics g) {
        if (!loadingFlag && !loadedFlag) {
            if (scene == 9) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Logo 18 shows for the first 20 frames, 19 until frame 80, then 20.
                if (introCounter < 20) {
                    g.drawImage(sprites[18], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                if (introCounter >= 20 && introCounter < 80) {
                    g.drawImage(sprites[19], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                g.drawImage(sprites[20], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            if (scene == 17) {
                // The panel slides 20 units per frame for seven frames. fadingOut picks the other
                // panel art and, once fully shown, adds the soft-key labels.
                if (fadeFrame < 7) {
                    drawSprite(g, 11, 14, 8 + fadeFrame * 20 - 150, 194, 142, 0, 0, 0);
                    if (fadingOut) {
                        drawSprite(g, 11, 14, 8 + fadeFrame * 20 - 110, 194, 48, 0, 280, 0);
                    } else {
                        drawSprite(g, 11, 14, 8 + fadeFrame * 20 - 130, 194, 84, 0, 194, 0);
                    }
                } else if (fadeFrame >= 7) {
                    drawSprite(g, 11, 14, 8, 194, 142, 0, 0, 0);
                    if (fadingOut) {
                        drawSprite(g, 11, 14, 48, 194, 48, 0, 280, 0);
                        drawSprite(g, 11, 3, (screenHeight - 23) * 4 / 3, 54, 28, 70, 334, 0);
                        drawSprite(g, 11, 183, (screenHeight - 23) * 4 / 3, 54, 28, 7, 334, 0);
                    } else {
                        drawSprite(g, 11, 14, 28, 194, 84, 0, 194, 0);
                    }
                }
            }
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("载入中...", screenWidth / 2 - 30, screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
            for (int n = 0; n < loadTotal; n++) {
                if (n < loadDone) {
                    // Blocks are 13 pixels apart and centred: 12 blocks span 156 pixels and start
                    // at 42 on a 240-pixel screen. The first loadDone of them are red.
                    drawLoadingBlock(g, 0xff0000, (screenWidth - loadTotal * 13) / 2 + n * 13, screenHeight / 2 + 20);
                } else {
                    drawLoadingBlock(g, 0xffffff, (screenWidth - loadTotal * 13) / 2 + n * 13, screenHeight / 2 + 20);
                }
            }
            if (loadedFlag) {
                loadedFlag = false;
            }
        }
    }

    /**
     * Runs the pause scene: moves the panel in or out, latches keys itself because drawBackground
     * is not called while paused, and acts on them.
     */
    private void updatePauseMenu() {
        if (!fadingOut && fadeFrame < 7) {
            fadeFrame++;
        } else if (fadingOut && fadeFrame >= 0) {
            fadeFrame--;
        }
        synchronized (this) {
            keysPrev = keysHeld;
            keysHeld = keyState | keyBuffer;
            keysPressed = keyBuffer & ~keysPrev;
            keyBuffer = 0L;
        }
        // Fire or left soft resumes a pause opened with the right soft key. A left-soft pause
        // resumes only on left soft, and its right soft key leaves for the main menu instead.
        if (!pausedByLeftSoft && (wasPressed(keyFire) || wasPressed(keyLeftSoft)) || wasPressed(keyLeftSoft) && pausedByLeftSoft) {
            fadingOut = true;
        } else if (wasPressed(keyRightSoft) && pausedByLeftSoft) {
            // Suspends the game: its sceneStep is saved, and the menu is entered in its slide-in
            // step. scene is set directly and images loaded here, so setScene does not reset
            // sceneStep.
            menuIndex = 0;
            savedSceneStep = sceneStep;
            gameSuspended = true;
            slideX = 240;
            menuTimer = 0;
            scene = 10;
            stopMusic();
            sceneStep = 4;
            subMode = 3;
            loadImages();
            pausedByLeftSoft = false;
        }
        tick = (short) ((tick + 1) % 10000);
        // Once the panel has slid away, play continues with the same state. scene is set directly,
        // so the game is not reinitialised.
        if (fadeFrame < 0) {
            scene = 11;
            clearKeys();
            if (pausedByLeftSoft) {
                pausedByLeftSoft = false;
            }
        }
    }

    /**
     * Draws one 10-pixel progress block in the given colour, with the loading image on top when it
     * exists.
     */
    private void drawLoadingBlock(Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, 10, 10);
        if (loadingImage != null) {
            g.drawImage(loadingImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Clears the buffer, paints the backdrop colour over the view, then latches input. run() calls
     * it first on every drawn frame, so the scene methods see this frame's keys.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (scene == 11) {
            if (backdropDrawn != 1) {
                setDrawColor(0, 0, 0);
                fillArea(g, -offsetX * 2, -offsetY * 2, clipWidth, clipHeight, 2);
                backdropDrawn = 1;
            }
            setDrawColor(255, 168, 0);
            fillArea(g, 0, 0, screenWidth * 2, clipHeight, 2);
        } else {
            if (backdropDrawn != 1) {
                setDrawColor(0, 0, 0);
                fillArea(g, -offsetX * 2, -offsetY * 2, clipWidth, clipHeight, 2);
                backdropDrawn = 1;
            }
            // The menu and high-score screens also get a black band across the bottom.
            if (scene == 14 || scene == 10) {
                setDrawColor(0, 0, 0);
                fillArea(g, -offsetX * 2, clipHeight - 32 - offsetY * 2, clipWidth, 32 + offsetY * 2, 2);
            }
            setDrawColor(255, 168, 0);
            fillArea(g, 0, 0, screenWidth * 2, clipHeight, 2);
        }
        // Synchronized with keyPressed. keysPressed holds buffered presses that were not held at
        // the previous latch, so a key held for many frames reports a press only on its first
        // frame.
        synchronized (this) {
            keysPrev = keysHeld;
            keysHeld = keyState | keyBuffer;
            keysPressed = keyBuffer & ~keysPrev;
            keyBuffer = 0L;
        }
    }

    /**
     * Draws what sits above the scene: the score bar, chain count and pause keys in play, the exit
     * prompt on the menu, and the strip wipes between results and high scores. It also advances
     * tick once per frame.
     */
    private void drawOverlay(Graphics g) {
        int fadeHeight = 0;
        if (scene == 11) {
            drawSprite(g, 0, 0, (screenHeight - 23 - offsetY) * 4 / 3, (screenWidth + 5) * 4 / 3, 32, 0, 40, 0);
            drawNumber(g, 0, 160, (screenHeight - 15 - offsetY) * 4 / 3, score, 12, false);
            // A chainCount of 2 shows one sprite. Higher values show chainCount-1 in up to three
            // digits, so 12 shows 11.
            int chain = chainCount;
            if (chain > 999) {
                chain = 999;
            }
            if (chain > 1) {
                if (chain == 2) {
                    drawSprite(g, 0, 100, 213, 88, 30, 190, 176, 0);
                } else {
                    drawSprite(g, 0, 80, 213, 88, 30, 190, 176, 0);
                    drawSprite(g, 0, 140, 213, 50, 30, 226, 280, 0);
                    if (--chain < 10) {
                        drawSprite(g, 0, 186, 211, 24, 34, chain % 10 * 24, 240, 0);
                    } else if (chain < 100) {
                        drawSprite(g, 0, 186, 211, 24, 34, chain / 10 * 24, 240, 0);
                        drawSprite(g, 0, 206, 211, 24, 34, chain % 10 * 24, 240, 0);
                    } else {
                        drawSprite(g, 0, 186, 211, 24, 34, chain / 100 * 24, 240, 0);
                        drawSprite(g, 0, 206, 211, 24, 34, chain % 100 / 10 * 24, 240, 0);
                        drawSprite(g, 0, 226, 211, 24, 34, chain % 10 * 24, 240, 0);
                    }
                }
            }
            setDrawColor(255, 168, 0);
            fillArea(g, 0, viewHeight * 2, viewWidth * 2, screenHeight - viewHeight + 2, 2);
            // Either soft key pauses. The left key is remembered because that pause offers the
            // main menu.
            if (wasPressed(keyLeftSoft)) {
                pausedByLeftSoft = true;
                scene = 17;
                fadingOut = false;
                stopMusic();
                clearKeys();
            }
            if (wasPressed(keyRightSoft)) {
                scene = 17;
                fadingOut = false;
                stopMusic();
                clearKeys();
            }
        } else if (scene == 10) {
            // Exit prompt: in sceneStep 4 it slides with the menu. Once the menu has settled, left
            // soft confirms and right soft cancels. Confirming with a suspended game abandons that
            // game and restarts the menu; otherwise the program exits.
            if (exitPrompt) {
                if (sceneStep == 4) {
                    g.setColor(255, 0, 0);
                    g.setClip(offsetX, offsetY, screenWidth, screenHeight);
                    if (gameSuspended) {
                        drawSprite(g, 16, slideX + 50, 89, 133, 28, 200, 0, 0);
                    } else {
                        drawSprite(g, 16, slideX + 50, 89, 133, 28, 233, 190, 0);
                    }
                    drawSprite(g, 15, 30 + slideX, (screenHeight - 23) * 4 / 3, 54, 30, 0, 320, 0);
                    drawSprite(g, 15, screenWidth - 25 + slideX - offsetX * 4, (screenHeight - 23 - offsetY * 2) * 4 / 3, 54, 30, 56, 320, 0);
                } else {
                    g.setColor(255, 0, 0);
                    g.setClip(offsetX, offsetY, screenWidth, screenHeight);
                    if (gameSuspended) {
                        drawSprite(g, 16, 50, 89, 133, 28, 200, 0, 0);
                    } else {
                        drawSprite(g, 16, 50, 89, 133, 28, 233, 190, 0);
                    }
                    drawSprite(g, 15, 30, (screenHeight - 23 - offsetY * 2) * 4 / 3, 54, 30, 0, 320, 0);
                    drawSprite(g, 15, screenWidth - 25 - offsetX * 4, (screenHeight - 23 - offsetY * 2) * 4 / 3, 54, 30, 56, 320, 0);
                    if (wasPressed(keyLeftSoft)) {
                        if (gameSuspended) {
                            gameSuspended = false;
                            exitPrompt = false;
                            setScene(10);
                        } else {
                            exitGame();
                        }
                    } else if (wasPressed(keyRightSoft)) {
                        slideX = 240;
                        menuTimer = 0;
                        sceneStep = 4;
                        subMode = 3;
                        exitPrompt = false;
                    }
                }
            }
        } else if (scene != 12) {
            if (scene == 14) {
                if (subMode == 0) {
                    drawSprite(g, 12, 93 + slideX, (screenHeight - 32 - offsetY * 2) * 4 / 3, 54, 30, 60, 240, 0);
                } else if (subMode == 1) {
                    // Wipe reveal: each strip's cover shrinks from 55 as its counter grows 4 per
                    // frame. Counters start at (n-6)*6, so the bottom strip opens first and the
                    // top one last. animStage becomes 2 when the top strip clears, 23 frames in.
                    if (animStage > 0) {
                        drawSprite(g, 12, 93, (screenHeight - 32 - offsetY * 2) * 4 / 3, 54, 30, 0, 240, 0);
                    }
                    if (animStage == 1) {
                        setDrawColor(0, 0, 0);
                        for (int n = 0; n < 7; n++) {
                            scrollOffsets[n] += 4;
                            int stripHeight;
                            if (scrollOffsets[n] > 0) {
                                if ((stripHeight = 55 - scrollOffsets[n]) < 0) {
                                    stripHeight = 0;
                                    if (n == 0) {
                                        animStage = 2;
                                    }
                                }
                            } else {
                                stripHeight = 55;
                            }
                            fillArea(g, 0, n * 50 - offsetY, clipWidth, stripHeight, 2);
                        }
                    }
                }
            } else if (scene == 16) {
                drawSprite(g, 15, 0, 0, 240, 10, 0, 0, 0);
                drawSprite(g, 15, 0, (screenHeight - 15) * 4 / 3, 240, 22, 0, 12, 0);
            } else if (scene == 13 && animStage == 1) {
                // The results wipe covers the screen strip by strip, with counters starting at
                // -n*6. When the last strip is fully covered, the high-score screen opens in its
                // wipe-in mode.
                setDrawColor(0, 0, 0);
                for (int n = 0; n < 7; n++) {
                    scrollOffsets[n] += 4;
                    if (scrollOffsets[n] > 0) {
                        if ((fadeHeight = scrollOffsets[n]) > 55) {
                            fadeHeight = 55;
                        }
                    } else {
                        fadeHeight = 0;
                    }
                    fillArea(g, 0, n * 50 - offsetY, clipWidth, fadeHeight, 2);
                }
                if (fadeHeight == 55) {
                    animStage = 0;
                    subMode = 1;
                    setScene(14);
                }
            }
        }
        tick = (short) ((tick + 1) % 10000);
        if (cooldown >= 0) {
            cooldown--;
        }
        if (redrawNeeded) {
            redrawNeeded = false;
        }
    }

    /**
     * Title screen and main menu in three steps. Step 3 is the title, with its opening slide,
     * decorations and start key. Step 2 slides the menu in and reads selection keys. Step 4 either
     * slides the menu in from the right (subMode 3) or slides it out and then opens the chosen
     * entry.
     */
    private void drawMainMenu(Graphics g) {
        // Scroll speed for each decoration type, in design units per frame.
        int[] itemSpeeds = {4, 4, 6, 5, 3, 3, 2};
        setDrawColor(255, 255, 255);
        fillArea(g, 0, 0, viewWidth * 2, screenHeight + 30, 2);
        if (sceneStep == 0) {
            menuFrame = 0;
            menuTimer = 0;
            slideTimer = 0;
            slideX = -450;
            menuChoice = 0;
            frozen = false;
            introTimer = 0;
            startLevelPick = 0;
            for (int n = 0; n < 10; n++) {
                itemType[n] = -1;
                itemActive[n] = false;
                itemSpeed[n] = 10;
                itemX[n] = 240;
                itemFrame[n] = 0;
            }
            sceneStep = 3;
        }
        menuFrame++;
        if (sceneStep == 3) {
            // Opening slide: from frame 16, slideX rises from -450 by 3, 6, 9 and so on per frame
            // until clamped at 14. It snaps to 0 when introTimer passes 38, which also ends this
            // part.
            if (introTimer < 40) {
                if (!frozen) {
                    introTimer++;
                    if (introTimer > 15) {
                        slideX += (introTimer - 15) * 3;
                    }
                    if (introTimer > 38) {
                        slideX = 0;
                        introTimer = 50;
                    } else if (slideX > 14) {
                        slideX = 14;
                    }
                }
                if (slideX > 0) {
                    setDrawColor(0, 0, 0);
                    fillArea(g, 0, 0, slideX - 6, screenHeight, 2);
                }
                drawSprite(g, 17, 84 + slideX + 450, 154, 76, 64, 0, 0, 0);
            }
            // After a start key, slideX backs off by 2, 4, 6, 8 and 10 over five frames. It then
            // grows by 3*slideTimer per frame, wiping the title away, and past 240 the menu step
            // begins.
            if (slideTimer > 0) {
                if (slideTimer < 6) {
                    if (!frozen) {
                        slideX -= slideTimer * 2;
                    }
                    setDrawColor(255, 255, 255);
                    if (slideX < 0) {
                        fillArea(g, 240 + slideX, 14, -slideX, 203, 2);
                    }
                } else {
                    if (!frozen) {
                        slideX += slideTimer * 3;
                        if (slideX > 240) {
                            sceneStep = 2;
                            menuTimer = 0;
                        }
                    }
                    setDrawColor(255, 255, 255);
                    fillArea(g, 0, 0, slideX, screenHeight, 2);
                    if (slideX < 0) {
                        fillArea(g, 240 + slideX, 14, -slideX, 203, 2);
                    }
                }
                if (!frozen) {
                    slideTimer++;
                }
            }
            drawSprite(g, 15, slideX - 6, 10, 220, 170, 0, 40, 0);
            if (menuFrame % 25 < 20) {
                drawSprite(g, 15, slideX + 62, 147, 128, 25, 110, 320, 0);
            }
            drawSprite(g, 15, slideX + 42, 198, 24, 20, 0, 210, 0);
            // Decorations scroll left at their type's speed and are freed once past -25.
            for (int n = 0; n < 10; n++) {
                if (itemActive[n]) {
                    drawSprite(g, 15, itemX[n], 178 + itemFrame[n] % 3 / 2 * 2, 40, 40, itemType[n] % 4 * 40 + 60,
                            itemType[n] / 4 * 40 + 230, 0);
                    if (!frozen) {
                        itemX[n] -= itemSpeed[n];
                        itemFrame[n]++;
                    }
                    if (itemX[n] < -25) {
                        itemActive[n] = false;
                    }
                }
            }
            drawSprite(g, 15, slideX - 6, 129, 58, 90, 0, 230, 0);
            if (slideTimer > 0) {
                for (int n = 0; n < 6; n++) {
                    for (int k = 0; k < (slideX - 256) / 48 + 2; k++) {
                        drawSprite(g, 15, slideX - 256 - k * 48 + 17, n * 40 + 1, 48, 40, 180, 270, 0);
                    }
                }
                if (slideTimer >= 6) {
                    setDrawColor(255, 255, 255);
                    fillArea(g, slideX - 200, 10, 6, 208, 2);
                    setDrawColor(0, 0, 0);
                    fillArea(g, slideX - 206, 10, 200, 208, 2);
                }
            }
            drawSprite(g, 15, 0, 0, 240, 10, 0, 0, 0);
            drawSprite(g, 15, 0, 218, 240, 23, 0, 12, 0);
            drawSprite(g, 15, slideX + 26, 222, 196, 18, 45, 210, 0);
            if (!frozen && introTimer > 40) {
                // About one frame in 20 spawns a decoration, at least six frames after the last
                // one.
                if (randomInt(20) == 13 && menuFrame - menuTimer > 5) {
                    for (int n = 0; n < 10; n++) {
                        if (!itemActive[n]) {
                            itemActive[n] = true;
                            itemType[n] = randomInt(7);
                            itemSpeed[n] = itemSpeeds[itemType[n]];
                            itemX[n] = 240;
                            itemFrame[n] = 0;
                            menuTimer = menuFrame;
                            break;
                        }
                    }
                }
                if ((wasPressed(keyFire) || wasPressed(keyRightSoft)) && slideTimer == 0 && introTimer > 40) {
                    slideTimer = 1;
                }
            }
        } else if (sceneStep == 2) {
            if (!frozen) {
                slideX += slideTimer * 3;
                menuTimer++;
            }
            if (slideX <= 397) {
                for (int n = 0; n < 6; n++) {
                    for (int k = 0; k < (slideX - 256) / 48 + 2; k++) {
                        drawSprite(g, 15, slideX - 256 + k * 48 - 36, n * 40 + 1, 48, 40, 180, 270, 0);
                    }
                }
                if (slideTimer >= 6) {
                    setDrawColor(0, 0, 0);
                    fillArea(g, slideX - 206, 10, 200, 208, 2);
                }
            } else {
                for (int n = 0; n < 6; n++) {
                    for (int k = 0; k < 6; k++) {
                        drawSprite(g, 15, k * 48 - 36, n * 40 + 1, 48, 40, 180, 270, 0);
                    }
                }
            }
            if (!frozen) {
                slideTimer++;
            }
            drawSprite(g, 15, 0, 0, 240, 10, 0, 0, 0);
            drawSprite(g, 15, 0, 218, 240, 23, 0, 12, 0);
            int shift;
            // Menu slide-in with overshoot: -121, -58 and 5 over the first three frames, 26 for
            // three frames, 5 for one, then 0.
            if (menuTimer < 4) {
                shift = menuTimer * 63 - 184;
            } else if (menuTimer < 7) {
                shift = 26;
            } else if (menuTimer < 8) {
                shift = 5;
            } else {
                shift = 0;
            }
            drawSprite(g, 16, 28 + shift, 3, 184, 232, 0, 0, 0);
            if (!exitPrompt) {
                int startLift;
                // The highlighted entry uses the sprite row 20 units higher. The dots below the
                // first entry show startLevelPick.
                if (menuChoice == 0) {
                    startLift = -20;
                } else {
                    startLift = 0;
                }
                if (!gameSuspended) {
                    drawSprite(g, 16, 78 + shift, 57, 104, 20, 190, 50 + startLift, 0);
                } else {
                    drawSprite(g, 16, 78 + shift, 57, 94, 20, 190, 170 + startLift, 0);
                }
                for (int n = 0; n < 10; n++) {
                    drawSprite(g, 16, n * 12 + 61 + shift, 78, 11, 6, 250, 224, 0);
                }
                for (int n = 0; n < startLevelPick; n++) {
                    drawSprite(g, 16, n * 12 + 62 + shift, 78, 11, 6, 260, 224, 0);
                }
                int scoresLift;
                if (menuChoice == 1) {
                    scoresLift = -20;
                } else {
                    scoresLift = 0;
                }
                drawSprite(g, 16, 86 + shift, 89, 62, 20, 190, 90 + scoresLift, 0);
                for (int n = 0; n < 8; n++) {
                    drawSprite(g, 16, n * 12 + 73 + shift, 110, 11, 6, 250, 224, 0);
                }
                int helpLift;
                if (menuChoice == 2) {
                    helpLift = -20;
                } else {
                    helpLift = 0;
                }
                drawSprite(g, 16, 96 + shift, 121, 42, 20, 190, 130 + helpLift, 0);
                for (int n = 0; n < 6; n++) {
                    drawSprite(g, 16, n * 12 + 85 + shift, 142, 11, 6, 250, 224, 0);
                }
                int optionsLift;
                if (menuChoice == 3) {
                    optionsLift = -20;
                } else {
                    optionsLift = 0;
                }
                drawSprite(g, 16, 96 + shift, 150, 42, 20, 190, 210 + optionsLift, 0);
                for (int n = 0; n < 6; n++) {
                    drawSprite(g, 16, n * 12 + 85 + shift, 171, 11, 6, 250, 224, 0);
                }
                int exitLift;
                if (menuChoice == 4) {
                    exitLift = -20;
                } else {
                    exitLift = 0;
                }
                if (gameSuspended) {
                    drawSprite(g, 16, 78 + shift, 183, 94, 20, 252, 90 + exitLift, 0);
                } else {
                    drawSprite(g, 16, 78 + shift, 183, 94, 20, 235, 130 + exitLift, 0);
                }
                for (int n = 0; n < 10; n++) {
                    drawSprite(g, 16, n * 12 + 61 + shift, 204, 11, 6, 250, 224, 0);
                }
                // Keys are read only after the slide settles. Fire or right soft starts the
                // slide-out. Left and right change the start level, between 0 and maxLevel, only
                // on the first entry.
                if (!frozen && menuTimer > 8) {
                    if (wasPressed(keyFire) || wasPressed(keyRightSoft)) {
                        slideX = 0;
                        menuTimer = 5;
                        subMode = 0;
                        sceneStep = 4;
                        return;
                    }
                    if (wasPressed(keyUp)) {
                        if (menuChoice > 0) {
                            menuChoice--;
                        }
                    } else if (wasPressed(keyDown)) {
                        if (menuChoice < 4) {
                            menuChoice++;
                        }
                    } else if (wasPressed(keyLeft)) {
                        if (menuChoice == 0 && startLevelPick > 0) {
                            startLevelPick--;
                        }
                    } else if (wasPressed(keyRight) && menuChoice == 0 && startLevelPick < maxLevel) {
                        startLevelPick++;
                    }
                }
            }
        } else if (sceneStep == 4) {
            for (int n = 0; n < 6; n++) {
                for (int k = 0; k < 6; k++) {
                    drawSprite(g, 15, k * 48 - 36, n * 40 + 1, 48, 40, 180, 270, 0);
                }
            }
            drawSprite(g, 15, 0, 0, 240, 10, 0, 0, 0);
            drawSprite(g, 15, 0, 218, 240, 23, 0, 12, 0);
            menuTimer++;
            int shift;
            // Slide in from the right: 177, 114 and 51, then -26 for three frames, -5, then 0. At
            // 0 the step switches to 2 with slideTimer 200, so step 2 adds 600 to slideX each
            // frame and draws the full background.
            if (subMode == 3) {
                if (menuTimer < 4) {
                    shift = 240 - menuTimer * 63;
                } else if (menuTimer < 7) {
                    shift = -26;
                } else if (menuTimer < 8) {
                    shift = -5;
                } else {
                    shift = 0;
                    sceneStep = 2;
                    slideTimer = 200;
                    slideX = 400;
                }
                slideX = shift;
            } else {
                // Slide out: entered with menuTimer 5, so slideX grows by 18, 21, 24 and so on. On
                // a 240-pixel screen it passes 285 on the tenth frame, and the chosen entry opens.
                slideX += menuTimer * 3;
                shift = slideX;
            }
            drawSprite(g, 16, 28 + shift, 3, 184, 232, 0, 0, 0);
            if (!exitPrompt) {
                int startLift;
                if (menuChoice == 0) {
                    startLift = -20;
                } else {
                    startLift = 0;
                }
                if (!gameSuspended) {
                    drawSprite(g, 16, 78 + shift, 57, 104, 20, 190, 50 + startLift, 0);
                } else {
                    drawSprite(g, 16, 78 + shift, 57, 94, 20, 190, 170 + startLift, 0);
                }
                for (int n = 0; n < 10; n++) {
                    drawSprite(g, 16, n * 12 + 61 + shift, 78, 11, 6, 250, 224, 0);
                }
                for (int n = 0; n < startLevelPick; n++) {
                    drawSprite(g, 16, n * 12 + 62 + shift, 78, 11, 6, 260, 224, 0);
                }
                int scoresLift;
                if (menuChoice == 1) {
                    scoresLift = -20;
                } else {
                    scoresLift = 0;
                }
                drawSprite(g, 16, 86 + shift, 89, 62, 20, 190, 90 + scoresLift, 0);
                for (int n = 0; n < 8; n++) {
                    drawSprite(g, 16, n * 12 + 73 + shift, 110, 11, 6, 250, 224, 0);
                }
                int helpLift;
                if (menuChoice == 2) {
                    helpLift = -20;
                } else {
                    helpLift = 0;
                }
                drawSprite(g, 16, 96 + shift, 121, 42, 20, 190, 130 + helpLift, 0);
                for (int n = 0; n < 6; n++) {
                    drawSprite(g, 16, n * 12 + 85 + shift, 142, 11, 6, 250, 224, 0);
                }
                int optionsLift;
                if (menuChoice == 3) {
                    optionsLift = -20;
                } else {
                    optionsLift = 0;
                }
                drawSprite(g, 16, 96 + shift, 150, 42, 20, 190, 210 + optionsLift, 0);
                for (int n = 0; n < 6; n++) {
                    drawSprite(g, 16, n * 12 + 85 + shift, 171, 11, 6, 250, 224, 0);
                }
                int exitLift;
                if (menuChoice == 4) {
                    exitLift = -20;
                } else {
                    exitLift = 0;
                }
                if (gameSuspended) {
                    drawSprite(g, 16, 78 + shift, 183, 94, 20, 252, 90 + exitLift, 0);
                } else {
                    drawSprite(g, 16, 78 + shift, 183, 94, 20, 235, 130 + exitLift, 0);
                }
                for (int n = 0; n < 10; n++) {
                    drawSprite(g, 16, n * 12 + 61 + shift, 204, 11, 6, 250, 224, 0);
                }
                // Once the menu has slid off screen, open the chosen entry
                if (subMode != 3 && shift > screenWidth + 45) {
                    // Resuming a suspended game sets scene directly and restores savedSceneStep,
                    // so drawGame continues instead of resetting. Images are reloaded here because
                    // setScene is bypassed.
                    if (menuChoice == 0) {
                        fadeFrame = 0;
                        fadingOut = false;
                        if (!gameSuspended) {
                            setScene(11);
                            return;
                        }
                        scene = 11;
                        sceneStep = savedSceneStep;
                        stopMusic();
                        loadImages();
                        return;
                    }
                    if (menuChoice == 1) {
                        subMode = 0;
                        highlightIndex = -1;
                        setScene(14);
                        return;
                    }
                    if (menuChoice == 2) {
                        setScene(16);
                        return;
                    }
                    if (menuChoice == 3) {
                        setScene(12);
                        return;
                    }
                    if (menuChoice == 4) {
                        // The menu slides back in, and the prompt takes over its input.
                        slideX = 240;
                        menuTimer = 0;
                        // exitPrompt shows the prompt drawn by drawOverlay.
                        exitPrompt = true;
                        subMode = 3;
                    }
                }
            }
        }
    }

    // Fills or outlines a rectangle in the current draw color; coordinates are scaled to 3/4
    private void fillArea(Graphics g, int x, int y, int width, int height, int mode) {
        int scaledX = x * 3 / 4;
        int scaledY = y * 3 / 4;
        int scaledWidth = width * 3 / 4;
        int scaledHeight = height * 3 / 4;
        // Mode 0 draws nothing, 1 outlines and 2 fills. The clip is set to the same rectangle and
        // left in place, so drawHelp's text is clipped to the area it has just filled.
        if (mode == 0) {
            return;
        }
        if (mode == 1) {
            g.setColor(drawColor);
            g.setClip(offsetX + scaledX, offsetY + scaledY, scaledWidth, scaledHeight);
            g.drawRect(offsetX + scaledX, offsetY + scaledY, scaledWidth, scaledHeight);
            return;
        }
        if (mode == 2) {
            g.setColor(drawColor);
            g.setClip(offsetX + scaledX, offsetY + scaledY, scaledWidth, scaledHeight);
            g.fillRect(offsetX + scaledX, offsetY + scaledY, scaledWidth, scaledHeight);
        }
    }

    /**
     * Packs 0xRRGGBB, so (255, 168, 0) gives 0xFFA800.
     */
    private void setDrawColor(int r, int g, int b) {
        drawColor = r << 16 | g << 8 | b;
    }

    /**
     * Options screen. It slides in and lets the player move between back, sound and vibration,
     * toggling the last two. On leaving it saves the settings and hands over to the main menu's
     * slide-in.
     */
    private void drawOptions(Graphics g) {
        int shift = 0;
        if (sceneStep == 0) {
            frameCount = 0;
            slideX = 0;
            menuTimer = 0;
            menuIndex = 0;
            sceneStep = 2;
        }
        frameCount++;
        for (int n = 0; n < 6; n++) {
            for (int k = 0; k < 6; k++) {
                drawSprite(g, 15, k * 48 - 36, n * 40 + 1, 48, 40, 180, 271, 0);
            }
        }
        if (sceneStep == 2) {
            menuTimer++;
            // Slide-in positions -170, -107, -44 and 19, then 26 twice, 5, then 0. Keys wait until
            // slideX is 0.
            if (menuTimer < 5) {
                shift = menuTimer * 63 - 233;
            } else if (menuTimer < 7) {
                shift = 26;
            } else if (menuTimer < 8) {
                shift = 5;
            } else {
                shift = 0;
            }
            slideX = shift;
        } else if (sceneStep == 4) {
            menuTimer++;
            slideX -= menuTimer * 3;
            shift = slideX;
        }
        drawSprite(g, 15, 0, 0, 240, 10, 0, 0, 0);
        drawSprite(g, 15, 0, 218, 240, 23, 0, 12, 0);
        drawSprite(g, 16, 28 + shift, 3, 184, 232, 0, 0, 0);
        int backLift;
        if (menuIndex == 0) {
            backLift = -20;
        } else {
            backLift = 0;
        }
        drawSprite(g, 14, 96 + shift, 97, 90, 20, 4, 170 + backLift - 50, 0);
        for (int n = 0; n < 6; n++) {
            drawSprite(g, 14, n * 12 + 85 + shift, 118, 11, 6, 74, 80, 0);
        }
        int soundLift;
        if (menuIndex == 1) {
            soundLift = -20;
        } else {
            soundLift = 0;
        }
        drawSprite(g, 14, 70 + shift, 140, 58, 20, 4, 70 + soundLift - 50, 0);
        for (int n = 0; n < 10; n++) {
            drawSprite(g, 14, n * 12 + 61 + shift, 162, 11, 6, 74, 80, 0);
        }
        if (soundOn == 0) {
            drawSprite(g, 14, 152 + shift, 140, 18, 20, 84, 0, 0);
        } else {
            drawSprite(g, 14, 154 + shift, 140, 18, 20, 64, 0, 0);
        }
        int vibrateLift;
        if (menuIndex == 2) {
            vibrateLift = -20;
        } else {
            vibrateLift = 0;
        }
        drawSprite(g, 14, 70 + shift, 183, 94, 20, 4, 110 + vibrateLift - 50, 0);
        for (int n = 0; n < 10; n++) {
            drawSprite(g, 14, n * 12 + 61 + shift, 204, 11, 6, 74, 80, 0);
        }
        if (vibrateOn > 0) {
            drawSprite(g, 14, 156 + shift, 183, 22, 20, 4, 80, 0);
        } else {
            drawSprite(g, 14, 156 + shift, 183, 34, 20, 34, 80, 0);
        }
        if (sceneStep == 2) {
            if (slideX == 0) {
                if (wasPressed(keyDown)) {
                    if (menuIndex < 2) {
                        menuIndex++;
                    }
                    // Each handled key clears input, so a held key does not act again.
                    clearKeys();
                } else if (wasPressed(keyUp)) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    clearKeys();
                } else if (wasPressed(keyLeftSoft)) {
                    slideX = 0;
                    menuTimer = 5;
                    sceneStep = 4;
                } else if (wasPressed(keyFire) || wasPressed(keyRightSoft)) {
                    if (menuIndex == 0) {
                        slideX = 0;
                        menuTimer = 5;
                        sceneStep = 4;
                    } else if (menuIndex == 1) {
                        if (soundOn > 0) {
                            soundOn = 0;
                        } else {
                            soundOn = 1;
                        }
                        setSoundOn(soundOn);
                    } else if (menuIndex == 2) {
                        if (vibrateOn > 0) {
                            vibrateOn = 0;
                        } else {
                            vibrateOn = 1;
                        }
                        // Vibrating on the toggle gives feedback. It does nothing when vibration
                        // has just been turned off.
                        vibrate();
                    }
                    clearKeys();
                }
            }
        } else if (sceneStep == 4) {
            // Runs on the frame after leaving is chosen: settings are saved, and the menu starts
            // in its slide-in step.
            slideX = 240;
            menuTimer = 0;
            saveSettings();
            setScene(10);
            sceneStep = 4;
            subMode = 3;
        }
    }

    /**
     * High-score table. Entered from the menu (subMode 0), it slides in and later slides back out
     * to the menu. Entered from results (subMode 1), the strip wipe in drawOverlay reveals it and
     * the new entry blinks. Leaving that version restarts the main menu and drops any suspended
     * game.
     */
    private void drawHighScores(Graphics g) {
        int shift = 0;
        if (sceneStep == 0) {
            frameCount = 0;
            slideX = 0;
            menuTimer = 0;
            sceneStep = 2;
            if (subMode == 1) {
                animStage = 0;
            } else {
                animStage = 2;
            }
        }
        frameCount++;
        for (int n = 0; n < 6; n++) {
            for (int k = 0; k < 6; k++) {
                drawSprite(g, 12, k * 48 - 36, n * 40 + 2, 48, 40, 120, 240, 0);
            }
        }
        drawSprite(g, 12, 0, 0, 240, 10, 0, 0, 0);
        drawSprite(g, 12, 0, 222, 240, 23, 0, 218, 0);
        if (sceneStep == 2) {
            if (subMode == 0) {
                menuTimer++;
                if (menuTimer < 5) {
                    shift = menuTimer * 63 - 233;
                } else if (menuTimer < 7) {
                    shift = 26;
                } else if (menuTimer < 8) {
                    shift = 5;
                } else {
                    shift = 0;
                }
                slideX = shift;
            } else {
                if (animStage == 0) {
                    for (int n = 0; n < 7; n++) {
                        scrollOffsets[n] = (n - 6) * 6;
                    }
                    animStage = 1;
                }
                shift = 0;
                slideX = 0;
            }
        } else if (sceneStep == 4) {
            if (subMode == 0) {
                menuTimer++;
                slideX -= menuTimer * 3;
                shift = slideX;
            } else {
                shift = 0;
                slideX = 0;
            }
        }
        drawSprite(g, 12, 10 + shift, 10, 220, 204, 10, 10, 0);
        for (int n = 0; n < 5; n++) {
            drawSprite(g, 12, 28 + shift, 84 + n * 22, 40, 20, 240, 20 + n * 20, 0);
            // The star count is the stored score's last digit, and the score is drawn without it:
            // 500003 shows 500000 with three stars.
            for (int k = 0; k < highScores[n] % 10; k++) {
                drawSprite(g, 12, 188 - k * 22 + shift, 86 + n * 22, 18, 20, 240, 0, 0);
            }
            // The new entry is hidden for 6 frames out of every 35.
            if (subMode == 1 && highlightIndex == n && frameCount % 35 > 5) {
                drawNumber(g, 7, 196 + shift, 84 + n * 22, highScores[n] - highScores[n] % 10, 18, false);
            } else if (subMode != 1 || highlightIndex != n) {
                drawNumber(g, 7, 196 + shift, 84 + n * 22, highScores[n] - highScores[n] % 10, 18, false);
            }
        }
        if (sceneStep == 2) {
            // Leaving needs the slide finished and, after results, the wipe complete.
            if (slideX == 0 && (subMode != 1 || animStage == 2)
                    && (wasPressed(keyFire) || wasPressed(keyLeftSoft) || wasPressed(keyRightSoft))) {
                slideX = 0;
                menuTimer = 5;
                sceneStep = 4;
            }
        } else if (sceneStep == 4) {
            if (subMode == 0) {
                // Slides out until past -(screenWidth+45), then enters the menu's slide-in step.
                if (slideX < -screenWidth - 45) {
                    slideX = 240;
                    menuTimer = 0;
                    setScene(10);
                    sceneStep = 4;
                    subMode = 3;
                }
            } else {
                setScene(10);
                if (gameSuspended) {
                    gameSuspended = false;
                }
            }
        }
    }

    /**
     * Results screen. On entry it ranks the game, records the high score and max level, and saves.
     * It then reveals dishes, best combo, score and rank one by one. A key after the reveal starts
     * the wipe to the high-score table.
     */
    private void drawResults(Graphics g) {
        int[] rankScores = {1500, 2500, 5000, 7500};
        if (sceneStep == 0) {
            frameCount = 0;
            sceneStep = 2;
            animStage = 0;
            highlightIndex = -1;
            int rating;
            if (dishesServed > 0) {
                // The rating is the average payout per dish plus 50 per best-combo step. The rank
                // counts the thresholds it reaches: 3000 per dish with a best combo of 3 gives
                // 3150, which is rank 2.
                rating = score / dishesServed + bestCombo * 50;
            } else {
                rating = bestCombo * 50;
            }
            int r;
            for (r = 0; r < 4 && rankScores[r] <= rating; r++) {
            }
            rank = r;
            // The rank is stored in the last digit of the saved score
            score += rank + 1;
            // The new score is inserted before the first lower entry, so it goes after older equal
            // ones, and the last entry drops off. highlightIndex stays -1 if nothing is beaten.
            for (int n = 0; n < 5; n++) {
                if (highScores[n] >= score) {
                    continue;
                }
                for (int k = 4; k > n; k--) {
                    highScores[k] = highScores[k - 1];
                }
                highScores[n] = score;
                highlightIndex = n;
                break;
            }
            // maxLevel only grows, so the menu can offer higher start levels in later games.
            if (level > maxLevel) {
                maxLevel = level;
            }
            saveSettings();
            // The rank digit is removed again from the score shown on screen.
            score -= rank + 1;
        }
        for (int n = 0; n < 6; n++) {
            for (int k = 0; k < 6; k++) {
                drawSprite(g, 13, k * 48 - 36, n * 40 + 1, 48, 40, 54, 120, 0);
            }
        }
        setDrawColor(255, 170, 0);
        fillArea(g, 0, 0, 240, 6, 2);
        fillArea(g, 0, 222, 240, 30, 2);
        setDrawColor(255, 255, 255);
        fillArea(g, 0, 6, 240, 2, 2);
        fillArea(g, 0, 220, 240, 2, 2);
        setDrawColor(242, 101, 34);
        fillArea(g, 0, 8, 240, 2, 2);
        fillArea(g, 0, 218, 240, 2, 2);
        drawSprite(g, 16, 28, 3, 184, 232, 0, 0, 0);
        drawSprite(g, 13, 61, 51, 124, 24, 3, 0, 0);
        drawSprite(g, 13, 48, 76, 66, 22, 3, 30, 0);
        for (int n = 0; n < 6; n++) {
            drawSprite(g, 13, n * 12 + 122, 94, 10, 6, 3, 154, 0);
        }
        drawSprite(g, 13, 48, 104, 108, 22, 3, 60, 0);
        for (int n = 0; n < 3; n++) {
            drawSprite(g, 13, n * 12 + 158, 122, 10, 6, 3, 154, 0);
        }
        drawSprite(g, 13, 48, 132, 140, 22, 3, 90, 0);
        for (int n = 0; n < 12; n++) {
            drawSprite(g, 13, n * 12 + 50, 172, 10, 6, 3, 154, 0);
        }
        drawSprite(g, 13, 48, 188, 46, 22, 3, 120, 0);
        frameCount++;
        // Reveal times: dishes after frame 30, best combo after 60, score after 90, rank after
        // 130.
        if (frameCount > 30) {
            drawNumber(g, 5, 176, 78, dishesServed, 18, false);
        }
        if (frameCount > 60) {
            drawNumber(g, 5, 176, 106, bestCombo, 18, false);
        }
        if (frameCount > 90) {
            drawNumber(g, 6, 176, 156, score, 18, false);
        }
        if (frameCount > 130) {
            drawSprite(g, 13, 102, 180, 100, 40, 143, rank * 40, 0);
        }
        if (sceneStep == 2) {
            // A key jumps to the next reveal point, and after frame 151 it leaves.
            if (wasPressed(keyFire) || wasPressed(keyRightSoft)) {
                if (frameCount > 151) {
                    sceneStep = 4;
                } else if (frameCount > 131) {
                    frameCount = 150;
                } else if (frameCount > 91) {
                    frameCount = 130;
                } else if (frameCount > 61) {
                    frameCount = 90;
                } else if (frameCount > 31) {
                    frameCount = 60;
                } else {
                    frameCount = 30;
                }
            }
        } else if (sceneStep == 4 && animStage == 0) {
            // Starts the wipe: counters at -n*6 make the top strip cover first. drawOverlay runs
            // the wipe and switches scenes.
            for (int n = 0; n < 7; n++) {
                scrollOffsets[n] = -n * 6;
            }
            animStage = 1;
        }
    }

    /**
     * Help text: nine lines starting at helpScroll, 20 pixels apart; anchor 0 means top-left. Down
     * and up scroll one line. Fire or either soft key returns to the menu's slide-in and resets
     * the scroll.
     */
    private void drawHelp(Graphics g) {
        setDrawColor(255, 255, 255);
        fillArea(g, 0, 10, viewWidth * 2, viewHeight * 2 - 10, 2);
        g.setColor(0);
        for (int n = 0; n < 9; n++) {
            g.drawString(helpLines[n + helpScroll], 6, 20 * n + 15, 0);
        }
        // wasPressed resets tick when it accepts a key, so only one of these tests can succeed in
        // a frame.
        if (!wasPressed(keyFire) && !wasPressed(keyLeftSoft) && !wasPressed(keyRightSoft)) {
            if (wasPressed(keyDown)) {
                if (helpScroll < helpLines.length - 9) {
                    helpScroll++;
                }
            } else if (wasPressed(keyUp) && helpScroll > 0) {
                helpScroll--;
            }
            return;
        }
        slideX = 240;
        menuTimer = 0;
        setScene(10);
        sceneStep = 4;
        subMode = 3;
        helpScroll = 0;
    }

    /**
     * Drops the images and clears running. run() then leaves its loop after the current frame and
     * calls nutty_kitchenMIDlet.quit().
     */
    private void exitGame() {
        sprites = null;
        System.gc();
        running = false;
    }
}
