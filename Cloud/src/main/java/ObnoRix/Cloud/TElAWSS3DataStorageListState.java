/*
 * Carries a paged listing between listNext calls. It holds the bucket, prefix and delimiter it
 * started with, its own copies of the caller's prefix and header lists, the last marker, and
 * whether a page has run. completed returns true only after a page has run and no marker remains.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

public class TElAWSS3DataStorageListState extends TSBBaseObject
{

    protected String FBucketName;
    protected String FPrefix;
    protected String FDelimiter;
    protected TElStringList FPrefixes;
    protected TElStringList FHeaders;
    protected String FLastMarker;
    protected boolean FExecuted;


    /**
     * Prefixes and Headers are copied with assign into new lists, so the caller keeps ownership of
     * its own lists. A null argument leaves an empty list.
     */
    public TElAWSS3DataStorageListState(String BucketName, String Prefix, String Delimiter, TElStringList Prefixes, TElStringList Headers)
    {
        this();
        this.FBucketName = BucketName;
        this.FPrefix = Prefix;
        this.FDelimiter = Delimiter;
        this.FPrefixes = new TElStringList();
        if ((Prefixes != null))
            this.FPrefixes.assign(Prefixes);
        this.FHeaders = new TElStringList();
        if ((Headers != null))
            this.FHeaders.assign(Headers);
        this.FExecuted = false;
    }

    @Override
    public void Destroy()
    {
        Object[] tempObject = new Object[]{this.FPrefixes};
        SBUtils.freeAndNil(tempObject);
        this.FPrefixes = (TElStringList)tempObject[0];
        Object[] tempObject1 = new Object[]{this.FHeaders};
        SBUtils.freeAndNil(tempObject1);
        this.FHeaders = (TElStringList)tempObject1[0];
        super.Destroy();
    }

    /**
     * Returns false before any page has run, even with no marker. Example: FExecuted true and
     * FLastMarker null or "" gives true. FExecuted true and FLastMarker "k1" gives false.
     */
    public final boolean completed() 
    {
        boolean result = false;
        if (this.FExecuted)
        {
            int tempInt;
            if (this.FLastMarker == null)
                tempInt = 0;
            else
                tempInt = this.FLastMarker.length() ;
            if (tempInt == 0)
            {

                result = true;
                return result;
            }
        }
        result = false;
        return result;
    }


    /**
     * Leaves FPrefixes and FHeaders null, unlike the five-argument constructor, which always
     * creates both.
     */
    public TElAWSS3DataStorageListState() {}

}
