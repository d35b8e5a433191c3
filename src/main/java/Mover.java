/**
 * A platform on layer 8: it runs a straight path back and forth and carries what stands on it.
 * Movers that share a group (group2 != -1) move as one: resolveGroups makes each follow the first
 * mover of its group, which alone runs the path.
 *
 * Level parameters: [0], [1] end tile x, y; [2] travel time in ms (0 keeps it still); [3] hold
 * time at each end in ms; [4] group, -1 for none; [5] 1 waits for a rider before it starts;
 * [6] ms it holds a rider before it falls, -1 never.
 */
public class Mover extends Sprite
{
    public short group2;
    // Progress of a timed change; the carrier counts its melt in it.
    protected short offset;
    // Milliseconds left before a ridden platform falls; -1 means it never falls.
    protected short count;
    // 0 runs, 1 waits for a rider, 2 is counting down to the fall.
    protected byte state2;
    /**
     * Starting value of state2, from level [5]. setup copies it, so a reset platform waits for a
     * rider again.
     */
    protected byte waitState;
    /**
     * Rider hold time from level [6]. setup copies it into count.
     */
    protected short fallTime;
    // End x, end y, travel and hold time of the path as placed; null when not placed by a level.
    private short[] path;
    /**
     * The group's first mover, or null for a leader or an ungrouped mover. leaderX and leaderY
     * hold the fixed offset from it.
     */
    private Mover leader;
    private short leaderX;
    private short leaderY;
    /**
     * The rider met this frame. update moves it and clears the field, so the rider must be met
     * again every frame to keep riding.
     */
    private Sprite carried;

    /**
     * These defaults describe a mover that belongs to no group and never falls.
     */
    public Mover() {
        this.group2 = -1;
        this.count = -1;
    }

    @Override
    public int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.group2 = params[4];
        this.waitState = (byte)params[5];
        this.fallTime = params[6];
        this.setup(Game.gridToScreenX(params[0]), Game.gridToScreenY(params[1]), params[2], params[3]);
        return 3;
    }

    /**
     * The path runs from the current position to endX, endY; travel time 0 leaves the platform
     * where it is.
     */
    protected final void setup(final int endX, final int endY, final int travelTime, final int holdTime) {
        this.path = new short[] { (short)endX, (short)endY, (short)travelTime, (short)holdTime };
        // The current position becomes the path start and is kept for resetAll.
        this.startX = this.posX;
        this.startY = this.posY;
        this.setFlags(5);
        this.setMode((byte)1);
        this.setLayer(8);
        // Movers meet the hero (1) and the enemies (16) that ride them.
        this.setMask(17);
        this.offset = 0;
        this.count = this.fallTime;
        this.state2 = this.waitState;
        this.leader = null;
        this.carried = null;
        if (travelTime > 0) {
            this.setVelocity(this.posX, this.posY, endX, endY, travelTime, holdTime);
            // A waiting mover drops flag 256 until a rider arrives. startGroup gives it back to
            // the group's head.
            if (this.state2 == 1) {
                this.clearFlag(256);
            }
        }
        this.updateBounds();
    }

    @Override
    public void update(final long delta) {
        // The position before moving, so the rider can be shifted by the same step.
        final int x = this.posX;
        final int y = this.posY;
        super.update(delta);
        if (this.leader != null) {
            this.setPosition2(this.leader.posX + this.leaderX, this.leader.posY + this.leaderY);
        }
        if (this.state2 == 2) {
            // With fallTime 500 and 16 ms steps, the count reaches -12 on the 32nd update and the
            // platform gives way.
            this.count = (short)(this.count - delta);
            if (this.count <= 0) {
                // The platform gives way: the path stops, gravity takes it, and it is removed once
                // it has left the screen.
                this.count = -1;
                this.state2 = 0;
                this.clearFlag(4096);
                this.clearFlag(128);
                this.addFlag(256);
                this.addFlag(131072);
                this.resetMask();
            }
        }
        if (this.carried != null) {
            // The rider follows exactly this frame's movement of the platform.
            Game.moveBy(this.carried, this.posX - x, this.posY - y, 0, 0);
            this.carried = null;
        }
    }

    @Override
    public void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        // A sprite that was above the top edge lands on the platform and rides it; one that
        // comes from the side is pushed back.
        if (sprite.checkYLimit(this.getHitTop() + 5)) {
            // As the first commit's Bonus sets a sprite on its top (knockAway): the hero lands
            // (command 7, as on a floor tile) and flag2 8 stops the fall. The push is taken from
            // the box after landing (the jump box's feet are 8 pixels higher) and leaves the
            // rider 1 pixel into the top, so the next frames still meet it (touching edges do
            // not overlap) and carry it.
            if (sprite == Game.getPlayer()) {
                sprite.triggerState((short)7);
            }
            Game.moveBy(sprite, 0, this.getHitTop() + 1 - sprite.getHitBottom(), 0, -1000);
            sprite.addFlag2((short)8);
            this.carried = sprite;
            if (this.state2 == 1) {
                this.startGroup();
            }
            // startGroup has just set state2 to 0, so a waiting platform that also falls starts
            // counting on the same landing. A count of -1 or 0 never starts a countdown.
            if (this.state2 == 0 && this.count > 0) {
                this.state2 = 2;
            }
        }
        else {
            // A sprite meeting the side is pushed back by its horizontal overlap.
            Game.moveBy(sprite, -dx, 0, dx > 0 ? -1000 : 1000, 0);
        }
    }

    @Override
    public void onCollide() {
        this.clearAllFlags();
    }

    /**
     * Frees every waiting mover that is the head or shares its group. Only a leader that has flag
     * 4096 gets flag 256 back, because followers track their head.
     */
    private void startGroup() {
        final Mover head = (this.leader != null) ? this.leader : this;
        for (Sprite s = Sprite.getHead(true); s != null; s = s.getNext()) {
            // A group2 of -1 never matches, so an ungrouped mover frees only itself.
            if (s instanceof Mover && (s == head || (((Mover)s).group2 != -1 && ((Mover)s).group2 == head.group2))) {
                final Mover m = (Mover)s;
                if (m.state2 == 1) {
                    m.state2 = 0;
                    if (m.leader == null && m.hasFlag(4096)) {
                        m.addFlag(256);
                    }
                }
            }
        }
    }

    /**
     * Called once the stage's objects are placed: each grouped mover after the first of its group
     * keeps its distance to that first one instead of running its own path.
     */
    public static void resolveGroups() {
        for (Sprite s = Sprite.getHead(true); s != null; s = s.getNext()) {
            if (s instanceof Mover) {
                final Mover m = (Mover)s;
                m.leader = null;
                if (m.group2 != -1) {
                    // Only movers earlier in the list are searched, and those already have
                    // leaders. The first mover of the group in list order therefore leads.
                    for (Sprite t = Sprite.getHead(true); t != m; t = t.getNext()) {
                        if (t instanceof Mover && ((Mover)t).group2 == m.group2 && ((Mover)t).leader == null) {
                            m.leader = (Mover)t;
                            break;
                        }
                    }
                    // The offset comes from the current positions, so this must run while every
                    // mover is still at its placed spot.
                    if (m.leader != null) {
                        m.leaderX = (short)(m.posX - m.leader.posX);
                        m.leaderY = (short)(m.posY - m.leader.posY);
                        m.clearFlag(256);
                        m.clearFlag(4096);
                    }
                }
            }
        }
    }

    /**
     * After a respawn every placed mover drops its rider and starts again from where it was
     * placed; followers keep following their group's first mover.
     */
    public static void resetAll() {
        for (Sprite s = Sprite.getHead(true); s != null; s = s.getNext()) {
            // Skips movers not placed by a level (path is null) and those with flag2 128.
            if (s instanceof Mover && ((Mover)s).path != null && ((Mover)s).lacksFlag2((short)128)) {
                final Mover m = (Mover)s;
                // setup clears leader, so the group link is saved here and restored afterwards.
                final Mover leader = m.leader;
                final short leaderX = m.leaderX;
                final short leaderY = m.leaderY;
                // Returns to the placed start first, because setup takes the current position as
                // the start.
                m.setPosition(m.startX, m.startY);
                m.setup(m.path[0], m.path[1], m.path[2], m.path[3]);
                if (leader != null) {
                    m.leader = leader;
                    m.leaderX = leaderX;
                    m.leaderY = leaderY;
                    m.clearFlag(256);
                    m.clearFlag(4096);
                }
            }
        }
    }
}
