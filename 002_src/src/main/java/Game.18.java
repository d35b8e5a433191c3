import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {

	private static long time_start;
	private static long time_frame;

	private static byte[] bytes_bitnery;
	private static int lineSpace;

	private static int charSpace;

	private static String[] end_music;
	private static int n_warnings;
	private static int[] n_warnings_int;
	private static String[] string_Tip;

	private static long timestamp;

	public static int mashaAnim_offsetX;
	public static int mashaAnim;

	public static int time;
	private static long time_last;
	public static short flag;

	private static String lbl_mainchap_a;
	private static Player[] enemies;
	public static short[] sprites_guage;
	public static int[] sprites;

	private static int score;
	private static BattleScreen battleScreen;

	// Half extents of the first rectangle (left/top half and the remaining right/bottom part)
	private static int h11;
	private static int h12;
	private static int h21;
	private static int h22;
	// Half extents of the second rectangle
	private static int h31;
	private static int h32;
	private static int h41;
	private static int h42;

	private static int abs_dx;
	private static int xp_worm;
	private static int abs_dy;
	private static int yp_worm;
	private static int distX;
	private static int distY;

	private static int boxX;
	private static int boxY;
	private static int boxW;
	private static int boxH;
	private static int insetX;
	private static int insetY;

	private static int[] sidePs;

	private static int centerX;
	private static int centerY;
	private static int edgeBias;
	private static int pushDx;
	private static int pushDy;
	private static int slopeIndex;

	private static boolean sidePush;
	private static boolean b_weak;

	private static short[] frameTable;
	private static short sequenceStart;
	private static short n_elapsedFrameNumbers;
	private static short currentFrame;
	private static short previousFrame;

	private static short[] tableA;
	private static short[] tableB;
	private static boolean useAltTable;
	private static int[] positionsA;
	private static int[] positionsB;

	public static boolean sequencePlaying;
	private static boolean stopOnKey;
	private static Sprite sequenceTarget;

	// Slope descriptors, four entries each: direction x, direction y, normal x, normal y
	private static short[] table_mystical;

	/**
	 * Uses and overwrites the shared statics h11..h42, abs_dx, abs_dy, distX, distY, xp_worm and
	 * yp_worm. Callers read xp_worm and yp_worm afterwards, so calls must not interleave.
	 */
	private static boolean overlapWithBelt(int circPlayerX, int circPlayerY, int w1, int h1, int actorX, int actorY, int w2, int h2, int[] aiPushDifVector, short playerDx, short playerDy, boolean leftMostless, boolean topMg, boolean rightMostless, boolean bottomMg) {
		//Decompose width and height into half
		h11 = w1 >> 1;
		h12 = h1 >> 1;
		h21 = w1 - h11;
		h22 = h1 - h12;
		h31 = w2 >> 1;
		h32 = h2 >> 1;
		h41 = w2 - h31;
		h42 = h2 - h32;

		//Horizontal penetration
		distX = toUnits(abs_dx = circPlayerX + h11 - actorX - h31);
		int overlap;
		// When moving into a side whose flag is set and the centre has already reached or crossed
		// the other centre, penetration becomes distance plus the extents. The side sign is then
		// forced by the flag, so crossing the centre does not flip the push.
		if (playerDx > 0 && leftMostless && abs_dx >= 0 || playerDx < 0 && rightMostless && abs_dx <= 0) {
			abs_dx = leftMostless ? -1 : 1;
			if (rightMostless) {
				abs_dx = 12;
			}
			overlap = distX + (abs_dx > 0 ? h11 + h41 : h21 + h31);
		} else {
			// A zero centre distance takes its side from the flag. Otherwise a tie would count as
			// positive.
			if (abs_dx == 0) {
				abs_dx = leftMostless ? -1 : 1;
			}
			overlap = (abs_dx > 0 ? h11 + h41 : h21 + h31) - distX;
		}
		xp_worm = overlap;

		if (overlap > 0) {

			//Vertical penetration
			distY = toUnits(abs_dy = circPlayerY + h12 - actorY - h32);
			if (playerDy > 0 && topMg && abs_dy >= 0 || playerDy < 0 && bottomMg && abs_dy <= 0) {
				abs_dy = topMg ? -1 : 1;
				overlap = distY + (abs_dy > 0 ? h12 + h42 : h22 + h32);
			} else {
				if (abs_dy == 0) {
					abs_dy = topMg ? -1 : 1;
				}
				overlap = (abs_dy > 0 ? h12 + h42 : h22 + h32) - distY;
			}
			yp_worm = overlap;

			if (overlap > 0) {

				// xp_worm and yp_worm hold magnitudes until both axes overlap; only then are signs
				// applied. aiPushDifVector is written only on a true result.
				if (abs_dx < 0) xp_worm = -xp_worm;
				if (abs_dy < 0) yp_worm = -yp_worm;

				aiPushDifVector[0] = xp_worm;
				aiPushDifVector[1] = yp_worm;

				return true;
			}
		}

		return false;
	}

	/**
	 * This is an overlap test only, with no push and no direction flags. Touching edges give an
	 * overlap of 0 and do not count. It overwrites the same shared statics as overlapWithBelt.
	 */
	public static boolean clashBetweenRects(int circPlayerX, int circPlayerY, int w1, int h1, int actorX, int actorY, int w2, int h2) {
		h11 = w1 >> 1;
		h12 = h1 >> 1;
		h21 = w1 - h11;
		h22 = h1 - h12;
		h31 = w2 >> 1;
		h32 = h2 >> 1;
		h41 = w2 - h31;
		h42 = h2 - h32;
		abs_dx = circPlayerX + h11 - actorX - h31;
		xp_worm = (abs_dx > 0 ? h11 + h41 : h21 + h31) - toUnits(abs_dx);
		if (xp_worm > 0) {
			abs_dy = circPlayerY + h12 - actorY - h32;
			yp_worm = (abs_dy > 0 ? h12 + h42 : h22 + h32) - toUnits(abs_dy);
			//clash!
			if (yp_worm > 0) return true;
			return false;
		}
		return false;
	}

	public static void updateActor(Sprite self, int deltaRow, int deltaCol, short[] beltPtr) {

		// Only codes 1–13 and 18–23 are processed; all others return at once.
		switch (beltPtr[0]) {
		case 0:
			// No slope
			return;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			break;

		default:
			return;
		}

		//Bounds of the belt tile
		boxX = deltaRow * 24;
		boxY = deltaCol * 24;
		boxW = 24;
		boxH = 24;
		insetX = beltPtr[1];
		insetY = beltPtr[2];
		// Codes 2–9 trim the tile by the insets. For example, code 2 with insetX 8 gives x+8 and
		// width 16.
		switch (beltPtr[0]) {
		case 2:
			boxX += insetX;
			boxW -= insetX;
			break;

		case 3:
			boxW -= insetX;
			break;

		case 4:
			boxH -= insetY;
			boxY += insetY;
			break;

		case 5:
			boxH -= insetY;
			break;

		case 6:
			boxH -= insetY;
			boxW -= insetX;
			boxX += insetX;
			boxY += insetY;
			break;

		case 7:
			boxH -= insetY;
			boxW -= insetX;
			boxY += insetY;
			break;

		case 8:
			boxH -= insetY;
			boxW -= insetX;
			boxX += insetX;
			break;

		case 9:
			boxH -= insetY;
			boxW -= insetX;
			break;

		default:
			break;
		}

		if (overlapWithBelt(self.getHitLeft(), self.getHitTop(), self.getBoundsWidth(), self.getBoundsHeight(), boxX, boxY, boxW, boxH, sidePs,
				(short) (((GameSprite) self).offsetX - self.preOffsetX), (short) (self.offsetY - self.preOffsetY),
				self.compareXLow(boxX), self.checkYLimit(boxY), self.compareX(boxX + boxW), self.compareYLimit(boxY + boxH))) {

			xp_worm = sidePs[0];
			yp_worm = sidePs[1];
			centerX = toUnits(xp_worm);
			centerY = toUnits(yp_worm);
			sidePush = true;
			b_weak = false;
			// When beltPtr[3] is 2, the edge tests in codes 2 and 3 move 4 pixels inward.
			edgeBias = beltPtr[3] == 2 ? 4 : 0;

			switch (beltPtr[0]) {
			case 1:
				if (!self.checkYLimit(boxY) && !self.compareYLimit(boxY + boxH)) {
					pushDy = 0;
					yp_worm = 0;
					// A value of ±1000 in pushDx or pushDy marks direction only. The magnitude
					// stays in xp_worm and yp_worm.
					pushDx = xp_worm > 0 ? 1000 : -1000;
					break;
				}
				pushDx = 0;
				xp_worm = 0;
				pushDy = yp_worm > 0 ? 1000 : -1000;
				break;

			case 2:
				pushDy = 0;
				yp_worm = 0;
				if (self.compareX(boxX + boxW - edgeBias)) {
					pushDx = 0;
					xp_worm = 0;
					break;
				}
				// Code 2 always pushes toward negative x and code 3 toward positive x, whatever
				// the overlap sign.
				if (xp_worm > 0) xp_worm = -xp_worm;
				pushDx = xp_worm > 0 ? 1000 : -1000;
				break;

			case 3:
				pushDy = 0;
				yp_worm = 0;
				if (self.compareXLow(boxX + edgeBias)) {
					pushDx = 0;
					xp_worm = 0;
					break;
				}
				if (xp_worm < 0) xp_worm = -xp_worm;
				pushDx = xp_worm > 0 ? 1000 : -1000;
				break;

			case 4:
				pushDx = 0;
				xp_worm = 0;
				pushDy = yp_worm > 0 ? 1000 : -1000;
				break;

			case 5:
				pushDx = 0;
				xp_worm = 0;
				if (self.compareYLimit(boxY + boxH)) {
					pushDy = yp_worm > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				yp_worm = 0;
				break;

			case 6:
				// The player in anim 9 skips this vertical push and falls through to the checks
				// below.
				if (!self.checkYLimit(boxY) && !self.compareXLow(boxX) && (self != getPlayer() || self.getAnim() != 9)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = yp_worm > 0 ? 1000 : -1000;
					break;
				}
				if (self.checkYLimit(boxY)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = yp_worm > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				yp_worm = 0;
				pushDx = xp_worm > 0 ? 1000 : -1000;
				break;

			case 7:
				if (!self.compareX(boxX + boxW) && !self.checkYLimit(boxY) && (self != getPlayer() || self.getAnim() != 9)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = yp_worm > 0 ? 1000 : -1000;
					break;
				}
				if (self.checkYLimit(boxY)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = yp_worm > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				yp_worm = 0;
				pushDx = xp_worm > 0 ? 1000 : -1000;
				break;

			case 8:
				if (!self.compareYLimit(boxY + boxH) && !self.compareXLow(boxX)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = 0;
					yp_worm = 0;
					break;
				}
				if (self.compareYLimit(boxY + boxH)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = yp_worm > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				yp_worm = 0;
				pushDx = xp_worm > 0 ? 1000 : -1000;
				break;

			case 9:
				if (!self.compareX(boxX + boxW) && !self.compareYLimit(boxY + boxH)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = 0;
					yp_worm = 0;
					break;
				}
				if (self.compareYLimit(boxY + boxH)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = yp_worm > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				yp_worm = 0;
				pushDx = xp_worm > 0 ? 1000 : -1000;
				break;

			case 10:
			case 11:
			case 12:
			case 13: {
				boolean slopeHit = false;
				insetX = beltPtr[1];
				switch (beltPtr[0]) {
				case 10:
					slopeHit = pollution(self, boxX, boxY + insetX, boxW - insetX, boxH - insetX, sidePs, 0);
					break;
				case 11:
					slopeHit = pollution(self, boxX + insetX, boxY + insetX, boxW - insetX, boxH - insetX, sidePs, 4);
					break;
				case 12:
				case 13: {
					int slopeBase = beltPtr[0] == 12 ? 0 : 4;
					short dirX = table_mystical[slopeBase];
					int edge = dirX > 0 ? self.getHitLeft() : self.getHitRight();
					// Only push when the sprite's leading edge has passed the slope start
					if ((boxX + (dirX < 0 ? 24 - insetX : insetX) - edge) * dirX < 0) {
						int slopeX = boxX;
						if (dirX > 0) {
							slopeX += insetX;
						}
						slopeHit = pollution(self, slopeX, boxY, boxW - insetX, boxH - insetX, sidePs, slopeBase);
					} else {
						// Zeroing sidePs leaves xp_worm and yp_worm at 0, so onHitShape is
						// skipped.
						sidePs[0] = 0;
						sidePs[1] = 0;
					}
					break;
				}
				default:
					break;
				}
				// A slope hit replaces the ±1000 direction markers with the table's normal pair.
				b_weak = slopeHit;
				xp_worm = sidePs[0];
				yp_worm = sidePs[1];
				break;
			}

			case 18:
			case 19:
				if (centerX > centerY) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = yp_worm > 0 ? 1000 : -1000;
				} else {
					pushDy = 0;
					yp_worm = 0;
					pushDx = xp_worm > 0 ? 1000 : -1000;
				}

				// Cases 18 and 19 push along y when centerX exceeds centerY, otherwise along x.
				// The push is dropped entirely if the moved position would be blocked.
				if (Sprite.isBlocked((short) (((GameSprite) self).offsetX + xp_worm), (short) (self.offsetY + yp_worm), self.bounds)) {
					pushDx = 0;
					xp_worm = 0;
					pushDy = 0;
					yp_worm = 0;
				}
				break;

			default:
				break;
			}

			if (b_weak) {

				// b_weak is set only in the 10–13 branch, so slopeIndex is always 0 or 4 here and
				// -1 is never used as an index.
				slopeIndex = -1;

				switch (beltPtr[0]) {
				case 10:
				case 12:
					slopeIndex = 0;
					break;
				case 11:
				case 13:
					slopeIndex = 4;
					break;
				default:
					break;
				}

				pushDx = table_mystical[slopeIndex + 2];
				pushDy = table_mystical[slopeIndex + 3];
			}

			if (sidePush && (xp_worm != 0 || yp_worm != 0))
				self.onHitShape(beltPtr, xp_worm, yp_worm, pushDx, pushDy);
		}
	}

	//Returns true if the sprite's leading corner lies behind the slope line; the push vector goes to aiPushDifVector
	private static boolean pollution(Sprite self, int x, int y, int width, int height, int[] aiPushDifVector, int slopeBase) {
		boolean hit = false;
		short dirX = table_mystical[slopeBase];
		short dirY = table_mystical[slopeBase + 1];
		short normalX = table_mystical[slopeBase + 2];
		short normalY = table_mystical[slopeBase + 3];
		int distance;
		// The distance is the dot product of the sprite's leading corner, taken relative to the
		// region's centre, with the normal. A negative value means the corner lies behind the
		// slope line. The direction signs decide which corner leads.
		if ((distance = ((dirX > 0 ? self.getHitLeft() : self.getHitRight()) - (x + (width >> 1))) * normalX
				+ ((dirY > 0 ? self.getHitTop() : self.getHitBottom()) - (y + (height >> 1))) * normalY) < 0) {
			int scaledX = normalX * -distance;
			int scaledY = normalY * -distance;
			// The product is divided by 1000000 and truncates toward zero. For example, normalX
			// 700 and distance -1000 give 700000, which becomes 0. A zero axis then falls back to
			// the direction sign, so a hit always yields a nonzero push on both axes.
			int pushX = scaledX / 1000000;
			int pushY = scaledY / 1000000;
			if (pushX == 0) {
				pushX = dirX;
			}
			if (pushY == 0) {
				pushY = dirY;
			}
			aiPushDifVector[0] = pushX;
			aiPushDifVector[1] = pushY;
			hit = true;
		} else {
			aiPushDifVector[1] = 0;
			aiPushDifVector[0] = 0;
		}
		return hit;
	}

	public static boolean isSlope(int ai) {
		return ai == 12 || ai == 13 || ai == 10 || ai == 11;
	}

	public static void moveBy(Sprite this_Obj, int x, int y, int width, int height) {
		this_Obj.moveBy(x, y, width, height);
	}

	public static void clashBetweenSprites(Sprite theSprite, Sprite another_sprite) {
		// The moving sprite is tested against the still one
		if (((GameSprite) theSprite).offsetX - theSprite.preOffsetX == 0 && theSprite.offsetY - theSprite.preOffsetY == 0) {
			Sprite __ = theSprite;
			theSprite = another_sprite;
			another_sprite = __;
		}

		if (overlapWithBelt(
				theSprite.getHitLeft(),
				theSprite.getHitTop(),
				theSprite.getBoundsWidth(),
				theSprite.getBoundsHeight(),

				another_sprite.getHitLeft(),
				another_sprite.getHitTop(),
				another_sprite.getBoundsWidth(),
				another_sprite.getBoundsHeight(),
				sidePs,
				(short) (((GameSprite) theSprite).offsetX - theSprite.preOffsetX),
				(short) (theSprite.offsetY - theSprite.preOffsetY),
				theSprite.compareXLow(another_sprite.getBoxLeft()),
				theSprite.checkYLimit(another_sprite.getBoxTop()),
				theSprite.compareX(another_sprite.getBoxRight()),
				theSprite.compareYLimit(another_sprite.getBoxBottom()))) {
			theSprite.onOverlapBegin(another_sprite, sidePs[0], sidePs[1]);

			// Flag 128 on either sprite suppresses the reciprocal callback. The other sprite
			// receives the negated push.
			if (theSprite.lacksFlag((short) 128) &&
					another_sprite.lacksFlag((short) 128))
				another_sprite.onOverlapBegin(theSprite, -sidePs[0], -sidePs[1]);
		}
	}

	public static void collideAndSlide(Sprite this_Obj, Sprite Obj) {
		// The attack box of this_Obj is tested against the hit box of Obj. attackDx and energy
		// fill the movement-delta parameters.
		if (overlapWithBelt(
				this_Obj.getAttackLeft(),
				this_Obj.getAttackTop(),
				this_Obj.getAttackWidth(),
				this_Obj.getAttackHeight(),

				Obj.getHitLeft(),
				Obj.getHitTop(),
				Obj.getBoundsWidth(),
				Obj.getBoundsHeight(),
				sidePs,
				this_Obj.attackDx,
				((GameSprite) this_Obj).energy,
				this_Obj.compareXLow(Obj.getHitLeft()),
				this_Obj.checkYLimit(Obj.getHitTop()),
				this_Obj.compareX(Obj.getHitRight()),
				this_Obj.compareYLimit(Obj.getHitBottom()))) {
			this_Obj.onOverlapEnd(Obj, sidePs[0], sidePs[1]);

			if (this_Obj.lacksFlag((short) 128) &&
					Obj.lacksFlag((short) 128))
				Obj.onOverlapEnd(this_Obj, -sidePs[0], -sidePs[1]);
		}
	}

	public static void loadSequence(int id) {
		String sprName = "";
		switch (id) {
		case 0:
			sprName = "rf";
			break;

		case 1:
			sprName = "ri";
			break;

		case 2:
			sprName = "re";
			break;

		case 3:
			sprName = "rc";
			break;

		case 4:
			sprName = "rm";
			break;

		case 5:
			sprName = "rs";
			break;

		default:
			break;
		}
		try {
			DataInputStream dinputstream = openResource(sprName);
			// The first short is the table length and is stored at index 0, so xsize-1 more shorts
			// are read.
			short xsize = dinputstream.readShort();
			frameTable = new short[xsize];

			frameTable[0] = xsize;
			for (int i = 1; i < xsize; i++) {
				short index = dinputstream.readShort();
				frameTable[i] = index;
			}

			dinputstream.close();
		} catch (Exception e1) {
		}
	}

	// Skips to the given sequence; each entry starts with its own length
	public static void selectSequence(int index) {
		// Sequences begin at index 2, and each one's first short is its length, so sequence n is
		// reached by n hops. The first frame sits two past the start.
		sequenceStart = 2;
		for (int i = 0; i < index; i++) {
			sequenceStart += frameTable[sequenceStart];
		}
		n_elapsedFrameNumbers = (short) (sequenceStart + 2);
	}

	public static short getFrameData() {
		return frameTable[sequenceStart + 1];
	}

	private static short getSavedData() {
		return frameTable[currentFrame + 1];
	}

	public static void enableAltTable() {
		useAltTable = true;
	}

	public static void disableAltTable() {
		useAltTable = false;
	}

	private static short getField(int i, int j, int k) {
		int offset = 0;
		short[] table = tableA;
		if (useAltTable)
			table = tableB;
		// Each record holds a count followed by count triples
		for (int n = 0; n < i; n++)
			offset += 3 * table[offset] + 1;

		return table[offset + j * 3 + k + 1];
	}

	public static int getRecordOffset(int i) {
		int offset = 0;
		short[] table = tableA;
		if (useAltTable)
			table = tableB;
		for (int n = 0; n < i; n++)
			offset += 3 * table[offset] + 1;

		// This returns the count stored at the record head, not the offset.
		return table[offset];
	}

	public static short getEntryField0(int i, int j) {
		return getField(i, j, 0);
	}

	public static short getEntryField1(int i, int j) {
		return getField(i, j, 1);
	}

	public static short getEntryField2(int i, int j) {
		return getField(i, j, 2);
	}

	/**
	 * The values follow useAltTable and must match the table getField reads.
	 */
	public static int getStride() {
		if (useAltTable)
			return 464;
		return 352;
	}

	public static int getCellSize() {
		if (useAltTable)
			return 7;
		return 9;
	}

	/**
	 * Positions are interleaved x,y pairs, so entry i is at 2i.
	 */
	public static int getPositionX(int i) {
		if (useAltTable)
			return positionsB[i << 1];
		return positionsA[i << 1];
	}

	public static int getPositionY(int i) {
		if (useAltTable)
			return positionsB[(i << 1) + 1];
		return positionsA[(i << 1) + 1];
	}

	private static void handleCommand2(short key) {
		// The stop-on-key reset runs before the key itself is handled.
		if (sequencePlaying && stopOnKey && key != -1 && getSavedData() == key)
			resetState2();

		switch (key) {
		case 1000:
			if (sequencePlaying) {
				short addr;

				// Frame slot +3 holds an event address; -1 means none.
				if ((addr = frameTable[currentFrame + 3]) != -1)
					scheduleEvent(addr, 0L, sequenceTarget);

				previousFrame = currentFrame;
				// Advance to the next frame and loop while still inside the sequence
				if ((currentFrame += frameTable[currentFrame]) < n_elapsedFrameNumbers + frameTable[n_elapsedFrameNumbers]) {
					onSequenceLoop();
					return;
				}
				onSequenceEnd();
			}
			break;

		default:
			break;
		}
	}

}
