/*
 * Carries one S3 object read request in both directions. The caller's condition, its date and ETag
 * values and a metadata list are fixed at construction. The object's content type, disposition,
 * encoding and ETag have setters, so they can be filled in after the read and taken back through
 * getters. The full constructor starts those four result fields as empty strings.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

import java.util.Date;

class TElAWSS3ObjectReadParams extends TElAWSS3BaseParams {

    protected TSBAWSS3ReadObjectCondition FCondition;
    protected Date FDateTime;
    protected String FETag;
    protected TElStringList FMetadata;
    protected String FObjContentType;
    protected String FObjContentDisposition;
    protected String FObjContentEncoding;
    protected String FObjETag;

    public TSBAWSS3ReadObjectCondition getCondition() {
        // The awsrNone start value is always replaced, so after the three-argument or no-argument
        // constructor this returns null.
        TSBAWSS3ReadObjectCondition result = TSBAWSS3ReadObjectCondition.awsrNone;
        result = FCondition;
        return result;
    }

    public Date getDateTime() {
        Date result = null;
        result = FDateTime;
        return result;
    }

    public String getETag() {
        String result = "";
        result = FETag;
        return result;
    }

    /**
     * Returns the very list given to the constructor, so entries added through it are seen by the
     * caller holding that list.
     */
    public TElStringList getMetadata() {
        TElStringList result = null;
        result = FMetadata;
        return result;
    }

    public String getObjContentType() {
        String result = "";
        result = FObjContentType;
        return result;
    }

    public void setObjContentType(String ObjContentType) {
        FObjContentType = ObjContentType;
    }

    public String getObjContentDisposition() {
        String result = "";
        result = FObjContentDisposition;
        return result;
    }

    public void setObjContentDisposition(String ObjContentDisposition) {
        FObjContentDisposition = ObjContentDisposition;
    }

    public String getObjContentEncoding() {
        String result = "";
        result = FObjContentEncoding;
        return result;
    }

    public void setObjContentEncoding(String ObjContentEncoding) {
        FObjContentEncoding = ObjContentEncoding;
    }

    public String getObjETag() {
        String result = "";
        result = FObjETag;
        return result;
    }

    public void setObjETag(String ObjETag) {
        FObjETag = ObjETag;
    }

    public TElAWSS3ObjectReadParams(String BucketName, String Key, TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag, TElStringList Headers, TElStringList Metadata) {
        super(BucketName, Key, Headers);
        FCondition = Condition;
        FDateTime = DateTime;
        FETag = ETag;
        FMetadata = Metadata;
        FObjContentType = "";
        FObjContentDisposition = "";
        FObjContentEncoding = "";
        FObjETag = "";
    }

    /**
     * Leaves condition, date, ETag, metadata and all four result strings null, so their getters
     * return null until a value is assigned.
     */
    public TElAWSS3ObjectReadParams(String BucketName, String Key, TElStringList Headers) {
        super(BucketName, Key, Headers);
    }

    public TElAWSS3ObjectReadParams() {
        super();
    }

}
