/*
 * Drives the player's hero: input commands reach onStateAdded and become walking, jumping,
 * climbing, rail rides, pad launches, attacks and hurt reactions. Each frame update() runs the
 * timers, probes and per-animation logic, and resolveCollisions() scans the nearby 24-unit tiles
 * for shapes and coins. setState() applies side effects before each state change, and
 * onStateChange() picks the animation pair and bounding box for the new state. onTick() reacts
 * when an animation ends, and event 22 (onTimer) when a timed state ends. Four sprite slots hold a
 * normal form and three alternate forms; non-zero slots drain timeLeft, and a spinner overlay
 * picks among them. Nearly every field is static and shared by all these paths, so queryTile must
 * run first to load the stats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Sprite implements GameObject {
    /**
     * Top speed handed to walk() and walkTo(); it equals baseState in slot 0 and altCode in the
     * other slots, and switchSlot and loadGraphics keep it in step with the active slot.
     */
    private static short baseCode;
    /**
     * Percentage of baseCode kept while hitFlag is set: walk() computes baseCode * speedScale /
     * 100, so a base of 120 at 50 gives 60.
     */
    private static short speedScale;
    protected static short baseState;
    private static short altCode;
    /**
     * jumpHeight is stored negated from stats[5], so energy set from it starts the jump moving up;
     * jumpSpeed is the horizontal speed of a jump or hop, negated for direction 1.
     */
    private static short jumpHeight;
    private static short jumpSpeed;
    /**
     * Steering step and speed cap for steerLeft and steerRight while airborne.
     */
    private static short accel;
    private static short maxSpeed;
    /**
     * Height and horizontal speed used in place of jumpHeight and jumpSpeed when jump() runs while
     * the hero is already in state 3.
     */
    private static short jumpNeg;
    private static short altJump;
    /**
     * Top speed for push(), runTo() and the state 12 and 13 charges started by attack().
     */
    private static short pushSpeed;
    /**
     * Horizontal speed remembered while rising in animations 3 and 4; checkSides puts it back
     * whenever an airborne velocity has dropped to zero, so every path that must not resume a
     * sideways drift zeroes it.
     */
    private static short lastSpeedX;
    /**
     * Milliseconds left before command 7 may return the hero to idle; update() counts it down by
     * the tick and clamps it at zero.
     */
    private static long cooldown;
    private static short bonusCount;
    /**
     * Delay before onTick posts event 22 after an attack, used when chooseAttack left a non-zero
     * stateKind.
     */
    private static short attackDelay;
    /**
     * Set when a shape of type 10 to 13 was touched this frame and cleared at the start of every
     * resolveCollisions. While set, walking is slowed, a state 18 knockback gets energy 300, and
     * pending animation changes in update() are held back.
     */
    private static boolean hitFlag = false;
    /**
     * Set by a type 4 hazard contact and cleared at the start of each resolveCollisions; while
     * set, moveLinear adds a downward correction and checkLadder reports the line as blocked.
     */
    private static boolean pushing = false;
    /**
     * Records an attack press that came before the current attack frame advanced; onTick then
     * calls attack() again when the animation ends instead of closing the attack.
     */
    private static boolean pendingSteer = false;
    /**
     * The first command 43 plays state 27 and clears this; later ones go straight to state 28
     * until resetTune sets it again.
     */
    private static boolean canTune = true;
    /**
     * restartFlag and wantSpawn are polled by update() only while animation 0 or 1 runs, and
     * cleared when used.
     */
    public static boolean restartFlag = false;
    public static boolean wantSpawn = false;
    public static boolean holdFlag = false;
    /**
     * Copy of holdFlag taken when a jump starts; while set, update() skips the wall-slide check of
     * animation 16, and it is cleared at the end of every update().
     */
    private static boolean bumped = false;
    protected static boolean fastMode = false;
    /**
     * Result of checkLadder; when false a slot switch chosen on the spinner falls back to slot 0
     * and unlocked slot icons are drawn without the ready overlay.
     */
    private static boolean lineClear = false;
    /**
     * True when enterRail was called on a tile type other than 19; it selects which axis is
     * snapped to the rail and which edge paint() clips against.
     */
    private static boolean sawTarget;
    /**
     * Set by chooseAttack in slot 0 when the left enemy is nearer or no right enemy is in reach;
     * normal-form attacks then face and move toward that side.
     */
    private static boolean flipped = false;
    /**
     * Set once a strike has been sent during the current state and cleared by onStateChange;
     * bump() lets an active enemy be shoved only after it.
     */
    protected static boolean swapped = false;
    /**
     * Makes the dash impulse of animation 7 fire once per animation; onTick clears it when the
     * animation ends.
     */
    private static boolean dashDone = false;
    /**
     * Current lives, the count restored by restartFromCheckpoint, and the starting count;
     * queryTile sets all three to stats[15] plus Game.extraLives.
     */
    public static byte lives;
    public static byte maxLives;
    public static byte startLives;
    /**
     * Lives removed by the next loseLife(), which resets it to 1. In a non-zero slot a hit costs
     * multiplier * curRate of timeLeft, and a value of -1 makes the hit fatal.
     */
    protected static byte multiplier;
    protected static Sprite targetSprite;
    /**
     * Damage of the state 6 and 14 strikes; onStateChange also picks one of four attack animations
     * for levels 1, 2, 3 and any other value.
     */
    public static byte weaponLevel = 1;
    /**
     * Per-form damage values copied from stats[25] to stats[30] in queryTile.
     */
    private static byte chargeDamage;
    private static byte shotDamage;
    private static byte quakeDamage;
    private static byte burstHitDamage;
    private static byte burstDamage;
    private static byte beamHitDamage;
    /**
     * Energy cap and current energy of the alternate forms, both in stats units shifted left by
     * 10; updateTimer drains timeLeft in non-zero slots and refills it toward maxTime at regenRate
     * in slot 0.
     */
    public static int maxTime;
    public static int timeLeft;
    private static int regenRate;
    /**
     * Per-slot drain per second (cost) and per-hit loss (rate), shifted left by 10 like timeLeft;
     * switchSlot copies the active slot's pair into curCost and curRate.
     */
    private static int cost1;
    private static int rate1;
    private static int cost3;
    private static int rate3;
    private static int cost2;
    private static int rate2;
    private static int curCost;
    private static int curRate;
    public static int reserve;
    /**
     * Coins held: resolveCollisions adds one per marked cell up to 999, and command 47 spends
     * them.
     */
    public static short bonus;
    /**
     * Selects how command 47 stuns: 0 does nothing, 1 steers only the nearest enemy, and 3 or more
     * ignores the vertical range check.
     */
    public static byte fireMode;
    /**
     * Shape found by the latest collision pass; its type in index 3 picks the reaction after the
     * scan (1 locks, 2 hangs on a side).
     */
    private static short[] hitShape;
    /**
     * Distance moved since launchFromPad, x counted in the direction of motion's sign and y
     * positive upward; update() compares the absolute values with limitX and limitY.
     */
    private static short trackX;
    private static short trackY;
    /**
     * Flight range of the last pad; zero means no limit on that axis, and a non-zero limitX also
     * stops air steering during the launch animation.
     */
    private static short limitX;
    private static short limitY;
    /**
     * Launch start point and speeds taken from the pad by setLaunch and applied by launchFromPad.
     */
    private static short startVelX;
    private static short startEnergy;
    private static short pathX;
    private static short pathY;
    /**
     * True for a pad of kind 5; launchFromPad then removes state bits 11 and 12 for the flight.
     */
    private static boolean wallFlag;
    /**
     * Attack choice written by chooseAttack: 0 when nothing is in reach, 1 close, 2 further, 3 an
     * enemy behind during animation 12. update() resets it to 0 unless skipNext was set.
     */
    protected static byte stateKind = 0;
    /**
     * Set by onEnemyNear or chooseAttack so that the next update() keeps stateKind instead of
     * clearing it.
     */
    private static boolean skipNext = false;
    /**
     * Horizontal speed stopMoving restores while airborne (animations 3, 4 and 15), so releasing a
     * direction in the air keeps the launch or jump speed.
     */
    private static short lastVelX;
    /**
     * Close, middle and far reach used by chooseAttack; queryTile replaces these defaults with
     * stats[11] to stats[13], scaled the same way.
     */
    private static short[] shotRanges = {Game.scaleDistance((short) 24), Game.scaleDistance((short) 48), Game.scaleDistance((short) 100)};
    /**
     * Nearest enemy in reach on each side as kept by onEnemyNear; leftSprite is dropped on every
     * updateFlags, rightSprite by validateRight.
     */
    private static Sprite leftSprite;
    private static Sprite rightSprite;
    /**
     * Prompt bar drawn above the hero; showPrompt sets its animation and keys, hidePrompt hides
     * it, and update() advances it.
     */
    private static Sprite2 barSprite;
    /**
     * Command of the prompt now shown, or -1 when none; showPrompt ignores a repeat of it.
     */
    protected static short lastState;
    /**
     * Sprite that asked for the current prompt; only it, or a null caller, may hide it.
     */
    private static Sprite lastSource = null;
    /**
     * Loader that has swallowed the hero in state 21; cleared when he comes out or dies.
     */
    private static Loader pendingLoader;
    /**
     * Enemy currently holding the hero in state 25; it is told to letGo whenever the hold ends.
     */
    public static Damageable pendingTarget;
    /**
     * Distance the hero steps away when a hold ends; 72 for a walker and 0 for trails and
     * carriers.
     */
    private static short pendingDelay;
    /**
     * Shared counter whose meaning depends on the state: distance still to travel in state 24,
     * presses still needed to break a hold, slot 1 quakes done, or burst rounds fired. Each entry
     * into one of these resets it.
     */
    private static int hitsLeft;
    /**
     * Destination for rail entry, a beacon jump, a ledge climb and a dash.
     */
    private static short targetX;
    private static short targetY;
    /**
     * Launch speeds read from the last beacon; command 38 hands them to launch().
     */
    private static short hintX;
    private static short hintY;
    /**
     * Drawn in place of the hero while in state 24; created by onReset and released by release().
     */
    private static Sprite2 barSprite2;
    /**
     * Rail exit speed, entry time left in ms, rail-centred start position, and the clip edge
     * paint() uses during entry.
     */
    private static short railSpeed;
    private static short railTimer;
    private static short railX;
    private static short railY;
    private static short railEdge;
    /**
     * Turret the hero sits in during state 48; its angle and force drive the launch of command 60.
     */
    protected static Turret aimArc;
    /**
     * Horizontal step away from a side that is not a wall while hanging in animation 9.
     */
    private static short nudge = (short) Game.scale(10);
    /**
     * Milliseconds during which update() skips the ledge probe, set after commands 51 to 53 step
     * the hero off a ledge.
     */
    private static short climbCooldown;
    /**
     * Second sprite drawn over the main one; every playback helper in this class applies to both
     * when it exists.
     */
    private static Sprite2 extraSprite;
    // The boss arena keeps the respawn point at the last checkpoint; the restart reads landX/landY,
    // which saveCheckpoint sets, so these two are only that arena's record of it.
    static short respawnPoint;
    static short checkpoint;
    /**
     * Position and facing restored by restartFromCheckpoint; the row is taken from landY and the
     * hero is then snapped to the ground.
     */
    private static short landX;
    private static short landY;
    private static byte savedFacing;
    private static short savedBonus;
    private static int savedTime;
    /**
     * Slot mask, energy and coin count stored with a checkpoint.
     */
    private static byte savedFlags = 15;
    /**
     * Coin marks packed seven per byte by saveCheckpoint.
     */
    public static byte[] savedMap;
    /**
     * x where death began; update() keeps the dying hero swaying within 24 units of it.
     */
    private static short snapX;
    /**
     * Alternates 0 and 1 between burst rounds so each fan uses the other arc.
     */
    private static byte turn = 0;
    /**
     * Projectile the hero is holding or steering; slot 1 carries it along through moveShot.
     */
    protected static Projectile2 currentShot;
    /**
     * Where a stun dash began, returned to when the dash ends without a target.
     */
    private static short retreatX;
    private static short retreatY;
    private static byte retreatFacing;
    /**
     * Per-frame dash step and the number of steps left, computed by startDash.
     */
    private static short stepX;
    private static short stepY;
    private static short stepCount;
    /**
     * Enemy chosen as the dash target, or null when the dash goes back to the start.
     */
    private static Sprite foundSprite;
    /**
     * Turns done in the state 41 spin; onTimer ends the spin after four, or after two in fireMode
     * 1.
     */
    private static byte attackCount;
    /**
     * Manual flashing of the prompt bar used when showPrompt got anim 2: two frame flips, then a
     * 700 ms pause.
     */
    private static long waitAcc = 0L;
    private static int loopCount = 0;
    private static int loopIndex = 0;
    private static boolean loopOn = false;
    /**
     * Time spent without moving in animation 12 or 13; past 500 ms update() calls onTimer to end
     * the state.
     */
    private long holdTime;
    /**
     * Set by markMoved whenever a move command was handled.
     */
    public static boolean activeThisFrame = false;
    public static boolean pendingRelease = false;
    /**
     * One bit per unlocked slot; 15 unlocks slots 0 to 3.
     */
    public static byte slotMask = 15;
    public static byte activeSlot = 0;
    /**
     * Spinner images: padlock, the slot 0 icon, the ready overlay and the frame behind every slot.
     */
    private static Image lockedIcon;
    private static Image baseIcon;
    private static Image readyIcon;
    private static Image slotFrame;
    /**
     * Spinner radius, angle in degrees, blink time left, phase (0 opening, 1 settled, 2 blinking,
     * 3 closing), and the slot switched to when it closes.
     */
    private static int spinOffset;
    private static int spinAngle;
    private static int blinkTimer;
    private static int spinState;
    private static int spinSlot;
    /**
     * Probe sprite reused by checkLadder to test the space between the stand box and the small
     * box.
     */
    private static Ladder ladder;
    /**
     * Table passed to setFrames in queryTile.
     */
    protected static final long[] frameMasks = {492598928081023L, 26308771967L, 562976260096127L, 153122473766820336L,
            153122473766820224L, 536870912L, 17716740208L, 562967672258672L, 17716740224L, 30056382464L,
            1688876169027584L, 3298534883328L, 17718837360L, 536871027L, 17718837360L, 144115205792602112L,
            9007224487673984L, 17716740224L, 17716740336L, 17179869184L, 541065216L, 34363932672L, 1254130450432L, 0L,
            0L, 292057776128L, 536871040L, 1116693585920L, 18708879630336L, 4194304L, 0L, 17179869184L, 0L,
            60798612149370880L, 9126805504L, 17716740096L, 4194304L, 536870912L, 0L, 281474980904960L, 4194304L,
            4194304L, 72057594042122240L, 4194304L, 153122473766820224L, 0L, 0L, 281474976710656L, 864691145635004416L,
            17179869184L};
    /**
     * Per-slot storage: two sprites at indices slot*2 and slot*2+1 and one byte per slot in the
     * other arrays; there is room for five slots and loadGraphics fills 0 to 3.
     */
    private static Sprite2[] savedSprites = new Sprite2[10];
    private static byte[] savedSubIndex = new byte[5];
    private static byte[] savedGroup = new byte[5];
    private static byte[] savedAnimIndex = new byte[5];
    /**
     * State entered when a timed action (state 43) or a state 20 stagger ends; for state 43, -1
     * instead fires event 2410 and returns to idle.
     */
    private static byte queuedCommand;
    public static boolean tuneReady;
    private byte lastAnim;
    /**
     * Attack counter; strike() compares it with the enemy's lastStage so the hit sound plays once
     * per attack.
     */
    private static byte actionCount;
    /**
     * Mask set in queryTile and restored into stateMask when toggleSlow ends the slow mode.
     */
    public static int musicId = 1154194;
    public static boolean slowed;
    /**
     * Flying speed caps used while slowed, and the normal caps saved by toggleSlow for restoring.
     */
    private static short slowSpeed = 350;
    private static short savedSpeed;
    private static short slowMax = 350;
    private static short savedMax;

    /**
     * Builds the prompt bar hidden, loads the four spinner images and fills energy; the hero
     * becomes the listener of extraSprite.
     */
    public GameScreen() {
        (barSprite = Sprite2.createSprite(36)).startLoop();
        barSprite.setHidden(true);
        lockedIcon = Game.loadSprite((short) 25096);
        baseIcon = Game.loadSprite((short) 25090);
        readyIcon = Game.loadSprite((short) 25097);
        slotFrame = Game.loadSprite((short) 25095);
        timeLeft = maxTime;
        (extraSprite = Sprite2.createSprite(6)).setListener(this);
    }

    /**
     * Stores the current sprite pair and animation indices in the given slot; loadSlot is its
     * exact reverse, so a slot must be saved before it is loaded.
     */
    private void saveSlot(int slot) {
        savedSprites[slot << 1] = sprite;
        savedSprites[(slot << 1) + 1] = extraSprite;
        savedSubIndex[slot] = subIndex;
        savedGroup[slot] = group;
        savedAnimIndex[slot] = animIndex;
    }

    private void loadSlot(int slot) {
        sprite = savedSprites[slot << 1];
        extraSprite = savedSprites[(slot << 1) + 1];
        subIndex = savedSubIndex[slot];
        group = savedGroup[slot];
        animIndex = savedAnimIndex[slot];
    }

    /**
     * With allSlots set, the sprites of every form are loaded and slot 0 is left active; without
     * it, the base load replaces the current sprites, and a hero in an alternate form is put back
     * in slot 0.
     */
    public final void loadGraphics(int setId, int animId, int palette, boolean allSlots) {
        super.loadGraphics(setId, animId, palette, allSlots);
        if (allSlots) {
            saveSlot(0);
            // The references are cleared before each further load, so the sprites just saved for
            // the previous slot are not the ones the next load starts from.
            sprite = null;
            extraSprite = null;
            super.loadGraphics(11, 2818, palette, true);
            saveSlot(1);
            sprite = null;
            extraSprite = null;
            super.loadGraphics(11, 2817, palette, true);
            saveSlot(2);
            sprite = null;
            extraSprite = null;
            super.loadGraphics(11, 2819, palette, true);
            saveSlot(3);
            // Slot 0 goes back on screen after the three alternate sets are stored.
            loadSlot(0);
            Game.setCurrentScene(this);
        } else if (activeSlot != 0) {
            hitsLeft = 0;
            activeSlot = 0;
            loadSlot(activeSlot);
            fastMode = false;
            baseCode = baseState;
            Game.setInputMode((byte) 0);
        }
        extraSprite.setAnimation(getDuration());
    }

    public static boolean isSlotUnlocked(int slot) {
        return (slotMask & 1 << slot) != 0;
    }

    /**
     * A switch needs the slot's bit in slotMask and a different slot; hitsLeft is reset because
     * its meaning is tied to the form being left.
     */
    public final void switchSlot(int slot) {
        if ((slotMask & 1 << slot) == 0) return;
        if (activeSlot == slot) return;

        hitsLeft = 0;
        // The top edge is recorded before the new sprite's bounds apply, for the realignment
        // below.
        int prevTop = getTop();
        activeSlot = (byte) slot;
        loadSlot(activeSlot);
        onStateChange(false);
        if (activeSlot == 0) fastMode = false;
        Game.spawnPuff(posX, posY);
        if (activeSlot != 0) {
            Game.spawnPuff(posX - 24, posY - 24);
            Game.spawnPuff(posX + 24, posY - 24);
        }
        if (activeSlot == 0) {
            Game.onNormalForm();
            baseCode = baseState;
            dropShot(true);
            // Back in slot 0 the box changes size; adding prevTop - getTop() puts the top edge
            // back where it was, so a top that moved from 100 to 80 shifts posY by 20.
            posY += prevTop - getTop();
            setState((byte) 4);
            Game.setInputMode((byte) 1);
            Game.cancelEvent((short) 7);
        } else {
            Game.onAltForm();
            baseCode = altCode;
        }
        // Slot 0 leaves curCost and curRate as they were; updateTimer and the hurt paths read them
        // only in non-zero slots.
        switch (activeSlot) {
            case 1: {
                curCost = cost1;
                curRate = rate1;
                break;
            }
            case 2: {
                curCost = cost2;
                curRate = rate2;
                break;
            }
            case 3: {
                curCost = cost3;
                curRate = rate3;
                break;
            }
            default:
                return;
        }
    }

    /**
     * True whenever a slot other than 0 is active; most movement commands are refused in that
     * case.
     */
    public static boolean isMovingUp() {
        return activeSlot != 0;
    }

    /**
     * Decides whether a spinner switch may keep the chosen slot, by moving the probe from the
     * stand box to the small box and checking whether it ends blocked. Always false during a boss
     * fight or while pushing.
     */
    public final void checkLadder() {
        spinOffset = 0;
        spinAngle = 0;
        spinState = 0;
        boolean clear;
        if (!Game.hasBoss() && !pushing) {
            if (ladder == null) {
                ladder = new Ladder();
            }
            ladder.setStart(posX, posY, Game.standBox);
            ladder.setEnd(posX, posY, Game.smallBox);
            // The probe resolves collisions once, then clears blocked and resolves again, so only
            // the second pass decides.
            ladder.resolveCollisions();
            ladder.blocked = false;
            ladder.resolveCollisions();
            // A probe that was pushed down while holdFlag is set also counts as blocked.
            if (ladder.prevY < ladder.posY && holdFlag) {
                ladder.blocked = true;
            }
            clear = !ladder.blocked;
        } else {
            clear = false;
        }
        lineClear = clear;
    }

    /**
     * -1 keeps the current slot. The spinner starts in phase 2 at full radius and angle 180,
     * blinking the target slot for 500 ms before closing.
     */
    public static void startSlotSwitch(int slot) {
        if (slot == -1) slot = activeSlot;
        spinSlot = lineClear ? slot : 0;
        spinState = 2;
        blinkTimer = 500;
        // The radius is a third of the shorter screen side, matching the value phase 0 settles on.
        spinOffset = (Game.getScreenWidth() < Game.getScreenHeight() ? Game.getScreenWidth() : Game.getScreenHeight()) / 3;
        spinAngle = 180;
    }

    /**
     * Advances the spinner by tick ms and returns true only once it has settled in phase 1.
     */
    public final boolean updateSpinner(long tick) {
        switch (spinState) {
            case 0: {
                // Both angle and radius move linearly over 500 ms: with tick 50 the angle gains 18
                // degrees, and on a 240-unit side the radius gains 8, so after 500 ms it reaches
                // 180 degrees and 80 units.
                spinAngle += (int) (180L * tick / 500L);
                int size = Game.getScreenWidth() < Game.getScreenHeight() ? Game.getScreenWidth() : Game.getScreenHeight();
                spinOffset = spinOffset + (int) (size * tick / 1500L);
                if (spinAngle >= 180) {
                    spinAngle = 180;
                    spinOffset = (Game.getScreenWidth() < Game.getScreenHeight() ? Game.getScreenWidth() : Game.getScreenHeight()) / 3;
                    spinState = 1;
                }
                break;
            }
            case 1: {
                return true;
            }
            case 2: {
                // Phase 2 only counts down the blink time, which paintSlot uses to flash the
                // chosen slot.
                if ((blinkTimer -= (int) tick) <= 0) {
                    blinkTimer = 0;
                    spinState = 3;
                }
                break;
            }
            case 3: {
                // Closing mirrors phase 0; at angle 0 the slot switch happens and play resumes.
                spinAngle -= (int) (180L * tick / 500L);
                int size = Game.getScreenWidth() < Game.getScreenHeight() ? Game.getScreenWidth() : Game.getScreenHeight();
                spinOffset = spinOffset - (int) (size * tick / 1500L);
                if (spinAngle <= 0) {
                    spinAngle = 0;
                    spinOffset = 0;
                    spinState = 1;
                    switchSlot(spinSlot);
                    Game.resumeGame();
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Draws one spinner slot centred on the point; anchor 3 is Graphics.HCENTER |
     * Graphics.VCENTER.
     */
    private static void paintSlot(Graphics g, int colX, int colY, int index) {
        // During the blink the chosen slot is skipped whenever blinkTimer % 50 is below 25, so it
        // flashes in 50 ms cycles.
        if (spinState == 2 && spinSlot == index && blinkTimer % 50 < 25) {
            return;
        }
        Image icon;
        if (index == 0) {
            g.drawImage(slotFrame, colX, colY, 3);
            icon = baseIcon;
        } else if ((slotMask & 1 << index) == 0) {
            g.drawImage(slotFrame, colX, colY, 3);
            icon = lockedIcon;
        } else {
            g.drawImage(slotFrame, colX, colY, 3);
            Sprite2 s = savedSprites[index * 2];
            // An unlocked slot shows its saved sprite in animation 15, and the sprite's own
            // animation is put back right after drawing.
            int anim = s.getAnimation();
            s.setAnimation(15);
            s.draw(g, colX, colY);
            s.setAnimation(anim);
            // The ready overlay appears only when checkLadder found the line blocked.
            if (lineClear) return;
            icon = readyIcon;
        }
        g.drawImage(icon, colX, colY, 3);
    }

    /**
     * Places the four slots at quarter turns around the screen centre; sin and cos are divided by
     * 1000, so the offsets grow with spinOffset and rotate with spinAngle.
     */
    public static void paintSpinner(Graphics g) {
        int cx = Game.getScreenWidth() / 2;
        int cy = Game.getScreenHeight() / 2;
        int i = spinOffset * Game.sin(spinAngle) / 1000;
        int j = spinOffset * Game.cos(spinAngle) / 1000;
        paintSlot(g, cx + i, cy - j, 0);
        paintSlot(g, cx - i, cy + j, 1);
        paintSlot(g, cx + j, cy + i, 2);
        paintSlot(g, cx - j, cy - i, 3);
    }

    /**
     * Starts a scripted action in state 43 that ends by entering the queued command's state.
     * Animation 32 with hints on and tuneReady also shows the tune hint.
     */
    public final void playAction(int anim, int delay, byte command) {
        if (Game.hintsEnabled && tuneReady && anim == 32) {
            Game.showTuneHint();
        }
        setState((byte) 43);
        queuedCommand = command;
        setAnimation(anim);
        // A delay of -1 means the action ends with the animation through onTick, not with
        // a timer.
        if (delay == -1) {
            applyFlags(false, true, true);
            return;
        }
        applyFlags(true, false, false);
        // Every pending event 22 is cancelled first, so the timer posted next is the only one that
        // ends the action.
        while (Game.cancelEvent((short) 22)) {
        }
        Game.postEventOnce((short) 22, delay, null);
    }

    /**
     * Shows the prompt bar for a command with an animation and up to two key images from
     * Game.tileRemap, unless that command is already shown or it is command 45 in an alternate
     * form.
     */
    public static void showPrompt(short command, short anim, int keyIndex, Sprite source) {
        if (command != lastState && (command != 45 || !isMovingUp())) {
            loopOn = false;
            lastSource = source;
            barSprite.setHidden(false);
            lastState = command;
            // Animation 2 asks for the manual two-frame flash driven by update(), shown on
            // animation 0.
            if (anim == 2) {
                loopCount = 0;
                loopIndex = 0;
                loopOn = true;
                anim = 0;
            }
            barSprite.setAnimation(anim);
            byte[] keyBytes;
            if (keyIndex == -1) {
                keyBytes = null;
            } else {
                // tileRemap keeps two entries per key index. A second entry of -1 means only one key
                // is shown.
                int idx = keyIndex << 1;
                byte k1 = Game.tileRemap[idx];
                byte k2 = Game.tileRemap[idx + 1];
                if (k2 == -1) {
                    keyBytes = new byte[1];
                    keyBytes[0] = k1;
                } else {
                    keyBytes = new byte[2];
                    keyBytes[0] = k1;
                    keyBytes[1] = k2;
                }
            }
            barSprite.setKeys(keyBytes);
            barSprite.startLoop();
        }
    }

    /**
     * A sprite that did not raise the prompt cannot hide it; a null caller always can. Resetting
     * lastState lets the next showPrompt of any command through.
     */
    public static void hidePrompt(Sprite src) {
        if (src != null && src != lastSource) {
            return;
        }
        barSprite.setHidden(true);
        lastState = -1;
    }

    /**
     * Starts a jump in slot 0: dir 1 gives negative horizontal speed, dir 0 positive, and any
     * other value a straight jump that keeps the facing.
     */
    private void jump(int dir) {
        if (isMovingUp()) {
            return;
        }
        // The jump box must fit; if it overlaps something solid the stand box is restored and no
        // jump happens.
        setBounds(Game.jumpBox);
        if (overlapsSolid()) {
            setBounds(Game.standBox);
            return;
        }
        int height = jumpHeight;
        // A drop while holdFlag is set shortens the jump by the negative ticks.
        if (holdFlag && ticks < 0) {
            height += ticks;
        }
        ticks = 0;
        short vel = jumpSpeed;
        lastSpeedX = 0;
        Game.playJump();
        // A jump requested while already in state 3 uses the second set of values, turns to dir,
        // moves to state 44 and posts event 67 at once.
        if (getState() == 3) {
            height = jumpNeg;
            vel = altJump;
            setFacing((byte) dir);
            setState((byte) 44);
            Game.postEvent((short) 67, 0L, this);
        } else {
            setState((byte) 3);
            // The first jump records holdFlag in bumped and clears it.
            bumped = holdFlag;
            holdFlag = false;
        }
        if (dir == 1) {
            velocity = (short) -vel;
            elapsed = 0;
        } else if (dir == 0) {
            velocity = vel;
            elapsed = 0;
        } else {
            velocity = 0;
            elapsed = 0;
            dir = facing;
        }
        setFacing((byte) dir);
        // energy carries the vertical speed; it starts from the (negative) height.
        energy = (short) height;
        lastTick = 0;
        Game.setInputMode((byte) 1);
        lastVelX = velocity;
    }

    /**
     * Pushes the hero off a wall toward dir at jumpSpeed with no vertical speed, falling in state
     * 4.
     */
    private void hop(byte dir) {
        clearFlag(128);
        velocity = (short) (dir == 1 ? -jumpSpeed : (int) jumpSpeed);
        setState((byte) 4);
        lastVelX = velocity;
        setFacing(dir);
        energy = 0;
        lastTick = 0;
        Game.setInputMode((byte) 1);
    }

    /**
     * Hangs the hero on the tile at his leading top corner, the right edge for facing 0 and the
     * left edge otherwise, snapped to that tile's column edge and surface height.
     */
    private void grabLedge() {
        int lineY = posY + renderBounds[1];
        int edgeX;
        if (facing == 0) {
            edgeX = posX + renderBounds[0] + renderBounds[2];
        } else {
            edgeX = posX + renderBounds[0];
        }
        // For an edge at x 100, col is 4, and with facing 0 the hero is placed at x 4*24+23 = 119.
        int col = edgeX / 24;
        int row = lineY / 24;
        setState((byte) 19);
        int h = Game.tileHeight(col, row);
        setPosition(col * 24 + (facing == 0 ? 23 : 0), row * 24 + h);
        Game.setInputMode((byte) 6);
        addFlag(128);
        stop();
    }

    /**
     * In slot 1 a held shot moves with the hero by the same delta.
     */
    public final void onXChanged(int dx) {
        super.onXChanged(dx);
        if (isMovingUp() && activeSlot == 1) {
            moveShot(dx, 0);
        }
    }

    public final void onYChanged(int dy) {
        super.onYChanged(dy);
        if (isMovingUp() && activeSlot == 1) {
            moveShot(0, dy);
        }
    }

    /**
     * Shifts the held shot, and with flag 1024 its target or else, with flag 4096, its start
     * point, so its own path moves along too.
     */
    private static void moveShot(int dx, int dy) {
        if (currentShot != null) {
            currentShot.setPosition(currentShot.posX + dx, currentShot.posY + dy);
            if (currentShot.hasFlag(1024)) {
                currentShot.targetX += dx;
                currentShot.targetY += dy;
                return;
            }
            if (currentShot.hasFlag(4096)) {
                currentShot.startX += dx;
                currentShot.startY += dy;
            }
        }
    }

    /**
     * Remembers the rising speed for checkSides, then reports whether the hero faces away from
     * dir.
     */
    private boolean isTurning(byte dir) {
        if (energy < 0 && (animation == 3 || animation == 4)) {
            lastSpeedX = velocity;
        }
        return facing != dir;
    }

    /**
     * Reacts to one overlapped shape: shape[3] is the shape's type and shape[0] its kind, while tx
     * and ty are the push-out offsets. Animations 25, 40 and 42 ignore shapes.
     */
    public final void onHitShape(short[] shape, int tx, int ty, int xOrigin, int yOrigin) {
        if (animation == 40 || animation == 42) {
            return;
        }
        if (animation == 25) {
            return;
        }
        switch (shape[3]) {
            case 1: {
                hitShape = shape;
                return;
            }
            case 2: {
                // A side shape pushes the hero out 3 units short of the full offset, so the box
                // stays 3 units into the side, and flag2 16 or 32 records which side was hit.
                if (tx > 0) {
                    shiftX(tx - 3);
                    addFlag2((short) 16);
                } else if (tx < 0) {
                    shiftX(tx + 3);
                    addFlag2((short) 32);
                }
                hitShape = shape;
                return;
            }
            case 3: {
                // A type 3 shape carries the hero unless in animation 23 or 24; an upward push
                // means he stands on it.
                if (animation != 23 && animation != 24) {
                    Game.moveBy(this, tx, ty, xOrigin, yOrigin);
                    if (ty < 0) {
                        addFlag2((short) 8);
                        addStateBit((short) 7);
                        return;
                    }
                }
                break;
            }
            default: {
                boolean handled = false;
                switch (shape[0]) {
                    case 2: {
                        // Kinds 2 and 3 report a contact against the facing, which below turns a
                        // jump into a wall slide.
                        handled = isTurning((byte) 1);
                        Game.moveBy(this, tx, ty, xOrigin, yOrigin);
                        break;
                    }
                    case 3: {
                        handled = isTurning((byte) 0);
                        Game.moveBy(this, tx, ty, xOrigin, yOrigin);
                        break;
                    }
                    case 6:
                    case 7: {
                        if (animation == 3 || animation == 4) {
                            lastSpeedX = velocity;
                        }
                        // Kinds 6 and 7 turn into a ledge grab when the hero is in state 9, and
                        // push him out in any state but 19.
                        if (getState() == 9) {
                            grabLedge();
                            break;
                        }
                        if (getState() != 19) {
                            Game.moveBy(this, tx, ty, xOrigin, yOrigin);
                        }
                        break;
                    }
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        // Hazards act once per frame and not while hanging in state 9. In state 1
                        // knockback happens only when pushed from the front; state 10 never gets
                        // knockback, and type 4 marks the hero as pushing instead.
                        if (!hitFlag && getState() != 9) {
                            boolean knockback = energy != 0;
                            if (shape[3] == 4) {
                                knockback = false;
                                pushing = true;
                                Game.fireEvent((short) 7);
                                tx = 0;
                            } else if (getState() == 1) {
                                knockback = tx > 0 && facingLeft() || tx < 0 && facingRight();
                            } else if (getState() == 10) {
                                knockback = false;
                            }
                            Game.moveBy(this, tx, ty, xOrigin, yOrigin);
                            hitFlag = true;
                            if (knockback) {
                                setState((byte) 18);
                                Game.setInputMode((byte) 0);
                                if (tx < 0) {
                                    setFacing((byte) 1);
                                } else {
                                    setFacing((byte) 0);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        if (animation == 3 || animation == 4) {
                            lastSpeedX = velocity;
                        }
                        Game.moveBy(this, tx, ty, xOrigin, yOrigin);
                        break;
                    }
                }
                // A wall contact while rising in animation 3 or 44 starts a wall slide in state 16
                // and posts event 32 after 1 s.
                if (handled && (animation == 3 || animation == 44)) {
                    setState((byte) 16);
                    Game.setInputMode((byte) 4);
                    Game.postEventOnce((short) 32, 1000L, null);
                }
                // An upward push with no hazard means landing, so event 7 is fired.
                if (!hitFlag && ty < 0) {
                    Game.fireEvent((short) 7);
                }
                if (animation == 26) {
                    setState((byte) 4);
                    stop();
                    Game.setInputMode((byte) 0);
                    clearFlag(128);
                }
                if (animation == 15) {
                    // A launch continues when the push goes along its motion on either axis;
                    // otherwise it ends in a fall that keeps the current speed.
                    if (energy < 0 && ty < 0 || velocity < 0 && tx < 0 || energy > 0 && ty > 0 || velocity > 0 && tx > 0) {
                        return;
                    }
                    setState((byte) 4);
                    lastVelX = velocity;
                    clearFlag(128);
                }
                break;
            }
        }
    }

    /**
     * Runs once per move: collects coins in the tiles covered, then either advances a rail ride or
     * tests every overlapped tile and object shape, and finally acts on the shape kept in
     * hitShape.
     */
    public final void resolveCollisions() {
        int actL = posX + bounds[0];
        int actT = posY + bounds[1];
        int actR = posX + bounds[0] + bounds[2];
        int actB = posY + bounds[1] + bounds[3];
        // These per-frame flags are rebuilt by this scan.
        hitFlag = false;
        pushing = false;
        int hitL = prevX + box[0];
        int hitT = prevY + box[1];
        int hitR = prevX + box[0] + box[2];
        int hitB = prevY + box[1] + box[3];
        // The tile range to scan covers both this frame's bounds and last frame's box, so
        // a fast move cannot pass through a tile between frames. The +1 makes the right and bottom
        // limits exclusive.
        int cL = actL / 24;
        int cT = actT / 24;
        // For a box spanning x 30 to 70, cL is 1 and cR is 70/24+1 = 3, so columns 1 and 2 are
        // scanned.
        int cR = actR / 24 + 1;
        int cB = actB / 24 + 1;
        int hL = hitL / 24;
        int hT = hitT / 24;
        int hR = hitR / 24 + 1;
        int hB = hitB / 24 + 1;
        if (hL < cL) cL = hL;
        if (cR < hR) cR = hR;
        if (hT < cT) cT = hT;
        if (cB < hB) cB = hB;
        hitShape = null;
        // The limits are clamped to the map here, before the coin scan indexes cellMarks with
        // them. cR and cB are exclusive, so they are clamped to the width and height rather than
        // to width - 1.
        if (cL < 0) cL = 0;
        if (cR >= Game.mapWidth) cR = Game.mapWidth;
        if (cT < 0) cT = 0;
        if (cB >= Game.mapHeight) cB = Game.mapHeight;
        // Each marked cell is collected once: the coin count rises (capped at 999), the coin event
        // fires and the mark is cleared.
        if (Game.cellMarks != null) {
            int offset = Game.mapWidth * cT;
            for (int row = cT; row < cB; row++) {
                for (int col = cL; col < cR; col++) {
                    if (Game.cellMarks[offset + col]) {
                        if (++bonus > 999) bonus = 999;
                        Game.onCoinCollected();
                        Game.fireEvent((short) 114);
                        Game.spawnCoinEffect(col * 24 + 12, (row + 1) * 24 + 12, facing == 1 ? 2 : 1);
                        Game.cellMarks[offset + col] = false;
                    }
                }
                offset += Game.mapWidth;
            }
        }
        // On a rail the frame's travel is added to hitsLeft and replayed from the last position in
        // steps of at most one tile, checking the tile under each step.
        if (getState() == 24) {
            hitsLeft += Game.abs(posX - prevX) + Game.abs(posY - prevY);
            posX = prevX;
            posY = prevY;
            boolean again;
            do {
                // A remainder of 12 or less waits for the next frame, so 30 units of travel take
                // one 24-unit step and leave 6.
                if (hitsLeft <= 12) {
                    break;
                }
                short step = hitsLeft > 24 ? (short) 24 : (short) hitsLeft;
                hitsLeft -= step;
                if (velocity > 0) {
                    posX += step;
                } else if (velocity < 0) {
                    posX -= step;
                } else if (energy > 0) {
                    posY = (short) (posY + step);
                } else if (energy < 0) {
                    posY = (short) (posY - step);
                }
                int curX = posX / 24;
                int curY = posY / 24;
                boolean stop = true;
                int glued;
                // Tile indices 450 to 453 count as rail corner types 23 to 20; other tiles use
                // their own type.
                switch (Game.tileIndexAt(curX, curY)) {
                    case 450:
                        glued = 23;
                        break;
                    case 451:
                        glued = 22;
                        break;
                    case 452:
                        glued = 21;
                        break;
                    case 453:
                        glued = 20;
                        break;
                    default:
                        glued = Game.tileType(curX, curY);
                        break;
                }
                // Types 18 and 19 are straight rail and keep the heading. Each corner turns
                // vertical travel (velocity 0) into horizontal and horizontal into vertical: 20
                // gives right or up, 21 left or up, 22 right or down, 23 left or down.
                switch (glued) {
                    case 18:
                    case 19: {
                        stop = false;
                        break;
                    }
                    case 20: {
                        if (velocity == 0) {
                            velocity = 360;
                            energy = 0;
                            break;
                        }
                        velocity = 0;
                        energy = -360;
                        break;
                    }
                    case 21: {
                        if (velocity == 0) {
                            velocity = -360;
                            energy = 0;
                            break;
                        }
                        velocity = 0;
                        energy = -360;
                        break;
                    }
                    case 22: {
                        if (velocity == 0) {
                            velocity = 360;
                            energy = 0;
                            break;
                        }
                        velocity = 0;
                        energy = 360;
                        break;
                    }
                    case 23: {
                        if (velocity == 0) {
                            velocity = -360;
                            energy = 0;
                            break;
                        }
                        velocity = 0;
                        energy = 360;
                        break;
                    }
                    default: {
                        stop = false;
                        if (getState() == 24) {
                            // end of the rail: drop off it in the travel direction
                            if (velocity < 0) {
                                setFacing((byte) 1);
                                setAnimation(20);
                            } else {
                                setFacing((byte) 0);
                                setAnimation(17);
                            }
                            applyFlags(true, false, true);
                            resumeAnimation();
                            setBounds(Game.jumpBox);
                            if (velocity < 0) {
                                velocity = (short) -railSpeed;
                                posX = (short) (curX * 24 - bounds[2]);
                                posY += getBoundsHeight() / 2;
                            } else if (velocity > 0) {
                                velocity = railSpeed;
                                posX = (short) (curX * 24 - bounds[0]);
                                posY += getBoundsHeight() / 2;
                            }
                            if (energy < 0) {
                                energy = (short) -railSpeed;
                                velocity = 0;
                                posX -= getBoundsWidth() / 2 - 12;
                            } else if (energy > 0) {
                                energy = railSpeed;
                                velocity = 0;
                                posX -= getBoundsWidth() / 2 - 12;
                                posY += bounds[3];
                            }
                            clearFlag(128);
                            setState((byte) 4);
                            setBounds(Game.jumpBox);
                            // The continue goes straight to the loop test with again false, so the
                            // ride ends after the hero leaves the rail.
                            again = false;
                            continue;
                        }
                        break;
                    }
                }
                // A straight or corner tile centres the hero on it before the next step.
                if (stop) {
                    setPosition(curX * 24 + 12, curY * 24 + 12);
                }
                again = true;
            } while (again);
        } else {
            // Tiles are visited in the direction of travel so the nearest ones resolve first;
            // stopped motion counts from the change against the previous position.
            boolean fwdX = velocity > 0 || (velocity == 0 && posX >= prevX);
            boolean fwdY = energy > 0 || (energy == 0 && posY >= prevY);
            for (int col = cL; col < cR; col++) {
                // Reversed order example: with cL 2 and cR 5, col 2 maps to column 4.
                int c = fwdX ? col : (cR - col + cL - 1);
                for (int row = cT; row < cB; row++) {
                    int r = fwdY ? row : (cB - row + cT - 1);
                    short objType = Game.tileIndexAt(c, r);
                    // A tile can carry both an object entry in levelData (used when its first
                    // value is not zero) and a tile shape, and both are checked.
                    if (objType != -1 && Game.levelData[objType][0] != 0) {
                        checkShape(Game.levelData[objType], c, r);
                    }
                    short[] tileShape;
                    if ((tileShape = Game.tileShape(Game.tileIndexAt(c, r))) != null) {
                        checkShape(tileShape, c, r);
                    }
                }
            }
        }
        byte mode;
        if (hitShape != null) {
            // Boss fights and alternate forms skip the reactions below.
            if (Game.hasBoss() || isMovingUp()) {
                return;
            }
            // A type 1 shape locks the hero unless he is already in state 10.
            if (hitShape[3] == 1) {
                if (getState() != 10) {
                    lock();
                }
                return;
            }
            // Only a side shape (type 2) may start a hang, and not while hanging, climbing, in
            // states 17 or 26, or idle in state 0.
            if (hitShape[3] != 2 || getState() == 9 || getState() == 19 || getState() == 17 || getState() == 26 || getState() == 0) {
                return;
            }
            short offL = bounds[0];
            short offR = bounds[2];
            boolean check = hitShape[0] != 3;
            boolean ok = facingRight();
            // In state 3 the grab happens only when (hitShape[0] != 3) equals facingRight(); when
            // the two differ the jump goes on.
            if (getState() == 3 && (getState() != 3 || (!check || !ok) && (check || ok))) {
                return;
            }
            setState((byte) 9);
            if (hitShape[0] == 3) {
                setFacing((byte) 1);
                // setState(9) switches to the hang box; the shift keeps the left edge in place for
                // kind 3 and the right edge otherwise, so a left offset changing from -10 to -14
                // adds 4.
                posX = (short) (posX + (offL - bounds[0]));
            } else {
                setFacing((byte) 0);
                posX = (short) (posX + (offL + offR - bounds[0] - bounds[2]));
            }
            addFlag(128);
            stop();
            mode = 3;
        } else {
            // Without a shape, a hero in state 9, 10 or 20 with the tested state bit is let go
            // into a fall.
            if (!hasStateBit(4398046511104L) || getState() != 10 && getState() != 9 && getState() != 20) {
                return;
            }
            setAnimSpeed(100);
            setState((byte) 4);
            clearFlag(128);
            mode = 1;
        }
        Game.setInputMode(mode);
    }

    /**
     * Animations 5, 16, 20, 26, 34, 36 and 48 are never interrupted by a lock.
     */
    public final void lock() {
        if (animation == 5 || animation == 26 || animation == 34 || animation == 16 || animation == 20 || animation == 48 || animation == 36) {
            return;
        }
        lastSpeedX = 0;
        enterLock();
    }

    /**
     * Freezes the hero in state 10 with input mode 2, skipping lock()'s checks.
     */
    public final void enterLock() {
        setState((byte) 10);
        addFlag(128);
        stop();
        Game.setInputMode((byte) 2);
    }

    /**
     * Passes a non-empty shape to Game.updateActor, except in animations 19 and 33, and during
     * rail entry (animation 23) where it decides the rail direction instead.
     */
    public final void checkShape(short[] shape, int tx, int ty) {
        if (animation == 19) return;
        if (animation == 33) return;
        if (shape[0] != 0) {
            if (animation == 23) {
                posX = targetX;
                posY = targetY;
                // Kind 19 starts horizontal rail travel keeping the sign of velocity; kind 18
                // starts vertical travel upward. Both snap to the entry target first.
                if (shape[0] == 19) {
                    lastSpeedX = 0;
                    setState((byte) 24);
                    energy = 0;
                    velocity = velocity > 0 ? (short) 360 : (short) -360;
                } else if (shape[0] == 18) {
                    lastSpeedX = 0;
                    setState((byte) 24);
                    velocity = 0;
                    energy = -360;
                }
                return;
            }
            Game.updateActor(this, tx, ty, shape);
        }
    }

    /**
     * Same direction starts or keeps walking at baseCode (scaled while hitFlag); a new direction
     * only turns, and stopMoving then ends the motion.
     */
    private void walk(byte dir) {
        if (animation == 2) {
            if (facing == dir) {
                markMoved();
                return;
            }
        } else {
            if (facing == dir) {
                maxSpeedX = baseCode;
                if (hitFlag) {
                    maxSpeedX = (short) (maxSpeedX * speedScale / 100);
                }
                stepDirection(dir);
                setState((byte) 1);
                setFacing(dir);
                markMoved();
                return;
            }
            setFacing(dir);
        }
        stopMoving();
    }

    /**
     * Runs at pushSpeed in state 2; refused in alternate forms.
     */
    private void push(byte dir) {
        if (isMovingUp()) return;
        maxSpeedX = pushSpeed;
        stepDirection(dir);
        setState((byte) 2);
        setFacing(dir);
        markMoved();
    }

    /**
     * Steers a flying form on each axis given (-1 skips an axis). Horizontal input is taken only
     * when stopped or already facing that way; events 48 and 49 end each axis 200 ms after the
     * last input.
     */
    private void fly(byte h, byte v) {
        if (h != -1 && (velocity == 0 || facing == h)) {
            maxSpeedX = slowed ? slowSpeed : (short) 80;
            stepDirection(h);
            setFacing(h);
            Game.postEventOnce((short) 48, 200L, this);
        }
        if (v != -1) {
            maxSpeedY = slowed ? slowMax : (short) 80;
            if (v == 0) {
                moveUp();
            } else {
                moveDown();
            }
            Game.postEventOnce((short) 49, 200L, this);
        }
    }

    /**
     * Command 7 returns to idle only after the knockback cooldown has run out.
     */
    private void endCooldown() {
        if (cooldown > 0L) {
            return;
        }
        stop();
        lastSpeedX = 0;
        setState((byte) 0);
        Game.setInputMode((byte) 0);
    }

    /**
     * Climbs vertically at speed 80; the animation plays backward when going down, and event 33
     * stops the move after 200 ms.
     */
    private void climb(boolean up) {
        maxSpeedX = 0;
        maxSpeedY = 80;
        if (up) {
            setAnimSpeed(100);
            moveUp();
        } else {
            setAnimSpeed(-100);
            moveDown();
        }
        Game.postEventOnce((short) 33, 200L, this);
    }

    /**
     * Handles event 22, which ends timed states; most branches finish by returning to idle with
     * input mode 0.
     */
    private void onTimer() {
        // A timed action enters its queued state; with no queued state it fires event 2410 and
        // idles.
        if (getState() == 43) {
            if (queuedCommand == 40) {
                Game.playSpin();
            }
            if (queuedCommand != -1) {
                setState(queuedCommand);
                return;
            }
            Game.fireEvent((short) 2410);
        } else {
            stop();
            switch (getState()) {
                case 20: {
                    setState(queuedCommand);
                    queuedCommand = -1;
                    return;
                }
                // Leaving a loader: the hero reappears one tile ahead. If the loader is in state
                // 12 he plays animation 32 for 2 s, otherwise he takes a hit.
                case 21: {
                    setSpritesHidden(false);
                    hidePrompt(null);
                    Game.setInputMode((byte) 0);
                    if (facingLeft()) {
                        posX = (short) (posX - 24);
                    } else {
                        posX = (short) (posX + 24);
                    }
                    if (pendingLoader.getState() == 12) {
                        playAction(32, 2000, (byte) 0);
                    } else {
                        setState((byte) 0);
                        Game.setInputMode((byte) 0);
                        Sprite.queueHit((byte) 1, (short) 40, null);
                    }
                    pendingLoader = null;
                    return;
                }
                case 29: {
                    setState((byte) 0);
                    Game.setInputMode((byte) 0);
                    switchSlot(0);
                    fastMode = false;
                    return;
                }
                case 36: {
                    Game.quitRequested = true;
                    return;
                }
                case 39: {
                    Game.resetCamera();
                    setState((byte) 0);
                    Game.setInputMode((byte) 0);
                    hitsLeft = 0;
                    return;
                }
                case 40:
                case 42: {
                    if (!Game.hasBoss()) {
                        Game.resetCamera();
                    } else {
                        Game.resetBossCamera();
                    }
                    clearFlag(128);
                    Game.setInputMode((byte) 0);
                    setPosition2(retreatX, retreatY);
                    setFacing(retreatFacing);
                    setState((byte) 0);
                    stop();
                    return;
                }
                // Each call turns the hero around and schedules the next after 500 ms; calls 1 to
                // 3 keep turning, so the spin ends on the 4th call, or on the 2nd in fireMode 1.
                case 41: {
                    if (++attackCount == 1) {
                        Game.playSpin();
                    }
                    if (attackCount >= 4) {
                        setState((byte) 0);
                        return;
                    }
                    if (attackCount >= 2 && fireMode == 1) {
                        setState((byte) 0);
                        return;
                    }
                    setFacing((byte) (1 - facing));
                    Game.postDelayed((short) 22, 500L);
                    return;
                }
                default:
                    break;
            }
        }
        setState((byte) 0);
        Game.setInputMode((byte) 0);
    }

    /**
     * Maps input and event commands to actions; a command matching the prompt on screen hides that
     * prompt first. Each command returns after its own action.
     */
    public final void onStateAdded(short command) {
        if (command == lastState) {
            hidePrompt(null);
        }
        switch (command) {
            case 0:
                walk((byte) 0);
                return;
            case 1:
                walk((byte) 1);
                return;
            case 2:
                push((byte) 1);
                return;
            case 3:
                push((byte) 0);
                return;
            case 4:
                jump(1);
                return;
            case 5:
                jump(0);
                return;
            case 6:
                jump(-1);
                return;
            case 7:
                endCooldown();
                return;
            case 8:
                if (!isMovingUp()) {
                    setState((byte) 8);
                    actionCount++;
                }
                return;
            case 9:
                setState((byte) 6);
                return;
            case 10:
                setState((byte) 7);
                return;
            case 11:
                steerLeft();
                return;
            case 12:
                steerRight();
                return;
            case 13:
                fly((byte) 0, (byte) -1);
                return;
            case 14:
                fly((byte) 1, (byte) -1);
                return;
            case 15:
                fly((byte) -1, (byte) 0);
                return;
            case 16:
                fly((byte) 0, (byte) 0);
                return;
            case 17:
                fly((byte) 1, (byte) 0);
                return;
            case 18:
                fly((byte) -1, (byte) 1);
                return;
            case 19:
                fly((byte) 0, (byte) 1);
                return;
            case 20:
                fly((byte) 1, (byte) 1);
                return;
            case 21:
                attack();
                return;
            case 22:
                onTimer();
                return;
            case 23:
                if (facing == 1) {
                    hop((byte) 0);
                }
                return;
            case 24:
                if (facing == 0) {
                    hop((byte) 1);
                }
                return;
            case 25:
                climb(true);
                return;
            case 26:
                if (facing == 1) {
                    clearFlag(128);
                    jump(0);
                }
                return;
            case 27:
                if (facing == 0) {
                    clearFlag(128);
                    jump(1);
                }
                return;
            case 28:
                climb(false);
                return;
            // Command 29 is a generic hit. A held hero whose holder has not released him ignores
            // it, a hanging or locked one staggers in state 20, and others recoil toward
            // targetSprite unless flag 65536 is set.
            case 29: {
                if (animation == 25 && pendingTarget != null && !pendingTarget.isReleased()) {
                    return;
                }
                if (animation != 10 && animation != 9 && animation != 20) {
                    if (animation == 19 || animation == 33) {
                        Game.setInputMode((byte) 0);
                        clearFlag(128);
                    }
                    if ((activeSlot != 1 || animation != 31) && lacksFlag(65536)) {
                        if (targetSprite != null && targetSprite.getLayer() != 131072 && targetSprite.getLayer() != 32) {
                            flipFacing(targetSprite);
                        }
                        setState((byte) 5);
                        Game.setInputMode((byte) 0);
                        clearFlag(128);
                    }
                } else {
                    setState((byte) 20);
                }
                // Alternate forms lose energy instead of lives, or die outright when multiplier is
                // -1.
                if (isMovingUp()) {
                    releaseHeld();
                    Game.playHurtAlt();
                    if (multiplier == -1) {
                        beginDeath();
                        return;
                    }
                    timeLeft -= multiplier * curRate;
                    return;
                }
                Game.playHurt();
                releaseHolds();
                loseLife();
                return;
            }
            case 30:
            case 31:
                if (!Game.hasBoss()) {
                    setState((byte) 17);
                    Game.setInputMode((byte) 6);
                    addFlag(128);
                    stop();
                }
                return;
            case 32:
                clearFlag(128);
                setState((byte) 4);
                Game.setInputMode((byte) 0);
                return;
            case 33:
                stopMoving();
                return;
            case 34:
                launchFromPad();
                return;
            case 36:
                Game.sendEvent((short) 702, pendingLoader);
                return;
            case 37:
                if (!isMovingUp()) {
                    setPosition2(targetX, targetY);
                    stop();
                    lastSpeedX = 0;
                    setState((byte) 22);
                    addFlag(128);
                    Game.setInputMode((byte) 5);
                }
                return;
            case 38: {
                // Command 38 launches from a beacon according to the current frame: frame 0, the
                // last frame and frames within 1 of the middle drop straight; earlier frames go
                // back (0), later ones forward (2). With 9 frames, frame 2 gives 0, frame 5 gives
                // 1 and frame 6 gives 2.
                int n = sprite.getFrameCount() - 1;
                int f = sprite.getFrame();
                int half = n / 2;
                launch(f != 0 && Game.abs(f - half) > 1 && f != n ? f < half ? (byte) 0 : (byte) 2 : (byte) 1, hintX, hintY);
                Game.playJump();
                return;
            }
            case 39:
                // Each press of command 39 counts down the hold; at zero the hero steps away from
                // a walker or falls from other holders, with a small upward speed, and the holder
                // is let go.
                if (--hitsLeft <= 0) {
                    if (pendingDelay > 0) {
                        leaveTarget(true);
                    } else {
                        setState((byte) 4);
                    }
                    energy = -48;
                    clearFlag(128);
                    pendingTarget.letGo();
                    pendingTarget = null;
                    Game.setInputMode((byte) 0);
                }
                return;
            case 40: {
                if (animation == 25 && pendingTarget != null && targetSprite != pendingTarget && !pendingTarget.isReleased()) {
                    return;
                }
                releaseHolds();
                Game.setInputMode((byte) 0);
                clearFlag(128);
                if (isMovingUp()) {
                    releaseHeld();
                    Game.playHurtAlt();
                    if (multiplier == -1) {
                        beginDeath();
                        return;
                    }
                    timeLeft -= multiplier * curRate;
                    setState((byte) 5);
                    return;
                }
                if (lacksFlag(65536)) {
                    flipFacing(targetSprite);
                    targetSprite = null;
                    if (animation == 33) {
                        if (facingLeft()) {
                            posX -= 24;
                        } else {
                            posX += 24;
                        }
                        setState((byte) 5);
                    } else {
                        setState((byte) 26);
                        cooldown = 500L;
                        velocity = facingLeft() ? (short) 144 : (short) -144;
                    }
                    energy = -96;
                } else {
                    targetSprite = null;
                }
                Game.playHurt();
                loseLife();
                return;
            }
            case 41: {
                if (getState() == 22) {
                    stop();
                    clearFlag(128);
                    setState((byte) 4);
                    lastVelX = 0;
                    posY += renderBounds[3];
                    Game.setInputMode((byte) 1);
                    setAnimation(facingLeft() ? 20 : 17);
                    resetFrame();
                    setBounds(Game.jumpBox);
                    return;
                }
                setState((byte) 4);
                detach();
                removeStateBit((short) 7);
                clearFlag(128);
                stop();
                hidePrompt(null);
                releaseHolds();
                Game.setInputMode((byte) 6);
                Game.getBoss().removeStateBit((short) 7);
                addMask(2);
                return;
            }
            case 42: {
                if (getState() != 11) {
                    Game.fireEvent((short) 41);
                    addMask(2);
                    return;
                }
                Game.playJump();
                jumpToBoss();
                return;
            }
            // The tune only starts when standing still: the first time with state 27, after that
            // directly in state 28 with its prompt.
            case 43: {
                if (velocity == 0 && energy == 0) {
                    if (canTune) {
                        setState((byte) 27);
                        canTune = false;
                        return;
                    }
                    setState((byte) 28);
                    Game.setInputMode((byte) 10);
                    showPrompt((short) 44, (short) 1, 5, null);
                }
                return;
            }
            case 44:
                return;
            case 45:
                Game.openMenu();
                return;
            case 46:
                if (getState() != 29) {
                    Game.raiseEvent(32768);
                    fastMode = !Game.hintShown;
                }
                return;
            case 47: {
                // In an alternate form command 47 charges state 32: free when a quake is waiting
                // (state 39), otherwise 1 coin in slot 3 or 30 coins in slots 1 and 2.
                if (isMovingUp()) {
                    if (getState() == 39) {
                        Game.playBonusSound();
                        setState((byte) 32);
                        return;
                    }
                    if (activeSlot == 3 && bonus >= 1) {
                        Game.playBonusSound();
                        Game.setInputMode((byte) 6);
                        setState((byte) 32);
                        bonus--;
                        Game.fireEvent((short) 114);
                    }
                    if (activeSlot != 3 && bonus >= 30) {
                        Game.playBonusSound();
                        Game.setInputMode((byte) 6);
                        setState((byte) 32);
                        bonus -= 30;
                        Game.fireEvent((short) 114);
                    }
                    return;
                }
                // In slot 0, 30 coins buy a stun dash from the current spot, paid only if
                // stunEnemies found a target.
                if (bonus >= 30) {
                    retreatX = posX;
                    retreatY = posY;
                    retreatFacing = facing;
                    switch (fireMode) {
                        case 0:
                            return;
                        case 1:
                            if (stunEnemies()) {
                                actionCount++;
                                bonus -= 30;
                                addFlag(128);
                                startDash();
                                Game.setInputMode((byte) 6);
                            }
                            return;
                        default:
                            if (stunEnemies()) {
                                actionCount++;
                                Game.refreshHud();
                                bonus -= 30;
                                startDash();
                                addFlag(128);
                                Game.setInputMode((byte) 6);
                            }
                            return;
                    }
                }
                return;
            }
            case 48:
                endMoveX();
                return;
            case 49:
                endMoveY();
                return;
            case 50:
                grabLedge();
                return;
            case 51:
            case 52:
            case 53: {
                if (facingLeft()) {
                    posX += 24;
                    setAnimation(20);
                } else {
                    posX -= 24;
                    setAnimation(17);
                }
                climbCooldown = 500;
                resetFrame();
                clearFlag(128);
                setState((byte) 4);
                return;
            }
            case 54: {
                if (animation == 25 && pendingTarget != null && targetSprite != pendingTarget && !pendingTarget.isReleased()) {
                    return;
                }
                releaseHolds();
                Game.setInputMode((byte) 0);
                clearFlag(128);
                if (isMovingUp()) {
                    releaseHeld();
                    Game.playHurtAlt();
                    setState((byte) 5);
                    if (multiplier == -1) {
                        beginDeath();
                        return;
                    }
                    timeLeft -= multiplier * curRate;
                    return;
                }
                if (getState() == 10) {
                    setState((byte) 20);
                    Game.setTouchPoint(20, 20);
                    Game.fireEvent((short) 103);
                    Game.postEventOnce((short) 104, 200L, null);
                    Game.spawnEffect(Game.sparkEffect, 100, posX, getCenterY());
                } else if (lacksFlag(65536)) {
                    flipFacing(targetSprite);
                    setState((byte) 26);
                    cooldown = 500L;
                    energy = -144;
                }
                Game.playHurt();
                loseLife();
                return;
            }
            case 55:
                hurt((byte) 0);
                return;
            case 56:
                hurt((byte) 1);
                return;
            case 57:
                if (!isMovingUp()) {
                    stop();
                    setState((byte) 3);
                    energy = (short) (3 * jumpHeight >> 2);
                    Game.setInputMode((byte) 1);
                }
                return;
            case 58:
                startDash();
                return;
            case 59:
                burst();
                return;
            // The aim angle picks the launch side: within 15 degrees straight (1), below -15 back
            // (0) and above 15 forward (2), mirrored when facing left. Beyond 30 and 45 degrees
            // the lift grows by one and two steps, so facing right at 40 degrees gives side 2 with
            // one lift step.
            case 60: {
                byte side = 1;
                short lift = 0;
                if (aimArc.angle < -15) {
                    side = 0;
                } else if (aimArc.angle > 15) {
                    side = 2;
                }
                if (facingLeft()) {
                    side = (byte) (2 - side);
                }
                if (Game.abs(aimArc.angle) > 30) {
                    lift = (short) -Turret.liftStep;
                }
                if (Game.abs(aimArc.angle) > 45) {
                    lift = (short) (-2 * Turret.liftStep);
                }
                launch(side, (short) (Turret.speedPerDegree * Game.abs(aimArc.angle)), lift);
                aimArc.lock();
                aimArc = null;
                Game.setInputMode((byte) 1);
                return;
            }
            case 61:
                adjustForce((byte) 1);
                return;
            case 62:
                adjustForce((byte) 0);
                return;
            case 63:
                aimArc.attach(this);
                stop();
                addFlag(128);
                setState((byte) 48);
                Game.setInputMode((byte) 14);
                return;
            case 64:
                freeze();
                return;
            case 65:
                unfreeze();
                return;
            case 66:
                Game.playHurt();
                releaseHolds();
                if (animation == 25 && pendingTarget != null && pendingTarget.isReleased()) {
                    flipFacing(targetSprite);
                    setState((byte) 5);
                }
                loseLife();
                return;
            case 68:
                knockTowardBoss();
                return;
            case 69:
                addStateBits(549755813888L);
                return;
            default:
                return;
        }
    }

    /**
     * Starts the looping sound of the animation just entered and stops the one of the animation
     * just left; both run only when the animation changed since the last frame.
     */
    private void updateSounds() {
        if (animation != lastAnim) {
            switch (animation) {
                case 2:
                    Game.startRunSound();
                    break;
                case 8:
                case 37:
                    Game.startSpinSound();
                    break;
                case 18:
                    Game.startSlideSound();
                    break;
                case 28:
                    Game.startFlySound();
                    break;
                default:
                    break;
            }
            switch (lastAnim) {
                case 8:
                case 37:
                    Game.stopSpinSound();
                    break;
                case 18:
                    Game.stopSlideSound();
                    break;
                case 28:
                    Game.stopFlySound();
                    break;
                default:
                    break;
            }
        }
        lastAnim = animation;
    }

    /**
     * The speed is chosen to cover the gap to the boss in 300 ms, the same as the cooldown: a gap
     * of 90 gives velocity 300.
     */
    private void knockTowardBoss() {
        setState((byte) 26);
        cooldown = 300L;
        velocity = (short) ((((Sprite) Game.getBoss()).posX - posX) * 1000 / 300);
        energy = -45;
        loseLife();
    }

    /**
     * Force rises when the pressed direction matches the facing and falls otherwise, one forceStep
     * per press.
     */
    private void adjustForce(byte dir) {
        if (facing == dir) {
            aimArc.force = (short) (aimArc.force + Turret.forceStep);
        } else {
            aimArc.force = (short) (aimArc.force - Turret.forceStep);
        }
    }

    /**
     * Leaves a seat or beacon: type 0 jumps backward and turns around, 1 drops straight, 2 jumps
     * forward, each ending in the jump animation and box.
     */
    private void launch(byte type, short speed, short lift) {
        // Only a launch from outside the turret seat (animation 48) moves the hero off the seat,
        // by 48 units sideways and down by part of the box height.
        boolean shift = animation != 48;
        stop();
        clearFlag(128);
        switch (type) {
            case 0: {
                if (shift) posY += renderBounds[3] / 2;
                if (facingLeft()) {
                    if (shift) posX += 48;
                    velocity = speed;
                } else {
                    if (shift) posX -= 48;
                    velocity = (short) -speed;
                }
                setFacing((byte) (1 - facing));
                energy = lift;
                setState((byte) 3);
                lastSpeedX = 0;
                Game.setInputMode((byte) 1);
                lastVelX = velocity;
                break;
            }
            case 1: {
                setState((byte) 4);
                lastVelX = 0;
                if (shift) posY += renderBounds[3];
                Game.setInputMode((byte) 1);
                break;
            }
            case 2: {
                if (shift) posY += renderBounds[3] / 2;
                if (facingRight()) {
                    if (shift) posX += 48;
                    velocity = speed;
                } else {
                    if (shift) posX -= 48;
                    velocity = (short) -speed;
                }
                energy = lift;
                setState((byte) 3);
                lastSpeedX = 0;
                Game.setInputMode((byte) 1);
                lastVelX = velocity;
                break;
            }
            default:
                break;
        }
        setAnimation(facingLeft() ? 20 : 17);
        resetFrame();
        setBounds(Game.jumpBox);
    }

    /**
     * Starts dying unless the boss is in state 36: forces slot 0, frees a loader, and turns the
     * hero into a non-colliding sprite in state 36. Event 22 after 3.5 s ends the game through
     * onTimer, and event 120 is posted after 1.5 s.
     */
    private void beginDeath() {
        if (Game.hasBoss() && Game.getBoss().getState() == 36) {
            return;
        }
        switchSlot(0);
        stop();
        hidePrompt(null);
        addFlag(128);
        energy = -48;
        Game.onPlayerDeath();
        if (pendingLoader != null) {
            pendingLoader.setState((byte) 0);
            setSpritesHidden(false);
            pendingLoader = null;
        }
        if (hasFlag(65536)) {
            clearFlag(65536);
        }
        setState((byte) 36);
        setLayer(0);
        setMask(0);
        snapX = posX;
        velocity = 96;
        // All pending event 22 timers are dropped so only the death timer remains.
        while (Game.cancelEvent((short) 22)) {
        }
        Game.postEvent((short) 22, 3500L, this);
        Game.postDelayed((short) 120, 1500L);
        Game.setStateIdle();
        Game.refreshHud();
    }

    /**
     * Removes multiplier lives unless Game.invincible, then resets the multiplier; at zero or
     * below any hold is released and death starts. Two lives with a multiplier of 3 leave -1,
     * which also kills.
     */
    private void loseLife() {
        if (!Game.invincible) {
            lives -= multiplier;
        }
        multiplier = 1;
        targetSprite = null;
        if (lives <= 0) {
            if (pendingTarget != null) {
                pendingTarget.letGo();
                pendingTarget = null;
            }
            beginDeath();
        }
    }

    /**
     * Swaps the sprite keys back to the normal set and restores normal animation speed.
     */
    private void showNormalParts() {
        sprite.removeKey(1282);
        sprite.addKey(1283);
        sprite.removeKey(1286);
        sprite.removeKey(1285);
        sprite.removeKey(1284);
        setAnimSpeed(100);
    }

    private void unfreeze() {
        if (sprite.getAnimation() == 68) {
            showNormalParts();
            addStateBits(17179869184L);
            clearStateBits(4194304L);
            if (Game.hasBoss()) {
                Game.getBoss().saveState();
            }
        }
    }

    /**
     * Shows the frozen parts when the sprite is in animation 68, with one extra key at multiplier
     * 2 and two at any value but 1 and 2, and posts event 65 after 1 s. A life is lost whether or
     * not the sprite changed.
     */
    private void freeze() {
        if (sprite.getAnimation() == 68) {
            sprite.addKey(1282);
            sprite.removeKey(1283);
            switch (multiplier) {
                case 1:
                    break;
                default:
                    sprite.addKey(1286);
                    // fall through
                case 2:
                    sprite.addKey(1285);
                    break;
            }
            sprite.addKey(1284);
            setAnimSpeed(200);
            clearStateBits(17179869184L);
            addStateBits(4194304L);
            Game.postDelayed((short) 65, 1000L);
        }
        loseLife();
    }

    /**
     * Ends a hold whose holder has released the hero, and drops him out of a turret seat.
     */
    protected final void releaseHolds() {
        if (pendingTarget != null && pendingTarget.isReleased()) {
            clearFlag(128);
            pendingTarget.letGo();
            pendingTarget = null;
        }
        if (aimArc != null) {
            launch((byte) 1, (short) 0, (short) 0);
            aimArc.lock();
            aimArc = null;
        }
    }

    /**
     * The boss's health reached its next quarter: the screen shakes once.
     */
    public static void shakeHud() {
        Game.shakeScreen();
    }

    public static void resetTune() {
        canTune = true;
    }

    /**
     * Records that a move command was handled during this frame.
     */
    private static void markMoved() {
        activeThisFrame = true;
        pendingRelease = true;
    }

    /**
     * The boss's arena pushed the hero back inside its box; he stops against the edge as against
     * a wall.
     */
    public final void onContact() {
        stopHorizontal();
    }

    /**
     * Ending a run (animation 2) decelerates through state 35; airborne animations keep the speed
     * of the jump; anything else stops, and walking states return to idle.
     */
    public final void stopMoving() {
        switch (animation) {
            case 2:
                setState((byte) 35);
                return;
            case 3:
            case 4:
            case 15:
                velocity = lastVelX;
                return;
            default:
                stop();
                if (getState() == 1 || getState() == 34) {
                    setState((byte) 0);
                    Game.setInputMode((byte) 0);
                }
                return;
        }
    }

    /**
     * A run ends idle at once; other moves stop horizontally and return to idle only from walking
     * states.
     */
    private void endMoveX() {
        if (animation != 2) {
            stopHorizontal();
            if (getState() != 1 && getState() != 34) {
                return;
            }
        }
        setState((byte) 0);
        Game.setInputMode((byte) 0);
    }

    private void endMoveY() {
        stopVertical();
    }

    /**
     * Air steering: accel per press with the speed clamped to maxSpeed. Velocity 100 with accel 30
     * and a cap of 120 steered right gives 120. During a pad launch it works only when limitX is
     * zero.
     */
    private void steerLeft() {
        if (animation != 15 || limitX == 0) {
            velocity -= accel;
            if (velocity < -maxSpeed) {
                velocity = (short) -maxSpeed;
            }
            if (velocity < 0) {
                setFacing((byte) 1);
            }
            lastSpeedX = 0;
        }
        markMoved();
    }

    private void steerRight() {
        if (animation != 15 || limitX == 0) {
            velocity += accel;
            if (velocity > maxSpeed) {
                velocity = maxSpeed;
            }
            if (velocity > 0) {
                setFacing((byte) 0);
            }
            lastSpeedX = 0;
        }
        markMoved();
    }

    /**
     * Walks the visible sprite list up to the right screen edge and stuns enemies (layer 16) whose
     * centre is on screen and that are within 24 units vertically, unless fireMode is 3 or more.
     * Returns whether any qualified.
     */
    private boolean stunEnemies() {
        Sprite s = findFirstVisible();
        Loader nearest = null;
        int nearestDist = 0;
        boolean found = false;
        for (; s != null && s.getLeft() < Game.cameraX4 + Game.getScreenWidth(); s = s.getNext()) {
            if (s.getLayer() == 16 && s.isCenterOnScreen()) {
                Loader enemy = (Loader) s;
                // fireMode 1 stuns only the enemy with the smallest squared distance; other modes
                // stun each one found.
                if (fireMode >= 3 || Game.abs(s.posY - posY) <= 24) {
                    if (fireMode == 1) {
                        int dist = (enemy.posX - posX) * (enemy.posX - posX) + (enemy.posY - posY) * (enemy.posY - posY);
                        if (nearest == null || dist < nearestDist) {
                            nearest = enemy;
                            nearestDist = dist;
                        }
                    } else {
                        enemy.steer();
                    }
                    found = true;
                }
            }
        }
        if (fireMode == 1 && nearest != null) {
            nearest.steer();
        }
        return found;
    }

    /**
     * Picks the dash target among stunned enemies (state 5) on screen, preferring the farthest,
     * and splits the trip into per-frame steps that update() applies in animation 40.
     */
    private void startDash() {
        stop();
        Sprite farthest = null;
        int farthestDist = 0;
        for (Sprite s = findFirstVisible(); s != null && s.getLeft() < Game.cameraX4 + Game.getScreenWidth(); s = s.getNext()) {
            if (s.getLayer() == 16 && s.getState() == 5) {
                int dist = Game.abs(s.posX - posX);
                // Enemies not farther left get a screen width added, so they win over any that
                // are.
                if (!isFartherLeft(s)) {
                    dist += Game.getScreenWidth();
                }
                if (farthest == null || dist > farthestDist) {
                    farthest = s;
                    farthestDist = dist;
                }
            }
        }
        foundSprite = farthest;
        if (farthest == null) {
            targetX = retreatX;
            targetY = retreatY;
        } else {
            // The dash ends at the target's near edge and height; without a target it returns to
            // the starting spot.
            targetX = (short) (foundSprite.posX < posX ? foundSprite.getRight() : foundSprite.getLeft());
            targetY = foundSprite.posY;
        }
        int dx = targetX - posX;
        int dy = targetY - posY;
        // Steps are a tile each on the longer axis and at least one: dx 100 and dy 30 give 4 steps
        // of 25 by 7.
        stepCount = (short) Game.abs(dx / 24);
        short rows = (short) Game.abs(dy / 24);
        if (rows > stepCount) {
            stepCount = rows;
        }
        if (stepCount == 0) {
            stepCount = 1;
        }
        stepX = (short) (dx / stepCount);
        stepY = (short) (dy / stepCount);
        // A chained dash from state 42 starts at once when the target is close or farther left,
        // and otherwise plays a turn animation first; a new dash plays its 500 ms start animation.
        if (getState() == 42) {
            if (foundSprite == null || isFartherLeft(foundSprite) || Game.abs(dx) <= 48) {
                setState((byte) 40);
            } else {
                playAction(41 + facing, -1, (byte) 40);
            }
        } else {
            Game.playWhoosh();
            playAction(34, 500, (byte) 40);
        }
        if (foundSprite != null) {
            flipFacing(foundSprite);
        }
    }

    public final void releaseHeld() {
        dropShot(true);
    }

    /**
     * Drops the held shot, optionally returns to idle, and always hides the prompt.
     */
    private void dropShot(boolean setIdle) {
        if (currentShot != null) {
            currentShot.clearAllFlags();
            currentShot = null;
        }
        if (setIdle) {
            setState((byte) 0);
            Game.setInputMode((byte) 0);
        }
        hidePrompt(null);
    }

    /**
     * Handles the attack command. Alternate forms throw a carried shot, swing or shoot; the normal
     * form uses stateKind from chooseAttack to pick a basic strike, a combo step, a charge or a
     * turn-around.
     */
    private void attack() {
        byte count;
        if (isMovingUp()) {
            switch (getState()) {
                case 38: {
                    currentShot.clearFlag(4096);
                    currentShot.resetState();
                    // The throw speed is the shot's offset from the carry point scaled by 200/75.
                    currentShot.init((short) ((currentShot.posX - posX + 12) * 200 / 75),
                            (short) ((currentShot.posY - posY + 41) * 200 / 75), true);
                    currentShot.setMode((byte) 1);
                    currentShot.addMask(16);
                    currentShot = null;
                    setState((byte) 0);
                    Game.playThrowSound();
                    Game.setInputMode((byte) 0);
                    hidePrompt(null);
                    break;
                }
                default: {
                    if (stateKind == 1) {
                        Game.playSwingSound();
                        setState((byte) 30);
                        break;
                    }
                    if (activeSlot == 3) {
                        setState((byte) 30);
                        break;
                    }
                    setState((byte) 31);
                    if (activeSlot == 2) {
                        sprite.setFrameRange(0, 2);
                    }
                    break;
                }
            }
            count = actionCount;
        } else {
            // stateKind 0 is a plain strike. Kind 1 chains 6 to 14 to 7 to 37 only after the
            // current animation's frame advanced, else the press is kept in pendingSteer. Kind 2
            // charges toward the chosen side and kind 3 turns a charge around.
            switch (stateKind) {
                case 0: {
                    actionCount++;
                    stopHorizontal();
                    setState((byte) 6);
                    break;
                }
                case 1: {
                    switch (animation) {
                        case 6: {
                            setState((byte) 14);
                            pendingSteer = false;
                            break;
                        }
                        case 7: {
                            if (sprite.frameChanged) {
                                setState((byte) 37);
                                pendingSteer = false;
                                break;
                            }
                            pendingSteer = true;
                            break;
                        }
                        case 14: {
                            if (sprite.frameChanged) {
                                pendingSteer = false;
                                setState((byte) 7);
                                break;
                            }
                            pendingSteer = true;
                            break;
                        }
                        default: {
                            actionCount++;
                            facing = flipped ? (byte) 1 : (byte) 0;
                            setState((byte) 6);
                            addStateBits(2097152L);
                            break;
                        }
                    }
                    // Every combo step lunges forward at speed 40.
                    if (facingLeft()) {
                        velocity = -40;
                        break;
                    }
                    velocity = 40;
                    break;
                }
                case 2: {
                    if (getState() != 12) {
                        actionCount++;
                        maxSpeedX = pushSpeed;
                        pendingSteer = false;
                        if (flipped) {
                            facing = 1;
                            moveLeft();
                        } else {
                            facing = 0;
                            moveRight();
                        }
                        setState((byte) 12);
                    }
                    break;
                }
                case 3: {
                    if (sprite.frameChanged) {
                        pendingSteer = false;
                        setState((byte) 13);
                        maxSpeedX = pushSpeed;
                        if (facingRight()) {
                            setFacing((byte) 1);
                            moveLeft();
                            break;
                        }
                        setFacing((byte) 0);
                        moveRight();
                        break;
                    }
                    pendingSteer = true;
                    break;
                }
                case 4: {
                    actionCount++;
                    break;
                }
                default:
                    break;
            }
            if (actionCount != -1) {
                return;
            }
            count = actionCount;
        }
        actionCount = (byte) (count + 1);
    }

    /**
     * The loader takes the hero's place and hides him in state 21; pending event 22 timers are
     * dropped, and the prompt asks for key 5.
     */
    public final void grabbedBy(Loader loader) {
        stop();
        loader.setPosition2(posX, posY);
        setSpritesHidden(true);
        pendingLoader = loader;
        setState((byte) 21);
        Game.setInputMode((byte) 7);
        while (Game.cancelEvent((short) 22)) {
        }
        showPrompt((short) 21, (short) 1, 5, null);
    }

    /**
     * Hands the hero to a holder in state 25; any previous holder is let go. hits is the number of
     * command 39 presses needed to break free, and delay is the step away when it ends.
     */
    private void holdBy(Damageable target, int hits, short delay) {
        stop();
        if (pendingTarget != null) {
            pendingTarget.letGo();
        }
        pendingTarget = target;
        pendingDelay = delay;
        addFlag(128);
        setState((byte) 25);
        showPrompt((short) 21, (short) 1, 5, null);
        hitsLeft = hits;
        Game.setInputMode((byte) 8);
    }

    public final void caughtBy(Walker walker, int hits) {
        setPosition2(walker.posX, walker.posY);
        holdBy((Damageable) walker, hits, (short) 72);
        setFacing(walker.facingLeft() ? (byte) 0 : (byte) 1);
    }

    public final void heldBy(Trail trail, int hits) {
        holdBy((Damageable) trail, hits, (short) 0);
    }

    public final void carriedBy(Carrier carrier, int hits) {
        setPosition2(carrier.posX, carrier.posY);
        holdBy((Damageable) carrier, hits, (short) 0);
    }

    /**
     * Steps the hero pendingDelay away, backward from his facing, and resolves collisions from the
     * current spot before facing the holder.
     */
    public final void leaveTarget(boolean returning) {
        if (returning) {
            setState((byte) 26);
        }
        short dist = facingRight() ? (short) -pendingDelay : pendingDelay;
        prevX = posX;
        prevY = posY;
        setPosition(posX + dist, posY);
        resolveCollisions();
        flipFacing((Sprite) pendingTarget);
    }

    /**
     * Tests a climbable tile at the given point: an object tile's kind or else the level tile's
     * type must be 7 when facing left or 6 when facing right. Returns true when the climb has
     * started.
     */
    private boolean tryClimb(int wx, int wy) {
        if (isMovingUp()) {
            return false;
        }
        int col = wx / 24;
        int row = wy / 24;
        int type = -1;
        int tileId;
        if ((tileId = Game.tileIndexAt(col, row)) != -1) {
            type = Game.levelData[tileId][0];
        }
        if (type == -1) {
            type = Game.tileType(col, row);
        }
        if (type == 7 && facingLeft() || type == 6 && facingRight()) {
            // The state and animation are saved first because state 33 is tried before the space
            // on top is known.
            byte prevState = animation;
            int prevAnim = sprite.getAnimation();
            setState((byte) 33);
            short h = renderBounds[3];
            int height = h + Game.tileHeight(col, row);
            targetX = (short) (col * 24);
            targetY = (short) (row * 24 + height - 1);
            // The target sits just past the tile's edge and the stand box is probed a tile beyond
            // it: for column 5 and facing 0, targetX becomes 119 and the probe x 95; for facing 1,
            // 144 and 168.
            if (!Sprite.hitsTileShape((short) (facing == 0 ? --targetX - 24 : (targetX += 24) + 24), targetY, Game.standBox, false)) {
                stop();
                setPosition2(targetX, targetY);
                Game.setInputMode((byte) 11);
                Game.cancelEvent((short) 51);
                addFlag(128);
                // Event 51 is posted 5 s ahead; command 51 steps the hero back off the ledge.
                Game.postEvent((short) 51, 5000L, this);
                lastSpeedX = 0;
                return true;
            }
            setState(prevState);
            setAnimation(prevAnim);
        }
        return false;
    }

    /**
     * Drains energy in alternate forms and refills it in slot 0, and also runs the slot 1 quake
     * and burst sequences of state 32.
     */
    private void updateTimer(long tick) {
        if (isMovingUp()) {
            // The drain is curCost per second of ticks: with curCost 5120 and a 40 ms tick, 204
            // units go. At zero the hero drops back to slot 0 and loses any held shot; cheat 0
            // turns the drain off.
            if (!Game.isCheatEnabled(0) && (timeLeft = (int) (timeLeft - curCost * tick / 1000L)) <= 0) {
                timeLeft = 0;
                switchSlot(0);
                setState((byte) 0);
                Game.setInputMode((byte) 0);
                if (currentShot != null) {
                    currentShot.clearAllFlags();
                    currentShot = null;
                }
            }
            // State 32 holds on frame 3. In slot 1 each quake damages every on-screen enemy and
            // locks kind 0 and 4 obstacles; the 4th schedules event 22 to end, the others event 47
            // for the next one 1 s later. fastMode skips straight to the end.
            if (getState() == 32) {
                if (sprite.getFrame() >= 3) {
                    sprite.setFrame(3);
                    if (activeSlot == 1) {
                        pauseAnimation();
                        if (fastMode) {
                            setState((byte) 39);
                            Game.postDelayed((short) 22, 1L);
                        } else if (hitsLeft < 4) {
                            setState((byte) 39);
                            Game.postDelayed(++hitsLeft == 4 ? (short) 22 : (short) 47, 1000L);
                            Sprite s = Sprite.getHead(true);
                            Game.shakeScreen();
                            Game.setTouchPoint(20, 20);
                            Game.fireEvent((short) 103);
                            Game.postDelayed((short) 104, 1200L);
                            for (; s != null && s.getLeft() < Game.cameraX4 + Game.getScreenWidth(); s = s.getNext()) {
                                if (s.getLayer() == 16) {
                                    if (s.isOnScreen()) {
                                        s.stop();
                                        s.applyDamage(quakeDamage);
                                        Game.postEventOnce((short) 508, 1200L, s);
                                    }
                                } else {
                                    Obstacle obstacle;
                                    if (s.getLayer() == 32768 && s.isOnScreen() && ((obstacle = (Obstacle) s).kind == 4 || obstacle.kind == 0)) {
                                        obstacle.lock();
                                    }
                                }
                            }
                            actionCount++;
                        }
                    } else {
                        burst();
                    }
                }
            } else if (getState() == 47) {
                pauseAnimation();
            }
            // In fastMode the form ends as soon as the hero is idle or walking: state 29 plays for
            // 2 s, then onTimer returns to slot 0.
            if (fastMode && (animation == 0 || animation == 1 || animation == 38)) {
                dropShot(true);
                stop();
                setState((byte) 29);
                Game.playTransformSound();
                Game.postEvent((short) 22, 2000L, null);
            }
        } else {
            // Regeneration stops at maxTime, and any overshoot is clamped.
            if (timeLeft < maxTime) {
                timeLeft = (int) (timeLeft + regenRate * tick / 1000L);
            }
            if (timeLeft > maxTime) {
                timeLeft = maxTime;
            }
        }
    }

    /**
     * Looks for a shape 6 units beyond the leading edge, at half the top offset below posY, and
     * keeps it in hitShape.
     */
    private boolean findSideShape() {
        int sideY = posY + (renderBounds[1] >> 1);
        short shapeId;
        if ((shapeId = Game.getTileAt(posX + renderBounds[0] + (facing == 1 ? -6 : renderBounds[2] + 6), sideY)) != -1) {
            hitShape = Game.levelData[shapeId];
            return true;
        }
        return false;
    }

    /**
     * While airborne a wall ahead gets a speed of 48 toward the facing side, and a zero speed gets
     * lastSpeedX back. While hanging (animation 9) a side that is not a wall moves the hero away
     * by nudge and collisions are resolved again.
     */
    private void checkSides() {
        if (animation != 3 && animation != 4 && animation != 15) {
            if (animation != 9) {
                return;
            }
            if (findSideShape() && hitShape[3] != 2) {
                setPosition(posX + (facing == 1 ? (int) nudge : -nudge), posY);
                resolveCollisions();
            }
        } else {
            if (findSideShape() && hitShape[3] == 2) {
                velocity = facing == 1 ? (short) -48 : (short) 48;
                elapsed = 0;
            }
            if (animation != 15 && velocity == 0) {
                velocity = lastSpeedX;
            }
        }
    }

    /**
     * While pushing, each move adds a downward correction: one unit when facing right with no
     * vertical change, and when facing left and not rising, enough to make the drop at least the
     * horizontal move plus one.
     */
    protected final void moveLinear(long tick) {
        super.moveLinear(tick);
        if (!pushing || animation == 33) return;
        int dx = Game.abs(posX - prevX);
        int dy = posY - prevY;
        if (!facingRight() || dy != 0) {
            if (!facingLeft() || dy < 0) {
                return;
            }
            if (dy < dx) {
                posY += dx - dy;
            }
        }
        posY++;
    }

    /**
     * Per-frame driver: counts down timers, applies impulses of dash and combo animations, runs
     * the parent update, the prompt flash, energy, queued flags and probes, then the per-animation
     * logic and pending animation changes.
     */
    public final void update(long tick) {
        if (cooldown > 0L && (cooldown -= tick) < 0L) {
            cooldown = 0L;
        }
        // Any movement or animation other than 12 and 13 resets the stand-still timer.
        if (animation != 12 && animation != 13 || posX != prevX || posY != prevY) {
            holdTime = 0L;
        } else {
            holdTime += tick;
            if (holdTime > 500L) {
                onTimer();
            }
        }
        // Without an onEnemyNear report this frame the attack choice falls back to 0, and charges
        // are given a new 500 ms end timer.
        if (!skipNext) {
            if (animation == 12 || animation == 13) {
                removeStateBit((short) 22);
                Game.postDelayed((short) 22, 500L);
            }
            stateKind = 0;
        }
        skipNext = false;
        // Animation 7 gets its 150 forward impulse once frame 3 is reached; animation 37 keeps it
        // every frame.
        if (!dashDone && animation == 7) {
            if (sprite.getFrame() >= 3) {
                velocity = facing == 1 ? (short) -150 : (short) 150;
                elapsed = 0;
                dashDone = true;
            }
        } else if (animation == 37) {
            velocity = facing == 1 ? (short) -150 : (short) 150;
            elapsed = 0;
        }
        if (hitFlag && getState() == 18) {
            energy = 300;
        }
        super.update(tick);
        if (!loopOn) {
            barSprite.update(tick);
        } else {
            // The flash shows frames 0 and 1 twice on consecutive frames, then waits 700 ms before
            // repeating.
            if (loopCount < 2) {
                waitAcc = 0L;
                barSprite.setFrame(loopIndex);
                loopIndex = (loopIndex + 1) % 2;
                if (loopIndex == 0) {
                    loopCount++;
                }
            } else if (waitAcc > 700L) {
                waitAcc = 0L;
                loopCount = 0;
            } else {
                waitAcc += tick;
            }
        }
        // State 35 loses 20 speed per frame toward zero, never crossing it.
        if (getState() == 35) {
            if (velocity > 0) {
                velocity -= 20;
                if (velocity < 0) {
                    velocity = 0;
                }
            } else if (velocity < 0) {
                velocity += 20;
                if (velocity > 0) {
                    velocity = 0;
                }
            }
        }
        updateTimer(tick);
        if (climbCooldown > 0 && (climbCooldown = (short) (int) (climbCooldown - tick)) < 0) {
            climbCooldown = 0;
        }
        // Restart and spawn requests are only acted on from idle or walking animations.
        if (animation == 0 || animation == 1) {
            if (restartFlag) {
                restartFlag = false;
                attackCount = 0;
                stop();
                Game.playWhoosh();
                setState((byte) 41);
                setFacing((byte) (1 - facing));
                Game.postDelayed((short) 22, 500L);
            }
            if (wantSpawn) {
                wantSpawn = false;
                stop();
                playAction(34, 500, (byte) 0);
            }
        }
        Sprite.pendingAnim = -1;
        checkSides();
        // Two points ahead of the leading edge are tried, 12 and then 18 units out, at the box's top
        // (facing 1, facingRight(), walks toward -x: stepDirection).
        if (!holdFlag && climbCooldown == 0 && hasStateBit(9007199254740992L)) {
            int feetY = posY + renderBounds[1];
            int nearX;
            int farX;
            if (facingRight()) {
                nearX = posX + renderBounds[0] - 12;
                farX = posX + renderBounds[0] - 18;
            } else {
                nearX = posX + renderBounds[0] + renderBounds[2] + 12;
                farX = posX + renderBounds[0] + renderBounds[2] + 18;
            }
            if (!tryClimb(nearX, feetY)) {
                tryClimb(farX, feetY);
            }
        }
        // The dying hero bounces between snapX - 24 and snapX + 24.
        if (animation == 36) {
            if (posX > snapX + 24) {
                velocity = -96;
            }
            if (posX < snapX - 24) {
                velocity = 96;
            }
        }
        // A wall slide ends in a fall once the tile beside the leading edge is neither type 2 nor
        // 3.
        if (!bumped && animation == 16) {
            int edgeX = facing == 0 ? posX + renderBounds[0] + renderBounds[2] + 6 : posX + renderBounds[0] - 6;
            int edgeTile = Game.tileType(edgeX / 24, posY / 24);
            if (edgeTile != 2 && edgeTile != 3) {
                setState((byte) 4);
                clearFlag(128);
                Game.setInputMode((byte) 1);
            }
        } else if (animation != 7 && animation != 28 && animation != 27 && animation != 36 && animation != 22) {
            if (animation == 33) {
                if (posX != targetX || posY != targetY) {
                    addStateBit((short) 51);
                }
            } else if (animation == 48) {
                int animId;
                int offsetX;
                if (aimArc.facing == 0) {
                    setFacing((byte) 0);
                    animId = aimArc.angle < -15 ? 47 : aimArc.angle > 15 ? 49 : 48;
                    offsetX = -11;
                } else {
                    setFacing((byte) 1);
                    animId = aimArc.angle < -15 ? 52 : aimArc.angle > 15 ? 50 : 51;
                    offsetX = 11;
                }
                setAnimation(animId);
                resetFrame();
                setPosition2((short) (aimArc.seatX + offsetX), (short) (aimArc.seatY - renderBounds[1]));
            } else if (animation == 23) {
                if ((railTimer = (short) (int) (railTimer - tick)) <= 0) {
                    clearFlag(128);
                    setState((byte) 4);
                    setBounds(Game.jumpBox);
                }
            } else if (animation != 25 && animation != 43) {
                // The dash moves stepX and stepY per frame. At the end it either returns to the
                // start or faces the target, enters state 42 and posts events 513 and 58 after 500
                // ms with a spark between the two.
                if (animation == 40) {
                    posX += stepX;
                    posY += stepY;
                    if (--stepCount <= 0) {
                        if (foundSprite == null) {
                            if (!Game.hasBoss()) {
                                Game.resetCamera();
                            } else {
                                Game.resetBossCamera();
                            }
                            clearFlag(128);
                            Game.setInputMode((byte) 0);
                            setPosition2(retreatX, retreatY);
                            setFacing(retreatFacing);
                            setState((byte) 0);
                            stop();
                        } else {
                            stop();
                            flipFacing(foundSprite);
                            setState((byte) 42);
                            Game.postEvent((short) 513, 500L, foundSprite);
                            Game.postEvent((short) 58, 500L, this);
                            Game.spawnEffect(Game.sparkEffect, 500, (posX + foundSprite.posX >> 1) + Game.randomRange(-3, 0), posY - Game.randomRange(10, 35));
                        }
                    }
                } else if (animation != 42) {
                    if (animation == 24) {
                        if (velocity == 0) {
                            barSprite2.setAnimation(1);
                        } else {
                            barSprite2.setAnimation(0);
                        }
                    } else if (animation != 26) {
                        if (animation == 44) {
                            if (energy > 0) {
                                setState((byte) 4);
                            }
                        } else if (animation == 15) {
                            trackX += posX - prevX;
                            trackY += prevY - posY;
                            if (limitX != 0 && Game.abs(trackX) > limitX || limitY != 0 && Game.abs(trackY) > limitY) {
                                lastSpeedX = 0;
                                setState((byte) 3);
                                clearFlag(128);
                                Game.setInputMode((byte) 1);
                            }
                            setAnimPair(19, 16);
                        } else if (!holdFlag && prevY != posY && getLayer() != 0 && animation != 9 && animation != 10 && animation != 5) {
                            if (!isMovingUp()) {
                                if (energy < -25) {
                                    setAnimPair(19, 16);
                                } else if (energy > 25) {
                                    setAnimPair(21, 18);
                                } else if (energy != 0) {
                                    setAnimPair(20, 17);
                                }
                            } else if (energy != 0) {
                                setAnimPair(14, 13);
                            }
                        }
                    }
                }
            }
        }
        // Hanging and locked animations only play while the hero moves.
        if ((animation == 9 || animation == 10) && !Game.isTimeStopped()) {
            if (posX == prevX && posY == prevY) {
                pauseAnimation();
            } else {
                resumeAnimation();
            }
        }
        // A pending animation from the parent update is applied unless a hazard was hit this frame
        // or an attack animation is running. Outside the listed ground and special animations it
        // also turns into a fall.
        if (Sprite.pendingAnim != -1 && Sprite.pendingAnim != sprite.getAnimation() && !hitFlag) {
            if (animation != 11 && animation != 8 && animation != 18 && animation != 37 && animation != 7) {
                setAnimation(Sprite.pendingAnim);
                resetFrame();
            }
            if (!holdFlag && animation != 4 && animation != 3 && animation != 16 && animation != 17 && animation != 8 && animation != 15 && animation != 25 && animation != 26
                    && animation != 37 && animation != 7 && animation != 11 && animation != 21) {
                setState((byte) 4);
                clearFlag(128);
                Game.setInputMode((byte) 1);
            }
        }
        validateRight();
        if (hasStateBit(549755813888L)) {
            checkJumpArrival();
        }
        bumped = false;
        updateSounds();
    }

    /**
     * Drops rightSprite in slot 0, or when it lost flag 2 or left reach.
     */
    private void validateRight() {
        if (!isMovingUp() || rightSprite != null && (rightSprite.lacksFlag(2) || distanceTo(rightSprite) == -1)) {
            rightSprite = null;
        }
    }

    /**
     * Keeps the nearest enemy in sight range on each side and recomputes the attack choice when
     * one is replaced or equals the current distance. In slot 0 an enemy farther than the kept one
     * still sets skipNext.
     */
    public final void onEnemyNear(Sprite l) {
        int dist;
        if ((dist = distanceTo(l)) != -1 && dist < Game.sightRange) {
            if (l.getCenterX() < posX) {
                int curDist;
                if ((curDist = distanceTo(leftSprite)) == -1 || dist <= curDist) {
                    leftSprite = l;
                    chooseAttack(dist, distanceTo(rightSprite));
                    return;
                }
                if (isMovingUp() && dist != curDist || curDist == -1) {
                    return;
                }
            } else {
                int curDist;
                if ((curDist = distanceTo(rightSprite)) == -1 || dist <= curDist) {
                    rightSprite = l;
                    chooseAttack(distanceTo(leftSprite), dist);
                    return;
                }
                if (isMovingUp() && dist != curDist || curDist == -1) {
                    return;
                }
            }
            skipNext = true;
        }
    }

    /**
     * Forgets an enemy that left the game; losing the left one also resets the left-facing choice.
     */
    public static void forgetEnemy(Sprite s) {
        if (leftSprite == s) {
            leftSprite = null;
            flipped = false;
        }
        if (rightSprite == s) {
            rightSprite = null;
        }
    }

    /**
     * Sets stateKind from the distances (-1 when none). In slot 0 the nearer side becomes the
     * front and flipped records a left front; in alternate forms the facing decides the front.
     */
    private void chooseAttack(int leftDist, int rightDist) {
        skipNext = true;
        int front = rightDist;
        int back = leftDist;
        if (!isMovingUp()) {
            flipped = false;
            if (leftDist != -1 && rightDist > leftDist || rightDist == -1) {
                front = leftDist;
                back = rightDist;
                flipped = true;
            }
        } else if (facingLeft()) {
            front = leftDist;
            back = rightDist;
        }
        byte attackChoice;
        switch (animation) {
            case 12: {
                // During a charge (animation 12) an enemy behind within twice the far reach
                // triggers a turn-around (3); otherwise 1 after the frame advanced, else 2.
                attackChoice = back != -1 && back < shotRanges[2] << 1 ? (byte) 3 : sprite.frameChanged ? (byte) 1 : (byte) 2;
                break;
            }
            default: {
                // A front enemy within the far reach gives 1 when closer than the close reach (the
                // middle reach in alternate forms), else 2. With no front enemy an alternate form
                // gets 0 and slot 0 keeps the current choice.
                if (front != -1 && front < shotRanges[2]) {
                    attackChoice = front < (isMovingUp() ? shotRanges[1] : shotRanges[0]) ? (byte) 1 : (byte) 2;
                    break;
                }
                if (isMovingUp()) {
                    attackChoice = 0;
                    break;
                }
                return;
            }
        }
        stateKind = attackChoice;
    }

    public final void updateFlags() {
        super.updateFlags();
        leftSprite = null;
    }

    /**
     * Returns the horizontal gap to l, or -1 when l is null or the two do not overlap vertically
     * by more than a quarter of this box's height. A 40-tall box at 100..140 needs l below 110 and
     * above 130; a right edge at 150 and l's left at 180 give 30.
     */
    protected final int distanceTo(Sprite l) {
        if (l != null) {
            int margin = getBoundsHeight() >> 2;
            if (getTop() + margin < l.getBottom() && getBottom() - margin > l.getTop()) {
                int left;
                Sprite other;
                if (posX < l.posX) {
                    left = l.getLeft();
                    other = this;
                } else {
                    left = getLeft();
                    other = l;
                }
                return Game.abs(left - other.getRight());
            }
        }
        return -1;
    }

    /**
     * Maps a command to the state bit that allows it; -1 means the command is not available. Jumps
     * and pushes are refused in alternate forms, and a few commands depend on the facing.
     */
    public final long getStateCode(short command) {
        switch (command) {
            case 0:
                return 2L;
            case 1:
                return 1L;
            case 2:
                if (!isMovingUp()) {
                    return 8L;
                }
                return -1L;
            case 3:
                if (!isMovingUp()) {
                    return 4L;
                }
                return -1L;
            case 4:
                if (!isMovingUp()) {
                    return 16L;
                }
                return -1L;
            case 5:
                if (!isMovingUp()) {
                    return 32L;
                }
                return -1L;
            case 6:
            case 67:
                if (!isMovingUp()) {
                    return 64L;
                }
                return -1L;
            case 7:
                return 128L;
            case 8:
                return 256L;
            case 9:
                return 512L;
            case 10:
                return 1024L;
            case 11:
                return 2048L;
            case 12:
                return 4096L;
            case 13:
                return 16384L;
            case 14:
                return 8192L;
            case 15:
                return 32768L;
            case 16:
                return 524288L;
            case 17:
                return 131072L;
            case 18:
                return 65536L;
            case 19:
                return 1048576L;
            case 20:
                return 262144L;
            case 21:
                return 2097152L;
            case 22:
            case 65:
                return 4194304L;
            case 23:
                return 67108864L;
            case 24:
                return 33554432L;
            case 25:
                return 8388608L;
            case 26:
                return 268435456L;
            case 27:
                return 134217728L;
            case 28:
                return 16777216L;
            case 29:
            case 40:
            case 54:
            case 55:
            case 56:
            case 64:
            case 66:
            case 68:
                return 17179869184L;
            case 30:
                if (!facingLeft()) {
                    return 1073741824L;
                }
                return -1L;
            case 31:
                if (facingLeft()) {
                    return 2147483648L;
                }
                return -1L;
            case 32:
                return 4294967296L;
            case 33:
                return 8589934592L;
            case 34:
                return 536870912L;
            case 36:
                return 34359738368L;
            case 37:
                return 68719476736L;
            case 38:
                return 137438953472L;
            case 39:
                return 274877906944L;
            case 41:
                return 1099511627776L;
            case 42:
            case 69:
                return 2199023255552L;
            case 43:
                return 8796093022208L;
            case 44:
                return 17592186044416L;
            case 45:
                return 70368744177664L;
            case 46:
                return 140737488355328L;
            case 47:
                return 281474976710656L;
            case 48:
                return 562949953421312L;
            case 49:
                return 1125899906842624L;
            case 50:
                return 2251799813685248L;
            case 51:
                return 4503599627370496L;
            case 52:
                if (facingRight()) {
                    return 18014398509481984L;
                }
                return -1L;
            case 53:
                if (facingLeft()) {
                    return 36028797018963968L;
                }
                return -1L;
            case 57:
                return 64L;
            case 58:
                return 72057594037927936L;
            case 59:
                return 281474976710656L;
            case 60:
                return 288230376151711744L;
            case 61:
            case 62:
                return 576460752303423488L;
            case 63:
                return 144115188075855872L;
            default:
                return -1L;
        }
    }

    /**
     * Reacts when an overlap begins, except during a dash. Enemies bump the hero outside holds and
     * charges; beacons within 48 units vertically record the launch target; layer 4194304 while
     * hanging steps the hero off beside it.
     */
    public final void onOverlapBegin(Sprite l, int dx, int dy) {
        if (getState() == 40 || getState() == 42) {
            return;
        }
        switch (l.getLayer()) {
            case 16: {
                if (animation != 25 && animation != 30 && animation != 32 && !l.hasFlag(65536)) {
                    bump(l, dx);
                    return;
                }
                break;
            }
            case 1024: {
                if (animation != 22 && Game.abs(posY + renderBounds[1] - l.posY) < 48) {
                    Beacon sign = (Beacon) l;
                    targetX = l.posX;
                    targetY = l.posY;
                    hintX = sign.hintVelX;
                    hintY = sign.hintVelY;
                    Game.fireEvent((short) 37);
                }
                break;
            }
            case 4194304: {
                if (getState() == 19) {
                    int x;
                    int edge;
                    if (facingLeft()) {
                        x = l.getRight() + posX;
                        edge = getLeft();
                    } else {
                        x = l.getLeft() + posX;
                        edge = getRight();
                    }
                    setPosition2((short) (x - edge), posY);
                    onStateAdded((short) 51);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reacts when an overlap ends, applying attacks by their frame to enemies, switches (layer
     * 128) and obstacles.
     */
    public final void onOverlapEnd(Sprite l, int dx, int dy) {
        switch (l.getLayer()) {
            case 16: {
                if (animation == 25 || animation == 32) {
                    break;
                }
                byte power;
                switch (animation) {
                    case 6: {
                        if (sprite.getFrame() >= 1) {
                            strike((Loader) l, dx, weaponLevel);
                        }
                        return;
                    }
                    case 7: {
                        if (sprite.getFrame() >= 3) {
                            strike((Loader) l, dx, 1);
                        }
                        return;
                    }
                    case 8:
                    case 37: {
                        power = 1;
                        break;
                    }
                    case 12: {
                        if (hasStateBit(4194304L)) {
                            resumeAnimation();
                        }
                        if (sprite.getAnimationId() != 12 && sprite.getAnimationId() != 11) {
                            setAnimation(facingLeft() ? 12 : 11);
                            applyFlags(false, true, true);
                        }
                        if (l.canInteract(this)) {
                            bump(l, dx);
                        }
                        if (sprite.getFrame() >= 2) {
                            strike((Loader) l, dx, 1);
                        }
                        return;
                    }
                    case 13: {
                        removeStateBit((short) 22);
                        Game.postEvent((short) 22, 0L, this);
                        strike((Loader) l, dx, 1);
                        if (sprite.getFrame() >= 3) {
                            strike((Loader) l, dx, 1);
                        }
                        return;
                    }
                    case 14: {
                        if (sprite.getFrame() >= 1) {
                            strike((Loader) l, dx, weaponLevel);
                        }
                        return;
                    }
                    case 30: {
                        if (dy >= 0) {
                            return;
                        }
                        // A swing hits only when the enemy is above the hero's travel (dy below
                        // 0), with the active form's damage.
                        power = activeSlot == 1 ? chargeDamage : activeSlot == 3 ? burstHitDamage : beamHitDamage;
                        break;
                    }
                    default:
                        return;
                }
                Loader le = (Loader) l;
                // Spins (animations 8 and 37) knock enemies back from either side. Other attacks
                // need the enemy in front, and the knockback event 510 or 511 is used only when
                // the spot behind the enemy is free and supported, else plain hit 504.
                boolean always = animation == 8 || animation == 37;
                if (dx > 0 && (facing == 1 || always)) {
                    le.damage = power;
                    Game.sendEvent(!Sprite.collidesAt((short) (le.posX - dx), le.posY, le.bounds)
                            && (le.hasFlag2((short) 64) || Sprite.hasFloorAt((short) (le.posX - dx), le.posY, le.bounds))
                            ? (short) 511 : (short) 504, le);
                    swapped = true;
                } else if (dx < 0 && (facing == 0 || always)) {
                    le.damage = power;
                    Game.sendEvent(!Sprite.collidesAt((short) (le.posX - dx), le.posY, le.bounds)
                            && (le.hasFlag2((short) 64) || Sprite.hasFloorAt((short) (le.posX - dx), le.posY, le.bounds))
                            ? (short) 510 : (short) 504, le);
                    swapped = true;
                }
                stop();
                return;
            }
            // A switch is triggered once the attack reached its active frame: 2 for charges and
            // swings, 3 for dashes, 1 for strikes.
            case 128: {
                switch (getState()) {
                    case 6:
                    case 7:
                    case 8:
                    case 12:
                    case 13:
                    case 14:
                    case 30:
                    case 37: {
                        int frame = sprite.getFrame();
                        if (animation == 12 && frame < 2 || animation == 7 && frame < 3 || animation == 6 && frame < 1
                                || animation == 14 && frame < 1) {
                            return;
                        }
                        Game.sendEvent((short) 1200, l);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            // While hanging the hero follows the obstacle's motion, or steps off it when it moved
            // a tile or more. In attack states the case chain checks only the current state's
            // frame before reaching the lock test.
            case 32768: {
                Obstacle obstacle = (Obstacle) l;
                switch (getState()) {
                    case 19: {
                        if (Game.abs(dx) < 24) {
                            Game.moveBy(this, dx, 0, 0, 0);
                            return;
                        }
                        int x;
                        int edge;
                        if (facingLeft()) {
                            x = obstacle.getRight() + posX;
                            edge = getLeft();
                        } else {
                            x = obstacle.getLeft() + posX;
                            edge = getRight();
                        }
                        setPosition((short) (x - edge), posY + 48);
                        onStateAdded((short) 51);
                        return;
                    }
                    // the cases fall through, but each attack state applies only its own frame check
                    case 6:
                        if (getState() == 6 && sprite.getFrame() < 1) return;
                        // fall through
                    case 7:
                        if (getState() == 7 && sprite.getFrame() < 3) return;
                        // fall through
                    case 13:
                        if (getState() == 13) {
                            removeStateBit((short) 22);
                            Game.postEvent((short) 22, 0L, this);
                        }
                        // fall through
                    case 12:
                        if (getState() == 12 && sprite.getFrame() < 2) return;
                        // fall through
                    case 14:
                        if (getState() == 14 && sprite.getFrame() < 1) return;
                        // fall through
                    case 30:
                        if (getState() == 30 && sprite.getFrame() < 2) return;
                        // fall through
                    case 8:
                    case 37:
                        // The obstacle is locked when farther left and matching the form: kind 4
                        // in slot 1, 2 in slot 3, 1 in slot 2, and kind 0 in every form.
                        if (isFartherLeft(obstacle) && (activeSlot == 1 && obstacle.kind == 4 || activeSlot == 3 && obstacle.kind == 2
                                || activeSlot == 2 && obstacle.kind == 1 || obstacle.kind == 0)) {
                            obstacle.lock();
                        }
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    public static byte getActionCount() {
        return actionCount;
    }

    /**
     * Sends hit 504 with the given damage to an enemy with flag 1 when the hero faces it or spins;
     * the hit sound plays for a new attack or state only.
     */
    private void strike(Loader l, int dx, int newAnim) {
        if (l.lacksFlag(1)) {
            return;
        }
        if (getState() == 8 || getState() == 37 || dx > 0 && facing == 1 || dx < 0 && facing == 0) {
            if ((getState() == 6 || getState() == 14 || getState() == 13 || getState() == 12) && (actionCount != l.lastStage || getState() != l.lastType)) {
                Game.playHitSound();
            }
            l.damage = (byte) newAnim;
            Game.sendEvent((short) 504, l);
            swapped = true;
        }
        stop();
    }

    /**
     * Resolves a body contact by moving either the hero or the enemy sideways by dx. A shove of
     * the enemy happens when it is not heavy, a strike already landed and it is active (or in
     * alternate forms), and its side is free and supported; otherwise the hero gives way.
     */
    private void bump(Sprite l, int dx) {
        Sprite obj;
        int result;
        switch (animation) {
            case 10:
            case 20: {
                obj = this;
                result = dx;
                break;
            }
            case 15: {
                setState((byte) 4);
                lastVelX = velocity;
                clearFlag(128);
                return;
            }
            case 19: {
                int x;
                int edge;
                if (facingLeft()) {
                    x = l.getRight() + posX;
                    edge = getLeft();
                } else {
                    x = l.getLeft() + posX;
                    edge = getRight();
                }
                setPosition((short) (x - edge), posY + 48);
                onStateAdded((short) 51);
                return;
            }
            default: {
                if (l.canInteract(this)) {
                    boolean heavy = l.hasFlag2((short) 512);
                    if (!heavy && swapped && l.active && lacksFlag(65536) || isMovingUp()) {
                        if (Sprite.collidesAt((short) (l.posX - dx), l.posY, l.bounds) || heavy
                                || !l.hasFlag2((short) 64) && !Sprite.hasFloorAt((short) (l.posX - dx), l.posY, l.bounds)) {
                            obj = this;
                            result = dx;
                            break;
                        }
                        obj = l;
                    } else {
                        // Without an earlier strike the hero moves back unless he is heavy or
                        // blocked, in which case an active enemy is moved instead.
                        if (!hasFlag2((short) 512) && !Sprite.collidesAt((short) (posX + dx), posY, bounds)) {
                            obj = this;
                            result = dx;
                            break;
                        }
                        if (!l.active) {
                            return;
                        }
                        obj = l;
                    }
                    result = -dx;
                    break;
                }
                return;
            }
        }
        Game.moveBy(obj, result, 0, 0, 0);
    }

    /**
     * Records the pad's launch point, speeds and limits for the next launchFromPad.
     */
    public static void setLaunch(LaunchPad pad) {
        pathX = (short) (pad.posX + pad.offsetX);
        pathY = (short) (pad.posY + pad.offsetY);
        startVelX = pad.launchVelX;
        startEnergy = pad.launchVelY;
        limitX = pad.rangeX;
        limitY = pad.rangeY;
        wallFlag = pad.kind == 5;
    }

    /**
     * Places the hero at the pad with his box centred vertically on it and starts the state 15
     * flight; the tracked distances start from zero.
     */
    private void launchFromPad() {
        prevX = pathX;
        prevY = (short) (pathY + (renderBounds[3] >> 1));
        setPosition2(pathX, (short) (pathY + (renderBounds[3] >> 1)));
        addFlag(128);
        velocity = startVelX;
        elapsed = 0;
        energy = startEnergy;
        lastTick = 0;
        trackX = 0;
        trackY = 0;
        Game.playLaunchSound();
        setState((byte) 15);
        if (wallFlag) {
            removeStateBit((short) 11);
            removeStateBit((short) 12);
        }
        if (velocity < 0) {
            setFacing((byte) 1);
        } else if (velocity > 0) {
            setFacing((byte) 0);
        }
        Game.setInputMode((byte) 1);
        lastVelX = velocity;
        lastSpeedX = 0;
    }

    /**
     * Slides the hero onto the rail tile centre over 500 ms, snapping the other axis at once;
     * refused in alternate forms and during rail animations.
     */
    public final void enterRail(int tileX, int tileY, short speed, short edge) {
        if (isMovingUp()) return;
        if (animation == 23) return;
        if (animation == 24) return;
        railSpeed = speed;
        railEdge = edge;
        int cell = Game.tileType(tileX, tileY);
        Game.playRailSound();
        setState((byte) 23);
        addFlag(128);
        int anim;
        if (cell == 19) {
            sawTarget = false;
            anim = Game.gridToScreenX(tileX) > posX ? 49 : 52;
        } else {
            sawTarget = true;
            anim = facingLeft() ? 58 : 57;
        }
        setAnimation(anim);
        applyFlags(true, false, true);
        setBounds(renderBounds);
        targetX = (short) (tileX * 24 + 12);
        targetY = (short) (tileY * 24 + 12);
        railX = (short) (targetX - renderBounds[0] - renderBounds[2] / 2);
        railY = (short) (targetY - renderBounds[1] - renderBounds[3] / 2);
        if (sawTarget) {
            setPosition2(railX, posY);
        } else {
            setPosition2(posX, railY);
        }
        // Speeds cover the remaining offset in 500 ms: an offset of 30 gives 60 per second.
        energy = (short) ((railY - posY) * 1000 / 500);
        velocity = (short) ((railX - posX) * 1000 / 500);
        railTimer = 500;
        hitsLeft = 0;
    }

    /**
     * Applies side effects of leaving the current animation and entering to, then hands over to
     * the parent.
     */
    public final void setState(byte to) {
        // groundY keeps the take-off height for a jump from idle and survives the change from jump
        // to fall; every other change clears it to -1.
        if (animation == 0 && to == 3) {
            Game.groundY = posY;
        } else if (animation != 3 || to != 4) {
            Game.groundY = -1;
        }
        if (animation == 11) {
            hidePrompt(null);
        }
        if (animation == 28) {
            hidePrompt(null);
        }
        if (animation == 25) {
            hidePrompt(null);
        }
        if (animation == 40) {
            setLayer(1);
        }
        if (to == 40) {
            setLayer(0);
            addFlag(128);
        }
        if (animation == 24 && to != animation) {
            setSpritesHidden(false);
            barSprite2.setHidden(true);
        }
        // Idle from anything but a spin or launch stops the hero and forgets the air speed.
        if (to == 0 && animation != 8 && animation != 15) {
            lastVelX = 0;
            stop();
        }
        // A stagger (20) queues the animation it interrupted and returns to it after 200 ms
        // through onTimer.
        if (to == 20) {
            if (animation != 20) {
                queuedCommand = animation;
                Game.postDelayed((short) 22, 200L);
            } else {
                Game.postEventOnce((short) 22, 200L, null);
            }
        }
        if (to == 4 && energy > 0) {
            lastSpeedX = 0;
        }
        // In slot 1 every state change drops the held shot without changing state.
        if (isMovingUp() && activeSlot == 1) {
            dropShot(false);
        }
        super.setState(to);
    }

    /**
     * Moves the airborne animation one step along its chain: 17 to 18 to 43 and 20 to 21 to 44,
     * then 65; other animations start the chain from the vertical speed.
     */
    private void updateFallAnim() {
        Sprite.resetGameFlags(-1, false, true, true, false);
        switch (sprite.getAnimation()) {
            case 17:
                Sprite.pendingAnim = 18;
                break;
            case 18:
                Sprite.pendingAnim = 43;
                break;
            case 20:
                Sprite.pendingAnim = 21;
                break;
            case 21:
                Sprite.pendingAnim = 44;
                break;
            case 43:
            case 44:
                Sprite.setPending(65, true, false);
                break;
            default:
                if (energy > 0) {
                    setAnimPair(44, 43);
                } else {
                    setAnimPair(20, 17);
                }
                break;
        }
        setBounds(Game.jumpBox);
        applyPending();
    }

    /**
     * Picks the animation pair and bounding box for the animation just entered, with different
     * choices in alternate forms; states without a box leave the bounds unchanged.
     */
    public final void onStateChange(boolean cached) {
        swapped = false;
        Sprite.resetGameFlags(-1, true, false, true, false);
        short[] box;
        switch (animation) {
            case 0:
                if (!isMovingUp()) {
                    setAnimPair(1, 0);
                    box = Game.standBox;
                    break;
                }
                setAnimPair(9, 8);
                box = Game.smallBox;
                break;
            case 1:
                if (!isMovingUp()) {
                    setAnimPair(3, 2);
                    box = Game.standBox;
                    break;
                }
                setAnimPair(1, 0);
                box = Game.smallBox;
                break;
            case 2:
                setAnimPair(31, 30);
                if (cached) {
                    Game.postEventOnce((short) 48, bonusCount, this);
                }
                box = Game.standBox;
                break;
            case 3:
                setAnimPair(20, 17);
                box = Game.jumpBox;
                break;
            case 5:
                if (!isMovingUp()) {
                    setPendingTargetFlag(23, 22, false, true);
                    box = Game.standBox;
                    break;
                }
                setPendingTargetFlag(7, 6, false, true);
                box = Game.smallBox;
                break;
            case 6:
            case 14: {
                int mapColor;
                if (facingLeft()) {
                    mapColor = weaponLevel == 1 ? 5 : weaponLevel == 2 ? 60 : weaponLevel == 3 ? 62 : 64;
                } else {
                    mapColor = weaponLevel == 1 ? 4 : weaponLevel == 2 ? 59 : weaponLevel == 3 ? 61 : 63;
                }
                Sprite.pendingAnim = mapColor;
                Sprite.pendingFlag1 = false;
                Sprite.pendingFlag2 = true;
                box = Game.standBox;
                break;
            }
            case 7:
                setPendingTargetFlag(7, 6, false, true);
                box = Game.standBox;
                break;
            case 8:
            case 37:
                Sprite.setPending(8, false, true);
                box = Game.standBox;
                break;
            case 9:
                setAnimPair(36, 35);
                box = Game.hangBox;
                break;
            case 10:
                if (Game.isTimeStopped()) {
                    Sprite.pendingAnim = 68;
                    showNormalParts();
                } else {
                    Sprite.pendingAnim = 15;
                }
                box = Game.deadBox;
                break;
            case 11:
                if (Game.isTimeStopped()) {
                    Sprite.pendingAnim = 68;
                    showNormalParts();
                } else {
                    Sprite.pendingAnim = 15;
                    Sprite.pendingFlag4 = true;
                }
                box = Game.deadBox;
                break;
            case 12:
                setAnimPair(31, 30);
                box = Game.standBox;
                break;
            case 13:
                setAnimPair(14, 13);
                box = Game.standBox;
                break;
            case 15:
                box = Game.jumpBox;
                break;
            case 16:
                box = Game.standBox;
                break;
            case 17:
                setPendingTargetFlag(42, 41, false, true);
                box = Game.standBox;
                break;
            case 18:
                if (isMovingUp()) {
                    setAnimPair(14, 13);
                    box = Game.altBox;
                    break;
                }
                setAnimPair(54, 53);
                box = Game.standBox;
                break;
            case 19:
                setPendingTargetFlag(38, 37, false, true);
                box = Game.standBox;
                break;
            case 21:
                Sprite.setPending(1, true, true);
                Sprite.pendingFlag4 = true;
                box = Game.standBox;
                break;
            case 22:
                setAnimPair(56, 55);
                box = Game.railBox;
                break;
            case 23:
                box = Game.railBox;
                break;
            case 24:
                pauseAnimation();
                // On the rail the render box shrinks to 2 by 2 around the centre while barSprite2
                // is shown in place of the hero.
                renderBounds[0] = -1;
                renderBounds[1] = -1;
                renderBounds[2] = 2;
                renderBounds[3] = 2;
                setSpritesHidden(true);
                barSprite2.setHidden(false);
                box = Game.railBox;
                break;
            case 25:
                if (pendingTarget != null) {
                    Sprite.pendingAnim = pendingTarget.getHoldAnim(facingLeft());
                }
                box = Game.standBox;
                break;
            case 26:
                setAnimPair(23, 22);
                box = Game.standBox;
                break;
            case 27:
                setPendingTargetFlag(27, 24, false, true);
                box = Game.standBox;
                break;
            case 28:
                Sprite.pendingAnim = posY < Game.getBoss().getCenterY() ? posX > Game.getBoss().getCenterX() ? 29 : 26
                        : posX > Game.getBoss().getCenterX() ? 28 : 25;
                box = Game.standBox;
                break;
            case 29:
                setAnimPair(11, 10);
                box = Game.smallBox;
                break;
            case 30:
                setPendingTargetFlag(3, 2, false, true);
                box = Game.attackBox;
                break;
            case 31:
                Sprite.pendingFlag2 = true;
                Sprite.pendingFlag1 = false;
                if (activeSlot == 2) {
                    setAnimPair(3, 2);
                } else {
                    Sprite.pendingAnim = 4;
                }
                sprite.addKey(1796);
                box = Game.smallBox;
                break;
            case 32:
                Sprite.setPending(12, false, true);
                box = Game.smallBox;
                break;
            case 33:
                setAnimPair(40, 39);
                box = Game.standBox;
                break;
            case 34:
                if (!isMovingUp()) {
                    setAnimPair(23, 22);
                } else {
                    setAnimPair(7, 6);
                }
                box = Game.standBox;
                break;
            case 35:
                setPendingTargetFlag(54, 53, false, true);
                applyPending();
                return;
            case 36:
                Sprite.pendingAnim = 33;
                box = Game.standBox;
                break;
            case 38:
                Sprite.pendingAnim = 5;
                box = Game.smallBox;
                break;
            case 40:
                Sprite.pendingAnim = foundSprite == null ? 8 : 9 + facing;
                box = Game.standBox;
                break;
            case 41:
                Sprite.pendingAnim = attackCount == 0 ? 34 : 9 + facing;
                box = Game.standBox;
                break;
            case 42:
                Sprite.pendingAnim = 9 + facing;
                box = Game.standBox;
                break;
            case 44:
                updateFallAnim();
                applyPending();
                return;
            case 49:
                Sprite.pendingAnim = 68;
                box = Game.standBox;
                break;
            default:
                applyPending();
                return;
        }
        setBounds(box);
        applyPending();
    }

    /**
     * Draws the hero with camera offsets, clipped beyond the rail edge during rail entry, then the
     * prompt, the rail sprite, the holder's overlay and the energy count.
     */
    public final void paint(Graphics g) {
        int dispX = Game.offsetX2 + posX + Game.cameraX;
        int dispY = Game.offsetY + posY + Game.cameraY;
        int clipX = 0;
        int clipY = 0;
        int clipW = Game.getScreenWidth();
        int clipH = Game.getScreenHeight();
        if (animation == 23) {
            if (sawTarget) {
                clipY = Game.offsetY + railEdge + Game.cameraY;
            } else if (velocity > 0) {
                clipW = Game.offsetX2 + railEdge + Game.cameraX;
            } else {
                clipX = Game.offsetX2 + railEdge + Game.cameraX;
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
        super.paint(g);
        if (!Game.hudHidden) {
            boolean showShell = true;
            // The prompt shows only from the second half of the frames for state 38, and only
            // while states 30 and 31 last for those prompts.
            if (lastState == 38) {
                int last = sprite.getFrameCount() - 1;
                if (sprite.getFrame() <= last / 2 || !hasState(lastState)) {
                    showShell = false;
                }
            }
            if (lastState == 30 || lastState == 31) {
                showShell = hasState(lastState);
            }
            if (showShell) {
                barSprite.draw(g, dispX, dispY + renderBounds[1] - 20);
            }
        }
        if (animation == 23) {
            g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
        }
        barSprite2.draw(g, dispX, dispY);
        if (animation == 25) {
            pendingTarget.paintOverlay(g, dispX, dispY);
        }
        // In alternate forms the seconds of energy left appear once five or fewer remain: timeLeft
        // 12000 at curCost 5120 shows 2. Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM.
        if (isMovingUp() && timeLeft <= 5 * curCost) {
            int timerY = dispY + renderBounds[1];
            if (barSprite.isActive()) {
                timerY -= 40;
            }
            Game.drawString(g, "" + timeLeft / curCost, dispX, timerY, 33);
            g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
        }
    }

    /**
     * Sets up the hero at a grid position from the object parameter table and returns 4. The
     * energy values are shifted left by 10, so stats[16] of 30 gives maxTime 30720.
     */
    public final int queryTile(int a1, int a2, int worldX, int worldY, short[] shot) {
        setFrames(frameMasks);
        barSprite.setHidden(true);
        setMask(musicId);
        setFlags(140037);
        setMode((byte) 3);
        setPosition(Game.gridToScreenX(worldX), Game.gridToScreenY(worldY));
        setKind((byte) 0);
        setLayer(1);
        short[] stats = Game.getObjectParams(a1, a2);
        baseState = stats[0];
        altCode = stats[1];
        pushSpeed = stats[3];
        bonusCount = stats[4];
        jumpHeight = (short) -stats[5];
        jumpSpeed = stats[6];
        jumpNeg = (short) -stats[7];
        altJump = stats[8];
        accel = stats[9];
        attackDelay = stats[10];
        shotRanges[0] = Game.scaleDistance(stats[11]);
        shotRanges[1] = Game.scaleDistance(stats[12]);
        shotRanges[2] = Game.scaleDistance(stats[13]);
        cost1 = stats[19] << 10;
        rate1 = stats[20] << 10;
        cost3 = stats[21] << 10;
        rate3 = stats[22] << 10;
        cost2 = stats[23] << 10;
        rate2 = stats[24] << 10;
        reserve = stats[18] << 10;
        defaultSpeed = stats[31];
        maxSpeed = stats[32];
        // All three life counts start at stats[15] plus the extra lives granted.
        byte startCount = (byte) (stats[15] + Game.extraLives);
        startLives = startCount;
        maxLives = startCount;
        lives = startCount;
        multiplier = 1;
        targetSprite = null;
        chargeDamage = (byte) stats[25];
        shotDamage = (byte) stats[26];
        quakeDamage = (byte) stats[27];
        burstHitDamage = (byte) stats[28];
        burstDamage = (byte) stats[29];
        beamHitDamage = (byte) stats[30];
        maxTime = stats[16] << 10;
        regenRate = stats[17] << 10;
        timeLeft = maxTime;
        speedScale = stats[2];
        baseCode = baseState;
        setState((byte) 0);
        // facing comes from the stats table and is set after setState, because setState does not
        // touch it. onStateChange then picks the matching pair.
        facing = (byte) stats[14];
        onStateChange(false);
        Game.setInputMode((byte) 0);
        lastState = -1;
        // switchSlot(0) returns at once when slot 0 is already active.
        switchSlot(0);
        return 4;
    }

    /**
     * Creates the rail sprite, saves an automatic checkpoint when enabled, grounds the hero, and
     * raises events for the current exit's kind and unlocked slot 1.
     */
    public final void onReset() {
        (barSprite2 = Game.lowMemory ? Sprite2.createSprite(18) : Sprite2.createSprite(18, null, Game.packBytesToLong(new byte[]{0}))).startLoop();
        barSprite2.setHidden(true);
        if (Game.autoCheckpoint) {
            saveCheckpoint(posX, posY, (short) facing);
        }
        snapToGround();
        if (Game.flagIndex != -1 && (Game.exits[Game.flagIndex] == 9 || Game.exits[Game.flagIndex] == 2 || Game.exits[Game.flagIndex] == 13)) {
            Game.raiseEvent(65536);
        }
        if (Game.flagIndex != -1 && Game.exits[Game.flagIndex] == 0 && (slotMask & 2) != 0) {
            Game.raiseEvent(131072);
        }
    }

    /**
     * Jumps onto the boss's target point over the boss's delay and posts event 69, either after
     * three quarters of the delay or at once when the pattern step is negative.
     */
    public final void jumpToBoss() {
        if (animation == 36) {
            return;
        }
        short destX = (short) Game.getBoss().getTargetX();
        short destY = (short) Game.getBoss().getTargetY();
        short duration = (short) BattleScreen.getTargetDelay();
        clearFlag(128);
        Game.postEvent((short) 69, BattleScreen.getPatternStep() >= 0 ? (long) (duration - (duration >> 2)) : 0L, this);
        jumpTo(destX, destY, duration);
        // The boss's tick starts the jump in the middle of a frame, after a standing hero has queued his landing (7),
        // which would stop it.
        Game.cancelEvent((short) 7);
        Game.cancelEvent((short) 41);
        setMode((byte) 2);
    }

    /**
     * Drops a walk target or a path, so the jump or fall that follows runs on the hero's own speed.
     */
    public final void detach() {
        clearFlag(1024);
        clearFlag(4096);
    }

    /**
     * Starts a ballistic jump that reaches the destination after baseInterval ms.
     */
    public final void jumpTo(short destX, short destY, long baseInterval) {
        lastSpeedX = 0;
        setState((byte) 4);
        Game.setInputMode((byte) 9);
        detach();
        addStateBits(2199023255552L);
        addStateBits(1099511627776L);
        int speedX = destX - posX;
        int speedY = destY - posY;
        lastTick = 0;
        elapsed = 0;
        super.targetX = destX;
        super.targetY = destY;
        velocity = (short) (int) (speedX * 1000 / baseInterval);
        // The vertical start speed matches an arc under 300 units/s² of downward pull: dx 240, dy
        // 0 and 800 ms give velocity 300 and energy -120.
        energy = (short) (int) (speedY * 1000 / baseInterval - 300L * baseInterval / 2000L);
        if (isMovingLeft()) {
            setFacing((byte) 1);
        } else {
            setFacing((byte) 0);
        }
    }

    /**
     * Counts the jump as arrived within 40 units on both axes, snaps to the target and tells the
     * boss; the prompt appears unless the boss is in state 9 or 10.
     */
    private void checkJumpArrival() {
        if (posX > super.targetX - 40 && posX < super.targetX + 40 && posY > super.targetY - 40 && posY < super.targetY + 40) {
            stop();
            setPosition2(super.targetX, super.targetY);
            if (Game.hasBoss()) {
                Game.getBoss().onPlayerHit();
            }
            if (Game.getBoss().getState() != 9 && Game.getBoss().getState() != 10) {
                showPrompt((short) 42, (short) 0, 5, null);
            }
            addMask(2);
        }
    }

    /**
     * Stores the landing spot, facing, slot mask and energy, and packs each coin mark into
     * savedMap from bit 64 down.
     */
    public static void saveCheckpoint(short mapX, short mapY, short returnFacing) {
        landX = mapX;
        landY = mapY;
        savedFacing = (byte) returnFacing;
        savedFlags = slotMask;
        savedTime = timeLeft;
        Game.saveState();
        if (Game.cellMarks != null) {
            savedBonus = bonus;
            // Seven marks per byte, rounded up: a 20 by 10 map of 200 cells needs 29 bytes.
            int total = (Game.mapWidth * Game.mapHeight + 6) / 7;
            if (savedMap == null || savedMap.length < total) {
                savedMap = new byte[total];
            }
            for (int j = 0; j < total; j++) {
                savedMap[j] = 0;
            }
            // seven coin flags are packed into each byte
            int which = 0;
            byte bit = 64;
            for (int j = 0; j < Game.cellMarks.length; j++) {
                if (Game.cellMarks[j]) {
                    savedMap[which] |= bit;
                }
                if ((bit >>= 1) == 0) {
                    which++;
                    bit = 64;
                }
            }
        }
    }

    /**
     * Returns to idle with input mode 0 after the parent reset.
     */
    public final void resetState() {
        super.resetState();
        setState((byte) 0);
        Game.setInputMode((byte) 0);
    }

    /**
     * Walks in state 1 at baseCode, facing the target.
     */
    public final void walkTo(int x, int y, int duration) {
        setState((byte) 1);
        maxSpeedX = baseCode;
        setFacing(x > posX ? (byte) 0 : (byte) 1);
        super.walkTo(x, y, duration);
    }

    /**
     * Runs in state 2 at pushSpeed, cancelling any end-of-move event first; the parent walk always
     * gets duration 2402.
     */
    public final void runTo(int x, int y, int duration) {
        maxSpeedX = pushSpeed;
        setState((byte) 2);
        setFacing(x > posX ? (byte) 0 : (byte) 1);
        Game.cancelEvent((short) 48);
        super.walkTo(x, y, 2402);
    }

    /**
     * Reloads the level and its actors, restores coins, position, energy and slots from the last
     * checkpoint, refills lives and resumes play.
     */
    public final void restartFromCheckpoint() {
        Game.loadLevel(Game.currentLevel, false, (byte) 0, (byte) 2);
        if (Game.hasBoss()) {
            Game.getBoss().onCycleEnd();
        }
        Game.releaseProjectiles();
        Sprite.releaseAll();
        Game.clearPendingTasks();
        Game.resetDoors();
        Game.resetItems();
        Game.clearFlags(8192);
        Game.updateDifficultyKey();
        Game.resetEnemies();
        Game.resetCamera();
        Game.refreshHud();
        Game.handleCommand((short) 110);
        Game.resetHud();
        Game.followTarget();
        Mover.resetAll();
        Sprite.updateVisibleSprites();
        // The hero's onReset saves no checkpoint here, so the restart keeps the one saved last (a
        // post's or the boss's).
        Game.autoCheckpoint = false;
        Sprite.runAll();
        Game.autoCheckpoint = true;
        // This unpacks cellMarks from savedMap in the same 64-to-1 bit order that saveCheckpoint
        // used. It assumes cellMarks has the same length as when it was saved; a longer map would
        // read past the saved bytes.
        if (savedMap != null) {
            bonus = savedBonus;
            int which = 0;
            byte bit = 64;
            for (int j = 0; j < Game.cellMarks.length; j++) {
                Game.cellMarks[j] = (savedMap[which] & bit) != 0;
                if ((bit >>= 1) == 0) {
                    which++;
                    bit = 64;
                }
            }
        }
        Game.scrollTarget = -1;
        // The hero is placed at the top of the saved row and grounded from there.
        int row = landY / 24;
        setPosition(landX, row * 24);
        snapToGround();
        prevX = posX;
        prevY = posY;
        Game.resetCamera();
        Game.followTarget();
        setLayer(1);
        slotMask = savedFlags;
        timeLeft = savedTime;
        lives = maxLives;
        multiplier = 1;
        targetSprite = null;
        stop();
        setState((byte) 0);
        setFacing(savedFacing);
        Game.setInputMode((byte) 0);
        clearFlag(128);
        Game.startLevel();
        Game.resume();
    }

    /**
     * Handles the end of an animation: most states return to idle or a fall, the shooting state
     * fires the form's shot, and state 43 enters its queued state.
     */
    public final void onTick() {
        switch (animation) {
            case 5: {
                setState((byte) 0);
                Game.setInputMode((byte) 0);
                return;
            }
            case 6:
            case 12:
            case 14:
                break;
            case 7:
                dashDone = false;
                break;
            case 37:
                stopHorizontal();
                // fall through
            case 8: {
                if (Game.getBoss() != null && Game.getBoss().getState() == 3) {
                    setState((byte) 4);
                    addStateBits(549755813888L);
                    return;
                }
                setState((byte) 4);
                Game.setInputMode((byte) 1);
                return;
            }
            case 16: {
                setState((byte) 4);
                return;
            }
            case 17: {
                jump(1 - facing);
                clearFlag(128);
                return;
            }
            case 19: {
                setState((byte) 0);
                Game.setInputMode((byte) 0);
                clearFlag(128);
                return;
            }
            case 27: {
                setState((byte) 28);
                Game.setInputMode((byte) 10);
                return;
            }
            case 30: {
                setState((byte) 0);
                Game.setInputMode((byte) 0);
                return;
            }
            case 31: {
                stop();
                Projectile2 shot;
                switch (activeSlot) {
                    case 1: {
                        setState((byte) 38);
                        Game.playShootSound();
                        Game.setInputMode((byte) 12);
                        (currentShot = Projectile2.create((short) -1, (short) 0, this, (byte) 0, 0)).maxSpeedY = 100;
                        currentShot.team = shotDamage;
                        currentShot.setPosition(posX - 12, posY - 41);
                        currentShot.setMode((byte) 1);
                        currentShot.addMask(16);
                        currentShot.hits = 3;
                        currentShot.setTarget(posX - 12, posY - 41 - 75);
                        shot = currentShot;
                        break;
                    }
                    case 2: {
                        short pY = (short) ((getTop() + 2 * getBottom()) / 3);
                        short pX = (short) (facingLeft() ? getLeft() - 72 : getRight() + 72);
                        (currentShot = Projectile2.create((short) -1, (short) 0, this, (byte) 0, 1)).update(1L);
                        currentShot.setPosition(pX, pY);
                        currentShot.setMode((byte) 1);
                        currentShot.setSpeed(10000);
                        currentShot.hits = 1;
                        Game.insertNode(currentShot, 5);
                        Game.playThrowSound();
                        currentShot.init(facingLeft() ? (short) -250 : (short) 250, (short) 0, true);
                        currentShot.addMask(16);
                        sprite.setFrameRange(sprite.getFrame() + 1, sprite.getFrameCount() - 1);
                        applyFlags(false, true, true);
                        queuedCommand = 0;
                        setState((byte) 43);
                        currentShot = null;
                        return;
                    }
                    default: {
                        setState((byte) 0);
                        Game.setInputMode((byte) 0);
                        short pY = (short) ((getTop() + getBottom()) / 2);
                        short pX;
                        int pVX;
                        if (facingLeft()) {
                            pX = (short) (getLeft() - 24);
                            pVX = -240;
                        } else {
                            pX = (short) (getRight() + 24);
                            pVX = 240;
                        }
                        Projectile2 bullet = Projectile2.create((short) 0, (short) 1000, this, (byte) 0, 0);
                        bullet.update(1L);
                        bullet.setPosition(pX, pY);
                        bullet.init((short) pVX, (short) 0, true);
                        shot = bullet;
                        break;
                    }
                }
                Game.insertNode(shot, 5);
                return;
            }
            case 32: {
                switch (activeSlot) {
                    case 1:
                        return;
                    case 3:
                        return;
                    default: {
                        setState((byte) 0);
                        for (Sprite s2 = Sprite.getHead(true); s2 != null && s2.getLeft() < Game.cameraX4 + Game.getScreenWidth(); s2 = s2.getNext()) {
                            if (s2.getLayer() == 16 && s2.isOnScreen()) {
                                s2.stop();
                                s2.setState((byte) 4);
                            }
                        }
                        return;
                    }
                }
            }
            case 35: {
                setState((byte) 0);
                stopHorizontal();
                return;
            }
            case 43: {
                if (queuedCommand == -1) {
                    Game.fireEvent((short) 2410);
                    setState((byte) 0);
                    Game.setInputMode((byte) 0);
                    return;
                }
                setState(queuedCommand);
                return;
            }
            case 44:
                updateFallAnim();
                // fall through
            default:
                return;
        }
        // Attack animations end through event 22, at once when no enemy was chosen or after
        // attackDelay otherwise; a press buffered during the animation starts the next attack
        // instead.
        if (!pendingSteer) {
            addStateBits(4194304L);
            Game.postEvent((short) 22, stateKind == 0 ? 0L : (long) attackDelay, this);
            return;
        }
        attack();
        pendingSteer = false;
    }

    /**
     * Knockback toward dir. Alternate forms lose energy; the normal form loses a life and recoils
     * in state 34 unless flag 65536; hanging or locked heroes stagger in place with a small push
     * away from targetSprite.
     */
    private void hurt(byte dir) {
        if (animation == 25 && pendingTarget != null && targetSprite != pendingTarget && !pendingTarget.isReleased()) {
            return;
        }
        if (animation != 10 && animation != 9 && animation != 20) {
            if (isMovingUp()) {
                Game.playHurtAlt();
                if (multiplier == -1) {
                    beginDeath();
                    return;
                }
                timeLeft -= multiplier * curRate;
                setState((byte) 5);
                return;
            }
            if (animation == 19 || animation == 33) {
                Game.setInputMode((byte) 0);
                clearFlag(128);
            }
            Sprite hitter = targetSprite;
            loseLife();
            if (lives > 0) {
                flipFacing(hitter);
                Game.playHurt();
                if (lacksFlag(65536)) {
                    setState((byte) 34);
                    clearFlag(128);
                    velocity = (short) (dir == 1 ? -120 : 120);
                    Game.postEventOnce((short) 33, 200L, this);
                }
            }
            return;
        }
        Game.playHurt();
        setState((byte) 20);
        if (targetSprite != null) {
            velocity = (short) (targetSprite.posX < posX ? 30 : -30);
            energy = (short) (targetSprite.posY < posY ? 30 : -30);
            elapsed = 0;
            lastTick = 0;
        }
        loseLife();
        Game.spawnEffect(Game.sparkEffect, 100, posX, posY);
    }

    /**
     * Fires one round of shots in slots 2 and 3, then damages or marks every on-screen enemy and
     * locks matching obstacles. Event 59 after 300 ms calls it again until slot 3 fired 3 rounds
     * or slot 2 fired 5, and the call after that returns to idle.
     */
    private void burst() {
        if (activeSlot != 3 && activeSlot != 2) {
            return;
        }
        int shotType;
        int maxHits;
        if (activeSlot == 3) {
            shotType = 2;
            maxHits = 3;
        } else {
            shotType = 1;
            maxHits = 5;
        }
        byte nextTurn;
        if (hitsLeft < maxHits) {
            // Shots are spread in steps of 42 degrees: seven over -216..36 on turn 0, six over
            // -195..15 on turn 1.
            short startAngle = (short) Game.toFixedAngle(turn == 0 ? -216 : -195);
            short endAngle = (short) Game.toFixedAngle(turn == 0 ? 36 : 15);
            short originX = (short) (posX - 12);
            short originY = (short) (posY - 41);
            setState((byte) 47);
            Game.postDelayed((short) 59, 300L);
            // fan of shots across the arc, alternating offset every round
            for (; startAngle <= endAngle; startAngle += Game.toFixedAngle(42)) {
                // Each shot starts 33 units out along its angle and moves at 100 in that
                // direction; its trail starts filled with the start point.
                int angleIdx = Game.cosOf(startAngle);
                int twistVal = Game.sinOf(startAngle);
                (currentShot = Projectile2.create((short) 2, (short) 0, this, (byte) 2, shotType))
                        .setPosition(originX + Game.fromFixed(angleIdx * 33), originY + Game.fromFixed(twistVal * 33));
                short shotX = currentShot.posX;
                currentShot.trail[4] = shotX;
                currentShot.trail[2] = shotX;
                currentShot.trail[0] = shotX;
                short shotY = currentShot.posY;
                currentShot.trail[5] = shotY;
                currentShot.trail[3] = shotY;
                currentShot.trail[1] = shotY;
                currentShot.resetTrail();
                Game.insertNode(currentShot, 5);
                currentShot.velocity = (short) Game.fromFixed(angleIdx * 100);
                currentShot.energy = (short) Game.fromFixed(twistVal * 100);
                currentShot.addFlag(128);
            }
            currentShot = null;
            Game.shakeScreen();
            Game.setTouchPoint(10, 20);
            Game.fireEvent((short) 103);
            Game.postDelayed((short) 104, 300L);
            for (Sprite s = Sprite.getHead(true); s != null && s.getLeft() < Game.cameraX4 + Game.getScreenWidth(); s = s.getNext()) {
                if (s.getLayer() == 16) {
                    if (s.isOnScreen()) {
                        s.stop();
                        if (activeSlot == 3) {
                            s.applyDamage(burstDamage);
                            Game.postEventOnce((short) 508, 300L, s);
                        } else if (Sprite.isVisibleType(s)) {
                            Carrier effect = new Carrier();
                            effect.attach(s, 8000);
                            Game.insertNode(effect, 5);
                        }
                    }
                } else if (s.getLayer() == 32768 && s.isOnScreen()) {
                    Obstacle obstacle = (Obstacle) s;
                    if (activeSlot == 3 && obstacle.kind == 2 || activeSlot == 2 && obstacle.kind == 1 || obstacle.kind == 0) {
                        obstacle.lock();
                    }
                }
            }
            actionCount++;
            hitsLeft++;
            nextTurn = (byte) (1 - turn);
        } else {
            Game.resetCamera();
            setState((byte) 0);
            Game.setInputMode((byte) 0);
            hitsLeft = 0;
            nextTurn = 0;
        }
        turn = nextTurn;
    }

    /**
     * -1 in the normal form means all remaining lives; the hit is queued as code 29.
     */
    public final void applyDamage(int damage) {
        if (damage == -1 && !isMovingUp()) {
            damage = lives;
        }
        Sprite.queueHit((byte) damage, (short) 29, null);
    }

    public final void setSpritesHidden(boolean hidden) {
        sprite.setHidden(hidden);
        if (extraSprite != null) {
            extraSprite.setHidden(hidden);
        }
    }

    public final void resumeAnimation() {
        sprite.resume();
        if (extraSprite != null) {
            extraSprite.resume();
        }
    }

    private void setAnimSpeed(int spd) {
        sprite.setDirection(spd);
        if (extraSprite != null) {
            extraSprite.setDirection(spd);
        }
    }

    public final void pauseAnimation() {
        sprite.pause();
        if (extraSprite != null) {
            extraSprite.pause();
        }
    }

    /**
     * With reverse set both sprites restart their loop; otherwise they start with the given loop
     * and ping-pong settings. Either way the frame-change flag is cleared and the bounds refresh.
     */
    public final void applyFlags(boolean reverse, boolean loop, boolean pingPong) {
        if (reverse) {
            sprite.startLoop();
            if (extraSprite != null) {
                extraSprite.startLoop();
            }
        } else {
            sprite.start(loop);
            sprite.setReversed(pingPong);
            if (extraSprite != null) {
                extraSprite.start(loop);
                extraSprite.setReversed(pingPong);
            }
        }
        sprite.frameChanged = false;
        updateBounds();
    }

    /**
     * Releases the rail sprite after resetting the hero.
     */
    public final void release() {
        resetSprite();
        if (barSprite2 != null) {
            barSprite2.release();
            barSprite2 = null;
        }
    }

    /**
     * extraSprite advances with the same tick, passing flag 262144.
     */
    public final void updateChildren(long tick) {
        if (extraSprite != null) {
            extraSprite.advance(tick, hasFlag(262144));
        }
        super.updateChildren(tick);
    }

    public final void drawSprite(Graphics g, int x, int y) {
        if (sprite != null) {
            sprite.draw(g, x, y);
        }
        if (extraSprite != null) {
            extraSprite.draw(g, x, y);
        }
    }

    public final void setAnimation(int tag) {
        if (sprite != null) {
            sprite.setAnimation(tag);
        }
        if (extraSprite != null) {
            extraSprite.setAnimation(tag);
        }
    }

    /**
     * When the slot 1 shot is ready in state 38 and has no path yet, it orbits the carry point and
     * the prompt invites a throw.
     */
    public final void onChildReady(Projectile2 msl) {
        switch (getState()) {
            case 38: {
                if (!msl.hasFlag(4096)) {
                    msl.setOrbitFull(posX - 12, posY - 41, posX - 12, posY - 41 - 75, 720, 3000, 0, true);
                    addStateBits(2097152L);
                    showPrompt((short) 21, (short) 0, 5, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Slot 2 fires the new shot forward at 250 and idles; other slots send it above the carry
     * point, 100 up in slot 3 and 75 otherwise.
     */
    public final void onChildAdded(Projectile2 msl) {
        if (activeSlot == 2) {
            msl.init(facingLeft() ? (short) -250 : (short) 250, (short) 0, true);
            msl.addMask(16);
            setState((byte) 0);
            return;
        }
        int rise;
        if (activeSlot == 3) {
            rise = 100;
        } else {
            rise = 75;
        }
        msl.setTarget(posX - 12, posY - 41 - rise);
    }

    /**
     * Switches the slowed flying mode: entering locks the hero, saves and lowers the speed caps
     * and sets layer 0; leaving restores the caps, mask and layer 1 and drops into a fall.
     */
    public final void toggleSlow() {
        int collidable;
        if (!slowed) {
            lock();
            addStateBits(4398046511104L);
            savedSpeed = maxSpeedX;
            savedMax = maxSpeedY;
            maxSpeedX = slowSpeed;
            maxSpeedY = slowMax;
            stateMask = 0;
            slowed = true;
            collidable = 0;
        } else {
            setAnimSpeed(100);
            setState((byte) 4);
            clearFlag(128);
            Game.setInputMode((byte) 0);
            maxSpeedX = savedSpeed;
            maxSpeedY = savedMax;
            stateMask = musicId;
            slowed = false;
            collidable = 1;
        }
        setLayer(collidable);
    }

    /**
     * Follows getNextY while the next sprite overlaps the drawn area, returning the last one that
     * does, or the hero.
     */
    private Sprite findFirstVisible() {
        Sprite s = this;
        while (s.getNextY() != null && Sprite.overlapsBounds(s.getNextY(), Game.getDrawCoords())) {
            s = s.getNextY();
        }
        return s;
    }

    /**
     * Clears every reference to other sprites and resets energy, prompt and counters to their
     * start values.
     */
    public final void resetSprite() {
        super.resetSprite();
        pendingTarget = null;
        lastSource = null;
        pendingLoader = null;
        targetSprite = null;
        aimArc = null;
        foundSprite = null;
        currentShot = null;
        timeLeft = maxTime;
        lastState = -1;
        tuneReady = false;
        lastAnim = -1;
        actionCount = 0;
        setSpritesHidden(false);
    }

    /**
     * Appears in a state 43 action with animation 8 and input mode 6.
     */
    public final void show() {
        super.show();
        setState((byte) 43);
        addStateBits(17179869184L);
        setAnimation(8);
        Game.setInputMode((byte) 6);
    }

    /**
     * Returns to idle, or is locked when the boss holds the tested state bit.
     */
    public final void hide() {
        super.hide();
        if (Game.hasBoss() && Game.getBoss().hasStateBit(1024L)) {
            enterLock();
            return;
        }
        setState((byte) 0);
        Game.setInputMode((byte) 0);
    }

    /**
     * Pausing is allowed only in level 1, in slot 0, and outside death, dash and turret
     * animations.
     */
    public final boolean canPause() {
        if (isMovingUp()) {
            return false;
        }
        if (Game.currentLevel != 1) {
            return false;
        }
        if (animation == 36) {
            return false;
        }
        if (animation == 42) return false;
        if (animation == 41) return false;
        if (animation == 40) return false;
        if (animation == 48) return false;
        return true;
    }
}
