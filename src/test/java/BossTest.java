import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: world 2's boss, which has a drone. Standing in its reach starts its round. FIRE jumps the hero from spot
 * to spot along its pattern, up to its trigger. In its hit phase he swims to its hit boxes and hits it until it is
 * beaten; its drone flies off, and the level ends. */
public class BossTest {

    @Test
    public void theHeroJumpsAlongTheBossSwimsToItsHitBoxesAndBeatsIt() throws Exception {
        // Level 18 (item 50)
        Game game = intoRound(50, 18);
        GameScreen hero = Game.getPlayer();
        BattleScreen boss = Game.getBoss();
        alongThePattern(game, hero, boss);
        // its hit phase: afloat in its arena (state 10, or his hit pose where a hit box is on him)
        Thread.sleep(300);
        assertTrue(hero.getState() == 10 || hero.getState() == 27 || hero.getState() == 28);
        beat(game, hero, boss);
        // beaten, its drone leaves it and flies off (Radar state 4), and it ends the level, which level select's play
        // leaves for the main menu
        for (int i = 0; i < 100 && BattleScreen.radar.getState() != 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, BattleScreen.radar.getState());
        GameRun.await("currentPage", 2, 15000);
    }

    /** From the main menu through level select's item into the level, past the way's enemy, to the boss's round. */
    static Game intoRound(int item, int level) throws Exception {
        Game game = GameRun.selectLevel(item);
        assertEquals(level, GameRun.getInt("currentLevel"));
        GameScreen hero = Game.getPlayer();
        // the way's enemy is beaten (its round waits for no enemy left), then the hero is put before the boss
        hero.setPosition2((short) 300, hero.posY);
        // it walks to and fro, and is struck as it comes back to him
        GameRun.fightEnemies(game, 30);
        assertEquals(0, GameRun.count(Enemy.class));
        hero.setPosition2((short) 720, hero.posY);
        // The boss's round must start, state 3, within 15 s.
        await(Game.getBoss(), 3, 15000);
        return game;
    }

    /** Along the pattern: on each spot a FIRE jumps him on, and the last jump reaches its trigger (its hit phase). */
    static void alongThePattern(Game game, GameScreen hero, BattleScreen boss) throws Exception {
        // At most 16 jumps. Each waits up to 100 × 20 ms = 2 s for a landing, state 11, and FIRE
        // is held back once the trigger, state 5, is reached.
        for (int i = 0; i < 16 && boss.getState() != 5; i++) {
            for (int j = 0; j < 100 && hero.getState() != 11 && boss.getState() != 5; j++) {
                Thread.sleep(20);
            }
            if (boss.getState() != 5) {
                GameRun.press(game, GameRun.FIRE);
            }
        }
        await(boss, 5, 3000);
    }

    /** In its hit phase he swims to a hit box by its marker, and in his hit pose FIRE hits it, until it is beaten. */
    static void beat(Game game, GameScreen hero, BattleScreen boss) throws Exception {
        // Runs until the boss is beaten, state 7 or 10, or 90 s pass.
        for (long end = System.currentTimeMillis() + 90000; boss.getState() != 7 && boss.getState() != 10
                && System.currentTimeMillis() < end; ) {
            // Aims at the hit box's centre. With posX 400, bounds[10] 20 and bounds[12] 30, the
            // target x is 435.
            int dx = boss.posX + boss.bounds[10] + boss.bounds[12] / 2 - hero.posX;
            int dy = boss.posY + boss.bounds[11] + boss.bounds[13] / 2 - hero.posY;
            if (hero.getState() == 27 || hero.getState() == 28) {
                GameRun.press(game, GameRun.FIRE);
            } else if (Math.abs(dx) > 15) {
                GameRun.hold(game, dx < 0 ? GameRun.LEFT : GameRun.RIGHT, 40);
            } else if (Math.abs(dy) > 15) {
                GameRun.hold(game, dy < 0 ? GameRun.UP : GameRun.DOWN, 40);
            } else {
                Thread.sleep(100);
            }
        }
        assertTrue(boss.getState() == 7 || boss.getState() == 10);
    }

    /**
     * Polls every 50 ms until the boss reaches state or ms runs out, then asserts the state.
     */
    static void await(BattleScreen boss, int state, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; boss.getState() != state && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(state, boss.getState());
    }
}
