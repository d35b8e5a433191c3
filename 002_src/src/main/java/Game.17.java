import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

	private static boolean running2;
	private static boolean ready;

	private static long startTime;
	private static long frameTime;

	private static int level;
	private static byte stageCode;

	private static int cursor2;

	private static byte[] buffer;
	private static byte[] colorData;
	private static byte[] dataBlock;

	private static boolean[] selected;

	private static int counter4;

	private static byte[][] tileRows;
	private static short[] cacheKeys;

	private static String[] mediaTypes;

	private static DataReader dataReader;

	private static long lastInput;

	private static Image[] tileImages;

	private static short[][] bgLayer;

	public static int offsetY;
	public static int cameraX3;
	public static int cameraY;

	private static int clipW;
	private static int clipH;

	public static int screenWidth;
	public static int screenHeight;

	private static boolean canOpenLink;

	private static int camX;

	private static Image backgroundImage;

	private static Sprite2 arrowSprite;

	private static int minX2;
	private static int minY;

	private static int animationStep;

	private static Sprite2[] sprites;

	private static short[] attrTable;

	public static int totalWidth;

	private static byte animState;

	public static byte[] exits;

	private static byte[] keyStates;
	private static byte[] keyLatches;

	private static Image bgImage;

	private static Image cursorImage;

	private static int counterX;

	private static int counter1;

	private static Image iconImage;

	private static Image hudImage;

	private static Image bannerImage;

	private static Image helpImage;

	private static Image coinImage;

	private static Image buttonImageA;

	private static Image bannerImage2;

	private static short flagBits;

	private static Sprite2 boss;

	private static short scrollStepX;
	private static short scrollStepY;

	private static int counter2;
	private static int counter3;

	private static int menuCursor;

	private static short[] baseCoords;

	private static int centerX2;

	public static short cameraX4;
	public static short cameraY2;

	private static int anchorX;

	public static int[] configValues;

	private static int bonusLimit;

	private static int levelIndex;

	private static GameScreen currentScene;

	public static byte pointerMode;

	private static byte bonusLives;

	public static byte currentTileValue;

	private static short bonusTimer;

	private static byte bgMode;
	private static byte bonusFlag;
	private static byte bonusPhase;

	private static int bonusScore;

	public static boolean quitRequested;

	private static short borderWidth;
	private static short retryCount;

	public static boolean gameStarted;

	private static Sprite[] actorSlots;

	private static boolean introFlag;

	private static short[] levelHeader;

	public static byte flagIndex;

	public static byte currentStage;

	private static boolean flagsEnabled;

	public static byte difficulty;

	private static boolean soundEnabled;

	public static boolean useAltIcons;

	private static byte[] firstSlots;
	private static byte[] enemyData;
	private static byte[] itemData;

	private static byte pendingAction2;

	private static byte cameraMode;

	private static byte nextAction;

	private static boolean dirty3;

	public static int viewWidth;
	public static int viewHeight;

	private static Sprite[] actorList;
	private static Sprite headActor;

	private static int eventCount;
	private static short[] eventQueue;

	private static int lineCount;
	private static short[] effectIds;

	private static int effectCount;

	private static Image[] iconImages2;

	private static int[] imagePos;

	/**
	 * The write order is the saved record layout: the three slot arrays, five single bytes,
	 * bonusTimer in two bytes, then bonusScore. Changing the order changes the format. Any
	 * exception is swallowed, so a partial record can result.
	 */
	private static void saveState2(ByteArrayOutputStream buffer2) {
		short val;
		try {
			for (int i = 0; i < firstSlots.length; i++)
				buffer2.write(firstSlots[i]);

			for (int i = 0; i < enemyData.length; i++)
				buffer2.write(enemyData[i]);

			for (int i = 0; i < itemData.length; i++)
				buffer2.write(itemData[i]);

			buffer2.write(cameraMode);
			buffer2.write(bonusFlag);
			buffer2.write(bgMode);
			buffer2.write(bonusPhase);
			buffer2.write(bonusLives);

			val = bonusTimer;
			// High byte first, masked so a negative short still splits cleanly: 0x1234 is written
			// as 0x12 then 0x34.
			buffer2.write((val >> 8) & 0xff);
			buffer2.write(val & 0xff);

			writeInt(buffer2, bonusScore);
		} catch (Exception e) {
		}
	}

	public static byte getPendingAction() {
		return pendingAction2;
	}

	/**
	 * For the slot named by levelHeader[1], action 2 becomes 3 if the stage matches enemyData, and
	 * then falls into the case 1 test, which also turns it into 3 on a firstSlots match. Any other
	 * slot yields 4 or 3 by itemData. Action 0 on the unlocked slot is kept as 0.
	 */
	private static void chooseAction(int bit, int action) {
		byte unlockedSlot = (byte) levelHeader[1];
		nextAction = -1;

		if (bit == unlockedSlot) {
			switch (action) {
				case 2 :
					if (currentStage == enemyData[bit])
						action = 3;
					else if (currentStage != firstSlots[bit]) {
						switch (bit) {
							case 0 :
								nextAction = 8;
								break;
							case 1 :
								nextAction = 17;
								break;
							case 2 :
								nextAction = 18;
								break;
						}
					}
					// falls through

				case 1 :
					if (currentStage == firstSlots[bit])
						action = 3;
					break;
			}
		} else {
			action = currentStage == itemData[bit] ? (byte) 4 : (byte) 3;
		}

		pendingAction2 = (byte) action;
	}

	private static void startStage(int levelId) {
		int i;

		releaseLevel();

		initBounds();

		resetSprites();

		Sprite.clearHeads();

		reset();

		initQueue();
		resetState4();

		quitRequested = false;

		gameStarted = true;

		GameScreen.backgroundStyle = null;
		// These restore the values saveStageState stores; the two blocks must stay mirrored.
		GameScreen.channelBoards = bonusLives;
		GameScreen.channelSlots = bonusTimer;
		GameScreen.channelBackStyle = bgMode;
		pointerMode = bonusFlag;
		GameScreen.channelSpecial = bonusPhase;
		bonusLimit = bonusScore;

		retryCount = 0;

		flagIndex = -1;

		currentStage = (byte) levelId;

		flagsEnabled = false;

		// flagIndex ends at the last exit matching the stage, or stays -1. A latch of 16 is
		// consumed here, before loadLevel runs.
		for (i = 0; i < exits.length; i++) {
			if (exits[i] == levelId) {
				flagIndex = (byte) i;

				if (keyLatches[i] == 16)
					flagsEnabled = true;
			}
		}

		if (flagsEnabled) {
			keyLatches[flagIndex] = 0;
		}

		dirty3 = false;

		actorList = null;
		headActor = null;
		actorList = new Sprite[7];

		eventCount = 0;
		eventQueue = new short[60];

		lineCount = 0;
		effectIds = new short[120];

		effectCount = 0;

		iconImages2 = new Image[10];

		imagePos = new int[30];

		iconImage = loadSpriteAtPhase((short) 25090, (byte) 79, (byte) 0);

		boss = Sprite2.createSprite(10);

		boss.setAnimation(0);
		boss.startLoop();

		bgImage = loadSpriteAtPhase((short) 25088, (byte) 79, (byte) 0);

		counterX = bgImage.getWidth();
		counter1 = bgImage.getHeight();

		cursorImage = loadSpriteAtPhase((short) 25089, (byte) 79, (byte) 0);

		hudImage = loadSpriteAtPhase((short) 25091, (byte) 79, (byte) 0);

		coinImage = loadSpriteAtPhase((short) 25092, (byte) 79, (byte) 0);

		buttonImageA = loadSpriteAtPhase((short) 25093, (byte) 79, (byte) 0);

		bannerImage2 = loadSpriteAt((short) 25094, (byte) 79);

		bannerImage = Sprite2.scaleImage(iconImage, iconImage.getWidth() / 2,
				iconImage.getHeight() / 2);

		helpImage = Sprite2.scaleImage(hudImage, hudImage.getWidth() / 2,
				hudImage.getHeight() / 2);

		// This is the centre of the coin image when its top-left is at (screenWidth - 22, 9). With
		// a 240-wide screen and a 16x16 coin, that gives (226, 17).
		scrollStepX = (short) (getScreenWidth() - 22
				+ (coinImage.getWidth() >> 1));
		scrollStepY = (short) (9 + (coinImage.getHeight() >> 1));

		int i0 = 0;
		clearFlags();

		setFlags(4);

		setFlags(8);

		setFlags(16);

		setFlags(32);

		setFlags(64);

		setFlags(128);

		setFlags(256);

		setFlags(512);

		setFlags(8192);

		setFlags(16384);

		setFlags(32768);

		setFlags(65536);

		lastInput = -2L;

		// loadLevel runs with the full-screen clip; the view size replaces it afterwards.
		clipW = screenWidth;
		clipH = screenHeight;

		loadLevel(levelId, i0);

		difficulty = (byte) getConfigValue(1);

		soundEnabled = getConfigValue(0) == 1;

		useAltIcons = getConfigValue(2) == 0;

		// Each bit selects the sprites slot with the same index. Slots 0-8 are always requested,
		// and slot 9 only with a ground-mode overlay.
		int mask = bitValue((byte) 4) | bitValue((byte) 3)
				| bitValue((byte) 5) | bitValue((byte) 6)
				| bitValue((byte) 7) | bitValue((byte) 8)
				| bitValue((byte) 2) | bitValue((byte) 0)
				| bitValue((byte) 1);

		// Slot 11 is always requested; slot 10 only when an overlay exists.
		int mask0 = bitValue((byte) 1);

		if (hasOverlay()) {
			mask0 |= bitValue((byte) 0);

			if (getOverlay().isGroundMode())
				mask |= bitValue((byte) 9);
		}

		if (hasBit((byte) 1, mask)) {
			sprites[1] = Sprite2.createSprite(11);

			sprites[1].setAnimation(0);

			sprites[1].start(false);
			sprites[1].pause();

			totalWidth = 0;
			// This sums the durations of the first seven frames of animation 0; the sprite must
			// have at least seven.
			for (int j = 0; j < 7; j++)
				totalWidth += sprites[1].getFrameDuration(j);
		}

		if (hasBit((byte) 2, mask)) {
			sprites[2] = Sprite2.createSprite(12);

			sprites[2].addKey(3077);
			sprites[2].addKey(3079);
			sprites[2].addKey(3078);
			sprites[2].setAnimation(7);
		}

		if (hasBit((byte) 3, mask)) {
			sprites[3] = Sprite2.createSprite(10);

			attrTable = new short[3];
			// This caches the duration of animations 0 to 2, one entry per animation.
			for (int j = 0; j < 3; j++) {
				sprites[3].setAnimation(j);
				attrTable[j] = (short) sprites[3].getDuration();
			}
		}

		if (hasBit((byte) 4, mask)) {
			int spriteId = 7425;
			switch (difficulty) {
				case 1 :
					spriteId = 7426;
					break;
				case 2 :
					spriteId = 7424;
					break;
			}

			// 29 << 8 is 7424, so the second argument is 1 by default, 2 for difficulty 1 and 0
			// for difficulty 2.
			sprites[4] = SpriteObject.buildSprite(29, spriteId - (29 << 8), 0,
					-1L, -1);
		}

		if (hasBit((byte) 5, mask))
			sprites[5] = Sprite2.createSprite(24);

		if (hasBit((byte) 6, mask))
			sprites[6] = Sprite2.createSprite(24, null,
					packBytesToLong(new byte[]{33}));

		if (hasBit((byte) 7, mask))
			sprites[7] = Sprite2.createSprite(24, null,
					packBytesToLong(new byte[]{32}));

		if (hasBit((byte) 8, mask))
			sprites[8] = Sprite2.createSprite(24, null,
					packBytesToLong(new byte[]{34}));

		if (hasBit((byte) 9, mask))
			sprites[9] = Sprite2.createSprite(16);

		if (hasBit((byte) 1, mask0)) {
			sprites[11] = Sprite2.createSprite(12,
					new byte[]{9},
					-1L);
			sprites[11].setAnimation(6);
			sprites[11].startLoop();
		}

		if (hasBit((byte) 0, mask0)) {
			int id = -1;
			int spriteId = 0;

			switch (difficulty) {
				case 0 :
					id = 27;
					spriteId = 6913;
					break;
				case 1 :
					id = 27;
					spriteId = 6912;
					break;
				case 3 :
					id = 16;
					spriteId = 4096;
					break;
			}

			if (id != -1)
				sprites[10] = SpriteObject.buildSprite(id, spriteId
						- (id << 8), 0, -1L, -1);

		}

		cameraX3 = 0;
		cameraY = 0;
		clipW = viewWidth;
		clipH = viewHeight;
		updateViewport();
		resetCamera();

		if (isCameraFree()) {
			cameraX4 = (short) 0;
			applyCamera();
		}

		// The check is repeated after applyCamera, so Y is set only if the camera is still free at
		// that point.
		if (isCameraFree()) {
			cameraY2 = (short) 200;
			applyCamera();
		}

		// Visible area grown by the border on every side
		baseCoords[0] = (short) -borderWidth;
		baseCoords[1] = (short) -borderWidth;
		baseCoords[2] = (short) (viewWidth + (borderWidth << 1));
		baseCoords[3] = (short) (viewHeight + (borderWidth << 1));

		updateBorders();
		refreshLayout();
		handleCommand((short) 110);
		followTarget();

		Sprite.setLayerMode((byte) 0);

		if (introFlag) {
			pendingAction2 = 3;
			nextAction = -1;
		} else {
			nextAction = -1;

			switch (cameraMode) {
				case 0 :
					pendingAction2 = 7;
					nextAction = 20;
					break;
				case 1 :
					nextAction = -2;
					pendingAction2 = 7;
					break;
				case 2 :
				case 8 :
				case 14 :
					pendingAction2 = 5;
					break;
				case 3 :
					chooseAction(0, 0);
					break;
				case 4 :
					chooseAction(0, 1);
					break;
				case 5 :
					chooseAction(0, 2);
					break;
				case 7 :
				case 13 :
				case 19 :
					pendingAction2 = 6;
					break;
				case 9 :
					chooseAction(1, 0);
					break;
				case 10 :
					chooseAction(1, 1);
					break;
				case 11 :
					chooseAction(1, 2);
					break;
				case 15 :
					chooseAction(2, 0);
					break;
				case 16 :
					chooseAction(2, 1);
					break;
				case 17 :
					chooseAction(2, 2);
					break;
				case 20 :
					if (currentStage == 19)
						nextAction = -3;
					else {
						// Config value 1 indexes itemData here, so it must be a valid slot index.
						byte slot = (byte) getConfigValue(1);
						nextAction = -1;
						pendingAction2 = (currentStage == itemData[slot])
								? (byte) 4
								: (byte) 3;
					}
					break;
			}
		}

		// Modes 3-5, 9-11 and 15-17 are actions 0-2 on slots 0-2. Action 1 sets bit 0 and action 2
		// sets bits 0 and 1.
		switch (cameraMode) {
			case 4 :
			case 10 :
			case 16 :
				flagBits |= 1;
				break;
			case 5 :
			case 11 :
			case 17 :
				flagBits |= 3;
				break;
		}
		Mover.resolveGroups();

		Sprite.updateVisibleSprites();

		Sprite.runAll();
		if (isPrimaryMode()) {
			setDirection(false);
		} else if (isSecondaryMode()) {
			setDirection(true);
		}

		SoundPlayer.resetState();

		Projectile2.resume();

		// This only lives between its set at the top and here, so it never survives the stage
		// start.
		flagsEnabled = false;

		// With no matching exit the tile value is 0; saveStageState writes it back to the same
		// latch.
		currentTileValue = flagIndex >= 0 ? keyLatches[flagIndex] : 0;

		// Reverse the links of the chain in slot 3
		Sprite aSprite = actorList[3];
		while (aSprite != null) {
			Sprite next = aSprite.linkPrev;
			aSprite.linkPrev = aSprite.linkNext;
			aSprite.linkNext = next;

			if (next == null)
				actorList[3] = aSprite;

			aSprite = next;
		}

		if (!soundEnabled)
			scheduleEvent((short) 118, randomInRange(3000, 10000));

		if (!hasOverlay()) {
			loadSequence(3);
			skipFrames(0);
		}
	}

	/**
	 * There is no range check; the index must lie within levelHeader.
	 */
	public static short getConfigValue(int tile) {
		return levelHeader[tile];
	}

	public static boolean isSecondaryMode() {
		return (levelHeader[1] == 2);
	}

	private static boolean isPrimaryMode() {
		return (levelHeader[1] == 1);
	}

	private static void saveStageState() {
		prepareSave();

		if (flagIndex >= 0) {
			keyStates[flagIndex] = 2;
			keyLatches[flagIndex] = currentTileValue;
		}

		// This is the reverse of the copy in startStage.
		bonusTimer = GameScreen.channelSlots;
		bgMode = GameScreen.channelBackStyle;
		bonusFlag = pointerMode;
		bonusPhase = GameScreen.channelSpecial;

		bonusScore = bonusLimit;

		// This must be a valid index into the three slot arrays.
		byte unlockedSlot = (byte) levelHeader[1];

		// Each mode advances cameraMode at most one step. Slot modes advance only if the chosen
		// action matches, and they record flagIndex, which can be -1.
		switch (cameraMode) {
			case 6 :
				bonusLives |= 2;
				// falls through
			case 1 :
				animState = 10;
				cameraMode++;
				break;
			case 2 :
				unlockLevels();
				animState = 3;
				cameraMode++;
				break;
			case 3 :
			case 9 :
			case 15 :
				if (pendingAction2 == 0) {
					cameraMode++;
					firstSlots[unlockedSlot] = flagIndex;
				}
				break;
			case 4 :
			case 10 :
			case 16 :
				if (pendingAction2 == 1) {
					cameraMode++;
					enemyData[unlockedSlot] = flagIndex;
				}
				break;
			case 5 :
			case 11 :
			case 17 :
				if (pendingAction2 == 2) {
					cameraMode++;
					itemData[unlockedSlot] = flagIndex;
				}
				break;
			case 12 :
				bonusLives |= 4;
				// falls through
			case 7 :
				animState = 11;
				cameraMode++;
				break;
			case 8 :
				keyStates[0] = 1;
				keyStates[1] = 1;
				keyStates[2] = 1;

				animState = 0;
				cameraMode++;
				break;
			case 18 :
				bonusLives |= 8;
				// falls through
			case 13 :
				animState = 12;
				cameraMode++;
				break;
			case 14 :
				keyStates[6] = 1;
				keyStates[7] = 1;
				keyStates[8] = 1;

				animState = 6;
				cameraMode++;
				break;
			case 19 :
				keyStates[9] = 1;

				animState = 9;
				cameraMode++;
				break;
			case 20 :
				if (currentStage == 19)
					cameraMode++;
				break;
			default :
				cameraMode++;
				break;
		}

		// camX counts saves only while links can be opened.
		if (canOpenLink)
			camX++;

		dirty3 = true;
	}
}
