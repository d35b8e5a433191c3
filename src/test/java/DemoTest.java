/*
 * Runs with the demo and upsell descriptor properties on. It checks that the upsell item switches
 * to mode 4 with its URL as the status text, and that the right soft key returns to mode 0. It
 * then plays the demo's new game until the three-second limit opens page 23 in game state 24,
 * where the left soft key hands the buy URL on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class DemoTest {

    @Test
    public void theDemoEndsAtItsTimeLimitOnTheBuyScreenWhoseLinkIsHandedOnAndTheUpsellPageShowsItsLink() throws Exception {
        final List<String> requests = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(title + " " + text);
            }
        });
        Game game = GameRun.mainMenu("Glu-Demo-Enabled: true", "Glu-Demo-URL: http://buy.example/full",
                "Glu-Demo-Time-Limit: 3", "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://more.example/games");
        // the upsell page shows its link; the right soft key goes back
        GameRun.cursorTo(game, 69, 8);
        assertEquals(69, GameRun.cursorItem());
        GameRun.press(game, GameRun.FIRE);
        assertEquals(4, GameRun.getInt("mode"));
        assertEquals("http://more.example/games", GameRun.get("statusText"));
        GameRun.press(game, GameRun.RIGHT_SOFT);
        assertEquals(0, GameRun.getInt("mode"));
        // the demo's new game, played until the time limit brings the buy screen (page 23)
        GameRun.cursorTo(game, 67, 8);
        assertEquals(67, GameRun.cursorItem());
        GameRun.intoPlay(game);
        assertEquals(1, GameRun.getInt("gameState"));
        GameRun.await("currentPage", 23, 15000);
        assertEquals(24, GameRun.getInt("gameState"));
        // Polls up to 100 times, 50 ms apart, so the key is pressed only once the page's effect
        // has stopped.
        for (int i = 0; i < 100 && ((Boolean) GameRun.get("effectActive")).booleanValue(); i++) {
            Thread.sleep(50);
        }
        // An empty list here shows that reaching the buy screen alone reports nothing; only the
        // left soft key sends the link.
        assertTrue(requests.isEmpty());
        // its link goes to the device (MicroEmulator's headless device only reports it)
        GameRun.press(game, GameRun.LEFT_SOFT);
        Thread.sleep(500);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).endsWith("http://buy.example/full"));
    }
}
