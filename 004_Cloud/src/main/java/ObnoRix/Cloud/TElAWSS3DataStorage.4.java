package ObnoRix.Cloud;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.Date;

public class TElAWSS3DataStorage extends TElCustomDataStorage
{
	protected String FKeyID;
	protected String FAccessKey;
	protected int FVersion4SignatureHashAlgorithm;
	protected byte[] FLastV4SigHash;
	protected int FOptions;
	protected String FRegionID;
	
	protected final String calculateAuthValueV4(TElStringList Headers)
	{
		int I = 0;
		String Sig;
		String DateStr;
		String OnlyDateStr;
		String SigStr;
		String ScopeStr;
		String RegionStr;
		String ServiceStr;
		String SignedHeadersStr;
		int Alg;
		byte[] SigningKey;
		int Idx;
		String result = "";
        DateStr = "";
        OnlyDateStr = "";
        SigStr = "";
        ScopeStr = "";
        RegionStr = "";
        ServiceStr = "";
        SignedHeadersStr = "";
        SigningKey = new byte[0];
        I = 0;
        Idx = 0;
        
        switch (FVersion4SignatureHashAlgorithm)
        {
        	// Only the SHA-256 variant (28932, mapped to x-amz-content-sha256 below) can build a
        	// V4 Authorization value; any other algorithm falls to the default branch and throws.
        	case 28932:
        		// the signed headers list is returned through the array
        		String[] signedHeaders = new String[] { SignedHeadersStr };
        		// The returned string becomes the last line of the string to sign assembled below.
        		Sig = calculateSignatureV4(Headers, 
        		FLastV4SigHash, signedHeaders);
        		SignedHeadersStr = signedHeaders[0];
        		DateStr = "";
        		OnlyDateStr = "";
        		for (I = 0; I <= Headers.getCount() - 1; I++)
        		{
        			// Indexes are 1-based: a match at 1 means the header starts with "x-amz-date:
        			// ". The header is lowered only for the test, so the value is cut from the
        			// original text.
        			if (SBStrUtils.stringIndexOf(
        					SBStrUtils.stringToLower(
        					Headers.getString(I)), 
        					"x-amz-date: ") == 1)
        			{
        				// Skips the 12-character "x-amz-date: " prefix, so a header of the form
        				// "X-Amz-Date: yyyyMMddTHHmmssZ" leaves DateStr = "yyyyMMddTHHmmssZ".
        				DateStr = SBStrUtils.stringSubstring(Headers.getString(I), 13);
        				Idx = SBStrUtils.stringIndexOf(DateStr, '\u0054');
        				// Without a 'T' the date-only part stays empty, so the scope then begins
        				// with "/". Without an x-amz-date header at all, both strings stay empty.
        				if (Idx <= 0)
        					break;
        				// Keeps the part before 'T', e.g. "yyyyMMdd", which is used for both the
        				// scope and the key derivation.
        				OnlyDateStr = SBStrUtils.stringSubstring(DateStr, 1, Idx - 1);
        				break;
        			}
        		}
        		
        		RegionStr = FRegionID;
				ServiceStr = "s3";
				
				ScopeStr = OnlyDateStr +  "/" +  RegionStr +  "/" +  ServiceStr +  "/aws4_request";
				SigStr = sha256Id +  "\n" +  DateStr +  "\n" +  ScopeStr +  "\n" +  Sig;
				Alg = SBConstants.getHMACAlgorithmByHashAlgorithm(FVersion4SignatureHashAlgorithm);
				
				// The signing key is chained in a fixed order: "AWS4"+secret keys the date, then
				// region, then service, then "aws4_request". Changing the order or any input
				// changes the key.
				SigningKey = hmac(Alg, 
				hmac(Alg, 
				hmac(Alg, 
				hmac(Alg, SBStrUtils.strToUTF8("AWS4" +  FAccessKey), 
				SBStrUtils.strToUTF8(OnlyDateStr)), SBStrUtils.strToUTF8(RegionStr)), 
				SBStrUtils.strToUTF8(ServiceStr)), SBStrUtils.strToUTF8("aws4_request"));
				
				// Lowercased because the Signature field of a V4 Authorization value must be
				// lowercase.
				Sig = SBStrUtils.stringToLower(
					SBUtils.binaryToString(
					hmac(Alg, SigningKey, 
					SBStrUtils.strToUTF8(SigStr))));
				
				// The result has the form "AWS4-HMAC-SHA256 Credential=<key id>/<scope>,
				// SignedHeaders=<list>, Signature=<sig>".
				result = sha256Id +  " Credential=" +  FKeyID +  "/" +  ScopeStr +  ", SignedHeaders=" +  SignedHeadersStr +  ", Signature=" +  Sig;
				
				return result;
				
			default:
				throw new EElAWSS3DataStorageError("Unsupported hash algorithm");
        }
	}

	/**
	 * Computes a single HMAC over HmacData. Null data is hashed as empty input. Both the hash
	 * function and the key material are freed even if hashing throws.
	 */
	public static final byte[] hmac(int Algorithm, byte[] HmacKey, byte[] HmacData)
	{
		byte[] result = new byte[0];
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM;
        final TElHMACKeyMaterial __tempKM = new TElHMACKeyMaterial(null);
        KM = __tempKM;
		try
		{
			KM.setKey(HmacKey);
			
			final TElHashFunction __tempHF = new TElHashFunction(
				Algorithm, KM);
			HF = __tempHF;
			try
			{
				HF.setKey(KM);
				HF.update(HmacData, 0, HmacData != null ? HmacData.length : 0);
				result = HF.finish();
			}
			finally
			{
				Object[] __tempVar__0 = new Object[] { HF };
				SBUtils.freeAndNil(__tempVar__0);
				HF = (TElHashFunction) __tempVar__0[0];
			}
		}
		finally
		{
			Object[] __tempVar__1 = new Object[] { KM };
			SBUtils.freeAndNil(__tempVar__1);
			KM = (TElHMACKeyMaterial) __tempVar__1[0];
		}
		
		return result;
	}
	
	/**
	 * Gives the digest of an empty payload for the configured algorithm. SHA-256 uses the
	 * precomputed constant; any other algorithm hashes zero bytes.
	 */
	protected final byte[] getEmptyDataV4SigHash()
	{
		byte[] result = new byte[0];
        TElHashFunction HF = null;
       	if (FVersion4SignatureHashAlgorithm != 28932)
       	{
       		HF = new TElHashFunction(FVersion4SignatureHashAlgorithm, (TElCustomCryptoProvider) null);
       		try
       		{
       			result = HF.finish();
       		}
       		finally
       		{
       			Object[] __tempVar__2 = new Object[] { HF };
       			SBUtils.freeAndNil(__tempVar__2);
       			HF = (TElHashFunction) __tempVar__2[0];
       		}
       	}
       	else
       	{
       		result = SBUtils.cloneArray(sha256Empty, 0, 32);
       	}
        
        return result;
	}
	
	/**
	 * Maps the algorithm to the matching x-amz-content-* header name. Unknown algorithms get a
	 * placeholder name instead of an error.
	 */
	protected final String getV4SigHashAlgName(int Alg)
	{
		String result = "";
		switch (Alg)
		{
			case 28929:
				result = "x-amz-content-sha1";
				break;
			case 28932:
				result = "x-amz-content-sha256";
				break;
			case 28934:
				result = "x-amz-content-sha512";
				break;
			default:
				return "x-amz-content-unknown";
				
		}
		return result;
	}	
	
	protected final void processBucketList(TElStream Stream, TElAWSS3DataStorageBucketList List)
	{
		String BuckName = "";
		String BuckDate = "";
		TElXMLDOMDocument Doc = null;
		TElXMLDOMNode Node;
		TElXMLDOMNode SubNode;
		TElXMLDOMNodeList NodeList;
		int I = 0;
		Date TS;
        
		Node = null;
		SubNode = null;
		NodeList = null;
		I = 0;
		try
		{
			Doc = new TElXMLDOMDocument();
			Doc.loadFromStream(Stream, false, (short) 4, "utf-8", false);
		
		// Any root other than ListAllMyBucketsResult is rejected with code 129035.
		if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).
				getLocalName(), "ListAllMyBucketsResult") != 0)
			throw new EElAWSS3Error(129035, "Unexpected message");
		
		Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Owner");
		if (Node != null)
		{
			SubNode = Node.findNode("ID");
			List.FOwnerID = SBAWSDataStorage.getNodeInnerXML(SubNode);	
			
			SubNode = Node.findNode("DisplayName");
			List.FOwnerDisplayName = SBAWSDataStorage.getNodeInnerXML(SubNode);
		}
		
		Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Buckets");			
		if (Node != null)
		{
			NodeList = Node.getChildNodes();
			if (NodeList != null)
			{
				for (I = 0; I <= NodeList.getLength() - 1; I++)
				{
					Node = NodeList.getItem((int)I);
					if (SBUtils.compareStr(Node.getNodeName(), "Bucket") == 0)
					{
						SubNode = Node.findNode("Name");
						BuckName = SBAWSDataStorage.getNodeInnerXML(SubNode);
						SubNode = Node.findNode("CreationDate");
						BuckDate = SBAWSDataStorage.getNodeInnerXML(SubNode);
						// A bucket without a CreationDate is given the current time.
						if (BuckDate != null && BuckDate.length() > 0)
						{
							TS = SBXMLUtils.xmlStringToDateTime(BuckDate);
						}
						else
							TS = new Date();
						
						List.addBucket(BuckName, TS);
					}
				}
			}
		}
		
		}
		finally
		{
			Object[] __tempVar__3 = new Object[] { Doc };
			SBUtils.freeAndNil(__tempVar__3);
			Doc = (TElXMLDOMDocument) __tempVar__3[0];
		}
		
	}
	
	protected final void processObjectList(
		String BucketName, 
		TElStream Stream, 
		TElDataStorageObjectList List, 
		TElStringList PrefixList, 
		String[] NextMarker, 
		int[] KeysReturned)
	{
		int I = 0;
		TElXMLDOMDocument Doc = null;
		TElXMLDOMNode Node;
		TElXMLDOMNode SubNode;
		TElXMLDOMNodeList NodeList;
		TElAWSS3DataStorageObject Obj;
		String OwnerID;
		String OwnerDispName;
		String Key;
		String LastMod;
		String ETag;
		String Size;
		String StorageClass;
		String S;
		
		// Out values are reset first, so the caller sees 0 and (once parsing succeeds) an empty
		// marker unless the response says otherwise.
		KeysReturned[0] = 0;
		Node = null;
		SubNode = null;
		NodeList = null;
		Obj = null;
		OwnerID = "";
		OwnerDispName = "";
		Key = "";
		LastMod = "";
		ETag = "";
		Size = "";
		StorageClass = "";
		S = "";
		try
		{
			Doc = new TElXMLDOMDocument();
			Doc.loadFromStream(Stream, false, (short) 4, "utf-8", false);
			
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "ListBucketResult") != 0)
				throw new EElAWSS3Error(129035, "Unexpected message");
			
			NodeList = ((TElXMLDOMNode)Doc.getDocumentElement()).getChildNodes();
			if (NodeList != null)
			{
				for (I = 0; I <= NodeList.getLength() - 1; I++)
				{
					Node = NodeList.getItem((int)I);
					if (SBUtils.compareStr(Node.getLocalName(), "Contents") == 0)
					{
						Key = SBAWSDataStorage.getNodeInnerXML(Node.findNode("Key"));
						LastMod = SBAWSDataStorage.getNodeInnerXML(Node.findNode("LastModified"));
						ETag = SBAWSDataStorage.getNodeInnerXML(Node.findNode("ETag"));
						Size = SBStrUtils.stringTrim(SBAWSDataStorage.getNodeInnerXML(Node.findNode("Size")));
						StorageClass = SBAWSDataStorage.getNodeInnerXML(Node.findNode("StorageClass"));
						SubNode = Node.findNode("Owner");
						if (SubNode == null)
						{
							OwnerID = "";
							OwnerDispName = "";
						}
						else
						{
							OwnerID = SBAWSDataStorage.getNodeInnerXML(SubNode.findNode("ID"));
							OwnerDispName = SBAWSDataStorage.getNodeInnerXML(SubNode.findNode("DisplayName"));
						}
						// With the detailed-list bit set in FOptions, objects come from
						// acquireObject; otherwise a fresh object is built for each entry.
						if (SBAWSDataStorage.awsoptDetailedList == (SBAWSDataStorage.awsoptDetailedList & FOptions))
						{
							Obj = acquireObject(BucketName, Key);
						}
						else
							Obj = new TElAWSS3DataStorageObject(this, BucketName, Key);
						
						Obj.FLastModified = SBXMLUtils.xmlStringToDateTime(LastMod);
						Obj.FETag = ETag;
						// A missing or non-numeric Size is stored as -1.
						Obj.FSize = SBStrUtils.strToInt64Def(Size, -1L);
						Obj.FStorageClass = StorageClass;
						Obj.FOwnerID = OwnerID;
						Obj.FOwnerDisplayName = OwnerDispName;
						((TElCustomDataStorageObject) Obj).FName = Key;
						((TElCustomDataStorageObject) Obj).addToList(List);
					}
					else if ((SBUtils.compareStr(Node.getLocalName(), "CommonPrefixes") == 0))
					{
						// Common prefixes are collected only when the caller passes a list; empty
						// prefixes are dropped.
						if (PrefixList != null)
						{
							SubNode = Node.findNode("Prefix");
							S = SBAWSDataStorage.getNodeInnerXML(SubNode);
							if (S != null && S.length() > 0)
								PrefixList.add(S);
						}
					}
					KeysReturned[0]++;
				}
			}
			
			NextMarker[0] = "";
			Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("IsTruncated");
			if (Node != null)
			{
				S = SBAWSDataStorage.getNodeInnerXML(Node);
				// The match is exact, so only the lowercase string "true" marks the listing as
				// truncated.
				if (SBUtils.compareStr(S, "true") == 0)
				{
					Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("NextMarker");
					if (Node == null)
					{
						// When the response is truncated but has no NextMarker, the name of the
						// last object in List is used to continue. List may also hold entries
						// added before this call.
						if (List.getCount() > 0)
							NextMarker[0] = List.getObject(List.getCount() - 1).getName();						
					}
					else
						NextMarker[0] = SBAWSDataStorage.getNodeInnerXML(Node);
				}
			}
		}
		finally
		{
			Object[] __tempVar__2 = new Object[] { Doc };
			SBUtils.freeAndNil(__tempVar__2);
			Doc = (TElXMLDOMDocument) __tempVar__2[0];
		}
		
	}
	
	protected final String processBucketLocation(TElStream Stream)
	{
		String result = "";
		TElXMLDOMDocument Doc = null;
		try
		{
			Doc = new TElXMLDOMDocument();
			Doc.loadFromStream(Stream, false, (short) 4, "utf-8", false);
			
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "LocationConstraint") != 0)
				throw new EElAWSS3Error(129035, "Unexpected message");
			
			result = SBAWSDataStorage.getNodeInnerXML(Doc.getDocumentElement());
		}
		finally
		{
			Object[] __tempVar__3 = new Object[] { Doc };
			SBUtils.freeAndNil(__tempVar__3);
			Doc = (TElXMLDOMDocument) __tempVar__3[0];
		}
		
		return result;
	}
	
	protected final void processCopyResponse(TElStream Stream, int[] Code, String[] Msg, 
			String[] RequestID, String[] HostID)
	{
		TElXMLDOMDocument Doc = null;
		TElXMLDOMNode Elem;
		Elem = null;
		try
		{
			// Out values are set before parsing so they hold defaults if loading the document
			// throws.
			Code[0] = -1;
			Msg[0] = "";
			RequestID[0] = "";
			HostID[0] = "";
			Doc = new TElXMLDOMDocument();
			Doc.loadFromStream(Stream, false, (short) 4, "utf-8", false);
			
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "Error") == 0)			
			{
				Elem = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Code");
				if (Elem != null)
					Code[0] = SBStrUtils.strToIntDef(SBAWSDataStorage.getNodeInnerXML(Elem), -1);
				Elem = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Message");
				if (Elem != null)
					Msg[0] = SBAWSDataStorage.getNodeInnerXML(Elem);
				Elem = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("RequestId");
				if (Elem != null)
					RequestID[0] = SBAWSDataStorage.getNodeInnerXML(Elem);
				Elem = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("HostId");
				if (Elem != null)
					HostID[0] = SBAWSDataStorage.getNodeInnerXML(Elem);
				
				// An Error root always ends in exception 129038, with the parsed fields both
				// returned through the arrays and included in the message.
				throw new EElAWSS3DataStorageError(
					129038,
					SBStrUtils.format("Operation failed. Error code: %d, message: %s, request id: %s, host id: %s.",
					new Object[] { Code[0], Msg[0], RequestID[0], HostID[0] } ));
			}
			
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "CopyObjectResult") != 0)
				throw new EElAWSS3DataStorageError(129035, "Unexpected message");
		}
		finally
		{
			Object[] __tempVar__41 = new Object[] { Doc };
			SBUtils.freeAndNil(__tempVar__41);
			Doc = (TElXMLDOMDocument) __tempVar__41[0];
		}

		
	}
	
	protected final String processMultipartUploadInitiateResult(TElStream Stream)
	{
		String result = "";
		TElXMLDOMDocument Doc = null;
		TElXMLDOMNode Elem;
		Elem = null;
		try
		{
			Doc = new TElXMLDOMDocument();
			Doc.loadFromStream(Stream, false, (short) 4, "utf-8", false);
			
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "InitiateMultipartUploadResult") != 0)
				throw new EElAWSS3DataStorageError(129035, "Unexpected message");
			
			Elem = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("UploadId");
			// A result without UploadId is treated as an unexpected message, just like a wrong
			// root element.
			if (Elem == null)
				throw new EElAWSS3DataStorageError(129035, "Unexpected message");
			
			result = SBAWSDataStorage.getNodeInnerXML(Elem);
		}
		finally
		{
			Object[] __tempVar__42 = new Object[] { Doc };
			SBUtils.freeAndNil(__tempVar__42);
			Doc = (TElXMLDOMDocument) __tempVar__42[0];
		}

		return result;
	}
	
	static String sha256Id;
	static byte[] sha256Empty = new byte[32];	
	// SigV4 algorithm identifier and the SHA-256 digest of an empty payload
	static
	{
		sha256Id = "AWS4-HMAC-SHA256";
		
		sha256Empty = new byte[] { 
			(byte) 0xE3,(byte) 0xB0,(byte) 0xC4,(byte) 0x42,(byte) 0x98,(byte) 0xFC,(byte) 0x1C,(byte) 0x14,(byte) 0x9A,(byte) 0xFB,(byte) 0xF4,(byte) 0xC8,(byte) 0x99,(byte) 0x6F,(byte) 0xB9,(byte) 0x24,
			(byte) 0x27,(byte) 0xAE,(byte) 0x41,(byte) 0xE4,(byte) 0x64,(byte) 0x9B,(byte) 0x93,(byte) 0x4C,(byte) 0xA4,(byte) 0x95,(byte) 0x99,(byte) 0x1B,(byte) 0x78,(byte) 0x52,(byte) 0xB8,(byte) 0x55        
		};
	}
}
