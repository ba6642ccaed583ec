/*
 * Checks that launch passes through the logo, loading and main-menu states in that order. Loading
 * must have built both player sprites and left the menu on entry 0, with music on and sound state
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchJobTest {

    @Test
    public void logoThenLoadingThenMainMenuWithMusic() {
        assertEquals(Emulator.LOGO + " " + Emulator.LOAD + " " + Emulator.MENU, Emulator.launch());
        GameCanvas game = Emulator.game;
        assertNotNull(game.player1);
        assertNotNull(game.player2);
        assertEquals(0, game.menuSel);
        assertTrue(game.musicOn);
        assertEquals(0, game.sound.getState());
    }
}
