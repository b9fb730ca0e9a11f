/*
 * Provides a lock list whose queries all behave as if it held no locks. Lookups return null,
 * counts return zero and findAll returns a new empty ArrayList, while enter, done, add, remove and
 * findClose do nothing. Stream loading and saving throw EElWebDAVServerError. getCount forwards to
 * getLockCount.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVServerError;
import ObnoRix.DAVCommon.TElWebDAVLock;

import org.freepascal.rtl.TObject;

public class TElWebDAVCustomLockList extends TSBBaseObject
{

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElWebDAVLock getLockByIndex(int Idx) 
	{
		TElWebDAVLock Result = null;
		Result = null;
		return Result;
	}
	
	public int getLockCount() 
	{
		int Result = 0;
		Result = 0;
		return Result;
	}
	
	@Override
	public void Destroy()
	{
		
		super.Destroy();
	}
	
	public void enter(boolean ReadOnly)
	{
	}
	
	public void done()
	{
	}
	
	public void add(TElWebDAVLock Lock)
	{
	}
	
	public void remove(TElWebDAVLock Lock)
	{
	}
	
	public TElWebDAVLock find(String Token)
	{
		TElWebDAVLock Result = null;
		Result = null;
		return Result;
	}
	
	public ArrayList findAll(String URL)
	{
		ArrayList Result = null;
		// A new list is built on each call, so the caller always gets a non-null, empty list.
		Result = new ArrayList();
		return Result;
	}
	
	/**
	 * Handle is an array so that a value could be passed back through it; here it is left
	 * untouched.
	 */
	public TElWebDAVLock findFirst(TObject[] Handle, String URL)
	{
		TElWebDAVLock Result = null;
		Result = null;
		return Result;
	}
	
	public TElWebDAVLock findNext(TObject Handle)
	{
		TElWebDAVLock Result = null;
		Result = null;
		return Result;
	}
	
	public void findClose(TObject Handle)
	{
	}
	
	public void loadFromStream(TElStream Stream, boolean Clear)
	{
		throw new EElWebDAVServerError("Not implemented");
	}
	
	public void saveToStream(TElStream Stream)
	{
		throw new EElWebDAVServerError("Not implemented");
	}
	
	public int getCount()  
	{
		int Result = 0;
		Result = getLockCount();
		return Result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
