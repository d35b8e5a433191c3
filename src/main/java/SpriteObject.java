/*
 * Base for pooled game objects that hold a position and one Sprite2. Static tables filled by
 * loadData keep a byte block and a short block per entry. An entry is found through
 * blockOffsets[group] plus subIndex. buildSprite reads the byte block to make a Sprite2 from one
 * list of ids and a packed mask, and getDuration reads the last short. The class hands a prototype
 * instance to a new ObjectPool; newInstance makes fresh objects, and release frees the held
 * sprite.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteObject extends Link
{
    public int elapsed;
    public int lastTick;
    protected byte animIndex;
    public static byte[][] blockData;
    public static short[][] blockShorts;
    public static short[] blockOffsets;
    public byte subIndex;
    public byte group;
    public short posX;
    public short posY;
    public short velocity;
    public short energy;
    public Sprite2 sprite;
    public short ticks;
    static {
        SpriteObject.blockData = null;
        SpriteObject.blockShorts = null;
        SpriteObject.blockOffsets = null;
        final SpriteObject pool = new SpriteObject();
        new ObjectPool(pool, 50, 50);
    }

    protected SpriteObject() {
        this.ticks = 0;
    }

    public Link newInstance() {
        return new SpriteObject();
    }

    public void release() {
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }
    }

    public void drawSelf(final Graphics graphics) {
        final byte b = 0;
        final byte b2 = 0;
        // Draws at the world position shifted by the camera and screen offsets.
        this.drawSprite(graphics, Game.cameraX + this.posX + Game.offsetX2, Game.cameraY + this.posY + Game.offsetY);
    }

    public void drawSprite(final Graphics graphics, final int x, final int y) {
        if (this.sprite != null) {
            this.sprite.draw(graphics, x, y);
        }
    }

    public static boolean loadData(final DataInputStream dataInputStream) {
        try {
            // Any earlier tables are emptied and dropped before the new ones are made, so a reload
            // replaces them whole.
            if (SpriteObject.blockData != null || SpriteObject.blockShorts != null || SpriteObject.blockOffsets != null) {
                if (SpriteObject.blockData != null) {
                    for (int i = 0; i < SpriteObject.blockData.length; ++i) {
                        SpriteObject.blockData[i] = null;
                    }
                    SpriteObject.blockData = null;
                }
                if (SpriteObject.blockShorts != null) {
                    for (int j = 0; j < SpriteObject.blockShorts.length; ++j) {
                        SpriteObject.blockShorts[j] = null;
                    }
                    SpriteObject.blockShorts = null;
                }
                if (SpriteObject.blockOffsets != null) {
                    SpriteObject.blockOffsets = null;
                }
            }
            // There is room for 200 entries in all; more than that throws, and the catch turns it
            // into false with the tables partly filled. A read() of -1 at end of stream gives a
            // negative array size, which also returns false.
            SpriteObject.blockData = new byte[200][];
            SpriteObject.blockShorts = new short[200][];
            final int groupCount;
            SpriteObject.blockOffsets = new short[groupCount = dataInputStream.read()];
            int index = 0;
            int slot = 0;
            for (int groupIdx = 0; groupIdx < groupCount; ++groupIdx) {
                final int count = dataInputStream.read();
                // Each group's offset is the running entry count: groups of 3 and 2 entries get
                // offsets 0 and 3, so group 1, sub 1 is slot 4.
                SpriteObject.blockOffsets[groupIdx] = (short)index;
                index += count;
                for (int entryIdx = 0; entryIdx < count; ++entryIdx) {
                    // Each entry is two lengths, then that many bytes, then that many big-endian
                    // shorts.
                    final short byteLen = dataInputStream.readShort();
                    final short shortLen = dataInputStream.readShort();
                    SpriteObject.blockData[slot] = new byte[byteLen];
                    SpriteObject.blockShorts[slot] = new short[shortLen];
                    int bytePos = 0;
                    for (int k = 0; k < byteLen; ++k) {
                        SpriteObject.blockData[slot][bytePos++] = dataInputStream.readByte();
                    }
                    int shortPos = 0;
                    for (int m = 0; m < shortLen; ++m) {
                        SpriteObject.blockShorts[slot][shortPos++] = dataInputStream.readShort();
                    }
                    ++slot;
                }
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public final int getDuration() {
        if (SpriteObject.blockShorts == null) {
            return -1;
        }
        final int index = SpriteObject.blockOffsets[this.group] + this.subIndex;
        if (SpriteObject.blockShorts[index] == null) {
            return -1;
        }
        return SpriteObject.blockShorts[index][SpriteObject.blockShorts[index].length - 1];
    }

    public void setPosition(final int x, final int y) {
        this.posX = (short)x;
        this.posY = (short)y;
    }

    public void setAnimation(final int animation) {
        if (this.sprite != null) {
            this.sprite.setAnimation(animation);
        }
    }

    protected final void startAnim(final int listIndex) {
        this.setAnim(listIndex, -1L);
    }

    protected void setAnim(final int listIndex, final long flags) {
        if (this.sprite != null) {
            this.sprite.release();
        }
        this.sprite = this.loadAnimWith(listIndex, flags, -1);
    }

    protected final Sprite2 loadAnim(final int spriteId) {
        // Uses the stored animIndex as the list and the entry's own mask.
        return this.loadAnimWith(this.animIndex, -1L, spriteId);
    }

    protected final Sprite2 loadAnimWith(final int listIndex, final long flags, final int spriteId) {
        return buildSprite(this.group, this.subIndex, listIndex, flags, spriteId);
    }

    public static Sprite2 buildSprite(final int group, final int sub, final int listIndex, final long flags, int spriteId) {
        final byte data[] = SpriteObject.blockData[SpriteObject.blockOffsets[group] + sub];
        short total = 0;
        short listStart = 0;
        short pos = 1;
        // data[1] length-prefixed lists follow, then the length-prefixed mask bytes
        for (int i = 0; i < data[1]; ++i) {
            // lenPos is the list's length byte, and adding that length moves it onto the list's
            // last id, so pos+1 is the next length byte. For example, in {9,2, 2,a,b, 1,c, 3,...}
            // the length bytes sit at 2 and 5, pos ends at 6, the mask length is at 7, and total
            // is 3.
            short lenPos = (short)(pos + 1);
            if (listIndex == i) {
                listStart = lenPos;
            }
            total += data[lenPos];
            lenPos += data[lenPos];
            pos = lenPos;
        }
        final short maskPos = (short)(pos + 1);
        final byte[] unique = new byte[total];
        short uniqueCount = 0;
        // Each id of the chosen list is copied once, in order of first appearance, so 4,4,7,4
        // gives 4,7. unique is sized by the total of all lists, which is enough for any single
        // list.
        for (short cursor = listStart, listLen = (short)data[cursor], j = 0; j < listLen; ++j) {
            ++cursor;
            boolean found = false;
            for (int k = 0; k < uniqueCount; ++k) {
                if (data[cursor] == unique[k]) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                unique[uniqueCount] = data[cursor];
                ++uniqueCount;
            }
        }
        final byte[] ids = new byte[uniqueCount];
        System.arraycopy(unique, 0, ids, 0, uniqueCount);
        final byte[] maskBytes = new byte[data[maskPos]];
        for (int m = 0; m < data[maskPos]; ++m) {
            maskBytes[m] = data[maskPos + 1 + m];
        }
        long mask = Game.packBytesToLong(maskBytes);
        if (flags != -1L) {
            mask = flags;
        }
        byte[] result;
        // With no sprite id given, data[0] is used together with the id list; an explicit id gets
        // a null list instead.
        if (spriteId == -1) {
            result = ids;
            spriteId = data[0];
        }
        else {
            result = null;
        }
        return Sprite2.createSprite(spriteId, result, mask);
    }

    protected final Image createImage(final int index) {
        final byte data[] = SpriteObject.blockData[SpriteObject.blockOffsets[this.group] + this.subIndex];
        short pos = 1;
        // This is the same walk as in buildSprite, one length byte plus its ids per step, to reach
        // the mask.
        for (int i = 0; i < data[1]; ++i) {
            pos += (short)(1 + data[pos + 1]);
        }
        final short maskPos = (short)(pos + 1);
        final byte[] maskBytes = new byte[data[maskPos]];
        for (int j = 0; j < data[maskPos]; ++j) {
            maskBytes[j] = data[maskPos + 1 + j];
        }
        return Game.loadSpriteFrame((short)30977, Game.packBytesToLong(maskBytes));
    }
}
