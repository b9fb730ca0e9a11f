package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A thread object: subclasses put their work in execute, which runs on a thread of its own once
 * resume starts it. terminate only sets the flag that execute polls through getTerminated. With
 * FreeOnTerminate the object frees itself when execute ends.
 */
public abstract class TElThread extends TObject
{
	/** Java priorities of tpIdle, tpLowest, tpLower, tpNormal, tpHigher, tpHighest, tpTimeCritical */
	private static final int[] PRIORITIES = {Thread.MIN_PRIORITY, 2, 4, Thread.NORM_PRIORITY, 6, 8, Thread.MAX_PRIORITY};

	/** serializes the methods handed to synchronize */
	private static final Object SYNC_LOCK = new Object();

	protected final Thread FThread;

	protected volatile boolean FTerminated;

	protected volatile boolean FFreeOnTerminate;

	protected boolean FStarted;

	/** set once execute has begun on the thread */
	protected volatile boolean FExecuted;

	/**
	 * Created suspended: the thread starts on resume.
	 */
	public TElThread()
	{
		this(true);
	}

	/**
	 * The thread starts on resume, never here: started in this constructor, it could run execute
	 * before a subclass constructor has set up its fields. With CreateSuspended false, whoever
	 * constructs the object (the create class methods) calls resume once the constructor returns.
	 */
	public TElThread(boolean CreateSuspended)
	{
		FThread = new Thread(this::threadProc, getClass().getSimpleName());
		FThread.setDaemon(true);
	}

	/**
	 * The work of the thread.
	 */
	protected abstract void execute();

	private void threadProc()
	{
		FExecuted = true;
		try
		{
			execute();
		}
		finally
		{
			if (FFreeOnTerminate)
				Free();
		}
	}

	/**
	 * Starts a thread created suspended; later calls do nothing.
	 */
	public synchronized void resume()
	{
		if (!FStarted)
		{
			FStarted = true;
			FThread.start();
		}
	}

	/**
	 * Asks execute to end: sets the flag that getTerminated returns.
	 */
	public void terminate()
	{
		FTerminated = true;
	}

	public boolean getTerminated()
	{
		return FTerminated;
	}

	/**
	 * Whether execute has begun running (a thread never started hasn't).
	 */
	public boolean getExecuted()
	{
		return FExecuted;
	}

	/**
	 * Waits until execute has ended; a thread never started or the thread itself doesn't wait.
	 */
	public void waitFor()
	{
		if (Thread.currentThread() == FThread)
			return;
		boolean interrupted = false;
		while (FThread.isAlive())
		{
			try
			{
				FThread.join();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	public void setFreeOnTerminate(boolean Value)
	{
		FFreeOnTerminate = Value;
	}

	/**
	 * Priority as an ordinal of tpIdle..tpTimeCritical (3 is normal).
	 */
	public void setPriority(int Value)
	{
		FThread.setPriority(PRIORITIES[Math.max(0, Math.min(Value, PRIORITIES.length - 1))]);
	}

	/**
	 * Runs Method with no other synchronized method running at the same time.
	 */
	protected void synchronize(TThreadMethod Method)
	{
		synchronized (SYNC_LOCK)
		{
			Method.invoke();
		}
	}

	/**
	 * A running thread is asked to terminate and waited for before the object goes.
	 */
	@Override
	public void Destroy()
	{
		if (FStarted && Thread.currentThread() != FThread)
		{
			terminate();
			waitFor();
		}
		super.Destroy();
	}
}
