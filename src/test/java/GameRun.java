import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/** Starts Crashmi in MicroEmulator's headless device at 240x320 and drives its canvas. */
final class GameRun {

    /**
     * These are the emulated device's negative key codes. Digits are sent as their character
     * codes, for example '5' as 53.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Where the emulator keeps record stores: "memory" (none at start) or "file" (under user.home). */
    static String rms = "memory";

    private GameRun() {
    }

    static Game start() throws Exception {
        return start(new String[0]);
    }

    /** Starts Crashmi with target/Crashmi.jad, the given "Name: value" lines replacing its lines of those names. */
    static Game start(String... lines) throws Exception {
        String jad = "target/Crashmi.jad";
        if (lines.length > 0) {
            // Entries are keyed by the text before the first ':'. A later line of the same name
            // replaces the earlier one but keeps its place, and new names go at the end. A line
            // with no ':' makes substring throw.
            java.util.Map<String, String> props = new java.util.LinkedHashMap<String, String>();
            java.util.List<String> all = new java.util.ArrayList<String>(
                    java.nio.file.Files.readAllLines(java.nio.file.Paths.get(jad)));
            all.addAll(java.util.Arrays.asList(lines));
            for (String line : all) {
                props.put(line.substring(0, line.indexOf(':')), line);
            }
            // The merged jad is written over target/test.jad on every call that passes lines.
            jad = "target/test.jad";
            java.nio.file.Files.write(java.nio.file.Paths.get(jad), props.values());
        }
        // With the system class loader, the Game the tests read by reflection is the same class
        // that runs.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "320", "--rms", rms, "Crashmi", "--propertiesjad", jad});
        // The canvas has up to 10 s (200 × 50 ms) to become current.
        for (int i = 0; i < 200; i++) {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof Game) {
                return (Game) current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no game screen");
    }

    /** From the start through the sound prompt (No) to the main menu. */
    static Game mainMenu(String... lines) throws Exception {
        Game game = start(lines);
        await("currentPage", 1, 20000);
        press(game, FIRE);
        await("currentPage", 2, 5000);
        return game;
    }

    /** From the main menu's New game through its pages into play. */
    static Game newGame() throws Exception {
        Game game = mainMenu();
        intoPlay(game);
        // With 0 ms this fails almost at once unless intoPlay reached play, since intoPlay gives
        // up without a word.
        await("gameState", 1, 0);
        return game;
    }

    /** With the cheats on, from the main menu's level select (item 59) by the level's item into play. */
    static Game selectLevel(int item) throws Exception {
        Game game = mainMenu("Glu-Cheats-Enable: true");
        // Each digit goes to the menu as its character code.
        for (char digit : "84832208".toCharArray()) {
            press(game, digit);
        }
        cursorTo(game, 59, 8);
        press(game, FIRE);
        await("currentPage", 22, 5000);
        cursorTo(game, item, 20);
        press(game, FIRE);
        intoPlay(game);
        return game;
    }

    /** From a level's choice or New game through its pages (FIRE where one waits) into play. */
    static void intoPlay(Game game) throws Exception {
        // There are up to 12 rounds of 1 s. FIRE is sent only if play has still not begun after
        // the wait, so no press lands in play.
        for (int i = 0; i < 12 && getInt("gameState") != 1; i++) {
            Thread.sleep(1000);
            if (getInt("gameState") != 1) {
                press(game, FIRE);
            }
        }
    }

    /** The level's sprites of that class, in the canvas's layer lists. */
    static List<Sprite> sprites(Class<?> type) throws Exception {
        List<Sprite> found = new ArrayList<>();
        // actorList holds the heads of the layer lists, and each list is walked through linkPrev
        // until null.
        for (Sprite first : (Sprite[]) get("actorList")) {
            for (Sprite s = first; s != null; s = s.linkPrev) {
                if (type.isInstance(s)) {
                    found.add(s);
                }
            }
        }
        return found;
    }

    static int count(Class<?> type) throws Exception {
        return sprites(type).size();
    }

    /** The item under the menu's cursor. */
    static int cursorItem() throws Exception {
        // The cursor is an index into itemIds, the shown page's item ids.
        return ((short[]) get("itemIds"))[getInt("cursor")];
    }

    /** DOWN on the menu, at most tries times, until the cursor is on that item. */
    static void cursorTo(Game game, int item, int tries) throws Exception {
        // This stops without a word after tries, so callers check the item themselves.
        for (int i = 0; i < tries && cursorItem() != item; i++) {
            press(game, DOWN);
        }
    }

    /** The hero steps right and strikes, at most tries times, until no enemy is left. */
    static void fightEnemies(Game game, int tries) throws Exception {
        // Each round counts the enemies again by walking every list.
        for (int i = 0; i < tries && count(Enemy.class) > 0; i++) {
            hold(game, RIGHT, 150);
            press(game, FIRE);
            Thread.sleep(300);
        }
    }

    /** A key press and release, then a few frames for the loop to take it. */
    static void press(Game game, int key) throws InterruptedException {
        // Keys are sent straight from the test's thread, and the 100 ms hold lets at least one
        // frame see the key down.
        game.keyPressed(key);
        Thread.sleep(100);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    /** A key press, then the wait until the page it leads to is up. */
    static void keyToPage(Game game, int key, int page) throws Exception {
        press(game, key);
        await("currentPage", page, 3000);
    }

    /** A key held for the given time, then released, and a few frames for the loop to take it. */
    static void hold(Game game, int key, int ms) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    /** A MIDlet that does nothing, to bring up only the emulator's device (Image, RecordStore). */
    public static class Idle extends MIDlet {
        public void startApp() {
        }

        public void pauseApp() {
        }

        public void destroyApp(boolean unconditional) {
        }
    }

    /** Brings up the headless device without the game, so Game's statics are driven by the test alone. */
    static void device() {
        // There is no jad here, and the MIDlet is Idle, so the game itself never starts.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "240", "320", "GameRun$Idle"});
    }

    static void set(String name, Object value) throws Exception {
        // Only Game's own static fields work here, since the target is null.
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls Game's static method of that name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        // The first method with that name and argument count is taken, so overloads with equal
        // counts are ambiguous. Boxed arguments must fit the parameter types as invoke unboxes
        // them.
        for (Method m : Game.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The cause is unwrapped so the test sees the game's own error or exception.
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        // Any Number field is narrowed to int, and a non-number field throws ClassCastException.
        return ((Number) get(name)).intValue();
    }

    /** Waits until the static int field has the value, or fails after the given time. */
    static void await(String name, int value, long ms) throws Exception {
        // The value is read once more after the time is up, for the failure message.
        long end = System.currentTimeMillis() + ms;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + getInt(name) + ", not " + value);
            }
            Thread.sleep(50);
        }
    }

    /** The screen rows that the canvas's paint, over an odd colour, leaves with some pixel of it. It paints in the
     * display's thread, as the emulator does, and throws what the paint throws; a paint skipped during the game's
     * update step is tried again. */
    static String unpaintedRows(Game game) throws InterruptedException {
        Image image = Image.createImage(240, 320);
        StringBuilder rows = new StringBuilder();
        int[] row = new int[240];
        // A try is repeated only if every one of the 320 rows kept the colour, which means the
        // paint was skipped. Partly painted results are returned at once.
        for (int tries = 0, left = 320; tries < 5 && left == 320; tries++) {
            Graphics g = image.getGraphics();
            // Magenta is the odd colour, so a true magenta pixel in the game would also count as
            // unpainted.
            g.setColor(0xFF00FF);
            g.fillRect(0, 0, 240, 320);
            java.util.concurrent.CountDownLatch painted = new java.util.concurrent.CountDownLatch(1);
            RuntimeException[] thrown = new RuntimeException[1];
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
                try {
                    game.paint(g);
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
                // The latch is counted down even after a RuntimeException, and the test waits on
                // it without a limit.
                painted.countDown();
            });
            painted.await();
            if (thrown[0] != null) {
                throw thrown[0];
            }
            rows.setLength(0);
            left = 0;
            for (int y = 0; y < 320; y++) {
                image.getRGB(row, 0, 240, 0, y, 240, 1);
                for (int x = 0; x < 240; x++) {
                    // The mask drops alpha, so only the colour is compared.
                    if ((row[x] & 0xFFFFFF) == 0xFF00FF) {
                        rows.append(' ').append(y);
                        left++;
                        break;
                    }
                }
            }
        }
        // Each unpainted row number comes after a space, for example " 0 319". The string is empty
        // when every row was painted.
        return rows.toString();
    }
}
