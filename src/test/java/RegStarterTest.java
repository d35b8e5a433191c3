/*
 * Runs RegStarter's check from a MIDlet whose class name is not Crashmi and checks that the
 * emulator constructs it but never reaches startApp.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class RegStarterTest {

    /** A MIDlet that runs the registration check as Crashmi does, under another class name. */
    public static class Stranger extends MIDlet {
        /**
         * Static, so the test can read them after Headless.main returns without holding the
         * instance.
         */
        static boolean constructed;
        static boolean started;

        public Stranger() {
            // The check runs inside the constructor, so started stays false only if it ends the
            // MIDlet before startApp.
            RegStarter.start(this);
            constructed = true;
        }

        public void startApp() {
            started = true;
        }

        public void pauseApp() {
        }

        public void destroyApp(boolean unconditional) {
        }
    }

    @Test
    public void aMidletTheAppInfoDoesNotNameIsDestroyedBeforeItStarts() {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "320", "RegStarterTest$Stranger"});
        assertTrue(Stranger.constructed);
        assertFalse(Stranger.started);
    }
}
