import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the loading screen read from the shipped .sid tables, sprite sheets and .sfb sprites.
 */
public class LoadingTest {

    @BeforeClass
    public static void startEmulator() {
        Emulator.launch();
    }

    @Test
    public void sidTablesAndSheetsReadLittleEndian() {
        assertEquals(16, GameCanvas.tiles[0].length);
        assertEquals(31, GameCanvas.tiles[3].length);
        // the HUD panel: each entry skips a byte, then srcX, srcY, width, height
        assertArrayEquals(new short[] {160, 0, 44, 24}, GameCanvas.tiles[1][8]);
        // the item sheet is 200 x 48
        assertArrayEquals(new short[] {200, 48}, GameCanvas.sprites[3][0]);
        assertEquals(200 * 48, GameCanvas.sprites[3][1].length);
    }

    @Test
    public void sfbSpritesKeepTheirPartsKeysAndSequences() {
        for (Sprite player : new Sprite[] {Emulator.game.player1, Emulator.game.player2}) {
            assertEquals(24, player.animations.length);
            assertEquals(5, player.animations[22].frameCount);
            assertEquals(3, player.sourceTable.length);
            assertEquals(4, player.spriteInfos.length);
            assertEquals(3, player.spriteInfos[2].getPartCount());
            // the key table turns the part's key byte into the id registered for "renwu"
            assertEquals(138948465, player.spriteInfos[0].getPartSheetId(0));
            // sequence offsets are relative to the origin, which renwu.sfb has corrected by hand
            assertArrayEquals(new int[] {0, -1, 0, 0, 0}, player.animations[0].frames[1]);
        }
        assertEquals(2, Emulator.game.bat.animations.length);
        assertEquals(8, Emulator.game.bat.getDepth());
    }
}
