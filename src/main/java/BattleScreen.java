/*
 * Runs a scripted boss fight: this sprite takes numbered commands through onStateAdded, fires
 * bullet patterns, spawns platforms, effects and projectiles, and drives two ProgressBar sprites
 * and, for bossType 4, a Radar. It also steps through intro and outro sequences one stepIndex at a
 * time. Nearly all fight data is static and shared with the one registered boss: health and
 * damageLevel, the pattern the player is carried along, the target marker and four extra hit
 * boxes, the arena centre, the saved camera, the contact bubble and the eye drawing parameters.
 * queryTile must run before anything else. On a fresh game it loads animations and builds the
 * bars, radar and pieces; on a replay it only resets and re-adds them. onReset then settles the
 * boss on the ground and starts its intro script. Drawing runs in two passes: drawSprite flips
 * overlayPass on each call, so one call draws the overlay and the next draws the body, eyes and
 * intro pieces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * queryTile registers each instance with Game.registerBoss, but most fields are static, so a
 * second instance would share and overwrite the same bars, marker, pattern cursor and health.
 */
public final class BattleScreen extends Sprite implements GameObject {
    private static ProgressBar firstBar;
    private static ProgressBar secondBar;
    /**
     * patternIndex and patternStep form the cursor that the getTarget methods read. The step is -1
     * before the first jump, 0 or more while the player follows pattern patternIndex, and -2 once
     * case 42 has run past the pattern's last step.
     */
    private static int patternIndex = -1;
    private static int patternBase;
    private static int patternStep = -1;
    /**
     * Indices returned by growBounds. Each extra box is addressed at offsets -5 to -1 from its
     * index: -5 and -4 hold the x and y offsets written by pickTarget, -3 and -2 the sizes set in
     * queryTile (pickTarget adds -2 to find a box bottom), and -1 the value 43.
     */
    private static int upperLeftBox = -1;
    private static int lowerLeftBox = -1;
    private static int upperRightBox = -1;
    private static int lowerRightBox = -1;
    private static Sprite2 markerAnim;
    private static int markerX;
    private static int markerY;
    private static short delayMin;
    private static short delayMax;
    /**
     * health is the remaining hit count taken from data[0]. healthSegment is a quarter of the
     * starting health (health >> 2), for example 5 for a health of 20, and sets both the
     * damageLevel thresholds and the size of each HUD bar.
     */
    private static short health;
    private static short healthSegment;
    private static boolean layered;
    /**
     * damageLevel runs from 0 to 3. With health 20 and segment 5 it rises when health falls to 14
     * (below 15), to 9 (below 10) and to 4 (below 5).
     */
    private static byte damageLevel;
    private static short[] markerBox;
    private static Sprite2 overlay;
    private static short shakePower;
    private static short shakeTime;
    private static short savedCameraX;
    private static short savedCameraY;
    private static short arenaX;
    protected static short arenaY;
    private static Image bubbleImage;
    private static short bubbleX;
    private static short bubbleY;
    /**
     * bubbleTimer counts up to bubbleDuration in update while bit 524288 is set. paint divides by
     * bubbleDuration to blend the bubble colour, so the duration must stay non-zero.
     */
    private static short bubbleDuration = 1000;
    private static short bubbleTimer;
    private static short bubbleHalfWidth;
    protected static byte stepIndex;
    protected static short groundLine;
    public static Radar radar;
    private static Sprite anchorSprite;
    private static int spawnIndex;
    private static Sprite2[] pieces = null;
    private static boolean eyesVisible;
    private byte bossType;
    private static byte eyeFrame;
    private static byte eyeOffsetX;
    private static byte eyeOffsetY;
    private static byte eyeRadius;
    private static byte eyeSpacing;
    private static int eyeColor;
    private static byte pupilRange;
    private static int pupilColor;
    private static byte pupilSquash;
    /**
     * Flipped at the end of each drawSprite call. paint reads it to decide whether it is in the
     * overlay pass or the body pass.
     */
    private static boolean overlayPass;
    /**
     * Frame masks handed to setFrames in queryTile on a fresh game.
     */
    private static long[] initialFlags = new long[]{64L, 737345679L, 8L, 196875L, 512L, 9287494791L,
            9287494791L, 128L, 67108864L, 268501123L, 268501120L, 64L};

    /**
     * bossType comes from data[3] in queryTile. Each predicate tests a single value, except
     * isGroundMode, which accepts both 3 and 4, so a type-4 boss is also in ground mode.
     */
    public final boolean isMovingUp() {
        if (this.bossType == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isModeOne() {
        if (this.bossType == 1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isModeTwo() {
        if (this.bossType == 2) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isGroundMode() {
        if (this.bossType != 3 && this.bossType != 4) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isModeFour() {
        if (this.bossType == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles one numbered command raised on this sprite, reading its parameters from Game.getArg.
     * getStateCode maps the same ids to bit masks.
     */
    public final void onStateAdded(short state) {
        switch (state) {
            case 7:
                // From state 0, command 7 starts the battle and swaps bit 64 for bit 16. update
                // then sees bit 16, runs the first script and moves to state 1.
                if (this.getState() == 0) {
                    Game.beginBattle();
                    this.clearStateBits(64L);
                    this.addStateBits(16L);
                    return;
                }
                // In any other state, command 7 ends the current round, unless the boss is already
                // in state 7, 9 or 10.
                if (this.getState() != 7 && this.getState() != 10 && this.getState() != 9) {
                    this.finishRound();
                }
                return;
            case 41:
                // The hero falls from the pattern: the round ends, and state 8 takes him back onto it.
                this.onCycleEnd();
                return;
            case 42:
                // Advances along the current pattern. For a pattern of length 3 the step goes 1,
                // 2, 3; at 3 it becomes -2, so getTargetX/Y fall back to the boss's own box, and
                // the state moves to 4.
                if (++patternStep == Game.getPatternLength(patternIndex)) {
                    patternStep = -2;
                    this.setState((byte) 4);
                }
                return;
            case 43:
                Game.getPlayer().triggerState((short) 43);
                this.addStateBits(4096L);
                this.addStateBits(64L);
                return;
            case 44:
                // Each hit takes one point of health. While any health remains, crossing the next
                // quarter threshold raises damageLevel and shakes the HUD, then state 6 makes the
                // next tick go back to state 5.
                if (--health > 0) {
                    if (health < (3 - damageLevel) * healthSegment) {
                        ++damageLevel;
                        GameScreen.shakeHud();
                    }

                    this.setState((byte) 6);
                    return;
                }
                // Defeat path. Type 4 calls playWin; every type other than 3 and 4 calls playLose;
                // type 3 calls neither.
                Game.clearBullets();
                if (this.bossType == 4) {
                    Game.playWin();
                } else if (this.bossType != 3) {
                    Game.playLose();
                }

                // The bars, and for type 4 the radar, return to state 0. The boss enters state 7,
                // and the player and projectile settings are restored for the end of the fight.
                firstBar.setState((byte) 0);
                secondBar.setState((byte) 0);
                if (this.isModeFour()) {
                    radar.setState((byte) 0);
                }

                Game.fireEvent((short) 104);
                this.setState((byte) 7);
                Game.setInputMode((byte) 0);
                Game.getPlayer().setMode((byte) 2);
                Projectile2.disableFilter();
                Projectile2.resume();
                return;
            case 202:
                triggerBar(secondBar);
                return;
            case 203:
                triggerBar(firstBar);
                return;
            case 204: {
                // Arguments 0 to 5 are the start angle, bullet count, angle step, speed, pattern
                // kind and bullet type. Arguments from 6 onward depend on the pattern kind.
                short startAngle = Game.getArg(0);
                short bulletCount = Game.getArg(1);
                short angleStep = Game.getArg(2);
                short bulletSpeed = Game.getArg(3);
                byte pattern = (byte) Game.getArg(4);
                short bulletType = Game.getArg(5);
                short originX = this.posX;
                short originY = this.posY;
                // In state 3 bullets leave from posX/posY itself. Otherwise they leave 316 above
                // it in ground mode (except in state 1) and 152 above it in every other case.
                if (this.getState() != 3) {
                    if (this.isGroundMode() && this.getState() != 1) {
                        originX = (short) this.posX;
                        originY = (short) (this.posY - 316);
                    } else {
                        originX = (short) this.posX;
                        originY = (short) (this.posY - 152);
                    }
                }

                // Pattern kinds 0, 1 and 2 call spawnBurst, spawnSpread and spawnSparks, and each
                // passes its extra arguments in its own order. Any other value spawns a ring that
                // takes argument 6 as a byte.
                switch (pattern) {
                    case 0: {
                        short extra6 = Game.getArg(6);
                        short extra7 = Game.getArg(7);
                        short extra9 = Game.getArg(9);
                        short extra8 = Game.getArg(8);
                        short extra10 = Game.getArg(10);
                        Game.prepareSpawn();
                        Projectile2.spawnBurst(originX, originY, bulletCount, bulletSpeed, startAngle, angleStep, bulletType, this, true, (byte) 2,
                                extra6, extra7, extra8, extra9, extra10);
                        return;
                    }
                    case 1: {
                        short extra6 = Game.getArg(6);
                        Game.prepareSpawn();
                        Projectile2.spawnSpread(originX, originY, bulletCount, bulletSpeed, startAngle, angleStep, bulletType, this, true, (byte) 2,
                                extra6);
                        return;
                    }
                    case 2: {
                        short extra7 = Game.getArg(7);
                        short extra9 = Game.getArg(9);
                        short extra6 = Game.getArg(6);
                        short extra8 = Game.getArg(8);
                        short extra10 = Game.getArg(10);
                        Game.prepareSpawn();
                        Projectile2.spawnSparks(originX, originY, bulletCount, bulletSpeed, startAngle, angleStep, bulletType, this, true, (byte) 2,
                                extra7, extra9, extra6, extra8, extra10);
                        return;
                    }
                    default:
                        Game.prepareSpawn();
                        Projectile2.spawnRing(originX, originY, bulletCount, bulletSpeed, startAngle, angleStep, bulletType, (short) 0, this, (byte) 0,
                                (byte) Game.getArg(6), true, (byte) 2);
                        return;
                }
            }
            case 205: {
                // Round start. It cancels a pending 41, pauses projectiles for type 1, returns
                // both bars to colour 0, priority 2 and state 0 without flag 8192, then locks
                // controls and pauses timers.
                Game.cancelEvent((short) 41);
                if (this.isModeOne()) {
                    Projectile2.pause();
                }

                secondBar.setColorIndex((byte) 0);
                secondBar.setPriority(2);
                secondBar.clearFlag(8192);
                secondBar.setState((byte) 0);
                firstBar.setColorIndex((byte) 0);
                firstBar.setPriority(2);
                firstBar.clearFlag(8192);
                firstBar.setState((byte) 0);
                this.setState((byte) 5);
                Game.lockControls();
                Game.pauseTimers();
                // The camera is saved for restoreState. The player's current spot becomes the
                // arena centre, which update uses to hold the player within ±120 horizontally and
                // ±160 vertically, and which pickTarget uses for its bottom check.
                savedCameraX = Game.cameraX4;
                savedCameraY = Game.cameraY2;
                arenaX = Game.getPlayer().posX;
                arenaY = (short) Game.getPlayer().getCenterY();
                Game.getPlayer().stop();
                Game.getPlayer().lock();
                // A type-3 boss has no target round. It drops the arena clamp bit, resets the
                // respawn point to the checkpoint, enters state 10 and runs script 1 at stepIndex
                // 0.
                if (this.isGroundMode() && !this.isModeFour()) {
                    this.clearStateBits(8589934592L);
                    GameScreen.respawnPoint = GameScreen.checkpoint;
                    Game.fireEvent((short) 104);
                    this.setState((byte) 10);
                    this.addStateBits(3L);
                    Game.setHudMode(0);
                    Game.setMarker(0);
                    stepIndex = 0;
                    Game.schedule(1, this);
                    return;
                }
                short rangeX;
                int rangeY;
                // Air types aim their projectiles from 176 above posY and type 4 from 316 above.
                // The first script then runs and the first target is picked.
                if (!this.isGroundMode()) {
                    rangeX = (short) this.posX;
                    rangeY = this.posY - 152 - 24;
                } else {
                    rangeX = (short) this.posX;
                    rangeY = this.posY - 316;
                }
                Projectile2.setOrigin(rangeX, (short) rangeY, 48);
                Game.setHudMode(2);
                this.spawnNext();
                this.pickTarget();
                return;
            }
            case 206:
                this.pickTarget();
                return;
            case 207: {
                // Argument 0 is the facing, 1 the shake power and 2 the shake time (both stored
                // for state 1's tick), and 3 the animation delay. onStateChange(false) then
                // applies the new pending animation.
                short facingArg = Game.getArg(0);
                shakeTime = Game.getArg(2);
                shakePower = Game.getArg(1);
                this.setActorDelay(Game.getArg(3));
                this.facing = (byte) facingArg;
                this.onStateChange(false);
                return;
            }
            case 208: {
                // Starts a shake of the given power at once with event 103 and ends it with event
                // 104 after argument 2 milliseconds.
                short power = Game.getArg(0);
                short duration = Game.getArg(2);
                Game.setTouchPoint(power, power);
                Game.fireEvent((short) 103);
                Game.postEvent((short) 104, duration, null);
                return;
            }
            case 209: {
                // The trail runs from 5 above the view top down by the scaled argument 2. Origin
                // mode 0 places it at the boss's x plus argument 6, mode 1 at the player's x plus
                // a random offset between arguments 6 and 7, and any other mode at x 0.
                short originMode = Game.getArg(0);
                short trailAnim = Game.getArg(1);
                short trailLength = (short) Game.scale(Game.getArg(2));
                short trailColor = Game.getArg(3);
                short trailShade = Game.getArg(4);
                short trailWidth = Game.getArg(5);
                short trailX = 0;
                switch (originMode) {
                    case 0:
                        trailX = (short) (this.posX + Game.getArg(6));
                        break;
                    case 1:
                        trailX = (short) (Game.getPlayer().posX + Game.randomRange(Game.getArg(6), Game.getArg(7)));
                        break;
                    default:
                        break;
                }

                Trail trail;
                (trail = new Trail()).setup(trailX, Sprite.viewTop - 5, Sprite.viewTop - 5 + trailLength, trailColor, trailShade,
                        trailWidth >> 1, trailAnim);
                Game.addSprite(trail, 4);
                return;
            }
            case 210: {
                // Drops a platform of type 27 whose variant is argument 1 minus 6912 and fills its
                // ten parameters. Tile coordinates are pixel values divided by the 24-pixel tile
                // size.
                int dropX = this.posX + Game.getArg(0);
                short typeArg = Game.getArg(1);
                short attachMode = Game.getArg(2);
                int variant = typeArg - 6912;
                Fan platform = (Fan) Sprite.createSprite(27, variant, 0);
                short[] params;
                (params = new short[10])[3] = 1;
                params[7] = 1000;
                params[5] = 0;
                params[2] = 5;
                params[8] = 30;
                params[9] = 30;
                params[0] = 0;
                params[6] = 30;
                params[4] = 1;
                int swing;
                // Negative random results are clamped to 0, so params[1] is never negative.
                if ((swing = Game.randomRange(0, 2) - 1) < 0) {
                    swing = 0;
                }

                params[1] = (byte) swing;
                platform.queryTile(27, variant, dropX / 24, Sprite.viewTop / 24, params);
                Game.addSprite(platform, 4);
                platform.setDelay(Game.now, (short) 500);
                platform.addFlag(8192);
                platform.addFlag(2097152);
                // Attach mode 0 puts a Carrier on the platform using argument 3. Mode 1 adds a
                // tracking Effect that follows it with a maximum speed of 250. Any other mode adds
                // nothing.
                switch (attachMode) {
                    case 0: {
                        Carrier rider = new Carrier();
                        rider.attachTo(platform, Game.getArg(3), false);
                        rider.addFlag(8192);
                        Game.addSprite(rider, 5);
                        return;
                    }
                    case 1: {
                        Effect effect;
                        (effect = Effect.create(0, (byte) 0, (short) 0, (byte) 1)).addFlag(128);
                        effect.maxSpeedX = 250;
                        effect.enableTracking();
                        effect.setAnimation(0);
                        effect.updateBounds();
                        effect.follow(platform);
                        Game.addSprite(effect, 4);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 211: {
                // Side 1 places the effect at the right slot x (secondX) and any other side at
                // slotX plus 24, both at the view top. A tracking effect copies the boss's
                // maxSpeedX as its own maximum; a fixed one takes it as speedLimit.
                short effectId = Game.getArg(0);
                byte side = (byte) Game.getArg(1);
                short effectAnim = Game.getArg(2);
                boolean tracking = Game.getArg(3) != 0;
                Effect effect = Effect.create(effectId, side, effectAnim, (byte) 1);
                effect.setPosition(side == 1 ? (int) ProgressBar.secondX : ProgressBar.slotX + 24, Sprite.viewTop);
                effect.setAnimation(0);
                effect.updateBounds();
                if (tracking) {
                    effect.addFlag(128);
                    effect.maxSpeedX = this.maxSpeedX;
                    effect.enableTracking();
                } else {
                    effect.speedLimit = this.maxSpeedX;
                }

                Game.addSprite(effect, 4);
                return;
            }
            case 212:
                this.detachRadar();
                return;
            case 213:
                this.placeRadar();
                return;
            case 215:
                this.launchProjectile();
                return;
            case 216: {
                // Commands 212, 213, 216 and 217 all use radar, which queryTile creates only for
                // bossType 4.
                short scanX = Game.getArg(0);
                short scanY = Game.getArg(1);
                short scanRange = Game.getArg(2);
                radar.configure(scanX, scanY, scanRange);
                radar.triggerState((short) 2300);
                return;
            }
            case 217:
                radarSweep();
                return;
            case 218:
                // The break here has the same effect as the returns used by the other cases.
                this.spawnDebris();
                break;
            case 238:
                dropAnchor();
                return;
            case 500:
                // The same command 500 drives the intro while in state 9 and the outro in every
                // other state. Each call performs one step.
                if (this.getState() == 9) {
                    this.advanceIntro();
                    return;
                }
                this.advanceOutro();
                return;
            case 1001:
                // Command 1001 depends on the current state. In state 1 it sets bit 1073741824, so
                // update waits until no layer-16 sprite remains and the player is in neither state
                // 40 nor 42 before finishing the round. In states 5 and 6 it runs the next script.
                switch (this.getState()) {
                    case 1:
                        this.addStateBits(1073741824L);
                        return;
                    case 3:
                        return;
                    case 5:
                    case 6:
                        this.spawnNext();
                        return;
                    case 7:
                        // In state 7 it runs script 1, the outro, from step 0 in state 10 and
                        // requests a spawn.
                        stepIndex = 0;
                        Game.setHudMode(0);
                        Game.schedule(1, this);
                        GameScreen.wantSpawn = true;
                        this.setState((byte) 10);
                        return;
                    case 9:
                        // At the end of the intro (state 9) the boss goes idle. Bit 32 makes
                        // update wait until keys 0 and 1 are both released before setting bit 64.
                        // A fresh game also saves a checkpoint at the boss's x on groundLine.
                        Game.restoreControls();
                        this.setState((byte) 0);
                        this.clearStateBits(64L);
                        this.addStateBits(32L);
                        Game.setHudMode(1);
                        if (Game.gameStarted) {
                            GameScreen.saveCheckpoint(this.posX, groundLine, (short) Game.getPlayer().facing);
                            return;
                        }
                        break;
                    case 10:
                        // At the end of the outro (state 10) projectiles pause and event 101
                        // follows 2000 ms later.
                        Projectile2.pause();
                        Game.postDelayed((short) 101, 2000L);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * anchorSprite is the kind-666 sprite taken out of the scene in onReset. This puts it back
     * with a puff and clears the field, so a second call does nothing.
     */
    private static void dropAnchor() {
        if (anchorSprite != null) {
            Game.spawnPuff(anchorSprite.posX, anchorSprite.posY);
            Game.addSprite(anchorSprite, 1);
            anchorSprite = null;
        }
    }

    /**
     * Performs one intro step for the boss's variant and then advances stepIndex, which onReset
     * sets to 0. In ground mode the sprite and overlay each show frame stepIndex.
     */
    private void advanceIntro() {
        if (this.isGroundMode()) {
            this.setActorDelay(10);
            this.sprite.setFrameRange(stepIndex, stepIndex);
            overlay.setFrameRange(stepIndex, stepIndex);
            this.applyFlags(false, true, false);
        } else if (this.isModeOne()) {
            // Type 1 starts the piece loops in the order 1, 2, 3, 4, 0 over steps 0 to 4. update
            // hides each piece once its frame changes.
            switch (stepIndex) {
                case 0:
                    pieces[1].startLoop();
                    break;
                case 1:
                    pieces[2].startLoop();
                    break;
                case 2:
                    pieces[3].startLoop();
                    break;
                case 3:
                    pieces[4].startLoop();
                    break;
                case 4:
                    pieces[0].startLoop();
                    break;
                default:
                    break;
            }
        } else if (this.isModeTwo()) {
            switch (stepIndex) {
                case 3: {
                    this.maxSpeedX = 100;
                    // Moving up by hitTop minus cameraY2 brings the top of the hit box to the
                    // camera's top. For example, with hitTop 400 and cameraY2 250 the target is
                    // posY minus 150. The walk reports event 2405 when it arrives.
                    int rise = this.getHitTop() - Game.cameraY2;
                    this.walkTo(this.posX, this.posY - rise, 2405);
                    break;
                }
                case 4:
                    Game.postEvent((short) 69, 750L, this);
                    // The player jumps to a random point left of the boss and onto its upper part
                    // within one second, while event 69 follows after 750 ms.
                    Game.getPlayer().jumpTo((short) (this.posX - Game.randomRange(0, 50)),
                            (short) (this.getHitTop() + Game.scale(Game.randomRange(0, 60)) + (Game.getPlayer().getBoundsHeight() >> 1)), 1000L);
                    break;
                case 5: {
                    Game.unlockControls();
                    this.maxSpeedX = 300;
                    Game.getPlayer().energy = -280;
                    // Lowers the boss so its hit bottom meets groundLine minus the height of the
                    // tile under it. The tile is column posX/24 and row (groundLine+12)/24, so
                    // posX 240 gives column 10.
                    int tileX = this.posX / 24;
                    int tileY = (groundLine + 12) / 24;
                    int drop = this.getHitBottom() - groundLine - Game.tileHeight(tileX, tileY);
                    this.walkTo(this.posX, this.posY - drop, 2405);
                    break;
                }
                case 6:
                    Game.getPlayer().energy = 0;
                    // Moving to node layer 1 and setting layered reverses the layer 0 placement
                    // made in onReset.
                    Game.insertNode(this, 1);
                    layered = true;
                    break;
                case 7:
                    Game.fireEvent((short) 2405);
                    break;
                default:
                    break;
            }
        } else if (this.isMovingUp()) {
            // Type 0 rises slowly to the camera top (step 1), reports 2405 (step 2), falls fast to
            // groundLine (step 3), and then settles onto the tile height while the bars switch to
            // animations 3 and 2 (step 4).
            switch (stepIndex) {
                case 1: {
                    this.maxSpeedX = 20;
                    int rise = this.getHitTop() - Game.cameraY2;
                    this.walkTo(this.posX, this.posY - rise, 2405);
                    break;
                }
                case 2:
                    Game.fireEvent((short) 2405);
                    break;
                case 3: {
                    this.maxSpeedX = 200;
                    int drop = this.getHitBottom() - groundLine;
                    this.walkTo(this.posX, this.posY - drop, 2405);
                    break;
                }
                case 4: {
                    Game.insertNode(this, 1);
                    layered = true;
                    this.maxSpeedX = 30;
                    int tileX = this.posX / 24;
                    int tileY = (groundLine + 12) / 24;
                    int drop = this.getHitBottom() - groundLine - Game.tileHeight(tileX, tileY);
                    this.walkTo(this.posX, this.posY - drop, 2405);
                    secondBar.sprite.setAnimation(3);
                    secondBar.updateBounds();
                    firstBar.sprite.setAnimation(2);
                    firstBar.updateBounds();
                    break;
                }
                default:
                    break;
            }
        }
        ++stepIndex;
    }

    // Clips drawing to the area above the ground line
    public static void clipAboveGround(Graphics graphics) {
        int height;
        // The height works out to groundLine minus cameraY2 plus offsetY, clamped to between 0 and
        // screenHeight. With groundLine 300, cameraY2 200 and offsetY 0 it gives 100.
        if ((height = Game.screenHeight - (Game.cameraY2 - Game.offsetY + Game.screenHeight - groundLine)) < 0) {
            height = 0;
        } else if (height > Game.screenHeight) {
            height = Game.screenHeight;
        }
        graphics.setClip(0, 0, Game.screenWidth, height);
    }

    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Performs one outro step and then advances stepIndex. A type-3 boss only moves itself and
     * both bars to layer 4, and does so on every step.
     */
    private void advanceOutro() {
        if (this.isGroundMode() && !this.isModeFour()) {
            this.setLayer(4);
            secondBar.setLayer(4);
            firstBar.setLayer(4);
        } else if (!this.isGroundMode()) {
            switch (stepIndex) {
                case 0: {
                    this.setLayer(4);
                    secondBar.setLayer(4);
                    firstBar.setLayer(4);
                    // Spawns six puffs in a 3 by 2 grid over the view, at the horizontal centre
                    // and bottom edge of each cell. A 240-wide view gives x values of 40, 120 and
                    // 200 past viewLeft.
                    int cellWidth = (Sprite.viewRight - Sprite.viewLeft) / 3;
                    int cellHeight = (Sprite.viewBottom - Sprite.viewTop) / 2;
                    for (int column = 0; column < 3; column++) {
                        for (int row = 0; row < 2; row++) {
                            Game.spawnPuff((cellWidth >> 1) + Sprite.viewLeft + column * cellWidth,
                                    cellHeight + Sprite.viewTop + row * cellHeight);
                        }
                    }
                    break;
                }
                case 1:
                    // Clears the arena clamp bit, removes player state bit 41 and fires 41, so the
                    // player is released.
                    this.clearStateBits(8589934592L);
                    Game.getPlayer().removeStateBit((short) 41);
                    Game.fireEvent((short) 41);
                    break;
                case 2: {
                    // Type 2 unlocks level 1, type 1 level 2 and type 0 level 3. The bit is set in
                    // slotMask and the player switches to that slot; step 3 switches back to slot
                    // 0.
                    int level = 1;
                    if (this.isModeOne()) {
                        level = 2;
                    } else if (this.isMovingUp()) {
                        level = 3;
                    }
                    GameScreen.slotMask |= 1 << level;
                    Game.getPlayer().switchSlot(level);
                    break;
                }
                case 3:
                    Game.getPlayer().switchSlot(0);
                    break;
                default:
                    break;
            }
        } else {
            switch (stepIndex) {
                case 0:
                    // Type 4 outro. Step 0 hands the body back to the radar if the boss still
                    // holds it, then sends the radar to the arena centre.
                    if (this.sprite != null) {
                        this.detachRadar();
                    }
                    radar.setState((byte) 4);
                    radar.setTarget(arenaX, arenaY);
                    break;
                case 1:
                    this.clearStateBits(8589934592L);
                    Game.getPlayer().removeStateBit((short) 41);
                    Game.fireEvent((short) 41);
                    radar.maxSpeedX = 150;
                    radar.defaultSpeed = 150;
                    radar.setTarget(Sprite.viewRight, Sprite.viewTop);
                    break;
                case 2:
                    this.setAnimation(5);
                    overlay.setFrame(5);
                    this.resumeAnimation();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Steps 3 to 7 show overlay frames 5, 4, 3, 2 and 1 with delay -10.
                    overlay.setFrameRange(8 - stepIndex, 8 - stepIndex);
                    this.setActorDelay(-10);
                    this.applyFlags(false, true, false);
                    break;
                default:
                    break;
            }
        }
        ++stepIndex;
    }

    /**
     * Argument 1 is the delay before event 2301 is posted to the radar. Arguments 0 and 2 go to
     * setTiming before the radar enters state 2302.
     */
    private static void radarSweep() {
        short targetX = Game.getArg(0);
        short delay = Game.getArg(1);
        short targetY = Game.getArg(2);
        radar.setTiming(targetX, targetY);
        radar.triggerState((short) 2302);
        Game.postEvent((short) 2301, delay, radar);
    }

    /**
     * Fires a projectile from dropHeight above the view top at the boss's x plus argument 3.
     * Target mode 0 follows the player and mode 1 aims at the boss's x plus argument 7 at its hit
     * bottom.
     */
    private void launchProjectile() {
        short projectileType = Game.getArg(0);
        short projectileAnim = Game.getArg(1);
        short projectileSpeed = Game.getArg(2);
        short offsetX = Game.getArg(3);
        short dropHeight = (short) Game.scale(Game.getArg(4));
        short direction = Game.getArg(5);
        short targetMode = Game.getArg(6);
        Effect projectile = new Effect(projectileType, projectileAnim, projectileSpeed, 0);
        int startX = this.posX + offsetX;
        int startY = Sprite.viewTop - dropHeight;
        projectile.setPosition(startX, startY);
        switch (targetMode) {
            case 0:
                projectile.follow(Game.getPlayer());
                break;
            case 1:
                projectile.aimAt(this.posX + Game.getArg(7), this.getHitBottom());
                break;
            case 2: {
                // Mode 2 places a type-16 Spike guide at the start point and attaches the
                // projectile to it, aiming at the boss's x plus argument 7 and argument 8 above
                // its hit bottom.
                int aimX = this.posX + Game.getArg(7);
                int aimY = this.getHitBottom() - Game.getArg(8);
                Spike guide = (Spike) Sprite.createSprite(16, 0, 0);
                short[] params;
                (params = new short[12])[4] = 0;
                params[6] = 0;
                params[7] = 1000;
                params[5] = 0;
                params[3] = 1;
                params[9] = 30;
                params[2] = 5;
                params[8] = 1000;
                params[1] = 0;
                params[0] = 0;
                guide.queryTile(16, 0, startX / 24, startY / 24, params);
                guide.setPosition(startX, startY);
                Game.addSprite(guide, 4);
                guide.setDelay(Game.now, (short) 501);
                guide.addFlag(8192);
                guide.addFlag(2097152);
                projectile.attachSprite(guide, aimX, aimY);
                break;
            }
            default:
                break;
        }

        projectile.addFlag(8192);
        projectile.addFlag(2097152);
        projectile.setDirection(direction);
        // A positive direction adds the projectile at layer 0; zero or negative adds it at layer
        // 4.
        Game.addSprite(projectile, direction > 0 ? 0 : 4);
        Game.playShotSound();
    }

    // Takes over the radar's animation and removes the radar from the scene
    protected final void interrupt() {
        // From here the body draws with the radar's animation, so the branches that fall back to
        // radar.sprite when sprite is null stop applying until detachRadar runs again.
        this.sprite = radar.sprite;
        this.sprite.setListener(this);
        Game.removeSprite(radar);
        radar.disableGadgets();
        overlay.setListener((Sprite) null);
    }

    /**
     * Sends the radar back to the spot 258 above posY, the same spot onReset and detachRadar use.
     */
    private void placeRadar() {
        radar.setState((byte) 5);
        radar.setTarget(this.posX, this.posY - 258);
    }

    private void detachRadar() {
        // The listener is removed before the reference is dropped, so the radar's animation stops
        // calling back into this sprite. The overlay then takes over as the listened-to animation.
        this.sprite.setListener((Sprite) null);
        this.sprite = null;
        radar.enableGadgets();
        radar.setState((byte) 0);
        // In state 1 the radar reappears 20 above the view top at the player's x; in any other
        // state it reappears at its spot above the boss.
        if (this.getState() == 1) {
            radar.setPosition(Game.getPlayer().posX, Sprite.viewTop - 20);
        } else {
            radar.setPosition(this.posX, this.posY - 258);
        }
        radar.resetState();
        overlay.setListener(this);
        Game.playLose();
        Game.addSprite(radar, 3);
    }

    /**
     * Shows the contact bubble at the player's current position. Bit 262144 draws it and bit
     * 524288 runs bubbleTimer from 0 up to bubbleDuration.
     */
    protected final void onContact() {
        this.addStateBits(262144L);
        this.addStateBits(524288L);
        bubbleX = Game.getPlayer().posX;
        bubbleY = Game.getPlayer().posY;
        bubbleTimer = 0;
    }

    /**
     * States 0 and 1 end the shake and go back to 0. State 8 first becomes 2 and then shares the
     * stop-and-finish path with states 2 to 6 and 11, so the boss ends in state 8 again via
     * finishRound.
     */
    protected final void onCycleEnd() {
        switch (this.getState()) {
            case 0:
            case 1:
                Game.fireEvent((short) 104);
                this.setState((byte) 0);
                break;
            case 8:
                this.setState((byte) 2);
                // falls through
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
                this.stopRound();
                this.finishRound();
                break;
            default:
                break;
        }
        // A type-4 boss left without its own sprite reclaims the radar's animation at the end of
        // each cycle.
        if (this.isGroundMode() && this.isModeFour() && this.sprite == null) {
            this.interrupt();
        }
    }

    /**
     * The player enters state 11 on every hit. What follows depends on the type: type 0 shows the
     * bubble and sets a player bit; types 1, 2 and 4 post event 41 after 1000, 1000 or 750 ms;
     * type 3 does nothing more.
     */
    public final void onPlayerHit() {
        Game.getPlayer().setState((byte) 11);
        Game.getPlayer().addFlag(128);
        if (this.isMovingUp()) {
            this.onContact();
            Game.getPlayer().addStateBits(17179869184L);
            return;
        }
        short event;
        long delay;
        if (this.isModeOne()) {
            this.onContact();
            // Type 1 gives the player energy equal to half the bubble image's width before the
            // delayed 41.
            Game.getPlayer().energy = bubbleHalfWidth;
            event = 41;
            delay = 1000L;
        } else if (this.isModeTwo()) {
            // During type 2's intro a hit just completes the current 2405 walk.
            if (this.getState() == 9) {
                Game.fireEvent((short) 2405);
                return;
            }
            event = 41;
            delay = 1000L;
        } else {
            if (!this.isModeFour()) {
                return;
            }
            event = 41;
            delay = 750L;
        }
        Game.postDelayed(event, delay);
    }

    /**
     * With bit 1024 the camera returns to both saved coordinates. With bit 33554432 it keeps its
     * current x and returns only to the saved y. With neither bit the camera is left alone.
     */
    public final void restoreState() {
        short cameraX;
        if (this.hasStateBit(1024L)) {
            cameraX = savedCameraX;
        } else {
            if (!this.hasStateBit(33554432L)) {
                return;
            }
            cameraX = Game.cameraX4;
        }
        Game.moveCamera(cameraX, savedCameraY);
    }

    /**
     * Saves the camera only under the same bits that restoreState checks.
     */
    public final void saveState() {
        if (this.hasStateBit(1024L) || this.hasStateBit(33554432L)) {
            savedCameraX = Game.cameraX4;
            savedCameraY = Game.cameraY2;
        }
    }

    // Picks a random target spot, lays out the hit boxes around it and schedules the next pick
    private void pickTarget() {
        // The spot index runs from 0 to getSpotCount()-1 and the re-pick delay from delayMin to
        // delayMax.
        int spot = Game.randomRange(0, Game.getSpotCount() - 1);
        int delay = Game.randomRange(delayMin, delayMax);
        markerX = Game.getSpotX(spot);
        // markerY is measured from posY. The spot's y is counted upward from the boss's hit
        // bottom.
        markerY = this.getHitBottom() - this.posY - Game.getSpotY(spot);
        int baseX = markerX + markerBox[0];
        int baseY = markerY + markerBox[1];
        // Lays out the four boxes around the marker's box origin: the upper pair 20 below it, the
        // lower pair 71 below it, the left boxes 30 and 43 to its left, and the right boxes 20 to
        // its right.
        this.bounds[upperLeftBox - 5] = (short) (baseX - 30);
        this.bounds[upperLeftBox - 4] = (short) (baseY + 20);
        this.bounds[upperRightBox - 5] = (short) (baseX + 20);
        this.bounds[upperRightBox - 4] = (short) (baseY + 20);
        this.bounds[lowerLeftBox - 5] = (short) (baseX - 43);
        this.bounds[lowerLeftBox - 4] = (short) (baseY + 71);
        this.bounds[lowerRightBox - 5] = (short) (baseX + 20);
        this.bounds[lowerRightBox - 4] = (short) (baseY + 71);
        // The next pick is scheduled only while the lower right box ends at or above arenaY + 160,
        // the bottom edge of the clamped arena. If it does not, no 206 is posted and picking stops
        // until something else raises 206.
        if (markerY + this.bounds[lowerRightBox - 4] + this.bounds[lowerRightBox - 2] <= arenaY + 160) {
            Game.postEvent((short) 206, delay, this);
        }

        // If the player is in state 28, it is locked in place.
        if (Game.getPlayer().getState() == 28) {
            Game.getPlayer().lock();
        }
    }

    private void spawnDebris() {
        Sprite debris = Sprite.createSprite(13, 3, 0);
        short[] params;
        (params = new short[3])[0] = 6;
        params[1] = -1;
        params[2] = -2;
        short offsetX = Game.getArg(0);
        short offsetY = Game.getArg(1);
        int debrisX = offsetX + this.posX;
        int debrisY = (this.animation == 1 ? this.getHitBottom() : (int) Sprite.viewBottom) - offsetY;
        debris.queryTile(13, 3, debrisX / 24, debrisY / 24, params);
        debris.setPosition(debrisX, debrisY);
        debris.addFlag(2097152);
        Game.addSprite(debris, 4);
        Game.spawnPuff(debrisX, debrisY);
    }

    private void spawnNext() {
        // Runs script spawnIndex, then wraps the index. With getFrameData() equal to 3 the scripts
        // run in the order 0, 1, 2, 0, and so on.
        Game.schedule(spawnIndex, this);
        if (++spawnIndex == Game.getFrameData()) {
            spawnIndex = 0;
        }
    }

    private void finishRound() {
        // State 8 makes the next onTick jump the player onto the next pattern, and spawnIndex
        // restarts so the next round runs from script 0. Type 1 resumes the projectiles that case
        // 205 paused.
        if (this.isGroundMode() && this.isModeFour() && this.sprite == null) {
            this.placeRadar();
        }
        this.setState((byte) 8);
        spawnIndex = 0;
        if (this.isModeOne()) {
            Projectile2.resume();
        }
    }

    public final int getTargetX() {
        int base;
        int offset;
        // While on a pattern, the target x is the boss's x plus the pattern's x offset. Otherwise
        // it is the centre of the main box: posX + bounds[5] + bounds[7]/2, so 100 + -20 + 20 =
        // 100.
        if (patternStep >= 0) {
            base = Game.getBoss().posX;
            offset = Game.getPatternX(patternIndex, patternStep);
        } else {
            base = this.posX + this.bounds[5];
            offset = this.bounds[7] >> 1;
        }
        return base + offset;
    }

    public static int getTargetDelay() {
        short delay;
        // Off-pattern, the delay is 1000 and the call also clears a player state bit.
        if (patternStep >= 0) {
            delay = Game.getPatternDelay(patternIndex, patternStep);
        } else {
            delay = 1000;
            Game.getPlayer().clearStateBits(549755813888L);
        }
        return delay;
    }

    public final int getTargetY() {
        int base;
        int offset;
        // While on a pattern, the target y is the pattern point's height above the boss's hit
        // bottom plus the player's height rounded down to an even number (31 gives 30). Otherwise
        // it is the vertical centre of the main box.
        if (patternStep >= 0) {
            base = Game.getBoss().getHitBottom() - Game.getPatternY(patternIndex, patternStep);
            offset = (Game.getPlayer().getBoundsHeight() >> 1) << 1;
        } else {
            base = this.posY + this.bounds[6];
            offset = this.bounds[8] >> 1;
        }
        return base + offset;
    }

    public static int getPatternStep() {
        return patternStep;
    }

    private static void triggerBar(ProgressBar bar) {
        short event;
        // Argument 0 from 0 to 4 selects event 231, 230, 233, 234 or 235; any other value triggers
        // nothing.
        switch (Game.getArg(0)) {
            case 0:
                event = 231;
                break;
            case 1:
                event = 230;
                break;
            case 2:
                event = 233;
                break;
            case 3:
                event = 234;
                break;
            case 4:
                event = 235;
                break;
            default:
                return;
        }
        bar.trigger(event);
    }

    public final void clearLinks() {
        Projectile2.disableFilter();
        // The bars and radar exist only after a first queryTile, so they are cleared only when the
        // game is not fresh.
        if (!Game.gameStarted) {
            secondBar.clearLinks();
            firstBar.clearLinks();
            if (this.isModeFour()) {
                radar.clearLinks();
            }
        }
    }

    public final int queryTile(int type, int variant, int tileX, int tileY, short[] params) {
        overlayPass = true;
        damageLevel = 0;
        // The object parameters hold health in [0], the re-pick delay range in [1] and [2], and
        // bossType in [3]. damageLevel and overlayPass are reset on every call, fresh or replay.
        short[] data = Game.getObjectParams(type, variant);
        delayMin = data[1];
        delayMax = data[2];
        health = data[0];
        this.bossType = (byte) data[3];
        healthSegment = (short) (health >> 2);
        Game.registerBoss(this);
        // Placed on both passes: before a replay too, resetSprite has zeroed the position.
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        // Fresh game: loads the animations and bubble image and collects garbage before building
        // the child sprites.
        if (Game.gameStarted) {
            overlay = this.loadAnim(!this.isGroundMode() ? 33 : 27);
            bubbleImage = this.createImage(30977);
            Game.collectGarbage();
            this.sprite.setScale(512, 512);
            overlay.setScale(512, 512);
            // Type 2 creates its marker with no palette; types 1, 0 and the ground types each pass
            // one palette byte.
            byte[] palette = new byte[1];
            if (this.isModeTwo()) {
                palette = null;
            } else if (this.isModeOne()) {
                palette[0] = 18;
            } else if (this.isMovingUp()) {
                palette[0] = 17;
            } else if (this.isGroundMode()) {
                palette[0] = 16;
            }
            (markerAnim = palette != null ? Sprite2.createSprite(35, null, Game.packBytesToLong(palette)) : Sprite2.createSprite(35)).setAnimation(0);
            markerAnim.startLoop();
            int barAnim = this.isGroundMode() ? 28 : 34;
            Game.addSprite(firstBar = new ProgressBar((byte) 1, this.loadAnim(barAnim)), 6);
            Game.addSprite(secondBar = new ProgressBar((byte) 0, this.loadAnim(barAnim)), 6);
            // bubbleHalfWidth is half the bubble image's width; onPlayerHit uses it as the
            // player's energy for type 1.
            bubbleHalfWidth = (short) ((bubbleImage.getWidth() >> 1) * 1000 / 1000);
            this.setFrames(initialFlags);
            this.setFlags(33669);
            this.setMode((byte) 1);
            this.setMask(0);
            this.setState((byte) 0);
            this.setKind((byte) 0);
            if (this.isGroundMode()) {
                Game.showGroundHud();
            } else {
                Game.showAirHud();
            }
            // A 10 by 10 shape centred on (posX, hitBottom - triggerOffset) is registered with id
            // 205, the id that onStateAdded treats as the round start.
            this.addBoundsShape(new short[]{(short) (this.posX - 5), (short) (this.getHitBottom() - Game.getTriggerOffset() - 5),
                    (short) (this.posX + 5), (short) (this.getHitBottom() - Game.getTriggerOffset() + 5)}, (short) 205);
            // Appends four boxes, then sizes them from the marker's box: the upper pair gets 50
            // and 51, the lower pair 63 and markerBox[3], and the right boxes copy the left ones.
            upperLeftBox = this.growBounds();
            lowerLeftBox = this.growBounds();
            upperRightBox = this.growBounds();
            lowerRightBox = this.growBounds();
            markerBox = new short[4];
            markerAnim.fillBounds(markerBox);
            this.bounds[upperLeftBox - 3] = 50;
            this.bounds[upperLeftBox - 2] = 51;
            this.bounds[upperLeftBox - 1] = 43;
            this.bounds[lowerLeftBox - 3] = 63;
            this.bounds[lowerLeftBox - 2] = markerBox[3];
            this.bounds[lowerLeftBox - 1] = 43;
            this.bounds[upperRightBox - 3] = this.bounds[upperLeftBox - 3];
            this.bounds[upperRightBox - 2] = this.bounds[upperLeftBox - 2];
            this.bounds[upperRightBox - 1] = 43;
            this.bounds[lowerRightBox - 3] = this.bounds[lowerLeftBox - 3];
            this.bounds[lowerRightBox - 2] = this.bounds[lowerLeftBox - 2];
            this.bounds[lowerRightBox - 1] = 43;
            spawnIndex = 0;
            int base;
            // patternBase per type: 0 gets 4, 1 gets 2, 2 gets 0, 3 gets 0 and 4 gets 1. onTick
            // cycles air types over two patterns (base and base+1) and ground types over one.
            switch (this.bossType) {
                case 0:
                    base = 4;
                    break;
                case 1:
                    base = 2;
                    break;
                case 2:
                    base = 0;
                    break;
                default:
                    base = this.isModeFour() ? 1 : 0;
                    break;
            }
            patternBase = base;
            // Starting one below the base means the first increment in onTick selects the base
            // pattern.
            patternIndex = base - 1;
            if (this.isModeFour()) {
                (radar = new Radar()).init(100, 100, this.sprite);
            }
            // Find the arena walls from the middle of the map
            int leftColumn = Game.mapWidth >> 1;
            int row = Game.mapHeight >> 1;
            for (; leftColumn > 0 && Game.tileIndexAt(leftColumn, row) != 3; leftColumn--) {
            }
            ProgressBar.slotX = (short) ((leftColumn + 2) * 24);
            int rightColumn;
            for (rightColumn = Game.mapWidth >> 1; rightColumn < Game.mapWidth && Game.tileIndexAt(rightColumn, row) != 2; rightColumn++) {
            }
            ProgressBar.secondX = (short) ((rightColumn - 3) * 24);
            if (this.isModeOne()) {
                // Type 1 builds five reversed pieces that report to this sprite for the intro's
                // drawing. Type 2 builds two looping pieces, and type 0 loads image 4.
                pieces = new Sprite2[5];
                for (int index = 0; index < 5; index++) {
                    pieces[index] = Sprite2.createSprite(11);
                    pieces[index].setAnimation(0);
                    pieces[index].setReversed(true);
                    pieces[index].setListener(this);
                    pieces[index].resume();
                }
            } else if (this.isModeTwo()) {
                (pieces = new Sprite2[2])[0] = Sprite2.createSprite(4);
                pieces[0].setAnimation(0);
                pieces[0].startLoop();
                pieces[1] = Sprite2.createSprite(4);
                pieces[1].setAnimation(1);
                pieces[1].startLoop();
            } else if (this.isMovingUp()) {
                this.loadImage((byte) 4, false);
            }
            // Eye settings for the air types, with colours packed as 0xRRGGBB for
            // Graphics.setColor. Ground types get none, and onStateChange never shows eyes for
            // them.
            if (this.isModeOne()) {
                eyeFrame = 2;
                eyeOffsetX = 27;
                eyeOffsetY = 30;
                eyeRadius = 10;
                eyeSpacing = 48;
                eyeColor = 16777215;
                pupilRange = 4;
                pupilColor = 0;
                pupilSquash = 2;
            } else if (this.isMovingUp()) {
                eyeFrame = 2;
                eyeOffsetX = 39;
                eyeOffsetY = 61;
                eyeRadius = 17;
                eyeSpacing = 64;
                eyeColor = 16777088;
                pupilRange = 4;
                pupilColor = 16736526;
                pupilSquash = 2;
            } else if (this.isModeTwo()) {
                eyeFrame = 0;
                eyeOffsetX = 54;
                eyeOffsetY = 10;
                eyeRadius = 30;
                eyeSpacing = 72;
                eyeColor = 0;
                pupilRange = 4;
                pupilColor = 16711680;
                pupilSquash = 1;
            }
        } else {
            // Replay: the bars built on the first pass are reset and added back, and the radar is
            // re-initialised on the current sprite.
            firstBar.resetState();
            secondBar.resetState();
            Game.addSprite(firstBar, 6);
            Game.addSprite(secondBar, 6);
            if (this.isModeFour()) {
                radar.init(100, 100, this.sprite);
            }
        }
        layered = true;
        return 1;
    }

    public final void resetSprite() {
        super.resetSprite();
        // The bars and radar exist only after a first queryTile, so as in clearLinks they are reset
        // only when this is not a fresh start.
        if (!Game.gameStarted) {
            secondBar.resetSprite();
            firstBar.resetSprite();
            if (this.isModeFour()) {
                radar.resetSprite();
            }
        }
    }

    public final int getMarkerTop() {
        // The top of the marker is posY plus the upper-left box's y offset plus markerBox[3].
        return this.posY + this.bounds[upperLeftBox - 4] + markerBox[3];
    }

    public final int getMarkerX() {
        return this.posX + markerX;
    }

    public final void onReset() {
        // Bounds are refreshed first because the ground alignment below reads the hit box.
        this.updateBounds();
        if (Game.gameStarted) {
            int tileX = this.posX / 24;
            int tileY = (this.posY + 12) / 24;
            // Lifts the body by the distance from posY to its hit bottom, records the resulting
            // hit bottom as groundLine, and then lowers the body by the height of the tile under
            // the original position.
            this.posY -= this.getHitBottom() - this.posY;
            groundLine = (short) this.getHitBottom();
            this.posY += Game.tileHeight(tileX, tileY);
            if (this.isModeFour()) {
                radar.setPosition(this.posX, this.posY - 258);
            }
            // Finds the first kind-666 sprite in the list and takes it out of the scene until
            // command 238 drops it back in.
            Sprite candidate = Sprite.getHead(true);
            while (candidate != null && candidate.getKind() != 666) {
                candidate = candidate.getNext();
            }
            anchorSprite = candidate;
            if (candidate != null) {
                Game.removeSprite(candidate);
            }
            stepIndex = 0;
            this.setState((byte) 9);
            // Sequence ids: type 0 uses 0, 1 uses 1, 2 uses 2, 3 uses 4 and 4 uses 5.
            int bossId = -1;
            if (this.isMovingUp()) {
                bossId = 0;
            } else if (this.isModeOne()) {
                bossId = 1;
            } else if (this.isModeTwo()) {
                bossId = 2;
            } else if (this.isGroundMode()) {
                bossId = this.isModeFour() ? 5 : 4;
            }
            Game.loadSequence(bossId);
            Game.selectSequence(0);
            Game.setHudMode(0);
            // Types 2 and 0 start on node layer 0, shifted down by their box height, and their
            // intro walks bring them up. Type 0 also puts its bars on animations 1 and 0, which
            // intro step 4 later changes.
            if (this.isModeTwo()) {
                Game.insertNode(this, 0);
                layered = false;
                this.posY += this.getHitBottom() - this.getHitTop();
            } else if (this.isMovingUp()) {
                Game.insertNode(this, 0);
                layered = false;
                this.posY += this.getHitBottom() - this.getHitTop();
                secondBar.sprite.setAnimation(1);
                secondBar.updateBounds();
                firstBar.sprite.setAnimation(0);
                firstBar.updateBounds();
            }
            Game.schedule(0, this);
        }
        // The player receives a copy of GameScreen.frameMasks with entry 10 replaced, so the
        // shared array is not changed. The array must hold at least 11 entries.
        long[] flags = new long[GameScreen.frameMasks.length];
        for (int index = 0; index < GameScreen.frameMasks.length; index++) {
            flags[index] = GameScreen.frameMasks[index];
        }
        flags[10] = 1703169283317760L;
        Game.getPlayer().setFrames(flags);
        Game.insertNode(Game.getPlayer(), 4);
    }

    public final int paintHud(Graphics graphics) {
        // Draws one bar per healthSegment of remaining health, 45 pixels apart from x 30, and the
        // fourth bar absorbs any excess. Health 22 with segment 5 gives bars for 22, 17 and 12,
        // then a fourth sized 7. The call returns 32 while the HUD bit is set and 0 otherwise.
        if (this.hasStateBit(32768L)) {
            int barX = 30;
            int remaining = health;
            byte segment = -1;
            short segmentSize = healthSegment;
            for (; remaining > 0; remaining -= segmentSize) {
                // the last segment takes whatever health is left
                if (++segment == 3 && remaining > segmentSize) {
                    segmentSize = (short) remaining;
                }
                Game.drawGradientBar(graphics, true, remaining, segmentSize, barX, 13, 46, 6, (short) 2, Game.fillColorR[segment],
                        Game.entryTable[segment], Game.fillColorB[segment], Game.strokeColorR[segment], Game.strokeColorG[segment],
                        Game.strokeColorB[segment]);
                barX += 45;
            }
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setColor(16777215);
            // The white outline spans x 29 to 210, around all four bar positions.
            graphics.drawRect(29, 12, 181, 7);
            return 32;
        }
        return 0;
    }

    // Draws one eye whose pupil looks toward the player
    private void paintArrowDot(Graphics graphics, int x, int y, byte frame, byte offsetX) {
        // Each frame takes four entries starting at dataOffset. The x and y offsets read here sit
        // two and three entries in.
        int frameIndex = this.sprite.dataOffset + frame * 4 + 1;
        Sprite2.offsetX = this.sprite.data[frameIndex + 1];
        Sprite2.offsetY = this.sprite.data[frameIndex + 2];
        this.sprite.applyOffset(frameIndex);
        int eyeX = x + Sprite2.offsetX + offsetX;
        int eyeY = y + Sprite2.offsetY + eyeOffsetY;
        graphics.setColor(eyeColor);
        graphics.fillArc(eyeX - eyeRadius, eyeY - eyeRadius, eyeRadius << 1, eyeRadius << 1, 0, 360);
        // The vector runs from the eye to the player's centre in screen coordinates, adding the
        // same camera and offset terms that paint uses.
        int dx = Game.getPlayer().getCenterX() - eyeX + Game.offsetX2 + Game.cameraX;
        int dy = Game.getPlayer().getCenterY() - eyeY + Game.offsetY + Game.cameraY;
        int distance;
        // Game.scaleValue of the squared length serves as the length, and the vector is scaled to
        // units of 1/1000. A zero length leaves dx and dy as they are and gives a reach of 0.
        if ((distance = (int) Game.scaleValue(dx * dx + dy * dy)) != 0) {
            dx = dx * 1000 / distance;
            dy = dy * 1000 / distance;
        }
        int reach = distance;
        if (distance > pupilRange) {
            reach = pupilRange;
        }
        // The pupil moves at most pupilRange pixels, rounded to the nearest pixel, and vertical
        // movement is divided by pupilSquash. A player far to the right with range 4 gives pupilX
        // (4000+500)/1000 = 4 and pupilY 0.
        int pupilX = (reach * dx + (dx > 0 ? 500 : -500)) / 1000;
        int pupilY = (reach * dy + (dy > 0 ? 500 : -500)) / (pupilSquash * 1000);
        graphics.setColor(pupilColor);
        // The two rectangles form a small plus-shaped pupil.
        graphics.fillRect(eyeX + pupilX - 1, eyeY + pupilY - 2, 2, 4);
        graphics.fillRect(eyeX + pupilX - 2, eyeY + pupilY - 1, 4, 2);
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        // In the overlay pass the marker is drawn at its offset while bit 16384 is set, and the
        // bubble while bit 262144 is set, both shifted by the camera.
        if (overlayPass) {
            if (markerAnim != null && this.hasStateBit(16384L)) {
                int drawX = Game.offsetX2 + this.posX + markerX + Game.cameraX;
                int drawY = Game.offsetY + this.posY + markerY + Game.cameraY;
                markerAnim.draw(graphics, drawX, drawY);
            }

            if (bubbleImage != null && this.hasStateBit(262144L)) {
                int drawX = Game.offsetX2 + bubbleX + Game.cameraX;
                int drawY = Game.offsetY + bubbleY + Game.cameraY - 15;
                // Config value 1 selects an RGB triple. Each channel moves from boundsExtra toward
                // boundsExtra plus colorDelta as bubbleTimer goes from 0 to bubbleDuration.
                int colorIndex = 3 * Game.getConfigValue(1);
                graphics.setColor(Game.boundsExtra[colorIndex] + Game.colorDelta[colorIndex] * bubbleTimer / bubbleDuration,
                        Game.boundsExtra[colorIndex + 1] + Game.colorDelta[colorIndex + 1] * bubbleTimer / bubbleDuration,
                        Game.boundsExtra[colorIndex + 2] + Game.colorDelta[colorIndex + 2] * bubbleTimer / bubbleDuration);
                graphics.fillArc(drawX - (bubbleImage.getWidth() >> 1) + 5, drawY - bubbleImage.getHeight() + 5, bubbleImage.getWidth() - 10,
                        bubbleImage.getHeight() - 10, 0, 360);
                // When the timer completes, type 0 fires event 64. Clearing bit 524288 makes this
                // happen once per contact.
                if (this.hasStateBit(524288L) && bubbleTimer == bubbleDuration) {
                    if (this.isMovingUp()) {
                        Game.fireEvent((short) 64);
                    }

                    this.clearStateBits(524288L);
                }

                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image stands centred
                // above the draw point.
                graphics.drawImage(bubbleImage, drawX, drawY, 33);
            }

            // A layered boss is put back into node layer 1 after the overlay pass and into node
            // layer 3 after the body pass.
            if (layered) {
                Game.insertNode(this, 1);
                return;
            }
        } else {
            if (layered) {
                Game.insertNode(this, 3);
                return;
            }

            this.paint(graphics);
        }
    }

    public final long getStateCode(short state) {
        // Maps command ids to state bit masks. Ids 213, 216 and 217 share one mask, as do 238 and
        // 500; any unlisted id returns -1.
        switch (state) {
            case 7:
                return 64L;
            case 41:
                return 8L;
            case 42:
                return 256L;
            case 43:
                return 2048L;
            case 44:
                return 4096L;
            case 202:
                return 1L;
            case 203:
                return 2L;
            case 204:
                return 4L;
            case 205:
                return 512L;
            case 206:
                return 8192L;
            case 207:
                return 131072L;
            case 208:
                return 65536L;
            case 209:
                return 1048576L;
            case 210:
                return 2097152L;
            case 211:
                return 4194304L;
            case 212:
                return 8388608L;
            case 213:
                return 16777216L;
            case 215:
                return 134217728L;
            case 216:
                return 16777216L;
            case 217:
                return 16777216L;
            case 218:
                return 536870912L;
            case 238:
                return 268435456L;
            case 500:
                return 268435456L;
            case 1001:
                return 128L;
            default:
                return -1L;
        }
    }

    public final void onStateChange(boolean enabled) {
        Sprite.resetGameFlags(-1, true, false, true, false);
        // Chooses the next animation from the current animation and damageLevel. Animation 5 stays
        // on 0 below level 2 and then uses id 1 at level 2 and id 2 at level 3. Animation 6
        // returns to state 5 at levels 0 and 3.
        if (enabled) {
            switch (this.animation) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 11:
                    Sprite.pendingAnim = 0;
                    break;
                case 5:
                    if (damageLevel < 2) {
                        Sprite.setPending(0, false, false);
                        break;
                    }
                    Sprite.setPendingId(damageLevel == 2 ? 1 : 2);
                    break;
                case 6:
                    switch (damageLevel) {
                        case 0:
                        case 3:
                            this.setState((byte) 5);
                            break;
                        case 1:
                            Sprite.setPending(1, false, true);
                            break;
                        case 2:
                            Sprite.setPending(2, false, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    Sprite.setPending(2, true, false);
                    break;
                case 8:
                    this.setActorDelay(30);
                    Sprite.setPending(3, false, true);
                    break;
                case 9:
                    if (this.isGroundMode()) {
                        Sprite.setPending(5, false, true);
                        Sprite.pendingFlag4 = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            this.setPendingTargetFlag(4, 3, false, true);
        }

        // Eyes are shown only for air types, and only when the pending animation is 0 or 3 or the
        // current animation is 9.
        eyesVisible = !this.isGroundMode() && (Sprite.pendingAnim == 3 || Sprite.pendingAnim == 3 || Sprite.pendingAnim == 0 || this.animation == 9);
        this.applyPending();
    }

    public final void applyPending() {
        // A pending animation of -1 means nothing is waiting to be applied.
        if (Sprite.pendingAnim != -1 && (this.sprite != null || overlay != null)) {
            this.setAnimation(Sprite.pendingAnim);
            this.applyFlags(Sprite.pendingFlag1, Sprite.pendingFlag2, Sprite.pendingFlag3);
            if (Sprite.pendingFlag4) {
                this.resumeAnimation();
            }
        }
    }

    public final void update(long elapsed) {
        super.update(elapsed);
        // Bit 16, set by command 7, runs the next script and enters state 1.
        if (this.hasStateBit(16L)) {
            this.spawnNext();
            this.setState((byte) 1);
        } else if (this.hasStateBit(1073741824L)) {
            Sprite candidate = Sprite.getHead(true);
            while (candidate != null && candidate.getLayer() != 16) {
                candidate = candidate.getNext();
            }
            Sprite hero = Game.getPlayer();
            if (candidate == null && hero.getState() != 42 && hero.getState() != 40) {
                Game.unlockControls();
                this.finishRound();
            }
        } else if (this.hasStateBit(32L)) {
            if (!Game.isKeyDown(0) && !Game.isKeyDown(1)) {
                this.addStateBits(64L);
                this.clearStateBits(32L);
            }
        }

        // With bit 2048 set, a player in state 27 or 28 stays locked while state 64 is active or
        // the player still has velocity or energy.
        if (this.hasStateBit(2048L) && (Game.getPlayer().getState() == 28 || Game.getPlayer().getState() == 27)
                && (this.hasState((short) 64) || Game.getPlayer().velocity != 0 || Game.getPlayer().energy != 0)) {
            Game.getPlayer().lock();
        }

        if (this.hasStateBit(16384L)) {
            markerAnim.update(elapsed);
        }

        // The bubble timer counts up with elapsed time and is clamped at bubbleDuration, which
        // paint waits for.
        if (this.hasStateBit(524288L) && (bubbleTimer = (short) (int) (bubbleTimer + elapsed)) > bubbleDuration) {
            bubbleTimer = bubbleDuration;
        }

        // This reads as (ground mode and overlay frame 5 or later) or overlay frame 7 in any mode.
        // The bit is then cleared and the delay set to 400.
        if (this.hasStateBit(67108864L) && (this.isGroundMode() && overlay.getFrame() >= 5 || overlay.getFrame() == 7)) {
            this.clearStateBits(67108864L);
            this.setActorDelay(400);
        }

        // Keeps the player inside the arena
        GameScreen player;
        // Skipped while the player is in state 36. With arenaX 500, a hit left edge of 370 lies 10
        // past the limit of 380, so the player moves 10 to the right.
        if (this.hasStateBit(8589934592L) && (player = Game.getPlayer()).getState() != 36) {
            short playerX = player.posX;
            short playerY = player.posY;
            if (player.getHitLeft() < arenaX - 120) {
                playerX = (short) (playerX - (player.getHitLeft() - arenaX + 120));
            } else if (player.getHitRight() > arenaX + 120) {
                playerX = (short) (playerX - (player.getHitRight() - arenaX - 120));
            }

            if (player.getHitTop() < arenaY - 160) {
                playerY = (short) (playerY - (player.getHitTop() - arenaY + 160));
            } else if (player.getHitBottom() > arenaY + 160) {
                playerY = (short) (playerY - (player.getHitBottom() - arenaY - 160));
            }

            if (playerX != player.posX || playerY != player.posY) {
                player.setPosition(playerX, playerY);
                // A clamp triggers the player's contact reaction unless it is in state 28 or 10.
                if (player.getState() != 28 && player.getState() != 10) {
                    player.onContact();
                }
            }
        }

        // During type 1's intro, each piece advances and is hidden as soon as its frame changes.
        if (this.isModeOne() && this.getState() == 9) {
            for (int index = 0; index < pieces.length; ++index) {
                pieces[index].advance(elapsed, true);
                if (pieces[index].frameChanged) {
                    pieces[index].setHidden(true);
                }
            }
        }
    }

    public final void stopRound() {
        // Ends the round. It cancels the pending re-pick (206), fires 41, unlocks controls, and
        // stops both bars and moves them to (0, 0).
        this.setState((byte) 11);
        Projectile2.disableFilter();
        Game.fireEvent((short) 104);
        Game.cancelEvent((short) 206);
        Game.fireEvent((short) 41);
        Game.unlockControls();
        secondBar.setState((byte) 0);
        secondBar.stop();
        secondBar.setPosition(0, 0);
        firstBar.setState((byte) 0);
        firstBar.stop();
        firstBar.setPosition(0, 0);
    }

    public final void updateFlags() {
        super.updateFlags();
    }

    public final void onTick() {
        // While the overlay plays animation 3 or 4, every tick flashes the screen and sets delay
        // 100.
        if (overlay != null && (overlay.getAnimation() == 4 || overlay.getAnimation() == 3)) {
            Game.flashScreen();
            this.setActorDelay(100);
        }

        switch (this.getState()) {
            case 1:
                // State 1 shakes with the power and time stored by command 207 and restarts
                // animation 0.
                Game.setTouchPoint(0, shakePower);
                Game.fireEvent((short) 103);
                Game.postEvent((short) 104, shakeTime, null);
                this.setAnimation(0);
                this.applyFlags(true, false, true);
                return;
            case 6:
                this.setState((byte) 5);
                return;
            case 7:
                return;
            case 8:
                // State 8 gives a short shake and moves on to the next pattern. Type 0, with base
                // 4, cycles patterns 4, 5, 4; ground types stay on their base.
                Game.setTouchPoint(0, 30);
                Game.fireEvent((short) 103);
                Game.postEvent((short) 104, 300L, null);
                this.setState((byte) 3);
                ++patternIndex;
                if (this.isGroundMode() ? patternIndex >= patternBase + 1 : patternIndex >= patternBase + 2) {
                    patternIndex = patternBase;
                }

                // patternStep is set to 0 and incremented only after the player jumps, so the jump
                // aims at step 0 and the round continues from step 1.
                patternStep = 0;
                Game.getPlayer().jumpToBoss();
                ++patternStep;
                break;
            case 9:
                // In state 9 ground types, and in state 10 type 4, flash the screen and fire 2405
                // on each tick.
                if (this.isGroundMode()) {
                    this.setActorDelay(100);
                    Game.flashScreen();
                    Game.fireEvent((short) 2405);
                    return;
                }
                break;
            case 10:
                if (this.isGroundMode() && this.isModeFour()) {
                    this.setActorDelay(100);
                    Game.flashScreen();
                    Game.fireEvent((short) 2405);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void pauseAnimation() {
        // This method, setActorDelay and resumeAnimation each act on the body sprite, or on the
        // radar's sprite for a type-4 boss that has none, and also on the overlay.
        if (this.sprite != null) {
            this.sprite.pause();
        } else if (this.isGroundMode() && this.isModeFour()) {
            radar.sprite.pause();
        }

        if (overlay != null) {
            overlay.pause();
        }
    }

    private void setActorDelay(int delay) {
        if (this.sprite != null) {
            // The delay is passed to setDirection on each animation; the outro passes -10.
            this.sprite.setDirection(delay);
        } else if (this.isGroundMode() && this.isModeFour()) {
            radar.sprite.setDirection(delay);
        }

        if (overlay != null) {
            overlay.setDirection(delay);
        }
    }

    public final void resumeAnimation() {
        if (this.sprite != null) {
            this.sprite.resume();
        } else if (this.isGroundMode() && this.isModeFour()) {
            radar.sprite.resume();
        }

        if (overlay != null) {
            overlay.resume();
        }
    }

    public final void applyFlags(boolean reset, boolean paused, boolean looping) {
        // With reset set, both animations restart their loop. Otherwise each starts with the
        // paused flag, and looping is passed to setReversed. In either case frameChanged is
        // cleared and the bounds are refreshed.
        if (reset) {
            if (this.sprite != null) {
                this.sprite.startLoop();
            }

            if (overlay != null) {
                overlay.startLoop();
            }
        } else {
            if (this.sprite != null) {
                this.sprite.start(paused);
                this.sprite.setReversed(looping);
            } else if (this.isGroundMode() && this.isModeFour()) {
                radar.sprite.start(paused);
                radar.sprite.setReversed(looping);
            }

            if (overlay != null) {
                overlay.start(paused);
                overlay.setReversed(looping);
            }
        }

        if (this.sprite != null) {
            this.sprite.frameChanged = false;
        }

        this.updateBounds();
    }

    public final void updateBounds() {
        // Mode 1 refreshes the boxes from the overlay on every call, while modes 2 and 3 fill them
        // only on first use; box always keeps the first bounds.
        if (this.getKind() == 1) {
            if (this.bounds == null) {
                this.bounds = new short[5];
                this.bounds[4] = -1;
            }

            overlay.fillBounds(this.bounds);
            if (this.box == null) {
                this.box = new short[4];
                this.box[0] = this.bounds[0];
                this.box[1] = this.bounds[1];
                this.box[2] = this.bounds[2];
                this.box[3] = this.bounds[3];
            }
        } else if (this.getKind() == 2 || this.getKind() == 3) {
            if (this.bounds == null) {
                this.bounds = new short[5];
                this.bounds[4] = -1;
                overlay.fillBounds(this.bounds);
            }

            if (this.box == null) {
                this.box = new short[4];
                this.box[0] = this.bounds[0];
                this.box[1] = this.bounds[1];
                this.box[2] = this.bounds[2];
                this.box[3] = this.bounds[3];
            }
        }

        // Kind 3 also refreshes renderBounds from the overlay on every call.
        if (this.getKind() == 3) {
            if (this.renderBounds == null) {
                this.renderBounds = new short[5];
                this.renderBounds[4] = -1;
            }

            overlay.fillBounds(this.renderBounds);
        }
    }

    public final void release() {
        // Releases the overlay, marker and pieces, clears their fields and drops the bubble image
        // before the base release. The bars and radar are not released here.
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }

        if (markerAnim != null) {
            markerAnim.release();
            markerAnim = null;
        }

        if (pieces != null) {
            for (int index = 0; index < pieces.length; ++index) {
                if (pieces[index] != null) {
                    pieces[index].release();
                    pieces[index] = null;
                }
            }

            pieces = null;
        }

        bubbleImage = null;
        if (anchorSprite != null) {
            anchorSprite.release();
        }

        super.release();
    }

    public final void updateChildren(long elapsed) {
        if (overlay != null) {
            // The overlay advances before the base children, and flag 262144 is passed as its
            // second argument.
            overlay.advance(elapsed, this.hasFlag(262144));
        }

        super.updateChildren(elapsed);
    }

    // Called twice per frame: the overlay is drawn on one pass, the body on the other
    public final void drawSprite(Graphics graphics, int x, int y) {
        if (overlayPass && overlay != null) {
            overlay.draw(graphics, x, y);
        }

        if (!overlayPass && this.sprite != null) {
            // During type 1's intro, pieceLayout holds rows: a count followed by that many pairs
            // of x offset and piece index. Each row is drawn 75 pixels above the one before,
            // starting at the hit bottom. For example [2, 10,0, 40,1, 1, 25,2] draws pieces 0 and
            // 1 on the bottom row and piece 2 one row up.
            if (this.getState() == 9 && this.isModeOne()) {
                int baseY = y + this.getHitBottom() - this.posY;
                int rowOffset = 0;
                short count;
                for (int index = 0; index < Game.pieceLayout.length; index += (count << 1) + 1) {
                    count = Game.pieceLayout[index];
                    for (int entry = 0; entry < count; entry++) {
                        int position = index + 1 + (entry << 1);
                        short piece = Game.pieceLayout[position + 1];
                        pieces[piece].draw(graphics, x + Game.pieceLayout[position], baseY + rowOffset);
                    }
                    rowOffset -= 75;
                }
            }

            // The eyes are drawn before the body sprite, so the body covers them. The second eye
            // uses frame eyeFrame+1 at eyeSpacing minus eyeOffsetX; for type 1 that is 48 - 27 =
            // 21.
            if (eyesVisible) {
                this.paintArrowDot(graphics, x, y, eyeFrame, eyeOffsetX);
                this.paintArrowDot(graphics, x, y, (byte) (eyeFrame + 1), (byte) (eyeSpacing - eyeOffsetX));
            }

            this.sprite.draw(graphics, x, y);
        }

        // The flip happens after each call, so calls alternate strictly between the overlay pass
        // and the body pass.
        overlayPass = !overlayPass;
    }

    public final void setAnimation(int animation) {
        // A type-4 boss without its own sprite forwards the animation to the radar itself rather
        // than to the radar's sprite.
        if (this.sprite != null) {
            this.sprite.setAnimation(animation);
        } else if (this.isGroundMode() && this.isModeFour()) {
            radar.setAnimation(animation);
        }

        if (overlay != null) {
            overlay.setAnimation(animation);
        }
    }

    public final void onChildAdded(Projectile2 child) {
    }

    public final void onChildReady(Projectile2 child) {
    }

    /**
     * Checks only the player's position point against the rectangle, not its whole box.
     */
    protected final boolean hitsArea(int left, int top, int right, int bottom) {
        SpriteObject player = Game.getPlayer();
        return Game.isInRect(player.posX, player.posY, left, top, right, bottom);
    }
}
