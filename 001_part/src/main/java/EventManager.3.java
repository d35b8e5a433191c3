/*
 * Draws text with a bitmap font and keeps the caches behind it, saves one data record, and drives
 * a media player. Strings become arrays of indexes into the character table charBuffer, where 0xFE
 * stands for a newline and 0xFF plus the next byte refers to a label string. Widths come from
 * glyphWidths plus the letter spacing frameCount3. Per-language text blocks are loaded into
 * byteTableC, expanded by getExpandedText and wrapped by getLineBreaks, which share five cache
 * slots chosen by findCacheSlot. isTileSolid must load a font before any encoding or measuring,
 * because those steps read charBuffer and glyphWidths. Playback threads coordinate through shared
 * flags that are polled in one-millisecond sleep loops.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class EventManager extends Canvas implements Runnable {

    /**
     * Returns the cached pixel width of a label, calling cacheString first so that a changed label
     * string is encoded and measured again before its width is used.
     */
    private static int countEnemies(int index) {
        cacheString(index);
        return cachedWidths[index];
    }

    /**
     * Returns the label's encoded bytes after the same refresh; the result is null when the label
     * holds a character that is not in the character table.
     */
    private static byte[] getCachedBytes(int index)
    {
        cacheString(index);
        return byteTableA[index];
    }

    /**
     * Compares the current getLabel(index) string with the stored one and encodes again when it
     * differs or when the cached width is still zero; returns true when the string is unchanged. A
     * label that measures 0, such as an empty string, is encoded again on every call.
     */
    private static boolean cacheString(int index)
    {
        boolean update;
        String ovs = getLabel(index);
        update = ovs.equals(labels[index]);
        if(!update || cachedWidths[index] == 0) {
            byte[] bs = encodeString(ovs);
            labels[index] = ovs;
            // Measures the whole encoding, since the end index is inclusive; a null encoding is
            // cached with width 0.
            cachedWidths[index] = ((bs == null) ? 0 : measureBytes(bs, 0, bs.length-1));
            byteTableA[index] = bs;
        }
        return update;
    }

    /**
     * Searches the table linearly and, on a miss, appends c and returns its new index. For
     * example, with '0' to '9' and '-' already stored (size 11), charToIndex(' ') stores the space
     * at 11 and returns 11. Capacity is levelA+labelC entries.
     */
    private static int charToIndex(char c)
    {
        for(int i=0; i<charTableSize; i++) {
            if(charBuffer[i] == c)
            {
                return i;
            }
        }
        charBuffer[charTableSize] = c;

        return ++charTableSize - 1;
    }

    /**
     * Sizes the per-glyph arrays for levelA+labelC glyphs and returns at once when levelA is 0.
     * With initialize true the character table is rebuilt, and when there is room for at least 10
     * entries it is seeded with '0' to '9' at indexes 0 to 9 and '-' at index 10.
     */
    private static void initBuffers(boolean initialize)
    {
        if(levelA == 0) return;

        glyphWidths = new byte[levelA+labelC];
        bufferC = new byte[levelA+labelC];
        bufferE = new byte[levelA];
        bufferF = new byte[levelA];
        dataBytes = new byte[levelA+labelC];
        logoImage = null;
        shortTable = new short[levelA+labelC];
        if(compressedFlag)
        {
            bufferG = new byte[labelC<<1];
            attrBytes = new byte[labelC<<1];
            bufferI = new byte[labelC<<1];
        }

        if(initialize)
            charBuffer = null;

        if(charBuffer == null) {
            charBuffer = new char[levelA+labelC];
            if(levelA + labelC >= 10) {
                for(int i=0;i<10;i++)
                    charBuffer[i] = (char)(i+48);

                charBuffer[10] = '-';
                charTableSize = 11;
            }
        }

        // Resetting the current font id to -1 makes the next isTileSolid call read the font
        // resource again and record the new id.
        currentIndex2 = -1;
        logoImage = null;
        imageArray = null;
        glyphWidths = new byte[levelA+labelC];
        bufferC = new byte[levelA+labelC];
        bufferE = new byte[levelA+labelC];
        bufferF = new byte[levelA+labelC];
        dataBytes = new byte[levelA+labelC];
        shortTable = new short[levelA+labelC];
        if(compressedFlag)
        {
            bufferG = new byte[labelC<<1];
            attrBytes = new byte[labelC<<1];
            bufferI = new byte[labelC<<1];
        }
    }

/**
 * The incremented v is passed to loadImage, while cursorY2 keeps the caller's value. When font x
 * is already current, only loadImage runs; otherwise resource "b"+x is read for its header, its
 * glyph data and its space glyphs first. Exceptions are swallowed, and the method returns true in
 * every case.
 */
private static boolean isTileSolid(int x, int v)
{
    v++;
    if (currentIndex2 == x) {
        loadImage(x, v);
    } else {
        try
        {
            DataInputStream inX = EventManager.openResource("b"+x+"");

            byte width = inX.readByte();
            byte height = inX.readByte();
            spaceWidth = inX.readByte();

            // A three-byte marker optionally comes before the real header; when it matches,
            // compressedFlag is set, which makes initBuffers allocate the three extra arrays, and
            // the actual width, height and space-width bytes follow.
            if(width == 'F' && height=='A' && spaceWidth=='C')
            {
                compressedFlag = true;

                width = inX.readByte();
                height = inX.readByte();
                spaceWidth = inX.readByte();
            }

            // The second header byte becomes the vertical glyph offset that drawBytes adds to y,
            // and the first byte becomes the line height used for alignment and wrapping.
            currentScreen = height;
            rowHeight = width;
            loadData(inX);
            // Space and non-breaking space are added to the table so encodeString can map them;
            // both get spaceWidth as their width and -1 in shortTable.
            int j = charToIndex(' ');
            glyphWidths[j] = spaceWidth;
            shortTable[j] = -1;
            j = charToIndex('\u00a0');
            glyphWidths[j] = spaceWidth;
            shortTable[j] = -1;

            inX.close();

            loadImage(x, v);
            System.gc();

        }catch (Exception e)
        {
        }
    }

    // The font id and cursorY2 are recorded only when no font is current.
    if (currentIndex2 == -1)
    {
        currentIndex2 = x;
        cursorY2 = v-1;
    }
    return true;
}

    /**
 * 按字节数组绘制文本，0xff##为标签引用，0xfe为换行
     */
    private static void drawBytes(Graphics g, byte[] bs, int x, int y, int start, int end)
    {
        // Glyphs are drawn at y+currentScreen, but label references recurse with the unadjusted y
        // because the recursive call adds the offset itself. 0xFE only advances by spaceWidth
        // here; splitting into lines is done by the callers through start and end.
        int y2 = y + currentScreen;
        int x2 = x;
        for(int i=start; i<=end; i++)
        {
            int ib = bs[i] &0xff;
            if(ib == 255)
            {
                //标签引用
                i++;
                // The following byte is the label index. The cached label width is added even when
                // the label bytes are null, which keeps positions in step with measureBytes.
                byte label = bs[i];
                byte[] prefix = getCachedBytes(label);
                if (prefix != null)
                    drawBytes(g, prefix, x2, y, 0, prefix.length-1);
                x2 += countEnemies(label);
                continue;
            }
            else if(ib == 254) {
                x2 += spaceWidth;
                continue;
            }
            drawGlyph(g, ib, x2, y2);
            x2 += (ib == 254) ? spaceWidth : glyphWidths[ib]+frameCount3;
        }
    }
    private static void drawAligned(Graphics g, byte[] bs, int x, int y, int start, int end, int aligment)
    {
        // BASELINE moves y up by currentScreen, BOTTOM by rowHeight and VCENTER by half of
        // rowHeight, while TOP leaves y unchanged. HCENTER subtracts half of the measured width
        // and RIGHT subtracts all of it, so text 40 pixels wide centred at x=100 starts at x=80.
        if((aligment & Graphics.BASELINE) != 0) {
            y -= currentScreen;
        }
        else if((aligment & Graphics.BOTTOM) != 0) {
            y -= rowHeight;
        }
        else if((aligment & Graphics.VCENTER) != 0) {
            y -= (rowHeight>>1);
        }
        if((aligment & Graphics.HCENTER) != 0) {
            x -= (measureBytes(bs, start, end) >>1);
        }
        else if((aligment & Graphics.RIGHT) != 0) {
            x -= measureBytes(bs, start, end);
        }
        drawBytes(g, bs, x, y, start, end);
    }
    private static void drawString(Graphics g, String s, int x, int y, int aligment)
    {
        byte[] bs = null;
        // Text with any character missing from the table encodes to null, and then nothing is
        // drawn.
        bs = encodeString(s);

        if(bs == null) return;
        drawBytesAt(g, bs, x, y, aligment);
    }
    private static void drawBytesAt(Graphics g, byte[] bs, int x, int y, int aligment)
    {
        // Draws the whole array, from index 0 to the last byte inclusive.
        drawAligned(g, bs, x, y, 0, bs.length-1, aligment);
    }
/**
 * 对普通字符串，返回包含字符之间间距的宽度
 * 对于包含标签的，则根据标签缓存情况，参考目标字符串宽度
     */
    private static int measureBytes(byte[] bs, int start, int end)
    {
        // Measures the inclusive range start..end, so end = start-1 gives 0. Every glyph adds its
        // width plus frameCount3, the last one included, so glyphs of width 5 and 6 with spacing 1
        // measure 13. Label references add the label's cached width, and 0xFE adds spaceWidth.
        if(bs == null) return 0;

        int w = 0;
        for(int i=start; i<=end;i++)
        {
            int c = w;
            if((bs[i] & 0xff) == 255)
            {
                i++;

                c += countEnemies( bs[i]);
                w = c;
                continue;
            }
            if((bs[i] & 0xff) == 254) {
                c+=spaceWidth; } else {

                c+=glyphWidths[bs[i]&0xff] + frameCount3;
            }
            w = c;
        }
        return w;
    }
    /**
     * Produces one byte for each char. '\n' becomes 0xFE, and the char 0xFFFF becomes 0xFF
     * followed by the low byte of the next char as a label index. Any other char becomes its table
     * index, and a char not found in the table makes the whole result null.
     */
    private static byte[] encodeString(String s)
    {
        char[] cs = s.toCharArray();
        byte[] bs = new byte[cs.length];
        char c;
        for(int i=0; i<bs.length; i++)
        {
            c = cs[i];
            if(c == '\n') {
                bs[i] = (byte)0xfe; continue;
            } else if(c == (char)0xffff) {
                bs[i] = (byte)0xff;
                i++;
                bs[i] = (byte)cs[i];
                continue;
            }
            int j=0;
            for(; j<charTableSize; j++) {
                if(c == charBuffer[j]) {
                    bs[i] = (byte)j;
                    break;
                }
            }
            if(j == charTableSize)
            {
                return null;
            }
        }
        return bs;
    }
    /**
 * 获取展开标签引用后的字节数组
     */
    private static byte[] getExpandedText(int index) {
        // A text with no label reference is returned straight from byteTableC. Otherwise a first
        // pass sizes the result, with each two-byte reference replaced by the label's length, and
        // a second pass copies into it. For example, [A,0xFF,3,B] with a 4-byte label 3 gives
        // 4-2+4 = 6 bytes.
        byte[] bs = byteTableC[index];
        if (markRecentText(index)) {

            int i;
            // findCacheSlot may take the oldest slot, which clears its line breaks.
            int cindex = findCacheSlot(index);

            int newlength = bs.length;
            for (i=0; i<bs.length; i++)
            {
                if ((bs[i] & 0xff) == 0xff)
                {
                    //(0xff##)被转换为标签对应的字符串的长度
                    newlength -=2;
                    i++;
                    byte[] ls = getCachedBytes(bs[i]);
                    newlength += (ls == null) ? 0 : ls.length;
                }
            }
            int cursor = 0;
            byte[] ebs = new byte[newlength];
            for (i=0; i<bs.length; i++)
            {
                if ((bs[i] & 0xff) == 0xff)
                {
                    i++;
                    byte[] ps = getCachedBytes((int)bs[i]);
                    for(int j=0; ps != null && j<ps.length; j++)
                    {
                        ebs[cursor] = ps[j];
                        cursor++;
                    }
                }
                else
                {
                    ebs[cursor] = bs[i];
                    cursor++;
                }
            }
            bs = ebs;

            // When the new expansion equals the one stored in this slot and the slot has line
            // breaks, the stored breaks remain valid and nothing changes. When the slot has no
            // line breaks, the expansion is returned without being stored.
            if (byteTableB[cindex] != null)
            {
                if (lineBreakCache[cindex] == null) {
                    return bs;
                }

                byte[] gs = byteTableB[cindex];

                boolean b = false;

                if (bs != null && gs != null)
                {
                    if (bs.length == gs.length)
                    {
                        b = true;
                        int xi;

                        xi = bs.length-1;

                        while (xi>=0)
                        {
                            if (bs[xi] != gs[xi])
                            {
                                b = false;
                                break;
                            }
                            xi--;
                        }
                    }
                }
                if (b)
                {
                    //匹配值不变
                    return bs;
                }
            }
            // A changed expansion is stored, and the slot's breaks are replaced by a stub [index,
            // -1]; the width entry -1 then fails the width check in getLineBreaks, which forces a
            // rebuild.
            byteTableB[cindex] = bs;
            lineBreakCache[cindex] = new short[2];
            lineBreakCache[cindex][0] = (short)index;
            lineBreakCache[cindex][1] =  -1;
        }
        return bs;

    }
    /**
 * 判断指定文本是否包含标签引用，结果记录在最近查询表中
     */
    private static boolean markRecentText(int index) {
        // levelOffsets is a five-entry ring in which the low 15 bits hold a text index and bit
        // 0x8000 marks a text containing a label reference. A hit returns the stored flag without
        // scanning. The initial -1 entries (0xFFFF) hold index 32767 in their low bits, so they do
        // not match a smaller index.
        for (int i=0; i< levelOffsets.length; i++) {
            if ((levelOffsets[i] & 0x7fff) == index) {
                if ((levelOffsets[i] & 0x8000) == 0x8000) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        byte[] bs = byteTableC[index];
        boolean result = false;
        for (int i=0; i<bs.length; i++)
        {
            if ((bs[i] & 0xff) == 0xff) {
                result = true;
                break;
            }
        }
        // On a miss the entry at counterS is overwritten and counterS moves on modulo 5, so the
        // five most recently scanned texts are remembered.
        levelOffsets[counterS] = (short)index;
        if (result) {
            levelOffsets[counterS] |= 0x8000;
        }
        counterS++;
        counterS = counterS %5;

        return result;
    }

    /**
     * Any read failure, such as the end of the stream, gives null instead of an exception.
     */
    private static String readOptionalUTF(DataInputStream in) {
        String s = null;
        try {
            s = in.readUTF();
        } catch(Exception e) {}
        return s;
    }

    /**
 * 计算指定文本在给定宽度下的换行位置，
 * 前4项为文本索引、宽度、字体页和字间距，之后每行为(结束位置, 行宽)
     */
    private static short[] getLineBreaks(int index, int width) {
        // A cached entry is reused only when its width, font id (currentIndex2) and spacing all
        // match and the text has no label reference; text with references is laid out again on
        // every call because labels can change. The entry layout is [index, width, font, spacing]
        // followed by pairs of an inclusive end position and a line width.
        int cindex = findCacheSlot(index);
        if (lineBreakCache[cindex] == null || lineBreakCache[cindex][1] != width || lineBreakCache[cindex][2] != currentIndex2
                || lineBreakCache[cindex][3] != frameCount3 || markRecentText(index)) {
            // The current table's code for the space character marks the places where a line may
            // break.
            byte space = encodeString(" ")[0];
            // The stub placed here first makes findCacheSlot, called inside getExpandedText, find
            // this same slot instead of taking another one.
            lineBreakCache[cindex] = new short[2];
            lineBreakCache[cindex][0] = (short)index;
            lineBreakCache[cindex][1] = -1;
            byte[] bs = getExpandedText(index);
            // Four header entries plus two entries per byte cover the worst case of one line per
            // byte.
            int[] breaks = new int[(bs.length << 1) + 4];
            breaks[0] = index;
            breaks[1] = width;
            breaks[2] = currentIndex2;
            breaks[3] = frameCount3;
            int count = 4;
            int lineStart = 0;
            int lineWidth = 0;
            int breakPos = 0;
            int breakWidth = 0;
            for (short i = 0; i < bs.length; i++) {
                // A newline ends the line at its own position and records the width so far; the
                // next line starts after it.
                if ((bs[i] & 0xff) == 254) {
                    breaks[count] = i;
                    count++;
                    breaks[count] = lineWidth;
                    count++;
                    lineStart = i + 1;
                    lineWidth = 0;
                    breakPos = i;
                    breakWidth = 0;
                } else {
                    // The last space and the width before it are remembered, so a line that
                    // overflows ends at that space.
                    if (bs[i] == space) {
                        breakPos = i;
                        breakWidth = lineWidth;
                    }
                    lineWidth += (bs[i] & 0xff) == 254 ? spaceWidth : glyphWidths[bs[i] & 0xff] + frameCount3;
                    // The limit allows an extra frameCount3 because each glyph's width includes
                    // its trailing spacing: with width 100 and spacing 2, a line measuring 102
                    // still fits.
                    if (lineWidth > width + frameCount3) {
                        //没有可用的空格断点时在当前字符前强制断行
                        if (breakPos == 0 || count > 4 && breakPos == breaks[count - 2]) {
                            // This fallback runs when no space has been seen, or when the last
                            // space already ended the previous line; the line is then broken just
                            // before the current character.
                            breakPos = i - 1;
                            breakWidth = measureBytes(bs, lineStart, i - 1);
                        }
                        breaks[count] = breakPos;
                        count++;
                        breaks[count] = breakWidth;
                        count++;
                        lineStart = breakPos + 1;
                        // The next line starts after the break, and its width is measured again up
                        // to the current character.
                        lineWidth = measureBytes(bs, lineStart, i);
                    }
                }
            }
            // Text left after the last break becomes the final line. An empty text gets no lines,
            // so getLineCount returns 0 for it.
            if (bs.length > 0 && lineStart != bs.length) {
                breaks[count] = bs.length - 1;
                count++;
                breaks[count] = lineWidth;
                count++;
            }
            // The break list is copied into a short array of exactly count entries, and each value
            // is cast to short.
            lineBreakCache[cindex] = new short[count];
            for (int i = 0; i < count; i++) {
                lineBreakCache[cindex][i] = (short)breaks[i];
            }
        }
        return lineBreakCache[cindex];
    }

    /**
 * 返回指定文本缓存槽，
 * 优先是槽中已经有匹配的缓存，否则轮流使用下一个槽
     */
    private static final int findCacheSlot(int index) {
        // Five slots are searched for an entry whose first element is the index. On a miss the
        // slot at lineBroker is taken round-robin and only its line breaks are cleared; byteTableB
        // is kept for the comparison in getExpandedText. With lineBroker at 4, slot 4 is returned
        // and lineBroker becomes 0.
        for (int i=0; i<5; i++) {
            if (lineBreakCache[i] != null && lineBreakCache[i][0] == index) {
                return i;
            }
        }
        lineBreakCache[lineBroker] = null;
        int cindex = lineBroker;
        lineBroker = (byte)((lineBroker + 1) %5);
        return cindex;
    }

    private static void initTables() {
        // Sets up 59 text entries and marks the six block keys in cacheKeys as not loaded (-1).
        // cacheKeys is expected to exist already, with at least 18 entries, because loadTextBlock
        // writes up to blockIndex+12.
        byteTableC = new byte[59][];
        for(int i=0; i<6; i++)
        {
            cacheKeys[i] = -1;
        }
        byteTableB = new byte[5][];
        levelOffsets = new short[5];
        for(int i=0; i<5; i++)
        {
            levelOffsets[i] = -1;
        }
    }

/**
 * 批量加载缓存文本索引信息
 */
    private static void loadIndex() {
        // Resource "jj" holds a count byte followed by pairs of a UTF string and a byte. Each
        // string is encoded with the current character table, so a font must already be loaded.
        // Any failure ends the load quietly and can leave the arrays partly filled.
        try{
            int i;
            DataInputStream in = EventManager.openResource("jj");
            byteTableD = new byte[in.readByte()][];
            frameSizes = new int[byteTableD.length];
            for(i=0; i<byteTableD.length; i++)
            {
                byteTableD[i] = (encodeString(readOptionalUTF(in)));
                frameSizes[i] = (in.readByte());
            }
            in.close();
        }catch(Exception e)
        {
        }
    }

    private static void loadTextBlock(int blockIndex)
    {
        // A block already loaded for the current language is not read again.
        if(cacheKeys[blockIndex] == currentLanguage)
        {
            //同一区块，不需要重新加载
            return;
        }
        blockLoaded = false;

        try{
            int i;
            // The resource starts with a table of two-byte offsets. Skipping blockIndex*2 reaches
            // this block's entry, and the offset read there is skipped from the position just
            // after it; for block 2, 4 bytes are skipped before the offset is read.
            DataInputStream in = EventManager.openResource("o"+currentLanguage);
            in.skip(blockIndex*2);
            in.skip(in.readUnsignedShort());

            int q= 0, r = 0;
            try {
                q = in.readShort();
                r = in.readShort();
            } catch(Exception e) {}
            // The first text index q and the count r are stored after the six language keys. The
            // next r strings then fill byteTableC[q] to byteTableC[q+r-1].
            cacheKeys[blockIndex+6] = (short)q;
            cacheKeys[blockIndex + 6 + 6] = (short)r;

            String s;
            for(i=0; i<r; i++)
            {
                s = readOptionalUTF(in);
                byteTableC[q] = encodeString(s);
                q++;
            }
            in.close();
            System.gc();

            // The language key is stored only after a successful read, so a failed block is
            // retried on the next call and blockLoaded stays false.
            cacheKeys[blockIndex] = (short)currentLanguage;
        }catch(Exception e){
            return;
        }

        blockLoaded = true;
    }
    private static void playSound(int languageIndex)
    {
        // Sets the current language and reloads every block that was loaded before. It then
        // empties the line-break slots, the stored expansions and the recent-label ring, since the
        // encoded texts may have changed.
        currentLanguage = (byte)languageIndex;

        for(int i=0; i<6; i++)
        {
            if(cacheKeys[i] == -1) continue;

            loadTextBlock(i);
        }
        for(int i=0; i<5; i++)
        {
            lineBreakCache[i] = null;
        }
        byteTableB = new byte[5][];
        levelOffsets = new short[5];

        for(int i=0; i<5; i++)
        {
            levelOffsets[i] = -1;
        }

    }

    /**
 * 在指定区域内从firstLine行开始分行绘制文本，
 * 区域放不下剩余行时返回false
     */
    private static boolean drawWrappedText(Graphics g, int index, int x, int y, int width, int height, int firstLine, int aligment) {
        // The first byte drawn comes after the end of line firstLine-1. HCENTER anchors each line
        // on x+width/2 less half the line's width, and RIGHT anchors it on x+width less the whole
        // width. When more lines remain and y passes maxY, the method returns false. With y=0,
        // height 60 and rowHeight 20, maxY is 40 and lines are drawn at 0, 20 and 40.
        byte[] bs = getExpandedText(index);
        short[] breaks = getLineBreaks(index, width);
        int lines = (breaks.length - 4) / 2;
        if (firstLine >= lines) {
            return true;
        }
        int x0 = x;
        int lineHeight = rowHeight;
        int start = 0;
        int maxY = height + (y - lineHeight);
        boolean center = false;
        boolean right = false;
        if ((aligment & Graphics.HCENTER) != 0) {
            x0 += width >> 1;
            center = true;
        } else if ((aligment & Graphics.RIGHT) != 0) {
            x0 += width;
            right = true;
        }
        if (firstLine != 0) {
            start = breaks[2 * (firstLine - 1) + 4] + 1;
        }
        for (int line = firstLine; line < lines; line++) {
            int offset = 0;
            int pos = line * 2 + 4;
            if (center) {
                offset = breaks[pos + 1] / 2;
            }
            if (right) {
                offset = breaks[pos + 1];
            }
            drawBytes(g, bs, x0 - offset, y, start, breaks[pos]);
            if ((y += lineHeight) > maxY && line < lines - 1) {
                return false;
            }
            start = breaks[pos] + 1;
        }
        return true;
    }

    private static int getLineCount(int index, int width) {
        // Calls getLineBreaks, which may rebuild the cached layout.
        return (getLineBreaks(index, width).length - 4) / 2;
    }

    private static String decodeText(int index) {
        // Builds a string from the raw bytes in byteTableC. Label references are dropped, both of
        // their bytes included, and 0xFE becomes '\n'; a missing entry gives "".
        byte[] bs = byteTableC[index];
        StringBuffer buffer = new StringBuffer();
        if (bs == null) {
            return "";
        }
        int length = bs.length;
        for (int i = 0; i < length; i++) {
            if ((bs[i] & 0xff) == 254) {
                buffer.append('\n');
            } else if ((bs[i] & 0xff) == 255) {
                i++;
            } else {
                buffer.append(charBuffer[bs[i] & 0xff]);
            }
        }
        return buffer.toString();
    }

    /**
 * 打开记录库，不存在时创建，并保证至少有一条记录
     */
    private static RecordStore openStore(String name) {
        // Opens an existing store without creating it, or creates the store when it is absent or
        // when listing or opening fails. A store whose next record ID is 1 gets one empty record,
        // so record 1 always exists for getRecord and setRecord. If no store can be opened, the
        // null store fails inside the try and null is returned.
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {}
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {}
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {}
        }
        try {
            if (store.getNextRecordID() == 1) {
                try {
                    for (int i = 0; i < 1; i++) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return store;
    }

    private static ByteArrayInputStream loadRecord(int index) {
        ByteArrayInputStream stream = null;
        // Only record 1 is read and the index argument is not used. The result is null when
        // storage is disabled, when the record is empty or when an error occurs.
        if (storageDisabled) {
            return null;
        }
        RecordStore store = openStore("Crash08RMS");
        try {
            byte[] record;
            if ((record = store.getRecord(1)) != null && record.length != 0) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        return stream;
    }

    private static boolean saveRecord(int index, ByteArrayOutputStream out) {
        if (storageDisabled) {
            return false;
        }
        boolean saved = false;
        try {
            // Writes the bytes of out to record 1. Any failure sets storageDisabled for good, so
            // later loads and saves return at once, and flagB is set to 1 on failure and to 0 on
            // success.
            byte[] data = out.toByteArray();
            RecordStore store = openStore("Crash08RMS");
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {}
        storageDisabled |= !saved;
        flagB = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

private static void closePlayer(){
        // Resets the track and player mode to -1 and scrollY to 0, then releases the player.
        currentTrack=scrollX=-1;
        scrollY=0;
        closePlayer2();
        isSuspended=false;
    }

    /**
     * Errors from close are swallowed; musicPlayer becomes null only after close returns normally.
     */
    private static void closePlayer2() {
        try{
        if(musicPlayer!=null){
            musicPlayer.close();
            musicPlayer = null;
        }
        }catch(Throwable e){
        }
    }

private static void startPlayer(){
        // Starts playback, then sets the volume to lastAction when scrollX, the mode, is 0 and to
        // musicVolume otherwise. A missing player or VolumeControl is swallowed as a Throwable.
        try{
            musicPlayer.start();
            VolumeControl vc=(VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
            if(scrollX==0){
                vc.setLevel((int)lastAction);
            }else{
                vc.setLevel((int)musicVolume);
            }
        }catch(Throwable e){
        }
    }
private static void createPlayerForTrack(){
        try{
            // currentTrack holds the resource number in its low 9 bits and the hints index in bits
            // 13 and 14, so 0x2005 opens "a5" as a content type from hints[1]. prefetch prepares
            // the player before startPlayer is called.
            dataStream = EventManager.openResource("a"+(currentTrack&0x1ff));
            scrollX=(currentTrack>>13)&3;
            musicPlayer = Manager.createPlayer(dataStream, hints[scrollX]);
            musicPlayer.prefetch();
        }catch(Throwable e){
        }
    }
    private static void restartTrack(){
        try{
            // Stops without closing the player, then clears scrollY and any pending command held
            // in indexW.
            musicPlayer.stop();
        }catch(Throwable e){ }
        scrollY=0;
        indexW=-1;
    }
    private static void flushTrack(){
        // Sets closedFlag, then waits until another thread sets inLoop; the caller stays blocked
        // until that happens.
        closedFlag = true;
        while(!inLoop){
            try {
                Thread.sleep(1);
            } catch (Exception ex) {
            }
        }
    }
    private static void queueCommand(int c,int param){
        // Waits first until any resumePlayback in progress has finished. While isActive is set,
        // only commands with bit 0x8000 are kept as the pending indexW/indexX for resumePlayback,
        // and the others are dropped. Otherwise the method waits for hitCount to become negative,
        // which frees the single command slot, and then posts the command.
        cancelTrack();

        if(isActive){
            if((c&0x8000)!=0){
                indexW=c;
                indexX=param;
            }
            return;
        }
        while(hitCount>=0){
            try {
                Thread.sleep(1);
            } catch (Exception ex) {
            }
        }
        hitCount=c;
        hitIndex2 = param;
    }

    private static void cancelTrack(){
        // Spins while loaded is true, that is, while resumePlayback is rebuilding the player.
        while(loaded){
            try {
                Thread.sleep(1);
            } catch (Exception ex) {
            }
        }
    }
    private static void resumePlayback(){
        // Runs only while isActive is set. loaded makes queueCommand wait while the player is
        // recreated, is seeked to startTime and is started; scrollY != 0 requests that step. Both
        // flags are cleared before the pending command is replayed, because otherwise queueCommand
        // would defer it again or wait forever in cancelTrack.
        if(isActive){
            loaded = true;
            isActive=false;
            if(scrollY!=0){
                createPlayerForTrack();
                try{
                    musicPlayer.setMediaTime(startTime);
                }catch(Throwable e){
                }
                startPlayer();
            }
            closedFlag = false;
            loaded = false;
            if(indexW>=0){
                queueCommand(indexW,indexX);
                indexW=-1;
            }
        }
    }

    /**
     * Advance width of each glyph, indexed by table code.
     */
    private static byte[] glyphWidths;
    private static byte[] bufferC;
    private static byte[] dataBytes;
    private static byte[] bufferE;
    private static byte[] bufferF;
    private static short[] shortTable;
    private static byte[] bufferG;
    private static byte[] attrBytes;
    private static byte[] bufferI;
    private static Image logoImage;
    /**
     * Vertical offset added to y when glyphs are drawn.
     */
    private static int currentScreen;
    /**
     * Letter spacing added after each glyph.
     */
    private static int frameCount3;
    private static Image[] imageArray;
    /**
     * Encoded label bytes, cached by label index together with cachedWidths and labels.
     */
    private static byte[][] byteTableA;
    private static int[] cachedWidths;
    private static String[] labels;
    /**
     * Character table; a char's position in it is its encoded byte.
     */
    private static char[] charBuffer;
    /**
     * Id of the loaded font, or -1 when none is loaded; it is part of each line-break cache key.
     */
    private static int currentIndex2;
    private static int charTableSize;
    private static int levelA;
    private static boolean compressedFlag;
    private static int labelC;
    private static int cursorY2;
    /**
     * Advance used for spaces and for 0xFE.
     */
    private static byte spaceWidth;
    /**
     * Line height used for alignment and wrapping.
     */
    private static int rowHeight;
    /**
     * Last expansion for each of the five cache slots.
     */
    private static byte[][] byteTableB;
    /**
     * Ring of recently scanned text indexes, with bit 0x8000 marking a label reference.
     */
    private static short[] levelOffsets;
    private static int counterS;
    /**
     * Encoded texts by text index, filled by loadTextBlock.
     */
    private static byte[][] byteTableC;
    private static byte currentLanguage;
    /**
     * Entries 0 to 5 hold each block's loaded language or -1, entries 6 to 11 the first text
     * index, and entries 12 to 17 the count.
     */
    private static short[] cacheKeys;
    /**
     * Five slots of line-break layouts, each with its first entry set to its text index.
     */
    private static short[][] lineBreakCache;
    /**
     * Next slot taken by findCacheSlot.
     */
    private static byte lineBroker;
    private static byte[][] byteTableD;
    private static int[] frameSizes;
    private static boolean blockLoaded;
    private static boolean storageDisabled;
    private static byte flagB;
    private static byte lastAction;
    private static byte musicVolume;
    private static boolean isActive;
    /**
     * True while resumePlayback rebuilds the player.
     */
    private static boolean loaded;
    /**
     * Packed track resource number and hints index.
     */
    private static int currentTrack;
    private static Player musicPlayer;
    private static InputStream dataStream;
    private static int scrollX;
    private static boolean isSuspended;
    /**
     * Nonzero means the track should be recreated on resume.
     */
    private static int scrollY;
    private static long startTime;
    private static String[] hints;
    /**
     * Pending command with bit 0x8000, or -1 when there is none.
     */
    private static int indexW;
    private static int indexX;
    private static Loader loader;
    private static boolean inLoop;
    private static boolean closedFlag;
    /**
     * Single command slot; a negative value means it is free.
     */
    private static int hitCount;
    private static int hitIndex2;
    private static int cursorX;
    private static int chunkLen;
    private static int cursorY;
    private static int cursorFlag;
    private static int cursorX2;
    private static int scrollOffset;
}
