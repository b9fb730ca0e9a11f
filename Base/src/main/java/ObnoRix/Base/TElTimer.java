package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Calls OnTimer every Interval ms while enabled, on a thread of the timer's own. Interval 0
 * fires nothing. With RecreateThreads the thread ends whenever the timer is disabled and a new
 * one starts when it is enabled again; otherwise one thread waits out the disabled time.
 */
public class TElTimer extends TObject
{
	protected int FInterval = 1000;

	protected boolean FEnabled;

	protected boolean FRecreateThreads;

	protected final TNotifyEvent FOnTimer = new TNotifyEvent();

	protected Thread FThread;

	/** counts changes of Enabled and Interval, so that a wait under old settings starts over */
	protected long FChanges;

	protected boolean FDestroyed;

	public TElTimer()
	{
	}

	public synchronized boolean getEnabled()
	{
		return FEnabled;
	}

	public synchronized void setEnabled(boolean Value)
	{
		FEnabled = Value;
		FChanges++;
		if (Value && FThread == null)
		{
			FThread = new Thread(this::timerProc, "TElTimer");
			FThread.setDaemon(true);
			FThread.start();
		}
		notifyAll();
	}

	public synchronized void setInterval(int Value)
	{
		FInterval = Value;
		FChanges++;
		notifyAll();
	}

	public synchronized void setRecreateThreads(boolean Value)
	{
		FRecreateThreads = Value;
		notifyAll();
	}

	public synchronized void setOnTimer(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnTimer);
	}

	private void timerProc()
	{
		while (true)
		{
			synchronized (this)
			{
				try
				{
					if (FDestroyed || (!FEnabled && FRecreateThreads))
					{
						FThread = null;
						return;
					}
					if (!FEnabled || FInterval <= 0)
					{
						wait();
						continue;
					}
					long changes = FChanges;
					long due = System.nanoTime() + FInterval * 1000000L;
					long left;
					while (changes == FChanges && !FDestroyed && (left = due - System.nanoTime()) > 0)
						wait(left / 1000000L, (int) (left % 1000000L));
					if (changes != FChanges || FDestroyed)
						continue;
				}
				catch (InterruptedException e)
				{
					FThread = null;
					return;
				}
			}
			if (FOnTimer.method.code != null)
				FOnTimer.invoke(this);
		}
	}

	@Override
	public void Destroy()
	{
		synchronized (this)
		{
			FEnabled = false;
			FDestroyed = true;
			notifyAll();
		}
		super.Destroy();
	}
}
