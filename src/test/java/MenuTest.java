import static org.junit.Assert.assertEquals;


import org.junit.Test;

/** Job 3: the main menu's cursor walks the shown items only, FIRE enters one and back returns. */
public class MenuTest {

    @Test
    public void upAndDownSkipTheHiddenItemsFireEntersAndBackReturns() throws Exception {
        // no save: Continue (23) is hidden, as are the cheat (59) and demo items (67-69)
        Game game = GameRun.mainMenu();
        // The cursor starts on the first shown item.
        assertEquals(24, GameRun.cursorItem());
        // DOWN wraps from the last shown item, 26, to the first, 24.
        int[] down = {25, 26, 24};
        for (int i = 0; i < down.length; i++) {
            GameRun.press(game, GameRun.DOWN);
            assertEquals(down[i], GameRun.cursorItem());
        }
        // UP wraps from 24 to 26.
        GameRun.press(game, GameRun.UP);
        assertEquals(26, GameRun.cursorItem());
        GameRun.press(game, GameRun.FIRE);
        GameRun.await("currentPage", 8, 2000);
        GameRun.press(game, GameRun.RIGHT_SOFT);
        GameRun.await("currentPage", 2, 2000);
        // Back returns with the cursor on the item that was entered.
        assertEquals(26, GameRun.cursorItem());
        // UP from 26 reaches 25, whose page is 3.
        GameRun.press(game, GameRun.UP);
        GameRun.press(game, GameRun.FIRE);
        GameRun.await("currentPage", 3, 2000);
    }
}
