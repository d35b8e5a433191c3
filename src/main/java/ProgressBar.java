import javax.microedition.lcdui.Graphics;

/**
 * One of the two pieces the boss keeps at the top of its arena's sides: firstBar (side 1) at
 * slotX and secondBar (side 0) at secondX, which the boss finds from the arena walls. Each plays
 * the boss's animations in pairs, the even one of a pair on side 1 and the odd one on side 0; the
 * boss's events 230 to 235 (trigger) bring it to its slot and play pair event - 230.
 */
public final class ProgressBar extends Sprite
{
    public static short slotX;
    public static short secondX;
    private byte side;

    public ProgressBar(final byte side, final Sprite2 anim) {
        this.side = side;
        this.sprite = anim;
        this.sprite.setListener(this);
        // Updated and drawn wherever the view is.
        this.setFlags(8197);
        this.setMode((byte)0);
    }

    public final void trigger(final short event) {
        // y is taken from the view top on every trigger, so the piece appears at the top of what
        // is shown at that moment.
        this.setPosition2(this.side == 1 ? ProgressBar.slotX : ProgressBar.secondX, Sprite.viewTop);
        // Events 230 to 235 give pairs 0 to 5, so event 233 plays pair 3.
        this.setColorIndex((byte)(event - 230));
    }

    /**
     * Plays animation pair index.
     */
    public final void setColorIndex(final byte index) {
        // Pair 2 plays animation 5 on side 0 and animation 4 on side 1.
        this.sprite.setAnimation((index << 1) + 1 - this.side);
    }

    /**
     * Moves the piece to draw list priority.
     */
    public final void setPriority(final int priority) {
        Game.insertNode(this, priority);
    }

    @Override
    public final void paint(final Graphics graphics) {
        // A piece parked at 0, 0 (BattleScreen.stopRound) is not drawn.
        if (this.posX != 0 || this.posY != 0) {
            super.paint(graphics);
        }
    }
}
