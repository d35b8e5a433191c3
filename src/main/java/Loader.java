/**
 * Base for sprites that take hits. applyDamage (event 504) and knockBack (510, 511) lower
 * hitPoints at most once per pair of GameScreen action count and hero state. A hit that leaves
 * points steps through timed events back to state 0. At zero the sprite enters state 4 and steer
 * sets it moving; onTick on animation 4 then posts 507, and 514 a second later, which clears its
 * flags.
 */
public abstract class Loader extends Sprite
{
      protected byte hitPoints;
    public byte damage;
    byte lastType;
    byte lastStage;
    public void applyDamage(int damage)
    {
        Sprite player = Game.getPlayer();
        short dx = (short)(player.posX - posX);
if (GameScreen.getActionCount() != lastStage || player.getState() != lastType)
        {

lastType = player.getState();
            lastStage = GameScreen.getActionCount();

            // A damage of -1 takes all points; otherwise, for example, 5 points less damage 1
            // leaves 4, which takes the branch below.
            hitPoints = damage == -1 ? 0 : (byte)(hitPoints - damage);
            stop();
            setFacing((byte)(dx <= 0 ? 1 : 0));
            clearFlag(1024);
            if (hitPoints > 0)
            {
                setState((byte)1);
                // 190 ms on, event 508 sets state 3 and posts 509, which sets state 0 300 ms
                // later.
                Game.postEvent((short)508, 190L, this);
            } else
            {
 setState((byte)4);
            GameScreen.stateKind = 0;
            steer();
            }
        }
    }

    protected void steer()
    {
        clearFlag(128);
        // After applyDamage this moves the sprite away from the hero: a hero at or left of it
        // gives facing 1 and velocity +100.
        velocity = (short)(facing == 1 ? 100 : -100);
        energy = -100;
        setMask(0);
setLayer(0);
    }

    private void knockBack()
    {
        Sprite player = Game.getPlayer();
        short dx = (short)(player.posX - posX);
        // Unlike applyDamage, the push and the state change always happen; only the loss of points
        // waits for a new action.
        if (GameScreen.getActionCount() != lastStage || player.getState() != lastType)
        {
        	hitPoints -= damage;
        }

        lastType = player.getState();
            lastStage = GameScreen.getActionCount();

        setState((byte)2);
        // The push is 48 away from the hero, so a hero to the right (dx > 0) gives -48; event 512
        // stops it 250 ms later.
        velocity = (short)(dx > 0 ? -48 : 48); 
Game.postEvent((short)512, 250L, this);
  
        clearFlag(1024);
        if (hitPoints <= 0)
        {
        	setState((byte)4);
            GameScreen.stateKind = 0;
               steer();
        }
    }

    public void onStateAdded(short event)
    {
        
    	if (event == GameScreen.lastState)
            GameScreen.hidePrompt(null);

        
        switch (event)
        {
        case 504:
        applyDamage(damage);
        break;

        case 514:
                        clearAllFlags();
            break;

        case 508:
                setState((byte)3);
                Game.postEvent((short)509, 300L, this);
            break;

        case 511:    
            knockBack();
            break;

        case 509:
        	setState((byte)0);
            break;

        case 510:
            knockBack();
            break;

        case 513:
                        break;

        case 512:
        stop();
            
        	 setState((byte)0);
                
            break;

        }
    }

    public void update(long updateNumber)
    {
        super.update(updateNumber);
    }

    public int queryTile(int xPos, int yPos, int targetXAnchor, int  targetYAnchor, short data[])
    {

setPosition(Game.gridToScreenX(targetXAnchor), Game.gridToScreenY(targetYAnchor));
        setFlags(0x205);
setMode((byte)1);
        lastType =-1;
        lastStage = -1;
            
        setAnimation(0);
        updateBounds();
	setKind((byte)0);
setLayer(16);
        return 2;
    }

    public void onTick()
    {
        super.onTick();
        switch (animation)
        {
        case 1:
        	setState((byte)0);
            break;

        case 4:
            sprite.setEffect(1000, 70);
            Game.postEvent((short)507, 0L, this);
            Game.postEvent((short)514, 1000L, this);
            break;
        }
    }

    public Loader()
    {
        super();
        hitPoints = 5;
        damage = 1;
        lastType =-1;
            
        lastStage=-1;
    }
}
