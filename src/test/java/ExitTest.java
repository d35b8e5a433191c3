import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: the right soft key on the main menu asks first; only Yes destroys the MIDlet. */
public class ExitTest {

    @Test
    public void theMidletIsDestroyedOnlyAfterTheConfirmation() throws Exception {
        Game game = GameRun.mainMenu();
        GameRun.press(game, GameRun.RIGHT_SOFT);
        GameRun.await("currentPage", 15, 2000);
        // its question (page 30) names what Yes does; the menus' layers cover the screen behind it
        assertEquals("Leave the game?", GameRun.call("getPageString", 30));
        assertEquals("", GameRun.unpaintedRows(game));
        // No: back to the menu, still running
        GameRun.press(game, GameRun.DOWN);
        GameRun.press(game, GameRun.FIRE);
        GameRun.await("currentPage", 2, 2000);
        // This pause lets a late destroy show up before the check.
        Thread.sleep(500);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Crashmi);
        // Yes
        GameRun.press(game, GameRun.RIGHT_SOFT);
        GameRun.await("currentPage", 15, 2000);
        // Opened again, the question puts its cursor on Yes, so FIRE confirms.
        assertEquals(11, GameRun.cursorItem());
        GameRun.press(game, GameRun.FIRE);
        // The MIDlet has up to 5 s (100 × 50 ms) to go.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Crashmi; i++) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Crashmi);
        // Leaving clears every state flag.
        assertEquals(0, GameRun.getInt("stateFlags"));
    }
}
