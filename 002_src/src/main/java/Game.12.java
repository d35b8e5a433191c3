import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	private static boolean running2;
	private static boolean ready;
	private static long startTime;
	private static long frameTime;
	private static long elapsedTime;
	private static byte advanceFrame;
	private static Image backImage;
	private static boolean engineReady;
	private static byte engineState;
	private static String[] labels;
	private static String[] labelTexts;
	private static String statusText;
	private static byte[][] fontGlyphs;
	private static byte[] stateBytes;
	private static String[] labels2;
	private static byte[] buffer;
	private static byte[] colorData;
	private static boolean[] flags2;
	private static byte[] dataBlock;
	private static byte[] absInt;
	private static boolean[] selected;
	private static int counter4;
	private static int columnCount;
	private static byte[][] tileRows;
	private static short[] cacheKeys;
	private static byte[][] collisionMap;
	private static short[] commandCodes;
	private static boolean paused;
	private static boolean hasFocus;
	private static boolean fadeActive;
	private static boolean gameOver;
	private static DataReader dataReader;
	private static byte[][] flagBytes;
	private static short[][] bgLayer;
	public static int offsetX2;
	public static int offsetY;
	private static Random random;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean backPressed;
	private static boolean canOpenLink;
	private static HudPanel hud;
	private static Crashmi midlet;
	public static int gameState;
	private static boolean dirty;
	private static int packId;
	private static boolean loadFailed;
	private static boolean finished;
	private static byte currentLevel;
	private static boolean autoRepeat;
	private static int slope;
	private static int[] jumpOffsets;
	private static int[][] collisionBoxes;
	private static int savedWidth;
	private static int cacheInitialized;
	private static boolean flashing;
	private static int currentPage;
	private static int historyTop;
	private static int[] cache;
	private static Image[] iconImages;
	private static Image logoImage;
	private static int fontSize;
	private static int lastLevel;
	private static int visibleCount;
	private static boolean bonusEnabled;
	private static boolean dirty2;
	private static boolean ended;
	private static Sprite2[] sprites;
	private static Sprite2[] enemies;
	private static short[] layerX;
	private static short[] layerY;
	private static short layerCount;
	private static short cameraTileX;
	private static short cameraTileY;
	private static int cameraPixelX;
	private static int cameraPixelY;
	private static int rewardCount;
	private static int counterV;
	private static int cursorMode;
	private static byte animState;
	private static Image arrowImage;
	private static Image arrowRight;
	private static Image arrowDown;
	private static boolean facingLeft;
	private static Image arrowAltImage;
	private static Image hero;
	private static Image groundTile;
	private static Image iconB;
	private static Image bushImage;
	private static Image iconD;
	private static short heroX;
	private static short heroY;
	public static byte[] exits;
	private static byte[] keyStates;
	private static byte[] keyLatches;
	private static short bobOffset;
	private static short bobSpeed;
	private static byte activeMask;
	private static short starCount;
	private static int[] starX;
	private static int[] starY;
	private static int[] starSpeed;
	private static Sprite2 menuPanelA;
	private static Sprite2 menuPanelB;
	private static Sprite2[] sidePanels;
	private static int counterX;
	private static int counter1;
	private static int counter2;
	private static int counter3;
	private static int blinkTicks;
	private static short[] enemyX;
	private static short[] enemySpawnTable;
	private static short[] bonusTable;
	private static short floorY;
	private static short gravityOffset;
	private static int frameCount;
	private static boolean altHidden;
	private static boolean altMode;
	private static int clearScreen;
	private static int bonusLimit;
	private static byte bonusLives;
	private static short bonusTimer;
	private static byte bgMode;
	private static byte bonusFlag;
	private static byte bonusPhase;
	private static int bonusScore;
	private static boolean endFlag;
	private static byte deathCause;
	private static boolean introFlag;
	private static byte cameraMode;
	private static Keyboard entityList;
	
	private static void initOffsetTable(int pack, boolean flag) {
		// Read before loading, so the logo is dropped if confirmation held either before or after
		// the load.
		boolean flag2 = isConfirmed();
		finished = false;
		startLoading(true);
		packId = pack;
		// release the data of every loaded pack
		for (int i = 0; i < 6; i++) {
			// commandCodes holds three rows of six: pack id or -1, first collisionMap slot, then
			// slot count.
			if (commandCodes[i] != -1) {
				int j = commandCodes[i + 6];
				int k = commandCodes[i + 12];
				for (int l = 0; l < k; l++) {
					collisionMap[j++] = null;
				}
				commandCodes[i] = -1;
			}
		}
		tileRows = new byte[5][];
		cacheKeys = new short[5];
		for (int j1 = 0; j1 < 5; j1++) {
			cacheKeys[j1] = -1;
		}
		// Collect after dropping the old pack data, so that memory can be reclaimed before the new
		// packs load.
		System.gc();
		selectPack(pack);
		loadPack(0);
		loadPack(1);
		loadPack(3);
		loadPack(2);
		loadPack(5);
		loadPack(4);
		stopLoading();
		finished = true;
		if (flag2 || isConfirmed()) {
			logoImage = null;
		}
		if (flag) {
			loadFailed = false;
			setScreenState(1);
			historyTop = -1;
			updateSoftKeys();
		}
		dirty = true;
		loadLabels(true);
		saveState();
	}
	
	private static void setSound(boolean flag, boolean fadeState) {
		boolean flag2 = false;
		// fadeState forces the refresh even when the setting is unchanged.
		if (fadeState || autoRepeat != flag) {
			autoRepeat = flag;
			refreshState(true);
			hasFocus = flag;
			fadeActive = flag;
			flag2 = flag;
		}
		// This path returns before the key is queued, so a forced reset never posts 32768.
		if (fadeState) {
			initLayout();
			engineState = 0;
			engineReady = true;
			gameState = 3;
			historyTop = -1;
			updateSoftKeys();
			return;
		}
		if (!bonusEnabled && flag2) {
			queueKey(32768, 1);
		}
	}
	
	private static void show100Msg() {
		// Screen 18 only when no level is set and canOpenLink is false; otherwise 17.
		setScreenState(currentLevel == -1 && !canOpenLink ? 18 : 17);
	}
	
	private static void g_s_level(int level) {
		
		// Entering from page 22 resets the bonus round: 15 lives, with timer, phase and score at
		// zero.
		if (currentPage == 22) {
			bonusLives = 15;
			bonusTimer = 0;
			bgMode = 1;
			bonusFlag = 0;
			bonusPhase = 0;
			bonusScore = 0;
			introFlag = true;
		} else {
			introFlag = false;		
		}
		
		lastLevel = level;
		currentLevel = (byte) level;
		selected = null;
		absInt = null;
		dataBlock = null;
		flags2 = null;
		colorData = null;
		buffer = null;
		labels2 = null;
		stateBytes = null;
		fontGlyphs = null;
		labelTexts = null;
		labels = null;
		backImage = null;
		statusText = null;
		System.gc();
		saveState();
		startEffect(15, true, (byte) 2, (byte) 0);
	}
	
	private static void nextTurn() {
		gameState = 1;
		
		if (testFlag(0, 1)) {
			loadStateTable((byte) 4);
		} else {
			endFlag = true;
			
			g_S_gameOver(deathCause);
		}
		
		cache = null;
		bonusEnabled = false;
		dirty2 = false;
		if (!ended) {
			awardPayment();
		} 
	}
	
	private static void restartLevel() {
		startEffect(12, true, (byte) 0, (byte) 2);
	}

	private static void exitLevel() {
		releaseLevel();
		resetLevelState();
		gameState = 7;
		initLayout();
		resetCursor();
		loadStateTable((byte) 0);
		setScreenState(2);
		bonusEnabled = false;
	}

	public static void drawGradientBar(Graphics g, boolean paint, int progress, int maxValue, int startX, int startY, int barWidth, int barHeight, short corner, int startColor, int startG, int startB, int endColor, int endG, int endB) {
		// A maximum of zero or less draws nothing, which also avoids dividing by zero.
		if (maxValue > 0) {
			int i = 0;
			int j = barHeight;
			int k = startY;
			g.setStrokeStyle(0);
			// The last filled column is barWidth - 1, so colours run toward the end colour but
			// never reach it exactly. Example: progress 50 of 100 on a 101-pixel bar fills 50
			// columns. A one-pixel bar draws nothing.
			barWidth--;
			i = progress * barWidth / maxValue;
			if (i > barWidth) {
				i = barWidth;
			}
			for (int l = 0; l < i; l++) {
				g.setColor(startColor + (endColor - startColor) * l / barWidth, startG + (endG - startG) * l / barWidth, startB + (endB - startB) * l / barWidth);
				g.fillRect(startX + l, k, 1, j);
			}
		}
	}

	private static void setDirection(boolean b) {
		if (b) {
			jumpOffsets[0] = -2;
			jumpOffsets[1] = -10;
		} else {
			jumpOffsets[0] = -2;
			jumpOffsets[1] = 10;
		}
		flashing = b;
		int i = jumpOffsets[1];
		int j = jumpOffsets[0];
		int k = 0;
		int i1 = j;
		int j1 = i;
		int k1 = 0;
		int i2 = 0;
		if (0 != i1) {
			// Precedence makes this ((0 - j1) << 8) / i1, an 8.8 fixed-point ratio: with b true it
			// is (10 << 8) / -2 = -1280, so slope becomes 1280 (5.0); with b false slope becomes
			// -1280.
			i2 = (0 - j1 << 8) / i1;
		}
		slope = -i2;// slope
		collisionBoxes = new int[50][6];
		for (int l2 = 0; l2 < collisionBoxes.length; l2++) {
			// Masking the sign bit keeps nextInt non-negative before %, so the ranges hold: [2] 1
			// to 6, x and y 0 to the screen size in 8.8 fixed point, [3] -256 to 256, [4] 0 to 25,
			// [5] 1 to 3.
			collisionBoxes[l2][2] = 1 + (random.nextInt() & 0x7fffffff) % 6;
			collisionBoxes[l2][0] = 0 + (random.nextInt() & 0x7fffffff) % (screenWidth + 1) << 8;
			collisionBoxes[l2][1] = 0 + (random.nextInt() & 0x7fffffff) % (screenHeight + 1) << 8;
			collisionBoxes[l2][3] = -256 + (random.nextInt() & 0x7fffffff) % 513;
			collisionBoxes[l2][4] = (0 + (random.nextInt() & 0x7fffffff) % 11 << 8) / 100;
			collisionBoxes[l2][5] = 1 + (random.nextInt() & 0x7fffffff) % 3;
		}
		savedWidth = offsetX2;
		cacheInitialized = offsetY;
	}
	
	/**
	 * Java uses only the low five bits of an int shift count, so bit should lie in 0 to 31.
	 */
	private static int bitMask(byte bit) {
		return 1 << bit;
	}

	private static boolean hasBit(byte bit, int mask) {
		if ((mask & 1 << bit) != 0) {
			return true;
		}
		return false;
	}
	
	// Sprite paint
	public static void paintSprite(int index, Graphics g, int x, int y, int anchor) {
		Sprite2 sprite = sprites[index];
		sprite.drawAnimated(g, x, y, anchor);
	}
	
	public static void paintSpriteWith(int index, Graphics g, int x, int y, int anchor, Sprite listener) {
		Sprite2 sprite = sprites[index];
		sprite.setListener(listener);
		sprite.drawAnimated(g, x, y, anchor);
	}
	
	public static void paintSpriteAt(int index, Graphics g, int x, int y, int anchor, int frame) {
		Sprite2 sprite = sprites[index];
		sprite.setAnimation(frame);
		sprite.drawAnimated(g, x, y, anchor);
	}

	public static Sprite2 getSprite(int index) {
		return sprites[index];
	}

	public static void setSprite(int index, Sprite2 sprite) {
		sprites[0] = sprite;
	}

	public static long getSpriteDuration(int index) {
		return sprites[index].getDuration();
	}

	public static long getAnimationDuration(int index, int animation) {
		sprites[index].setAnimation(animation);
		return sprites[index].getDuration();
	}
	
	//加载关卡数据
	private static void loadLevel() {
		queueKey(32772, -1);
		bonusLimit = bonusScore;
		loadStateTable((byte) 3);
		if (animState <= 9) {
			// enemySpawnTable holds an (x, y) pixel pair per node; positions are kept shifted left
			// by 10, and the camera keeps the node at half width and two thirds height.
			cameraPixelX = enemySpawnTable[2 * animState] << 10;
			cameraPixelY = enemySpawnTable[2 * animState + 1] << 10;
			cameraTileX = (short) (enemySpawnTable[2 * animState] - (screenWidth / 2));
			cameraTileY = (short) (enemySpawnTable[2 * animState + 1] - ((2 * screenHeight) / 3));
			cursorMode = 0;
		} else {
			if (cameraMode == 2) {
				cameraPixelX = enemySpawnTable[6] << 10;
				cameraPixelY = enemySpawnTable[7] << 10;
				cameraTileX = (short) (enemySpawnTable[6] - (screenWidth / 2));
				cameraTileY = (short) (enemySpawnTable[7] - ((2 * screenHeight) / 3));
			}
			// Beyond node 9 the camera glides over 1000 ms from its current point, or from node 3
			// when cameraMode is 2; the step is distance per millisecond.
			int i = (enemySpawnTable[2 * animState] << 10) - cameraPixelX;
			int j = (enemySpawnTable[2 * animState + 1] << 10) - cameraPixelY;
			if (i != 0 || j != 0) {
				cursorMode = 1000;
				rewardCount = i / cursorMode;
				counterV = j / cursorMode;
			} else {
				// Already at the target, so no glide.
				counterV = rewardCount = cursorMode = 0;
			}
		}
		// enemyX is a flat list of triples: animation, x, y; a trailing partial triple is ignored.
		layerCount = (short) (enemyX.length / 3);
		enemies = new Sprite2[layerCount];
		layerX = new short[layerCount];
		layerY = new short[layerCount];
		for (int k = 0; k < layerCount; k++) {
			if (k < 3 && keyStates[k * 3] == 0) {
				enemies[k] = Sprite2.createSprite(14, null, packBytesToLong(new byte[] { 96 }));
			} else {
				enemies[k] = Sprite2.createBasicSprite(14);
			}
			enemies[k].setAnimation(enemyX[k * 3]);
			enemies[k].startLoop();
			layerX[k] = enemyX[k * 3 + 1];
			layerY[k] = enemyX[k * 3 + 2];
		}
		/*
		 * 加载图片
		 */
		arrowImage = loadSpriteAtPhase((short) 27396, (byte) -1, (byte)0);
		arrowAltImage = loadSpriteAtPhase((short) 27398, (byte) -1, (byte)0);
		arrowRight = loadSpriteAtPhase((short) 27397, (byte) -1, (byte)0);
		arrowDown = loadSpriteAtPhase((short) 27399, (byte) -1, (byte)0);
		facingLeft = true;
		groundTile = loadSpriteAtPhase((short) 26880, (byte) -1, (byte)0);
		iconB = loadSpriteAtPhase((short) 27906, (byte) -1, (byte)0);
		bushImage = loadSpriteAtPhase((short) 27905, (byte) -1, (byte)0);
		iconD = loadSpriteAtPhase((short) 27904, (byte) -1, (byte)0);
		int m;
		// bonusTable holds triples of image, x, y; the hero comes from the first group with a
		// state of 1, in the order 6 to 8, 0 to 2, 3 to 5, else entry 9.
		if (keyStates[6] == 1 || keyStates[7] == 1 || keyStates[8] == 1) {
			m = 6;
		} else if (keyStates[0] == 1 || keyStates[1] == 1 || keyStates[2] == 1) {
			m = 0;
		} else if (keyStates[3] == 1 || keyStates[4] == 1 || keyStates[5] == 1) {
			m = 3;
		} else {
			m = 9;
		}

		hero = loadSpriteAtPhase(bonusTable[m], (byte) -1, (byte)0);
		heroX = bonusTable[m + 1];
		heroY = bonusTable[m + 2];
		menuPanelA = Sprite2.createSprite(12, new byte[] { 8, 11 }, -1);
		menuPanelB = Sprite2.createSprite(12, new byte[] { 8 }, packBytesToLong(new byte[] { 84 }));
		menuPanelA.setAnimation(6);
		menuPanelB.setAnimation(6);
		starCount = 10;
		starX = new int[10];
		starY = new int[starCount];
		starSpeed = new int[starCount];
		// The first half of the stars keep clear of iconB's height, the second half of
		// bushImage's. x and speed use the camera's shifted units, so 12 to 48 per ms is about
		// 0.01 to 0.05 pixels per ms.
		for (int n = 0; n < (starCount >> 1); n++) {
			starX[n] = randomInRange(0, screenWidth << 10);
			starY[n] = randomInRange(gravityOffset, floorY - iconB.getHeight());
			starSpeed[n] = randomInRange(12, 48);
		}
		for (int n = (starCount >> 1); n < starCount; n++) {
			starX[n] = randomInRange(0, screenWidth << 10);
			starY[n] = randomInRange(gravityOffset, floorY - bushImage.getHeight());
			starSpeed[n] = randomInRange(12, 48);
		}
		sidePanels = new Sprite2[5];
		sidePanels[0] = Sprite2.createSprite(36, new byte[] { 5, 17 }, -1);
		sidePanels[1] = Sprite2.createSprite(36, new byte[] { 7, 18 }, -1);
		sidePanels[2] = Sprite2.createSprite(36, new byte[] { 3, 19 }, -1);
		sidePanels[3] = Sprite2.createSprite(36, new byte[] { 9, 20 }, -1);
		sidePanels[4] = Sprite2.createSprite(36, new byte[] { 6 }, -1);
		// Arrows 0 to 3 stay paused until a move resumes one; panel 4 always runs.
		for (int n = 0; n < 4; n++) {
			sidePanels[n].setAnimation(0);
			sidePanels[n].startLoop();
			sidePanels[n].pause();
		}
		sidePanels[4].setAnimation(0);
		sidePanels[4].startLoop();
		activeMask = 0;
	}

	
	private static void unlockLevels() {
		keyStates[3] = 1;
		keyStates[4] = 1;
		keyStates[5] = 1;
	}

	/**
	 * Byte layout: every keyStates byte, every keyLatches byte, animState, then cameraPixelX and
	 * cameraPixelY; a reader must follow this order. A failure leaves a partial stream without
	 * notice.
	 */
	private static void writeLevelState(ByteArrayOutputStream stream) {
		try {
			for (int n = 0; n < keyStates.length; n++) {
				stream.write(keyStates[n]);
			}
			for (int n = 0; n < keyLatches.length; n++) {
				stream.write(keyLatches[n]);
			}
			stream.write(animState);
			writeInt(stream, cameraPixelX);
			writeInt(stream, cameraPixelY);
		} catch (Exception ex) {
		}
	}

	private static void releaseLevel() {
		if (enemies != null) {
			for (int n = 0; n < enemies.length; n++) {
				if (enemies[n] != null) {
					enemies[n].release();
					enemies[n] = null;
				}
			}
			enemies = null;
			layerX = null;
			layerY = null;
		}
		groundTile = null;
		iconB = null;
		bushImage = null;
		starX = null;
		starY = null;
		starSpeed = null;
		iconD = null;
		arrowImage = null;
		arrowDown = null;
		arrowAltImage = null;
		hero = null;
		if (menuPanelA != null) {
			menuPanelA.release();
			menuPanelA = null;
		}
		if (menuPanelB != null) {
			menuPanelB.release();
			menuPanelB = null;
		}
		if (sidePanels != null) {
			for (int n = 0; n < sidePanels.length; n++) {
				if (sidePanels[n] != null) {
					sidePanels[n].release();
					sidePanels[n] = null;
				}
			}
			sidePanels = null;
		}
		System.gc();
	}
	
	
	
	/**
	 * Advances the level map by delta milliseconds.
	 * 
	 * @param delta  elapsed time
	 * @return the chosen exit, or -1
	 */
	private static byte updateLevel(long delta) {
		// Needs loadLevel to have run; enemies, sidePanels and the star arrays are null otherwise.
		for (int i = 0; i < layerCount; i++) {
			enemies[i].update(delta);
		}
		
		if (cursorMode > 0) {
			// The bob moves 240 units per second between 0 and 16, reversing at either end.
			bobOffset += (bobSpeed * delta / 1000L);
			
			if (bobOffset <= 0 || bobOffset >= 16) {
				bobSpeed = (short) -bobSpeed; // reverse the bobbing direction
			}
			if (bobOffset <= 0) {
				bobOffset = 0;
			}
			if (bobOffset >= 16) {
				bobOffset = 16;
			}
			cameraPixelX += (rewardCount * delta);
			cameraPixelY += (counterV * delta);
			// cursorMode is the glide's remaining milliseconds; a long frame can take it below
			// zero, which the check below absorbs.
			cursorMode -= delta;
			
			if (cursorMode <= 0) {
				bobOffset = 0;
				cursorMode = 0;
				// Snap to the node on arrival, because the per-millisecond step is truncated: a
				// 100-pixel move (102400 units) over 500 ms steps 204 per ms and would stop 400
				// units short.
				cameraPixelX = enemySpawnTable[animState << 1] << 10;
				cameraPixelY = enemySpawnTable[(animState << 1) + 1] << 10;
				for (int i = 0; i < 4; i++) {
					sidePanels[i].setFrame(0);
					sidePanels[i].pause();
				}
			}
		}
		if (cursorMode == 0) {
			// Allowed moves as bits: 1 previous node and 2 next node (each only if unlocked), 4
			// jump to node 9, 8 from node 9 back to node 0. cameraMode 2 replaces all of them with
			// 16.
			activeMask = 0;
			if (animState == 9) {
				activeMask = 8;
			} else if (animState < 9) {
				if (animState > 0 && keyStates[animState - 1] != 0) {
					activeMask |= 1;
				}
				if (animState < 8 && keyStates[animState + 1] != 0) {
					activeMask |= 2;
				}
				if (animState != 9 && keyStates[9] != 0) {
					activeMask |= 4;
				}
			}
			if (cameraMode == 2) {
				activeMask = 16;
			}
		}
		
		updateEvents(delta);
		
		for (int i = 0; i < 5; i++) {
			sidePanels[i].update(delta);
		}
		
		for (short k = pollQueue(); k != -1; k = pollQueue()) {
			

			// Input is acted on only while the camera is at rest; keys polled during a glide are
			// discarded.
			if (cursorMode == 0) {
				switch (k) {
				case 111:
					updateMenuTimer();
					break;

				case 112:
					loadStateTable((byte) 3);
					preset();
					break;

				case 113:
					updatePlayers();
					startTransition(false);
					break;
					
				case 121:
					if (altMode) {
						updateMenuTimer();
					}
					break;

				case 123:
					if (!altHidden) {
						scheduleEvent((short) 112, 0L, null);
					}
					break;

				case 1300: {
					if ((activeMask & 1) != 0) {
						animState--;
						cursorMode = 500;
						rewardCount = ((enemySpawnTable[animState << 1] << 10) - cameraPixelX) / cursorMode;
						counterV = ((enemySpawnTable[(animState << 1) + 1] << 10) - cameraPixelY) / cursorMode;
						sidePanels[0].resume();
					}
					break;
				}

				case 1301: {
					if ((activeMask & 2) != 0) {
						animState++;
						cursorMode = 500;
						rewardCount = ((enemySpawnTable[animState << 1] << 10) - cameraPixelX) / cursorMode;
						counterV = ((enemySpawnTable[(animState << 1) + 1] << 10) - cameraPixelY) / cursorMode;
						sidePanels[1].resume();
					}
					break;
				}

				case 1302: {
					if ((activeMask & 4) != 0) {
						animState = 9;
						cursorMode = 1000;
						rewardCount = ((enemySpawnTable[animState << 1] << 10) - cameraPixelX) / cursorMode;
						counterV = ((enemySpawnTable[(animState << 1) + 1] << 10) - cameraPixelY) / cursorMode;
						sidePanels[2].resume();
					}
					break;
				}

				case 1303: {
					if ((activeMask & 8) != 0) {
						animState = 0;
						cursorMode = 1000;
						rewardCount = ((enemySpawnTable[animState << 1] << 10) - cameraPixelX) / cursorMode;
						counterV = ((enemySpawnTable[(animState << 1) + 1] << 10) - cameraPixelY) / cursorMode;
						sidePanels[3].resume();
					}
					break;
				}

				case 1304: {
					if (exits[animState] != -1) {
						// Choosing an exit commits the score saved when the level loaded.
						bonusScore = bonusLimit;
						return exits[animState];
					}
					break;
				}
				}
				
				if (cursorMode > 0) {
					bobOffset = 0;
					bobSpeed = 240;
					if (rewardCount > 0) {
						facingLeft = true;
					} else {
						facingLeft = false;
					}
				}	
			}
		}
		for (int l = 0; l < starCount; l++) {
			starX[l] += starSpeed[l] * delta;
			// Stars wrap from twice the screen width back to minus one width, in shifted units.
			if (starX[l] > screenWidth << 11) {
				starX[l] = -screenWidth << 10;
			}
		}
		cameraTileX = (short) ((cameraPixelX >> 10) - (screenWidth / 2));
		cameraTileY = (short) ((cameraPixelY >> 10) - ((2 * screenHeight) / 3));
		if (keyStates[animState] == 2) {
			// Latch values 0 and 16 do not raise event 1024.
			if (keyLatches[animState] != 0 && keyLatches[animState] != 16) {			
				raiseEvent(1024);
			}
		}
		updateSprites(delta);
		return -1;
	}
	
	
}
