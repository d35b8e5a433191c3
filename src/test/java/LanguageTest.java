import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void aMultiLocaleOpensTheLanguageScreenAndTheChosenLanguagesPackIsLoaded() throws Exception {
        Game game = GameRun.start("Glu-Locale: multi");
        // the language screen (page 0), then the third language of the list
        GameRun.await("gameState", 7, 20000);
        GameRun.await("currentPage", 0, 5000);
        // The test waits up to 5 s for the effect, so the keys below are not lost in it.
        for (int i = 0; i < 100 && ((Boolean) GameRun.get("effectActive")).booleanValue(); i++) {
            Thread.sleep(50);
        }
        // Two DOWNs from the first entry reach the third.
        GameRun.press(game, GameRun.DOWN);
        GameRun.press(game, GameRun.DOWN);
        GameRun.press(game, GameRun.FIRE);
        // the sound prompt, in the chosen language: Txts_Pack_nb_2 fills the text slots
        GameRun.await("currentPage", 1, 5000);
        // All three fields show that pack 2 took effect.
        assertEquals(2, GameRun.getInt("currentPack"));
        assertEquals(2, ((short[]) GameRun.get("commandCodes"))[0]);
        assertEquals(2, GameRun.getInt("cameraX2"));
    }
}
