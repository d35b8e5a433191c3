import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: the progress the game saves in Crash08RMS record 1 is what it loads at the next start. */
public class SaveTest {

    /** The MIDlet as GameRun starts it, but with the emulator's record stores in files under target/. */
    static Game start() throws Exception {
        System.setProperty("user.home", new File("target/rms-home").getAbsolutePath());
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--rms", "file", "Crashmi", "--propertiesjad", "target/Crashmi.jad"});
        for (int i = 0; i < 200; i++) {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof Game) {
                return (Game) current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no game screen");
    }

    /** The first run, in a JVM of its own: a new game into its first level, then the JVM ends. */
    public static void main(String[] args) throws Exception {
        Game game = start();
        GameRun.await("currentPage", 1, 20000);
        GameRun.press(game, GameRun.FIRE);
        GameRun.await("currentPage", 2, 5000);
        for (int i = 0; i < 12 && GameRun.getInt("gameState") != 1; i++) {
            GameRun.press(game, GameRun.FIRE);
            Thread.sleep(1000);
        }
        System.exit(GameRun.getInt("gameState") == 1 ? 0 : 1);
    }

    @Test
    public void theLevelPlayedInTheFirstRunIsLoadedAtTheSecondStart() throws Exception {
        new File("target/rms-home/.microemulator/suite-Crashmi/Crash08RMS.rs").delete();
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "SaveTest").redirectErrorStream(true)
                .redirectOutput(new File("target/SaveTest-first-run.log")).start();
        assertEquals("the first run reached play", 0, first.waitFor());

        start();
        GameRun.await("currentPage", 1, 20000);
        // loadState at the start: the level (5, a new game's first) and its block (a new game's latches are 16)
        assertEquals(5, GameRun.getInt("currentLevel"));
        assertEquals(16, ((byte[]) GameRun.get("keyLatches"))[9]);
    }
}
