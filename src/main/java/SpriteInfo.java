/**
 * One frame layout for Sprite.draw: each parts row is one part, and boxWidth and boxHeight give the
 * box that mirroring flips within; column 0 of a part is never read.
 */
public final class SpriteInfo {
	private int partCount, boxWidth, boxHeight, parts[][];
	
	public SpriteInfo(int partCount, int boxWidth, int boxHeight, int parts[][]) {
		this.partCount = partCount;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		this.parts = parts;
	}

	public final int getPartCount () {
		return partCount;
	}
	
	public final int getBoxWidth () {
		return boxWidth;
	}
	
	public final int getBoxHeight() {
		return boxHeight;
	}
	
	public final int getPartSheetId(int part) {
		return parts[part][1];
	}

	public final int getPartSource(int part) {
		return parts[part][2];
	}
	
	public final int getPartTransform(int part) {
		return parts[part][3];
	}
	
	public final int getPartX(int part) {
		return parts[part][4];
	}

	public final int getPartY(int part) {
		return parts[part][5];
	}
}
