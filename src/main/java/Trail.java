import javax.microedition.lcdui.Graphics;

/**
 * A beam the boss lets down from the top of the view (BattleScreen event 209): it grows down to
 * its full length, and a hero it touches is held (GameScreen.heldBy) in animation holdAnim until
 * he breaks free; left alone it draws back up after two seconds and is gone.
 */
public final class Trail extends Sprite implements Damageable
{
    // Presses the hero needs to break free.
    private static final int HOLD_HITS = 5;
    private short top;
    private short bottom;
    private short length;
    private int color;
    private int shade;
    private short halfWidth;
    private short holdAnim;
    private short time;
    private boolean holding;
    private boolean released;

    public final void setup(final int x, final int top, final int bottom, final int color, final int shade, final int halfWidth, final int holdAnim) {
        this.setPosition(x, top);
        this.top = (short)top;
        this.bottom = (short)bottom;
        this.length = 0;
        this.color = color;
        this.shade = shade;
        this.halfWidth = (short)halfWidth;
        this.holdAnim = (short)holdAnim;
        this.time = 0;
        this.holding = false;
        this.released = false;
        // Updated and drawn wherever the view is (its position is the top, above the view), and
        // never moved by gravity.
        this.setFlags(41093);
        this.setMode((byte)0);
    }

    @Override
    public final void update(final long delta) {
        // If bottom is not below top, full is zero or less, the beam never grows and only the
        // timer runs.
        final int full = this.bottom - this.top;
        if (this.released) {
            // Drawing back up at 600 pixels a second.
            this.length = (short)(this.length - 600 * delta / 1000);
            if (this.length <= 0) {
                this.clearAllFlags();
            }
            return;
        }
        if (this.length < full) {
            // Growth is capped at full, so the beam never reaches past bottom.
            this.length = (short)(this.length + 600 * delta / 1000);
            if (this.length > full) {
                this.length = (short)full;
            }
        }
        else if (!this.holding) {
            // The two-second timer runs only once the beam is at full length and holding nobody; a
            // hold stops it.
            this.time = (short)(this.time + delta);
            if (this.time > 2000) {
                this.released = true;
            }
        }
        if (!this.holding) {
            final GameScreen hero = Game.getPlayer();
            // Only a hero in state 29 is caught. The test rectangle is the drawn outer band: 2 *
            // halfWidth wide, from top down length pixels.
            if (hero.hasState((short)29) && Game.clashBetweenRects(this.posX - this.halfWidth, this.top, this.halfWidth << 1, this.length, hero.getHitLeft(), hero.getHitTop(), hero.getBoundsWidth(), hero.getBoundsHeight())) {
                this.holding = true;
                hero.heldBy(this, Trail.HOLD_HITS);
            }
        }
    }

    @Override
    public final void drawSprite(final Graphics graphics, final int x, final int y) {
        this.drawBeam(graphics, x, y);
    }

    private void drawBeam(final Graphics graphics, final int x, final int y) {
        graphics.setColor(this.shade);
        // The shade band is the full width and the colour band half of it, centred. halfWidth 6
        // gives bands 12 and 6 pixels wide, the inner one starting 3 left of x.
        graphics.fillRect(x - this.halfWidth, y, this.halfWidth << 1, this.length);
        graphics.setColor(this.color);
        graphics.fillRect(x - (this.halfWidth >> 1), y, this.halfWidth, this.length);
    }

    public final boolean isReleased() {
        return this.released;
    }

    public final void letGo() {
        this.holding = false;
        // After letGo, update takes the released branch and pulls the beam up until it clears its
        // flags.
        this.released = true;
    }

    /**
     * Draws the beam again over the held hero, whose screen position is x, y.
     */
    public final void paintOverlay(final Graphics graphics, final int x, final int y) {
        final Sprite hero = Game.getPlayer();
        // The beam is placed by its offset from the hero, so it lines up with wherever the hero is
        // drawn.
        this.drawBeam(graphics, x + this.posX - hero.posX, y + this.top - hero.posY);
    }

    public final int getHoldAnim(final boolean left) {
        // The same animation is used for both facings.
        return this.holdAnim;
    }
}
