/*
 * An enemy that waits, chases or passes the player, catches it and retreats, with its animation
 * number as state and timed events it posts to itself. Event 500 starts a chase (11) or a pass
 * (15). Event 900 ends it in 13, a turn into 7, or a retreat. Touching the player mid-chase leads
 * through 8 into tryAttack, which enters state 12 holding the player while 901 counts down a
 * random number of ticks. retreat parks the walker in 14 until 902 returns it to 0. queryTile
 * loads its tuning from its params array.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker extends Loader implements Damageable
{
    /**
     * These fields are loaded by queryTile from params. eventCode, hitEvent, alertCode, waitTime
     * and chaseTime serve as postEvent delays.
     */
    private short eventCode;
    private short waitTime;
    private short chaseTime;
    private short alertCode;
    private byte minRand;
    private byte maxRand;
    private byte attackTimer;
    private short hitEvent;
    private short limit;
    private byte mode;
    private byte speed;
    private byte soundId;
    private byte soundId2;
    private byte soundSource;
    private boolean wasWaiting;
    /**
     * Horizontal reach of animation 6's box, measured once by the first queryTile; it is -1 until
     * then.
     */
    private static short alertRange;
    /**
     * Given to setFrames in the constructor, with one entry for each animation from 0 to 16.
     */
    private static long[] stateFlags;
    
    /**
     * A player in state 36 is ignored. A catch needs a player that canPause, getState 8 and a
     * nonzero mode; it then hides this sprite (paintOverlay briefly unhides it to draw), tells the
     * player it is caught for attackTimer-2, and starts the 901 countdown. Otherwise state 9
     * plays, and onTick retreats from it.
     */
    private void tryAttack() {
        if (Game.getPlayer().getState() == 36) {
            return;
        }
        this.stop();
        this.clearFlag(1024);
        if (Game.getPlayer().canPause() && this.getState() == 8 && this.mode != 0) {
            this.setState((byte)12);
            this.attackTimer = (byte)Game.randomRange(this.minRand, this.maxRand);
            this.sprite.setHidden(true);
            Game.getPlayer().caughtBy(this, this.attackTimer - 2);
            Game.postEvent((short)901, this.hitEvent, this);
        }
        else {
            this.setState((byte)9);
        }
    }
    
    /**
     * Passes (15) and returns (7) wait chaseTime; other states wait waitTime. Every pending 902
     * for this walker is cancelled first, so only one wake-up stays queued. A delay of 0 or less
     * skips the wait and idles at once.
     */
    private void retreat() {
        short delay = this.waitTime;
        if (this.animation == 15 || this.animation == 7) {
            delay = this.chaseTime;
        }
        this.stop();
        if (delay > 0) {
            this.setState((byte)14);
            while (Game.cancelEvent((short)902, this)) {}
            Game.postEvent((short)902, delay, this);
        }
        else {
            this.setState((byte)0);
        }
    }
    
    public final void onStateAdded(final short code) {
        super.onStateAdded(code);
        switch (code) {
            case 500: {
                if (this.isFartherLeft(Game.getPlayer())) {
                    this.elapsed = 0;
                    byte next;
                    // Mode 2 picks a pass unless GameScreen reports moving up. Mode 3 passes only
                    // when not moving up and a coin flip gives 1. Any other mode chases.
                    switch (this.mode) {
                        case 2: {
                            next = (GameScreen.isMovingUp() ? (byte)11 : 15);
                            break;
                        }
                        case 3: {
                            next = ((!GameScreen.isMovingUp() && Game.randomRange(0, 1) != 0) ? (byte)15 : (byte)11);
                            break;
                        }
                        default: {
                            next = 11;
                            break;
                        }
                    }
                    final byte chosen = next;
                    final int distance = Game.getPlayer().distanceTo(this);
                    // A pass chosen with the player closer than alertRange becomes a stop plus 505
                    // after alertCode. 505 tries an attack if isFartherLeft still holds.
                    if (chosen == 15 && distance != -1 && distance < Walker.alertRange) {
                        this.stop();
                        this.clearFlag(1024);
                        Game.postEvent((short)505, this.alertCode, this);
                    }
                    else {
                        this.setState(chosen);
                        Game.postEvent((short)900, this.eventCode, this);
                        this.clearFlag(1024);
                        final Walker walker = this;
                        short velocity;
                        // Heads toward the player: with speed 96 and the player to the left this
                        // gives facing 1 and velocity -96.
                        if (Game.getPlayer().posX > this.posX) {
                            this.setFacing((byte)0);
                            velocity = this.speed;
                        }
                        else {
                            this.setFacing((byte)1);
                            velocity = (short)-this.speed;
                        }
                        walker.velocity = velocity;
                    }
                    break;
                }
                break;
            }
            case 501: {
                if (this.isFartherLeft(Game.getPlayer())) {
                    Game.postEvent((short)505, this.alertCode, this);
                    this.setState((byte)0);
                    this.clearStateBits(8192L);
                    break;
                }
                break;
            }
            case 900: {
                // 900 ends the timed phase: a pass turns back as 7 for another eventCode, a return
                // retreats, and anything else stops in 13.
                if (this.animation == 15) {
                    this.facing = (byte)(1 - this.facing);
                    this.velocity = (short)-this.velocity;
                    this.setState((byte)7);
                    Game.postEvent((short)900, this.eventCode, this);
                    break;
                }
                if (this.animation == 7) {
                    this.retreat();
                    break;
                }
                this.stop();
                this.setState((byte)13);
                break;
            }
            case 901: {
                // Counts attackTimer down. With a value of 4, three 901s repost with queueHit 66,
                // and the fourth releases the player, plays queueHit 40 and retreats.
                if (--this.attackTimer <= 0) {
                    Game.getPlayer().leaveTarget(false);
                    GameScreen.pendingTarget = null;
                    this.sprite.setHidden(false);
                    Sprite.queueHit(this.soundId2, (short)40, this);
                    this.retreat();
                    break;
                }
                Game.postEvent((short)901, this.hitEvent, this);
                Sprite.queueHit(this.soundId2, (short)66, this);
                break;
            }
            case 505: {
                if (this.isFartherLeft(Game.getPlayer())) {
                    this.tryAttack();
                    break;
                }
                this.setState((byte)0);
                break;
            }
            case 902: {
                this.sprite.setHidden(false);
                this.setState((byte)0);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final long getStateCode(final short code) {
        switch (code) {
            case 500: {
                return 8L;
            }
            case 501:
            case 505: {
                return 16L;
            }
            case 504: {
                if (this.animation == 11 || this.animation == 15 || this.animation == 7) {
                    if (!GameScreen.isMovingUp()) {
                        return 32L;
                    }
                    return 32L;
                }
                return 32L;
            }
            case 507:
            case 514: {
                return 1024L;
            }
            case 508: {
                return 2048L;
            }
            case 509: {
                return 4L;
            }
            case 510:
            case 511: {
                return 64L;
            }
            case 512: {
                return 1L;
            }
            case 513: {
                return 32L;
            }
            case 900: {
                return 128L;
            }
            case 901: {
                return 256L;
            }
            case 902: {
                return 512L;
            }
            default: {
                return -1L;
            }
        }
    }
    
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite != Game.getPlayer()) {
            return;
        }
        // Facing turns toward the player except while holding it in 12.
        if (this.animation != 12) {
            this.flipFacing(sprite);
        }
    }
    
    public final void onOverlapEnd(final Sprite sprite, final int dx, final int dy) {
        if (sprite != Game.getPlayer()) {
            this.addFlag2((short)512);
            return;
        }
        if (this.animation != 12) {
            this.flipFacing(sprite);
        }
        // An overlap end on a late frame of state 9 plays queueHit 55 or 56 when dx and facing
        // match that side, and none otherwise, then moves to state 10.
        if (this.animation == 9 && this.sprite.getFrame() >= 2) {
            if (dx < 0 && this.facing == 0) {
                Sprite.queueHit(this.soundSource, (short)55, this);
            }
            else if (dx > 0 && this.facing == 1) {
                Sprite.queueHit(this.soundSource, (short)56, this);
            }
            this.setState((byte)10);
            return;
        }
        // Touching the player during a chase goes to 8. Mode 0 never catches directly and instead
        // waits for 505 after alertCode.
        if (this.animation == 11) {
            this.stop();
            this.setState((byte)8);
            if (this.mode != 0) {
                this.tryAttack();
                return;
            }
            Game.postEvent((short)505, this.alertCode, this);
        }
        else {
            if (this.animation == 15 || this.animation == 7) {
                Sprite.queueHit(this.soundId, (short)40, this);
                this.retreat();
                return;
            }
            // Idle (0) only clears bit 8192; 6 and 16 stop and idle first; other animations are
            // left as they are.
            if (this.animation != 0) {
                if (this.animation != 6 && this.animation != 16) {
                    return;
                }
                this.stop();
                this.setState((byte)0);
            }
            this.clearStateBits(8192L);
        }
    }
    
    public final void onHitShape(final short[] shape, final int dx, final int dy, final int nx, final int ny) {
        Game.moveBy(this, dx, dy, nx, ny);
        // Only a sideways hit, with dx nonzero, stops a moving state, turning it into 13.
        if (dx != 0 && (this.animation == 15 || this.animation == 7 || this.animation == 11)) {
            this.setState((byte)13);
        }
    }
    
    public final void onStateChange(final boolean force) {
        Sprite.resetGameFlags(-1, true, false, true, false);
        // Cases 8 and 4 fall through: 8 also sets pendingFlag4 and then uses pair (1,0), while 4
        // clears wasWaiting and sets flags, then uses (8,9). Animation 10 has no case, so it only
        // resets and applies the pending flags.
        switch (this.animation) {
            case 3: {
                this.setAnimPair(1, 0);
                break;
            }
            case 8: {
                Sprite.pendingFlag4 = true;
            }
            case 0:
            case 5:
            case 6:
            case 16: {
                this.setAnimPair(1, 0);
                break;
            }
            case 4: {
                this.wasWaiting = false;
                Sprite.pendingFlag2 = true;
                Sprite.pendingFlag1 = false;
            }
            case 1:
            case 2: {
                this.setAnimPair(8, 9);
                break;
            }
            case 9: {
                this.setPendingTargetFlag(6, 7, false, true);
                break;
            }
            case 7:
            case 15: {
                this.setAnimPair(10, 11);
                break;
            }
            case 12: {
                this.setAnimPair(4, 5);
                break;
            }
            case 11: {
                this.setAnimPair(2, 3);
                break;
            }
            case 13: {
                this.setPendingTargetFlag(6, 7, false, true);
                break;
            }
            case 14: {
                this.setAnimPair(1, 0);
                Sprite.pendingFlag4 = true;
                break;
            }
        }
        this.applyPending();
    }
    
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        // params holds: 2 hit points, 4 equal to 1 adds flag 128, 5 limit, 6 mode, 7, 8 and 12
        // sound ids, 9 and 10 the random range, 11 hitEvent, 13 speed (0 means 96), 14 eventCode,
        // 15 waitTime, 16 alertCode, 17 chaseTime; params[0] gives the state bits to clear.
        super.queryTile(type, subtype, tileX, tileY, params);
        this.minRand = (byte)params[9];
        this.maxRand = (byte)params[10];
        this.mode = (byte)params[6];
        this.speed = (byte)params[13];
        this.eventCode = params[14];
        this.soundId = (byte)params[12];
        this.soundSource = (byte)params[7];
        this.soundId2 = (byte)params[8];
        this.limit = params[5];
        this.hitEvent = params[11];
        this.hitPoints = (byte)params[2];
        this.waitTime = params[15];
        this.chaseTime = params[17];
        this.alertCode = params[16];
        this.setFacing((byte)params[1]);
        if (params[4] == 1) {
            this.addFlag(128);
        }
        this.addFlag(1048832);
        this.clearStateBits(params[0]);
        if (this.speed == 0) {
            this.speed = 96;
        }
        final short[] tileInfo = Game.getObjectParams(type, subtype);
        final Walker walker = this;
        final short moveMode = 3;
        walker.maxSpeedX = tileInfo[0];
        this.setMask(32779);
        this.setMode((byte)moveMode);
        this.setFacing(Game.enemyFacing);
        // alertRange is found once for all walkers, from the box of animation 6; animation is set
        // to -1 so the setState(0) below is not taken as unchanged and skipped.
        if (Walker.alertRange == -1) {
            this.sprite.setAnimation(6);
            this.updateBounds();
            Walker.alertRange = (short)Game.abs(this.box[0] - this.bounds[0]);
            this.animation = -1;
        }
        this.setState((byte)0);
        this.updateBounds();
        return 2;
    }
    
    public final void onReset() {
        this.snapToGround();
    }
    
    public final void update(final long delta) {
        if (this.hasStateBit(4096L)) {
            this.setTarget(Game.getPlayer().posX, this.posY);
        }
        // A moving walker with energy above 0 that stepped off the floor is put back by reflecting
        // through its previous position: prevX 100 with posX 104 gives 96. It then stops in 13.
        if ((this.animation == 15 || this.animation == 7 || this.animation == 11) && this.energy > 0 && !this.hasFlag2((short)8) && !Sprite.hasFloorAt(this.posX, this.posY, this.bounds)) {
            this.posX = (short)(2 * this.prevX - this.posX);
            this.posY = (short)(2 * this.prevY - this.posY);
            this.setState((byte)13);
            this.stop();
        }
        super.update(delta);
        // After super.update, a step that left the floor is undone when the previous spot had
        // floor. This applies only with mask 2 set, flag 1024 clear and flag2 8 clear.
        if (this.hasMask(2) && this.lacksFlag(1024) && !this.hasFlag2((short)8) && !Sprite.hasFloorAt(this.posX, this.posY, this.bounds) && Sprite.hasFloorAt(this.prevX, this.prevY, this.bounds)) {
            this.setPosition2(this.prevX, this.prevY);
        }
        final Walker walker = this;
        final byte right = 0;
        // Bit 8192 sends the walker to 16 in secondary mode; otherwise it snaps onto its path and
        // goes to 6.
        if (this.hasStateBit(8192L)) {
            final Walker self = this;
            if (Game.isSecondaryMode()) {
                self.setState((byte)16);
            }
            else {
                this.snapToPath();
                self.setState((byte)6);
            }
        }
        // Facing follows the direction of motion except in animations 1, 2 and 4.
        if (this.animation != 1 && this.animation != 2 && this.animation != 4) {
            if (this.isMovingLeft()) {
                walker.setFacing((byte)1);
            }
            else if (this.isMovingRight()) {
                walker.setFacing(right);
            }
        }
    }
    
    public final void onTick() {
        super.onTick();
        // States 9, 10 and 13 end in a retreat at the next onTick.
        if (this.animation == 9 || this.animation == 10 || this.animation == 13) {
            this.retreat();
        }
    }
    
    public final void letGo() {
        this.sprite.setHidden(false);
        this.retreat();
    }
    
    /**
     * Drawn here even though it is hidden during a hold; the sprite is hidden again afterwards.
     */
    public final void paintOverlay(final Graphics graphics, final int x, final int y) {
        this.sprite.setHidden(false);
        this.sprite.draw(graphics, x, y);
        this.sprite.setHidden(true);
    }
    
    public final int getHoldAnim(final boolean b) {
        if (b) {
            return 46;
        }
        return 45;
    }
    
    public final boolean isReleased() {
        return false;
    }
    
    public Walker() {
        this.wasWaiting = false;
        this.setLayer(16);
        this.setFrames(Walker.stateFlags);
        this.setState((byte)0);
    }
    
    /**
     * An idle request right after a change from 14 to 1 is turned back into 14, with 902 posted in
     * 100. So 14, then 1, then a request for 0 gives 14 again, and the 902 later yields 0. Only a
     * real change applies state bits and, without flag 65536, calls onStateChange.
     */
    public final void setState(final byte animation) {
        if (animation != this.animation) {
            if (animation == 1 && this.animation == 14) {
                this.wasWaiting = true;
            }
            if (animation == 0 && this.wasWaiting) {
                Game.postEvent((short)902, 100L, this);
                this.animation = 14;
                this.wasWaiting = false;
            }
            else {
                this.animation = animation;
            }
            if (this.animFrames != null) {
                this.setStateBits(this.animFrames[this.animation]);
            }
            if (this.lacksFlag(65536)) {
                this.onStateChange(true);
            }
        }
    }
    
    static {
        Walker.alertRange = -1;
        Walker.stateFlags = new long[] { 8312L, 2048L, 65L, 100L, 1024L, 32L, 120L, 224L, 112L, 96L, 96L, 224L, 256L, 96L, 608L, 224L, 4216L };
    }
}
