import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
	private static boolean running = false;

	private static long startTime;

	private static long frameTime;

	private static int counter0;

	private static byte[][] colorPositions;

	private static byte[][] colorSlots;

	private static short[][] colors;

	private static boolean eventRunning;

	public static int screenWidth;

	public static int screenHeight;

	private static boolean firing;

	private static int[][][] mapTiles;

	// icons of the two-row indicator strip (filled / empty)
	private static Image bgImage;

	private static Image cursorImage;

	// region size of the indicator icon
	private static int counterX;

	private static int counter1;

	private static Image coinIcon;

	private static Image characterSmall;

	private static Image hudBackground;

	private static Image topIcons;

	private static Image textSmallBorder;

	private static Image muted;

	private static Image pauseBorder;

	private static short flagBits;

	private static String scoreDigits;

	// score value that scoreDigits was built from
	private static short count1;

	private static short phase;

	private static Wizard2 wizard2;

	private static short iconX;

	private static short iconY;

	private static byte activeSlot;

	private static short[] trailX;

	private static short[] trailY;

	// layer images, two per layer
	private static Image[] images;

	// layer sizes and parameters, four per layer
	private static int[] imageSizes;

	private static byte animFrameCount;

	private static byte[] commandTypes;

	private static short[] layerPos;

	private static byte[] argValues;

	private static byte layerImageIndex;

	private static byte layerSizeIndex;

	private static short drawX;

	private static short drawY;

	private static byte animIndex;

	private static int offsetX;

	private static int offsetY;

	private static short particleCount;

	private static short[] particlePos;

	private static short[] particleY;

	private static short[] particleSpeed;

	private static short[] rowEnds;

	private static short[] decorX;

	private static short[] decorY;

	private static byte decorIndex;

	private static byte decorRow;

	private static Wizard2[] sprites;

	private static short[] spriteX;

	private static short[] spriteY;

	private static int parallaxFactor;

	private static boolean layersEnabled;

	private static boolean freezeScroll;

	private static byte bonusLives;

	private static GaugeController controller;

	public static int[] drawRegionOffsets;

	public static int viewWidth;

	public static int viewHeight;

	private static void clearFlags()
	{

		flagBits = 0;

	}

	/**
	 * Returns true when any bit of flag is set.
	 */
	private static boolean hasFlag(final short flag)
	{

		if ((flagBits & flag) != 0)
		{

			return true;

		}

		return false;

	}

	// Draws the in-game HUD: indicator strip, portrait, bars, score and flag icons.
	private static void drawHud(Graphics graphics)
	{

		graphics.setClip(0, 0, screenWidth, screenHeight);

		int yOffset = 0;

		if (controller != null)
		{

			// Everything drawn with yOffset is pushed down by the value the gauge returns.
			yOffset = controller.paintPowerGauge(graphics);

		}

		final boolean moving = GameScreen.isMovingUp() || isGameOver();
		final int dx = moving ? 40 : 45;
		final int dy = (moving ? 52 : 14) + yOffset;

		// --- indicator icon rows ---
		int x = dx;
		int y = dy;

		for (int i = 0; i < GameScreen.slotCount; i++)
		{

			if ((i % 2) == 0)
			{

				// Each pair of slots shares one 15-pixel column: the even slot draws the
				// transformed region starting at x, and the odd slot draws the plain image ending
				// at x. The icon used depends on i+1 (even) or i-1 (odd) being below pageSplit, so
				// pageSplit 3 gives bgImage to slots 0, 1 and 3 and cursorImage to slot 2.
				graphics.drawRegion((i + 1) < GameScreen.pageSplit ? bgImage : cursorImage, 0, 0, counterX,
						counter1, drawRegionOffsets[2], x, y, Graphics.TOP | Graphics.LEFT);

			}
			else
			{

				graphics.drawImage((i - 1) < GameScreen.pageSplit ? bgImage : cursorImage, x, y,
						Graphics.TOP | Graphics.RIGHT);

				x += 15;

			}

			// After slot 9, which is five columns, drawing continues on a second row 11 pixels
			// lower. Counts above 20 keep widening that row.
			if (i == 9)
			{

				x = dx;
				y = dy + 11;

			}

		}

		// --- character portrait + bars ---
		if (GameScreen.isMovingUp() || isGameOver())
		{

			graphics.drawImage(hudBackground, 8, 46, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(characterSmall, 6, 6, Graphics.TOP | Graphics.LEFT);
			drawGradientBar(graphics, true, GameScreen.healthValue, GameScreen.powerValue, 43, 18,
					70, 8, (short) 2, 0x85, 0xE3, 0xFC, 0xFF, 0xFF, 0xFF);

		}
		else
		{

			graphics.drawImage(coinIcon, 6, yOffset + 6, Graphics.TOP | Graphics.LEFT);

			if ((bonusLives > 1) && !hasOverlay())
			{

				graphics.drawImage(topIcons, 7, 41, Graphics.TOP | Graphics.LEFT);
				drawGradientBar(graphics, true, GameScreen.healthValue, GameScreen.powerValue, 30, 48,
						32, 3, (short) 2, 0x85, 0xE3, 0xFC, 0xFF, 0xFF, 0xFF);

			}

		}

		if ((GameScreen.multiplier > 0) && (GameScreen.score >= 30))
		{

			// The icon appears only when there is a multiplier and a score of at least 30.
			wizard2.draw(graphics, iconX, iconY + yOffset);

		}

		graphics.drawImage(textSmallBorder, screenWidth - 22, yOffset + 9, Graphics.TOP | Graphics.LEFT);

		// --- score string (rebuild only when score changes) ---
		if (count1 != GameScreen.score)
		{

			// The score is padded to three digits: 5 becomes "005", 42 becomes "042" and 123 stays
			// "123".
			scoreDigits = ((GameScreen.score < 10) ? "00" : ((GameScreen.score < 100) ? "0" : "")) + GameScreen.score;
			count1 = GameScreen.score;

		}

		// --- trail of icons towards the icon position ---
		byte j = 0;

		if (activeSlot > 0)
		{

			while (j < activeSlot)
			{

				graphics.drawImage(textSmallBorder, trailX[j], trailY[j] + yOffset, Graphics.HCENTER | Graphics.VCENTER);

				++j;

			}

		}

		// --- score text ---
		drawString(graphics, scoreDigits, screenWidth - 25, phase + yOffset, Graphics.TOP | Graphics.RIGHT);

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// slide the score text down into place
		if (phase < 6)
		{

			// The text moves 12 pixels a frame and stops at 6. For example, starting from -30 it
			// goes to -18, then -6, then 6.
			phase += 12;

			if (phase > 6)
			{

				phase = 6;

			}

		}

		// Flag 1 shows the icons at all and flag 2 adds the second one. When firing is set, the
		// two icons swap sides.
		if (!firing)
		{

			if (hasFlag((short) 1))

			{

				if (hasFlag((short) 2))
				{

					graphics.drawImage(muted, screenWidth - 25 + 4, 26, Graphics.TOP | Graphics.RIGHT);
					graphics.drawImage(pauseBorder, screenWidth - 25, 26, Graphics.TOP | Graphics.LEFT);

				}
				else
				{

					graphics.drawImage(muted, screenWidth - 25, 26, Graphics.TOP | Graphics.LEFT);

				}

			}

			return;

		}

		if (hasFlag((short) 1))
		{

			if (hasFlag((short) 2))
			{

				graphics.drawImage(pauseBorder, screenWidth - 25 + 4, 26, Graphics.TOP | Graphics.RIGHT);
				graphics.drawImage(muted, screenWidth - 25, 26, Graphics.TOP | Graphics.LEFT);

			}
			else
			{

				graphics.drawImage(muted, screenWidth - 25 + 4, 26, Graphics.TOP | Graphics.RIGHT);

			}

		}

	}

	public static Image getSlotImageA()
	{

		return muted;

	}

	public static Image getSlotImageB()
	{

		return pauseBorder;

	}

	public static void setTrail(byte v, short x, short y)
	{

		// Counts outside 1..5 are ignored and leave the previous trail in place.
		if (v > 0 && v <= 5)
		{

			activeSlot = v;

		}
		else
		{

			return;

		}

		// The arrays only grow, so a shorter trail reuses the longer arrays.
		if (trailX == null || trailX.length < v)
		{

			trailX = new short[v];
			trailY = new short[v];

		}

		trailX[0] = x;
		trailY[0] = y;

		// each point lies halfway between the previous one and the icon
		for (int i = 1; i < v; i++)
		{

			// For example, a start of 100 with iconX 20 gives 100, 60, 40, 30.
			trailX[i] = (short)((trailX[i - 1] + iconX) >> 1);
			trailY[i] = (short)((trailY[i - 1] + iconY) >> 1);

		}

	}

	private static void initLayers(final int n)
	{

		// Each layer gets two image slots and four size ints. animIndex restarts so that addLayer
		// fills from layer 0.
		animFrameCount = (byte)n;

		animIndex = 0;

		// Dropping the old array first lets it be reclaimed before the new one is allocated.
		images = null;
		images = new Image[animFrameCount << 1];
		imageSizes = null;
		imageSizes = new int[animFrameCount << 1 << 1];
		layerPos = null;
		layerPos = new short[animFrameCount];
		argValues = null;
		argValues = new byte[animFrameCount];
		commandTypes = null;
		commandTypes = new byte[animFrameCount];

	}

	// Draws the layer at animIndex according to its command type.
	private static void drawLayer(int imageIndex, int sizeIndex, Graphics graphics, int scrollX, int scrollY)
	{

		switch (commandTypes[animIndex])
		{

		case 0:
		{

			graphics.drawImage(images[imageIndex], 0, layerPos[animIndex], Graphics.TOP | Graphics.LEFT);

			return;

		}

		case 1:
		{

			// A colour fill goes behind the mirrored pair when the two halves together are
			// narrower than the view.
			if (imageSizes[sizeIndex] << 1 < viewWidth)
			{

				graphics.setColor(804516);
				fillRect(graphics, 0, 0, viewWidth, imageSizes[sizeIndex + 1]);

			}

			final Image image = images[imageIndex];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];

			// left half as is, right half mirrored
			graphics.drawImage(image, viewWidth >> 1, 0, Graphics.TOP | Graphics.RIGHT);
			graphics.drawRegion(image, 0, 0, width, height, drawRegionOffsets[2], viewWidth >> 1, 0,
					Graphics.TOP | Graphics.LEFT);

			return;

		}

		case 2:
		{

			final Image image = images[imageIndex];
			final short y = layerPos[animIndex];
			final int width = imageSizes[sizeIndex];

			for (drawX = 0; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);

			}

			return;

		}

		case 3:
		{

			final Image image = images[imageIndex];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];

			// For non-negative scrollX the offset stays in 1..width. For example, width 64 and
			// scrollX 800 give 800>>3 = 100, 100 % 64 = 36, so the offset is 28. A zero width
			// divides by zero.
			offsetX = width - (scrollX >> 3) % width;
			offsetY = height - (scrollY >> 3) % height;

			// This tile, anchored bottom-right at the offset, covers the top-left corner. The next
			// two loops fill the left column and the top row, and the last loop fills the rest of
			// the grid.
			graphics.drawImage(image, offsetX, offsetY, Graphics.BOTTOM | Graphics.RIGHT);

			for (drawY = (short) offsetY; drawY < viewHeight; drawY = (short) (drawY + height))
			{

				graphics.drawImage(image, offsetX, drawY, Graphics.TOP | Graphics.RIGHT);

			}

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, offsetY, Graphics.BOTTOM | Graphics.LEFT);

			}

			for (drawY = (short) offsetY; drawY < viewHeight; drawY = (short) (drawY + height))
			{

				for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
				{

					graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);

				}

			}

			return;

		}

		case 4:
		{

			final Image image = images[imageIndex];
			final short y = layerPos[animIndex];
			final byte shift = argValues[animIndex];
			final int width = imageSizes[sizeIndex];

			// The shift from argValues sets the scroll speed: 0 follows scrollX and 2 moves at a
			// quarter of it.
			offsetX = width - (scrollX >> shift) % width;

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(image, offsetX, y, Graphics.TOP | Graphics.RIGHT);

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);

			}

			return;

		}

		case 5:
		{

			final Image image = images[imageIndex];
			final Image image2 = images[imageIndex + 1];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];

			offsetX = width - (scrollX >> 3) % width;

			graphics.drawImage(image, offsetX, 0, Graphics.TOP | Graphics.RIGHT);
			graphics.drawImage(image2, offsetX, height, Graphics.TOP | Graphics.RIGHT);

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(image2, drawX, height, Graphics.TOP | Graphics.LEFT);

			}

			return;

		}

		case 6:
		{

			final Image image = images[imageIndex];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];

			offsetX = width - scrollX % width;
			offsetY = height - scrollY % height;

			graphics.drawImage(image, offsetX, offsetY, Graphics.BOTTOM | Graphics.RIGHT);

			for (drawY = (short) offsetY; drawY < viewHeight; drawY = (short) (drawY + height))
			{

				graphics.drawImage(image, offsetX, drawY, Graphics.TOP | Graphics.RIGHT);

			}

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, offsetY, Graphics.BOTTOM | Graphics.LEFT);

			}

			for (drawY = (short) offsetY; drawY < viewHeight; drawY = (short) (drawY + height))
			{

				for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
				{

					graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);

				}

			}

			return;

		}

		case 7:
		{

			final Image image = images[imageIndex];
			final Image image2 = images[imageIndex + 1];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];
			final byte shift = argValues[animIndex];

			// particle positions are kept in 1/16 pixel units
			final int range = width << 4;

			// Positions are in 1/16 pixels and wrap by one subtraction per frame. Width 32 gives
			// range 512, so a position of 520 becomes 8, which is pixel 0 plus the offset. The
			// range has to fit in a short.
			offsetX = freezeScroll ? 0 : range - (scrollX >> shift) % range;

			int i;

			// The first half of the particles uses the first image and wraps on the width. The
			// rest use the second image and wrap on the stored height.
			for (i = 0; i < particleCount >> 1; i++)
			{

				particlePos[i] = (short) (particlePos[i] + particleSpeed[i]);
				drawX = particlePos[i];
				drawX = (short) (drawX - (drawX > range ? range : 0));
				particlePos[i] = drawX;
				drawX = (short) ((drawX >> 4) + offsetX);
				drawX = (short) (drawX - (drawX > width ? width : 0));

				graphics.drawImage(image, drawX, particleY[i], Graphics.VCENTER | Graphics.RIGHT);

			}

			final int range2 = height << 4;

			offsetX = freezeScroll ? 0 : height - (scrollX >> shift) % height;

			for (; i < particleCount; i++)
			{

				particlePos[i] = (short) (particlePos[i] + particleSpeed[i]);
				drawX = particlePos[i];
				drawX = (short) (drawX - (drawX > range2 ? range2 : 0));
				particlePos[i] = drawX;
				drawX = (short) ((drawX >> 4) + offsetX);
				drawX = (short) (drawX - (drawX > height ? height : 0));

				graphics.drawImage(image2, drawX, particleY[i], Graphics.VCENTER | Graphics.RIGHT);

			}

			return;

		}

		case 8:
		{

			final Image image = images[imageIndex];
			final byte shift = argValues[animIndex];
			final int width = imageSizes[sizeIndex];

			offsetX = width - (scrollX >> shift) % width;

			graphics.drawImage(image, offsetX, 0, Graphics.VCENTER | Graphics.RIGHT);
			graphics.drawImage(image, offsetX, viewHeight, Graphics.VCENTER | Graphics.RIGHT);

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, 0, Graphics.VCENTER | Graphics.LEFT);
				graphics.drawImage(image, drawX, viewHeight, Graphics.VCENTER | Graphics.LEFT);

			}

			return;

		}

		case 9:
		{

			final Image image = images[imageIndex];
			final int width = imageSizes[sizeIndex];
			final byte shift = argValues[animIndex];

			offsetX = width - (scrollX >> shift) % width;

			// rowEnds holds end indices into decorX and decorY. decorIndex is not reset here, so
			// each type 9 or 10 layer continues after the previous layer's entries and then moves
			// on one row.
			while (decorIndex < rowEnds[decorRow])
			{

				drawX = (short) (decorX[decorIndex] + offsetX);
				drawX = (short) (drawX - (drawX > width ? width : 0));

				graphics.drawImage(image, drawX, decorY[decorIndex], Graphics.BOTTOM | Graphics.RIGHT);

				decorIndex++;

			}

			decorRow++;

			return;

		}

		case 10:
		{

			final Image image = images[imageIndex];
			final Image image2 = images[imageIndex + 1];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];
			final byte shift = argValues[animIndex];

			offsetX = width - (scrollX >> shift) % width;

			while (decorIndex < rowEnds[decorRow])
			{

				drawX = (short) (decorX[decorIndex] + offsetX);
				drawX = (short) (drawX - (drawX > width ? width : 0));
				drawY = decorY[decorIndex];

				graphics.drawImage(image, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);

				drawX -= drawX + height > width ? width : 0;

				graphics.drawImage(image2, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);

				decorIndex++;

			}

			decorRow++;

			return;

		}

		case 11:
		{

			// The multiply happens before the shift, so a factor of 512 scrolls at full speed and
			// 256 at half speed.
			drawX = (short) (parallaxFactor * scrollX >> 9);

			// sprites, spriteX and spriteY each need at least three entries.
			for (int i = 0; i < 3; i++)
			{

				sprites[i].draw(graphics, spriteX[i] - drawX, spriteY[i]);
				sprites[i].update(60L);

			}

			return;

		}

		case 12:
		{

			// For this type the four size slots hold two colours and two y values instead of image
			// sizes. The fills span screenWidth, not viewWidth.
			final int topColor = imageSizes[sizeIndex];
			final int topHeight = imageSizes[sizeIndex + 1];
			final int bottomColor = imageSizes[sizeIndex + 2];
			final int bottomY = imageSizes[sizeIndex + 3];

			graphics.setColor(topColor);
			fillRect(graphics, 0, 0, screenWidth, topHeight);
			graphics.setColor(bottomColor);
			fillRect(graphics, 0, bottomY, screenWidth, screenHeight - bottomY);

			break;

		}

		default:
			break;

		}

	}

	// Draws all layers but the last one, or only the last one.
	private static void drawLayers(Graphics graphics, int scrollX, boolean lastOnly)
	{

		if (!layersEnabled)
		{

			return;

		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// While this is set, type 7 particles ignore scrollX. It is cleared again before
		// returning.
		freezeScroll = true;

		if (!lastOnly)
		{

			// The decor cursors restart on each call, and type 9 and 10 layers advance them in
			// layer order.
			layerImageIndex = 0;
			layerSizeIndex = 0;
			decorIndex = 0;
			decorRow = 0;

			for (animIndex = 0; animIndex < animFrameCount - 1; animIndex++)
			{

				drawLayer(layerImageIndex, layerSizeIndex, graphics, scrollX, 0);

				layerImageIndex += 2;
				layerSizeIndex += 4;

			}

		}
		else
		{

			// These indices are bytes, so (layer count - 1) * 4 must stay below 128, which allows
			// at most 32 layers. With no layers the index goes negative.
			layerImageIndex = (byte) (animFrameCount - 1 << 1);
			layerSizeIndex = (byte) (animFrameCount - 1 << 1 << 1);
			// The last layer reads decor from row 0, because no earlier layer ran in this call.
			decorIndex = 0;
			decorRow = 0;

			drawLayer(layerImageIndex, layerSizeIndex, graphics, scrollX, 0);

		}

		freezeScroll = false;

	}

	private static void loadLayerImage(final int n, final short imageId, final byte variant)
	{

		images[n << 1] = loadSpriteAtPhase(imageId, variant, (byte) 0);
		// The width goes to slot 4n and the height to 4n+1. The last two of the four slots are
		// left as they were.
		imageSizes[n << 1 << 1] = (short) images[n << 1].getWidth();
		imageSizes[(n << 1 << 1) + 1] = (short) images[n << 1].getHeight();

	}

	private static void addLayer(short imageId, byte variant, int y, int scrollShift)
	{

		// animIndex is the fill cursor, so each call after initLayers takes the next layer. More
		// calls than the layer count overrun the arrays. Only the first image slot of the layer is
		// set.
		loadLayerImage((int) animIndex, imageId, variant);
		layerPos[ (int) animIndex] = (short) y;
		argValues[animIndex] = (byte) scrollShift;
		commandTypes[ (int) animIndex] = 4;
		++animIndex;

	}

}
