import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: in the first level the hero runs, picks up coins, jumps and lands, breaks the crate and kills the enemy. */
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
        hold(game, GameRun.RIGHT, 1500);
        assertTrue(hero.posX > x + 80);
        assertEquals(2, GameScreen.bonus);
        // jump: he leaves the ground and lands again
        Thread.sleep(1000);
        hold(game, GameRun.UP, 100);
        assertTrue(hero.posY < ground - 20);
        Thread.sleep(2000);
        assertEquals(ground, hero.posY);
        // an attack breaks the crate, then one kills the enemy
        assertEquals(2, count(Obstacle.class) + count(Enemy.class));
        game.keyPressed(GameRun.FIRE);
        Thread.sleep(60);
        assertEquals(6, hero.getState());
        game.keyReleased(GameRun.FIRE);
        for (int i = 0; i < 30 && count(Obstacle.class) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("x " + hero.posX, 0, count(Obstacle.class));
        hold(game, GameRun.RIGHT, 1500);
        for (int i = 0; i < 12 && count(Enemy.class) > 0; i++) {
            hold(game, GameRun.RIGHT, 150);
            GameRun.press(game, GameRun.FIRE);
            Thread.sleep(300);
        }
        assertEquals(0, count(Enemy.class));
        assertTrue(hero.posX > 14 * 24);
    }

    private static void hold(Game game, int key, int ms) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    /** The level's sprites of that class, in the canvas's layer lists. */
    private static int count(Class<?> type) throws Exception {
        int n = 0;
        for (Sprite first : (Sprite[]) GameRun.get("actorList")) {
            for (Sprite s = first; s != null; s = s.linkPrev) {
                n += type.isInstance(s) ? 1 : 0;
            }
        }
        return n;
    }
}
