/*
 * Builds one-frame sprites by hand and checks hit boxes, removal, flag bits, the health range, and
 * drawing with an unregistered part id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

    private static Sprite sprite(int x, int y, int partId) {
        FrameSequence[] animations = {new FrameSequence(1, 0, new int[][] {{0, 0, 0, 0, 0}})};
        SpriteInfo[] infos = {new SpriteInfo(1, 10, 10, new int[][] {{0, partId, 0, 0, 0, 0}})};
        return new Sprite(x, y, 10, 0, animations, infos, new int[][] {{0, 0, 10, 10}}, 0, 4, 0);
    }

    @Test
    public void hitBoxesTakeNegatedOffsetsAndEdgesDoNotOverlap() {
        Sprite a = sprite(100, 100, 0), b = sprite(0, 100, 0);
        // a's box is x 92..102, y 84..104
        a.setHitbox(8, 16, 10, 20);
        b.setHitbox(0, 16, 10, 20);
        // b's box is x 101..111, so it overlaps a's box, which runs up to 102; moved to 102 the
        // boxes only touch and do not collide.
        b.setPosition(101, 100);
        assertTrue(a.collidesWith(b));
        assertTrue(b.collidesWith(a));
        b.setPosition(102, 100);
        assertFalse(a.collidesWith(b));
        // collidesWithBox adds its offsets as given
        assertTrue(a.collidesWithBox(90, 90, 3, 3, 6, 6));
        assertFalse(a.collidesWithBox(90, 90, -8, 3, 6, 6));
    }

    @Test
    public void removedSpritesNeverCollide() {
        Sprite a = sprite(100, 100, 0), b = sprite(100, 100, 0);
        a.setHitbox(5, 5, 10, 10);
        b.setHitbox(5, 5, 10, 10);
        a.removed = true;
        assertFalse(a.collidesWith(b));
        assertFalse(b.collidesWith(a));
        assertFalse(a.collidesWithBox(100, 100, 0, 0, 4, 4));
        // init clears the removed state, so the same pair collides again.
        a.init(100, 100, 4, 0);
        assertTrue(a.collidesWith(b));
    }

    @Test
    public void flagsSetAndClear() {
        Sprite s = sprite(0, 0, 0);
        s.setFlag(0x10);
        s.setFlag(0x200);
        // Clearing a mask that holds a bit not set, here 0x4000, leaves the other set bits as they
        // are.
        s.clearFlag(0x10 | 0x4000);
        assertEquals(0x200, s.getFlags());
    }

    @Test
    public void healthStaysWithinZeroAndTen() {
        Sprite s = sprite(0, 0, 0);
        // Health starts at 10: 10 - 3 = 7, 7 + 5 is capped at 10, and 10 - 12 stops at 0.
        s.damage(3);
        assertEquals(7, s.health);
        s.heal(5);
        assertEquals(10, s.health);
        s.damage(12);
        assertEquals(0, s.health);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void drawingAnUnregisteredPartThrows() {
        // GameCanvas.map is set before drawing, so the throw comes from the unregistered part id
        // 0x5eed.
        GameCanvas.map = new Board(1);
        sprite(0, 0, 0x5eed).draw();
    }
}
