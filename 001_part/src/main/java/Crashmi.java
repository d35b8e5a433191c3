/*
 * MIDlet entry point: the constructor hands itself to RegStarter, and startApp builds one
 * EventManager on first start, shows it and runs it on its own thread. Pause and destroy forward
 * to EventManager's static calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Crashmi extends MIDlet
{

    public Crashmi()
    {
       
        RegStarter.start(this);
    }

    public void startApp()
    {
        display = Display.getDisplay(this);
       // gameView is static, so a later startApp reshows the running view without starting a
       // second thread.
       if (gameView == null)
        {
            gameView = new EventManager(this);
            display.setCurrent(gameView);
            (new Thread(gameView)).start();
        } else
        {
            display.setCurrent(gameView);
        }

    }

    public void pauseApp()
    {
        if (EventManager.mainMenuDepth <= 0 && gameView != null)
        {

            EventManager.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        if (gameView != null)
        {
           EventManager.exitGame();
        }
    }

    private static EventManager gameView;
    private static Display display;
}
