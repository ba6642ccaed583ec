import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CimeliaMIDlet in MicroEmulator, headless, and drives its canvas through the canvas's key
 * handlers while the game loop paints the frames. Each test class runs in a JVM of its own.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            NUM_3 = 51;

    // GameCanvas's screen states
    static final int LOGO = 0, GAME = 3, LOAD = 4, MENU = 5, HELP = 6, ABOUT = 7, INTRODUCTION = 9, GUIDANCE = 10,
            OPERATION = 11, OPTION = 13, PAUSE = 33;

    static GameCanvas game;

    private Emulator() {
    }

    /**
     * Starts the MIDlet and returns the screen states it passed through before the main menu.
     */
    static String launch() {
        Headless.main(new String[] {"--appclassloader", "system", "CimeliaMIDlet"});
        StringBuilder states = new StringBuilder();
        long deadline = System.currentTimeMillis() + 20000;
        int last = -1;
        while (last != MENU && System.currentTimeMillis() < deadline) {
            if (GameCanvas.state != last) {
                last = GameCanvas.state;
                states.append(last).append(' ');
            }
            Thread.yield();
        }
        game = CimeliaMIDlet.game;
        waitFor(() -> GameCanvas.state == MENU);
        return states.toString().trim();
    }

    /**
     * Presses and releases a key, each seen by a frame.
     */
    static void tap(int keyCode) {
        hold(keyCode, 0);
    }

    /**
     * Presses a key, keeps it down for the given frames after a frame has seen it, and releases
     * it once a frame has seen that too. A frame sees keys in keysLast.
     */
    static void hold(int keyCode, int frames) {
        waitFor(() -> GameCanvas.keyTimer == 0);
        game.keyPressed(keyCode);
        int key = GameCanvas.keysDown;
        // a press that locks the keypad clears the keys in the same frame
        waitFor(() -> (GameCanvas.keysLast & key) != 0 || (GameCanvas.keysDown & key) == 0);
        frames(frames);
        game.keyReleased(keyCode);
        waitFor(() -> (GameCanvas.keysLast & key) == 0);
    }

    static void frames(int count) {
        int end = game.frameCounter + count;
        waitFor(() -> game.frameCounter >= end);
    }

    /**
     * Returns just after a frame has been painted, leaving most of the 80 ms frame time to set up
     * the next one.
     */
    static void afterPaint() {
        waitFor(() -> game.painting);
        waitFor(() -> !game.painting);
    }

    /**
     * Starts a round from the main menu and waits for its countdown to end.
     */
    static void startRound() {
        tap(FIRE);
        waitFor(() -> GameCanvas.state == GAME && !GameCanvas.gamePaused);
    }

    /**
     * Hides the MIDlet and shows it again, as the emulator does on minimising its window.
     */
    static void hideAndShow() throws Exception {
        MIDletBridge.getMIDletAccess(CimeliaMIDlet.instance).pauseApp();
        MIDletBridge.getMIDletAccess(CimeliaMIDlet.instance).startApp();
        // startApp queues the show, and the show queues the hide: two calls queued one after the
        // other run after both
        for (int i = 0; i < 2; i++) {
            AtomicBoolean done = new AtomicBoolean();
            Display.getDisplay(CimeliaMIDlet.instance).callSerially(() -> done.set(true));
            waitFor(done::get);
        }
        waitFor(() -> GameCanvas.state == PAUSE);
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out in state " + GameCanvas.state);
            }
            Thread.yield();
        }
    }
}
