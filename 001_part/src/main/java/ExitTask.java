/**
 * Runnable wrapper that calls EventManager.shutdown when run.
 */
final class ExitTask implements Runnable {

	public void run()
	{
		EventManager.shutdown();
	}

	public ExitTask()
	{
	}
}
