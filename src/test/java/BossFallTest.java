import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: a missed spot. On the first spot of level 8's pattern no FIRE comes; the hero falls from it, the boss's round
 * ends (state 8) and takes him back onto the pattern, where FIRE on each spot leads to the hit phase and the win. */
public class BossFallTest {

    @Test
    public void aHeroWhoMissesASpotFallsAndTheRoundTakesHimBackOntoThePattern() throws Exception {
        // Level 8 (item 49)
        Game game = BossTest.intoRound(49, 8);
        GameScreen hero = Game.getPlayer();
        BattleScreen boss = Game.getBoss();
        // Waits up to 150 × 20 ms = 3 s for the hero to stand on the first spot, state 11. No FIRE
        // is sent, so he falls from it.
        for (int j = 0; j < 150 && hero.getState() != 11; j++) {
            Thread.sleep(20);
        }
        assertEquals(11, hero.getState());
        // The round must end, state 8, within 3 s before the pattern is tried again.
        BossTest.await(boss, 8, 3000);
        BossTest.alongThePattern(game, hero, boss);
        BossTest.beat(game, hero, boss);
    }
}
