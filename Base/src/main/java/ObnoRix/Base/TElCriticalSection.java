package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantLock;

import org.freepascal.rtl.TObject;

/**
 * A critical section: one thread at a time holds it, and the holder may acquire it again (each
 * acquire is matched by one release).
 */
public class TElCriticalSection extends TObject
{
	protected final ReentrantLock FLock = new ReentrantLock();

	public TElCriticalSection()
	{
	}

	public void acquire()
	{
		FLock.lock();
	}

	public void release()
	{
		FLock.unlock();
	}
}
