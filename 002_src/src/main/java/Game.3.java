import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

	private static boolean running2;
	private static boolean ready;
	private static long startTime;
	private static long frameTime;
	private static long elapsedTime;
	private static int level;
	private static byte advanceFrame;
	private static Image backImage;
	private static boolean dirty5;
	private static boolean dirty6;
	private static boolean finished;
	private static boolean bottomBarVisible;
	private static int counter;
	private static int extraLives;
	private static byte mode;
	private static byte activeSoftKey;
	private static int cursor2;
	private static String[] labels;
	private static String statusText;
	private static byte[] stateBytes;
	private static boolean keyPressed;
	private static String[] labels2;
	private static int softBarHeight;
	private static int dialogHeight;
	private static int bottomBarY;
	private static boolean updating;
	private static boolean locked;
	private static byte[] charWidths;
	private static byte[] glyphWidth;
	private static byte[] glyphTop;
	private static byte[] glyphOffsetX;
	private static byte[] glyphOffsetY;
	private static short[] glyphIndex;
	private static byte[] pairFirst;
	private static byte[] pairX;
	private static byte[] tileData;
	private static Image fontImage;
	private static int ascent;
	private static int charSpacing;
	private static Image[] fontImages;
	private static byte[][] spriteData2;
	private static int[] glyphSizes;
	private static String[] labels3;
	private static char[] charTable;
	private static int counter4;
	private static int alphabetSize;
	private static int columnCount;
	private static boolean hasPairs;
	private static int offset;
	private static int baseIndex;
	private static byte cosDegrees;
	private static int lineHeight;
	public static int offsetX2;
	public static int screenWidth;
	public static int screenHeight;

	private static String demoUrl;
	private static String aboutText;

	private static boolean fireHeld;

	private static Crashmi midlet;
	private static int pollCount;
	private static int hoverIndex2;

	/**
	 * Returns the first palette entry of a PNG as a 0xRRGGBB int. It returns 0 if the resource
	 * cannot be read or has no PLTE chunk before the stream ends.
	 */
	private static int readFontSize(String name) {
		int size = 0;
		try {
			DataInputStream stream;
			(stream = openResource(name)).skip(8L);
			// skip PNG chunks up to the PLTE chunk, then read its first RGB entry
			for (int tag=0, len=0; tag != 1347179589; tag = stream.readInt()) {
				// len is the previous chunk's data length plus its 4-byte CRC, so skipping it
				// lands on the next chunk's length field.
				stream.skip(len);
				len = stream.readInt() + 4;
			}
			for (int i=0; i < 3; i++) {
				// Packs R, G, B big-endian, e.g. bytes 0x12 0x34 0x56 give 0x123456.
				size = (size << 8) + stream.readUnsignedByte();
			}
			stream.close();
		} catch (Exception _ex) {}
		return size;
	}

	private static void drawBackground(Graphics graphics, byte slot, byte option) {
		if (backImage != null) {
			int y;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// level holds the first palette colour of the background PNG, read by loadBackground.
			graphics.setColor(level);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (slot < 0) {
				if (option == 0 && ((String) null).compareTo("") == 0) {
					y = screenHeight - dialogHeight;
				} else {
					y = screenHeight - (softBarHeight + dialogHeight);
				}
			} else if (option != 0) {
				y = screenHeight - softBarHeight;
			} else {
				y = screenHeight;
			}
			// Anchor 3 is HCENTER|VCENTER, so the image is centred in the area above the bars. For
			// example, screenHeight 320 with softBarHeight 32 gives y 288, centred at 144.
			graphics.drawImage(backImage, screenWidth / 2, y / 2, 3);
		}
	}

	/**
	 * Drops the old image and collects garbage before decoding the next one, so both are not held
	 * at once. A failed load leaves backImage null, which drawBackground skips.
	 */
	private static void loadBackground(byte slot) {
		try {
			if (backImage != null) {
				backImage = null;
				System.gc();
			}
			backImage = Image.createImage("/" + (String) null);
			level = readFontSize((String) null);
			if (slot < 0) {
				extraLives = measureText((byte[]) null);
			}
		} catch (Exception _ex) {}
	}

	/**
	 * Consumes the keyPressed flag set by handleKey; runs inside the update handshake.
	 */
	private static void processPending() {
		if (keyPressed) {
			activeSoftKey = mode;
			mode = 0;
			if (cursor2 + ((byte[]) null)[cursor2] >= 0) {
				finished = true;
			} else {
				cursor2 += ((byte[]) null)[cursor2];
				resetTimer();
			}
			keyPressed = false;
		}
	}

	/**
	 * Does nothing while the link dialog (mode 4) is open. startTime counts down the minimum time
	 * a page stays shown. Text wider than the screen scrolls one pixel per 30 ms.
	 */
	private static void updateState(byte slot, boolean advance, long delta) {
		if (mode != 4) {
			if (dirty5) {
				loadBackground(slot);
				if (slot < 0) {
					startTime = 3000L;
					frameTime = 1500L;
				} else {
					startTime = 2000L;
				}
				dirty5 = false;
				mode = activeSoftKey;
				dirty6 = false;
			}
			startTime -= delta;
			if (slot < 0 && extraLives >= screenWidth) {
				// The leftover milliseconds are carried over so scrolling does not drift. For
				// example, a difference of 65 gives 2 steps and keeps 5.
				int steps = (int) (frameTime - startTime) / 30;
				long remainder = (frameTime - startTime) % 30L;
				if (steps >= 1) {
					counter -= steps;
					if (extraLives + counter >= 0) {
						frameTime = startTime + remainder;
					} else {
						// After the text has scrolled fully off, it restarts at x 2. frameTime
						// -1500 keeps steps below 1 for another 1500 ms, the same pause as before
						// the first scroll.
						counter = 2;
						startTime = 0L;
						frameTime = -1500L;
						ready = true;
					}
				}
			} else {
				ready = true;
			}
			// A page only advances once its text has scrolled through at least once (ready) and
			// its dwell time has run out.
			if (advance && ready && startTime <= 0) {
				activeSoftKey = mode;
				mode = 0;
				cursor2++;
				switch (activeSoftKey) {
				case 1:
					if (cursor2 >= 0) {
						mode = 0;
						finished = true;
					}
					break;

				case 3:
					if (cursor2 >= 0) {
						mode = 0;
						finished = true;
					}
					break;

				default:
					break;
				}
				resetTimer();
			}
		}
	}

	/**
	 * dirty5 makes the next updateState reload the background and restart the timers.
	 */
	private static void resetTimer() {
		dirty5 = true;
		ready = false;
		counter = 2;
	}

	/**
	 * Sits directly above the secondary bar when that bar is visible. drawSecondaryBar must
	 * therefore run first in the same paint, since it sets bottomBarVisible.
	 */
	private static void drawSoftKeyBar(Graphics graphics, byte slot) {
		if (slot < 0) {
			int bottom;
			int barHeight;
			if (bottomBarVisible) {
				bottom = screenHeight;
				barHeight = dialogHeight + Math.min(2 * lineHeight, 32);
			} else {
				bottom = screenHeight;
				barHeight = dialogHeight;
			}
			int y = bottom - barHeight;
			// The clip keeps scrolled text inside the bar.
			graphics.setClip(0, y, screenWidth, dialogHeight);
			graphics.setColor(8231114);
			graphics.fillRect(0, y, screenWidth, dialogHeight);
			graphics.setColor(856089);
			graphics.drawLine(0, y, screenWidth, y);
			graphics.drawLine(0, y + dialogHeight - 1, screenWidth, y + dialogHeight - 1);
			// Text that fits is centred (17 is HCENTER|TOP); wider text is drawn at the scroll
			// offset counter.
			if (extraLives < screenWidth) {
				drawTextBytes(graphics, (byte[]) null, screenWidth / 2, y + Math.min(3 * lineHeight, 48) / 3 - 2, 17);
			} else {
				drawTextRun(graphics, null, counter, y + Math.min(3 * lineHeight, 48) / 3 - 2);
			}
		}
	}

	private static void drawSecondaryBar(Graphics graphics, byte slot, byte option) {
		int flag = (slot < 0 && ((String) null).compareTo("") != 0) ? 1 : 0;
		if (option != 0 || flag != 0) {
			bottomBarVisible = true;
			graphics.setClip(0, bottomBarY, screenWidth, softBarHeight);
			graphics.setColor(7804174);
			graphics.fillRect(0, bottomBarY, screenWidth, softBarHeight);
			if (option != 0) {
				// cosDegrees holds the space advance from the font header and serves as the edge
				// margin. Align 24 (RIGHT|TOP) right-aligns the text against it.
				int x = screenWidth - cosDegrees;
				int y = bottomBarY + (softBarHeight - lineHeight) / 2;
				int size = 24;
				drawTextBytes(graphics, encodeText(">>"), x, y, size);
			}
			if (flag != 0) {
				drawSubheading(graphics, cosDegrees, bottomBarY + (softBarHeight - lineHeight) / 2, 20);
			}
		} else {
			bottomBarVisible = false;
		}
	}

	/**
	 * Remembers the current mode so the dialog can return to it.
	 */
	private static void enterLinkState(String text) {
		activeSoftKey = mode;
		mode = 4;
		statusText = text;
	}

	/**
	 * Needs lineHeight and screenHeight already set. Bar heights are capped: lineHeight 12 gives
	 * 24 and 36, while lineHeight 20 gives 32 and 48.
	 */
	private static void initLayout() {
		(labels2 = new String[3])[0] = "http://www.gamestudio.example";
		labels2[1] = demoUrl;
		labels2[2] = aboutText;
		softBarHeight = Math.min(2 * lineHeight, 32);
		dialogHeight = Math.min(3 * lineHeight, 48);
		bottomBarY = screenHeight - softBarHeight;
	}

	/**
	 * Sets updating before waiting on locked, the mirror of handleKey, so the update and key
	 * handling take turns on the shared state. Returns whether the sequence has finished.
	 */
	private static boolean pumpFrame(long elapsed) {
		updating = true;
		while (locked) {
			try {
				Thread.sleep(1L);
			} catch (Throwable throwable) {}
		}
		processPending();
		if (!finished) {
			updateState(((byte[]) null)[cursor2], ((byte[]) null)[cursor2] != 0, elapsed);
		}
		updating = false;
		return finished;
	}

	/**
	 * Same sequence as pumpFrame.
	 */
	private static boolean pumpFrameAgain(long elapsed) {
		updating = true;
		while (locked) {
			try {
				Thread.sleep(1L);
			} catch (Throwable throwable) {}
		}
		processPending();
		if (!finished) {
			updateState(((byte[]) null)[cursor2], ((byte[]) null)[cursor2] != 0, elapsed);
		}
		updating = false;
		return finished;
	}

	private static void paintState(Graphics graphics) {
		switch (mode) {
		case 1:
			drawBackground(graphics, ((byte[]) null)[cursor2], ((byte[]) null)[cursor2]);
			drawSecondaryBar(graphics, ((byte[]) null)[cursor2], ((byte[]) null)[cursor2]);
			drawSoftKeyBar(graphics, ((byte[]) null)[cursor2]);
			dirty6 = true;
			break;

		case 2:
			Graphics barGraphics;
			int y;
			int size;
			int x;
			barGraphics = graphics;
			drawBackground(barGraphics, advanceFrame, (byte) 1);
			drawSoftKeyBar(barGraphics, advanceFrame);
			bottomBarVisible = true;
			barGraphics.setClip(0, bottomBarY, screenWidth, softBarHeight);
			barGraphics.setColor(7804174);
			barGraphics.fillRect(0, bottomBarY, screenWidth, softBarHeight);

			if (!fireHeld) {
				x = screenWidth - cosDegrees;
				y = bottomBarY + (softBarHeight - lineHeight) / 2;
				size = 24;
			} else {
				x = 0;
				y = bottomBarY + (softBarHeight - lineHeight) / 2;
				size = 20;
			}
			drawHeading(barGraphics, x, y, size);
			break;

		case 3:
			drawBackground(graphics, ((byte[]) null)[cursor2], ((byte[]) null)[cursor2]);
			drawSecondaryBar(graphics, ((byte[]) null)[cursor2], ((byte[]) null)[cursor2]);
			drawSoftKeyBar(graphics, ((byte[]) null)[cursor2]);
			dirty6 = true;
			break;

		case 4:
			Graphics outer;

			outer = graphics;
			size = Math.min(2 * lineHeight, 32);
			outer.setClip(0, 0, screenWidth, screenHeight);
			outer.setColor(6250854);
			outer.fillRect(0, 0, screenWidth, screenHeight);
			outer.setColor(8231114);
			// The dialog box is inset by 1/8 of the screen and is 3/4 wide; for a width of 240 it
			// starts at x 30 and is 180 wide. The outline is one pixel smaller so it stays on the
			// filled area.
			outer.fillRect(screenWidth / 8, (screenHeight - size) / 8, 3 * screenWidth / 4, 3 * screenHeight / 4 - size / 2);
			outer.setColor(856089);
			outer.drawRect(screenWidth / 8, (screenHeight - size) / 8, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - size / 2 - 1);
			drawWrappedPage(outer, 0, screenWidth / 8, (screenHeight - softBarHeight) / 8 + lineHeight, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - softBarHeight / 2, 0, 1);
			outer.setClip(0, bottomBarY, screenWidth, softBarHeight);
			outer.setColor(7804174);
			outer.fillRect(0, bottomBarY, screenWidth, softBarHeight);

			if (!fireHeld) {
				drawHeading(outer, screenWidth - cosDegrees, bottomBarY + (softBarHeight - lineHeight) / 2, 24);
				drawSubheading(outer, cosDegrees, bottomBarY + (softBarHeight - lineHeight) / 2, 20);
			} else {
				drawHeading(outer, cosDegrees, bottomBarY + (softBarHeight - lineHeight) / 2, 20);
				drawSubheading(outer, screenWidth - cosDegrees, bottomBarY + (softBarHeight - lineHeight) / 2, 24);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns false in modes without key handling so the caller can act on the key. Key handling
	 * waits until any running update has ended.
	 */
	private static boolean handleKey(int key) {
		locked = true;
		while (updating) {
			try {
				Thread.sleep(1L);
			} catch (Throwable throwable) {}
		}
		boolean handled = true;
		switch (mode) {

		case 1:
			if (dirty6) {
				if (key == 8192) {
					if (((byte[]) null)[cursor2] != 0) {
						keyPressed = true;
					}
				} else if (key == 4096 && ((byte[]) null)[cursor2] < 0 && ((String) null).compareTo("") != 0) {
					enterLinkState(null);
				}
			}
			break;

		case 2:
			if (key == 8192) {
				mode = activeSoftKey;
			}
			break;

		case 3:
			if (dirty6) {
				if (key == 8192) {
					if (((byte[]) null)[cursor2] != 0) {
						keyPressed = true;
					}
				} else if (key == 4096 && ((byte[]) null)[cursor2] < 0 && ((String) null).compareTo("") != 0) {
					enterLinkState(null);
				}
			}
			break;

		case 4:
			if (key == 4096) {
				try {
					((MIDlet) midlet).platformRequest(statusText);
				} catch (Exception exception) {}
				// Set even if the platform request throws.
				running2 = true;
			} else if (key == 8192) {
				mode = activeSoftKey;
			}
			break;

		default:
			handled = false;
			break;
		}
		locked = false;
		return handled;
	}

	/**
	 * Caches one decoded atlas per slot. On failure fontImage keeps its previous value, and that
	 * value is what gets cached.
	 */
	private static void loadFontImage(int size, int index) {
		if (fontImages == null) {
			int zero = 0;
			fontImages = new Image[1];
		}
		if (fontImages[index] != null) {
			fontImage = fontImages[index];
			return;
		}
		String path = "Font_nb_" + size + ".png";
		try {
			fontImage = Image.createImage("/" + path);
		} catch (Exception _ex) {}
		fontImages[index] = fontImage;
	}

	/**
	 * Reads the glyph count, then the composite count if hasPairs. Each glyph is a char plus
	 * width, height, x and y atlas offsets, and top. Each composite is a char plus width, height
	 * and top, followed by two components of char, x and y. A read error keeps the tables filled
	 * so far.
	 */
	private static void readFontData(DataInputStream stream) {
		short pairIndex = 0;
		try {
			columnCount = stream.readShort() + 2;
			offset = hasPairs ? (int) stream.readShort() : 0;
			allocateTables(false);
			for (int i = 2; i < columnCount; i++) {
				int index = findCharIndex(stream.readChar());
				charWidths[index] = stream.readByte();
				glyphWidth[index] = stream.readByte();
				glyphOffsetX[index] = stream.readByte();
				glyphOffsetY[index] = stream.readByte();
				glyphTop[index] = stream.readByte();
				glyphIndex[index] = -1;
			}
			for (int i = 0; i < offset; i++) {
				int index = findCharIndex(stream.readChar());
				charWidths[index] = stream.readByte();
				glyphWidth[index] = stream.readByte();
				glyphTop[index] = stream.readByte();
				glyphIndex[index] = pairIndex;
				for (int j = 0; j < 2; j++) {
					pairFirst[pairIndex] = encodeText("" + stream.readChar())[0];
					pairX[pairIndex] = stream.readByte();
					tileData[pairIndex] = stream.readByte();
					pairIndex++;
				}
			}
		} catch (Exception _ex) {}
		// Forces the next loadFontImage to decode the atlas again.
		fontImages = null;
	}

	private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
		// composite glyphs are drawn as two component glyphs
		if (glyphIndex[glyph] != -1) {
			int pos = glyphIndex[glyph];
			int dx;
			byte adv;
			// A negative second x shifts the first component right by that amount and puts the
			// second at the pen.
			if (pairX[pos + 1] < 0) {
				dx = -pairX[pos + 1];
				adv = 0;
			} else {
				dx = pairX[pos];
				adv = pairX[pos + 1];
			}
			byte second = adv;
			drawGlyph(graphics, pairFirst[pos], x + dx, y + tileData[pos]);
			pos++;
			drawGlyph(graphics, pairFirst[pos], x + second, y + tileData[pos]);
			return;
		}
		int px = x;
		int top = y - glyphTop[glyph];
		byte width = charWidths[glyph];
		byte height = glyphWidth[glyph];
		// Offsets are unsigned, so atlas positions up to 255 fit in a byte.
		int ox = glyphOffsetX[glyph] & 0xff;
		int oy = glyphOffsetY[glyph] & 0xff;
		// Skips glyphs that are fully off screen or have zero size. The clip shows only this
		// glyph's cell of the atlas.
		if (px <= screenWidth && top <= screenHeight && px + width >= 0 && top + height >= 0 && width != 0 && height != 0) {
			graphics.setClip(px, top, width, height);
			graphics.drawImage(fontImage, px - ox, top - oy, 20);
		}
	}

	private static int escapedCharWidth(int ch) {
		ensureGlyph(ch);
		return glyphSizes[ch];
	}

	private static byte[] getGlyphBytes(int ch) {
		ensureGlyph(ch);
		return spriteData2[ch];
	}

	/**
	 * Re-encodes and re-measures when the label text changed or no width is stored. A label that
	 * measures 0 is therefore redone on every call. Returns whether the label was unchanged.
	 */
	private static boolean ensureGlyph(int ch) {
		String label;
		boolean same;
		if (!(same = (label = getLabel(ch)).equals(labels3[ch])) || glyphSizes[ch] == 0) {
			byte[] bytes = encodeText(label);
			labels3[ch] = label;
			glyphSizes[ch] = measureText(bytes);
			spriteData2[ch] = bytes;
		}
		return same;
	}

	/**
	 * An unseen char gets the next free index, so indices follow first appearance and repeats
	 * share one slot.
	 */
	private static int findCharIndex(char c) {
		for (int i = 0; i < alphabetSize; i++) {
			if (charTable[i] == c) {
				return i;
			}
		}
		charTable[alphabetSize] = c;
		return ++alphabetSize - 1;
	}

	/**
	 * charTable survives unless reset is true, keeping indices of already seen chars stable. When
	 * there is room, '0'..'9' take indices 0..9 and '-' takes 10. counter4 -1 marks that no font
	 * is loaded.
	 */
	private static void allocateTables(boolean reset) {
		if (columnCount == 0) {
			return;
		}
		charWidths = new byte[columnCount + offset];
		glyphWidth = new byte[columnCount + offset];
		glyphOffsetX = new byte[columnCount];
		glyphOffsetY = new byte[columnCount];
		glyphTop = new byte[columnCount + offset];
		fontImage = null;
		glyphIndex = new short[columnCount + offset];
		if (hasPairs) {
			pairFirst = new byte[offset << 1];
			pairX = new byte[offset << 1];
			tileData = new byte[offset << 1];
		}
		if (reset) {
			charTable = null;
		}
		if (charTable == null) {
			charTable = new char[columnCount + offset];
			if (columnCount + offset >= 10) {
				for (int i = 0; i < 10; i++) {
					charTable[i] = (char) (i + 48);
				}
				charTable[10] = '-';
				alphabetSize = 11;
			}
		}
		counter4 = -1;
		fontImage = null;
		fontImages = null;
		charWidths = new byte[columnCount + offset];
		glyphWidth = new byte[columnCount + offset];
		glyphOffsetX = new byte[columnCount + offset];
		glyphOffsetY = new byte[columnCount + offset];
		glyphTop = new byte[columnCount + offset];
		glyphIndex = new short[columnCount + offset];
		if (hasPairs) {
			pairFirst = new byte[offset << 1];
			pairX = new byte[offset << 1];
			tileData = new byte[offset << 1];
		}
	}

	/**
	 * counter4 holds the size whose tables are loaded; asking for the same size only fetches the
	 * atlas. The header gives lineHeight, ascent and the space advance.
	 */
	private static boolean loadFont(int size, int index) {
		index++;
		if (counter4 == size) {
			loadFontImage(size, index);
		} else {
			int slot = index;
			int fontNo = size;
			try {
				DataInputStream stream;

				byte magic1 =
				  (stream = openResource("Font_nb_" + fontNo + "")).readByte();
				byte magic2 = stream.readByte();
				cosDegrees = stream.readByte();
				// "FAC" header marks a font with composite glyphs
				if (magic1 == 70 && magic2 == 65 && cosDegrees == 67) {
					hasPairs = true;
					magic1 = stream.readByte();
					magic2 = stream.readByte();
					cosDegrees = stream.readByte();
				}
				ascent = magic2;
				lineHeight = magic1;
				readFontData(stream);
				int spaceIndex = findCharIndex(' ');
				// Space and no-break space take the header advance and are never drawn as
				// composites.
				charWidths[spaceIndex] = cosDegrees;
				glyphIndex[spaceIndex] = -1;
				int nbspIndex = findCharIndex('\u00a0');
				charWidths[nbspIndex] = cosDegrees;
				glyphIndex[nbspIndex] = -1;
				stream.close();
				loadFontImage(fontNo, slot);
				System.gc();
			} catch (Exception _ex) {}
		}
		// Only the first successful call records the size and base slot.
		if (counter4 == -1) {
			counter4 = size;
			baseIndex = index - 1;
		}
		return true;
	}

	/**
	 * Codes are glyph indices drawn on the baseline y + ascent. 254 advances by the space width
	 * without drawing anything. Each glyph advances by its width plus charSpacing.
	 */
	private static void drawGlyphRun(Graphics graphics, byte[] run, int x, int y, int from, int to) {
		int pen = x;
		int zero = 0;
		int baseY = y + ascent;
		for (int k = from; k <= to; k++) {
			int code;
			int next;
			if ((code = run[k] & 0xff) != 255) {
				if (code != 254) {
					drawGlyph(graphics, code, pen, baseY);
					next = pen + ((code & 0xff) == 254 ? (int) cosDegrees : charWidths[code & 0xff] + charSpacing);
				} else {
					next = pen + cosDegrees;
				}
			} else {
				// 255 is followed by the index of a label drawn inline
				byte label = run[++k];
				drawTextRun(graphics, getGlyphBytes(label), pen, y);
				next = pen + escapedCharWidth(label);
			}
			pen = next;
		}
	}

	/**
	 * Align bits follow the Graphics anchors: 64 baseline, 32 bottom, 2 vertical centre, 1
	 * horizontal centre, 8 right. Top and left need no shift.
	 */
	private static void drawAlignedRun(Graphics graphics, byte[] run, int x, int y, int from, int to, int align) {
		if ((align & 0x40) != 0) {
			y -= ascent;
		} else if ((align & 0x20) != 0) {
			y -= lineHeight;
		} else if ((align & 2) != 0) {
			y -= lineHeight >> 1;
		}
		if ((align & 1) != 0) {
			x -= measureText(run, from, to) >> 1;
		} else if ((align & 8) != 0) {
			x -= measureText(run, from, to);
		}
		drawGlyphRun(graphics, run, x, y, from, to);
	}

	/**
	 * Draws nothing when the text does not encode.
	 */
	public static void drawString(Graphics graphics, String text, int x, int y, int align) {
		byte[] bytes;
		if ((bytes = encodeText(text)) == null) {
			return;
		}
		drawTextBytes(graphics, bytes, x, y, align);
	}

	private static void drawTextBytes(Graphics graphics, byte[] run, int x, int y, int align) {
		drawAlignedRun(graphics, run, x, y, 0, run.length - 1, align);
	}

	private static void drawTextRun(Graphics graphics, byte[] run, int x, int y) {
		drawGlyphRun(graphics, run, x, y, 0, run.length - 1);
	}

	/**
	 * A null run measures 0.
	 */
	private static int measureText(byte[] run) {
		if (run == null) {
			return 0;
		}
		return measureText(run, 0, run.length - 1);
	}
}
