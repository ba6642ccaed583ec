/*
 * Exercises Board without the emulator. Equal seeds must give equal tiles. Each bonus group must
 * keep its three-tile shape and sit above a row with no traps in those columns. Slope and
 * passability answers must depend on the x offset within a 24 px column. Scrolling must fill the
 * empty slots on a fixed frame schedule.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {

    /**
     * Traps are the two top-corner tile types, and every other type counts as safe in these
     * checks.
     */
    private static boolean isTrap(int type) {
        return type == Board.TILE_TOPLEFT || type == Board.TILE_TOPRIGHT;
    }

    @Test
    public void sameSeedBuildsSameRows() {
        Board a = new Board(42), b = new Board(42);
        // Both boards advance in lockstep, so any difference in their tiles could only come from
        // something other than the seed.
        for (int frame = 0; frame < 300; frame++) {
            a.advance();
            b.advance();
        }
        assertArrayEquals(a.tileTypes, b.tileTypes);
        assertArrayEquals(a.tileData, b.tileData);
    }

    @Test
    public void bonusTilesKeepClearOfTrapsInTheirRowAndTheNext() {
        int groups = 0;
        for (long seed = 0; seed < 200; seed++) {
            Board board = new Board(seed);
            // slots 2 to 7 have had the row after them generated
            for (int row = 2; row <= 7; row++) {
                for (int col = 0; col < 8; col++) {
                    if (board.tileTypes[row][col] == Board.TILE_THREEQUARTEROPEN) {
                        groups++;
                        // The group's three columns wrap, so an opening at column 7 continues at
                        // columns 0 and 1.
                        int[] cols = {col, (col + 1) % 8, (col + 2) % 8};
                        assertEquals(Board.TILE_HALFSLOPE, board.tileTypes[row][cols[1]]);
                        assertEquals(Board.TILE_THREEQUARTERCLOSED, board.tileTypes[row][cols[2]]);
                        for (int c : cols) {
                            assertFalse(isTrap(board.tileTypes[row + 1][c]));
                        }
                    }
                }
            }
        }
        // Without this floor, seeds that produced no groups would let the assertions above pass
        // without checking anything.
        assertTrue(groups > 50);
    }

    @Test
    public void passableAndSlopeTests() {
        Board board = new Board(7);
        // open tiles count the left 16 px of a 24 px column, closed ones the right 16 px
        assertTrue(board.hasSlopeAt(5, Board.TILE_THREEQUARTEROPEN));
        assertFalse(board.hasSlopeAt(20, Board.TILE_THREEQUARTEROPEN));
        assertFalse(board.hasSlopeAt(5, Board.TILE_THREEQUARTERCLOSED));
        assertTrue(board.hasSlopeAt(20, Board.TILE_THREEQUARTERCLOSED));
        assertFalse(board.hasSlopeAt(5, Board.TILE_EMPTY));

        int[] types = {Board.TILE_EMPTY, Board.TILE_HALFSLOPE, Board.TILE_THREEQUARTEROPEN,
                Board.TILE_THREEQUARTERCLOSED};
        boolean[] leftPart = {true, false, true, false};
        boolean[] rightPart = {true, false, false, true};
        for (int t = 0; t < types.length; t++) {
            for (int row = 0; row < board.tileTypes.length; row++) {
                // Column 1 gets the type in every row, so the answer cannot depend on which row
                // isPassable reads; x values 24 + 5 and 24 + 20 fall in the left and right parts
                // of column 1.
                board.tileTypes[row][1] = (byte) types[t];
            }
            assertEquals(leftPart[t], board.isPassable(24 + 5, 40, 30, 5));
            assertEquals(rightPart[t], board.isPassable(24 + 20, 40, 30, 5));
            // not yet past threshold - tolerance
            assertFalse(board.isPassable(24 + 5, 25, 30, 5));
        }
    }

    private static int traps(Board board, int row) {
        int count = 0;
        for (int col = 0; col < 8; col++) {
            count += isTrap(board.tileTypes[row][col]) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void scrollingAddsRows() {
        Board board = new Board(3);
        // every generated row holds one to three traps; slots 9 and 0 are not generated yet
        assertEquals(0, traps(board, 9) + traps(board, 0));
        board.advance();
        assertTrue(traps(board, 9) > 0);
        assertEquals(0, traps(board, 0));
        // the second new row comes 49 frames after the first
        for (int frame = 1; frame < 49; frame++) {
            board.advance();
        }
        assertEquals(0, traps(board, 0));
        board.advance();
        assertTrue(traps(board, 0) > 0);
        // The expected 70 is written as 120 less the 50 advances this test has made.
        assertEquals(120 - 50, board.framesLeft);
    }
}
