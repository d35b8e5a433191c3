/*
 * A horizontal row of looping icons over a strip 10 pixels high, whose bounds shape carries code
 * 2000. Event 2000, while bit 4 is set, queues a hit and posts 2002 after the stored duration;
 * 2000 swaps bit 4 for 8 and 2002 swaps it back, so the row rearms only after that wait. Event
 * 2001 sets bit 16, after which update narrows the row about its centre until it is below
 * defaultDuration, then clears its flags. queryTile or the four-argument constructor sets it up
 * through init, and paint draws two staggered rows.
 */
import javax.microedition.lcdui.Graphics;

public final class IconRow extends Sprite
{
    private short duration;
    private static short defaultDuration;
    private static long[] initialFlags;
    
    static
    {
        defaultDuration = Game.scaleDistance((short)24);
        initialFlags = new long[] { 7L };
    }

    public IconRow()
    {
    }

    public IconRow(final int initialX, final int y, final int width, final int duration)
    {
        this.init(initialX, y, width, 1000);
    }
    
    private void init(final int initialX, final int y, final int width, final int duration)
    {
        this.setPosition(initialX, y);
        // The strip runs width pixels right from initialX and 5 pixels above and below y.
        this.addBoundsShape(new short[] { (short)initialX, (short)(y - 5), (short)(initialX + width), (short)(y + 5) }, (short)2000);
        this.setKind((byte)0);
        this.duration = (short)duration;
        this.sprite = Sprite2.createSprite(8);
        this.sprite.setAnimation(0);
        this.sprite.startLoop();
        this.addFlag(295045);
        this.setMode((byte)2);
        this.setShape((short)this.getHitLeft(), (short)this.getHitTop(), (short)this.getHitRight(), (short)this.getHitBottom());
        this.setMode((byte)0);
        this.setFrames(IconRow.initialFlags);
        this.setState((byte)0);
    }
    
    public final void onStateAdded(final short code) {
        final IconRow row = this;
        switch (code) {
            case 2000: {
                if (row.hasStateBit(4L) && GameScreen.activeSlot != 3) {
                    // The hit value is 5 while GameScreen reports moving up, else 1;
                    // GameScreen.activeSlot 3 blocks the trigger entirely.
                    Sprite.queueHit(GameScreen.isMovingUp() ? (byte)5 : 1, (short)29, null);
                    Game.postEvent((short)2002, row.duration, row);
                    row.clearStateBits(4L);
                    row.addStateBits(8L);
                    return;
                }
                return;
            }
            case 2001: {
                final Sprite sprite = this;
                this.clearStateBits(2L);
                sprite.addStateBits(16L);
                return;
            }
            case 2002: {
                final Sprite sprite = this;
                this.addStateBits(4L);
                sprite.clearStateBits(8L);
            }
            default: {}
        }
    }
    
    public final void update(final long delta) {
        super.update(delta);
        if (this.hasStateBit(16L)) {
            // Each 10 ms of elapsed time removes one unit of width, and the remainder is kept:
            // elapsed 0 plus delta 37 gives shrink 3 and leaves 7. The left edge moves by half the
            // shrink, so the centre stays put.
            this.elapsed += delta;
            final int shrink = 100 * this.elapsed / 1000;
            this.elapsed -= (short)(shrink * 1000 / 100);
            final short[] bounds = this.bounds;
            bounds[0] += shrink >> 1;
            this.bounds[2] -= shrink;
            if (this.bounds[2] < IconRow.defaultDuration) {
                this.clearAllFlags();
            }
        }
    }
    
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        final int left = Game.gridToScreenX(tileX);
        final int top = Game.gridToScreenY(tileY);
        // A span to the left is flipped so that x is the leftmost edge: left 200 with params[0] at
        // 120 gives x 120 and width 80.
        final int span = Game.gridToScreenX(params[0]) - left;
        final short time = params[2];
        int x = left;
        int width = span;
        if (width < 0) {
            x += width;
            width = -width;
        }
        this.init(x, top, width, time);
        return 0;
    }
    
    public final long getStateCode(final short code) {
        switch (code) {
            case 2000: {
                return 1L;
            }
            // 2001 and 2002 map to the same bits their handlers in onStateAdded clear, 2 and 8.
            case 2001: {
                return 2L;
            }
            case 2002: {
                return 8L;
            }
            default: {
                return -1L;
            }
        }
    }
    
    private void drawIcons(final Graphics graphics, int count, int dx, final int y, final int baseX) {
        final int frame = this.sprite.getFrame();
        final int savedFrame = frame;
        int current = frame;
        // Starting from the sprite's current frame, for example 1, the drawn frames go
        // 1,2,3,2,1,0,1. The frame is restored afterwards so the running animation is left
        // unchanged.
        int initialStep;
        if (frame == 3) {
            initialStep = -1;
        }
        else {
            initialStep = 1;
        }
        // the frame bounces back and forth between 0 and 3 along the row
        int step = initialStep;
        for (int i = 0; i < count; ++i) {
            this.drawSprite(graphics, dx + baseX, y);
            dx += this.sprite.getBounds()[2];
            if ((current += step) == 3) {
                step = -1;
            }
            else if (current == 0) {
                step = 1;
            }
            this.sprite.setFrame(current);
        }
        this.sprite.setFrame(savedFrame);
    }
    
    public final void paint(final Graphics graphics) {
        // One icon more than fits is drawn, with the overhang split evenly: a width of 50 and
        // icons 16 wide give count 4, overhang 14 and dx -7. The second row has one icon fewer,
        // shifted half an icon right and 6 pixels down.
        final int count = this.bounds[2] / this.sprite.getBounds()[2] + 1;
        final int dx = -(this.sprite.getBounds()[2] * count - this.bounds[2]) >> 1;
        final int x = this.posX + this.bounds[0] + Game.offsetX2 + Game.cameraX;
        final int y = this.posY + this.bounds[1] + this.bounds[3] + Game.offsetY + Game.cameraY;
        this.drawIcons(graphics, count, dx, y, x);
        this.drawIcons(graphics, count - 1, (-(this.sprite.getBounds()[2] * count - this.bounds[2]) >> 1) + (this.sprite.getBounds()[2] >> 1), y + 6, x);
    }
}
