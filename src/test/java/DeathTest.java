import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the hero's death by the launcher's shots, and his restart from the checkpoint with his lives refilled, in a
 * boss's level, which the restart rebuilds as it was. The checkpoint is the boss's: its intro saves it at its place. */
public class DeathTest {

    @Test
    public void aLethalHitKillsTheHeroWhoComesBackAtTheCheckpoint() throws Exception {
        // Waiting a second lets the level settle before the hero and the boss are read.
        Game game = GameRun.selectLevel(49); // Level 8
        Thread.sleep(1000);
        GameScreen hero = Game.getPlayer();
        BattleScreen boss = Game.getBoss();
        // The boss's place is noted before any fight, so it can be compared once the restart has
        // rebuilt the level.
        int bossX = boss.posX, bossY = boss.posY;
        // a step away from the level's start
        int startX = hero.posX;
        GameRun.hold(game, GameRun.LEFT, 300);
        Thread.sleep(900);
        // The hero must have moved, which shows keys reach play before the checkpoint is awaited.
        assertTrue(hero.posX < startX);
        // No shot has hit him yet, so all his lives are still there.
        assertEquals(GameScreen.maxLives, GameScreen.lives);
        // the boss's intro ends (state 0) and saves the checkpoint
        BossTest.await(boss, 0, 5000);

        // in the launcher's reach (put near it, he steps in, and the view follows)
        hero.setPosition2((short) 560, hero.posY);
        GameRun.hold(game, GameRun.RIGHT, 300);
        dieAndComeBack(hero);
        // back at the boss's checkpoint; the game waits on its pause frame for key 5
        assertEquals(bossX, hero.posX);
        assertEquals(1, GameRun.getInt("gameState"));
        // the boss stands where it stood
        assertEquals(bossX, boss.posX);
        assertEquals(bossY, boss.posY);
        Thread.sleep(300);
        // Key code 53 is the character '5', which releases the pause frame.
        GameRun.press(game, 53);
        // The game clock must move after the key, which shows the loop runs again.
        long now = ((Long) GameRun.get("now")).longValue();
        Thread.sleep(300);
        assertTrue(((Long) GameRun.get("now")).longValue() > now);
        assertEquals(0, hero.getState());
        // the restart's hint (weapon level 1) holds play until key 5; then he walks
        Thread.sleep(700);
        // A second '5' is needed, this time for the restart's hint.
        GameRun.press(game, 53);
        Thread.sleep(1000);
        int x = hero.posX;
        GameRun.hold(game, GameRun.RIGHT, 800);
        // Moving more than 40 pixels in 800 ms shows he walks and is no longer held.
        assertTrue(hero.posX > x + 40);
        // the start area, its Bonus (column 10) in view once he is put near it and steps to it, is drawn whole
        hero.setPosition2((short) 320, hero.posY);
        GameRun.hold(game, GameRun.LEFT, 300);
        Thread.sleep(900);
        // An empty string means every screen row was painted.
        assertEquals("", GameRun.unpaintedRows(game));
    }

    /** In the launcher's reach its shots fly at him and hit him, a life each, and the last kills him (dying, state 36);
     * then he comes back with all his lives. The restart's end is awaited by its pause frame (state flags 1 and 2, the
     * game held), since the level's replay refills his lives before the restart puts him at the checkpoint. */
    static void dieAndComeBack(GameScreen hero) throws Exception {
        // He has up to 10 s (100 × 100 ms) to lose every life, and the wait ends as soon as none
        // is left.
        for (int i = 0; i < 100 && GameScreen.lives > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, GameScreen.lives);
        assertEquals(36, hero.getState());
        // He has up to 8 s (40 × 200 ms) for both low flags, since only the two together mark the
        // pause frame.
        for (int i = 0; i < 40 && (GameRun.getInt("stateFlags") & 3) != 3; i++) {
            Thread.sleep(200);
        }
        assertEquals(3, GameRun.getInt("stateFlags") & 3);
        assertEquals(GameScreen.maxLives, GameScreen.lives);
    }
}
