import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: Continue on the main menu, hidden without a save, resumes the saved level or the world map. */
public class ContinueTest {

    /** Walks the whole menu once (it wraps) and says whether the cursor met the item. */
    private static boolean shown(Game game, int id) throws Exception {
        boolean seen = false;
        // Ten DOWN presses go round the whole wrapping menu, so any shown item passes the cursor.
        for (int i = 0; i < 10; i++) {
            seen |= GameRun.cursorItem() == id;
            GameRun.press(game, GameRun.DOWN);
        }
        return seen;
    }

    private static void choose(Game game, int id) throws Exception {
        GameRun.cursorTo(game, id, 12);
        // cursorTo gives up after 12 steps, and this assert catches an item that never came up.
        assertEquals(id, GameRun.cursorItem());
        GameRun.press(game, GameRun.FIRE);
    }

    /** Pause menu, Quit level, yes: back to the main menu. */
    private static void quit(Game game) throws Exception {
        // LEFT_SOFT opens the pause page, 12. Item 34 leads to the confirm page, 16, and item 11
        // returns to the main menu, 2.
        GameRun.press(game, GameRun.LEFT_SOFT);
        GameRun.await("currentPage", 12, 5000);
        choose(game, 34);
        GameRun.await("currentPage", 16, 5000);
        choose(game, 11);
        GameRun.await("currentPage", 2, 5000);
    }

    @Test
    public void continueAppearsWithASaveAndResumesItsLevelOrTheWorldMap() throws Exception {
        Game game = GameRun.mainMenu();
        // the emulator's record store starts empty: no Continue (23)
        assertFalse(shown(game, 23));

        choose(game, 24); // New game, then its pages until play
        GameRun.intoPlay(game);
        assertEquals(5, GameRun.getInt("currentStage"));
        quit(game);

        assertTrue(shown(game, 23));
        choose(game, 23);
        GameRun.await("gameState", 1, 15000);
        assertEquals(5, GameRun.getInt("currentStage"));
        // run over level 5's two coins: its end saves them
        Thread.sleep(1000);
        GameRun.hold(game, GameRun.RIGHT, 1500);
        // The two coins run over in level 5 give a bonus of 2.
        assertEquals(2, GameScreen.bonus);

        // two level ends (as LevelEndTest) reach the world map, saved as level -2; quit it and continue
        Game.fireEvent((short) 101);
        Thread.sleep(1000);
        GameRun.await("gameState", 1, 15000);
        Game.fireEvent((short) 101);
        GameRun.await("currentPage", 19, 10000);
        // Up to 10 FIRE presses, 700 ms apart, until gameState 9, the world map.
        for (int i = 0; i < 10 && GameRun.getInt("gameState") != 9; i++) {
            GameRun.press(game, GameRun.FIRE);
            Thread.sleep(700);
        }
        Thread.sleep(1500);
        quit(game);
        // Quitting from the world map leaves -2 as the current level.
        assertEquals(-2, GameRun.getInt("currentLevel"));
        choose(game, 23);
        GameRun.await("gameState", 9, 10000);

        // a new game starts afresh: no coins, and its first level's end leads to the second, not to the world map
        Thread.sleep(1500);
        quit(game);
        choose(game, 24);
        GameRun.intoPlay(game);
        // A new game clears the coins to 0.
        assertEquals(0, GameScreen.bonus);
        Game.fireEvent((short) 101);
        // Ending its first level must lead to level 20 within 15 s.
        GameRun.await("currentLevel", 20, 15000);
    }
}
