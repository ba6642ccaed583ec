import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a round ends: at time-out on bonus plus ten a health point, before it when health runs out.
 */
public class RoundEndTest {

    private static final String WIN = "Win", LOST = "Lost", DRAW = "Draw";
    private static GameCanvas game;

    @BeforeClass
    public static void startEmulator() {
        Emulator.launch();
        game = Emulator.game;
    }

    /**
     * Plays a round to the frame after the given scores are set, and returns its result box.
     */
    private static String result(int bonus1, int health1, int bonus2, int health2, boolean timeOut) {
        Emulator.waitFor(() -> GameCanvas.state == Emulator.MENU);
        Emulator.tap(Emulator.FIRE);
        game.countdown = 0;
        Emulator.waitFor(() -> !GameCanvas.gamePaused);
        Emulator.afterPaint();
        game.healTimer = 100;
        game.player1.bonus = (short) bonus1;
        game.player2.bonus = (short) bonus2;
        game.player1.health = (byte) health1;
        game.player2.health = (byte) health2;
        if (timeOut) {
            game.roundFrames = 10;
        }
        Emulator.waitFor(() -> game.roundOver);
        return game.isDraw ? DRAW : game.playerWon ? WIN : LOST;
    }

    @Test
    public void timeOutScoresBonusPlusTenAHealthPoint() {
        assertEquals(WIN, result(61, 8, 100, 4, true));
        assertEquals(LOST, result(59, 8, 100, 4, true));
        // at time-out the scores count even where a health point total is 0
        assertEquals(DRAW, result(40, 10, 140, 0, true));
        assertEquals(1, game.winCount);
    }

    @Test
    public void healthRunningOutEndsTheRound() {
        assertEquals(LOST, result(500, 0, 0, 6, false));
        assertEquals(DRAW, result(0, 0, 0, 0, false));
    }
}
