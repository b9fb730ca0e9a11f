/*
 * Provides a lock-list base whose default behaviour holds no locks: counts are zero, lookups
 * return null, findAll returns a new empty list, and stream loading and saving throw
 * EElWebDAVServerError. getCount goes through getLockCount, so overriding that one method changes
 * both counts.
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
    public  TElWebDAVCustomLockList()
    {
        super();
    }

    public TElWebDAVLock getLockByIndex(int Idx)
    {
        TElWebDAVLock result = null;
        result = null;
        return result;
    }

    public int getLockCount()
    {
        int result = 0;
        result = 0;
        return result;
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
        TElWebDAVLock result = null;
        result = null;
        return result;
    }

    public ArrayList findAll(String URL)
    {
        ArrayList result = null;
        // Returns a fresh empty list rather than null, so a caller can read its count or iterate
        // it directly.
        result = new ArrayList();
        return result;
    }

    /**
     * Handle is left untouched here; findNext and findClose take the same handle and also do
     * nothing.
     */
    public TElWebDAVLock findFirst(TObject[] Handle, String URL)
    {
        TElWebDAVLock result = null;
        result = null;
        return result;
    }

    public TElWebDAVLock findNext(TObject Handle)
    {
        TElWebDAVLock result = null;
        result = null;
        return result;
    }

    public void findClose(TObject Handle)
    {
    }

    /**
     * Clear is ignored, and the call always throws.
     */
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
        int result = 0;
        result = getLockCount();
        return result;
    }
}
