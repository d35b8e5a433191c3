public abstract class Enemy extends AnimatedSprite
{
      protected byte hitPoints;
    public byte damage;
    private byte lastType;
    private byte lastStage;
    public void onHit(int damage)
    {
        AnimatedSprite player = EventManager.getPlayer();
        short dx = (short)(player.screenX - screenX);
// Damage applies once per combination of player stage and player state index. Further frames of
// the same attack do nothing.
if (Player.getStage() != lastStage || player.getStateIndex() != lastType)
        {

lastType = player.getStateIndex();
            lastStage = Player.getStage();

            // A damage of -1 kills outright by setting hit points to 0.
            hitPoints = damage == -1 ? 0 : (byte)(hitPoints - damage);
            resetVelocity();
            // Turns to face the player. Facing 1 is used when the player is at or left of this
            // sprite.
            setFacing((byte)(dx <= 0 ? 1 : 0));
            clearFlags(1024);
            if (hitPoints > 0)
            {
                setStateIndex((byte)1);
                // The hurt sequence runs as state 1, then event 508 after 190 ms sets state 3,
                // then event 509 after 300 ms sets state 0.
                EventManager.scheduleEvent((short)508, 190L, this);
            } else
            {
 setStateIndex((byte)4);
            Player.pendingAction = 0;
            steer();
            }
        }
    }

    protected void steer()
    {
        clearFlags(128);
        // Moves at 100 in the facing direction, or -100 when facing 0.
        velocity = (short)(facing == 1 ? 100 : -100);
        offsetX = -100;
        setExtraFlags(0);
setLayer(0);
    }

    private void knockBack()
    {
        AnimatedSprite player = EventManager.getPlayer();
        short dx = (short)(player.screenX - screenX);
        if (Player.getStage() != lastStage || player.getStateIndex() != lastType)
        {
        	// Hit points drop only on a new attack, but lastType and lastStage are updated
        	// regardless.
        	hitPoints -= damage;
        }

        lastType = player.getStateIndex();
            lastStage = Player.getStage();

        setStateIndex((byte)2);
        // Pushed away from the player at 48. Event 512 after 250 ms stops it and sets state 0.
        velocity = (short)(dx > 0 ? -48 : 48); 
EventManager.scheduleEvent((short)512, 250L, this);
  
        clearFlags(1024);
        // Death can override the knockback state that was set just above.
        if (hitPoints <= 0)
        {
        	setStateIndex((byte)4);
            Player.pendingAction = 0;
               steer();
        }
    }

    public void onFlag(short event)
    {
        
    	if (event == Player.cancelCode)
            Player.clearCommand(null);

        
        switch (event)
        {
        case 504:
        onHit(damage);
        break;

        case 514:
                        clearBlocking();
            break;

        case 508:
                setStateIndex((byte)3);
                EventManager.scheduleEvent((short)509, 300L, this);
            break;

        case 511:    
            knockBack();
            break;

        case 509:
        	setStateIndex((byte)0);
            break;

        case 510:
            knockBack();
            break;

        case 513:
                        break;

        case 512:
        resetVelocity();
            
        	 setStateIndex((byte)0);
                
            break;

        }
    }

    public void update(long updateNumber)
    {
        super.update(updateNumber);
    }

    public int probeHit(int xPos, int yPos, int targetXAnchor, int  targetYAnchor, short data[])
    {

setPosition(EventManager.tileToPixelX(targetXAnchor), EventManager.tileToPixelY(targetYAnchor));
        setAllFlags(0x205);
setMode((byte)1);
        // Resetting the last attack to -1 makes sure the first hit always counts.
        lastType =-1;
        lastStage = -1;
            
        setAnimation(0);
        resetMotion();
	setAnchorType((byte)0);
setLayer(16);
        return 2;
    }

    public void onTick()
    {
        super.onTick();
        switch (stateIndex)
        {
        case 1:
        	setStateIndex((byte)0);
            break;

        case 4:
            // Death: a timed effect plays, 507 is posted right away, and 514 follows 1000 ms later
            // to clear blocking.
            sprite.setTimedEffect(1000, 70);
            EventManager.postEvent((short)507, 0L, this);
            EventManager.postEvent((short)514, 1000L, this);
            break;
        }
    }

    public Enemy()
    {
        super();
        hitPoints = 5;
        damage = 1;
        lastType =-1;
            
        lastStage=-1;
    }
}
