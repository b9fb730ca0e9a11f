/*
 * Base session manager whose lookups and edits do nothing: count and add give 0, getSession, both
 * removes and find give null, and clear is empty. lock and unlock only set and reset FLocked
 * without blocking any thread; the in-memory manager overrides them with a real write lock.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBBaseObject;

public class TElCustomSessionManager extends TSBBaseObject {
    /**
     * True between lock and unlock; the memory manager's overrides keep it in step with the thread
     * that owns its write lock.
     */
    protected boolean FLocked = false;
    public int getCount() {
        int result = 0;
        result = 0;
        return result;
    }

    public TElSAMLSession getSession(int Index) {
        TElSAMLSession result = null;
        result = null;
        return result;
    }

    public TElCustomSessionManager() {
        super();
    }

    @Override
    public void Destroy() {
        super.Destroy();
    }

    public void lock() {
        FLocked = true;
    }

    public void unlock() {
        FLocked = false;
    }

    public void clear() {
    }

    public int add(TElSAMLSession Session) {
        int result = 0;
        result = 0;
        return result;
    }

    public TElSAMLSession remove(int Index) {
        TElSAMLSession result = null;
        result = null;
        return result;
    }

    public TElSAMLSession remove(String Session) {
        TElSAMLSession result = null;
        result = null;
        return result;
    }

    public TElSAMLSession find(String Session) {
        TElSAMLSession result = null;
        result = null;
        return result;
    }
}
