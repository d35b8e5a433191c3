import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the hero jumps at a ledge, catches its edge and climbs onto it. */
public class ClimbTest {

    @Test
    public void theHeroGrabsTheLedgeAndClimbsOntoIt() throws Exception {
        Game game = GameRun.newGame();
        Thread.sleep(500);
        GameScreen hero = Game.getPlayer();
        // a jump beside the ledge over columns 4-5 (row 4) catches its edge
        GameRun.hold(game, GameRun.RIGHT, 100);
        GameRun.press(game, GameRun.UP);
        Thread.sleep(300);
        assertEquals(33, hero.getState());
        // up again: he climbs onto it, and walks off its far end down to the ground
        GameRun.press(game, GameRun.UP);
        Thread.sleep(1500);
        // Tiles are 24 px, so on the ledge his y is 216.
        assertEquals(9 * 24, hero.posY);
        GameRun.hold(game, GameRun.RIGHT, 1500);
        Thread.sleep(500);
        // Back on the ground his y is 288, and he must be beyond x 144.
        assertEquals(12 * 24, hero.posY);
        assertTrue(hero.posX > 6 * 24);
    }
}
