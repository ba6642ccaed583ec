/*
 * Picks the last main-menu entry, reached by UP wrapping from 0, and presses FIRE. It then checks
 * that the emulator replaces the MIDlet, that the game loop has stopped and that sound is null.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitJobTest {

    @Test
    public void exitDestroysTheMidlet() {
        Emulator.launch();
        CimeliaMIDlet midlet = CimeliaMIDlet.instance;
        Emulator.tap(Emulator.UP);
        Emulator.game.keyPressed(Emulator.FIRE);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(Emulator.game.running);
        assertNull(Emulator.game.sound);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
