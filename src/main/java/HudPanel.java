final class HudPanel implements Runnable
{

    public void run()
    {
        // done is set true on entry, so a false written before run starts is overwritten and does
        // not stop the loop.
        done = true;
        while (done)
        {
Game.update();
            // An interrupt only cuts the current sleep short and is ignored; it never ends the
            // loop.
            try
            {
                // Sleeps a fixed 100 ms after each tick, so the real rate is a little under 10
                // ticks per second.
                Thread.sleep(100L);
            } catch (InterruptedException e) { }
        }
        // The loop ends once done is set to false from outside.
        stopRequest = false;
    }

   

    public boolean done;
    boolean stopRequest;

    
    private HudPanel()
    {
    }

    public HudPanel(Game manager)
    {
    }
}
