/*
 * Loads animated sprite types from per-type binary streams into static tables and hands out pooled
 * instances that step through a type's frame sequences and draw their parts with
 * Graphics.drawRegion. createWithData parses a type's stream on its first use, loadFrames fills
 * the instance's images from a per-type image cache and loads any that are missing, and setFilter
 * with refreshVisibleParts picks which parts of the current sequence are drawn. update moves
 * frameIndex and dataPos forward by elapsed time, and paint reads the current frame's part records
 * at dataPos. release returns the instance to the pool and drops cached images once nothing
 * references them. The tables, the cache and the paint scratch fields are static and shared by
 * every instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite2 extends PoolNode
{
    /**
     * Building the pool's first instance in this initializer also runs the constructor's one-time
     * setup of the shared tables.
     */
    private static NodePool pool = new NodePool(new AnimatedSprite2(), 10, 10);

    // Allocated once as the marker that the shared tables exist.
    private static byte[][][] reservedData;

    /**
     * Per type, one byte array per sequence: bytes 0 to 3 hold the signed x and y offsets and the
     * unsigned width and height, byte 4 the part count P and byte 5 the frame count. Then come P
     * part filter ids, then, for each frame, one duration byte followed by P four-byte part
     * records (region index, x offset, y offset, transform index).
     */
    private static byte[][][] frameData;

    /**
     * Per type: region count, filter id count, image count and shared image count, then one filter
     * id per image, so image i's filter id is at index i + 4.
     */
    private static short[][] frameInfo;

    /**
     * Per type, five shorts per region: the index of the image the region lies in, then x, y,
     * width and height within that image.
     */
    private static short[][] frameRegions;

    /**
     * Six slots per type. Slot typeId*6 holds the images whose index is below the shared image
     * count, and every instance of the type uses it. Slots typeId*6+1 to typeId*6+5 each hold the
     * remaining images for one cache key.
     */
    private static Image[][] imageCache;

    /**
     * The key held by each cache slot; -1 marks the slot as free.
     */
    private static long[] cacheKeys;

    /**
     * The number of live instances referencing each cache slot; when it reaches zero, release
     * drops the slot's images.
     */
    private static byte[] cacheRefs;

    /**
     * Indexed by the code mapFlipCode produces (0 to 7) and passed as the transform argument of
     * drawRegion, so each value is one of the MIDP Sprite transform constants.
     */
    private static int[] transformMap = {
            0,
            1,
            2,
            5,
            3,
            6,
            4,
            7
    };

    /**
     * Told through onTick when a play-once run ends while bit 0x20 is set.
     */
    private AnimatedSprite listener = null;
    private int typeId;
    private int sequenceIndex;
    private int frameIndex;
    /**
     * Offset in sequenceData of the current frame's duration byte; setFrame and update keep it in
     * step with frameIndex.
     */
    public int dataPos;
    /**
     * Adds up elapsed time multiplied by the absolute speed; a frame ends once this exceeds the
     * frame's duration byte times 1000.
     */
    private int frameTimer;
    private int spareFlag;
    /**
     * Bits: 0x4 playing, 0x8 stop at the end of the sequence, 0x20 notify the listener at that
     * stop, 0x40 swap which end the stop lands on, 0x80 hidden, 0x100 drop leftover time after
     * each frame step; paint clears 0x2.
     */
    private int flags;
    /**
     * The cache slot this instance holds a reference on for its non-shared images, or -1 when no
     * slot was free.
     */
    private int cacheSlot;
    /**
     * Indices of the current sequence's parts that paint draws; refreshVisibleParts rebuilds it.
     */
    private byte[] visibleIndices;
    private byte filterCount;
    /**
     * Active filter ids, of which only the first filterCount entries count. The array is sized to
     * the type's filter id count, which limits how many ids can be active at once.
     */
    private byte[] filterIds;
    /**
     * The last screen x and y the box was drawn at, then the width and height of the current
     * sequence's box.
     */
    private short[] bounds;
    /**
     * Indexed by image index; an entry stays null when its image's filter id was not requested
     * when loading.
     */
    private Image[] frames;
    public byte[] sequenceData;
    private int spareCounter;
    /**
     * Playback rate and direction. Creation sets 100, a negative value plays backward, and the
     * magnitude scales how fast frameTimer fills.
     */
    private int speed;
    /**
     * Remaining blink time: zero means no blink, and a negative value blinks until it is changed.
     */
    private int durationLeft;
    private int effectTimer;
    private int effectLimit;
    /**
     * Index of the current sequence's final frame, which is the frame count minus one.
     */
    private int lastFrame;
    /**
     * Fixed-point scale used by getBounds, where 128 means 1.0.
     */
    private int scaleX = 128;
    private int scaleY = 128;

    /**
     * Set by update when the latest frame step in that call wrapped or stopped past either end of
     * the sequence.
     */
    public boolean frameChanged;

    /**
     * Screen rectangle that paint culls against; the first createWithData call creates it.
     */
    private static short[] clipRect;
    private static int[] savedRect = new int[4];

    /**
     * Scratch values written during paint and shared by all instances, so they hold only the
     * values from the latest paint call.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Offset of the last part paint drew, relative to the position passed to paint.
     */
    public static int partOffsetX;
    public static int partOffsetY;

    private static Image currentImage;
    private static int regionW;
    private static int regionH;
    private static int screenX;
    private static int screenY;

    /**
     * Turns a transform code from the data stream into an index into transformMap: 1, 2, 4, 8, 16,
     * 5 and 6 become 1 to 7, and any other value becomes 0. For example, a stored 8 becomes 4,
     * which transformMap turns into 3.
     */
    private static byte mapFlipCode(final int n) {
        switch (n) {
            default: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 4: {
                return 3;
            }
            case 8: {
                return 4;
            }
            case 16: {
                return 5;
            }
            case 5: {
                return 6;
            }
            case 6: {
                return 7;
            }
        }
    }

    protected AnimatedSprite2() {
        // Each instance owns its bounds array, which is reused across pool cycles.
        this.bounds = new short[4];
        // The shared tables are built once by whichever instance is constructed first; 35 types
        // (0 to 34) and 210 cache slots (six per type) are fixed sizes, so a typeId of 35 or more
        // indexes past these arrays.
        if (AnimatedSprite2.reservedData == null) {
            AnimatedSprite2.reservedData = new byte[35][][];
            AnimatedSprite2.frameData = new byte[35][][];
            AnimatedSprite2.frameInfo = new short[35][];
            AnimatedSprite2.frameRegions = new short[35][];
            AnimatedSprite2.imageCache   = new Image[210][];

            AnimatedSprite2.cacheKeys = new long[210];
            // Marks every slot free so loadFrames can claim it for a key.
            for (int i = 0; i < 210; ++i) {
                AnimatedSprite2.cacheKeys[i] = -1L;
            }
            AnimatedSprite2.cacheRefs = new byte[210];
        }
    }

    /**
     * Returns a new instance; after the first construction the constructor skips the table setup.
     */
    public final PoolNode newInstance() {
        return new AnimatedSprite2();
    }

    /**
     * Rebinds sequenceData to the current sequence and collects the parts to draw. A part whose
     * filter id is 0 is always drawn; any other part is drawn only when its id is among the active
     * filterIds. For example, with part ids {0, 3, 5} and active filters {5}, visibleIndices
     * becomes {0, 2}.
     */
    private void refreshVisibleParts() {
        final int index = 1 * this.sequenceIndex;
        this.sequenceData = AnimatedSprite2.frameData[this.typeId][index];

        int visibleCount = 0;
        // Sized for the case where every part is visible, then trimmed by the copy below.
        final byte[] array = new byte[this.sequenceData[4]];

        for (byte b = 0; b < this.sequenceData[4]; ++b) {
            final byte b2 = (byte)((this.sequenceData[b + 6] == 0) ? 1 : 0);
            byte b3 = b2;

            if (b2 == 0) {
                for (int i2 = 0; i2 < this.filterCount; ++i2) {
                    if (this.sequenceData[b + 6] == this.filterIds[i2]) {
                        b3 = 1;
                        break;
                    }
                }
            }

            if (b3 != 0) {
                array[visibleCount++] = b;
            }
        }
        this.visibleIndices = new byte[visibleCount];
        System.arraycopy(array, 0, this.visibleIndices, 0, visibleCount);
    }

    /**
     * Fills frames with the images this instance needs, taking them from the cache where present
     * and loading the rest. An image is needed when its filter id is 0 or appears in array. Images
     * below the shared image count live in the type's shared slot; the rest live in the slot found
     * or claimed for key n, or in the shared slot when n is -1.
     */
    private void loadFrames(byte[] array, final long n) {
        final byte n2 = (byte)this.typeId;
        final short n3 = AnimatedSprite2.frameInfo[n2][2];
        final short n4 = AnimatedSprite2.frameInfo[n2][3];
        this.frames = new Image[n3];

        int cacheSlot = -1;
        if (n != -1L) {
            int n6 = -1;
            // Searches the type's five keyed slots for n and notes the first free one. If n is
            // absent and no slot is free, cacheSlot stays -1 and images past the shared count are
            // loaded without being cached.
            for (int i = n2 * 6 + 1; i < (n2 + 1) * 6; ++i) {
                if (AnimatedSprite2.cacheKeys[i] == n) {
                    cacheSlot = i;
                    break;
                }
                if (n6 == -1 && AnimatedSprite2.cacheKeys[i] == -1L) {
                    n6 = i;
                }
            }
            if (cacheSlot == -1 && n6 != -1) {
                AnimatedSprite2.cacheKeys[n6] = n;
                cacheSlot = n6;
            }
        } else {
            // With no key the shared slot serves all images, so it gains two references in this
            // method, and release removes both.
            cacheSlot = n2 * 6;
        }
        this.cacheSlot = cacheSlot;

        if (cacheSlot != -1) {
            AnimatedSprite2.cacheRefs[cacheSlot]++;
            if (AnimatedSprite2.imageCache[cacheSlot] == null) {
                AnimatedSprite2.imageCache[cacheSlot] = new Image[n3];
            }
        }

        // Every instance also references the shared slot, which holds the images below the shared
        // image count.
        AnimatedSprite2.cacheRefs[n2 * 6]++;
        if (AnimatedSprite2.imageCache[n2 * 6] == null) {
            AnimatedSprite2.imageCache[n2 * 6] = new Image[n3];
        }

        // array2 marks needed image indices, with -1 meaning not needed, and array3 gives each
        // needed image its source index; both go to the loaders.
        final short[] array2     = new short[n3];
        final short[][] array3 = new short[n3][2];

        for (int i = 0; i < n3; ++i) {
            array2[i] = -1;
        }

        if (array == null) {
            // Without a list, every filter id from 1 up to the count minus one is requested; for
            // example, a filter id count of 4 gives {1, 2, 3}.
            final int b = AnimatedSprite2.frameInfo[n2][1] - 1;
            array = new byte[b];
            for (byte b2 = 0; b2 < b; ++b2) {
                array[b2] = (byte)(b2 + 1);
            }
        }

        for (short n5 = 0; n5 < n3; ++n5) {
            // The extra pass with j equal to array.length tests filter id 0, so images tagged 0
            // are loaded whatever the list holds.
            for (int j = 0; j <= array.length; ++j) {
                byte b2;
                if (j == array.length) {
                    b2 = 0;
                }
                else {
                    b2 = array[j];
                }

                if (AnimatedSprite2.frameInfo[n2][n5 + 4] == b2) {
                    array2[n5] = n5;
                    array3[n5][0] = n5;
                    array3[n5][1] = 0;

                    // Cached images are copied in first; entries left null are the ones the
                    // loaders fill.
                    if (n5 < n4) {
                        this.frames[n5] = AnimatedSprite2.imageCache[n2 * 6][n5];
                    }
                    else if (cacheSlot != -1) {
                        this.frames[n5] = AnimatedSprite2.imageCache[cacheSlot][n5];
                    }
                    break;
                }
            }
        }

        final int n7 = n2;
        boolean b3 = false;
        // Types 30 to 34 load through buildImages, and every other type through
        // EventManager.loadImages.
        if (n7 == 30 || n7 == 32 || n7 == 31 || n7 == 33 || n7 == 34) {
            b3 = true;
        }

        if (!b3) {
            EventManager.loadImages((byte)n2, this.frames, array2, array3, n);
        }
        else {
            buildImages(n2, this.frames, array2, array3, n, false);
        }

        // Store loaded images back into the shared caches
        for (int k = 0; k < n4; ++k) {
            if (this.frames[k] != null) {
                AnimatedSprite2.imageCache[n2 * 6][k] = this.frames[k];
            }
        }
        // Images past the shared count are written back only when a slot was obtained.
        for (int k = n4; k < n3 && cacheSlot != -1; ++k) {
            if (this.frames[k] != null) {
                AnimatedSprite2.imageCache[cacheSlot][k] = this.frames[k];
            }
        }
    }

    /**
     * Uses no filter list and no cache key: images for every filter id are loaded, but only parts
     * with filter id 0 start out visible.
     */
    public static AnimatedSprite2 create(final int n) {
        return createWithData(n, null, -1L);
    }

    /**
     * Takes an instance from the pool, resets its playback state and parses type n's stream if the
     * type has no tables yet. It then loads images, applies array as the filter list and selects
     * sequence 0. It returns null for n of -1, and any exception while parsing is caught and
     * ignored.
     */
    public static AnimatedSprite2 createWithData(final int n, final byte[] array, final long n2) {
        // The cull rectangle is made once, from the screen size at the first call.
        if (AnimatedSprite2.clipRect == null) {
            AnimatedSprite2.clipRect = new short[] {
                0,
                0,
                (short)EventManager.screenWidth,
                (short)EventManager.screenHeight
            };
        }
        if (n == -1) {
            return null;
        }

        final AnimatedSprite2 li2;
        (li2 = (AnimatedSprite2) pool.obtain()).typeId         = (short)n;
        li2.sequenceIndex = 0;
        li2.frameIndex    = 0;
        li2.dataPos       = 0;
        li2.frameTimer    = 0;
        li2.spareFlag     = 0;
        li2.flags         = 0;
        li2.speed         = 100;
        li2.durationLeft  = 0;
        li2.effectTimer   = 0;
        li2.effectLimit   = 0;
        li2.spareCounter  = 0;
        li2.lastFrame     = 0;
        li2.frameChanged  = false;

        // Later instances of the same type reuse the parsed tables.
        if (AnimatedSprite2.frameData[n] == null) {
            try {
                final int n3 = n;
                DataInputStream dataInputStream = null;
                final StringBuffer sb = new StringBuffer();
                try {
                    // The resource name is 'c' followed by the type number; for example, type 12
                    // reads "c12". If opening fails, the stream stays null and the first read
                    // throws into the outer catch.
                    dataInputStream = EventManager.openStream(sb.append('c').append(n3).append("").toString());
                }
                catch (final Exception ex2) {
                }

                // Bit 0 of the header selects the wide layout in which each part's region index is
                // stored as a short; the per-frame test for the same bit below reads that layout.
                final int unsignedByte = dataInputStream.readUnsignedByte();
                {
                    final int unsignedByte2 = dataInputStream.readUnsignedByte(); // region count
                    final int unsignedByte3 = dataInputStream.readUnsignedByte(); // filter id count
                    final int unsignedByte4 = dataInputStream.readUnsignedByte(); // image count
                    final int unsignedByte5 = dataInputStream.readUnsignedByte(); // shared image count

                    // The four header values come first, followed by one filter id per image.
                    AnimatedSprite2.frameInfo[n] = new short[unsignedByte4 + 4];
                    AnimatedSprite2.frameInfo[n][0] = (short)unsignedByte2;
                    AnimatedSprite2.frameInfo[n][1] = (short)unsignedByte3;
                    AnimatedSprite2.frameInfo[n][2] = (short)unsignedByte4;
                    AnimatedSprite2.frameInfo[n][3] = (short)unsignedByte5;

                    AnimatedSprite2.frameRegions[n] = new short[unsignedByte2 * 5];

                    for (int i = 0; i < unsignedByte4; ++i) {
                        // The number of regions lying in image i.
                        final int unsignedByte6 = dataInputStream.readUnsignedByte();
                        AnimatedSprite2.frameInfo[n][i + 4] = (short)dataInputStream.readUnsignedByte();

                        for (int j = 0; j < unsignedByte6; ++j) {
                            // Each region record is stored at its own index times five, whatever
                            // order the records arrive in, and its first field records the image
                            // index i.
                            final int unsignedByte7 = dataInputStream.readUnsignedByte();
                            int n4 = 0;
                            final int n5 = unsignedByte7 * 5;
                            AnimatedSprite2.frameRegions[n][n4++ + n5] = (short)i;
                            for (int k = 1; k < 5; ++k) {
                                AnimatedSprite2.frameRegions[n][n4++ + n5] = dataInputStream.readShort();
                            }
                        }
                    }

                    final int unsignedByte8 = dataInputStream.readUnsignedByte(); // sequences
                    AnimatedSprite2.frameData[n] = new byte[unsignedByte8][];

                    for (int l = 0; l < unsignedByte8; ++l) {
                        // The sequence's six-byte header: four box bytes, then the part count and
                        // the frame count.
                        final byte[] array3 = new byte[6];

                        // bounding box: x offset, y offset, width, height
                        for (int m = 0; m < 4; ++m) {
                            array3[m] = dataInputStream.readByte();
                        }

                        final int unsignedByte9 = dataInputStream.readUnsignedByte();
                        final byte[] array4 = new byte[unsignedByte9];
                        // One filter id per part, compared against filterIds by
                        // refreshVisibleParts.
                        for (int n6 = 0; n6 < unsignedByte9; ++n6) {
                            array4[n6] = dataInputStream.readByte();
                        }
                        final int unsignedByte10 = dataInputStream.readUnsignedByte();
                        array3[4] = (byte)unsignedByte9;
                        array3[5] = (byte)unsignedByte10;

                        // The size is 6 header bytes, P filter ids, and per frame one duration
                        // byte plus four bytes per part; for example, P = 3 with 2 frames gives 6
                        // + 3 + 2 * 13 = 35.
                        AnimatedSprite2.frameData[n][l] =
                                new byte[unsignedByte9 + 6 + unsignedByte10 * (unsignedByte9 * 4 + 1)];

                        System.arraycopy(array3, 0, AnimatedSprite2.frameData[n][l], 0, 6);
                        System.arraycopy(array4, 0, AnimatedSprite2.frameData[n][l], 6, unsignedByte9);

                        int n7 = unsignedByte9 + 6;
                        // Bytes per frame, counting the duration byte.
                        final int n8 = unsignedByte9 * 4 + 1;

                        // Each duration is the read short divided by 10 and stored in one byte;
                        // update reads it back unsigned and multiplies it by 1000.
                        for (int n9 = 0; n9 < unsignedByte10; ++n9) {
                            // frame duration
                            AnimatedSprite2.frameData[n][l][n7++] = (byte)(dataInputStream.readShort() / 10);

                            // In the narrow layout, each part's four values are read as bytes, and
                            // every fourth one (the transform) goes through mapFlipCode.
                            if ((unsignedByte & 0x1) != 0x1) {
                                for (int n12 = 1; n12 < n8; ++n12) {
                                    if (n12 % 4 == 0) {
                                        AnimatedSprite2.frameData[n][l][n7++] = mapFlipCode(dataInputStream.readByte());
                                    }
                                    else {
                                        AnimatedSprite2.frameData[n][l][n7++] = dataInputStream.readByte();
                                    }
                                }
                            }
                            else {
                                for (int n13 = 1; n13 < n8; ++n13) {
                                    if (n13 % 4 == 1) {
                                        // The wide layout stores the region index as a short, but
                                        // only its low byte is kept; paint reads it unsigned and
                                        // treats 255 as an empty part.
                                        AnimatedSprite2.frameData[n][l][n7++] = (byte)dataInputStream.readShort();
                                    }
                                    else if (n13 % 4 == 0) {
                                        AnimatedSprite2.frameData[n][l][n7++] = mapFlipCode(dataInputStream.readByte());
                                    }
                                    else {
                                        AnimatedSprite2.frameData[n][l][n7++] = dataInputStream.readByte();
                                    }
                                }
                            }
                        }
                    }

                    dataInputStream.close();
                }
            }
            catch (final Exception ex3) {
            }
        }

        // Loading uses the raw list, so a null list loads images for every filter id, even though
        // setFilter(null) below leaves only id 0 parts visible.
        li2.loadFrames(array, n2);
        li2.filterIds = new byte[AnimatedSprite2.frameInfo[n][1]];
        // setFilter runs refreshVisibleParts, which binds sequenceData to sequence 0 before the
        // bounds below read it.
        li2.setFilter(array);

        final AnimatedSprite2 li = li2;
        li2.bounds[2] = (short)(li.sequenceData[2] & 255);
        li.bounds[3] = (short)(li.sequenceData[3] & 255);

        return li2;
    }

    /**
     * Returns the instance to the pool and drops its cache references. When the keyed slot's count
     * reaches zero, its images and key are cleared; when the shared slot's count reaches zero, its
     * images are cleared. Scale and listener are reset for reuse.
     */
    public final void release() {
        this.filterIds = null;
        this.visibleIndices = null;
        this.sequenceData = null;
        pool.recycle(this);
        final AnimatedSprite2 li = this;
        final AnimatedSprite2 li2 = this;

        if (li2.cacheSlot != -1) {
            final byte[] cacheRefs = AnimatedSprite2.cacheRefs;
            final int cacheSlot = li2.cacheSlot;
            --cacheRefs[cacheSlot];

            if (AnimatedSprite2.cacheRefs[li2.cacheSlot] == 0) {
                if (AnimatedSprite2.imageCache[li2.cacheSlot] != null) {
                    for (int i = 0; i < AnimatedSprite2.imageCache[li2.cacheSlot].length; ++i) {
                        AnimatedSprite2.imageCache[li2.cacheSlot][i] = null;
                    }
                    AnimatedSprite2.imageCache[li2.cacheSlot] = null;
                }
                AnimatedSprite2.cacheKeys[li2.cacheSlot] = -1L;
            }
        }

        final int n = li2.typeId * 6;
        // The shared slot's count is decremented only while it is positive.
        if (AnimatedSprite2.cacheRefs[n] > 0) {
            --AnimatedSprite2.cacheRefs[n];
            if (AnimatedSprite2.cacheRefs[n] == 0 &&
                    AnimatedSprite2.imageCache[n] != null) {
                for (int j = 0; j < AnimatedSprite2.imageCache[n].length; ++j) {
                    AnimatedSprite2.imageCache[n][j] = null;
                }
                AnimatedSprite2.imageCache[n] = null;
            }
        }

        li.frames = null;
        this.scaleX = 128;
        this.scaleY = 128;
        this.listener = null;
    }

    /**
     * Advances blinking and playback by n units of elapsed time and returns true when a frame step
     * or a visibility toggle happened. frameTimer grows by n * |speed|, and a frame ends when it
     * exceeds the duration times 1000. For example, with speed 100, a stored duration of 5 and n =
     * 120, frameTimer reaches 12000, two steps are taken and 2000 remains, if both frames have
     * that duration.
     */
    public final boolean update(final long n) {
        boolean b = false;
        // Each time effectTimer reaches effectLimit, the hidden bit flips. A positive durationLeft
        // counts down and ends the blink visible; a negative one never counts down.
        if (this.durationLeft != 0) {
            this.effectTimer += (int)n;
            if (this.effectTimer >= this.effectLimit) {
                this.flags ^= 0x80;
                this.effectTimer = 0;
                b = true;
            }
            if (this.durationLeft > 0) {
                this.durationLeft -= (int)n;
                if (this.durationLeft <= 0) {
                    this.durationLeft = 0;
                    this.effectTimer = 0;
                    this.effectLimit = 0;
                    this.setHidden(false);
                    b = true;
                }
            }
        }
        // Without the playing bit the call returns false, even when the blink above toggled
        // visibility.
        if ((this.flags & 0x4) == 0x0) {
            return false;
        }
        int speed = this.speed;
        speed = ((speed > 0) ? speed : (-speed));
        this.frameTimer += (int)(n * speed);
        int n2 = (this.sequenceData[this.dataPos] & 0xFF) * 1000;
        this.frameChanged = false;

        while (this.frameTimer > n2) {
            this.frameChanged = false;
            b = true;
            if (this.speed > 0) {
                ++this.frameIndex;
                // Each frame spans one duration byte plus four bytes per part.
                this.dataPos += this.sequenceData[4] * 4 + 1;
            }
            else {
                --this.frameIndex;
                this.dataPos -= this.sequenceData[4] * 4 + 1;
            }
            this.frameTimer -= n2;
            // With bit 0x100 set, leftover time is dropped, so at most one step happens per call.
            if ((this.flags & 0x100) != 0x0) {
                this.frameTimer = 0;
            }
            if (this.frameIndex > this.lastFrame || this.frameIndex < 0) {
                this.frameChanged = true;
                // For a play-once run, the playing and stop bits are cleared and the sprite rests
                // on frame 0. It rests on lastFrame instead when exactly one of "bit 0x40 set" and
                // "speed negative" holds.
                if ((this.flags & 0x8) != 0x0) {
                    this.flags &= 0xFFFFFFF3;
                    this.frameTimer = 0;
                    int n3 = 0;
                    if (((this.flags & 0x40) != 0x0) ^ (this.speed < 0)) {
                        n3 = this.lastFrame;
                    }
                    this.setFrame(n3);
                    if ((this.flags & 0x20) != 0x0) {
                        this.notifyListener();
                    }
                    return true;
                }
                // When looping, play wraps to the first frame going forward or to the last frame
                // going backward.
                int n4 = 0;
                if (this.speed < 0) {
                    n4 = this.lastFrame;
                }
                this.setFrame(n4);
            }
            // The new frame's duration sets the threshold for the next pass.
            n2 = (this.sequenceData[this.dataPos] & 0xFF) * 1000;
        }
        return b;
    }

    /**
     * Draws the current frame with the sequence box placed at (n + box x, n2 + box y). The whole
     * sprite is skipped when hidden or when that box lies entirely outside clipRect. Each visible
     * part is drawn from its region at (n + part x, n2 + part y), using the part's transform and a
     * top-left anchor (Graphics.LEFT | Graphics.TOP).
     */
    public final void paint(final Graphics graphics, final int n, final int n2) {
        final short[] clipRect = AnimatedSprite2.clipRect;
        final AnimatedSprite2 li = this;

        final byte[] sequenceData = this.sequenceData;
        if ((li.flags & 0x80) == 0x0) {
            final short[] array = li.bounds;
            final byte[] array3 = sequenceData;
            final short[] array4 = array;
            array4[2] = (short)(array3[2] & 0xFF);
            array4[3] = (short)(array3[3] & 0xFF);
            AnimatedSprite2.screenX = n + array3[0];
            AnimatedSprite2.screenY = n2 + array3[1];
            AnimatedSprite2.drawX = AnimatedSprite2.screenX;
            AnimatedSprite2.drawY = AnimatedSprite2.screenY;
            AnimatedSprite2.savedRect[0] = li.bounds[0];
            AnimatedSprite2.savedRect[1] = li.bounds[1];
            AnimatedSprite2.savedRect[2] = li.bounds[2];
            AnimatedSprite2.savedRect[3] = li.bounds[3];
            li.flags &= 0xFFFFFFFD;
            // Each test checks the box against one edge of clipRect; for example, a box at x = -50
            // of width 40 gives -50 + 40 <= 0 and is skipped.
            if (AnimatedSprite2.drawX + AnimatedSprite2.savedRect[2] <= clipRect[0]) {
                return;
            }
            if (AnimatedSprite2.drawY + AnimatedSprite2.savedRect[3] <= clipRect[1]) {
                return;
            }
            if (AnimatedSprite2.drawX >= clipRect[0] + clipRect[2]) {
                return;
            }
            if (AnimatedSprite2.drawY >= clipRect[1] + clipRect[3]) {
                return;
            }
            li.bounds[0] = (short)AnimatedSprite2.screenX;
            li.bounds[1] = (short)AnimatedSprite2.screenY;
            for (int i = 0; i < li.visibleIndices.length; ++i) {
                // Skips the frame's duration byte, then four bytes per earlier part; for example,
                // part 2's record starts at dataPos + 9.
                final int n3 = li.dataPos + 4 * li.visibleIndices[i] + 1;
                final int n4 = AnimatedSprite2.screenX = (sequenceData[n3] & 0xFF);
                // A region index of 255 leaves the part empty in this frame.
                if (n4 != 255) {
                    final byte b = sequenceData[n3 + 1];
                    final byte b2 = sequenceData[n3 + 2];
                    AnimatedSprite2.partOffsetX = b;
                    AnimatedSprite2.partOffsetY = b2;
                    AnimatedSprite2.drawX = n + b;
                    AnimatedSprite2.drawY = n2 + b2;
                    final byte b3 = sequenceData[n3 + 3];

                    // regions are indexed per sprite type
                    final int regionIdx = n4 * 5;
                    final short regX = AnimatedSprite2.frameRegions[li.typeId][regionIdx + 1];
                    final short regY = AnimatedSprite2.frameRegions[li.typeId][regionIdx + 2];
                    AnimatedSprite2.regionW = AnimatedSprite2.frameRegions[li.typeId][regionIdx + 3];
                    AnimatedSprite2.regionH = AnimatedSprite2.frameRegions[li.typeId][regionIdx + 4];
                    // The region's first field chooses which of this instance's images the region
                    // is cut from.
                    AnimatedSprite2.currentImage = li.frames[AnimatedSprite2.frameRegions[li.typeId][regionIdx]];

                    graphics.drawRegion(
                            AnimatedSprite2.currentImage,
                            regX, regY,
                            AnimatedSprite2.regionW, AnimatedSprite2.regionH,
                            AnimatedSprite2.transformMap[b3],
                            AnimatedSprite2.drawX, AnimatedSprite2.drawY,
                            (1 << 2) | (1 << 4)
                    );
                }
            }
        }
    }

    /**
     * Bit 0x80 is what paint checks, and update's blink toggles it.
     */
    public final void setHidden(final boolean b) {
        final AnimatedSprite2 li = this;
        int flags;
        if (b) {
            flags = li.flags | 0x80;
        }
        else {
            flags = li.flags & 0xFFFFFF7F;
        }
        li.flags = flags;
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    /**
     * The index is narrowed to a byte. Visible parts are rebuilt, and play restarts at the first
     * frame, or at the last frame when playing backward, with frameTimer cleared.
     */
    public final void setSequence(final int sequenceIndex) {
        this.sequenceIndex = (byte)sequenceIndex;

        refreshVisibleParts();

        this.spareCounter = 0;
        this.lastFrame = this.sequenceData[5] - 1;
        int setFrame = 0;
        if (this.speed < 0 && (this.flags & 0x4) != 0x0) {
            setFrame = this.lastFrame;
        }
        this.setFrame(setFrame);
        this.frameTimer = 0;
    }

    /**
     * Bit 0x40 affects only where a play-once run stops in update.
     */
    public final void setBounceMode(final boolean b) {
        final AnimatedSprite2 li = this;
        int flags;
        if (b) {
            flags = li.flags | 0x40;
        }
        else {
            flags = li.flags & 0xFFFFFFBF;
        }
        li.flags = flags;
    }

    /**
     * Sets the playing and stop bits (12 is 0x4 | 0x8) and, when b is true, the notify bit 0x20.
     * It then restarts from the end that the current speed plays away from.
     */
    public final void playOnce(final boolean b) {
        this.flags |= 12;
        if (b) {
            this.flags |= 32;
        }
        int setFrame = 0;
        if (this.speed < 0) {
            setFrame = this.lastFrame;
        }
        this.setFrame(setFrame);
        this.frameTimer = 0;
    }

    /**
     * Sets the playing bit and clears the stop bit, so update wraps at the ends; it restarts at
     * the first frame, or at the last frame for negative speed.
     */
    public final void playLoop() {
        this.flags |= 4;
        this.flags &= 0xFFFFFFF7;
        this.frameTimer = 0;
        int setFrame = 0;
        if (this.speed < 0) {
            setFrame = this.lastFrame;
        }
        this.setFrame(setFrame);
    }

    /**
     * Only the playing bit is cleared, so frameIndex and frameTimer stay as they are and resume
     * continues from them.
     */
    public final void pause() {
        this.flags &= 0xFFFFFFFB;
    }

    public final void resume() {
        this.flags |= 4;
    }

    public final int getSequence() {
        return 1 * this.sequenceIndex;
    }

    /**
     * A durationLeft of 0 means no blink and a negative one blinks until changed; effectLimit is
     * the time between toggles, in the same units update receives.
     */
    public final void startBlink(final int durationLeft, final int effectLimit) {
        this.setHidden(false);
        this.durationLeft = durationLeft;
        this.effectTimer = 0;
        this.effectLimit = effectLimit;
    }

    /**
     * When the speed turns negative while on frame 0, playback moves to the last frame; in every
     * other case the frame is left as it is.
     */
    public final void setSpeed(final int speed) {
        this.speed = speed;
        if (this.speed < 0 && this.frameIndex == 0) {
            this.setFrame(this.lastFrame);
        }
    }

    /**
     * Computes the offset of the frame's duration byte: 6 header bytes, P filter ids, then 4P + 1
     * bytes per earlier frame. For example, P = 3 and frame 2 give 6 + 3 + 13 * 2 = 35.
     */
    public final void setFrame(final int frameIndex) {
        this.frameIndex = frameIndex;
        this.dataPos = 6 + this.sequenceData[4] + (4 * this.sequenceData[4] + 1) * this.frameIndex;
    }

    /**
     * A list must hold no more ids than filterIds has room for, which is the type's filter id
     * count.
     */
    private void setFilter(final byte[] array) {
        if (array == null) {
            this.filterCount = 0;
        }
        else {
            this.filterCount = (byte)array.length;
            for (int i = 0; i < this.filterCount; ++i) {
                this.filterIds[i] = array[i];
            }
        }

        refreshVisibleParts();
    }

    /**
     * Adds the low byte of n unless it is already active, then rebuilds the visible parts.
     */
    public final void addFilter(final int n) {
        final int b = n & 0xFF;
        for (int i = 0; i < this.filterCount; ++i) {
            if (this.filterIds[i] == b) {
                return;
            }
        }
        this.filterIds[this.filterCount] = (byte)b;
        ++this.filterCount;

        refreshVisibleParts();
    }

    public final void removeFilter(final int n) {
        // Removes filter id n.
        for (int i = 0; i < this.filterCount; ++i) {
            // The gap is filled with the last active id, so the order of filterIds changes;
            // refreshVisibleParts does not depend on that order.
            if (this.filterIds[i] == (byte)n) {
                --this.filterCount;
                this.filterIds[i] = this.filterIds[this.filterCount];

                refreshVisibleParts();
                return;
            }
        }
    }

    public final void setListener(final AnimatedSprite listener) {
        this.listener = listener;
    }

    /**
     * Called by update when a play-once run ends with bit 0x20 set.
     */
    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onTick();
        }
    }

    /**
     * Writes the current sequence box scaled by scaleX and scaleY, where 128 means 1.0. x and y
     * keep their sign, and width and height are read unsigned. For example, a width of 40 at scale
     * 192 gives 40 * 192 >> 7 = 60.
     */
    public final void getBounds(final short[] array) {
        array[0] = (short)(this.sequenceData[0] * this.scaleX >> 7);
        array[1] = (short)(this.sequenceData[1] * this.scaleY >> 7);
        array[2] = (short)((this.sequenceData[2] & 0xFF) * this.scaleX >> 7);
        array[3] = (short)((this.sequenceData[3] & 0xFF) * this.scaleY >> 7);
    }

    /**
     * Fills in missing needed images, returning early when every slot marked in array2 already
     * holds an image. array3[i][0] gives each image's index into the per-type table below, and
     * consecutive needed images with the same source share one loaded Image. Exceptions are
     * caught, so the array can come back partly filled.
     */
    private static Image[] buildImages(byte i, Image[] array, final short[] array2, final short[][] array3, final long n, final boolean b) {
        if (array != null) {
            boolean b2 = true;
            for (int j = 0; j < array.length; ++j) {
                if (array2[j] != -1 && array[j] == null) {
                    b2 = false;
                    break;
                }
            }
            if (b2) {
                return array;
            }
        }

        int[] array4 = null;
        // Per-type resource ids passed to EventManager.loadImage, indexed by source index.
        switch (i) {
            case 26: {
                array4 = new int[] {
                        13824,
                        14080,
                        15616
                };
                break;
            }
            case 27: {
                array4 = new int[] {
                        14336
                };
                break;
            }
            case 28: {
                array4 = new int[] {
                        14592
                };
                break;
            }
            case 30: {
                array4 = new int[] {
                        12800
                };
                break;
            }
            case 31: {
                array4 = new int[] {
                        15360,
                        13056
                };
                break;
            }
            case 32: {
                array4 = new int[] {
                        13568,
                        13312
                };
                break;
            }
            case 33: {
                array4 = new int[] {
                        14848
                };
                break;
            }
            case 34: {
                array4 = new int[] {
                        15104
                };
                break;
            }
        }

        try {
            short n2 = -1;
            if (array == null) {
                array = new Image[array3.length];
            }
            Image image = null;
            for (int n3 = 0; n3 < array2.length; ++n3) {
                final short n6 = array2[n3];
                // Only slots marked as needed and still empty are loaded, so images taken from the
                // cache are kept.
                if (n6 != -1 && array[n6] == null) {
                    final short n7 = array3[n6][0];
                    if (n7 == n2) {
                        // same source as the previous slot: reuse the loaded image
                        array[n6] = image;
                    }
                    else {
                        array[n6] = EventManager.loadImage((short)array4[n7], n);
                        System.gc();
                        image = array[n6];
                        n2 = n7;
                    }
                }
            }
        }
        catch (final Exception ex) {}

        return array;
    }
}
