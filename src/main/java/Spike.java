/**
 * A spiked thing that hurts the hero whenever he touches it. Unless it floats it falls; one that
 * breaks is gone when it lands (the boss drops such a one to carry its shot, BattleScreen event
 * 215).
 *
 * Parameters: [3] 1 breaks on landing, [4] 1 floats.
 */
public final class Spike extends Sprite
{
    private boolean breaks;
    private long wakeTime;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.breaks = params[3] == 1;
        this.wakeTime = 0;
        // Flags 5 are flags 1 and 4. setFlags replaces every flag, so it must come before setMode
        // and addFlag, which add 512 and 256.
        this.setFlags(5);
        this.setMode((byte)1);
        this.setLayer(256);
        if (params[4] == 1) {
            this.setMask(1);
        }
        else {
            // Falling, it meets the tiles as well as the hero.
            this.addFlag(256);
            this.setMask(3);
        }
        this.updateBounds();
        return 2;
    }

    /**
     * The spike stays where it is until delay ms after start (Game.now).
     */
    public final void setDelay(final long start, final short delay) {
        this.wakeTime = start + delay;
    }

    @Override
    public final void update(final long delta) {
        // The whole update is skipped before wakeTime, so a delayed spike neither falls nor is
        // marked as updated for this frame.
        if (Game.now < this.wakeTime) {
            return;
        }
        super.update(delta);
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite.getLayer() == 1 && sprite.hasState((short)29)) {
            Sprite.queueHit((byte)0, (short)29, this);
        }
    }

    @Override
    public final void onHitShape(final short[] shape, final int dx, final int dy, final int nx, final int ny) {
        Game.moveBy(this, dx, dy, nx, ny);
        // The push is applied first; then a breaking spike is marked for removal on its first
        // tile-shape hit.
        if (this.breaks) {
            this.clearAllFlags();
        }
    }
}
