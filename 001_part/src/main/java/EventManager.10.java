/*
 * Static helpers on a game canvas: box collision arithmetic, collision of sprites against 16-pixel
 * map tiles and against each other, a debug stage switch, and small math, random and map lookups.
 * resolveCollision is the core of the collision code. moveActor, collideActors and collideBoxes
 * each pass it two boxes, a movement delta and four side flags, then read the signed push-out
 * distances it leaves in the shared hitResult array and hand them to the sprites' callbacks. The
 * half-size, delta and penetration values live in static fields that every collision call
 * overwrites, so hitResult and those fields must be read before the next collision call.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventManager extends Canvas implements Runnable {

	private static short[] shortTable;
	private static Image logo;
	private static int rowHeight;
	private static int columnWidth;
	private static int frameIndex;
	private static int counterS;
	private static byte[][] byteTableC;
	private static int[] frameSizes;
	private static int tickCount;
	private static short[][] animFrames2;
	private static short[][] collisionGrid;
	/**
	 * Holds two shorts per map cell in row-major order, with bonusScore cells per row; getTile
	 * reads the first of each pair.
	 */
	private static short[] mapCells;
	public static short bonusScore;
	public static int cameraX;
	public static int cameraY;
	private static int flags2;
	private static Random random;
	public static int screenWidth;
	public static int screenHeight;
	public static short levelIndex;
	private static AnimatedSprite2 currentItem;
	private static int[][] particles;
	private static int fadeDuration;
	public static short[] paletteB;
	private static Player currentMenu;
	public static byte lastMove;

	/**
	 * Scratch values for resolveCollision and overlaps: each box size is split into a floor half
	 * (size >> 1) and the remainder, so a width of 5 gives 2 and 3 and odd sizes are still covered
	 * exactly.
	 */
	private static int halfWidth;
	private static int halfHeight;
	private static int halfWidthRest;
	private static int halfHeightRest;
	private static int otherHalfWidth;
	private static int otherHalfHeight;
	private static int otherHalfWidthRest;
	private static int otherHalfHeightRest;
	/**
	 * deltaX and deltaY hold the centre offset of box A from box B; once a penetration is
	 * computed, only their sign is used.
	 */
	private static int deltaX;
	private static int penetrationX;
	private static int deltaY;
	private static int penetrationY;
	private static int distX;
	private static int distY;
	private static int boxLeft;
	private static int boxTop;
	private static int boxWidth;
	private static int boxHeight;
	private static int boxDeltaX;
	private static int boxDeltaY;
	/**
	 * Output of resolveCollision: signed X and Y push-out for the first box, written only when it
	 * returns true.
	 */
	private static int [] hitResult = new int[2];
	private static int absStepX;
	private static int absStepY;
	private static int checkOffset;
	/**
	 * pushX and pushY are 1000, -1000 or 0 and give onCollideRect the push direction on each axis,
	 * alongside the exact penetration.
	 */
	private static int pushX;
	private static int pushY;
	private static boolean collisionEnabled;

	// -----------------------------------------------------------------------
	// applyStage
	// -----------------------------------------------------------------------

	private static void applyStage(int debugStage) {
		// Stage 0 calls insertEvent with 101 and 10. Stage 1 refills lives to maxLives. Stage 2
		// drops to one life, sets state 29 on currentMenu and inserts event 29. Stage 3 sets score
		// to 500, and stage 4 raises several player stats. Any other number changes nothing, and
		// every path ends in returnToMenu().
		switch (debugStage) {		
		case 0:
			insertEvent((short) 101, 10L, null);
			break;
		case 1:
			Player.lives = Player.maxLives;
			break;
		case 2:
			Player.lives = 1;
			currentMenu.setStateIndex((short) 29);
			insertEvent((short) 29, 10L, null);
			break;
		case 3:
			Player.score = 500;
			break;

		case 4:
			Player.bonusCount = 3;
			Player.attackPower = 4;
			lastMove = 10;
			Player.maxLives = 20;
			Player.lives = Player.maxLives;
			break;

		}
		returnToMenu();
	}

	// -----------------------------------------------------------------------
	// resolveCollision
	// -----------------------------------------------------------------------

	private static boolean resolveCollision(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh,
			int[] result, short speedX, short speedY, boolean doLx, boolean doTy, boolean doRx, boolean doBy) {
		// A의 반경
		halfWidth = aw >> 1;
		// Computes how far box A must move to leave box B as a signed pair in result, and returns
		// false with result untouched when the boxes do not overlap on both axes. Example: A at x
		// 0 width 10 and B at x 6 width 10 give deltaX -6 and penetration 5 + 5 - 6 = 4. That is
		// stored as -4, so A moves left to end at B's left edge.
		halfHeight = ah >> 1;
		halfWidthRest = aw - halfWidth;
		halfHeightRest = ah - halfHeight;
		// B 반경
		otherHalfWidth = bw >> 1;
		otherHalfHeight = bh >> 1;
		otherHalfWidthRest = bw - otherHalfWidth;
		otherHalfHeightRest = bh - otherHalfHeight;
		// X 축 벗어나는 방향
		deltaX = ax + halfWidth - bx - otherHalfWidth;
		distX = abs(deltaX);
		// Without this branch, a sprite moving right whose side flag says it was left of B, but
		// whose centre is already at or past B's, would be pushed out the far side. The branch
		// instead adds the centre distance to the combined half sizes, sending it back the way it
		// came. Example: A at 8 width 10, B at 6 width 10, positive speed and doLx give deltaX 2
		// and penetration 2 + 10 = 12. That is stored as -12, leaving A's right edge at 6.
		if ((speedX > 0 && doLx && deltaX >= 0) || (speedX < 0 && doRx && deltaX <= 0)) {
			// moving in from a flagged side: force the direction
			deltaX = doLx ? -1 : +1;
			// When both side flags hold, doRx wins and the push becomes positive.
			if (doRx) deltaX = 12;
			penetrationX = distX + (((deltaX > 0) ? halfWidth : halfWidthRest) + ((deltaX > 0) ? otherHalfWidthRest : otherHalfWidth));
		} else {
			if (deltaX == 0) deltaX = doLx ? -1 : +1; // centred: take the direction from the left-side flag
			penetrationX = ((deltaX > 0) ? halfWidth : halfWidthRest) + ((deltaX > 0) ? otherHalfWidthRest : otherHalfWidth) - distX;
		}
		// Y is only examined when X overlaps; boxes that only touch give zero and count as no hit.
		if (penetrationX > 0) {
			// Y 축 벗어나는 방향
			deltaY = ay + halfHeight - by - otherHalfHeight;
			distY = abs(deltaY);
			// The same forced back-out rule applies vertically, driven by doTy for downward motion
			// and doBy for upward motion.
			if ((speedY > 0 && doTy && deltaY >= 0) || (speedY < 0 && doBy && deltaY <= 0)) {
				deltaY = doTy ? -1 : +1;
				penetrationY = distY + (((deltaY > 0) ? halfHeight : halfHeightRest) + ((deltaY > 0) ? otherHalfHeightRest : otherHalfHeight));
			} else {
				if (deltaY == 0) deltaY = doTy ? -1 : +1; // centred: take the direction from the top-side flag
				penetrationY = ((deltaY > 0) ? halfHeight : halfHeightRest) + ((deltaY > 0) ? otherHalfHeightRest : otherHalfHeight) - distY;
			}
			if (penetrationY > 0) {
				// Penetrations are magnitudes until here; the sign of the centre offset turns them
				// into the direction A must move.
				if (deltaX < 0) penetrationX = -penetrationX;
				if (deltaY < 0) penetrationY = -penetrationY;
				result[0] = penetrationX;
				result[1] = penetrationY;
				return true;
			}
		}
		return false;// no intersection
	}

	// -----------------------------------------------------------------------
	// overlaps (compute-only, no object reference needed)
	// -----------------------------------------------------------------------

	public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// Uses the same centre and half-size arithmetic as resolveCollision but ignores motion and
		// side flags, and boxes that only share an edge return false. It overwrites the same
		// static scratch fields.
		halfWidth = aw >> 1;
		halfHeight = ah >> 1;
		halfWidthRest = aw - halfWidth;
		halfHeightRest = ah - halfHeight;

		otherHalfWidth = bw >> 1;
		otherHalfHeight = bh >> 1;
		otherHalfWidthRest = bw - otherHalfWidth;
		otherHalfHeightRest = bh - otherHalfHeight;

		deltaX = ax + halfWidth - bx - otherHalfWidth;
		penetrationX = ((deltaX > 0) ? halfWidth : halfWidthRest) + ((deltaX > 0) ? otherHalfWidthRest : otherHalfWidth) - abs(deltaX);
		if (penetrationX <= 0) return false;

		deltaY = ay + halfHeight - by - otherHalfHeight;
		penetrationY = ((deltaY > 0) ? halfHeight : halfHeightRest) + ((deltaY > 0) ? otherHalfHeightRest : otherHalfHeight) - abs(deltaY);
		if (penetrationY <= 0) return false;
		return true;
	}

	
	
	// -----------------------------------------------------------------------
	// moveActor
	// -----------------------------------------------------------------------

	public static void moveActor(AnimatedSprite actor, int tileCol, int tileRow, short[] attr) {
		// Tile box: 16x16 cell at the grid position, trimmed by the tile attributes
		boxLeft = tileCol << 4;

		// Cells are 16 pixels, so column 3 starts at x 48. Shape 2 trims the left, 3 the right, 4
		// the top, 5 the bottom, 6 left and top, 7 right and top, 8 left and bottom, and 9 right
		// and bottom. For example, shape 2 with trim 6 at column 3 covers x 54 to 64.
		boxTop = tileRow << 4;
		boxWidth = 16;
		boxHeight = 16;

		boxDeltaX = attr[1];
		boxDeltaY = attr[2];
		switch (attr[0]) {
		case 2: boxWidth -= boxDeltaX; boxLeft += boxDeltaX; break;
		case 3: boxWidth -= boxDeltaX; break;
		case 4: boxHeight -= boxDeltaY; boxTop += boxDeltaY; break;
		case 5: boxHeight -= boxDeltaY; break;
		case 6: boxHeight -= boxDeltaY; boxWidth -= boxDeltaX; boxLeft += boxDeltaX; boxTop += boxDeltaY; break;
		case 7: boxHeight -= boxDeltaY; boxWidth -= boxDeltaX; boxTop += boxDeltaY; break;
		case 8: boxHeight -= boxDeltaY; boxWidth -= boxDeltaX; boxLeft += boxDeltaX; break;
		case 9: boxHeight -= boxDeltaY; boxWidth -= boxDeltaX; break;
		}
		// The actor's movement this frame (posX - prevX) is the speed, and the four edge tests
		// against the tile box let resolveCollision back it out the side it entered.
		if (resolveCollision(actor.getHitLeft(), actor.getHitTop(), actor.getHitWidth(), actor.getHitHeight(), boxLeft, boxTop, boxWidth, boxHeight, hitResult, (short) (actor.posX - actor.prevX), (short) (actor.posY - actor.prevY), actor.isRightAtMost(boxLeft), actor.isBottomAtMost(boxTop), actor.isLeftAtLeast(boxLeft + boxWidth), actor.isBottomAtLeast(boxTop + boxHeight))) {
			final int hitLeft = boxLeft;
			final int hitTop = boxTop;
			final int hitWidth = boxWidth;
			final int hitHeight = boxHeight;
			penetrationX = hitResult[0];
			penetrationY = hitResult[1];
			absStepX = abs(penetrationX);
			absStepY = abs(penetrationY);
			collisionEnabled = true;
			// Attribute flag 2 widens the entry tolerance of shapes 2 and 3 by 4 pixels.
			checkOffset = (attr[3] == 2) ? 4 : 0;
			// Every listed shape zeroes at least one axis; shape codes with no case here pass
			// resolveCollision's penetration through unchanged.
			switch (attr[0]) {
			case 1:
				// If neither bottom test holds, the actor was level with the block and is pushed
				// sideways; otherwise it is pushed vertically.
				if (!actor.isBottomAtMost(hitTop) && !actor.isBottomAtLeast(hitTop + hitHeight)) {
					pushY = 0;
					penetrationY = 0;
					pushX = ((penetrationX > 0) ? 1000 : -1000);
					break;
				}
				pushX = 0;
				penetrationX = 0;
				pushY = ((penetrationY > 0) ? 1000 : -1000);
				break;
			case 2:
				pushY = 0;
				penetrationY = 0;
				// An actor already at or past the box's right edge, less checkOffset, gets no
				// horizontal push.
				if (actor.isLeftAtLeast(hitLeft + hitWidth - checkOffset)) {
					pushX = 0;
					penetrationX = 0;
					break;
				}
				// Shape 2 always pushes left, whichever side the overlap was measured from.
				if (penetrationX > 0) penetrationX = -penetrationX;
				pushX = ((penetrationX > 0) ? 1000 : -1000);
				break;
			case 3:
				pushY = 0;
				penetrationY = 0;
				if (actor.isRightAtMost(hitLeft + checkOffset)) {
					pushX = 0;
					penetrationX = 0;
					break;
				}
				// Shape 3 always pushes right.
				if (penetrationX < 0) penetrationX = -penetrationX;
				pushX = ((penetrationX > 0) ? 1000 : -1000);
				break;
			case 4:
				pushX = 0;
				penetrationX = 0;
				pushY = ((penetrationY > 0) ? 1000 : -1000);
				break;
			case 5:
				pushX = 0;
				penetrationX = 0;
				// Shape 5 blocks only when the bottom test against the box's lower edge holds;
				// otherwise the hit is ignored.
				if (actor.isBottomAtLeast(hitTop + hitHeight)) {
					pushY = ((penetrationY > 0) ? 1000 : -1000);
					break;
				}
				pushY = 0;
				penetrationY = 0;
				break;
			case 6:
				// In this corner shape, an actor above the top is pushed vertically. One left of
				// the left edge, or currentMenu in state 9, is pushed sideways. Any other actor is
				// pushed vertically.
				if (actor.isBottomAtMost(hitTop) || actor.isRightAtMost(hitLeft) || (actor == currentMenu && actor.getStateIndex() == 9)) {
					if (actor.isBottomAtMost(hitTop)) {
						pushX = 0;
						penetrationX = 0;
						pushY = ((penetrationY > 0) ? 1000 : -1000);
						break;
					}
					pushY = 0;
					penetrationY = 0;
					pushX = ((penetrationX > 0) ? 1000 : -1000);
					break;
				}
				pushX = 0;
				penetrationX = 0;
				pushY = ((penetrationY > 0) ? 1000 : -1000);
				break;
			case 7:
				if (actor.isLeftAtLeast(hitLeft + hitWidth) || actor.isBottomAtMost(hitTop) || (actor == currentMenu && actor.getStateIndex() == 9)) {
					if (actor.isBottomAtMost(hitTop)) {
						pushX = 0;
						penetrationX = 0;
						pushY = ((penetrationY > 0) ? 1000 : -1000);
						break;
					}
					pushY = 0;
					penetrationY = 0;
					pushX = ((penetrationX > 0) ? 1000 : -1000);
					break;
				}
				pushX = 0;
				penetrationX = 0;
				pushY = ((penetrationY > 0) ? 1000 : -1000);
				break;
			case 8:
				// Shapes 8 and 9 ignore the hit unless one of their two edge tests holds.
				if (actor.isBottomAtLeast(hitTop + hitHeight) || actor.isRightAtMost(hitLeft)) {
					if (actor.isBottomAtLeast(hitTop + hitHeight)) {
						pushX = 0;
						penetrationX = 0;
						pushY = ((penetrationY > 0) ? 1000 : -1000);
						break;
					}
					pushY = 0;
					penetrationY = 0;
					pushX = ((penetrationX > 0) ? 1000 : -1000);
					break;
				}
				pushX = 0;
				penetrationX = 0;
				pushY = 0;
				penetrationY = 0;
				break;
			case 9:
				if (actor.isLeftAtLeast(hitLeft + hitWidth) || actor.isBottomAtLeast(hitTop + hitHeight)) {
					if (actor.isBottomAtLeast(hitTop + hitHeight)) {
						pushX = 0;
						penetrationX = 0;
						pushY = ((penetrationY > 0) ? 1000 : -1000);
						break;
					}
					pushY = 0;
					penetrationY = 0;
					pushX = ((penetrationX > 0) ? 1000 : -1000);
					break;
				}
				pushX = 0;
				penetrationX = 0;
				pushY = 0;
				penetrationY = 0;
				break;
			case 18:
			case 19:
				// Resolve penetration along whichever axis is shallower
				if (absStepX > absStepY) {
					pushX = 0;
					penetrationX = 0;
					pushY = ((penetrationY > 0) ? 1000 : -1000);
				} else {
					pushY = 0;
					penetrationY = 0;
					pushX = ((penetrationX > 0) ? 1000 : -1000);
				}
				// Cancel the push when the check on the shifted position passes
				if (AnimatedSprite.isPathClear((short) (actor.posX + penetrationX), (short) (actor.posY + penetrationY), actor.hitBox)) {
					pushX = 0;
					penetrationX = 0;
					pushY = 0;
					penetrationY = 0;
				}
				break;
			}
			// The actor is told of the tile only when some penetration remains after the shape
			// rules.
			if (collisionEnabled && (penetrationX != 0 || penetrationY != 0)) actor.onCollideRect(attr, penetrationX, penetrationY, pushX, pushY);
		}
	}


	// -----------------------------------------------------------------------
	// moveActorBy
	// -----------------------------------------------------------------------

	public static void moveActorBy(AnimatedSprite actor, int gravity, int maxVy, int dt, int friction) {
		// Forwards straight to the actor's own velocity update.
		actor.applyVelocity(gravity, maxVy, dt, friction);
	}

	// -----------------------------------------------------------------------
	// collideActors
	// -----------------------------------------------------------------------

	public static void collideActors(AnimatedSprite a, AnimatedSprite b) {
		// If the first one did not move, handle the other one first
		if (a.posX - a.prevX == 0 && a.posY - a.prevY == 0) {
			// swap
			AnimatedSprite temp = a; a = b; b = temp;
		}
		// Sprite vs sprite: hit box + prev-position separation
		if (resolveCollision(a.getHitLeft(), a.getHitTop(), a.getHitWidth(), a.getHitHeight(), b.getHitLeft(), b.getHitTop(), b.getHitWidth(), b.getHitHeight(), hitResult, (short) (a.posX - a.prevX), (short) (a.posY - a.prevY), a.isRightAtMost(b.getPrevLeft()), a.isBottomAtMost(b.getPrevTop()), a.isLeftAtLeast(b.getPrevRight()), a.isBottomAtLeast(b.getPrevBottom()))) {
			// Side flags use b's previous edges, so the side of entry is judged from where b was
			// last frame. a gets its push-out, and b gets the opposite vector only when neither
			// sprite has collision flag 128.
			a.onHitBy(b, hitResult[0], hitResult[1]);
			if (a.lacksCollisionFlag((short) 128) && b.lacksCollisionFlag((short) 128)) {
				b.onHitBy(a, -hitResult[0], -hitResult[1]);
			}
		}
	}

	// -----------------------------------------------------------------------
	// collideBoxes
	// -----------------------------------------------------------------------

	public static void collideBoxes(AnimatedSprite a, AnimatedSprite b) {
		// Draw box of a against hit box of b
		if (resolveCollision(a.getDrawLeft(), a.getDrawTop(), a.getDrawWidth(), a.getDrawHeight(), b.getHitLeft(), b.getHitTop(), b.getHitWidth(), b.getHitHeight(), hitResult, a.velocity, ((MapSprite) a).offsetX, a.isRightAtMost(b.getHitLeft()), a.isBottomAtMost(b.getHitTop()), a.isLeftAtLeast(b.getHitRight()), a.isBottomAtLeast(b.getHitBottom()))) {
			// a must be a MapSprite, because its offsetX is cast out as the vertical speed. a's
			// draw box, not its hit box, is tested against b's current hit box, and the response
			// otherwise mirrors collideActors.
			a.onCollidedBy(b, hitResult[0], hitResult[1]);
			if (a.lacksCollisionFlag((short) 128) && b.lacksCollisionFlag((short) 128)) {
				b.onCollidedBy(a, -hitResult[0], -hitResult[1]);
			}
		}
	}

	// -----------------------------------------------------------------------
	// collectGarbage
	// -----------------------------------------------------------------------

	public static void collectGarbage() {
		// Only a request to the VM; no memory is guaranteed to be freed.
		System.gc();
	}

	// -----------------------------------------------------------------------
	// Small utility helpers
	// -----------------------------------------------------------------------

	public static int abs(int val) {
		// Zero returns zero, and Integer.MIN_VALUE comes back negative because its negation
		// overflows.
		if (val <= 0) return -val;
		return val;
	}

	/**
	 * Masking the sign bit keeps the random value non-negative, so the result lies in min..max
	 * inclusive: min 3 and max 5 give 3 + r % 3. max = min - 1 divides by zero, and random must
	 * already be set.
	 */
	public static int randomInRange(int min, int max) {
		return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
	}

	// -----------------------------------------------------------------------
	// Graphics helper
	// -----------------------------------------------------------------------

	private static void fillRect(Graphics g, int x, int y, int w, int h) {
		 g.fillRect(x, y, w, h); 
	}
	

	private static int getFrameCounter() {
		return screenHeight;
	}

	private static int getTickCounter() {
		return screenWidth;
	}	

	// -----------------------------------------------------------------------
	// Map helpers
	// -----------------------------------------------------------------------

	public static short getTile(int tx, int ty) {
		// Example with bonusScore 20, tx 3 and ty 2: index 2*20*2 + 3*2 = 86.
		return collisionGrid[mapCells[bonusScore * 2 * ty + tx * 2]][0];
	}

	public static short[] getFrame(int index, int frame) {
		// tileOffsets gives where set index starts in tileAttrs, and frame counts on from there
		// with no bound check in this method.
		return MapSprite.tileAttrs[MapSprite.tileOffsets[index] + frame];
	}

	// -----------------------------------------------------------------------
	// Scroll direction controls
	// -----------------------------------------------------------------------

	private static final int CMD_SCROLL_LEFT  = 0x8001;
	/**
	 * Both commands go to queueCommand with a direction, -1 for left and +1 for right; init()
	 * queues the rightward one.
	 */
	private static final int CMD_SCROLL_RIGHT = 0x8002;	
	public static void scrollLeft() { queueCommand(CMD_SCROLL_LEFT, -1); }
	public static void init() { queueCommand(CMD_SCROLL_RIGHT, 1); }

	/**
	 * The result of isTrackReady is discarded, so these have only whatever effect that call has.
	 */
	public static void checkUp()   { if (isTrackReady(-1)) return; }
	public static void checkDown() { if (isTrackReady(-1)) return; }

	// -----------------------------------------------------------------------
	// Scaling helpers (2/3)
	// -----------------------------------------------------------------------

	public static short scaleShort(short val) { return (short)(val * 2 / 3); }
	/**
	 * Integer division truncates toward zero, so 10 gives 6 and -10 gives -6. The short version
	 * multiplies in int, so nothing overflows before the cast.
	 */
	public static int   scaleInt (int   val) { return val * 2 / 3; }

	/**
	 * True only when both low bits of flags2 are set.
	 */
	private static boolean isReady2() {
		return (flags2 & 3) == 3;
	}

}
