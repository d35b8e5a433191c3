import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: Help (the controls text) and About, which shows the descriptor's MIDlet-Version. */
public class AboutTest {

    /** The text of item id as the page draws it, labels filled in. */
    private static String text(int id) throws Exception {
        byte[] bytes = (byte[]) GameRun.call("loadPageData", id);
        char[] chars = (char[]) GameRun.get("charTable");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // & 0xff reads each byte as 0 to 255 to index charTable. The byte -2 becomes a line
            // break instead.
            s.append(bytes[i] == -2 ? '\n' : chars[bytes[i] & 0xff]);
        }
        return s.toString();
    }

    @Test
    public void helpShowsTheControlsAndAboutTheVersion() throws Exception {
        Game game = GameRun.mainMenu();
        // Help (26): Controls (73), About (27)
        GameRun.press(game, GameRun.UP);
        GameRun.keyToPage(game, GameRun.FIRE, 8);
        GameRun.keyToPage(game, GameRun.FIRE, 10);
        assertTrue(text(76).contains("jump"));
        // RIGHT_SOFT goes back to page 8 before About is chosen one item down.
        GameRun.keyToPage(game, GameRun.RIGHT_SOFT, 8);
        GameRun.press(game, GameRun.DOWN);
        GameRun.keyToPage(game, GameRun.FIRE, 11);
        String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        // The descriptor's version must be 1.0.1 and must appear in item 28's text.
        assertEquals("1.0.1", version);
        String about = text(28);
        assertTrue(about, about.contains(version));
        GameRun.keyToPage(game, GameRun.RIGHT_SOFT, 8);
    }
}
