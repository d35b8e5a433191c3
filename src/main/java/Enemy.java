/**
 * A plain enemy: it walks (or flies) between the two ends of its patrol, turning at each end and
 * at walls, and hurts the hero on contact; the hits it takes and its death are Loader's. The
 * factory creates it without its animation, so queryTile loads it.
 *
 * Parameters: [0] patrol end tile x, [1] speed in pixels a second, [2] hit points.
 */
public class Enemy extends Loader
{
    // States 0-3 take the hit (504, 510, 511: 1) and recovery (508, 509, 512: 2) events; all
    // states take the end of death (507, 514: 4).
    private static final long[] ANIMATIONS = { 7L, 7L, 7L, 7L, 4L };

    @Override
    public int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        return this.place(type, subtype, tileX, tileY, params, Game.gridToScreenX(params[0]), -1, params[1], params[2], false);
    }

    /**
     * Places the enemy with Loader's setup and starts its patrol to endX, endY (endY -1 keeps its
     * row).
     */
    protected final int place(final int type, final int subtype, final int tileX, final int tileY, final short[] params, final int endX, final int endY, final int speed, final int hitPoints, final boolean flies) {
        if (this.sprite == null) {
            this.startAnim(0);
            this.sprite.setListener(this);
        }
        this.setFrames(Enemy.ANIMATIONS);
        final int result = super.queryTile(type, subtype, tileX, tileY, params);
        this.setState((byte)0);
        this.setStateBits(Enemy.ANIMATIONS[0]);
        // As Walker: the hero, the tiles, the movers and the obstacles.
        this.setMask(32779);
        this.hitPoints = (byte)hitPoints;
        this.maxSpeedX = (short)speed;
        this.maxSpeedY = (short)speed;
        if (flies) {
            this.addFlag(128);
        }
        this.setPatrol(new short[] { this.posX, this.posY, (short)endX, (short)(endY == -1 ? this.posY : endY) });
        this.setTarget(endX, endY == -1 ? this.posY : endY);
        return result;
    }

    @Override
    public long getStateCode(final short code) {
        switch (code) {
            case 504:
            case 510:
            case 511: {
                return 1L;
            }
            case 508:
            case 509:
            case 512: {
                return 2L;
            }
            case 507:
            case 514: {
                return 4L;
            }
            default: {
                return -1L;
            }
        }
    }

    /**
     * The sheet holds a right and a left animation for each state, 2n and 2n + 1; death plays
     * once so that onTick ends it.
     */
    @Override
    public void onStateChange(final boolean full) {
        Sprite.resetGameFlags(-1, true, false, true, false);
        if (this.animation == 4) {
            this.setPendingTargetFlag(8, 9, false, true);
        }
        else {
            this.setAnimPair(this.animation * 2, this.animation * 2 + 1);
        }
        this.applyPending();
    }

    @Override
    public void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite.getLayer() == 1 && this.animation == 0 && sprite.hasState((short)29)) {
            Sprite.queueHit((byte)0, (short)29, this);
        }
    }

    @Override
    public void onHitShape(final short[] shape, final int dx, final int dy, final int nx, final int ny) {
        Game.moveBy(this, dx, dy, nx, ny);
        // A wall turns the patrol round.
        if (dx != 0 && this.animation == 0 && this.hasPatrol()) {
            this.updateFrame();
        }
    }

    @Override
    public void onReset() {
        if (this.lacksFlag(128)) {
            this.snapToGround();
        }
    }

    @Override
    public void update(final long delta) {
        super.update(delta);
        // Facing follows the motion, as Walker's.
        if (this.isMovingLeft()) {
            this.setFacing((byte)1);
        }
        else if (this.isMovingRight()) {
            this.setFacing((byte)0);
        }
    }
}
