import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Job 9: the progress the game saves in Crash08RMS record 1 is what it loads at the next start. */
public class SaveTest {

    /** The emulator's record stores in files under target/, for both runs. */
    static void storeInFiles() {
        // The emulator keeps its stores under user.home; both JVMs set it the same, so they share
        // one file.
        System.setProperty("user.home", new File("target/rms-home").getAbsolutePath());
        GameRun.rms = "file";
    }

    /** The first run, in a JVM of its own: a new game into its first level, then the JVM ends. */
    public static void main(String[] args) throws Exception {
        storeInFiles();
        int status = 1;
        try {
            GameRun.newGame();
            status = 0;
        } finally {
            // Exit in finally: status 0 only when newGame returned, and the JVM ends even with
            // game threads still running.
            System.exit(status);
        }
    }

    @Test
    public void theLevelPlayedInTheFirstRunIsLoadedAtTheSecondStart() throws Exception {
        // The old store is deleted, so the record read below is the first run's.
        new File("target/rms-home/.microemulator/suite-Crashmi/Crash08RMS.rs").delete();
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "SaveTest").redirectErrorStream(true)
                .redirectOutput(new File("target/SaveTest-first-run.log")).start();
        // Status 0 means the first run reached play, so its save was made.
        assertEquals("the first run reached play", 0, first.waitFor());

        storeInFiles();
        GameRun.start();
        GameRun.await("currentPage", 1, 20000);
        // loadState at the start: the level (5, a new game's first) and its block (a new game's latches are 16)
        assertEquals(5, GameRun.getInt("currentLevel"));
        assertEquals(16, ((byte[]) GameRun.get("keyLatches"))[9]);
    }
}
