/*
 * Holds SAML sessions in an ArrayList and serializes access to it through the write side of FMtx,
 * which lock() takes and unlock() releases. Every public operation wraps its list access in that
 * pair. FLockOwner records the owning thread, so a second lock() from that thread does not wait on
 * itself. The manager owns the sessions it holds: clear and Destroy free each one, while both
 * remove methods hand the session back to the caller unfreed.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;

public class TElMemorySessionManager extends TElCustomSessionManager {
    protected TElSharedResource FMtx = new TElSharedResource();
    protected ArrayList FSessions = new ArrayList();
    /**
     * The thread holding the write lock, or null; volatile so a thread checking it in lock or
     * unlock sees the value another thread last wrote.
     */
    private volatile Thread FLockOwner = null;
    @Override
    public int getCount() {
        int result = 0;
        // If the caller already holds lock(), this lock() returns at once, and the unlock() in
        // finally releases the caller's lock as well; the same holds for every other method here.
        lock();
        try {
            result = FSessions.getCount();
        } finally {
            unlock();
        }
        return result;
    }

    @Override
    public TElSAMLSession getSession(int Index) {
        TElSAMLSession result = null;
        lock();
        try {
            result = (TElSAMLSession) FSessions.getItem(Index);
        } finally {
            unlock();
        }
        return result;
    }

    public TElMemorySessionManager() {
        super();
    }

    @Override
    public void Destroy() {
        TElSAMLSession Sess = null;
        int i = 0;
        // Takes the write lock directly rather than through lock(); the finally block below frees
        // the mutex even if freeing a session fails.
        FMtx.waitToWrite();
        try {
            int last = FSessions.getCount() - 1;
            i = 0;
            // The loop runs i from 0 to last inclusive: i starts at -1 and is raised before each
            // use. With three sessions, last is 2 and items 0, 1 and 2 are freed; an empty list
            // gives last -1 and skips the loop.
            if (last >= i) {
                i--;
                do {
                    i++;
                    Sess = (TElSAMLSession) FSessions.getItem(i);
                    Object[] tempVar2 = {Sess};
                    SBUtils.freeAndNil(tempVar2);
                    Sess = (TElSAMLSession) (tempVar2[0]);
                    ;
                } while (last > i);
            }

            Object[] tempVar3 = {FSessions};
            SBUtils.freeAndNil(tempVar3);
            FSessions = (ArrayList) (tempVar3[0]);
            ;
        } finally {
            Object[] tempVar4 = {FMtx};
            SBUtils.freeAndNil(tempVar4);
            FMtx = (TElSharedResource) (tempVar4[0]);
            ;
        }

        super.Destroy();
    }

    /**
     * Calls do not nest. lock() returns at once while the calling thread holds the lock, and a
     * single unlock() by that thread releases the write lock.
     */
    @Override
    public void lock() {
        if (FLockOwner != Thread.currentThread()) {
            FMtx.waitToWrite();
            // The owner is recorded only after waitToWrite returns, so FLockOwner never names a
            // thread that is still waiting.
            FLockOwner = Thread.currentThread();
            super.FLocked = true;
        }
    }

    @Override
    public void unlock() {
        if (FLockOwner == Thread.currentThread()) {
            FLockOwner = null;
            super.FLocked = false;
            FMtx.done();
        }
    }

    @Override
    public void clear() {
        TElSAMLSession Sess = null;
        int i = 0;
        lock();
        try {
            int last = FSessions.getCount() - 1;
            i = 0;
            if (last >= i) {
                i--;
                do {
                    i++;
                    Sess = (TElSAMLSession) FSessions.getItem(i);
                    Object[] tempVar2 = {Sess};
                    SBUtils.freeAndNil(tempVar2);
                    Sess = (TElSAMLSession) (tempVar2[0]);
                    ;
                } while (last > i);
            }

            FSessions.clear();
        } finally {
            unlock();
        }
    }

    @Override
    public int add(TElSAMLSession Session) {
        int result = 0;
        lock();
        try {
            result = FSessions.add(Session);
        } finally {
            unlock();
        }
        return result;
    }

    @Override
    public TElSAMLSession remove(int Index) {
        TElSAMLSession result = null;
        lock();
        try {
            // The session is read before removeAt so it can still be returned to the caller, who
            // now owns it.
            result = (TElSAMLSession) FSessions.getItem(Index);
            FSessions.removeAt(Index);
        } finally {
            unlock();
        }
        return result;
    }

    @Override
    public TElSAMLSession remove(String Session) {
        TElSAMLSession result = null;
        int i = 0;
        result = null;
        lock();
        try {
            int last = FSessions.getCount() - 1;
            i = 0;
            if (last >= i) {
                i--;
                do {
                    i++;
                    // Compares each stored session's getSession value with the argument and takes
                    // the first match; break stops the loop right after removeAt, before the
                    // shifted indices and the stale last could be used.
                    if (SBStrUtils.stringEquals(Session, ((TElSAMLSession) FSessions.getItem(i)).getSession())) {
                        result = (TElSAMLSession) FSessions.getItem(i);
                        FSessions.removeAt(i);
                        break;
                    }
                } while (last > i);
            }

        } finally {
            unlock();
        }
        return result;
    }

    @Override
    public TElSAMLSession find(String Session) {
        TElSAMLSession result = null;
        int i = 0;
        result = null;
        lock();
        try {
            int last = FSessions.getCount() - 1;
            i = 0;
            // Same first-match scan as remove(String), but the session stays in the list, so the
            // caller gets a reference the manager still owns and a later clear or Destroy frees
            // it.
            if (last >= i) {
                i--;
                do {
                    i++;
                    if (SBStrUtils.stringEquals(Session, ((TElSAMLSession) FSessions.getItem(i)).getSession())) {
                        result = (TElSAMLSession) FSessions.getItem(i);
                        break;
                    }
                } while (last > i);
            }

        } finally {
            unlock();
        }
        return result;
    }
}
