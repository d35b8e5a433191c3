/*
 * Drives a fresh start through the sound prompt and the main menu into play, then checks that the
 * hero is on screen and that the game clock keeps advancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void theStartGoesThroughTheSoundPromptToTheMainMenuAndANewGameToTheFirstLevel() throws Exception {
        Game game = GameRun.start();
        // splash, then the sound prompt (page 1)
        GameRun.await("currentPage", 1, 20000);
        assertEquals(7, GameRun.getInt("gameState"));
        GameRun.press(game, GameRun.FIRE);
        GameRun.await("currentPage", 2, 5000);
        // New game, then its pages until play starts
        for (int i = 0; i < 12 && GameRun.getInt("gameState") != 1; i++) {
            GameRun.press(game, GameRun.FIRE);
            Thread.sleep(1000);
        }
        assertEquals(1, GameRun.getInt("gameState"));
        Thread.sleep(1000);
        assertTrue(Game.getPlayer().isOnScreen());
        // the loop still runs
        long now = ((Long) GameRun.get("now")).longValue();
        Thread.sleep(300);
        assertTrue(((Long) GameRun.get("now")).longValue() > now);
    }
}
