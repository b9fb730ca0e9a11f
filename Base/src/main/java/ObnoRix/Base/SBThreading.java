package ObnoRix.Base;

/**
 * Threading helpers.
 */
public final class SBThreading
{
	private SBThreading()
	{
	}

	/**
	 * Suspends the calling thread for Milliseconds ms; 0 gives up the rest of its time slice.
	 * An interrupt ends the wait early and stays set on the thread.
	 */
	public static void sleep(int Milliseconds)
	{
		if (Milliseconds <= 0)
		{
			Thread.yield();
			return;
		}
		try
		{
			Thread.sleep(Milliseconds);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
