/*
 * Drives the player sprite as a state machine keyed on stateIndex, with most of its data held in
 * static fields shared by every Player instance. probeHit must run first: it loads the tuning
 * values (speeds, acceleration, lives) from World.loadParams, and onFlag and the movement helpers
 * read them. Codes reach onFlag and pick a movement step (turnAround, jump, acceleration) or a
 * damage path that ends in onDeath, which takes lives and handles game over. Each frame, update
 * runs timers, moves the sprite through super.update, picks a pending animation and applies it.
 * The collision callbacks push sprites apart or hand off to World, and restartFromCheckpoint
 * rebuilds the stage and puts the player back at the stored checkpoint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only idleMillis and lastState belong to one instance; every other field is static, so a second
 * Player would share speeds, lives, checkpoint and timers with the first.
 */
public final class Player extends AnimatedSprite {
	/**
	 * Copied from originX in probeHit; turnAround writes it into walkSpeed when the sprite already
	 * faces the requested direction.
	 */
	private static short savedLimit;
	protected static short originX;
	/**
	 * Holds params[5] negated; jump uses it as the starting vertical speed, and code 57 uses three
	 * quarters of it.
	 */
	private static short maxSpeed;
	/**
	 * Horizontal speed of a plain jump; jump takes its sign from the direction.
	 */
	private static short slideSpeed;
	/**
	 * Step added to or taken from velocity on each code 11 or 12, clamped to plus or minus
	 * topSpeed.
	 */
	private static short accel;
	private static short topSpeed;
	/**
	 * In the repeat jump from state 3, jumpVelX becomes the vertical speed and jumpVelY the
	 * horizontal one.
	 */
	private static short jumpVelX;
	private static short jumpVelY;
	/**
	 * Horizontal velocity saved when a collision happens in state 3 or 4; update puts it back into
	 * velocity when velocity has dropped to zero in those states.
	 */
	private static short carryVelocity;
	/**
	 * Counts down in update and stops at zero; code 7 is ignored while it is positive, and codes
	 * 40 and 54 set it to 500 ms.
	 */
	private static long cooldownMillis;
	private static boolean layoutDirty;
	private static boolean pendingReset;
	/**
	 * When set during a jump, a negative frameTime is added to the jump speed; a jump from any
	 * state other than 3 clears it.
	 */
	public static boolean blocked;
	/**
	 * Set by stompEnemy and cleared by onFocus; onHitBy uses it to decide which of two touching
	 * sprites gets pushed.
	 */
	private static boolean hitFlag;
	/**
	 * Makes the state-7 speed burst in update fire only once; onAnimationEnd clears it when the
	 * state-7 animation finishes.
	 */
	private static boolean switched;
	public static byte lives;
	public static byte maxLives;
	/**
	 * Lives taken by the next onDeath; onDeath resets it to 1 afterwards, so a larger cost applies
	 * to one hit only.
	 */
	protected static byte lifeCost;
	protected static AnimatedSprite heldItem;
	public static byte attackPower;
	public static short score;
	public static byte bonusCount;
	/**
	 * Tile info row found at the probe point in update, or null after visitTiles clears it.
	 */
	private static short[] currentTile;
	/**
	 * Movement added up each frame while in state 15; code 34 sets both to zero.
	 */
	private static short travelX;
	private static short travelY;
	protected static byte pendingAction;
	private static boolean landed;
	/**
	 * Horizontal velocity saved when the sprite leaves the ground; resumeState restores it in
	 * states 3, 4 and 15, and entering state 0 sets it to zero unless the previous state was 8 or
	 * 15.
	 */
	private static short lastVelocity;
	/**
	 * Three scaled default values, replaced from params 11 to 13 in probeHit.
	 */
	private static short[] spawnOffsets;
	/**
	 * A value of -1 means no code is pending; onFlag resets it when the incoming code matches.
	 */
	protected static short cancelCode;
	private static AnimatedSprite currentTarget;
	/**
	 * Counted down in state 23; once it reaches zero or below, update moves the sprite to state 4
	 * with the air hit box.
	 */
	private static short stunTimer;
	/**
	 * Set to 500 ms by codes 51 to 53; update counts it down and stops at zero.
	 */
	private static short hurtTimer;
	private static short checkpointX;
	private static short checkpointY;
	private static byte checkpointDir;
	/**
	 * screenX at the moment of game over; in state 36, update keeps the sprite moving back and
	 * forth within 16 px either side of it.
	 */
	private static short deathX;
	/**
	 * Grows only while the sprite stays in state 12 or 13 without moving; after 500 ms, update
	 * calls handleStop.
	 */
	private long idleMillis;
	public static boolean stageCleared;
	public static boolean stageComplete;
	/**
	 * Fixed table passed unchanged to setTileMasks by probeHit.
	 */
	protected static final long[] tileMasks;
	/**
	 * State seen at the end of the previous update; reset sets it to -1, so the first update after
	 * a reset counts as a state change.
	 */
	private byte lastState;
	/**
	 * A byte counter raised by advanceRetry; after it wraps past 127 it counts up through negative
	 * values, and the check there steps over -1.
	 */
	private static byte retryCount;
	/**
	 * Applied as the extra flags in probeHit, and put back as tintColor when toggleSwap ends the
	 * swap.
	 */
	public static int themeColor;
	private static boolean swapped;
	/**
	 * toggleSwap saves walkSpeed and climbSpeed in the saved fields and puts these alternate
	 * values (350 each) in their place until the next toggle.
	 */
	private static short altWidth;
	private static short savedWidth;
	private static short altHeight;
	private static short savedHeight;

	static {
		stageCleared = false;
		stageComplete = false;
		pendingAction = 0;
		landed = false;
		// Default values, replaced from stage parameters by probeHit.
		spawnOffsets = (new short[] { World.scale((short) 24), World.scale((short) 48),
				World.scale((short) 100) });
		currentTarget = null;

		layoutDirty = false;
		pendingReset = false;
		blocked = false;
		hitFlag = false;
		switched = false;
		attackPower = 1;
		altWidth = 350;
		altHeight = 350;

		tileMasks = (new long[] { 492598928081023L, 26308771967L,
				562976260096127L, 153122473766820336L, 153122473766820224L,
				536870912L, 17716740208L, 562967672258672L, 17716740224L,
				30056382464L, 1688876169027584L, 3298534883328L, 17718837360L,
				536871027L, 17718837360L, 144115205792602112L,
				9007224487673984L, 17716740224L, 17716740336L, 17179869184L,
				541065216L, 34363932672L, 1254130450432L, 0L, 0L,
				292057776128L, 536871040L, 1116693585920L, 18708879630336L,
				4194304L, 0L, 17179869184L, 0L, 60798612149370880L,
				9126805504L, 17716740096L, 4194304L, 536870912L, 0L,
				281474980904960L, 4194304L, 4194304L, 72057594042122240L,
				4194304L, 153122473766820224L, 0L, 0L, 281474976710656L,
				864691145635004416L, 17179869184L });

		themeColor = 1154194;
	}

	/**
	 * Adds the sprite to World only when registered is true, after the superclass setup has run.
	 */
	public final void initialize(int id, int x, int y, boolean registered) {
		super.initialize(id, x, y, registered);
		if (registered) {
			World.register(this);
		}

	}

	/**
	 * Returns at once for a non-null sprite, so only a null argument resets cancelCode to -1;
	 * every call in this class passes null.
	 */
	public static void clearCommand(AnimatedSprite sprite) {
		if (sprite != null) {
			return;
		}
		cancelCode = -1;
	}

	/**
	 * Switches to the air hit box and, if isHeadBlocked reports a block, goes back to the ground
	 * box and does nothing else. Otherwise it sets the vertical speed in offsetX and the
	 * horizontal speed in velocity: dir 1 gives a negative velocity, dir 0 a positive one, and any
	 * other value gives zero while keeping the current facing.
	 */
	private void jump(int dir) {
		setHitBox(World.airHitBox);
		if (isHeadBlocked()) {
			setHitBox(World.groundHitBox);
		} else {
			int vy = maxSpeed;
			// Example: with maxSpeed -200 and frameTime -30, the jump starts at -230. frameTime is
			// then set to zero, so it is added only once.
			if (blocked && frameTime < 0) {
				vy += frameTime;
			}
			frameTime = 0;
			short vx = slideSpeed;

			carryVelocity = 0;
			// A jump that starts in state 3 uses the second pair of speeds, goes to state 44 and
			// schedules code 67 with no delay.
			if (getStateIndex() == 3) {
				vy = jumpVelX;
				vx = jumpVelY;
				setFacing((byte) dir);
				setStateIndex((byte) 44);
				World.schedule((short) 67, 0L, this);
			} else {
				setStateIndex((byte) 3);
				blocked = false;
			}

			if (dir == 1) {
				velocity = (short) (-vx);
				tileX = 0;
			} else if (dir == 0) {
				velocity = (short) vx;
				tileX = 0;
			} else {
				velocity = 0;
				tileX = 0;
				dir = facing;
			}

			setFacing((byte) dir);
			// offsetX works as the vertical speed in this class: visitTiles compares it against y
			// movement and update reads it to choose the rise or fall animation.
			offsetX = (short) vy;
			tileY = 0;
			World.setCameraMode((byte) 1);
			// Saved so that resumeState can restore this horizontal speed later.
			lastVelocity = velocity;
		}

	}

	public final void moveX(int dx) {
		super.moveX(dx);
	}

	public final void moveY(int dy) {
		super.moveY(dy);
	}

	/**
	 * Returns false in every case; its only effect is to store velocity in carryVelocity while
	 * moving with negative offsetX in state 3 or 4.
	 */
	private boolean isMovingUp() {
		if (offsetX < 0) {
			if (stateIndex == 3 || stateIndex == 4) {
				carryVelocity = velocity;
			}

		}

		return false;
	}

	/**
	 * Ignores everything in state 25. info[3] values 1 and 2 are skipped. Value 3 acts as solid
	 * except in states 23 and 24, and a negative y there adds collision flag 8 and dispatches code
	 * 7. Any other tile is resolved by its info[0] kind and can then end state 26 or 15.
	 */
	public final void onCollideRect(short[] info, int x, int y, int w, int h) {
		if (stateIndex != 25) {
			switch (info[3]) {
			case 1:
				return;
			case 2:
				return;
			case 3:
				if (stateIndex != 23 && stateIndex != 24) {
					World.resolveCollision(this, x, y, w, h);
					if (y < 0) {
						addCollisionFlag((short) 8);
						dispatchFlag((short) 7);
						return;
					}
					return;
				}
				return;
			default:
				switch (info[0]) {
				case 2:
					isMovingUp();
					World.resolveCollision(this, x, y, w, h);
					break;
				case 3:
					isMovingUp();
					World.resolveCollision(this, x, y, w, h);
					break;
				case 6:
				case 7:
					if (stateIndex == 3 || stateIndex == 4) {
						carryVelocity = velocity;
					}

					World.resolveCollision(this, x, y, w, h);
					break;
				case 10:
				case 11:
				case 12:
				case 13:
					break;
				default:
					if (stateIndex != 3 && stateIndex != 4) {
						World.resolveCollision(this, x, y, w, h);
					} else {
						carryVelocity = velocity;
						World.resolveCollision(this, x, y, w, h);
					}
				}

				if (y < 0) {
					World.trigger((short) 7);
				}

				if (stateIndex == 26) {
					setStateIndex((byte) 4);
					resetVelocity();
					World.setCameraMode((byte) 0);
					clearFlags(128);
				}

				if (stateIndex == 15) {
					// State 15 continues when the sign of the push in x or y matches the sign of
					// the matching speed; otherwise the sprite drops to state 4 and keeps its
					// current velocity as lastVelocity.
					if (offsetX < 0 && y < 0 || velocity < 0 && x < 0
							|| offsetX > 0 && y > 0 || velocity > 0 && x > 0) {
						return;
					}

					setStateIndex((byte) 4);
					lastVelocity = velocity;
					clearFlags(128);
				}

				return;
			}
		}
	}

	/**
	 * Covers the union of the previous and current hit boxes in 16-px cells, with exclusive upper
	 * bounds, and clamps it to the map. Example: current left 20 and right 40 give columns 1 to 3;
	 * a previous left of 5 widens the start to column 0.
	 */
	public final void visitTiles() {
		int left = this.screenX + this.hitBox[0];
		int top = this.screenY + this.hitBox[1];
		int right = this.screenX + this.hitBox[0] + this.hitBox[2];
		int bottom = this.screenY + this.hitBox[1] + this.hitBox[3];
		layoutDirty = false;
		int dLeft = this.prevX + this.prevHitBox[0];
		int dTop = this.prevY + this.prevHitBox[1];
		int dRight = this.prevX + this.prevHitBox[0] + this.prevHitBox[2];
		int dBottom = this.prevY + this.prevHitBox[1] + this.prevHitBox[3];
		int c1 = left / 16;
		int r1 = top / 16;
		int c2 = right / 16 + 1;
		int r2 = bottom / 16 + 1;
		int c3 = dLeft / 16;
		int r3 = dTop / 16;
		int c4 = dRight / 16 + 1;
		int r4 = dBottom / 16 + 1;
		if (c3 < c1) {
			c1 = c3;
		}

		if (c2 < c4) {
			c2 = c4;
		}

		if (r3 < r1) {
			r1 = r3;
		}

		if (r2 < r4) {
			r2 = r4;
		}

		// Cleared here; update fills it again from its probe point.
		currentTile = null;
		if (c1 < 0) {
			c1 = 0;
		}

		if (c2 >= World.mapColumns) {
			c2 = World.mapColumns;
		}

		if (r1 < 0) {
			r1 = 0;
		}

		if (r2 >= World.mapRows) {
			r2 = World.mapRows;
		}

		// visit tiles in the direction of travel
		int fwdX = this.velocity > 0 ? 1
				: (this.velocity == 0 ? (this.screenX >= this.prevX ? 1 : 0)
						: 0);
		// fwdY is 1 when offsetX is positive, or when offsetX is zero and screenY is not less than
		// prevY; it sets the order in which rows are visited.
		int fwdY = this.offsetX > 0 ? 1
				: (this.offsetX == 0 ? (this.screenY >= this.prevY ? 1 : 0) : 0);

		for (int cx = c1; cx < c2; ++cx) {
			// When fwdX is 0, columns are visited from the far end. Example: with c1 2 and c2 5,
			// cx 2, 3 and 4 map to tx 4, 3 and 2.
			int tx = fwdX != 0 ? cx : c2 - cx + c1 - 1;

			for (int cy = r1; cy < r2; ++cy) {
				int ty = fwdY != 0 ? cy : r2 - cy + r1 - 1;
				short tile;
				// -1 means there is no tile in that cell; tiles whose info[0] kind is 0 are
				// skipped.
				if ((tile = World.tileAtCell(tx, ty)) != -1
						&& World.tileInfo[tile][0] != 0) {
					onCollide(World.tileInfo[tile], tx, ty);
				}
			}
		}

	}

	/**
	 * Does nothing in states 19 and 33; it checks tile[0] again because it can also be called
	 * directly, not only from visitTiles.
	 */
	public final void onCollide(short[] tile, int x, int y) {
		if (stateIndex != 19 && stateIndex != 33) {
			if (tile[0] != 0) {
				World.collideTile(this, x, y, tile);
			}

		}
	}

	/**
	 * If the sprite already faces dir, it starts state 1 with walkSpeed taken from savedLimit and
	 * sets both stage flags; if not, it only turns and lets resumeState pick the speed.
	 */
	private void turnAround(byte dir) {
		if (facing == dir) {
			walkSpeed = savedLimit;
			setDirection(dir);
			setStateIndex((byte) 1);
			setFacing(dir);
			markStageComplete();
		} else {
			setFacing(dir);
			resumeState();
		}

	}

	/**
	 * State 43 goes straight to state 0 with its velocity unchanged. Every other state first loses
	 * its velocity; the states listed keep their state, state 36 sets World.gameOverPending, and
	 * all others go to state 0 with camera mode 0.
	 */
	private void handleStop() {
		if (getStateIndex() == 43) {
			setStateIndex((byte) 0);
		} else {
			resetVelocity();
			switch (getStateIndex()) {
			case 20:
				return;
			case 21:
				return;
			case 29:
				return;
			case 36:
				World.gameOverPending = true;
				return;
			case 39:
				return;
			case 40:
			case 42:
				return;
			case 41:
				return;
			default:
				setStateIndex((byte) 0);
				World.setCameraMode((byte) 0);
				return;
			}
		}
	}

	/**
	 * Central dispatcher for codes. Movement codes change speed or start a jump; codes 29, 40, 54,
	 * 55, 56 and 64 each end in onDeath, either directly or through useItem.
	 */
	public final void onFlag(short flag) {
		// Checked before the switch, so a matching pending code is cleared even when its case does
		// nothing.
		if (flag == cancelCode) {
			clearCommand((AnimatedSprite) null);
		}

		switch (flag) {
		case 0:
			this.turnAround((byte) 0);
			return;
		case 1:
			this.turnAround((byte) 1);
			return;
		case 2:
			return;
		case 3:
			return;
		case 4:
			this.jump(1);
			return;
		case 5:
			this.jump(0);
			return;
		case 6:
			this.jump(-1);
			return;
		case 7:
			if (cooldownMillis <= 0L) {
				this.resetVelocity();
				carryVelocity = 0;
				this.setStateIndex((byte) 0);
				World.setCameraMode((byte) 0);
			}

			return;
		case 8:
			return;
		case 9:
			this.setStateIndex((byte) 6);
			return;
		case 10:
			this.setStateIndex((byte) 7);
			return;
		case 11:
			// Example: with accel 30 and topSpeed 100, repeated code 11 takes velocity from 0 to
			// -30, -60, -90, then clamps it at -100.
			this.velocity = (short) (this.velocity - accel);
			if (this.velocity < -topSpeed) {
				this.velocity = (short) (-topSpeed);
			}

			if (this.velocity < 0) {
				this.setFacing((byte) 1);
			}

			carryVelocity = 0;
			markStageComplete();
			return;
		case 12:
			this.velocity = (short) (this.velocity + accel);
			if (this.velocity > topSpeed) {
				this.velocity = topSpeed;
			}

			if (this.velocity > 0) {
				this.setFacing((byte) 0);
			}

			carryVelocity = 0;
			markStageComplete();
			return;
		case 13:
			return;
		case 14:
			return;
		case 15:
			return;
		case 16:
			return;
		case 17:
			return;
		case 18:
			return;
		case 19:
			return;
		case 20:
			return;
		case 21:
			this.advanceRetry();
			return;
		case 22:
			this.handleStop();
			return;
		case 23:
			return;
		case 24:
			return;
		case 25:
			return;
		case 26:
			return;
		case 27:
			return;
		case 28:
			return;
		case 29:
			if (stateIndex == 19) {
				World.setCameraMode((byte) 0);
				clearFlags(128);
			} else if (stateIndex == 33) {
				World.setCameraMode((byte) 0);
				clearFlags(128);
			}

			// Knockback and state 5 apply only while flag 65536 is clear; onDeath runs either way.
			if (this.lacksFlag(65536)) {
				if (heldItem != null && heldItem.getType() != 131072
						&& heldItem.getType() != 32) {
					reverseIfBlocked(heldItem);
				}

				this.setStateIndex((byte) 5);
				World.setCameraMode((byte) 0);
				this.clearFlags(128);
			}

			this.onDeath();
			return;
		case 30:
		case 31:
			return;
		case 32:
			return;
		case 33:
			this.resumeState();
			return;
		case 34:
			// Puts the sprite at x 0 and half the collision-box height, zeroes every speed and the
			// travel totals, tells World, and enters state 15.
			this.prevX = 0;
			this.prevY = (short) (0 + (collisionBox[3] >> 1));
			this.setPosition2(0, (short) (0 + (collisionBox[3] >> 1)));
			this.setFlags(128);
			this.velocity = 0;
			this.tileX = 0;
			this.offsetX = 0;
			this.tileY = 0;
			travelX = 0;
			travelY = 0;
			World.onRelocate();
			this.setStateIndex((byte) 15);
			if (this.velocity < 0) {
				this.setFacing((byte) 1);
			} else if (this.velocity > 0) {
				this.setFacing((byte) 0);
			}

			World.setCameraMode((byte) 1);
			lastVelocity = this.velocity;
			carryVelocity = 0;
			return;
		case 36:
			return;
		case 37:
			return;
		case 38:
			return;
		case 39:
			return;
		case 40:
			World.setCameraMode((byte) 0);
			this.clearFlags(128);
			if (this.lacksFlag(65536)) {
				this.reverseIfBlocked(heldItem);
				heldItem = null;
				// From state 33 the sprite shifts 16 px against its facing and goes to state 5.
				// From any other state it enters state 26 with a 500 ms cooldown and a horizontal
				// speed of 96 whose sign follows the facing.
				if (stateIndex == 33) {
					if (this.isFacingRight()) {
						this.screenX = (short) (this.screenX - 16);
					} else {
						this.screenX = (short) (this.screenX + 16);
					}

					this.setStateIndex((byte) 5);
				} else {
					this.setStateIndex((byte) 26);
					cooldownMillis = 500L;
					if (this.isFacingRight()) {
						this.velocity = 96;
					} else {
						this.velocity = -96;
					}
				}

				this.offsetX = -64;
			} else {
				heldItem = null;
			}

			this.onDeath();
			return;
		case 41:
			return;
		case 42:
			return;
		case 43:
			return;
		case 44:
			return;
		case 45:
			return;
		case 46:
			return;
		case 47:
			return;
		case 48:
			// State 2 keeps its horizontal speed; every other state loses it and leaves state 1 or
			// 34 for state 0.
			switch (stateIndex) {
			case 2:
				break;
			default:
				this.zeroHorizontal();
				if (this.getStateIndex() == 1 || this.getStateIndex() == 34) {
					this.setStateIndex((byte) 0);
					World.setCameraMode((byte) 0);
				}
			}

			return;
		case 49:
			this.zeroVertical();
			return;
		case 50:
			return;
		case 51:
		case 52:
		case 53:
			int frame;
			// Shifts 16 px toward the facing side and picks animation 8 or 6 to match, then lands
			// in state 4 with the 500 ms hurtTimer.
			if (this.isFacingRight()) {
				this.screenX += 16;
				frame = 8;
			} else {
				this.screenX -= 16;
				frame = 6;
			}

			super.setAnimation(frame);
			hurtTimer = 500;
			this.refreshAll();
			this.clearFlags(128);
			this.setStateIndex((byte) 4);
			return;
		case 54:
			World.setCameraMode((byte) 0);
			this.clearFlags(128);
			if (this.lacksFlag(65536)) {
				this.reverseIfBlocked(heldItem);
				this.setStateIndex((byte) 26);
				cooldownMillis = 500L;
				this.offsetX = -96;
			}

			this.onDeath();
			return;
		case 55:
			this.useItem((byte) 0);
			return;
		case 56:
			this.useItem((byte) 1);
			return;
		case 57:
			this.resetVelocity();
			this.setStateIndex((byte) 3);
			// Example: with maxSpeed -200, 3 * -200 >> 2 gives -150. This case has no return and
			// falls through to the break below.
			this.offsetX = (short) (3 * maxSpeed >> 2);
			World.setCameraMode((byte) 1);
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 65:
		case 66:
		case 67:
		default:
			break;
		case 64:
			if (sprite.getSequence() == 68) {
				sprite.addFilter(1282);
				sprite.removeFilter(1283);
				// The fall-through adds filters by cost: cost 1 adds none, cost 2 adds 1285, and
				// any other cost adds 1286 and then 1285.
				switch (lifeCost) {
				case 1:
					break;
				default:
					sprite.addFilter(1286);
				case 2:
					sprite.addFilter(1285);
				}

				sprite.addFilter(1284);
				this.setEffect(200);
				this.clearStateBits(17179869184L);
				this.setStateBits(4194304L);
				World.postEvent((short) 65, 1000L);
			}

			this.onDeath();
			return;
		case 68:
			return;
		case 69:
			return;
		}

	}

	/**
	 * Takes lifeCost from lives, resets the cost to 1 and drops the held item. At zero lives or
	 * fewer it enters state 36, stores deathX, and schedules code 22 after 3500 ms and event 120
	 * after 1500 ms.
	 */
	private void onDeath() {
		lives -= lifeCost;
		lifeCost = 1;
		heldItem = null;
		if (lives <= 0) {
			this.resetVelocity();
			clearCommand((AnimatedSprite) null);
			this.setFlags(128);
			this.offsetX = -32;
			World.onPlayerDeath();
			if (this.hasFlag(65536)) {
				this.clearFlags(65536);
			}

			this.setStateIndex((byte) 36);
			this.setLayer(0);
			this.setExtraFlags(0);
			deathX = this.screenX;
			this.velocity = 64;

			// Cancels every pending code 22 until cancelEvent returns false, so only the new 3500
			// ms one is left.
			while (World.cancelEvent((short) 22)) {
				;
			}

			World.schedule((short) 22, 3500L, this);
			World.postEvent((short) 120, 1500L);
			World.cameraMode = 0;
			World.refreshHud();
		}

	}

	private static void markStageComplete() {
		stageCleared = true;
		stageComplete = true;
	}

	/**
	 * State 2 is left as it is; states 3, 4 and 15 get lastVelocity back; any other state loses
	 * its velocity and leaves state 1 or 34 for state 0.
	 */
	private void resumeState() {
		switch (stateIndex) {
		case 2:
			break;
		case 3:
		case 4:
		case 15:
			this.velocity = lastVelocity;
			break;
		default:
			this.resetVelocity();
			if (this.getStateIndex() == 1 || this.getStateIndex() == 34) {
				this.setStateIndex((byte) 0);
				World.setCameraMode((byte) 0);
			}
		}

	}

	/**
	 * Zeroes horizontal speed and enters state 6 each time the counter goes up.
	 */
	private void advanceRetry() {
		++retryCount;
		this.zeroHorizontal();
		this.setStateIndex((byte) 6);
		if (retryCount == -1) {
			++retryCount;
		}

	}

	protected final void advance(long time) {
		super.advance(time);
	}

	/**
	 * The order matters: timers and per-state speed changes come before super.update moves the
	 * sprite, and the animation choice and the prev/screen comparisons come after it.
	 */
	public final void update(long elapsedMs) {
		if (cooldownMillis > 0L) {
			cooldownMillis -= elapsedMs;
			if (cooldownMillis < 0L) {
				cooldownMillis = 0L;
			}
		}

		if ((stateIndex == 12 || stateIndex == 13)
				&& this.screenX == this.prevX && this.screenY == this.prevY) {
			this.idleMillis += elapsedMs;
			if (this.idleMillis > 500L) {
				this.handleStop();
			}
		} else {
			this.idleMillis = 0L;
		}

		// States 12 and 13 set state bit 22 and post event 22 for 500 ms later on every frame they
		// last.
		if (stateIndex == 12 || stateIndex == 13) {
			this.setStateBitByCode((short) 22);
			World.postEvent((short) 22, 500L);
		}

		pendingAction = 0;
		landed = false;
		// Speed of 150 in the facing direction starts once the state-7 animation reaches frame 3;
		// state 37 has it on every frame.
		if (!switched && stateIndex == 7) {
			if (sprite.getFrameIndex() >= 3) {
				this.velocity = facing == 1 ? (short) -150 : (short) 150;
				this.tileX = 0;
				switched = true;
			}
		} else if (stateIndex == 37) {
			this.velocity = facing == 1 ? (short) -150 : (short) 150;
			this.tileX = 0;
		}

		super.update(elapsedMs);
		// In state 35, velocity moves 20 toward zero each frame without crossing it. Example: 50
		// goes to 30, then 10, then 0.
		if (getStateIndex() == 35) {
			if (this.velocity > 0) {
				this.velocity -= 20;
				if (this.velocity < 0) {
					this.velocity = 0;
				}
			} else if (this.velocity < 0) {
				this.velocity += 20;
				if (this.velocity > 0) {
					this.velocity = 0;
				}
			}
		}

		if (hurtTimer > 0) {
			hurtTimer = (short) ((int) (hurtTimer - elapsedMs));
			if (hurtTimer < 0) {
				hurtTimer = 0;
			}
		}

		// Reset so that only the animation chosen later in this frame is applied.
		AnimatedSprite.pendingIndex = -1;

		if (stateIndex == 3 || stateIndex == 4 || stateIndex == 15) {
			boolean tileFound;
			// The probe point sits 3 px beyond the leading edge of the collision box. A tile whose
			// info[3] is 2 there slows the sprite to 32 in the facing direction.
			int probeY = this.screenY + (this.collisionBox[1] >> 1);
			int probeX = this.screenX
					+ this.collisionBox[0] + (
							(this.facing == 1 ?
									-3 :
									this.collisionBox[2] + 3));
			short tileIndex;
			if ((tileIndex = World.tileAtPixel(probeX, probeY)) != -1) {
				currentTile = World.tileInfo[tileIndex];
				tileFound = true;
			} else {
				tileFound = false;
			}

			if (tileFound && currentTile[3] == 2) {
				this.velocity = this.facing == 1 ? (short) -32 : (short) 32;
				this.tileX = 0;
			}

			// Outside state 15, a velocity stopped at zero by a collision gets the remembered
			// carryVelocity back.
			if (stateIndex != 15 && this.velocity == 0) {
				this.velocity = carryVelocity;
			}
		}

		if (stateIndex == 36) {
			if (this.screenX > deathX + 16) {
				this.velocity = -64;
			}

			if (this.screenX < deathX - 16) {
				this.velocity = 64;
			}
		}

		if (stateIndex != 7 && stateIndex != 28 && stateIndex != 27
				&& stateIndex != 36 && stateIndex != 22) {
			if (stateIndex == 33) {
				if (this.screenX != 0 || this.screenY != 0) {
					this.dispatchFlag((short) 51);
				}
			} else if (stateIndex == 23) {
				stunTimer = (short) ((int) (stunTimer - elapsedMs));
				if (stunTimer <= 0) {
					this.clearFlags(128);
					this.setStateIndex((byte) 4);
					this.setHitBox(World.airHitBox);
				}
			} else if (stateIndex != 25 && stateIndex != 43 && stateIndex != 24
					&& stateIndex != 26) {
				if (stateIndex == 44) {
					// offsetX below -25 or from -25 to 25 excluding 0 picks the (8,6) pair, above
					// 25 picks (9,7), and 0 picks none. Example: -10 gives (8,6) and 30 gives
					// (9,7).
					if (this.offsetX >= -25) {
						if (this.offsetX > 25) {
							this.setPendingIndex(9, 7);
						} else if (this.offsetX != 0) {
							this.setPendingIndex(8, 6);
						}
					} else {
						this.setPendingIndex(8, 6);
					}

					// State 44 becomes state 4 as soon as the vertical speed turns positive.
					if (this.offsetX > 0) {
						this.setStateIndex((byte) 4);
					}
				} else if (stateIndex == 15) {
					// travelY uses prevY minus screenY, so its sign is the reverse of the travelX
					// convention.
					travelX += this.screenX - this.prevX;
					travelY += this.prevY - this.screenY;
					this.setPendingIndex(8, 6);
				} else if (!blocked && this.prevY != this.screenY
						&& this.getType() != 0 && stateIndex != 9
						&& stateIndex != 10 && stateIndex != 5) {
					if (this.offsetX >= -25) {
						if (this.offsetX > 25) {
							this.setPendingIndex(9, 7);
						} else if (this.offsetX != 0) {
							this.setPendingIndex(8, 6);
						}
					} else {
						this.setPendingIndex(8, 6);
					}
				}
			}
		}

		// States 9 and 10 freeze the animation while the sprite is not moving and restart it when
		// it moves, unless the world is paused.
		if ((stateIndex == 9 || stateIndex == 10) && !World.isPaused()) {
			if (this.screenX == this.prevX && this.screenY == this.prevY) {
				sprite.stop();
			} else {
				sprite.resume();
			}
		}

		// Only a pending animation that differs from the current sequence is applied; the listed
		// states keep their own animation but can still be moved to state 4 below.
		if (AnimatedSprite.pendingIndex != -1
				&& AnimatedSprite.pendingIndex != sprite.getSequence()) {
			if (stateIndex != 11 && stateIndex != 8 && stateIndex != 18
					&& stateIndex != 37 && stateIndex != 7) {
				super.setAnimation(AnimatedSprite.pendingIndex);
				this.refreshAll();
			}

			if (!blocked && stateIndex != 4 && stateIndex != 3
					&& stateIndex != 16 && stateIndex != 17 && stateIndex != 8
					&& stateIndex != 15 && stateIndex != 25 && stateIndex != 26
					&& stateIndex != 37 && stateIndex != 7 && stateIndex != 11
					&& stateIndex != 21) {
				this.setStateIndex((byte) 4);
				this.clearFlags(128);
				World.setCameraMode((byte) 1);
			}
		}

		// Snaps to the target inside an open 80-px square. Example: with targetX 100, screenX 61
		// to 139 qualifies.
		if (this.hasStateBit(549755813888L)
				&& this.screenX > this.targetX - 40
				&& this.screenX < this.targetX + 40
				&& this.screenY > this.targetY - 40
				&& this.screenY < this.targetY + 40) {
			this.resetVelocity();
			this.setPosition2(this.targetX, this.targetY);
			this.addExtraFlag(2);
		}

		// Calls World.onSpecialState once, on the frame the sprite enters state 18.
		if (stateIndex != this.lastState) {
			switch (this.stateIndex) {
			case 18:
				World.onSpecialState();
			default:
			}
		}

		this.lastState = this.stateIndex;
	}

	public final void updateCollision() {
		super.updateCollision();
	}

	/**
	 * Maps a code to a single state-bit mask, with -1 for codes that have no bit. Several codes
	 * share a mask, and codes 52 and 53 return theirs only when facing left or right.
	 */
	public final long getStateBit(short s) {
		long l2;
		switch (s) {
		case 0:
			l2 = 2L;
			break;
		case 1:
			l2 = 1L;
			break;
		case 2:
			l2 = 8L;
			break;
		case 3:
			l2 = 4L;
			break;
		case 4:
			l2 = 16L;
			break;
		case 5:
			l2 = 32L;
			break;
		case 6:
		case 67:
			l2 = 64L;
			break;
		case 7:
			l2 = 128L;
			break;
		case 8:
			l2 = 256L;
			break;
		case 9:
			l2 = 512L;
			break;
		case 10:
			l2 = 1024L;
			break;
		case 11:
			l2 = 2048L;
			break;
		case 12:
			l2 = 4096L;
			break;
		case 13:
			l2 = -1L;
			break;
		case 14:
			l2 = -1L;
			break;
		case 15:
			l2 = -1L;
			break;
		case 16:
			l2 = -1L;
			break;
		case 17:
			l2 = -1L;
			break;
		case 18:
			l2 = -1L;
			break;
		case 19:
			l2 = -1L;
			break;
		case 20:
			l2 = -1L;
			break;
		case 21:
			l2 = 2097152L;
			break;
		case 22:
		case 65:
			l2 = 4194304L;
			break;
		case 23:
			l2 = -1L;
			break;
		case 24:
			l2 = -1L;
			break;
		case 25:
			l2 = -1L;
			break;
		case 26:
			l2 = -1L;
			break;
		case 27:
			l2 = -1L;
			break;
		case 28:
			l2 = -1L;
			break;
		case 29:
		case 40:
		case 54:
		case 55:
		case 56:
		case 64:
		case 66:
		case 68:
			l2 = 17179869184L;
			break;
		case 30:
			l2 = -1L;
			break;
		case 31:
			l2 = -1L;
			break;
		case 32:
			l2 = -1L;
			break;
		case 33:
			l2 = 8589934592L;
			break;
		case 34:
			l2 = 536870912L;
			break;
		case 36:
			l2 = -1L;
			break;
		case 37:
			l2 = -1L;
			break;
		case 38:
			l2 = -1L;
			break;
		case 39:
			l2 = -1L;
			break;
		case 41:
			l2 = 1099511627776L;
			break;
		case 42:
		case 69:
			l2 = 2199023255552L;
			break;
		case 43:
			l2 = 8796093022208L;
			break;
		case 44:
			l2 = 17592186044416L;
			break;
		case 45:
			l2 = -1L;
			break;
		case 46:
			l2 = -1L;
			break;
		case 47:
			l2 = -1L;
			break;
		case 48:
			l2 = 562949953421312L;
			break;
		case 49:
			l2 = 1125899906842624L;
			break;
		case 50:
			l2 = 2251799813685248L;
			break;
		case 51:
			l2 = 4503599627370496L;
			break;
		case 52:
			if (this.isFacingLeft()) {
				l2 = 18014398509481984L;
			} else {
				l2 = -1L;
			}
			break;
		case 53:
			if (this.isFacingRight()) {
				l2 = 36028797018963968L;
			} else {
				l2 = -1L;
			}
			break;
		case 57:
			l2 = 64L;
			break;
		case 58:
			l2 = -1L;
			break;
		case 59:
			l2 = -1L;
			break;
		case 60:
			l2 = -1L;
			break;
		case 63:
			l2 = -1L;
			break;
		default:
			l2 = -1L;
		}

		return l2;
	}

	/**
	 * Handles only sprites of type 16, and only outside states 25, 30 and 32 and when the other
	 * sprite lacks flag 65536. It pushes exactly one of the two sprites along x.
	 */
	public final void onHitBy(AnimatedSprite other, int x, int y) {
		switch (other.getType()) {
		case 16:
			if (stateIndex != 25 && stateIndex != 30 && stateIndex != 32
					&& !other.hasFlag(65536)) {
				switch (stateIndex) {
				case 10:
				case 20:
					return;
				case 15:
					this.setStateIndex((byte) 4);
					lastVelocity = this.velocity;
					this.clearFlags(128);
					return;
				case 19:
					return;
				default:
					if (other.touches(this)) {
						boolean b8;
						AnimatedSprite pushed;
						int dx;
						// After a stomp (hitFlag set), the sprite stays put and the other one is
						// pushed back, unless the other's shifted box hits tiles or its path is
						// blocked; in that case this sprite moves instead.
						if (!(b8 = other.hasCollisionFlag((short) 512))
								&& hitFlag
								&& other.visible
								&& this.lacksFlag(65536)) {
							if (AnimatedSprite.rectHitsTiles(
									(short) (other.screenX - x), other.screenY,
									other.hitBox) || b8
									|| !other.hasCollisionFlag((short) 64)
									&& !AnimatedSprite.isPathClear(
											(short) (other.screenX - x), other.screenY,
											other.hitBox)) {
								pushed = this;
								dx = x;
							} else {
								pushed = other;
								dx = -x;
							}
						} else if (!this.hasCollisionFlag((short) 512)
								&& !AnimatedSprite.rectHitsTiles(
										(short) (this.screenX + x), this.screenY,
										this.hitBox)) {
							pushed = this;
							dx = x;
						} else {
							// If this sprite cannot move and the other is invisible, nothing is
							// resolved.
							if (!other.visible) {
								break;
							}
							pushed = other;
							dx = -x;
						}
						World.resolveCollision(pushed, dx, 0, 0, 0);
					}
					break;
				}
			}

			return;
		default:
		}
	}

	/**
	 * Type 16: state 6 from frame 1 damages with attackPower, and state 13 sets bit 22, schedules
	 * code 22 at once and damages for 1. Type 128: the listed states send event 1200 once frame
	 * thresholds are met (state 12 from frame 2, state 7 from frame 3, states 6 and 14 from frame
	 * 1, the others from any frame).
	 */
	public final void onCollidedBy(AnimatedSprite other, int x, int y) {
		switch (other.getType()) {
		case 16:
			if (stateIndex != 25 && stateIndex != 32) {
				switch (stateIndex) {
				case 6:
					if (sprite.getFrameIndex() >= 1) {
						this.stompEnemy((Enemy) other, x, attackPower);
					}
					break;
				case 7:
				case 12:
					break;
				case 13:
					this.setStateBitByCode((short) 22);
					World.schedule((short) 22, 0L, this);
					this.stompEnemy((Enemy) other, x, 1);
				default:
					return;
				}
				return;

			}
			break;
		case 128:
			switch (getStateIndex()) {
			case 6:
			case 7:
			case 8:
			case 12:
			case 13:
			case 14:
			case 30:
			case 37:
				int frame = sprite.getFrameIndex();
				if (stateIndex != 12 || frame >= 2) {
					if (stateIndex != 7 || frame >= 3) {
						if (stateIndex != 6 || frame >= 1) {
							if (stateIndex != 14 || frame >= 1) {
								World.sendEvent((short) 1200, other);
								return;
							}
						}
					}
				}

			default:
			}
		default:
		}
	}

	public static byte getRetryCount() {
		return retryCount;
	}

	/**
	 * Does nothing unless the enemy has flag 1. Damage is sent only in states 8 and 37 or when x
	 * is positive while facing 1 or negative while facing 0, but velocity is reset in every case
	 * that gets past the flag check.
	 */
	private void stompEnemy(Enemy enemy, int x, int power) {
		if (!enemy.lacksFlag(1)) {
			if (getStateIndex() == 8 || getStateIndex() == 37 || x > 0 && facing == 1
					|| x < 0 && facing == 0) {
				enemy.pendingDamage = (byte) power;
				World.sendEvent((short) 504, enemy);
				hitFlag = true;
			}

			this.resetVelocity();
		}

	}

	/**
	 * All checks compare against the old stateIndex, so super.setStateIndex has to come last.
	 * Example: going from 0 to 3 stores screenY as jumpStartY, going from 3 to 4 keeps it, and any
	 * other change sets it to -1.
	 */
	public final void setStateIndex(byte state) {
		short startY;
		if (stateIndex == 0 && state == 3) {
			startY = this.screenY;
			World.jumpStartY = startY;
		} else if (stateIndex != 3 || state != 4) {
			startY = -1;
			World.jumpStartY = startY;
		}

		if (stateIndex == 11) {
			clearCommand((AnimatedSprite) null);
		}

		if (stateIndex == 28) {
			clearCommand((AnimatedSprite) null);
		}

		if (stateIndex == 25) {
			clearCommand((AnimatedSprite) null);
		}

		if (stateIndex == 40) {
			this.setLayer(1);
		}

		if (state == 40) {
			this.setLayer(0);
			this.setFlags(128);
		}

		// Entering state 0 zeroes speeds and lastVelocity, except when coming from state 8 or 15.
		if (state == 0 && stateIndex != 8 && stateIndex != 15) {
			lastVelocity = 0;
			this.resetVelocity();
		}

		if (state == 4 && this.offsetX > 0) {
			carryVelocity = 0;
		}

		super.setStateIndex(state);
	}

	/**
	 * Clears hitFlag and pending animation data, then chooses the animation pair and hit box for
	 * the current state; air states 3 and 15 get the air box, state 35 keeps its box, and
	 * applyPending runs at the end.
	 */
	public final void onFocus(boolean focused) {
		hitFlag = false;
		AnimatedSprite.resetPending(-1, true, false, true, false);
		AnimatedSprite target;
		short[] box;
		switch (stateIndex) {
		case 0:
			setPendingIndex(1, 0);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 1:
			setPendingIndex(3, 2);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 3:
			setPendingIndex(8, 6);
			target = this;
			box = World.airHitBox;
			target.setHitBox(box);
			break;
		case 5:
			setPendingFrame(11, 10, false, true);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 6:
		case 14:
			setPendingFrame(5, 4, false, true);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 13:
			setPendingIndex(14, 13);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 15:
			target = this;
			box = World.airHitBox;
			target.setHitBox(box);
			break;
		case 18:
			setPendingIndex(54, 53);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 26:
			setPendingIndex(11, 10);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 33:
			setPendingIndex(40, 39);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 34:
			setPendingIndex(11, 10);
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		case 35:
			setPendingFrame(54, 53, false, true);
			break;
		case 36:
			AnimatedSprite.pendingIndex = 12;
			target = this;
			box = World.groundHitBox;
			target.setHitBox(box);
			break;
		default:
		}

		this.applyPending();
	}

	public final void paint2(Graphics graphics) {
		super.paint2(graphics);
	}

	/**
	 * Places the sprite at the given cell, sets flags, mode and layer, and loads every tuning
	 * value from the stage parameters; it returns 4 in every case.
	 */
	public final int probeHit(int mapX, int mapY, int cellX, int cellY,
			short[] data) {
		this.setTileMasks(tileMasks);
		this.setExtraFlags(themeColor);
		this.addExtraFlag(131072);
		this.setAllFlags(140037);
		super.setMode((byte) 3);
		this.setPosition(World.cellToX(cellX), World.cellToY(cellY));
		this.setAnchorType((byte) 0);
		this.setLayer(1);
		short[] params = World.loadParams(mapX, mapY);
		originX = params[0];
		maxSpeed = (short) (-params[5]);
		slideSpeed = params[6];
		jumpVelX = (short) (-params[7]);
		jumpVelY = params[8];
		accel = params[9];
		spawnOffsets[0] = World.scale(params[11]);
		spawnOffsets[1] = World.scale(params[12]);
		spawnOffsets[2] = World.scale(params[13]);
		gravity = params[31];
		topSpeed = params[32];
		// Both values come from params[15] plus World.extraLives, cast to a byte.
		lives = maxLives = (byte) (params[15] + World.extraLives);
		lifeCost = 1;
		heldItem = null;
		savedLimit = originX;
		// State 0 is entered before facing and onFocus, so onFocus picks the ground animation and
		// hit box.
		this.setStateIndex((byte) 0);
		this.facing = (byte) params[14];
		this.onFocus(false);
		World.setCameraMode((byte) 0);
		cancelCode = -1;
		return 4;
	}

	/**
	 * Records position and facing only when World allows checkpoints; adjustToSlope runs either
	 * way.
	 */
	public final void storeCheckpoint() {
		if (World.checkpointsEnabled) {
			checkpointX = this.screenX;
			checkpointY = this.screenY;
			checkpointDir = (byte) this.facing;
			World.onCheckpointStored();
		}

		this.adjustToSlope();
	}

	public final void resetState() {
		super.resetState();
		this.setStateIndex((byte) 0);
		World.setCameraMode((byte) 0);
	}

	public final void setTarget(int x, int y, int mode) {}

	/**
	 * Reloads and resets the whole stage, then puts the player back at the checkpoint with full
	 * lives and state 0 before World restarts.
	 */
	public final void restartFromCheckpoint() {
		World.loadStage(World.stageData, false, (byte) 0, (byte) 2);
		World.resetCamera();
		AnimatedSprite.releaseAll();
		AnimatedSprite.clearLists();
		World.resetTriggers();
		World.resetEvents();
		World.resetLayers();
		World.clearMask(8192);
		World.fill(World.stageState, 0);
		World.resetItems();
		World.resetEnemies();
		World.refreshHud();
		World.post((short) 110);
		World.resetEffects();
		World.updateView();
		AnimatedSprite.resolveOverlaps();
		AnimatedSprite.updateAll();
		World.selection = -1;
		// Snaps the y position down to its 16-px row. Example: 37 gives row 2 and y 32.
		int row = checkpointY / 16;
		this.setPosition2(checkpointX, row << 4);
		this.adjustToSlope();
		// Setting prev equal to the current position keeps visitTiles and update from treating the
		// relocation as movement.
		this.prevX = this.screenX;
		this.prevY = this.screenY;
		World.centerCamera();
		World.updateView();
		this.setLayer(1);
		lives = maxLives;
		lifeCost = 1;
		heldItem = null;
		this.resetVelocity();
		this.setStateIndex((byte) 0);
		this.setFacing(checkpointDir);
		World.setCameraMode((byte) 0);
		this.clearFlags(128);
		World.start();
		World.resume();
	}

	/**
	 * States 6, 12 and 14, and state 7 after clearing switched, fall to the tail, which sets bit
	 * 22 and schedules code 22 at once, or calls advanceRetry when pendingReset is set. State 37
	 * zeroes horizontal speed and then shares state 8's move to state 4.
	 */
	public final void onAnimationEnd() {
		switch (stateIndex) {
		case 5:
			this.setStateIndex((byte) 0);
			World.setCameraMode((byte) 0);
			return;
		case 6:
		case 12:
		case 14:
			break;
		case 7:
			switched = false;
			break;
		case 37:
			this.zeroHorizontal();
		case 8:
			this.setStateIndex((byte) 4);
			World.setCameraMode((byte) 1);
			return;
		case 16:
			return;
		case 17:
			return;
		case 19:
			return;
		case 27:
			return;
		case 30:
			this.setStateIndex((byte) 0);
			World.setCameraMode((byte) 0);
			return;
		case 31:
			return;
		case 32:
			return;
		case 35:
			this.setStateIndex((byte) 0);
			this.zeroHorizontal();
			return;
		case 43:
			this.setStateIndex((byte) 0);
		default:
			return;
		}

		if (!pendingReset) {
			this.setStateBits(4194304L);
			World.schedule((short) 22, 0L, this);
			return;
		}

		this.advanceRetry();
		pendingReset = false;
	}

	/**
	 * Keeps heldItem before onDeath clears it. Only a surviving sprite without flag 65536 is
	 * knocked back at 80 (negative for dir 1) and gets code 33 once after 200 ms.
	 */
	private void useItem(byte dir) {
		if (stateIndex == 19) {
			World.setCameraMode((byte) 0);
			this.clearFlags(128);
		} else if (stateIndex == 33) {
			World.setCameraMode((byte) 0);
			this.clearFlags(128);
		}

		AnimatedSprite item = heldItem;
		this.onDeath();
		if (lives > 0) {
			this.reverseIfBlocked(item);
			if (this.lacksFlag(65536)) {
				this.setStateIndex((byte) 34);
				this.clearFlags(128);
				int speed = dir == 1 ? -80 : 80;
				this.velocity = (short) speed;
				World.scheduleOnce((short) 33, 200L, this);
			}
		}

	}

	/**
	 * -1 stands for the current lives; the amount is cast to a byte and registered with event 29.
	 */
	public final void onHit(int amount) {
		if (amount == -1) {
			amount = lives;
		}

		AnimatedSprite.registerEvent((byte) amount, (short) 29, (AnimatedSprite) null);
	}

	private void setEffect(int speed) {
		sprite.setSpeed(speed);
	}

	public final void flushBatch() {
		sprite.stop();
	}

	public final void applyMode(boolean first, boolean second, boolean third) {
		super.applyMode(first, second, third);
	}

	public final void releaseSprite() {
		this.reset();
	}

	public final void notifyManager(long time) {
		super.notifyManager(time);
	}

	public final void paintAt(Graphics graphics, int x, int y) {
		sprite.paint(graphics, x, y);
	}

	public final void setAnimation(int animation) {
		super.setAnimation(animation);
	}

	/**
	 * Each call switches between the two modes. The first swaps in the alternate speeds, clears
	 * the tint and moves to layer 0; the next restores the saved speeds, theme tint, layer 1,
	 * normal animation speed and state 4.
	 */
	public final void toggleSwap() {
		int layer;
		AnimatedSprite target;
		if (!swapped) {
			this.setStateBits(4398046511104L);
			savedWidth = super.walkSpeed;
			savedHeight = super.climbSpeed;
			super.walkSpeed = altWidth;
			super.climbSpeed = altHeight;
			tintColor = 0;
			swapped = true;
			layer = 0;
			target = this;
		} else {
			this.setEffect(100);
			this.setStateIndex((byte) 4);
			this.clearFlags(128);
			World.setCameraMode((byte) 0);
			super.walkSpeed = savedWidth;
			super.climbSpeed = savedHeight;
			tintColor = themeColor;
			swapped = false;
			layer = 1;
			target = this;
		}

		target.setLayer(layer);
	}

	/**
	 * Clears the held item, pending code and retry count, and sets lastState to -1 so the next
	 * update detects a state change.
	 */
	public final void reset() {
		super.reset();
		currentTarget = null;
		heldItem = null;
		cancelCode = -1;
		lastState = -1;
		retryCount = 0;
		sprite.setHidden(false);
	}
}
