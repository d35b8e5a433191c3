import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    private static boolean running;
    private static long startTime;
    private static long pauseTime;
    private static int level;
    private static boolean initialized;
    private static String[] texts;
    private static byte[] buffer;
    private static boolean active;
    private static byte[] progressData;
    private static int counter;
    private static String[] labels;
    private static int selection;
    private static byte configByte1;
    private static byte configByte2;
    private static byte configByte3;
    private static boolean resumePending;
    private static boolean resuming;
    private static int[] slotIds;
    private static int[] slotParams;
    private static byte slotIndex;
    private static int savedSlotId;
    private static int savedSlotParam;
    private static int deferredIndex;
    private static int deferredValue;
    private static DataReader dataReader;
    private static boolean interrupted;
    private static int tileCount;
    private static short[][] textureInfo;
    private static Image[] tileImages;
    private static short[][] tileImageRefs;
    private static short[][] tileLayers;
    private static short tileBase;
    private static int[][] patterns;
    private static short[] mapCells;
    public static short mapHeight;
    public static short mapWidth;
    public static int mapIndex;
    private static long textureChecksum;
    private static int[] keyMap;
    /**
     * This holds the digits typed so far, modulo keyModulus.
     */
    private static int cheatDigits;
    private static int keyModulus;
    private static boolean cheatsEnabled;
    /**
     * These are due times, in milliseconds, for the queued keyMap entries in keyCodes.
     */
    private static long[] keyTimes;
    private static int[] keyCodes;
    private static int keyCount;
    private static byte repeatMode;
    private static int activeGroups;
    // Key codes grouped by action bit: group i stands for the mask 1 << i
    private static final short[][] keyGroups;
    private static int[] activeIds;
    private static int activeCount;
    private static int cheatFlags;
    private static Game instance;
    private static long now;
    private static long lastTime;
    private static int stateFlags;
    private static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static short configShort;
    private static boolean swapSoftKeys;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static byte loadingScreen;
    private static HudPanel hud;
    private static Crashmi midlet;
    private static boolean nonNativeSize;
    private static boolean menuOpen;
    public static short[][] textureData;
    private static int scratch1;
    private static int scratch2;
    private static int scratch3;
    private static int scratch4;
    private static int scratch5;

    private static void loadTiles(DataInputStream first, DataInputStream second, byte[] checksumData) {
        boolean noChecksum = true;
        textureChecksum = -1L;
        if (checksumData != null) {
            noChecksum = false;
            textureChecksum = checksum(checksumData);
        }
        try {
            // format 0 stores counts and image indices as bytes, otherwise as shorts
            int format = first.readUnsignedByte();
            int firstCount = format == 0 ? first.readUnsignedByte() : first.readUnsignedShort();
            // Tiles from the first stream fill indices 0 to tileBase - 1. Tiles from the second
            // stream follow them.
            tileBase = (short) firstCount;
            // This skips the second stream's format byte, because the first stream's format is
            // used for both.
            second.readUnsignedByte();
            int total = firstCount + (format == 0 ? second.readUnsignedByte() : second.readUnsignedShort());
            tileImageRefs = new short[total][];
            tileLayers = new short[total][];
            // An image is marked used when a tile refers to it, either as its main image or as a
            // layer.
            boolean[] used = new boolean[tileCount];
            readTiles(first, 0, tileBase, used, format);
            readTiles(second, tileBase, total - tileBase, used, format);
            if (tileImages == null) {
                tileImages = new Image[tileCount];
            }
            // Images no tile refers to are dropped before loading. Their index becomes -1, so
            // loadImages can skip them.
            for (int i = 0; i < tileCount; i++) {
                if (!used[i]) {
                    tileImages[i] = null;
                }
            }
            short[] imageIndex = new short[tileCount];
            for (short i = 0; i < tileCount; i++) {
                imageIndex[i] = used[i] ? i : -1;
            }
            loadImages((byte) 0, tileImages, imageIndex, textureInfo, textureChecksum, noChecksum);
        } catch (Exception e) {
            // missing or broken data leaves the tiles partly loaded
        }
    }

    private static void readTiles(DataInputStream in, int offset, int count, boolean[] used, int format) {
        try {
            for (int i = 0; i < count; i++) {
                short image;
                boolean present;
                if (format == 0) {
                    image = (short) in.readUnsignedByte();
                    // 255 in byte form and 0xFFFF in short form mean no image. Cast to short,
                    // 0xFFFF reads as -1.
                    present = image != 255;
                } else {
                    image = (short) in.readUnsignedShort();
                    present = image != -1;
                }
                if (present) {
                    used[image] = true;
                }
                tileImageRefs[offset + i] = new short[3];
                tileImageRefs[offset + i][0] = image;
                tileImageRefs[offset + i][1] = 0;
                tileImageRefs[offset + i][2] = 0;
                int layerCount = in.readUnsignedByte();
                // Layers are stored as triples: an image index and two bytes.
                tileLayers[offset + i] = new short[layerCount * 3];
                for (int j = 0; j < layerCount * 3; j += 3) {
                    short[] layers = tileLayers[offset + i];
                    if (format == 0) {
                        layers[j] = (short) in.readUnsignedByte();
                        if (layers[j] != 255) {
                            used[layers[j]] = true;
                        }
                    } else {
                        layers[j] = (short) in.readUnsignedShort();
                        if (layers[j] != -1) {
                            used[layers[j]] = true;
                        }
                    }
                    layers[j + 1] = (short) in.readUnsignedByte();
                    layers[j + 2] = (short) in.readUnsignedByte();
                }
            }
        } catch (Exception e) {
            // stop at the first unreadable entry
        }
    }

    private static void loadTextureData() {
        try {
            DataInputStream in = openResource("Maps_Textures_Datas_nb_");
            byte format = in.readByte();
            in.readByte();
            // tileCount is set from this header and sizes every per-image array in loadTiles.
            textureInfo = new short[tileCount = format == 0 ? in.readUnsignedByte() : in.readUnsignedShort()][3];
            short[][] data = new short[tileCount][];
            for (int i = 0; i < tileCount; i++) {
                textureInfo[i][0] = (short) in.readUnsignedByte();
                textureInfo[i][1] = (short) in.readUnsignedByte();
                byte extra = in.readByte();
                // The value stays -1 when the extra count is zero.
                textureInfo[i][2] = -1;
                for (int j = 0; j < extra; j += 2) {
                    textureInfo[i][2] = (short) in.readUnsignedByte();
                }
                data[i] = new short[in.readShort()];
                for (int j = 0; j < data[i].length; j++) {
                    data[i][j] = in.readShort();
                }
            }
            in.close();
            System.gc();
            // This is assigned only after a full read, so a failed load leaves the previous
            // textureData.
            textureData = data;
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    private static void loadPatterns(String name) {
        // Patterns are loaded once. Later calls keep the first set, whatever name is passed.
        if (patterns != null) {
            return;
        }
        try {
            DataInputStream in = openResource(name);
            byte format = in.readByte();
            byte count = in.readByte();
            patterns = new int[count][];
            for (int i = 0; i < count; i++) {
                byte size = in.readByte();
                patterns[i] = new int[size];
                for (int j = 0; j < size; j++) {
                    // bits 0-7: x, bits 8-15: y, bits 16-31: tile
                    patterns[i][j] = (patterns[i][j] & ~0xff) + in.readByte();
                    // The y byte is stored negated, and position keeps only the low 16 bits.
                    // Example: x 3, stored y -2, tile 5 gives 0x00050203.
                    patterns[i][j] = (patterns[i][j] & ~0xff00) + ((byte) -in.readByte() << 8);
                    int position = patterns[i][j] & 0xffff;
                    short tile = format == 0 ? in.readByte() : in.readShort();
                    patterns[i][j] = position + (tile << 16);
                }
            }
            in.close();
            System.gc();
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    public static void placePattern(int index, int x, int y) {
        for (int i = 0; i < patterns[index].length; i++) {
            int cellX = (patterns[index][i] & 0xff) + x;
            int cellY = (patterns[index][i] >>> 8 & 0xff) + y;
            int tile = patterns[index][i] >>> 16 & 0xffff;
            // Each map cell takes two shorts and the tile sits in the even one, so cell (x, y) is
            // at 2 * (mapWidth * y + x). With mapWidth 10, cell (3, 2) is index 46. Adding
            // tileBase points pattern tiles into the second tile set.
            mapCells[(mapWidth << 1) * cellY + cellX * 2] = (short) (tile + tileBase);
        }
    }

    private static boolean isKeyInGroup(int keyCode, int groupMask) {
        for (int group = 0; group < keyGroups.length; group++) {
            if (1 << group == groupMask) {
                for (int i = 0; i < keyGroups[group].length; i++) {
                    if (keyGroups[group][i] == keyCode) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int groupOf(int keyCode) {
        for (int group = 0; group < keyGroups.length; group++) {
            for (int i = 0; i < keyGroups[group].length; i++) {
                if (keyGroups[group][i] == keyCode) {
                    return group;
                }
            }
        }
        // Keys in no group map to group 19.
        return 19;
    }

    private static void releaseKey(int keyCode) {
        if (keyMap == null) {
            return;
        }
        // Every queued entry that holds this key's group bit is removed, not just the first one.
        int mask = 1 << groupOf(keyCode);
        for (int i = 0; i < keyCount; i++) {
            if ((keyCodes[i] & mask) != 0) {
                // The last of the six slots needs no shift. The i-- rechecks the entry just moved
                // into this slot.
                if (i < 5) {
                    System.arraycopy(keyCodes, i + 1, keyCodes, i, keyCount - i - 1);
                    System.arraycopy(keyTimes, i + 1, keyTimes, i, keyCount - i - 1);
                }
                keyCount--;
                i--;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        int mask = 1 << groupOf(keyCode);
        // Soft keys override their group and become bits 12 and 13. swapSoftKeys swaps those two
        // bits for keys in either group.
        if (keyCode == leftSoftKey) {
            mask = 4096;
        }
        if (keyCode == rightSoftKey) {
            mask = 8192;
        }
        if (swapSoftKeys) {
            if (isKeyInGroup(keyCode, 4096)) {
                mask = 8192;
            } else if (isKeyInGroup(keyCode, 8192)) {
                mask = 4096;
            }
        }
        // While both low state bits are set, only a key in group 5 (mask 32) resumes, and every
        // other key is dropped. The saved slot is restored before the deferred value is applied.
        if ((stateFlags & 3) == 3) {
            if (isKeyInGroup(keyCode, 32)) {
                keyCount = 0;
                if ((stateFlags & 3) == 3) {
                    System.gc();
                    if (resumePending) {
                        resuming = true;
                        resumePending = false;
                        if (savedSlotId >= 0 && savedSlotParam != 0) {
                            slotIndex = 0;
                            slotIds[slotIndex] = savedSlotId;
                            loadSlot(slotIndex);
                            startSlot(slotIndex);
                            slotParams[slotIndex] = savedSlotParam;
                        }
                        interrupted = false;
                        resuming = false;
                        if (deferredIndex >= 0) {
                            applyPending(deferredIndex, deferredValue);
                            deferredIndex = -1;
                        }
                    }
                    System.gc();
                    menuOpen = false;
                    // When a loading screen is set, one frame is painted with state 1 before bit 4
                    // is added.
                    if (loadingScreen != 0) {
                        stateFlags = 1;
                        instance.repaint();
                        instance.serviceRepaints();
                    }
                    stateFlags = 1;
                    stateFlags = 1 | 4;
                    // Restarting the clock here keeps the paused time out of the next frame delta.
                    updateTime();
                }
                return;
            }
            return;
        }
        // digit keys build up a cheat code, kept to the last eight digits
        if (cheatsEnabled && mask >= 1 && mask <= 512) {
            // For masks 1 to 512 this digit is the bit index, 0 to 9. keyModulus is 10^8, so only
            // the last eight digits are kept. A match sets a cheat flag and starts the digits
            // again.
            cheatDigits = (cheatDigits * 10 + (bitIndex(mask) - bitIndex(1))) % keyModulus;
            switch (cheatDigits) {
                case 84832208:
                    cheatFlags |= 1;
                    cheatDigits = 0;
                    break;
                case 84838483:
                    cheatFlags |= 2;
                    cheatDigits = 0;
                    break;
                default:
                    break;
            }
        }
        if (handleKey(mask)) {
            return;
        }
        if (keyMap == null) {
            return;
        }
        // Each keyMap entry that shares a bit with the pressed mask is queued with time 0, so it
        // is due on the next processKeys. The queue has six slots.
        if (keyCount < 6) {
            for (int i = 0; i < keyMap.length; i++) {
                if ((keyMap[i] & mask) > 0) {
                    keyCodes[keyCount] = keyMap[i];
                    keyTimes[keyCount] = 0L;
                    keyCount++;
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {}

    public final void keyReleased(int keyCode) {
        if (repeatMode != 0) {
            releaseKey(keyCode);
        }
    }

    private static void initInput() {
        keyModulus = 1;
        cheatFlags = 0;
        cheatDigits = 0;
        for (int i = 0; i < 8; i++) {
            keyModulus *= 10;
        }
        keyTimes = new long[6];
        keyCodes = new int[6];
        activeIds = new int[6];
    }

    private static void processKeys() {
        if (keyMap == null) {
            return;
        }
        // A due entry becomes the index of the first keyMap entry that shares a bit with it. At
        // most six actions are collected per pass.
        for (int i = 0; i < keyCount && activeCount < 6; i++) {
            if (keyTimes[i] <= now) {
                int held = keyCodes[i];
                int action = -1;
                for (int j = 0; j < keyMap.length; j++) {
                    if ((keyMap[j] & held) != 0) {
                        action = j;
                        break;
                    }
                }
                if (action != -1) {
                    activeIds[activeCount++] = action;
                }
                if (repeatMode == 1 || keyTimes[i] == 0L) {
                    // This sets the entry's time to now.
                    keyTimes[i] += now - keyTimes[i];
                }
            }
        }
        // Mode 0 treats presses as one-shot and empties the queue each pass. Mode 1 keeps entries
        // until the key is released.
        if (repeatMode == 0) {
            keyCount = 0;
        }
        // Keys in every group flagged in activeGroups are released after each pass.
        int groups = activeGroups;
        int group = 0;
        while (groups != 0) {
            if ((groups & 1) != 0) {
                short[] codes = keyGroups[group];
                for (int i = 0; i < codes.length; i++) {
                    releaseKey(codes[i]);
                }
            }
            groups >>= 1;
            group++;
        }
    }

    private static void setKeyMap(int[] map) {
        // A new key map clears the flagged groups and any collected actions.
        keyMap = map;
        activeGroups = 0;
        activeCount = 0;
    }

    private static void setRepeatMode(int mode) {
        if ((repeatMode = (byte) mode) == 0) {
            keyCount = 0;
        }
    }

    private static int bitIndex(int mask) {
        for (int i = 0; i < keyGroups.length; i++) {
            if (1 << i == mask) {
                return i;
            }
        }
        // Masks that are not a single group bit give MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    protected Game() {
        if (nonNativeSize = getWidth() != 240) {
            hideNotify();
        }
        resetState();
    }

    public Game(Crashmi owner) {
        midlet = owner;
        instance = this;
        resetState();
        configShort = -1;
        try {
            DataInputStream in = openResource("c.p");
            byte value;
            // A zero byte in c.p keeps the default value, and configShort stays -1 unless c.p sets
            // it. A missing file keeps every default.
            if ((value = in.readByte()) != 0) {
                configByte1 = value;
            }
            if ((value = in.readByte()) != 0) {
                configByte2 = value;
            }
            if ((value = in.readByte()) != 0) {
                configByte3 = value;
            }
            short shortValue;
            if ((shortValue = in.readShort()) != 0) {
                configShort = shortValue;
            }
            in.close();
        } catch (Throwable e) {}
        random = new Random();
        setFullScreenMode(true);
        // The logical screen is 240x320. nonNativeSize records a device width that differs from
        // it.
        screenWidth = 240;
        screenHeight = 320;
        if (nonNativeSize = getWidth() != 240) {
            hideNotify();
        }
        initInput();
        hud = new HudPanel(instance);
        // This primes lastTime so the first frame delta is small.
        updateTime();
        stateFlags |= 4;
    }

    private static long updateTime() {
        // This returns the milliseconds since the previous call and updates now for the key
        // timing.
        long delta = (now = System.currentTimeMillis()) - lastTime;
        lastTime = now;
        return delta;
    }

    private static void exit() {
        try {
            // shutdown runs before notifyDestroyed. Errors from either are ignored.
            shutdown();
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public static DataInputStream openResource(String name) {
        try {
            String path = "/" + name;
            InputStream stream;
            // A missing resource becomes an IOException. Every failure then goes through rethrow,
            // so callers see an exception and never null.
            if ((stream = Class.forName("Crashmi").getResourceAsStream(path)) == null) {
                throw new IOException("File not found: " + path);
            }
            return new DataInputStream(stream);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
}
