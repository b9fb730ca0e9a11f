/*
 * Represents one named bucket and forwards each bucket or object operation to an S3 data storage
 * component. Where a call targets the bucket, the bucket name is passed as the first argument.
 * Every public operation except the three getters first resolves the storage through getStorage,
 * so a bucket with no storage attached raises EElAWSS3Error before any request is made. Listing
 * works two ways: one-shot list calls, or a paged sequence. The paged sequence is listInit, which
 * returns a state object, then repeated listNext calls with that state, then listFinal with the
 * same state. The bucket owns its custom header list and frees it in Destroy before the base
 * cleanup.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElAWSS3DataStorageBucket extends TSBBaseObject
{

    /**
     * Bucket name given to the storage on every bucket-scoped call. It is empty after the
     * no-argument constructor and is assigned directly by the bucket list when it builds buckets
     * from a listing.
     */
    protected String FName;
    /**
     * Defaults to the moment of construction. A bucket built by the bucket list overwrites it with
     * the date reported for that bucket.
     */
    protected Date FCreationDate;
    /**
     * Created in the constructor and owned by this bucket. Destroy frees it, so callers that
     * obtain it through getCustomHeaders must not free it themselves.
     */
    protected TElStringList FCustomHeaders;
    /**
     * May be null. That is why every operation goes through getStorage instead of reading this
     * field directly.
     */
    protected TElAWSS3DataStorage FStorage;

    /**
     * Single gate for all forwarding methods. It either returns the attached storage or throws
     * EElAWSS3Error with SB_CLOUD_ERROR_STORAGE_NOT_FOUND, so a detached bucket fails fast and
     * never dereferences null.
     */
    protected final TElAWSS3DataStorage getStorage() 
    {
    	TElAWSS3DataStorage result = null;
        if ((FStorage != null))
            result = FStorage;
        else
            throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "AWS S3 data storage component not found");
        return result;
    }


    /**
     * Leaves FStorage null, so every forwarding method throws until a storage is assigned.
     */
    public TElAWSS3DataStorageBucket()
    {
        this.FName = "";
        this.FCreationDate = new Date();
        this.FCustomHeaders = new TElStringList();
        this.FStorage = null;
    }

    /**
     * Chains to this() first, so the name, date and header list are initialised before the storage
     * reference is attached.
     */
    public TElAWSS3DataStorageBucket(TElAWSS3DataStorage Storage)
    {
        this();
        this.FStorage = Storage;
    }

    @Override
    public void Destroy()
    {
        // freeAndNil takes a one-element array as a by-reference slot. Element 0 is copied back so
        // the field holds whatever the call left in the slot, not the freed list.
        Object[] tempObject = new Object[]{this.FCustomHeaders};
        SBUtils.freeAndNil(tempObject);
        this.FCustomHeaders = (TElStringList)tempObject[0];
        super.Destroy();
    }

    public final TElAWSS3DataStorageObject acquireObject(String Key) 
    {
    	TElAWSS3DataStorageObject result = null;
        TElAWSS3DataStorageObject Obj = null;
        // Delegates to the storage with this bucket's name and the caller's key. The returned
        // object comes straight from the storage.
        result = getStorage().acquireObject(this.FName, Key);
        return result;
    }

    /**
     * Fills the caller-supplied Objects list for the whole bucket instead of returning a new
     * collection.
     */
    public final void list(TElDataStorageObjectList Objects) 
    {
        getStorage().list(this.FName, Objects);
    }

    public final void list(TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, TElStringList Headers) 
    {
        // Prefix, Delimiter, MaxCount and the Prefixes and Headers lists are passed through
        // unchanged. Any limits or defaults are decided by the storage.
        getStorage().list(this.FName, Objects, Prefix, Delimiter, MaxCount, Prefixes, Headers);
    }

    public final String[] list() 
    {
        String[] result = (new String[]{});
        system.fpc_initialize_array_unicodestring(result, 0);
        // The empty array created above is replaced by whatever the storage returns, so the result
        // is the storage's array of names.
        result = getStorage().list(this.FName);
        return result;
    }

    public final String[] list(String Prefix, int MaxCount) 
    {
        String[] result = (new String[]{});
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().list(this.FName, Prefix, MaxCount);
        return result;
    }

    public final TElAWSS3DataStorageListState listInit() 
    {
        TElAWSS3DataStorageListState result = null;
        // Starts a paged listing. The returned state must be handed to listNext for each page and
        // finally to listFinal.
        result = getStorage().listInit(this.FName);
        return result;
    }

    public final TElAWSS3DataStorageListState listInit(String Prefix, String Delimiter, TElStringList Prefixes, TElStringList Headers) 
    {
    	TElAWSS3DataStorageListState result = null;
        // Prefixes and Headers are copied into the new state by its constructor, so later changes
        // to the caller's lists do not affect the paging.
        result = getStorage().listInit(this.FName, Prefix, Delimiter, Prefixes, Headers);
        return result;
    }

    public final void listNext(TElAWSS3DataStorageListState State, TElDataStorageObjectList Objects) 
    {
        // No bucket name is passed here. The call relies only on State, which carries the bucket
        // name it was started with.
        getStorage().listNext(State, Objects);
    }

    public final void listNext(TElAWSS3DataStorageListState State, TElDataStorageObjectList Objects, int MaxCount) 
    {
        // Same as the two-argument form, but with MaxCount forwarded to bound the page.
        getStorage().listNext(State, Objects, MaxCount);
    }

    public final String[] listNext(TElAWSS3DataStorageListState State) 
    {
        String[] result = (new String[]{});
        system.fpc_initialize_array_unicodestring(result, 0);
        // String-returning variant of listNext. It returns the storage's array for the next page
        // of the listing described by State.
        result = getStorage().listNext(State);
        return result;
    }

    public final String[] listNext(TElAWSS3DataStorageListState State, int MaxCount) 
    {
        String[] result = (new String[]{});
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().listNext(State, MaxCount);
        return result;
    }

    public final void listFinal(TSBObject State) 
    {
        // Accepts any TSBObject rather than only a list state, and passes it to the storage
        // unchanged.
        getStorage().listFinal(State);
    }

    public final TElAWSS3DataStorageObject createObject(String ObjName) 
    {
        TElAWSS3DataStorageObject result = null;
        TElAWSS3DataStorageObject Obj = null;
        // Creates an object entry under ObjName in this bucket through the storage.
        result = getStorage().createObject(this.FName, ObjName);
        return result;
    }

    public final TElAWSS3DataStorageObject createObject(String ObjName, TElCustomDataStorageSecurityHandler Handler) 
    {
        TElAWSS3DataStorageObject result = null;
        TElAWSS3DataStorageObject Obj = null;
        // Handler is forwarded so the storage can apply it to the created object.
        result = getStorage().createObject(this.FName, ObjName, Handler);
        return result;
    }

    public final TElAWSS3DataStorageObject createObject(String ObjName, String ContentType, String ContentDisposition, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        TElAWSS3DataStorageObject result = null;
        TElAWSS3DataStorageObject Obj = null;
        // The storage overload takes one more parameter between Metadata and Handler. This class
        // always passes null there, as do the matching writeObject, readObject, readBlock and
        // copyObject overloads.
        result = getStorage().createObject(this.FName, ObjName, ContentType, ContentDisposition, Metadata, null, Handler);
        return result;
    }

    public final TElAWSS3DataStorageObject createObject(String ObjName, String ContentType, String ContentDisposition, String StorageClass, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        TElAWSS3DataStorageObject result = null;
        TElAWSS3DataStorageObject Obj = null;
        // StorageClass is inserted between ContentDisposition and Metadata. Apart from that, this
        // matches the previous overload.
        result = getStorage().createObject(this.FName, ObjName, ContentType, ContentDisposition, StorageClass, 
            Metadata, null, Handler);
        return result;
    }

    public final TElAWSS3DataStorageObject createObject(String ObjName, String ContentType, String ContentDisposition, String ContentEncoding, String StorageClass, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        TElAWSS3DataStorageObject result = null;
        TElAWSS3DataStorageObject Obj = null;
        // Adds ContentEncoding ahead of StorageClass. The argument order must match the storage
        // overload exactly, since all of these are Strings.
        result = getStorage().createObject(this.FName, ObjName, ContentType, ContentDisposition, ContentEncoding, 
            StorageClass, Metadata, null, Handler);
        return result;
    }

    public final void deleteObject(String Key) 
    {
        // Deletes the object at Key in this bucket.
        getStorage().deleteObject(this.FName, Key);
    }

    public final boolean objectExists(String Key) 
    {
        boolean result = false;
        // Returns the storage's answer for whether Key exists in this bucket.
        result = getStorage().objectExists(this.FName, Key);
        return result;
    }

    public final void writeObject(String Key, TElStream Data, TElCustomDataStorageSecurityHandler Handler) 
    {
        // Sends the content of Data to Key in this bucket, with Handler forwarded.
        getStorage().writeObject(this.FName, Key, Data, Handler);
    }

    public final void writeObject(String Key, TElStream Data, String ContentType, String ContentDisposition, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        // ContentType, ContentDisposition and Metadata are forwarded, with null in the extra slot
        // before Handler.
        getStorage().writeObject(this.FName, Key, Data, ContentType, ContentDisposition, Metadata, null, 
            Handler);
    }

    public final void writeObject(String Key, TElStream Data, String ContentType, String ContentDisposition, String StorageClass, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        // Same as above, with StorageClass added before Metadata.
        getStorage().writeObject(this.FName, Key, Data, ContentType, ContentDisposition, StorageClass, Metadata, 
            null, Handler);
    }

    public final void writeObject(String Key, TElStream Data, String ContentType, String ContentDisposition, String ContentEncoding, String StorageClass, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler) 
    {
        // Adds ContentEncoding before StorageClass. Several adjacent String parameters share a
        // type, so swapping them would compile but send the wrong values.
        getStorage().writeObject(this.FName, Key, Data, ContentType, ContentDisposition, ContentEncoding, 
            StorageClass, Metadata, null, Handler);
    }

    public final void readObject(String Key, TElStream Strm) 
    {
        // Writes the object's content into the caller's Strm. The stream is supplied and kept by
        // the caller.
        getStorage().readObject(this.FName, Key, Strm);
    }

    public final void readObject(String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag) 
    {
        // Condition, DateTime and ETag are forwarded together so the storage can make the read
        // conditional.
        getStorage().readObject(this.FName, Key, Strm, Condition, DateTime, ETag);
    }

    public final void readObject(String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentDisposition, TSBString ObjETag) 
    {
        // The TSBString parameters act as output holders that the storage can fill with the
        // object's content type, disposition and ETag. Metadata likewise receives values.
        getStorage().readObject(this.FName, Key, Strm, Condition, DateTime, ETag, Metadata, null, ObjContentType, 
            ObjContentDisposition, ObjETag);
    }

    public final void readObject(String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentDisposition, TSBString ObjContentEncoding, TSBString ObjETag) 
    {
        // Adds an ObjContentEncoding holder before ObjETag. Otherwise identical to the previous
        // overload.
        getStorage().readObject(this.FName, Key, Strm, Condition, DateTime, ETag, Metadata, null, ObjContentType, 
            ObjContentDisposition, ObjContentEncoding, ObjETag);
    }

    public final void readBlock(String Key, TElStream Strm, long Offset, long Size, TSBLong Read) 
    {
        // Reads Size bytes starting at Offset into Strm. Read is a mutable holder for the count
        // the storage reports.
        getStorage().readBlock(this.FName, Key, Strm, Offset, Size, Read);
    }

    public final void readBlock(String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag) 
    {
        // Combines the ranged read with the same Condition, DateTime and ETag arguments used by
        // readObject.
        getStorage().readBlock(this.FName, Key, Strm, Offset, Size, Read, Condition, DateTime, ETag);
    }

    public final void readBlock(String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentDisposition, TSBString ObjETag) 
    {
        // Ranged read that also fills Metadata and the content type, disposition and ETag holders.
        getStorage().readBlock(this.FName, Key, Strm, Offset, Size, Read, Condition, DateTime, ETag, Metadata, 
            null, ObjContentType, ObjContentDisposition, ObjETag);
    }

    public final void readBlock(String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentDisposition, TSBString ObjContentEncoding, TSBString ObjETag) 
    {
        // Adds the ObjContentEncoding holder before ObjETag.
        getStorage().readBlock(this.FName, Key, Strm, Offset, Size, Read, Condition, DateTime, ETag, Metadata, 
            null, ObjContentType, ObjContentDisposition, ObjContentEncoding, ObjETag);
    }

    public final TElCustomDataStorageObject copyObject(String SourceKey, String DestBucketName, String DestKey, TElCustomDataStorageSecurityHandler NewHandler) 
    {
        TElCustomDataStorageObject result = null;
        TElCustomDataStorageObject Obj = null;
        // This bucket is always the copy source. The destination bucket is named separately, so a
        // copy can target another bucket. The result is typed as the base storage object.
        result = getStorage().copyObject(this.FName, SourceKey, DestBucketName, DestKey, NewHandler);
        return result;
    }

    public final TElCustomDataStorageObject copyObject(String SourceKey, String DestBucketName, String DestKey, boolean PreserveMetadata, TElStringList Metadata) 
    {
        TElCustomDataStorageObject result = null;
        TElCustomDataStorageObject Obj = null;
        // PreserveMetadata and Metadata are forwarded to the storage as given.
        result = getStorage().copyObject(this.FName, SourceKey, DestBucketName, DestKey, PreserveMetadata, 
            Metadata);
        return result;
    }

    public final TElCustomDataStorageObject copyObject(String SourceKey, String DestBucketName, String DestKey, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, boolean PreserveMetadata, TElStringList Metadata) 
    {
        TElCustomDataStorageObject result = null;
        TElCustomDataStorageObject Obj = null;
        // Adds the source Condition, DateTime and ETag to the copy, with null passed after
        // Metadata.
        result = getStorage().copyObject(this.FName, SourceKey, DestBucketName, DestKey, Condition, DateTime, 
            ETag, PreserveMetadata, Metadata, null);
        return result;
    }

    public final TElCustomDataStorageObject copyObject(String SourceKey, String DestBucketName, String DestKey, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, String StorageClass, boolean PreserveMetadata, TElStringList Metadata) 
    {
        TElCustomDataStorageObject result = null;
        TElCustomDataStorageObject Obj = null;
        // Same as above, with StorageClass before PreserveMetadata.
        result = getStorage().copyObject(this.FName, SourceKey, DestBucketName, DestKey, Condition, DateTime, 
            ETag, StorageClass, PreserveMetadata, Metadata, null);
        return result;
    }

    public final String getObjectACL(String Key) 
    {
        String result;
        result = "";
        // Returns the storage's ACL text for Key in this bucket.
        result = getStorage().getObjectACL(this.FName, Key);
        return result;
    }

    public final void setObjectACL(String Key, String ACL) 
    {
        // ACL is passed as a string to the storage unchanged.
        getStorage().setObjectACL(this.FName, Key, ACL);
    }

    public final String getRemoteETag(String Key) 
    {
        String result;
        result = "";
        // Asks the storage for the ETag of Key in this bucket.
        result = getStorage().getRemoteETag(this.FName, Key);
        return result;
    }

    public final void delete() 
    {
        // Deletes the bucket named by FName. This object keeps its name and storage afterwards.
        getStorage().deleteBucket(this.FName);
    }

    public final boolean exists() 
    {
        boolean result = false;
        // Bucket-level existence check, as opposed to objectExists, which checks a key.
        result = getStorage().bucketExists(this.FName);
        return result;
    }

    public final String getLocation() 
    {
        String result;
        result = "";
        // Returns the storage's location string for this bucket.
        result = getStorage().getBucketLocation(this.FName);
        return result;
    }

    public final String getACL() 
    {
        String result;
        result = "";
        // String form of the bucket ACL. The overload below fills a policy object instead.
        result = getStorage().getBucketACL(this.FName);
        return result;
    }

    public final void getACL(TElAWSS3AccessControlPolicy Policy) 
    {
        // Fills the caller's Policy object rather than returning a value.
        getStorage().getBucketACL(this.FName, Policy);
    }

    public final void setACL(String ACL) 
    {
        // Sets the bucket ACL from a string.
        getStorage().setBucketACL(this.FName, ACL);
    }

    public final void setACL(TElAWSS3AccessControlPolicy Policy) 
    {
        // Sets the bucket ACL from a policy object.
        getStorage().setBucketACL(this.FName, Policy);
    }

    public final String getPolicy() 
    {
        String result;
        result = "";
        // Returns the bucket policy text from the storage.
        result = getStorage().getBucketPolicy(this.FName);
        return result;
    }

    public final void setPolicy(String Policy) 
    {
        // Policy is passed as a string.
        getStorage().setBucketPolicy(this.FName, Policy);
    }

    public final void deletePolicy() 
    {
        // Deletes the bucket policy.
        getStorage().deleteBucketPolicy(this.FName);
    }

    public final void setPaymentConfiguration(String PaymentConfig) 
    {
        // Takes a raw configuration string. The boolean overload below passes only the
        // requester-pays flag.
        getStorage().setBucketPaymentConfiguration(this.FName, PaymentConfig);
    }

    public final void setPaymentConfiguration(boolean RequesterPays) 
    {
        // Sends only the requester-pays flag.
        getStorage().setBucketPaymentConfiguration(this.FName, RequesterPays);
    }

    public final String getPaymentConfiguration() 
    {
        String result;
        result = "";
        // Returns the configuration string.
        result = getStorage().getBucketPaymentConfiguration(this.FName);
        return result;
    }

    public final boolean isRequesterPaysBucket() 
    {
        boolean result = false;
        // Boolean query on the requester-pays setting.
        result = getStorage().isRequesterPaysBucket(this.FName);
        return result;
    }

    public final TSBAWSS3BucketVersioning getVersioning() 
    {
        TSBAWSS3BucketVersioning result = null;
        result = TSBAWSS3BucketVersioning.bvEnabled;
        // The returned value is whatever the storage reports for this bucket.
        result = getStorage().getBucketVersioning(this.FName);
        return result;
    }

    public final void setVersioning(TSBAWSS3BucketVersioning Value) 
    {
        // Sets the bucket's versioning state.
        getStorage().setBucketVersioning(this.FName, Value);
    }

    public final void getNotificationConfiguration(TElStringList Topics, TElStringList Events) 
    {
        // Fills the caller's Topics and Events lists.
        getStorage().getBucketNotificationConfiguration(this.FName, Topics, Events);
    }

    public final void setNotificationConfiguration(TElStringList Topics, TElStringList Events) 
    {
        // Sends Topics and Events to the storage.
        getStorage().setBucketNotificationConfiguration(this.FName, Topics, Events);
    }

    public final void getWebSiteConfiguration(TSBString IndexDocument, TSBString ErrorDocument) 
    {
        // IndexDocument and ErrorDocument are output holders filled by the storage.
        getStorage().getBucketWebSiteConfiguration(this.FName, IndexDocument, ErrorDocument);
    }

    public final void setWebSiteConfiguration(String IndexDocument, String ErrorDocument) 
    {
        // Sets the index and error document names.
        getStorage().setBucketWebSiteConfiguration(this.FName, IndexDocument, ErrorDocument);
    }

    public final void deleteWebSiteConfiguration() 
    {
        // Deletes the bucket's web site configuration.
        getStorage().deleteBucketWebSiteConfiguration(this.FName);
    }

    public String getName() 
    {
        String result;
        result = "";
        result = this.FName;
        return result;
    }

    public Date getCreationDate() 
    {
        Date result = null;
        result = this.FCreationDate;
        return result;
    }

    public TElStringList getCustomHeaders() 
    {
        TElStringList result = null;
        // Returns the owned list itself, not a copy, so edits by the caller change this bucket's
        // headers.
        result = this.FCustomHeaders;
        return result;
    }

}
