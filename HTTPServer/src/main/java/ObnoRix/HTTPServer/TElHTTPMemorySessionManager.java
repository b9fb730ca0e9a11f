/*
 * Keeps HTTP sessions in an in-memory list and guards every list access with a write lock on a
 * shared resource. lock and unlock make that lock reentrant for the owning thread by tracking the
 * owner and a depth count, and they set the inherited FLocked flag while the lock is held. Lookups
 * scan the list in order and return the first session whose ID, auth code, access token or refresh
 * token equals the given string. clear and Destroy free the sessions themselves, while remove only
 * takes a session out of the list and hands it back.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;

public class TElHTTPMemorySessionManager extends TElHTTPCustomSessionManager 
{
	protected TElSharedResource FMtx  = new TElSharedResource();

	protected ArrayList FSessions  = new ArrayList();

	/**
	 * Thread that holds the write lock, or null; it is volatile so a thread checking ownership
	 * sees a value written by another thread.
	 */
	private volatile Thread FLockOwner = null;

	/**
	 * Nesting depth of lock calls by FLockOwner; only that thread changes it.
	 */
	private int FLockDepth = 0;

	public int getCount()
	{
		int result = 0;
		lock();
		try
		{
			result = FSessions.getCount();
		}
		finally
		{
			unlock();
		}
		return result;
	}

	public TElHTTPSession getSession(int Index)
	{
		TElHTTPSession result = null;
		lock();
		try
		{
			result = ((TElHTTPSession)FSessions.getItem(Index));
		}
		finally
		{
			unlock();
		}
		return result;
	}

	@Override
	public void Destroy()
	{
		TElHTTPSession session  = null;
		int i  = 0;
		// Takes the write lock directly, frees every session and then the list, and frees FMtx in
		// the finally block.
		FMtx.waitToWrite();
		try
		{
			for (i = 0; i <= FSessions.getCount() - 1; i++)
			{
				session = (TElHTTPSession)FSessions.getItem(i);
				Object[] sessionRef = new Object[1];
				sessionRef[0] = session;
				SBUtils.freeAndNil(sessionRef);
				session = (TElHTTPSession)sessionRef[0];
			}
			Object[] sessionsRef = new Object[1];
			sessionsRef[0] = FSessions;
			SBUtils.freeAndNil(sessionsRef);
			FSessions = (ArrayList)sessionsRef[0];
		}
		finally
		{
			Object[] mtxRef = new Object[1];
			mtxRef[0] = FMtx;
			SBUtils.freeAndNil(mtxRef);
			FMtx = (TElSharedResource)mtxRef[0];
		}
		super.Destroy();
	}

	/**
	 * While the calling thread holds the lock, a further lock() from it does not wait again, so only
	 * one waitToWrite is matched by done().
	 */
	public void lock()
	{
		// A repeat call by the owner only raises the count; lock, lock, unlock leaves depth 1 with
		// the lock still held.
		if (FLockOwner == Thread.currentThread())
		{
			FLockDepth++;
			return;
		}
		// Blocks until the write lock is granted; the owner and depth are recorded only after
		// that.
		FMtx.waitToWrite();
		FLockOwner = Thread.currentThread();
		FLockDepth = 1;
		super.FLocked = true;
	}

	public void unlock()
	{
		// A call from a thread that does not hold the lock does nothing; done is called only when
		// the depth falls back to 0.
		if (FLockOwner == Thread.currentThread())
		{
			FLockDepth--;
			if (FLockDepth == 0)
			{
				FLockOwner = null;
				super.FLocked = false;
				FMtx.done();
			}
		}
	}

	public void clear()
	{
		TElHTTPSession session  = null;
		int i  = 0;
		lock();
		try
		{
			// Each session object is freed before the list is emptied, so no freed session remains
			// listed.
			for (i = 0; i <= FSessions.getCount() - 1; i++)
			{
				session = (TElHTTPSession)FSessions.getItem(i);
				Object[] sessionRef = new Object[1];
				sessionRef[0] = session;
				SBUtils.freeAndNil(sessionRef);
				session = (TElHTTPSession)sessionRef[0];
			}
			FSessions.clear();
		}
		finally
		{
			unlock();
		}
	}

	public int add(TElHTTPSession Session)
	{
		int result = 0;
		lock();
		try
		{
			result = FSessions.add(Session);
		}
		finally
		{
			unlock();
		}
		return result;
	}

	public TElHTTPSession remove(int Index)
	{
		TElHTTPSession result = null;
		lock();
		try
		{
			// The session is taken out of the list but not freed; it is returned to the caller.
			result = ((TElHTTPSession)FSessions.getItem(Index));
			FSessions.removeAt(Index);
		}
		finally
		{
			unlock();
		}
		return result;
	}

	public boolean remove(TElHTTPSession Session)
	{
		boolean result = false;
		// Session must be non-null; removal goes by its session ID, and the result is true only if
		// a session with that ID was found.
		if (remove(Session.getSessionID()) == null)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public TElHTTPSession remove(String SessionID)
	{
		TElHTTPSession result = null;
		int i  = 0;
		result = null;
		lock();
		try
		{
			// Only the first match is removed; later entries with the same ID stay in the list.
			for (i = 0; i <= FSessions.getCount() - 1; i++)
			{
				if (SBStrUtils.stringEquals(SessionID, ((TElHTTPSession)FSessions.getItem(i)).getSessionID()))
				{
					result = (TElHTTPSession)FSessions.getItem(i);
					FSessions.removeAt(i);
					break;
				}
			}
		}
		finally
		{
			unlock();
		}
		return result;
	}

	public TElHTTPSession findBySessionID(String SessionID)
	{
		TElHTTPSession result = null;
		int i  = 0;
		result = null;
		lock();
		try
		{
			// Returns the first match, or null if none matches; the session stays in the list.
			for (i = 0; i <= FSessions.getCount() - 1; i++)
			{
				if (SBStrUtils.stringEquals(SessionID, ((TElHTTPSession)FSessions.getItem(i)).getSessionID()))
				{
					result = (TElHTTPSession)FSessions.getItem(i);
					break;
				}
			}
		}
		finally
		{
			unlock();
		}
		return result;
	}

	public TElHTTPSession findByAuthCode(String AuthCode)
	{
		TElHTTPSession result = null;
		int i  = 0;
		result = null;
		lock();
		try
		{
			for (i = 0; i <= FSessions.getCount() - 1; i++)
			{
				if (SBStrUtils.stringEquals(AuthCode, ((TElHTTPSession)FSessions.getItem(i)).getAuthCode()))
				{
					result = (TElHTTPSession)FSessions.getItem(i);
					break;
				}
			}
		}
		finally
		{
			unlock();
		}
		return result;
	}

	public TElHTTPSession findByAccessToken(String Token)
	{
		TElHTTPSession result = null;
		int i  = 0;
		result = null;
		lock();
		try
		{
			for (i = 0; i <= FSessions.getCount() - 1; i++)
			{
				if (SBStrUtils.stringEquals(Token, ((TElHTTPSession)FSessions.getItem(i)).getAccessToken()))
				{
					result = (TElHTTPSession)FSessions.getItem(i);
					break;
				}
			}
		}
		finally
		{
			unlock();
		}
		return result;
	}

	public TElHTTPSession findByRefreshToken(String Token)
	{
		TElHTTPSession result = null;
		int i  = 0;
		result = null;
		lock();
		try
		{
			for (i = 0; i <= FSessions.getCount() - 1; i++)
			{
				if (SBStrUtils.stringEquals(Token, ((TElHTTPSession)FSessions.getItem(i)).getRefreshToken()))
				{
					result = (TElHTTPSession)FSessions.getItem(i);
					break;
				}
			}
		}
		finally
		{
			unlock();
		}
		return result;
	}
}
