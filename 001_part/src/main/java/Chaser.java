import javax.microedition.lcdui.Graphics;

public final class Chaser extends AnimatedSprite
{
    private static final long COLLISION_MASKS[];
    protected byte state;
    private short targetId;
    private byte pendingAction;
    private AnimatedSprite target;

    private void steer()
    {
        switch (state)
        {
        default:
            break;
        case 9:
            setStateIndex((byte)3);
            // fall through

        case 1: 
        case 2: 
            break;
        }
    }

    public final void onFlag(short event)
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
                // A state 6 sprite gives 2 lives, capped at maxLives. Setting state to -1 stops it
                // from granting them again.
                Player.lives += 2;
                if (Player.lives > Player.maxLives)
                {
                    Player.lives = Player.maxLives;
                }
                state = -1;
                clearBlocking();
                break;

            case 10:
                break;
            }
            break;

        case 1203:
            EventManager.postEvent((short)1202, 0L, this);
            break;

        case 1204:
        {
            short refX = target.screenX;
            int refY = (target.screenY - EventManager.scaleValue(50));
            int targetDist = (refX - EventManager.focusX) * (refX - EventManager.focusX) + (refY - EventManager.focusY) * (refY - EventManager.focusY);
            int quality = 1000;
            // 0x64000 is 409600, which is 640 squared. Beyond that squared distance, quality grows
            // linearly. For example, 819200 gives 2000.
            if (targetDist > 0x64000)
            {
                quality = (targetDist * 1000) / 0x64000;
            }
           EventManager.focusCamera(refX, refY, quality, true);
        }
        break;

        case 1205:
        {
            // When the target is another Chaser in state 1 or 2, it is switched to state index 6
            // instead of being unblocked.
            if (target != EventManager.getPlayer())
            {
                if (target.getLayer() == 128)
                {
                    Chaser target2 = (Chaser)target;
                    if (target2.state == 2 || target2.state == 1)
                    {
                        target2.setStateIndex((byte)6);
                        int x1 = (target2.screenX - 40);
                        int y1 = (target2.screenY - 24);
                        int dir = 3;
                        // State 2 triggers with direction -1 and state 1 with direction 3.
                        if (target2.state == 2)
                        {
                            dir = -1;
                        }
                        // The area is 80 by 48 pixels. It starts 40 left of and 24 above the
                        // target's position.
                        EventManager.triggerArea(dir, x1, x1 + 80, y1, y1 + 48, target2);
                        break;
                    }
                }
                target.clearBlocking();
            }
        }
        break;

        case 1206:
        {
            if (target == EventManager.getPlayer())
            {
                // Reaching the player as target restores the camera, play, the player's layer and
                // flags, and game state 0.
                EventManager.resetCamera();
                EventManager.resumePlay();
                EventManager.getPlayer().setLayer(1);
                EventManager.getPlayer().setExtraFlags(Player.p1type);
                EventManager.setGameState((byte)0);
                break;
            }
            // A targetId of 0 means there is no follow-on target to look for.
            if (targetId == 0)
            {
                break;
            }
            // Searches all sprites for one whose frameIndex equals targetId.
            AnimatedSprite targetSprite = getHead(true);
            boolean targetFound = false;
            for (; targetSprite != null; targetSprite = targetSprite.getNextSprite())
            {
                if (targetSprite.frameIndex == targetId)
                {
                    targetFound = true;
                    break;
                }
            }

            if (targetFound && target != targetSprite)
            {
                target = targetSprite;
                break;
            }
            if (target != null && target != null)
            {
                target = EventManager.getPlayer();
            }
        }
        break;
        }
    }

    public final long getEventMask(short event)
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
            // Events 1204 to 1206 share mask 32.
            return 32L;
        }
        return -1L;
    }

    private void pursue(AnimatedSprite victim, int dir, int hitDamage)
    {
        // The victim is moved against dir. If that lands it in tiles with damage pending, it goes
        // back to its previous position.
        EventManager.moveSprite(victim, -dir, 0, 0, 0);
        if (hitDamage > 0 && victim.collidesWithTiles())
        {
            victim.screenX = victim.prevX;
            victim.screenY = victim.prevY;
            if (lacksStateBit(8L))
                finishCapture(victim, hitDamage);
            else
                knockAway(victim, hitDamage);
        }
    }

    public final void onHitBy(AnimatedSprite attacker, int dir, int hitDamage)
    {
        // Only the player (layer 1) affects this sprite, except that any attacker counts in state
        // 3. A player in state index 19 is ignored.
        if ((attacker.getLayer() != 1 && state != 3) || (attacker.getLayer() == 1 && attacker.getStateIndex() == 19))
        {
            return;
        }

        // With state bit 8, only an attacker reaching below the top plus 4 is pushed away. The
        // others are pursued or ignored.
        if (hasStateBit(8L))
        {
            if (!attacker.lacksCollisionFlag((short)1))
            {
                if (attacker.getHitBottom() > getHitTop() + 4)
                {
                    knockAway(attacker, hitDamage);
                } else
                {
                    pursue(attacker, dir, hitDamage);
                }
            } else if (attacker.getHitBottom() >= getHitTop() + 4 && attacker.offsetX >= 0)
            {
                knockAway(attacker, hitDamage);
            }
            return;
        }

        // Contact reacts only in state indices 0 to 2.
        if (stateIndex == 0 || stateIndex == 1 || stateIndex == 2)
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
                EventManager.postEvent((short)1202, 0L, this);
                break;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 9: // '\t'
                // Landing on top counts as a capture. A side contact is pursued only in state
                // indices 1 and 2.
                if (attacker.isAbove(getHitTop() + 4))
                {
                    finishCapture(attacker, hitDamage);
                } else if (getStateIndex() == 1 || getStateIndex() == 2)
                {
                    pursue(attacker, dir, hitDamage);
                }
                break;
            }
        }
    }

    private static void knockAway(AnimatedSprite sprite, int overlap)
    {
        // Pushes vertically by 4 minus the overlap. For example, an overlap of 6 moves it by -2.
        int dy = (4 - overlap);
        EventManager.moveSprite(sprite, 0, dy, 0, 0);
        sprite.addCollisionFlag((short)8);

        if (sprite == EventManager.getPlayer())
            sprite.dispatchFlag((short)7);
    }

    private void finishCapture(AnimatedSprite victim, int overlap)
    {
        // Nothing happens unless the victim's bottom reaches at least 4 below this sprite's top.
        if (victim.getHitBottom() < getHitTop() + 4)
            return;

        knockAway(victim, overlap);
        EventManager.postEvent((short)1201, 0L, this);

        // Only state 3 captures the player. All other states send event 57 to the victim.
        if (state != 3)
        {
            EventManager.sendEvent((short)57, victim);
            return;
        }

        if (victim == EventManager.getPlayer())
        {
            EventManager.getPlayer().setPosition2(getCenterX(), EventManager.getPlayer().screenY);
            EventManager.setGameState((byte)6);
        }
    }

    public final void onCreate()
    {
    }

    public final void onFocus(boolean isDirectAttack)
    {
        resetPending(-1, true, false, true, false);
        switch (stateIndex)
        {
        case 0: // '\0'
            pendingIndex = 2;
            break;

        case 1: // '\001'
        case 2: // '\002'
            pendingIndex = 1;
            break;

        case 3: // '\003'
            // In state index 3, pending index 3 is used when state is 10 and 0 otherwise.
            pendingIndex = state != 10 ? 0 : 3;
            pendingFlagA = false;
            pendingFlagB = true;
            break;

        case 4: // '\004'
            pendingIndex = 3;
            break;

        case 7: // '\007'
            pendingIndex = 1;
            break;

        default:
            break;
        }

        applyPending();
    }

    public final int probeHit(int xPos, int yPos, int xAnchor, int yAnchor, short data[])
    {
        // Placed 8 pixels below the tile's pixel position.
        setPosition(EventManager.tileToPixelX(xAnchor), EventManager.tileToPixelY(yAnchor) + 8);
        setAllFlags(0x87);
        state = (byte)data[0];
        targetId = data[1];

        // States 1, 2, 6 and 9 use mode 3 and start the active sequence. All others use mode 1.
        if (state == 2 || state == 1 || state == 9 || state == 6) { 
            setMode((byte)3);
            startAnimation(EventManager.activeSequence);
        }
        else { 
        	setMode((byte)1);
        }
        setExtraFlags(1);
        if (state == 3)
        {
            addExtraFlag(16);
        }
        setLayer(128);
        setAnchorType((byte)0);
        updateBoxes();
        setStateFlags(COLLISION_MASKS);
        setFrameIndex(data[2]);
        switch (state)
        {
        case 0:

        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
            setStateIndex((byte)0);
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 9: // '\t'
            setStateIndex((byte)1);
            break;

        case 3: // '\003'
            setStateIndex((byte)2);
            break;

        case 4: // '\004'
            setStateIndex((byte)2);
            break;
        }

        target = null;
        // pendingAction starts at -1 in the constructor, so it overrides the state index only once
        // it is set to something else.
        if (pendingAction != -1)
            setStateIndex(pendingAction);

        return 3;
    }

    public final void paint2(Graphics g)
    {
        super.paint2(g);
    }

    public final void onTick()
    {
        switch (getStateIndex())
        {
        case 3:
            clearBlocking();
            break;

        }
    }

    public final void onHit(int i)
    {
        // States 1 and 2 react straight away and set targetId to 100. The others react only to a
        // kill hit (-1), through a posted event.
        if (state == 1 || state == 2)
        {
            dispatchFlag((short)1200);
            targetId = 100;
            return;
        }
        if (i == -1)
        {
            EventManager.postEvent((short)1200, 0L, this);
        }
    }

    public final void update(long l)
    {
        super.update(l);
    }

    public final void removeFromWorld()
    {
        super.removeFromWorld();
    }

    static
    {
        byte rollAnim[] = (new byte[] {
            6, 7, 1
        });
        byte groundAnims[] = (new byte[] {
            5, 6, 7, 1
        });
        // Indexed by state index 0 to 8.
        COLLISION_MASKS = (new long[] {
            7L, 3L, 2L, 0L, 0L, 8L, 0L, 40L, 20L
        });
    }

    public Chaser()
    {
        pendingAction = -1;
    }
}
