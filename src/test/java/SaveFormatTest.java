/*
 * Sets Game's static fields by reflection on a headless device with no game running, calls
 * saveState, overwrites the fields and calls loadState, then checks that the values came back
 * through record 1 of Crash08RMS. One test saves with a level set; the other saves with
 * currentLevel -1, where the level's block is neither written nor read. The store is deleted once
 * both tests are done.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Game's save: what saveState writes to Crash08RMS record 1, loadState reads back. */
public class SaveFormatTest {

    @BeforeClass
    public static void device() {
        // Only the device is needed here, for RecordStore.
        GameRun.device();
    }

    @AfterClass
    public static void dropTheStore() throws Exception {
        RecordStore.deleteRecordStore("Crash08RMS");
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Crash08RMS", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    private static void put(Object... namesAndValues) throws Exception {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            GameRun.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    private static byte[] bytes(String name) throws Exception {
        return (byte[]) GameRun.get(name);
    }

    @Test
    public void aLevelInPlaySurvivesWithTheUnlocksAndScores() throws Exception {
        byte[] unlocks = {1, 1, 1, 2, 2, 1, 0, 0, 0, 0, 0, 0, 1, 1};
        System.arraycopy(unlocks, 0, bytes("keyStates"), 0, 14);
        bytes("keyLatches")[9] = 7;
        bytes("itemData")[2] = -1;
        // cameraPixelX and bonusTimer are negative, and cameraPixelY and bonusScore lie beyond a
        // short's range, so each field's width and sign are checked.
        put("cameraX2", 3, "currentLevel", (byte) 7, "cameraPixelX", -1234, "cameraPixelY", 70000,
                "bonusLives", (byte) 5, "bonusTimer", (short) -300, "bonusScore", 123456789, "autoRepeat", true,
                "dirty", true);
        Game.saveState();
        // Byte 0 holds cameraX2 (the language, 3) and byte 1 the level, 7.
        assertEquals("language", 3, record()[0]);
        assertEquals("level", 7, record()[1]);

        // Every field gets another value before loading, so each assertion below can pass only
        // through loadState.
        java.util.Arrays.fill(bytes("keyStates"), (byte) 0);
        bytes("keyLatches")[9] = 0;
        bytes("itemData")[2] = 0;
        put("cameraX2", 0, "currentLevel", (byte) -1, "cameraPixelX", 0, "cameraPixelY", 0,
                "bonusLives", (byte) 0, "bonusTimer", (short) 0, "bonusScore", 0, "autoRepeat", false);
        GameRun.call("loadState");
        assertEquals(3, GameRun.getInt("cameraX2"));
        assertEquals(7, GameRun.getInt("currentLevel"));
        assertArrayEquals(unlocks, bytes("keyStates"));
        assertEquals(7, bytes("keyLatches")[9]);
        assertEquals(-1234, GameRun.getInt("cameraPixelX"));
        assertEquals(70000, GameRun.getInt("cameraPixelY"));
        assertEquals(-1, bytes("itemData")[2]);
        assertEquals(5, GameRun.getInt("bonusLives"));
        assertEquals(-300, GameRun.getInt("bonusTimer"));
        assertEquals(123456789, GameRun.getInt("bonusScore"));
        assertEquals(true, GameRun.get("autoRepeat"));
    }

    @Test
    public void withNoLevelTheLevelBlockIsLeftOutOnBothSides() throws Exception {
        bytes("keyStates")[4] = 1;
        put("currentLevel", (byte) -1, "bonusScore", 42, "autoRepeat", true, "dirty", true);
        Game.saveState();
        // language, level, then 9 item bytes, 5 flag bytes, a short, an int and the repeat flag
        assertEquals(2 + 9 + 5 + 2 + 4 + 1, record().length);

        // keyStates[4] set to 2 must survive loadState, because with level -1 that block is not
        // read. currentLevel 3 must still revert to -1, and bonusScore and autoRepeat must come
        // back as 42 and true.
        bytes("keyStates")[4] = 2;
        put("currentLevel", (byte) 3, "bonusScore", 0, "autoRepeat", false);
        GameRun.call("loadState");
        assertEquals(-1, GameRun.getInt("currentLevel"));
        assertEquals("not read", 2, bytes("keyStates")[4]);
        assertEquals(42, GameRun.getInt("bonusScore"));
        assertEquals(true, GameRun.get("autoRepeat"));
    }
}
