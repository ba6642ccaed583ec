/**
 * Steps through a table of frames whose rows supply, at columns 0, 1 and 4, the x and y offsets
 * and the layout index read for the current frame. advance copies nextFrame into currentFrame and,
 * when forward, moves nextFrame on, wrapping to 0 after frameCount - 1 (three frames cycle 0, 1,
 * 2, 0). currentFrame therefore trails nextFrame by one call, and the end checks test nextFrame.
 */
public final class FrameSequence {
	
	int frameCount, flipMode, frames[][], currentFrame, nextFrame;
	
	public FrameSequence (int frameCount, int flipMode, int frames[][]) {
		this.frameCount = frameCount;
		this.flipMode = flipMode;
		this.frames = frames;
		currentFrame = 0;
		nextFrame = 0;
	}
	
	public final int getFlipMode() {
		return flipMode;
	}
	
	public final int getSourceX() {
		return frames[currentFrame][0];
	}

	public final int getSourceY() {
		return frames[currentFrame][1];
	}
	
	public final int getInfoIndex() {
		return frames[currentFrame][4];
	}
	
	public final void advance(boolean forward) {
		currentFrame = nextFrame;
		if (forward == true) {
			nextFrame = (nextFrame++ < frameCount-1) ? nextFrame : 0;
		}
	}
	
	public final int getNextFrame() {
		return nextFrame;
	}
	
	public final boolean isLastFrame() {
		return (nextFrame == frameCount-1) ? true : false;
	}
	
	public final boolean isSecondToLastFrame() {
		return (nextFrame == frameCount-2) ? true : false;
	}
	
	public final void reset() {
		nextFrame = 0;
		currentFrame = 0;
	}
}
