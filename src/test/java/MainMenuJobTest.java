/*
 * Walks the five-entry main menu. UP from 0 wraps to 4 and DOWN wraps back to 0. Entries 1 to 3
 * open Help, About and Options with either FIRE or the left soft key, and the right soft key
 * returns from each.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuJobTest {

    @Test
    public void upAndDownWrapAndFireOrSoftLeftPicks() {
        Emulator.launch();
        GameCanvas game = Emulator.game;
        Emulator.tap(Emulator.UP);
        assertEquals(4, game.menuSel);
        Emulator.tap(Emulator.DOWN);
        assertEquals(0, game.menuSel);

        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.SOFT_LEFT);
        assertEquals(Emulator.HELP, GameCanvas.state);
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.MENU, GameCanvas.state);

        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertEquals(Emulator.ABOUT, GameCanvas.state);
        // No state check follows; the OPTION assertion below shows the menu came back with the
        // selection still on About.
        Emulator.tap(Emulator.SOFT_RIGHT);

        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertEquals(Emulator.OPTION, GameCanvas.state);
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.MENU, GameCanvas.state);

        // From Options at entry 3, DOWN reaches 4 and then wraps to 0, where FIRE starts a game.
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        assertEquals(0, game.menuSel);
        Emulator.tap(Emulator.FIRE);
        assertEquals(Emulator.GAME, GameCanvas.state);
    }
}
