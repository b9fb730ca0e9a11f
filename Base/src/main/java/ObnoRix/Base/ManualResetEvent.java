package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * An event that stays signaled once set, releasing every waiter, until reset is called.
 */
public class ManualResetEvent extends TObject
{
	protected boolean FSignaled;

	public ManualResetEvent(boolean InitialState)
	{
		FSignaled = InitialState;
	}

	public synchronized void set()
	{
		FSignaled = true;
		notifyAll();
	}

	public synchronized void reset()
	{
		FSignaled = false;
	}

	/**
	 * Waits until the event is signaled.
	 */
	public boolean waitOne()
	{
		return waitOne(-1);
	}

	/**
	 * Waits up to Timeout ms (negative: without limit); true when the event was signaled, false
	 * when the time ran out or the thread was interrupted.
	 */
	public synchronized boolean waitOne(int Timeout)
	{
		long deadline = System.nanoTime() + Timeout * 1000000L;
		try
		{
			while (!FSignaled)
			{
				if (Timeout < 0)
					wait();
				else
				{
					long left = deadline - System.nanoTime();
					if (left <= 0)
						return false;
					wait(left / 1000000L, (int) (left % 1000000L));
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
