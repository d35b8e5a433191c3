/*
 * Plays sound through one shared Player driven by a polling loop, and rebuilds PNG images in
 * memory from packed resource records. playbackLoop takes stop, pause and play requests posted in
 * static fields, starts or replaces musicPlayer, and replays a track until its remaining play
 * count runs out. Image loading reads a record into bufferK and lazily loads palette tables and
 * colour-change sets. buildImage then assembles header, palette, transparency and stored-deflate
 * pixel chunks in bufferJ and decodes them with Image.createImage. A scroll animator moves
 * levelCount and offsetY toward a target over time, and removeFromCache drops cache entries by
 * group bitmask.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class EventManager extends Canvas implements Runnable {

    private static short[] shortTable;

    private static byte[] bufferG;

    private static Image logoImage;

    private static int[] cachedWidths;

    private static byte[][] byteTableC;

    private static byte flagByte2;

    private static boolean soundOn;

    private static boolean isRunning;

    private static boolean isActive;

    private static boolean finishedFlag;

    /**
     * Id of the track loaded into musicPlayer: bit 15 (32768) set marks music, clear marks a sound
     * effect, and playbackLoop only plays a request whose bits 13 and 14 read as less than 2.
     */
    private static int currentTrack;

    private static Player musicPlayer;

    private static InputStream dataStream;

    private static boolean isSuspended;

    /**
     * Remaining play count of the current track. playbackLoop lowers it by one each time the
     * player is seen outside the STARTED state and reopens the track while it stays above zero, so
     * 0 means no more replays.
     */
    private static int scrollY;

    /**
     * Music request saved by playbackLoop while isActive is set instead of being played, with its
     * play count in indexX; resetPlayer sets it to -1.
     */
    private static int indexW;

    private static int indexX;

    private static ExitTask loader;

    private static boolean inLoop;

    /**
     * While set, playbackLoop keeps sleeping in 20 ms steps at the end of a pass and handles no
     * requests; resetPlayer and pollPlayer clear it.
     */
    private static boolean closedFlag;

    private static boolean isFinished;

    /**
     * Pending play request id, -1 when none; hitIndex2 holds its play count and both are consumed
     * in the same pass.
     */
    private static int hitCount;

    private static int hitIndex2;

    /**
     * Pending stop request id, -1 when none.
     */
    private static int heldKey;

    /**
     * Pending pause request id, -1 when none.
     */
    private static int indexB;

    /**
     * Base palettes, each laid out as a byte giving the length of the trailing index/alpha pairs,
     * the RGB triples, four checksum bytes, then those pairs.
     */
    private static byte[][] byteTableE;

    /**
     * Colour-change sets indexed by palette, then variant; each change is 5 bytes: a palette
     * index, three colour bytes and an alpha byte.
     */
    private static byte[][][] animFrames;

    /**
     * PNG bytes assembled by buildImage; loadTables makes it 861 bytes longer than the requested
     * record size.
     */
    private static byte[] bufferJ;

    /**
     * Current image record: width byte, height byte, palette byte (-1 taken as 0), a byte
     * buildImage skips, width*height pixel bytes, then 8 more bytes.
     */
    private static byte[] bufferK;

    /**
     * Byte count of index/alpha pairs for the palette being built; buildImage grows it as change
     * entries are appended.
     */
    private static int chunkLen;

    private static int cursorX;

    /**
     * Start of the chunk whose checksum is written next; the type and data from here up to cursorX
     * are checksummed.
     */
    private static int cursorY;

    private static byte[] bufferL;

    private static byte[] bufferM;

    /**
     * Pending horizontal delta built by advanceTime; applyScrollDelta subtracts it from
     * levelCount, as it does indexH from offsetY.
     */
    private static int gameFrame;

    private static int indexH;

    /**
     * Scroll state: 0 or more is time left in the move, -1 means the final delta is set and waits
     * to be checked, -2 means the position reached the target.
     */
    private static long elapsedMillis;

    /**
     * Scroll target for levelCount; indexJ is the target for offsetY.
     */
    private static int indexI;

    private static int indexJ;

    /**
     * Horizontal speed in units per 1000 time units; frameCount is the vertical one, and both are
     * zeroed once the target is reached.
     */
    private static int indexK;

    private static int frameCount;

    /**
     * Time gathered since the last horizontal step, carried between calls so that slow speeds
     * still produce whole steps; fracY does the same vertically.
     */
    private static int fracX;

    private static int fracY;

    /**
     * Number of frame records read by loadFrameInfo; sizes icons, animFrames2 and the used table
     * in readFrameTable.
     */
    private static int frameCount2;

    /**
     * Per frame: its entry number in resource file 0, a second byte, and a palette nibble value or
     * -1.
     */
    private static short[][] animFrames2;

    private static Image[] icons;

    /**
     * One triple per table record read by readFrameTable: the frame id followed by two zeros.
     */
    private static short[][] collisionGrid;

    private static short shortH;

    public static short keyCode;

    public static int levelCount;

    public static int offsetY;

    /**
     * Palette key for icons when readFrameTable got key bytes, else -1.
     */
    private static long cacheKey;

    private static int[] cacheIds;

    private static long[] cacheStamps;

    /**
     * Bitmask per cache entry with one bit per group number from findGroup; cacheStamps runs
     * parallel and cacheCount gives the live length.
     */
    private static int[] cacheSlots;

    private static int cacheCount;

    private static final short[][] groupIds;

    public static short[][] entityTable;

    /**
     * Drops any deferred music request and cancels the current track; unless isActive is set, it
     * also flushes, closes the player, clears the suspend and sleep flags and asks for garbage
     * collection.
     */
    private static void resetPlayer(boolean reload) {
        indexW = -1;
        cancelTrack();
        if (isActive) {
            return;
        }
        flushTrack();
        if (musicPlayer != null) {
            closePlayer();
        }
        isSuspended = false;
        closedFlag = false;
        System.gc();
    }

    /**
     * Outside isActive, flushes and then either restarts the current track when the player is in
     * the STARTED state (400) or zeroes its play count so it will not be replayed.
     */
    public static void pollPlayer() {
        if (!isActive) {
            flushTrack();
            if (currentTrack >= 0) {
                if (musicPlayer == null || musicPlayer.getState() != 400) {
                    scrollY = 0;
                } else {
                    restartTrack();
                }
            }
            closedFlag = false;
        }
    }

    /**
     * True only while the player is STARTED. A non-negative id must equal currentTrack; any
     * negative id other than -3 matches, and -3 matches only a music track (bit 15 set). With
     * currentTrack 32770, ids 32770, -1 and -3 all give true and 5 gives false.
     */
    private static boolean isTrackReady(int i) {
        if (musicPlayer != null && musicPlayer.getState() == 400) {
            if (i >= 0) {
                if (i == currentTrack) {
                    return true;
                }
            } else {
                if (i == -1) {
                    return true;
                }
                if (i != -3) {
                    return true;
                }
                if ((currentTrack & 32768) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs until isFinished is cleared, handling at most one stop, pause and play request per
     * pass, then replays, then sleeping 20 ms and longer while closedFlag stays set.
     */
    public static void playbackLoop() {
        isFinished = true;
        do {
            // A stop on the current track ends replays, or restarts it if still playing; a stop
            // naming the pending play request also cancels that request.
            int stopTrack = heldKey;
            if (stopTrack >= 0) {
                if (currentTrack == stopTrack) {
                    if (musicPlayer == null || musicPlayer.getState() != 400) {
                        scrollY = 0;
                    } else {
                        restartTrack();
                    }
                }
                if (heldKey == hitCount) {
                    hitCount = -1;
                }
                heldKey = -1;
            }
            int pauseTrack = indexB;
            if (pauseTrack >= 0) {
                if (currentTrack == pauseTrack) {
                    // A running track gets a count of 1, so the next time it is seen stopped the
                    // count drops to 0 and no replay happens.
                    scrollY = (musicPlayer == null || musicPlayer.getState() != 400) ? 0 : 1;
                }
                if (indexB == hitCount) {
                    hitCount = -1;
                }
                indexB = -1;
            }
            request:
            {
                int track = hitCount;
                if (track >= 0) {
                    int loops = hitIndex2;
                    hitCount = -1;
                    // While isActive is set, music requests are parked in indexW and indexX, and
                    // sound-effect requests are dropped.
                    if (isActive) {
                        if ((track & 32768) != 0) {
                            indexW = track;
                            indexX = loops;
                        }
                    } else if (((track >> 13) & 3) < 2) {
                        // A player that has stopped with no plays left is closed before the new
                        // request is considered.
                        if (musicPlayer != null && musicPlayer.getState() != 400) {
                            if (scrollY == 0) {
                                closePlayer();
                            }
                        }
                        boolean isMusic = (track & 32768) != 0;
                        // Music needs soundOn and sound effects need isRunning; a sound effect is
                        // skipped while any player exists, whereas music closes the existing one.
                        if (!isMusic || soundOn) {
                            if (isMusic || isRunning) {
                                if (musicPlayer != null) {
                                    if (!isMusic) {
                                        break request;
                                    } else {
                                        closePlayer();
                                    }
                                }
                                isSuspended = isMusic;
                                // finishedFlag stays set while the track is switched and is
                                // cleared on every branch, including when cancelTrack already left
                                // the wanted track loaded.
                                if (currentTrack != track) {
                                    finishedFlag = true;
                                    cancelTrack();
                                    if (isActive) {
                                        finishedFlag = false;
                                    } else if (currentTrack == track) {
                                        finishedFlag = false;
                                    } else {
                                        if (currentTrack > 0) {
                                            closePlayer();
                                        }
                                        currentTrack = track;
                                        createPlayerForTrack();
                                        finishedFlag = false;
                                    }
                                }
                                // Every accepted request rewinds and starts from the beginning
                                // with the requested play count, even when the same track was
                                // already loaded.
                                scrollY = loops;
                                try {
                                    musicPlayer.setMediaTime(0L);
                                } catch (Throwable th) {
                                }
                                startPlayer();
                            }
                        }
                    }
                }
            }
            if (musicPlayer != null) {
                int remaining = scrollY;
                if (remaining != 0) {
                    if (musicPlayer.getState() != 400) {
                        // Example: a count of 3 plays once, drops to 2 and replays, drops to 1 and
                        // replays, then drops to 0 and stops, so the track sounds three times.
                        int left = remaining - 1;
                        scrollY = left;
                        if (left != 0) {
                            // replays the track by reopening the player
                            try {
                                musicPlayer.close();
                                createPlayerForTrack();
                            } catch (Throwable th2) {
                            }
                            try {
                                musicPlayer.setMediaTime(0L);
                            } catch (Throwable th3) {
                            }
                            startPlayer();
                        }
                    }
                }
                if (isSuspended) {
                    musicPlayer.getState();
                }
            }
            inLoop = true;
            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
            } while (closedFlag);
            inLoop = false;
        } while (isFinished);
    }

    /**
     * Writes the low 32 bits of value in big-endian order at cursorX and advances it by 4.
     */
    private static void writeBigEndian(long value) {
        bufferJ[cursorX++] = (byte) (value >>> 24);
        bufferJ[cursorX++] = (byte) (value >>> 16);
        bufferJ[cursorX++] = (byte) (value >>> 8);
        bufferJ[cursorX++] = (byte) value;
    }

    /**
     * Builds a PNG from the record in bufferK, using the palette named by its third byte with the
     * colour variant chosen by that palette's nibble in keyInt. Needs loadTables to have filled
     * byteTableE, animFrames, bufferJ and the header bytes in bufferL.
     */
    private static Image buildImage(long keyInt) {
        int width = bufferK[0] & 255;
        int height = bufferK[1] & 255;
        byte paletteIndex;
        if ((paletteIndex = bufferK[2]) == -1) {
            paletteIndex = 0;
        }
        // Width and height go into bytes 19 and 23 of the copied header, so each is one byte wide;
        // the 17 bytes from offset 12 are checksummed and the result is written at 29, where
        // cursorX starts.
        System.arraycopy(bufferL, 0, bufferJ, 0, bufferL.length);
        bufferJ[19] = (byte) width;
        bufferJ[23] = (byte) height;
        cursorX = 29;
        writeBigEndian(checksum(bufferJ, 12, 17));
        // the key holds one nibble per palette that selects its variant, 15 meaning none
        byte variant = (byte) ((byte) ((byte) (paletteIndex << 4) | (byte) (keyInt >> paletteIndex * 4 & 15L)) & 15);
        byte[] palette;
        if (variant == 15) {
            chunkLen = byteTableE[paletteIndex][0] & 255;
            palette = byteTableE[paletteIndex];
        } else {
            byte[] changes = animFrames[paletteIndex][variant];
            chunkLen = byteTableE[paletteIndex][0] & 255;
            int baseLength = byteTableE[paletteIndex].length - chunkLen;
            int changeCount = changes.length / 5;
            byte[] alphaPairs;
            // A palette with no pairs gets a zero pair slot first, so changes are appended after
            // two placeholder bytes.
            if (chunkLen == 0) {
                chunkLen = 2;
                alphaPairs = new byte[2 + (changeCount << 1)];
            } else {
                alphaPairs = new byte[chunkLen + (changeCount << 1)];
                System.arraycopy(byteTableE[paletteIndex], baseLength, alphaPairs, 0, chunkLen);
            }
            for (int i = 0; i < changeCount; i++) {
                alphaPairs[chunkLen++] = changes[i * 5];
                alphaPairs[chunkLen++] = changes[i * 5 + 4];
            }
            int length = chunkLen + baseLength;
            byte[] merged = new byte[length];
            System.arraycopy(byteTableE[paletteIndex], 0, merged, 0, baseLength);
            System.arraycopy(alphaPairs, 0, merged, length - chunkLen, chunkLen);
            merged[0] = (byte) chunkLen;
            // Each change overwrites the RGB triple at index*3+1; index 2 lands at bytes 7 to 9,
            // after the leading length byte.
            for (int i = 0; i < changes.length; i += 5) {
                System.arraycopy(changes, i + 1, merged, (changes[i] & 255) * 3 + 1, 3);
            }
            // The palette checksum is recomputed over bytes 1 to baseLength-5, because the changed
            // colours make the stored one stale.
            long crc = checksum(merged, 1, baseLength - 5);
            merged[baseLength - 4] = (byte) (crc >>> 24);
            merged[baseLength - 3] = (byte) (crc >>> 16);
            merged[baseLength - 2] = (byte) (crc >>> 8);
            merged[baseLength - 1] = (byte) crc;
            palette = merged;
        }
        int paletteLength = palette.length - 5 - chunkLen;
        writeBigEndian(paletteLength);
        cursorY = cursorX;
        // "PLTE"
        writeBigEndian(1347179589L);
        // Four bytes past the palette are copied but cursorX only moves past the palette, so the
        // next write replaces them with a freshly computed checksum.
        System.arraycopy(palette, 1, bufferJ, cursorX, paletteLength + 4);
        cursorX += paletteLength;
        writeBigEndian(checksum(bufferJ, cursorY, cursorX - cursorY));
        byte[] pairs = palette;
        int pairStart = paletteLength + 5;
        // With no pairs, one pair (index 0, alpha 0) is used instead.
        if (chunkLen == 0) {
            pairs = new byte[2];
            pairs[0] = 0;
            pairs[1] = 0;
            pairStart = 0;
            chunkLen = 2;
        }
        int colorCount = paletteLength / 3;
        writeBigEndian(colorCount);
        cursorY = cursorX;
        // "tRNS"
        writeBigEndian(1951551059L);
        // Every colour starts opaque (-1 is 255) and each pair then sets its index's alpha, with
        // later pairs for the same index winning.
        for (int i = 0; i < colorCount; i++) {
            bufferJ[cursorX + i] = -1;
        }
        for (int i = pairStart; i < pairStart + chunkLen; i += 2) {
            int index = pairs[i] & 255;
            bufferJ[cursorX + index] = pairs[i + 1];
        }
        // Index 0 is made fully transparent whatever the pairs say.
        bufferJ[cursorX] = 0;
        cursorX += colorCount;
        writeBigEndian(checksum(bufferJ, cursorY, cursorX - cursorY));
        // One filter byte per row plus the pixels; width 10 and height 4 give 44 bytes, and the
        // chunk length 55 adds two zlib header bytes, five block header bytes and four after the
        // data.
        int rawLength = (width + 1) * height;
        writeBigEndian(rawLength + 11);
        cursorY = cursorX;
        // "IDAT", holding a zlib header and one stored block
        writeBigEndian(1229209940L);
        bufferJ[cursorX++] = 120;
        bufferJ[cursorX++] = -38;
        // The stored block's length field is 16 bits; the largest case, width 255 and height 255,
        // gives 65280, which fits.
        bufferJ[cursorX++] = 1;
        bufferJ[cursorX++] = (byte) rawLength;
        bufferJ[cursorX++] = (byte) (rawLength >>> 8);
        // The block's NLEN field is the one's complement of its LEN, so each byte is the inverse
        // of the byte two positions back.
        bufferJ[cursorX] = (byte) ~bufferJ[cursorX - 2];
        cursorX++;
        bufferJ[cursorX] = (byte) ~bufferJ[cursorX - 2];
        cursorX++;
        int source = 4;
        // Every row is given filter type 0 and copied unchanged from bufferK, starting after its
        // four leading bytes.
        for (int row = 0; row < height; row++) {
            bufferJ[cursorX++] = 0;
            System.arraycopy(bufferK, source, bufferJ, cursorX, width);
            cursorX += width;
            source += width;
        }
        // the 8 bytes stored after the pixel rows are copied as they are
        System.arraycopy(bufferK, source, bufferJ, cursorX, 8);
        cursorX += 8;
        System.arraycopy(bufferM, 0, bufferJ, cursorX, bufferM.length);
        cursorX += bufferM.length;
        return Image.createImage(bufferJ, 0, cursorX);
    }

    /**
     * Loads byteTableE and animFrames once, keeping them across calls, then allocates any buffer
     * that is null: bufferK of the given length and bufferJ 861 bytes longer.
     */
    private static void loadTables(int length) {
        DataInputStream stream;
        DataInputStream stream2;
        if (byteTableE == null) {
            try {
                stream = openResource("mm");
                // Layout: a count byte, then for each palette a short size and that many bytes.
                byteTableE = new byte[stream.read()][];
                for (int i = 0; i < byteTableE.length; i++) {
                    short size = stream.readShort();
                    byteTableE[i] = new byte[size];
                    int offset = 0;
                    int remaining = size;
                    // Repeats the read until one call returns all the bytes still wanted.
                    while (true) {
                        int wanted = remaining;
                        int read;
                        if ((read = stream.read(byteTableE[i], offset, wanted)) >= wanted) {
                            break;
                        }
                        remaining = wanted - read;
                        offset += read;
                    }
                }
                stream.close();
            } catch (Exception e) {
            }
        }
        if (animFrames == null) {
            try {
                stream2 = openResource("ll");
                // Layout: a palette count, then per palette a variant count, then per variant an
                // entry count followed by entry*5 bytes.
                animFrames = new byte[stream2.read()][][];
                for (int i = 0; i < animFrames.length; i++) {
                    int count = stream2.read();
                    animFrames[i] = new byte[count][];
                    for (int j = 0; j < count; j++) {
                        int entries = stream2.read();
                        int offset = 0;
                        int remaining = entries * 5;
                        animFrames[i][j] = new byte[remaining];
                        for (; (offset = stream2.read(animFrames[i][j], offset, remaining)) < remaining; remaining -= offset) {
                        }
                    }
                }
                stream2.close();
            } catch (Exception e2) {
            }
        }
        if (bufferJ == null) {
            bufferJ = new byte[length + 861];
        }
        if (bufferK == null) {
            bufferK = new byte[length];
        }
        initBuffers();
    }

    /**
     * Starts with every nibble at 15 and, for each value, puts it at the nibble position given by
     * its high nibble. Example: {0x12} clears nibble 1 and ORs in 0x120; nibble 2 is still 15, so
     * the result is 0xFFFFFFFFFFFFFF2F, and buildImage with palette 1 picks variant 2.
     */
    public static long packNibbles(byte[] values) {
        long packed = -1L;
        for (int i = 0; i < values.length; i++) {
            int position = values[i] >> 4;
            packed = packed & ~(15L << position * 4) | (long) values[i] << position * 4;
        }
        return packed;
    }

    public static Image loadImageByCode(short code, byte idx1, byte idx2) {
        // The key is made from idx1 alone.
        return loadImageWithKey(code, packNibbles(new byte[]{idx1}));
    }

    /**
     * The high byte of code picks the resource file, written as two digits for 1 to 9, and the low
     * byte picks the entry. Read errors are swallowed and buildImage still runs on whatever the
     * buffers hold.
     */
    public static Image loadImageWithKey(short code, long keyInt) {
        DataInputStream stream;
        int fileIndex = (code >>> 8) & 255;
        int entry = code & 255;
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(fileIndex > 0 && fileIndex < 10 ? "0" : "").append(fileIndex).append("");
            stream = openResource(stringBuffer.toString());
            // The entry's 4-byte offset sits at 1 + entry*4. For entry 2, 9 bytes are skipped and
            // the offset read, leaving the stream at 13, so offset-13 more bytes reach the record.
            int position = (int) stream.skip(1 + entry * 4);
            int offset = stream.readInt();
            position += 4;
            stream.skip(offset - position);
            int remaining = stream.readShort();
            int read = 0;
            bufferJ = null;
            bufferK = null;
            // Both buffers are dropped so that loadTables allocates them fresh for this record,
            // with 1000 bytes of slack.
            loadTables(remaining + 1000);
            if (remaining > bufferK.length) {
                bufferJ = null;
                bufferK = null;
                loadTables(remaining);
            }
            for (int n; (n = stream.read(bufferK, read, remaining)) < remaining; remaining -= n, read += n) {
            }
            stream.close();
        } catch (Exception e) {
        }
        Image image = buildImage(keyInt);
        // Buffers are released after each image, so every call allocates them again.
        bufferJ = null;
        bufferK = null;
        return image;
    }

    public static Image[] loadImages(byte fileIndex, Image[] images, short[] indices, short[][] frames, long key) {
        return loadImagesInternal(fileIndex, images, indices, frames, key, false);
    }

    /**
     * Fills each slot named in indices that is not -1 and still empty, returning images untouched
     * when nothing is missing. Entries are read forward through one stream, so slots must come in
     * non-decreasing frame order for later frames to be reached.
     */
    private static Image[] loadImagesInternal(byte fileIndex, Image[] images, short[] indices, short[][] frames, long key, boolean perFramePalette) {
        DataInputStream stream;
        if (images != null) {
            boolean complete = true;
            int i = 0;
            while (true) {
                if (i >= images.length) {
                    break;
                }
                if (indices[i] == -1 || images[i] != null) {
                    i++;
                } else {
                    complete = false;
                    break;
                }
            }
            if (complete) {
                return images;
            }
        }
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(fileIndex > 0 && fileIndex < 10 ? "0" : "").append(fileIndex).append("");
            stream = openResource(stringBuffer.toString());
            stream.skip(1L);
            // Five bytes (the flag byte and the offset int) are already consumed, so offset-5 more
            // lands on the first entry, whose 16-bit length comes first.
            stream.skip(stream.readInt() - 5);
            int entry = 0;
            short lastFrame = -1;
            short lastPalette = -1;
            if (images == null) {
                images = new Image[frames.length];
            }
            Image image = null;
            for (short slot : indices) {
                if (slot != -1 && images[slot] == null) {
                    short frame = frames[slot][0];
                    boolean same;
                    // Consecutive slots with the same frame, and the same palette when
                    // perFramePalette is set, share one Image object instead of building a new
                    // one.
                    if (perFramePalette) {
                        same = frame == lastFrame && frames[slot][2] == lastPalette;
                    } else {
                        same = frame == lastFrame;
                    }
                    if (same) {
                        images[slot] = image;
                    } else {
                        // When only the palette changed, the frame bytes are still in bufferK, so
                        // buildImage is rerun without reading again.
                        if (frame != lastFrame) {
                            lastFrame = frame;
                            // Skips whole entries by their length prefix until the wanted frame;
                            // entry then counts the one just read.
                            for (; entry != frame; entry++) {
                                stream.skip(stream.readUnsignedShort());
                            }
                            int remaining = stream.readUnsignedShort();
                            int read = 0;
                            bufferJ = null;
                            bufferK = null;
                            loadTables(remaining + 1000);
                            for (int n; (n = stream.read(bufferK, read, remaining)) < remaining; remaining -= n, read += n) {
                            }
                            entry++;
                        }
                        if (perFramePalette) {
                            byte[] paletteKey = new byte[1];
                            paletteKey[0] = (byte) frames[slot][2];
                            key = packNibbles(paletteKey);
                            lastPalette = frames[slot][2];
                        }
                        images[slot] = buildImage(key);
                        image = images[slot];
                    }
                }
            }
            stream.close();
            bufferJ = null;
            bufferK = null;
        } catch (Exception e) {
        }
        return images;
    }

    /**
     * Subtracts the pending deltas from levelCount and offsetY and clears them, so each delta is
     * applied once.
     */
    private static void applyScrollDelta() {
        if (gameFrame != 0 || indexH != 0) {
            levelCount -= gameFrame;
            offsetY -= indexH;
            gameFrame = 0;
            indexH = 0;
        }
    }

    /**
     * Sets a new scroll target and restarts the timer and fractions; a target equal to the current
     * one leaves the state untouched.
     */
    private static void setScrollTarget(int xTarget, int yTarget, long duration) {
        if (indexI == xTarget && indexJ == yTarget) {
            return;
        }
        indexI = xTarget;
        indexJ = yTarget;
        elapsedMillis = 0L;
        fracX = 0;
        fracY = 0;
    }

    /**
     * Advances the scroll by time. When the timer runs out, the deltas are set so that applying
     * them lands exactly on the target, and the state becomes -1. On the next call it becomes -2
     * if levelCount and offsetY already match.
     */
    private static void advanceTime(long time) {
        if (elapsedMillis == -1L) {
            if (indexI == levelCount && indexJ == offsetY) {
                elapsedMillis = -2L;
                indexK = 0;
                frameCount = 0;
            } else {
                setScrollTarget(indexI, indexJ, 0L);
            }
        }
        if (elapsedMillis >= 0L) {
            elapsedMillis -= time;
            if (elapsedMillis <= 0L) {
                gameFrame = levelCount - indexI;
                indexH = offsetY - indexJ;
                fracX = 0;
                fracY = 0;
                elapsedMillis = -1L;
                return;
            }
            // With indexK 50 and time 30, the step is 50*30/1000 = 1 and fracX drops by 1000/50 =
            // 20, leaving 10 for the next call. A step is non-zero only when indexK is, so the
            // division never sees zero.
            fracX = (int) (fracX + time);
            int stepX = indexK * fracX / 1000;
            if (stepX != 0) {
                fracX -= stepX * 1000 / indexK;
                gameFrame += stepX;
                if (indexI == levelCount) {
                    gameFrame = 0;
                    indexK = 0;
                }
                // These two checks clamp the delta when the step would carry levelCount -
                // gameFrame past indexI, in either direction, and stop the motion.
                if (indexI < levelCount - gameFrame && indexI > levelCount) {
                    gameFrame = levelCount - indexI;
                    indexK = 0;
                }
                if (indexI > levelCount - gameFrame && indexI < levelCount) {
                    gameFrame = levelCount - indexI;
                    indexK = 0;
                }
            }
            fracY = (int) (fracY + time);
            int stepY = frameCount * fracY / 1000;
            if (stepY != 0) {
                fracY -= stepY * 1000 / frameCount;
                indexH += stepY;
                if (indexJ == offsetY) {
                    indexH = 0;
                    frameCount = 0;
                }
                if (indexJ < offsetY - indexH && indexJ > offsetY) {
                    indexH = offsetY - indexJ;
                    frameCount = 0;
                }
                if (indexJ > offsetY - indexH && indexJ < offsetY) {
                    indexH = offsetY - indexJ;
                    frameCount = 0;
                }
            }
        }
    }

    /**
     * Reads a table of frame records into collisionGrid, marks which frames are used, drops icons
     * of unused frames and loads the missing used ones from file 0. Null keyBytes means each
     * frame's own palette value from animFrames2 is used; otherwise one packed key serves all
     * frames.
     */
    private static void readFrameTable(DataInputStream stream, byte[] keyBytes) {
        int format;
        boolean perFramePalette = true;
        cacheKey = -1L;
        if (keyBytes != null) {
            perFramePalette = false;
            cacheKey = packNibbles(keyBytes);
        }
        try {
            format = stream.readUnsignedByte();
            // Format 0 stores the count and ids as bytes with 255 as the empty marker; other
            // formats use 16-bit values where 65535 casts to -1.
            int count = format == 0 ? stream.readUnsignedByte() : stream.readUnsignedShort();
            shortH = (short) count;
            collisionGrid = new short[count][];
            boolean[] used = new boolean[frameCount2];
            try {
                for (int i = 0; i < shortH; i++) {
                    short frame;
                    if (format == 0 ? (frame = (short) stream.readUnsignedByte()) != 255
                            : (frame = (short) stream.readUnsignedShort()) != -1) {
                        used[frame] = true;
                    }
                    collisionGrid[i] = new short[3];
                    collisionGrid[i][0] = frame;
                    collisionGrid[i][1] = 0;
                    collisionGrid[i][2] = 0;
                    // Each record carries one more byte that is read and ignored.
                    stream.readByte();
                }
            } catch (Exception e) {
            }
            if (icons == null) {
                icons = new Image[frameCount2];
            }
            for (int i2 = 0; i2 < frameCount2; i2++) {
                if (!used[i2]) {
                    icons[i2] = null;
                }
            }
            // Indices ascend, so frames are requested in the order their entries appear in
            // animFrames2.
            short[] indices = new short[frameCount2];
            for (short s = 0; s < frameCount2; s = (short) (s + 1)) {
                indices[s] = used[s] ? s : (short) -1;
            }
            loadImagesInternal((byte) 0, icons, indices, animFrames2, cacheKey, perFramePalette);
        } catch (Exception e) {
        }
    }

    /**
     * Reads frame records: entry number, a second byte, a palette value from a list whose length
     * is given in bytes (the last value read wins, -1 if the list is empty) and a list of entity
     * ids. entityTable is replaced only after the whole stream has been read without error.
     */
    private static void loadFrameInfo() {
        try {
            DataInputStream stream = openResource("ee");
            byte format = stream.readByte();
            stream.readByte();
            frameCount2 = format == 0 ? stream.readUnsignedByte() : stream.readUnsignedShort();
            animFrames2 = new short[frameCount2][3];
            short[][] entities = new short[frameCount2][];
            for (int i = 0; i < frameCount2; i++) {
                animFrames2[i][0] = (short) stream.readUnsignedByte();
                animFrames2[i][1] = (short) stream.readUnsignedByte();
                byte extra = stream.readByte();
                animFrames2[i][2] = -1;
                // Reads one byte per two counted, so a count of 4 reads two bytes and keeps the
                // second.
                for (int i2 = 0; i2 < extra; i2 += 2) {
                    animFrames2[i][2] = (short) stream.readUnsignedByte();
                }
                entities[i] = new short[stream.readShort()];
                for (int i3 = 0; i3 < entities[i].length; i3++) {
                    entities[i][i3] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
            entityTable = entities;
        } catch (IOException e2) {
        } catch (Exception e3) {
        }
    }

    /**
     * Returns the first group whose id list holds id, or 19 when none does.
     */
    private static int findGroup(int id) {
        for (int i = 0; i < groupIds.length; i++) {
            for (int i2 = 0; i2 < groupIds[i].length; i2++) {
                if (groupIds[i][i2] == id) {
                    return i;
                }
            }
        }
        return 19;
    }

    /**
     * Removes every cache entry whose bitmask holds the group bit of id, shifting later slots and
     * stamps down over it.
     */
    private static void removeFromCache(int id) {
        if (cacheIds != null) {
            int group = findGroup(id);
            for (int i = 0; i < cacheCount; ) {
                if ((cacheSlots[i] & (1 << group)) != 0) {
                    if (i < 5) {
                        System.arraycopy(cacheSlots, i + 1, cacheSlots, i, (cacheCount - i) - 1);
                        System.arraycopy(cacheStamps, i + 1, cacheStamps, i, (cacheCount - i) - 1);
                    }
                    cacheCount--;
                    // Steps back so that the entry shifted into this index is checked too.
                    i--;
                }
                i++;
            }
        }
    }

}
