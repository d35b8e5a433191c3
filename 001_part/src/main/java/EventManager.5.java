/*
 * Runs a full-screen game canvas whose run() loop paces frames to at least 32 ms, turns queued key
 * presses into action slots, and advances a state machine keyed on currentLevelId, while paint()
 * draws whatever that state needs. keyPressed queues keyTable masks into cacheSlots; processKeys
 * converts them each frame into slot indices in intTableJ, and cacheCount is cleared after every
 * frame. flags2 is shared by all paths: bit 1 keeps the loop running, bits 1 and 2 together mean
 * paused, bit 4 allows automatic pausing, and bit 8 is a pending pause request. Loading screens
 * run a GameLoop on its own thread, started by setMusicEnabled and stopped by stopLoader.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class EventManager
extends Canvas
implements Runnable {

	private static byte[] dataBytes;

	private static byte[] bufferF;

	private static short[] shortTable;

	private static byte[] bufferG;

	private static byte[] attrByte;

	private static Image logoImage;

	private static int frameCount;

	private static int currentIndex;

	private static int indexC;

	private static int cursorY;

	private static int rowHeight;

	private static byte[][] byteTableC;

	private static byte fadeStepX;

	private static byte[][] byteTableD;

	private static boolean blockLoaded;

	private static byte flagByte2;

	private static int[] intTableG;

	private static byte lastAction;

	private static byte musicVolume;

	private static boolean isActive;

	private static boolean toggle;

	private static boolean isLoading;

	private static int currentTrack;

	private static Player musicPlayer;

	private static boolean isSuspended;

	private static int cursorFlag;

	private static long startTime;

	private static String[] hints;

	private static int cursorX;

	private static int indexX;

	private static Thread gameThread;

	private static ExitTask loader;

	private static int indexY;

	private static int indexZ;

	private static byte[][][] byteTables3;

	private static int indexD;

	private static int indexE;

	private static int indexF;

	private static int indexI;

	private static int indexJ;

	private static int indexK;

	private static int indexL;

	private static int indexP;

	private static int indexQ;

	private static int[] keyTable;

	private static int keyBuffer;

	private static int keyModulus;

	private static boolean cheatInputEnabled;

	private static long[] cacheStamps;

	private static int[] cacheSlots;

	private static int pressedCount;

	private static byte repeatMode;

	private static int heldMask;

	private static final short[][] keyCodes;

	private static int[] intTableJ;

	private static int cacheCount;

	private static int flags;

	private static EventManager instance;

	private static long frameTimeMs;

	private static long frameTimeMs2;

	private static int flags2;

	private static Random random;

	public static int screenWidth;

	public static int screenHeight;

	public static short levelIndex;

	private static boolean busy;

	private static byte dirtyByte;

	private static GameLoop activeView;

	private static Image splashImage;

	private static short noKey;

	private static int indexY2;

	private static Crashmi gameView;

	private static boolean exiting;

	private static boolean isWaiting;

	public static int currentLevelId;

	private static boolean finishedFlag;

	private static long delayMs;

	private static boolean hasSave;

	private static int indexZ2;

	private static boolean isReady;

	private static boolean drawReady;

	public static byte difficulty;

	private static String textA;

	private static long lastUpdate;

	private static boolean gameOver;

	private static int indexAc;

	public static int hitIndex;

	private static byte clipFlag;

	private static byte burstMode;

	private static boolean bonusFlag;

	private static boolean fadeDone;

	private static int indexAe;

	private static int[] history;

	private static Image bgImage;

	private static Image backImage;

	private static Image cachedNull;

	private static int indexAn;

	private static int levelToStart;

	private static boolean flagToggle;

	private static boolean hardFlag;

	private static short shortA3;

	private static int indexAy;

	private static short shortB3;

	private static int backAction;

	private static boolean canRestart;

	private static int centerX;

	private static int bottomLimit;

	private static short iconLeftX;

	private static short iconLeftY;

	private static short leftX;

	private static short bottomMargin;

	private static GameState currentMenu;

	private static boolean dirty;

	private static byte byteJ4;

	public static int viewWidth;

	public static int viewHeight;

	private static long eventClock;

	private static long savedTime;

	public final void keyPressed(int keyCode) {
		// keyBit is a single bit for the key's index; it is compared with keyTable masks and
		// decoded again by bitIndexOf.
		int keyBit = 1 << getKeyIndex(keyCode);
		// Both low bits of flags2 set means paused, and while paused a key press is used only to
		// try to resume.
		if ((flags2 & 3) == 3) {
			// while paused, only a key of the first key group resumes the game
			boolean found = false;
			search: for (int row = 0; row < keyCodes.length; row++) {
				// This test holds only for row 0, so the inner scan only ever runs on keyCodes[0].
				if (1 << row == 1) {
					for (int col = 0; col < keyCodes[row].length; col++) {
						if (keyCodes[row][col] == keyCode) {
							found = true;
							break search;
						}
					}
				}
			}
			if (found) {
				// Dropping queued presses keeps the resume key from also acting as game input.
				pressedCount = 0;
				if ((flags2 & 3) == 3) {
					System.gc();
					resumeGame();
					System.gc();
					exiting = false;
					gameOver = false;
					// While the loading screen is up, the pause overlay is cleared at once by a
					// synchronous repaint with only the running bit set.
					if (dirtyByte != 0) {
						flags2 = 1;
						instance.repaint();
						instance.serviceRepaints();
					}
					flags2 = 1;
					// Leaves the game running with auto-pause allowed and the pause and request
					// bits cleared. tickFrameTime then restarts the frame clock, so the time spent
					// paused does not count as a long gap that would pause the game again.
					flags2 = 1 | 4;
					tickFrameTime();
				}
				return;
			}
			return;
		}
		// cheat codes are typed as digits into a rolling eight-digit buffer
		if (cheatInputEnabled && keyBit >= 1 && keyBit <= 512) {
			// keyModulus is 10^8, so only the last eight digits are kept. The digit is the key's
			// row index, and the range check limits it to rows 0 to 9. Example: buffer 12345678
			// and a row-3 key give (123456780 + 3) % 100000000 = 23456783.
			keyBuffer = (keyBuffer * 10 + (bitIndexOf(keyBit) - bitIndexOf(1))) % keyModulus;
			// A match sets one bit of flags and empties the buffer, so the same digits do not
			// trigger again.
			switch (keyBuffer) {
			case 84832208:
				flags |= 1;
				keyBuffer = 0;
				break;
			case 84838483:
				flags |= 2;
				keyBuffer = 0;
				break;
			default:
				break;
			}
		}
		if (keyTable == null) {
			return;
		}
		// Every keyTable entry whose mask contains the key is queued, so one key can fill several
		// places, up to six in all. A stamp of 0 makes the entry due on the next processKeys.
		if (pressedCount < 6) {
			for (int i = 0; i < keyTable.length; i++) {
				if ((keyTable[i] & keyBit) > 0 && pressedCount < 6) {
					cacheSlots[pressedCount] = keyTable[i];
					cacheStamps[pressedCount] = 0L;
					pressedCount++;
				}
			}
		}
	}

	public final void keyRepeated(int keyCode) {}

	/**
	 * Releases matter only in repeat modes, since mode 0 drops the whole queue after every frame.
	 */
	public final void keyReleased(int keyCode) {
		if (repeatMode != 0) {
			releaseKey(keyCode);
		}
	}

	/**
	 * Eight multiplications give keyModulus = 100000000. The arrays hold six entries, matching the
	 * cap of six used by keyPressed and processKeys.
	 */
	private static void initKeyState() {
		EventManager.keyModulus = 1;
		EventManager.flags = 0;
		EventManager.keyBuffer = 0;
		for (int i = 0; i < 8; i++) {
			EventManager.keyModulus *= 10;
		}
		EventManager.cacheStamps = new long[6];
		EventManager.cacheSlots = new int[6];
		EventManager.intTableJ = new int[6];
	}

	/**
	 * Runs once per frame from run(). Each due queued mask becomes a keyTable index appended to
	 * intTableJ, and collection stops once six slots are held.
	 */
	private static void processKeys() {
		if (keyTable == null) {
			return;
		}
		for (int i = 0; i < pressedCount && cacheCount < 6; i++) {
			// A stamp of 0 or any past time is due.
			if (cacheStamps[i] <= frameTimeMs) {
				int mask = cacheSlots[i];
				int slot = -1;
				// The first table index whose mask overlaps wins. Example: queued mask 0x10 with
				// table {0x01, 0x30} gives slot 1.
				for (int j = 0; j < keyTable.length; j++) {
					if ((keyTable[j] & mask) != 0) {
						slot = j;
						break;
					}
				}
				if (slot != -1) {
					intTableJ[cacheCount++] = slot;
				}
				// The sum makes the stamp exactly frameTimeMs (s + (f − s) = f), so the entry is
				// stamped with the current frame's time.
				if (repeatMode == 1 || cacheStamps[i] == 0L) {
					cacheStamps[i] += frameTimeMs - cacheStamps[i];
				}
			}
		}
		// Mode 0 is one-shot: every queued press is used once and then discarded.
		if (repeatMode == 0) {
			pressedCount = 0;
		}
		// Each set bit r of heldMask releases every code in keyCodes[r]. Example: mask 0b101
		// releases rows 0 and 2.
		int held = heldMask;
		int row = 0;
		while (held != 0) {
			if ((held & 1) != 0) {
				short[] codes = keyCodes[row];
				for (int k = 0; k < codes.length; k++) {
					releaseKey(codes[k]);
				}
			}
			held >>= 1;
			row++;
		}
	}

	/**
	 * A new table clears the held mask and this frame's slots but keeps the queued presses.
	 */
	private static void setKeyTable(int[] table) {
		keyTable = table;
		heldMask = 0;
		cacheCount = 0;
	}

	private static void setKeyMode(int mode) {
		if ((repeatMode = (byte) mode) == 0) {
			pressedCount = 0;
		}
	}

	/**
	 * An out-of-range index yields 0 instead of throwing. keyTable must be non-null.
	 */
	private static int getKeyMask(int index) {
		int mask = 0;
		if (index >= 0 && index < keyTable.length) {
			mask = keyTable[index];
		}
		return mask;
	}

	/**
	 * Inverse of 1 << i over the keyCodes rows. Example: 8 gives 3 when there are at least four
	 * rows. Integer.MIN_VALUE marks a value that is not one of those bits.
	 */
	private static int bitIndexOf(int bit) {
		for (int i = 0; i < keyCodes.length; i++) {
			if (1 << i == bit) {
				return i;
			}
		}
		return Integer.MIN_VALUE;
	}

	protected EventManager() {}

	/**
	 * Settings come from resource c.p: byte one is lastAction, byte two is musicVolume, byte three
	 * is skipped, then a short is levelIndex. Zero values keep the defaults, and any failure
	 * leaves levelIndex at -1.
	 */
	public EventManager(Crashmi midlet) {
		gameView = midlet;
		instance = this;
		levelIndex = -1;
		try {
			DataInputStream stream = EventManager.openResource("c.p");
			byte byte4 = stream.readByte();
			if (byte4 != 0) {
				lastAction = byte4;
			}
			byte byte5 = stream.readByte();
			if (byte5 != 0) {
				musicVolume = byte5;
			}
			stream.readByte();
			short short1 = stream.readShort();
			if (short1 != 0) {
				levelIndex = short1;
			}
			stream.close();
		} catch (Throwable throwable) {}
		random = new Random();
		// Full-screen mode is set before the size is read, so screenWidth and screenHeight are the
		// full-screen size.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		initKeyState();
		activeView = new GameLoop(instance);
		tickFrameTime();
		flags2 |= 4;
	}

	/**
	 * Returns the milliseconds since the previous call and makes the current time the new
	 * reference.
	 */
	private static long tickFrameTime() {
		frameTimeMs = System.currentTimeMillis();
		long elapsed = frameTimeMs - frameTimeMs2;
		frameTimeMs2 = frameTimeMs;
		return elapsed;
	}

	/**
	 * loadGame clears flags2 so the run loop ends before the MIDlet is destroyed. Any exception is
	 * swallowed.
	 */
	private static void exitApp() {
		try {
			loadGame();
			((MIDlet) gameView).notifyDestroyed();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * The leading "/" makes the lookup absolute from the jar root. A missing resource becomes an
	 * IOException that is passed to rethrow.
	 */
	public static DataInputStream openResource(String s) {
		try {
			s = "/" + s;
			InputStream inputstream = Class.forName("Crashmi").getResourceAsStream(s);
			if (inputstream == null) throw new IOException("File not found: " + s);
			return new DataInputStream(inputstream);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	public final void run() {
		while ((flags2 & 1) == 1) {
			try {
				// While paused the loop only sleeps 100 ms and repaints the overlay, doing no
				// frame work.
				if ((flags2 & 3) == 3) {
					Thread.sleep(100L);
					((Canvas) this).repaint();
					continue;
				}
			} catch (Exception exception) {}

			frameTimeMs = System.currentTimeMillis();
			if (frameTimeMs2 == 0L)
				frameTimeMs2 = frameTimeMs;
			long l1 = frameTimeMs - frameTimeMs2;

			// A gap of more than a second, such as after the device suspends the app, pauses the
			// game when levelIndex > 0 and auto-pause is allowed.
			if (levelIndex > 0 && (flags2 & 4) == 4 && l1 > 1000L)
				pauseGame();

			// Frame pacing: with 20 ms elapsed, it sleeps 12 ms and then measures again.
			if (l1 < 32L) {
				try {
					Thread.sleep(32L - l1);
				} catch (Exception exception1) {}
				frameTimeMs = System.currentTimeMillis();
				l1 = frameTimeMs - frameTimeMs2;
			}
			if (l1 > 2000L)
				l1 = 2000L;
			processKeys();

			// State 1 stashes the current table and installs a one-entry table. In state 2, any
			// slot collected this frame restores the stashed table. paint shows text block 19
			// throughout.
			if (flagByte2 != 0) {
				if (flagByte2 == 1) {
					intTableG = keyTable;
					setKeyTable(new int[] { 4097 });
					flagByte2 = 2;
				}
				if (flagByte2 == 2) {
					for (int i = 0; i < cacheCount; i++) {
						setKeyTable(intTableG);
						flagByte2 = 0;
						intTableG = null;
					}
				}
			} else if ((flags2 & 3) != 3) {
				busy = true;
				long l = l1;
				frameTimeMs = System.currentTimeMillis();
				if (frameTimeMs2 == 0L)
					frameTimeMs2 = frameTimeMs;

				// Game logic advances at most 125 ms per frame, even though the value passed on
				// can be as large as 2000.
				if (l > 125L)
					l = 125L;

				// hitIndex holds last frame's state. Entering state 1 drops cached images and
				// restores the saved eventClock with a zero step; leaving state 1 saves the clock
				// and zeroes it.
				if (currentLevelId == 1 && hitIndex != 1) {
					finishedFlag = false;
					bgImage = null;
					backImage = null;
					cachedNull = null;
					eventClock = savedTime;
					l = 0L;
				} else if (currentLevelId != 1 && hitIndex == 1) {
					savedTime = eventClock;
					eventClock = 0L;
				}

				hitIndex = currentLevelId;
				if (finishedFlag) {
					finishedFlag = false;
					delayMs = 400L;
					flagToggle = true;
					canRestart = true;
					startTransition(10, true, (byte) 0, (byte) 2);
				}

				// Counts down by the frame step. Example: 400 with 125 ms steps goes 275, 150, 25,
				// -100, so it fires on the fourth frame.
				if (delayMs > 0L && (delayMs -= l) <= 0L) {
					delayMs = 0L;
					hardFlag = isTrackReady(32770);
					pollPlayer();
				}

				// While a fade runs, state dispatch is skipped; updateFade's result says whether
				// the fade goes on.
				if (bonusFlag) {
					bonusFlag = updateFade(l);
				} else {
					boolean flag = false;
					switch (currentLevelId) {
					// Startup: shows the loading screen, lays out the HUD, loads tables and text
					// while a loader thread runs, then moves to menu state 7.
					case 0: // '\0'
						resetBuffers(true);
						if (0 != currentIndex || -1 != cursorY) {
							isTileSolid(0, -1);
							currentIndex = 0;
							cursorY = -1;
						}
						frameCount = 1;
						setMusicEnabled(true);
						loadTable((byte) 0);
						viewWidth = screenWidth;
						viewHeight = screenHeight;
						// Example for 240x320: centerX 80, bottomLimit 240, iconLeftX 236, leftX
						// 207.
						centerX = screenWidth / 3;
						bottomLimit = 3 * screenHeight / 4;
						iconLeftX = (short) (screenWidth - 4);
						iconLeftY = 4;
						leftX = (short) (screenWidth - 33);
						bottomMargin = 4;
						resetPlayerState();
						resetCounters();
						loader = new ExitTask();
						gameThread = new Thread(loader);
						gameThread.start();
						initTables();
						loadIndex();
						playSound(indexZ2);
						if (!isReady
								|| byteTableD.length == 1) {
							loadTextBlock(0);
							loadTextBlock(1);
							loadTextBlock(4);
							loadTextBlock(2);
							loadTextBlock(5);
							loadTextBlock(4);
							loadTextBlock(5);
						}
						loadStrings(false);
						int j = 0;
						// j ends as 1 or 2. With one or fewer byteTableD entries, shortA3 and
						// indexAy become 13 and 4; otherwise they stay 23 and 3.
						shortB3 = shortA3 = 23;
						backAction = indexAy = 3;
						j += 1;
						if (byteTableD.length > 1)
							j += 1;
						if (j == 1) {
							shortA3 = 13;
							indexAy = 4;
						}
						shortB3 = 13;
						backAction = 4;
						reset();
						stopLoader();
						resetNavigation();
						loadTable((byte) 0);
						currentLevelId = 7;
						// A ready save with more than one entry opens menu 0. Otherwise the save
						// is dropped, levelIndex is reset, and menu 1 opens.
						if (isReady
								&& byteTableD.length > 1) {
							navigateTo(0);
							hasSave = false;
						} else {
							isReady = false;
							hasSave = true;
							levelIndex = -1;
							navigateTo(1);
						}
						saveState();
						drawReady = true;
						break;

					case 1: // '\001'
						update(l);
						// In menu state 36 at difficulty 1, the fade runs at half speed until it
						// is done. Then difficulty becomes 2 and event 22 is queued.
						if (currentMenu.getStateIndex() == 36
								&& difficulty == 1) {
							if (fadeDone) {
								difficulty = 2;
								insertEvent((short) 22, 0L, null);
							} else {
								updateFade(l >> 1);
							}
						}
						break;

					case 2: // '\002'
						saveState();
						resetPlayer(true);
						exitApp();
						break;

					case 20: // '\024'
					case 6: // '\006'
						readInput();
						addTime(l);
						break;

					case 7: // '\007'
						readInput();
						addTime(l);
						flag = true;
						break;

					case 10: // '\n'
						currentLevelId = 11;
						startTransition(6, false, (byte) 0, (byte) 2);
						resetNavigation();
						loadTable((byte) 0);
						if (flagToggle)
							navigateTo(12);
						else
							navigateTo(21);
						break;

					case 12: // '\f'
						// canRestart chooses between starting the game (state 13) and going to
						// state 19 with table 3 and history cleared.
						if (canRestart) {
							startGame();
							currentLevelId = 13;
							startTransition(1, false, (byte) 0, (byte) 2);
						} else {
							dirty = true;
							loadTable((byte) 3);
							history = null;
							flagToggle = false;
							currentLevelId = 19;
							startTransition(9, false, (byte) 0, (byte) 2);
						}
						break;

					case 18: // '\022'
						startTransition(1, false, (byte) 0, (byte) 2);
						break;

					case 15: // '\017'
						startTransition(16, true, (byte) 1, (byte) 2);
						break;

					case 16: // '\020'
						setMusicEnabled(true);
						currentLevelId = 17;
						loadTable((byte) 1);
						setKeyMode(2);
						startLevel2(levelToStart);
						break;

					case 17: // '\021'
						stopLoader();
						// isWaiting switches this step to the game-over path instead of the
						// transition to 18.
						if (!isWaiting) {
							startTransition(18, false, (byte) 2, (byte) 1);
						} else {
							isWaiting = false;
							loadTable((byte) 0);
							showGameOver();
						}
						break;

					case 25: // '\031'
						loadTable((byte) 0);
						currentLevelId = 21;
						break;

					case 21: // '\025'
						if (advanceSplash(l))
							startTransition(0, true, (byte) 0, (byte) 0);
						break;

					case 22: // '\026'
						processEvents();
						break;

					default:
						break;
					}
					// Cheat digits are accepted only while state 7 ran this frame; every other
					// state turns input off.
					cheatInputEnabled = flag;
				}
				busy = false;
			}

			frameTimeMs2 = frameTimeMs;
			cacheCount = 0;
			// A pause request waits here until pauseGame has set both pause bits, then clears the
			// request. Resetting gameOver lets the overlay in state 22 draw again.
			if ((flags2 & 8) == 8) {
				while ((flags2 & 3) != 3) {
					try {
						Thread.sleep(1L);
					} catch (Exception exception2) {}
				}
				gameOver = false;
				flags2 &= -9;
			}
			if ((flags2 & 1) == 1) {
				((Canvas) this).repaint();
				((Canvas) this).serviceRepaints();
			}
		}
	}

	/**
	 * Order of precedence: the loading screen, then the flagByte2 prompt, then drawing per state.
	 * The pause frame is drawn over all of them.
	 */
	public final void paint(Graphics g) {
		if (dirtyByte == 1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(10000632);
			g.fillRect(0, 0, screenWidth, screenHeight);
			clipFlag = 0;
			burstMode = 1;
			drawTransition(g);
			if (drawReady) {
				// The text length excludes the last byte. Anchor 3 has bit 1 set, so x is moved
				// left by half the measured width and the bit is cleared before drawText gets the
				// rest of the anchor plus 0x10. Example: 100 px of text on a 240 px screen starts
				// at x = 70.
				int length = byteTableC[6].length - 1;
				byte[] text = byteTableC[6];
				int x = screenWidth >> 1;
				int y = 3 * screenHeight >> 2;
				int anchor = 3;
				if ((anchor & 1) != 0) {
					x -= measureText(text, 0, length) >> 1;
					anchor &= -2;
				} else if ((anchor & 8) != 0) {
					x -= measureText(text, 0, length);
					anchor &= -9;
				}
				drawText(g, text, x, y, 0, length, anchor | 0x10);
			} else {
				drawString(g, textA, screenWidth >> 1,
						3 * screenHeight >> 2, 3);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if ((flags2 & 3) == 3)
				drawFrame(g);
			return;
		}
		if (flagByte2 != 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			int i2 = screenWidth / 2;
			int j2 = countLines(19, i2) * rowHeight;
			drawWrapped(g, 19, screenWidth - i2 >> 1, screenHeight
					- j2 >> 1, i2, j2, 0, 3);
			return;
		}
		// busy is true while run() updates state, so painting then is skipped to avoid drawing a
		// half-updated frame.
		if (!busy) {
			switch (currentLevelId) {
			case 1: // '\001'
			case 13: // '\r'
			case 17: // '\021'
				drawScene(g);
				if (currentMenu.getStateIndex() == 36) {
					if (difficulty == 1)
						drawTransition(g);
					else if (difficulty == 2) {
						g.setColor(0x2656a6);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
				}
				break;

			case 7: // '\007'
				paintMenu(g);
				break;

			case 10: // '\n'
			case 12: // '\f'
				g.setColor(0x2656a6);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;

			case 20: // '\024'
			case 11: // '\013'
			case 24: // '\030'
			case 6: // '\006'
				paintMenu(g);
				break;

			case 16: // '\020'
				g.setColor(10000632);
				g.fillRect(0, 0, screenWidth, screenHeight);
				clipFlag = 0;
				burstMode = 1;
				drawTransition(g);
				break;

			case 18: // '\022'
				drawScene(g);
				drawTransition(g);
				break;

			case 15: // '\017'
				g.setColor(10000632);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;

			case 21: // '\025'
				if (noKey >= 0 && splashImage != null) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(indexY2);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(splashImage, screenWidth / 2,
							screenHeight / 2, 3);
				}
				break;

			case 22: // '\026'
				// gameOver makes the box draw only once until it is reset. Example for width 240:
				// the box spans x 3 to 237, with a light edge on the top and left and a dark edge
				// on the bottom and right.
				if (!gameOver) {
					drawScene(g);
					int k2 = 57;
					if (byteJ4 == 4)
						k2 = 58;
					gameOver = true;
					int j1 = countLines(k2, screenWidth - 20) * rowHeight;
					int k1 = screenHeight - j1 >> 1;
					int l1 = screenWidth - 20;
					int j2 = j1 + 10;
					int l2 = l1 + 10;
					int i3 = k1 - 5;
					int j3 = 5;
					g.setColor(629151);
					g.fillRect(j3 - 2, i3 - 2, l2 + 4, j2 + 4);
					g.setColor(974051);
					g.fillRect(j3 - 2, i3 - 2, l2, 2);
					g.fillRect(j3 - 2, i3 - 2, 2, j2);
					g.setColor(419436);
					g.fillRect(j3, i3 + j2, l2, 2);
					g.fillRect(j3 + l2, i3, 2, j2);

					drawWrapped(g, k2, 10, screenHeight - j1 >> 1,
							l1, j1, 0, 3);
				}
				break;

			default:
				break;
			}
			if (bonusFlag)
				drawTransition(g);
		}
		if ((flags2 & 3) == 3)
			drawFrame(g);
	}

	public final void hideNotify() {
		// Pauses on hide only when levelIndex ≤ 0.
		if (EventManager.levelIndex <= 0)
			pauseGame();
	}

	/**
	 * Needs auto-pause allowed, blockLoaded and the loop running. It sets the request bit, waits
	 * for isLoading to clear, stops audio and records the media time if the player is in
	 * Player.STARTED (400), then sets both pause bits.
	 */
	public static void pauseGame() {
		if ((flags2 & 4) == 4 && blockLoaded) {
			if ((flags2 & 1) != 1)
				return;
			if ((flags2 & 3) != 3 && (flags2 & 8) != 8) {
				flags2 |= 8;
				do {
					if (!isLoading)
						break;
					try {
						Thread.sleep(1L);
					} catch (Exception exception) {}
				} while (true);
				cancelTrack();
				if (!isActive) {
					isActive = true;
					flushTrack();
					indexY = -1;
					if (isSuspended && cursorFlag != 0) {
						if (musicPlayer.getState() == 400)
							startTime = musicPlayer.getMediaTime();
					} else {
						cursorFlag = 0;
					}
					if (cursorFlag == 0)
						currentTrack = -1;
					closePlayer2();
				}
				flags2 |= 3;
			}
			return;
		}
	}

	public static void loadGame() {
		// Zeroing flags2 ends the run loop after the current frame.
		if ((flags2 & 1) == 1) {
			resetPlayer(true);
			flags2 = 0;
		}
	}

	/**
	 * Shows the loading screen, starts activeView on a new thread and spins until it reports
	 * running. When levelIndex > 0 it turns auto-pause off during loading.
	 */
	private static void setMusicEnabled(boolean flag) {
		System.gc();
		dirtyByte = 1;
		lastUpdate = System.currentTimeMillis();
		textA = ".";
		(new Thread(activeView)).start();
		do {
			if (activeView.running)
				break;
			try {
				Thread.sleep(1L);
			} catch (InterruptedException _ex) {}
		} while (true);
		if (levelIndex > 0)
			flags2 &= -5;
	}

	/**
	 * Sets finished and clears running on the view, then polls every 100 ms until the view clears
	 * finished. Afterwards it hides the loading screen, restarts the frame clock so loading time
	 * is not counted, and re-allows auto-pause.
	 */
	private static void stopLoader() {
		System.gc();
		GameLoop view = activeView;
		if (view.running) {
			view.finished = true;
			view.running = false;
			do {
				if (!view.finished)
					break;
				try {
					Thread.sleep(100L);
				} catch (InterruptedException _ex) {}

			} while (true);
		}
		textA = "";
		tickFrameTime();
		dirtyByte = 0;
		if (levelIndex > 0)
			flags2 |= 4;
	}
}
