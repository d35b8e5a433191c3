import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game's text packs: each block's strings land in the text slots from its first one on. */
public class TextPackTest {

    @BeforeClass
    public static void startUp() throws Exception {
        GameRun.start();
        GameRun.await("gameState", 7, 10000);
        // the packs load after start-up (language chosen from the descriptor): wait for all six slots
        for (int i = 0; i < 200 && !packsLoaded(); i++) {
            Thread.sleep(50);
        }
    }

    /** commandCodes[0..5]: the pack each of the six slots holds, -1 for none. */
    private static boolean packsLoaded() throws Exception {
        short[] slots = (short[]) GameRun.get("commandCodes");
        for (int k = 0; k < 6; k++) {
            // -1 marks a slot that holds no pack yet.
            if (slots[k] == -1) {
                return false;
            }
        }
        return true;
    }

    private static String page(int p) throws Exception {
        return (String) GameRun.call("getPageString", p);
    }

    @Test
    public void aLineBreakEndsALineAndThePageStringLeavesItsLabelOut() throws Exception {
        // MakeResources: page 15 "Paused\nPress " + label 5 (the resume key; getPageString leaves labels out; PauseTest
        // and AboutTest read pages with their labels filled in)
        assertEquals("Paused\nPress ", page(15));
        // At width 240 only the line break splits the page, giving two lines.
        assertEquals(2, GameRun.call("countLines", 15, 240));
    }

    @Test
    public void aBlockFillsCountSlotsFromItsFirst() throws Exception {
        // pack 6, whose slot 2 is a block of two strings for pages 140 and 141; the other slots are empty
        File dir = new File(GameRun.class.getResource("GameRun.class").toURI()).getParentFile();
        // The pack goes into the folder GameRun.class was loaded from, so it is found beside the
        // game's own resources.
        DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(dir, "Txts_Pack_nb_6")));
        for (int k = 0; k < 6; k++) {
            // entry k: the distance from just past it to its block (12 empty, 16 slot 2's)
            d.writeShort((k == 2 ? 16 : 12) - (2 * k + 2));
        }
        // The empty block at 12 (first page 0, count 0) is shared by the five other entries.
        d.writeShort(0);
        d.writeShort(0);
        // Slot 2's block at 16: first page 140, two strings.
        d.writeShort(140);
        d.writeShort(2);
        d.writeUTF("First");
        d.writeUTF("Second");
        d.close();
        GameRun.set("currentPack", (byte) 6);
        GameRun.call("loadPack", 2);
        // Pages on either side of the block keep their old text.
        assertEquals("Text 139", page(139));
        assertEquals("First", page(140));
        assertEquals("Second", page(141));
        assertEquals("Text 142", page(142));
    }
}
