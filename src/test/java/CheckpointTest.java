import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: a restart goes back to the checkpoint saved last, the post the hero passed, and not to the level's start. */
public class CheckpointTest {

    @Test
    public void aRestartGoesBackToThePostTheHeroPassed() throws Exception {
        Game game = GameRun.newGame(); // Level 5
        Thread.sleep(1000);
        GameScreen hero = Game.getPlayer();
        // put just before the post (column 22, x 540), he walks by it into the launcher's reach
        hero.setPosition2((short) 500, hero.posY);
        // 600 ms of RIGHT from x 500 carries him past the post at 540.
        GameRun.hold(game, GameRun.RIGHT, 600);
        DeathTest.dieAndComeBack(hero);
        // The restart puts him at the post's x, not the level start.
        assertEquals(540, hero.posX);
    }
}
