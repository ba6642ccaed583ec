/*
 * Hides and shows the MIDlet from the main menu and during a round. In each case the pause screen
 * must hand back to where the player was after one key press, and the sound state must follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HideShowJobTest {

    @Test
    public void pressAnyKeyReturnsToTheScreenLeft() throws Exception {
        Emulator.launch();
        GameCanvas game = Emulator.game;
        Emulator.hideAndShow();
        assertEquals(1, game.sound.getState());
        Emulator.tap(Emulator.NUM_3);
        assertEquals(Emulator.MENU, GameCanvas.state);
        assertEquals(0, game.sound.getState());

        Emulator.startRound();
        // Two hide-and-show cycles in a row must still end in the round after one key, with its
        // menu open and the game paused.
        Emulator.hideAndShow();
        Emulator.hideAndShow();
        Emulator.tap(Emulator.RIGHT);
        assertEquals(Emulator.GAME, GameCanvas.state);
        assertTrue(game.menuOpen);
        assertTrue(GameCanvas.gamePaused);
    }
}
