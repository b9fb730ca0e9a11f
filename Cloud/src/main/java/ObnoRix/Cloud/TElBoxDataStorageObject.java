/*
 * Holds the metadata of one Box item, either a file or a folder, read from JSON, and turns edits
 * to that item into storage requests. load fills the fields from a JSON object in one of two ways:
 * it replaces everything after clear(), or, when Update is true, merges into the current values.
 * It creates the nested user, shared-link and permissions objects only when the JSON carries them.
 * setDescription, rename, move and transferOwnership each build a small JSON envelope and send it
 * with FID and FETag through fileUpdate or folderUpdate, chosen by whether the instance is a
 * TElBoxFolder. copy, delete, restore, purge and release hand the work to the owning storage,
 * which every operation reaches through getStorage.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElBoxDataStorageObject  extends TElCustomDataStorageObject
{

  /**
   * Item identifier. load overwrites it on every call, even in update mode, because it is read
   * without a fallback value, unlike the other strings.
   */
  protected String FID;

  /**
   * Sent with FID on every update request. load keeps the old value when the JSON has no etag key.
   */
  protected String FETag;

  protected String FSequenceID;

  protected String FDescription;

  /**
   * Byte count read from the size key through getIntegerValue, with the current value as the
   * fallback.
   */
  protected long FSize;

  protected Date FCreatedAt;

  protected Date FModifiedAt;

  /**
   * bosUnknown until an item_status string is mapped by strToObjectStatusDef, which is given the
   * current value as its fallback.
   */
  protected TSBBoxObjectStatus FStatus;

  /**
   * Owning storage, set only by the storage-taking constructor. The no-argument constructor leaves
   * it at Java's default null, so getStorage throws for such an instance.
   */
  protected TElBoxDataStorage FStorage;

  protected Date FContentCreatedAt;

  protected Date FContentModifiedAt;

  protected Date FPurgedAt;

  protected Date FTrashedAt;

  // Owner of the object
  protected TElBoxUserInfo FOwnedBy;

  // User who last modified the object
  protected TElBoxUserInfo FModifiedBy;

  /**
   * Created lazily by loadUserInfo when the JSON has a created_by object; it stays null otherwise.
   */
  protected TElBoxUserInfo FCreatedBy;

  /**
   * Read from the id inside the JSON parent object. move sends a new parent id but does not assign
   * this field itself.
   */
  protected String FParentID;

  /**
   * Built on the first load that carries shared_link, with this object passed to its constructor.
   * Later loads reuse the same instance.
   */
  protected TElBoxSharedLink FSharedLink;

  /**
   * Left at Java's default null by the constructor and created by load or assign only when
   * permissions data is present.
   */
  protected TElBoxDataStorageObjectPermissions FPermissions;

  /**
   * Resets the Box fields to the values the constructor leaves, releasing strings and nested
   * objects. The base-class FName is not touched here.
   */
  protected void clear()
  {
    FContentCreatedAt = SBUtils.emptyDateTime();
    FContentModifiedAt = SBUtils.emptyDateTime();
    FCreatedAt = SBUtils.emptyDateTime();
    FModifiedAt = SBUtils.emptyDateTime();
    FPurgedAt = SBUtils.emptyDateTime();
    FSize = 0;
    FStatus = TSBBoxObjectStatus.bosUnknown;
    FTrashedAt = SBUtils.emptyDateTime();
{ String[] descriptionRef = { FDescription }; SBUtils.releaseString(descriptionRef); FDescription = descriptionRef[0]; }
    // The release goes through a one-element array so the helper can replace the field. The
    // assignment that follows pins the field to the empty string, whatever the helper left.
    FDescription = SBStrUtils.EmptyString;
{ String[] eTagRef = { FETag }; SBUtils.releaseString(eTagRef); FETag = eTagRef[0]; }
    FETag = SBStrUtils.EmptyString;
{ String[] idRef = { FID }; SBUtils.releaseString(idRef); FID = idRef[0]; }
    FID = SBStrUtils.EmptyString;
{ String[] parentIDRef = { FParentID }; SBUtils.releaseString(parentIDRef); FParentID = parentIDRef[0]; }
    FParentID = SBStrUtils.EmptyString;
{ String[] sequenceIDRef = { FSequenceID }; SBUtils.releaseString(sequenceIDRef); FSequenceID = sequenceIDRef[0]; }
    FSequenceID = SBStrUtils.EmptyString;
{ Object[] createdByRef = { FCreatedBy }; SBUtils.freeAndNil(createdByRef); FCreatedBy = (TElBoxUserInfo) createdByRef[0]; }
{ Object[] modifiedByRef = { FModifiedBy }; SBUtils.freeAndNil(modifiedByRef); FModifiedBy = (TElBoxUserInfo) modifiedByRef[0]; }
{ Object[] ownedByRef = { FOwnedBy }; SBUtils.freeAndNil(ownedByRef); FOwnedBy = (TElBoxUserInfo) ownedByRef[0]; }
{ Object[] sharedLinkRef = { FSharedLink }; SBUtils.freeAndNil(sharedLinkRef); FSharedLink = (TElBoxSharedLink) sharedLinkRef[0]; }
{ Object[] permissionsRef = { FPermissions }; SBUtils.freeAndNil(permissionsRef); FPermissions = (TElBoxDataStorageObjectPermissions) permissionsRef[0]; }
  }

  /**
   * Returns the owning storage or throws EElBoxDataStorageError with the not-found code. Every
   * operation below relies on this guard instead of checking for null itself.
   */
  protected final TElBoxDataStorage getStorage()
  {
    TElBoxDataStorage result = null;
    if (FStorage != null)
    {
      result = FStorage;
    }
    else
    {
      throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
    }
    return result;
  }

  /**
   * With Update false the object is cleared first, so keys missing from Data fall back to emptied
   * values. With Update true the current values serve as fallbacks, which gives a merge. For
   * example, an update JSON holding only id, name and etag changes those three fields and keeps
   * size, dates, users and links.
   */
  protected void load(TElJsonObject Data, boolean Update)
  {
    TElJsonObject v = null;
    if (!Update)
    {
      clear();
    }
    // No fallback is given, so FID takes whatever getStringValue yields for a missing id, in
    // update mode as well.
    FID = Data.getStringValue("id");
    super.FName = Data.getStringValue("name", super.FName);
    FDescription = Data.getStringValue("description", FDescription);
    FETag = Data.getStringValue("etag", FETag);
    FSequenceID = Data.getStringValue("sequence_id", FSequenceID);
    FSize = Data.getIntegerValue("size", FSize);
    // A missing item_status becomes an empty string before mapping, and FStatus is the mapper's
    // default.
    FStatus = SBBoxDataStorage.strToObjectStatusDef(Data.getStringValue("item_status", SBStrUtils.EmptyString), FStatus);
    // Each date key is read as a string, empty when absent, and parsed with the field's current
    // value as the fallback.
    FContentCreatedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("content_created_at", SBStrUtils.EmptyString), FContentCreatedAt);
    FContentModifiedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("content_modified_at", SBStrUtils.EmptyString), FContentModifiedAt);
    FCreatedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("created_at", SBStrUtils.EmptyString), FCreatedAt);
    FModifiedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("modified_at", SBStrUtils.EmptyString), FModifiedAt);
    FPurgedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("purged_at", SBStrUtils.EmptyString), FPurgedAt);
    FTrashedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("trashed_at", SBStrUtils.EmptyString), FTrashedAt);
    // Each nested user goes through loadUserInfo, which leaves the field unchanged when the key is
    // absent.
    v = Data.getObjectIfExists("created_by");
    { TElBoxUserInfo[] createdByRef = { FCreatedBy }; loadUserInfo(v, Update, createdByRef); FCreatedBy = createdByRef[0]; }
    v = Data.getObjectIfExists("modified_by");
    { TElBoxUserInfo[] modifiedByRef = { FModifiedBy }; loadUserInfo(v, Update, modifiedByRef); FModifiedBy = modifiedByRef[0]; }
    v = Data.getObjectIfExists("owned_by");
    { TElBoxUserInfo[] ownedByRef = { FOwnedBy }; loadUserInfo(v, Update, ownedByRef); FOwnedBy = ownedByRef[0]; }
    // Only the parent's id is kept. A missing parent key leaves FParentID as it was, which is
    // empty after clear.
    v = Data.getObjectIfExists("parent");
    if (v != null)
    {
      FParentID = v.getStringValue("id", FParentID);
    }
    v = Data.getObjectIfExists("shared_link");
    if (v != null)
    {
      // Reusing the existing link object lets its own load merge the new values in update mode.
      if (FSharedLink == null)
      {
        FSharedLink = new TElBoxSharedLink(this);
      }
      FSharedLink.load(v, Update);
    }
    v = Data.getObjectIfExists("permissions");
    // Without a permissions key, a full load drops any previous permissions object while an update
    // keeps it.
    if (v == null)
    {
      if (!Update)
      {
{ Object[] permissionsRef = { FPermissions }; SBUtils.freeAndNil(permissionsRef); FPermissions = (TElBoxDataStorageObjectPermissions) permissionsRef[0]; }
      }
    }
    else
    {
      if (FPermissions == null)
      {
        FPermissions = new TElBoxDataStorageObjectPermissions(this);
      }
      FPermissions.load(v, Update);
    }
  }

  /**
   * The one-element array acts as an in/out parameter. A new TElBoxUserInfo is created only when
   * the slot is empty, and a null Data leaves the slot untouched.
   */
  protected final void loadUserInfo(TElJsonObject Data, boolean Update, TElBoxUserInfo[] UserInfo)
  {
    if (Data != null)
    {
      if (UserInfo[0] == null)
      {
        UserInfo[0] = new TElBoxUserInfo();
      }
      UserInfo[0].load(Data, Update);
    }
  }

  /**
   * Does nothing when Value equals the current description. Otherwise it sends an envelope holding
   * only a description key, and it never assigns FDescription locally.
   */
  public final void setDescription(String Value)
  {
    TElJsonObject Envelope = null;
    if (!SBStrUtils.stringEquals(FDescription, Value))
    {
      Envelope = new TElJsonObject();
      // The finally block releases the envelope even when the storage call throws.
      try
      {
        Envelope.setStringValue("description", Value);
        // Any instance that is not a TElBoxFolder, including this base class itself, goes through
        // fileUpdate.
        if (!(this instanceof TElBoxFolder))
        {
          // The field lists differ by kind. The file list adds sha1, version_number and
          // comment_count, and the folder list adds folder_upload_email, sync_state and
          // has_collaborations.
          getStorage().fileUpdate(FID, FETag, "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,version_number,comment_count", Envelope, this);
        }
        else
        {
          getStorage().folderUpdate(FID, FETag, "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations", Envelope, this);
        }
      }
      finally
      {
{ Object[] envelopeRef = { Envelope }; SBUtils.freeAndNil(envelopeRef); Envelope = (TElJsonObject) envelopeRef[0]; }
      }
    }
  }

  /**
   * Sets the same empty values that clear uses. FPermissions is not assigned and so stays null.
   */
  public TElBoxDataStorageObject(TElBoxDataStorage AStorage)
  {
    FStorage = AStorage;
    FContentCreatedAt = SBUtils.emptyDateTime();
    FContentModifiedAt = SBUtils.emptyDateTime();
    FCreatedAt = SBUtils.emptyDateTime();
    FCreatedBy = null;
    FDescription = SBStrUtils.EmptyString;
    FETag = SBStrUtils.EmptyString;
    FID = SBStrUtils.EmptyString;
    FModifiedAt = SBUtils.emptyDateTime();
    FModifiedBy = null;
    FOwnedBy = null;
    FParentID = SBStrUtils.EmptyString;
    FPurgedAt = SBUtils.emptyDateTime();
    FSequenceID = SBStrUtils.EmptyString;
    FSharedLink = null;
    FSize = 0;
    FStatus = TSBBoxObjectStatus.bosUnknown;
    FTrashedAt = SBUtils.emptyDateTime();
  }

  /**
   * Nested objects are released first, then the strings, and the base-class Destroy runs last.
   */
  @Override
  public void Destroy()
  {
{ Object[] createdByRef = { FCreatedBy }; SBUtils.freeAndNil(createdByRef); FCreatedBy = (TElBoxUserInfo) createdByRef[0]; }
{ Object[] modifiedByRef = { FModifiedBy }; SBUtils.freeAndNil(modifiedByRef); FModifiedBy = (TElBoxUserInfo) modifiedByRef[0]; }
{ Object[] ownedByRef = { FOwnedBy }; SBUtils.freeAndNil(ownedByRef); FOwnedBy = (TElBoxUserInfo) ownedByRef[0]; }
{ Object[] sharedLinkRef = { FSharedLink }; SBUtils.freeAndNil(sharedLinkRef); FSharedLink = (TElBoxSharedLink) sharedLinkRef[0]; }
{ Object[] permissionsRef = { FPermissions }; SBUtils.freeAndNil(permissionsRef); FPermissions = (TElBoxDataStorageObjectPermissions) permissionsRef[0]; }
{ String[] descriptionRef = { FDescription }; SBUtils.releaseString(descriptionRef); FDescription = descriptionRef[0]; }
{ String[] eTagRef = { FETag }; SBUtils.releaseString(eTagRef); FETag = eTagRef[0]; }
{ String[] idRef = { FID }; SBUtils.releaseString(idRef); FID = idRef[0]; }
{ String[] parentIDRef = { FParentID }; SBUtils.releaseString(parentIDRef); FParentID = parentIDRef[0]; }
{ String[] sequenceIDRef = { FSequenceID }; SBUtils.releaseString(sequenceIDRef); FSequenceID = sequenceIDRef[0]; }
    super.Destroy();
  }

  /**
   * Clears first so that no Box field of the previous state survives. The base assign then copies
   * the shared fields, and a null source or one that is not a TElBoxDataStorageObject stops there
   * with the Box fields left cleared.
   */
  @Override
  public void assign(TElCustomDataStorageObject Source)
  {
    clear();
    super.assign(Source);
    if (Source == null || !(Source instanceof TElBoxDataStorageObject))
    {
      return;
    }
    // Dates are copied through dateTimeClone rather than by reference.
    FContentCreatedAt = SBUtils.dateTimeClone(((TElBoxDataStorageObject) Source).FContentCreatedAt);
    FContentModifiedAt = SBUtils.dateTimeClone(((TElBoxDataStorageObject) Source).FContentModifiedAt);
    FCreatedAt = SBUtils.dateTimeClone(((TElBoxDataStorageObject) Source).FCreatedAt);
    if (((TElBoxDataStorageObject) Source).FCreatedBy != null)
    {
      // Each user info is copied through clone_2 only when the source has one, so a missing user
      // stays null after clear.
      FCreatedBy = ((TElBoxDataStorageObject) Source).FCreatedBy.clone_2();
    }
    // Strings are immutable in Java, so sharing the source's references is enough.
    FDescription = ((TElBoxDataStorageObject) Source).FDescription;
    FETag = ((TElBoxDataStorageObject) Source).FETag;
    FID = ((TElBoxDataStorageObject) Source).FID;
    FModifiedAt = SBUtils.dateTimeClone(((TElBoxDataStorageObject) Source).FModifiedAt);
    if (((TElBoxDataStorageObject) Source).FModifiedBy != null)
    {
      FModifiedBy = ((TElBoxDataStorageObject) Source).FModifiedBy.clone_2();
    }
    if (((TElBoxDataStorageObject) Source).FOwnedBy != null)
    {
      FOwnedBy = ((TElBoxDataStorageObject) Source).FOwnedBy.clone_2();
    }
    FParentID = ((TElBoxDataStorageObject) Source).FParentID;
    if (((TElBoxDataStorageObject) Source).FPermissions != null)
    {
      // Permissions are rebuilt with this object as owner and filled through assign, rather than
      // cloned like the user infos.
      FPermissions = new TElBoxDataStorageObjectPermissions(this);
      FPermissions.assign(((TElBoxDataStorageObject) Source).FPermissions);
    }
    FPurgedAt = SBUtils.dateTimeClone(((TElBoxDataStorageObject) Source).FPurgedAt);
    FSequenceID = ((TElBoxDataStorageObject) Source).FSequenceID;
    if (((TElBoxDataStorageObject) Source).FSharedLink != null)
    {
      FSharedLink = ((TElBoxDataStorageObject) Source).FSharedLink.clone_2();
    }
    // FStorage is not copied, so the target keeps its own storage.
    FSize = ((TElBoxDataStorageObject) Source).FSize;
    FStatus = ((TElBoxDataStorageObject) Source).FStatus;
    FTrashedAt = SBUtils.dateTimeClone(((TElBoxDataStorageObject) Source).FTrashedAt);
  }

  /**
   * Passes an empty string as the new name and returns the object produced by copyObject.
   */
  public final TElBoxDataStorageObject copy(TElBoxFolder Destination)
  {
    TElBoxDataStorageObject result = null;
    result = getStorage().copyObject(this, Destination, SBStrUtils.EmptyString);
    return result;
  }

  public final TElBoxDataStorageObject copy(TElBoxFolder Destination, String NewName)
  {
    TElBoxDataStorageObject result = null;
    result = getStorage().copyObject(this, Destination, NewName);
    return result;
  }

  /**
   * Wraps this object in a one-element array for the batch deleteObject, called through the base
   * storage type.
   */
  public final void delete()
  {
    TElCustomDataStorageObject storageObject = null;
    storageObject = this;
    ((TElCustomDataStorage) getStorage()).deleteObject(new TElCustomDataStorageObject[] { storageObject });
  }

  /**
   * A null destination throws the bad-parameters error without contacting the storage. Otherwise
   * the envelope is {"parent":{"id":<destination ID>}}.
   */
  public final void move(TElBoxFolder Destination)
  {
    TElJsonObject Envelope = null;
    if (Destination != null)
    {
      Envelope = new TElJsonObject();
      try
      {
        // The nested parent object is added first and then fetched back by key so its id can be
        // set.
        Envelope.setValue("parent", new TElJsonObject());
        ((TElJsonObject) Envelope.getValue("parent")).setStringValue("id", ((TElBoxDataStorageObject) Destination).getID());
        if (!(this instanceof TElBoxFolder))
        {
          getStorage().fileUpdate(FID, FETag, "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,version_number,comment_count", Envelope, this);
        }
        else
        {
          getStorage().folderUpdate(FID, FETag, "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations", Envelope, this);
        }
      }
      finally
      {
{ Object[] envelopeRef = { Envelope }; SBUtils.freeAndNil(envelopeRef); Envelope = (TElJsonObject) envelopeRef[0]; }
      }
      // Returning here skips the throw below, which is reached only when the destination is null.
      return;
    }
    throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
  }

  /**
   * Hands this object to releaseObject, called through the base storage type.
   */
  public final void release()
  {
    TElCustomDataStorageObject storageObject = null;
    storageObject = this;
    ((TElCustomDataStorage) getStorage()).releaseObject(storageObject);
  }

  /**
   * Compares against the base-class FName and does nothing for an unchanged name. Like
   * setDescription, it does not assign FName locally.
   */
  public final void rename(String NewName)
  {
    TElJsonObject Envelope = null;
    if (!SBStrUtils.stringEquals(super.FName, NewName))
    {
      Envelope = new TElJsonObject();
      try
      {
        Envelope.setStringValue("name", NewName);
        if (!(this instanceof TElBoxFolder))
        {
          getStorage().fileUpdate(FID, FETag, "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,version_number,comment_count", Envelope, this);
        }
        else
        {
          getStorage().folderUpdate(FID, FETag, "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations", Envelope, this);
        }
      }
      finally
      {
{ Object[] envelopeRef = { Envelope }; SBUtils.freeAndNil(envelopeRef); Envelope = (TElJsonObject) envelopeRef[0]; }
      }
    }
  }

  /**
   * Calls restoreObject with a null destination and an empty name.
   */
  public final void restore()
  {
    restore(null, SBStrUtils.EmptyString);
  }

  public final void restore(TElBoxFolder Destination, String NewName)
  {
    getStorage().restoreObject(this, Destination, NewName);
  }

  /**
   * Unlike delete, the array is typed as Box objects and goes to purgeObject on TElBoxDataStorage.
   */
  public final void purge()
  {
    TElBoxDataStorageObject storageObject = null;
    storageObject = this;
    getStorage().purgeObject(new TElBoxDataStorageObject[] { storageObject });
  }

  /**
   * Sends {"owned_by":{"id":<new owner ID>}} with no equality check, so a request is made even for
   * the current owner. NewOwner must be non-null, since getID is called on it.
   */
  public final void transferOwnership(TElBoxUserInfo NewOwner)
  {
    TElJsonObject Envelope = null;
    Envelope = new TElJsonObject();
    try
    {
      Envelope.setValue("owned_by", new TElJsonObject());
      ((TElJsonObject) Envelope.getValue("owned_by")).setStringValue("id", NewOwner.getID());
      if (!(this instanceof TElBoxFolder))
      {
        getStorage().fileUpdate(FID, FETag, "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,version_number,comment_count", Envelope, this);
      }
      else
      {
        getStorage().folderUpdate(FID, FETag, "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations", Envelope, this);
      }
    }
    finally
    {
{ Object[] envelopeRef = { Envelope }; SBUtils.freeAndNil(envelopeRef); Envelope = (TElJsonObject) envelopeRef[0]; }
    }
  }

  // Time when content was created
  public Date getContentCreatedAt()
  {
    Date result = null;
    // Returns the stored Date itself, not a copy, so a caller that mutates it also changes this
    // object.
    result = FContentCreatedAt;
    return result;
  }

  // Time when content was modified
  public Date getContentModifiedAt()
  {
    Date result = null;
    result = FContentModifiedAt;
    return result;
  }

  // Time when object was created
  public Date getCreatedAt()
  {
    Date result = null;
    result = FCreatedAt;
    return result;
  }

  // Information about user who created the object
  public TElBoxUserInfo getCreatedBy()
  {
    // Null until load or assign fills it.
    TElBoxUserInfo result = null;
    result = FCreatedBy;
    return result;
  }

  // Object description
  public String getDescription()
  {
    String result = "";
    result = FDescription;
    return result;
  }

  // HTTP Etag
  public String getETag()
  {
    String result = "";
    result = FETag;
    return result;
  }

  // Box ID of the object
  public String getID()
  {
    String result = "";
    result = FID;
    return result;
  }

  // Time when object was modified
  public Date getModifiedAt()
  {
    Date result = null;
    result = FModifiedAt;
    return result;
  }

  // Information about user who last modified the object
  public TElBoxUserInfo getModifiedBy()
  {
    TElBoxUserInfo result = null;
    result = FModifiedBy;
    return result;
  }

  // Information about object owner
  public TElBoxUserInfo getOwnedBy()
  {
    TElBoxUserInfo result = null;
    // Null when the item was loaded without an owned_by object.
    result = FOwnedBy;
    return result;
  }

  // ID of the parent folder of the current object
  public String getParentID()
  {
    String result = "";
    result = FParentID;
    return result;
  }

  // Time when object was purged
  public Date getPurgedAt()
  {
    Date result = null;
    result = FPurgedAt;
    return result;
  }

  // Box sequence ID of the object, if available
  public String getSequenceID()
  {
    String result = "";
    result = FSequenceID;
    return result;
  }

  // Shared link parameters
  public TElBoxSharedLink getSharedLink()
  {
    TElBoxSharedLink result = null;
    // Null until a load carries shared_link or assign copies one.
    result = FSharedLink;
    return result;
  }

  // Size of the object, in bytes
  public long getSize()
  {
    long result = 0;
    result = FSize;
    return result;
  }

  // Status of the item
  public TSBBoxObjectStatus getStatus()
  {
    TSBBoxObjectStatus result = TSBBoxObjectStatus.bosUnknown;
    // bosUnknown unless a loaded or assigned status replaced it.
    result = FStatus;
    return result;
  }

  // Time when object was trashed
  public Date getTrashedAt()
  {
    Date result = null;
    result = FTrashedAt;
    return result;
  }

  /**
   * Leaves FStorage null, so every storage-backed operation on such an instance throws from
   * getStorage.
   */
  public TElBoxDataStorageObject() {
    super();
  }

  /**
   * Ignores c and always constructs the base class. create looks up this method name on c by
   * reflection, so a class declaring its own method of this name is reached that way.
   */
  public static TElBoxDataStorageObject create__fpcvirtualclassmethod__(Class<? extends TElBoxDataStorageObject> c, TElBoxDataStorage AStorage)
  {
    TElBoxDataStorageObject result;
    result = new TElBoxDataStorageObject(AStorage);
    return result;
  }

  // Dispatches to the create__fpcvirtualclassmethod__ of the given class via reflection
  public static TElBoxDataStorageObject create(Class<? extends TElBoxDataStorageObject> c, TElBoxDataStorage AStorage)
    {  VirtualCreateProcVar procVar = new VirtualCreateProcVar();
       
       // lookup is built from c, the method name and the parameter types (Class,
       // TElBoxDataStorage). fpcDeepCopy copies it into procVar, and invoke passes only AStorage.
       @SuppressWarnings("unchecked")
       VirtualCreateProcVar lookup = new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElBoxDataStorage.class });
       lookup.fpcDeepCopy(procVar);
       return procVar.invoke(AStorage); }

   /**
    * Typed wrapper over FpcBaseProcVarType that gives create an invoke returning
    * TElBoxDataStorageObject.
    */
   private static final class VirtualCreateProcVar extends FpcBaseProcVarType
   {
      public VirtualCreateProcVar() { }
      public VirtualCreateProcVar(TMethod meth) { super(meth); }
      public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
      {
         super(inst, methodName, argTypes);
      }
      
      /**
       * Casts the untyped result of invokeObjectFunc to the base type, so a target returning any
       * other type fails the cast.
       */
      public final TElBoxDataStorageObject invoke(TElBoxDataStorage AStorage)
           { TElBoxDataStorageObject result = null;
              result = (TElBoxDataStorageObject)invokeObjectFunc(new Object[] { AStorage }); return result; }
   }
}
