/*
 * Carries a rider sprite. attachTo snaps the carrier onto the rider, records the rider's layer as
 * state bit 16 or 32, and schedules event 1600. Events 1600 and 1601 switch the carrier to states
 * 2 and 1. Each update either lets the rider run its own update or pins it to the carrier, and
 * sends 1601 when the rider reaches state 4 (bit 16) or 36 (bit 32). The short offset, advanced in
 * updateChildren, is handed to the painter and gates contact in onOverlapBegin. Once the animation
 * is nonzero, onTick hides a flagged rider and clears all flags.
 */
import javax.microedition.lcdui.Graphics;

public final class Carrier extends Mover implements Damageable
{
    /**
     * Three entries, handed to setFrames by attachTo just before setState(0).
     */
    private static long[] initFlags;
    public Sprite rider;
    /**
     * Delay for event 1600, held back when attachTo is told not to schedule at once; -1 means
     * nothing is held. onHitShape posts it on the first shape hit and resets it, so it fires at
     * most once per attach.
     */
    private short pendingEvent;
    
    public Carrier() {
        this.pendingEvent = -1;
    }
    
    public final void onStateAdded(final short code) {
        switch (code) {
            case 1600: {
                this.setState((byte)2);
                break;
            }
            case 1601: {
                this.setState((byte)1);
                break;
            }
        }
    }
    
    public final long getStateCode(final short code) {
        switch (code) {
            case 1600: {
                return 2L;
            }
            case 1601: {
                return 1L;
            }
            default: {
                return -1L;
            }
        }
    }
    
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        // Contact counts only while the offset is below Game.totalWidth; a sprite above the top
        // edge plus 5 gets the normal handling, others are pushed back sideways only.
        if (this.offset < Game.totalWidth) {
            final boolean aboveLimit = sprite.checkYLimit(this.getHitTop() + 4 + 1);
            final int pushX = -dx;
            if (aboveLimit) {
                super.onOverlapBegin(sprite, dx, dy);
            }
            else {
                Game.moveBy(sprite, pushX, 0, 0, 0);
            }
        }
    }
    
    public final void onHitShape(final short[] shape, final int dx, final int dy, final int nx, final int ny) {
        Game.moveBy(this, dx, dy, nx, ny);
        if (this.pendingEvent != -1) {
            Game.postEvent((short)1600, this.pendingEvent, this);
            this.pendingEvent = -1;
        }
    }
    
    public final void update(final long delta) {
        super.update(delta);
        // With flag2 128 set, or with a rider on layer 0, the rider keeps its own update;
        // otherwise it is moved to the carrier's position each frame and its update is not called
        // here.
        if (this.rider != null) {
            if (this.hasFlag2((short)128) || this.rider.getLayer() == 0) {
                this.rider.update(delta);
            }
            else {
                this.rider.setPosition2(this.posX, this.posY);
            }
            // The end state depends on the layer recorded in attachTo: 4 for a layer-16 rider, 36
            // for a layer-1 rider. Riders on other layers never trigger 1601 here.
            if (this.hasStateBit(16L)) {
                if (this.rider.getState() == 4) {
                    Game.sendEvent((short)1601, this);
                }
            }
            else if (this.hasStateBit(32L) && this.rider.getState() == 36) {
                Game.sendEvent((short)1601, this);
            }
        }
    }
    
    public final void attach(final Sprite sprite, final int delay) {
        this.attachTo(sprite, delay, true);
    }
    
    public final void attachTo(final Sprite rider, final int delay, final boolean scheduleNow) {
        this.offset = 0;
        this.rider = rider;
        final Carrier carrier = this;
        short pendingEvent;
        // scheduleNow true posts 1600 after delay right away, as attach always asks; false parks
        // delay in pendingEvent until onHitShape.
        if (scheduleNow) {
            Game.postEvent((short)1600, delay, this);
            pendingEvent = -1;
        }
        else {
            pendingEvent = (short)delay;
        }
        carrier.pendingEvent = pendingEvent;
        this.setPosition(this.rider.posX, this.rider.posY);
        this.setFlags(2106119);
        this.setMode((byte)2);
        this.setFacing(Game.riderFacing);
        this.updateBounds();
        this.setMask(65539);
        super.state2 = 0;
        if (Game.isSecondaryMode() && Game.getPlayer().getState() != 1) {
            this.addFlag(128);
        }
        this.count = -1;
        this.setFrames(Carrier.initFlags);
        this.setState((byte)0);
        if (this.rider.getLayer() == 16) {
            this.addStateBits(16L);
        }
        else if (this.rider.getLayer() == 1) {
            this.addStateBits(32L);
        }
        this.setKind((byte)0);
        this.setLayer(16384);
        this.rider.show();
    }
    
    /**
     * While the animation is not 0 this runs on every tick: a rider with flag 65536 is hidden,
     * then all of the carrier's flags are cleared.
     */
    public final void onTick() {
        if (this.animation != 0) {
            if (this.rider.hasFlag(65536)) {
                this.rider.hide();
            }
            this.clearAllFlags();
        }
    }
    
    public final void drawSprite(final Graphics graphics, final int x, final int y) {
        Game.paintSpriteWith(1, graphics, x, y, this.offset, this);
    }

    /**
     * The carry is over once the animation has left 0, as onTick tests.
     */
    public final boolean isReleased() {
        return this.animation != 0;
    }

    /**
     * Ends the carry the way a rider reaching its end animation does: 1601 plays animation 1,
     * and onTick then lets the rider go.
     */
    public final void letGo() {
        Game.sendEvent((short)1601, this);
    }

    public final void paintOverlay(final Graphics graphics, final int x, final int y) {
        this.drawSprite(graphics, x, y);
    }

    /**
     * -1 asks for no animation: the rider stays as it is inside the carrier.
     */
    public final int getHoldAnim(final boolean left) {
        return -1;
    }
    
    protected final void updateChildren(final long delta) {
        Carrier carrier;
        long offset;
        long step;
        // Bit 4 advances offset by delta and bit 8 by four times delta, so delta 50 adds 50 or
        // 200. Bit 4 wins if both are set; with neither, offset stays put. The sum is cut to a
        // short.
        if (this.hasStateBit(4L)) {
            carrier = this;
            offset = this.offset;
            step = delta;
        }
        else {
            if (!this.hasStateBit(8L)) {
                return;
            }
            carrier = this;
            offset = this.offset;
            step = delta << 2;
        }
        carrier.offset = (short)(offset + step);
    }
    
    static {
        Carrier.initFlags = new long[] { 3L, 8L, 4L };
    }
}
