final class GameLoop implements Runnable
{

    public void run()
    {
        running = true;
        while (running)
        {
EventManager.tick();
            try
            {
                // Sleeps a fixed 100 ms after each tick, so the real rate is a little under 10
                // ticks per second.
                Thread.sleep(100L);
            } catch (InterruptedException e) { }
        }
        // The loop ends once running is set to false from outside.
        finished = false;
    }

   

    public boolean running;
    boolean finished;

    
    private GameLoop()
    {
    }

    public GameLoop(EventManager manager)
    {
    }
}
