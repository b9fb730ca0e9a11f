/*
 * Defines the session store operations that server code calls: count, indexed access, add, clear,
 * three kinds of removal and four lookups, plus lock and unlock. The in-memory subclass overrides
 * every one of them, sets FLocked in lock and clears it in unlock, and runs most other operations
 * inside that pair.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.TSBBaseObject;

/**
 * Base session manager. Each operation throws EElHTTPSServerError unless a subclass overrides it.
 */
public class TElHTTPCustomSessionManager extends TSBBaseObject 
{
	/**
	 * Records whether the subclass currently holds its lock, so that lock and unlock stay paired.
	 */
	protected boolean FLocked;

	public int getCount()
	{
		int result = 0;
		throw new EElHTTPSServerError("Not implemented");
	}

	public TElHTTPSession getSession(int Index)
	{
		TElHTTPSession result = null;
		throw new EElHTTPSServerError("Not implemented");
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	/**
	 * In the memory subclass, nested calls from the owning thread only raise a depth count, and
	 * the mutex is released when unlock brings it back to zero.
	 */
	public void lock()
	{
		throw new EElHTTPSServerError("Not implemented");
	}

	public void unlock()
	{
		throw new EElHTTPSServerError("Not implemented");
	}

	public void clear()
	{
		throw new EElHTTPSServerError("Not implemented");
	}

	public int add(TElHTTPSession Session)
	{
		int result = 0;
		throw new EElHTTPSServerError("Not implemented");
	}

	/**
	 * The memory subclass hands the removed session back unfreed, so the caller owns it
	 * afterwards.
	 */
	public TElHTTPSession remove(int Index)
	{
		TElHTTPSession result = null;
		throw new EElHTTPSServerError("Not implemented");
	}

	public TElHTTPSession remove(String SessionID)
	{
		TElHTTPSession result = null;
		throw new EElHTTPSServerError("Not implemented");
	}

	/**
	 * The memory subclass delegates this to remove(String) with the session's ID.
	 */
	public boolean remove(TElHTTPSession Session)
	{
		boolean result = false;
		throw new EElHTTPSServerError("Not implemented");
	}

	public TElHTTPSession findBySessionID(String SessionID)
	{
		TElHTTPSession result = null;
		throw new EElHTTPSServerError("Not implemented");
	}

	public TElHTTPSession findByAuthCode(String AuthCode)
	{
		TElHTTPSession result = null;
		throw new EElHTTPSServerError("Not implemented");
	}

	public TElHTTPSession findByAccessToken(String Token)
	{
		TElHTTPSession result = null;
		throw new EElHTTPSServerError("Not implemented");
	}

	public TElHTTPSession findByRefreshToken(String Token)
	{
		TElHTTPSession result = null;
		throw new EElHTTPSServerError("Not implemented");
	}
}
