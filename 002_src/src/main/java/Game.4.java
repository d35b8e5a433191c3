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

public final class Game extends Canvas implements Runnable {
	private static boolean running2;
	private static boolean ready;
	private static long startTime;
	private static long frameTime;
	private static int level;
	private static byte advanceFrame;
	private static boolean dirty5;
	private static boolean dirty6;
	private static int packOffset;
	private static int cursor2;
	private static String statusText;
	private static byte[][] fontGlyphs;
	private static byte[] buffer;
	private static int cacheCursor;
	private static byte[] charWidths;
	private static int charSpacing;
	private static Image[] fontImages;
	private static byte[][] spriteData2;
	private static char[] charTable;
	private static int counter4;
	private static int alphabetSize;
	private static byte cosDegrees;
	private static int lineHeight;
	private static byte[][] tileRows;
	private static short[] cacheKeys;
	private static int cacheNextSlot;
	private static byte[][] collisionMap;
	private static byte currentPack;
	private static short[] commandCodes;
	private static short[][] layerOffsets;
	private static byte cacheEvictIndex;
	private static byte[][] itemRows;
	private static int[] dataOffsets;
	private static boolean packReady;
	private static String helpText;
	private static boolean dirtyFlag;
	private static byte dialogType;
	private static byte musicVolume;
	private static byte moveDelay;
	private static byte jumpDelay;
	private static long frameTime2;
	private static boolean soundSuspended;
	private static boolean eventBusy;
	private static Player[] musicPlayers;
	private static InputStream[] musicStreams;
	private static int[] channelBoards;
	private static int[] channelIds;
	private static int[] channelStart;
	private static byte[] activePlayerCounts;
	private static byte currentPlayerSlot;
	private static long deadline;
	private static int currentFrame;
	private static String[] mediaTypes;
	private static int eventMask;
	private static int pendingPos;
	private static boolean flag17;
	private static boolean stopRequested;
	private static int pendingAction;
	private static int fadeStep;
	public static int offsetX2;
	public static boolean backPressed;
	private static boolean canOpenLink;
	private static long demoTimeLimit;
	private static int demoGameLimit;
	private static String getMapHeight;
	private static String counterUnit;
	private static boolean demoTimeSet;
	private static boolean demoGameSet;
	private static int cacheInitialized;
	private static int cursor;
	private static int effectElapsed;
	private static int currentPage;
	private static int firstIndex;

	// 0xff prefixes an escaped byte, 0xfe is a line break
	private static int measureText(byte[] bytes, int from, int to) {
		// A null page measures 0. The range from..to is inclusive, and an escape byte takes its
		// following byte with it, so `to` must not end on a 0xff.
		if (bytes == null) {
			return 0;
		}
		int width = 0;
		for (int index = from; index <= to; index++) {
			if ((bytes[index] & 0xff) == 0xff) {
				width += escapedCharWidth(bytes[++index]);
			} else if ((bytes[index] & 0xff) == 0xfe) {
				// A line-break byte adds the fixed width cosDegrees instead of a glyph width.
				width += cosDegrees;
			} else {
				width += charWidths[bytes[index] & 0xff] + charSpacing;
			}
		}
		return width;
	}

	private static byte[] encodeText(String text) {
		char[] chars = text.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < bytes.length; ++i) {
			char c = chars[i];
			if (c == 10) {
				bytes[i] = -2;
			} else if (c == '\uffff') {
				bytes[i] = -1;
				bytes[++i] = (byte) chars[i];
			} else {
				int j;
				for (j = 0; j < alphabetSize; ++j) {
					if (c != charTable[j]) {
						continue;
					}
					bytes[i] = (byte) j;
					break;
				}
				if (j == alphabetSize) {
					return null;
				}
			}
		}
		return bytes;
	}

	/**
	 * Expands each 0xff reference into its label's glyph bytes, so a page with no references is
	 * returned as stored. The size pass assumes each label's string length equals its glyph byte
	 * count.
	 */
	private static byte[] loadPageData(int page) {
		byte[] pageBytes = collisionMap[page];
		if (hasPageReferences(page)) {
			int slot = findCacheSlot(page);
			int length = pageBytes.length;
			for (int index = 0; index < pageBytes.length; ++index) {
				if ((pageBytes[index] & 0xff) == 0xff) {
					// The two-byte escape is replaced by the label, e.g. one reference to a 5-char
					// label grows the page by 3.
					length -= 2;
					length += getLabel((byte) pageBytes[++index]).length();
				}
			}
			byte[] expanded = new byte[length];
			int pos = 0;
			for (int index = 0; index < pageBytes.length; ++index) {
				if ((pageBytes[index] & 0xff) == 0xff) {
					byte[] glyphs = getGlyphBytes(pageBytes[++index]);
					for (int j = 0; j < glyphs.length; ++j) {
						expanded[pos++] = (byte) glyphs[j];
					}
				} else {
					expanded[pos++] = (byte) pageBytes[index];
				}
			}
			pageBytes = expanded;
			// When the expansion equals the cached bytes, the existing wrapped layout stays valid
			// and is kept.
			if (tileRows[slot] != null) {
				if (layerOffsets[slot] == null) {
					return pageBytes;
				}
				byte[] previous = tileRows[slot];
				byte[] current = pageBytes;
				boolean same = false;
				if (current != null && previous != null) {
					int len;
					if ((len = current.length) == previous.length) {
						same = true;
						for (int k = len - 1; k >= 0; --k) {
							if (current[k] != previous[k]) {
								// Setting k to -1 ends the scan at the first differing byte.
								k = -1;
								same = false;
							}
						}
					}
				}
				if (same) {
					return pageBytes;
				}
			}
			// Changed text resets the layout to the placeholder [page, -1] so getWrappedLayout
			// rebuilds it.
			tileRows[slot] = pageBytes;
			layerOffsets[slot] = new short[2];
			layerOffsets[slot][0] = (short) page;
			layerOffsets[slot][1] = -1;
		}
		return pageBytes;
	}

	/**
	 * Remembers per page whether it contains 0xff references, in a ring of 5 keys. The low 15 bits
	 * hold the page and bit 15 holds the flag. An initial key of -1 has low bits 32767, which
	 * matches none of the 151 pages.
	 */
	private static boolean hasPageReferences(int page) {
		for (int index = 0; index < cacheKeys.length; ++index) {
			if ((cacheKeys[index] & 32767) != page) {
				continue;
			}
			if ((cacheKeys[index] & 32768) == 32768) {
				return true;
			}
			return false;
		}
		byte[] bytes = collisionMap[page];
		boolean hasRef = false;
		for (int i = 0; i < bytes.length; ++i) {
			if ((bytes[i] & 0xff) == 0xff) {
				hasRef = true;
				break;
			}
		}
		cacheKeys[cacheNextSlot] = (short) page;
		if (hasRef) {
			cacheKeys[cacheNextSlot] |= Short.MIN_VALUE;
		}
		cacheNextSlot = ++cacheNextSlot % 5;
		return hasRef;
	}

	/**
	 * Returns null on any read failure, including end of stream.
	 */
	private static String readUtfString(DataInputStream stream) {
		String text = null;
		try {
			text = stream.readUTF();
		} catch (Exception exception) {
		}
		return text;
	}

	// Layout: page, width, counter4, spacing, then (end index, line width) pairs
	private static short[] getWrappedLayout(int page, int width) {
		// Rebuilt when width, counter4 or spacing changed, and always for pages with references,
		// because their labels can change between calls.
		int slot = findCacheSlot(page);
		if (layerOffsets[slot] == null || layerOffsets[slot][1] != width
				|| layerOffsets[slot][2] != counter4
				|| layerOffsets[slot][3] != charSpacing
				|| hasPageReferences(page)) {
			byte space = encodeText(" ")[0];
			layerOffsets[slot] = new short[2];
			layerOffsets[slot][0] = (short) page;
			layerOffsets[slot][1] = -1;
			byte[] pageBytes = loadPageData(page);
			// Each byte ends at most one line, so 2 entries per byte plus the 4-entry header is an
			// upper bound.
			int[] layout = new int[(pageBytes.length << 1) + 4];
			layout[0] = page;
			layout[1] = width;
			layout[2] = counter4;
			layout[3] = charSpacing;
			int out = 4;
			int lineStart = 0;
			int lineWidth = 0;
			int breakPos = 0;
			int breakWidth = 0;
			for (short pos = 0; pos < pageBytes.length; ++pos) {
				short cur = pos;
				if ((pageBytes[cur] & 0xff) == 0xfe) {
					layout[out++] = cur;
					layout[out++] = lineWidth;
					lineStart = cur + 1;
					lineWidth = 0;
					breakPos = cur;
					breakWidth = 0;
					continue;
				}
				if (pageBytes[cur] == space) {
					breakPos = cur;
					breakWidth = lineWidth;
				}
				lineWidth += (pageBytes[cur] & 0xff) == 0xfe ? (int) cosDegrees
						: charWidths[pageBytes[cur] & 0xff] + charSpacing;
				// The last glyph's trailing spacing is not counted. With width 20 and spacing 1, a
				// line measuring 21 still fits.
				if (lineWidth <= width + charSpacing) {
					continue;
				}
				// With no space on this line, or only the space already used for the previous
				// break, the line is cut just before the current glyph.
				if (breakPos == 0 || (out > 4 && breakPos == layout[out - 2])) {
					breakPos = cur - 1;
					breakWidth = measureText(pageBytes, lineStart, breakPos);
				}
				layout[out++] = breakPos;
				layout[out++] = breakWidth;
				lineStart = breakPos + 1;
				lineWidth = measureText(pageBytes, lineStart, cur);
			}
			if (pageBytes.length > 0 && lineStart != pageBytes.length) {
				layout[out++] = pageBytes.length - 1;
				layout[out++] = lineWidth;
			}
			// Entries are stored as shorts, so pages are limited to 32767 bytes.
			layerOffsets[slot] = new short[out];
			for (int n = 0; n < out; ++n) {
				layerOffsets[slot][n] = (short) layout[n];
			}
		}
		return layerOffsets[slot];
	}

	/**
	 * Returns the slot holding page p's layout. Otherwise it evicts the next of 5 slots
	 * round-robin and clears its layout, but not its tileRows entry.
	 */
	private static final int findCacheSlot(int p) {
		for (int i = 0; i < 5; ++i) {
			if (layerOffsets[i] == null || layerOffsets[i][0] != p) {
				continue;
			}
			return i;
		}
		layerOffsets[cacheEvictIndex] = null;
		byte evict = cacheEvictIndex;
		cacheEvictIndex = (byte) (++cacheEvictIndex % 5);
		return evict;
	}

	private static void initCaches() {
		collisionMap = new byte[151][];
		// commandCodes[0..5] hold the pack loaded in each slot, with -1 meaning none. [6..11] hold
		// each slot's first page and [12..17] its page count.
		for (int i = 0; i < 6; ++i) {
			commandCodes[i] = -1;
		}
		tileRows = new byte[5][];
		cacheKeys = new short[5];
		for (int i = 0; i < 5; ++i) {
			cacheKeys[i] = -1;
		}
	}
	private static void loadPackIndexes(){
		try {
			DataInputStream stream = openResource("Txts_Packs_Indexes.txt");
			int count;
			itemRows = new byte[count = stream.readByte()][];
			dataOffsets = new int[count];
			for (int i = 0; i < count; ++i) {
				itemRows[i] = encodeText(readUtfString(stream));
				dataOffsets[i] = stream.readByte();
			}
			stream.close();
		} catch (Exception exception) {
		}
	}

	private static void loadPack(int slot) {
		if (commandCodes[slot] == currentPack) {
			return;
		}
		packReady = false;
		try {
			short first;
			DataInputStream stream = openResource("Txts_Pack_nb_"
					+ currentPack);
			// The header is a table of unsigned shorts. Entry `slot` gives the distance from just
			// past that entry to the slot's data.
			stream.skip(slot * 2);
			stream.skip(stream.readUnsignedShort());
			short count = first = 0;
			// If the stream ends before the header, first and count stay 0 and no pages are
			// loaded.
			try {
				first = stream.readShort();
				count = stream.readShort();
			} catch (Exception exception) {
			}
			commandCodes[slot + 6] = first;
			commandCodes[slot + 12] = count;
			for (int i = 0; i < count; ++i) {
				String text = readUtfString(stream);
				collisionMap[first] = encodeText(text);
				if (first == 64 && !"".equals(text)) {
					getMapHeight = text;
				} else if (first == 65 && !"".equals(text)) {
					counterUnit = text;
				}
				if (first == 72 && !"".equals(text)) {
					helpText = text;
				}
				++first;
			}
			// Page 24 is aliased to page 71, and page 32 is rebuilt from the demo limits using the
			// texts captured from pages 64, 65 and 72.
			if (canOpenLink) {
				collisionMap[24] = collisionMap[71];
				String text = "";
				if (demoTimeSet) {
					text = text + ""
							+ (demoTimeLimit / 1000L)
							+ getMapHeight + "\n";
				}
				if (demoGameSet) {
					text = text + "" + demoGameLimit
							+ counterUnit;
				}
				// With neither limit set, a one-game limit is imposed and recorded as set.
				if (!(demoTimeSet || demoGameSet)) {
					text = "" + (demoGameLimit = 1)
							+ counterUnit;
					demoGameSet = true;
				}
				if (backPressed) {
					text = helpText;
				}
				collisionMap[32] = encodeText(text);
			}
			stream.close();
			System.gc();
			// The slot is marked as holding this pack only after a full read, so a failed load is
			// retried on the next call.
			commandCodes[slot] = (short) currentPack;
			packReady = true;
		} catch (Exception exception) {
		}
	}

	private static void selectPack(int index) {
		currentPack = (byte) index;
		// Only slots that already hold a pack are reloaded. Afterwards every layout and expansion
		// cache is dropped, because page bytes may have changed.
		packOffset = dataOffsets[currentPack];
		for (int i = 0; i < 6; ++i) {
			if (commandCodes[i] == -1) {
				continue;
			}
			loadPack(i);
		}
		for (int i = 0; i < 5; ++i) {
			layerOffsets[i] = null;
		}
		tileRows = new byte[5][];
		cacheKeys = new short[5];
		for (int i = 0; i < 5; ++i) {
			cacheKeys[i] = -1;
		}
	}

	private static void drawPage(Graphics graphics, int page, int x, int y, int flags) {
		byte[] pageBytes = collisionMap[page];
		int last = pageBytes.length - 1;
		// horizontal alignment is resolved here and cleared from the flags
		if ((flags & 1) != 0) {
			x -= measureText(pageBytes, 0, last) >> 1;
			flags &= ~1;
		} else if ((flags & 8) != 0) {
			x -= measureText(pageBytes, 0, last);
			flags &= ~8;
		}
		drawAlignedRun(graphics, pageBytes, x, y, 0,
				last, flags | 0x10);
	}

	/**
	 * Returns true when every line from firstLine on has been drawn, and false when drawing
	 * stopped early with lines left. Drawing stops once y passes y + bottom - lineHeight. With
	 * y=10, bottom=50 and lineHeight 12, lines are drawn at 10, 22, 34 and 46.
	 */
	private static boolean drawWrappedPage(Graphics graphics, int page, int x, int y, int width, int bottom, int firstLine, int flags) {
		byte[] pageBytes = loadPageData(page);
		short[] layout;
		int lineCount = ((layout = getWrappedLayout(page, width)).length - 4) / 2;
		if (firstLine >= lineCount) {
			return true;
		}
		int drawX = x;
		int lh = lineHeight;
		int prevEnd = 0;
		int limit = bottom + (y - lh);
		boolean centerX = false;
		boolean rightX = false;
		if ((flags & 1) != 0) {
			drawX += width >> 1;
			centerX = true;
		} else if ((flags & 8) != 0) {
			drawX += width;
			rightX = true;
		}
		if (firstLine != 0) {
			// A line starts one byte after the previous line's end index.
			prevEnd = layout[2 * (firstLine - 1) + 4] + 1;
		}
		for (int line = firstLine; line < lineCount; ++line) {
			int offset = 0;
			int entry = line * 2 + 4;
			if (centerX) {
				offset = layout[entry + 1] / 2;
			}
			if (rightX) {
				offset = layout[entry + 1];
			}
			drawGlyphRun(graphics, pageBytes, drawX - offset, y, prevEnd,
					layout[entry]);
			y += lh;
			if (y > limit && line < lineCount - 1) {
				return false;
			}
			prevEnd = layout[entry] + 1;
		}
		return true;
	}

	private static int countLines(int page, int width) {
		short[] layout = getWrappedLayout(page, width);
		return (layout.length - 4) / 2;
	}

	private static String getPageString(int page) {
		byte[] bytes = collisionMap[page];
		StringBuffer buffer = new StringBuffer();
		if (bytes == null) {
			return "";
		}
		int length = bytes.length;
		for (int i = 0; i < length; ++i) {
			if ((bytes[i] & 0xff) == 0xfe) {
				buffer.append('\n');
				continue;
			}
			if ((bytes[i] & 0xff) == 0xff) {
				++i;
				continue;
			}
			buffer.append(charTable[bytes[i] & 0xff]);
		}
		return buffer.toString();
	}

	/**
	 * Opens the store, creating it if absent. A new store gets an empty record so that record 1
	 * always exists for getRecord and setRecord.
	 */
	private static RecordStore openStore(String name) {
		RecordStore store = null;
		String[] names = null;
		try {
			names = RecordStore.listRecordStores();
		} catch (Exception exception) {
		}
		if (names != null) {
			try {
				int i;
				for (i = 0; i < names.length; ++i) {
					if (names[i].compareTo(name) != 0) {
						continue;
					}
					store = RecordStore.openRecordStore(name, false);
					break;
				}
				if (i == names.length) {
					store = RecordStore.openRecordStore(name, true);
				}
			} catch (Exception exception) {
			}
		}
		if (store == null) {
			try {
				store = RecordStore.openRecordStore(name, true);
			} catch (Exception exception) {
			}
		}
		try {
			if (store.getNextRecordID() == 1) {
				RecordStore store1 = store;
				try {
					for (int i = 0; i < 1; ++i) {
						store1.addRecord(new byte[0], 0, 0);
					}
				} catch (Exception exception) {
				}
			}
		} catch (Exception exception) {
		}
		return store;
	}

	private static ByteArrayInputStream readCrashRecord(int unusedIndex) {
		ByteArrayInputStream stream = null;
		// Once a write has failed, dirtyFlag stays set and all later reads and writes are skipped.
		if (dirtyFlag) {
			return null;
		}
		RecordStore store = openStore("Crash08RMS");
		try {
			byte[] record;
			// An empty record reads as no saved data.
			if ((record = store.getRecord(1)) != null && record.length != 0) {
				stream = new ByteArrayInputStream(record);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
		}
		return stream;
	}

	private static boolean writeCrashRecord(int unusedIndex, ByteArrayOutputStream stream) {
		boolean ok;
		if (dirtyFlag) {
			return false;
		}
		ok = false;
		Object unusedA = null;
		Object unusedB = null;
		try {
			byte[] data = stream.toByteArray();
			RecordStore store;
			(store = openStore("Crash08RMS")).setRecord(1, data, 0,
					data.length);
			store.closeRecordStore();
			ok = true;
		} catch (Exception exception) {
		}
		dirtyFlag |= !ok;
		// dialogType 1 signals a failed save.
		dialogType = (ok ? (byte) 0 : (byte) 1);
		return ok;
	}

	/**
	 * Allows at most one active player per board. The resulting counts must also map to a set bit
	 * in deadline.
	 */
	private static boolean canStartPlayer(int slot) {
		if (activePlayerCounts[slot] >= 1) {
			return false;
		}
		++activePlayerCounts[slot];
		boolean ok = isFlagSet(activePlayerCounts[0], activePlayerCounts[1],
				activePlayerCounts[2]);
		--activePlayerCounts[slot];
		return ok;
	}

	/**
	 * The bit index is first + 4*second + 16*third, e.g. counts (0,1,0) test bit 4 and (1,0,1)
	 * test bit 17.
	 */
	private static boolean isFlagSet(int first, int second, int third) {
		if ((deadline >> first + (second << 2) + (third << 4)
				& 1L) == 0L) {
			return false;
		}
		return true;
	}

	private static void releasePlayer(int slot) {
		channelIds[slot] = -1;
		channelBoards[slot] = -1;
		try {
			if (musicPlayers[slot] != null) {
				musicPlayers[slot].close();
				musicPlayers[slot] = null;
			}
		} catch (Throwable throwable) {
		}
		musicPlayers[slot] = null;
		System.gc();
		channelStart[slot] = 0;
		if (slot == currentPlayerSlot) {
			currentPlayerSlot = -1;
		}
	}

	private static void startPlayer(int slot) {
		try {
			musicPlayers[slot].start();
			VolumeControl control = (VolumeControl) ((Controllable) musicPlayers[slot])
					.getControl("VolumeControl");
			// Board 0 uses musicVolume, board 1 uses moveDelay, and any other board uses
			// jumpDelay.
			if (channelBoards[slot] == 0) {
				control.setLevel(musicVolume);
			} else if (channelBoards[slot] == 1) {
				control.setLevel(moveDelay);
			} else {
				control.setLevel(jumpDelay);
			}
		} catch (Throwable throwable) {
		}
	}

	private static void createPlayer(int slot) {
		try {
			// The low 9 bits of the channel id pick resource "a<n>", and bits 13-14 pick the board
			// and its media type. For example, id 0x2005 gives "a5" on board 1.
			musicStreams[slot] = openResource("a"
					+ (channelIds[slot] & 511));
			channelBoards[slot] = channelIds[slot] >> 13 & 3;
			System.gc();
			musicPlayers[slot] = Manager.createPlayer(musicStreams[slot],
					mediaTypes[channelBoards[slot]]);
			musicPlayers[slot].prefetch();
		} catch (Throwable throwable) {
			// A failed create marks the channel empty.
			channelIds[slot] = -1;
		}
	}

	private static void stopPlayer(int slot) {
		try {
			musicPlayers[slot].stop();
		} catch (Throwable throwable) {
		}
		channelStart[slot] = 0;
		if (eventMask == channelIds[slot]) {
			eventMask = -1;
		}
	}

	private static void countActivePlayers() {
		for (int i = 0; i < 3; ++i) {
			activePlayerCounts[i] = 0;
		}
		for (int i = 0; i < 2; ++i) {
			if (musicPlayers[i] != null) {
				// 400 is Player.STARTED. Players that are not started and not flagged in
				// channelStart are released.
				if (musicPlayers[i].getState() == 400) {
					++activePlayerCounts[channelBoards[i]];
					continue;
				}
				if (channelStart[i] != 0) {
					continue;
				}
				releasePlayer(i);
				continue;
			}
			channelIds[i] = -1;
		}
	}

	private static void requestStopAndWait() {
		stopRequested = true;
		// Blocks until flag17 becomes true, polling every 1 ms.
		while (!flag17) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
			}
		}
	}

	private static void queueKey(int key, int PositionIndex) {
		waitWhileBusy();
		if (soundSuspended) {
			// While sound is suspended, only keys with bit 15 set are kept, as the latest value in
			// eventMask and pendingPos.
			if ((key & 32768) != 0) {
				eventMask = key;
				pendingPos = PositionIndex;
			}
			return;
		}
		long now;
		// Keys below 32768 are dropped if they arrive within 200 ms of the last accepted key. Keys
		// with bit 15 set are never throttled.
		if ((now = System.currentTimeMillis()) - frameTime2 < 200L
				&& key < 32768) {
			return;
		}
		frameTime2 = now;
		// An action still pending is overwritten after a single 1 ms pause.
		if (pendingAction >= 0) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
			}
		}
		pendingAction = key;
		fadeStep = PositionIndex;
	}

	private static void waitWhileBusy() {
		while (eventBusy) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
			}
		}
	}

	private static void resetSound(boolean flag) {
		eventMask = -1;
		waitWhileBusy();
		if (soundSuspended) {
			return;
		}
		requestStopAndWait();
		for (int i = 0; i < 2; ++i) {
			if (musicPlayers[i] == null) {
				continue;
			}
			releasePlayer(i);
		}
		currentPlayerSlot = -1;
		currentFrame = -1;
		stopRequested = false;
		System.gc();
	}
}
