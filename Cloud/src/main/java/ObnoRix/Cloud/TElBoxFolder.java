/*
 * Represents a folder in Box storage, holding its collaborations and sync state. It also offers
 * folder operations: creating subfolders and files, listing contents, deleting, and changing sync
 * state. Each operation builds a parameter or JSON object, hands it to the owning storage, and
 * frees it in a finally block whatever the outcome. load and clear keep FSyncState and the
 * collaborations in line with the server JSON, and assign and clone_2 copy both between instances.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElStream;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElBoxFolder extends TElBoxDataStorageObject {
    /**
     * Created in the storage-taking constructor and freed in Destroy.
     */
    protected TElBoxCollaborations FCollaborations = null;
    protected TSBBoxSyncState FSyncState;

    /**
     * After the base reset, this also empties the collaborations and returns the sync state to
     * bssUnknown.
     */
    protected void clear() {
        super.clear();
        FCollaborations.clear();
        FSyncState = TSBBoxSyncState.bssUnknown;
    }

    /**
     * sync_state is parsed with the current state passed as the default.
     */
    protected void load(TElJsonObject Data, boolean Update) {
        super.load(Data, Update);
        FSyncState = SBBoxDataStorage.strToSyncStateDef(Data.getStringValue("sync_state", ""), FSyncState);
        // On an update, collaborations are emptied only when the JSON explicitly carries
        // has_collaborations as false. A missing key leaves them as they are.
        if (Update && Data.indexOf("has_collaborations") >= 0 && !Data.getBooleanValue("has_collaborations", false)) {
            FCollaborations.clear();
        }
    }

    /**
     * Only the states with ordinals 1 and 3 are accepted; any other state raises
     * SB_CLOUD_ERROR_BAD_PARAMETERS. This method never assigns FSyncState itself, so the new state
     * shows only through what folderUpdate does with this object.
     */
    public final void setSyncState(TSBBoxSyncState Value) {
        TElJsonObject Envelope = null;
        Object[] envelopeHolder;
        // Only the states with ordinals 1 and 3 can be set explicitly
        if (!((Value.fpcOrdinal() == 1) || (Value.fpcOrdinal() == 3))) {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, String.format("Invalid sync state: %s", Value));
        }
        // Requesting the state the folder already has returns without a server call.
        if (Value.fpcOrdinal() == FSyncState.fpcOrdinal()) {
            return;
        }
        Envelope = new TElJsonObject();
        try {
            Envelope.setStringValue("sync_state", SBBoxDataStorage.syncStateToStr(Value));
            // Sends {"sync_state": ...} together with the folder's id and ETag. The field string
            // lists the folder fields passed along with the update.
            getStorage().folderUpdate(super.FID, super.FETag, "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations", Envelope, this);
        } finally {
            envelopeHolder = new Object[1];
            envelopeHolder[0] = Envelope;
            SBUtils.freeAndNil(envelopeHolder);
            Envelope = (TElJsonObject) envelopeHolder[0];
        }
    }

    public TElBoxFolder(TElBoxDataStorage AStorage) {
        super(AStorage);
        TElBoxFolder instance = this;
        FCollaborations = new TElBoxCollaborations(this);
        FSyncState = TSBBoxSyncState.bssUnknown;
    }

    public void Destroy() {
        Object[] collabHolder = new Object[1];
        collabHolder[0] = FCollaborations;
        SBUtils.freeAndNil(collabHolder);
        FCollaborations = (TElBoxCollaborations) collabHolder[0];
        super.Destroy();
    }

    /**
     * Collaborations and sync state are copied only from another TElBoxFolder.
     */
    public void assign(TElCustomDataStorageObject Source) {
        super.assign(Source);
        if (Source instanceof TElBoxFolder) {
            FCollaborations.assign(((TElBoxFolder) Source).FCollaborations);
            FSyncState = ((TElBoxFolder) Source).FSyncState;
        }
    }

    public TElCustomDataStorageObject clone_2() {
        TElCustomDataStorageObject result = null;
        result = new TElBoxFolder( super.FStorage);
        result.assign(this);
        return result;
    }

    /**
     * The new folder is created under this folder's id and filled from the response with Update
     * false. If that load throws, the new folder is freed and the exception rethrown. The response
     * is freed on every path, and the caller receives the folder.
     */
    public final TElBoxFolder createFolder(String Name) {
        TElBoxFolder result = null;
        TElJsonObject Response = null;
        Object[] responseHolder;
        Object[] resultHolder;
        Response =  getStorage().folderCreate(super.FID, Name);
        try {
            result = new TElBoxFolder( super.FStorage);
            try {
                result.load(Response, false);
            } catch (Throwable e) {
                resultHolder = new Object[1];
                resultHolder[0] = result;
                SBUtils.freeAndNil(resultHolder);
                result = (TElBoxFolder) resultHolder[0];
                throw e;
            }
        } finally {
            responseHolder = new Object[1];
            responseHolder[0] = Response;
            SBUtils.freeAndNil(responseHolder);
            Response = (TElJsonObject) responseHolder[0];
        }
        return result;
    }

    /**
     * Passes SBUtils.emptyDateTime() for both the creation and modification times.
     */
    public final TElBoxDataStorageObject createObject(String Name, TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
        TElBoxDataStorageObject result = null;
        result = createObject(Name, Data, SBUtils.emptyDateTime(), SBUtils.emptyDateTime(), Handler);
        return result;
    }

    /**
     * The create parameters name this folder as parent. dsWriteObject gets null as its target
     * object, and the returned object is whatever the storage left in Params.FResult before Params
     * is freed.
     */
    public final TElBoxDataStorageObject createObject(String Name, TElStream Data, Date DataCreatedAt, Date DataModifiedAt, TElCustomDataStorageSecurityHandler Handler) {
        TElBoxDataStorageObject result = null;
        TElBoxCreateParams Params = null;
        Object[] paramsHolder;
        Params = new TElBoxCreateParams(Name, DataCreatedAt, DataModifiedAt, super.FID);
        try {
            ((TElCustomDataStorage) getStorage()).dsWriteObject(Data, 0, null, Params, Handler);
            result = Params.FResult;
        } finally {
            paramsHolder = new Object[1];
            paramsHolder[0] = Params;
            SBUtils.freeAndNil(paramsHolder);
            Params = (TElBoxCreateParams) paramsHolder[0];
        }
        return result;
    }

    /**
     * The folder is handed to dsDeleteObject inside a one-element array. The value written back to
     * Obj is not used afterwards.
     */
    public final void delete(boolean Recursive) {
        TElCustomDataStorageObject Obj = null;
        Obj = this;
        TElCustomDataStorageObject[] objHolder = new TElCustomDataStorageObject[1];
        objHolder[0] = Obj;
        ( getStorage()).dsDeleteObject(objHolder, (TObject) (Object) Boolean.valueOf(Recursive));
        Obj = objHolder[0];
    }

    /**
     * Params carries this folder's id and the field string to request for each listed item. dsList
     * adds the results to Objects, and Params is freed on every path.
     */
    public final void list(TElDataStorageObjectList Objects) {
        TElBoxListParams Params = null;
        Object[] paramsHolder;
        Params = new TElBoxListParams(super.FID, "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,version_number,comment_count,sync_state,has_collaborations", 0, 0);
        try {
            ( getStorage()).dsList(Params, Objects);
        } finally {
            paramsHolder = new Object[1];
            paramsHolder[0] = Params;
            SBUtils.freeAndNil(paramsHolder);
            Params = (TElBoxListParams) paramsHolder[0];
        }
    }

    public TElBoxCollaborations getCollaborations() {
        TElBoxCollaborations result = null;
        result = FCollaborations;
        return result;
    }

    public TSBBoxSyncState getSyncState() {
        TSBBoxSyncState result;
        result = TSBBoxSyncState.bssUnknown;
        result = FSyncState;
        return result;
    }

    public TElBoxFolder() {
        TElBoxFolder instance = this;
    }

    private static final class VirtualCreateProcVar extends FpcBaseProcVarType {
        public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public VirtualCreateProcVar(TMethod meth) {
            super(meth);
        }

        public VirtualCreateProcVar() {
        }

        public final TElBoxFolder invoke(TElBoxDataStorage AStorage) {
            TElBoxFolder result = null;
            Object[] argHolder = new Object[1];
            argHolder[0] = AStorage;
            result = (TElBoxFolder) ((FpcBaseProcVarType) this).invokeObjectFunc(argHolder);
            return result;
        }
    }

    /**
     * Target of the name lookup in create. It ignores c and always builds a TElBoxFolder.
     */
    public static TElBoxFolder create__fpcvirtualclassmethod__(Class c, TElBoxDataStorage AStorage) {
        TElBoxFolder result = null;
        result = new TElBoxFolder(AStorage);
        return result;
    }

    /**
     * argTypes describes the (Class, TElBoxDataStorage) signature of the method named by the
     * string, which is looked up on class c.
     */
    public static TElBoxFolder create(Class c, TElBoxDataStorage AStorage) {
        VirtualCreateProcVar procVar = new VirtualCreateProcVar();
        TElBoxFolder result = null;
        Class[] argTypes = new Class[2];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = Class.class;
        argTypesAlias[1] = TElBoxDataStorage.class;
        ((VirtualCreateProcVar) new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
        result = procVar.invoke(AStorage);
        return result;
    }
}
