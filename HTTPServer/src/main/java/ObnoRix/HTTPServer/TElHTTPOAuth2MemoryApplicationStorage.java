/*
 * Keeps OAuth2 application records in an in-memory list guarded by a shared-resource mutex that is
 * always taken in write mode. Each public operation wraps its work between lock and unlock in a
 * try/finally. lock records the owning thread, so a repeated lock from that thread does not block
 * on the mutex. The store owns the records it holds: clear and Destroy free them, while remove
 * hands the removed record back to the caller without freeing it.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;

public class TElHTTPOAuth2MemoryApplicationStorage extends TElHTTPOAuth2CustomApplicationStorage 
{
    /**
     * Only write access is used, so even read-only calls such as getCount and find exclude each
     * other.
     */
    protected TElSharedResource FMtx = new TElSharedResource();
    protected ArrayList FInfos = new ArrayList();
    /**
     * Declared volatile so the owner check in lock and unlock on one thread sees the value written
     * by another; null means no thread holds the mutex.
     */
    private volatile Thread FLockOwner = null;
        
    public int getCount()
    {
        int result = 0;
        
        lock();
        try
        {
        	
            // The count is read under the lock but may change as soon as unlock returns.
            result = FInfos.getCount();
          
        }
        
	     finally
	     {
	        unlock();
	     }
        return result;
    }
    
    public TElHTTPOAuth2ApplicationInfo getApplicationInfo(int Index)
    {
        TElHTTPOAuth2ApplicationInfo result = null;
        
        lock();
        try
        {
        	
            // Returns the stored object itself, not a copy, so changes made through it alter the
            // stored record.
            result =(TElHTTPOAuth2ApplicationInfo) FInfos.getItem(Index);
            
        }
        
	     finally
	     {
	        unlock();
	     }
        return result;
    }
    
    public void Destroy()
    {
    	TElHTTPOAuth2ApplicationInfo Info;
    	int i;
    	
        // Takes the mutex directly rather than through lock, then frees every record and the list;
        // the mutex itself is freed in finally even if freeing a record throws.
        FMtx.waitToWrite();
        try
        {
            for(i=0; i<FInfos.getCount(); i++)
            {
            	Info = (TElHTTPOAuth2ApplicationInfo)FInfos.getItem(i);
                Object[] os = new Object[] { Info };
                SBUtils.freeAndNil(os);
                Info = (TElHTTPOAuth2ApplicationInfo) os[0];
                
            }
       
            Object[] os = new Object[] { FInfos };
            SBUtils.freeAndNil(os);
            FInfos = (ArrayList) os[0];
        }
        
         finally
         {
            Object[] os = new Object[] { FMtx };
            SBUtils.freeAndNil(os);
            FMtx = (TElSharedResource) os[0];
         }
        
        super.Destroy();
    }
    
    /**
     * FLocked is a single flag, not a count. A nested lock from the owning thread returns at once,
     * and the first unlock by that thread releases the mutex.
     */
    public void lock()
    {
        // take the write lock only when it is not already held by this thread
        if(FLockOwner != Thread.currentThread())
        {
            FMtx.waitToWrite();
            FLockOwner = Thread.currentThread();
            FLocked = true;
        }        
    }
    
    public void unlock()
    {
        // A call from a thread that does not own the lock does nothing, so an unmatched unlock
        // cannot release another thread's hold.
        if(FLockOwner == Thread.currentThread())
        {
            FLockOwner = null;
            FLocked = false;
            FMtx.done();
        }        
    }
    
    public void clear()
    {
    	TElHTTPOAuth2ApplicationInfo Info;
    	int i;
    	
        lock();
        try
        {
            for(i=0; i<FInfos.getCount(); i++)
            {
            	// Records are freed before the list is emptied, so after clear the count is zero
            	// and no freed record is reachable through getApplicationInfo.
            	Info = (TElHTTPOAuth2ApplicationInfo)FInfos.getItem(i);
                Object[] os = new Object[] { Info };
                SBUtils.freeAndNil(os);
                Info = (TElHTTPOAuth2ApplicationInfo) os[0];
                
            }
          
            FInfos.clear();
        }
        
	     finally
	     {
	        unlock();
	     }
        
    }
    
    public int add(TElHTTPOAuth2ApplicationInfo Info)
    {
        int result = 0;
        
        lock();
        try
        {
        	
            // Returns the index reported by the list; client IDs are not checked for duplicates,
            // so find later returns the one at the lowest index.
            result = FInfos.add(Info);
          
        }
        
	     finally
	     {
	        unlock();
	     }
        return result;
    }
    
    public TElHTTPOAuth2ApplicationInfo remove(int Index)
    {        
        TElHTTPOAuth2ApplicationInfo result = null;
        
        lock();
        try
        {
        	
            // The item is fetched before removeAt so it can be returned; once removed, the store
            // no longer frees it, so the caller owns it.
            result = (TElHTTPOAuth2ApplicationInfo)FInfos.getItem(Index);
            FInfos.removeAt(Index);
          
        }
        
	     finally
	     {
	        unlock();
	     }
        return result;     
    }
    
    public TElHTTPOAuth2ApplicationInfo find(String ClientID)
    {
        TElHTTPOAuth2ApplicationInfo result;
        int i;
        
        result = null;
        
        lock();
        try
        {
            for(i=0; i<FInfos.getCount(); i++)
            {
                // Linear scan from index 0 using SBStrUtils.stringEquals; returns the first match,
                // or null when nothing matches or the store is empty.
                if(SBStrUtils.stringEquals(ClientID,((TElHTTPOAuth2ApplicationInfo)FInfos.getItem(i)).getClientID()))
                {
                    result = (TElHTTPOAuth2ApplicationInfo)FInfos.getItem(i);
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
} // end TElHTTPOAuth2MemoryApplicationStorage
