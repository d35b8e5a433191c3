import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Overlap of boxes, and the push that Game.collideActors hands to both sprites. */
public class CollisionTest {

    /** A 10x10 hit box centred on its position, moved from (fromX, y) to (x, y). */
    static class Box extends Sprite {
        /**
         * hitBy and the push come from onOverlapBegin. struckBy comes only from onOverlapEnd,
         * which the attack test reads.
         */
        Sprite hitBy, struckBy;
        int pushX, pushY, hits;

        Box(int fromX, int x, int y) {
            prevX = (short) fromX;
            posX = (short) x;
            prevY = posY = (short) y;
            // The hit box is x and y offsets, then width and height. bounds carries one more
            // entry, 0.
            bounds = new short[] {-5, -5, 10, 10, 0};
            box = new short[] {-5, -5, 10, 10};
        }

        public void onOverlapBegin(Sprite other, int x, int y) {
            hitBy = other;
            pushX = x;
            pushY = y;
            hits++;
        }

        public void onOverlapEnd(Sprite other, int x, int y) {
            struckBy = other;
        }
    }

    @Test
    public void boxesOverlapOnlyWhenTheyShareArea() {
        assertTrue(Game.clashBetweenRects(0, 0, 10, 10, 9, 9, 10, 10));
        // Edges that only touch do not overlap: 0 + 10 meets 10 exactly.
        assertFalse("touching edges", Game.clashBetweenRects(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse("apart on y only", Game.clashBetweenRects(0, 0, 10, 10, 5, 12, 10, 10));
    }

    @Test
    public void aMoverThatRunsIntoAStillSpriteIsPushedBackAndTheOtherTheOtherWay() {
        Box mover = new Box(0, 10, 0); // x 5..15
        Box still = new Box(18, 18, 0); // x 13..23: 2 px deep
        // the order of the arguments does not matter: the moving sprite is tested against the still one
        Game.collideActors(still, mover);
        assertSame(still, mover.hitBy);
        // The 2 px overlap, 15 − 13, pushes the mover back by 2 and the still sprite on by 2. The
        // y pushes are opposite.
        assertEquals(-2, mover.pushX);
        assertSame(mover, still.hitBy);
        assertEquals(2, still.pushX);
        assertEquals(-mover.pushY, still.pushY);
    }

    @Test
    public void spritesApartGetNoCallAndFlag128KeepsTheOtherSideOut() {
        Box mover = new Box(0, 10, 0);
        Box far = new Box(20, 20, 0); // x 15..25: touching only
        Game.collideActors(mover, far);
        // Touching at x 15 is no overlap, so neither gets a call.
        assertEquals(0, mover.hits + far.hits);
        Box near = new Box(18, 18, 0);
        // Flag 128 keeps near from getting onOverlapBegin, while the mover still gets its one
        // call.
        near.addFlag(128);
        Game.collideActors(mover, near);
        assertEquals(1, mover.hits);
        assertEquals(0, near.hits);
    }

    @Test
    public void anAttackReachesWithItsAttackBoxNotItsHitBox() {
        Box attacker = new Box(0, 0, 0); // hit box x -5..5
        Box target = new Box(18, 18, 0); // x 13..23
        attacker.renderBounds = new short[] {0, -5, 10, 10}; // attack box x 0..10: short of the target
        // collideAndSlide tests the attacker's renderBounds, not its hit box. Here x 0..10 ends 3
        // px short of 13.
        Game.collideAndSlide(attacker, target);
        assertNull(target.struckBy);
        attacker.renderBounds = new short[] {5, -5, 10, 10}; // x 5..15: 2 px into it
        Game.collideAndSlide(attacker, target);
        assertSame(target, attacker.struckBy);
        assertSame(attacker, target.struckBy);
    }
}
