import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 10: sound at the start prompt and from Options; the menu music plays through a media Player only when on. */
public class SoundTest {

    /** Whether a started Player shows up within the time. */
    private static boolean playing(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Player[] players = (Player[]) GameRun.get("musicPlayers");
            for (int i = 0; i < players.length; i++) {
                // Only a Player in STARTED counts; one that is created but not started does not.
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void soundOnPlaysThroughAPlayerAndOffPlaysNothing() throws Exception {
        Game game = GameRun.start();
        GameRun.await("currentPage", 1, 20000);
        // the prompt: Yes (11) is above No (12)
        GameRun.press(game, GameRun.UP);
        GameRun.keyToPage(game, GameRun.FIRE, 2);
        // autoRepeat holds the sound setting, and Yes turns it on.
        assertTrue((Boolean) GameRun.get("autoRepeat"));
        assertTrue(playing(2000));
        // Options (25), Sound (13), No (12)
        GameRun.press(game, GameRun.DOWN);
        GameRun.keyToPage(game, GameRun.FIRE, 3);
        GameRun.keyToPage(game, GameRun.FIRE, 4);
        GameRun.press(game, GameRun.DOWN);
        GameRun.keyToPage(game, GameRun.FIRE, 3);
        assertFalse((Boolean) GameRun.get("autoRepeat"));
        // No Player starts within a second of turning sound off.
        assertFalse(playing(1000));
        GameRun.keyToPage(game, GameRun.RIGHT_SOFT, 2);
        // Moving the cursor over the menu starts no music while sound is off.
        GameRun.press(game, GameRun.DOWN);
        GameRun.press(game, GameRun.UP);
        assertFalse(playing(1000));
        // back on: the music starts again
        GameRun.keyToPage(game, GameRun.FIRE, 3);
        GameRun.keyToPage(game, GameRun.FIRE, 4);
        // The cursor opens on No (12), the current setting.
        assertEquals(12, GameRun.cursorItem());
        GameRun.press(game, GameRun.UP);
        GameRun.keyToPage(game, GameRun.FIRE, 3);
        assertTrue((Boolean) GameRun.get("autoRepeat"));
        assertTrue(playing(2000));
    }
}
