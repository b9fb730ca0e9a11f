/*
 * Holds the owner fields and the buckets returned by one bucket listing. addBucket builds each
 * bucket bound to the list's storage, setting its name and creation date directly. Buckets are
 * read by index through getBucket and getCount. Destroy clears the collection and then frees it.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElAWSS3DataStorageBucketList extends TSBBaseObject
{


    protected String FOwnerID;
    protected String FOwnerDisplayName;
    protected ArrayList FBuckets;
    protected TElAWSS3DataStorage FStorage;

    /**
     * Sets the bucket's protected name and date fields directly, which works because both classes
     * share a package. If FStorage is still null, the new bucket throws on every operation.
     */
    protected final void addBucket(String Name, Date CreationDate) 
    {
        TElAWSS3DataStorageBucket Bucket = null;
        Bucket = new TElAWSS3DataStorageBucket(this.FStorage);
        Bucket.FName = Name;
        Bucket.FCreationDate = CreationDate;
        this.FBuckets.add(Bucket);
    }

    protected final void clearBuckets() 
    {
        ((java.util.ArrayList)this.FBuckets).clear();
    }

    /**
     * Cast is needed because the list stores plain objects. Only buckets are added, through
     * addBucket.
     */
    public final TElAWSS3DataStorageBucket getBucket(int Index) 
    {
        TElAWSS3DataStorageBucket result = null;
        result = (TElAWSS3DataStorageBucket)this.FBuckets.getItem(Index);
        return result;
    }

    public final int getCount() 
    {
        int result = 0;
        result = this.FBuckets.getCount();
        return result;
    }


    /**
     * Chains to this() so FBuckets exists before the storage is attached.
     */
    public TElAWSS3DataStorageBucketList(TElAWSS3DataStorage Storage)
    {
        this();
        this.FStorage = Storage;
    }

    @Override
    public void Destroy()
    {
        clearBuckets();
        // Same one-element array pattern as in the bucket class, used so freeAndNil can write back
        // the field.
        Object[] tempObject = new Object[]{this.FBuckets};
        SBUtils.freeAndNil(tempObject);
        this.FBuckets = (ArrayList)tempObject[0];
        super.Destroy();
    }

    public String getOwnerID() 
    {
        String result;
        result = "";
        result = this.FOwnerID;
        return result;
    }

    public String getOwnerDisplayName() 
    {
        String result;
        result = "";
        result = this.FOwnerDisplayName;
        return result;
    }


    public TElAWSS3DataStorageBucketList()
    {
        this.FBuckets = new ArrayList();
    }

}
