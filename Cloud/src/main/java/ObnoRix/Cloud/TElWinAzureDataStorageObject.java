/*
 * Keeps a local copy of one stored object's properties and forwards every remote action on it to
 * the storage component. These actions are delete, exists, refresh, read, readBlock, write, copy,
 * ACL access, ETags, resize and signature creation, and each one goes through getStorage, which
 * throws when no storage was given. Some overloads hand the storage this object itself, and others
 * pass FContainerName and the inherited FName. The fields get their starting values from init,
 * which either constructor calls once the lists exist. assign copies most fields from another
 * object of this class, and clone_2 relies on it.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBString;

import java.util.Date;

/**
 * A local snapshot of one stored object's properties. All remote work is delegated to the storage
 * component given at construction.
 */
public class TElWinAzureDataStorageObject extends TElCustomDataStorageObject
{
  /**
   * Reached only through getStorage. clone_2 gives its copy this same reference, so both objects
   * send their requests through one storage instance.
   */
  protected TElWinAzureDataStorage FStorage;
  /**
   * Together with the inherited FName, this names the object for the overloads that pass names
   * instead of the object. init leaves it alone and assign copies it.
   */
  protected String FContainerName;
  /**
   * A reference to a mutable Date. assign copies the reference and does not make a new Date, so
   * after assign both objects hold the same instance.
   */
  protected Date FLastModified;
  /**
   * Starts as false in init and is copied by assign. No method here sets it.
   */
  protected boolean FLocked;
  protected String FETag;
  protected long FSize;
  /**
   * Starts at 0 in init, while FSize starts at -1. A zero here therefore does not show whether the
   * value was ever set.
   */
  protected long FAllocatedSize;
  protected String FContentType;
  protected String FContentEncoding;
  protected String FContentLanguage;
  protected String FContentMD5;
  protected long FSequenceNumber;
  /**
   * Set to "" by init. assign does not copy it, so an object filled by assign keeps its earlier
   * value.
   */
  protected String FCopyStatus;
  protected String FLeaseStatus;
  /**
   * Created by each constructor and freed in Destroy. assign and init fill or clear this same list
   * and never replace it.
   */
  protected TElStringList FMetadata;
  /**
   * init sets it to SBUtils.emptyArray() instead of null. assign is the only other place it
   * changes here.
   */
  protected byte[] FPlainSecMetadata;
  /**
   * Created by the constructors and freed in Destroy. Neither init nor assign touches it, so a
   * clone_2 copy starts with an empty header list whatever the source held.
   */
  protected TElStringList FCustomHeaders;

  protected final TElWinAzureDataStorage getStorage()
  {
    TElWinAzureDataStorage result = null;
    // Every remote operation goes through this check. An object without a storage fails with error
    // 129043 here rather than with a null dereference. The no-argument constructor leaves FStorage
    // null.
    if (FStorage != null)
      result = FStorage;
    else
      throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Windows Azure storage component not found");
    return result;
  }

  protected final void init()
  {
    // Because this is the current time and not null, an object made by either constructor starts
    // with a date. getLastModified returns null only for an object from the no-argument
    // constructor that was never assigned.
    FLastModified = new Date();
    FETag = "";
    // Using -1 rather than 0 keeps an unset size apart from a real zero-length object.
    FSize = -1;
    FContentType = "";
    FContentEncoding = "";
    FContentLanguage = "";
    FContentMD5 = "";
    FLocked = false;
    FSequenceNumber = 0;
    FAllocatedSize = 0;
    // This clears the list rather than replacing it, so FMetadata must already exist. Both
    // constructors create it before calling init.
    FMetadata.clear();
    FCopyStatus = "";
    FLeaseStatus = "";
    // A zero-length array instead of null, so code reading this field after init gets an array.
    FPlainSecMetadata = SBUtils.emptyArray();
  }

  public TElWinAzureDataStorageObject(TElWinAzureDataStorage Storage)
  {
    super();
    // A null storage is accepted here. The failure only appears later, when a method calls
    // getStorage.
    FStorage = Storage;
    // The lists must be created before init(), which clears FMetadata.
    FMetadata = new TElStringList();
    FCustomHeaders = new TElStringList();
    init();
  }

  /**
   * This is the form used when container and name are known up front. The name-based overloads
   * need both FContainerName and FName to be set.
   */
  public TElWinAzureDataStorageObject(TElWinAzureDataStorage Storage, String ContainerName, String Name)
  {
    super();
    FStorage = Storage;
    FMetadata = new TElStringList();
    FCustomHeaders = new TElStringList();
    FContainerName = ContainerName;
    // The name goes on the base field before init(), which does not touch FName.
    super.FName = Name;
    init();
  }

  public void Destroy()
  {
    // freeAndNil receives the reference through a one-element array so it can replace it. The
    // field then takes back whatever the call left there.
    Object[] objHolder_local0 = new Object[1];
    objHolder_local0[0] = FMetadata;
    SBUtils.freeAndNil(objHolder_local0);
    FMetadata = (TElStringList) objHolder_local0[0];
    Object[] objHolder_local1 = new Object[1];
    objHolder_local1[0] = FCustomHeaders;
    SBUtils.freeAndNil(objHolder_local1);
    FCustomHeaders = (TElStringList) objHolder_local1[0];
    super.Destroy();
  }

  public void assign(final TElCustomDataStorageObject Source)
  {
    // The type is checked before any field changes, so a rejected source leaves this object
    // unchanged.
    if (!(Source instanceof TElWinAzureDataStorageObject))
      throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
    // The base part is copied first, and the fields of this class are then overwritten from the
    // same source.
    super.assign(Source);
    FContainerName = ((TElWinAzureDataStorageObject) Source).FContainerName;
    // The name is set explicitly after super.assign, so it always matches the source's.
    super.FName = ((TElWinAzureDataStorageObject) Source).FName;
    // The Date is shared with the source, so changing it through either object changes both.
    FLastModified = ((TElWinAzureDataStorageObject) Source).FLastModified;
    FETag = ((TElWinAzureDataStorageObject) Source).FETag;
    FSize = ((TElWinAzureDataStorageObject) Source).FSize;
    FContentType = ((TElWinAzureDataStorageObject) Source).FContentType;
    FContentEncoding = ((TElWinAzureDataStorageObject) Source).FContentEncoding;
    FContentLanguage = ((TElWinAzureDataStorageObject) Source).FContentLanguage;
    FContentMD5 = ((TElWinAzureDataStorageObject) Source).FContentMD5;
    FLocked = ((TElWinAzureDataStorageObject) Source).FLocked;
    FSequenceNumber = ((TElWinAzureDataStorageObject) Source).FSequenceNumber;
    FAllocatedSize = ((TElWinAzureDataStorageObject) Source).FAllocatedSize;
    // This fills the existing list instead of taking the source's. References returned earlier by
    // getMetadata therefore stay attached to this object.
    FMetadata.assign(((TElWinAzureDataStorageObject) Source).FMetadata);
    FPlainSecMetadata = SBUtils.cloneArray(((TElWinAzureDataStorageObject) Source).FPlainSecMetadata);
  }

  public TElCustomDataStorageObject clone_2()
  {
    Object placeholder = null;
    // The clone is built on the same storage component, so its remote calls go through the same
    // instance.
    TElCustomDataStorageObject result = new TElWinAzureDataStorageObject(FStorage);
    // The source is this object, so assign's type check always passes here. The copy gets every
    // field assign handles, and keeps init's values for FCopyStatus, FLeaseStatus and
    // FCustomHeaders.
    result.assign(this);
    return result;
  }

  public final void delete()
  {
    // Only a request is sent. The local fields keep their values after the remote object is
    // deleted.
    getStorage().deleteObject(FContainerName, super.FName);
  }

  public final void delete(String SharedAccessSignature)
  {
    getStorage().deleteObject(FContainerName, super.FName, SharedAccessSignature);
  }

  public final boolean exists()
  {
    int count = 0;
    boolean result = false;
    // The answer comes from the storage each time, and nothing is cached on this object.
    result = getStorage().objectExists(FContainerName, super.FName);
    return result;
  }

  public final boolean exists(String SharedAccessSignature)
  {
    int count = 0;
    boolean result = false;
    result = getStorage().objectExists(FContainerName, super.FName, SharedAccessSignature);
    return result;
  }

  public final void refresh()
  {
    // The object itself is passed, not its container and name, so the storage receives this
    // instance.
    getStorage().refreshObject(this);
  }

  public final void refresh(String SharedAccessSignature)
  {
    getStorage().refreshObject(this, SharedAccessSignature);
  }

  /**
   * Casting to the base type limits overload resolution to the methods declared there. The call
   * still dispatches to the storage's own override.
   */
  public final void write(TElStream Data, TElCustomDataStorageSecurityHandler Handler)
  {
    ((TElCustomDataStorage) getStorage()).writeObject(this, Data, Handler);
  }

  public final void write(TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler)
  {
    // A null goes in the argument slot between Metadata and Handler, so this overload cannot set
    // that argument.
    getStorage().writeObject(this, Data, ContentType, ContentEncoding, ContentLanguage, Metadata, null, Handler);
  }

  /**
   * Overloads taking a shared access signature address the object by container and name. The
   * others pass this object itself.
   */
  public final void write(String SharedAccessSignature, TElStream Data, TElCustomDataStorageSecurityHandler Handler)
  {
    getStorage().writeObject(FContainerName, super.FName, SharedAccessSignature, Data, Handler);
  }

  public final void write(String SharedAccessSignature, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler)
  {
    getStorage().writeObject(FContainerName, super.FName, SharedAccessSignature, Data, ContentType, ContentEncoding, ContentLanguage, Metadata, null, Handler);
  }

  public final void write(String SharedAccessSignature, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata)
  {
    getStorage().writeObject(FContainerName, super.FName, SharedAccessSignature, Data, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, null);
  }

  /**
   * As with the two-argument write, the cast selects the base class's readObject overload that
   * takes the object and a stream.
   */
  public final void read(TElStream Strm)
  {
    ((TElCustomDataStorage) getStorage()).readObject(this, Strm);
  }

  /**
   * Condition, DateTime, ETag and SeqNum go to the storage unchanged, and this class does not
   * check them.
   */
  public final void read(TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
  {
    getStorage().readObject(this, Strm, Condition, DateTime, ETag, SeqNum);
  }

  public final void read(TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
  {
    // The TSBString holders are passed straight through. This method reads nothing back from them
    // and does not update its own fields.
    getStorage().readObject(this, Strm, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjETag);
  }

  /**
   * Same as the overload above, except that it also passes an ObjContentMD5 holder before ObjETag.
   */
  public final void read(TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
  {
    getStorage().readObject(this, Strm, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
  }

  public final void read(String SharedAccessSignature, TElStream Strm)
  {
    getStorage().readObject(FContainerName, super.FName, SharedAccessSignature, Strm);
  }

  public final void read(String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
  {
    // Unlike the other read overloads that take a signature, this one passes the object itself
    // together with the signature.
    getStorage().readObject(this, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum);
  }

  public final void read(String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
  {
    getStorage().readObject(FContainerName, super.FName, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjETag);
  }

  public final void read(String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
  {
    getStorage().readObject(FContainerName, super.FName, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
  }

  /**
   * The same cast to the base type as in read(Strm) picks the base readBlock signature.
   */
  public final void readBlock(TElStream Strm, long Offset, long Size, TSBLong Read)
  {
    ((TElCustomDataStorage) getStorage()).readBlock(this, Strm, Offset, Size, Read);
  }

  /**
   * Offset and Size are not range-checked here and go to the storage as given, together with the
   * Read holder.
   */
  public final void readBlock(TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
  {
    getStorage().readBlock(this, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum);
  }

  public final void readBlock(TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
  {
    getStorage().readBlock(this, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjETag);
  }

  public final void readBlock(TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
  {
    getStorage().readBlock(this, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
  }

  /**
   * Addresses the object by FContainerName and FName, so this works with just those fields set and
   * no properties loaded.
   */
  public final void readBlock(String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read)
  {
    getStorage().readBlock(FContainerName, super.FName, SharedAccessSignature, Strm, Offset, Size, Read);
  }

  public final void readBlock(String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
  {
    getStorage().readBlock(FContainerName, super.FName, SharedAccessSignature, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum);
  }

  public final void readBlock(String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
  {
    getStorage().readBlock(FContainerName, super.FName, SharedAccessSignature, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjETag);
  }

  public final void readBlock(String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
  {
    getStorage().readBlock(FContainerName, super.FName, SharedAccessSignature, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
  }

  /**
   * The result is whatever copyObject returns. This method does not change any field of this
   * object.
   */
  public final TElCustomDataStorageObject copy(String DestContainerName, String DestName, TElCustomDataStorageSecurityHandler NewHandler)
  {
    Object placeholder = null;
    TElCustomDataStorageObject result = null;
    result = getStorage().copyObject(this, DestContainerName, DestName, NewHandler);
    return result;
  }

  public final TElCustomDataStorageObject copy(String DestContainerName, String DestName, boolean PreserveMetadata, TElStringList Metadata)
  {
    Object placeholder = null;
    TElCustomDataStorageObject result = null;
    // Name-based: the source is FContainerName and FName, and PreserveMetadata and Metadata are
    // forwarded unchanged.
    result = getStorage().copyObject(FContainerName, super.FName, DestContainerName, DestName, PreserveMetadata, Metadata);
    return result;
  }

  public final TElCustomDataStorageObject copy(String DestContainerName, String DestName, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, boolean PreserveMetadata, TElStringList Metadata)
  {
    Object placeholder = null;
    TElCustomDataStorageObject result = null;
    // The six condition arguments are forwarded in order, followed by PreserveMetadata, Metadata
    // and a null in the last slot.
    result = getStorage().copyObject(FContainerName, super.FName, DestContainerName, DestName, Condition, DateTime, ETag, DestCondition, DestDateTime, DestETag, PreserveMetadata, Metadata, null);
    return result;
  }

  public final TElCustomDataStorageObject copy(String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, TElCustomDataStorageSecurityHandler NewHandler)
  {
    Object placeholder = null;
    TElCustomDataStorageObject result = null;
    // Both signatures are passed, one next to the source names and one next to the destination
    // names.
    result = getStorage().copyObject(FContainerName, super.FName, SharedAccessSignature, DestContainerName, DestName, DestSharedAccessSignature, NewHandler);
    return result;
  }

  public final TElCustomDataStorageObject copy(String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, boolean PreserveMetadata, TElStringList Metadata)
  {
    Object placeholder = null;
    TElCustomDataStorageObject result = null;
    result = getStorage().copyObject(FContainerName, super.FName, SharedAccessSignature, DestContainerName, DestName, DestSharedAccessSignature, PreserveMetadata, Metadata);
    return result;
  }

  public final TElCustomDataStorageObject copy(String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, boolean PreserveMetadata, TElStringList Metadata)
  {
    Object placeholder = null;
    TElCustomDataStorageObject result = null;
    result = getStorage().copyObject(FContainerName, super.FName, SharedAccessSignature, DestContainerName, DestName, DestSharedAccessSignature, Condition, DateTime, ETag, DestCondition, DestDateTime, DestETag, PreserveMetadata, Metadata, null);
    return result;
  }

  public final String getACL()
  {
    String result = "";
    // The object itself is passed, and the ACL string comes back from the storage without being
    // stored here.
    result = getStorage().getObjectACL(this);
    return result;
  }

  public final void setACL(String ACL)
  {
    // Only a request is sent. Nothing on this object records the ACL.
    getStorage().setObjectACL(this, ACL);
  }

  /**
   * The result comes from the given stream alone. None of this object's fields are used.
   */
  public final String getLocalETag(TElStream Stream)
  {
    String result = "";
    result = getStorage().getLocalETag(Stream);
    return result;
  }

  public final String getLocalETag(String Filename)
  {
    String result = "";
    result = getStorage().getLocalETag(Filename);
    return result;
  }

  public final String getRemoteETag()
  {
    String result = "";
    // Asks the storage using this object. getETag, in contrast, returns the cached FETag without
    // sending a request.
    result = getStorage().getRemoteETag(this);
    return result;
  }

  /**
   * Only a request is sent here. FAllocatedSize is not updated by this call.
   */
  public final void resize(long NewSize)
  {
    getStorage().setObjectAllocatedSize(FContainerName, super.FName, NewSize);
  }

  public final String createSharedAccessSignature(TElWinAzureSingleAccessPolicy Policy)
  {
    String result = "";
    // The signature string comes from the storage for this object and the given policy, and it is
    // not kept here.
    result = getStorage().createSharedAccessSignature(this, Policy);
    return result;
  }

  public String getContainerName()
  {
    // Null for an object made by the no-argument constructor that was never assigned.
    String result = "";
    result = FContainerName;
    return result;
  }

  public Date getLastModified()
  {
    Date result = null;
    result = FLastModified;
    return result;
  }

  public String getETag()
  {
    String result = "";
    result = FETag;
    return result;
  }

  public long getSize()
  {
    long result = 0;
    // -1 after init means the size is not set, and 0 is a real empty object.
    result = FSize;
    return result;
  }

  public long getAllocatedSize()
  {
    long result = 0;
    result = FAllocatedSize;
    return result;
  }

  public String getContentType()
  {
    String result = "";
    result = FContentType;
    return result;
  }

  public String getContentEncoding()
  {
    String result = "";
    result = FContentEncoding;
    return result;
  }

  public String getContentLanguage()
  {
    String result = "";
    result = FContentLanguage;
    return result;
  }

  public String getContentMD5()
  {
    String result = "";
    result = FContentMD5;
    return result;
  }

  /**
   * This changes only the local value. No request is sent.
   */
  public void setContentMD5(String value)
  {
    FContentMD5 = value;
  }

  public long getSequenceNumber()
  {
    long result = 0;
    // 0 after init, and changed here only by assign.
    result = FSequenceNumber;
    return result;
  }

  public boolean getLocked()
  {
    boolean result = false;
    result = FLocked;
    return result;
  }

  public String getCopyStatus()
  {
    // "" after init. assign does not copy this field, so a clone_2 copy reports "".
    String result = "";
    result = FCopyStatus;
    return result;
  }

  public String getLeaseStatus()
  {
    // Like getCopyStatus, this is "" after init and is not copied by assign.
    String result = "";
    result = FLeaseStatus;
    return result;
  }

  /**
   * This returns the internal list itself, so edits by the caller change this object's metadata.
   */
  public TElStringList getMetadata()
  {
    TElStringList result = null;
    result = FMetadata;
    return result;
  }

  /**
   * This returns the internal list itself, so edits by the caller change the headers held here.
   */
  public TElStringList getCustomHeaders()
  {
    TElStringList result = null;
    result = FCustomHeaders;
    return result;
  }

  /**
   * init() is not called here, so the fields keep their Java defaults and FStorage stays null.
   */
  public TElWinAzureDataStorageObject()
  {
    super();
  }
}
