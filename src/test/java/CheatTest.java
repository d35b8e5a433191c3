import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

    @Test
    public void withCheatsOnTheCodeOpensLevelSelectWhoseLevelLoadsAndTheOtherCodeIsTaken() throws Exception {
        // The extra descriptor line enables cheats for this run.
        Game game = GameRun.mainMenu("Glu-Cheats-Enable: true");
        // both codes typed on the main menu
        for (char digit : "8483220884838483".toCharArray()) {
            // Each digit is sent as its own key press, both codes in one sequence.
            GameRun.press(game, digit);
        }
        assertTrue(Game.isCheatEnabled(0));
        // Select level (item 59) is now on the menu
        GameRun.cursorTo(game, 59, 8);
        assertEquals(59, GameRun.cursorItem());
        GameRun.press(game, GameRun.FIRE);
        // Level select, page 22, must open within 5 s.
        GameRun.await("currentPage", 22, 5000);
        // World map, Level 5, Level 20: the third row
        GameRun.press(game, GameRun.DOWN);
        GameRun.press(game, GameRun.DOWN);
        assertEquals(51, GameRun.cursorItem());
        GameRun.press(game, GameRun.FIRE);
        GameRun.intoPlay(game);
        // Play, gameState 1, must be running on level 20.
        assertEquals(1, GameRun.getInt("gameState"));
        assertEquals(20, GameRun.getInt("currentLevel"));
    }
}
