/**
 * A thing that falls or homes in: a Launcher's shot, kept in the launcher's ring of shots, or an
 * object the boss sends into the arena (BattleScreen events 210 and 211), which falls at up to
 * speedLimit or, with tracking, flies toward the sprite it follows (the hero when none). It hurts
 * the hero on contact and is removed when it hits him, lands or falls out of the view.
 */
public final class Effect extends Sprite
{
    private Launcher launcher;
    private Sprite target;
    private boolean tracking;
    private byte power;
    public int speedLimit;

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
        // 2097152 releases the graphics when the effect is removed.
        this.setFlags(2097157);
        this.setLayer(32);
        // The hero and the tiles.
        this.setMask(3);
        this.setMode(mode);
        this.updateBounds();
    }

    /**
     * The effect goes where sprite goes: with tracking it flies after it, otherwise it sticks to
     * it.
     */
    public final void follow(final Sprite sprite) {
        this.target = sprite;
    }

    public final void enableTracking() {
        this.tracking = true;
        this.maxSpeedY = this.maxSpeedX;
    }

    @Override
    public final void update(final long delta) {
        if (this.target != null && this.target.hasFlag2((short)128)) {
            this.target = null;
        }
        if (this.tracking) {
            final Sprite goal = (this.target != null) ? this.target : Game.getHero();
            this.setTarget(goal.posX, goal.posY);
        }
        else if (this.target != null) {
            this.setPosition2(this.target.posX, this.target.posY);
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
