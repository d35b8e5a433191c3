/**
 * A solid object on layer 32768 that the hero breaks with the right attack: kind 0 gives way to
 * any attack, kinds 1, 2 and 4 only to the hero's slot 2, 3 and 1 attacks (GameScreen decides
 * and calls lock).
 */
public class Obstacle extends Sprite
{
    public byte kind;

    protected final void place(final int tileX, final int tileY, final byte kind) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.kind = kind;
        this.setFlags(5);
        this.setMode((byte)1);
        this.setLayer(32768);
        // Obstacles stop the hero (1) and the enemies (16).
        this.setMask(17);
        this.setState((byte)0);
        // The obstacle starts on its intact animation.
        this.sprite.setAnimation(0);
        this.updateBounds();
    }

    /**
     * The obstacle is struck: it stops blocking, plays its breaking animation and is removed when
     * that ends.
     */
    public void lock() {
        // Only an intact obstacle breaks, so a second hit during the break does nothing.
        if (this.animation != 0) {
            return;
        }
        // Mask and mode are dropped first, so nothing is blocked while it breaks.
        this.resetMask();
        this.setMode((byte)0);
        this.setState((byte)1);
        // The breaking animation plays once and tells onTick when it ends.
        this.sprite.setAnimation(1);
        this.sprite.start(true);
    }

    @Override
    public void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        // A breaking obstacle no longer pushes.
        if (this.animation != 0) {
            return;
        }
        // The other sprite is pushed out along the axis of the smaller overlap.
        if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
            // With dx 3 and dy 10, the sprite is moved 3 pixels back along x only.
            Game.moveBy(sprite, -dx, 0, dx > 0 ? -1000 : 1000, 0);
        }
        else {
            Game.moveBy(sprite, 0, -dy, 0, dy > 0 ? -1000 : 1000);
        }
    }

    @Override
    public void onTick() {
        // The obstacle is removed only after breaking; ticks in state 0 do nothing.
        if (this.animation == 1) {
            this.clearAllFlags();
        }
    }
}
