package ObnoRix.Base;

import java.util.ArrayDeque;
import java.util.HashMap;

import org.freepascal.rtl.TObject;

/**
 * A resource shared by many readers or one writer. waitToRead and waitToWrite take it, done
 * gives back what the calling thread took last. A thread may take it again while it holds it,
 * and a writer may also read; a sole reader may go on to write. Waiting writers keep new
 * readers out. While not enabled, waitToRead and waitToWrite take nothing.
 */
public class TElSharedResource extends TObject
{
	protected volatile boolean FEnabled = true;

	protected Thread FWriter;

	protected int FWriteCount;

	protected int FWaitingWriters;

	protected final HashMap<Thread, Integer> FReaders = new HashMap<Thread, Integer>();

	/** what each thread took, the last on top: true for write */
	protected final ThreadLocal<ArrayDeque<Boolean>> FTaken = new ThreadLocal<ArrayDeque<Boolean>>()
	{
		@Override
		protected ArrayDeque<Boolean> initialValue()
		{
			return new ArrayDeque<Boolean>();
		}
	};

	public TElSharedResource()
	{
	}

	public synchronized void waitToRead()
	{
		if (!FEnabled)
			return;
		Thread self = Thread.currentThread();
		boolean again = FWriter == self || FReaders.containsKey(self);
		boolean interrupted = false;
		while (!again && (FWriter != null || FWaitingWriters > 0))
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		FReaders.merge(self, 1, Integer::sum);
		FTaken.get().push(Boolean.FALSE);
		if (interrupted)
			self.interrupt();
	}

	public synchronized void waitToWrite()
	{
		if (!FEnabled)
			return;
		Thread self = Thread.currentThread();
		boolean interrupted = false;
		FWaitingWriters++;
		try
		{
			while ((FWriter != null && FWriter != self) || otherReaders(self))
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
			}
		}
		finally
		{
			FWaitingWriters--;
		}
		FWriter = self;
		FWriteCount++;
		FTaken.get().push(Boolean.TRUE);
		if (interrupted)
			self.interrupt();
	}

	/**
	 * Gives back what the calling thread took last; a thread that holds nothing gives back
	 * nothing.
	 */
	public synchronized void done()
	{
		ArrayDeque<Boolean> taken = FTaken.get();
		if (taken.isEmpty())
			return;
		Thread self = Thread.currentThread();
		if (taken.pop())
		{
			if (--FWriteCount == 0)
				FWriter = null;
		}
		else if (FReaders.merge(self, -1, Integer::sum) == 0)
			FReaders.remove(self);
		notifyAll();
	}

	public boolean getEnabled()
	{
		return FEnabled;
	}

	public void setEnabled(boolean Value)
	{
		FEnabled = Value;
	}

	private boolean otherReaders(Thread self)
	{
		return FReaders.size() > (FReaders.containsKey(self) ? 1 : 0);
	}
}
