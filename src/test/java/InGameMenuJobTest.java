/*
 * Opens the in-game menu during a round and checks three things. The round clock stops while it is
 * open, the first entry resumes play, and the options entry returns to the round with the menu
 * still open. It then leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuJobTest {

    @Test
    public void continueOptionAndMainMenu() {
        Emulator.launch();
        GameCanvas game = Emulator.game;
        Emulator.startRound();
        Emulator.tap(Emulator.SOFT_LEFT);
        assertTrue(game.menuOpen);
        assertTrue(GameCanvas.gamePaused);
        int clock = game.roundFrames;
        Emulator.frames(3);
        // Three frames pass while the menu is open, so an unchanged roundFrames shows the round
        // clock was not advancing.
        assertEquals(clock, game.roundFrames);

        Emulator.tap(Emulator.FIRE);
        assertFalse(game.menuOpen);
        assertFalse(GameCanvas.gamePaused);

        Emulator.tap(Emulator.SOFT_LEFT);
        // Two DOWN taps from the first entry reach the options entry.
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertEquals(Emulator.OPTION, GameCanvas.state);
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.GAME, GameCanvas.state);
        assertTrue(game.menuOpen);

        // UP from the options entry followed by FIRE picks the entry that leaves the round for the
        // main menu.
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.FIRE);
        assertEquals(Emulator.MENU, GameCanvas.state);
    }
}
