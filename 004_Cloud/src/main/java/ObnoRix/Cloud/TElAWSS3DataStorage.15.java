package ObnoRix.Cloud;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

//===========================================================================
// This class allows access to AWS S3 cloud storage.
//===========================================================================
public class TElAWSS3DataStorage extends TElCustomDataStorage
{
    protected TSBAWSProtocol FProtocol;
    
    protected TSBAWSAuthType FAuthType;
    
    protected String FKeyID;
    
    protected String FAccessKey;
    
    protected String FSecurityToken;
    
    protected boolean FUseSSL;
    
    protected TElMemoryStream FOutputStream;
    
    protected TElHTTPSClient FHTTPClient;
    
    protected TElStringList FAWSHeaders;
    
    protected boolean FUseCRCCheck;
    
    protected boolean FUseDelayedPut;
    
    protected boolean FUseURLEncoding;
    
    protected boolean FUseVersion4Signatures;
    
    protected int FVersion4SignatureHashAlgorithm;
    
    protected String FSecMetadataID;
    
    protected int FOptions;
    
    protected long FMultipartUploadPartSize;
    
    protected long FMultipartUploadThreshold;
    
    protected int FRetryCount;
    
    protected TSBAWSS3BucketAccessType FBucketAccessType;
    
    protected TSBAWSS3BeforeRequestSigningEvent FOnBeforeRequestSigning;
    
    protected String FBaseURL;
    
    protected String FRegionID;
    
    protected TSBAWSS3Region FRegion;
    
    
    
    public final void setBucketNotificationConfiguration(String BucketName, TElStringList Topics, TElStringList Events)
    {
        setBucketNotificationConfiguration(BucketName, Topics, Events, null);
    }
    
    public final void setBucketNotificationConfiguration(TElAWSS3DataStorageBucket Bucket, TElStringList Topics, TElStringList Events)
    {
        setBucketNotificationConfiguration(Bucket.getName(), Topics, Events, null);
    }
    
    public final void setBucketNotificationConfiguration(String BucketName, TElStringList Topics, TElStringList Events, TElStringList Headers)
    {
        String Prefix;
        String Xml;
        int Code;
        int I;
        
        Prefix = "";
        Xml = "";
        Code = 0;
        I = 0;
        // Topics and Events are paired by index, so both lists must be the same length. Otherwise
        // nothing is sent and error 129037 is raised.
        if (Events.getCount() == Topics.getCount())
        {
            // With no pairs the body is an empty NotificationConfiguration element, so the
            // configuration is sent with no topics.
            if (Topics.getCount() <= 0)
                Xml = "<NotificationConfiguration />";
            else
            {
                Xml = "<NotificationConfiguration>";
                for (I = 0; I <= Topics.getCount() - 1; I++)
                {
                    // There is one TopicConfiguration per index. For example, two topics and two
                    // events give two elements: topic 0 with event 0, and topic 1 with event 1.
                    Xml = Xml + "<TopicConfiguration>" + "<Topic>" + Topics.getString(I) + "</Topic>" + "<Event>" + Events.getString(I) + "</Event>" + "</TopicConfiguration>";
                }
                
                Xml = Xml + "</NotificationConfiguration>";
            }
            
            // The payload hash is computed over the exact Xml string sent below. Changing the body
            // after this call would make the signed hash disagree with the request.
            prepareHTTPRequest("PUT", BucketName, "/", "?notification", "", "", SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, Xml), Headers, FUseVersion4Signatures, null);
            Prefix = getHTTPPrefix();
            try
            {
                Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, "/", "?notification"), Xml);
            }
            finally
            {
                // This runs even when the put throws, so the request state set up by
                // prepareHTTPRequest is always finalized before leaving.
                finalizeHTTPRequest();
            }
            
            // Only 200 counts as success. The status is checked after finalization, so the error
            // is raised with the request already finalized.
            if (Code != 200)
                raiseServerError(Code);
        }
        else
            throw new EElAWSS3DataStorageError(129037, "Bad notification configuration");
            
        
    }
    
    public final void getBucketWebSiteConfiguration(String BucketName, TSBString IndexDocument, TSBString ErrorDocument)
    {
        getBucketWebSiteConfiguration(BucketName, IndexDocument, ErrorDocument, null);
    }
    
    public final void getBucketWebSiteConfiguration(TElAWSS3DataStorageBucket Bucket, TSBString IndexDocument, TSBString ErrorDocument)
    {
        getBucketWebSiteConfiguration(Bucket.getName(), IndexDocument, ErrorDocument, null);
    }
    
    public final void getBucketWebSiteConfiguration(String BucketName, TSBString IndexDocument, TSBString ErrorDocument, TElStringList Headers)
    {
        String Prefix;
        int Code;
        TElXMLDOMDocument Doc;
        TElXMLDOMNode Node;
        TElXMLDOMNode SubNode;
        
        Prefix = "";
        Code = 0;
        Doc = null;
        Node = null;
        SubNode = null;
        // A GET has no body, so the hash of empty data is signed.
        prepareHTTPRequest("GET", BucketName, "/", "?website", "", "", getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, "/", "?website"));
        }
        finally
        {
            finalizeHTTPRequest();
        }
        
        // The status is checked before the out parameters are touched, so on failure IndexDocument
        // and ErrorDocument keep their previous values.
        if (Code != 200)
            raiseServerError(Code);
            
        // Both outputs are cleared first, so a configuration lacking either element yields an
        // empty string for that output.
        TSBString.assign("").fpcDeepCopy(IndexDocument);
        TSBString.assign("").fpcDeepCopy(ErrorDocument);
        Doc = new TElXMLDOMDocument();
        try
        {
            // The response body sits in FOutputStream. It is rewound so parsing starts at the
            // first byte, wherever the last write left the position.
            FOutputStream.setPosition(0);
            Doc.loadFromStream(FOutputStream, false, (short) 4, "utf-8", false);
            // Any root element other than WebsiteConfiguration is rejected with error 129035.
            if (SBUtils.compareStr(Doc.getDocumentElement().getLocalName(), "WebsiteConfiguration") != 0)
                throw new EElAWSS3Error(129035, "Unexpected message");
                
            Node = Doc.getDocumentElement().findNode("IndexDocument");
            if (Node != null)
            {
                SubNode = Node.findNode("Suffix");
                TSBString.assign(SBAWSDataStorage.getNodeInnerXML(SubNode)).fpcDeepCopy(IndexDocument);
            }
            
            Node = Doc.getDocumentElement().findNode("ErrorDocument");
            if (Node != null)
            {
                SubNode = Node.findNode("Key");
                TSBString.assign(SBAWSDataStorage.getNodeInnerXML(SubNode)).fpcDeepCopy(ErrorDocument);
            }
            
        }
        finally
        {
            // Doc is passed through a one-element array so freeAndNil can replace the reference.
            // The slot is then copied back into Doc.
            Object[] tempVar = new Object[1];
            tempVar[0] = Doc;
            SBUtils.freeAndNil(tempVar);
            Doc = (TElXMLDOMDocument) tempVar[0];
        }
    }
    
    public final void setBucketWebSiteConfiguration(String BucketName, String IndexDocument, String ErrorDocument)
    {
        setBucketWebSiteConfiguration(BucketName, IndexDocument, ErrorDocument, null);
    }
    
    public final void setBucketWebSiteConfiguration(TElAWSS3DataStorageBucket Bucket, String IndexDocument, String ErrorDocument)
    {
        setBucketWebSiteConfiguration(Bucket.getName(), IndexDocument, ErrorDocument, null);
    }
    
    public final void setBucketWebSiteConfiguration(String BucketName, String IndexDocument, String ErrorDocument, TElStringList Headers)
    {
        String Prefix;
        String Xml;
        int Code;
        
        Prefix = "";
        Xml = "";
        Code = 0;
        // The body carries the S3 2006-03-01 namespace. The hash and the put below both use this
        // same Xml value, and they must stay identical.
        Xml = "<WebsiteConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><IndexDocument><Suffix>" + IndexDocument + "</Suffix></IndexDocument>" + "<ErrorDocument><Key>" + ErrorDocument + "</Key></ErrorDocument></WebsiteConfiguration>";
        prepareHTTPRequest("PUT", BucketName, "/", "?website", "", "", SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, Xml), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, "/", "?website"), Xml);
        }
        finally
        {
            finalizeHTTPRequest();
        }
        
        if (Code != 200)
            raiseServerError(Code);
    }
    
    public final void deleteBucketWebSiteConfiguration(String BucketName)
    {
        deleteBucketWebSiteConfiguration(BucketName, null);
    }
    
    public final void deleteBucketWebSiteConfiguration(TElAWSS3DataStorageBucket Bucket)
    {
        deleteBucketWebSiteConfiguration(Bucket.getName(), null);
    }
    
    public final void deleteBucketWebSiteConfiguration(String BucketName, TElStringList Headers)
    {
        String Prefix;
        int Code;
        
        Prefix = "";
        Code = 0;
        // A DELETE has no body, so the hash of empty data is signed.
        prepareHTTPRequest("DELETE", BucketName, "/", "?website", "", "", getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.delete(composeResourceURL(Prefix, BucketName, "/", "?website"));
        }
        finally
        {
            finalizeHTTPRequest();
        }
        
        // Deletion accepts both 200 and 204; any other status raises.
        if (Code != 200 && Code != 204)
            raiseServerError(Code);
    }
    
    public final void listBuckets(TElStringList Buckets)
    {
        listBuckets(Buckets, null);
    }
    
    /**
     * Appends the name of every bucket to Buckets. Existing entries are kept, because the list is
     * not cleared here.
     */
    public final void listBuckets(TElStringList Buckets, TElStringList Headers)
    {
        String Prefix;
        int Code;
        TElAWSS3DataStorageBucketList BuckList;
        int I;
        
        Prefix = "";
        Code = 0;
        BuckList = null;
        I = 0;
        // The empty bucket name and the path "/" make this a request to the service rather than to
        // one bucket.
        prepareHTTPRequest("GET", "", "/", "", "", "", getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.get(composeResourceURL(Prefix, "", "/", ""));
        }
        finally
        {
            finalizeHTTPRequest();
        }
        
        if (Code != 200)
            raiseServerError(Code);
            
        // The temporary bucket list is owned here and freed in the finally block, even if parsing
        // fails.
        BuckList = new TElAWSS3DataStorageBucketList(this);
        try
        {
            processBucketList(FOutputStream, BuckList);
            for (I = 0; I <= BuckList.getCount() - 1; I++)
                Buckets.add(BuckList.getBucket(I).getName());
                
        }
        finally
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = BuckList;
            SBUtils.freeAndNil(tempVar);
            BuckList = (TElAWSS3DataStorageBucketList) tempVar[0];
        }
    }
    
    public final void listBuckets(TElAWSS3DataStorageBucketList Buckets)
    {
        listBuckets(Buckets, null);
    }
    
    /**
     * Parses the response straight into the caller's list. Unlike the string overload, no
     * temporary list is created.
     */
    public final void listBuckets(TElAWSS3DataStorageBucketList Buckets, TElStringList Headers)
    {
        String Prefix;
        int Code;
        
        Prefix = "";
        Code = 0;
        prepareHTTPRequest("GET", "", "/", "", "", "", getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.get(composeResourceURL(Prefix, "", "/", ""));
        }
        finally
        {
            finalizeHTTPRequest();
        }
        
        if (Code != 200)
            raiseServerError(Code);
            
        processBucketList(FOutputStream, Buckets);
    }
    
    /**
     * Returns the names as an array sized to the number of buckets found. With zero buckets the
     * array is empty.
     */
    public final String[] listBuckets()
    {
        String[] result = new String[0];
        TElStringList Lst;
        int I;
        
        Lst = null;
        I = 0;
        Lst = new TElStringList();
        try
        {
            listBuckets(Lst);
            // The array is sized to Lst's count before filling. For example, three buckets give
            // indices 0 to 2.
            result = (String[]) system.fpc_setlength_dynarr_generic(result, new String[Lst.getCount()], false, true);
            for (I = 0; I <= Lst.getCount() - 1; I++)
                result[I] = Lst.getString(I);
                
        }
        finally
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = Lst;
            SBUtils.freeAndNil(tempVar);
            Lst = (TElStringList) tempVar[0];
        }
        return result;
    }
    
    public final String performIAMRequest(String Address, TElStringList Parameters, TElStringList Headers)
    {
        String result = "";
        result = "";
        return result;
    }
    
    /**
     * All requests in this class write their response into this one stream, and the methods here
     * read it as the response to the latest request.
     */
    public TElMemoryStream getOutputStream()
    {
        TElMemoryStream result = null;
        result = FOutputStream;
        return result;
    }
    
    public TSBAWSProtocol getProtocol()
    {
        TSBAWSProtocol result = TSBAWSProtocol.awspREST;
        result = FProtocol;
        return result;
    }
    
    public void setProtocol(TSBAWSProtocol Value)
    {
        FProtocol = Value;
    }
    
    public TSBAWSAuthType getAuthType()
    {
        TSBAWSAuthType result = TSBAWSAuthType.awsaAccessKey;
        result = FAuthType;
        return result;
    }
    
    public void setAuthType(TSBAWSAuthType Value)
    {
        FAuthType = Value;
    }
    
    public String getKeyID()
    {
        String result = "";
        result = FKeyID;
        return result;
    }
    
    public void setKeyID(String Value)
    {
        FKeyID = Value;
    }
    
    public String getAccessKey()
    {
        String result = "";
        result = FAccessKey;
        return result;
    }
    
    public void setAccessKey(String Value)
    {
        FAccessKey = Value;
    }
    
    public String getSecurityToken()
    {
        String result = "";
        result = FSecurityToken;
        return result;
    }
    
    public void setSecurityToken(String Value)
    {
        FSecurityToken = Value;
    }
    
    public boolean getUseSSL()
    {
        boolean result = false;
        result = FUseSSL;
        return result;
    }
    
    public void setUseSSL(boolean Value)
    {
        FUseSSL = Value;
    }
    
    public TElHTTPSClient getHTTPClient()
    {
        TElHTTPSClient result = null;
        result = FHTTPClient;
        return result;
    }
    
    public TElStringList getAWSHeaders()
    {
        TElStringList result = null;
        result = FAWSHeaders;
        return result;
    }
    
    public boolean getUseCRCCheck()
    {
        boolean result = false;
        result = FUseCRCCheck;
        return result;
    }
    
    public void setUseCRCCheck(boolean Value)
    {
        FUseCRCCheck = Value;
    }
    
    public boolean getUseDelayedPut()
    {
        boolean result = false;
        result = FUseDelayedPut;
        return result;
    }
    
    public void setUseDelayedPut(boolean Value)
    {
        FUseDelayedPut = Value;
    }
    
    public boolean getUseURLEncoding()
    {
        boolean result = false;
        result = FUseURLEncoding;
        return result;
    }
    
    public void setUseURLEncoding(boolean Value)
    {
        FUseURLEncoding = Value;
    }
    
    public boolean getUseVersion4Signatures()
    {
        boolean result = false;
        result = FUseVersion4Signatures;
        return result;
    }
    
    public void setUseVersion4Signatures(boolean Value)
    {
        FUseVersion4Signatures = Value;
    }
    
    public int getVersion4SignatureHashAlgorithm()
    {
        int result = 0;
        result = FVersion4SignatureHashAlgorithm;
        return result;
    }
    
    /**
     * The PUT methods here use this algorithm to hash their payloads for signing.
     */
    public void setVersion4SignatureHashAlgorithm(int Value)
    {
        FVersion4SignatureHashAlgorithm = Value;
    }
    
    public String getSecMetadataID()
    {
        String result = "";
        result = FSecMetadataID;
        return result;
    }
    
    public void setSecMetadataID(String Value)
    {
        FSecMetadataID = Value;
    }
    
    public long getMultipartUploadPartSize()
    {
        long result = 0;
        result = FMultipartUploadPartSize;
        return result;
    }
    
    /**
     * No range check is made here; the value is stored as given.
     */
    public void setMultipartUploadPartSize(long Value)
    {
        FMultipartUploadPartSize = Value;
    }
    
    public long getMultipartUploadThreshold()
    {
        long result = 0;
        result = FMultipartUploadThreshold;
        return result;
    }
    
    public void setMultipartUploadThreshold(long Value)
    {
        FMultipartUploadThreshold = Value;
    }
    
    public int getRetryCount()
    {
        int result = 0;
        result = FRetryCount;
        return result;
    }
    
    public void setRetryCount(int Value)
    {
        FRetryCount = Value;
    }
    
    public int getOptions()
    {
        int result = 0;
        result = FOptions;
        return result;
    }
    
    public void setOptions(int Value)
    {
        FOptions = Value;
    }
    
    public TSBAWSS3BucketAccessType getBucketAccessType()
    {
        TSBAWSS3BucketAccessType result = TSBAWSS3BucketAccessType.awsbatAuto;
        result = FBucketAccessType;
        return result;
    }
    
    public void setBucketAccessType(TSBAWSS3BucketAccessType Value)
    {
        FBucketAccessType = Value;
    }
    
    @Override
    public boolean getEmbeddedMetadataMode()
    {
        boolean result;
        result = super.getEmbeddedMetadataMode();
        return result;
    }
    
    @Override
    public void setEmbeddedMetadataMode(boolean Value)
    {
        super.setEmbeddedMetadataMode(Value);
    }
    
    public String getBaseURL()
    {
        String result = "";
        result = FBaseURL;
        return result;
    }
    
    public String getRegionID()
    {
        String result = "";
        result = FRegionID;
        return result;
    }
    
    public void setRegionID(String Value)
    {
        FRegionID = Value;
    }
    
    public TSBAWSS3Region getRegion()
    {
        TSBAWSS3Region result = TSBAWSS3Region.awsrCustom;
        result = FRegion;
        return result;
    }
    
    /**
     * Returns a copy, so changing the result does not alter the handler stored here.
     */
    public TSBAWSS3BeforeRequestSigningEvent getOnBeforeRequestSigning()
    {
        TSBAWSS3BeforeRequestSigningEvent result = new TSBAWSS3BeforeRequestSigningEvent();
        FOnBeforeRequestSigning.fpcDeepCopy(result);
        return result;
    }
    
    /**
     * The value is copied into the existing FOnBeforeRequestSigning object, which must therefore
     * be non-null. The caller's object itself is not kept.
     */
    public void setOnBeforeRequestSigning(TSBAWSS3BeforeRequestSigningEvent Value)
    {
        Value.fpcDeepCopy(FOnBeforeRequestSigning);
    }
    
    
}
