import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: hideNotify in play holds the game until the resume key ('5', the key the pause text names). */
public class PauseTest {

    @Test
    public void hideNotifyPausesThePlayAndTheKeyResumesIt() throws Exception {
        Game game = GameRun.newGame();
        game.hideNotify();
        Thread.sleep(300);
        // Bits 0 and 1 of stateFlags are both set while the game is held; the resume key leaves
        // only bit 0.
        assertEquals(3, GameRun.getInt("stateFlags") & 3);
        // the pause frame (page 15) names the key
        byte[] text = (byte[]) GameRun.call("loadPageData", 15);
        // The page's last byte, looked up in charTable, gives the key its label shows.
        assertEquals('5', ((char[]) GameRun.get("charTable"))[text[text.length - 1] & 0xff]);
        // the clock stands still and other keys are dropped
        long now = ((Long) GameRun.get("now")).longValue();
        GameRun.press(game, GameRun.FIRE);
        GameRun.press(game, GameRun.LEFT_SOFT);
        assertEquals(now, ((Long) GameRun.get("now")).longValue());
        assertEquals(3, GameRun.getInt("stateFlags") & 3);
        assertEquals(1, GameRun.getInt("gameState"));
        // 53 is the key code of '5'.
        GameRun.press(game, 53);
        assertEquals(1, GameRun.getInt("stateFlags") & 3);
        Thread.sleep(300);
        assertEquals(1, GameRun.getInt("gameState"));
        // The clock moves again once play resumes.
        org.junit.Assert.assertTrue(((Long) GameRun.get("now")).longValue() > now);
    }
}
