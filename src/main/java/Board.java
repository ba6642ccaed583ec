/*
 * Generates and scrolls a board of 8-column tile rows held in a ten-row ring. tileTypes holds each
 * cell's kind and tileData holds the symbol drawn for it. A seeded Random builds each new row with
 * one to three marked cells, and may give the row before it a three-cell slope run that avoids
 * both rows' marked columns. Each advance call moves the scroll counters by one, adding a row at
 * the tail or dropping one at the head whenever a counter reaches 48. rowOrder lists the ring rows
 * from tail to head for lookups and render.
 */
import java.util.Random;

public final class Board {

    /**
     * VIRTUAL_TILE_SIZE is both the row height and the width of a background tile; eight columns
     * of TILE_WIDTH 24 fill the 192-pixel view.
     */
    public final static int
		VIRTUAL_TILE_SIZE = 48,
		VIRTUAL_BOARD_VIEW_SIZE = VIRTUAL_TILE_SIZE * 4,
		TILE_WIDTH = VIRTUAL_TILE_SIZE >> 1;

    /**
     * Kinds stored in tileTypes. isPassable always blocks TILE_HALFSLOPE, lets the two
     * three-quarter kinds through only on part of their width, and passes every other kind.
     */
    public final static int
		TILE_EMPTY = 0,
		TILE_HALFSLOPE = 1,
		TILE_THREEQUARTEROPEN = 2,
		TILE_THREEQUARTERCLOSED = 3,
		TILE_TOPLEFT = 4,
		TILE_TOPRIGHT = 5;

    /**
     * These are static, so every Board instance reads and writes the same camera, colours and
     * scroll limit; selectPatterns sets the three colours.
     */
    public static int tileColorA, tileColorB, tileColorC, cameraX, cameraY, scrollLimit;

    /**
     * ringSize must be set before the tile arrays are allocated, which the textual order of these
     * initializers ensures.
     */
    int ringSize = 10, paletteIndex;
    byte tileTypes[][] = new byte[ringSize][8], tileData[][] = new byte[ringSize][8];

    /**
     * rowOrder lists the rows from ringTail down to ringHead. currentRow is the newest generated
     * row, and previousRow is the one before it, which receives any slope run.
     */
    private int ringHead, ringTail, currentRow, previousRow;
    private Random random;
    private int rowCounter, pixelOffset, rowPhase;
    private byte emptyRow[], fillRow[];
    private int patternCounter;
    private static int patternLimit = 5;
    private long randomBits;
    /**
     * pendingPath holds the columns marked in the newest row and currentPath those of the row
     * before it, so placeBonusTiles can keep clear of both.
     */
    private int pendingPath[] = null, currentPath[] = null;
    private int scrollY, rowOrder[] = null, visibleRows, patternA, patternB, patternC, patternD, activePatternA, activePatternB;
    private boolean phase;
    private int rowThreshold;

    /**
     * framesLeft drops by one on every advance call, starting from 120. pixelBias is added to the
     * vertical start in render.
     */
    int framesLeft, pixelBias, subRowOffset;

    /**
     * selectPatterns must run while patternB is still 0 so the first pattern set loads. rowOrder
     * is built only after initialize sets ringHead 0 and ringTail 4, which gives rowOrder
     * [4,3,2,1,0] and five visible rows.
     */
    public Board(long seed) {
		emptyRow = new byte[8];
		for (int col = 0; col < 8; col++) {
            emptyRow[col] = TILE_EMPTY;
		}
		fillRow = new byte[8];
		for (int col = 0; col < 8; col++) {
            fillRow[col] = 13;
		}
		selectPatterns();
		initialize(seed);
		rowOrder = new int[ringSize];
		rebuildRowOrder();
		framesLeft = 120;
		pixelBias = 0;
    }

    /**
     * Worked start values: scrollLimit = 5 * 48 = 240, pixelOffset = 48 - 112 - 1 = -65, and
     * camera y = -113. Ring rows 0 and 1 come from fillRows(0), and rows 2 to 8 come from seven
     * advanceRow calls, which leaves currentRow at 8.
     */
    private void initialize(long seed) {
		random = new Random(seed);
		currentRow = 0;
		previousRow = 0;
		fillRows(0);
		fillRows(7);
		ringHead = 0;
		ringTail = 4;
		rowCounter = ringTail;
		scrollLimit = ((ringTail + 1) * VIRTUAL_TILE_SIZE);
		pixelOffset = (VIRTUAL_TILE_SIZE - (scrollLimit - 128)) - 1;
		subRowOffset = -2;
		rowPhase = -1;
		setCamera(0, -(scrollLimit - 128) - 1);
    }

    public final void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
    }

    public static int getCameraX() {
		return cameraX;
    }

    public static int getCameraY() {
		return cameraY;
    }

    public static int getViewSize() {
		return VIRTUAL_BOARD_VIEW_SIZE;
    }

    public final int getScrollY() {
		return scrollY;
    }

    /**
     * Only the symbol is cleared; tileTypes keeps the cell's kind, so getTileType and isPassable
     * still see it.
     */
    public final void clearTile(int x, int y) {
		int scrolledY = y + scrollY;
        int tileX = x / TILE_WIDTH;
		int row = pixelToRow(scrolledY);
		row = rowOrder[row];
		tileData[row][tileX] = TILE_EMPTY;
    }

    /**
     * Example at x = 30 (column offset 6): a TILE_THREEQUARTEROPEN cell passes when y > threshold
     * - tolerance, a TILE_THREEQUARTERCLOSED cell does not, and TILE_HALFSLOPE never passes.
     */
    public final boolean isPassable(int x, int y, int threshold, int tolerance) {
		int tileType = getTileType(x, y);
        return isPastLimit(y, threshold, tolerance) && (hasSlopeAt(x, tileType) || (tileType != TILE_THREEQUARTEROPEN && tileType != TILE_THREEQUARTERCLOSED)) && tileType != TILE_HALFSLOPE;
    }

    private static int getColumnOffset(int x) {
		return x % TILE_WIDTH;
    }

    /**
     * For TILE_THREEQUARTEROPEN the slope covers column offsets 0 to 15. For
     * TILE_THREEQUARTERCLOSED the inverted test of offset < 8 covers offsets 8 to 23. Any other
     * kind returns false.
     */
    public final boolean hasSlopeAt(int x, int type) {
        if (type != TILE_THREEQUARTERCLOSED && type != TILE_THREEQUARTEROPEN) return false;
		boolean result = false;
        int threshold = 16;
        if (type == TILE_THREEQUARTERCLOSED) threshold = 8;
        if (getColumnOffset(x) < threshold) result = true;
        if (type == TILE_THREEQUARTERCLOSED) result = !result;
		return result;
    }

    private static boolean isPastLimit(int value, int threshold, int tolerance) {
        return value > threshold - tolerance;
    }

    public final int getRowPixelY(int y) {
		int scrolledY = y + scrollY;
		return (pixelToRow(scrolledY) * VIRTUAL_TILE_SIZE) + pixelOffset;
    }

    /**
     * At the start pixelOffset is -65, so y = 0 gives (0 + 113) / 48 = 2. Integer division
     * truncates toward zero, so sums from -47 to 47 all map to index 0.
     */
    private int pixelToRow(int y) {
        return (y + (VIRTUAL_TILE_SIZE - pixelOffset)) / VIRTUAL_TILE_SIZE;
    }

    /**
     * x / 24 picks the column, so x must stay below 192. The row index from pixelToRow is turned
     * into a ring row through rowOrder.
     */
    public final int getTileType(int x, int y) {
		y += scrollY;
		int tileX = x / TILE_WIDTH;
		int row = pixelToRow(y);
		row = rowOrder[row];
		return tileTypes[row][tileX];
    }

    public final int getTileData(int x, int y) {
		y += scrollY;
		int tileX = x / TILE_WIDTH;
		int row = pixelToRow(y);
		row = rowOrder[row];
		return tileData[row][tileX];
    }

    /**
     * currentPath must take the old pendingPath before buildPath replaces it. On the first call
     * after the fillRows(0) seed, pendingPath is null, so no slope run is placed.
     */
    private void advanceRow() {
		randomBits = random.nextLong();
		previousRow = currentRow;
        currentRow = nextIndex(currentRow);
		clearRow(currentRow);
		currentPath = pendingPath;
		buildPath();
        if (currentPath != null) placeBonusTiles();
    }

    /**
     * A count of 0 is the seed case: it clears rows 0 and 1 and marks columns 2 and 4 of row 1 as
     * TILE_TOPLEFT with symbol 1, leaving pendingPath null. Any other count generates that many
     * rows.
     */
    private void fillRows(int count) {
        if (count == 0) {
            currentRow = nextIndex(currentRow);
			clearRow(0);
			clearRow(currentRow);
            tileTypes[currentRow][2] = TILE_TOPLEFT;
            tileTypes[currentRow][4] = TILE_TOPLEFT;
            tileData[currentRow][2] = 1;
            tileData[currentRow][4] = 1;
			return;
		}
        while (count-- > 0) advanceRow();
    }

    /**
     * Every cell of a fresh row is TILE_EMPTY with symbol 13.
     */
    private void clearRow(int row) {
		System.arraycopy(emptyRow, 0, tileTypes[row], 0, 8);
		System.arraycopy(fillRow, 0, tileData[row], 0, 8);
    }

    /**
     * bonusCount is the nibble at bit 32 mod 2, so a row gets at most one run. The run takes three
     * consecutive columns wrapping at 8; for example, active 7 gives columns 7, 0 and 1.
     */
    private void placeBonusTiles() {
		int combinedPath[] = concatArrays(currentPath, pendingPath), bonusCount, active, column, bonusPositions[], bonusLimit, gap;
        long seedBits = randomBits;
		bonusCount = extractNibble(seedBits, 32) % 2;
		bonusLimit = combinedPath.length;
		bonusPositions = new int[3];
        for (int b = 0; b < bonusCount; b++) {
			// (36 + 0) << 2 is 144, and a long shift uses only the low six bits of its distance,
			// so this reads bits 16 to 19.
			gap = extractNibble(seedBits, (36 + b) << 2);
			active = gap % 8;
            for (int i = 0; i < 3; i++) {
				bonusPositions[i] = active + i < 8 ? (active + i) : (active + i - 8);
			}
			// stop at the first of the three columns that a path already uses
			column = bonusLimit;
            for (int i = 0; i < 3 && column == bonusLimit; i++) {
                for (column = 0; column < bonusLimit && combinedPath[column] != bonusPositions[i]; column++);
			}
            // The run is written only when none of its three columns appears in either row's
            // marked columns. It goes into previousRow, not the newest row.
            if (column == bonusLimit) {
                tileTypes[previousRow][bonusPositions[0]] = TILE_THREEQUARTEROPEN;
                tileTypes[previousRow][bonusPositions[1]] = TILE_HALFSLOPE;
                tileTypes[previousRow][bonusPositions[2]] = TILE_THREEQUARTERCLOSED;
				tileData[previousRow][bonusPositions[0]] = (byte)tileColorB;
				tileData[previousRow][bonusPositions[1]] = (byte)tileColorA;
				tileData[previousRow][bonusPositions[2]] = (byte)tileColorC;
                if (b < bonusCount-1) {
					int grown[] = new int[bonusLimit + 3];
					System.arraycopy(combinedPath, 0, grown, 0, bonusLimit);
                    for (gap = 0; gap < 3; gap++) grown[gap + bonusLimit] = bonusPositions[gap];
					bonusLimit += 3;
					combinedPath = grown;
				}
			}
		}
    }

    /**
     * The count is nibble 0 mod 3 plus 1. A roll of 3 is kept only when patternCounter is above
     * patternLimit (5) before its increment; otherwise it drops to 1. From 0, the seventh roll of
     * 3 is kept and patternCounter resets to 0.
     */
    private void buildPath() {
        long seedBits = randomBits;
        byte trapCount = (byte)(extractNibble(seedBits, 0) % 3);
        if (++trapCount == 3) {
            if (patternCounter++ > patternLimit) patternCounter = 0;
            else trapCount = 1;
        }
		byte type = 0, trapColumn = 0;
        byte anchor = -1, trapTotal = trapCount;
		pendingPath = new int[trapCount];
        while (trapCount-- > 0) {
            // With three cells, the nibbles at bits 8, 4 and 0 are read in that order and stored
            // at pendingPath 0, 1 and 2.
            trapColumn = (byte)(extractNibble(seedBits, trapCount << 2) % 8);
            pendingPath[trapTotal - trapCount - 1] = trapColumn;
            // The first cell is always TILE_TOPLEFT and becomes the anchor. A later cell that
            // lands on the anchor moves 2 columns right, or 2 left from column 6 or 7 (for example
            // 6 becomes 4).
            if (trapCount == trapTotal - 1) {
                type = TILE_TOPLEFT;
                anchor = trapColumn;
			} else {
                if (trapColumn == anchor) {
                    trapColumn = (byte)(trapColumn + 2 < 8 ? trapColumn + 2 : trapColumn - 2);
				}
				pendingPath[trapTotal - trapCount - 1] = trapColumn;
                // The nibble at bit 20 is the same on every pass, so all later cells in one row
                // share one kind.
                if (extractNibble(seedBits, 20) % 2 == 0) {
                    type = TILE_TOPLEFT;
                } else {
                    type = TILE_TOPRIGHT;
				}
			}
			tileTypes[currentRow][trapColumn] = type;
            tileData[currentRow][trapColumn] = 1;
		}
	}

    /**
     * Adding a row puts it at rowOrder[0] and shifts every other entry down one index. pixelOffset
     * and cameraY therefore drop by 48 so lookups and render still reach the same ring rows.
     * Example: after the first call, y = 0 maps to index (1 + 48 + 112) / 48 = 3, and rowOrder[3]
     * is still ring row 2.
     */
    public final void advance() {
        ++pixelOffset;
        ++rowPhase;
        ++cameraY;
        ++scrollY;
        --framesLeft;
        // Dropping the head removes only the last rowOrder entry, so the other indices are
        // unchanged and no offset needs adjusting.
        if (rowPhase >= VIRTUAL_TILE_SIZE) {
            ringHead = nextIndex(ringHead);
            rowPhase -= VIRTUAL_TILE_SIZE;
			rebuildRowOrder();
		}
        // subRowOffset starts at -2, so the first call makes it -1 and adds a row at once. From
        // then on, the branch below adds a row each time it reaches 48.
        if (++subRowOffset < 0) {
            ringTail = nextIndex(ringTail);
            ++rowCounter;
            // rowThreshold starts at -5 and is compared before the increment, so it first exceeds
            // 10 on the 17th added row.
            if (rowThreshold++ > 10) selectPatterns();
			pixelOffset -= VIRTUAL_TILE_SIZE;
			fillRows(1);
			cameraY -= VIRTUAL_TILE_SIZE;
			rebuildRowOrder();
		}
        if (subRowOffset >= VIRTUAL_TILE_SIZE) {
            ringTail = nextIndex(ringTail);
            ++rowCounter;
            if (rowThreshold++ > 10) selectPatterns();
			pixelOffset -= VIRTUAL_TILE_SIZE;
			subRowOffset -= VIRTUAL_TILE_SIZE;
			fillRows(1);
			cameraY -= VIRTUAL_TILE_SIZE;
			rebuildRowOrder();
		}
    }

    /**
     * Entries run from tail down to head, wrapping past index 0. Example: head 8 and tail 2 give
     * [2,1,0,9,8] and five visible rows.
     */
    private void rebuildRowOrder() {
		int row, index;
		int tail = ringTail, head = ringHead;
        if (tail > head) {
            visibleRows = tail - head + 1;
			row = tail;
			index = 0;
            while (row >= head) {
				rowOrder[index] = row;
				--row;
				++index;
			}
        } else {
            visibleRows = (tail + 1) + (ringSize - head);
			row = tail;
			index = 0;
            while (row >= 0) {
				rowOrder[index] = row;
				--row;
				++index;
			}
			row = ringSize - 1;
            while (row >= head) {
				rowOrder[index] = row;
				--row;
				++index;
			}
		}
		flipPhase();
    }

    /**
     * An odd row count flips phase. Together with the per-row toggles in render, this sets which
     * background tile the first row starts on.
     */
    private void flipPhase() {
        if (visibleRows % 2 != 0) phase = !phase;
    }

    /**
     * The set loaded depends on patternB: 0 loads the first set, 1 the second, and any other value
     * the third. The third branch does not reset rowThreshold, so once it passes 10, every added
     * row calls this again and reloads the same values.
     */
    private void selectPatterns() {
        if (patternB == 0) {
			patternA = 0;
			patternB = 1;
			patternC = 2;
			patternD = 3;
			rowThreshold = -5;
			tileColorA = 11;
			tileColorB = 5;
            tileColorC = 6;
        } else if (patternB == 1) {
			patternA = 2;
			patternB = 3;
			patternC = 4;
			patternD = 15;
			rowThreshold = -5;
			tileColorA = 12;
			tileColorB = 7;
            tileColorC = 8;
		} else {
			patternA = 4;
            patternB = 15;
			tileColorA = 14;
			tileColorB = 9;
            tileColorC = 10;
		}
    }

    /**
     * Each visible row is drawn as four background tiles followed by eight cells. phase toggles
     * once per row, and with the flipPhase call at the start, render leaves phase as it found it
     * for both odd and even row counts.
     */
    public final void render() {

		int 
			tileX,
			x = cameraX,
			y = cameraY,
			tileY,
			row, 
			rowIndex,
			tileType, 
			symbol;
		byte tileTypeRow[];
		
        y += pixelBias;
        flipPhase();
		
        for (rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
			row = rowOrder[rowIndex];
			tileX = x;
			tileY = y+8;
            // row here is a ring index, compared directly with rowThreshold to choose between the
            // two pattern pairs.
            if (row > rowThreshold) {
                activePatternA = patternA;
                activePatternB = patternB;
			} else {
                activePatternA = patternC;
                activePatternB = patternD;
			}
			paletteIndex = 0;
            for (int tileIndex = 0; tileIndex < 4; tileIndex++) {
                // tileY is the same for all four tiles, so either all of them draw and tileX
                // advances, or none do.
                if (tileY > -(VIRTUAL_TILE_SIZE)) {
                    tileType = phase ? activePatternA : activePatternB;
					GameCanvas.drawPixelBlock(GameCanvas.sprites[paletteIndex][1],
						GameCanvas.tiles[0][tileType][0],
						GameCanvas.tiles[0][tileType][1],
						GameCanvas.tiles[0][tileType][2],
						GameCanvas.tiles[0][tileType][3],
						tileX,
						tileY,
						0,
						GameCanvas.sprites[paletteIndex][0][0]);
                    tileX += VIRTUAL_TILE_SIZE;
				}
				phase = !phase;
			}
			// The four toggles in the inner loop cancel out; this extra toggle makes successive
			// rows alternate.
			phase = !phase;
			tileX = x;
            for (int tileIndex = 0; tileIndex < 8; tileIndex++) {
                // A cell is drawn only while its horizontal span touches 0 to 128 and the row's y
                // lies below 128 with at least 24 pixels of the row at or below 0.
                if (tileX+TILE_WIDTH >= 0 && y+VIRTUAL_TILE_SIZE >= TILE_WIDTH && tileX < 128 && y < 128) {
					tileTypeRow = tileTypes[row];
					tileY = 0;
					paletteIndex = 0;
                    // Marked cells first draw tile tileColorA from tile set 0, then draw their own
                    // symbol from tile set 2 using sprite entry 2.
                    if (tileTypeRow[tileIndex] == TILE_TOPLEFT || tileTypeRow[tileIndex] == TILE_TOPRIGHT) {
						symbol = tileColorA;
						GameCanvas.drawPixelBlock(GameCanvas.sprites[paletteIndex][1],
							GameCanvas.tiles[0][symbol][0],
							GameCanvas.tiles[0][symbol][1],
							GameCanvas.tiles[0][symbol][2],
							GameCanvas.tiles[0][symbol][3],
							tileX,
							y,
							0,
							GameCanvas.sprites[paletteIndex][0][0]);
						tileY = 2;
						paletteIndex = 2;
					}
					symbol = tileData[row][tileIndex];
					GameCanvas.drawPixelBlock(GameCanvas.sprites[paletteIndex][1],
						GameCanvas.tiles[tileY][symbol][0],
						GameCanvas.tiles[tileY][symbol][1],
						GameCanvas.tiles[tileY][symbol][2],
						GameCanvas.tiles[tileY][symbol][3],
						tileX,
						y,
						0,
						GameCanvas.sprites[paletteIndex][0][0]);
				}
                tileX += TILE_WIDTH;
			}
			y += VIRTUAL_TILE_SIZE;
		}
    }

    private static int[] concatArrays(int[] first, int[] second) {
		int result[], f, s, sum;
        f = first.length;
        s = second.length;
        sum = f + s;
        result = new int[sum];
        System.arraycopy(first, 0, result, 0, f);
        System.arraycopy(second, 0, result, f, s);
        return result;
    }

    /**
     * Masking after the shift removes any sign-extended bits, so the result is always 0 to 15.
     */
    private static int extractNibble(long value, int bit) {
        long mask = 0xFL;
        return (int)((value >> bit) & mask);
    }

    /**
     * Wraps 9 to 0 for the ten-row ring.
     */
    private int nextIndex(int index) {
        return index + 1 < ringSize ? index + 1 : 0;
    }
}
