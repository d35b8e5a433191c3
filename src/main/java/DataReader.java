/**
 * Runnable wrapper that runs Game.playLoop, the music player loop, when run.
 */
final class DataReader implements Runnable {

	public void run()
	{
		Game.playLoop();
	}

	public DataReader()
	{
	}
}
