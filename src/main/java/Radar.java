/*
 * Drives a hovering boss gadget through timed rounds of ring and beam attacks, using events 2300
 * to 2305 posted with Game.postEvent and handled in onStateAdded. In each round, circles grow and
 * spokes spin around one emitter, or around two mirrored emitters in state 3. A vertical bar then
 * extends downward, is cut off at the boss's target Y, blinks, and queues a hit when it overlaps
 * an area. update advances rings and bar from elapsed time and steers the sprite, and paint draws
 * them; state bits select each phase and ringValues carries the shared animation values.
 */
import javax.microedition.lcdui.Graphics;

public final class Radar extends Sprite
{
    /**
     * Bounds given to setBounds in init.
     */
    private static final short[] offsets;
    private static final long[] ANIMATIONS;
    private byte maxShots;
    /**
     * Weapon for hits by a small bar; altWeapon serves big bars in state 3.
     */
    private byte weapon;
    /**
     * Delay before event 2304 once a state 1 bar has finished a blink cycle.
     */
    private short shotParam;
    private byte altWeapon;
    /**
     * Delay before event 2303, which ends the state 3 attack.
     */
    private short delay;
    /**
     * Indexes 0 to 2 are the outer, middle and inner circle diameters, 3 the bar length, 4 and 5
     * leftover elapsed time for ring and bar growth, 6 the spoke radius, 7 the spoke angle and 8
     * the blink counter.
     */
    private short[] ringValues;
    /**
     * Rounds completed in the current state 1 attack.
     */
    private byte shotIndex;
    /**
     * Whether bit 512 was set after the last update, so the sound changes only on transitions.
     */
    private boolean haloActive;
    /**
     * Mirrors which side the emitter sits on, and is toggled each round.
     */
    private boolean flip;
    
    public Radar() {
        super();
        this.ringValues = new short[9];
    }
    
    /**
     * Stores the Sprite2 handle that enableGadgets and updateFrame use, so this must run before
     * either.
     */
    public final void init(final int x, final int y, final Sprite2 spriteHandle) {
        this.maxSpeedX = 100;
        this.maxSpeedY = 100;
        this.sprite = spriteHandle;
        this.resetMask();
        this.setFlags(41349);
        this.setFrames(Radar.ANIMATIONS);
        this.setState((byte)0);
        this.setMode((byte)2);
        this.setBounds(Radar.offsets);
        this.updateBounds();
        this.haloActive = false;
    }
    
    @Override
    public final void onStateAdded(final short state) {
        switch (state) {
            // Ends growth: bit 128 goes off and the bar phase bit 512 comes on. The circles are
            // set to 20, 24, 28 in state 3 and 24, 30, 36 otherwise, the same sizes update uses as
            // ratios.
            case 2305:
                this.clearStateBits(128L);
                this.addStateBits(512L);
                if (this.getState() == 3) {
                    this.ringValues[2] = 20;
                    this.ringValues[1] = 24;
                    this.ringValues[0] = 28;
                    break;
                }
                this.ringValues[2] = 24;
                this.ringValues[1] = 30;
                this.ringValues[0] = 36;
                break;
            case 2304:
                // shotIndex is raised first, so maxShots 3 gives rounds 0, 1 and 2 before state 0.
                // Each further round flips side, keeps only bits 1024 (draw) and 128 (grow),
                // empties the rings and schedules 2305.
                if (++this.shotIndex < this.maxShots) {
                    this.flip = !this.flip;
                    this.clearStateBits();
                    this.addStateBits(1152L);
                    this.clearRings();
                    this.scheduleNext();
                    break;
                }
                this.setState((byte)0);
                break;
            case 2303:
                // maxSpeedX is multiplied by four, the inverse of the quartering in fireIfReady
                // when a big bar reaches the boss.
                this.setState((byte)0);
                this.startAttack();
                this.maxSpeedX <<= 2;
                break;
            case 2300:
                this.setState((byte)1);
                this.shotIndex = 0;
                this.scheduleNext();
                break;
            case 2302:
                this.setState((byte)2);
                this.setTarget(((SpriteObject)Game.getPlayer()).posX, Game.getPlayer().posY - 70);
                break;
            case 2301:
                // State 3 rings grow for 1000 before bars start, spokes begin at radius 100, and
                // the attack ends after delay.
                this.setState((byte)3);
                Game.postEvent((short)2305, 1000L, this);
                this.ringValues[6] = 100;
                Game.postEvent((short)2303, (long)this.delay, this);
                break;
        }
    }
    
    private void scheduleNext() {
        // Bars begin 400 after the rings start.
        Game.postEvent((short)2305, 400L, this);
        this.ringValues[6] = 120;
    }
    
    @Override
    public final long getStateCode(final short state) {
        switch (state) {
            case 2305: {
                return 128L;
            }
            case 2300: {
                return 1L;
            }
            case 2302: {
                return 32L;
            }
            case 2303: {
                return 16L;
            }
            case 2304: {
                return 64L;
            }
            case 2301: {
                return 4L;
            }
            default: {
                return -1L;
            }
        }
    }
    
    @Override
    public final void paint(final Graphics graphics) {
        final short posX = this.posX;
        final short posY = this.posY;
        // the body is drawn below its logical position
        this.posX += 0;
        this.posY += 258;
        super.paint(graphics);
        // Restoring the position keeps the drawing shift out of movement and hit tests.
        this.posX = posX;
        this.posY = posY;
        // Effects show only while bit 1024 is set, with a second mirrored emitter in state 3, and
        // bars appear only once ringValues[3] is non-zero.
        if (this.hasStateBit(1024L)) {
            final boolean big = this.getState() == 3;
            this.drawBody(graphics, big, big, this.flip);
            if (big) {
                this.drawBody(graphics, true, true, !this.flip);
            }
            if (this.ringValues[3] != 0) {
                this.drawBars(graphics, big, big, this.flip);
                if (big) {
                    this.drawBars(graphics, true, true, !this.flip);
                }
            }
        }
    }
    
    @Override
    public final void updateFrame() {
        super.updateFrame();
        // State 5 interrupts the boss, and state 4 hides the handle once stepIndex passes 1. In
        // states 0, 1 and 3, wandering picks a target within 100 of the view edge away from the
        // player. In state 2, the follow bit 256 is swapped for tracking bit 2 and the sprite
        // stops.
        switch (this.getState()) {
            case 5: {
                Game.getBoss().interrupt();
                break;
            }
            case 4: {
                if (BattleScreen.stepIndex > 1) {
                    this.sprite.setHidden(true);
                    break;
                }
                break;
            }
            case 3:
            case 1:
            case 0: {
                if (this.hasStateBit(4096L)) {
                    if (this.posX > ((SpriteObject)Game.getPlayer()).posX) {
                        this.targetX = (short)(Sprite.viewLeft + Game.randomRange(0, 100));
                    }
                    else {
                        this.targetX = (short)(Sprite.viewRight - Game.randomRange(0, 100));
                    }
                    this.setTarget(this.targetX, this.posY);
                    break;
                }
                break;
            }
            case 2: {
                if (this.hasStateBit(256L)) {
                    this.clearStateBits(256L);
                    this.addStateBits(2L);
                    this.stop();
                    break;
                }
                break;
            }
        }
    }
    
    @Override
    public final void update(final long elapsed) {
        // The previous halo flag is kept for comparison at the end of the update.
        final boolean haloActive = this.haloActive;
        // Steering before super.update: bit 256 follows the player's x at targetY, bit 2 tracks
        // the player's x at the sprite's own height, and bit 4096 re-picks a target within 30 of
        // the opposite edge when it leaves the view.
        if (this.hasStateBit(256L)) {
            this.setTarget(((SpriteObject)Game.getPlayer()).posX, this.targetY);
        }
        else if (this.hasStateBit(2L)) {
            final short heroX;
            if ((heroX = ((SpriteObject)Game.getPlayer()).posX) != this.posX) {
                this.setTarget(heroX, this.posY);
            }
        }
        else if (this.hasStateBit(4096L)) {
            if (this.targetX > Sprite.viewRight) {
                this.targetX = (short)(Sprite.viewLeft + Game.randomRange(0, 30));
                this.stepTowardTarget();
            }
            else if (this.targetX < Sprite.viewLeft) {
                this.targetX = (short)(Sprite.viewRight - Game.randomRange(0, 30));
                this.stepTowardTarget();
            }
        }
        super.update(elapsed);
        final boolean big = this.getState() == 3;
        // Elapsed time builds up in ringValues[4]; only whole steps are taken, and their time is
        // subtracted so the remainder carries over. At speed 150, 20 ms gives step 3 and removes
        // 3*1000/150 = 20, while 5 ms gives step 0 and 5 carries. Middle and inner scale from the
        // outer diameter, so outer 36 gives 30 and 24.
        if (this.hasStateBit(128L)) {
            int speed = 0;
            int outer = 0;
            int middle = 0;
            int inner = 0;
            if (big) {
                speed = 50;
                outer = 28;
                middle = 24;
                inner = 20;
            }
            else {
                speed = 150;
                outer = 36;
                middle = 30;
                inner = 24;
            }
            this.ringValues[4] += (int)elapsed;
            final short step = (short)(speed * this.ringValues[4] / 1000);
            this.ringValues[4] -= step * 1000 / speed;
            this.ringValues[0] += step;
            this.ringValues[1] = (short)(this.ringValues[0] * middle / outer);
            this.ringValues[2] = (short)(this.ringValues[0] * inner / outer);
            // The spoke angle rises 15 per update and wraps above 90, so 105 becomes 15; the
            // radius shrinks by twice the step.
            this.ringValues[7] += 15;
            if (this.ringValues[7] > 90) {
                this.ringValues[7] -= 90;
            }
            this.ringValues[6] -= step * 2;
        }
        else if (this.hasStateBit(512L)) {
            int speed = 0;
            if (big) {
                speed = 300;
            }
            else {
                speed = 1000;
            }
            // The bar grows like the rings until bit 2048 marks it cut off. ringValues[8] then
            // counts updates, and on reaching 5 it resets; in state 1 that schedules the next
            // round after shotParam, leaves only bit 64 and starts wandering.
            if (this.lacksStateBit(2048L)) {
                this.ringValues[5] += (int)elapsed;
                final short step = (short)(speed * this.ringValues[5] / 1000);
                this.ringValues[5] -= step * 1000 / speed;
                this.ringValues[3] += step;
            }
            else {
                ++this.ringValues[8];
                if (this.ringValues[8] == 5) {
                    this.ringValues[8] = 0;
                    if (this.getState() == 1) {
                        Game.postEvent((short)2304, (long)this.shotParam, this);
                        this.clearStateBits();
                        this.addStateBits(64L);
                        this.startAttack();
                    }
                }
            }
            this.fireIfReady(big, big, this.flip);
            if (big) {
                this.fireIfReady(true, true, !this.flip);
            }
        }
        // The sound starts when bit 512 appears and stops when it goes.
        this.haloActive = this.hasStateBit(512L);
        if (haloActive && !this.haloActive) {
            Game.stopRadarSound();
        }
        else if (this.haloActive && !haloActive) {
            Game.startRadarSound();
        }
    }
    
    @Override
    public final void setAnimation(final int animState) {
        // Gadget keys are re-added after every animation change.
        super.setAnimation(animState);
        this.enableGadgets();
    }
    
    /**
     * Sets wandering bit 4096 and aims at the player's x, 100 below the view top.
     */
    public final void startAttack() {
        this.addStateBits(4096L);
        this.setTarget(((SpriteObject)Game.getPlayer()).posX, Sprite.viewTop + 100);
    }
    
    /**
     * The emitter sits at ±38, +4, or at ±58, -45 when wide, with mirrored negating x. A bar that
     * would pass the boss's target Y is cut to end there, marked with bit 2048 and given a fresh
     * blink count; a big bar also heads to a random point up to 100 right of the player at a
     * quarter of maxSpeedX. An overlap with the 25-wide bar area queues a hit.
     */
    private void fireIfReady(final boolean big, final boolean wide, final boolean mirrored) {
        final int x = this.posX + (wide ? (mirrored ? -58 : 58) : (mirrored ? -38 : 38));
        final int y = this.posY + (wide ? (mirrored ? -45 : -45) : 4);
        final int left = x - 12;
        int top = y;
        if (Game.hasBoss() && top + this.ringValues[3] > Game.getBoss().getTargetY()) {
            final int length = Game.getBoss().getTargetY() - top;
            this.addStateBits(2048L);
            this.ringValues[3] = (short)length;
            this.ringValues[8] = 0;
            if (big) {
                this.addStateBits(4096L);
                final int randomRange = Game.randomRange(0, 100);
                this.setTarget(((SpriteObject)Game.getPlayer()).posX + randomRange, this.posY);
                this.maxSpeedX >>= 2;
            }
        }
        if (this.hitsArea(left, top, 25, this.ringValues[3])) {
            byte weapon;
            short strength;
            if (!big) {
                weapon = this.weapon;
                strength = 40;
            }
            else {
                // A big bar turns the player to face away from the mirrored side and hits harder
                // with altWeapon.
                Game.getPlayer().setFacing(mirrored ? ((byte)1) : ((byte)0));
                weapon = this.altWeapon;
                strength = 68;
            }
            Sprite.queueHit(weapon, strength, this);
        }
    }
    
    private static void drawArc(final Graphics graphics, final int x, final int y, final int color, final int size) {
        graphics.setColor(color);
        // Fills a full circle of diameter size centred on x, y.
        graphics.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
    }
    
    private void drawBody(final Graphics graphics, final boolean big, final boolean wide, final boolean mirrored) {
        // The same emitter offsets as fireIfReady, plus camera and screen offsets, so the drawing
        // lines up with the hit area.
        final int x = Game.cameraX + Game.offsetX2 + this.posX + (wide ? (mirrored ? -58 : 58) : (mirrored ? -38 : 38));
        final int y = Game.cameraY + Game.offsetY + this.posY + (wide ? (mirrored ? -45 : -45) : 4);
        final int outerColor = big ? 52479 : 52224;
        final int middleColor = big ? 65535 : 65280;
        final int innerColor = 16777215;
        if (this.hasStateBit(128L)) {
            final short radius = this.ringValues[6];
            int angle = Game.toFixedAngle(this.ringValues[7]);
            final int angleStep = Game.toFixedAngle(90) / 3;
            int alternate = 1;
            graphics.setColor(outerColor);
            // Each pass draws a line through the centre and one at right angles to it, then turns
            // by a third of Game's fixed-point 90. The colour of the right-angle lines alternates.
            for (int i = 0; i < 3; ++i) {
                final int dx = Game.fromFixed(radius * Game.cosOf(angle));
                final int dy = Game.fromFixed(radius * Game.sinOf(angle));
                graphics.drawLine(x + dx, y + dy, x - dx, y - dy);
                alternate = ((alternate == 0) ? 1 : 0);
                graphics.setColor((alternate != 0) ? outerColor : innerColor);
                graphics.drawLine(x + dy, y - dx, x - dy, y + dx);
                angle += angleStep;
            }
        }
        // Once the bar is cut off, circles are skipped when the counter is 4, one update in five.
        if (this.lacksStateBit(2048L) || this.ringValues[8] != 4) {
            drawArc(graphics, x, y, outerColor, this.ringValues[0]);
            drawArc(graphics, x, y, middleColor, this.ringValues[1]);
            drawArc(graphics, x, y, innerColor, this.ringValues[2]);
        }
    }
    
    private static void drawRing(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        Game.fillRect(graphics, x, y, width, height);
    }
    
    /**
     * Draws three nested bars 25, 21 and 17 wide from Game's top offsets, all ending at the bar
     * length below the first top, and hides them in the same blink as the circles.
     */
    private void drawBars(final Graphics graphics, final boolean big, final boolean wide, final boolean mirrored) {
        final int x = Game.cameraX + Game.offsetX2 + this.posX + (wide ? (mirrored ? -58 : 58) : (mirrored ? -38 : 38));
        final int y = Game.cameraY + Game.offsetY + this.posY + (wide ? (mirrored ? -45 : -45) : 4);
        final int outerColor = big ? 52479 : 52224;
        final int middleColor = big ? 65535 : 65280;
        final int innerColor = 16777215;
        final int left = x - 12;
        final int top = y + (big ? Game.bigBarTop0 : Game.barTop0);
        final int bottom = top + this.ringValues[3];
        if (this.lacksStateBit(2048L) || this.ringValues[8] != 4) {
            drawRing(graphics, left, top, 25, bottom - top, outerColor);
            drawRing(graphics, x - 10, y + (big ? Game.bigBarTop1 : Game.barTop1), 21, bottom - (y + (big ? Game.bigBarTop1 : Game.barTop1)), middleColor);
            drawRing(graphics, x - 8, y + (big ? Game.bigBarTop2 : Game.barTop2), 17, bottom - (y + (big ? Game.bigBarTop2 : Game.barTop2)), innerColor);
        }
    }
    
    public final void enableGadgets() {
        this.sprite.addKey(6657);
        this.sprite.addKey(6658);
        this.sprite.addKey(6660);
        this.sprite.addKey(6659);
    }
    
    public final void disableGadgets() {
        this.sprite.removeKey(6657);
        this.sprite.removeKey(6658);
        this.sprite.removeKey(6660);
        this.sprite.removeKey(6659);
    }
    
    /**
     * Values are narrowed to byte and short, and the rings are emptied for a fresh start.
     */
    public final void configure(final int weapon, final int maxShots, final int shotParam) {
        this.weapon = (byte)weapon;
        this.maxShots = (byte)maxShots;
        this.shotParam = (short)shotParam;
        this.clearRings();
    }
    
    /**
     * Resets indexes 0 through 7; the blink counter at index 8 is left unchanged.
     */
    private void clearRings() {
        this.ringValues[0] = 0;
        this.ringValues[1] = 0;
        this.ringValues[2] = 0;
        this.ringValues[3] = 0;
        this.ringValues[4] = 0;
        this.ringValues[5] = 0;
        this.ringValues[6] = 0;
        this.ringValues[7] = 0;
    }
    
    public final void setTiming(final int altWeapon, final int delay) {
        this.altWeapon = (byte)altWeapon;
        this.delay = (short)delay;
        this.clearRings();
    }
    
    static {
        offsets = new short[] { -10, -10, 20, 20, -1 };
        ANIMATIONS = new long[] { 4129L, 1152L, 260L, 1176L, 0L, 0L };
    }
}
