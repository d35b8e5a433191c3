/**
 * A tile-placed emitter that fires Effect shots, singly or as an event-driven chain: each shot
 * posts a delayed event whose handler fires again, until count reaches limit. Live shots sit in a
 * circular doubly linked ring tracked by head and tail. spawnShot appends to the ring, removeNode
 * unlinks one node, and event 514 empties it and resets the count. An optional rectangle set
 * through setBounds2 lets hitTest check a shot against an area.
 */
public final class Launcher extends Sprite
{
    /**
     * Delay passed to Game.postEvent for the follow-up event 506, taken from params[5].
     */
    private short spawnDelay;
    /**
     * Maximum number of shots; -1, the constructor default, means no limit.
     */
    private short limit;
    /**
     * Shots fired since the last reset, checked against limit both before and after every shot.
     */
    private short count;
    private short power;
    private boolean rapid;
    private Effect head;
    private Effect tail;
    /**
     * Hit rectangle as left, top, width, height; while null, hitTest returns false.
     */
    private short[] bounds2;
    private static final long[] ANIMATIONS;
    
    public Launcher() {
        super();
        this.limit = -1;
    }
    
    /**
     * Reads a tile record: params[0] start frame, [4] facing, [5] delay, [6] limit, [7] shot
     * horizontal speed, [8] power. A non-zero params[2] selects rapid mode, where params[3]
     * becomes the vertical speed given to shots instead of their tick count. The shot ring and
     * rectangle are cleared, and the result is always -1.
     */
    public final int queryTile(final int x, final int y, final int tileX, final int tileY, final short[] params) {
        this.setFrames(Launcher.ANIMATIONS);
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.setFlags(1048705);
        this.setMode((byte)0);
        this.setFrame(params[0]);
        this.facing = (byte)params[4];
        this.spawnDelay = params[5];
        this.limit = params[6];
        this.power = params[8];
        this.maxSpeedX = params[7];
        if (!(this.rapid = (params[2] != 0))) {
            this.ticks = params[3];
        }
        else {
            this.maxSpeedY = params[3];
        }
        this.setKind((byte)(-1));
        this.setLayer(2097152);
        this.setState((byte)0);
        this.head = null;
        this.tail = null;
        this.bounds2 = null;
        return -1;
    }
    
    @Override
    public final void onStateAdded(final short state) {
        // Events 500 and 505 fire a shot. 506 is the delayed follow-up posted by spawnShot and
        // re-triggers 505, which keeps the chain going. 514 removes every shot.
        switch (state) {
            case 505: {
                this.spawnShot();
                break;
            }
            case 506: {
                this.setState((byte)1);
                this.triggerState((short)505);
                break;
            }
            case 500: {
                this.spawnShot();
                break;
            }
            case 514: {
                // Walks from head removing each node; the loop ends after removing a node whose
                // successor was itself, the last one left in the ring.
                if (this.count > 0) {
                    Effect node;
                    if ((node = this.head) != null) {
                        boolean last;
                        do {
                            final Effect next = (Effect)node.next;
                            node.remove();
                            last = node.equals(next);
                            node = next;
                        } while (!last);
                    }
                    // State 0, a zero count and cleared state bits let the next 500 or 505 start a
                    // fresh run up to limit.
                    this.onReset();
                    this.setStateBits(0L);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void spawnShot() {
        // Once a set limit is reached nothing fires; with limit -1 this test never holds.
        if (this.limit != -1 && this.count == this.limit) {
            return;
        }
        if (this.facing == 2) {
            Game.randomRange(0, 1);
        }
        // Counts ring nodes by following next from head back to head; with more than four, head,
        // the oldest shot, is removed before another is added.
        if (this.head != null) {
            Effect node = this.head;
            int length = 0;
            do {
                if (node != null) {
                    node = (Effect)node.next;
                    ++length;
                }
            } while (!node.equals(this.head));
            if (length > 4) {
                this.head.remove();
            }
        }
        final Effect shot = Effect.create(this.maxSpeedX, this.facing, this.power, (byte)1, this);
        shot.setPosition(this.posX, this.posY);
        shot.setAnimation(0);
        shot.resetFrame();
        // Rapid shots get flag 128 and the launcher's vertical speed, and start moving down; other
        // shots inherit ticks.
        if (this.rapid) {
            shot.addFlag(128);
            shot.maxSpeedY = this.maxSpeedY;
            shot.moveDown();
        }
        else {
            shot.ticks = this.ticks;
        }
        // The first shot forms a one-node ring linked to itself. Each later shot is linked after
        // the current tail, and tail always moves to the newest shot.
        if (this.head == null) {
            this.head = shot;
            this.head.next = this.head;
            this.head.prev = this.head;
        }
        if (this.tail != null) {
            shot.linkAfter(this.tail);
        }
        this.tail = shot;
        Game.playLaunchSound();
        Game.spawnPuff(this.posX, this.posY);
        Game.addSprite(shot, 2);
        ++this.count;
        // Schedules the next shot only while below the limit: state 2 marks the wait, and 506
        // arrives after spawnDelay. With limit 3, count equals 3 after the third shot and nothing
        // is posted.
        if (this.limit == -1 || this.count != this.limit) {
            this.setState((byte)2);
            Game.postEvent((short)506, this.spawnDelay, this);
        }
    }
    
    @Override
    public final long getStateCode(final short state) {
        // Bit codes for the events handled in onStateAdded; any other id gives -1.
        switch (state) {
            case 505: {
                return 1L;
            }
            case 506: {
                return 2L;
            }
            case 514: {
                return 8L;
            }
            case 500: {
                return 4L;
            }
            default: {
                return -1L;
            }
        }
    }
    
    public final void removeNode(final Effect effect) {
        final Effect next = (Effect)effect.next;
        final Effect prev = (Effect)effect.prev;
        effect.detach();
        // detach has already joined the neighbours. Removing the head promotes the next node,
        // removing the tail makes its previous node the tail, and removing the only node empties
        // the list.
        if (effect.equals(this.head)) {
            if (!effect.equals(this.tail)) {
                this.head = next;
            }
            else {
                this.head = null;
                this.tail = null;
            }
        }
        else if (effect.equals(this.tail)) {
            this.tail = prev;
        }
    }
    
    /**
     * Normalises two opposite corners, so {50, 80, 10, 20} stores left 10, top 20, width 40,
     * height 60; each value is narrowed to short.
     */
    public final void setBounds2(final short[] corners) {
        this.bounds2 = new short[4];
        int left = corners[0];
        int top = corners[1];
        int right = corners[2];
        int bottom = corners[3];
        if (corners[0] > corners[2]) {
            left = corners[2];
            right = corners[0];
        }
        if (corners[1] > corners[3]) {
            bottom = corners[1];
            top = corners[3];
        }
        final int width = right - left;
        final int height = bottom - top;
        this.bounds2[0] = (short)left;
        this.bounds2[1] = (short)top;
        this.bounds2[2] = (short)width;
        this.bounds2[3] = (short)height;
    }
    
    /**
     * True only when a rectangle is set and the Effect's hit box overlaps it according to
     * Game.clashBetweenRects.
     */
    public final boolean hitTest(final Effect effect) {
        return this.bounds2 != null && Game.clashBetweenRects(effect.getHitLeft(), effect.getHitTop(), effect.getBoundsWidth(), effect.getBoundsHeight(), this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
    }
    
    @Override
    public final void onReset() {
        this.setState((byte)0);
        this.count = 0;
    }
    
    static {
        ANIMATIONS = new long[] { 12L, 9L, 10L };
    }
}
