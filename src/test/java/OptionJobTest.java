/*
 * Reaches Options by going UP twice from entry 0, wrapping through 4 to 3. It checks that FIRE
 * turns music off and the left soft key turns it back on, that the sound state follows each
 * change, and that the right soft key returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionJobTest {

    @Test
    public void musicTogglesOffAndOn() {
        Emulator.launch();
        GameCanvas game = Emulator.game;
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.FIRE);
        assertEquals(Emulator.OPTION, GameCanvas.state);
        Emulator.tap(Emulator.FIRE);
        assertFalse(game.musicOn);
        assertEquals(1, game.sound.getState());
        Emulator.tap(Emulator.SOFT_LEFT);
        assertTrue(game.musicOn);
        assertEquals(0, game.sound.getState());
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.MENU, GameCanvas.state);
    }
}
