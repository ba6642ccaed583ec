/*
 * Runs a two-fighter arcade game on a 176x208 full-screen canvas. A thread started by the
 * constructor asks for a repaint about every 80 ms, and paint turns the latched key bits into edge
 * masks and dispatches on the static state value to one updater per screen: logo, staged loader,
 * title, menus, text pages, fight and resume prompt. The loader fills static image and frame-table
 * arrays over many frames. Every static draw helper reads those arrays and the static graphics
 * field, which is set only while paint runs. In a fight, updateRound copies each Sprite into
 * shared working fields, lets updateActor change them according to the sprite's flag bits and
 * writes them back through applyAnimation; it then advances rising items, projectiles, the roaming
 * shadow and the win check. Win counts persist in the record store "CK".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start its own frame thread; the canvas key callbacks
 * only touch the static key masks that paint reads.
 */
public final class GameScreen extends FullCanvas
        implements Runnable {

    // Drawing/threading control flags
    boolean  running = true; // main loop alive
    /**
     * Set by pause and consumed by resume, which then makes this canvas current again.
     */
    boolean  displayPending; // re-show display on next resume()
    /**
     * Set for the whole of a paint body; quit also leaves it true, so every later paint returns at
     * once.
     */
    boolean  painting = false; // re-entrancy guard
    boolean  blinkOn; // title blink toggle
    boolean  menuOpen; // in-game menu open state
    /**
     * While true, updateFight runs the pre-round countdown (timerTick) instead of the round, and
     * drawTimer shows that countdown.
     */
    static boolean  timerHold; // round timer paused (countdown, menu, result)

    // Input state (bitmask masks for key buttons)
    static int keysDown; // currently down
    /**
     * Holds keys that were pressed and released between two paints; paint then clears keysDown
     * after dispatch, so such a tap is seen for exactly one frame.
     */
    static int keysReleased; // released this frame
    /**
     * Copy of keysDown taken at the start of each paint; keyReleased clears a key from keysDown
     * directly only when its bit is already here.
     */
    static int keysHeld; // latched at the start of the frame
    /**
     * Rising edges for this frame, computed in paint as keysDown minus keysHeld; e.g. held 0 and
     * down 32 give 32 on the first frame, then 0 on later frames while the key stays down.
     */
    static int keysPressed; // newly pressed (down & ~held)
    /**
     * Frames of input lockout: run decrements it once per loop, and while it is positive
     * keyPressed and keyRepeated drop their events; lockKeys sets it and wipes all masks.
     */
    static int keyLockTicks; // ignore key presses for this many ticks

    // State machine (0 logo, 1 title, 3 fight, 4 loading, 5 main menu,
    // 6 sub menu, 7-12 text pages, 13 demo screen, 33 "press any key")
    static int state = 0;
    /**
     * Page cursor for the text viewers, 1-based and clamped to 1..pageCount by adjustPage.
     */
    static int pageIndex, pageCount; // paged-text viewer cursor
    /**
     * Set at the start of paint and nulled at its end; the static drawing helpers dereference it,
     * so they can be used only from code that paint calls.
     */
    static Graphics graphics; // current frame's Graphics

    // Fonts & rendering metrics
    Font font = Font.getDefaultFont();
    /**
     * selectedItem drives the main menu, and selectedOption the sub-menu and the in-fight menus.
     * maxOption is the last selectable index of whichever menuRows row is shown, and rows are
     * drawn lineSpacing pixels apart starting at menuTop.
     */
    int  introFrame, selectedItem, selectedOption, blinkTimer,
         maxOption, lineSpacing = 18, menuTop = 15;

    // Assets
    static Image[]      spriteImages, introImages;
    /**
     * Created at the end of loading; menu entries that show text call its load method, so they
     * need loading to have finished.
     */
    TextPanel textPanel;
    Random random;

    // Loading progress counters
    int      loadStep, loadTotal, mapCount, extraCount, birdCount;

    // Sprite sheets, maps, characters
    static short[][][]        spriteData;
    /**
     * Static so the static helpers (isBlocked, isSolid, randomY and others) can query tiles,
     * scroll and the visible band without an instance.
     */
    static Board tileMap;
    Sprite   playerOne, playerTwo;
    Sprite[] birds, sparks;
    Sprite   shadowSprite;
    /**
     * Selects the keyboard-controlled fighter, 0 for playerOne and 1 for playerTwo; the other one
     * is run by updateIdle.
     */
    int      currentPlayer = 0;
    /**
     * Working copy of one actor. loadActor fills these fields from a Sprite, updateActor and its
     * helpers change them, and updateRound writes actorX, actorY, animState, physicsActive and
     * facing back with applyAnimation. cameraX is the horizontal camera the actor proposes,
     * actorScreenX/Y its on-screen position, viewOffset its proposed vertical bias and moveSpeed
     * its pixels per frame.
     */
    int      spawnTimer, cameraX, cameraY, mapWidth, actorX, actorY,
             actorWidth, actorScreenX, actorScreenY, viewOffset,
             moveSpeed, tileCode, stepSize, actorFlags, attackStep,
             facing; // 0=L,1=R,2=idle,3=climbing
    /**
     * Animation index handed to applyAnimation; e.g. 0 is standing right or idle, 1 standing left,
     * 2/3 walking right/left, 6/7 jumping right/left, 8 and 9 climbing.
     */
    byte     animState;
    /**
     * One row per rising item: entries 0 and 1 are the item icon's world x and y, and entry 2 is
     * its frame in sheet 3; drawSprite(int[],..) reads these three.
     */
    int[][]  birdPos;
    /**
     * physicsActive stays true unless updateActor decides the actor stands still this frame;
     * activeTurn is true while the keyboard-controlled sprite is updated and false for the
     * computer one.
     */
    boolean  physicsActive, activeTurn;
    /**
     * Computer player's walking budget in frames, set by findSpawnPoint and tryJump; while it is
     * zero or more, updateIdle keeps walking in the chosen direction.
     */
    int      attackCooldown;

    // AI difficulty
    static final int   DIFF_EASY   = 0, DIFF_NORMAL = 1;

    int      difficulty = DIFF_EASY;

    // Round/timer state
    int      menuMode;
    /**
     * turnTimer starts at 1809 and drops by one per running fight frame; drawTimer shows it
     * divided by 10 (180 at the start), and isTimeUp fires at 9 or less, i.e. after 1800 frames.
     * timerTick is the pre-round countdown from 39 down to 0, so it lasts 40 frames.
     */
    int      turnTimer, timerTick;
    /**
     * startGame also seeds the round's Random and the Board with this value.
     */
    long     startTime; // round start (used for RNG seed)
    boolean  roundOver, roundWon, drawWin;
    /**
     * endTimer counts the frames the result banner stays up; shotTimer counts frames between the
     * health regeneration steps in updateRound.
     */
    short    endTimer, shotTimer; // post-round countdown frames
    boolean  roundEnded;

    // Rendering helpers (portrait frames / air timers)
    int      bgLeftIndex, bgRightIndex, airFrameOne, airFrameTwo;
    /**
     * Hysteresis flags for vertical scrolling: once the controlled actor crosses one threshold
     * line, the view keeps moving until the actor crosses the other (see scrollLeftCheck and
     * scrollRightCheck).
     */
    boolean  nearLeftEdge, nearRightEdge;

    /**
     * isVersus makes the in-fight menu show the difficulty rows instead of the pause rows.
     */
    boolean  sawHit, isVersus;
    /**
     * Loaded by loadScore when a fight starts, incremented when the keyboard side wins and written
     * back by saveScore; above 5 it unlocks the difficulty choice.
     */
    int      winCount; // wins stored in the record store

    // Image resource names; the last two are loading screens
    String[] imageNames = { "map", "item1", "map1", "item", "renwu",
                            "renwu2", "renwu12", "renwu22", "load 1",
                            "load 2" };
    /**
     * Loaded last, into menuImages[0] (normal labels) and menuImages[1] (highlighted labels).
     */
    String[] cutoutNames = { "jianti-an", "jianti-liang" };
    String pressAnyKeyText = "press any key";

    // Pre-rendered overlays and backgrounds
    Image    hudLeft, hudRight, background;
    /**
     * Two label strips; label k of a menu row is the 67x13 region starting at y = 13*k.
     */
    Image[]  menuImages;
    /**
     * Three 93x37 banners stacked at y 0, 37 and 74, which drawResult picks for draw, win and
     * loss.
     */
    Image    resultImage;
    /**
     * Sound-toggle icons, index 0 normal and 1 highlighted; within each image, x 0..12 holds the
     * on icon and x 14..29 the off icon.
     */
    Image[]  switchImages;
    Player   bgmPlayer;
    boolean  soundOn;
    /**
     * Counts pollMusic calls made while the player is not running, so that restarts are spaced
     * out.
     */
    int      soundCounter;

    // Menu rows: indices into the menu label strips
    int[][]            menuRows;
    /**
     * HUD item slots, each {item frame or -1, x, y}; slotIndex maps playerOne to 0 (stored) and 1
     * (active), and playerTwo to 3 (stored) and 2 (active).
     */
    int[][]            slotStates;
    /**
     * Pool of five projectiles {active flag, x, y, direction}; the first field is -1 when free,
     * and direction 0 moves left, 1 right. When all five are in use, new shots are dropped.
     */
    int[][]            projectiles;
    /**
     * Attack boxes {dx, dy, w, h} relative to the attacker: entries 0-4 are used when its
     * attribute is not 0, and entries 5-9 (index + 5) when it is 0. E.g. frame 2 gives
     * {2,-18,27,8}, covering x+2..x+29, or mirrored {-26,-18,27,8}, covering x-26..x+1.
     */
    int[][]            hitRects;
    /**
     * Pool of two column effects {active flag, x, y, current frame 24 or 28, flip counter,
     * lifetime counter}.
     */
    int[][]            effects;
    /**
     * Pool of five climbable columns {active flag, x, top y, segment count}; each segment is 16
     * pixels tall.
     */
    int[][]            blockers;
    /**
     * Twenty health-pip positions {sheet-3 frame, x, y}; drawDigits fills playerOne's from the
     * front and playerTwo's from the back.
     */
    short[][]          digitSlots;
    int      spawnCount;
    int      frameCount;
    int      tickTotal;
    private Image[] demoImages;
    private boolean demoEnabled;
    /**
     * Frame counter for the switch between the fight and the demo screen.
     */
    int      attractTimer;
    /**
     * State to go back to from the resume prompt (state 33); set by hideNotify.
     */
    public int returnState;
    public static String[] musicPaths = { "/a.mid" };

    /**
     * Maps a key code to one input bit, or 0 for unknown keys. Codes 48-57, 35 and 42 are the
     * standard MIDP number, pound and star keys. The negative and single-digit codes share the
     * bits of keys 2, 4, 5, 6 and 8, except 6/-6 and 7/-7, which give 4096 and 8192. The rest of
     * the class treats 4 and 256 as up/down, 16 and 64 as left/right, 32 as fire or confirm, 4096
     * as confirm or pause, 8192 as back and 8 as use-item; e.g. '6' (54) gives 64.
     */
    private static int keyCodeToMask(int key) {
        switch (key) {
            case -7:
            case 7:
                return 8192;
            case -6:
            case 6:
                return 4096;
            case -5:
            case 5:
            case 53:
                return 32;
            case -4:
            case 4:
            case 54:
                return 64;
            case -3:
            case 3:
            case 52:
                return 16;
            case -2:
            case 2:
            case 56:
                return 256;
            case -1:
            case 1:
            case 50:
                return 4;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 1;
            case 49:
                return 2;
            case 51:
                return 8;
            case 55:
                return 128;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // Input dispatch: convert keycode to bit mask(s) handled per-state.
    protected final void keyPressed(int key) {
        // A press during the lockout is discarded, not queued, so it registers only with a later
        // press or repeat event.
        if (keyLockTicks > 0) {
            return;
        }
        // Replaces the mask rather than ORing it, so keysDown holds only the latest key; the fight
        // code compares keysHeld with single values such as 16.
        keysDown = keyCodeToMask(key);
    }

    public final void keyRepeated(int key) {
        if (keyLockTicks > 0) {
            return; // repeat events dropped too
        }
        keysDown = keyCodeToMask(key);
    }

    protected final void keyReleased(int key) {
        int mask = keyCodeToMask(key);
        // Already latched by a paint: drop the bit now, and the next paint sees it released.
        if ((keysHeld & mask) != 0) {
            keysDown &= ~mask;
        } else {
            // Pressed and released before any paint latched it: keysDown stays set for one more
            // paint, so the tap still produces a keysPressed edge.
            keysReleased |= mask;
        }
    }

    // Top-level game setup: start thread & show this screen
    public GameScreen() {
        // Tables are filled before setCurrent and the thread start, because paint may run as soon
        // as the canvas is shown.
        menuRows = new int[][] { { 4, 6, 7, 3, 8 }, { 9, 0, 10, 5 },
                                 { 2, 11, 8 }, { 13, 14 } };
        // Slot x and y are fixed HUD positions; startGame resets only the first field of each row.
        slotStates = new int[][] { { -1, 33, 18 }, { -1, 48, 18 },
                { -1, 116, 18 }, { -1, 131, 18 } };
        projectiles = new int[][] { { -1, 0, 0, 0 }, { -1, 0, 0, 0 },
                { -1, 0, 0, 0 }, { -1, 0, 0, 0 }, { -1, 0, 0, 0 } };
        hitRects = new int[][] {
                { -16, -14, 10, 4 },
                { -7, -13, 14, 5 }, { 2, -18, 27, 8 }, { 2, -18, 27, 8 },
                { 2, -18, 27, 8 },
                { 8, -14, 10, 4 },
                { -3, -13, 14, 5 }, { -26, -18, 27, 8 },
                { -26, -18, 27, 8 },
                { -26, -18, 27, 8 } };
        effects = new int[][] { { -1, 0, 0, 24, 0, 0 },
                { -1, 0, 0, 24, 0, 0 } };
        blockers = new int[][] { { -1, 0, 0, 0 }, { -1, 0, 0, 0 },
                { -1, 0, 0, 0 }, { -1, 0, 0, 0 }, { -1, 0, 0, 0 } };
        // Twenty pips, ten per player, in two staggered rows.
        digitSlots = new short[][] { { 20, 33, 6 }, { 22, 37, 6 },
                { 20, 42, 6 }, { 22, 46, 6 }, { 20, 51, 6 },
                { 22, 55, 6 }, { 20, 60, 6 }, { 22, 64, 6 },
                { 20, 69, 6 }, { 22, 73, 6 }, { 20, 99, 6 },
                { 22, 103, 6 }, { 20, 108, 6 }, { 22, 112, 6 },
                { 20, 117, 6 }, { 22, 121, 6 }, { 20, 126, 6 },
                { 22, 130, 6 }, { 20, 135, 6 }, { 22, 139, 6 } };
        // Requires CimeliaMIDlet.instance to be set before construction.
        Display.getDisplay(CimeliaMIDlet.instance).setCurrent(this);
        new Thread(this).start(); // begin game loop on new thread
    }

    public final void resume() {
        // Only a prior pause makes resume call setCurrent again; otherwise it just requests a
        // repaint.
        if (displayPending) { // re-acquire display after pause
            displayPending = false;
            Display.getDisplay(CimeliaMIDlet.instance).setCurrent(this);
        }
        this.repaint(); // schedule full-screen repaint
    }

    public final void shutdown() {
        Display.getDisplay(CimeliaMIDlet.instance).setCurrent(null); // drop display
        closeMusic(); // release player resource
    }

    public final void pause() {
        displayPending = true; // will re-show on next resume()
    }

    // Main loop: one frame every 80 ms (draw + tick), yielding until the frame time has passed
    public final void run() {
        Thread.yield();
        while (running) {
            try {
                long frameStart = System.currentTimeMillis();
                // The lockout is counted in loop iterations, so lockKeys(6) lasts at least 480 ms
                // at 80 ms per frame.
                if (keyLockTicks > 0) {
                    --keyLockTicks; // expire the input lockout
                }
                // Blocks until paint has run, so drawing time counts against the 80 ms budget; a
                // frame slower than that simply starts the next one late.
                repaintFrame(); // call paint() for the current state
                // Busy-waits with yield until 80 ms after frameStart have passed.
                while (System.currentTimeMillis() - frameStart < 80L) {
                    Thread.yield();
                }
                ++tickTotal;
            } catch (Exception ex) {
                // Swallow exceptions so the loop keeps running
            }
        }
        // Reached only after quit clears running; the midlet is then destroyed.
        CimeliaMIDlet.instance.destroyApp(true);
    }

    // Paint handler: edge-detect keys, dispatch to the state's updater
    public final void paint(Graphics g) {
        // Refuses re-entry, and after quit every call returns here without drawing.
        if (painting) {
            return;
        }
        painting = true;
        keysPressed = ~keysHeld & keysDown; // rising edges this frame
        keysHeld = keysDown; // latch as held-from-previous
        graphics = g;
        graphics.setFont(this.font);
        // Each updater both draws and advances its screen; a state value without a case leaves the
        // frame undrawn.
        switch (state) {
            case 0:
                showIntro();
                break;
            case 1:
                showTitle();
                break;
            case 3:
                updateFight();
                break;
            case 4:
                initLoad();
                break;
            case 5:
                updateMenu();
                break;
            case 6:
                updateMainMenu();
                break;
            case 7:
                updateDialog();
                break;
            case 8:
                updateEnding();
                break;
            case 9:
                updateText();
                break;
            case 10:
                updateCredits();
                break;
            case 11:
                updateHelp();
                break;
            case 12:
                updateAbout();
                break;
            case 13:
                showDemo();
            case 33:
                drawPressAnyKey(g);
                break;
            default:
                break;
        }
        if (keysReleased != 0) {
            keysDown = 0; // fully drop a release batch
        }
        keysReleased = 0;
        // Nulled so that no helper can draw outside a paint call.
        graphics = null;
        painting = false;
    }

    private void drawPressAnyKey(Graphics g) {
        clearScreen();
        String pressAnyKeyText = "press any key";
        // Centred on the 176-pixel width using the current font.
        g.drawString(pressAnyKeyText, (176 - g.getFont().stringWidth(pressAnyKeyText)) / 2, 30,
                Graphics.TOP | Graphics.LEFT);
        // Any new key resumes the state saved by hideNotify; music restarts only if sound is on.
        if (keysPressed != 0) {
            state = returnState;
            playMusic(true);
        }
    }

    /**
     * Clamps val to max, then fills val*96/max pixels of a 96-pixel bar at y 166; e.g. loadStep 9
     * of loadTotal 18 fills 48 pixels plus one starting pixel. max must not be 0.
     */
    private static void drawProgressBar(int max, int val) {
        if (val > max) {
            val = max; // clamp overflow
        }
        int progressWidth = (val * 96) / max;
        // The frame is drawn in green (0x00FF00) and the fill in white.
        int color = 65280;
        int section = 16777215;
        graphics.setColor(color);
        graphics.drawRect(40, 166, 96, 4);
        graphics.setColor(section);
        graphics.fillRect(40, 167, progressWidth + 1, 3);
    }

    // Load stage: read map data + preload images/sprites across increments
    private void initLoad() {
        // Does one piece of loading per frame so the progress bar moves. Steps 0..mapCount-1 read
        // one .sid table each, the next birdCount steps load the item carriers and sparks, the
        // next extraCount steps load images, and step loadTotal-1 builds the fighters, HUD and
        // music. With the sizes set in showIntro these are steps 0-3, 4-6, 7-16 and 17.
        if (loadStep < mapCount) {
            // Each of these steps also loads the two loading screens into slots 6 and 7, a new
            // Board and the switch icons.
            spriteData[loadStep] = readSpriteData(loadStep);
            spriteImages[6] =
                    loadImage(new StringBuffer().append("/").append(imageNames[8]).append(".png").toString());
            spriteImages[7] =
                    loadImage(new StringBuffer().append("/").append(imageNames[9]).append(".png").toString());
            tileMap = new Board(System.currentTimeMillis());
            switchImages = new Image[2];
            switchImages[0] = loadImage("/kaiguan-an.png");
            switchImages[1] = loadImage("/kaiguan.png");
        } else if (loadStep < mapCount + birdCount) {
            int birdIndex;
            // birdIndex runs 0..2; three carriers exist but only two sparks, so index 2 gets no
            // spark.
            if ((birdIndex = loadStep - mapCount) < 3) {
                birds[birdIndex] = loadActor("bird", 84, 158, 0, 4, 0);
                birds[birdIndex].setHitbox(10, 15, 18, 18);
                birds[birdIndex].active = false;
            }
            if (birdIndex < sparks.length) {
                sparks[birdIndex] = loadActor("bird", 84, 158, 0, 4, 0);
                sparks[birdIndex].active = false;
            }
        } else if (loadStep < mapCount + birdCount + extraCount) {
            int imageIndex;
            // Image steps 0-7 load imageNames[0..7] into spriteImages, replacing the loading
            // screens in slots 6 and 7; steps 8 and 9 load the two cutout strips.
            if ((imageIndex = loadStep - mapCount - birdCount) < imageNames.length - 2) {
                spriteImages[imageIndex] =
                        loadImage(new StringBuffer().append("/").append(imageNames[imageIndex]).append(".png").toString());
            } else {
                int cutoutIndex = imageIndex - (imageNames.length - 2);
                menuImages[cutoutIndex] =
                        loadImage(new StringBuffer().append("/").append(cutoutNames[cutoutIndex]).append(".png").toString());
            }
        } else if (loadStep == loadTotal - 1) {
            startTime = System.currentTimeMillis();
            resultImage = loadImage("/win-lose-draw.png");
            // Fighters start at x 34 and 130 on y 158; startGame later resets them to the same
            // spots.
            playerOne = loadActor("renwu", 34, 158, 7, 4, 3);
            playerOne.setHitbox(3, 20, 7, 20);
            playerTwo = loadActor("renwu2", 130, 158, 7, 4, 3);
            playerTwo.setHitbox(6, 20, 10, 20);
            shadowSprite = loadActor("heidong", 0, 0, 8, 0, 0);
            shadowSprite.setHitbox(0, 26, 16, 26);
            shadowSprite.active = false;
            hudLeft = buildBackground(1);
            hudRight = buildBackground(2);
            loadMusic(0);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        drawSpriteAt(background, 0, 0, 0);
        drawProgressBar(loadTotal, loadStep);

        // Post-increment: at loadStep 17 the test fails and the step becomes 18. The next frame
        // runs no load branch, draws the full bar and finishes, so loading takes 19 frames.
        if (loadStep++ >= loadTotal) {
            loadStep = 0;
            loadTotal = 0;
            state = 1;
            // Releases slots 8 and 9 of spriteImages before switching to the title.
            spriteImages[8] = null;
            spriteImages[9] = null;
            textPanel =
                    new TextPanel(font.getHeight(), 1);
            System.gc();
        }
    }

    private void showIntro() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        try {
            // Frame 0 allocates every loader array and sets the step counts: loadTotal = 10 image
            // steps + 4 tables + 3 carriers + 1 final = 18.
            if (this.introFrame == 0) {
                if (introImages == null) {
                    introImages = new Image[1];
                }
                introImages[0] = loadImage("/gts_60.png");
                background = loadImage("/CIMELIA-KING(60).png");
                spriteData = new short[4][][];
                birdPos = new int[3][9];
                mapCount = spriteData.length;
                spriteImages = new Image[10];
                menuImages = new Image[2];
                // 8 images (imageNames without the two loading screens) plus 2 cutout strips gives
                // 10 steps.
                extraCount = spriteImages.length - 2 + menuImages.length;
                birds = new Sprite[3];
                sparks = new Sprite[2];
                birdCount = 3;
                loadStep = 0;
                loadTotal = extraCount + mapCount + birdCount + 1;
                String[] str;
                // Registers the hash of every image name, loading screens included, with Sprite.
                for (int i = 0; i < (str = imageNames).length; ++i) {
                    Sprite.registerId(hashName(str[i]));
                }
                demoEnabled = false;
                if (demoEnabled) {
                    try {
                        demoImages = new Image[2];
                        demoImages[0] =
                                Image.createImage("/DEMO176_208.png");
                        demoImages[1] = Image.createImage("/gts_java.png");
                    } catch (Exception ignored) {
                    }

                }
            }
        } catch (Exception ex) {
        }
        // The logo shows for introFrame 0 through 9.
        if (this.introFrame < 10) {
            drawCentered(introImages[0]);
        } else if (this.introFrame < 20 && demoEnabled) {
            drawCentered(demoImages[0]);
        }
        if (this.demoEnabled) {
            if (this.introFrame++ == 19) {
                introImages = null;
                System.gc();
                this.introFrame = 0;
                state = 4;
                return;
            }
        } else if (this.introFrame++ == 9) {
            // After the tenth frame (at least 800 ms at 80 ms per frame) the logo is dropped and
            // loading starts.
            introImages = null;
            System.gc();
            this.introFrame = 0;
            state = 4;
        }

    }

    /**
     * Centres an image on the 176x208 screen; e.g. a 60x40 image lands at (58, 84).
     */
    private static void drawCentered(Image image) {
        drawSpriteAt(image, (176 - image.getWidth()) / 2,
                (208 - image.getHeight()) / 2, 0);
    }

    private void showTitle() {
        pollMusic();
        drawSpriteAt(background, 0, 0, 0);
        // Post-decrement test: after a toggle the timer reads 3, 2, 1, 0 and toggles again when it
        // reads -1, so the text changes every 5 frames.
        if (this.blinkTimer-- < 0) {
            this.blinkOn = !this.blinkOn;
            this.blinkTimer = 3;
        }
        int textX = (176 - this.font.stringWidth(pressAnyKeyText)) / 2;
        if (this.blinkOn) {
            graphics.setColor(16774969);
            graphics.drawString(pressAnyKeyText,
                    textX, 163, Graphics.TOP | Graphics.LEFT);
        }
        // Any key opens the main menu with sound switched on.
        if (keysPressed != 0) {
            state = 5;
            this.maxOption = this.menuRows[0].length - 1;
            soundOn = true;
            playMusic(soundOn);
        }
    }

    /**
     * Puts both fighters, all item pools and the timers back to their round-start values; a Random
     * and a fresh Board are seeded from the same start time.
     */
    private void startGame() {
        playerOne.init(34, 158, 4, 3);
        playerTwo.init(130, 158, 4, 3);
        for (int i = 0; i < 3; ++i) {
            birds[i].active = false;
            birds[i].advancing = true;
        }
        for (int i = 0; i < slotStates.length; ++i) {
            slotStates[i][0] = -1;
        }
        for (int i = 0; i < projectiles.length; ++i) {
            projectiles[i][0] = -1;
        }
        for (int i = 0; i < effects.length; ++i) {
            effects[i][0] = -1;
        }
        for (int i = 0; i < blockers.length; ++i) {
            blockers[i][0] = -1;
        }
        this.currentPlayer = 0;
        this.startTime = System.currentTimeMillis();
        this.random = new Random(this.startTime);
        tileMap = null;
        tileMap = new Board(this.startTime);
        this.bgLeftIndex = 0;
        this.bgRightIndex = 4;
        this.shotTimer = 100;
        // The round opens with the countdown: timerHold plus menuMode 0 lets updateFight run
        // timerTick down from 39 before play starts.
        timerHold = true;
        this.menuMode = 0;
        this.turnTimer = 1809;
        this.timerTick = 39;
        this.roundOver = false;
        this.roundWon = false;
        this.drawWin = false;
        this.roundEnded = false;
        // currentPlayer is set to 0 just above, so the camera starts on playerOne.
        if (this.currentPlayer == 0) {
            updateCamera(this.playerOne.getX(), this.playerOne.getY(), false);
        } else {
            updateCamera(this.playerTwo.getX(), this.playerTwo.getY(), false);
        }
        System.gc();
    }

    private void updateMenu() {
        clearScreen();
        // Up and down wrap around: up on item 0 goes to maxOption, and down past maxOption returns
        // to 0.
        if ((keysPressed & 4) != 0) {
            this.selectedItem = --this.selectedItem < 0 ? this.maxOption : this.selectedItem;
        } else if ((keysPressed & 0x100) != 0) {
            this.selectedItem = ++this.selectedItem > this.maxOption ? 0 : this.selectedItem;
        }
        int y = this.menuTop;
        for (int i = 0; i <= this.maxOption; ++i) {
            if (this.selectedItem == i) {
                drawSprite(menuImages[1], 0, 13 * this.menuRows[0][i], 67, 13,
                        ((176 - menuImages[1].getWidth()) / 2), y);
                // Row 3 is the sound toggle; its on or off icon is drawn 5 pixels right of the
                // label.
                if (i == 3) {
                    if (soundOn) {
                        drawSprite(switchImages[1], 0, 0, 13, 13, ((176 - menuImages[1].getWidth()) / 2) + menuImages[1].getWidth() + 5, y);
                    } else {
                        drawSprite(switchImages[1], 14, 0, 16, 13, ((176 - menuImages[1].getWidth()) / 2) + menuImages[1].getWidth() + 5, y);
                    }
                }
            } else {
                drawSprite(menuImages[0], 0, 13 * this.menuRows[0][i], 67, 13,
                        ((176 - menuImages[0].getWidth()) / 2), y);
                if (i == 3) {
                    if (soundOn) {
                        drawSprite(switchImages[0], 0, 0, 13, 13, ((176 - menuImages[1].getWidth()) / 2) + menuImages[0].getWidth() + 5, y);
                    } else {
                        drawSprite(switchImages[0], 14, 0, 16, 13, ((176 - menuImages[1].getWidth()) / 2) + menuImages[0].getWidth() + 5, y);
                    }
                }
            }
            y += this.lineSpacing;
        }
        // Both 32 and 4096 confirm; on the sound row only 32 toggles.
        if ((keysPressed & 0x20) != 0
                || (keysPressed & 0x1000) != 0) {
            switch (this.selectedItem) {
                case 0: {
                    state = 3;
                    startGame();
                    loadScore();
                    // After more than five saved wins the difficulty menu opens first; menuMode 1
                    // keeps the countdown frozen until a choice is made.
                    if (winCount > 5) {
                        isVersus = true;
                        this.selectedOption = 0;
                        menuMode = 1;
                        menuOpen = true;
                        maxOption = menuRows[3].length - 1;
                    } else {
                        // Otherwise input is locked for 6 frames so the confirming key does not
                        // act inside the fight.
                        lockKeys(6);
                    }
                    attractTimer = 0;
                    break;
                }
                case 1: {
                    state = 6;
                    this.maxOption = this.menuRows[1].length - 1;
                    break;
                }
                case 2: {
                    state = 7;
                    // Shows section 1 of /a.txt in the dialog viewer.
                    textPanel.load("/a.txt", 1, font, 3, 164, 196);
                    pageCount = textPanel.getPageCount();
                    pageIndex = 1;
                    break;
                }
                case 3: {
                    if ((keysPressed & 0x20) != 0) {
                        soundOn = !soundOn;
                        playMusic(soundOn);
                    }
                    break;
                }
                case 4:
                    quit();
                    break;
                default:
                    break;
            }
            this.selectedOption = 0;
        }
    }

    private void showDemo() {
        graphics.drawImage(demoImages[1], 0, 0, 20);
        // Returns to the main menu on the 74th frame.
        if (this.attractTimer++ > 72) {
            returnToMenu();
            this.attractTimer = 0;
        }
    }

    private void updateDialog() {
        clearScreen();
        adjustPage();
        textPanel.draw(graphics, pageIndex, 6, 6);
        drawText(pageIndex, textPanel.getPageCount());
        // Back resets the panel; returnToMenu then overrides the state 6 set just before, so the
        // main menu is shown.
        if ((keysPressed & 0x2000) != 0) {
            state = 6;
            textPanel.reset();
            returnToMenu();
        }
    }

    private void updateEnding() {
        updateDialog();
    }

    private void drawText(int index, int total) {
        graphics.setClip(0, 0, 176, 208);
        // Page counter in the lower right: sheet-3 frame 30 as a separator, the current page
        // right-aligned before it and the total left-aligned after it.
        drawSprite(spriteImages[3], spriteData[3][30][0], spriteData[3][30][1],
                spriteData[3][30][2], spriteData[3][30][3],
                141 + spriteData[3][30][2] - 2, 198);
        drawNumber(index, 148, 198, 2);
        drawNumber(total, 156, 198, 1);
    }

    private void updateMainMenu() {
        clearScreen();
        if ((keysPressed & 4) != 0) {
            this.selectedOption = --this.selectedOption < 0 ? this.maxOption : this.selectedOption;
        } else if ((keysPressed & 0x100) != 0) {
            this.selectedOption = ++this.selectedOption > this.maxOption ? 0 : this.selectedOption;
        }
        int y = this.menuTop;
        for (int i = 0; i <= this.maxOption; ++i) {
            if (this.selectedOption == i) {
                drawSprite(menuImages[1], 0, 13 * this.menuRows[1][i], 67, 13,
                        ((176 - menuImages[1].getWidth()) / 2), y);
            } else {
                drawSprite(menuImages[0], 0, 13 * this.menuRows[1][i], 67, 13,
                        ((176 - menuImages[0].getWidth()) / 2), y);
            }
            y += this.lineSpacing;
        }
        if ((keysPressed & 0x20) != 0
                || (keysPressed & 0x1000) != 0) {
            switch (this.selectedOption) {
                case 0: {
                    // Sub-menu items 0-2 open sections 6, 7 and 8 of /a.txt in states 9, 10 and
                    // 11.
                    state = 9;
                    textPanel.load("/a.txt", 6, font, 1, 164, 196);
                    pageCount = textPanel.getPageCount();
                    pageIndex = 1;
                    break;
                }
                case 1: {
                    state = 10;
                    textPanel.load("/a.txt", 7, font, 1, 164, 196);
                    pageCount = textPanel.getPageCount();
                    pageIndex = 1;
                    break;
                }
                case 2: {
                    state = 11;
                    textPanel.load("/a.txt", 8, font, 1, 164, 196);
                    pageCount = textPanel.getPageCount();
                    pageIndex = 1;
                    break;
                }
                case 3:
                    returnToMenu();
                    break;
                default:
                    break;
            }
        } else if ((keysPressed & 0x2000) != 0) {
            returnToMenu();
        }
    }

    private void returnToMenu() {
        state = 5;
        this.maxOption = this.menuRows[0].length - 1;
    }

    private static void adjustPage() {
        if ((keysPressed & 4) != 0) {
            // Clamps at page 1 and at pageCount; e.g. down on page 3 of 3 stays on 3.
            pageIndex = --pageIndex < 1 ? 1 : pageIndex;
        } else if ((keysPressed & 0x100) != 0) {
            pageIndex = ++pageIndex > pageCount ? pageCount : pageIndex;
        }
    }

    private void updateText() {
        clearScreen();
        adjustPage();
        this.textPanel.draw(graphics, pageIndex, 6, 6);
        drawText(pageIndex, this.textPanel.getPageCount());
        // Back returns to the sub-menu; maxOption still holds that menu's last index.
        if ((keysPressed & 0x2000) != 0) {
            state = 6;
            this.textPanel.reset();
        }
    }

    private void updateCredits() {
        updateText();
    }

    private void updateHelp() {
        updateText();
    }

    private void updateAbout() {
        updateText();
    }

    private void quit() {
        // Ending the loop makes run call destroyApp after the current frame.
        running = false;
        // Blocks any further paint body during shutdown.
        painting = true;
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Leaves white selected for the text drawn next.
        graphics.setColor(16777215);
    }

    private static Image buildBackground(int mode) {
        Image image;
        Graphics g;
        // Mode 1 builds a strip twice as wide as sheet-1 frame 8, copying frame 8 at x 0 and frame
        // 10 at x = frame 10's width. Each copy clips to its target rectangle and shifts the atlas
        // so only that frame shows.
        if (mode == 1) {
            image = Image.createImage(spriteData[1][8][2] << 1,
                    spriteData[1][8][3]);
            g = image.getGraphics();
            int pass = 0, row = 8;
            short x = 0;
            while (pass < 2) {
                g.setClip(x, 0, spriteData[1][row][2], spriteData[1][row][3]);
                g.drawImage(spriteImages[1], x - spriteData[1][row][0], 0
                        - spriteData[1][row][1], 20);
                ++pass;
                row = 10;
                x = spriteData[1][10][2];
            }
        } else {
            // Other modes build a 176-wide bar: frame 9 at the left edge, frame 11 flush with the
            // right edge, and frame 12 tiled between them.
            image = Image.createImage(176, spriteData[1][9][3]);
            g = image.getGraphics();
            int pass = 0, row = 9, x = 0;
            while (pass < 2) {
                g.setClip(x, 0, spriteData[1][row][2], spriteData[1][row][3]);
                g.drawImage(spriteImages[1], x - spriteData[1][row][0], 0
                        - spriteData[1][row][1], 20);
                ++pass;
                row = 11;
                x = 176 - spriteData[1][11][2];
            }
            for (int i = spriteData[1][9][2]; i < 176 - spriteData[1][9][2]; i += spriteData[1][12][2]) {
                g.setClip(i, 0, spriteData[1][12][2], spriteData[1][12][3]);
                g.drawImage(spriteImages[1], i - spriteData[1][12][0], 0
                        - spriteData[1][12][1], 20);
            }
        }
        return image;
    }

    private void updateCamera(int targetX, int targetY, boolean clampY) {

        int left = Board.getCameraX();
        int top = Board.getCameraY();
        int floor = tileMap.getScrollY();
        int width = Board.getViewSize();
        int viewY = tileMap.pixelBias;

        // Horizontal scrolling happens only when the Board view is wider than the screen;
        // otherwise left keeps Board's value.
        if (width > 176) {
            int dx;
            // Centres the target at screen x 88; near the left end the camera sticks at 0, and it
            // is limited at the right end. E.g. targetX 300 with a 400-wide view and mapWidth 400
            // gives dx -212, inside the -224 limit, so the target is drawn at 88.
            if ((dx = 88 - targetX) > 0) {
                left = 0;
            } else {
                left = dx < 176 - this.mapWidth ? 176 - width : dx;
            }
        }

        if (clampY) {
            // Picks the bias that puts the target at screen y 154, i.e. viewY = 154 - targetY -
            // floor, clamped to 0..48; e.g. targetY 20 and floor 100 give 34.
            if ((viewY += 154 - (targetY + floor + viewY)) < 0) {
                viewY = 0;
            } else if (viewY > 48) {
                viewY = 48;
            }
        }

        // The vertical camera value passes through unchanged; only the pixel bias moves.
        tileMap.setCamera(left, top);
        tileMap.pixelBias = viewY;
    }

    // Copy a sprite's state into the working fields used by updateActor()
    private void loadActor(Sprite sprite) {
        // Must run before updateActor for the same sprite: it replaces every working field,
        // including the camera values taken from Board.
        this.actorX = sprite.getX();
        this.actorY = sprite.getY();
        this.actorWidth = sprite.getDepth();
        this.animState = sprite.getAnimation();
        this.moveSpeed = sprite.priority;
        this.actorFlags = sprite.getFlags();
        this.facing = sprite.attribute;
        this.attackStep = sprite.counter;
        this.cameraX = Board.getCameraX();
        this.cameraY = Board.getCameraY();
        this.mapWidth = Board.getViewSize();
        this.stepSize = 9;
        this.tileCode = 0;
        this.viewOffset = tileMap.pixelBias;
        // Screen position is the world position plus camera x horizontally, and plus scroll and
        // pixel bias vertically.
        this.actorScreenX = this.actorX + this.cameraX;
        this.actorScreenY = this.actorY + tileMap.getScrollY() + this.viewOffset;
    }

    private void updateActor(Sprite sprite) {
        // tick freezes the computer actor (see armMove): while it is positive the actor keeps its
        // position at the end of this method, and at 0 updateIdle takes over.
        if (sprite.tick > 0) {
            --sprite.tick;
        }
        // phase times a speed item; when it runs out the speed returns to 4 and the active item
        // slot is emptied.
        if (sprite.phase > 0) {
            --sprite.phase;
            if (sprite.phase <= 0) {
                sprite.priority = 4;
                recordSlot(slotIndex(sprite, false), sprite);
            }
        }
        this.physicsActive = true;
        int edge;
        // Touching the band above (1) or below (2) the visible area costs 2 health and knocks the
        // actor down.
        if ((edge = edgeState(actorScreenY + sprite.hitboxY,
                sprite.hitboxHeight)) > 0) {
            sprite.damage(2);
            if (edge == 2) {
                // Below the band: the actor is lifted by 96 + 2*speed (104 at speed 4). It then
                // steps left, up to 8 times and wrapping at the left edge, while the tile under it
                // is not 0, 4 or 5.
                this.actorY -= 96 + (this.moveSpeed << 1);
                int count = 0;
                while (true) {
                    this.tileCode = tileMap.getTileType(this.actorX,
                            this.actorY + (this.moveSpeed << 1) + 2);
                    if (this.tileCode != 0 && this.tileCode != 4 && this.tileCode != 5) {
                        this.actorX -= this.moveSpeed;
                        this.actorX = this.actorX + this.cameraX <= 0
                                ? this.mapWidth - 1 + this.actorX : this.actorX;
                        if (++count < 8) {
                            continue;
                        }
                    }
                    // The keyboard actor also recentres the view on its new height.
                    if (this.activeTurn) {
                        updateCamera(this.actorX, this.actorY,
                                true);
                        this.viewOffset = tileMap.pixelBias;
                    }
                    break;
                }
            }
            // releaseAtOwnSide knocks the sprite down and drops any spark hold; the flags are
            // re-read because that changed them.
            sprite.mode = 0;
            releaseAtOwnSide(sprite, this.actorY);
            this.actorFlags = sprite.getFlags();
        }
        // Blink timer: visibility toggles every frame while it counts down, and the last step
        // forces the sprite visible and clears removed; e.g. 20 gives 20 frames of blinking.
        if (sprite.timer-- > 0) {
            sprite.active = !sprite.active;
            if (sprite.timer == 0) {
                sprite.active = true;
                sprite.removed = false;
            }
        }
        // Flag 0x80 is set when climbing onto tile 5, where startClimb stores lastY; once the
        // sprite is far enough from that height it is knocked down and the tile is cleared.
        if ((this.actorFlags & 0x80) != 0 && sprite.isFarFromLastY()) {
            hitActor(sprite);
            tileMap.clearTile(this.actorX, this.actorY);
        }
        // 0x200000 marks a sprite held by the shadow; none of the movement branches run for it.
        if ((this.actorFlags & 0x200000) == 0) {
            // Falling after a knockdown: drop moveSpeed per frame until isPassable reports ground,
            // then snap to it and clear flag bits 0xFF7.
            if ((this.actorFlags & 0x40) != 0) {
                this.facing = 2;
                updateFacing();
                if (tileMap.isPassable(this.actorX, this.actorY + 2, sprite.getVelocityX(),
                        sprite.getVelocityY())) {
                    snapToGround();
                    sprite.clearFlag(4087);
                } else {
                    this.actorY += this.moveSpeed;
                    scrollRightCheck(sprite);
                }
            } else if ((this.actorFlags & 4) != 0) {
                // Airborne (flag 4): falls the same way. On landing it clears the airborne, walk
                // and ladder bits, and a pending knock-back (0x8000) becomes the 0x1000 stun with
                // mode 3.
                this.facing = 2;
                updateFacing();
                if (tileMap.isPassable(this.actorX, this.actorY + 2, sprite.getVelocityX(),
                        sprite.getVelocityY())) {
                    snapToGround();
                    sprite.clearFlag(788);
                    if ((this.actorFlags & 0x8000) != 0) {
                        sprite.mode = 3;
                        sprite.clearFlag(32768);
                        sprite.setFlag(4096);
                    }
                } else {
                    this.actorY += this.moveSpeed;
                    scrollRightCheck(sprite);
                }
            } else if ((this.actorFlags & 0x23) != 0) {
                // Five-step jump arc: dy is -9, -9, 0, +9, +9 (net 0), and each step moves 9
                // pixels sideways for flag 2 (right) or flag 1 (left); flag 32 moves only
                // vertically. E.g. a right jump travels 45 pixels in 5 frames. attackStep persists
                // in sprite.counter.
                int[][] steps = { { this.stepSize, -this.stepSize, 4, 5 },
                                  { this.stepSize, -this.stepSize, 6, 7 },
                                  { this.stepSize, 0, 6, 7 },
                                  { this.stepSize, this.stepSize, 6, 7 },
                                  { this.stepSize, this.stepSize, 4, 5 } };
                if (this.attackStep++ < steps.length) {
                    this.actorY += steps[this.attackStep - 1][1];
                    if ((this.actorFlags & 2) != 0) {
                        this.actorX += steps[this.attackStep - 1][0];
                        clampRight();
                        this.animState = (byte) steps[this.attackStep - 1][2];
                    } else if ((this.actorFlags & 1) != 0) {
                        this.actorX += steps[this.attackStep - 1][0] * -1;
                        clampLeft();
                        this.animState = (byte) steps[this.attackStep - 1][3];
                    } else if (this.facing == 0) {
                        this.animState = 7;
                    } else if (this.facing == 1) {
                        this.animState = 6;
                    }
                    // Last step: the landing row is stored, and if there is no ground under the
                    // actor it switches to a falling jump (flag 4) chosen from the animation, with
                    // a one-step correction of x.
                    if (this.attackStep == steps.length) {
                        sprite.setVelocity(tileMap.getRowPixelY(this.actorY + 2 - 48),
                                tileMap.getScrollY());
                        if (!tileMap.isPassable(this.actorX,
                                this.actorY + 2,
                                sprite.getVelocityX(),
                                sprite.getVelocityY())) {
                            if (this.animState == 4) {
                                jumpRight(sprite);
                                this.actorX -= this.moveSpeed;
                            } else {
                                jumpLeft(sprite);
                                this.actorX += this.moveSpeed;
                            }
                        }
                        sprite.clearFlag(35);
                        this.attackStep = 0;
                    }
                }
                sprite.counter = this.attackStep;
            } else if ((this.actorFlags & 0x80000) != 0) {
                // Push-back (0x80000): slide away from the way the actor faces for sprite.mode
                // frames; pushOther sets this up.
                if (this.facing == 0) {
                    this.animState = 13;
                    this.actorX += this.moveSpeed;
                    clampRight();
                } else {
                    this.animState = 12;
                    this.actorX -= this.moveSpeed;
                    clampLeft();
                }
                if (--sprite.mode <= 0) {
                    sprite.clearFlag(524288);
                }
            } else if ((this.actorFlags & 0x100) != 0) {
                // Walk left unless climbing (0x2010). The tile one step to the left is probed,
                // wrapping to mapWidth-1 past the left screen edge, and a solid tile there makes
                // the actor jump instead.
                if ((this.actorFlags & 0x2010) == 0) {
                    int probeX = this.actorX + this.cameraX
                            - this.moveSpeed <= 0 ? this.mapWidth - 1 : this.actorX
                            - this.moveSpeed;
                    this.tileCode = tileMap.getTileType(probeX, this.actorY + 2);
                    if (isSolid(probeX, this.tileCode)) {
                        jumpLeft(sprite);
                    } else {
                        walkLeft();
                        pushOther(sprite);
                    }
                } else {
                    jumpLeft(sprite);
                }
            } else if ((this.actorFlags & 0x200) != 0) {
                if ((this.actorFlags & 0x2010) == 0) {
                    // Mirror of walking left; near the right screen edge the probe x becomes
                    // actorWidth + moveSpeed.
                    int probeX = this.actorX + this.cameraX
                            + this.moveSpeed >= 176 ? this.actorWidth
                            + this.moveSpeed : this.actorX + this.moveSpeed;
                    this.tileCode = tileMap.getTileType(probeX, this.actorY + 2);
                    if (isSolid(probeX, this.tileCode)) {
                        jumpRight(sprite);
                    } else {
                        walkRight();
                        pushOther(sprite);
                    }
                } else {
                    jumpRight(sprite);
                }
            } else if ((this.actorFlags & 0x800) != 0) {
                // Item 15 (flag 0x800): while the throw animation is near its end, a projectile is
                // spawned ahead of the actor; when the animation ends, the flag and the stored
                // item slot are cleared.
                if (this.facing == 0) {
                    this.animState = 17;
                } else {
                    this.animState = 16;
                }
                if (isAnim(sprite, this.animState)) {
                    spawnBlocker(this.actorX, this.actorY, this.facing);
                } else if (sprite.isAnimationAtEnd(this.animState)) {
                    sprite.clearFlag(2048);
                    recordSlot(slotIndex(sprite, true), sprite);
                }
            } else if ((this.actorFlags & 0x1000) != 0) {

                // Stun (0x1000): each completed stun animation counts mode down, and at 0 the stun
                // ends with 20 frames of blinking.
                if (this.facing == 0) {
                    this.animState = 15;
                } else {
                    this.animState = 14;
                }
                if (sprite.isAnimationAtEnd(this.animState)) {
                    if (--sprite.mode <= 0) {
                        sprite.clearFlag(4096);
                        sprite.removed = true;
                        sprite.timer = 20;
                    }
                }
            } else if ((this.actorFlags & 0x4000) != 0) {
                // Item 16 (0x4000): melee attack using animation 23 or 22.
                if (this.facing == 0) {
                    this.animState = 23;
                } else {
                    this.animState = 22;
                }
                Sprite other = otherPlayer(sprite);
                // Reflection and the hit are both skipped while the opponent is already knocked
                // back (0x8000).
                if ((other.getFlags() & 0x8000) == 0) {
                    // A projectile inside the attack box is sent back the other way for 10 points,
                    // at most one per frame.
                    for (int pi = 0; pi < projectiles.length; ++pi) {
                        if (this.projectiles[pi][0] >= 0) {
                            if (overlapsHit(sprite.getX(),
                                    sprite.getY(),
                                    sprite.getAnimationFrame(animState),
                                    this.projectiles[pi][1],
                                    this.projectiles[pi][2],
                                    sprite.attribute)) {
                                if (this.projectiles[pi][3] == 0) {
                                    this.projectiles[pi][3] = 1;
                                } else {
                                    this.projectiles[pi][3] = 0;
                                }
                                sprite.bonus += 10;
                                break;
                            }
                        }
                    }
                    if (hitsTarget(sprite, other,
                            sprite.getAnimationFrame(animState))) {
                        // An opponent holding item 13 in its active slot blocks the hit; when the
                        // attack animation ends, the item is used up and the defender gains 20.
                        if (this.slotStates[slotIndex(other, false)][0] == 13) {
                            if (sprite.isAnimationAtEnd(this.animState)) {
                                if (this.slotStates[slotIndex(other, false)][0] == 13) {
                                    recordSlot(slotIndex(other, false), other);
                                    other.bonus += 20;
                                }
                            }
                        } else {
                            // Otherwise the hit lands: the opponent loses 2 health and enters the
                            // 0x8000 knock-back for 3 steps. An opponent hit while jumping,
                            // climbing, airborne or holding is marked grounded, so it jumps out on
                            // its next knock-back step.
                            if ((other.getFlags() & 0x24bf) != 0) {
                                other.grounded = true;
                            }
                            sprite.bonus += 20;
                            other.damage(2);
                            resetState(other);
                            other.setFlag(32768);
                            other.mode = 3;
                            other.removed = true;
                            // hitCount picks the knock-back, from the attacker's facing and the
                            // opponent's attribute: 1 or 2 slide left (animations 10 and 13), and
                            // 0 or 3 slide right (12 and 11).
                            if (this.facing == 0) {
                                if (other.attribute == 0) {
                                    other.hitCount = 1;
                                } else {
                                    other.hitCount = 2;
                                }
                            } else if (other.attribute == 1) {
                                other.hitCount = 0;
                            } else {
                                other.hitCount = 3;
                            }
                        }
                    }
                }
                // The attack ends with its animation, and the stored item slot is then cleared.
                if (sprite.isAnimationAtEnd(this.animState)) {
                    sprite.clearFlag(16384);
                    recordSlot(slotIndex(sprite, true), sprite);
                }
            } else if ((this.actorFlags & 0x8000) != 0) {
                if (sprite.hitCount == 1 || sprite.hitCount == 2) {
                    int probeX = this.actorX + this.cameraX
                            - this.moveSpeed <= 0 ? this.mapWidth - 1 : this.actorX
                            - this.moveSpeed;
                    this.tileCode = tileMap.getTileType(probeX, this.actorY + 2);
                    if (isSolid(probeX, this.tileCode)
                            || sprite.grounded) {
                        sprite.grounded = false;
                        jumpLeft(sprite);
                    } else {
                        this.actorX -= this.moveSpeed;
                        clampLeft();
                    }
                    if (sprite.hitCount == 1) {
                        this.animState = 10;
                    } else {
                        this.animState = 13;
                    }
                } else {
                    int probeX = this.actorX + this.cameraX
                            + this.moveSpeed >= 176 ? this.actorWidth
                            + this.moveSpeed : this.actorX + this.moveSpeed;
                    this.tileCode = tileMap.getTileType(probeX, this.actorY + 2);
                    if (isSolid(probeX, this.tileCode)
                            || sprite.grounded) {
                        sprite.grounded = false;
                        jumpRight(sprite);
                    } else {
                        this.actorX += this.moveSpeed;
                        clampRight();
                    }
                    if (sprite.hitCount == 0) {
                        this.animState = 12;
                    } else {
                        this.animState = 11;
                    }
                }
                // Knock-back lasts mode frames, then turns into the 0x1000 stun with mode 3.
                if (--sprite.mode <= 0) {
                    sprite.mode = 3;
                    sprite.clearFlag(32768);
                    sprite.setFlag(4096);
                }
            } else if ((this.actorFlags & 0x10000) != 0) {
                // Item 14 (0x10000) acts within one frame: a column effect starts at the opponent
                // and the stored slot is cleared. The opponent takes 4 damage and gets the 0x20000
                // stun with mode 5.
                Sprite other = otherPlayer(sprite);
                for (int i = 0; i < this.effects.length; ++i) {
                    if (this.effects[i][0] < 0) {
                        this.effects[i][0] = 0;
                        this.effects[i][1] = other.getX();
                        this.effects[i][2] = other.getY();
                        break;
                    }
                }
                sprite.clearFlag(65536);
                recordSlot(slotIndex(sprite, true), sprite);
                // An opponent that is jumping, climbing or holding is first knocked down and has
                // its spark hold released.
                if ((other.getFlags() & 0x24bf) != 0) {
                    int side = 2;
                    if (other.equals(this.playerOne)) {
                        side = 1;
                    }
                    releaseAt(other, side, other.getY());
                    other.setFlag(262144);
                }
                if ((other.getFlags() & 0x40000) != 0) {
                    resetState(other);
                    other.setFlag(262144);
                } else {
                    resetState(other);
                }
                other.damage(4);
                other.removed = true;
                other.timer = 0;
                other.mode = 5;
                other.setFlag(131072);
            } else if ((this.actorFlags & 0x20000) != 0) {
                // 0x20000 stun: first animation 19/18; once mode counts down it switches to 21/20
                // with mode 6, during which a sprite with 0x40000 keeps falling. When that phase
                // ends too, the stun clears with 20 frames of blinking.
                if (this.animState == 20 || this.animState == 21) {
                    if ((this.actorFlags & 0x40000) != 0) {
                        if (tileMap.isPassable(this.actorX, this.actorY + 2,
                                sprite.getVelocityX(), sprite.getVelocityY())) {
                            snapToGround();
                        } else {
                            this.actorY += this.moveSpeed;
                            scrollRightCheck(sprite);
                        }
                    }
                } else if (this.facing == 0) {
                    this.animState = 19;
                } else {
                    this.animState = 18;
                }
                if (sprite.isAnimationAtEnd(this.animState)) {
                    if (--sprite.mode <= 0) {
                        if (this.animState == 19
                                || this.animState == 18) {
                            sprite.mode = 6;
                            if (this.animState == 19) {
                                this.animState = 21;
                            } else {
                                this.animState = 20;
                            }
                        } else {
                            sprite.clearFlag(131072);
                            sprite.removed = true;
                            sprite.timer = 20;
                        }
                    }
                }
            } else {
                // No state flag: stand, keeping the current facing.
                updateFacing();
            }
        }
        // Re-read the flags, since the branches above set and cleared bits.
        this.actorFlags = sprite.getFlags();
        if (this.activeTurn) {
            // The push, both stuns, knock-back, melee and shadow-hold bits ignore input for the
            // rest of this frame.
            if ((this.actorFlags & 0x2ad000) != 0) {
                return;
            }
            // Spark hold (0x400): the keys move the actor freely in four directions, and tickHold
            // counts the hold down.
            if ((this.actorFlags & 0x400) != 0) {
                // Equality tests: only a single held key moves the actor, and keyPressed stores
                // one bit at a time.
                if (keysHeld == 16) {
                    this.actorX -= this.moveSpeed;
                    clampLeft();
                } else if (keysHeld == 64) {
                    this.actorX += this.moveSpeed;
                    clampRight();
                } else if (keysHeld == 4) {
                    this.actorY -= this.moveSpeed;
                    scrollLeftCheck(sprite);
                } else if (keysHeld == 256) {
                    this.actorY += this.moveSpeed;
                    scrollRightCheck(sprite);
                }
                tickHold(sprite);
                return;
            } else if ((this.actorFlags & 0x827) == 0) {
                // Not jumping, airborne or throwing: left and right set the walk flag acted on
                // next frame, up and down try to climb, key 8 uses the stored item and fire starts
                // a jump.
                if (keysHeld == 16) {
                    sprite.clearFlag(512);
                    sprite.setFlag(256);
                } else if (keysHeld == 64) {
                    sprite.clearFlag(256);
                    sprite.setFlag(512);
                } else if (keysHeld == 4) {
                    startClimb(sprite, this.tileCode, true);
                } else if (keysHeld == 256) {
                    startClimb(sprite, this.tileCode, false);
                } else if (keysPressed == 8) {
                    // Items 12, 15 and 16 cannot be used while walking or climbing (see canAct).
                    if (canAct(sprite)) {
                        releaseSlot(sprite, true);
                    }
                } else if (keysPressed == 32) {
                    // The jump type comes from the ground under the actor: on tile 2 or 3 a
                    // sideways jump toward the facing, on empty tile 0 a jump in place; only when
                    // facing is 0 or 1.
                    this.tileCode = tileMap.getTileType(this.actorX, this.actorY + 2);
                    if (this.facing <= 1) {
                        if (this.tileCode == 2) {
                            if (this.facing == 0) {
                                sprite.setFlag(1);
                            } else {
                                sprite.setFlag(2);
                            }
                            sprite.counter = 0;
                        } else if (this.tileCode == 3) {
                            if (this.facing == 0) {
                                sprite.setFlag(1);
                            } else {
                                sprite.setFlag(2);
                            }
                            sprite.counter = 0;
                        } else if (this.tileCode == 0) {
                            sprite.setFlag(32);
                            sprite.counter = 0;
                        }
                    }
                    sprite.clearFlag(768);
                } else {
                    // No key: stop walking and mark the actor as standing still.
                    sprite.clearFlag(768);
                    this.physicsActive = false;
                }
            }
        } else {
            // Computer actor: when not frozen by tick, the AI decides; while frozen and not
            // moving, it keeps the sprite's own position.
            if (sprite.tick <= 0) {
                updateIdle(sprite);
                return;
            } else if ((this.actorFlags & 0x867) == 0) {
                this.actorX = sprite.getX();
                this.actorY = sprite.getY();
                this.physicsActive = false;
            }
        }
    }

    private boolean canAct(Sprite sprite) {
        // While walking or climbing (0x2390), stored items 12, 15 and 16 are refused; any other
        // item, or any item while standing, is allowed.
        if ((sprite.getFlags() & 0x2390) != 0) {
            int slot;
            if ((slot = this.slotStates[
                    slotIndex(sprite, true)][0]) != 12
                    && slot != 15
                    && slot != 16) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Computer-controlled player
    private void updateIdle(Sprite sprite) {
        // The AI does nothing while jumping, airborne, knocked down or in a busy state.
        if ((this.actorFlags & 0x2ad067) != 0) {
            return;
        }
        // Spark hold: float upward unless that would leave the visible band.
        if ((this.actorFlags & 0x400) != 0) {
            if (edgeState(actorScreenY + sprite.hitboxY - (moveSpeed << 1), sprite.hitboxHeight) == 0) {
                this.actorY -= this.moveSpeed;
                scrollLeftCheck(sprite);
            }
            tickHold(sprite);
        } else if (this.attackCooldown >= 0) {
            // Walking phase set by findSpawnPoint: keep walking toward facing for attackCooldown
            // frames, jumping off slope edges, then try to climb.
            --this.attackCooldown;
            if (this.facing == 0) {
                sprite.clearFlag(512);
                sprite.setFlag(256);
                tryJump(sprite, 1);
            } else {
                sprite.clearFlag(256);
                sprite.setFlag(512);
                tryJump(sprite, 1);
            }
            if (this.attackCooldown <= 0
                    && (sprite.getFlags() & 0x23) == 0) {
                startClimb(sprite, this.tileCode, true);
            }
        } else if ((sprite.getFlags() & 0x2090) != 0) {
            // On a ladder or column (0x2090): climb up unless within 24 pixels of the band top;
            // there EASY waits and NORMAL jumps off to the left.
            if (!isBlocked(actorScreenY + sprite.hitboxY, 24, true)) {
                startClimb(sprite, this.tileCode, true);
            } else if (this.difficulty == DIFF_EASY) {
                return;
            } else if (this.difficulty == DIFF_NORMAL) {
                jumpLeft(sprite);
            }
        } else {
            // Otherwise use a stored item if there is one: slotStates[3] (playerTwo's) when
            // playerOne is keyboard-controlled, else slotStates[0].
            int canFire = 1;
            int slotType;
            if (currentPlayer == 0) {
                if (slotStates[3][0] > 0) {
                    canFire = 2;
                }
                slotType = slotStates[3][0];
            } else {
                if (slotStates[0][0] > 0) {
                    canFire = 2;
                }
                slotType = slotStates[0][0];
            }
            if (canFire == 2) {
                int inRange = 1;
                // Item 15 fires only when roughly level with the opponent (within 16 pixels on
                // EASY, 8 on NORMAL). Item 16 needs 4 pixels vertically and 16 horizontally. The
                // AI turns toward the opponent first, and other items are used at once.
                switch (slotType) {
                    case 15: {
                        int range = 16;
                        if (difficulty != 0 && difficulty == DIFF_NORMAL) {
                            range = 8;
                        }
                        if (Math.abs(this.actorY - otherPlayer(sprite).getY()) <= range) {
                            this.facing = compareX(this.actorX,
                                    otherPlayer(sprite).getX());
                            break;
                        }
                        inRange = 0;
                        break;
                    }
                    case 16: {
                        if (Math.abs(this.actorY - otherPlayer(sprite).getY()) <= 4
                                && Math.abs(this.actorX - otherPlayer(sprite).getX()) <= 16) {
                            this.facing = compareX(this.actorX,
                                    otherPlayer(sprite).getX());
                            break;
                        }
                        inRange = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (inRange != 0) {
                    releaseSlot(sprite, true);
                } else {
                    canFire = 1;
                }
            }
            // With nothing to use, and at least 48 pixels below the band top, look for something
            // to climb.
            if (canFire == 1
                    && !isBlocked(actorScreenY + sprite.hitboxY, 48, true)) {
                findSpawnPoint();
            }

        }
    }

    /**
     * Returns 1 when other is to the right, which is also the facing code for right.
     */
    private static int compareX(int self, int other) {
        if (self < other) {
            return 1;
        }
        return 0;
    }

    // Starts a jump off a slope edge (mode 1) or from flat ground
    private void tryJump(Sprite sprite, int mode) {
        // Used by the AI with mode 1: facing left on tile 3 or right on tile 2, it jumps that way
        // if the tile ahead is solid or empty, and ends the walking phase.
        int floor = tileMap.getTileType(this.actorX, this.actorY + 2);
        if (this.facing <= 1) {
            if (mode == 1) {
                if (this.facing == 0 && floor == 3) {
                    int probeX = this.actorX + this.cameraX
                            - this.moveSpeed <= 0 ? this.mapWidth - 1 : this.actorX
                            - this.moveSpeed;
                    int probeTile = tileMap.getTileType(probeX, this.actorY + 2);
                    // A tile ahead that isSolid rejects and that is not 0 cancels the jump.
                    if (!(isSolid(probeX, probeTile)
                            || probeTile == 0)) {
                        return;
                    }
                    sprite.setFlag(1);
                    sprite.counter = 0;
                    sprite.clearFlag(768);
                    this.attackCooldown = 0;
                    return;
                }
                if (this.facing == 1 && floor == 2) {
                    int probeX = this.actorX + this.cameraX
                            + this.moveSpeed >= 176 ? this.actorWidth
                            + this.moveSpeed : this.actorX + this.moveSpeed;
                    int probeTile = tileMap.getTileType(probeX, this.actorY + 2);
                    if (!(isSolid(probeX, probeTile)
                            || probeTile == 0)) {
                        return;
                    }
                    sprite.setFlag(2);
                    sprite.counter = 0;
                    sprite.clearFlag(768);
                    this.attackCooldown = 0;
                }
            } else if (floor == 0) {
                sprite.setFlag(32);
                sprite.counter = 0;
                sprite.clearFlag(768);
                this.attackCooldown = 0;
            }
        }
    }

    private void updateFacing() {
        // Facing left uses animation 1; facing right and idle use 0.
        if (this.facing == 0) {
            this.animState = 1;
        } else if (this.facing == 1) {
            this.animState = 0;
        } else if (this.facing == 2) {
            this.animState = 0;
        }
    }

    private Sprite otherPlayer(Sprite sprite) {
        if (sprite.equals(this.playerOne)) {
            return this.playerTwo;
        }
        return this.playerOne;
    }

    private static boolean isBlocked(int y, int height, boolean upper) {
        // Upper test: true when y is less than height below the band top (framesLeft + scroll +
        // bias - 200); e.g. band top 50, y 60 and height 24 give 10 < 24. Lower test: true when y
        // is less than height above the band bottom.
        if (upper) {
            if (y - (tileMap.framesLeft + tileMap.getScrollY() + tileMap.pixelBias - 208 + 8) < height) {
                return true;
            }
            return false;
        }
        if (tileMap.framesLeft + tileMap.getScrollY() + tileMap.pixelBias - y < height) {
            return true;
        }
        return false;
    }

    // Searches left and right for a ladder, rope or climbable blocker
    private void findSpawnPoint() {
        // Scans outward from the actor at distances 0, 24, 48, 72 and 96 pixels, left before
        // right. It looks for a ladder tile (4), an active column, or on EASY a tile 5 with data.
        // The first hit sets facing toward it and attackCooldown to ring * (24 / moveSpeed)
        // frames; e.g. ring 2 at speed 4 gives 12. With no hit, both stay unchanged.
        int scanRow = this.actorY;
        int attempt = 0;
        int found;
        int any = 0;
        int direction;
        for (int i = 0; i < 5 && any == 0; ++i) {
            direction = 0;
            // At distance 0 the same x is tested twice.
            found = wrapX(this.actorX - attempt);
            for (int j = 0; j < 2; ++j) {
                this.tileCode = tileMap.getTileType(found, scanRow);
                if (this.tileCode == 4 || isSolidAtBlocker(found, scanRow)
                        || this.tileCode == 5
                        && tileMap.getTileData(found, scanRow) != 0 && this.difficulty == DIFF_EASY) {
                    any = 1;
                    this.attackCooldown = i
                            * (24 / this.moveSpeed);
                    this.facing = direction;
                    break;
                }
                found = wrapX(this.actorX + attempt);
                direction = 1;
            }
            attempt += 24;
        }
    }

    private void startClimb(Sprite sprite, int tile, boolean up) {
        // Ignored while being pushed back. Climbing up probes the tile at the feet, climbing down
        // the tile 2 pixels below.
        if ((sprite.getFlags() & 0x80000) == 0) {
            int below;
            if (up) {
                below = tileMap.getTileType(this.actorX, this.actorY);
            } else {
                below = tileMap.getTileType(this.actorX, this.actorY + 2);
            }
            // Tile 4: a climb step with flag 16.
            if (below == 4) {
                bumpLow(up, sprite);
                return;
            }
            // Tile 5: also a climb step; the first such step records lastY and sets 0x80, which
            // updateActor later checks with isFarFromLastY.
            if (below == 5) {
                if ((sprite.getFlags() & 0x80) == 0) {
                    sprite.lastY = this.actorY;
                    sprite.setFlag(128);
                }
                bumpLow(up, sprite);
                return;
            }
            boolean onBlocker;
            if (up) {
                onBlocker = isSolidAtBlocker(this.actorX, this.actorY);
            } else {
                onBlocker = isSolidAtBlocker(this.actorX, this.actorY + 3);
            }
            // An active column: a climb step with flag 8192.
            if (onBlocker) {
                bumpHigh(up, sprite);
                return;
            }
            // Nothing to climb: clear the climb and walk flags and stand.
            setAirborne(sprite);
        }
    }

    private boolean isSolidAtBlocker(int x, int y) {
        for (int i = 0; i < this.blockers.length; ++i) {
            // Hit when x is within 5 pixels of the column and y lies strictly inside it; e.g. top
            // 100 with 3 segments covers 100 < y < 148.
            if (this.blockers[i][0] >= 0
                    && Math.abs(this.blockers[i][1] - x) < 6
                    && this.blockers[i][2] < y
                    && this.blockers[i][3] * 16 + this.blockers[i][2] > y) {
                return true;
            }
        }
        return false;
    }

    private void snapToGround() {
        // Moves the actor onto the row line from getRowPixelY unless its screen y is already one
        // pixel above it.
        if (this.actorScreenY != tileMap.getRowPixelY(this.actorY) - 1) {
            this.actorY = tileMap.getRowPixelY(this.actorY - this.moveSpeed)
                    - 1 - tileMap.getScrollY();
        }
    }

    private int wrapX(int x) {
        // Wraps by one map width; e.g. with width 400, -10 gives 390 and 410 gives 10, while
        // exactly 400 is kept.
        if (x < 0) {
            return this.mapWidth + x;
        }
        if (x > this.mapWidth) {
            return x - this.mapWidth;
        }
        return x;
    }

    private static boolean isSolid(int x, int tile) {
        // Tile 1 is always solid, and tiles 2 and 3 only where hasSlopeAt reports no slope; Java
        // precedence groups the test as (!slope && (2 or 3)) || 1.
        if (!tileMap.hasSlopeAt(x, tile)
                && (tile == 2 || tile == 3) || tile == 1) {
            return true;
        }
        return false;
    }

    private int syncOffset(Sprite sprite) {
        // Keeps scrolling down after a fall unless an upward scroll is in progress, then reports
        // the bias this actor proposes.
        if (!this.nearLeftEdge) {
            scrollRightCheck(sprite);
        }
        return this.viewOffset;
    }

    private void updateRound() {
        // Exactly one fighter is keyboard-driven: activeTurn starts true for playerOne when
        // currentPlayer is 0 and is flipped before playerTwo runs.
        this.activeTurn = false;
        if (this.currentPlayer == 0) {
            this.activeTurn = true;
        }
        this.sawHit = false;
        loadActor(this.playerOne);
        updateActor(this.playerOne);
        this.playerOne.applyAnimation(this.actorX, this.actorY, this.animState,
                this.physicsActive, this.facing);
        if (!this.sawHit) {
            this.nearLeftEdge = false;
        }
        // Camera values are captured before loadActor for playerTwo overwrites them; the
        // controlled player's values are then applied to the Board.
        int x1 = this.cameraX;
        int y1 = this.cameraY;
        int viewA = syncOffset(this.playerOne);
        this.activeTurn = !this.activeTurn;
        loadActor(this.playerTwo);
        updateActor(this.playerTwo);
        this.playerTwo.applyAnimation(this.actorX, this.actorY, this.animState,
                this.physicsActive, this.facing);
        if (this.currentPlayer == 1) {
            x1 = this.cameraX;
            y1 = this.cameraY;
            viewA = syncOffset(this.playerTwo);
        }
        tileMap.setCamera(x1, y1);
        tileMap.pixelBias = viewA;
        spawnBirds();
        updateProjectiles();
        updateShots();
        // Post-decrement: healing happens when the timer reads -1, i.e. every 102 frames.
        if (this.shotTimer-- < 0) {
            this.playerOne.heal(1);
            this.playerTwo.heal(1);
            this.shotTimer = 100;
        }
        // Checked on every running frame, after all movement.
        checkWinner();
    }

    private void checkWinner() {
        // At time-out the score is bonus + 10 * health; e.g. 120 + 5*10 = 170 against 90 + 8*10 =
        // 170 is a draw. Before time-out the round ends only when a fighter reaches 0 health, and
        // both at once is a draw.
        if (isTimeUp()) {
            int scoreA = this.playerOne.bonus
                    + this.playerOne.health * 10;
            int scoreB = this.playerTwo.bonus
                    + this.playerTwo.health * 10;
            if (scoreA > scoreB) {
                declareWinner(this.playerOne);
            } else if (scoreA < scoreB) {
                declareWinner(this.playerTwo);
            } else {
                declareDraw();
            }
        } else if (this.playerOne.health <= 0
                && this.playerTwo.health > 0) {
            declareWinner(this.playerTwo);
        } else if (this.playerTwo.health <= 0
                && this.playerOne.health > 0) {
            declareWinner(this.playerOne);
        } else if (this.playerOne.health <= 0
                && this.playerTwo.health <= 0) {
            declareDraw();
        }
    }

    private void declareDraw() {
        this.roundOver = true;
        this.drawWin = true;
        this.roundEnded = true;
        timerHold = true;
        this.endTimer = 30;
    }

    private void declareWinner(Sprite sprite) {
        // Judged from the keyboard side: roundWon, and the winCount increase, happen only when the
        // winner is the controlled sprite; the count is saved either way.
        if (isOwnTurn(sprite)) {
            this.roundWon = true;
            this.winCount++;
        } else {
            this.roundWon = false;
        }
        this.roundOver = true;
        this.drawWin = false;
        this.roundEnded = true;
        timerHold = true;
        this.endTimer = 30;
        saveScore();
    }

    private boolean isTimeUp() {
        // Time is up at 9 or less, when the displayed turnTimer/10 has reached 0.
        if (this.turnTimer <= 9) {
            return true;
        }
        return false;
    }

    private void hitActor(Sprite sprite) {
        knockDown(sprite, this.actorY);
    }

    private void knockDown(Sprite sprite, int y) {
        // Knockdown clears every state and starts a fall (0x40) with its landing row. It also
        // blinks for 20 frames, sets attribute 2 and freezes the sprite for 6 frames.
        resetState(sprite);
        sprite.setFlag(64);
        sprite.removed = true;
        sprite.setVelocity(tileMap.getRowPixelY(y + 2),
                tileMap.getScrollY());
        sprite.timer = 20;
        sprite.attribute = 2;
        armMove(playerIndex(sprite), sprite, 6);
    }

    private static void resetState(Sprite sprite) {
        // Clears all 24 flag bits (0xFFFFFF), including the shadow hold, and makes the sprite
        // visible again.
        sprite.clearFlag(16777215);
        sprite.timer = 0;
        sprite.counter = 0;
        sprite.tick = 0;
        sprite.mode = 0;
        sprite.active = true;
        sprite.removed = false;
    }

    private static void armMove(int side, Sprite sprite, int freezeTimer) {
        // Side 1 (playerOne) is frozen through the global key lockout, side 2 through its own
        // tick.
        if (side == 1) {
            lockKeys(freezeTimer);
            return;
        }
        sprite.tick = freezeTimer;
    }

    private static void releaseHold(Sprite sprite, int side) {
        // Undoes armMove for the same side.
        if (side == 1) {
            keyLockTicks = 0;
            return;
        }
        sprite.tick = 0;
    }

    private void walkRight() {
        // The first press only turns; the actor moves only when it already faces right.
        this.animState = 2;
        if (this.facing == 1) {
            this.actorX += this.moveSpeed;
        }
        this.facing = 1;
        clampRight();
    }

    private void walkLeft() {
        this.animState = 3;
        if (this.facing == 0) {
            this.actorX -= this.moveSpeed;
        }
        this.facing = 0;
        clampLeft();
    }

    private void jumpRight(Sprite sprite) {
        // Jump: airborne flag 4, landing row stored, climb bits (0x2090) cleared and one step
        // sideways.
        sprite.setFlag(4);
        this.animState = 6;
        this.facing = 1;
        sprite.setVelocity(tileMap.getRowPixelY(this.actorY),
                tileMap.getScrollY());
        sprite.clearFlag(8336);
        this.actorX += this.moveSpeed;
        clampRight();
    }

    private void jumpLeft(Sprite sprite) {
        sprite.setFlag(4);
        this.animState = 7;
        this.facing = 0;
        sprite.setVelocity(tileMap.getRowPixelY(this.actorY),
                tileMap.getScrollY());
        sprite.clearFlag(8336);
        this.actorX -= this.moveSpeed;
        clampLeft();
    }

    private void bumpLow(boolean upper, Sprite sprite) {
        // Ladder climb step: move one speed step, set flag 16, animation 8 and facing 3
        // (climbing).
        if (upper) {
            this.actorY -= this.moveSpeed;
            scrollLeftCheck(sprite);
        } else {
            this.actorY += this.moveSpeed;
            scrollRightCheck(sprite);
        }
        sprite.setFlag(16);
        sprite.clearFlag(768);
        this.animState = 8;
        this.facing = 3;
    }

    private void bumpHigh(boolean upper, Sprite sprite) {
        if (upper) {
            this.actorY -= this.moveSpeed;
            scrollLeftCheck(sprite);
        } else {
            this.actorY += this.moveSpeed;
            scrollRightCheck(sprite);
        }
        // Like bumpLow but for columns: flag 8192 and animation 9.
        sprite.setFlag(8192);
        sprite.clearFlag(768);
        this.animState = 9;
        this.facing = 3;
    }

    private void setAirborne(Sprite sprite) {
        // Clears the climb and walk bits (0x2310) and sets facing to idle.
        sprite.clearFlag(8976);
        this.facing = 2;
    }

    // Moving left: scroll the camera and wrap around the map edge
    private void clampLeft() {
        // The camera scrolls while the actor is left of screen centre, never past 0. Walking to x
        // <= 0 wraps to the right end; e.g. mapWidth 400, actorWidth 16 and speed 4 put the actor
        // at 380.
        if (this.actorScreenX <= 88) {
            this.cameraX = this.cameraX + this.moveSpeed > 0 ? 0 : this.cameraX + this.moveSpeed;
        }
        if (this.actorX <= 0) {
            this.cameraX = 176 - this.mapWidth;
            this.actorX = this.mapWidth - this.actorWidth - this.moveSpeed;
        }
    }

    // Moving right: scroll the camera and wrap around the map edge
    private void clampRight() {
        // Mirror: the camera stops at 176 - mapWidth, and walking past mapWidth wraps to x =
        // actorWidth + speed (20 in the same example).
        if (this.actorScreenX >= 88) {
            this.cameraX = this.cameraX - this.moveSpeed < 176 - this.mapWidth
                    ? 176 - this.mapWidth : this.cameraX - this.moveSpeed;
        }
        if (this.actorX >= this.mapWidth) {
            this.cameraX = 0;
            this.actorX = this.actorWidth + this.moveSpeed;
        }
    }

    private void scrollLeftCheck(Sprite sprite) {
        // Only the controlled actor moves the view. Above screen y 101 the bias grows by moveSpeed
        // up to 48, and it keeps growing until the actor reaches y 154.
        if (!isOwnTurn(sprite)) {
            return;
        }
        if (this.actorScreenY + 0 < 101) {
            this.nearLeftEdge = true;
            this.viewOffset = this.viewOffset + this.moveSpeed <= 48 ? this.viewOffset
                    + this.moveSpeed : 48;
        } else if (this.nearLeftEdge) {
            if (this.actorScreenY + 0 < 154) {
                this.viewOffset = this.viewOffset + this.moveSpeed <= 48 ? this.viewOffset
                        + this.moveSpeed : 48;
            } else {
                this.nearLeftEdge = false;
            }
        }
    }

    private void scrollRightCheck(Sprite sprite) {
        if (!isOwnTurn(sprite)) {
            return;
        }
        // Mirror: below screen y 154 the bias shrinks toward 0, and it keeps shrinking until the
        // actor is above y 101.
        if (this.actorScreenY + 0 > 154) {
            this.nearRightEdge = true;
            this.viewOffset = this.viewOffset - this.moveSpeed >= 0 ? this.viewOffset
                    - this.moveSpeed : 0;
        } else if (this.nearRightEdge) {
            if (this.actorScreenY + 0 > 101) {
                this.viewOffset = this.viewOffset - this.moveSpeed >= 0 ? this.viewOffset
                        - this.moveSpeed : 0;
            } else {
                this.nearRightEdge = false;
            }
        }
    }


    private static boolean isAnim(Sprite sprite, int anim) {
        if (sprite.isAnimationNearEnd(anim)) {
            return true;
        }
        return false;
    }

    private void spawnBlocker(int arg1, int arg2, int facing) {
        // Takes the first free projectile entry: the shot starts 6 pixels ahead of x and 18 above
        // y and moves toward facing; with all five in use nothing is spawned.
        for (int i = 0; i < this.projectiles.length; ++i) {
            if (this.projectiles[i][0] < 0) {
                this.projectiles[i][0] = 0;
                if (facing == 0) {
                    this.projectiles[i][1] = arg1 - 6;
                } else {
                    this.projectiles[i][1] = arg1 + 6;
                }
                this.projectiles[i][2] = arg2 - 18;
                this.projectiles[i][3] = facing;
                return;
            }
        }
    }

    private void updateProjectiles() {
        // Moves each live projectile 10 pixels per frame and tests playerOne, then playerTwo. The
        // first hit gives 20 points to the other fighter and costs the target 2 health and a
        // 3-step stun. A target that is jumping, climbing or holding is knocked down first.
        int tileOriginX = Board.getCameraX();
        for (int i = 0; i < this.projectiles.length; ++i) {
            if (this.projectiles[i][0] >= 0) {
                if (this.projectiles[i][3] == 0) {
                    this.projectiles[i][1] -= 10;
                } else {
                    this.projectiles[i][1] += 10;
                }
                Sprite target = this.playerOne;
                int pass = 0;
                int side = 1;
                while (pass < 2) {
                    if (!overlapsSprite(target, this.projectiles[i][1],
                            this.projectiles[i][2])) {
                        pass++;
                        target = this.playerTwo;
                        side = 2;
                        continue;
                    }
                    otherPlayer(target).bonus += 20;
                    target.damage(2);
                    this.projectiles[i][0] = -1;
                    if ((target.getFlags() & 0x24bf) != 0) {
                        releaseAt(target, side, target.getY());
                        target.timer = 0;
                        target.mode = 3;
                        target.setFlag(4096);
                    } else {
                        resetState(target);
                        target.removed = true;
                        target.timer = 0;
                        target.mode = 3;
                        target.setFlag(4096);
                    }
                    break;
                }
                // Shots whose x leaves 0..176 after adding the Board camera are freed.
                if (this.projectiles[i][1] + tileOriginX < 0
                        || this.projectiles[i][1] + tileOriginX > 176) {
                    this.projectiles[i][0] = -1;
                }
            }
        }
    }

    private static boolean overlapsSprite(Sprite sprite, int arg1, int arg2) {
        // Projectiles count as a 6x6 box offset by 3 pixels from their x and y.
        if (sprite.collidesWithBox(arg1, arg2, 3, 3, 6, 6)) {
            return true;
        }
        return false;
    }

    private void updateShots() {
        // The shadow cycle is driven by flags here and in drawOverlays. 16 is the opening
        // animation, and 2 is open, which swallows a touching fighter (0x200000) and goes to 1,
        // closing. After closing it hides with 12 (4|8) for a random 0-29 frames, then reappears
        // at a random spot and releases the fighter. It opens again with 16 and, with 8 still set,
        // closes and deactivates.
        if (shadowSprite.active) {
            if ((shadowSprite.getFlags() & 4) != 0) {
                // Post-decrement: the hidden wait ends when mode reads -1.
                if (shadowSprite.mode-- < 0) {
                    Sprite target =
                            otherPlayer(this.playerOne);
                    // Releases playerOne if it is the one held, otherwise playerTwo.
                    if ((this.playerOne.getFlags() & 0x200000) != 0) {
                        target = this.playerOne;
                    }
                    long seed;
                    short sx = randomX(seed = this.random.nextLong());
                    short sy = randomY(seed, true);
                    // resetState clears the hold flag and shows the sprite, which then falls from
                    // the new spot.
                    resetState(target);
                    target.setPosition(sx, sy);
                    target.setVelocity(tileMap.getRowPixelY(sy + 2),
                            tileMap.getScrollY());
                    target.setFlag(4);
                    if (isOwnTurn(target)) {
                        updateCamera(target.getX(),
                                target.getY(), true);
                    }
                    shadowSprite.clearFlag(4);
                    shadowSprite.setFlag(16);
                    shadowSprite.setPosition(sx, sy);
                }
            } else if ((shadowSprite.getFlags() & 2) != 0) {
                if (shadowSprite.collidesWith(this.playerOne)) {
                    resetState(this.playerOne);
                    this.playerOne.active = false;
                    this.playerOne.removed = true;
                    this.playerOne.setFlag(2097152);
                    this.sparks[0].active = false;
                    shadowSprite.clearFlag(2);
                    shadowSprite.setFlag(1);
                } else if (shadowSprite.collidesWith(this.playerTwo)) {
                    resetState(this.playerTwo);
                    this.playerTwo.active = false;
                    this.playerTwo.removed = true;
                    this.playerTwo.setFlag(2097152);
                    this.sparks[1].active = false;
                    shadowSprite.clearFlag(2);
                    shadowSprite.setFlag(1);
                }
            }
            // A shadow that is neither hidden nor closing is turned off once it is below screen y
            // 238.
            if ((shadowSprite.getFlags() & 5) == 0
                    && shadowSprite.getY() + tileMap.getScrollY() > 238) {
                shadowSprite.active = false;
            }
        } else {
            long seed;
            int roll;
            // Idle shadow: the low 4 bits of a random long are below 2 in about 2 of 16 frames,
            // which spawns it at a random spot.
            if ((roll = (int) ((seed = this.random.nextLong()) & 0xF)) < 2) {
                shadowSprite.active = true;
                shadowSprite.setPosition(randomX(seed), randomY(seed, false));
                shadowSprite.clearFlag(16777215);
                shadowSprite.setFlag(16);
            }
        }
    }

    private static short randomX(long seed) {
        // Random x from 25 up to view width - 26; e.g. width 400 gives 25..374.
        return (short) (25L + Math.abs(seed) % (Board.getViewSize() - 50));
    }

    private static short randomY(long seed, boolean useOffset) {
        // With offset, the result is 48..135 pixels below the top of the visible band, in world
        // coordinates; without it, screen row 0..207 converted by subtracting the scroll.
        if (useOffset) {
            return (short) (tileMap.framesLeft + tileMap.getScrollY()
                    + tileMap.pixelBias - 208 + 8 + Math.abs(seed)
                    % 88L + 48L - tileMap.getScrollY());
        }
        return (short) (Math.abs(seed) % 208L - tileMap.getScrollY());
    }

    private void spawnBirds() {
        long seed;
        // Bits 0 and 4 of one random long are both set in about a quarter of frames; only those
        // frames advance spawnTimer, and every 12th of them launches an item.
        int bit1 = (int) (seed = this.random.nextLong()) & 1;
        int bit2 = (int) (seed >> 4) & 1;
        ++frameCount;
        if (bit1 == 1 && bit2 == 1) {
            if (this.spawnTimer++ > 10) {
                ++this.spawnCount;
                this.spawnTimer = 0;
                for (int i = 0; i < 3; ++i) {
                    if (!this.birds[i].active) {
                        this.birds[i].active = true;
                        // The carrier enters at the screen bottom at a random x; its icon is frame
                        // 11..19 of sheet 3, centred over that x.
                        int bx = Math.abs((int) (seed
                                % (Board.getViewSize() - 30)));
                        this.birds[i].setPosition(bx, 208 - tileMap.getScrollY());
                        this.birdPos[i][1] = 206 - tileMap.getScrollY() - 2;
                        this.birdPos[i][2] = Math.abs((int) seed) % 9 + 11;
                        this.birdPos[i][0] = bx
                                - (spriteData[3][this.birdPos[i][2]][2] >> 1);
                        break;
                    }
                }
            }
        }
        // Items rise 3 pixels per frame and are collected by the first fighter they touch,
        // playerOne tested first; they vanish above the screen top.
        for (int i = 0; i < 3; ++i) {
            if (this.birds[i].active) {
                if (this.birds[i].collidesWith(this.playerOne)) {
                    this.birds[i].active = false;
                    hitRecord(this.birdPos[i][2],
                            this.playerOne);
                } else if (this.birds[i].collidesWith(this.playerTwo)) {
                    this.birds[i].active = false;
                    hitRecord(this.birdPos[i][2], this.playerTwo);
                } else {
                    this.birds[i].setPosition(this.birds[i].getX(),
                            this.birds[i].getY() - 3);
                    this.birdPos[i][1] -= 3;
                }
                if (this.birds[i].getY() + tileMap.getScrollY() < 0) {
                    this.birds[i].active = false;
                }
            }
        }
    }

    // Item collected: store it in a slot, or apply it at once if it is not storable
    private void hitRecord(int slot, Sprite sprite) {
        // Items 11, 12, 14, 15 and 16 go into the collector's stored slot for later use. 13 goes
        // into the active slot, where it waits to block a melee hit. 17, 18 and 19 go into the
        // active slot and take effect at once.
        setDrawFrame(slot, slotIndex(sprite, canRecord(slot)));
        if (!canRecord(slot)) {
            applyAction(sprite, slot);
        }
    }

    private boolean isOwnTurn(Sprite sprite) {
        // True for the sprite that currentPlayer selects as keyboard-controlled.
        if (sprite.equals(this.playerOne)
                && this.currentPlayer == 0
                || sprite.equals(this.playerTwo)
                && this.currentPlayer == 1) {
            return true;
        }
        return false;
    }

    private void setDrawFrame(int frame, int index) {
        this.slotStates[index][0] = frame;
    }

    private void recordSlot(int slot, Sprite sprite) {
        setDrawFrame(-1, slot);
    }

    private static boolean canRecord(int slot) {
        if (slot >= 17 && slot <= 19 || slot == 13) {
            return false;
        }
        return true;
    }

    private int slotIndex(Sprite sprite, boolean isTwo) {
        // Stored (true) slots are 0 and 3, active slots 1 and 2, matching HUD x positions 33, 48,
        // 116 and 131.
        if (sprite.equals(this.playerOne)) {
            if (isTwo) {
                return 0;
            }
            return 1;
        } else {
            if (isTwo) {
                return 3;
            }
            return 2;
        }
    }

    private void releaseSlot(Sprite sprite, boolean index) {
        // Applies the stored item; the slot is emptied later by the code that finishes the action,
        // e.g. spawnBlockerAt or the end of an attack.
        applyAction(sprite, slotStates[
                slotIndex(sprite, index)][0]);
    }

    private void applyAction(Sprite sprite, int slot) {
        // Item effects and points: 11 spark hold +10; 12 column; 13 nothing here; 14 flag 0x10000
        // +50; 15 flag 0x800; 16 flag 0x4000; 17 speed 8 for 40 frames +20; 18 freezes the
        // collector for 40 frames +20; 19 speed 2 for 40 frames +20.
        int side = playerIndex(sprite);
        switch (slot) {
            case 11: {
                spawnSpark(sprite, side);
                sprite.bonus += 10;
                break;
            }
            case 12: {
                pickupItem(sprite);
                break;
            }
            case 13: {
                break;
            }
            case 14: {
                flagSpecialA(sprite);
                sprite.bonus += 50;
                break;
            }
            case 15: {
                flagSpecialC(sprite);
                break;
            }
            case 16: {
                flagSpecialB(sprite);
                break;
            }
            case 17: {
                armBlock(sprite, side);
                sprite.bonus += 20;
                break;
            }
            case 18: {
                armHold(sprite, side);
                sprite.bonus += 20;
                break;
            }
            case 19: {
                armCharge(sprite, side);
                sprite.bonus += 20;
                break;
            }
            default:
                break;
        }
    }

    private void pickupItem(Sprite sprite) {
        // A column is raised, worth 30 points, only while standing or walking (flags exactly 0,
        // 256 or 512).
        if (sprite.getFlags() == 0) {
            spawnBlockerAt(sprite.getX(), sprite.getY(), sprite);
            sprite.bonus += 30;
        } else if (sprite.getFlags() == 256) {
            spawnBlockerAt(sprite.getX(), sprite.getY(), sprite);
            sprite.bonus += 30;
        } else if (sprite.getFlags() == 512) {
            spawnBlockerAt(sprite.getX(), sprite.getY(), sprite);
            sprite.bonus += 30;
        }

    }

    private void spawnBlockerAt(int arg1, int arg2, Sprite sprite) {
        // Uses the first free entry only. Its height h comes from groundHeight: top = y - (h - 1)
        // * 48 - 46 with 3h segments; e.g. h 2 gives a top of y - 94 and 6 segments (96 pixels).
        // On ladder tiles h is 0, nothing is placed and the item stays stored.
        for (int i = 0; i < blockers.length; ++i) {
            if (blockers[i][0] < 0) {
                int height;
                if ((height = groundHeight(arg1, arg2)) > 0) {
                    blockers[i][0] = 0;
                    blockers[i][1] = arg1;
                    blockers[i][2] = arg2 - (height - 1) * 48 - 46;
                    blockers[i][3] = height * 3;
                    recordSlot(slotIndex(sprite, true), sprite);
                }
                break;
            }
        }
    }

    private static int groundHeight(int x, int y) {
        int count = 0;
        int baseTile;
        // Counts 48-pixel rows upward from y until an empty tile, including that tile; e.g. solid
        // at y and empty at y - 48 gives 2. Returns 0 when standing on tile 4 or 5.
        if ((baseTile = tileMap.getTileType(x, y)) != 4
                && baseTile != 5) {
            int t;
            do {
                ++count;
                t = tileMap.getTileType(x, y);
                y -= 48;
            } while (t != 0);
            return count;
        }
        return 0;
    }

    private void armHold(Sprite sprite, int side) {
        armMove(side, sprite, 40);
        sprite.phase = 40;
    }

    private void armCharge(Sprite sprite, int side) {
        // priority is the speed that loadActor reads into moveSpeed; phase later restores it to 4.
        sprite.phase = 40;
        sprite.priority = 2;
        releaseHold(sprite, side);
    }

    private void armBlock(Sprite sprite, int side) {
        sprite.phase = 40;
        sprite.priority = 8;
        releaseHold(sprite, side);
    }

    private static void flagSpecialA(Sprite sprite) {
        sprite.setFlag(65536);
    }

    private static void flagSpecialB(Sprite sprite) {
        sprite.setFlag(16384);
    }

    private static void flagSpecialC(Sprite sprite) {
        sprite.setFlag(2048);
    }

    private void spawnSpark(Sprite sprite, int arg1) {
        // Starts the spark hold: all state is cleared, the sprite stays 80 frames in mode 0x400,
        // and its spark sprite is shown above it.
        resetState(sprite);
        sprite.mode = 80;
        sprite.setFlag(1024);
        this.facing = 2;
        if (arg1 == 1) {
            this.sparks[0].active = true;
            this.sparks[0].setPosition(this.actorX + 2, this.actorY - 2);
        } else {
            this.sparks[1].active = true;
            this.sparks[1].setPosition(this.actorX, this.actorY - 4);
        }
    }

    private boolean hitsTarget(Sprite sprite, Sprite other, int i) {
        // Attribute 0 uses the mirrored boxes 5-9.
        if (sprite.attribute == 0) {
            i += 5;
        }
        if (other.collidesWithBox(sprite.getX(), sprite.getY(),
                hitRects[i][0], hitRects[i][1], hitRects[i][2],
                hitRects[i][3])) {
            return true;
        }
        return false;
    }

    private boolean overlapsHit(int arg1, int arg2, int i, int arg4,
            int arg5, int arg6) {
        if (arg6 == 0) {
            i += 5;
        }
        // Attack rectangle corners from hitRects, tested against the projectile's 6x6 box at
        // +3,+3.
        int x1 = arg1 + this.hitRects[i][0];
        int y1 = arg2 + this.hitRects[i][1];
        int x2 = x1 + this.hitRects[i][2];
        int y2 = y1 + this.hitRects[i][3];
        int offx = arg4 + 3;
        int offy = arg5 + 3;
        if (Sprite.rectsOverlap(x1, y1, x2, y2, offx, offy, offx + 6,
                offy + 6)) {
            return true;
        }
        return false;
    }

    private void tickHold(Sprite sprite) {
        // One frame of spark hold: the spark follows the actor and mode counts down; at 0 the
        // actor is knocked down and the spark released.
        int side = playerIndex(sprite);
        --sprite.mode;
        if (side == 1) {
            this.sparks[0].active = true;
            this.sparks[0].setPosition(this.actorX + 2, this.actorY - 2);
            if (sprite.mode <= 0) {
                releaseAt(sprite, side, this.actorY);
            }
        } else {
            this.sparks[1].active = true;
            this.sparks[1].setPosition(this.actorX, this.actorY - 4);
            if (sprite.mode <= 0) {
                releaseAt(sprite, side, this.actorY);
            }
        }
        this.animState = 0;
    }

    private int playerIndex(Sprite sprite) {
        // 1 for playerOne, 2 for any other sprite.
        if (sprite.equals(this.playerOne)) {
            return 1;
        }
        return 2;
    }

    private void releaseAtOwnSide(Sprite sprite, int y) {
        releaseAt(sprite, playerIndex(sprite), y);
    }

    private void releaseAt(Sprite sprite, int side, int y) {
        knockDown(sprite, y);
        releaseSide(sprite, side);
    }

    private void releaseHeld(Sprite sprite) {
        releaseSide(sprite, playerIndex(sprite));
    }

    private void releaseSide(Sprite sprite, int side) {
        // Hides this side's spark and, if the stored item is still the spark item 11, empties slot
        // 0 or 3.
        if (side == 1) {
            this.sparks[0].active = false;
            if (this.slotStates[slotIndex(sprite,
                    true)][0] == 11) {
                recordSlot(0, sprite);
            }
        } else {
            this.sparks[1].active = false;
            if (this.slotStates[slotIndex(sprite,
                    true)][0] == 11) {
                recordSlot(3, sprite);
            }
        }
    }

    private static void drawSprite(int[] pos, int x, int y) {
        // Draws a rising item's icon from its birdPos row, offset by the camera.
        drawSprite(spriteImages[3],
                spriteData[3][pos[2]][0],
                spriteData[3][pos[2]][1],
                spriteData[3][pos[2]][2],
                spriteData[3][pos[2]][3], pos[0] + x, pos[1] + y);
    }

    // Returns 1 above the visible band, 2 below it, else 0
    private int edgeState(int y, int height) {
        // The band's top edge is framesLeft + scroll + viewOffset - 192 and its bottom framesLeft
        // + scroll + viewOffset, using this actor's proposed viewOffset.
        if (y < tileMap.framesLeft + tileMap.getScrollY()
                + this.viewOffset - 208 + 16) {
            return 1;
        }
        if (y + height > tileMap.framesLeft
                + tileMap.getScrollY() + this.viewOffset) {
            return 2;
        }
        return 0;
    }

    // Walking into the other player pushes both apart
    private void pushOther(Sprite sprite) {
        // Walking into an opponent starts a push on both when the opponent is not walking the same
        // way and is not jumping, climbing, airborne or already pushed. An idle opponent slides 6
        // steps, otherwise 4.
        Sprite other = otherPlayer(sprite);
        if (sprite.collidesWith(other)
                && (other.getFlags() & 0x820bc) == 0
                && ((sprite.getFlags() & 0x100) != 0
                && (other.getFlags() & 0x100) == 0
                || (sprite.getFlags() & 0x200) != 0
                && (other.getFlags() & 0x200) == 0)) {
            // Any active spark hold on either side ends first.
            if (this.sparks[0].active || this.sparks[1].active) {
                releaseHeld(sprite);
                releaseHeld(other);
            }
            // attribute becomes the facing that loadActor reads next frame, so the walker slides
            // back and the other fighter slides the opposite way.
            if ((sprite.getFlags() & 0x100) != 0) {
                sprite.attribute = 0;
                other.attribute = 1;
            } else if ((sprite.getFlags() & 0x200) != 0) {
                sprite.attribute = 1;
                other.attribute = 0;
            }
            sprite.clearFlag(768);
            sprite.setFlag(524288);
            sprite.mode = 4;
            if (other.getFlags() == 0) {
                other.mode = 6;
            } else {
                other.mode = 4;
            }
            other.clearFlag(768);
            other.setFlag(524288);
        }
    }

    private int nextAirState(int flagsA, int flagsB, int side,
            int current) {
        // Portrait index for one side: 1 when the opponent has any 0x69040 bit, 2 when this side
        // has 0x9000 (stun or knock-back), 3 when it has 0x20000. A chosen face holds for 20
        // frames, then the countdown runs down and below 0 the neutral face 0 returns.
        int air = this.airFrameTwo;
        if (side == 1) {
            air = this.airFrameOne;
        }
        int result = current;
        int next;
        if ((flagsB & 0x69040) != 0) {
            result = 1;
            next = 20;
        } else if ((flagsA & 0x9000) != 0) {
            result = 2;
            next = 20;
        } else if ((flagsA & 0x20000) != 0) {
            result = 3;
            next = 20;
        } else {
            next = air - 1;
            if (air < 0) {
                result = 0;
            }
        }
        if (side == 1) {
            this.airFrameOne = next;
        } else {
            this.airFrameTwo = next;
        }
        return result;
    }

    private void drawHud() {
        // Tiles sheet-2 frame 2 along the top edge of the visible band and frame 3 along its
        // bottom.
        int phase = 0;
        int row = 2;
        int y = tileMap.framesLeft + tileMap.getScrollY() + tileMap.pixelBias - 208 + 8;
        while (phase < 2) {
            for (int x = 0; x <= 176; x += spriteData[2][row][2]) {
                drawSprite(spriteImages[2], spriteData[2][row][0],
                        spriteData[2][row][1], spriteData[2][row][2],
                        spriteData[2][row][3], x, y);
            }
            ++phase;
            row = 3;
            y = tileMap.framesLeft + tileMap.getScrollY()
                    + tileMap.pixelBias;
        }
        int flagsOne = this.playerOne.getFlags();
        int flagsTwo = this.playerTwo.getFlags();
        this.bgLeftIndex = nextAirState(flagsOne, flagsTwo, 1,
                this.bgLeftIndex);
        // Right-side portraits use frames 4-7, so the index is shifted down by 4 for nextAirState
        // and back up afterwards.
        this.bgRightIndex = nextAirState(flagsTwo, flagsOne, 2,
                this.bgRightIndex - 4) + 4;
        int i4 = 0;
        int bgIndex = this.bgLeftIndex;
        int bgX = 0;
        while (i4 < 2) {
            drawSprite(spriteImages[1],
                    spriteData[1][bgIndex][0],
                    spriteData[1][bgIndex][1],
                    spriteData[1][bgIndex][2],
                    spriteData[1][bgIndex][3], bgX, 0);
            ++i4;
            bgIndex = this.bgRightIndex;
            bgX = 176 - spriteData[1][bgIndex][2];
        }
        drawSprite(hudLeft, 0, 0, hudLeft.getWidth(),
                hudLeft.getHeight(), spriteData[1][0][2], 0);
        drawSprite(hudRight, 0, 0, hudRight.getWidth(),
                hudRight.getHeight(), 0, spriteData[1][0][3]);
        // Item slots first, then health pips, scores and the timer.
        for (int i = 0; i < 4; ++i) {
            drawDigit(this.slotStates[i][0],
                    this.slotStates[i][1],
                    this.slotStates[i][2]);
        }
        drawDigits();
        drawNames();
        drawTimer();
    }

    private void drawNames() {
        // Scores: playerOne left-aligned from x 20, playerTwo right-aligned at x 156.
        drawNumber(this.playerOne.bonus, 20, 188, 1);
        drawNumber(this.playerTwo.bonus, 156, 188, 2);
    }

    private void drawDigits() {
        // One pip per health point; e.g. playerTwo at 3 health fills entries 19, 18 and 17.
        byte count = this.playerOne.health;
        for (int i = 0; i < count; ++i) {
            short frame = this.digitSlots[i][0];
            drawSprite(spriteImages[3], spriteData[3][frame][0],
                    spriteData[3][frame][1], spriteData[3][frame][2],
                    spriteData[3][frame][3], this.digitSlots[i][1],
                    this.digitSlots[i][2]);
        }
        byte count2 = this.playerTwo.health;
        for (int i = this.digitSlots.length - 1; i > this.digitSlots.length - 1
                - count2; --i) {
            short frame = this.digitSlots[i][0];
            drawSprite(spriteImages[3], spriteData[3][frame][0],
                    spriteData[3][frame][1], spriteData[3][frame][2],
                    spriteData[3][frame][3], this.digitSlots[i][1],
                    this.digitSlots[i][2]);
        }
    }

    private void drawTimer() {
        int seconds;
        // During the pre-round countdown its value (3 down to 0) is shown; otherwise the round
        // timer.
        if (timerHold && !this.roundOver) {
            seconds = this.timerTick / 10;
        } else {
            seconds = this.turnTimer / 10;
        }
        // At 0 seconds with the round still running, label 4 of the highlighted strip (y 52) is
        // drawn mid-screen instead.
        if (seconds != 0) {
            drawNumber(seconds, 88, 22, 3);
        } else if (!this.roundOver) {
            drawSprite(menuImages[1], 0,
                    52, 67, 13,
                    ((176 - menuImages[1].getWidth()) / 2), 97);
        }
    }

    private static void drawNumber(int value, int x, int y, int align) {
        // Negative values draw as 0. Align 1 draws left to right from x, 2 draws right to left so
        // the number ends at x, and 3 centres it on x using the width of digit 0; e.g. 125 with
        // 6-pixel digits and align 3 starts at x - 9.
        if (value < 0) {
            value = 0;
        }
        String str;
        int length = (str = Integer.toString(value)).length();
        if (align > 2) {
            x -= ((spriteData[3][0][2] + 0) * length >> 1) - 0;
            align = 1;
        }
        if (align == 1) {
            for (int i = 0; i < length; ++i) {
                // The character minus '0' (48) is also the frame number, since this code uses
                // sheet-3 frames 0-9 as the digits.
                int digit = str.charAt(i) - 48;
                int dx = x + i * (0
                        + spriteData[3][digit][2]);
                drawSprite(spriteImages[3], spriteData[3][digit][0],
                        spriteData[3][digit][1], spriteData[3][digit][2],
                        spriteData[3][digit][3], dx, y);
            }
        } else if (align == 2) {
            int start = x - spriteData[3][0][2];
            for (int i = 0; i < length; ++i) {
                int digit = str.charAt(length - 1 - i
                        - 0) - 48;
                int dx = start - i * (0
                        + spriteData[3][digit][2]);
                drawSprite(spriteImages[3], spriteData[3][digit][0],
                        spriteData[3][digit][1], spriteData[3][digit][2],
                        spriteData[3][digit][3], dx, y);
            }
        }
    }

    // Draws an item icon centred in a 12x12 cell; negative means empty
    private static void drawDigit(int digit, int x, int y) {
        // Centres the icon in a 12x12 cell; e.g. an 8x6 icon is offset by (2, 3). Java's shift
        // binds looser than minus, so (12 - w >> 1) is half the spare width.
        if (digit >= 0) {
            drawSprite(spriteImages[3],
                    spriteData[3][digit][0],
                    spriteData[3][digit][1],
                    spriteData[3][digit][2],
                    spriteData[3][digit][3],
                    x + (12 - spriteData[3][digit][2]
                    >> 1),
                    y + (12 - spriteData[3][digit][3]
                    >> 1));
        }
    }

    private void drawOverlays() {
        // Columns are drawn as frame 29 stacked every 16 pixels; a column whose top scrolls below
        // the screen is freed.
        this.cameraX = Board.getCameraX();
        this.cameraY = tileMap.getScrollY() + tileMap.pixelBias;
        for (int i = 0; i < this.blockers.length; ++i) {
            if (this.blockers[i][0] >= 0) {
                int dx = 0;
                int bx = this.blockers[i][1];
                int by = this.blockers[i][2];
                while (dx < this.blockers[i][3]) {
                    drawSprite(spriteImages[3],
                            spriteData[3][29][0],
                            spriteData[3][29][1],
                            spriteData[3][29][2],
                            spriteData[3][29][3],
                            bx + this.cameraX, by
                            + this.cameraY);
                    ++dx;
                    by += 16;
                }
                if (this.blockers[i][2] + this.cameraY > 208) {
                    this.blockers[i][0] = -1;
                }
            }
        }
        if (shadowSprite.active) {
            // Shadow animation steps: at the end of opening (16) it goes to closing (1) if marked
            // exiting (8), else to open (2). At the end of closing it deactivates if exiting, else
            // hides with 12 and a random 0-29 frame wait.
            if ((shadowSprite.getFlags() & 0x10) != 0) {
                shadowSprite.setAnimation(0, true);
                if (shadowSprite.isAnimationAtEnd(0)) {
                    if ((shadowSprite.getFlags() & 8) != 0) {
                        shadowSprite.clearFlag(16);
                        shadowSprite.setFlag(1);
                    } else {
                        shadowSprite.clearFlag(16);
                        shadowSprite.setFlag(2);
                    }
                }
            } else if ((shadowSprite.getFlags() & 1) != 0) {
                shadowSprite.setAnimation(1, true);
                if (shadowSprite.isAnimationAtEnd(1)) {
                    if ((shadowSprite.getFlags() & 8) != 0) {
                        shadowSprite.active = false;
                    } else {
                        shadowSprite.clearFlag(1);
                        shadowSprite.setFlag(12);
                        shadowSprite.mode = (byte) (Math.abs(this.random
                                .nextLong())
                                % 30L);
                    }
                }
            } else if ((shadowSprite.getFlags() & 2) != 0) {
                shadowSprite.setAnimation(1, false);
            }
            // Nothing is drawn while the shadow is hidden (4).
            if ((shadowSprite.getFlags() & 4) == 0) {
                shadowSprite.draw();
            }
        }
    }

    private void drawEffects() {
        this.cameraX = Board.getCameraX();
        this.cameraY = tileMap.getScrollY() + tileMap.pixelBias;
        // Rising items: the icon first, then the carrier over it.
        for (int i = 0; i < 3; ++i) {
            if (this.birds[i].active) {
                drawSprite(this.birdPos[i], this.cameraX,
                        this.cameraY);
                this.birds[i].draw();
            }
        }
        for (int i = 0; i < this.projectiles.length; ++i) {
            if (this.projectiles[i][0] >= 0) {
                if (this.projectiles[i][3] == 0) {
                    drawSprite(spriteImages[3],
                            spriteData[3][10][0],
                            spriteData[3][10][1],
                            spriteData[3][10][2],
                            spriteData[3][10][3],
                            this.projectiles[i][1]
                            + this.cameraX
                            + (12 - spriteData[3][10][2]
                            >> 1),
                            this.projectiles[i][2]
                            + this.cameraY
                            + (12 - spriteData[3][10][3]
                            >> 1));
                } else {
                    drawDigit(10, this.projectiles[i][1]
                            + this.cameraX, this.projectiles[i][2]
                            + this.cameraY);
                }
            }
        }
        for (int i3 = 0; i3 < this.effects.length; ++i3) {
            if (this.effects[i3][0] >= 0) {
                int depth;
                // Column height in rows is ceil(depth / 47) * 2, where depth runs from the band
                // top to the effect; e.g. depth 100 gives (2 + 1) * 2 = 6. Frames 24 and 28
                // alternate upward from just above the effect point.
                int rows = (depth = this.effects[i3][2]
                        + this.cameraY - (tileMap.framesLeft
                        + tileMap.getScrollY()
                        + tileMap.pixelBias - 208 + 8)) / 47 + (depth
                        % 47 == 0 ? 0 : 1) << 1;
                int startFrame;
                int frame = startFrame = this.effects[i3][3];
                int ex = this.effects[i3][1] - this.actorWidth - 3;
                int ey = this.effects[i3][2] - spriteData[3][frame][3] - 23;
                for (int k = 0; k < rows; ++k) {
                    drawSprite(spriteImages[3],
                            spriteData[3][frame][0],
                            spriteData[3][frame][1],
                            spriteData[3][frame][2],
                            spriteData[3][frame][3],
                            ex + this.cameraX, ey + this.cameraY);
                    if (frame == 24) {
                        frame = 28;
                    } else {
                        frame = 24;
                    }
                    ey -= spriteData[3][frame][3];
                }
                // The row count is even, so frame equals startFrame here; the start frame flips
                // every 6 frames, and the effect ends on its 9th frame.
                if (frame == startFrame && this.effects[i3][4]++ > 4) {
                    if (frame == 24) {
                        this.effects[i3][3] = 28;
                    } else {
                        this.effects[i3][3] = 24;
                    }
                    this.effects[i3][4] = 0;
                }
                if (this.effects[i3][5]++ > 7) {
                    this.effects[i3][5] = 0;
                    this.effects[i3][0] = -1;
                }
            }
        }
    }

    private void updateFight() {
        // Order: timer and simulation, then map, sparks, columns and shadow, playerTwo under
        // playerOne, items and shots, HUD and result banner, and finally the menu over everything.
        if (!this.roundOver) {
            if (timerHold) {
                if (this.menuMode == 0) {
                    // The countdown runs only with menuMode 0, so an open menu freezes it.
                    if (this.timerTick-- <= 0) {
                        this.timerTick = 39;
                        timerHold = false;
                    }
                }
            } else {
                --this.turnTimer;
                updateRound();
                // The Board stops advancing once the round has ended.
                if (!this.roundEnded) {
                    tileMap.advance();
                }
            }
        }
        tileMap.render();
        for (int i = 0; i < this.sparks.length; ++i) {
            if (this.sparks[i].active) {
                this.sparks[i].draw();
            }
        }
        drawOverlays();
        this.playerTwo.draw();
        this.playerOne.draw();
        drawEffects();
        drawHud();
        drawResult();
        // 4096 opens the pause menu only while the round timer runs.
        if ((keysPressed & 0x1000) != 0 && !timerHold) {
            resetRound();
        }
        if (menuOpen) {
            int pageKind;
            if (this.isVersus) {
                pageKind = 3;
            } else {
                pageKind = 2;
            }
            if ((keysPressed & 4) != 0) {
                this.selectedOption = --this.selectedOption < 0 ? this.maxOption
                        : this.selectedOption;
            } else if ((keysPressed & 0x100) != 0) {
                this.selectedOption = ++this.selectedOption > this.maxOption ? 0
                        : this.selectedOption;
            }
            // Box height = (13 + lineSpacing) * maxOption + 20; e.g. the 3-row pause menu gives 82
            // pixels at y 63.
            int boxH = (13 + this.lineSpacing)
                    * this.maxOption + 20;
            int boxY = (208 - boxH) / 2;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(52, boxY, 72, boxH);
            int y = boxY + 10;
            for (int i = 0; i <= this.maxOption; ++i) {
                if (this.selectedOption == i) {
                    drawSprite(menuImages[1], 0, 13
                            * this.menuRows[pageKind][i], 67, 13,
                            ((176 - menuImages[1].getWidth())
                            / 2), y);
                } else {
                    drawSprite(menuImages[0], 0, 13
                            * this.menuRows[pageKind][i], 67, 13,
                            ((176 - menuImages[0].getWidth())
                            / 2), y);
                }
                y += this.lineSpacing;
            }
            if ((keysPressed & 0x20) != 0
                    || (keysPressed & 0x1000) != 0) {
                // Difficulty menu: 0 picks EASY and 1 NORMAL; either way the countdown then starts
                // (timerHold with menuMode 0).
                if (isVersus) {
                    switch (this.selectedOption) {
                        case 0: {
                            difficulty = DIFF_EASY;
                            break;
                        }
                        case 1: {
                            difficulty = DIFF_NORMAL;
                            break;
                        }
                        default:
                            break;
                    }
                    timerHold = true;
                    menuMode = 0;
                } else {
                    // Pause menu: 0 resumes, 1 returns to the main menu, 2 quits.
                    switch (this.selectedOption) {
                        case 0: {
                            timerHold = false;
                            break;
                        }
                        case 1: {
                            returnToMenu();
                            break;
                        }
                        case 2: {
                            quit();
                            break;
                        }
                        default:
                            break;
                    }
                }
                menuOpen = false;
            } else if ((keysPressed & 0x2000) != 0) {
                // Back closes either menu and runs the timer.
                timerHold = false;
                menuOpen = false;
            }
        }
        if (demoEnabled) {
            if (this.attractTimer++ > 72) {
                this.attractTimer = 0;
                state = 13;
            }
        }
    }

    // Opens the in-game pause menu
    private void resetRound() {
        // Clears this frame's edges so the key that opened the menu does not also choose an item
        // further down in updateFight.
        keysPressed = 0;
        timerHold = true;
        this.menuMode = 1;
        this.menuOpen = true;
        this.selectedOption = 0;
        this.maxOption = this.menuRows[2].length - 1;
        this.isVersus = false;
    }

    private void drawResult() {
        // The banner shows for 32 frames (endTimer 30 read down to -1), then the main menu
        // returns; roundOver stays set until startGame.
        if (this.roundOver) {
            if (this.drawWin) {
                drawSprite(this.resultImage, 0, 0, 93, 37, 41, 109);
            } else if (this.roundWon) {
                drawSprite(this.resultImage, 0, 37, 93, 37, 41, 109);
            } else {
                drawSprite(this.resultImage, 0, 74, 93, 37, 41, 109);
            }
            if (this.endTimer-- < 0) {
                returnToMenu();
                System.gc();
            }
        }
    }

    // On hide: stop music, open the pause menu during a fight and show the resume prompt
    public final void hideNotify() {
        // Clears all key masks so no key stays latched while hidden.
        keysHeld = 0;
        keysDown = 0;
        keysPressed = 0;
        stopMusic();
        // A running fight gets the pause menu, and its rising items are removed.
        if (state == 3) {
            keysPressed = 0;
            timerHold = true;
            this.menuMode = 1;
            this.menuOpen = true;
            this.selectedOption = 0;
            this.maxOption = this.menuRows[2].length - 1;
            this.isVersus = false;
            for (int i = 0; i < 3; ++i) {
                this.birds[i].active = false;
                this.birds[i].advancing = true;
            }
        }
        // Any key on the prompt returns to the state hidden first and restarts the music.
        if (state != 33) {
            // Not overwritten when already on the prompt, so a second hide keeps the original
            // state.
            this.returnState = state;
        }
        state = 33;
    }

    /**
     * Nothing is needed here; the prompt state set in hideNotify handles the return.
     */
    public final void showNotify() {
    }

    private void loadMusic(int index) {
        // Realizes and prefetches a MIDI player that loops forever (-1) at volume 60; any
        // exception is swallowed.
        try {
            bgmPlayer =
                    Manager.createPlayer("a".getClass()
                    .getResourceAsStream(musicPaths[index]), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            ((VolumeControl) bgmPlayer.getControl("VolumeControl")).setLevel(60);
            bgmPlayer.setLoopCount(-1);
        } catch (Exception ex) {
        }
    }

    private void stopMusic() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
            } catch (Exception ex) {
            }
        }
    }

    private void closeMusic() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.close();
                bgmPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    private void playMusic(boolean start) {
        if (bgmPlayer != null) {
            try {
                // Starts only when both the argument and soundOn are true; anything else stops the
                // player.
                if (start && soundOn) {
                    bgmPlayer.start();
                } else {
                    bgmPlayer.stop();
                }
            } catch (MediaException ex) {
            }
        }
    }

    private void repaintFrame() {
        // serviceRepaints makes the frame thread wait for paint to finish.
        repaint();
        serviceRepaints();
    }

    // Restart BGM if it is not playing, at most once every 50 calls.
    private void pollMusic() {
        if (bgmPlayer != null) {
            try {
                // 400 is Player.STARTED. While the player is not started, every 52nd call restarts
                // it, since the counter is checked before it is incremented.
                if (bgmPlayer.getState() != 400) {
                    if (this.soundCounter++ > 50) {
                        this.soundCounter = 0;
                        bgmPlayer.start();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    private static void lockKeys(int ticks) {
        // Also clears every key mask, so a key held across the lockout is not seen as still down.
        keyLockTicks = ticks;
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    private static Image loadImage(String path) {
        try {
            // Returns null instead of throwing when the resource is missing or unreadable.
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    private static void drawSpriteAt(Image sprite, int arg1, int arg2, int width) {
        // Draws the whole image with its top-left corner at (arg1, arg2).
        drawSprite(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), arg1,
                arg2);
    }

    public static final void drawSprite(Image img,
            int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        // Clips to the destination rectangle (arg5, arg6, arg3 wide, arg4 high) and shifts the
        // atlas so its region at (arg1, arg2) lands there; e.g. source (24, 0) sized 8x10 drawn at
        // (100, 50) places the image at (76, 50). Anchor 20 is TOP | LEFT. The clip stays set, so
        // later code sets its own.
        graphics.setClip(arg5, arg6, arg3, arg4);
        graphics.drawImage(img, arg5 - arg1, arg6 - arg2, 20);
    }

    private static short[][] readSpriteData(int index) {
        // Table for one sheet: "/<index>.sid" starts with a count byte, and each entry has one
        // skipped byte and four little-endian shorts {srcX, srcY, width, height}, as every
        // drawSprite call on spriteData reads them. On an error the partly filled array is
        // returned, or null if the count could not be read.
        short[][] data = (short[][]) null;
        try {
            DataInputStream stream;
            byte count;
            data = new short[count = (stream = new DataInputStream("a".getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(new Integer(
                                    index)
                                    .toString())
                            .append(".sid")
                            .toString())))
                    .readByte()][4];
            for (int i = 0; i < count; ++i) {
                stream.readByte();
                for (int j = 0; j < 4; ++j) {
                    data[i][j] = readShort(stream);
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
        return data;
    }

    private Sprite loadActor(String actorName, int x, int y, int width,
            int height, int extra) {

        // .sfb layout as read: 9 skipped bytes, four little-endian shorts (two offsets, hitbox
        // width and height), a palette of {byte key, int}, a collider list of 4 shorts each, the
        // frames with their layers, then the sequences. Any error prints its trace and returns
        // null.
        Sprite returnValue = null;
        try {
            DataInputStream ds;
            (ds =
                    new DataInputStream(this.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(actorName)
                            .append(".sfb")
                            .toString())))
                    .skip(9L);

            short readWidth = readShort(ds);
            short readHeight = readShort(ds);
            short hitW = readShort(ds);
            short hitH = readShort(ds);
            int offsetX = readWidth;
            int offsetY = readHeight;

            // A single hashed name has its offsets reduced by 2 and 1.
            switch (hashName(actorName)) {
                case 138948465: {
                    offsetX -= 2;
                    offsetY--;
                    break;
                }

                default: {
                    break;
                }
            }

            int i;

            byte paletteKey;

            int[][] palette =
                    new int[readShort(ds)][2];
            for (i = 0; i < palette.length; ++i) {
                palette[i][0] = ds.readByte();
                palette[i][1] = readInt(ds);
            }

            int[][] colliderList =
                    new int[readShort(ds)][4];
            for (i = 0; i < colliderList.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    colliderList[i][j] = readShort(ds);
                }
            }

            SpriteInfo[] frames = new SpriteInfo[readShort(ds)];
            for (i = 0; i < frames.length; ++i) {
                short layerCount = readShort(ds);
                short frameData = readShort(ds);
                short frameNum = readShort(ds);

                int[][] layers =
                        new int[layerCount][6];
                for (int j = 0; j < layers.length; ++j) {

                    layers[j][0] = ds.readByte();

                    paletteKey = ds.readByte();

                    // Layer colours are looked up by key; the last match wins, and an unknown key
                    // leaves 0.
                    for (int a = 0; a < palette.length; ++a) {
                        if (palette[a][0] == paletteKey) {
                            layers[j][1] = palette[a][1];
                        }
                    }

                    layers[j][2] = readShort(ds);
                    // Values masked with 3 keep only their low two bits.
                    layers[j][3] = readShort(ds) & 3;
                    layers[j][4] = readShort(ds);
                    layers[j][5] = readShort(ds);
                }
                frames[i] =
                        new SpriteInfo(layerCount, frameData, frameNum, layers);
            }

            FrameSequence[] hitboxes =
                    new FrameSequence[readShort(ds)];
            for (i = 0; i < hitboxes.length; ++i) {
                short j = readShort(ds);
                int k;
                k = readShort(ds) & 0x3;

                int[][] paletteValues = new int[j][5];
                for (int a = 0; a < j; ++a) {
                    // Sequence positions are stored relative to the offsets read above.
                    paletteValues[a][0] = readShort(ds) - offsetX;
                    paletteValues[a][1] = readShort(ds) - offsetY;
                    paletteValues[a][2] = readShort(ds);
                    paletteValues[a][3] =
                            readShort(ds) & 3;

                    paletteValues[a][4] = readShort(ds);
                }
                hitboxes[i] = new FrameSequence(j, k, paletteValues);
            }
            ds.close();
            returnValue =
                    new Sprite(x, y, hitW, hitH, hitboxes, frames,
                    colliderList, width, height, extra);
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return returnValue;
    }

    private static int hashName(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // h = h * 33 + c per character, with int overflow; e.g. "ab" gives 97 * 33 + 98 =
            // 3299.
            h = (h << 5) + h + (s.charAt(i) & 0xffff);
        }
        return h;
    }

    /* Persistence (RMS record store "CK") */

    private void saveScore() {
        try {
            RecordStore store;
            int numRecords;
            // A new store first gets three 2-byte records so that record ID 1 exists for
            // setRecord.
            if ((numRecords = (store =
                    RecordStore.openRecordStore("CK", true)).getNumRecords()) <= 0) {
                byte[] init;
                (init = new byte[2])[0] = 1;
                init[1] = 2;
                for (int i = 0; i < 3; ++i) {
                    store.addRecord(init, 0, init.length);
                }
            }
            byte[] data = new byte[4];
            int score = this.winCount;
            // winCount is stored little-endian in 4 bytes; e.g. 300 becomes {44, 1, 0, 0}.
            data[0] = (byte) score;
            data[1] = (byte) (score >> 8);
            data[2] = (byte) (score >> 16);
            data[3] = (byte) (score >> 24);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadScore() {
        try {
            RecordStore store;
            // An empty store leaves winCount unchanged; errors are only printed.
            if ((store = RecordStore.openRecordStore("CK", true)).getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                this.winCount = (record[0] & 0xFF) | (record[1]
                        & 0xFF) << 8 | (record[2] & 0xFF) << 16 | (record[3]
                        & 0xFF) << 24;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static short readShort(DataInputStream stream) throws IOException {
        int read = stream.read();
        int read1 = stream.read();
        // Little-endian, unlike DataInputStream.readShort: bytes 0x34 then 0x12 give 0x1234. A
        // missing byte throws EOFException.
        if ((read | read1) < 0) {
            throw new EOFException();
        }
        return (short) ((read1 << 8) + (read << 0));
    }

    private static int readInt(DataInputStream ds) throws IOException {
        int ch1 = ds.read();
        int ch2 = ds.read();
        int ch3 = ds.read();
        int ch4 = ds.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        // Little-endian 4-byte int, lowest byte first.
        return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
    }

}
