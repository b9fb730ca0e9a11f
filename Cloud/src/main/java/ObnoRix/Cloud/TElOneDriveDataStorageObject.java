/*
 * Keeps a local record of one cloud drive item's metadata, filled from JSON and exposed through
 * getters. load either rebuilds the record from a JSON object or overlays only the keys that are
 * present, turning three time strings into dates and passing nested data to the sender and
 * comments helpers. Every operation that acts on the remote item (copy, move, rename, delete,
 * refresh, release and setting the description) goes through getStorage, which throws when no
 * storage is linked. assign, clone_2 and clear copy or reset the whole record, and Destroy frees
 * the helpers and string fields before calling the parent.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOneDriveDataStorageObject extends TElCustomDataStorageObject
{
    protected Date FClientUpdatedTime;
    protected TElOneDriveComments FComments;
    protected Date FCreatedTime;
    protected String FDescription;
    protected TElOneDriveFriend FFrom;
    protected String FID;
    protected boolean FIsEmbeddable;
    protected String FLink;
    protected String FParentID;
    protected String FSharedWith;
    protected long FSize;
    protected TElOneDriveDataStorage FStorage;
    protected String FType;
    protected Date FUpdatedTime;
    protected String FUploadLocation;

    /**
     * Always throws, so callers never continue past it; the message names both classes, as in
     * Cannot assign a "X" to a "Y".
     */
    protected final void assignError(TObject Source, TObject Target)
    {
        throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS,
            "Cannot assign a \"%s\" to a \"%s\"", SBOneDriveDataStorage.getObjectClassName(Source), 
            SBOneDriveDataStorage.getObjectClassName(Target));
    }

    /**
     * With Update false the record is cleared first and id and name are read with no fallback;
     * with Update true every key missing from Data keeps the current field value, because that
     * value is passed as the getter's default.
     */
    protected void load(TElJsonObject Data, boolean Update)
    {
        String S = "";
        TElJsonObject Obj = null;
        if (!Update)
        {
            clear();
            FID = Data.getStringValue("id");
            FName = Data.getStringValue("name");
        }
        else
        {
            FID = Data.getStringValue("id", FID);
            FName = Data.getStringValue("name", FName);
        }
        // From here on both modes use the current value as the default, so in non-update mode a
        // missing key leaves the value clear() just set.
        FType = Data.getStringValue("type", FType);
        FDescription = Data.getStringValue("description", FDescription);
        FIsEmbeddable = Data.getBooleanValue("is_embeddable", FIsEmbeddable);
        FLink = Data.getStringValue("link", FLink);
        FParentID = Data.getStringValue("parent_id", FParentID);
        // A missing size key leaves FSize unchanged; the integer read is stored in a long.
        FSize = Data.getIntegerValue("size", FSize);
        FUploadLocation = Data.getStringValue("upload_location", FUploadLocation);
        // Both nested objects are optional: FFrom is reloaded, and FSharedWith reread from the
        // object's access key, only when the object exists.
        Obj = Data.getObjectIfExists("from");
        if (Obj != null)
            FFrom.load(Obj);
        Obj = Data.getObjectIfExists("shared_with");
        if (Obj != null)
            FSharedWith = Obj.getStringValue("access", FSharedWith);
        // An empty or missing time string leaves the stored date as it is; otherwise the parser
        // writes into the one-element array and dates[0] is stored.
        S = Data.getStringValue("created_time", SBStrUtils.EmptyString);
        if (!SBStrUtils.stringIsEmpty(S))
        {
            Date[] dates = new Date[1];
            SBOneDriveDataStorage.tryOneDriveStrToDateTime(S, dates);
            FCreatedTime = dates[0];
        }
        S = Data.getStringValue("updated_time", SBStrUtils.EmptyString);
        if (!SBStrUtils.stringIsEmpty(S))
        {
            Date[] dates = new Date[1];
            SBOneDriveDataStorage.tryOneDriveStrToDateTime(S, dates);
            FUpdatedTime = dates[0];
        }
        S = Data.getStringValue("client_updated_time", SBStrUtils.EmptyString);
        if (!SBStrUtils.stringIsEmpty(S))
        {
            Date[] dates = new Date[1];
            SBOneDriveDataStorage.tryOneDriveStrToDateTime(S, dates);
            FClientUpdatedTime = dates[0];
        }
        // The comments helper reads from the same top-level object, not from a nested key, and it
        // runs in both modes.
        FComments.load(Data);
    }

    /**
     * Acts only when the value differs. It sends a JSON object holding just the description to the
     * storage, then overlays that object with load(Json, true), so the local field changes without
     * a refresh. For example, setting "notes" while FDescription is empty sends
     * {"description":"notes"} and sets FDescription to "notes", while fields whose keys are absent
     * keep their values.
     */
    public final void setDescription(String Value)
    {
        TElJsonObject Json = null;

        if (!SBStrUtils.stringEquals(FDescription, Value))
        {
            Json = new TElJsonObject();
            try
            {
                Json.setStringValue("description", Value);
                getStorage().setObjectProperties(this, Json);
                load(Json, true);
            }
            finally
            {
                // The finally block frees the JSON object even if the storage call throws. The
                // one-element array lets freeAndNil replace the reference, and Json takes back
                // whatever it leaves there.
                Object[] jsonHolder = new Object[1];
                jsonHolder[0] = Json;
                SBUtils.freeAndNil(jsonHolder);
                Json = (TElJsonObject)jsonHolder[0];
            }
        }
    }

    /**
     * Every remote operation starts here. A record with no storage, such as one built with the
     * no-argument constructor, fails with a storage-not-found error instead of a null dereference.
     */
    public final TElOneDriveDataStorage getStorage()
    {
        TElOneDriveDataStorage result = null;
        if (FStorage != null)
        {
            result = FStorage;
            return result;
        }
        else
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND,
                "OneDrive data storage not found");
    }

    /**
     * Sets every field to an empty value, so the getters return empty strings and empty dates
     * rather than null. The comments helper receives this object as its owner.
     */
    public TElOneDriveDataStorageObject(TElOneDriveDataStorage AStorage)
    {
        
        FStorage = AStorage;
        FComments = new TElOneDriveComments(this);
        FFrom = new TElOneDriveFriend();
        FClientUpdatedTime = SBUtils.emptyDateTime();
        FCreatedTime = SBUtils.emptyDateTime();
        FDescription = SBStrUtils.EmptyString;
        FID = SBStrUtils.EmptyString;
        FIsEmbeddable = false;
        FLink = SBStrUtils.EmptyString;
        FParentID = SBStrUtils.EmptyString;
        FSharedWith = SBStrUtils.EmptyString;
        FType = SBStrUtils.EmptyString;
        FUpdatedTime = SBUtils.emptyDateTime();
        FUploadLocation = SBStrUtils.EmptyString;
    }

    /**
     * Frees both helpers through one-element holder arrays, then passes each string field through
     * releaseString in the same way and writes back what it leaves. The storage link is dropped
     * before the parent's Destroy runs.
     */
    public void Destroy()
    {
        Object[] fromHolder = new Object[1];
        fromHolder[0] = FFrom;
        SBUtils.freeAndNil(fromHolder);
        FFrom = (TElOneDriveFriend)fromHolder[0];
        Object[] commentsHolder = new Object[1];
        commentsHolder[0] = FComments;
        SBUtils.freeAndNil(commentsHolder);
        FComments = (TElOneDriveComments)commentsHolder[0];
        String[] descriptionCell = new String[1];
        system.fpc_initialize_array_unicodestring(descriptionCell, 0);
        String[] descriptionRef = descriptionCell;
        descriptionRef[0] = FDescription;
        SBUtils.releaseString(descriptionRef);
        FDescription = descriptionRef[0];
        String[] idCell = new String[1];
        system.fpc_initialize_array_unicodestring(idCell, 0);
        String[] idRef = idCell;
        idRef[0] = FID;
        SBUtils.releaseString(idRef);
        FID = idRef[0];
        String[] linkCell = new String[1];
        system.fpc_initialize_array_unicodestring(linkCell, 0);
        String[] linkRef = linkCell;
        linkRef[0] = FLink;
        SBUtils.releaseString(linkRef);
        FLink = linkRef[0];
        String[] parentIdCell = new String[1];
        system.fpc_initialize_array_unicodestring(parentIdCell, 0);
        String[] parentIdRef = parentIdCell;
        parentIdRef[0] = FParentID;
        SBUtils.releaseString(parentIdRef);
        FParentID = parentIdRef[0];
        String[] sharedWithCell = new String[1];
        system.fpc_initialize_array_unicodestring(sharedWithCell, 0);
        String[] sharedWithRef = sharedWithCell;
        sharedWithRef[0] = FSharedWith;
        SBUtils.releaseString(sharedWithRef);
        FSharedWith = sharedWithRef[0];
        String[] typeCell = new String[1];
        system.fpc_initialize_array_unicodestring(typeCell, 0);
        String[] typeRef = typeCell;
        typeRef[0] = FType;
        SBUtils.releaseString(typeRef);
        FType = typeRef[0];
        String[] uploadLocationCell = new String[1];
        system.fpc_initialize_array_unicodestring(uploadLocationCell, 0);
        String[] uploadLocationRef = uploadLocationCell;
        uploadLocationRef[0] = FUploadLocation;
        SBUtils.releaseString(uploadLocationRef);
        FUploadLocation = uploadLocationRef[0];
        FStorage = null;
        super.Destroy();
    }

    /**
     * Rejects any source that is not this class or a subclass before touching a field, so a failed
     * assign leaves this object unchanged. The parent's fields are copied first. Dates go through
     * dateTimeClone rather than being shared by reference, and the helpers copy through their own
     * assign. FStorage is not copied.
     */
    public void assign(TElCustomDataStorageObject Source)
    {
        if (!(Source instanceof TElOneDriveDataStorageObject))
            assignError(Source, this);
        super.assign(Source);
        FComments.assign(((TElOneDriveDataStorageObject)Source).getComments());
        FFrom.assign(((TElOneDriveDataStorageObject)Source).FFrom);
        FClientUpdatedTime = SBUtils.dateTimeClone(((TElOneDriveDataStorageObject)Source).FClientUpdatedTime);
        FCreatedTime = SBUtils.dateTimeClone(((TElOneDriveDataStorageObject)Source).FCreatedTime);
        FDescription = ((TElOneDriveDataStorageObject)Source).FDescription;
        FID = ((TElOneDriveDataStorageObject)Source).FID;
        FIsEmbeddable = ((TElOneDriveDataStorageObject)Source).FIsEmbeddable;
        FLink = ((TElOneDriveDataStorageObject)Source).FLink;
        FParentID = ((TElOneDriveDataStorageObject)Source).FParentID;
        FSharedWith = ((TElOneDriveDataStorageObject)Source).FSharedWith;
        // Size is taken through the overridable getSize rather than the field.
        FSize = ((TElOneDriveDataStorageObject)Source).getSize();
        FType = ((TElOneDriveDataStorageObject)Source).FType;
        FUpdatedTime = SBUtils.dateTimeClone(((TElOneDriveDataStorageObject)Source).FUpdatedTime);
        FUploadLocation = ((TElOneDriveDataStorageObject)Source).FUploadLocation;
    }

    /**
     * Resets comments, sender, all three times, the embeddable flag, description, id, link,
     * parent id, type, upload location, sharing and size.
     */
    public void clear()
    {
        // The three dates, the strings below and size are reset here. The name is not, and load's
        // non-update path sets it right after calling this.
        FComments.clear();
        FFrom.clear();
        FClientUpdatedTime = SBUtils.emptyDateTime();
        FCreatedTime = SBUtils.emptyDateTime();
        FUpdatedTime = SBUtils.emptyDateTime();
        FIsEmbeddable = false;
        // Description, id, link and parent id go through releaseString via one-element arrays and
        // take back what it leaves. Type, upload location and sharing are set straight to the
        // empty string.
        String[] descriptionCell = new String[1];
        system.fpc_initialize_array_unicodestring(descriptionCell, 0);
        String[] descriptionRef = descriptionCell;
        descriptionRef[0] = FDescription;
        SBUtils.releaseString(descriptionRef);
        FDescription = descriptionRef[0];
        String[] idCell = new String[1];
        system.fpc_initialize_array_unicodestring(idCell, 0);
        String[] idRef = idCell;
        idRef[0] = FID;
        SBUtils.releaseString(idRef);
        FID = idRef[0];
        String[] linkCell = new String[1];
        system.fpc_initialize_array_unicodestring(linkCell, 0);
        String[] linkRef = linkCell;
        linkRef[0] = FLink;
        SBUtils.releaseString(linkRef);
        FLink = linkRef[0];
        String[] parentIdCell = new String[1];
        system.fpc_initialize_array_unicodestring(parentIdCell, 0);
        String[] parentIdRef = parentIdCell;
        parentIdRef[0] = FParentID;
        SBUtils.releaseString(parentIdRef);
        FParentID = parentIdRef[0];
        FType = SBStrUtils.EmptyString;
        FUploadLocation = SBStrUtils.EmptyString;
        FSharedWith = SBStrUtils.EmptyString;
        FSize = 0;
    }

    /**
     * The new object is linked to the same storage and then filled by assign. Because the
     * constructor built its own helpers, the copy receives helper data without sharing the helper
     * objects.
     */
    public TElCustomDataStorageObject clone_2()
    {
        Object placeholder = null;
        TElCustomDataStorageObject result = new TElOneDriveDataStorageObject(FStorage);
        result.assign(this);
        return result;
    }

    public final TElOneDriveDataStorageObject copy(TElOneDriveFolder Destination)
    {
        Object placeholder = null;
        // The returned object comes from the storage's copyObject, not from this instance.
        TElOneDriveDataStorageObject result = getStorage().copyObject(this, Destination);
        return result;
    }

    public final void delete()
    {
        TElCustomDataStorageObject Obj = null;

        // deleteObject takes an array, so this object is sent as a batch of one through the base
        // storage type.
        Obj = this;
        ((TElCustomDataStorage)getStorage()).deleteObject(new TElCustomDataStorageObject[] { Obj });
    }

    public final void move(TElOneDriveFolder Destination)
    {
        // The storage performs the move and receives this object and the target folder.
        getStorage().moveObject(this, Destination);
    }

    public final void refresh()
    {
        // Refreshing is left to the storage, which is passed this object to update.
        getStorage().refreshObject(this);
    }

    public final void release()
    {
        TElCustomDataStorageObject Obj = null;

        // Passed to releaseObject on the base storage type, like delete.
        Obj = this;
        ((TElCustomDataStorage)getStorage()).releaseObject(Obj);
    }

    public final void rename(String NewName)
    {
        // The storage does the rename; this method does not change FName itself.
        getStorage().renameObject(this, NewName);
    }

    public Date getClientUpdatedTime()
    {
        Date result = null;
        result = FClientUpdatedTime;
        return result;
    }

    public TElOneDriveComments getComments()
    {
        TElOneDriveComments result = null;
        result = FComments;
        return result;
    }

    public Date getCreatedTime()
    {
        Date result = null;
        result = FCreatedTime;
        return result;
    }

    public String getDescription()
    {
        String result = "";
        result = FDescription;
        return result;
    }

    public TElOneDriveFriend getFrom()
    {
        TElOneDriveFriend result = null;
        result = FFrom;
        return result;
    }

    public String getID()
    {
        String result = "";
        result = FID;
        return result;
    }

    public boolean getIsEmbeddable()
    {
        boolean result = false;
        result = FIsEmbeddable;
        return result;
    }

    public String getLink()
    {
        String result = "";
        result = FLink;
        return result;
    }

    /**
     * Holds the JSON type key; subclasses preset it, for example to "file" in TElOneDriveFile.
     */
    public String getObjectType()
    {
        String result = "";
        result = FType;
        return result;
    }

    public String getParentID()
    {
        String result = "";
        result = FParentID;
        return result;
    }

    public String getSharedWith()
    {
        String result = "";
        result = FSharedWith;
        return result;
    }

    public long getSize()
    {
        long result = 0;
        result = FSize;
        return result;
    }

    public Date getUpdatedTime()
    {
        Date result = null;
        result = FUpdatedTime;
        return result;
    }

    public String getUploadLocation()
    {
        String result = "";
        result = FUploadLocation;
        return result;
    }

    /**
     * Leaves every field at its Java default (null, false or zero), unlike the storage
     * constructor, so getStorage throws on such an object.
     */
    public TElOneDriveDataStorageObject()
    {
    }

    /**
     * Static factory that create binds by name; it ignores c and builds a base instance linked to
     * AStorage.
     */
    public static TElOneDriveDataStorageObject create__fpcvirtualclassmethod__(Class<? extends TElOneDriveDataStorageObject> c, TElOneDriveDataStorage AStorage)
    {
        Object placeholder = null;
        TElOneDriveDataStorageObject result = new TElOneDriveDataStorageObject(AStorage);
        return result;
    }

    /**
     * A callable bound to a named method; invoke sends the storage as a one-element argument array
     * and casts the result.
     */
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
        public VirtualClassMethodProcVar(TMethod meth) { super(meth); }
        public VirtualClassMethodProcVar() { super(); }
        
        public final TElOneDriveDataStorageObject invoke(TElOneDriveDataStorage AStorage)
        {
            TElOneDriveDataStorageObject result = null;
            result = (TElOneDriveDataStorageObject)invokeObjectFunc(new Object[] { AStorage });
            return result;
        }
    }

    /**
     * Binds the static method named create__fpcvirtualclassmethod__ with parameter types (Class,
     * storage) on class c, deep-copies that binding into procVar, then calls it with the storage.
     */
    public static TElOneDriveDataStorageObject create(Class<? extends TElOneDriveDataStorageObject> c, TElOneDriveDataStorage AStorage)
    {
        TElOneDriveDataStorageObject.VirtualClassMethodProcVar procVar = new TElOneDriveDataStorageObject.VirtualClassMethodProcVar();
        Object placeholder = null;
        ((TElOneDriveDataStorageObject.VirtualClassMethodProcVar)new TElOneDriveDataStorageObject.VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElOneDriveDataStorage.class }))
            .fpcDeepCopy(procVar);
        TElOneDriveDataStorageObject result = procVar.invoke(AStorage);
        return result;
    }
}
