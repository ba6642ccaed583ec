/*
 * Plays one round through the emulator: Start pauses for a countdown, player 1 is moved by taps
 * and a held key, frames run while the clock falls and the board scrolls, then the clock is cut
 * short so the round times out, the result flags are checked against the scores, and play returns
 * to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundJobTest {

    @Test
    public void countdownPlayEndBoxAndBackToMenu() {
        Emulator.launch();
        GameCanvas game = Emulator.game;
        Emulator.tap(Emulator.FIRE);
        assertTrue(GameCanvas.gamePaused);
        // Right after Start the countdown divided by ten is 3, and play stays paused until it runs
        // out.
        assertEquals(3, game.countdown / 10);
        Emulator.waitFor(() -> !GameCanvas.gamePaused);
        int clock = game.roundFrames;
        int boardTop = Board.getCameraY();

        // player 1 turns right, jumps, then walks under the held key
        int x = game.player1.getX();
        Emulator.tap(Emulator.RIGHT);
        Emulator.tap(Emulator.FIRE);
        assertNotEquals(0, game.player1.getFlags() & 0x20);
        Emulator.waitFor(() -> (game.player1.getFlags() & 0x20) == 0);
        // FIRE sets bit 0x20 of player 1's flags; once that bit clears, x still equals its value
        // from before the RIGHT tap.
        assertEquals(x, game.player1.getX());
        Emulator.hold(Emulator.RIGHT, 4);
        assertTrue(game.player1.getX() > x);

        // the computer plays player 2, the clock runs and the board scrolls
        Emulator.frames(40);
        assertTrue(game.roundFrames < clock);
        assertNotEquals(boardTop, Board.getCameraY());
        assertTrue(game.player2.getX() != 130 || game.player2.getY() != 78 || game.player2.getFlags() != 0);

        Emulator.afterPaint();
        // Leaves ten frames on the clock, so the round ends by time-out.
        game.roundFrames = 10;
        Emulator.waitFor(() -> game.roundOver);
        assertTrue(game.showResult);
        // Each score is bonus plus ten a health point, e.g. bonus 20 and health 3 give 50.
        int score1 = game.player1.bonus + game.player1.health * 10;
        int score2 = game.player2.bonus + game.player2.health * 10;
        assertEquals(score1 > score2, game.playerWon);
        assertEquals(score1 == score2, game.isDraw);
        Emulator.waitFor(() -> GameCanvas.state == Emulator.MENU);
        assertFalse(game.menuOpen);
    }
}
