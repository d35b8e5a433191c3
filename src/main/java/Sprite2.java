/*
 * Loads animated, multi-part sprite sheets from the "Sprites_nb_<n>" resources, keeps their images
 * in a shared reference-counted cache, and plays and draws their animations. createSprite takes an
 * instance from the pool, parses the sheet once into static per-sheet tables, fills the cache
 * through loadImages, and picks the visible parts through setKeys. advance or drawAnimated steps
 * frames by elapsed time, and draw blits each visible part with drawRegion. draw and applyOffset
 * pass values through static scratch fields, so draws must not overlap. release returns the
 * instance and frees cache slots that are no longer referenced.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 extends Link {

    /**
     * Building the pool's prototype here runs the constructor during class initialisation, so the
     * static per-sheet tables exist before any sprite is requested.
     */
    private static ObjectPool pool = new ObjectPool(new Sprite2(), 10, 10);
    /**
     * Per sheet, one byte array per animation: bytes 0-3 are x offset, y offset, width and height;
     * byte 4 is the part count P; byte 5 is the frame count. Then come P part key bytes, and one
     * record per frame of 1 duration byte plus P groups of id, dx, dy and flip code.
     */
    private static byte[][][] frameData;
    /**
     * Only tested for null in the constructor, as the guard for the one-time allocation of the
     * static tables.
     */
    private static byte[][][] frameBank;
    public int spriteIndex;
    /**
     * x, y, width, height; draw stores the on-screen top-left here, and width and height come from
     * the animation header.
     */
    private short[] bounds;
    private int animation;
    private int frame;
    private int tick;
    private int extra;
    /**
     * Bit use: 0x1 drawn inside the clip on the last draw, 0x4 playing, 0x8 play once, 0x20 notify
     * the listener at the end, 0x40 swap the end frame, 0x80 hidden, 0x100 drop the leftover time
     * when a frame steps.
     */
    private int flags;
    public byte[] data;
    /**
     * Index in data of the current frame's duration byte; setFrame and the step loops keep it in
     * step with frame.
     */
    public int dataOffset;
    /**
     * Cache slot holding this sprite's keyed images; it is the shared slot when no key was given,
     * and -1 when no keyed slot was free.
     */
    private int cacheSlot;
    private Image[] frameImages;
    /**
     * Clip rectangle as x, y, width, height, built from the screen size on the first createSprite
     * call.
     */
    private static short[] screenClip;
    /**
     * Six slots per sheet: slot sheet*6 holds the shared images, and slots sheet*6+1 to +5 hold
     * images tied to a key in cacheKeys.
     */
    private static Image[][] imageCache;
    private static long[] cacheKeys;
    /**
     * Number of live sprites using each slot; release clears a slot's images when its count drops
     * to zero.
     */
    private static byte[] cacheRefs;
    public boolean frameChanged;
    private int effectTime;
    private int effectElapsed;
    private int effectDuration;
    /**
     * Playback speed and sign: ticks grow by dt times its magnitude, so the default 100 gives
     * frame durations in dt units, 200 plays twice as fast, and a negative value plays backwards.
     */
    private int direction;
    private int minFrame;
    private int maxFrame;
    /**
     * Per sheet: [0] size of the part table in entries, [1] count of key values, [2] image count,
     * [3] number of leading images kept in the shared slot, [4+i] key tag of image i.
     */
    private static short[][] sheetInfo;
    /**
     * Five shorts per part id: image index, source x, source y, width, height.
     */
    private static short[][] partTable;
    /**
     * Maps the index returned by toPartType to the transform argument given to drawRegion.
     */
    private static int[] flipTable = new int[] { 0, 1, 2, 5, 3, 6, 4, 7 };
    /**
     * Fraction of the current frame already elapsed, in sixteenths, used by applyOffset to blend
     * toward the next frame when scaled.
     */
    private int easeX;
    private int easeY;
    private static int[] boundsOut = new int[4];
    /**
     * Static scratch values shared by every sprite during draw; they are not per instance.
     */
    private static int drawX;
    private static int drawY;
    public static int offsetX;
    public static int offsetY;
    private static Image currentImage;
    private static int regionW;
    private static int regionH;
    private static int partX;
    private static int partY;
    /**
     * Indices of the parts whose key byte is 0 or matches one of keys; draw visits only these.
     */
    private byte[] visibleParts;
    private byte keyCount;
    /**
     * Key values enabled on this sprite; the array is sized by the sheet's key count.
     */
    private byte[] keys;
    private Sprite listener;
    /**
     * Scale in 1/128 units, so 128 means unscaled and 512 means four times.
     */
    private int scaleX;
    private int scaleY;

    protected Sprite2() {
        this.listener = null;
        this.scaleX = 128;
        this.scaleY = 128;
        this.bounds = new short[4];
        if (Sprite2.frameBank == null) {
            Sprite2.frameBank = new byte[37][][];
            Sprite2.frameData = new byte[37][][];
            Sprite2.sheetInfo = new short[37][];
            Sprite2.partTable = new short[37][];
            // six cache slots per sheet: the first is shared, the others are keyed variants
            Sprite2.imageCache = new Image[37 * 6][];
            Sprite2.cacheKeys = new long[37 * 6];
            for (int i = 0; i < 222; ++i) {
                Sprite2.cacheKeys[i] = -1L;
            }
            Sprite2.cacheRefs = new byte[37 * 6];
        }
    }

    @Override
    public final Link newInstance() {
        return new Sprite2();
    }

    /**
     * Rebuilds visibleParts for the current animation by scanning the key byte of each part.
     * Example: part keys [0, 2, 3] with keys {2} give visible parts [0, 1]. The result is copied
     * into an array of exact length. This also points data at the animation, which is why setKeys
     * and setAnimation must call it before frames are used.
     */
    private void buildVisibleParts() {
        final int animIndex = 1 * this.animation;
        this.data = Sprite2.frameData[this.spriteIndex][animIndex];
        int count = 0;
        final byte[] tmp = new byte[this.data[4]];
        for (byte i = 0; i < this.data[4]; ++i) {
            if (this.data[6 + i] == 0) {
                tmp[count++] = i;
            } else {
                for (int j = 0; j < this.keyCount; ++j) {
                    if (this.data[6 + i] == this.keys[j]) {
                        tmp[count++] = i;
                        break;
                    }
                }
            }
        }
        System.arraycopy(tmp, 0, this.visibleParts = new byte[count], 0, count);
    }

    /**
     * Gets this sprite's image array ready. It first picks a cache slot: the shared slot sheet*6
     * when keyBase is -1; otherwise a keyed slot whose key matches, else the first free one, else
     * -1. Example: sheet 3 with a new key uses slots 19 to 23 and claims the first free one.
     * Images already cached are reused. The rest are loaded, and new ones are stored back: the
     * first frameCount2 into the shared slot, the others into the keyed slot.
     */
    private void loadImages(final byte[] keyFilter, final long keyBase) {
        final byte sheet = (byte) this.spriteIndex;
        final short frameCount = Sprite2.sheetInfo[sheet][2];
        final short frameCount2 = Sprite2.sheetInfo[sheet][3];
        this.frameImages = new Image[frameCount];
        long key = keyBase;
        int slot = sheet * 6;
        if (key != -1L) {
            int free = -1;
            boolean found = false;
            for (int i = sheet * 6 + 1; i < (sheet + 1) * 6; ++i) {
                if (Sprite2.cacheKeys[i] == key) {
                    slot = i;
                    found = true;
                    break;
                }
                if (free == -1 && Sprite2.cacheKeys[i] == -1L) {
                    free = i;
                }
            }
            if (!found) {
                if (free != -1) {
                    Sprite2.cacheKeys[free] = key;
                    slot = free;
                } else {
                    slot = -1;
                }
            }
        }
        this.cacheSlot = slot;
        if (this.cacheSlot != -1) {
            final byte[] cacheRefs = Sprite2.cacheRefs;
            final int cacheSlot = this.cacheSlot;
            // The chosen slot counts one more user; with no key it is the shared slot, which is
            // then counted twice, matching the two decrements in release.
            ++cacheRefs[cacheSlot];
            if (Sprite2.imageCache[this.cacheSlot] == null) {
                Sprite2.imageCache[this.cacheSlot] = new Image[frameCount];
            }
        }
        final byte[] cacheRefs2 = Sprite2.cacheRefs;
        final int n = sheet * 6;
        ++cacheRefs2[n];
        if (Sprite2.imageCache[sheet * 6] == null) {
            Sprite2.imageCache[sheet * 6] = new Image[frameCount];
        }
        // statesLoaded[k] stays -1 for images whose key tag is not wanted; the loaders skip those.
        final short[] statesLoaded = new short[frameCount];
        final short[][] usesPart = new short[frameCount][2];
        for (short r = 0; r < frameCount; ++r) {
            statesLoaded[r] = -1;
        }
        // With no filter, every key value from 1 to the key count minus 1 is wanted.
        byte[] selected = keyFilter;
        if (selected == null) {
            selected = new byte[Sprite2.sheetInfo[sheet][1] - 1];
            for (byte j = 0; j < selected.length; ++j) {
                selected[j] = (byte) (j + 1);
            }
        }
        for (short k = 0; k < frameCount; ++k) {
            // The extra pass with p equal to selected.length tests key tag 0, so untagged images
            // are always wanted.
            for (int p = 0; p <= selected.length; ++p) {
                byte part = 0;
                if (p != selected.length) {
                    part = selected[p];
                }
                if (Sprite2.sheetInfo[sheet][4 + k] == part) {
                    statesLoaded[k] = k;
                    usesPart[k][0] = k;
                    usesPart[k][1] = 0;
                    if (k < frameCount2) {
                        this.frameImages[k] = Sprite2.imageCache[sheet * 6][k];
                    } else if (slot != -1) {
                        this.frameImages[k] = Sprite2.imageCache[slot][k];
                    }
                    // Setting p to the end leaves the inner loop once the image has matched.
                    p = selected.length;
                }
            }
        }
        int n2;
        // These sheets get their images through loadPartImages and its fixed per-sheet file table;
        // every other sheet goes through Game.loadImages.
        if (sheet == 30 || sheet == 32 || sheet == 31 || sheet == 33 || sheet == 34 || sheet == 26 || sheet == 27 || sheet == 28) {
            n2 = 1;
        } else {
            n2 = 0;
        }
        final boolean b = n2 != 0;
        if (b) {
            loadPartImages(sheet, this.frameImages, statesLoaded, usesPart, key, false);
        } else {
            Game.loadImages(sheet, this.frameImages, statesLoaded, usesPart, key);
        }
        // Freshly loaded images are written back so later sprites of the same sheet and key skip
        // the load.
        for (int p = 0; p < frameCount2; ++p) {
            if (this.frameImages[p] != null) {
                Sprite2.imageCache[sheet * 6][p] = this.frameImages[p];
            }
        }
        for (int p = frameCount2; p < frameCount; ++p) {
            if (slot != -1 && this.frameImages[p] != null) {
                Sprite2.imageCache[slot][p] = this.frameImages[p];
            }
        }
    }

    /**
     * Translates the flip code read from the file into the index used with flipTable in draw; any
     * code not listed gives 0.
     */
    private static byte toPartType(final int c) {
        switch (c) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 4: {
                return 3;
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
            case 8: {
                return 4;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Takes the whole sheet: no key filter and no keyed cache slot.
     */
    public static Sprite2 createSprite(final int i) {
        return createSprite(i, null, -1L);
    }

    /**
     * Returns a pooled sprite reset to animation 0, frame 0, stopped, at direction 100. The
     * sheet's resource is parsed only the first time the sheet is used. After that the order
     * matters: loadImages fills frameImages, keys must be allocated before setKeys copies into it,
     * and setKeys sets data, which the bounds lines then read. A sheet of -1 returns null without
     * touching the pool.
     */
    public static Sprite2 createSprite(final int sheet, final byte[] keyFilter, final long keyBase) {
        // The screen clip is read once, on first use, from Game's screen size.
        if (Sprite2.screenClip == null) {
            final short[] screenClip = new short[] { 0, 0, (short) Game.screenWidth, (short) Game.screenHeight };
            Object o = null;
            Sprite2.screenClip = screenClip;
        }
        if (sheet == -1) {
            return null;
        }
        // Every field that controls playback is reset, because pooled objects keep the values from
        // their last use.
        final Sprite2 sprite = (Sprite2) Sprite2.pool.obtain();
        sprite.spriteIndex = (short) sheet;
        sprite.animation = 0;
        sprite.frame = 0;
        sprite.dataOffset = 0;
        sprite.tick = 0;
        sprite.extra = 0;
        sprite.flags = 0;
        sprite.direction = 100;
        sprite.effectTime = 0;
        sprite.effectElapsed = 0;
        sprite.effectDuration = 0;
        sprite.minFrame = 0;
        sprite.maxFrame = 0;
        sprite.frameChanged = false;
        if (Sprite2.frameData[sheet] == null) {
            final int spriteIndex = sheet;
            try {
                DataInputStream dis = null;
                try {
                    dis = Game.openResource("Sprites_nb_" + spriteIndex + "");
                } catch (Exception ex3) {}
                final int flags = dis.readUnsignedByte();
                // Bit 0 of the first byte selects the wide layout, in which each part id is stored
                // as a short; the per-frame test for the same bit below reads that layout.
                {
                    final int partsStride = dis.readUnsignedByte();
                    final int partsCount = dis.readUnsignedByte();
                    final int frameCount = dis.readUnsignedByte();
                    final int frameCount2 = dis.readUnsignedByte();
                    // Five header bytes: flags, part table size, key count, image count, and
                    // shared image count.
                    Sprite2.sheetInfo[spriteIndex] = new short[4 + frameCount];
                    Sprite2.sheetInfo[spriteIndex][0] = (short) partsStride;
                    Sprite2.sheetInfo[spriteIndex][1] = (short) partsCount;
                    Sprite2.sheetInfo[spriteIndex][2] = (short) frameCount;
                    Sprite2.sheetInfo[spriteIndex][3] = (short) frameCount2;
                    // Part ids index this table directly, so each id must be below the table size
                    // read above.
                    Sprite2.partTable[spriteIndex] = new short[partsStride * 5];
                    for (int j = 0; j < frameCount; ++j) {
                        final int frameParts = dis.readUnsignedByte();
                        // Key tag of this image, compared in loadImages with the wanted keys.
                        Sprite2.sheetInfo[spriteIndex][4 + j] = (short) dis.readUnsignedByte();
                        for (int k = 0; k < frameParts; ++k) {
                            final int partId = dis.readUnsignedByte();
                            int p = 0;
                            final short[] array = Sprite2.partTable[spriteIndex];
                            final int n = partId * 5;
                            ++p;
                            // The first short of each entry is the image the part is cut from,
                            // here the current image index j.
                            array[n] = (short) j;
                            for (int l = 1; l < 5; ++l) {
                                array[n + p++] = dis.readShort();
                            }
                        }
                    }
                    final int animCount = dis.readUnsignedByte();
                    Sprite2.frameData[spriteIndex] = new byte[animCount][];
                    for (int j = 0; j < animCount; ++j) {
                        // Bytes 0-3 of each animation are kept as read and signed; draw treats 2
                        // and 3 as unsigned width and height.
                        final byte[] header = new byte[6];
                        for (int k = 0; k < 4; ++k) {
                            header[k] = dis.readByte();
                        }
                        final int visCount = dis.readUnsignedByte();
                        final byte[] vis = new byte[visCount];
                        for (int l = 0; l < visCount; ++l) {
                            vis[l] = dis.readByte();
                        }
                        final int perVis = dis.readUnsignedByte();
                        header[4] = (byte) visCount;
                        header[5] = (byte) perVis;
                        // Example size: 3 parts and 2 frames give 6 + 3 + 2 * 13 = 35 bytes.
                        Sprite2.frameData[spriteIndex][j] = new byte[6 + visCount + perVis * (visCount * 4 + 1)];
                        System.arraycopy(header, 0, Sprite2.frameData[spriteIndex][j], 0, 6);
                        System.arraycopy(vis, 0, Sprite2.frameData[spriteIndex][j], 6, visCount);
                        int p = 6 + visCount;
                        final int stride = visCount * 4 + 1;
                        for (int k = 0; k < perVis; ++k) {
                            // Durations are stored divided by 10 in one byte and read back
                            // unsigned, so 250 becomes 25 and the longest is 255, meaning 2550.
                            Sprite2.frameData[spriteIndex][j][p++] = (byte) (dis.readShort() / 10);
                            if ((flags & 0x1) != 0x1) {
                                for (int l = 1; l < stride; ++l) {
                                    // Within each 4-byte part group the positions are id, dx, dy,
                                    // flip; only the flip byte is translated.
                                    if (l % 4 == 0) {
                                        Sprite2.frameData[spriteIndex][j][p++] = toPartType(dis.readByte());
                                    } else {
                                        Sprite2.frameData[spriteIndex][j][p++] = dis.readByte();
                                    }
                                }
                            } else {
                                for (int l = 1; l < stride; ++l) {
                                    if (l % 4 == 1) {
                                        Sprite2.frameData[spriteIndex][j][p++] = (byte) dis.readShort();
                                    } else if (l % 4 == 0) {
                                        Sprite2.frameData[spriteIndex][j][p++] = toPartType(dis.readByte());
                                    } else {
                                        Sprite2.frameData[spriteIndex][j][p++] = dis.readByte();
                                    }
                                }
                            }
                        }
                    }
                    dis.close();
                }
            } catch (Exception ex4) {}
        }
        sprite.loadImages(keyFilter, keyBase);
        sprite.keys = new byte[Sprite2.sheetInfo[sheet][1]];
        sprite.setKeys(keyFilter);
        // Width and height are read unsigned, so header bytes up to 255 stay positive.
        sprite.bounds[2] = (short)(sprite.data[2] & 0xFF);
        sprite.bounds[3] = (short)(sprite.data[3] & 0xFF);
        return sprite;
    }

    /**
     * Returns the sprite to the pool and drops its hold on the image cache. The keyed or chosen
     * slot is cleared, and its key freed, when its count hits zero. The shared slot is decremented
     * only while it is above zero, and cleared at zero. Scale and listener go back to their
     * defaults so the next user of the pooled object starts clean.
     */
    public final void release() {
        this.keys = null;
        this.visibleParts = null;
        this.data = null;
        Sprite2.pool.recycle(this);
        if (this.cacheSlot != -1 && --Sprite2.cacheRefs[this.cacheSlot] == 0) {
            if (Sprite2.imageCache[this.cacheSlot] != null) {
                for (int i = 0; i < Sprite2.imageCache[this.cacheSlot].length; ++i) {
                    Sprite2.imageCache[this.cacheSlot][i] = null;
                }
                Sprite2.imageCache[this.cacheSlot] = null;
            }
            Sprite2.cacheKeys[this.cacheSlot] = -1L;
        }
        final int idx = this.spriteIndex * 6;
        if (Sprite2.cacheRefs[idx] > 0) {
            final byte[] cacheRefs = Sprite2.cacheRefs;
            final int n = idx;
            --cacheRefs[n];
            if (Sprite2.cacheRefs[idx] == 0 && Sprite2.imageCache[idx] != null) {
                for (int i = 0; i < Sprite2.imageCache[idx].length; ++i) {
                    Sprite2.imageCache[idx][i] = null;
                }
                Sprite2.imageCache[idx] = null;
            }
        }
        this.frameImages = null;
        this.scaleX = 128;
        this.scaleY = 128;
        this.listener = null;
    }

    public final boolean update(final long dt) {
        return this.advance(dt, false);
    }

    /**
     * Advances the blink effect and then the animation by dt, and returns true when the blink
     * toggled, the effect ended, or a frame stepped. When b is false, a sprite that was off-screen
     * on its last draw and has no notify flag only gathers ticks; the loop later steps through all
     * the frames it owes. Example at direction 100: duration byte 25 gives a limit of 25000,
     * reached after dt totals over 250.
     */
    public final boolean advance(final long dt, final boolean b) {
        boolean handled = false;
        if (this.effectTime != 0) {
            // Each time effectDuration elapses the hidden bit flips, so the sprite blinks.
            this.effectElapsed += dt;
            if (this.effectElapsed >= this.effectDuration) {
                this.flags = (this.flags ^ 0x80);
                this.effectElapsed = 0;
                handled = true;
            }
            // Only a positive effectTime counts down, so a negative one blinks until setEffect is
            // called again.
            if (this.effectTime > 0 && (this.effectTime -= dt) <= 0) {
                this.effectTime = 0;
                this.effectElapsed = 0;
                this.effectDuration = 0;
                this.setHidden(false);
                handled = true;
            }
        }
        if ((this.flags & 0x4) == 0x0) {
            return false;
        }
        final int direction = this.direction;
        this.tick += (int)(dt * ((direction > 0) ? direction : (-direction)));
        if (!b && (this.flags & 0x1) == 0x0 && (this.flags & 0x20) == 0x0) {
            return false;
        }
        int n = (this.data[this.dataOffset] & 0xFF) * 1000;
        this.frameChanged = false;
        // A loop rather than a single step, so a large dt can pass several frames at once.
        while (this.tick > n) {
            this.frameChanged = false;
            handled = true;
            if (this.direction > 0) {
                ++this.frame;
                this.dataOffset += 4 * this.data[4] + 1;
            } else {
                --this.frame;
                this.dataOffset -= 4 * this.data[4] + 1;
            }
            this.tick -= n;
            if ((this.flags & 0x100) != 0x0) {
                this.tick = 0;
            }
            // The frame left minFrame..maxFrame, so the animation either ends or wraps.
            if (this.frame > this.maxFrame || this.frame < this.minFrame) {
                this.frameChanged = true;
                if ((this.flags & 0x8) != 0x0) {
                    // Clears both playing and play-once, stopping the animation.
                    this.flags &= 0xFFFFFFF3;
                    this.tick = 0;
                    // The end frame is maxFrame when exactly one of reversed and backwards holds.
                    // Example: forward and not reversed rewinds to minFrame.
                    if (((this.flags & 0x40) != 0x0) ^ this.direction < 0) {
                        this.setFrame(this.maxFrame);
                    } else {
                        this.setFrame(this.minFrame);
                    }
                    // For a scaled, single-frame range, the sprite steps one frame past it in the
                    // playing direction.
                    if ((this.flags & 0x20) != 0x0 && this.isScaled() && this.maxFrame == this.minFrame) {
                        if (this.direction < 0) {
                            this.setFrame(this.maxFrame - 1);
                        } else {
                            this.setFrame(this.maxFrame + 1);
                        }
                    }
                    if ((this.flags & 0x20) != 0x0) {
                        this.notifyListener();
                    }
                    if (this.isScaled()) {
                        this.easeY = 0;
                        this.easeX = 0;
                    }
                    return true;
                }
                if (this.direction < 0) {
                    this.setFrame(this.maxFrame);
                } else {
                    this.setFrame(this.minFrame);
                }
            }
            n = (this.data[this.dataOffset] & 0xFF) * 1000;
        }
        if (this.isScaled()) {
            // Equals 16 * tick / n. Example: tick 12500 of 25000 gives 8, half way through the
            // frame.
            final int easeY = (this.tick << 11) / (n << 7);
            this.easeX = easeY;
            this.easeY = easeY;
        }
        return handled;
    }

    /**
     * Draws the current frame at x, y unless hidden. It first culls the header box, scaled if
     * needed, against screenClip, and sets the on-screen flag only when the box overlaps. It then
     * blits each visible part's source region from its image at x or y plus the part's signed
     * offset, with that part's transform.
     */
    public final void draw(final Graphics g, final int x, final int y) {
        final short[] screenClip = Sprite2.screenClip;
        final byte[] data = this.data;
        if ((this.flags & 0x80) != 0x0) {
            return;
        }
        this.bounds[2] = (short)(data[2] & 0xFF);
        this.bounds[3] = (short)(data[3] & 0xFF);
        final int partX = x + data[0];
        Sprite2.partX = partX;
        Sprite2.drawX = partX;
        final int partY = y + data[1];
        Sprite2.partY = partY;
        Sprite2.drawY = partY;
        if (this.isScaled()) {
            Sprite2.boundsOut[0] = this.bounds[0] * this.scaleX >> 7;
            Sprite2.boundsOut[1] = this.bounds[1] * this.scaleY >> 7;
            Sprite2.boundsOut[2] = this.bounds[2] * this.scaleX >> 7;
            Sprite2.boundsOut[3] = this.bounds[3] * this.scaleY >> 7;
            Sprite2.drawX = x + (data[0] * this.scaleX >> 7);
            Sprite2.drawY = y + (data[1] * this.scaleY >> 7);
        } else {
            Sprite2.boundsOut[0] = this.bounds[0];
            Sprite2.boundsOut[1] = this.bounds[1];
            Sprite2.boundsOut[2] = this.bounds[2];
            Sprite2.boundsOut[3] = this.bounds[3];
        }
        // The on-screen bit is cleared before the cull tests so a culled sprite reads as
        // off-screen to advance and isActive.
        this.flags &= 0xFFFFFFFE;
        this.flags &= 0xFFFFFFFD;
        // The four tests reject a box entirely left of, above, right of, or below the clip.
        if (Sprite2.drawX + Sprite2.boundsOut[2] <= screenClip[0]) {
            return;
        }
        if (Sprite2.drawY + Sprite2.boundsOut[3] <= screenClip[1]) {
            return;
        }
        if (Sprite2.drawX >= screenClip[0] + screenClip[2]) {
            return;
        }
        if (Sprite2.drawY >= screenClip[1] + screenClip[3]) {
            return;
        }
        this.flags |= 0x1;
        this.bounds[0] = (short)Sprite2.partX;
        this.bounds[1] = (short)Sprite2.partY;
        for (int i = 0; i < this.visibleParts.length; ++i) {
            // partY points at this part's id byte in the current frame record; the next three
            // bytes are dx, dy and flip.
            Sprite2.partY = this.dataOffset + 4 * this.visibleParts[i] + 1;
            // Id 255 means the part is absent in this frame.
            if ((Sprite2.partX = (data[Sprite2.partY] & 0xFF)) != 255) {
                Sprite2.offsetX = data[Sprite2.partY + 1];
                Sprite2.offsetY = data[Sprite2.partY + 2];
                if (this.isScaled()) {
                    // Blends the offset toward the next frame; the result comes back through
                    // offsetX and offsetY.
                    this.applyOffset(Sprite2.partY);
                }
                Sprite2.partY += 2;
                final int partId = Sprite2.partX;
                final int partDrawX = x + Sprite2.offsetX;
                final int partDrawY = y + Sprite2.offsetY;
                final byte frameFlip = data[++Sprite2.partY];
                final short[] array = Sprite2.partTable[this.spriteIndex];
                final int n2 = partId * 5;
                int srcX = array[n2 + 1];
                int srcY = array[n2 + 2];
                Sprite2.regionW = array[n2 + 3];
                Sprite2.regionH = array[n2 + 4];
                Sprite2.currentImage = this.frameImages[array[n2]];
                if (this.isScaled()) {
                    // Adding 50 before the shift rounds the scaled size. Example: width 30 at
                    // scale 512 gives (15360 + 50) >> 7 = 120.
                    Sprite2.regionW = Sprite2.regionW * this.scaleX + 50 >> 7;
                    Sprite2.regionH = Sprite2.regionH * this.scaleY + 50 >> 7;
                    srcX = srcX * this.scaleX + 50 >> 7;
                    srcY = srcY * this.scaleY + 50 >> 7;
                    Sprite2.currentImage.getHeight();
                    Sprite2.currentImage.getWidth();
                }
                // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, so the part's top-left corner sits
                // at its draw position.
                g.drawRegion(Sprite2.currentImage, srcX, srcY, Sprite2.regionW, Sprite2.regionH, Sprite2.flipTable[frameFlip], partDrawX, partDrawY, 0x14);
            }
        }
    }

    /**
     * Scales offsetX and offsetY, then moves them toward the same part's offset in the next frame
     * by easeX and easeY sixteenths. dataOffset is the part's id position, so its distance from
     * this.dataOffset picks the same part in that frame. Example: offset 10, next 26, ease 8 gives
     * 10 + 16 * 8 / 16 = 18.
     */
    public final void applyOffset(final int dataOffset) {
        Sprite2.offsetX = this.scaleX * Sprite2.offsetX >> 7;
        Sprite2.offsetY = this.scaleY * Sprite2.offsetY >> 7;
        final int n = (this.direction > 0) ? 1 : -1;
        // Start of the neighbouring frame record in the playing direction, one stride away.
        int dataOffset2 = this.dataOffset + (n << 2) * this.data[4] + n;
        // wrap around to the other end of the animation unless it plays once
        if ((this.flags & 0x8) == 0x0) {
            if (dataOffset2 >= this.data.length) {
                dataOffset2 = 6 + this.data[4];
            } else if (dataOffset2 < 6 + this.data[4]) {
                // Going backwards past the first frame, this lands on the start of the last frame
                // record.
                dataOffset2 = this.data.length + n * 4 * this.data[4] + n;
            }
        }
        // If the part is absent in the next frame, or a play-once animation has no next frame, the
        // offset stays unblended.
        if (dataOffset2 < this.data.length && (this.data[dataOffset2 + dataOffset - this.dataOffset] & 0xFF) != 0xFF) {
            final int data = this.data[dataOffset2 + dataOffset - this.dataOffset + 1];
            final int n2 = data * this.scaleX >> 7;
            final byte[] data2 = this.data;
            final int n3 = dataOffset2 + dataOffset - this.dataOffset + 2;
            final int n4 = data2[n3] * this.scaleY >> 7;
            final int n5 = n2 - Sprite2.offsetX;
            final int n6 = n4 - Sprite2.offsetY;
            Sprite2.offsetX += (n5 * this.easeX << 7 >> 11);
            Sprite2.offsetY += (n6 * this.easeY << 7 >> 11);
        }
    }

    public final void setHidden(final boolean b) {
        if (b) {
            this.flags |= 0x80;
        } else {
            this.flags &= 0xFFFFFF7F;
        }
    }

    public final short[] getBounds() {
        return this.bounds;
    }

    /**
     * Adds the duration byte of each of the data[5] frames times 10, in the same units as
     * getFrameDuration.
     */
    public final long getDuration() {
        final int visCount = this.data[5];
        long total = 0L;
        int off = 0;
        for (int i = 0; i < visCount; ++i) {
            off = 6 + this.data[4] + (4 * this.data[4] + 1) * i;
            total += (this.data[off] & 0xFF) * 10;
        }
        return total;
    }

    /**
     * True only when the last draw found the sprite inside the clip and it is not hidden.
     */
    public final boolean isActive() {
        return (this.flags & 0x1) != 0x0 && (this.flags & 0x80) == 0x0;
    }

    public final int getFrame() {
        return this.frame;
    }

    /**
     * Switches animation and resets to its first frame, or to its last when playing backwards. Any
     * earlier frame range is replaced by the whole animation.
     */
    public final void setAnimation(final int n) {
        this.animation = (byte)n;
        this.buildVisibleParts();
        this.minFrame = 0;
        this.maxFrame = this.data[5] - 1;
        if (this.direction < 0 && (this.flags & 0x4) != 0x0) {
            this.setFrame(this.maxFrame);
        } else {
            this.setFrame(this.minFrame);
        }
        this.tick = 0;
    }

    public final void setReversed(final boolean b) {
        if (b) {
            this.flags |= 0x40;
        } else {
            this.flags &= 0xFFFFFFBF;
        }
    }

    /**
     * Plays once from the start frame for the current direction; passing true also calls the
     * listener when the run ends.
     */
    public final void start(final boolean b) {
        this.flags |= 0xC;
        if (b) {
            this.flags |= 0x20;
        }
        if (this.direction < 0) {
            this.setFrame(this.maxFrame);
        } else {
            this.setFrame(this.minFrame);
        }
        this.tick = 0;
    }

    public final void startNotify() {
        this.start(true);
    }

    /**
     * Loops from the start frame; clearing play-once makes advance wrap instead of stopping.
     */
    public final void startLoop() {
        this.flags |= 0x4;
        this.flags &= 0xFFFFFFF7;
        this.tick = 0;
        if (this.direction < 0) {
            this.setFrame(this.maxFrame);
        } else {
            this.setFrame(this.minFrame);
        }
    }

    public final void pause() {
        this.flags &= 0xFFFFFFFB;
    }

    public final void resume() {
        this.flags |= 0x4;
    }

    public final int getAnimation() {
        return 1 * this.animation;
    }

    public final int getAnimationId() {
        return this.animation;
    }

    /**
     * Unhides the sprite, then blinks it every effectDuration for effectTime, both in dt units.
     */
    public final void setEffect(final int effectTime, final int effectDuration) {
        this.setHidden(false);
        this.effectTime = effectTime;
        this.effectElapsed = 0;
        this.effectDuration = effectDuration;
    }

    public final void setDirection(final int direction) {
        this.direction = direction;
        // A backwards direction moves from frame 0 to maxFrame so that playback starts from the
        // far end.
        if (this.direction < 0 && this.frame == 0) {
            this.setFrame(this.maxFrame);
        }
    }

    public final void setFrame(final int frame) {
        this.frame = frame;
        // Example: 3 parts and frame 2 give 6 + 3 + 13 * 2 = 35.
        this.dataOffset = 6 + this.data[4] + (4 * this.data[4] + 1) * this.frame;
    }

    public final int getFrameCount() {
        return this.data[5];
    }

    /**
     * No check against the frame count; callers must keep both values inside 0 to getFrameCount()
     * - 1.
     */
    public final void setFrameRange(final int minFrame, final int maxFrame) {
        this.minFrame = minFrame;
        this.maxFrame = maxFrame;
    }

    /**
     * Null disables every keyed part. The visible parts are rebuilt either way.
     */
    public final void setKeys(final byte[] array) {
        if (array == null) {
            this.keyCount = 0;
        } else {
            this.keyCount = (byte)array.length;
            for (int i = 0; i < this.keyCount; ++i) {
                this.keys[i] = array[i];
            }
        }
        this.buildVisibleParts();
    }

    /**
     * Duplicates are ignored; a new key is appended and the visible parts rebuilt.
     */
    public final void addKey(final int n) {
        final int b = n & 0xFF;
        for (int i = 0; i < this.keyCount; ++i) {
            if (this.keys[i] == b) {
                return;
            }
        }
        this.keys[this.keyCount] = (byte)b;
        ++this.keyCount;
        this.buildVisibleParts();
    }

    public final void removeKey(final int n) {
        final int b = n & 0xFF;
        for (int i = 0; i < this.keyCount; ++i) {
            if (this.keys[i] == b) {
                --this.keyCount;
                // The last key fills the gap, so key order is not kept.
                this.keys[i] = this.keys[this.keyCount];
                this.buildVisibleParts();
                break;
            }
        }
    }

    public final boolean hasKey(final int n) {
        final int n2 = n & 0xFF;
        for (int i = 0; i < this.keyCount; ++i) {
            if (this.keys[i] == n2) {
                return true;
            }
        }
        return false;
    }

    public final void setListener(final Sprite listener) {
        this.listener = listener;
    }

    /**
     * The stored byte times 10, e.g. 25 gives 250.
     */
    public final int getFrameDuration(final int n) {
        final int off = 6 + this.data[4] + (4 * this.data[4] + 1) * n;
        return (this.data[off] & 0xFF) * 10;
    }

    /**
     * Restarts as play-once with notification, then treats dt as the time since that start. Frames
     * are stepped from the start frame as in advance, and the result is drawn. The end of a run
     * resets the frame and calls the listener just as advance does.
     */
    public final void drawAnimated(final Graphics g, final int x, final int y, final long dt) {
        this.start(true);
        final int direction = this.direction;
        this.tick = (int)(dt * ((direction > 0) ? direction : (-direction)));
        int t = (this.data[this.dataOffset] & 0xFF) * 1000;
        while (this.tick > t) {
            if (this.direction > 0) {
                ++this.frame;
                this.dataOffset += 4 * this.data[4] + 1;
            } else {
                --this.frame;
                this.dataOffset -= 4 * this.data[4] + 1;
            }
            this.tick -= t;
            if ((this.flags & 0x100) != 0x0) {
                this.tick = 0;
            }
            if (this.frame <= this.maxFrame && this.frame >= this.minFrame) {
                t = (this.data[this.dataOffset] & 0xFF) * 1000;
                continue;
            }
            if ((this.flags & 0x8) != 0x0) {
                this.flags &= 0xFFFFFFF3;
                this.tick = 0;
                if (((this.flags & 0x40) != 0x0) ^ this.direction < 0) {
                    this.setFrame(this.maxFrame);
                } else {
                    this.setFrame(this.minFrame);
                }
                if ((this.flags & 0x20) != 0x0) {
                    this.notifyListener();
                }
                if (this.isScaled()) {
                    this.easeY = 0;
                    this.easeX = 0;
                }
                return;
            }
            if (this.direction < 0) {
                this.setFrame(this.maxFrame);
            } else {
                this.setFrame(this.minFrame);
            }
            t = (this.data[this.dataOffset] & 0xFF) * 1000;
        }
        if (this.isScaled()) {
            final int easeY = (this.tick << 11) / (t << 7);
            this.easeX = easeY;
            this.easeY = easeY;
        }
        this.draw(g, x, y);
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onTick();
        }
    }

    public final void setScale(final int n, final int n2) {
        this.scaleX = 512;
        this.scaleY = 512;
    }

    /**
     * Writes the animation's header box, scaled, into the caller's array as x, y, width, height.
     */
    public final void fillBounds(final short[] array) {
        array[0] = (short)(this.data[0] * this.scaleX >> 7);
        array[1] = (short)(this.data[1] * this.scaleY >> 7);
        array[2] = (short)((this.data[2] & 0xFF) * this.scaleX >> 7);
        array[3] = (short)((this.data[3] & 0xFF) * this.scaleY >> 7);
    }

    private boolean isScaled() {
        return this.scaleX != 128 || this.scaleY != 128;
    }

    /**
     * Fills the images for one of the sheets with a fixed file table, and returns at once if every
     * wanted image is already present. Each wanted image's file index from array3 picks an entry
     * of that table for Game.loadSpriteFrame. Load failures are swallowed, leaving the remaining
     * images null.
     */
    private static Image[] loadPartImages(final byte n, Image[] array, final short[] array2, final short[][] array3, final long n2, final boolean b) {
        if (array != null) {
            boolean b2 = true;
            for (int i = 0; i < array.length; ++i) {
                if (array2[i] != -1) {
                    if (array[i] == null) {
                        b2 = false;
                        break;
                    }
                }
            }
            if (b2) {
                return array;
            }
        }
        int[] array4 = null;
        switch (n) {
            case 30: {
                array4 = new int[] { 12800 };
                break;
            }
            case 32: {
                array4 = new int[] { 13568, 13312 };
                break;
            }
            case 31: {
                array4 = new int[] { 15360, 13056 };
                break;
            }
            case 33: {
                array4 = new int[] { 14848 };
                break;
            }
            case 34: {
                array4 = new int[] { 15104 };
                break;
            }
            case 26: {
                array4 = new int[] { 13824, 14080, 15616 };
                break;
            }
            case 27: {
                array4 = new int[] { 14336 };
                break;
            }
            case 28: {
                array4 = new int[] { 14592 };
                break;
            }
        }
        try {
            short intFile = -1;
            if (array == null) {
                array = new Image[array3.length];
            }
            Image loaded = null;
            final short[] array5 = array2;
            for (int j = 0; j < array5.length; ++j) {
                final short state = array5[j];
                if (state != -1) {
                    if (array[state] == null) {
                        final short stateFile = array3[state][0];
                        // consecutive states from the same file share one image
                        if (stateFile == intFile) {
                            array[state] = loaded;
                        } else {
                            array[state] = Game.loadSpriteFrame((short)array4[stateFile], n2);
                            // A collection is requested after each load.
                            System.gc();
                            loaded = array[state];
                            intFile = stateFile;
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        return array;
    }

    public final boolean isReleased() {
        // Released means linked on both sides in the Link list (the pool's ring).
        return super.next != null && super.prev != null;
    }

    /**
     * Resamples the image to n by n2 by nearest neighbour: each target pixel copies the source
     * pixel at the proportional row and column. Example: a 40-pixel-wide source scaled to 20
     * samples every second column. The result keeps alpha.
     */
    public static Image scaleImage(final Image image, final int n, final int n2) {
        final int width = image.getWidth();
        final int width2 = image.getWidth();
        final int height = image.getHeight();
        final int[] array = new int[width2 * height];
        image.getRGB(array, 0, width, 0, 0, width2, height);
        final int[] array2 = new int[n * n2];
        for (int i = 0; i < n2; ++i) {
            final int n3 = i * n;
            final int n4 = i * height / n2 * width;
            for (int j = 0; j < n; ++j) {
                array2[n3 + j] = array[n4 + j * width2 / n];
            }
        }
        final Image rgbImage = Image.createRGBImage(array2, n, n2, true);
        image.getWidth();
        image.getHeight();
        return rgbImage;
    }
}
