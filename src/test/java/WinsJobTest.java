/*
 * Checks that a won round is stored as a win count in record store "CK", and that with six stored
 * wins, DOWN then FIRE in the menu opened by Start sets difficulty 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WinsJobTest {

    private static int storedWins() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CK", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Record 1 holds the count in four bytes, low byte first: {6, 0, 0, 0} reads as 6 and {1,
        // 1, 0, 0} as 257.
        return record[0] & 0xff | (record[1] & 0xff) << 8 | (record[2] & 0xff) << 16 | (record[3] & 0xff) << 24;
    }

    @Test
    public void wonRoundIsSavedAndSixWinsOfferDifficulty() throws Exception {
        Emulator.launch();
        GameCanvas game = Emulator.game;
        Emulator.startRound();
        Emulator.afterPaint();
        game.player2.health = 0;
        Emulator.waitFor(() -> game.roundOver);
        assertTrue(game.playerWon);
        Emulator.waitFor(() -> GameCanvas.state == Emulator.MENU);
        assertEquals(1, storedWins());

        // six wins, as earlier rounds would have left them; Start reads them back from the store
        RecordStore store = RecordStore.openRecordStore("CK", false);
        store.setRecord(1, new byte[] {6, 0, 0, 0}, 0, 4);
        store.closeRecordStore();
        // Zeroing the field leaves the store as the only source of the six wins.
        game.winCount = 0;

        Emulator.tap(Emulator.FIRE);
        assertTrue(game.menuOpen);
        assertTrue(game.vsMode);
        assertTrue(GameCanvas.gamePaused);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertEquals(1, game.difficulty);
        assertFalse(game.menuOpen);
        Emulator.waitFor(() -> !GameCanvas.gamePaused);
    }
}
