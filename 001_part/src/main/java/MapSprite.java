/*
 * Map sprites that draw from a shared tile table held in static arrays. loadTiles reads that table
 * from a stream into tileData and tileAttrs, which are flat arrays indexed by tileOffsets[group]
 * plus a frame offset; each instance picks its entry with groupIndex and frameOffset. playSequence
 * and startAnimation decode that entry into an AnimatedSprite2, which paint draws at the sprite's
 * position. loadTiles must run before any sprite is built.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class MapSprite extends PoolNode
{

    /**
     * One entry per tile across all groups, in stream order; tileOffsets[g] is the index of group
     * g's first entry.
     */
    private static byte tileData[][];
    public static short tileAttrs[][];
    public static short tileOffsets[];
    public byte groupIndex;
    public byte frameOffset;
    public short offsetX;
    public short screenX;
    public short screenY;
    public int tileX;
    public int tileY;
    public short velocity;
    public AnimatedSprite2 sprite;
    public short frameTime;

    static
    {
        // Sets up the NodePool with a prototype MapSprite; newInstance returns a fresh MapSprite.
        new NodePool(new MapSprite(), 50, 50);
    }

    public PoolNode newInstance()
    {
        return new MapSprite();
    }

	public void releaseSprite()
	{
		if(sprite!=null)
		{
			sprite.release();
			sprite = null;
		}
	}
    public final void paint(Graphics g)
    {
        // Draws at the stored position plus the scroll and shift offsets from EventManager.
        paintAt(g, screenX + EventManager.scrollX + EventManager.shiftX, screenY + EventManager.scrollY + EventManager.shiftY);
    }

    public void paintAt(Graphics g, int screenXCentered, int screenYCentered)
    {
        if (sprite != null)
        {
            sprite.paint(g, screenXCentered, screenYCentered);
        }
    }

    /**
     * Stream layout: a byte group count, then per group a byte tile count, then per tile a short
     * data length, a short attribute count, the data bytes and the attribute shorts. Any
     * exception, including the end of the stream, returns false and leaves the tables partly
     * built.
     */
    public static boolean loadTiles(DataInputStream is)
    {
        try
        {
            // Drops any earlier tables so that a reload replaces them.
            if (tileData != null || tileAttrs != null || tileOffsets != null)
            {
                if (tileData != null)
                {
                    for (int i = 0; i < tileData.length; i++)
                    {
                        tileData[i] = null;
                    }

                    tileData = null;
                }
                if (tileAttrs != null)
                {
                    for (int i = 0; i < tileAttrs.length; i++)
                    {
                        tileAttrs[i] = null;
                    }

                    tileAttrs = null;
                }
                if (tileOffsets != null)
                {
                    tileOffsets = null;
                }
            }
            int numGroups = is.read();
            // There are 10 slots to start with. They grow inside the loop when the groups hold
            // more tiles in total.
            tileData = new byte[10][];
            tileAttrs = new short[10][];
            tileOffsets = new short[numGroups];
            int tileIDCounter = 0;
            int counter = 0;
            for (int g = 0; g < numGroups; g++)
            {
                int numTiles = is.read();
                tileOffsets[g] = (short)tileIDCounter;
                tileIDCounter += numTiles;
                // With groups of 6 and 7 tiles, the first fits in 10 slots; the second brings the
                // total to 13, so both arrays are replaced with 13 slots and the 6 filled entries
                // are copied over.
                if (tileIDCounter > tileData.length)
                {
                    byte newData[][] = new byte[tileIDCounter][];
                    short newAttrs[][] = new short[tileIDCounter][];
                    System.arraycopy(tileData, 0, newData, 0, counter);
                    System.arraycopy(tileAttrs, 0, newAttrs, 0, counter);
                    tileData = newData;
                    tileAttrs = newAttrs;
                }
                for (int t = 0; t < numTiles; t++)
                {
                    short dataLength = is.readShort();
                    short attrLength = is.readShort();
                    tileData[counter] = new byte[dataLength];
                    tileAttrs[counter] = new short[attrLength];
                    int dataCounter = 0;
                    for (int i = 0; i < dataLength; i++)
                    {
                        tileData[counter][dataCounter++] = is.readByte();
                    }

                    int attrCounter = 0;
                    for (int i = 0; i < attrLength; i++)
                    {
                        tileAttrs[counter][attrCounter++] = is.readShort();
                    }

                    counter++;
                }

            }

            return true;
        } catch (Exception e)
        {
        }
        return false;
    }

    public final int getLastAttr()
    {
        if (tileAttrs == null)
        {
            return -1;
        }
        // Flat index of this sprite's tile; the method returns its last attribute short, or -1
        // when nothing is loaded.
        int index = tileOffsets[groupIndex] + frameOffset;
        if (tileAttrs[index] == null)
        {
            return -1;
        } else
        {
            return tileAttrs[index][tileAttrs[index].length - 1];
        }
    }

    public void setPosition(int newX, int newY)
    {
        screenX = (short)newX;
        screenY = (short)newY;
    }

    public void setAnimation(int sequence)
    {
        if (sprite != null)
        {
            sprite.setSequence(sequence);
        }
    }

    protected final void startAnimation(int sequence)
    {
        // Passing -1 keeps the palette mask read from the tile data.
        playSequence(sequence, -1L);
    }
    protected void playSequence(int sequence, long l)
    {
		if (sprite != null)
        {
            sprite.release();
        }
        sprite = buildSprite(sequence, l, -1);
    }
    /**
     * Tile data layout: byte 0 is the priority, byte 1 the sequence count, then each sequence,
     * then a palette as a count byte followed by its bytes.
     */
    protected final AnimatedSprite2 buildSprite(int sequence, long l, int seqFlags)
    {
        byte data[] = tileData[tileOffsets[groupIndex] + frameOffset];

        short offset = 0;
        short numSeq = 1;

        // data[1] holds the sequence count; each sequence is a length byte followed by its frame ids
        byte seqFlagData[] = new byte[0];
        // numSeq lands on each length byte (offset remembers the requested one) and then on that
        // sequence's last id, while seqFlagData grows to the total id count. For data [p, 2, 3, a,
        // b, c, 2, d, e, ...] and sequence 1, offset becomes 6 and the palette count sits at 9.
        for (int i = 0; i < data[1]; i++)
        {
            if (sequence == i)
            {
                offset = ++numSeq;
            } else
            {
                numSeq++;
            }
            seqFlagData = new byte[seqFlagData.length + data[numSeq]];
            numSeq+= data[numSeq];
        }

        short flagOffset = (short)(numSeq + 1);
        short flags = 0;
        numSeq = offset;
        int foundIndex = -1;
        short count = data[numSeq];

        // collect the distinct frame ids of the requested sequence
        for (int i = 0; i < count; i++)
        {
            numSeq++;

            // Keeps the first occurrence of each id, in order, so ids a, b, a give [a, b].
            for (int s = 0; s < flags; s++)
            {
                if (data[numSeq] == seqFlagData[s])
                {
                    foundIndex = s;
                    break;
                }
                foundIndex = -1;
            }

            if (foundIndex == -1)
            {
                seqFlagData[flags] = data[numSeq];
                flags++;
            }
        }

        byte shortFlags[] = new byte[flags];
        System.arraycopy(seqFlagData, 0, shortFlags, 0, flags);

        // EventManager.packFlags packs the palette bytes into a long mask; a caller's l other than
        // -1 replaces it.
        byte paletteData[] = new byte[data[flagOffset]];
        for (int i = 0; i < data[flagOffset]; i++)
        {
            paletteData[i] = data[flagOffset + 1 + i];
        }

        long mask = EventManager.packFlags(paletteData);
        if (l != -1L)
        {
            mask = l;
        }
        byte priority = -1;
        if (priority == -1)
        {
            priority = data[0];
        } else
        {
            shortFlags = null;
        }

        return AnimatedSprite2.createWithData(priority, shortFlags, mask);
    }

    protected MapSprite()
    {
        frameTime = 0;
    }
}
