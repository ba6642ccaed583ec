/**
 * Sprite.draw treats width as the part count, height and frameCount as the box size for mirroring,
 * and each frameData row as one part; column 0 is never read.
 */
public final class SpriteInfo {
	private int width, height, frameCount, frameData[][];
	
	public SpriteInfo(int width, int height, int frameCount, int frameData[][]) {
		this.width = width;
		this.height = height;
		this.frameCount = frameCount;
		this.frameData = frameData;
	}

	public final int getWidth () {
		return width;
	}
	
	public final int getHeight () {
		return height;
	}
	
	public final int getFrameCount() {
		return frameCount;
	}
	
	public final int getFrameSourceX(int frame) {
		return frameData[frame][1];
	}

	public final int getFrameSourceY(int frame) {
		return frameData[frame][2];
	}
	
	public final int getFrameOffsetX(int frame) {
		return frameData[frame][3];
	}
	
	public final int getFrameOffsetY(int frame) {
		return frameData[frame][4];
	}

	public final int getFrameTicks(int frame) {
		return frameData[frame][5];
	}
}
