package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBString;

import java.util.Date;

/**
 * <p>This class represents an object stored in an AWS S3 bucket.</p>
 */
public class TElAWSS3DataStorageObject extends TElCustomDataStorageObject 
    {

    /**
     * Null when the object was built with the parameterless constructor. getStorage then throws,
     * so every server call on such an object fails.
     */
    protected TElAWSS3DataStorage FStorage;

    protected String FBucketName;
    protected String FKey;
    protected Date FLastModified;
    protected String FETag;
    /**
     * init sets -1, which no real size can equal, so -1 means no size has been stored since the
     * last init.
     */
    protected long FSize;
    protected String FStorageClass;
    protected String FOwnerID;
    protected String FOwnerDisplayName;
    protected String FContentType;
    protected String FContentDisposition;
    protected String FContentEncoding;
    protected TElStringList FMetadata;
    /**
     * init does not clear this list and assign does not copy it, so custom headers stay with the
     * instance that received them.
     */
    protected TElStringList FCustomHeaders;
    /**
     * init resets this to an empty array, never null, so readers need not check for null after
     * init.
     */
    protected byte[] FPlainSecMetadata;

    /**
     * Resets every server-reported field to its empty state. Bucket name, key and custom headers
     * are left as they are. FMetadata must already be allocated, because it is cleared in place
     * and not replaced.
     */
    protected final void init() 
    {
        FLastModified = new Date();
        FETag = "";
        FSize = -1;
        FStorageClass = "";
        FOwnerID = "";
        FOwnerDisplayName = "";
        FContentType = "";
        FContentDisposition = "";
        FContentEncoding = "";
        // Clearing in place keeps any caller holding the list from getMetadata on the same
        // instance. A null FMetadata would throw here.
        FMetadata.clear();
        FPlainSecMetadata = SBUtils.emptyArray();
    }

    /**
     * Every server operation goes through this method, so an object without a storage fails with
     * error 129043 before any request is built.
     */
    protected final TElAWSS3DataStorage getStorage() 
    {
        TElAWSS3DataStorage result = null;
        if (FStorage != null)
        {
            result = FStorage;
            return result;
        }
        else
        {
            // Thrown rather than returning null, so callers can dereference the result directly.
            throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "AWS S3 data storage component not found");
        }
    }

    /**
     * Constructs a new instance of AWS S3 data storage object.
     * @param Storage Storage for this object.
     */
    public TElAWSS3DataStorageObject(TElAWSS3DataStorage Storage) 
    {
        
        // The lists must exist before init runs, because init clears FMetadata.
        FStorage = Storage;
        FMetadata = new TElStringList();
        FCustomHeaders = new TElStringList();
        init();
    }

    /**
     * Constructs a new instance of AWS S3 data storage object.
     * @param Storage Storage for this object.
     * @param BucketName Bucket name in which the object is stored.
     * @param Key Key of the object.
     */
    public TElAWSS3DataStorageObject(TElAWSS3DataStorage Storage, String BucketName, String Key) 
    {
        
        // The lists must exist before init runs, because init clears FMetadata.
        FStorage = Storage;
        FMetadata = new TElStringList();
        FCustomHeaders = new TElStringList();
        FBucketName = BucketName;
        FKey = Key;
        // The base name mirrors the key, so the object is listed under the same string it is
        // addressed by.
        super.FName = Key;
        init();
    }

    /**
     * The destructor.
     */
    @Override
    public void Destroy() 
    {
        // freeAndNil receives a one-element array so it can replace the reference. Reading os[0]
        // back stores that result in the field.
        Object[] os = new Object[1];
        os[0] = FMetadata;
        SBUtils.freeAndNil(os);
        FMetadata = (TElStringList)os[0];
        Object[] os1 = new Object[1];
        os1[0] = FCustomHeaders;
        SBUtils.freeAndNil(os1);
        FCustomHeaders = (TElStringList)os1[0];
        // The base is destroyed last, after this class has released its own lists.
        super.Destroy();
    }

    /**
     * Copies the properties of another AWS S3 data storage object.
     * @param Source Object to copy from; must be an AWS S3 data storage object.
     */
    @Override
    public void assign(TElCustomDataStorageObject Source) 
    {
        // Only another AWS S3 object has the fields copied below. Any other type, or null, fails
        // with error 129030 before anything is changed.
        if (!(Source instanceof TElAWSS3DataStorageObject))
        {
            throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
        }
        // Base fields are copied first, then the S3-specific ones below overwrite this object's
        // values.
        super.assign(Source);
        FBucketName = ((TElAWSS3DataStorageObject) Source).FBucketName;
        FKey = ((TElAWSS3DataStorageObject) Source).FKey;
        // The Date reference is shared with the source, so changing that Date through one object
        // shows in the other.
        FLastModified = ((TElAWSS3DataStorageObject) Source).FLastModified;
        FETag = ((TElAWSS3DataStorageObject) Source).FETag;
        FSize = ((TElAWSS3DataStorageObject) Source).FSize;
        FStorageClass = ((TElAWSS3DataStorageObject) Source).FStorageClass;
        FOwnerID = ((TElAWSS3DataStorageObject) Source).FOwnerID;
        FOwnerDisplayName = ((TElAWSS3DataStorageObject) Source).FOwnerDisplayName;
        FContentType = ((TElAWSS3DataStorageObject) Source).FContentType;
        FContentDisposition = ((TElAWSS3DataStorageObject) Source).FContentDisposition;
        FContentEncoding = ((TElAWSS3DataStorageObject) Source).FContentEncoding;
        // Entries are copied into this object's own list. The two objects keep separate list
        // instances.
        FMetadata.assign(((TElAWSS3DataStorageObject) Source).FMetadata);
        FPlainSecMetadata = SBUtils.cloneArray(((TElAWSS3DataStorageObject) Source).FPlainSecMetadata);
    }

    /**
     * Creates a copy of this object bound to the same storage.
     */
    @Override
    public TElCustomDataStorageObject clone_2()
    {
        // FStorage is read directly instead of through getStorage, so an object without a storage
        // can still be cloned. Custom headers are not carried over, because assign skips them.
        TElCustomDataStorageObject result = new TElAWSS3DataStorageObject(FStorage);
        result.assign(this);
        return result;
    }

    /**
     * <p>Deletes the object.</p>
     */
    public final void delete() 
    {
        getStorage().deleteObject(FBucketName, FKey);
    }

    /**
     * <p>Checks for existence of the object.</p>
     * @return True, when the object exists, otherwise false.
     */
    public final boolean exists() 
    {
        boolean result = false;
        result = getStorage().objectExists(FBucketName, FKey);
        return result;
    }

    /**
     * <p>Refreshes metadata of the object.</p>
     */
    public final void refresh() 
    {
        getStorage().refreshObject(this);
    }

    /**
     * <p>Writes data from a stream to the object.</p>
     * @param Data  Stream with data to be written to this object.
     * @param Handler Security handler to use. May be null.
     */
    public final void write(TElStream Data, TElCustomDataStorageSecurityHandler Handler) 
    {
        ((TElCustomDataStorage) getStorage()).writeObject(this, Data, Handler);
    }

    /**
     * <p>Writes data from a stream to the object of specific format.</p>
     * @param Data  Stream with data to be written to this object.
     * @param ContentType  MIME content type of the data.
     * @param ContentDisposition  Content disposition within the message.
     * @param Metadata Metadata information.
     * @param Handler Security handler to use. May be NULL.
     */
    public final void write(TElStream Data, String ContentType, String ContentDisposition, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        getStorage().writeObject(this, Data, ContentType, ContentDisposition, Metadata, null, Handler);
    }

    /**
     * <p>Writes data from a stream to the object of specific format and storage class.</p>
     * @param Data  Stream with data to be written to this object.
     * @param ContentType  MIME content type of the data.
     * @param ContentDisposition  Content disposition within the message.
     * @param StorageClass Storage class used to store the object.
     * @param Metadata Metadata information.
     * @param Handler Security handler to use. May be NULL.
     */
    public final void write(TElStream Data, String ContentType, String ContentDisposition, String StorageClass, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        getStorage().writeObject(this, Data, ContentType, ContentDisposition, StorageClass, Metadata, null, Handler);
    }

    /**
     * <p>Writes data from a stream to the object of specific format, encoding and storage class.</p>
     * @param Data  Stream with data to be written to this object.
     * @param ContentType  MIME content type of the data.
     * @param ContentDisposition  Content disposition within the message.
     * @param ContentEncoding Content encoding within the message.
     * @param StorageClass Storage class used to store the object.
     * @param Metadata Metadata information.
     * @param Handler Security handler to use. May be NULL.
     */
    public final void write(TElStream Data, String ContentType, String ContentDisposition, String ContentEncoding, String StorageClass, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        getStorage().writeObject(this, Data, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, null, Handler);
    }

    /**
     * <p>Reads the object from the storage.</p>
     * @param Strm Stream to get the data in.
     */
    public final void read(TElStream Strm) 
    {
        ((TElCustomDataStorage) getStorage()).readObject(this, Strm);
    }

    /**
     * <p>Reads the object from the storage.</p>
     * @param Strm Stream to get the data in.
     * @param Condition Condition under which the object is read.
     * @param DateTime Time used for current condition value.
     * @param ETag ETag used for current condition value.
     */
    public final void read(TElStream Strm, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag) 
    {
        getStorage().readObject(this, Strm, Condition, DateTime, ETag);
    }

    /**
     * <p>Reads the object from the storage.</p>
     * @param Strm Stream to get the data in.
     * @param Condition Condition under which the object is read.
     * @param DateTime Time used for current condition value.
     * @param ETag ETag used for current condition value.
     * @param Metadata Metadata information.
     * @param ObjContentType MIME content type of the data.
     * @param ObjContentDisposition Content disposition of the object.
     * @param ObjETag Content ETag.
     */
    public final void read(TElStream Strm, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentDisposition, TSBString ObjETag) 
    {
        getStorage().readObject(this, Strm, Condition, DateTime, ETag, Metadata, null, ObjContentType, ObjContentDisposition, ObjETag);
    }

    /**
     * <p>Reads the object from the storage.</p>
     * @param Strm Stream to get the data in.
     * @param Condition Condition under which the object is read.
     * @param DateTime Time used for current condition value.
     * @param ETag ETag used for current condition value.
     * @param Metadata Metadata information.
     * @param ObjContentType MIME content type of the data.
     * @param ObjContentDisposition Content disposition of the object.
     * @param ObjContentEncoding Content encoding of the object.
     * @param ObjETag Content ETag.
     */
    public final void read(TElStream Strm, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentDisposition, TSBString ObjContentEncoding, TSBString ObjETag) 
    {
        getStorage().readObject(this, Strm, Condition, DateTime, ETag, Metadata, null, ObjContentType, ObjContentDisposition, ObjContentEncoding, ObjETag);
    }

    /**
     * <p>Reads a block from the object at specified position.</p>
     * @param Strm Stream to receive data in.
     * @param Offset Offset of the block to be read.
     * @param Size Number of bytes to read.
     * @param Read Number of bytes actually read.
     */
    public final void readBlock(TElStream Strm, long Offset, long Size, TSBLong Read) 
    {
        ((TElCustomDataStorage) getStorage()).readBlock(this, Strm, Offset, Size, Read);
    }

    /**
     * <p>Reads a block from the object at specified position.</p>
     * @param Strm Stream to receive data in.
     * @param Offset Offset of the block to be read.
     * @param Size Number of bytes to read.
     * @param Read Number of bytes actually read.
     * @param Condition Condition under which the object is read.
     * @param DateTime Time used for current condition value.
     * @param ETag ETag used for current condition value.
     */
    public final void readBlock(TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag) 
    {
        getStorage().readBlock(this, Strm, Offset, Size, Read, Condition, DateTime, ETag);
    }

    /**
     * <p>Reads a block from the object at specified position.</p>
     * @param Strm Stream to receive data in.
     * @param Offset Offset of the block to be read.
     * @param Size Number of bytes to read.
     * @param Read Number of bytes actually read.
     * @param Condition Condition under which the object is read.
     * @param DateTime Time used for current condition value.
     * @param ETag ETag used for current condition value.
     * @param Metadata Metadata information.
     * @param ObjContentType MIME content type of the data.
     * @param ObjContentDisposition Content disposition of the object.
     * @param ObjETag Content ETag.
     */
    public final void readBlock(TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentDisposition, TSBString ObjETag) 
    {
        getStorage().readBlock(this, Strm, Offset, Size, Read, Condition, DateTime, ETag, Metadata, null, ObjContentType, ObjContentDisposition, ObjETag);
    }

    /**
     * <p>Reads a block from the object at specified position.</p>
     * @param Strm Stream to receive data in.
     * @param Offset Offset of the block to be read.
     * @param Size Number of bytes to read.
     * @param Read Number of bytes actually read.
     * @param Condition Condition under which the object is read.
     * @param DateTime Time used for current condition value.
     * @param ETag ETag used for current condition value.
     * @param Metadata Metadata information.
     * @param ObjContentType MIME content type of the data.
     * @param ObjContentDisposition Content disposition of the object.
     * @param ObjContentEncoding Content encoding of the object.
     * @param ObjETag Content ETag.
     */
    public final void readBlock(TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentDisposition, TSBString ObjContentEncoding, TSBString ObjETag) 
    {
        getStorage().readBlock(this, Strm, Offset, Size, Read, Condition, DateTime, ETag, Metadata, null, ObjContentType, ObjContentDisposition, ObjContentEncoding, ObjETag);
    }

    /**
     * <p>Creates copy of the object.</p>
     * @param DestBucketName Bucket of the destination object.
     * @param DestKey Key of the destination object.
     * @param NewHandler Security handler for destination object.
     * @return New data storage object.
     */
    public final TElCustomDataStorageObject copy(String DestBucketName, String DestKey, TElCustomDataStorageSecurityHandler NewHandler) 
    {
        TElCustomDataStorageObject result = null;
        // Unlike the overloads below, this passes the object itself, so the new security handler
        // applies to the copy.
        result = getStorage().copyObject(this, DestBucketName, DestKey, NewHandler);
        return result;
    }

    /**
     * <p>Creates copy of the object.</p>
     * @param DestBucketName Bucket of the destination object.
     * @param DestKey Key of the destination object.
     * @param PreserveMetadata If True, the exising metadata is preserved. If False, the new Metadata is used.
     * @param Metadata New metadata.
     * @return New data storage object.
     */
    public final TElCustomDataStorageObject copy(String DestBucketName, String DestKey, boolean PreserveMetadata, TElStringList Metadata) 
    {
        TElCustomDataStorageObject result = null;
        // Only the source bucket and key are passed, so no security handler takes part in this
        // copy.
        result = getStorage().copyObject(FBucketName, FKey, DestBucketName, DestKey, PreserveMetadata, Metadata);
        return result;
    }

    /**
     * <p>Creates copy of the object.</p>
     * @param DestBucketName Bucket of the destination object.
     * @param DestKey Key of the destination object.
     * @param Condition Condition under which the object is read.
     * @param DateTime Time used for current condition value.
     * @param ETag ETag used for current condition value.
     * @param PreserveMetadata If True, the exising metadata is preserved. If False, the new Metadata is used.
     * @param Metadata New metadata.
     * @return New data storage object.
     */
    public final TElCustomDataStorageObject copy(String DestBucketName, String DestKey, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, boolean PreserveMetadata, TElStringList Metadata) 
    {
        TElCustomDataStorageObject result = null;
        result = getStorage().copyObject(FBucketName, FKey, DestBucketName, DestKey, Condition, DateTime, ETag, PreserveMetadata, Metadata, null);
        return result;
    }

    /**
     * <p>Creates copy of the object.</p>
     * @param DestBucketName Bucket of the destination object.
     * @param DestKey Key of the destination object.
     * @param Condition Condition under which the object is read.
     * @param DateTime Time used for current condition value.
     * @param ETag ETag used for current condition value.
     * @param StorageClass Storage class used to store the object.
     * @param PreserveMetadata If True, the exising metadata is preserved. If False, the new Metadata is used.
     * @param Metadata New metadata.
     * @return New data storage object.
     */
    public final TElCustomDataStorageObject copy(String DestBucketName, String DestKey, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, String StorageClass, boolean PreserveMetadata, TElStringList Metadata) 
    {
        TElCustomDataStorageObject result = null;
        result = getStorage().copyObject(FBucketName, FKey, DestBucketName, DestKey, Condition, DateTime, ETag, StorageClass, PreserveMetadata, Metadata, null);
        return result;
    }

    /**
     * <p>Returns an ACL string for this object.</p>
     * @return ACL of the object.
     */
    public final String getACL() 
    {
        String result = "";
        result = getStorage().getObjectACL(this);
        return result;
    }

    /**
     * <p>Retrieves the ACL assigned to the object.</p>
     * @param Policy Here, the policy retrieved from server is placed.
     */
    public final void getACL(TElAWSS3AccessControlPolicy Policy) 
    {
        getStorage().getObjectACL(this, Policy);
    }

    /**
     * <p>Sets the ACL on the object.</p>
     * @param ACL ACL string.
     */
    public final void setACL(String ACL) 
    {
        getStorage().setObjectACL(this, ACL);
    }

    /**
     * <p>Sets the ACL on the object.</p>
     * @param Policy New policy.
     */
    public final void setACL(TElAWSS3AccessControlPolicy Policy) 
    {
        getStorage().setObjectACL(this, Policy);
    }

    /**
     * <p>Calculates ETag for a local stream.</p>
     * @param Stream Stream containing the local data.
     * @return Calculated ETag.
     */
    public final String getLocalETag(TElStream Stream) 
    {
        String result = "";
        result = getStorage().getLocalETag(Stream);
        return result;
    }

    /**
     * <p>Calculates ETag for a local file.</p>
     * @param Filename Path to file containing the local data.
     * @return Calculated ETag.
     */
    public final String getLocalETag(String Filename) 
    {
        String result = "";
        result = getStorage().getLocalETag(Filename);
        return result;
    }

    /**
     * <p>Retrieves ETag of the object stored on server.</p>
     * @return ETag of the object.
     */
    public final String getRemoteETag() 
    {
        String result = "";
        result = getStorage().getRemoteETag(this);
        return result;
    }

    /**
     * <p>Retrieves BitTorrent stream of the object.</p>
     * @param Strm Stream where the bittorrent will be written into.
     */
    public final void getTorrent(TElStream Strm) 
    {
        getStorage().getObjectTorrent(this, Strm);
    }

    /**
     * <p>Name of the bucket where this object is stored.</p>
     * @return Name of the bucket
     */
    public String getBucketName()
    {
        String result = "";
        result = FBucketName;
        return result;
    }

    /**
     * <p>Name (also known as key) of the object.</p>
     * @return Name of the object 
     */
    public String getKey()
    {
        String result = "";
        result = FKey;
        return result;
    }

    /**
     * <p>Stores last modified date of the object.</p>
     */
    public Date getLastModified()
    {
        Date result = null;
        result = FLastModified;
        return result;
    }

    /**
     * <p>Stores ETag of the object.</p>
     */
    public String getETag()
    {
        String result = "";
        result = FETag;
        return result;
    }

    /**
     * <p>Size of the object.</p>
     */
    public long getSize()
    {
        // May be -1 when no size has been stored since init.
        long result = 0;
        result = FSize;
        return result;
    }

    /**
     * <p>Stores storage class of the object.</p>
     */
    public String getStorageClass()
    {
        String result = "";
        result = FStorageClass;
        return result;
    }

    /**
     * <p>ID of the owner.</p>
     */
    public String getOwnerID()
    {
        String result = "";
        result = FOwnerID;
        return result;
    }

    /**
     * <p>DisplayName of the owner.</p>
     */
    public String getOwnerDisplayName()
    {
        String result = "";
        result = FOwnerDisplayName;
        return result;
    }

    /**
     * <p>Stores content type of the object.</p>
     */
    public String getContentType()
    {
        String result = "";
        result = FContentType;
        return result;
    }

    /**
     * <p>Stores content disposition of the object.</p>
     */
    public String getContentDisposition()
    {
        String result = "";
        result = FContentDisposition;
        return result;
    }

    /**
     * <p>Stores content encoding of the object.</p>
     */
    public String getContentEncoding()
    {
        String result = "";
        result = FContentEncoding;
        return result;
    }

    /**
     * <p>Metadata stored with the object.</p>
     */
    public TElStringList getMetadata()
    {
        // Returns the object's own list, not a copy. Changes made by the caller change this
        // object's metadata.
        TElStringList result = null;
        result = FMetadata;
        return result;
    }

    /**
     * <p>Custom headers supplied by the user.</p>
     */
    public TElStringList getCustomHeaders()
    {
        // Returns the object's own list. Headers added by the caller stay on this instance.
        TElStringList result = null;
        result = FCustomHeaders;
        return result;
    }

    /**
     * FStorage and both lists stay null, and init is not run. Server calls fail in getStorage, and
     * the lists must be allocated before init or assign is used.
     */
    public TElAWSS3DataStorageObject() 
	{
		super();
	}

}
