/*
 * MIDlet entry point. The constructor hands itself to RegStarter, startApp builds one Game canvas
 * and starts its thread, pauseApp calls Game.resume while Game.flags4 is not positive, and
 * destroyApp calls Game.stop2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Crashmi extends MIDlet
{
    private static Game gameScreen;
	private static Display display;

	public Crashmi() 
	{
		RegStarter.start( this );
	}

	public void startApp()
	{
        display = Display.getDisplay(this);

        // Later startApp calls only re-show the existing screen, without starting another thread.
        if (Crashmi.gameScreen == null)
        {
            Crashmi.gameScreen = new Game(this);
            Crashmi.display.setCurrent(gameScreen);
            (new Thread(gameScreen)).start();
        } else
        {
            Crashmi.display.setCurrent(gameScreen);
        }
    }

    public void pauseApp()
    {
        if ((Game.flags4 <= 0) && (Crashmi.gameScreen != null))
        {
            Game.resume();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        if (Crashmi.gameScreen != null)
        {
            Game.stop2();
        }
    }
}
