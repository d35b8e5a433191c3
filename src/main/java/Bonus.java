/*
 * Implements a placed bonus object whose byte field state, read from the tile data, selects its
 * role: a life pickup (state 6), a capturing block (states 1 to 4 and 9) or a passive marker.
 * Overlaps with the hero and with other layer-128 objects post events 1200 to 1206 through
 * Game.postEvent. Those events come back through onStateAdded, which steers, grants lives, drags
 * the camera, switches other bonuses or hands control back to the hero. queryTile must run first,
 * because it sets state, targetId and the entry state index that all later handlers test.
 */
import javax.microedition.lcdui.Graphics;

public final class Bonus extends Sprite
{
    /**
     * Per-state codes passed to setFrames in queryTile and indexed by state index.
     */
    private static final long COLLISION_MASKS[];
    protected byte state;
    private short targetId;
    /**
     * State index applied at the end of queryTile when not -1; the constructor starts it at -1.
     */
    private byte pendingAction;
    /**
     * Sprite acted on by events 1204 to 1206; queryTile clears it, and event 1206 picks it by
     * frame or falls back to the hero.
     */
    private Sprite target;

    /**
     * Reached from events 1200 and 1201: a bonus whose field state is 9 moves to state index 3,
     * and states 1 and 2 keep their current state.
     */
    private void steer()
    {
        switch (state)
        {
        default:
            break;
        case 9:
            setState((byte)3);
            // fall through

        case 1: 
        case 2: 
            break;
        }
    }

    /**
     * Events 1204 and 1205 dereference target without a null check, so they need target to be set
     * before they are posted.
     */
    public final void onStateAdded(short event)
    {
        switch (event)
        {
        case 1200:
        case 1201:
            steer();
            break;

        case 1202:
            switch (state)
            {
            case 0:
                break;

            default:
                break;

            case 6:
                // A life pickup adds two lives clamped to maxLives, so lives 4 with maxLives 5
                // ends at 5; state -1 then keeps it from paying out twice before it is removed.
                GameScreen.lives += 2;
                if (GameScreen.lives > GameScreen.maxLives)
                {
                    GameScreen.lives = GameScreen.maxLives;
                }
                state = -1;
                clearAllFlags();
                break;

            case 10:
                break;
            }
            break;

        case 1203:
            Game.postEvent((short)1202, 0L, this);
            break;

        case 1204:
        {
            // The drag point sits 50 scaled units above the target.
            short refX = target.posX;
            int refY = (target.posY - Game.scaleDistance((short)50));
            // Squared distance from the camera to that point; 0x64000 is 409600, the square of
            // 640.
            int targetDist = (refX - Game.cameraX4) * (refX - Game.cameraX4) + (refY - Game.cameraY2) * (refY - Game.cameraY2);
            int quality = 1000;
            if (targetDist > 0x64000)
            {
                // Beyond that radius the quality grows with the squared distance, so a squared
                // distance of 819200 gives 1000 * 819200 / 409600 = 2000; closer points keep 1000.
                quality = (targetDist * 1000) / 0x64000;
            }
           Game.beginDragAt(refX, refY, quality, true);
        }
        break;

        case 1205:
        {
            // When the target is another Bonus in state 1 or 2, it is switched to state index 6
            // instead of being unblocked.
            if (target != Game.getPlayer())
            {
                // Layer 128 is the layer queryTile gives every Bonus, which makes the cast below
                // hold.
                if (target.getLayer() == 128)
                {
                    Bonus target2 = (Bonus)target;
                    if (target2.state == 2 || target2.state == 1)
                    {
                        target2.setState((byte)6);
                        // The notified box is 80 by 48 pixels, centred on the other bonus, with
                        // direction -1 when its state is 2 and 3 otherwise.
                        int x1 = (target2.posX - 40);
                        int y1 = (target2.posY - 24);
                        int dir = 3;
                        if (target2.state == 2)
                        {
                            dir = -1;
                        }
                        Game.notifyOverlapping(dir, x1, x1 + 80, y1, y1 + 48, target2);
                        break;
                    }
                }
                // Any other target, or a bonus in another state, has all its flags cleared.
                target.clearAllFlags();
            }
        }
        break;

        case 1206:
        {
            // Hands control back to the hero by restoring the camera, his layer and mask, and
            // input mode 0.
            if (target == Game.getPlayer())
            {
                Game.resetCamera();
                Game.followTarget();
                Game.getPlayer().setLayer(1);
                Game.getPlayer().setMask(GameScreen.musicId);
                Game.setInputMode((byte)0);
                break;
            }
            // A targetId of 0 means no search, and the current target stays.
            if (targetId == 0)
            {
                break;
            }
            // Searches all sprites for one whose frame equals targetId.
            Sprite targetSprite = getHead(true);
            boolean targetFound = false;
            for (; targetSprite != null; targetSprite = targetSprite.getNext())
            {
                if (targetSprite.frame == targetId)
                {
                    targetFound = true;
                    break;
                }
            }

            // A found sprite is only switched to when it differs from the current target;
            // otherwise the target falls back to the hero.
            if (targetFound && target != targetSprite)
            {
                target = targetSprite;
                break;
            }
            if (target != null && target != null)
            {
                target = Game.getPlayer();
            }
        }
        break;
        }
    }

    /**
     * Codes for events 1200 to 1206, with 1204 to 1206 sharing 32; any other event yields -1.
     */
    public final long getStateCode(short event)
    {
        switch (event)
        {
        case 1200:
            return 1L;

        case 1201:
            return 2L;

        case 1202:
            return 4L;

        case 1203:
            return 16L;

        case 1204:
        case 1205:
        case 1206:
            return 32L;
        }
        return -1L;
    }

    /**
     * Pushes the victim back against its approach direction; if it then overlaps a tile shape, it
     * returns to its previous position and is either captured or knocked away depending on state
     * bit 8.
     */
    private void pursue(Sprite victim, int dir, int hitDamage)
    {
        Game.moveBy(victim, -dir, 0, 0, 0);
        if (hitDamage > 0 && victim.overlapsTileShape())
        {
            victim.posX = victim.prevX;
            victim.posY = victim.prevY;
            if (lacksStateBit(8L))
                finishCapture(victim, hitDamage);
            else
                knockAway(victim, hitDamage);
        }
    }

    public final void onOverlapBegin(Sprite attacker, int dir, int hitDamage)
    {
        // Only the hero (layer 1) reacts unless this bonus is in state 3, and a hero in state 19
        // is ignored.
        if ((attacker.getLayer() != 1 && state != 3) || (attacker.getLayer() == 1 && attacker.getState() == 19))
        {
            return;
        }

        // With state bit 8 set, a victim is knocked away when its bottom is at least 4 pixels
        // below this bonus's top, and otherwise pushed back.
        if (hasStateBit(8L))
        {
            if (!attacker.lacksFlag2((short)1))
            {
                if (attacker.getHitBottom() > getHitTop() + 4)
                {
                    knockAway(attacker, hitDamage);
                } else
                {
                    pursue(attacker, dir, hitDamage);
                }
            } else if (attacker.getHitBottom() >= getHitTop() + 4 && attacker.energy >= 0)
            {
                knockAway(attacker, hitDamage);
            }
            return;
        }

        // Outside state index 0 to 2, contact does nothing.
        if (animation == 0 || animation == 1 || animation == 2)
        {
            switch (state)
            {
            default:
                break;

            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                Game.postEvent((short)1202, 0L, this);
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 9: // '\t'
                // A victim within 4 pixels of the top is captured; otherwise only state index 1 or
                // 2 pushes it back.
                if (attacker.checkYLimit(getHitTop() + 4))
                {
                    finishCapture(attacker, hitDamage);
                } else if (getState() == 1 || getState() == 2)
                {
                    pursue(attacker, dir, hitDamage);
                }
                break;
            }
        }
    }

    /**
     * dy is 4 minus the overlap, so an overlap of 10 moves the sprite up 6 pixels; flag2 8 marks
     * it as knocked, and the hero also enters state 7.
     */
    private static void knockAway(Sprite sprite, int overlap)
    {
        int dy = (4 - overlap);
        Game.moveBy(sprite, 0, dy, 0, 0);
        sprite.addFlag2((short)8);

        if (sprite == Game.getPlayer())
            sprite.triggerState((short)7);
    }

    private void finishCapture(Sprite victim, int overlap)
    {
        // A victim whose bottom is still above top + 4 is not captured.
        if (victim.getHitBottom() < getHitTop() + 4)
            return;

        knockAway(victim, overlap);
        Game.postEvent((short)1201, 0L, this);

        // Only a state-3 bonus holds the victim, and a held hero is centred on it horizontally
        // with input mode 6; any other state sends event 57 to the victim instead.
        if (state != 3)
        {
            Game.sendEvent((short)57, victim);
            return;
        }

        if (victim == Game.getPlayer())
        {
            Game.getPlayer().setPosition2(getCenterX(), Game.getPlayer().posY);
            Game.setInputMode((byte)6);
        }
    }

    public final void onDraw()
    {
    }

    public final void onStateChange(boolean isDirectAttack)
    {
        resetGameFlags(-1, true, false, true, false);
        // Picks the next animation from the current one: 0 to 2, 1 or 2 to 1, 3 to 0 (or 3 in
        // state 10), 4 and 7 to 3 and 1; any other animation leaves the pending values as reset
        // above.
        switch (animation)
        {
        case 0: // '\0'
            pendingAnim = 2;
            break;

        case 1: // '\001'
        case 2: // '\002'
            pendingAnim = 1;
            break;

        case 3: // '\003'
            pendingAnim = state != 10 ? 0 : 3;
            pendingFlag1 = false;
            pendingFlag2 = true;
            break;

        case 4: // '\004'
            pendingAnim = 3;
            break;

        case 7: // '\007'
            pendingAnim = 1;
            break;

        default:
            break;
        }

        applyPending();
    }

    /**
     * data[0] is the role, data[1] the frame id searched by event 1206, and data[2] the initial
     * frame; the result 3 is returned unconditionally.
     */
    public final int queryTile(int xPos, int yPos, int xAnchor, int yAnchor, short data[])
    {
        // Placed 12 pixels (half a 24-pixel tile) below the tile's pixel position.
        setPosition(Game.gridToScreenX(xAnchor), Game.gridToScreenY(yAnchor) + 12);
        setFlags(0x87);
        state = (byte)data[0];
        targetId = data[1];

        if (state == 2 || state == 1 || state == 9 || state == 6) { 
            setMode((byte)3);
            startAnim(Game.activeSequence);
            // The new sprite shows no frame until its state is entered, so on a replay (which keeps
            // the state index) setState below must not take the state as unchanged and skip it.
            animation = -1;
        }
        else { 
        	setMode((byte)1);
        }
        setMask(1);
        // A state-3 bonus also collides with mask 16.
        if (state == 3)
        {
            addMask(16);
        }
        setLayer(128);
        setKind((byte)0);
        updateBounds();
        setFrames(COLLISION_MASKS);
        setFrame(data[2]);
        // Maps the role to the entry state index: 0 and 5 to 8 and 10 go to 0, 1, 2 and 9 go to 1,
        // and 3 and 4 go to 2.
        switch (state)
        {
        case 0:

        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
            setState((byte)0);
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 9: // '\t'
            setState((byte)1);
            break;

        case 3: // '\003'
            setState((byte)2);
            break;

        case 4: // '\004'
            setState((byte)2);
            break;
        }

        target = null;
        if (pendingAction != -1)
            setState(pendingAction);

        return 3;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
    }

    public final void onTick()
    {
        // Reaching state index 3 removes the object by clearing all its flags.
        switch (getState())
        {
        case 3:
            clearAllFlags();
            break;

        }
    }

    /**
     * A capturing bonus in state 1 or 2 is stepped through event 1200 and its search id becomes
     * 100; any other bonus reacts only to an argument of -1.
     */
    public final void applyDamage(int i)
    {
        if (state == 1 || state == 2)
        {
            triggerState((short)1200);
            targetId = 100;
            return;
        }
        if (i == -1)
        {
            Game.postEvent((short)1200, 0L, this);
        }
    }

    public final void update(long l)
    {
        super.update(l);
    }

    public final void onRemove()
    {
        super.onRemove();
    }

    static
    {
        byte rollAnim[] = (new byte[] {
            6, 7, 1
        });
        byte groundAnims[] = (new byte[] {
            5, 6, 7, 1
        });
        COLLISION_MASKS = (new long[] {
            7L, 3L, 2L, 0L, 0L, 8L, 0L, 40L, 20L
        });
    }

    public Bonus()
    {
        pendingAction = -1;
    }
}
