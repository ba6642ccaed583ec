/*
 * Steps a three-frame FrameSequence directly. It checks that each advance shows the frame the
 * previous call pointed to, that the sequence wraps, that holding stops on the next frame and that
 * reset returns to frame 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameSequenceTest {

    @Test
    public void shownFrameLagsOneStepAndLastFrameTestsTheNext() {
        int[][] frames = {{10, 0, 0, 0, 0}, {20, 0, 0, 0, 1}, {30, 0, 0, 0, 2}};
        FrameSequence fs = new FrameSequence(3, 0, frames);
        int[] shown = new int[5];
        int[] next = new int[5];
        for (int i = 0; i < 5; i++) {
            fs.advance(true);
            shown[i] = fs.getSourceX();
            next[i] = fs.getNextFrame();
        }
        assertEquals("[10, 20, 30, 10, 20]", java.util.Arrays.toString(shown));
        assertEquals("[1, 2, 0, 1, 2]", java.util.Arrays.toString(next));
        // After five advances the next frame is index 2, the last of three, so isLastFrame answers
        // for the next frame and not for the shown one.
        assertTrue(fs.isLastFrame());
        assertFalse(fs.isSecondToLastFrame());

        // held, the next frame is shown and kept
        fs.advance(false);
        fs.advance(false);
        assertEquals(30, fs.getSourceX());
        assertEquals(2, fs.getInfoIndex());
        fs.reset();
        assertEquals(0, fs.getNextFrame());
        assertEquals(10, fs.getSourceX());
    }
}
