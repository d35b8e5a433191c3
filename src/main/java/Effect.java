/**
 * A thing that falls or homes in: a Launcher's shot, kept in the launcher's ring of shots, or an
 * object the boss sends into the arena from above the view (BattleScreen events 210, 211, 215).
 * It falls at up to speedLimit, homes in on the sprite it follows (with tracking, on the hero
 * when it follows none), flies to the point it aims at, or rides a sprite it is attached to. It
 * hurts the hero on contact and is removed when it hits him, lands or falls out of the view.
 */
public final class Effect extends Sprite
{
    private Launcher launcher;
    private Sprite target;
    private Sprite carrier;
    private boolean tracking;
    private byte power;
    private short aimX;
    private short aimY;
    public int speedLimit;

    private Effect() {
    }

    /**
     * A boss's shot: animation anim of sprite sheet id, moving at speed, hurting with power.
     */
    public Effect(final int id, final int anim, final int speed, final int power) {
        this.sprite = Sprite2.createSprite(id);
        this.sprite.setListener(this);
        this.sprite.setAnimation(anim);
        this.power = (byte)power;
        this.setup((byte)1);
        this.maxSpeedX = (short)speed;
        this.maxSpeedY = (short)speed;
    }

    /**
     * A launcher's shot: list 1 of the launcher's object type, moving at speed toward facing
     * (1 left, else right).
     */
    public static Effect create(final int speed, final byte facing, final short power, final byte mode, final Launcher launcher) {
        final Effect effect = new Effect();
        effect.loadGraphics(launcher.group, launcher.subIndex, 1, true);
        effect.launcher = launcher;
        effect.power = (byte)power;
        effect.setup(mode);
        effect.maxSpeedX = (short)speed;
        effect.setFacing(facing);
        effect.stepDirection(facing);
        return effect;
    }

    /**
     * An object of sprite sheet id, playing animation anim, facing side.
     */
    public static Effect create(final int id, final byte side, final short anim, final byte mode) {
        final Effect effect = new Effect();
        effect.sprite = Sprite2.createSprite(id);
        effect.sprite.setListener(effect);
        effect.sprite.setAnimation(anim);
        effect.setup(mode);
        effect.setFacing(side);
        return effect;
    }

    private void setup(final byte mode) {
        // 256 moves it; 2097152 releases the graphics when the effect is removed.
        this.setFlags(2097413);
        this.setLayer(32);
        // The hero and the tiles.
        this.setMask(3);
        this.setMode(mode);
        this.updateBounds();
    }

    /**
     * The effect homes in on sprite.
     */
    public final void follow(final Sprite sprite) {
        this.target = sprite;
    }

    /**
     * The effect homes in at its horizontal speed on both axes; on the hero unless it follows
     * another sprite.
     */
    public final void enableTracking() {
        this.tracking = true;
        this.maxSpeedY = this.maxSpeedX;
    }

    /**
     * The effect flies straight to x, y.
     */
    public final void aimAt(final int x, final int y) {
        this.addFlag(128);
        this.setTarget(x, y);
    }

    /**
     * The effect rides sprite; when that is gone it flies on to x, y.
     */
    public final void attachSprite(final Sprite sprite, final int x, final int y) {
        this.carrier = sprite;
        this.aimX = (short)x;
        this.aimY = (short)y;
    }

    /**
     * Positive directions face right, others left.
     */
    public final void setDirection(final int direction) {
        this.setFacing((byte)(direction > 0 ? 0 : 1));
    }

    @Override
    public final void update(final long delta) {
        if (this.target != null && this.target.hasFlag2((short)128)) {
            this.target = null;
        }
        if (this.carrier != null) {
            if (this.carrier.hasFlag2((short)128)) {
                this.carrier = null;
                this.aimAt(this.aimX, this.aimY);
            }
            else {
                this.setPosition2(this.carrier.posX, this.carrier.posY);
            }
        }
        else if (this.tracking || this.target != null) {
            final Sprite goal = (this.target != null) ? this.target : Game.getPlayer();
            this.setTarget(goal.posX, goal.posY);
        }
        super.update(delta);
        if (!this.tracking && this.speedLimit > 0 && this.energy > this.speedLimit) {
            this.energy = (short)this.speedLimit;
        }
        if (this.getTop() > Sprite.viewBottom || (this.launcher != null && this.launcher.hitTest(this))) {
            this.remove();
        }
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite.getLayer() == 1 && sprite.hasState((short)29)) {
            Sprite.queueHit(this.power, (short)29, this);
            this.remove();
        }
    }

    @Override
    public final void onHitShape(final short[] shape, final int dx, final int dy, final int nx, final int ny) {
        this.remove();
    }

    /**
     * Takes the effect out of the scene, and out of its launcher's ring.
     */
    public final void remove() {
        if (this.hasFlag2((short)128)) {
            return;
        }
        if (this.launcher != null) {
            this.launcher.removeNode(this);
        }
        this.clearAllFlags();
    }

    /**
     * Unlinks the effect from its launcher's ring.
     */
    public final void detach() {
        this.unlink();
    }
}
