/*
 * Runs a Nokia full-screen game as a state machine driven by its own thread. The thread repaints
 * about every 80 ms, and paint dispatches on the static state to the logo, loading, menu,
 * text-page, gameplay or "press any key" handler. Key callbacks only record bit masks; paint turns
 * them into one edge-triggered keysPressed value per frame. During play each player sprite is
 * copied into scratch fields by capture, changed by updateSprite and its helpers, then written
 * back through applyAnimation, so those helpers are only valid between those two calls. Resources
 * load one per frame, and the win count persists in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start the frame thread itself. Every drawing helper
 * works through the static g and dg, which are set only for the length of one paint call.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * All layout math assumes a fixed 128 by 128 screen: clipping, menu centering, the horizontal
     * follow point at x 64 and the HUD positions are built on these constants rather than on the
     * canvas size.
     */
    private static final int SCR_W = 128;
    private static final int SCR_H = 128;

    // key bit masks produced by keyCodeToMask
    private static final int KEY_NONE = 0;
    /**
     * Each mask is a single bit, so releases can be OR-ed into keysReleased and tested with &.
     * keyCodeToMask also returns unnamed bits for the remaining digit keys and the star and hash
     * keys.
     */
    private static final int KEY_UP = 0x0004;
    private static final int KEY_DROP = 0x0008;
    private static final int KEY_LEFT = 0x0010;
    private static final int KEY_FIRE = 0x0020;
    private static final int KEY_RIGHT = 0x0040;
    private static final int KEY_DOWN = 0x0100;
    private static final int KEY_SOFT_LEFT = 0x1000;
    private static final int KEY_SOFT_RIGHT = 0x2000;

    // screen states
    private static final int GS_SHOW_LOGO = 0;
    /**
     * The values are not contiguous: 2 is unused and GS_PAUSE is 33, so only the cases listed in
     * paint ever run a handler.
     */
    private static final int GS_SPLASH = 1;
    private static final int GS_GAME = 3;
    private static final int GS_LOAD = 4;
    private static final int GS_MENU = 5;
    private static final int GS_HELP_MENU = 6;
    private static final int GS_ABOUT = 7;
    private static final int GS_CREDITS = 8;
    private static final int GS_HOWTOPLAY = 9;
    private static final int GS_GUIDANCE = 10;
    private static final int GS_OPERATION = 11;
    private static final int GS_LEVEL_C = 12;
    private static final int GS_OPT_MENU = 13;
    /**
     * Entered from hideNotify; it waits for any key and then restores savedState.
     */
    private static final int GS_PAUSE = 33;

    /**
     * Cleared by quit; the run loop checks it once per frame and then destroys the application.
     */
    boolean running = true;
    boolean paused;
    /**
     * Guards paint against re-entry. quit also sets it, so no handler runs again after the player
     * exits.
     */
    boolean painting = false;
    /**
     * Flipped by updateSplash. blinkTimer is reset to 3 after each flip and counts 3, 2, 1, 0, -1,
     * so the flag changes on every fifth frame.
     */
    boolean blink;
    boolean menuOpen;
    /**
     * While true, gameplay does not advance: either the start countdown runs (startMode 0) or the
     * in-game menu holds play (startMode 1).
     */
    static boolean gamePaused;
    /**
     * Holds only the most recent key, because keyPressed replaces the mask instead of OR-ing it.
     */
    static int keysDown;
    /**
     * Collects releases of keys that paint has not yet seen as held. The press then survives one
     * paint, so even a very short tap produces one keysPressed frame.
     */
    static int keysReleased;
    /**
     * Snapshot of keysDown at the previous paint. Gameplay reads it as the held key, which is why
     * walking continues while a direction is kept down.
     */
    static int keysLast;
    /**
     * Bits that went from up to down since the last paint. Menus use this, so one press moves a
     * selection only once.
     */
    static int keysPressed;
    /**
     * While positive, keyPressed and keyRepeated ignore input. run counts it down once per frame,
     * so resetKeyLock(6) blocks six frames of input.
     */
    static int keyTimer;
    static int state = GS_SHOW_LOGO;
    /**
     * One-based page of the text panel; moveSelection keeps it within 1 to pageCount.
     */
    static int pageIndex;
    static int pageCount;
    static Graphics g;
    static DirectGraphics dg;
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int introFrame;
    int menuSel;
    int subSel;
    int blinkTimer;
    int menuMax;
    int lineSpacing = 8;
    int menuX = 6;
    /**
     * Each entry comes from readSpriteSheet: [0] holds width and height, and [1] holds 16-bit
     * pixels. Width doubles as the scan length for drawPixelBlock.
     */
    static short[][][] sprites;
    /**
     * Only holds the logo during GS_SHOW_LOGO and is dropped before loading starts.
     */
    static Image[] images;
    Random rng;
    int loadStep;
    int loadTotal;
    int tileCount;
    int spriteCount;
    int birdCount;
    /**
     * tiles[k] lists frame rectangles {x, y, width, height} for sprite sheet sprites[k]. The HUD
     * draws sheet 3 for digits, items, hearts and column pieces, sheet 1 for portraits, and sheet
     * 2 for edge strips.
     */
    static short[][][] tiles;
    static Board map;
    Sprite player1;
    Sprite player2;
    /**
     * Three rising item carriers indexed like birdSlots. The two fx sprites are the flight
     * effects, with fx[0] belonging to player1 and fx[1] to player2.
     */
    Sprite[] birds;
    Sprite[] fx;
    Sprite bat;
    /**
     * Selects the human side: 0 means player1 takes keys and the camera follows it. startGame sets
     * it to 0.
     */
    int activePlayer = 0;
    int spawnTimer;
    /**
     * drawX through animId are per-sprite scratch state. capture fills them from one player and
     * the board, the movement helpers change them, and updateGame writes sx, sy, animId and
     * direction back through applyAnimation. drawTrails and drawEffects reuse drawX and drawY as
     * camera offsets.
     */
    int drawX;
    int drawY;
    int viewSize;
    int sx;
    int sy;
    /**
     * Taken from getDepth. The right-edge probes and the wrap in clampLeft and clampRight use it
     * as a horizontal margin.
     */
    int spriteDepth;
    /**
     * Screen position of the captured sprite: map x plus camera x, and map y plus board scroll
     * plus scrollOffset. The scroll and zone tests compare it against fixed rows.
     */
    int screenX;
    int screenY;
    int scrollOffset;
    /**
     * Copied from Sprite.priority. The default is 4; applyTimedC sets 8 and applyTimedB sets 2
     * until phase runs out.
     */
    int stepSize;
    int tileType;
    /**
     * Fixed at 9 by capture; it is the per-frame step of the jump arc.
     */
    int knockStep;
    int spriteFlags;
    /**
     * Index into the jump arc, stored back to Sprite.counter so it survives between frames.
     */
    int hopStep;
    /**
     * 0 faces left and 1 right. 2 marks falling or neutral poses, and 3 marks the poses set by
     * hitWall and hitCeiling.
     */
    int direction;
    byte animId;
    /**
     * Each row holds the item icon's x and y and the item id; drawBirdItem reads the first three.
     */
    int[][] birdSlots;
    /**
     * Passed to applyAnimation; cleared when the human holds no action key or when a waiting
     * computer player stays in place.
     */
    boolean moving;
    /**
     * True during whichever of the two updateSprite passes belongs to the human, so camera follow
     * and key input only affect that player.
     */
    boolean isActive;
    /**
     * Frames the computer keeps walking toward the ledge findLedge chose. It is counted down in
     * updateAi, and the search result fills it again.
     */
    int pauseTimer;
    /**
     * 0 or 1, chosen from the difficulty menu. At 1 the computer fires from a narrower vertical
     * range and drops off after climbing.
     */
    int difficulty = 0;
    /**
     * 0 lets the countdown run while gamePaused; 1 holds play for the in-game or difficulty menu.
     */
    int startMode;
    /**
     * Set to 1809 by startGame and decreased once per unpaused frame. isEndgame ends the round at
     * 9, so play lasts 1800 frames, and drawTimer shows 180 at the start.
     */
    int roundFrames;
    /**
     * Starts at 39 and runs 40 frames before play. drawTimer shows 3, 2 and 1, then the Start
     * label while the value is 9 to 0.
     */
    int countdown;
    long startTime;
    boolean roundOver;
    boolean playerWon;
    boolean isDraw;
    /**
     * Set to 30 when a round ends. updateEnd returns to the main menu on the 32nd frame, when the
     * post-decrement first sees -1.
     */
    short endTimer;
    short healTimer;
    boolean showResult;
    /**
     * portrait2 is kept offset by 4 so it indexes the second player's frames 4 to 7 in tiles[1].
     */
    int portrait1;
    int portrait2;
    int portraitTimer1;
    int portraitTimer2;
    /**
     * Hysteresis flags for scrollUp and scrollDown. Once started, a scroll continues until the
     * sprite reaches the opposite band row.
     */
    boolean scrollingUp;
    boolean scrollingDown;
    /**
     * Set by scrollUp during player1's pass; updateGame clears scrollingUp when it stayed false.
     */
    boolean movedUp;
    /**
     * Switches the in-game menu between the difficulty choice (menus[3]) and the pause menu
     * (menus[2]).
     */
    boolean vsMode;
    /**
     * Human wins, loaded from and saved to the record store. Six or more wins open the difficulty
     * menu at the start of a game.
     */
    int winCount;
    /**
     * Index i of this list is loaded into sprites[i], and the hash of each name is registered with
     * Sprite.registerId at startup.
     */
    String[] resourceNames = {"map", "item1", "map1", "item", "renwu"};
    String pressAnyKey = "Press any key";
    /**
     * Shown only through the indices held in menus, so reordering this list changes every menu.
     */
    String[] menuLabels = {"Guidance", "Stuff", "Continue", "Client", "Start", "Back", "Help", "About", "Exit",
            "Introduction", "Operation", "MainMenu", "ScoreUpload", "Simple", "Difficult", "Draw", "Win", "Lost",
            "Option", "Music  on", "Music  off"};
    Image background;
    Sound sound;
    boolean musicOn;
    /**
     * Passed unchanged to the Nokia Sound constructor in initSound as format 1.
     */
    public byte[] soundData = {2, 74, 58, 64, 4, 0, 95, 24, -126, -84, 56, -60, -105, 97, -122, 40, -101, 18, 93,
            -122, 24, -94, 108, 65, 86, 28, 98, 75, -80, -61, 20, 77, -119, 46, -61, 12, 81, 54, 32, -85, 14, 49, 37,
            -40, 97, -118, 38, -60, -105, 97, -122, 40, -101, 16, 85, -121, 24, -110, -20, 48, -61, -120, 0};
    // menu entries as indices into menuLabels
    int[][] menus = {{4, 6, 7, 18, 8}, {9, 0, 10, 5}, {2, 11, 18, 8}, {13, 14}, {4}, {15}, {16}, {17}, {19}, {20}};
    // item slots: item id, x, y
    int[][] hitSlots = {{-1, 24, 11}, {-1, 37, 11}, {-1, 79, 11}, {-1, 92, 11}};
    /**
     * {active, x, y, direction} for up to five flying shots. An active value of -1 marks a free
     * slot, and direction 0 moves left by 10 pixels per frame.
     */
    int[][] shots = {{-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}};
    // attack boxes: x offset, y offset, width, height
    int[][] hitBoxes = {{-16, -14, 10, 4}, {-7, -13, 14, 5}, {2, -18, 27, 8}, {2, -18, 27, 8}, {2, -18, 27, 8},
            {8, -14, 10, 4}, {-3, -13, 14, 5}, {-26, -18, 27, 8}, {-26, -18, 27, 8}, {-26, -18, 27, 8}};
    /**
     * {active, x, y, current piece frame, swap counter, life counter} for the two column effects.
     */
    int[][] effects = {{-1, 0, 0, 24, 0, 0}, {-1, 0, 0, 24, 0, 0}};
    /**
     * {active, x, top y, segment count}. Each segment is 16 pixels tall, and isTrailAt treats the
     * whole span as climbable.
     */
    int[][] trails = {{-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}};
    /**
     * {tile frame, x, y} per heart. The first five belong to player1 and fill left to right; the
     * last five belong to player2 and fill from the right end.
     */
    short[][] healthIcons = {{20, 25, 2}, {20, 31, 2}, {20, 37, 2}, {20, 43, 2}, {20, 49, 2}, {20, 74, 2},
            {20, 80, 2}, {20, 86, 2}, {20, 92, 2}, {20, 98, 2}};
    int birdSpawns;
    int frameTicks;
    int frameCounter;
    private Image[] demoImages;
    private boolean demoEnabled;
    int idleFrames;
    /**
     * Decides where the option screen goes back to: the main menu when true, the running game when
     * false.
     */
    private boolean optionsFromMenu;
    /**
     * State that was showing when hideNotify first switched to GS_PAUSE.
     */
    public int savedState;
    TextPanel textPanel;

    static {
        (new String[1])[0] = "/a.mid";
    }

    /**
     * The edge-triggered keysPressed is computed once here, before any handler, so every handler
     * of this frame sees the same presses. graphics is published to the static g and dg so the
     * static drawing helpers can run.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        // Example: holding UP across two frames gives keysLast 0x04 and keysDown 0x04, so
        // keysPressed is 0 and a menu cursor moves only on the first frame.
        keysPressed = ~keysLast & keysDown;
        keysLast = keysDown;
        g = graphics;
        dg = DirectUtils.getDirectGraphics(g);
        g.setFont(font);
        switch (state) {
            case GS_SHOW_LOGO:
                loadResources();
                break;
            case GS_SPLASH:
                updateSplash();
                break;
            case GS_GAME:
                updateGameplay();
                break;
            case GS_LOAD:
                updateLoading();
                break;
            case GS_MENU:
                updateMainMenu();
                break;
            case GS_HELP_MENU:
                updateHelpMenu();
                break;
            case GS_ABOUT:
                updateAbout();
                break;
            case GS_CREDITS:
                updateCredits();
                break;
            case GS_HOWTOPLAY:
                updateHelpPage();
                break;
            case GS_GUIDANCE:
                updateGuidance();
                break;
            case GS_OPERATION:
                updateOperation();
                break;
            case GS_LEVEL_C:
                updateLevelC();
                break;
            case GS_OPT_MENU:
                updateOptionMenu();
                break;
            case GS_PAUSE:
                drawTitlePrompt(graphics);
                break;
            default:
                break;
        }
        // A release that arrived before this paint saw the key drops the held key only now, after
        // the handlers have seen its single press.
        if (keysReleased != KEY_NONE) {
            keysDown = KEY_NONE;
        }
        keysReleased = KEY_NONE;
        // Dropping g afterwards means the static drawing helpers may only be called from within
        // paint.
        g = null;
        painting = false;
    }

    /**
     * Any new press resumes the screen hidden by hideNotify. playMusic(true) still respects
     * musicOn, so muted music stays off.
     */
    private void drawTitlePrompt(Graphics graphics) {
        clearScreen();
        String text = "press any key";
        graphics.drawString(text, (SCR_W - graphics.getFont().stringWidth(text)) / 2, 30,
                Graphics.TOP | Graphics.LEFT);
        if (keysPressed != KEY_NONE) {
            state = savedState;
            playMusic(true);
        }
    }

    /**
     * Each iteration repaints and waits for the paint to finish, then spins with yield until 80 ms
     * have passed since the frame began, giving at most 12.5 frames per second. A frame that
     * throws is skipped instead of ending the loop.
     */
    public final void run() {
        Thread.yield();
        while (running) {
            try {
                long time = System.currentTimeMillis();
                // keyTimer counts frames here, not in paint, so a key lock lasts a fixed number of
                // loop iterations.
                if (keyTimer > 0) {
                    keyTimer--;
                }
                renderFrame();
                while (System.currentTimeMillis() - time < 80L) {
                    Thread.yield();
                }
                System.currentTimeMillis();
                frameCounter++;
            } catch (Exception e) {
            }
        }
        CimeliaMIDlet.instance.destroyApp(true);
    }

    /**
     * Fill width is current * 48 / max, with current clamped to max. Example: max 15 and current 5
     * gives 16 pixels; the final loading frame passes 16, which is clamped to a full 48.
     */
    private static void drawProgressBar(int max, int current) {
        if (current > max) {
            current = max;
        }
        int width = current * 48 / max;
        int borderColor = 0x00ff00;
        int fillColor = 0xffffff;
        g.setColor(borderColor);
        g.drawRoundRect(40, 102, 48, 4, 2, 2);
        g.setColor(fillColor);
        g.fillRoundRect(40, 103, width + 1, 3, 2, 2);
    }

    /**
     * Loads one resource per frame so the bar moves. With tileCount 4, birdCount 3, spriteCount 7
     * and loadTotal 15: steps 0-3 read the tile files, 4-6 the bird and fx sprites, 7-13 the
     * sprite sheets (only 7-11 have names), and step 14 the players, bat and sound. Steps 15 and
     * 16 only draw.
     */
    private void updateLoading() {
        if (loadStep < tileCount) {
            tiles[loadStep] = readSpriteFrames(loadStep);
        } else if (loadStep < tileCount + birdCount) {
            // The background is dropped at the first bird step, so it shows behind the bar only
            // during the four tile steps.
            background = null;
            int index = loadStep - tileCount;
            if (index < 3) {
                birds[index] = loadSprite("bird", 84, 78, 0, 4, 0);
                birds[index].setHitbox(10, 15, 18, 18);
                birds[index].active = false;
            }
            // Only the first two bird steps also fill fx, since fx holds two sprites.
            if (index < fx.length) {
                fx[index] = loadSprite("bird", 84, 78, 0, 4, 0);
                fx[index].active = false;
            }
        } else if (loadStep < tileCount + birdCount + spriteCount) {
            int index = loadStep - tileCount - birdCount;
            if (index < resourceNames.length) {
                sprites[index] = readSpriteSheet("/" + resourceNames[index]);
            }
        } else if (loadStep == loadTotal - 1) {
            startTime = System.currentTimeMillis();
            player1 = loadSprite("renwu", 34, 78, 7, 4, 3);
            player1.setHitbox(3, 20, 7, 20);
            player2 = loadSprite("renwu2", 130, 78, 7, 4, 3);
            player2.setHitbox(6, 20, 10, 20);
            bat = loadSprite("heidong", 0, 0, 8, 0, 0);
            bat.setHitbox(0, 26, 16, 26);
            bat.active = false;
            initSound();
        }

        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(0x000000);
        if (background != null) {
            drawImage(background, 0, 0, 0);
        }
        drawProgressBar(loadTotal, loadStep);

        // Post-increment: the frame that draws step 16 also finishes loading, resets the counters
        // and enters the menu.
        if (loadStep++ > loadTotal) {
            loadStep = 0;
            loadTotal = 0;
            state = GS_MENU;
            // These two sheet entries are never filled by the named resources.
            sprites[5] = null;
            sprites[6] = null;
            // The text panel is created only here, so the About and help screens are usable only
            // after loading completes.
            textPanel = new TextPanel(font.getHeight(), 1);
            menuMax = menus[0].length - 1;
            background = null;
            musicOn = true;
            playMusic(musicOn);
            System.gc();
        }
    }

    /**
     * On its first frame (introFrame 0) it loads the logo and the background, allocates every
     * resource array and sizes the load plan. It then shows the logo for 15 frames and switches to
     * GS_LOAD.
     */
    private void loadResources() {
        g.setColor(0xffffff);
        g.fillRect(0, 0, SCR_W, SCR_H);
        try {
            if (introFrame == 0) {
                if (images == null) {
                    images = new Image[1];
                }
                images[0] = null;
                images[0] = loadImage("/gts_l.png");
                background = loadImage("/a.png");
                tiles = new short[4][][];
                birdSlots = new int[3][9];
                tileCount = tiles.length;
                sprites = new short[7][][];
                spriteCount = sprites.length;
                birds = new Sprite[3];
                fx = new Sprite[2];
                birdCount = 3;
                loadStep = 0;
                // 7 sheets, 4 tile tables, 3 bird steps and 1 final step give 15.
                loadTotal = spriteCount + tileCount + birdCount + 1;
                for (int i = 0; i < resourceNames.length; i++) {
                    Sprite.registerId(hashString(resourceNames[i]));
                }
                // Seeded with the current time; startGame replaces the board with one seeded like
                // rng.
                map = new Board(System.currentTimeMillis());
                demoEnabled = false;
                if (demoEnabled) {
                    try {
                        demoImages = new Image[2];
                        demoImages[0] = Image.createImage("/DEMO128_128.png");
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        if (introFrame < 15) {
            drawSplash(images[0]);
        }
        // Post-increment: the frame that sees 14 is the fifteenth and last logo frame, matching
        // the < 15 test above.
        if (introFrame++ == 14) {
            images = null;
            introFrame = 0;
            state = GS_LOAD;
            System.gc();
        }
    }

    /**
     * Centres the image on the fixed screen; a larger image gets negative coordinates and is
     * cropped.
     */
    private static void drawSplash(Image img) {
        drawImage(img, (SCR_W - img.getWidth()) / 2, (SCR_H - img.getHeight()) / 2, 0);
    }

    /**
     * Any new key enters GS_GAME directly and resets the main-menu range, without calling
     * startGame.
     */
    private void updateSplash() {
        if (blinkTimer-- < 0) {
            blink = !blink;
            blinkTimer = 3;
        }
        font.stringWidth(pressAnyKey);
        font.getHeight();
        if (keysPressed != KEY_NONE) {
            state = GS_GAME;
            menuMax = menus[0].length - 1;
            background = null;
            System.gc();
        }
    }

    /**
     * Puts both players back at x 34 and 130 and empties all item slots, shots, effects and
     * trails. rng and a new Board share one seed. Sets gamePaused with startMode 0, so the
     * countdown runs before play. The camera is centred on the human's player without vertical
     * following.
     */
    private void startGame() {
        player1.init(34, 78, 4, 3);
        player2.init(130, 78, 4, 3);
        for (int i = 0; i < 3; i++) {
            birds[i].active = false;
            birds[i].advancing = true;
        }
        for (int i = 0; i < hitSlots.length; i++) {
            hitSlots[i][0] = -1;
        }
        for (int i = 0; i < shots.length; i++) {
            shots[i][0] = -1;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i][0] = -1;
        }
        for (int i = 0; i < trails.length; i++) {
            trails[i][0] = -1;
        }
        activePlayer = 0;
        startTime = System.currentTimeMillis();
        rng = new Random(startTime);
        map = null;
        map = new Board(startTime);
        portrait1 = 0;
        portrait2 = 4;
        // Both players regain one health point each time healTimer runs out, every 102 frames.
        healTimer = 100;
        gamePaused = true;
        startMode = 0;
        // 1809 gives 1800 frames of play before isEndgame; at about 80 ms per frame that is
        // roughly two and a half minutes.
        roundFrames = 1809;
        countdown = 39;
        roundOver = false;
        playerWon = false;
        isDraw = false;
        showResult = false;
        if (activePlayer == 0) {
            scrollCamera(player1.getX(), player1.getY(), false);
        } else {
            scrollCamera(player2.getX(), player2.getY(), false);
        }
        System.gc();
    }

    /**
     * Draws a 60-pixel-wide black box at x 34, (font height + 8) * count + 20 tall, centred in the
     * space below offset. Example: font height 10, four items, offset 6 gives h = 92 and y = 6 +
     * (122 - 92) / 2 = 21. A selected value of -1 highlights nothing. The caller's colour is
     * restored.
     */
    private void drawMenu(int[] items, int selected, int offset) {
        int count = items.length;
        int h = (font.getHeight() + lineSpacing) * count + 20;
        int y = offset + (SCR_H - offset - h) / 2;
        int oldColor = g.getColor();
        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(0x000000);
        g.fillRect(34, y, 60, h);
        y += 10;
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xffffff);
            }
            String text = menuLabels[items[i]];
            g.drawString(text, 34 + (60 - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + lineSpacing;
        }
        g.setColor(oldColor);
    }

    /**
     * Entries are Start, Help, About, Option and Exit (menus[0]). The cursor wraps: with menuMax
     * 4, UP at 0 goes to 4 and DOWN at 4 goes to 0.
     */
    private void updateMainMenu() {
        clearScreen();
        if ((keysPressed & KEY_UP) != KEY_NONE) {
            menuSel = --menuSel < 0 ? menuMax : menuSel;
        } else if ((keysPressed & KEY_DOWN) != KEY_NONE) {
            menuSel = ++menuSel > menuMax ? 0 : menuSel;
        }
        drawMenu(menus[0], menuSel, menuX);
        if ((keysPressed & KEY_FIRE) != KEY_NONE || (keysPressed & KEY_SOFT_LEFT) != KEY_NONE) {
            switch (menuSel) {
                case 0:
                    // loadWinCount must run before the test below, because winCount lives in the
                    // record store between sessions.
                    state = GS_GAME;
                    startGame();
                    loadWinCount();
                    // enough wins unlock the difficulty choice
                    if (winCount > 5) {
                        vsMode = true;
                        subSel = 0;
                        startMode = 1;
                        menuOpen = true;
                        // startMode 1 holds the countdown until a difficulty is chosen in
                        // updateGameplay.
                        menuMax = menus[3].length - 1;
                    } else {
                        // Locks input for six frames so the press that chose Start does not also
                        // act in the first frames of play.
                        resetKeyLock(6);
                    }
                    idleFrames = 0;
                    break;
                case 1:
                    state = GS_HELP_MENU;
                    menuMax = menus[1].length - 1;
                    break;
                case 2:
                    state = GS_ABOUT;
                    // About and the help pages read sections of the same text resource; pageIndex
                    // restarts at 1 for each load.
                    textPanel.load("/a.txt", 1, font, 3, 116, 101);
                    pageCount = textPanel.getPageCount();
                    pageIndex = 1;
                    break;
                case 3:
                    state = GS_OPT_MENU;
                    // Options has two label rows; this range is set although the option screen
                    // draws no cursor.
                    menuMax = 2;
                    optionsFromMenu = true;
                    break;
                case 4:
                    quit();
                    break;
                default:
                    break;
            }
            // Resets the submenu cursor so the next submenu opens on its first entry.
            subSel = 0;
        }
    }

    /**
     * Shows a single label reflecting musicOn. FIRE or the left soft key toggles the music at
     * once; the right soft key leaves.
     */
    private void updateOptionMenu() {
        clearScreen();
        if (musicOn) {
            drawMenu(menus[8], -1, menuX);
        } else {
            drawMenu(menus[9], -1, menuX);
        }
        if ((keysPressed & KEY_FIRE) != KEY_NONE || (keysPressed & KEY_SOFT_LEFT) != KEY_NONE) {
            musicOn = !musicOn;
            playMusic(musicOn);
            subSel = ++subSel > 1 ? 0 : 1;
        } else if ((keysPressed & KEY_SOFT_RIGHT) != KEY_NONE) {
            // From the main menu, goToMainMenu overrides the state to GS_MENU. From the game,
            // GS_GAME returns with menuOpen still true, so the pause menu shows again.
            if (optionsFromMenu) {
                state = GS_HELP_MENU;
                goToMainMenu();
            } else {
                state = GS_GAME;
            }
        }
    }

    /**
     * The title comes from menuLabels[7] (About). Up and down page through the panel, and the
     * right soft key resets the panel and returns to the main menu.
     */
    private void updateAbout() {
        clearScreen();
        int x = (SCR_W - font.stringWidth(menuLabels[7])) / 2;
        g.drawString(menuLabels[7], x, 2, Graphics.TOP | Graphics.LEFT);
        moveSelection();
        textPanel.draw(g, pageIndex, 6, 21);
        drawPageNumbers(pageIndex, textPanel.getPageCount());
        if ((keysPressed & KEY_SOFT_RIGHT) != KEY_NONE) {
            state = GS_HELP_MENU;
            textPanel.reset();
            goToMainMenu();
        }
    }

    private void updateCredits() {
        updateAbout();
    }

    /**
     * Draws tile frame 30 of sheet 3 as a separator at x = 83 + its width, the current page
     * right-aligned just left of it, and the page total left-aligned after it.
     */
    private void drawPageNumbers(int page, int pages) {
        g.setClip(0, 0, SCR_W, SCR_H);
        drawPixelBlock(sprites[3][1], tiles[3][30][0], tiles[3][30][1], tiles[3][30][2], tiles[3][30][3],
                83 + tiles[3][30][2], 118, 0, sprites[3][0][0]);
        drawNumber(page, 83 + tiles[3][30][2] - 1, 118, 2);
        drawNumber(pages, 83 + tiles[3][30][2] * 2 - 1, 118, 1);
    }

    /**
     * Entries are Introduction, Guidance, Operation and Back (menus[1]). The first three load text
     * sections 6, 7 and 8 into the panel.
     */
    private void updateHelpMenu() {
        clearScreen();
        if ((keysPressed & KEY_UP) != KEY_NONE) {
            subSel = --subSel < 0 ? menuMax : subSel;
        } else if ((keysPressed & KEY_DOWN) != KEY_NONE) {
            subSel = ++subSel > menuMax ? 0 : subSel;
        }
        drawMenu(menus[1], subSel, menuX);
        if ((keysPressed & KEY_FIRE) != KEY_NONE || (keysPressed & KEY_SOFT_LEFT) != KEY_NONE) {
            switch (subSel) {
                case 0:
                    state = GS_HOWTOPLAY;
                    textPanel.load("/a.txt", 6, font, 1, 116, 116);
                    pageCount = textPanel.getPageCount();
                    pageIndex = 1;
                    break;
                case 1:
                    state = GS_GUIDANCE;
                    textPanel.load("/a.txt", 7, font, 1, 116, 116);
                    pageCount = textPanel.getPageCount();
                    pageIndex = 1;
                    break;
                case 2:
                    state = GS_OPERATION;
                    textPanel.load("/a.txt", 8, font, 1, 116, 116);
                    pageCount = textPanel.getPageCount();
                    pageIndex = 1;
                    break;
                case 3:
                    goToMainMenu();
                    break;
                default:
                    break;
            }
        } else if ((keysPressed & KEY_SOFT_RIGHT) != KEY_NONE) {
            goToMainMenu();
        }
    }

    /**
     * Restores menuMax for menus[0], because each submenu overwrites it. menuSel is left alone, so
     * the cursor keeps its last position.
     */
    private void goToMainMenu() {
        state = GS_MENU;
        menuMax = menus[0].length - 1;
    }

    private static void moveSelection() {
        if ((keysPressed & KEY_UP) != KEY_NONE) {
            // The page stays within 1..pageCount, and UP wins when both keys are set.
            pageIndex = --pageIndex < 1 ? 1 : pageIndex;
            return;
        }
        if ((keysPressed & KEY_DOWN) != KEY_NONE) {
            pageIndex = ++pageIndex > pageCount ? pageCount : pageIndex;
        }
    }

    /**
     * Shared by the three help pages. The right soft key goes back to the help menu, not the main
     * menu, and resets the panel for the next load.
     */
    private void updateHelpPage() {
        clearScreen();
        moveSelection();
        textPanel.draw(g, pageIndex, 6, 6);
        drawPageNumbers(pageIndex, textPanel.getPageCount());
        if ((keysPressed & KEY_SOFT_RIGHT) != KEY_NONE) {
            state = GS_HELP_MENU;
            textPanel.reset();
        }
    }

    private void updateGuidance() {
        updateHelpPage();
    }

    private void updateOperation() {
        updateHelpPage();
    }

    private void updateLevelC() {
        updateHelpPage();
    }

    /**
     * Setting painting also makes every later paint return at once, so no handler runs while the
     * loop winds down.
     */
    private void quit() {
        running = false;
        painting = true;
    }

    /**
     * Leaves the colour white, which the following text drawing relies on.
     */
    private static void clearScreen() {
        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(0x000000);
        g.fillRect(0, 0, SCR_W, SCR_H);
        g.setColor(0xffffff);
    }

    /**
     * Horizontally, when the map is wider than the screen, the target is placed at screen x 64 by
     * camX = 64 - x, and camX becomes 0 when that would be positive. Vertically, the target is
     * kept near row 93, with the offset held within 0 to 104 like scrollUp and scrollDown.
     */
    private void scrollCamera(int x, int y, boolean followY) {
        int camX = Board.getCameraX();
        int camY = Board.getCameraY();
        int scrollY = map.getScrollY();
        int viewW = Board.getViewSize();
        int vScroll = map.pixelBias;
        if (viewW > SCR_W) {
            int offset = 64 - x;
            if (offset > 0) {
                camX = 0;
            } else {
                camX = offset < SCR_W - viewSize ? SCR_W - viewW : offset;
            }
        }
        if (followY) {
            // Solving gives vScroll = 93 - y - scrollY; with y + scrollY = 40 that is 53.
            if ((vScroll += 93 - (y + scrollY + vScroll)) < 0) {
                vScroll = 0;
            } else if (vScroll > 104) {
                vScroll = 104;
            }
        }
        map.setCamera(camX, camY);
        map.pixelBias = vScroll;
    }

    /**
     * Must run before updateSprite for the same sprite, because every movement helper works on
     * these copies. screenX and screenY convert map coordinates to screen coordinates so the edge
     * and scroll tests can use fixed rows.
     */
    private void capture(Sprite s) {
        sx = s.getX();
        sy = s.getY();
        spriteDepth = s.getDepth();
        animId = s.getAnimation();
        stepSize = s.priority;
        spriteFlags = s.getFlags();
        direction = s.attribute;
        hopStep = s.counter;
        drawX = Board.getCameraX();
        drawY = Board.getCameraY();
        viewSize = Board.getViewSize();
        knockStep = 9;
        tileType = 0;
        scrollOffset = map.pixelBias;
        screenX = sx + drawX;
        screenY = sy + map.getScrollY() + scrollOffset;
    }

    /**
     * Counts down the timers, applies out-of-area damage, then runs exactly one state branch,
     * chosen by the first matching flag in the order below. Finally it reads keys for the human or
     * calls updateAi for the computer. Flag 0x200000, set while the bat holds the player, skips
     * every state branch.
     */
    private void updateSprite(Sprite s) {
        // tick is the computer's wait; setHitTimer fills it for the non-human side.
        if (s.tick > 0) {
            s.tick--;
        }
        // phase times a back-slot item. At expiry the speed goes back to 4 and the back slot is
        // emptied.
        if (s.phase > 0) {
            s.phase--;
            if (s.phase <= 0) {
                s.priority = 4;
                clearSlot(slotIndex(s, false), s);
            }
        }
        moving = true;
        int zone;
        // Leaving the play area costs 2 health either way. Falling below the bottom also lifts the
        // sprite 96 + 2 * stepSize pixels (104 at speed 4). It then shifts it left one step at a
        // time, up to 8 times, until the tile below is type 0, 4 or 5.
        if ((zone = zoneAt(screenY + s.hitboxY, s.hitboxHeight)) > 0) {
            s.damage(2);
            if (zone == 2) {
                sy -= 96 + (stepSize << 1);
                int tries = 0;
                while (true) {
                    tileType = map.getTileType(sx, sy + (stepSize << 1) + 2);
                    if (tileType != 0 && tileType != 4 && tileType != 5) {
                        sx -= stepSize;
                        // A shift that reaches screen x 0 wraps to the right end of the map.
                        sx = sx + drawX <= 0 ? viewSize - 1 + sx : sx;
                        if (++tries < 8) {
                            continue;
                        }
                    }
                    // Only the human's camera follows the relocation; the computer's pass must not
                    // move the view.
                    if (isActive) {
                        scrollCamera(sx, sy, true);
                        scrollOffset = map.pixelBias;
                    }
                    break;
                }
            }
            s.mode = 0;
            launchOwn(s, sy);
            spriteFlags = s.getFlags();
        }
        // While timer counts down, active flips every frame to blink the sprite. At 0 it is forced
        // visible and hittable again.
        if (s.timer-- > 0) {
            s.active = !s.active;
            if (s.timer == 0) {
                s.active = true;
                s.removed = false;
            }
        }
        // Flag 0x80 is set by handleTerrain on a type 5 tile together with lastY. Once
        // isFarFromLastY holds, the sprite is launched from its spot and that tile is cleared.
        if ((spriteFlags & 0x80) != 0 && s.isFarFromLastY()) {
            launchFromSpot(s);
            map.clearTile(sx, sy);
        }
        if ((spriteFlags & 0x200000) == 0) {
            // Flag 0x40 is set by launchSprite. The sprite sinks by stepSize per frame until
            // isPassable reports ground, then snaps to it and clears flags 0xFF7.
            if ((spriteFlags & 0x40) != 0) {
                direction = 2;
                setIdleAnim();
                if (map.isPassable(sx, sy + 2, s.getVelocityX(), s.getVelocityY())) {
                    snapToGround();
                    s.clearFlag(4087);
                } else {
                    sy += stepSize;
                    scrollDown(s);
                }
            } else if ((spriteFlags & 4) != 0) {
                direction = 2;
                setIdleAnim();
                if (map.isPassable(sx, sy + 2, s.getVelocityX(), s.getVelocityY())) {
                    snapToGround();
                    s.clearFlag(788);
                    if ((spriteFlags & 0x8000) != 0) {
                        s.mode = 3;
                        s.clearFlag(32768);
                        s.setFlag(4096);
                    }
                } else {
                    sy += stepSize;
                    scrollDown(s);
                }
            } else if ((spriteFlags & 0x23) != 0) {
                // jump arc: x step, y step, frame when jumping right, frame when jumping left
                int[][] hopSteps = {{knockStep, -knockStep, 4, 5}, {knockStep, -knockStep, 6, 7},
                        {knockStep, 0, 6, 7}, {knockStep, knockStep, 6, 7}, {knockStep, knockStep, 4, 5}};
                // The arc moves y by -9, -9, 0, +9, +9, so the sprite lands at its take-off height
                // after moving 45 pixels sideways. Flag 2 moves right, flag 1 left, and flag 32
                // jumps in place.
                if (hopStep++ < hopSteps.length) {
                    sy += hopSteps[hopStep - 1][1];
                    if ((spriteFlags & 2) != 0) {
                        sx += hopSteps[hopStep - 1][0];
                        clampRight();
                        animId = (byte) hopSteps[hopStep - 1][2];
                    } else if ((spriteFlags & 1) != 0) {
                        sx += hopSteps[hopStep - 1][0] * -1;
                        clampLeft();
                        animId = (byte) hopSteps[hopStep - 1][3];
                    } else if (direction == 0) {
                        animId = 7;
                    } else if (direction == 1) {
                        animId = 6;
                    }
                    // On the last step it checks for ground. If there is none, a bounce starts a
                    // fall, and the extra step the bounce makes is undone so the sprite drops
                    // straight down.
                    if (hopStep == hopSteps.length) {
                        s.setVelocity(map.getRowPixelY(sy + 2 - 48), map.getScrollY());
                        if (!map.isPassable(sx, sy + 2, s.getVelocityX(), s.getVelocityY())) {
                            if (animId == 4) {
                                bounceRight(s);
                                sx -= stepSize;
                            } else {
                                bounceLeft(s);
                                sx += stepSize;
                            }
                        }
                        s.clearFlag(35);
                        hopStep = 0;
                    }
                }
                s.counter = hopStep;
            } else if ((spriteFlags & 0x80000) != 0) {
                if (direction == 0) {
                    animId = 13;
                    sx += stepSize;
                    clampRight();
                } else {
                    animId = 12;
                    sx -= stepSize;
                    clampLeft();
                }
                if (--s.mode <= 0) {
                    s.clearFlag(524288);
                }
            } else if ((spriteFlags & 0x100) != 0) {
                if ((spriteFlags & 0x2010) == 0) {
                    int x = sx + drawX - stepSize <= 0 ? viewSize - 1 : sx - stepSize;
                    tileType = map.getTileType(x, sy + 2);
                    if (isBlocked(x, tileType)) {
                        bounceLeft(s);
                    } else {
                        faceLeft();
                        tryCollide(s);
                    }
                } else {
                    bounceLeft(s);
                }
            } else if ((spriteFlags & 0x200) != 0) {
                if ((spriteFlags & 0x2010) == 0) {
                    int x = sx + drawX + stepSize >= SCR_W ? spriteDepth + stepSize : sx + stepSize;
                    tileType = map.getTileType(x, sy + 2);
                    if (isBlocked(x, tileType)) {
                        bounceRight(s);
                    } else {
                        faceRight();
                        tryCollide(s);
                    }
                } else {
                    bounceRight(s);
                }
            } else if ((spriteFlags & 0x800) != 0) {
                if (direction == 0) {
                    animId = 17;
                } else {
                    animId = 16;
                }
                if (isNearEnd(s, animId)) {
                    addShot(sx, sy, direction);
                } else if (s.isAnimationAtEnd(animId)) {
                    s.clearFlag(2048);
                    clearSlot(slotIndex(s, true), s);
                }
            } else if ((spriteFlags & 0x1000) != 0) {
                if (direction == 0) {
                    animId = 15;
                } else {
                    animId = 14;
                }
                if (s.isAnimationAtEnd(animId) && --s.mode <= 0) {
                    s.clearFlag(4096);
                    s.removed = true;
                    s.timer = 20;
                }
            } else if ((spriteFlags & 0x4000) != 0) {
                if (direction == 0) {
                    animId = 23;
                } else {
                    animId = 22;
                }
                Sprite opp = otherPlayer(s);
                if ((opp.getFlags() & 0x8000) == 0) {
                    // a swing turns a flying shot around
                    for (int i = 0; i < shots.length; i++) {
                        if (shots[i][0] >= 0 && boxOverlap(s.getX(), s.getY(), s.getAnimationFrame(animId),
                                shots[i][1], shots[i][2], s.attribute)) {
                            if (shots[i][3] == 0) {
                                shots[i][3] = 1;
                            } else {
                                shots[i][3] = 0;
                            }
                            s.bonus += 10;
                            break;
                        }
                    }
                    if (isHitting(s, opp, s.getAnimationFrame(animId))) {
                        // Item 13 in the opponent's back slot absorbs the swing. The slot is used
                        // up, and the holder gains 20, only when the swing animation ends.
                        if (hitSlots[slotIndex(opp, false)][0] == 13) {
                            if (s.isAnimationAtEnd(animId) && hitSlots[slotIndex(opp, false)][0] == 13) {
                                clearSlot(slotIndex(opp, false), opp);
                                opp.bonus += 20;
                            }
                        } else {
                            // An airborne opponent (flags 0x24bf) gets grounded set, which makes
                            // the knockback below stop at once and turn into a fall.
                            if ((opp.getFlags() & 0x24bf) != 0) {
                                opp.grounded = true;
                            }
                            s.bonus += 20;
                            opp.damage(2);
                            resetSprite(opp);
                            opp.setFlag(32768);
                            opp.mode = 3;
                            opp.removed = true;
                            // hitCount pushes the opponent in the attacker's facing direction
                            // (values 1 and 2 move left, 0 and 3 move right), while the opponent's
                            // own facing picks the animation.
                            if (direction == 0) {
                                if (opp.attribute == 0) {
                                    opp.hitCount = 1;
                                } else {
                                    opp.hitCount = 2;
                                }
                            } else if (opp.attribute == 1) {
                                opp.hitCount = 0;
                            } else {
                                opp.hitCount = 3;
                            }
                        }
                    }
                }
                if (s.isAnimationAtEnd(animId)) {
                    s.clearFlag(16384);
                    clearSlot(slotIndex(s, true), s);
                }
            } else if ((spriteFlags & 0x8000) != 0) {
                if (s.hitCount != 1 && s.hitCount != 2) {
                    int x = sx + drawX + stepSize >= SCR_W ? spriteDepth + stepSize : sx + stepSize;
                    tileType = map.getTileType(x, sy + 2);
                    if (!isBlocked(x, tileType) && !s.grounded) {
                        sx += stepSize;
                        clampRight();
                    } else {
                        s.grounded = false;
                        bounceRight(s);
                    }
                    if (s.hitCount == 0) {
                        animId = 12;
                    } else {
                        animId = 11;
                    }
                } else {
                    int x = sx + drawX - stepSize <= 0 ? viewSize - 1 : sx - stepSize;
                    tileType = map.getTileType(x, sy + 2);
                    if (!isBlocked(x, tileType) && !s.grounded) {
                        sx -= stepSize;
                        clampLeft();
                    } else {
                        s.grounded = false;
                        bounceLeft(s);
                    }
                    if (s.hitCount == 1) {
                        animId = 10;
                    } else {
                        animId = 13;
                    }
                }
                if (--s.mode <= 0) {
                    s.mode = 3;
                    s.clearFlag(32768);
                    s.setFlag(4096);
                }
            } else if ((spriteFlags & 0x10000) != 0) {
                Sprite opp = otherPlayer(s);
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i][0] < 0) {
                        effects[i][0] = 0;
                        effects[i][1] = opp.getX();
                        effects[i][2] = opp.getY();
                        break;
                    }
                }
                s.clearFlag(65536);
                clearSlot(slotIndex(s, true), s);
                if ((opp.getFlags() & 0x24bf) != 0) {
                    int owner = 2;
                    if (opp.equals(player1)) {
                        owner = 1;
                    }
                    launchAndRelease(opp, owner, opp.getY());
                    opp.setFlag(262144);
                }
                if ((opp.getFlags() & 0x40000) != 0) {
                    resetSprite(opp);
                    opp.setFlag(262144);
                } else {
                    resetSprite(opp);
                }
                opp.damage(4);
                opp.removed = true;
                opp.timer = 0;
                opp.mode = 5;
                opp.setFlag(131072);
            } else if ((spriteFlags & 0x20000) != 0) {
                if (animId != 20 && animId != 21) {
                    if (direction == 0) {
                        animId = 19;
                    } else {
                        animId = 18;
                    }
                } else if ((spriteFlags & 0x40000) != 0) {
                    if (map.isPassable(sx, sy + 2, s.getVelocityX(), s.getVelocityY())) {
                        snapToGround();
                    } else {
                        sy += stepSize;
                        scrollDown(s);
                    }
                }
                if (s.isAnimationAtEnd(animId) && --s.mode <= 0) {
                    if (animId != 19 && animId != 18) {
                        s.clearFlag(131072);
                        s.removed = true;
                        s.timer = 20;
                    } else {
                        s.mode = 6;
                        if (animId == 19) {
                            animId = 21;
                        } else {
                            animId = 20;
                        }
                    }
                }
            } else {
                setIdleAnim();
            }
        }

        spriteFlags = s.getFlags();
        // The human gets no control during the bat, push, stun, knockback, swing or recovery
        // states (flags 0x2ad000).
        if (isActive) {
            // player controlled
            if ((spriteFlags & 0x2ad000) != 0) {
                return;
            }
            // Flag 0x400 is the flight from item 11: the held direction moves the sprite freely
            // each frame until updateFx runs out the mode countdown.
            if ((spriteFlags & 0x400) != 0) {
                if (keysLast == KEY_LEFT) {
                    sx -= stepSize;
                    clampLeft();
                } else if (keysLast == KEY_RIGHT) {
                    sx += stepSize;
                    clampRight();
                } else if (keysLast == KEY_UP) {
                    sy -= stepSize;
                    scrollUp(s);
                } else if (keysLast == KEY_DOWN) {
                    sy += stepSize;
                    scrollDown(s);
                }
                updateFx(s);
                return;
            }
            // Walking, climbing and item use are only possible when the sprite is not firing,
            // jumping or falling (flags 0x827). Held LEFT or RIGHT swaps the walk flags, and UP or
            // DOWN climbs.
            if ((spriteFlags & 0x827) == 0) {
                if (keysLast == KEY_LEFT) {
                    s.clearFlag(512);
                    s.setFlag(256);
                    return;
                }
                if (keysLast == KEY_RIGHT) {
                    s.clearFlag(256);
                    s.setFlag(512);
                    return;
                }
                if (keysLast == KEY_UP) {
                    handleTerrain(s, tileType, true);
                    return;
                }
                if (keysLast == KEY_DOWN) {
                    handleTerrain(s, tileType, false);
                    return;
                }
                // FIRE jumps. On tile 2 or 3 the jump heads the way the sprite faces; on tile 0 it
                // jumps in place. Any other key, or none, stops walking. KEY_DROP (key 3) uses the
                // front item if canDropInto allows it.
                if (keysPressed != KEY_DROP) {
                    if (keysPressed == KEY_FIRE) {
                        tileType = map.getTileType(sx, sy + 2);
                        if (direction <= 1) {
                            if (tileType == 2) {
                                if (direction == 0) {
                                    s.setFlag(1);
                                } else {
                                    s.setFlag(2);
                                }
                                s.counter = 0;
                            } else if (tileType == 3) {
                                if (direction == 0) {
                                    s.setFlag(1);
                                } else {
                                    s.setFlag(2);
                                }
                                s.counter = 0;
                            } else if (tileType == 0) {
                                s.setFlag(32);
                                s.counter = 0;
                            }
                        }
                        s.clearFlag(768);
                        return;
                    }
                    s.clearFlag(768);
                    moving = false;
                    return;
                }
                if (canDropInto(s)) {
                    applySlot(s, true);
                    return;
                }
            }
        } else {
            // computer controlled
            if (s.tick <= 0) {
                // The computer acts only when its wait tick has run out.
                updateAi(s);
                return;
            }
            // While waiting, a computer player not in motion is put back to its stored position
            // and does not animate as moving.
            if ((spriteFlags & 0x867) == 0) {
                sx = s.getX();
                sy = s.getY();
                moving = false;
            }
        }
    }

    /**
     * Runs for the non-human player. It keeps walking toward a chosen ledge, keeps climbing, or
     * uses its front item when the human is in range, and otherwise searches for a new ledge. It
     * does nothing in any state where the human would also have no control, or while launched,
     * jumping or falling (flags 0x2ad067).
     */
    private void updateAi(Sprite s) {
        if ((spriteFlags & 0x2ad067) != 0) {
            return;
        }
        // During the flight item it rises one step per frame while that leaves it inside the play
        // area.
        if ((spriteFlags & 0x400) != 0) {
            if (zoneAt(screenY + s.hitboxY - (stepSize << 1), s.hitboxHeight) == 0) {
                sy -= stepSize;
                scrollUp(s);
            }
            updateFx(s);
            return;
        }
        // Walks toward the ledge while the timer lasts, jumping off slopes through tryHop. When
        // the timer runs out on the ground, it starts climbing.
        if (pauseTimer >= 0) {
            pauseTimer--;
            if (direction == 0) {
                s.clearFlag(512);
                s.setFlag(256);
                tryHop(s, 1);
            } else {
                s.clearFlag(256);
                s.setFlag(512);
                tryHop(s, 1);
            }
            if (pauseTimer <= 0 && (s.getFlags() & 0x23) == 0) {
                handleTerrain(s, tileType, true);
                return;
            }
        } else if ((s.getFlags() & 0x2090) != 0) {
            // Climbing continues until the sprite is within 24 pixels of the top; there,
            // difficulty 0 stays put and difficulty 1 drops off to the left.
            if (!isOutOfView(screenY + s.hitboxY, 24, true)) {
                handleTerrain(s, tileType, true);
                return;
            }
            if (difficulty == 0) {
                return;
            }
            if (difficulty == 1) {
                bounceLeft(s);
                return;
            }
        } else {
            // 1: look for a ledge, 2: try to use the held item
            int action = 1;
            // The computer reads its own front slot: slot 3 when player1 is human, slot 0
            // otherwise.
            int itemId;
            if (activePlayer == 0) {
                if (hitSlots[3][0] > 0) {
                    action = 2;
                }
                itemId = hitSlots[3][0];
            } else {
                if (hitSlots[0][0] > 0) {
                    action = 2;
                }
                itemId = hitSlots[0][0];
            }
            if (action == 2) {
                boolean inRange = true;
                switch (itemId) {
                    // Item 15 fires when the vertical gap is at most 16 pixels (8 at difficulty
                    // 1), after turning to face the human.
                    case 15: {
                        int range = 16;
                        if (difficulty != 0 && difficulty == 1) {
                            range = 8;
                        }
                        if (Math.abs(sy - otherPlayer(s).getY()) <= range) {
                            direction = directionTo(sx, otherPlayer(s).getX());
                            break;
                        }
                        inRange = false;
                        break;
                    }
                    // Item 16 swings only within 4 pixels vertically and 16 horizontally. Other
                    // items are used as soon as they are held.
                    case 16:
                        if (Math.abs(sy - otherPlayer(s).getY()) <= 4 && Math.abs(sx - otherPlayer(s).getX()) <= 16) {
                            direction = directionTo(sx, otherPlayer(s).getX());
                            break;
                        }
                        inRange = false;
                        break;
                    default:
                        break;
                }
                if (inRange) {
                    applySlot(s, true);
                } else {
                    action = 1;
                }
            }
            // With nothing to use, a new ledge is searched only when the sprite is at least 48
            // pixels below the top.
            if (action == 1 && !isOutOfView(screenY + s.hitboxY, 48, true)) {
                findLedge();
            }
        }
    }

    /**
     * Returns 1 (right) when the target lies to the right, and 0 otherwise, including equal
     * positions.
     */
    private static int directionTo(int from, int to) {
        if (from < to) {
            return 1;
        }
        return 0;
    }

    /**
     * Only mode 1 is used here. Walking left on tile 3, or right on tile 2, with a blocked or
     * empty tile one step ahead starts a directional jump, stops walking and ends the ledge walk.
     */
    private void tryHop(Sprite s, int mode) {
        int tile = map.getTileType(sx, sy + 2);
        if (direction <= 1) {
            if (mode == 1) {
                if (direction == 0 && tile == 3) {
                    int x = sx + drawX - stepSize <= 0 ? viewSize - 1 : sx - stepSize;
                    int next = map.getTileType(x, sy + 2);
                    if (isBlocked(x, next) || next == 0) {
                        s.setFlag(1);
                        s.counter = 0;
                        s.clearFlag(768);
                        pauseTimer = 0;
                        return;
                    }
                } else if (direction == 1 && tile == 2) {
                    int x = sx + drawX + stepSize >= SCR_W ? spriteDepth + stepSize : sx + stepSize;
                    int next = map.getTileType(x, sy + 2);
                    if (isBlocked(x, next) || next == 0) {
                        s.setFlag(2);
                        s.counter = 0;
                        s.clearFlag(768);
                        pauseTimer = 0;
                        return;
                    }
                }
            } else if (tile == 0) {
                s.setFlag(32);
                s.counter = 0;
                s.clearFlag(768);
                pauseTimer = 0;
            }
        }
    }

    /**
     * Direction 3 keeps the current climbing frame, because no case here matches it.
     */
    private void setIdleAnim() {
        if (direction == 0) {
            animId = 1;
            return;
        }
        if (direction == 1) {
            animId = 0;
            return;
        }
        if (direction == 2) {
            animId = 0;
        }
    }

    /**
     * Any sprite that does not equal player1 maps to player1, including the bat or a bird.
     */
    private Sprite otherPlayer(Sprite s) {
        if (s.equals(player1)) {
            return player2;
        }
        return player1;
    }

    /**
     * The play area runs from framesLeft + scrollY + vScroll - 200 down to framesLeft + scrollY +
     * vScroll. fromTop is true when y is less than distance below the top; otherwise it is true
     * when y is less than distance above the bottom.
     */
    private static boolean isOutOfView(int y, int distance, boolean fromTop) {
        if (fromTop) {
            if (y - (map.framesLeft + map.getScrollY() + map.pixelBias - 208 + 8) < distance) {
                return true;
            }
            return false;
        }
        if (map.framesLeft + map.getScrollY() + map.pixelBias - y < distance) {
            return true;
        }
        return false;
    }

    /**
     * Probes the sprite's own row at distances 0, 24, 48, 72 and 96 pixels, left first and then
     * right, for tile 4, a trail, or (at difficulty 0 only) a type 5 tile with data. The walk time
     * is distance / stepSize. Example: found at 48 pixels with speed 4 gives pauseTimer 12 and the
     * matching direction.
     */
    private void findLedge() {
        int y = sy;
        int dx = 0;
        boolean found = false;
        for (int i = 0; i < 5 && !found; i++) {
            int dir = 0;
            int x = wrapX(sx - dx);
            for (int side = 0; side < 2; side++) {
                tileType = map.getTileType(x, y);
                if (tileType == 4 || isTrailAt(x, y) || tileType == 5 && map.getTileData(x, y) != 0 && difficulty == 0) {
                    found = true;
                    // i * (24 / stepSize) is the number of frames needed to cover i blocks of 24
                    // pixels at the current speed.
                    pauseTimer = i * (24 / stepSize);
                    direction = dir;
                    break;
                }
                x = wrapX(sx + dx);
                dir = 1;
            }
            dx += 24;
        }
    }

    /**
     * Ignored while being pushed. Climbing up tests the tile at the feet, and climbing down the
     * tile two pixels below. Tiles 4 and 5 and trails continue the climb; anything else ends it
     * through startFall.
     */
    private void handleTerrain(Sprite s, int currentTile, boolean up) {
        if ((s.getFlags() & 0x80000) == 0) {
            int type;
            if (up) {
                type = map.getTileType(sx, sy);
            } else {
                type = map.getTileType(sx, sy + 2);
            }
            if (type == 4) {
                hitWall(up, s);
                return;
            }
            // Only the first frame on a type 5 tile records lastY, so isFarFromLastY measures from
            // where that tile was entered.
            if (type == 5) {
                if ((s.getFlags() & 0x80) == 0) {
                    s.lastY = sy;
                    s.setFlag(128);
                }
                hitWall(up, s);
                return;
            }
            boolean onTrail;
            if (up) {
                onTrail = isTrailAt(sx, sy);
            } else {
                onTrail = isTrailAt(sx, sy + 3);
            }
            if (onTrail) {
                hitCeiling(up, s);
                return;
            }
            startFall(s);
        }
    }

    /**
     * A trail matches within 6 pixels horizontally and strictly between its top and top + segments
     * * 16.
     */
    private boolean isTrailAt(int x, int y) {
        for (int i = 0; i < trails.length; i++) {
            if (trails[i][0] >= 0 && Math.abs(trails[i][1] - x) < 6 && trails[i][2] < y
                    && trails[i][3] * 16 + trails[i][2] > y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the feet one pixel above the row edge that getRowPixelY returns, converted to map
     * coordinates by subtracting scrollY.
     */
    private void snapToGround() {
        if (screenY != map.getRowPixelY(sy) - 1) {
            sy = map.getRowPixelY(sy - stepSize) - 1 - map.getScrollY();
        }
    }

    /**
     * Folds x back into the map width. Example with viewSize 256: -24 becomes 232 and 280 becomes
     * 24. The value 256 itself is kept.
     */
    private int wrapX(int x) {
        if (x < 0) {
            return viewSize + x;
        }
        if (x > viewSize) {
            return x - viewSize;
        }
        return x;
    }

    /**
     * Tile 1 always blocks; tiles 2 and 3 block unless the board reports a slope at x.
     */
    private static boolean isBlocked(int x, int tile) {
        if (!map.hasSlopeAt(x, tile) && (tile == 2 || tile == 3) || tile == 1) {
            return true;
        }
        return false;
    }

    /**
     * Applies the downward scroll for this player's pass unless an upward scroll is in progress,
     * and returns the offset the pass leaves behind.
     */
    private int getScrollOffset(Sprite s) {
        if (!scrollingUp) {
            scrollDown(s);
        }
        return scrollOffset;
    }

    /**
     * Updates player1 fully, then player2, through the same scratch fields. The camera values are
     * taken from whichever pass belongs to the human, because the second capture overwrites them.
     * After that, birds, shots, the bat, healing and the round end are processed, in that order.
     */
    private void updateGame() {
        isActive = false;
        if (activePlayer == 0) {
            isActive = true;
        }
        movedUp = false;
        capture(player1);
        updateSprite(player1);
        player1.applyAnimation(sx, sy, animId, moving, direction);
        // Only player1's pass is checked here, so an upward scroll ends once player1 stops moving
        // up.
        if (!movedUp) {
            scrollingUp = false;
        }
        int camX = drawX;
        int camY = drawY;
        int vScroll = getScrollOffset(player1);
        // Flipping the flag makes exactly one of the two passes the human's.
        isActive = !isActive;
        capture(player2);
        updateSprite(player2);
        player2.applyAnimation(sx, sy, animId, moving, direction);
        if (activePlayer == 1) {
            camX = drawX;
            camY = drawY;
            vScroll = getScrollOffset(player2);
        }
        map.setCamera(camX, camY);
        map.pixelBias = vScroll;
        spawnBirds();
        updateShots();
        spawnBat();
        if (healTimer-- < 0) {
            player1.heal(1);
            player2.heal(1);
            healTimer = 100;
        }
        checkRoundEnd();
    }

    /**
     * At time-up the higher score wins, where score is bonus + 10 * health; for example, bonus 50
     * with health 6 (110) beats bonus 80 with health 2 (100). Before time-up, a single knocked-out
     * player loses, and both at 0 health is a draw.
     */
    private void checkRoundEnd() {
        if (isEndgame()) {
            int score1 = player1.bonus + player1.health * 10;
            int score2 = player2.bonus + player2.health * 10;
            if (score1 > score2) {
                endRound(player1);
                return;
            }
            if (score1 < score2) {
                endRound(player2);
                return;
            }
            setDraw();
            return;
        }
        if (player1.health <= 0 && player2.health > 0) {
            endRound(player2);
            return;
        }
        if (player2.health <= 0 && player1.health > 0) {
            endRound(player1);
            return;
        }
        if (player1.health <= 0 && player2.health <= 0) {
            setDraw();
        }
    }

    /**
     * gamePaused and showResult stop both the game update and board advancement while the result
     * shows.
     */
    private void setDraw() {
        roundOver = true;
        isDraw = true;
        showResult = true;
        gamePaused = true;
        endTimer = 30;
    }

    private void endRound(Sprite winner) {
        if (isOwnPlayer(winner)) {
            playerWon = true;
            // Only a human win raises winCount, and it is saved right away.
            winCount++;
        } else {
            playerWon = false;
        }
        roundOver = true;
        isDraw = false;
        showResult = true;
        gamePaused = true;
        endTimer = 30;
        saveWinCount();
    }

    /**
     * 9 is where drawTimer's roundFrames / 10 first reads 0, so the clock shows 0 exactly as the
     * round ends.
     */
    private boolean isEndgame() {
        if (roundFrames <= 9) {
            return true;
        }
        return false;
    }

    private void launchFromSpot(Sprite s) {
        launchSprite(s, sy);
    }

    /**
     * Throws the sprite into the launched fall (flag 64) with 20 frames of blinking and the
     * neutral facing 2. It also locks control for 6 frames: the keyboard for player1, the AI tick
     * for player2.
     */
    private void launchSprite(Sprite s, int y) {
        resetSprite(s);
        s.setFlag(64);
        s.removed = true;
        s.setVelocity(map.getRowPixelY(y + 2), map.getScrollY());
        s.timer = 20;
        s.attribute = 2;
        setHitTimer(playerIndex(s), s, 6);
    }

    /**
     * 16777215 is 0xFFFFFF, so all 24 state bits are cleared together with every timer.
     */
    private static void resetSprite(Sprite s) {
        s.clearFlag(16777215);
        s.timer = 0;
        s.counter = 0;
        s.tick = 0;
        s.mode = 0;
        s.active = true;
        s.removed = false;
    }

    /**
     * Owner 1 is player1, whose lock is the global keyboard lock; other owners get a per-sprite AI
     * wait.
     */
    private static void setHitTimer(int owner, Sprite s, int time) {
        if (owner == 1) {
            resetKeyLock(time);
            return;
        }
        s.tick = time;
    }

    private static void clearTimer(Sprite s, int owner) {
        if (owner == 1) {
            keyTimer = 0;
            return;
        }
        s.tick = 0;
    }

    /**
     * When already facing right the sprite steps; when turning, it only turns on this frame.
     * Holding RIGHT while facing left therefore starts moving on the second frame.
     */
    private void faceRight() {
        animId = 2;
        if (direction == 1) {
            sx += stepSize;
        }
        direction = 1;
        clampRight();
    }

    private void faceLeft() {
        animId = 3;
        if (direction == 0) {
            sx -= stepSize;
        }
        direction = 0;
        clampLeft();
    }

    /**
     * Starts a fall (flag 4) from the current row, ends any climb (flags 0x2090) and takes one
     * step right.
     */
    private void bounceRight(Sprite s) {
        s.setFlag(4);
        animId = 6;
        direction = 1;
        s.setVelocity(map.getRowPixelY(sy), map.getScrollY());
        s.clearFlag(8336);
        sx += stepSize;
        clampRight();
    }

    private void bounceLeft(Sprite s) {
        s.setFlag(4);
        animId = 7;
        direction = 0;
        s.setVelocity(map.getRowPixelY(sy), map.getScrollY());
        s.clearFlag(8336);
        sx -= stepSize;
        clampLeft();
    }

    /**
     * Moves one climbing step and sets climbing flag 16 with frame 8; walking ends. hitCeiling is
     * the same, using flag 8192 and frame 9 for trails.
     */
    private void hitWall(boolean up, Sprite s) {
        if (up) {
            sy -= stepSize;
            scrollUp(s);
        } else {
            sy += stepSize;
            scrollDown(s);
        }
        s.setFlag(16);
        s.clearFlag(768);
        animId = 8;
        direction = 3;
    }

    private void hitCeiling(boolean up, Sprite s) {
        if (up) {
            sy -= stepSize;
            scrollUp(s);
        } else {
            sy += stepSize;
            scrollDown(s);
        }
        s.setFlag(8192);
        s.clearFlag(768);
        animId = 9;
        direction = 3;
    }

    /**
     * Clears climbing and walking (flags 0x2310); the vertical motion is left to the state
     * branches.
     */
    private void startFall(Sprite s) {
        s.clearFlag(8976);
        direction = 2;
    }

    /**
     * While the sprite is in the left half of the screen, the camera moves right by one step, up
     * to 0. A sprite reaching map x 0 wraps to the right end, with the camera at the right limit.
     */
    private void clampLeft() {
        if (screenX <= 64) {
            drawX = drawX + stepSize > 0 ? 0 : drawX + stepSize;
        }
        if (sx <= 0) {
            drawX = SCR_W - viewSize;
            sx = viewSize - spriteDepth - stepSize;
        }
    }

    /**
     * Mirror of clampLeft: the camera moves toward SCR_W - viewSize, and a sprite reaching
     * viewSize wraps to spriteDepth + stepSize with the camera at 0.
     */
    private void clampRight() {
        if (screenX >= 64) {
            drawX = drawX - stepSize < SCR_W - viewSize ? SCR_W - viewSize : drawX - stepSize;
        }
        if (sx >= viewSize) {
            drawX = 0;
            sx = spriteDepth + stepSize;
        }
    }

    /**
     * Only the human's player scrolls the view. Above row 58 scrolling starts, and it continues
     * while the sprite is above row 93. The offset grows by stepSize per call up to 104.
     */
    private void scrollUp(Sprite s) {
        if (!isOwnPlayer(s)) {
            return;
        }
        movedUp = true;
        if (screenY < 58) {
            scrollingUp = true;
            scrollOffset = scrollOffset + stepSize <= 104 ? scrollOffset + stepSize : 104;
            return;
        }
        if (scrollingUp) {
            if (screenY < 93) {
                scrollOffset = scrollOffset + stepSize <= 104 ? scrollOffset + stepSize : 104;
                return;
            }
            scrollingUp = false;
        }
    }

    /**
     * Mirror of scrollUp: below row 93 it scrolls down until the sprite is back at row 58,
     * never below 0.
     */
    private void scrollDown(Sprite s) {
        if (!isOwnPlayer(s)) {
            return;
        }
        if (screenY > 93) {
            scrollingDown = true;
            scrollOffset = scrollOffset - stepSize >= 0 ? scrollOffset - stepSize : 0;
            return;
        }
        if (scrollingDown) {
            if (screenY > 58) {
                scrollOffset = scrollOffset - stepSize >= 0 ? scrollOffset - stepSize : 0;
                return;
            }
            scrollingDown = false;
        }
    }

    /**
     * Thin wrapper so the firing branch tests the animation the same way as the other end checks.
     */
    private static boolean isNearEnd(Sprite s, int anim) {
        if (s.isAnimationNearEnd(anim)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the first free shot slot, 6 pixels ahead of the shooter and 18 above its feet. When
     * all five slots are busy, the shot is dropped.
     */
    private void addShot(int x, int y, int dir) {
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] < 0) {
                shots[i][0] = 0;
                if (dir == 0) {
                    shots[i][1] = x - 6;
                } else {
                    shots[i][1] = x + 6;
                }
                shots[i][2] = y - 18;
                shots[i][3] = dir;
                return;
            }
        }
    }

    /**
     * Each shot moves 10 pixels per frame and is tested against player1 and then player2, so at
     * most one player is hit. A hit gives the other player 20 points and deals 2 damage. An
     * airborne target is launched; a grounded one goes into a three-loop recovery. Shots off the
     * screen are freed.
     */
    private void updateShots() {
        int camX = Board.getCameraX();
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] >= 0) {
                if (shots[i][3] == 0) {
                    shots[i][1] -= 10;
                } else {
                    shots[i][1] += 10;
                }
                Sprite target = player1;
                int owner = 1;
                for (int n = 0; n < 2; n++) {
                    if (isShotHit(target, shots[i][1], shots[i][2])) {
                        otherPlayer(target).bonus += 20;
                        target.damage(2);
                        shots[i][0] = -1;
                        if ((target.getFlags() & 0x24bf) != 0) {
                            launchAndRelease(target, owner, target.getY());
                            target.timer = 0;
                            target.mode = 3;
                            target.setFlag(4096);
                        } else {
                            resetSprite(target);
                            target.removed = true;
                            target.timer = 0;
                            target.mode = 3;
                            target.setFlag(4096);
                        }
                        break;
                    }
                    target = player2;
                    owner = 2;
                }
                if (shots[i][1] + camX < 0 || shots[i][1] + camX > SCR_W) {
                    shots[i][0] = -1;
                }
            }
        }
    }

    /**
     * The shot's box is 6 by 6, starting 3 pixels inside its slot position.
     */
    private static boolean isShotHit(Sprite s, int x, int y) {
        if (s.collidesWithBox(x, y, 3, 3, 6, 6)) {
            return true;
        }
        return false;
    }

    /**
     * The bat appears with a one in eight chance per frame (the low four random bits below 2). It
     * plays flag 16 to appear, flag 2 to swallow the first player it touches (player1 is tested
     * first), flag 1 to close, and then 4 and 8 to wait. It then drops the held player at a random
     * spot near the top, reappears there, and leaves.
     */
    private void spawnBat() {
        if (bat.active) {
            if ((bat.getFlags() & 4) != 0) {
                // mode holds a random wait of 0 to 29 frames, set in drawTrails when the swallow
                // animation ends.
                if (bat.mode-- < 0) {
                    Sprite target = player2;
                    // Only the swallowed player carries 0x200000, so the drop goes to player1 if
                    // it has it and otherwise to player2.
                    if ((player1.getFlags() & 0x200000) != 0) {
                        target = player1;
                    }
                    long r = rng.nextLong();
                    short x = randomX(r);
                    short y = randomY(r, true);
                    resetSprite(target);
                    target.setPosition(x, y);
                    target.setVelocity(map.getRowPixelY(y + 2), map.getScrollY());
                    target.setFlag(4);
                    if (isOwnPlayer(target)) {
                        scrollCamera(target.getX(), target.getY(), true);
                    }
                    bat.clearFlag(4);
                    bat.setFlag(16);
                    bat.setPosition(x, y);
                }
            } else if ((bat.getFlags() & 2) != 0) {
                if (bat.collidesWith(player1)) {
                    resetSprite(player1);
                    player1.active = false;
                    player1.removed = true;
                    player1.setFlag(2097152);
                    fx[0].active = false;
                    bat.clearFlag(2);
                    bat.setFlag(1);
                } else if (bat.collidesWith(player2)) {
                    resetSprite(player2);
                    player2.active = false;
                    player2.removed = true;
                    player2.setFlag(2097152);
                    fx[1].active = false;
                    bat.clearFlag(2);
                    bat.setFlag(1);
                }
            }
            // A bat that is neither waiting nor closing is retired once it is more than 158 pixels
            // down the scrolled screen.
            if ((bat.getFlags() & 5) == 0 && bat.getY() + map.getScrollY() > 158) {
                bat.active = false;
                return;
            }
        } else {
            long r = rng.nextLong();
            if ((int) (r & 0xfL) < 2) {
                bat.active = true;
                bat.setPosition(randomX(r), randomY(r, false));
                bat.clearFlag(16777215);
                bat.setFlag(16);
            }
        }
    }

    /**
     * Gives 25 to viewSize - 26, keeping 25 pixels from either map edge.
     */
    private static short randomX(long r) {
        return (short) (25L + Math.abs(r) % (Board.getViewSize() - 50));
    }

    /**
     * nearTop gives 48 to 135 pixels below the play area's top edge. Otherwise it gives screen
     * rows 0 to 127. Both are turned into map coordinates by subtracting the board scroll.
     */
    private static short randomY(long r, boolean nearTop) {
        if (nearTop) {
            return (short) (map.framesLeft + map.getScrollY() + map.pixelBias - 208 + 8 + Math.abs(r) % 88L + 48L
                    - map.getScrollY());
        }
        return (short) (Math.abs(r) % 128L - map.getScrollY());
    }

    /**
     * A spawn needs random bits 0 and 4 both set, a one-in-four chance, and spawnTimer counts only
     * those frames, so every twelfth qualifying frame may spawn. The first inactive bird starts at
     * the bottom carrying a random item 11 to 19, with the item icon centred on it. Birds rise 3
     * pixels per frame and hand their item to the first player they touch.
     */
    private void spawnBirds() {
        long r = rng.nextLong();
        int bitA = (int) r & 1;
        int bitB = (int) (r >> 4) & 1;
        frameTicks++;
        if (bitA == 1 && bitB == 1 && spawnTimer++ > 10) {
            birdSpawns++;
            spawnTimer = 0;
            for (int i = 0; i < 3; i++) {
                if (!birds[i].active) {
                    birds[i].active = true;
                    int x = Math.abs((int) (r % (Board.getViewSize() - 30)));
                    // 208 - scrollY is the bottom row in map coordinates, so birds always start
                    // just below the visible area.
                    birds[i].setPosition(x, 208 - map.getScrollY());
                    birdSlots[i][1] = 206 - map.getScrollY() - 2;
                    birdSlots[i][2] = Math.abs((int) r) % 9 + 11;
                    birdSlots[i][0] = x - (tiles[3][birdSlots[i][2]][2] >> 1);
                    break;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            if (birds[i].active) {
                if (birds[i].collidesWith(player1)) {
                    birds[i].active = false;
                    handleBirdHit(birdSlots[i][2], player1);
                } else if (birds[i].collidesWith(player2)) {
                    birds[i].active = false;
                    handleBirdHit(birdSlots[i][2], player2);
                } else {
                    birds[i].setPosition(birds[i].getX(), birds[i].getY() - 3);
                    birdSlots[i][1] -= 3;
                }
                if (birds[i].getY() + map.getScrollY() + map.pixelBias < 0) {
                    birds[i].active = false;
                }
            }
        }
    }

    /**
     * Back-slot items (13 and 17 to 19) take effect at once; front items wait in the front slot
     * for the drop key.
     */
    private void handleBirdHit(int id, Sprite s) {
        setSlot(id, slotIndex(s, isFrontItem(id)));
        if (!isFrontItem(id)) {
            applyItem(s, id);
        }
    }

    /**
     * The human's player, per activePlayer.
     */
    private boolean isOwnPlayer(Sprite s) {
        if (s.equals(player1) && activePlayer == 0 || s.equals(player2) && activePlayer == 1) {
            return true;
        }
        return false;
    }

    private void setSlot(int id, int slot) {
        hitSlots[slot][0] = id;
    }

    private void clearSlot(int slot, Sprite s) {
        setSlot(-1, slot);
    }

    private static boolean isFrontItem(int id) {
        if (id >= 17 && id <= 19 || id == 13) {
            return false;
        }
        return true;
    }

    /**
     * Player1 uses slots 0 (front) and 1 (back); player2 uses 3 (front) and 2 (back). The HUD
     * therefore shows each player's front item at the outer position.
     */
    private int slotIndex(Sprite s, boolean front) {
        if (s.equals(player1)) {
            if (front) {
                return 0;
            }
            return 1;
        }
        if (front) {
            return 3;
        }
        return 2;
    }

    /**
     * While climbing or walking (flags 0x2390), the trail, fire and swing items (12, 15 and 16)
     * cannot be used; anything else can.
     */
    private boolean canDropInto(Sprite s) {
        if ((s.getFlags() & 0x2390) != 0) {
            int id;
            if ((id = hitSlots[slotIndex(s, true)][0]) != 12 && id != 15 && id != 16) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void applySlot(Sprite s, boolean front) {
        applyItem(s, hitSlots[slotIndex(s, front)][0]);
    }

    /**
     * 11 starts flight (+10), 12 drops a trail, 13 is passive, 14 fires the column (+50), 15 fires
     * shots, 16 swings. 17 and 19 set speed 8 and 2, and 18 locks control for 40 frames; each of
     * those three gives +20. Front items are emptied by their own branch or helper, not here.
     */
    private void applyItem(Sprite s, int id) {
        int owner = playerIndex(s);
        switch (id) {
            case 11:
                spawnFx(s, owner);
                s.bonus += 10;
                return;
            case 12:
                dropTrail(s);
                return;
            case 13:
                return;
            case 14:
                flagBoost(s);
                s.bonus += 50;
                return;
            case 15:
                flagHop(s);
                return;
            case 16:
                flagDash(s);
                return;
            case 17:
                applyTimedC(s, owner);
                s.bonus += 20;
                return;
            case 18:
                applyTimedA(s, owner);
                s.bonus += 20;
                return;
            case 19:
                applyTimedB(s, owner);
                s.bonus += 20;
                break;
            default:
                break;
        }
    }

    /**
     * Only a standing or plainly walking sprite (flags exactly 0, 256 or 512) can drop a trail.
     */
    private void dropTrail(Sprite s) {
        if (s.getFlags() == 0 || s.getFlags() == 256 || s.getFlags() == 512) {
            addTrail(s.getX(), s.getY(), s);
            s.bonus += 30;
        }
    }

    /**
     * Fills the first free trail slot. The span starts at y - (count - 1) * 48 - 46 and has count
     * * 3 segments of 16 pixels. Example: count 2 at y 200 gives top 106 and 6 segments down to
     * 202. With no free slot or no count the item stays held.
     */
    private void addTrail(int x, int y, Sprite s) {
        int i = 0;
        while (i < trails.length) {
            if (trails[i][0] >= 0) {
                i++;
                continue;
            }
            int count;
            if ((count = countTiles(x, y)) > 0) {
                trails[i][0] = 0;
                trails[i][1] = x;
                trails[i][2] = y - (count - 1) * 48 - 46;
                trails[i][3] = count * 3;
                clearSlot(slotIndex(s, true), s);
                return;
            }
            break;
        }
    }

    // number of rows from y upwards until an empty tile, 0 on ladders and water
    private static int countTiles(int x, int y) {
        // The count includes the start row and the first empty row above it. Example: a filled
        // tile at y with an empty one at y - 48 gives 2.
        int count = 0;
        int type;
        if ((type = map.getTileType(x, y)) != 4 && type != 5) {
            int current;
            do {
                count++;
                current = map.getTileType(x, y);
                y -= 48;
            } while (current != 0);
            return count;
        }
        return 0;
    }

    /**
     * Locks control for 40 frames and marks the back item active for 40 frames.
     */
    private void applyTimedA(Sprite s, int owner) {
        setHitTimer(owner, s, 40);
        s.phase = 40;
    }

    /**
     * Sets speed 2 for 40 frames and cancels any pending control lock.
     */
    private void applyTimedB(Sprite s, int owner) {
        s.phase = 40;
        s.priority = 2;
        clearTimer(s, owner);
    }

    /**
     * Sets speed 8 for 40 frames and cancels any pending control lock.
     */
    private void applyTimedC(Sprite s, int owner) {
        s.phase = 40;
        s.priority = 8;
        clearTimer(s, owner);
    }

    /**
     * These setters only raise state flags; the matching updateSprite branch acts on them from the
     * next pass.
     */
    private static void flagBoost(Sprite s) {
        s.setFlag(65536);
    }

    private static void flagDash(Sprite s) {
        s.setFlag(16384);
    }

    private static void flagHop(Sprite s) {
        s.setFlag(2048);
    }

    /**
     * Puts the sprite into the 80-frame flight state and shows the owner's effect sprite at the
     * same offsets updateFx uses.
     */
    private void spawnFx(Sprite s, int owner) {
        resetSprite(s);
        s.mode = 80;
        s.setFlag(1024);
        direction = 2;
        if (owner == 1) {
            fx[0].active = true;
            fx[0].setPosition(sx + 2, sy - 2);
            return;
        }
        fx[1].active = true;
        fx[1].setPosition(sx, sy - 4);
    }

    private boolean isHitting(Sprite attacker, Sprite target, int frame) {
        // left-facing boxes follow the right-facing ones
        if (attacker.attribute == 0) {
            frame += 5;
        }
        // hitBoxes offsets are relative to the attacker's position, and the animation frame index
        // selects the box, so frames above 4 would read past the right-facing rows.
        if (target.collidesWithBox(attacker.getX(), attacker.getY(), hitBoxes[frame][0], hitBoxes[frame][1],
                hitBoxes[frame][2], hitBoxes[frame][3])) {
            return true;
        }
        return false;
    }

    /**
     * Converts the chosen hitbox into corners and tests it against a 6 by 6 box inset 3 pixels
     * from the item position.
     */
    private boolean boxOverlap(int px, int py, int frame, int ix, int iy, int facing) {
        if (facing == 0) {
            frame += 5;
        }
        int x0 = px + hitBoxes[frame][0];
        int y0 = py + hitBoxes[frame][1];
        int x1 = x0 + hitBoxes[frame][2];
        int y1 = y0 + hitBoxes[frame][3];
        int bx = ix + 3;
        int by = iy + 3;
        if (Sprite.rectsOverlap(x0, y0, x1, y1, bx, by, bx + 6, by + 6)) {
            return true;
        }
        return false;
    }

    /**
     * Counts down the flight. The effect sprite follows the player each frame, and at 0 the player
     * is launched and the flight item released.
     */
    private void updateFx(Sprite s) {
        int owner = playerIndex(s);
        s.mode--;
        if (owner == 1) {
            fx[0].active = true;
            fx[0].setPosition(sx + 2, sy - 2);
            if (s.mode <= 0) {
                launchAndRelease(s, owner, sy);
            }
        } else {
            fx[1].active = true;
            fx[1].setPosition(sx, sy - 4);
            if (s.mode <= 0) {
                launchAndRelease(s, owner, sy);
            }
        }
        animId = 0;
    }

    private int playerIndex(Sprite s) {
        if (s.equals(player1)) {
            return 1;
        }
        return 2;
    }

    private void launchOwn(Sprite s, int y) {
        launchAndRelease(s, playerIndex(s), y);
    }

    private void launchAndRelease(Sprite s, int owner, int y) {
        launchSprite(s, y);
        releaseSide(s, owner);
    }

    private void releaseOwn(Sprite s) {
        releaseSide(s, playerIndex(s));
    }

    /**
     * Hides the owner's effect sprite and empties the front slot (0 or 3) only if it still holds
     * item 11.
     */
    private void releaseSide(Sprite s, int owner) {
        if (owner == 1) {
            fx[0].active = false;
            if (hitSlots[slotIndex(s, true)][0] == 11) {
                clearSlot(0, s);
                return;
            }
        } else {
            fx[1].active = false;
            if (hitSlots[slotIndex(s, true)][0] == 11) {
                clearSlot(3, s);
            }
        }
    }

    /**
     * data holds the icon's map x and y and its item id, and ox, oy convert them to screen
     * coordinates.
     */
    private static void drawBirdItem(int[] data, int ox, int oy) {
        int frame = data[2];
        drawPixelBlock(sprites[3][1], tiles[3][frame][0], tiles[3][frame][1], tiles[3][frame][2],
                tiles[3][frame][3], data[0] + ox, data[1] + oy, 0, sprites[3][0][0]);
    }

    // 1: above the top limit, 2: below the bottom limit, 0: inside
    private int zoneAt(int y, int height) {
        // The top limit lies 16 pixels below the top of the 208-pixel play frame, and the bottom
        // limit is its bottom edge.
        if (y < map.framesLeft + map.getScrollY() + scrollOffset - 208 + 16) {
            return 1;
        }
        if (y + height > map.framesLeft + map.getScrollY() + scrollOffset) {
            return 2;
        }
        return 0;
    }

    /**
     * A push starts only when the mover walks into the other player, the other player is not
     * already walking the same way, and is not pushed, climbing, jumping or falling (flags
     * 0x820bc). Both players then face each other and slide. A standing target slides 6 frames,
     * otherwise 4. Any flight is ended first.
     */
    private void tryCollide(Sprite s) {
        Sprite other = otherPlayer(s);
        if (s.collidesWith(other) && (other.getFlags() & 0x820bc) == 0
                && ((s.getFlags() & 0x100) != 0 && (other.getFlags() & 0x100) == 0
                || (s.getFlags() & 0x200) != 0 && (other.getFlags() & 0x200) == 0)) {
            if (fx[0].active || fx[1].active) {
                releaseOwn(s);
                releaseOwn(other);
            }
            if ((s.getFlags() & 0x100) != 0) {
                s.attribute = 0;
                other.attribute = 1;
            } else if ((s.getFlags() & 0x200) != 0) {
                s.attribute = 1;
                other.attribute = 0;
            }
            s.clearFlag(768);
            s.setFlag(524288);
            s.mode = 4;
            if (other.getFlags() == 0) {
                other.mode = 6;
            } else {
                other.mode = 4;
            }
            other.clearFlag(768);
            other.setFlag(524288);
        }
    }

    /**
     * Picks a portrait frame per player. Frame 1 shows while the opponent is hit or launched
     * (0x69040), 2 while this player is knocked back or recovering (0x9000), and 3 while stunned.
     * Each holds 20 frames after its trigger, then falls back to 0. Side 1 keeps its timer in
     * portraitTimer1, side 2 in portraitTimer2.
     */
    private int pickPortrait(int ownFlags, int otherFlags, int side, int current) {
        int timer = portraitTimer2;
        if (side == 1) {
            timer = portraitTimer1;
        }
        int frame = current;
        int time;
        if ((otherFlags & 0x69040) != 0) {
            frame = 1;
            time = 20;
        } else if ((ownFlags & 0x9000) != 0) {
            frame = 2;
            time = 20;
        } else if ((ownFlags & 0x20000) != 0) {
            frame = 3;
            time = 20;
        } else {
            time = timer - 1;
            if (timer < 0) {
                frame = 0;
            }
        }
        if (side == 1) {
            portraitTimer1 = time;
        } else {
            portraitTimer2 = time;
        }
        return frame;
    }

    /**
     * Tiles the top and bottom edge strips across the screen, then draws the portraits, the two
     * halves of the centre bar, item slots, hearts, scores and the clock. All of it is drawn after
     * the players, so the HUD stays on top.
     */
    private void drawScene() {
        int layer = 0;
        int frame = 2;
        int y = map.framesLeft + map.getScrollY() + map.pixelBias - 208 + 8;
        while (layer < 2) {
            for (int x = 0; x <= SCR_W; x += tiles[2][frame][2]) {
                drawPixelBlock(sprites[2][1], tiles[2][frame][0], tiles[2][frame][1], tiles[2][frame][2],
                        tiles[2][frame][3], x, y, 0, sprites[2][0][0]);
            }
            layer++;
            frame = 3;
            y = map.framesLeft + map.getScrollY() + map.pixelBias;
        }
        int flags1 = player1.getFlags();
        int flags2 = player2.getFlags();
        portrait1 = pickPortrait(flags1, flags2, 1, portrait1);
        // The stored value carries the +4 offset, so it is removed for pickPortrait and added back
        // afterwards.
        portrait2 = pickPortrait(flags2, flags1, 2, portrait2 - 4) + 4;

        int portrait = portrait1;
        int x = 0;
        for (int n = 0; n < 2; n++) {
            drawPixelBlock(sprites[1][1], tiles[1][portrait][0], tiles[1][portrait][1], tiles[1][portrait][2],
                    tiles[1][portrait][3], x, 0, 0, sprites[1][0][0]);
            portrait = portrait2;
            x = SCR_W - tiles[1][portrait][2];
        }

        x = tiles[1][0][2];
        int transform = 0;
        for (int n = 0; n < 2; n++) {
            drawPixelBlock(sprites[1][1], tiles[1][8][0], tiles[1][8][1], tiles[1][8][2], tiles[1][8][3], x, 0,
                    transform, sprites[1][0][0]);
            x = tiles[1][0][2] + tiles[1][8][2];
            // 8192 is the DirectGraphics horizontal flip, so the second half mirrors the first.
            transform = 8192;
        }

        for (int i = 0; i < 4; i++) {
            drawItemIcon(hitSlots[i][0], hitSlots[i][1], hitSlots[i][2]);
        }
        drawHealth();
        drawScores();
        drawTimer();
    }

    private void drawScores() {
        drawNumber(player1.bonus, 20, 108, 1);
        drawNumber(player2.bonus, 108, 108, 2);
    }

    private void drawHealth() {
        // One heart per two health points, rounded down, so health 7 shows 3 hearts.
        int count1 = player1.health >> 1;
        for (int i = 0; i < count1; i++) {
            int id = healthIcons[i][0];
            drawPixelBlock(sprites[3][1], tiles[3][id][0], tiles[3][id][1], tiles[3][id][2], tiles[3][id][3],
                    healthIcons[i][1], healthIcons[i][2], 0, sprites[3][0][0]);
        }
        int count2 = player2.health >> 1;
        for (int i = healthIcons.length - 1; i > healthIcons.length - 1 - count2; i--) {
            int id = healthIcons[i][0];
            drawPixelBlock(sprites[3][1], tiles[3][id][0], tiles[3][id][1], tiles[3][id][2], tiles[3][id][3],
                    healthIcons[i][1], healthIcons[i][2], 0, sprites[3][0][0]);
        }
    }

    private void drawTimer() {
        int num;
        // Before play it shows the countdown, afterwards the round clock. When the value reaches 0
        // and the round is still running, the Start label is drawn in its place.
        if (gamePaused && !roundOver) {
            num = countdown / 10;
        } else {
            num = roundFrames / 10;
        }
        if (num != 0) {
            drawNumber(num, 64, 13, 3);
            return;
        }
        if (!roundOver) {
            drawMenu(menus[4], 0, 24);
        }
    }

    // align: 1 left, 2 right, 3 centered
    private static void drawNumber(int num, int x, int y, int align) {
        // Negative values print as 0. Centring shifts x left by half of len times the width of
        // digit 0.
        if (num < 0) {
            num = 0;
        }
        String text = Integer.toString(num);
        int len = text.length();
        if (align > 2) {
            x -= tiles[3][0][2] * len >> 1;
            align = 1;
        }
        if (align == 1) {
            for (int i = 0; i < len; i++) {
                int digit = text.charAt(i) - '0';
                int dx = x + i * tiles[3][digit][2];
                drawPixelBlock(sprites[3][1], tiles[3][digit][0], tiles[3][digit][1], tiles[3][digit][2],
                        tiles[3][digit][3], dx, y, 0, sprites[3][0][0]);
            }
        } else if (align == 2) {
            // Right alignment ends one digit width left of x. Example with 5-pixel digits and x
            // 87: "12" puts '2' at 82 and '1' at 77.
            int right = x - tiles[3][0][2];
            for (int i = 0; i < len; i++) {
                int digit = text.charAt(len - 1 - i) - '0';
                int dx = right - i * tiles[3][digit][2];
                drawPixelBlock(sprites[3][1], tiles[3][digit][0], tiles[3][digit][1], tiles[3][digit][2],
                        tiles[3][digit][3], dx, y, 0, sprites[3][0][0]);
            }
        }
    }

    /**
     * Centres the icon in a 12-pixel cell; id -1 marks an empty slot and draws nothing.
     */
    private static void drawItemIcon(int type, int x, int y) {
        if (type >= 0) {
            drawPixelBlock(sprites[3][1], tiles[3][type][0], tiles[3][type][1], tiles[3][type][2],
                    tiles[3][type][3], x + (12 - tiles[3][type][2] >> 1), y + (12 - tiles[3][type][3] >> 1), 0,
                    sprites[3][0][0]);
        }
    }

    /**
     * Each trail is a stack of tile frame 29 pieces spaced 16 pixels, freed once its top scrolls
     * below the screen. The bat's animation step also happens here: flags 16 and 1 advance its
     * state when their animation ends, and the bat is hidden while it waits under flag 4.
     */
    private void drawTrails() {
        drawX = Board.getCameraX();
        drawY = map.getScrollY() + map.pixelBias;
        for (int i = 0; i < trails.length; i++) {
            if (trails[i][0] >= 0) {
                int n = 0;
                int x = trails[i][1];
                int y = trails[i][2];
                while (n < trails[i][3]) {
                    drawPixelBlock(sprites[3][1], tiles[3][29][0], tiles[3][29][1], tiles[3][29][2],
                            tiles[3][29][3], x + drawX, y + drawY, 0, sprites[3][0][0]);
                    n++;
                    y += 16;
                }
                if (trails[i][2] + drawY > SCR_H) {
                    trails[i][0] = -1;
                }
            }
        }
        if (bat.active) {
            if ((bat.getFlags() & 0x10) != 0) {
                bat.setAnimation(0, true);
                if (bat.isAnimationAtEnd(0)) {
                    if ((bat.getFlags() & 8) != 0) {
                        bat.clearFlag(16);
                        bat.setFlag(1);
                    } else {
                        bat.clearFlag(16);
                        bat.setFlag(2);
                    }
                }
            } else if ((bat.getFlags() & 1) != 0) {
                bat.setAnimation(1, true);
                if (bat.isAnimationAtEnd(1)) {
                    if ((bat.getFlags() & 8) != 0) {
                        bat.active = false;
                    } else {
                        // After a swallow the bat switches to waiting (4 plus 8). Flag 8 then
                        // makes the next appear and close sequence end with the bat leaving.
                        bat.clearFlag(1);
                        bat.setFlag(12);
                        bat.mode = (byte) (Math.abs(rng.nextLong()) % 30L);
                    }
                }
            } else if ((bat.getFlags() & 2) != 0) {
                bat.setAnimation(1, false);
            }
            if ((bat.getFlags() & 4) == 0) {
                bat.draw();
            }
        }
    }

    /**
     * Draws each bird with its item icon and each shot (left-moving shots mirrored), then each
     * column effect from the hit point up to the top of the play area.
     */
    private void drawEffects() {
        drawX = Board.getCameraX();
        drawY = map.getScrollY() + map.pixelBias;
        for (int i = 0; i < 3; i++) {
            if (birds[i].active) {
                drawBirdItem(birdSlots[i], drawX, drawY);
                birds[i].draw();
            }
        }
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] >= 0) {
                if (shots[i][3] == 0) {
                    drawPixelBlock(sprites[3][1], tiles[3][10][0], tiles[3][10][1], tiles[3][10][2],
                            tiles[3][10][3], shots[i][1] + drawX + (12 - tiles[3][10][2] >> 1),
                            shots[i][2] + drawY + (12 - tiles[3][10][3] >> 1), 8192, sprites[3][0][0]);
                } else {
                    drawItemIcon(10, shots[i][1] + drawX, shots[i][2] + drawY);
                }
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] >= 0) {
                int height = effects[i][2] + drawY - (map.framesLeft + map.getScrollY() + map.pixelBias - 208 + 8);
                // Pieces cover the height in 47-pixel units, rounded up, with two pieces per unit.
                // Example: height 100 gives 2 with a remainder, so 3 units and 6 pieces.
                int count = height / 47 + (height % 47 == 0 ? 0 : 1) << 1;
                int firstFrame = effects[i][3];
                int frame = firstFrame;
                int x = effects[i][1] - spriteDepth - 3;
                int y = effects[i][2] - tiles[3][frame][3] - 23;
                int n = 0;
                while (n < count) {
                    drawPixelBlock(sprites[3][1], tiles[3][frame][0], tiles[3][frame][1], tiles[3][frame][2],
                            tiles[3][frame][3], x + drawX, y + drawY, 0, sprites[3][0][0]);
                    // alternate the two column frames
                    if (frame == 24) {
                        frame = 28;
                    } else {
                        frame = 24;
                    }
                    n++;
                    y -= tiles[3][frame][3];
                }
                // The even piece count always ends on the first frame, so this counter advances
                // every frame and swaps the starting piece on every sixth frame.
                if (frame == firstFrame && effects[i][4]++ > 4) {
                    if (frame == 24) {
                        effects[i][3] = 28;
                    } else {
                        effects[i][3] = 24;
                    }
                    effects[i][4] = 0;
                }
                // The effect lasts nine frames.
                if (effects[i][5]++ > 7) {
                    effects[i][5] = 0;
                    effects[i][0] = -1;
                }
            }
        }
    }

    /**
     * Advances the round only while neither paused nor over, then draws the board, the effect
     * sprites, the trails and the bat, player2 under player1, the effects, the HUD and the result.
     * The in-game menu comes last, so it overlays everything.
     */
    private void updateGameplay() {
        if (!roundOver) {
            if (gamePaused) {
                if (startMode == 0) {
                    if (countdown-- <= 0) {
                        countdown = 39;
                        gamePaused = false;
                    }
                } else if (startMode == 1) {
                    // held by the in-game menu
                }
            } else {
                roundFrames--;
                updateGame();
                if (!showResult) {
                    map.advance();
                }
            }
        }
        map.render();
        for (int i = 0; i < fx.length; i++) {
            if (fx[i].active) {
                fx[i].draw();
            }
        }
        drawTrails();
        player2.draw();
        player1.draw();
        drawEffects();
        drawScene();
        updateEnd();

        // The left soft key opens the pause menu only during play, not during the countdown or
        // while a menu is open.
        if ((keysPressed & KEY_SOFT_LEFT) != KEY_NONE && !gamePaused) {
            openGameMenu();
        }
        if (menuOpen) {
            int menu;
            if (vsMode) {
                menu = 3;
            } else {
                menu = 2;
            }
            if ((keysPressed & KEY_UP) != KEY_NONE) {
                subSel = --subSel < 0 ? menuMax : subSel;
            } else if ((keysPressed & KEY_DOWN) != KEY_NONE) {
                subSel = ++subSel > menuMax ? 0 : subSel;
            }
            drawMenu(menus[menu], subSel, 24);
            // The right soft key with no selection just closes the menu and resumes.
            if ((keysPressed & KEY_FIRE) == KEY_NONE && (keysPressed & KEY_SOFT_LEFT) == KEY_NONE) {
                if ((keysPressed & KEY_SOFT_RIGHT) != KEY_NONE) {
                    gamePaused = false;
                    menuOpen = false;
                }
            } else if (vsMode) {
                // A difficulty choice restarts the countdown (startMode 0) instead of resuming at
                // once.
                switch (subSel) {
                    case 0:
                        difficulty = 0;
                        break;
                    case 1:
                        difficulty = 1;
                        break;
                    default:
                        break;
                }
                gamePaused = true;
                startMode = 0;
                menuOpen = false;
            } else {
                // Entries are Continue, MainMenu, Option and Exit (menus[2]).
                switch (subSel) {
                    case 0:
                        gamePaused = false;
                        playMusic(true);
                        menuOpen = false;
                        break;
                    case 1:
                        goToMainMenu();
                        menuOpen = false;
                        break;
                    case 2:
                        optionsFromMenu = false;
                        state = GS_OPT_MENU;
                        break;
                    case 3:
                        quit();
                        menuOpen = false;
                        break;
                    default:
                        break;
                }
            }
        }
        if (demoEnabled && idleFrames++ > 720) {
            goToMainMenu();
            idleFrames = 0;
        }
    }

    /**
     * keysPressed is cleared because the menu code later in the same frame would otherwise read
     * this soft-key press as a selection.
     */
    private void openGameMenu() {
        gamePaused = true;
        startMode = 1;
        menuOpen = true;
        subSel = 0;
        menuMax = menus[2].length - 1;
        vsMode = false;
        keysPressed = KEY_NONE;
    }

    /**
     * Shows Draw, Win or Lost over the frozen scene until endTimer runs out, then returns to the
     * main menu.
     */
    private void updateEnd() {
        if (roundOver) {
            int menu;
            if (isDraw) {
                menu = 5;
            } else if (playerWon) {
                menu = 6;
            } else {
                menu = 7;
            }
            drawMenu(menus[menu], menuSel, 24);
            if (endTimer-- < 0) {
                goToMainMenu();
                System.gc();
            }
        }
    }

    /**
     * Computes hash * 33 + character, wrapping in 32 bits. Example: "ab" gives 97, then 97 * 33 +
     * 98 = 3299.
     */
    private static int hashString(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = (hash << 5) + hash + (str.charAt(i) & 0xffff);
        }
        return hash;
    }

    /**
     * The frame thread starts here, so paint begins running GS_SHOW_LOGO as soon as the canvas is
     * shown.
     */
    public GameCanvas() {
        Display.getDisplay(CimeliaMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Makes the canvas current again only after pause; repaint is requested either way.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            Display.getDisplay(CimeliaMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void destroy() {
        releaseSound();
        Display.getDisplay(CimeliaMIDlet.instance).setCurrent(null);
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Clears all key state so a key held while hidden does not stay down. Sound stops, and birds
     * are retired so none are mid-flight on return.
     */
    public final void hideNotify() {
        keysLast = KEY_NONE;
        keysDown = KEY_NONE;
        keysPressed = KEY_NONE;
        stopSound();
        // a running game is interrupted into its in-game menu
        if (state == GS_GAME) {
            keysPressed = KEY_NONE;
            gamePaused = true;
            startMode = 1;
            menuOpen = true;
            subSel = 0;
            menuMax = menus[2].length - 1;
            vsMode = false;
            for (int i = 0; i < 3; i++) {
                birds[i].active = false;
                birds[i].advancing = true;
            }
        }
        // Any hidden screen, the game included, returns through the "press any key" screen, which
        // restores savedState, the screen hidden first, and restarts the music.
        if (state != GS_PAUSE) {
            savedState = state;
        }
        state = GS_PAUSE;
    }

    public final void showNotify() {
    }

    /**
     * serviceRepaints blocks until paint has run, so the frame time in run includes drawing.
     */
    private void renderFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * A failure leaves sound null, and the other sound helpers then do nothing.
     */
    private void initSound() {
        try {
            sound = new Sound(soundData, 1);
            sound.setGain(150);
        } catch (Exception e) {
        }
    }

    private void stopSound() {
        if (sound != null) {
            try {
                sound.stop();
            } catch (Exception e) {
            }
        }
    }

    private void releaseSound() {
        if (sound != null) {
            try {
                sound.release();
                sound = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Playback starts only when the Nokia Sound state is not 0 (playing), so a running loop is not
     * restarted; play(0) repeats without end.
     */
    private void playMusic(boolean playBGM) {
        if (sound != null) {
            try {
                if (playBGM && musicOn) {
                    if (sound.getState() != 0) {
                        sound.play(0);
                    }
                    sound.setGain(150);
                } else {
                    sound.stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * FullCanvas's negative codes cover the arrows, select and the soft keys (-6 left, -7 right).
     * The digit keys 48 to 57 map 2, 4, 6, 8 to directions, 5 to fire and 3 to drop.
     */
    private static int keyCodeToMask(int keyCode) {
        int keyMask = KEY_NONE;
        switch (keyCode) {
            case -7:
            case 7:
                keyMask = KEY_SOFT_RIGHT;
                break;
            case -6:
            case 6:
                keyMask = KEY_SOFT_LEFT;
                break;
            case -5:
            case 5:
            case 53:
                keyMask = KEY_FIRE;
                break;
            case -4:
            case 4:
            case 54:
                keyMask = KEY_RIGHT;
                break;
            case -3:
            case 3:
            case 52:
                keyMask = KEY_LEFT;
                break;
            case -2:
            case 2:
            case 56:
                keyMask = KEY_DOWN;
                break;
            case -1:
            case 1:
            case 50:
                keyMask = KEY_UP;
                break;
            case 35:
                keyMask = 2048;
                break;
            case 42:
                keyMask = 1024;
                break;
            case 48:
                keyMask = 1;
                break;
            case 49:
                keyMask = 2;
                break;
            case 51:
                keyMask = KEY_DROP;
                break;
            case 55:
                keyMask = 128;
                break;
            case 57:
                keyMask = 512;
                break;
            default:
                break;
        }
        return keyMask;
    }

    /**
     * Replaces the held mask, so a second key pressed before release takes over.
     */
    protected final void keyPressed(int keyCode) {
        if (keyTimer > 0) {
            return;
        }
        keysDown = keyCodeToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (keyTimer > 0) {
            return;
        }
        keysDown = keyCodeToMask(keyCode);
    }

    /**
     * If the previous paint already saw the key as held, its bit is cleared at once; otherwise the
     * release waits in keysReleased so paint still reports one press.
     */
    protected final void keyReleased(int keyCode) {
        int key = keyCodeToMask(keyCode);
        if ((keysLast & key) != KEY_NONE) {
            keysDown &= ~key;
            return;
        }
        keysReleased |= key;
    }

    /**
     * Also clears the current and edge masks, so the key that triggered the lock is not acted on
     * when it ends.
     */
    private static void resetKeyLock(int time) {
        keyTimer = time;
        keysLast = KEY_NONE;
        keysPressed = KEY_NONE;
        keysDown = KEY_NONE;
    }

    private static void drawImage(Image image, int x, int y, int transform) {
        drawImagePart(image, 0, 0, image.getWidth(), image.getHeight(), x, y, transform);
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With a flip the whole image is drawn mirrored and clipped to the destination, so the source
     * rectangle must be mirrored first. Example: width 100, x 10, width 20 with 8192 gives x 70.
     * 8192, 16384 and 180 are the DirectGraphics horizontal flip, vertical flip and 180-degree
     * rotation.
     */
    private static void drawImagePart(Image image, int x, int y, int width, int height, int dstX, int dstY,
            int transform) {
        if (transform == 8192) {
            x = image.getWidth() - x - width;
        } else if (transform == 16384) {
            y = image.getHeight() - y - height;
        } else if (transform == 180) {
            x = image.getWidth() - x - width;
            y = image.getHeight() - y - height;
        }
        g.setClip(dstX, dstY, width, height);
        if (transform != 0) {
            dg.drawImage(image, dstX - x, dstY - y, Graphics.TOP | Graphics.LEFT, transform);
            return;
        }
        g.drawImage(image, dstX - x, dstY - y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The source offset is srcY * scanLength + srcX, so (3, 2) on a 64-wide sheet starts at 131.
     * 4444 is the DirectGraphics 16-bit ARGB pixel format.
     */
    public static final void drawPixelBlock(short[] data, int srcX, int srcY, int width, int height, int dstX,
            int dstY, int transform, int scanLength) {
        dg.drawPixels(data, true, srcY * scanLength + srcX, scanLength, dstX, dstY, width, height, transform, 4444);
    }

    /**
     * Reads a little-endian width and height, then width * height pixels. Any read failure returns
     * null instead of a partial sheet.
     */
    private static short[][] readSpriteSheet(String path) {
        try {
            DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
            short w = readShort(in);
            short h = readShort(in);
            short[][] sheet = new short[2][];
            sheet[0] = new short[2];
            sheet[1] = new short[w * h];
            sheet[0][0] = w;
            sheet[0][1] = h;
            for (int i = 0; i < sheet[1].length; i++) {
                sheet[1][i] = readShort(in);
            }
            in.close();
            return sheet;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads "/<index>.sid": a signed count byte, then per frame one skipped byte and four shorts.
     * A count above 127 reads as negative, the allocation throws, and null is returned.
     */
    private static short[][] readSpriteFrames(int index) {
        short[][] frames = null;
        try {
            DataInputStream in = new DataInputStream(GameCanvas.class
                    .getResourceAsStream("/" + Integer.toString(index) + ".sid"));
            byte count = in.readByte();
            frames = new short[count][4];
            for (int i = 0; i < count; i++) {
                in.readByte();
                for (int n = 0; n < 4; n++) {
                    frames[i][n] = readShort(in);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        return frames;
    }

    /**
     * Reads "/<path>.sfb" in order: skipped header, origin, size, a key-to-int table, frame
     * rectangles, part lists and animation sequences. Sequence positions are stored relative to
     * the origin. Any failure prints the trace and returns null.
     */
    private Sprite loadSprite(String path, int x, int y, int layer, int mode, int selection) {
        Sprite sprite = null;
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + path + ".sfb"));
            in.skip(9L);
            short originX = readShort(in);
            short originY = readShort(in);
            short width = readShort(in);
            short height = readShort(in);
            int offsetX = originX;
            int offsetY = originY;
            // one sprite file needs its origin corrected by hand
            switch (hashString(path)) {
                case 138948465:
                    offsetX -= 2;
                    offsetY--;
                    break;
                default:
                    break;
            }

            short tableSize = readShort(in);
            int[][] table = new int[tableSize][2];
            for (int i = 0; i < tableSize; i++) {
                table[i][0] = in.readByte();
                table[i][1] = readInt(in);
            }

            short frameCount = readShort(in);
            int[][] frames = new int[frameCount][4];
            for (int i = 0; i < frameCount; i++) {
                for (int n = 0; n < 4; n++) {
                    frames[i][n] = readShort(in);
                }
            }

            short infoCount = readShort(in);
            SpriteInfo[] info = new SpriteInfo[infoCount];
            for (int i = 0; i < infoCount; i++) {
                short count = readShort(in);
                short infoW = readShort(in);
                short infoH = readShort(in);
                int[][] data = new int[count][6];
                for (int n = 0; n < count; n++) {
                    data[n][0] = in.readByte();
                    byte ref = in.readByte();
                    // A linear scan: the last matching key wins, and an unknown key leaves 0.
                    for (int k = 0; k < tableSize; k++) {
                        if (table[k][0] == ref) {
                            data[n][1] = table[k][1];
                        }
                    }
                    data[n][2] = readShort(in);
                    // Only the low two bits are kept, as for the other & 3 fields below.
                    data[n][3] = readShort(in) & 3;
                    data[n][4] = readShort(in);
                    data[n][5] = readShort(in);
                }
                info[i] = new SpriteInfo(count, infoW, infoH, data);
            }

            short seqCount = readShort(in);
            FrameSequence[] seqs = new FrameSequence[seqCount];
            for (int i = 0; i < seqCount; i++) {
                short count = readShort(in);
                int type = readShort(in) & 3;
                int[][] data = new int[count][5];
                for (int n = 0; n < count; n++) {
                    data[n][0] = readShort(in) - offsetX;
                    data[n][1] = readShort(in) - offsetY;
                    data[n][2] = readShort(in);
                    data[n][3] = readShort(in) & 3;
                    data[n][4] = readShort(in);
                }
                seqs[i] = new FrameSequence(count, type, data);
            }

            in.close();
            sprite = new Sprite(x, y, width, height, seqs, info, frames, layer, mode, selection);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sprite;
    }

    /**
     * An empty store first receives three records so that record id 1 exists, since record ids
     * start at 1. The count then overwrites record 1 as four little-endian bytes.
     */
    private void saveWinCount() {
        try {
            RecordStore store = RecordStore.openRecordStore("CK", true);
            if (store.getNumRecords() <= 0) {
                byte[] initial = new byte[2];
                initial[0] = 1;
                initial[1] = 2;
                for (int i = 0; i < 3; i++) {
                    store.addRecord(initial, 0, initial.length);
                }
            }
            byte[] data = new byte[4];
            int value = winCount;
            data[0] = (byte) value;
            data[1] = (byte) (value >> 8);
            data[2] = (byte) (value >> 16);
            data[3] = (byte) (value >> 24);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadWinCount() {
        try {
            RecordStore store = RecordStore.openRecordStore("CK", true);
            // An empty store leaves winCount unchanged.
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                // Little-endian: bytes 7, 0, 0, 0 give 7.
                winCount = record[0] & 0xff | (record[1] & 0xff) << 8 | (record[2] & 0xff) << 16
                        | (record[3] & 0xff) << 24;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // little-endian 16 bit value
    private static short readShort(DataInputStream in) throws IOException {
        // Example: bytes 0x34 then 0x12 give 0x1234. read returns -1 at the end, which makes the
        // OR negative.
        int low = in.read();
        int high = in.read();
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (short) ((high << 8) + (low << 0));
    }

    // little-endian 32 bit value
    private static int readInt(DataInputStream in) throws IOException {
        // Example: bytes 1, 0, 0, 0 give 1; any -1 from read makes the OR negative.
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException();
        }
        return (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0);
    }
}
