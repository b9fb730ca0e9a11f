package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

/**
 * Storage for Amazon S3 buckets. Each operation prepares and signs a request, sends it through
 * FHTTPClient, finalizes it, then checks the status code; response bodies are read from
 * FOutputStream.
 */
public class TElAWSS3DataStorage extends TElCustomDataStorage {

    protected TElMemoryStream FOutputStream;

    protected TElHTTPSClient FHTTPClient;

    protected boolean FUseVersion4Signatures;

    /**
     * Hash algorithm used for request body hashes when FUseVersion4Signatures is set.
     */
    protected int FVersion4SignatureHashAlgorithm;

    public final void deleteBucket(String BucketName, TElStringList Headers) {
        
		String Prefix = "";
		int Code = 0;
		// Requests without a body sign the empty-data hash instead of hashing a string.
		prepareHTTPRequest("DELETE", BucketName, "/", "", "", "", getEmptyDataV4SigHash(), Headers, 
			FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		// finalizeHTTPRequest runs in finally so request state is released even when the client
		// throws; the status check comes only after that cleanup.
		try 
		{
			Code = FHTTPClient.delete(composeResourceURL(Prefix, BucketName, "/", ""));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		// Deleting a bucket succeeds only with 204; any other status, 200 included, raises.
		if (Code != 204) 
			raiseServerError(Code);
	}

    public final boolean bucketExists(String BucketName) {
        
		
		return bucketExists(BucketName, null);
	}

    public final boolean bucketExists(TElAWSS3DataStorageBucket Bucket) {
        
		
		return bucketExists(Bucket.getName(), null);
	}

    public final boolean bucketExists(String BucketName, TElStringList Headers) {
        
		String Prefix = "";
		int Code = 0;
		boolean result = false;
		
		result = false;
		// The query part given to prepareHTTPRequest must equal the one given to
		// composeResourceURL, because the request is signed for one resource and sent to the
		// other.
		prepareHTTPRequest("HEAD", BucketName, "/", "", "", "", getEmptyDataV4SigHash(), Headers,
			FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.head(composeResourceURL(Prefix, BucketName, "/", ""));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		// Only 404 means the bucket is absent and yields false; any other status except 200 raises
		// rather than returning false.
		if (Code != 200)
			if (Code != 404)
				raiseServerError(Code);
			else result = false;
		else 
			result = true;
		return result;
	}

    public final String getBucketLocation(String BucketName) {
        
		
		return getBucketLocation(BucketName, null);
	}

    public final String getBucketLocation(TElAWSS3DataStorageBucket Bucket) {
        
		
		return getBucketLocation(Bucket.getName(), null);
	}

    public final String getBucketLocation(String BucketName, TElStringList Headers) {
        String result = "";
        String Prefix = "";
        int Code = 0;

        
		prepareHTTPRequest("GET", BucketName, "/", "?location", "", "", getEmptyDataV4SigHash(), Headers,
			FUseVersion4Signatures,
			null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, "/", "?location"));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		// The body is handed to processBucketLocation only after a 200 status.
		if (Code != 200) 
			raiseServerError(Code);
		
		result = processBucketLocation(FOutputStream);
		return result;
	}

    public final String getBucketACL(String BucketName) {
        
		
		return getBucketACL(BucketName, (TElStringList)null);
	}

    public final String getBucketACL(TElAWSS3DataStorageBucket Bucket) {
        
		
		return getBucketACL(Bucket.getName(), (TElStringList)null);
	}

    public final String getBucketACL(String BucketName, TElStringList Headers) {
        String result = "";
        
		byte[] Buf = new byte[0];

		internalGetBucketACL(BucketName, Headers);
		
		// The body is read from position 0 whatever position the response left, and is decoded as
		// UTF-8 in full.
		FOutputStream.setPosition(0);
		Buf = new byte[(int)FOutputStream.getLength()];
		
		FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);
		result = SBStrUtils.utf8ToStr(Buf);
		return result;
	}

    public final void getBucketACL(String BucketName, TElAWSS3AccessControlPolicy Policy) {
        
		
		getBucketACL(BucketName, Policy, null);
	}

    public final void getBucketACL(TElAWSS3DataStorageBucket Bucket, TElAWSS3AccessControlPolicy Policy) {
        
		
		getBucketACL(Bucket.getName(), Policy, null);
	}

    public final void getBucketACL(String BucketName, TElAWSS3AccessControlPolicy Policy, TElStringList Headers) {
        
		internalGetBucketACL(BucketName, Headers);
		
		// The stream is rewound so loadFromXML parses the whole response body.
		FOutputStream.setPosition(0);
		Policy.loadFromXML(FOutputStream);
	}

    public final void setBucketACL(String BucketName, String ACL) {
        
		
		setBucketACL(BucketName, ACL, null);
	}

    public final void setBucketACL(TElAWSS3DataStorageBucket Bucket, String ACL) {
        
		
		setBucketACL(Bucket.getName(), ACL, null);
	}

    public final void setBucketACL(String BucketName, String ACL, TElStringList Headers) {
        
		String Prefix = "";
		int Code = 0;
		
		// The hash passed to prepareHTTPRequest must be computed over the exact string later given
		// to put; altering ACL between the two calls would make a version 4 signature fail to
		// match the sent body.
		prepareHTTPRequest("PUT", BucketName, "/", "?acl", "", "", 
			SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, ACL), Headers,
			FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, "/", "?acl"), ACL);
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		if (Code != 200) 
			raiseServerError(Code);
	}

    public final void setBucketACL(String BucketName, TElAWSS3AccessControlPolicy Policy) {
        
		
		setBucketACL(BucketName, Policy, null);
	}

    public final void setBucketACL(TElAWSS3DataStorageBucket Bucket, TElAWSS3AccessControlPolicy Policy) {
        
		
		setBucketACL(Bucket.getName(), Policy, null);
	}

    public final void setBucketACL(String BucketName, TElAWSS3AccessControlPolicy Policy, TElStringList Headers) {
        
		String PolicyStr = "";
		// The policy is serialized once and the same string is both hashed and sent by the string
		// overload.
		PolicyStr = Policy.saveToXML();
		setBucketACL(BucketName, PolicyStr, Headers);
	}

    public final String getBucketPolicy(String BucketName) {
        
		
		return getBucketPolicy(BucketName, null);
	}

    public final String getBucketPolicy(TElAWSS3DataStorageBucket Bucket) {
        
		
		return getBucketPolicy(Bucket.getName(), null);
	}

    public final String getBucketPolicy(String BucketName, TElStringList Headers) {
        String result = "";
        
		String Prefix = "";
		byte[] Buf = new byte[0];
		int Code = 0;
		
		prepareHTTPRequest("GET", BucketName, "/", "?policy", "", "", getEmptyDataV4SigHash(), Headers,
			FUseVersion4Signatures,
			null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, "/", "?policy"));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		if (Code != 200)
			raiseServerError(Code);
		
		FOutputStream.setPosition(0);
		Buf = new byte[(int)FOutputStream.getLength()];
		
		FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);
		result = SBStrUtils.utf8ToStr(Buf);
		return result;
	}

    public final void setBucketPolicy(String BucketName, String Policy) {
        
		
		setBucketPolicy(BucketName, Policy, null);
	}

    public final void setBucketPolicy(TElAWSS3DataStorageBucket Bucket, String Policy) {
        
		
		setBucketPolicy(Bucket.getName(), Policy, null);
	}

    public final void setBucketPolicy(String BucketName, String Policy, TElStringList Headers) {
        
		String Prefix = "";
		int Code = 0;
		
		prepareHTTPRequest("PUT", BucketName, "/", "?policy", "", "", 
			SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, Policy), Headers, 
			FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, "/", "?policy"), Policy);
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		// Both 200 and 204 count as success here.
		if (Code != 200)
			if (Code != 204) 
				raiseServerError(Code);
	}

    public final void deleteBucketPolicy(String BucketName) {
        
		
		deleteBucketPolicy(BucketName, null);
	}

    public final void deleteBucketPolicy(TElAWSS3DataStorageBucket Bucket) {
        
		
		deleteBucketPolicy(Bucket.getName(), null);
	}

    public final void deleteBucketPolicy(String BucketName, TElStringList Headers) {
        
		String Prefix = "";
		int Code = 0;
		
		prepareHTTPRequest("DELETE", BucketName, "/", "?policy", "", "", 
			getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.delete(composeResourceURL(Prefix, BucketName, "/", "?policy"));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		// Both 200 and 204 count as success when deleting the policy.
		if (Code != 200)
			if (Code != 204)
				raiseServerError(Code);
	}

    public final void setBucketPaymentConfiguration(String BucketName, String PaymentConfig) {
        
		
		setBucketPaymentConfiguration(BucketName, PaymentConfig, null);
	}

    public final void setBucketPaymentConfiguration(String BucketName, boolean RequesterPays) {
        
		String S = "";
		// true maps to "Requester" and false to "BucketOwner", the two Payer values this class
		// writes.
		if (! RequesterPays) 
			S = "BucketOwner";
		else S = "Requester";
		setBucketPaymentConfiguration(BucketName, S);
	}

    public final void setBucketPaymentConfiguration(TElAWSS3DataStorageBucket Bucket, String PaymentConfig) {
        
		
		setBucketPaymentConfiguration(Bucket.getName(), PaymentConfig, null);
	}

    public final void setBucketPaymentConfiguration(TElAWSS3DataStorageBucket Bucket, boolean RequesterPays) {
        
		String S = "";
		if (! RequesterPays) 
			S = "BucketOwner";
		else S = "Requester";
		setBucketPaymentConfiguration(Bucket.getName(), S);
	}

    public final void setBucketPaymentConfiguration(String BucketName, String PaymentConfig, TElStringList Headers) {
        
		String Prefix = "";
		String Xml = "";
		int Code = 0;
		
		Xml = "<RequestPaymentConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"+ "<Payer>";
		Xml = Xml + PaymentConfig + "</Payer></RequestPaymentConfiguration>";
		prepareHTTPRequest("PUT", BucketName, "/", "?requestPayment", "", "", 
			SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, Xml), Headers, 
			FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, "/", "?requestPayment"), Xml);
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		if (Code != 200) 
			raiseServerError(Code);
	}

    public final String getBucketPaymentConfiguration(String BucketName) {
        
		
		return getBucketPaymentConfiguration(BucketName, null);
	}

    public final String getBucketPaymentConfiguration(TElAWSS3DataStorageBucket Bucket) {
        
		
		return getBucketPaymentConfiguration(Bucket.getName(), null);
	}

    public final String getBucketPaymentConfiguration(String BucketName, TElStringList Headers) {
        String result = "";
        String Prefix = "";
        int Code = 0;
        TElXMLDOMNode Node = null;
        
		prepareHTTPRequest("GET", BucketName, "/", "?requestPayment", "", "", 
			getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, "/", "?requestPayment"));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		if (Code != 200) 
			raiseServerError(Code);
		
		result = "";
		TElXMLDOMDocument Doc  = new TElXMLDOMDocument();
		try 
		{
			FOutputStream.setPosition(0);
			Doc.loadFromStream(FOutputStream, false, (short)4, "utf-8", false);
			// The root element must be RequestPaymentConfiguration, otherwise error 129035 is
			// raised.
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), 
				"RequestPaymentConfiguration") != 0)
				throw new EElAWSS3Error(129035, "Unexpected message");
			
			Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Payer");
			// With no Payer element the result stays an empty string.
			if (Node != null) 
				result = SBAWSDataStorage.getNodeInnerXML(Node);
		} 
		finally 
		{
			// The document is passed in a one-element array so freeAndNil can both free it and
			// clear the reference.
			Object[] os = new Object[1];
			os[0] = Doc;
			SBUtils.freeAndNil(os);
			Doc = (TElXMLDOMDocument)os[0];
		}
		return result;
	}

    public final boolean isRequesterPaysBucket(String BucketName) {
        
		
		return isRequesterPaysBucket(BucketName, null);
	}

    public final boolean isRequesterPaysBucket(TElAWSS3DataStorageBucket Bucket) {
        
		
		return isRequesterPaysBucket(Bucket.getName(), null);
	}

    public final boolean isRequesterPaysBucket(String BucketName, TElStringList Headers) {
        String S = "";
		boolean result = false;
		
		S  = getBucketPaymentConfiguration(BucketName, Headers);
		// The match is exact and case-sensitive; "BucketOwner", an empty Payer or any other value
		// gives false.
		if (SBUtils.compareStr(S, "Requester") != 0)
			result = false;
		else
		result = true;
		return result;
	}

    public final TSBAWSS3BucketVersioning getBucketVersioning(String BucketName) {
        
		TSBAWSS3BucketVersioning initialVersioning = TSBAWSS3BucketVersioning.bvEnabled;
		return getBucketVersioning(BucketName, null);
	}

    public final TSBAWSS3BucketVersioning getBucketVersioning(TElAWSS3DataStorageBucket Bucket) {
        
		TSBAWSS3BucketVersioning initialVersioning = TSBAWSS3BucketVersioning.bvEnabled;
		return getBucketVersioning(Bucket.getName(), null);
	}

    public final TSBAWSS3BucketVersioning getBucketVersioning(String BucketName, TElStringList Headers) {
        TSBAWSS3BucketVersioning result = TSBAWSS3BucketVersioning.bvEnabled;
        String Prefix = "";
		String S = "";
		int Code = 0;
		TElXMLDOMNode Node = null;
		
		prepareHTTPRequest("GET", BucketName, "/", "?versioning", "", "", 
			getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, "/", "?versioning"));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		if (Code != 200)
			raiseServerError(Code);
		
		result = TSBAWSS3BucketVersioning.bvDisabled;
		TElXMLDOMDocument Doc  = new TElXMLDOMDocument();
		try 
		{
			FOutputStream.setPosition(0);
			Doc.loadFromStream(FOutputStream, false, (short)4, "utf-8", false);
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), 
				"VersioningConfiguration") != 0)
				throw new EElAWSS3Error(129035, "Unexpected message");
			
			// A reply without a Status element is reported as bvDisabled, the state of a bucket
			// that has never had versioning set.
			Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Status");
			if (Node == null) 
				result = TSBAWSS3BucketVersioning.bvDisabled;
			else 
			{
				// Status is lowercased first, so "Enabled" and "ENABLED" both match; any value
				// other than enabled or suspended raises error 129035.
				S = SBStrUtils.lowerCase(SBAWSDataStorage.getNodeInnerXML(Node));
				if (SBUtils.compareStr(S, "enabled") != 0) 
					if (SBUtils.compareStr(S, "suspended") != 0) 
					throw new EElAWSS3Error(129035, "Unexpected message");
					else result = TSBAWSS3BucketVersioning.bvSuspended;
				else result = TSBAWSS3BucketVersioning.bvEnabled;
			}
		} 
		finally 
		{
			Object[] os = new Object[1];
			os[0] = Doc;
			SBUtils.freeAndNil(os);
			Doc = (TElXMLDOMDocument)os[0];
		}
		return result;
	}

    public final void setBucketVersioning(String BucketName, TSBAWSS3BucketVersioning Value) {
        
		
		setBucketVersioning(BucketName, Value, null);
	}

    public final void setBucketVersioning(TElAWSS3DataStorageBucket Bucket, TSBAWSS3BucketVersioning Value) {
        
		
		setBucketVersioning(Bucket.getName(), Value, null);
	}

    public final void setBucketVersioning(String BucketName, TSBAWSS3BucketVersioning Value, TElStringList Headers) {
        
		String Prefix = "";
		String Xml = "";
		int Code = 0;
		
		// Only Enabled and Suspended can be sent; bvDisabled is a state this class reads back but
		// never writes.
		if (Value == TSBAWSS3BucketVersioning.bvDisabled)
			throw new EElAWSS3DataStorageError(129036,
				"\"Disabled\" versioning type cannot be applied to buckets");
		
		Xml = "";
		if (Value == TSBAWSS3BucketVersioning.bvEnabled) 
			Xml = "<VersioningConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Status>Enabled</Status>" + "</VersioningConfiguration>";
		else 
		 if (Value == TSBAWSS3BucketVersioning.bvSuspended) 
			Xml = "<VersioningConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Status>Suspended</Status>" + "</VersioningConfiguration>";
		
		prepareHTTPRequest("PUT", BucketName, "/", "?versioning", "", "", 
			SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, Xml), Headers,
			FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, "/", "?versioning"), Xml);
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		if (Code != 200)
			raiseServerError(Code);
	}

    public final void getBucketNotificationConfiguration(String BucketName, TElStringList Topics, 
		TElStringList Events) {
        
		
		getBucketNotificationConfiguration(BucketName, Topics, Events, null);
	}

    public final void getBucketNotificationConfiguration(TElAWSS3DataStorageBucket Bucket, TElStringList Topics, 
		TElStringList Events) {
        
		
		getBucketNotificationConfiguration(Bucket.getName(), Topics, Events, null);
	}

    public final void getBucketNotificationConfiguration(String BucketName, TElStringList Topics, 
		TElStringList Events, TElStringList Headers) {
        
		String Prefix = "";
		String Topic = "";
		String Evt = "";
		int Code = 0;
		int I = 0;
		TElXMLDOMNode Node = null;
		TElXMLDOMNodeList NodeList = null;
		
		prepareHTTPRequest("GET", BucketName, "/", "?notification", "", "", 
			getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, "/", "?notification"));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		if (Code != 200)
			raiseServerError(Code);
		
		TElXMLDOMDocument Doc  = new TElXMLDOMDocument();
		try 
		{
			FOutputStream.setPosition(0);
			Doc.loadFromStream(FOutputStream, false, (short)4, "utf-8", false);
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), 
				"NotificationConfiguration") != 0)
				throw new EElAWSS3Error(129035, "Unexpected message");
			
			// Only direct element children named TopicConfiguration are taken; text and other
			// nodes are skipped.
			NodeList = ((TElXMLDOMNode)Doc.getDocumentElement()).getChildNodes();
			if (NodeList != null) 
				for (I = 0; I <= NodeList.getLength() - 1; I++) 
					if (NodeList.getItem(I) instanceof TElXMLDOMElement)
						if (SBUtils.compareStr(NodeList.getItem(I).getLocalName(), 
							"TopicConfiguration") == 0)
					{
						Node = NodeList.getItem(I).findNode("Topic");
						Topic = SBAWSDataStorage.getNodeInnerXML(Node);
						Node = NodeList.getItem(I).findNode("Event");
						Evt = SBAWSDataStorage.getNodeInnerXML(Node);
						// Topics and Events grow in step, so entry N of one pairs with entry N of
						// the other. Neither list is cleared first, so earlier contents are kept,
						// and both must be non-null once a TopicConfiguration is found.
						Topics.add(Topic);
						Events.add(Evt);
					}
		} 
		finally 
		{
			Object[] os = new Object[1];
			os[0] = Doc;
			SBUtils.freeAndNil(os);
			Doc = (TElXMLDOMDocument)os[0];
		}
	}

}
