import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game's image banks: an entry becomes an Image of its size in its palette colour. */
public class ImageDecoderTest {

    @BeforeClass
    public static void device() {
        // Only the device is brought up, so Image works without the game starting.
        GameRun.device();
    }

    private static void assertImage(int w, int h, int argb, Image image) {
        assertEquals("width", w, image.getWidth());
        assertEquals("height", h, image.getHeight());
        int[] px = new int[1];
        // The bottom-right pixel is sampled once the size has been checked.
        image.getRGB(px, 0, 1, w - 1, h - 1, 1, 1);
        // Hex strings make a failure readable, and alpha is included, so the pixel must be opaque.
        assertEquals("colour", Integer.toHexString(argb), Integer.toHexString(px[0]));
    }

    @Test
    public void theCodesHighBytePicksTheBankAndItsLowByteTheEntry() {
        // bank 98: #3 40x16 colour 11, #6 120x24 colour 15; bank 120: #1 16x24 colour 3 (MakeResources)
        assertImage(40, 16, 0xFF404040, Game.loadSprite((short) 0x6203));
        assertImage(120, 24, 0xFF203060, Game.loadSprite((short) 0x6206));
        assertImage(16, 24, 0xFF30A040, Game.loadSprite((short) 0x7801));
    }

    @Test
    public void aBatchReadsItsEntriesInOnePassThroughTheBank() {
        // images 0 and 1 take bank 98's entries 2 (16x16, colour 3) and 6
        Image[] images = Game.loadImages((byte) 98, null, new short[] {0, 1},
                new short[][] {{2, 0, 0}, {6, 0, 0}}, -1L);
        assertImage(16, 16, 0xFF30A040, images[0]);
        assertImage(120, 24, 0xFF203060, images[1]);
    }
}
