/*
 * Opens Help from main-menu entry 1 and visits its three text screens in turn. Each must open on
 * page 1, share its page count with the panel, stop at the first and last pages, and return to
 * Help on the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpJobTest {

    @Test
    public void introductionGuidanceAndOperationPages() {
        Emulator.launch();
        GameCanvas game = Emulator.game;
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        int[] screens = {Emulator.INTRODUCTION, Emulator.GUIDANCE, Emulator.OPERATION};
        for (int i = 0; i < screens.length; i++) {
            Emulator.tap(Emulator.FIRE);
            assertEquals(screens[i], GameCanvas.state);
            assertEquals(1, GameCanvas.pageIndex);
            int pages = game.textPanel.getPageCount();
            assertTrue(pages > 1);
            assertEquals(pages, GameCanvas.pageCount);
            Emulator.tap(Emulator.UP);
            assertEquals(1, GameCanvas.pageIndex);
            // DOWN is tapped once more than needed to reach the last page, so the index must stop
            // there and not wrap.
            for (int page = 2; page <= pages + 1; page++) {
                Emulator.tap(Emulator.DOWN);
            }
            assertEquals(pages, GameCanvas.pageIndex);
            Emulator.tap(Emulator.UP);
            assertEquals(pages - 1, GameCanvas.pageIndex);
            Emulator.tap(Emulator.SOFT_RIGHT);
            assertEquals(Emulator.HELP, GameCanvas.state);
            // Moves the Help selection to the next screen; after the third, FIRE on the entry that
            // follows returns to the main menu.
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.tap(Emulator.FIRE);
        assertEquals(Emulator.MENU, GameCanvas.state);
    }
}
