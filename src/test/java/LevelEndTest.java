import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 8: each level's end leads on, to the next level or through the world map to the next, up to the ending. */
public class LevelEndTest {

    @Test
    public void fromTheFirstLevelThroughTheWorldMapToTheEnding() throws Exception {
        Game game = GameRun.newGame();
        List<Integer> played = new ArrayList<Integer>();
        // There are up to 600 rounds, and the loop ends on the ending page, 20.
        for (int i = 0; i < 600 && GameRun.getInt("currentPage") != 20; i++) {
            int state = GameRun.getInt("gameState");
            if (state == 1) {
                // A moment of play passes before the paint is checked.
                Thread.sleep(300);
                played.add(GameRun.getInt("currentStage"));
                // each theme's layers cover the screen: painted over an odd colour, no row keeps it
                assertEquals("level " + GameRun.getInt("currentStage"), "", GameRun.unpaintedRows(game));
                // the level-end event, fired as the beaten boss or the last Mine fires it
                Game.fireEvent((short) 101);
                // Waiting 1.5 s lets the state leave play. A level still in play at the next round
                // would be listed twice.
                Thread.sleep(1500);
            } else if (state == 9 && GameRun.getInt("currentLevel") == -2 || state == 20) {
                // the world map (saved as level -2): once the view rests on its node, RIGHT along the chain past the
                // levels done, then FIRE takes the exit; or a story page
                Thread.sleep(500);
                // There are at most 9 RIGHTs, 600 ms apart. state is read once per round, so only
                // the other two fields change inside the loop.
                for (int j = 0; j < 9 && state == 9 && ((byte[]) GameRun.get("keyStates"))[GameRun.getInt("animState")] == 2
                        && (GameRun.getInt("activeMask") & 2) != 0; j++) {
                    GameRun.press(game, GameRun.RIGHT);
                    Thread.sleep(600);
                }
                GameRun.press(game, GameRun.FIRE);
            } else {
                // Other states are polled every 100 ms.
                Thread.sleep(100);
            }
        }
        // the intro levels, each world's three levels and its boss, the hubs between, and the last level
        assertEquals(Arrays.asList(5, 20, 0, 9, 2, 13, 8, 0, 3, 14, 21, 22, 17, 3, 7, 11, 23, 24, 18, 7, 19), played);
        // the ending page, whose item goes back to the main menu with no level kept
        assertEquals(20, GameRun.getInt("currentPage"));
        // Up to 10 FIREs are sent to get back to the main menu.
        for (int i = 0; i < 10 && GameRun.getInt("currentPage") != 2; i++) {
            GameRun.press(game, GameRun.FIRE);
            Thread.sleep(500);
        }
        assertEquals(2, GameRun.getInt("currentPage"));
        assertEquals(-1, GameRun.getInt("currentLevel"));
    }
}
