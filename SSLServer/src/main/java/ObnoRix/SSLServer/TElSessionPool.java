/*
 * Caches resumable SSL sessions in a list guarded by a reader-writer shared resource; each entry
 * is a TSBSessionContext holding the ID, master key, version, start tick and an opaque info
 * object. add stores a copy unless the ID is already cached, remove drops the first match, and
 * getContext returns a detached copy of a live entry or null. Expiry and the size cap are applied
 * lazily by optionallyDropExpiredSessions, which sweeps at most once per FInterval milliseconds.
 * Created and released events let the caller attach or free per-session data, and the constructor
 * fills two random 16-byte stateless keys.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSessionPool extends TSBBaseObject
{

    int FTimeout; // value in milliseconds. Default is 600000 (10 minutes).
    ArrayList FList;
    int FLastExpirationCheck;   // last check for expired sessions, tick-based
    TElSharedResource FSharedResource;
    int FMaxCount;  // maximum number of stored sessions. Default is 100.
    /**
     * Filled with 16 random bytes in the constructor; this key and the HMAC key are handed out by
     * their getters.
     */
    byte[] FStatelessSymmetricKey;
    byte[] FStatelessHMACKey;
    /**
     * Minimum number of ticks between two expiry sweeps; the default is 1000.
     */
    int FInterval;
    TSBSessionCreatedEvent FOnSessionCreated;
    TSBSessionReleasedEvent FOnSessionReleased;

    /**
     * The released event fires before anything is freed, so the handler still sees a valid
     * SessionInfo; the info object is freed only when this context owns it (FreeOnRelease).
     */
    protected final void dropSession(TSBSessionContext Ctx)
    {

        if (FOnSessionReleased.method.code != null) {
            FOnSessionReleased.invoke(this,Ctx.SessionID,Ctx.SessionInfo);
        }

        if (Ctx.FreeOnRelease) {
            {
                Object[] sessionInfoHolder = new Object[1];
                sessionInfoHolder[0] = Ctx.SessionInfo;
                SBUtils.freeAndNil(sessionInfoHolder);
                Ctx.SessionInfo = ((TObject) sessionInfoHolder[0]);
            }
            ;
        }

        Ctx.SessionInfo = null;
        byte[][] sessionIDHolderInit = new byte[1][];
        system.fpc_initialize_array_dynarr(sessionIDHolderInit,0);
        byte[][] sessionIDHolder = sessionIDHolderInit;
        sessionIDHolder[0] = Ctx.SessionID;
        SBUtils.releaseArray(sessionIDHolder);
        Ctx.SessionID = sessionIDHolder[0];

        byte[][] masterKeyHolderInit = new byte[1][];
        system.fpc_initialize_array_dynarr(masterKeyHolderInit,0);
        byte[][] masterKeyHolder = masterKeyHolderInit;
        masterKeyHolder[0] = Ctx.MasterKey;
        SBUtils.releaseArray(masterKeyHolder);
        Ctx.MasterKey = masterKeyHolder[0];

        Ctx.cleanup();
    }

    // checks the session expiration and cleans up the session pool if necessary.
    // Tick values are compared as unsigned numbers.
    protected final void optionallyDropExpiredSessions()
    {
        int I = 0;
        int CurrMoment = 0;
        CurrMoment = (int) SBUtils.getTickCount();
        // The tick difference is compared unsigned; for example, with FInterval 1000, a last check
        // at 5000 and now at 5600, the difference is 600 and no sweep runs.
        if (Integer.compareUnsigned(SBUtils.tickDiff(FLastExpirationCheck,CurrMoment), FInterval) >= 0) {
            // The timestamp is updated before the lock is taken; add and remove call this method
            // while they already hold the write lock.
            FLastExpirationCheck = CurrMoment;
            FSharedResource.waitToWrite();
            try {
                I = 0;
                while(FList.getCount() > I) {
                    if (Integer.compareUnsigned(SBUtils.tickDiff(((TSBSessionContext)FList.getItem(I)).StartTime,(int) SBUtils.getTickCount()), FTimeout) <= 0) {
                        I++;
                    }
                    else {
                        dropSession(((TSBSessionContext)FList.getItem(I)));
                        FList.removeAt(I);
                    }
                }

                // add appends to the end of the list, so index 0 is the earliest entry; with
                // FMaxCount 100 and 103 entries, the three earliest are dropped.
                while(FList.getCount() > FMaxCount) {
                    dropSession(((TSBSessionContext)FList.getItem(0)));
                    FList.removeAt(0);
                }
                ;
            } finally {
                FSharedResource.done();
            }
        }
    }

    /**
     * The two arrays are cloned, but SessionInfo is shared by reference. FreeOnRelease is false,
     * so the copy never owns the info object.
     */
    protected final TSBSessionContext duplicateContext(TSBSessionContext Ctx)
    {
        TSBSessionContext result = null;
        Object o = null;
        TSBSessionContext PSession = new TSBSessionContext();
        PSession.SessionID = SBUtils.cloneArray(Ctx.SessionID);
        PSession.MasterKey = SBUtils.cloneArray(Ctx.MasterKey);
        PSession.Version = Ctx.Version;
        PSession.StartTime = Ctx.StartTime;
        PSession.AuthDone = Ctx.AuthDone;
        PSession.SessionInfo = Ctx.SessionInfo;
        PSession.FreeOnRelease = false;
        result = PSession;
        return result;
    }

    public final void setInterval(int Interval)
    {
        FInterval = Interval;
    }

    public TElSessionPool()
    {
        super();
        this.FOnSessionCreated = new TSBSessionCreatedEvent();
        this.FOnSessionReleased = new TSBSessionReleasedEvent();
        FList = new ArrayList();
        FSharedResource = new TElSharedResource();
        FMaxCount = 100;
        FTimeout = 600000;
        FLastExpirationCheck = 0;
        FInterval = 1000;
        // The key is sized to 16 bytes before sbRndGenerate fills it.
        FStatelessSymmetricKey = ((byte[]) system.fpc_setlength_dynarr_generic(FStatelessSymmetricKey, new byte[16], false, true));
        SBRandom.sbRndGenerate(FStatelessSymmetricKey,0,16);
        FStatelessHMACKey = ((byte[]) system.fpc_setlength_dynarr_generic(FStatelessHMACKey, new byte[16], false, true));
        SBRandom.sbRndGenerate(FStatelessHMACKey,0,16);
    }

    @Override
    public void Destroy()
    {
        // Drops every non-null entry without taking the lock, then frees the list and the lock,
        // then releases both key arrays.
        int I = 0;
        int lastIndex = FList.getCount()-1;
        I = 0;
        if (lastIndex >= I) {
            // The index is decremented first so that the do-while's first increment lands on 0;
            // the loop visits 0..lastIndex once each. remove and getContext use the same pattern.
            I--;
            do {
                I++;
                if (FList.getItem(I) != null) {
                    dropSession((TSBSessionContext)FList.getItem(I));
                }
            } while (lastIndex > I);
        }

        {
            Object[] listHolder = new Object[1];
            listHolder[0] = FList;
            SBUtils.freeAndNil(listHolder);
            FList = ((ArrayList) listHolder[0]);
        }
        ;

        {
            Object[] sharedResourceHolder = new Object[1];
            sharedResourceHolder[0] = FSharedResource;
            SBUtils.freeAndNil(sharedResourceHolder);
            FSharedResource = ((TElSharedResource) sharedResourceHolder[0]);
        }
        ;
        byte[][] symmetricKeyHolderInit = new byte[1][];
        system.fpc_initialize_array_dynarr(symmetricKeyHolderInit,0);
        byte[][] symmetricKeyHolder = symmetricKeyHolderInit;
        symmetricKeyHolder[0] = FStatelessSymmetricKey;
        SBUtils.releaseArray(symmetricKeyHolder);
        FStatelessSymmetricKey = symmetricKeyHolder[0];
        byte[][] hmacKeyHolderInit = new byte[1][];
        system.fpc_initialize_array_dynarr(hmacKeyHolderInit,0);
        byte[][] hmacKeyHolder = hmacKeyHolderInit;
        hmacKeyHolder[0] = FStatelessHMACKey;
        SBUtils.releaseArray(hmacKeyHolder);
        FStatelessHMACKey = hmacKeyHolder[0];
        super.Destroy();
    }

    public final void add(TObject Server, int Version, byte[] MasterKey, byte[] SessionID, boolean AuthDone, TObject SessInfo, TSBBoolean tsbb_FreeOnRelease)
    {
        TSBBoolean FreeOnRelease = new TSBBoolean();
        // The caller's flag is copied into a local, so the created event can change FreeOnRelease
        // without touching the caller's object.
        tsbb_FreeOnRelease.fpcDeepCopy(FreeOnRelease);
        TSBSessionContext PSession = null;
        SBUtils.checkLicenseKey();
        // If the ID is already cached, nothing is stored and no event fires.
        if (getContext(SessionID) == null) {
            if (FOnSessionCreated.method.code != null) {
                {
                    TObject[] sessInfoHolder = new TObject[1];
                    sessInfoHolder[0] = SessInfo;
                    // The handler may replace SessInfo through the holder and may change
                    // FreeOnRelease; the stored context uses the values after the event.
                    FOnSessionCreated.invoke(this,Server,SessionID,sessInfoHolder,FreeOnRelease);
                    SessInfo = sessInfoHolder[0];
                }
                ;
            }
            FSharedResource.waitToWrite();
            try {
                optionallyDropExpiredSessions();
                PSession = new TSBSessionContext();
                PSession.SessionID = SBUtils.cloneArray(SessionID);
                PSession.MasterKey = SBUtils.cloneArray(MasterKey);
                PSession.Version = Version;
                // Expiry for this entry is measured from this tick.
                PSession.StartTime = ((int) SBUtils.getTickCount());
                PSession.AuthDone = AuthDone;
                PSession.SessionInfo = SessInfo;
                PSession.FreeOnRelease = TSBBoolean.assign(FreeOnRelease);
                FList.add(PSession);
            } finally {
                FSharedResource.done();
            }
        }
    }

    public final void remove(byte[] SessionID)
    {
        int I = 0;
        FSharedResource.waitToWrite();
        try {
            optionallyDropExpiredSessions();
            int lastIndex = FList.getCount()-1;
            I = 0;
            if (lastIndex >= I) {
                I--;
                do {
                    I++;
                    // Only the first matching ID is removed; the break stops the loop before it
                    // reads a shifted index.
                    if (SBUtils.compareMem(((TSBSessionContext)FList.getItem(I)).SessionID,SessionID)) {
                        dropSession(((TSBSessionContext)FList.getItem(I)));
                        FList.removeAt(I);
                        break;
                    }
                } while (lastIndex > I);
            }
            ;
        } finally {
            FSharedResource.done();
        }
    }

    public final TObject getContext(byte[] SessionID)
    {
        TObject result = null;
        int I = 0;
        FSharedResource.waitToRead();
        try {
            result = null;
            int lastIndex = FList.getCount()-1;
            I = 0;
            if (lastIndex >= I) {
                I--;
                do {
                    I++;
                    if (SBUtils.compareMem(((TSBSessionContext)FList.getItem(I)).SessionID,SessionID)) {
                        // An entry the sweep has not yet removed is still reported as absent once
                        // its age reaches FTimeout; an equal age counts as expired here.
                        if (Integer.compareUnsigned(SBUtils.tickDiff(((TSBSessionContext)FList.getItem(I)).StartTime,(int) SBUtils.getTickCount()), FTimeout) >= 0) {
                            return result;
                        }
                        // A copy is returned, so the caller may change it without affecting the
                        // pool. The finally block still releases the read lock on these early
                        // returns.
                        result = duplicateContext(((TSBSessionContext)FList.getItem(I)));
                        return result;
                    }
                } while (lastIndex > I);
            }
            ;
        } finally {
            FSharedResource.done();
        }
        return result;
    }

    public int getTimeout()
    {
        int result = 0;
        result = FTimeout;
        return result;
    }

    public void setTimeout(int value)
    {
        FTimeout = value;
    }

    public int getInterval()
    {
        int result = 0;
        result = FInterval;
        return result;
    }

    public int getMaxCount()
    {
        int result = 0;
        result = FMaxCount;
        return result;
    }

    public void setMaxCount(int value)
    {
        FMaxCount = value;
    }

    /**
     * Returns the pool's own array rather than a copy, so changes the caller makes alter the
     * stored key.
     */
    public byte[] getStatelessSymmetricKey()
    {
        byte[] result = new byte[0];
        result = FStatelessSymmetricKey;
        return result;
    }

    public byte[] getStatelessHMACKey()
    {
        byte[] result = new byte[0];
        result = FStatelessHMACKey;
        return result;
    }

    /**
     * Returns a deep copy of the event. The setter copies into the existing field, so the field
     * object itself is never replaced.
     */
    public TSBSessionCreatedEvent getOnSessionCreated()
    {
        TSBSessionCreatedEvent result = new TSBSessionCreatedEvent();
        FOnSessionCreated.fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionCreated(TSBSessionCreatedEvent value)
    {
        value.fpcDeepCopy(FOnSessionCreated);
    }

    public TSBSessionReleasedEvent getOnSessionReleased()
    {
        TSBSessionReleasedEvent result = new TSBSessionReleasedEvent();
        FOnSessionReleased.fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionReleased(TSBSessionReleasedEvent value)
    {
        value.fpcDeepCopy(FOnSessionReleased);
    }

}
