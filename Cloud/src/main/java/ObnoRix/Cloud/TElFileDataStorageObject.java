/*
 * Describes one entry of a file-based data storage by its size, modification time and ETag, with
 * the name, security handler and secured flag kept in the base class. The constructor resets the
 * handler, name and secured flag, Destroy frees the handler and releases the name and ETag, and
 * clone_2 copies an entry through assign.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElFileDataStorageObject extends TElCustomDataStorageObject {
    public TElFileDataStorageObject() {
        super();

        super.FHandler = null;
        FSize = 0;
        super.FName = "";
        super.FSecured = false;
    }

    @Override
    public void Destroy() {
        // The security handler is owned by this entry and freed with it, before the base class is
        // destroyed.
        Object[] handlerRef = { super.FHandler }; SBUtils.freeAndNil(handlerRef); super.FHandler = (TElCustomDataStorageSecurityHandler) handlerRef[0];
        String[] nameRef = new String[1]; system.fpc_initialize_array_unicodestring(nameRef, 0); nameRef[0] = super.FName; SBUtils.releaseString(nameRef); super.FName = nameRef[0];
        byte[][] eTagRef = new byte[1][]; system.fpc_initialize_array_dynarr(eTagRef, 0); eTagRef[0] = FETag; SBUtils.releaseArray(eTagRef); FETag = eTagRef[0];
        super.Destroy();
    }

    /**
     * The source must be a TElFileDataStorageObject, otherwise error 129030. Size, name,
     * modification time and ETag are copied here.
     */
    @Override
    public void assign(TElCustomDataStorageObject Source) {
        if (!(Source instanceof TElFileDataStorageObject)) {
            throw new EElFileDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
        }
        super.assign(Source);
        FSize = ((TElFileDataStorageObject)Source).FSize;
        super.FName = ((TElFileDataStorageObject)Source).FName;
        FModificationTime = ((TElFileDataStorageObject)Source).FModificationTime;
        // The ETag array is cloned, so each copy owns its own bytes. The modification time refers
        // to the same Date instance as the source.
        FETag = ((TElFileDataStorageObject)Source).FETag == null ? null : ((TElFileDataStorageObject)Source).FETag.clone();
    }

    @Override
    public TElCustomDataStorageObject clone_2() {
        // A fresh entry starts with no handler, so anything the base assign does not set keeps the
        // constructor's defaults.
        TElCustomDataStorageObject result = new TElFileDataStorageObject();
        result.assign(this);
        return result;
    }

    public long getSize() {
        long result = 0;
        result = FSize;
        return result;
    }

    public java.util.Date getModificationTime() {
        java.util.Date result = null;
        result = FModificationTime;
        return result;
    }

    /**
     * Returns the stored array itself, so changes made by the caller also change this entry's
     * ETag.
     */
    public byte[] getETag() {
        byte[] result = new byte[0];
        result = FETag;
        return result;
    }
    protected long FSize;
    protected java.util.Date FModificationTime;
    protected byte[] FETag;
}
