/*
 * Opens the About screen with two DOWN taps and FIRE from the main menu, then checks that its text
 * lays out as two pages, that DOWN turns to page 2 and that the right soft key returns to the
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutJobTest {

    @Test
    public void pagesThenBack() {
        Emulator.launch();
        GameCanvas game = Emulator.game;
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertEquals(Emulator.ABOUT, GameCanvas.state);
        assertEquals(2, game.textPanel.getPageCount());
        Emulator.tap(Emulator.DOWN);
        assertEquals(2, GameCanvas.pageIndex);
        Emulator.tap(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.MENU, GameCanvas.state);
    }
}
