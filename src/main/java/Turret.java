/**
 * An unseen swinging seat the hero rides (GameScreen.aimArc): touching it makes him take the
 * seat (command 63 calls attach), where it swings between -force and force degrees; leaning
 * into its facing pumps force up (forceStep). On command 60 the hero is thrown at
 * speedPerDegree times the angle, with one or two liftSteps of lift past 30 and 45 degrees, and
 * the seat is locked for a second so he does not take it again at once.
 *
 * Parameters: [0] facing, [1] force at the start in degrees.
 */
public final class Turret extends Sprite
{
    public static short liftStep = 96;
    public static short forceStep = 5;
    public static short speedPerDegree = 6;
    // The most force a swing can be pumped to, and how fast it swings, in degrees a second.
    private static final short MAX_FORCE = 60;
    private static final short SWING_SPEED = 90;
    private static final long[] ANIMATIONS = { 1L };
    public int angle;
    public short force;
    public short seatX;
    public short seatY;
    private short startForce;
    private byte swing;
    private GameScreen rider;
    private boolean locked;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setFrames(Turret.ANIMATIONS);
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.setFacing((byte)params[0]);
        this.startForce = params[1];
        this.seatX = this.posX;
        this.seatY = this.posY;
        this.angle = 0;
        this.rider = null;
        this.locked = false;
        this.setStateBits(Turret.ANIMATIONS[0]);
        this.setBounds(new short[] { -12, 0, 24, 24, -1 });
        this.setFlags(1);
        this.setMode((byte)2);
        this.setLayer(256);
        this.setMask(1);
        this.updateBounds();
        return -1;
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        // Only one seat can be taken at a time: aimArc must be free, and a locked or ridden seat
        // is ignored.
        if (sprite.getLayer() == 1 && !this.locked && this.rider == null && GameScreen.aimArc == null) {
            GameScreen.aimArc = this;
            Game.postEvent((short)63, 0L, null);
        }
    }

    public final void attach(final GameScreen hero) {
        this.rider = hero;
        this.angle = 0;
        this.swing = 1;
        // Each ride starts level at the start force, whatever force the last ride was pumped to.
        this.force = this.startForce;
    }

    @Override
    public final void update(final long delta) {
        super.update(delta);
        if (this.rider != null) {
            // Force is clamped to 0 to MAX_FORCE before the swing step, so pumping past either
            // bound has no effect.
            if (this.force > Turret.MAX_FORCE) {
                this.force = Turret.MAX_FORCE;
            }
            else if (this.force < 0) {
                this.force = 0;
            }
            // Whole degrees: a 16 ms frame moves 90 * 16 / 1000 = 1 degree, a 50 ms frame 4.
            this.angle += this.swing * Turret.SWING_SPEED * delta / 1000;
            // The angle stops at a bound and turns back, so it stays within -force to force; with
            // force 0 it stays at 0.
            if (this.angle >= this.force) {
                this.angle = this.force;
                this.swing = -1;
            }
            else if (this.angle <= -this.force) {
                this.angle = -this.force;
                this.swing = 1;
            }
        }
    }

    /**
     * The hero has left the seat.
     */
    public final void lock() {
        this.rider = null;
        this.angle = 0;
        this.locked = true;
        // Event 3000 arrives after the delay and clears the lock in onStateAdded.
        Game.postEvent((short)3000, 1000L, this);
    }

    @Override
    public final void onStateAdded(final short code) {
        if (code == 3000) {
            this.locked = false;
        }
    }

    @Override
    public final long getStateCode(final short code) {
        if (code == 3000) {
            // Mapping 3000 to a code lets the unlock event be delivered; all other codes map to
            // -1.
            return 1L;
        }
        return -1L;
    }
}
