import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the last level's boss. Standing in its reach starts its round. FIRE jumps the hero from spot to spot along
 * its pattern, and a jump into its trigger starts its hit phase: a hit box reached arms its hit, and its waves go on. */
public class BossTest {

    @Test
    public void theBossRoundGoesFromItsStartThroughItsPatternToItsHitPhase() throws Exception {
        Game game = GameRun.mainMenu("Glu-Cheats-Enable: true");
        for (char digit : "84832208".toCharArray()) {
            GameRun.press(game, digit);
        }
        // level select (item 59), then Level 19 (item 52)
        for (int i = 0; i < 8 && cursorItem() != 59; i++) {
            GameRun.press(game, GameRun.DOWN);
        }
        GameRun.press(game, GameRun.FIRE);
        GameRun.await("currentPage", 22, 5000);
        for (int i = 0; i < 20 && cursorItem() != 52; i++) {
            GameRun.press(game, GameRun.DOWN);
        }
        GameRun.press(game, GameRun.FIRE);
        for (int i = 0; i < 12 && GameRun.getInt("gameState") != 1; i++) {
            Thread.sleep(1000);
            if (GameRun.getInt("gameState") != 1) {
                GameRun.press(game, GameRun.FIRE);
            }
        }
        assertEquals(19, GameRun.getInt("currentLevel"));
        GameScreen hero = Game.getPlayer();
        BattleScreen boss = Game.getBoss();
        // the way's enemy is beaten (its round waits for no enemy left), then the hero is put before the boss
        hero.setPosition2((short) 300, hero.posY);
        for (int i = 0; i < 12 && hasEnemy(); i++) {
            GameRun.hold(game, GameRun.RIGHT, 150);
            GameRun.press(game, GameRun.FIRE);
            Thread.sleep(300);
        }
        hero.setPosition2((short) 720, hero.posY);
        await(boss, 3, 15000);
        // along the pattern, a jump a FIRE, until the last spot's jump
        for (int i = 0; i < 14 && boss.getState() == 3; i++) {
            for (int j = 0; j < 100 && hero.getState() != 11; j++) {
                Thread.sleep(50);
            }
            GameRun.press(game, GameRun.FIRE);
        }
        assertEquals(4, boss.getState());
        // the jump to its trigger falls short; a jump from under the boss reaches it
        for (int j = 0; j < 100 && hero.getState() != 11; j++) {
            Thread.sleep(50);
        }
        GameRun.press(game, GameRun.FIRE);
        for (int j = 0; j < 100 && hero.getState() != 0; j++) {
            Thread.sleep(50);
        }
        for (int j = 0; j < 40 && hero.posX < boss.posX - 4; j++) {
            GameRun.hold(game, GameRun.RIGHT, 40);
        }
        for (int j = 0; j < 40 && hero.getState() != 0; j++) {
            Thread.sleep(50);
        }
        GameRun.press(game, GameRun.UP);
        await(boss, 5, 3000);
        // a hit box (the first, around its marker) reached arms the hit on the boss, which stays in its hit phase
        hero.setPosition2((short) (boss.posX + boss.bounds[10] + boss.bounds[12] / 2), (short) (boss.posY + boss.bounds[11] + boss.bounds[13] / 2));
        Thread.sleep(200);
        assertEquals(5, boss.getState());
        assertTrue(boss.hasState((short) 44));
        // its waves go on past the last and back to the first, and the game with them
        Thread.sleep(35000);
        assertEquals(5, boss.getState());
        int x = hero.posX;
        GameRun.hold(game, GameRun.LEFT, 500);
        assertTrue(hero.posX < x - 20);
    }

    private static void await(BattleScreen boss, int state, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; boss.getState() != state && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(state, boss.getState());
    }

    private static boolean hasEnemy() {
        for (Sprite s = Sprite.getHead(true); s != null; s = s.getNext()) {
            if (s instanceof Enemy) {
                return true;
            }
        }
        return false;
    }

    private static int cursorItem() throws Exception {
        return ((short[]) GameRun.get("itemIds"))[GameRun.getInt("cursor")];
    }
}
