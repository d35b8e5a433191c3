import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	private static boolean running2;
	private static boolean ready;
	private static long startTime;
	private static int level;
	private static Image backImage;
	private static boolean dirty5;
	private static boolean dirty6;
	private static byte[] colorData;
	private static byte[] tileData;
	private static byte[] charWidths;
	private static String[] msgs;
	private static int counter3;
	private static int counter4;
	private static boolean eventBusy;
	private static boolean busy;
	private static short[][] bgLayer;
	public static int screenWidth;
	public static int screenHeight;
	public static short[][] levelData;
	public static byte backgroundStyle;
	private static Sprite2 activeSprite;
	private static Image[] images;
	private static int[] imageSizes;
	private static byte animFrameCount;
	private static byte[] commandTypes;
	private static short[] layerPos;
	private static byte[] argValues;
	private static short scrollX;
	private static byte animIndex;
	private static short particleCount;
	private static short[] particleX;
	private static short[] endX;
	private static short[] particleVx;
	private static short[] rowCounts;
	private static short[] rowX;
	private static short[] rowY;
	private static byte animPhaseX;
	private static byte animPhaseY;
	private static Sprite2[] spriteList;
	private static short[] cloudX;
	private static short[] cloudY;
	private static int menuCursor;
	private static boolean built;
	private static byte currentMode;
	private static short[] baseCoords;
	private static short[] drawCoords;
	private static int startX;
	private static int startY;
	private static byte musicTrack;
	private static int flags3;
	private static short dragX;
	private static short dragY;
	private static short velocityX2;
	private static short velocityY;
	private static short offsetX3;
	private static short offsetX4;
	private static short minX;
	public static short minY2;
	private static short itemWidth;
	private static short itemHeight;
	private static int centerX2;
	private static int bottomY;
	private static int marginBottom;
	public static short cameraX4;
	public static short cameraY2;
	private static int hideFlags;
	private static int anchorX;
	private static int blinkTicks;
	private static short[] enemyX;
	private static short floorY;
	private static short levelWidth;
	public static int[] drawRegionOffsets;
	public static int viewWidth;
	public static int viewHeight;

	private static void addRect(int x1, int y1, int x2, int y2) {
		// Each layer owns four ints in imageSizes (index layer*4) and two Image slots (index
		// layer*2). This stores the four values in order and takes the next layer, so commandTypes
		// is written at animIndex - 1.
		int id4 = (animIndex++ << 1) << 1;
		imageSizes[id4] = x1;
		imageSizes[id4 + 1] = y1;
		imageSizes[id4 + 2] = x2;
		imageSizes[id4 + 3] = y2;
		commandTypes[animIndex - 1] = 12;
	}

	private static void setScene(byte scene) {
		// A rebuild of the scene already shown is skipped only once it has finished building;
		// built is set true only at the very end.
		if (currentMode == scene && built)
			return;

		if (spriteList != null) {
			for (int i3 = 0; i3 < spriteList.length; i3++) {
				if (spriteList[i3] != null) {
					spriteList[i3].release();
					spriteList[i3] = null;
				}
			}
		}

		images = null;
		animFrameCount = 0;
		animIndex = 0;
		images = null;
		imageSizes = null;
		particleX = null;
		endX = null;
		particleVx = null;
		rowCounts = null;
		rowX = null;
		rowY = null;
		animPhaseX = 0;
		cloudX = null;
		cloudY = null;
		built = false;

		switch (scene) {
		case 8:
			// Centers a 320-pixel-tall scene vertically. Example: screenHeight 400 gives 40. A
			// nonzero offset needs room for the extra fill layer and any extra strips.
			int y613 = (screenHeight - 320) >> 1;
			if (y613 != 0) {
				initLayers(7);
				addRect(-12755395, y613, -11952834, y613 + 320);
			} else {
				initLayers(5);
			}
			addTiledImage((short) 26880, (byte) 98, 45);
			addPairedSprites((short) 27906, (short) 27905, (byte) 98, 3, 60, 120, 60, 115);
			addLayer((short) 28674, (byte) -1, 115, 2);
			addLayer((short) 28673, (byte) -1, 190, 1);
			if (y613 != 0) {
				// Reads the first image of the layer just added, so it must follow that addLayer
				// call.
				addLayer((short) 28673, (byte) -1, 165 + images[(animIndex - 1) << 1].getHeight(), 1);
			}
			addLayer((short) 28672, (byte) -1, 0, 1);
			break;
		case 4:
			int int_newSize = (screenHeight - 320) >> 1;
			if (int_newSize != 0) {
				initLayers(5);
				addRect(-11771478, int_newSize, -11771478, int_newSize + 320);
			} else {
				initLayers(4);
			}
			addTiledImage((short) 26880, (byte) -1, int_newSize);
			int int_bgY = int_newSize + 160;
			// Layer slot index is taken before animIndex advances. This layer is filled in by hand
			// instead of through addTiledImage.
			int id4 = (animIndex << 1) << 1;
			// Second background strip: the sprite drawn over a filled band, then tiled across the view
			Image image = loadSpriteAt((short) 26880, (byte) -1, (byte) 0);
			Image image1 = Image.createImage(image.getWidth(), image.getHeight());
			Graphics graphics = image1.getGraphics();
			graphics.setColor(5005738);
			fillRect(graphics, 0, 0, image.getWidth(), image.getHeight());
			// The sprite is drawn vertically centered on floorY inside the filled band.
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), drawRegionOffsets[1], 0,
					floorY - image.getHeight() / 2, 20);
			Image image2 = Image.createImage(image1);
			Image image3 = Image.createImage(viewWidth, image2.getHeight());
			Graphics graphics1 = image3.getGraphics();
			for (scrollX = 0; scrollX < viewWidth; scrollX = (short) (scrollX + image2.getWidth())) {
				graphics1.drawImage(image2, scrollX, 0, 20);
			}
			Image image4 = Image.createImage(image3);
			System.gc();
			images[animIndex << 1] = image4;
			imageSizes[id4] = viewWidth;
			imageSizes[id4 + 1] = image4.getHeight();
			layerPos[animIndex] = (short) int_bgY;
			commandTypes[animIndex] = 0;
			commandTypes[animIndex] = 0;
			animIndex++;
			spriteList = new Sprite2[3];
			cloudX = new short[3];
			cloudY = new short[3];

			// enemyX holds one triple per sprite: animation at i*3, x at i*3+1 and y at i*3+2.
			for (byte b3 = 0; b3 < 3; b3 = (byte) (b3 + 1)) {
				spriteList[b3] = Sprite2.createSprite(14);
				spriteList[b3].setAnimation(enemyX[b3 * 3]);
				spriteList[b3].startLoop();
				spriteList[b3].update(1L);
				// Example: screenHeight 320 gives y + 160 - 22.
				cloudY[b3] = (short) (enemyX[b3 * 3 + 2] + (screenHeight >> 1) - (screenHeight / 14));
			}

			short[] short_bounds1 = spriteList[0].getBounds();
			short[] short_bounds2 = spriteList[2].getBounds();

			for (byte b1 = 0; b1 < 3; b1 = (byte) (b1 + 1)) {
				cloudX[b1] = (short) (enemyX[b1 * 3 + 1] + short_bounds1[0]);
			}

			int width = levelWidth * 24;
			// enemyX[7] is the third sprite's x. The span runs from sprite 0's bounds[0] to sprite
			// 2's bounds[2], less one screen. It is scaled by 256 over levelWidth*24, so
			// levelWidth must be nonzero.
			menuCursor = (toUnits(enemyX[7] + short_bounds2[2] - (enemyX[1] + short_bounds1[0]) - screenWidth) << 8) / width;
			// This layer has no image; animIndex still advances so later slots stay aligned.
			commandTypes[animIndex] = 11;
			animIndex++;
			addPairedSprites((short) 27906, (short) 27905, (byte) -1, 5, int_newSize + 60,
					int_newSize + 152, int_newSize + 60, int_newSize + 152);
			break;
		case 7:
			buildLevelScene();
			break;
		case 5:
			buildIntroScene();
			break;
		case 3:
			buildHelpScene();
			break;
		case 6:
			buildHelpScene();
			break;
		case 2:
			buildLevelScene();
			break;
		case 1:
			int int_f618 = (screenHeight - 320) >> 1;
			if (int_f618 != 0) {
				initLayers(5);
				addRect(-15972700, int_f618, -14599104, int_f618 + 320);
			} else {
				initLayers(3);
			}

			loadLayerImage(animIndex, (short) 26624, (byte) -1);
			commandTypes[animIndex] = 1;
			animIndex++;
			addPairedSprites((short) 27906, (short) 27905, (byte) 97, 4, int_f618 + 60,
					int_f618 + 120, int_f618 + 60, int_f618 + 115);
			addLayer((short) 28673, (byte) 16, 190, 1);
			if (int_f618 != 0) {
				addLayer((short) 28673, (byte) 16, 165 + images[(animIndex - 1) << 1].getHeight(), 1);
			}
			break;
		case 0:
			buildIntroScene();
		}

		// The flag is set before built and currentMode, so every scene path ends here except an
		// early return.
		setFlags(1);
		built = true;
		currentMode = scene;
	}

	private static void buildIntroScene() {
		int y1 = (screenHeight - 320) >> 1;
		if (y1 != 0) {
			initLayers(8);
			addRect(-12755395, y1, -11952834, y1 + 320);
		} else {
			initLayers(5);
		}
		addTiledImage((short) 26880, (byte) 98, y1 + 45);
		addPairedSprites((short) 27906, (short) 27905, (byte) 98, 3, y1 + 60, y1 + 120,
				y1 + 60, y1 + 115);
		addLayer((short) 28674, (byte) -1, y1 + 115, 2);
		addLayer((short) 28673, (byte) -1, y1 + 190, 1);
		if (y1 != 0) {
			addLayer((short) 28673, (byte) -1, y1 + 165 + images[(animIndex - 1) << 1].getHeight(), 1);
		}
		addLayer((short) 28672, (byte) -1, y1, 1);
		if (y1 != 0) {
			addLayer((short) 28672, (byte) -1, y1 + 25 - images[(animIndex - 1) << 1].getHeight(), 1);
		}
	}

	private static void buildHelpScene() {
		int int_f8 = (screenHeight - 320) >> 1;
		if (int_f8 != 0) {
			initLayers(5);
			addRect(-285368, int_f8, -289484, int_f8 + 320);
		} else {
			initLayers(4);
		}

		addLayer((short) 30208, (byte) -1, int_f8, 4);
		addLayer((short) 29952, (byte) -1, int_f8 + 46, 3);
		addLayer((short) 29696, (byte) -1, int_f8 + 195, 2);
		loadLayerImage(animIndex, (short) 29440, (byte) -1);
		argValues[animIndex] = 1;
		commandTypes[animIndex] = 8;
		animIndex++;
	}

	private static void buildLevelScene() {
		int y1 = (screenHeight - 320) >> 1;
		if (y1 != 0) {
			initLayers(10);
			addRect(-6894593, y1, -11303182, y1 + 320);
		} else {
			initLayers(9);
		}
		animPhaseX = (byte) (animPhaseY = 0);
		rowCounts = null;
		// There are 7 segmented rows in this scene, with counts 2+1+7+4+8+3+10 = 35 entries.
		// Adding or resizing a row needs these arrays enlarged to match.
		rowCounts = new short[7];
		rowX = null;
		rowX = new short[35];
		rowY = null;
		rowY = new short[35];
		addTiledImage((short) 26880, (byte) 99, y1);

		addLoadedImage((short) 28418, (byte) 18, 5, y1 + 160, y1 + 185, 2, false);

		addTiledImage((short) 26880, (byte) 100, y1 + 160);

		Image image = loadSpriteAt((short) 28160, (byte) 18, (byte) 0);
		Image image1 = loadSpriteAt((short) 28161, (byte) 18, (byte) 0);
		// addSegmentedImage fills only the first image slot and never sets commandTypes. The
		// second image and the type must therefore be written before it advances animIndex.
		images[(animIndex << 1) + 1] = image1;
		commandTypes[animIndex] = 10;
		// Slot +1 keeps one tile width. addSegmentedImage then sets slot +0 to screenWidth +
		// 2*width.
		imageSizes[((animIndex << 1) << 1) + 1] = (short) image.getWidth();
		addSegmentedImage(image, image.getWidth() << 1, 5, y1 + 170, y1 + 170, 1, false);

		addLoadedImage((short) 28419, (byte) 18, 5, y1 + 180, y1 + 190, 7, true);

		addLoadedImage((short) 28416, (byte) 18, 4, y1 + 195, y1 + 215, 4, false);

		addLoadedImage((short) 28419, (byte) 18, 3, y1 + 215, y1 + 235, 8, true);

		addLoadedImage((short) 28417, (byte) 18, 2, y1 + 240, y1 + 275, 3, false);

		addLoadedImage((short) 28419, (byte) 18, 1, y1 + 280, y1 + 320, 10, true);
	}

	private static void addSegmentedImage(Image image, int width, int arg, int startPos, int endPos, int count, boolean wrap) {
		int id4 = (animIndex << 1) << 1;
		images[animIndex << 1] = image;
		int end = animPhaseX + count;
		int prev = 0;
		int pos = wrap ? 0 : screenWidth + width;
		// This stores the cumulative end index into rowX/rowY, not the row's own count.
		rowCounts[animPhaseY] = (short) end;
		// Rows are spread evenly in y with integer division. Example: 180..190 over 7 rows gives
		// step 1. With a single row, only startPos is used.
		short step = (short) ((count == 1) ? (endPos - startPos) : ((endPos - startPos) / (count - 1)));
		int nextStart = startPos + step;

		while (animPhaseX < end) {
			// When wrapping, the width screenWidth+width is split into count equal bands, with one
			// random x per band. Example: 240+40 over 4 gives bands of 70. Otherwise every x is
			// random across the whole width.
			pos += wrap ? ((screenWidth + width) / count) : 0;
			rowX[animPhaseX] = (short) randomBetween(prev, pos);
			rowY[animPhaseX] = (short) startPos;
			prev = wrap ? pos : 0;
			startPos = nextStart;
			nextStart += step;
			animPhaseX++;
		}
		animPhaseY++;
		argValues[animIndex] = (byte) arg;
		imageSizes[id4] = (short) (screenWidth + width);
		animIndex++;
	}

	private static void addLoadedImage(short spriteId, byte kind, int arg, int startPos, int endPos, int count, boolean wrap) {
		Image image = loadSpriteAt(spriteId, (byte) 18, (byte) 0);
		// The type is set first because addSegmentedImage increments animIndex.
		commandTypes[animIndex] = 9;
		addSegmentedImage(image, image.getWidth(), arg, startPos, endPos, count, wrap);
	}

	private static void addPairedSprites(short firstSprite, short secondSprite, byte kind, int arg, int minEnd, int maxEnd, int minEnd2, int maxEnd2) {
		int id4 = (animIndex << 1) << 1;
		Image image = loadSpriteAt((short) 27906, kind, (byte) 0);
		Image image1 = loadSpriteAt((short) 27905, kind, (byte) 0);
		images[animIndex << 1] = image;
		images[(animIndex << 1) + 1] = image1;
		// The wrap distance is screen plus image width, so a sprite can leave the screen fully
		// before it reappears.
		imageSizes[id4] = (short) (screenWidth + image.getWidth());
		imageSizes[id4 + 1] = (short) (screenWidth + image1.getWidth());
		particleCount = 4;

		particleX = new short[particleCount];
		endX = new short[particleCount];
		particleVx = new short[particleCount];

		// The first half of the particles uses the first y range and speed 4..8. The second half
		// uses the second range and speed 4..16.
		for (int i = 0; i < particleCount >> 1; i++) {
			// x is scaled by 16, so screenWidth << 4 must fit in a short.
			particleX[i] = (short) randomBetween(0, screenWidth << 4);
			endX[i] = (short) randomBetween(minEnd, maxEnd);
			particleVx[i] = (short) randomBetween(4, 8);
		}
		for (int i = particleCount >> 1; i < particleCount; i++) {
			particleX[i] = (short) randomBetween(0, screenWidth << 4);
			endX[i] = (short) randomBetween(minEnd2, maxEnd2);
			particleVx[i] = (short) randomBetween(4, 16);
		}

		argValues[animIndex] = (byte) arg;
		commandTypes[animIndex] = 7;
		animIndex++;
	}

	private static void addTiledImage(short spriteId, byte kind, int x) {
		int id4 = (animIndex << 1) << 1;
		Image image = loadSpriteAt((short) 26880, kind, (byte) 0);
		Image image1 = Image.createImage(viewWidth, image.getHeight());
		Graphics graphics = image1.getGraphics();
		// This loop uses the static scrollX as its counter and leaves it at or past viewWidth.
		// Anchor 20 is TOP|LEFT.
		for (scrollX = 0; scrollX < viewWidth; scrollX = (short) (scrollX + image.getWidth())) {
			graphics.drawImage(image, scrollX, 0, 20);
		}
		// An immutable copy replaces the mutable buffer. gc then lets the buffer be reclaimed.
		Image image2 = Image.createImage(image1);
		System.gc();
		images[animIndex << 1] = image2;
		imageSizes[id4] = viewWidth;
		imageSizes[id4 + 1] = image2.getHeight();
		layerPos[animIndex] = (short) x;
		commandTypes[animIndex] = 0;
		commandTypes[animIndex] = 0;
		animIndex++;
	}

	private static void setFlag(int flag) {
		flags3 |= flag;
	}

	private static void clearFlag(int flag) {
		flags3 &= ~flag;
	}

	private static boolean hasFlag(int flag) {
		return (flags3 & flag) > 0;
	}

	private static void initBounds() {
		minX = 0;
		minY2 = 0;
		itemWidth = (short) viewWidth;
		itemHeight = (short) viewHeight;
		updateCenter();
	}

	private static void updateCenter() {
		centerX2 = itemWidth / 3;
		// Example: itemHeight 320 gives bottomY 240.
		bottomY = itemHeight - (itemHeight >> 2);
	}

	private static boolean isState(byte state) {
		return musicTrack == state;
	}

	public static void setStateIdle() {
		musicTrack = 0;
	}

	private static boolean isIdle() {
		return isState((byte) 0);
	}

	public static void setStateMenu() {
		musicTrack = 2;
	}

	public static void setStateGame() {
		musicTrack = 3;
	}

	public static void setStateOver() {
		musicTrack = 1;
	}

	public static void resetCamera() {
		setFlag(1);
		// Targets the negated camera position with zero duration, then steps the move once.
		setTarget(-cameraX4, -cameraY2, 0L);
		updateMove(0L);
	}

	public static void setTouchPoint(int x, int y) {
		startX = x;
		startY = y;
	}

	private static void flagIdleRedraw() {
		if (isIdle())
			setFlag(64);
	}

	private static void flagIdleUpdate() {
		if (isIdle()) {
			setFlag(64);
		}
	}

	public static void setRedrawFlag() {
		setFlag(64);
	}

	public static void resetState3() {
		flags3 = 0;
		initBounds();
		blinkTicks = -1;
	}

	public static short[] getDrawCoords() {
		return drawCoords;
	}

	private static void updateDrawCoords() {
		drawCoords[0] = (short) (baseCoords[0] + cameraX4);
		drawCoords[1] = (short) (baseCoords[1] + cameraY2);
		drawCoords[2] = baseCoords[2];
		drawCoords[3] = baseCoords[3];
	}

	public static void beginDragAt(int x, int y, int speed, boolean fixFlag) {
		musicTrack = 0;

		// This centers the item on the point, then clamps it so the item stays within
		// minX..Sprite.x - itemWidth. The same is done vertically.
		dragX = (short) (x - (itemWidth >> 1));
		dragY = (short) (y - (itemHeight >> 1));

		int maxX = Sprite.x - itemWidth;
		if (dragX < minX) {
			dragX = minX;
		} else if (dragX > maxX) {
			dragX = (short) maxX;
		}

		int maxY = Sprite.y - itemHeight;
		if (dragY < minY2) {
			dragY = minY2;
		} else if (dragY > maxY) {
			dragY = (short) maxY;
		}

		int dx = dragX - cameraX4;
		int dy = dragY - cameraY2;

		offsetX3 = 0;
		offsetX4 = 0;
		// Distance times 1000 over speed; speed must be nonzero. Example: dx 120 and speed 400
		// give 300.
		velocityX2 = (short) (dx * 1000 / speed);
		velocityY = (short) (dy * 1000 / speed);

		setFlag(128);
		setFlag(256);
	}
}
