import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: in the first level the hero runs, picks up coins, jumps and lands, breaks the crate, kills the enemy, jumps the
 * launcher's shots and beats the Mine, which ends the level. */
public class PlayTest {

    @Test
    public void theHeroRunsJumpsCollectsCoinsAndHisAttacksBreakTheCrateAndKillTheEnemy() throws Exception {
        Game game = GameRun.newGame();
        Thread.sleep(500);
        GameScreen hero = Game.getPlayer();
        // a new game starts at weapon level 1
        assertEquals(1, GameScreen.weaponLevel);
        int x = hero.posX, ground = hero.posY;
        // run right over the two coins, up to the crate
        GameRun.hold(game, GameRun.RIGHT, 1500);
        assertTrue(hero.posX > x + 80);
        // Two coins: the run takes him over the pickups at columns 6 and 7.
        assertEquals(2, GameScreen.bonus);
        // jump: he leaves the ground and lands again
        Thread.sleep(1000);
        GameRun.hold(game, GameRun.UP, 100);
        assertTrue(hero.posY < ground - 20);
        Thread.sleep(2000);
        // standing, he may be read in the frame where gravity has moved him 1 px down and the ground not yet back
        assertEquals(ground, hero.posY, 1);
        // an attack breaks the crate, then one kills the enemy
        assertEquals(2, GameRun.count(Obstacle.class) + GameRun.count(Enemy.class));
        Sprite crate = GameRun.sprites(Obstacle.class).get(0);
        game.keyPressed(GameRun.FIRE);
        Thread.sleep(60);
        // State 6 is the attack, entered within 60 ms of the key.
        assertEquals(6, hero.getState());
        game.keyReleased(GameRun.FIRE);
        // the attack strikes the crate from its first active frame: the third attack's gate does not hold it back
        while (crate.getState() == 0 && hero.getState() == 6) {
            Thread.sleep(5);
        }
        assertTrue("frame " + hero.sprite.getFrame(), hero.sprite.getFrame() < 3);
        // Up to 3 s for the broken crate to go.
        for (int i = 0; i < 30 && GameRun.count(Obstacle.class) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("x " + hero.posX, 0, GameRun.count(Obstacle.class));
        GameRun.hold(game, GameRun.RIGHT, 1500);
        GameRun.fightEnemies(game, 12);
        assertEquals(0, GameRun.count(Enemy.class));
        // Past column 14, which is 336 px.
        assertTrue(hero.posX > 14 * 24);
        // on to the launcher, jumping its shots, and to the level's Mine: beaten, it ends the level
        for (int i = 0; i < 30 && hero.posX < 32 * 24; i++) {
            game.keyPressed(GameRun.RIGHT);
            Thread.sleep(100);
            if (hero.posX > 23 * 24) {
                GameRun.press(game, GameRun.UP);
            }
            Thread.sleep(200);
            game.keyReleased(GameRun.RIGHT);
            Thread.sleep(100);
        }
        // the last jump may carry him over the Mine (x 828): then he walks back to it
        Thread.sleep(1000);
        // 828 is the middle of column 34 (816 + 12), where the Mine stands.
        if (hero.posX > 828) {
            GameRun.hold(game, GameRun.LEFT, 900);
        }
        // a shot costs a life at most
        assertTrue(GameScreen.lives >= GameScreen.maxLives - 1);
        assertEquals(1, Mine.pendingCount);
        // currentStage stays 5 while the Mine is fought: up to five attacks, 900 ms apart.
        for (int i = 0; i < 5 && GameRun.getInt("currentStage") == 5; i++) {
            GameRun.press(game, GameRun.FIRE);
            Thread.sleep(900);
        }
        // Stage 20 follows the level's end.
        GameRun.await("currentStage", 20, 5000);
        // the next level's own Mine is counted afresh, and the hero walks there too
        GameRun.await("gameState", 1, 10000);
        // Still 1, not 0 or 2: the count is taken again for the new level.
        assertEquals(1, Mine.pendingCount);
        Thread.sleep(1000);
        x = Game.getPlayer().posX;
        GameRun.hold(game, GameRun.RIGHT, 800);
        assertTrue(Game.getPlayer().posX > x + 40);
    }
}
