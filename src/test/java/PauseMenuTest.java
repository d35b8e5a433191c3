import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the pause menu (left soft key in play) and the controls page (right soft key in play). */
public class PauseMenuTest {

    private static void key(Game game, int key, String field, int value) throws Exception {
        // The field has up to 5 s to take the value, then 800 ms pass before the next key.
        GameRun.press(game, key);
        GameRun.await(field, value, 5000);
        // the circles' transition takes no keys
        Thread.sleep(800);
    }

    @Test
    public void resumeControlsHelpAndQuitFromPlay() throws Exception {
        Game game = GameRun.newGame();
        // pause menu: resume (33), sound (13), help (73), quit (34); the debug items stay hidden
        key(game, GameRun.LEFT_SOFT, "gameState", 6);
        assertEquals(12, GameRun.getInt("currentPage"));
        // The cursor starts on resume (33). DOWN walks through the shown items and wraps back to
        // it.
        int[] items = {13, 73, 34, 33};
        for (int i = 0; i < items.length; i++) {
            GameRun.press(game, GameRun.DOWN);
            assertEquals(items[i], GameRun.cursorItem());
        }
        // FIRE on resume goes back to play.
        key(game, GameRun.FIRE, "gameState", 1);
        // controls page, left with the right soft key
        key(game, GameRun.RIGHT_SOFT, "currentPage", 21);
        key(game, GameRun.RIGHT_SOFT, "gameState", 1);
        // sound on, help, back, then quit: No stays, Yes leaves to the main menu
        key(game, GameRun.LEFT_SOFT, "gameState", 6);
        assertEquals(12, GameRun.getInt("currentPage"));
        GameRun.press(game, GameRun.DOWN);
        key(game, GameRun.FIRE, "currentPage", 13);
        GameRun.press(game, GameRun.UP);
        key(game, GameRun.FIRE, "currentPage", 12);
        // This field is checked once back on the pause menu.
        assertEquals(Boolean.TRUE, GameRun.get("autoRepeat"));
        GameRun.press(game, GameRun.UP);
        GameRun.press(game, GameRun.UP);
        key(game, GameRun.FIRE, "currentPage", 10);
        key(game, GameRun.RIGHT_SOFT, "currentPage", 12);
        GameRun.press(game, GameRun.UP);
        assertEquals(34, GameRun.cursorItem());
        // The question opens on item 12. FIRE on it returns to the pause menu, still paused.
        key(game, GameRun.FIRE, "currentPage", 16);
        assertEquals(12, GameRun.cursorItem());
        key(game, GameRun.FIRE, "currentPage", 12);
        assertEquals(6, GameRun.getInt("gameState"));
        GameRun.press(game, GameRun.UP);
        key(game, GameRun.FIRE, "currentPage", 16);
        // DOWN moves to the other answer, which leaves to the main menu.
        GameRun.press(game, GameRun.DOWN);
        key(game, GameRun.FIRE, "currentPage", 2);
        // State 7 is the menus' state, the same as at the start.
        assertEquals(7, GameRun.getInt("gameState"));
    }
}
