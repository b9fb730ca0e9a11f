/*
 * Keeps artifact bodies in memory in a dictionary keyed by the handle byte array, each body
 * wrapped in a TElStringValue. getCount and get hold FMtx for reading, while clear and add hold it
 * for writing. Each releases it with done in a finally block, so a failing dictionary call still
 * frees the lock.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElSharedResource;

import org.freepascal.rtl.TObject;

public class TElMemoryArtifactStorage extends TElCustomArtifactStorage {
    protected TElDictionary FDict = new TElDictionary();
    protected TElSharedResource FMtx = new TElSharedResource();
    @Override
    public int getCount() {
        int result = 0;
        FMtx.waitToRead();
        try {
            result = FDict.getCount();
        } finally {
            FMtx.done();
        }
        return result;
    }

    public TElMemoryArtifactStorage() {
        super();
    }

    @Override
    public void Destroy() {
        // The dictionary is freed before the mutex that guards it, and no lock is taken here, so
        // no other thread may use the store once Destroy starts.
        Object[] tempVar0 = {FDict};
        SBUtils.freeAndNil(tempVar0);
        FDict = (TElDictionary) (tempVar0[0]);
        ;
        Object[] tempVar1 = {FMtx};
        SBUtils.freeAndNil(tempVar1);
        FMtx = (TElSharedResource) (tempVar1[0]);
        ;
        super.Destroy();
    }

    @Override
    public void clear() {
        FMtx.waitToWrite();
        try {
            FDict.clear();
        } finally {
            FMtx.done();
        }
    }

    @Override
    public boolean add(byte[] Handle, String Body) {
        boolean result = false;
        FMtx.waitToWrite();
        try {
            result = FDict.add(Handle, new TElStringValue(Body));
        } finally {
            FMtx.done();
        }
        return result;
    }

    @Override
    public String get(byte[] Handle) {
        String result = "";
        TObject Value = null;
        FMtx.waitToRead();
        try {
            Value = FDict.getItem(Handle);
            // A missing handle returns SBStrUtils.EmptyString instead of null; the cast holds
            // because add stores only TElStringValue objects.
            if (Value == null) result = SBStrUtils.EmptyString; else result = ((TElStringValue) Value).getValue();
        } finally {
            FMtx.done();
        }
        return result;
    }
}
