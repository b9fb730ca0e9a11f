/*
 * Implements an Amazon S3 storage client over a caller-supplied HTTPS client. Each operation
 * builds its header list and calls prepareHTTPRequest, which sets the date, content type and
 * custom headers and then either signs the request the legacy way or installs a hook that adds a
 * V4 Authorization header. The operation then issues the HTTP call, runs finalizeHTTPRequest in a
 * finally block and checks the status code, failing through raiseServerError. Response bodies go
 * to the shared FOutputStream unless a caller stream is passed, and the process* methods parse XML
 * results from it. Response headers are copied into FAWSHeaders, where read and info calls find
 * x-amz-meta- metadata. Because FHTTPClient, FOutputStream, FAWSHeaders and the proxy progress
 * counters are instance state that the next prepareHTTPRequest resets, a result must be read
 * before another request starts on the same instance.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Supplies the ds* hooks of TElCustomDataStorage for S3 (write, ranged read, copy, delete, list,
 * acquire and external security metadata) and adds bucket, ACL, policy, versioning, notification
 * and website calls that use the same prepare, send, finalize and check sequence.
 */
public class TElAWSS3DataStorage extends TElCustomDataStorage 
{
    /**
     * Protocol selector kept for getProtocol and setProtocol; the constructor sets it to REST and
     * no request code in this class branches on it.
     */
    protected TSBAWSProtocol FProtocol;
    protected TSBAWSAuthType FAuthType;
    /**
     * Key identifier written before the signature in the legacy Authorization value
     * ("id:signature") and as the first part of the Credential field in the V4 value built by
     * calculateAuthValueV4.
     */
    protected String FKeyID;
    /**
     * HMAC key for the legacy signature in calculateSignature; for V4 it is prefixed with "AWS4"
     * and becomes the first key in the derivation chain in calculateAuthValueV4.
     */
    protected String FAccessKey;
    /**
     * Optional session token: the constructor does not set it, so it starts as null.
     * prepareHTTPRequest checks its length in a null-safe way and, when it is non-empty, adds an
     * x-amz-security-token header that is signed with the rest.
     */
    protected String FSecurityToken;
    protected boolean FUseSSL;
    /**
     * Shared response buffer owned by this instance and freed in Destroy. prepareHTTPRequest
     * truncates it before each request that has no caller stream, so parsers such as
     * processObjectList or getBucketACL must read it before the next request.
     */
    protected TElMemoryStream FOutputStream;
    /**
     * HTTPS client used for all requests; it is set from outside through setHTTPClient and is not
     * freed here. prepareHTTPRequest throws SB_CLOUD_ERROR_NO_HTTP_CLIENT while it is null.
     */
    protected TElHTTPSClient FHTTPClient;
    /**
     * Response headers of the most recent request: cleared in prepareHTTPRequest and refilled in
     * finalizeHTTPRequest, then searched for x-amz-meta- entries by dsRawReadBlock and
     * getObjectInfo.
     */
    protected TElStringList FAWSHeaders;
    /**
     * When true, single-part uploads send a Content-MD5 header built from the hash taken while
     * copying the data; dsRawWriteObject refuses to run with this flag set unless passthrough mode
     * is on.
     */
    protected boolean FUseCRCCheck;
    /**
     * Stored and exposed through getUseDelayedPut and setUseDelayedPut; the constructor turns it
     * on.
     */
    protected boolean FUseDelayedPut;
    /**
     * Controls whether encodeKey URL-encodes object keys and whether calculateSignatureV4
     * normalises the canonical path by decoding and re-encoding it; both must agree, or the path
     * sent would differ from the path that was signed.
     */
    protected boolean FUseURLEncoding;
    /**
     * Passed as the UseV4Signature argument by the request methods in this class; it chooses
     * between calculateSignature and the header hook that calls calculateAuthValueV4.
     */
    protected boolean FUseVersion4Signatures;
    /**
     * Algorithm identifier used for V4 payload hashes (getEmptyDataV4SigHash, part hashes,
     * calculateStringHash) and for the signature. calculateAuthValueV4 accepts only 28932, the
     * constructor default, and throws for any other value.
     */
    protected int FVersion4SignatureHashAlgorithm;
    /**
     * Payload hash of the request being prepared; prepareHTTPRequest stores it and
     * calculateAuthValueV4 reads it later when the client calls the header hook. It is reset to an
     * empty array for legacy requests.
     */
    protected byte[] FLastV4SigHash;
    /**
     * Metadata name under which security metadata travels as x-amz-meta-<id> with a base64 value;
     * dsGetSecMetadata looks for an entry with exactly this name, and refreshObject and
     * dsAcquireObject mark an object secured when an entry starts with it.
     */
    protected String FSecMetadataID;
    /**
     * Bit set tested against SBAWSDataStorage constants: awsoptUseHeadRequests (HEAD instead of a
     * one-byte GET), awsoptDetailedList (per-key info requests while listing) and
     * awsoptLiberalBucketNaming (wider bucket alphabet).
     */
    protected int FOptions;
    /**
     * Requested multipart part size; dsRawWriteObject raises it to at least 5242880 bytes at use,
     * so smaller settings have no effect.
     */
    protected long FMultipartUploadPartSize;
    /**
     * Size limit for single-request uploads: a known total below it is sent with one PUT, while
     * totals at or above it, and an unknown total of -1, use a multipart upload.
     */
    protected long FMultipartUploadThreshold;
    /**
     * Bytes passed through the current proxy stream so far; createProxyStream resets it and the
     * proxy handlers add each read or write count.
     */
    protected long FProxyProcessed;
    /**
     * Expected byte total for progress reports; -1 means unknown, in which case
     * handleProxyAfterWrite takes the response Content-Length on the first write.
     */
    protected long FProxyTotal;
    /**
     * Progress callback of the transfer in progress, copied in by createProxyStream so that the
     * proxy event handlers, which get no callback argument, can report through it.
     */
    protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
    /**
     * Number of extra attempts for each multipart part PUT; 0 means one attempt. Single-part
     * uploads and the other requests are not retried.
     */
    protected int FRetryCount;
    /**
     * Chooses virtual-host or path-style URLs in composeResourceURL; the constructor sets it to
     * automatic, which decides from the bucket name.
     */
    protected TSBAWSS3BucketAccessType FBucketAccessType;
    /**
     * Optional callback invoked in legacy mode just before calculateSignature, so any change it
     * makes to the client's request parameters is included in the signature.
     */
    protected TSBAWSS3BeforeRequestSigningEvent FOnBeforeRequestSigning;
    /**
     * Service host without scheme or path, as normalised by setBaseURL or set by setRegion;
     * composeResourceURL puts it after the bucket (virtual host) or before it (path style).
     */
    protected String FBaseURL;
    /**
     * Region written into the V4 credential scope and fed into the signing key derivation;
     * setRegion sets it together with FBaseURL, and setRegionID changes it alone.
     */
    protected String FRegionID;
    /**
     * Last value given to setRegion, returned by getRegion; ordinal 0 leaves FBaseURL and
     * FRegionID unchanged, so it can describe a custom endpoint.
     */
    protected TSBAWSS3Region FRegion;

    /**
     * Resets the shared client for a new request and attaches authentication. Callers pass the
     * method, bucket, already-encoded key, subresource (for example "?acl") and payload hash; the
     * legacy path signs at once, while the V4 path defers signing to
     * handleHTTPClientPrepareHeadersForV4Signing because that signature must cover the header list
     * the client builds. OutputStream, when not null, receives the body instead of FOutputStream.
     */
    protected final void prepareHTTPRequest(String Meth, String Bucket, String ResourceID, String SubResource, String ContentType, String ContentMD5, byte[] ContentV4SigHash, TElStringList Headers, boolean UseV4Signature, TElStream OutputStream)
    {
        String signature = "";
        String AuthHeader = "";
        String HexSigHash = "";
        int I = 0;
        
        // The license must allow cloud components before any request is prepared; otherwise
        // EElLicenseError stops the operation before the client is touched.
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltCloud))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        if (FHTTPClient != null)
        {
            // These client settings are applied again on every request because the client is
            // shared and may have been changed by other code in between.
            FHTTPClient.setMaxRedirections(3);
            FHTTPClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
            // Clearing here ensures a failed request cannot leave the previous response's headers
            // (and their x-amz-meta- values) for getObjectInfo or dsRawReadBlock to pick up.
            FAWSHeaders.clear();
            ((TElHTTPParams)(FHTTPClient.getRequestParameters())).setDate(SBUtils.utcNow());
            ((TElHTTPParams)(FHTTPClient.getRequestParameters())).setContentType(ContentType);
            ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().clear();
            // Legacy requests carry no content hash, so the stored V4 hash is emptied to keep a
            // stale value from a previous V4 request out of any later signature.
            if (!UseV4Signature)
                FLastV4SigHash = new byte [0];
            else
            {
                // The payload hash in lowercase text form is the value of the content-hash header,
                // whose name getV4SigHashAlgName derives from the configured algorithm.
                HexSigHash = SBStrUtils.stringToLower(SBUtils.binaryToString(ContentV4SigHash));
                ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add("" + SBUtils.dateTimeToGeneralizedTime(((TElHTTPParams)(FHTTPClient.getRequestParameters())).getDate()));
                ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add(getV4SigHashAlgName(FVersion4SignatureHashAlgorithm) + ": " + HexSigHash);
                // The hash is kept in FLastV4SigHash because the client calls the V4 header hook
                // later, from inside the HTTP call, and calculateAuthValueV4 reads it from there
                // as the payload hash of the canonical request.
                FLastV4SigHash = SBUtils.cloneArray(ContentV4SigHash);
            }

            // Caller headers follow the date and hash headers, and both signing methods tag
            // headers with their index before sorting, so repeated header names keep this order
            // when their values are joined.
            if (Headers != null)
                for (I = 0; I < Headers.getCount(); I++)
                {
                    ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add(Headers.getString(I));
                }
            
            // FSecurityToken may be null (the constructor never sets it), hence the null-safe
            // length; the token header is added before signing so it is covered in both modes.
            if ((FSecurityToken == null ? 0 : FSecurityToken.length()) > 0)
                ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add("x-amz-security-token: " + FSecurityToken);
            
            // In legacy mode the signature is computed now, from the request parameters as they
            // stand, and placed in the Authorization parameter.
            if (!UseV4Signature)
            {
                // The event is invoked only when a handler is assigned (method.code is set); it
                // runs before the signature is computed, so header or parameter changes it makes
                // are signed.
                if (FOnBeforeRequestSigning.method.code != null)
                    FOnBeforeRequestSigning.invoke(this, FHTTPClient);
                // calculateSignature reads content type, date and custom headers back from the
                // client's request parameters, which is why all of them are set above before this
                // call.
                signature = calculateSignature(Meth, Bucket, ResourceID, SubResource, ContentMD5);
                AuthHeader = "" + FKeyID + ":" + signature;
                ((TElHTTPCustomRequestParams)(FHTTPClient.getRequestParameters())).setAuthorization(AuthHeader);
                
                // The empty handler replaces a V4 signing hook that an earlier V4 request may have
                // left on the shared client; without it a legacy request would also get a V4
                // Authorization header.
                FHTTPClient.setOnPreparedHeaders(new TSBHTTPHeadersEvent(this, "handleHTTPClientPreparedHeadersDummy", new Class[] {TObject.class, TElStringList.class}));
            }
            else
            {
                ((TElHTTPCustomRequestParams)(FHTTPClient.getRequestParameters())).setAuthorization("");
                // The Authorization parameter is cleared and the hook installed instead, because
                // the V4 canonical request covers the request line and every header the client
                // will send, which exist only when the client prepares them.
                FHTTPClient.setOnPreparedHeaders(new TSBHTTPHeadersEvent(this, "handleHTTPClientPrepareHeadersForV4Signing", new Class[] {TObject.class, TElStringList.class}));
                // Keep-alive is preferred for V4 requests; the client applies this when it builds
                // the request headers.
                FHTTPClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
            }

            // The buffer is truncated even when a caller stream receives the body, so a later
            // parse of FOutputStream never sees a previous response.
            FOutputStream.setLength(0L);
            // A caller stream (dsRawReadBlock passes its progress proxy) gets the body directly;
            // otherwise the body lands in FOutputStream for the process* methods.
            if (OutputStream != null)
                FHTTPClient.setOutputStream(OutputStream);
            else
                FHTTPClient.setOutputStream(FOutputStream);
        }
        else
            throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_NO_HTTP_CLIENT, "HTTP client not found");
    }

    /**
     * Runs in a finally block after each HTTP call, even a failed one. It rewinds whatever stream
     * received the body, copies the response headers into FAWSHeaders and closes the client
     * connection, so that parsers and metadata readers see the new response.
     */
    protected final void finalizeHTTPRequest()
    {
        int I = 0;
        
        // Parsers read from position 0, so the stream the client wrote to must be rewound; a null
        // stream is skipped.
        if (FHTTPClient.getOutputStream() != null)
            FHTTPClient.getOutputStream().setPosition(0L);
        
        // The filter prefix passed below is empty; consumers of FAWSHeaders such as getObjectInfo
        // and dsRawReadBlock select the x-amz-meta- entries themselves.
        for (I = 0; I < FHTTPClient.getResponseHeaders().getCount(); I++)
        {
            if (SBStrUtils.stringStartsWith(FHTTPClient.getResponseHeaders().getString(I), ""))
                FAWSHeaders.add(FHTTPClient.getResponseHeaders().getString(I));
        }
        // The connection is closed after every request; an error while closing goes through
        // defaultExceptionHandler, which decides whether it is rethrown.
        try 
        {
            ((TElCustomSimpleSSLClient)(FHTTPClient)).close(true);
        }
        catch (Exception e) 
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }

    }
    /**
     * 36 characters allowed in bucket names by default, filled in the static initializer at the
     * end of the class; validateBucketName copies it when liberal naming is off.
     */
    static char[] AlphabetBase = new char [36];
    /**
     * The 36 characters of AlphabetBase followed by the 26 codes also held in UPPERCASE_ALPHABET,
     * used by validateBucketName when awsoptLiberalBucketNaming is set.
     */
    static char[] AlphabetBaseExt = new char [62];
    /**
     * The two characters validateBucketName treats as separators: allowed inside a name, but not
     * as the last character and not next to each other.
     */
    static char[] AlphabetEx = new char [2];
    
    // uppercase letters; a bucket name containing any of them is not addressed in virtual-host style
    static char[] UPPERCASE_ALPHABET = new char [26];

	/**
	 * Builds the legacy signature: an HMAC keyed by FAccessKey over newline-terminated fields
	 * (method, Content-MD5, content type, HTTP date), then the merged x-amz- headers, then
	 * "/bucket", the resource and the subresource, and returns it base64-encoded. Content type,
	 * date and headers are read from the client's request parameters, so prepareHTTPRequest must
	 * set them first.
	 */
	protected final String calculateSignature(String method, String bucket, String resource, String subresource, String contentmd5){
		String result;
		
		result  =  "";
		byte[] buffer;
		TElStringList headers;
		String line;
		String name;
		String header;
		String value;
		int i;
		int p;
		String prevname;
		String prevheader;
		byte[] hash;
		TElHashFunction hash1;
		TElHMACKeyMaterial hmac;
		String bucketstring;
		
		hash1 = null;
		headers = null;
		hmac = null;
		bucketstring = bucket;
		
		byte[]currentBufferValue;
		try {
			// Key material built from the bytes of FAccessKey; the hash function below is bound to
			// it, so every update feeds the HMAC and not a plain hash.
			hmac = new TElHMACKeyMaterial(null);
			currentBufferValue = SBUtils.bytesOfString(FAccessKey);
			hmac.setKey(currentBufferValue);
			
			// 29441 selects the HMAC algorithm used for the signature
			hash1 = new TElHashFunction(29441, hmac);
			try { 
				// The HTTP method is the first signed field, for example "PUT".
				buffer = SBUtils.bytesOfString(method);
				hash1.update(buffer);
				
				// After each update the buffer goes to SBUtils.releaseArray and the returned
				// reference is kept; the same pattern follows every field below.
				byte[][] toReleaseBuffer1 = new byte[1][];
				toReleaseBuffer1[0] = buffer;		
				SBUtils.releaseArray(toReleaseBuffer1);
				buffer = toReleaseBuffer1[0];
				
				// Newlines are added even when a field is empty, so positions stay fixed: a GET
				// with no MD5 and no content type starts "GET\n\n\n" followed by the date line.
				hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));
				
				// Content-MD5 is signed only when the caller passed it; a null or empty string
				// contributes nothing before the newline.
				if (((contentmd5 == null) ? 0 : contentmd5.length()) > 0){
					buffer = SBUtils.bytesOfString(contentmd5);
					hash1.update(buffer);					
					
					byte[][] toReleaseBuffer2 = new byte[1][];
					toReleaseBuffer2[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer2);
					buffer = toReleaseBuffer2[0];					
				}

				hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));
				
				// The content type comes from the client's request parameters, set by
				// prepareHTTPRequest from its ContentType argument, and is skipped when empty.
				if (((((TElHTTPParams)FHTTPClient.getRequestParameters()).getContentType() == null) ? 0 : ((TElHTTPParams) FHTTPClient.getRequestParameters()).getContentType().length()) > 0){
					buffer = SBUtils.bytesOfString(((TElHTTPParams)FHTTPClient.getRequestParameters()).getContentType());
					hash1.update(buffer);
					
					byte[][] toReleaseBuffer3 = new byte[1][];
					toReleaseBuffer3[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer3);
					buffer = toReleaseBuffer3[0];
				}

				hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));

				// The date is the one prepareHTTPRequest stored in the request parameters,
				// formatted as HTTP time, so the signed date matches the Date header the client
				// sends.
				line =  TElHTTPUtils.dateTimeToHTTPTime(((TElHTTPParams)FHTTPClient.getRequestParameters()).getDate());
				buffer = SBUtils.bytesOfString(line);
				hash1.update(buffer);
				
				byte[][] toReleaseBuffer4 = new byte[1][];
				toReleaseBuffer4[0] = buffer;		
				SBUtils.releaseArray(toReleaseBuffer4);
				buffer = toReleaseBuffer4[0];
				
				hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));

				// Temporary list for the x-amz- headers to be merged and sorted; it is freed in
				// the finally block below.
				headers = new TElStringList();
				try {
					// Collect x-amz- headers tagged with their original index, so that sorting keeps repeated headers in order
					for (i = 0; i < ((TElHTTPParams)FHTTPClient.getRequestParameters()).getCustomHeaders().getCount(); i++){						
						// The client's custom headers include those added by prepareHTTPRequest,
						// such as the security token, so they are signed as well.
						header =  ((TElHTTPParams)FHTTPClient.getRequestParameters()).getCustomHeaders().getString(i);
						
						String[] toReleaseName2 = new String[1];
						String[] toReleaseValue2 = new String[1];
						
						// Splits at the first ':' (character 58) into name and value; entries
						// without a colon are ignored.
						boolean splitResult = SBStrUtils.stringSplitPV(header, toReleaseName2, toReleaseValue2, (char) (58));
						
						name = toReleaseName2[0];
						value = toReleaseValue2[0];
						
						if ((splitResult)){							
							// The name is trimmed on both sides but the value only at its start,
							// so trailing spaces in a value stay part of the signed text.
							name =  SBStrUtils.stringTrim(name);
							value =  SBStrUtils.stringTrimStart(value);
							// stringIndexOf returns a 1-based position, so >= 1 means the name
							// contains the marker; other headers are left out of this part of the
							// signature.
							if ( SBStrUtils.stringIndexOf(name, "x-amz-") >= 1) {
								String[] toReleaseString = new String[1];
								toReleaseString[0] = line;								
								
								// Each kept header becomes "name[index]:value"; for example the
								// header at index 3, "x-amz-meta-a: 1", becomes
								// "x-amz-meta-a[0003]:1".
								String[] leftValue = new String[5];
								leftValue[0] = name;
								leftValue[1] = "[";
								leftValue[2] = SBUtils.intToHex(i, 4);
								leftValue[3] = "]:";
								leftValue[4] = value;
								
								system.fpc_unicodestr_concat_multi(toReleaseString, leftValue);									
								line = toReleaseString[0];
								headers.add(line);
							}
						}
					}
					
					// The index tag follows the name, so sorting groups equal names and keeps
					// repeated headers in their original order, which fixes the order of the
					// comma-joined values below.
					headers.sort();
					// prevheader accumulates the merged line for the current name and is written
					// out when a different name appears.
					prevname = "";
					prevheader = "";
					for (i = 0; i < headers.getCount(); i++){						
						line =  headers.getString(i);
						header =  headers.getString(i);
						String[] toReleaseName1 = new String[1];
						String[] toReleaseValue1 = new String[1];
						
						// The split happens at the first ':', which for a tagged entry is the one
						// after the closing bracket, so the value keeps any colons of its own.
						boolean splitResult1 = SBStrUtils.stringSplitPV(header, toReleaseName1, toReleaseValue1, (char) (58));
						
						name = toReleaseName1[0];
						value = toReleaseValue1[0];
						
						if ((splitResult1)){

							// p is the 1-based position of '['; the substring keeps the p-1
							// characters before it, so "x-amz-meta-a[0003]" gives "x-amz-meta-a"
							// (p = 13).
							p =  SBStrUtils.stringIndexOf(name, (char) (91));
							name =  SBStrUtils.stringSubstring(name, 1, p - 1);
							// A new name means the previous merged line is complete and is hashed
							// with its newline.
							if ( SBUtils.compareStr(name, prevname) != 0) {																
								
								// The empty check skips the first iteration, when no line has been
								// built yet.
								if (((prevheader == null) ? 0 : prevheader.length()) > 0){
									buffer = SBUtils.bytesOfString(prevheader);
									hash1.update(buffer);									
									
									byte[][] toReleaseBuffer5 = new byte[1][];
									toReleaseBuffer5[0] = buffer;		
									SBUtils.releaseArray(toReleaseBuffer5);
									buffer = toReleaseBuffer5[0];									
									
									hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));
								}
								
									// A new merged line starts as "name:value" with no space after
									// the colon.
									String[] toReleaseString = new String[1];
									toReleaseString[0] = prevheader;								
									
									String[] leftValue = new String[3];
									leftValue[0] = name;
									leftValue[1] = ":";
									leftValue[2] = value;
									
									system.fpc_unicodestr_concat_multi(toReleaseString, leftValue);
									
									prevheader = toReleaseString[0];
									prevname = name;			
								
							} else {
								// A repeated name adds its value after a comma: two entries for
								// x-amz-meta-a with values 1 and 2 give "x-amz-meta-a:1,2".
								String[] toReleaseString = new String[1];
								toReleaseString[0] = prevheader;								
								
								String[] leftValue = new String[3];
								leftValue[0] = prevheader;
								leftValue[1] = ",";
								leftValue[2] = value;
								
								system.fpc_unicodestr_concat_multi(toReleaseString, leftValue);
								
								prevheader = toReleaseString[0];
								
							}
						}
					}						
					
					// The last merged line is still pending after the loop and is written out
					// here.
					if (((prevheader == null) ? 0 : prevheader.length()) > 0){
						buffer = SBUtils.bytesOfString(prevheader);
						hash1.update(buffer);						
						
						byte[][] toReleaseBuffer5 = new byte[1][];
						toReleaseBuffer5[0] = buffer;		
						SBUtils.releaseArray(toReleaseBuffer5);
						buffer = toReleaseBuffer5[0];						
						
						hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));
					}				

				} finally {
					// The temporary list is freed even when building the header block fails.
					Object[] toReleaseHeaders = new Object[1];
					toReleaseHeaders[0] = headers;					
					SBUtils.freeAndNil(toReleaseHeaders);
					headers = (TElStringList) toReleaseHeaders[0];
				}				
				
				// A bucket is written as "/bucket" before the resource, so bucket "b" with
				// resource "/k" signs "/b/k"; requests without a bucket sign only the resource.
				if (((bucketstring == null) ? 0 : bucketstring.length()) > 0) {
					hash1.update(TByteArrayConst.assign(SBConstants.SlashByteArray));
					buffer = SBUtils.bytesOfString(bucketstring);
					hash1.update(buffer);					
					
					byte[][] toReleaseBuffer5 = new byte[1][];
					toReleaseBuffer5[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer5);
					buffer = toReleaseBuffer5[0];					
				}

				// The resource is already encoded by encodeKey, so the signed path matches the
				// request path.
				if (((resource == null) ? 0 : resource.length()) > 0) {
					buffer = SBUtils.bytesOfString(resource);
					hash1.update(buffer);					
					
					byte[][] toReleaseBuffer1b = new byte[1][];
					toReleaseBuffer1b[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer1b);
					buffer = toReleaseBuffer1b[0];					
				}

				// The subresource, such as "?acl" or "?partNumber=1&uploadId=...", is appended
				// exactly as the caller passed it.
				if (((subresource == null) ? 0 : subresource.length()) > 0) {
					buffer = SBUtils.bytesOfString(subresource);
					hash1.update(buffer);					
					
					byte[][] toReleaseBuffer2 = new byte[1][];
					toReleaseBuffer2[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer2);
					buffer = toReleaseBuffer2[0];					
				}				

				// The HMAC value is base64-encoded without line breaks because it is placed in a
				// single header value.
				hash = hash1.finish();
				result =  SBEncoding.base64EncodeArray(hash, false);
				
				byte[][] toReleaseHashBuffer = new byte[1][];
				toReleaseHashBuffer[0] = hash;		
				SBUtils.releaseArray(toReleaseHashBuffer);
				hash = toReleaseHashBuffer[0];				
            
			} finally {
				// The hash function is freed before the key material it was created with, which
				// the outer finally frees.
				Object[] toReleaseHash = new Object[1];
				toReleaseHash[0] = hash1;					
				SBUtils.freeAndNil(toReleaseHash);
				hash1 = (TElHashFunction) toReleaseHash[0];
			}            
        
		} finally {
			// The key material is freed on every exit, including an exception from the HMAC.
			Object[] toReleaseHmac = new Object[1];
			toReleaseHmac[0] = hmac;					
			SBUtils.freeAndNil(toReleaseHmac);
			hmac = (TElHMACKeyMaterial) toReleaseHmac[0];
		} 
		  
		return result;
		
	}

    /**
     * Top-level implementation of v4 signature calculation.<br/>
     * <strong>[in]</strong> Headers - the set of headers to use for signature calculation.<br/>
     * <strong>[in]</strong> PayloadHash - hash of the payload data.<br/>
     * <strong>[out]</strong> SignedHeadersIDs - names of the headers that were used in the signature.<br/>
     * Result: the signature. <strong>There are no newlines!</strong>
     */
    protected final String calculateSignatureV4(TElStringList Headers, byte[] PayloadHash, String[] SignedHeadersIDs) {
        // Holder object handed to the helpers eliminateWhitespace and formatUriParameter.
        TSBAWSDataStorageCalculateSignatureV4Vars nestedVars = new TSBAWSDataStorageCalculateSignatureV4Vars();
        String result = "";
        int I;
        int J;
        int Idx;
        String S1;
        String Tok;
        String Verb;
        String Uri;
        String CanonicalRequest;
        String UriProto;
        String UriUsername;
        String UriPassword;
        String UriHost;
        String UriPath;
        String UriAnchor;
        String UriPars;
        String HName;
        String HValue;
        String PrevName;
        String PrevHeader;
        String SignedHeaders;
        String PlHash;
        byte[] Buf;
        TElStringTokenizer Tokenizer;
        int UriPort;
        TElStringList List;
        TElStringList AllHeaders;
        TElHashFunction HashFunc;

        S1 = "";
        Tok = "";
        Verb = "";
        Uri = "";
        CanonicalRequest = "";
        UriProto = "";
        UriUsername = "";
        UriPassword = "";
        UriHost = "";
        UriPath = "";
        UriAnchor = "";
        UriPars = "";
        HName = "";
        HValue = "";
        PrevName = "";
        PrevHeader = "";
        SignedHeaders = "";
        PlHash = "";
        Buf = new byte[0];
        Tokenizer = null;
        UriPort = 0;
        List = null;
        AllHeaders = null;
        HashFunc = null;

        try {
            result = "";

            // A missing or empty header list yields an empty string, and calculateAuthValueV4 then
            // builds its value from that empty signature.
            if ((Headers == null) || (Headers.getCount() < 1))
                return result;

            CanonicalRequest = "";
            // The first entry in the list the client hands to the hook is the request line, for
            // example "GET /b/k HTTP/1.1"; only its first two tokens are used.
            S1 = Headers.getString(0);
            Tokenizer = new TElStringTokenizer();
            try {
                // Spaces delimit the tokens and empty tokens are skipped, so several spaces
                // between verb and URI do no harm.
                Tokenizer.setReturnEmptyTokens(false);
                Tokenizer.setDelimiters(" ");
                Tokenizer.setSourceString(S1);
                String[] VerbOut = new String[] { Verb };
                boolean Found = Tokenizer.getNext(VerbOut);
                Verb = VerbOut[0];
                // A request line with no token or only one token gives an empty signature.
                if (!Found)
                    return "";
                String[] UriOut = new String[] { Uri };
                Found = Tokenizer.getNext(UriOut);
                Uri = UriOut[0];
                if (!Found)
                    return "";
            } finally {
                // The tokenizer is freed before the URI is parsed; a second one is created later
                // for the query string.
                Object[] Ref = new Object[] { Tokenizer };
                SBUtils.freeAndNil(Ref);
                Tokenizer = (TElStringTokenizer) Ref[0];
            }

            // The canonical request starts with the verb line, for example "GET\n".
            CanonicalRequest = CanonicalRequest + Verb + "\n";

            String[] ProtoOut = new String[] { UriProto };
            String[] UsernameOut = new String[] { UriUsername };
            String[] PasswordOut = new String[] { UriPassword };
            String[] HostOut = new String[] { UriHost };
            short[] PortOut = new short[] { (short) UriPort };
            String[] PathOut = new String[] { UriPath };
            String[] AnchorOut = new String[] { UriAnchor };
            String[] ParsOut = new String[] { UriPars };
            // parseURL splits the request URI into its parts; only the path and the query
            // parameters are used below.
            SBStrUtils.parseURL(Uri, true, ProtoOut, UsernameOut, PasswordOut, HostOut, PortOut, PathOut, AnchorOut, ParsOut);
            UriProto = ProtoOut[0];
            UriUsername = UsernameOut[0];
            UriPassword = PasswordOut[0];
            UriHost = HostOut[0];
            // The port comes back as a short and is masked to its unsigned value.
            UriPort = PortOut[0] & 0xffff;
            UriPath = PathOut[0];
            UriAnchor = AnchorOut[0];
            UriPars = ParsOut[0];
            if (UriPath == null)
                J = 0;
            else
                J = UriPath.length();
            // An empty path is canonicalised as "/", which is the case for requests on the service
            // root.
            if (J == 0)
                UriPath = "/";
            // Decoding first keeps an already-encoded path from being encoded twice: "a%20b"
            // decodes to "a b" and is encoded once again.
            if (FUseURLEncoding) {
                UriPath = SBEncoding.urlDecode(UriPath, false);
                UriPath = SBEncoding.urlEncode(UriPath, "", false);
            }
            // The path line follows the verb line.
            CanonicalRequest = CanonicalRequest + UriPath + "\n";

            // Prepare sorted URI params into a string
            if (UriPars == null)
                J = 0;
            else
                J = UriPars.length();
            if (J > 0) {
                // The query string comes with its leading '?', which is dropped (the substring
                // starts at 1-based position 2).
                if (SBStrUtils.stringStartsWith(UriPars, "?"))
                    UriPars = SBStrUtils.stringSubstring(UriPars, 2);
                List = new TElStringList();
                try {
                    Tokenizer = new TElStringTokenizer();
                    try {
                        Tokenizer.setReturnEmptyTokens(false);
                        // Parameters are split on '&'; empty pieces such as those from "a&&b" are
                        // skipped.
                        Tokenizer.setDelimiters("&");
                        Tokenizer.setSourceString(UriPars);
                        Tokenizer.getAll(List);
                    } finally {
                        Object[] Ref = new Object[] { Tokenizer };
                        SBUtils.freeAndNil(Ref);
                        Tokenizer = (TElStringTokenizer) Ref[0];
                    }
                    // Parameters are sorted as whole "name=value" strings.
                    List.sort();
                    S1 = "";
                    // All but the last parameter are followed by '&' and the last is appended
                    // alone, so no '&' trails; "uploads" becomes "uploads=" through
                    // formatUriParameter.
                    for (I = 0; I < List.getCount() - 1; I++) {
                        S1 = S1 + formatUriParameter(nestedVars, List.getString(I)) + "&";
                    }
                    S1 = S1 + formatUriParameter(nestedVars, List.getString(List.getCount() - 1));
                    UriPars = S1;
                } finally {
                    Object[] Ref = new Object[] { List };
                    SBUtils.freeAndNil(Ref);
                    List = (TElStringList) Ref[0];
                }
            }
            // The parameter line is written even when empty, which leaves a blank line for
            // requests without a query.
            CanonicalRequest = CanonicalRequest + UriPars + "\n";

            AllHeaders = new TElStringList();
            try {
                // Headers start at index 1, skipping the request line.
                I = 1;
                while (I <= Headers.getCount() - 1) {
                    String[] NameOut = new String[] { "" };
                    String[] ValueOut = new String[] { "" };
                    // Entries without a colon are skipped; names are lowercased and trimmed,
                    // values trimmed.
                    boolean Split = SBStrUtils.stringSplitPV(Headers.getString(I), NameOut, ValueOut, ':');
                    HName = NameOut[0];
                    HValue = ValueOut[0];
                    if (Split) {
                        HName = SBStrUtils.lowerCase(SBStrUtils.stringTrim(HName));
                        HValue = SBStrUtils.stringTrim(HValue);
                        if (HValue == null)
                            J = 0;
                        else
                            J = HValue.length();
                        if (J > 0) {
                            // The first character of the value is converted to a byte-sized code
                            // to test for a quote.
                            J = system.fpc_uchar_to_char(HValue.charAt(0)) & 0xff;
                            // quoted values are kept as they are
                            if ((J != 34) && (J != 39))
                                HValue = eliminateWhitespace(nestedVars, HValue);
                        }
                        // Entries are tagged with their list index in the same way as in
                        // calculateSignature, so sorting keeps repeated headers in their original
                        // order.
                        Tok = HName + "[" + SBUtils.intToHex(I, 4) + "]:" + HValue;
                        AllHeaders.add(Tok);
                    }
                    I += 1;
                }
                // Sorting by lowercased name gives the order in which headers appear in the
                // canonical request and in SignedHeaders.
                AllHeaders.sort();
                PrevName = "";
                PrevHeader = "";
                SignedHeaders = "";
                for (I = 0; I < AllHeaders.getCount(); I++) {
                    Tok = AllHeaders.getString(I);
                    String[] NameOut = new String[] { "" };
                    String[] ValueOut = new String[] { "" };
                    boolean Split = SBStrUtils.stringSplitPV(AllHeaders.getString(I), NameOut, ValueOut, ':');
                    HName = NameOut[0];
                    HValue = ValueOut[0];
                    if (Split) {
                        // '[' marks the start of the tag; the name is the text before it.
                        Idx = SBStrUtils.stringIndexOf(HName, '[');
                        HName = SBStrUtils.stringSubstring(HName, 1, Idx - 1);
                        // Each new name flushes the previous line and is added to SignedHeaders
                        // followed by ';'.
                        if (SBUtils.compareStr(HName, PrevName) != 0) {
                            if (PrevHeader == null)
                                J = 0;
                            else
                                J = PrevHeader.length();
                            if (J > 0)
                                CanonicalRequest = CanonicalRequest + PrevHeader + "\n";
                            // The merged line has the form "name:value", with no space after the
                            // colon.
                            PrevHeader = HName + ":" + HValue;
                            PrevName = HName;
                            SignedHeaders = SignedHeaders + HName + ";";
                        } else
                            PrevHeader = PrevHeader + "," + HValue;
                    }
                }
                if (PrevHeader == null)
                    J = 0;
                else
                    J = PrevHeader.length();
                // The last merged header line is written after the loop.
                if (J > 0)
                    CanonicalRequest = CanonicalRequest + PrevHeader + "\n";
                // The extra newline ends the header block, so an empty line separates it from the
                // SignedHeaders line.
                CanonicalRequest = CanonicalRequest + "\n";

                if (SignedHeaders == null)
                    J = 0;
                else
                    J = SignedHeaders.length();
                // The trailing ';' is dropped: "host;x-amz-date;" becomes "host;x-amz-date".
                if (J > 0)
                    SignedHeaders = SBStrUtils.stringSubstring(SignedHeaders, 0, SignedHeaders.length() - 1);
                CanonicalRequest = CanonicalRequest + SignedHeaders + "\n";

            } finally {
                Object[] Ref = new Object[] { AllHeaders };
                SBUtils.freeAndNil(Ref);
                AllHeaders = (TElStringList) Ref[0];
            }
            // The list of signed header names goes back to calculateAuthValueV4 for its
            // SignedHeaders field.
            SignedHeadersIDs[0] = SignedHeaders;

            // The payload hash is appended in lowercase text form, with no newline after it.
            PlHash = SBStrUtils.lowerCase(SBUtils.binaryToString(PayloadHash));
            CanonicalRequest = CanonicalRequest + PlHash;

            // The canonical request is hashed as UTF-8 with algorithm 28932, the only one
            // calculateAuthValueV4 accepts.
            Buf = SBStrUtils.strToUTF8(CanonicalRequest);
            HashFunc = new TElHashFunction(28932, (TElCustomCryptoProvider) null);
            try {
                HashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);
                Buf = HashFunc.finish();
            } finally {
                Object[] Ref = new Object[] { HashFunc };
                SBUtils.freeAndNil(Ref);
                HashFunc = (TElHashFunction) Ref[0];
            }

            // The result is the lowercase text form of that hash, which calculateAuthValueV4 puts
            // on the last line of the string to sign.
            result = SBStrUtils.lowerCase(SBUtils.binaryToString(Buf));
        } catch (Exception e) {
            // On error, defaultExceptionHandler decides whether to rethrow; if it does not,
            // whatever result holds at that moment, usually "", is returned.
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }

        return result;
    } // calculateSignatureV4

    /**
     * Collapses each run of spaces (code 32) to a single space while keeping all other characters,
     * so "a   b" becomes "a b". Tabs are left alone, and one leading or trailing space would stay,
     * but the caller trims the value first.
     */
    public static final String eliminateWhitespace(TSBAWSDataStorageCalculateSignatureV4Vars parentFrame, String St) {
        String result = "";
        int J;
        boolean LastCharIsSpace;

        result = "";
        LastCharIsSpace = false;
        // The loop runs over 1-based positions, reading charAt(J - 1).
        for (J = 1; J <= ((St == null) ? 0 : St.length()); J++) {
            if (St.charAt(J - 1) != 32) {
                result = result + system.fpc_uchar_to_unicodestr(St.charAt(J - 1));
                LastCharIsSpace = false;
            } else if (!LastCharIsSpace) {
                result = result + system.fpc_uchar_to_unicodestr(St.charAt(J - 1));
                LastCharIsSpace = true;
            } else
                LastCharIsSpace = true;
        }
        return result;
    }

    /**
     * Makes each query parameter explicit: "partNumber=1" stays as it is, while a bare name such
     * as "uploads" or "acl" becomes "uploads=" or "acl=". stringIndexOf is 1-based, so >= 1 means
     * an '=' is present somewhere in the text.
     */
    public static final String formatUriParameter(TSBAWSDataStorageCalculateSignatureV4Vars parentFrame, String Par) {
        String result = "";
        if (SBStrUtils.stringIndexOf(Par, '=') >= 1)
            result = Par;
        else
            result = Par + "=";
        return result;
    }
	
	/**
	 * Builds the V4 Authorization value from the client's final header list: it hashes the
	 * canonical request, reads the date from the x-amz-date header, forms the credential scope,
	 * derives the signing key and signs the string to sign. It is reached only through
	 * handleHTTPClientPrepareHeadersForV4Signing.
	 */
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
        
        // Only algorithm 28932 is handled; any other FVersion4SignatureHashAlgorithm throws, which
        // fails the request while the client is preparing its headers.
        switch (FVersion4SignatureHashAlgorithm)
        {
        	case 28932:
        		// the signed headers list is returned through the array
        		String[] signedHeaders = new String[] { SignedHeadersStr };
        		// The signed header names come back through the one-element array; FLastV4SigHash,
        		// stored by prepareHTTPRequest, is the payload hash.
        		Sig = calculateSignatureV4(Headers, 
        		FLastV4SigHash, signedHeaders);
        		SignedHeadersStr = signedHeaders[0];
        		DateStr = "";
        		OnlyDateStr = "";
        		// The header search is case-insensitive and requires the name at position 1; the
        		// first match ends the search.
        		for (I = 0; I <= Headers.getCount() - 1; I++)
        		{
        			if (SBStrUtils.stringIndexOf(
        					SBStrUtils.stringToLower(
        					Headers.getString(I)), 
        					"x-amz-date: ") == 1)
        			{
        				// Position 13 is the first character after the 12-character "x-amz-date: "
        				// prefix.
        				DateStr = SBStrUtils.stringSubstring(Headers.getString(I), 13);
        				// The character searched for is 'T', which separates date and time, so a
        				// value of the form YYYYMMDDThhmmssZ gives YYYYMMDD for the scope.
        				Idx = SBStrUtils.stringIndexOf(DateStr, '\u0054');
        				// Without a 'T' the scope date stays empty; the same happens when no
        				// x-amz-date header is present.
        				if (Idx <= 0)
        					break;
        				OnlyDateStr = SBStrUtils.stringSubstring(DateStr, 1, Idx - 1);
        				break;
        			}
        		}
        		
        		// The scope uses the configured region ID and the fixed service name s3.
        		RegionStr = FRegionID;
				ServiceStr = "s3";
				
				// The scope has the form "<date>/<region>/s3/aws4_request".
				ScopeStr = OnlyDateStr +  "/" +  RegionStr +  "/" +  ServiceStr +  "/aws4_request";
				// The string to sign is four lines: the algorithm identifier, the full date, the
				// scope and the canonical request hash.
				SigStr = sha256Id +  "\n" +  DateStr +  "\n" +  ScopeStr +  "\n" +  Sig;
				// The HMAC algorithm is derived from the hash algorithm, so key derivation and
				// signing use the same hash family.
				Alg = SBConstants.getHMACAlgorithmByHashAlgorithm(FVersion4SignatureHashAlgorithm);
				
				// The innermost call runs first: "AWS4"+FAccessKey keys an HMAC of the date, that
				// result keys the region, then the service, then "aws4_request".
				SigningKey = hmac(Alg, 
				hmac(Alg, 
				hmac(Alg, 
				hmac(Alg, SBStrUtils.strToUTF8("AWS4" +  FAccessKey), 
				SBStrUtils.strToUTF8(OnlyDateStr)), SBStrUtils.strToUTF8(RegionStr)), 
				SBStrUtils.strToUTF8(ServiceStr)), SBStrUtils.strToUTF8("aws4_request"));
				
				// The final signature is the lowercase text form of the signing-key HMAC of the
				// string to sign.
				Sig = SBStrUtils.stringToLower(
					SBUtils.binaryToString(
					hmac(Alg, SigningKey, 
					SBStrUtils.strToUTF8(SigStr))));
				
				// The value has the form "<algorithm> Credential=<key id>/<scope>,
				// SignedHeaders=<names>, Signature=<sig>".
				result = sha256Id +  " Credential=" +  FKeyID +  "/" +  ScopeStr +  ", SignedHeaders=" +  SignedHeadersStr +  ", Signature=" +  Sig;
				
				return result;
				
			default:
				throw new EElAWSS3DataStorageError("Unsupported hash algorithm");
        }
	}

	/**
	 * Computes one HMAC of HmacData keyed by HmacKey with the given HMAC algorithm; null data is
	 * hashed as zero bytes. calculateAuthValueV4 nests these calls to derive its signing key.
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
				// The data length is taken as 0 when HmacData is null.
				HF.update(HmacData, 0, HmacData != null ? HmacData.length : 0);
				result = HF.finish();
			}
			finally
			{
				// Both objects are freed in nested finally blocks, the hash function first.
				Object[] hfRef = new Object[] { HF };
				SBUtils.freeAndNil(hfRef);
				HF = (TElHashFunction) hfRef[0];
			}
		}
		finally
		{
			Object[] kmRef = new Object[] { KM };
			SBUtils.freeAndNil(kmRef);
			KM = (TElHMACKeyMaterial) kmRef[0];
		}
		
		return result;
	}
	
	/**
	 * Returns the payload hash sent for requests without a body (GET, HEAD, DELETE, multipart
	 * initiate, copy).
	 */
	protected final byte[] getEmptyDataV4SigHash()
	{
		byte[] result = new byte[0];
        TElHashFunction HF = null;
       	// Other algorithms hash empty input by finishing a fresh hash function without any update.
       	if (FVersion4SignatureHashAlgorithm != 28932)
       	{
       		HF = new TElHashFunction(FVersion4SignatureHashAlgorithm, (TElCustomCryptoProvider) null);
       		try
       		{
       			result = HF.finish();
       		}
       		finally
       		{
       			Object[] hfRef = new Object[] { HF };
       			SBUtils.freeAndNil(hfRef);
       			HF = (TElHashFunction) hfRef[0];
       		}
       	}
       	else
       	{
       		// For algorithm 28932 the 32 bytes precomputed in sha256Empty are copied instead of
       		// running a hash.
       		result = SBUtils.cloneArray(sha256Empty, 0, 32);
       	}
        
        return result;
	}
	
	/**
	 * Maps an algorithm identifier to the content-hash header name that prepareHTTPRequest adds;
	 * identifiers outside the three known ones give "x-amz-content-unknown" instead of an error.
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
	
	/**
	 * Reads a bucket listing from Stream into List: the owner ID and display name, then one
	 * addBucket call per Bucket element, with its name and creation time. A root element other
	 * than ListAllMyBucketsResult raises SB_CLOUD_ERROR_UNEXPECTED_MESSAGE.
	 */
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
			// The document is read from the stream as UTF-8; callers pass FOutputStream, which
			// finalizeHTTPRequest has rewound.
			Doc.loadFromStream(Stream, false, (short) 4, "utf-8", false);
		
		// The root element's local name must match exactly; an S3 error document would fail here.
		if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).
				getLocalName(), "ListAllMyBucketsResult") != 0)
			throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
		
		// The owner block is optional; when it is missing the list's owner fields keep their
		// earlier values.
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
			// Child nodes other than elements named Bucket, such as whitespace text, are skipped.
			NodeList = Node.getChildNodes();
			if (NodeList != null)
			{
				for (I = 0; I <= NodeList.getLength() - 1; I++)
				{
					Node = NodeList.getItem(I);
					if (SBUtils.compareStr(Node.getNodeName(), "Bucket") == 0)
					{
						SubNode = Node.findNode("Name");
						BuckName = SBAWSDataStorage.getNodeInnerXML(SubNode);
						SubNode = Node.findNode("CreationDate");
						BuckDate = SBAWSDataStorage.getNodeInnerXML(SubNode);
						// A missing or empty CreationDate is replaced by the current time, so a
						// bucket always has a date.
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
			// The document is freed even when parsing or the root check throws.
			Object[] docRef = new Object[] { Doc };
			SBUtils.freeAndNil(docRef);
			Doc = (TElXMLDOMDocument) docRef[0];
		}
		
	}
	
	/**
	 * Parses one page of a bucket listing. Contents entries become objects appended to List,
	 * CommonPrefixes entries go to PrefixList, and KeysReturned[0] counts both kinds.
	 * NextMarker[0] is set only when the page is marked truncated; internalList uses the empty
	 * value to stop paging.
	 */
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
		
		// The count is reset first, so it reflects only this page.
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
				throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
			
			NodeList = ((TElXMLDOMNode)Doc.getDocumentElement()).getChildNodes();
			if (NodeList != null)
			{
				for (I = 0; I <= NodeList.getLength() - 1; I++)
				{
					Node = NodeList.getItem(I);
					// Only element local names are compared, so the document's namespace prefix
					// does not matter.
					if (SBUtils.compareStr(Node.getLocalName(), "Contents") == 0)
					{
						Key = SBAWSDataStorage.getNodeInnerXML(Node.findNode("Key"));
						LastMod = SBAWSDataStorage.getNodeInnerXML(Node.findNode("LastModified"));
						ETag = SBAWSDataStorage.getNodeInnerXML(Node.findNode("ETag"));
						// Size is trimmed and parsed; text that is not a number gives -1.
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
						// With awsoptDetailedList each key costs an extra info request through
						// acquireObject. This works during parsing because Doc was already loaded
						// from the stream before the loop, even though the new request truncates
						// FOutputStream.
						if (SBAWSDataStorage.awsoptDetailedList == (SBAWSDataStorage.awsoptDetailedList & FOptions))
						{
							Obj = acquireObject(BucketName, Key);
						}
						else
							Obj = new TElAWSS3DataStorageObject(this, BucketName, Key);
						
						// Fields from the listing overwrite what acquireObject may have filled in.
						Obj.FLastModified = SBXMLUtils.xmlStringToDateTime(LastMod);
						Obj.FETag = ETag;
						Obj.FSize = SBStrUtils.strToInt64Def(Size, -1L);
						Obj.FStorageClass = StorageClass;
						Obj.FOwnerID = OwnerID;
						Obj.FOwnerDisplayName = OwnerDispName;
						((TElCustomDataStorageObject) Obj).FName = Key;
						((TElCustomDataStorageObject) Obj).addToList(List);
						KeysReturned[0]++;
					}
					else if ((SBUtils.compareStr(Node.getLocalName(), "CommonPrefixes") == 0))
					{
						// Prefixes are collected only when the caller passed a list, but they
						// count toward KeysReturned either way, which affects the max-keys count
						// in internalList.
						if (PrefixList != null)
						{
							SubNode = Node.findNode("Prefix");
							S = SBAWSDataStorage.getNodeInnerXML(SubNode);
							if (S != null && S.length() > 0)
								PrefixList.add(S);
						}
						KeysReturned[0]++;
					}
				}
			}
			
			// The marker starts empty, so a page that is not truncated ends the paging.
			NextMarker[0] = "";
			Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("IsTruncated");
			if (Node != null)
			{
				S = SBAWSDataStorage.getNodeInnerXML(Node);
				// The comparison is exact and case-sensitive, so only the text "true" continues
				// paging.
				if (SBUtils.compareStr(S, "true") == 0)
				{
					Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("NextMarker");
					if (Node == null)
					{
						// Without a NextMarker element the name of the last object in List is
						// used; with an empty List the marker stays empty.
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
			Object[] docRef = new Object[] { Doc };
			SBUtils.freeAndNil(docRef);
			Doc = (TElXMLDOMDocument) docRef[0];
		}
		
	}
	
	/**
	 * Returns the text of the LocationConstraint root element; it may be empty, and any other root
	 * raises SB_CLOUD_ERROR_UNEXPECTED_MESSAGE.
	 */
	protected final String processBucketLocation(TElStream Stream)
	{
		String result = "";
		TElXMLDOMDocument Doc = null;
		try
		{
			Doc = new TElXMLDOMDocument();
			Doc.loadFromStream(Stream, false, (short) 4, "utf-8", false);
			
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "LocationConstraint") != 0)
				throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
			
			result = SBAWSDataStorage.getNodeInnerXML(Doc.getDocumentElement());
		}
		finally
		{
			Object[] docRef = new Object[] { Doc };
			SBUtils.freeAndNil(docRef);
			Doc = (TElXMLDOMDocument) docRef[0];
		}
		
		return result;
	}
	
	/**
	 * Checks a copy response body. A copy can return 200 with an Error document, so
	 * dsRawCopyObject calls this after the status check. An Error root fills the out arrays and
	 * throws SB_CLOUD_ERROR_OPERATION_FAILED; otherwise the root must be CopyObjectResult.
	 */
	protected final void processCopyResponse(TElStream Stream, int[] Code, String[] Msg, 
			String[] RequestID, String[] HostID)
	{
		TElXMLDOMDocument Doc = null;
		TElXMLDOMNode Elem;
		Elem = null;
		try
		{
			// Out values are reset first, so they are defined even when the document fails to
			// load.
			Code[0] = -1;
			Msg[0] = "";
			RequestID[0] = "";
			HostID[0] = "";
			Doc = new TElXMLDOMDocument();
			Doc.loadFromStream(Stream, false, (short) 4, "utf-8", false);
			
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "Error") == 0)			
			{
				Elem = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Code");
				// The Code text is parsed with strToIntDef, giving -1 when it is not a number.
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
				
				// The message includes all four fields, which the caller cannot read because the
				// exception ends the call.
				throw new EElAWSS3DataStorageError(
					SBDataStorage.SB_CLOUD_ERROR_OPERATION_FAILED,
					SBStrUtils.format("Operation failed. Error code: %d, message: %s, request id: %s, host id: %s.",
					new Object[] { Code[0], Msg[0], RequestID[0], HostID[0] } ));
			}
			
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "CopyObjectResult") != 0)
				throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
		}
		finally
		{
			Object[] docRef = new Object[] { Doc };
			SBUtils.freeAndNil(docRef);
			Doc = (TElXMLDOMDocument) docRef[0];
		}

		
	}
	
	/**
	 * Returns the UploadId text from an InitiateMultipartUploadResult document; a wrong root or a
	 * missing UploadId element throws SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, so an upload never starts
	 * with an empty ID.
	 */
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
				throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
			
			Elem = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("UploadId");
			if (Elem == null)
				throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
			
			result = SBAWSDataStorage.getNodeInnerXML(Elem);
		}
		finally
		{
			Object[] docRef = new Object[] { Doc };
			SBUtils.freeAndNil(docRef);
			Doc = (TElXMLDOMDocument) docRef[0];
		}

		return result;
	}
	
	/**
	 * First line of the string to sign and first word of the Authorization value built in
	 * calculateAuthValueV4.
	 */
	static String sha256Id;
	/**
	 * Read by getEmptyDataV4SigHash, which copies its 32 bytes for algorithm 28932; the static
	 * block below replaces the initial array.
	 */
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


	/**
	 * Checks a bucket name before createBucket sends it: it must be 3 to 63 characters long, start
	 * with an alphabet character, not end with a separator, contain only alphabet and separator
	 * characters, and have no two separators in a row. Any failure throws
	 * SB_CLOUD_ERROR_INVALID_OBJECT_NAME.
	 */
	protected final void validateBucketName(String Name)
	{
		TSBAWSDataStorageValidateBucketNameVars nestedVars = new TSBAWSDataStorageValidateBucketNameVars();
		char[] activeAlphabet = new char[0];
		char[] activeAlphabetEx = new char[0];
		int Len = 0;
		int i = 0;
		// A null name counts as length 0 and fails the length test before any charAt call.
		Len = Name == null ? 0 : Name.length();
		if (Len < 3 || Len > 63)
			throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_NAME, "Invalid bucket name");

		// Liberal naming widens the alphabet to AlphabetBaseExt; the separators stay the same.
		if ((getOptions() & SBAWSDataStorage.awsoptLiberalBucketNaming) != 0)
			activeAlphabet = copyCharArray(nestedVars, AlphabetBaseExt);
		else
			activeAlphabet = copyCharArray(nestedVars, AlphabetBase);

		// Working copies of the static tables are used, so the checks cannot change the shared
		// arrays.
		activeAlphabetEx = copyCharArray(nestedVars, AlphabetEx);

		// the first character must come from the base alphabet
		if (!charPresentInArray(nestedVars, Name.charAt(0), activeAlphabet))
			throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_NAME, "Invalid bucket name");

		// the last character must not be a separator
		if (charPresentInArray(nestedVars, Name.charAt(Len - 1), activeAlphabetEx))
			throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_NAME, "Invalid bucket name");

        // Checks every character from the second to the last (1-based positions 2 to Len), reading
        // charAt(i - 1); the first was checked above.
        i = 2;
        if (Len >= i) {
            int prev = i - 1;
            do {
                i = prev + 1;
                // A character passes when it is in either the alphabet or the separator set.
                if (!charPresentInArray(nestedVars, Name.charAt(i - 1), activeAlphabet) && !charPresentInArray(nestedVars, Name.charAt(i - 1), activeAlphabetEx))
                    throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_NAME, "Invalid bucket name");
                prev = i;
            } while (!(Len <= prev));
        }
        // no two separators in a row
        i = 2;
        if (Len >= i) {
            int prev = i - 1;
            do {
                i = prev + 1;
                if (charPresentInArray(nestedVars, Name.charAt(i - 1), activeAlphabetEx) && charPresentInArray(nestedVars, Name.charAt(i), activeAlphabetEx))
                    throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_NAME, "Invalid bucket name");
                prev = i;
            } while (!(Len <= prev));
        }
	}

	/**
	 * Linear search for ch in arr, stopping at the first match; a null or empty array gives false.
	 */
	public static final boolean charPresentInArray(TSBAWSDataStorageValidateBucketNameVars parentFrame, char ch, char[] arr)
	{
		boolean result = false;
		int i = 0;
		result = false;
        int last = (arr != null ? arr.length : 0) - 1;
        i = 0;
        if (last >= i) {
            int prev = i - 1;
            do {
                i = prev + 1;
                if (arr[i] == ch) {
                    result = true;
                break;
                }
                prev = i;
            } while (!(last <= prev));
        }
		return result;
	}

	/**
	 * Returns a new array of the same length with the elements of src copied one by one; a null
	 * src gives an empty array.
	 */
	public static final char[] copyCharArray(TSBAWSDataStorageValidateBucketNameVars parentFrame, char[] src)
	{
		char[] result = new char[0];
		int i = 0;
		result = (char[]) system.fpc_setlength_dynarr_generic(result, new char[src != null ? src.length : 0], false, true);
        int last = (src != null ? src.length : 0) - 1;
        i = 0;
        if (last >= i) {
            int prev = i - 1;
            do {
                i = prev + 1;
                result[i] = src[i];
                prev = i;
            } while (!(last <= prev));
        }
		return result;
	}

	/**
	 * Accepts keys of 1 to 1024 characters; null counts as length 0 and is rejected. The
	 * characters themselves are not checked.
	 */
	protected final void validateKeyName(String Name)
	{
		if ((Name == null ? 0 : Name.length()) < 1 || (Name == null ? 0 : Name.length()) > 1024)
			throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_NAME, "Invalid key name");

	}

	/**
	 * Scheme part of every request URL, chosen by FUseSSL.
	 */
	protected final String getHTTPPrefix()
	{
		String result = "";
		if (!FUseSSL)
			result = "http://";
		else
			result = "https://";

		return result;
	}
	/**
	 * Features are identified by ordinal; ordinals 3 and 5 and any above 7 report false.
	 */
	@Override
	protected boolean dsIsFeatureSupported(TSBDSDataStorageFeature Feat)
	{
		boolean result = false;
		int ordinal = Feat.fpcOrdinal();
		// supported features are those with ordinals 0..2, 4, 6 and 7
		if ((ordinal >= 0 && ordinal <= 2) || ordinal == 4 || ordinal == 6 || ordinal == 7)
			result = true;
		else
			result = false;
		return result;
	}

	/**
	 * Block writes are not supported: the method always throws
	 * SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, so partial updates are not possible with this storage.
	 */
	@Override
	protected void dsRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] SecMetadata, boolean OverwriteMetadata, long[] Written, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
	{
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		((FpcBaseProcVarType) func).fpcDeepCopy(ProgressFunc);
		throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Unsupported operation");
	}

	// Uploads an object either in a single request or as a multipart upload, and
	// collects headers, metadata and the resulting ETag.
	@Override
	protected void dsRawWriteObject(TElStream Stream, long Count, byte[] SecMetadata,
		TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func) {
		// Set by createTemporaryStream to say whether the temporary stream must be freed
		// afterwards.
		TSBBoolean ReleaseStm = new TSBBoolean();
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
		String Prefix = "";
		String FmtKey = "";
		String S = "";
		String MDN = "";
		String MDV = "";
		String MD5 = "";
		byte[] Hash = new byte[0];
		String BucketName = "";
		String ContentType = "";
		String MultipartUploadID = "";
		String ReqParams = "";
		String CurrETag = "";
		String ReqBody = "";
		byte[] Buf = new byte[0];
		String NewETag = "";
		byte[] V4SigHash = new byte[0];
		int Code = 0;
		Object ETagIPartList = null;
		int pos = 0;
		int index = 0;
		TElHashFunction HF = null;
		TElHashFunction HF2 = null;
		TElAWSS3ObjectWriteParams Pars = null;
		TElStringList MD = null;
		boolean UsingMultipartUpload = false;
		long MultipartChunkLen = 0;
		TElMemoryStream MultipartPartStream = null;
		int Read = 0;
		int ToRead = 0;
		boolean LastChunk = false;
		boolean PartsUploaded = false;
		int CurrPartIndex = 0;
		TElStream ProxyStream = null;
		TElStream TmpStream = null;
		TElStringList ETagList = null;
		long Total = 0;
		int AttemptsLeft = 0;
		// Security metadata is sent as an x-amz-meta- header, which embedded metadata mode does
		// not allow, so the call fails before any request.
		if (super.FEmbeddedMetadataMode && (((SecMetadata != null) ? SecMetadata.length : 0) > 0))
		{
			throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
		}
		Hash = SBUtils.emptyArray();
		// The write operation is started only after the metadata-mode check, so that failure does
		// not leave a started operation.
		dsStartOperation(TSBDataStorageOperation.dsoWrite);
		// The MD5 for Content-MD5 is computed over the data as given, which is only meaningful in
		// passthrough mode.
		if (!FPassthroughMode && FUseCRCCheck)
		{
			throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_CRC_CHECK_IN_PT_ONLY, "CRC check can be only used in passthrough mode");
		}
		NewETag = "";
		// Data carries write parameters from writeObject; when it is null the key, bucket and
		// content type come from an S3 object, and any other object type is rejected.
		Pars = (TElAWSS3ObjectWriteParams) Data;
		if (Pars == null)
		{
			if (!(Obj instanceof TElAWSS3DataStorageObject))
			{
				throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
			}
			// Only the parameter path below validates the key; on this path the object's existing
			// key is used as it is.
			FmtKey = encodeKey(((TElAWSS3DataStorageObject) Obj).getKey());
			BucketName = ((TElAWSS3DataStorageObject) Obj).getBucketName();
			ContentType = ((TElAWSS3DataStorageObject) Obj).getContentType();
		}
		else
		{
			validateKeyName(Pars.getKey());
			FmtKey = encodeKey(Pars.getKey());
			BucketName = Pars.getBucketName();
			ContentType = Pars.getContentType();
		}
		// A Count that is not positive means the whole stream: its length is used, or -1 when
		// tryGetStreamSize cannot get one.
		Total = (Count > 0) ? Count : tryGetStreamSize(Stream);
		// With the default threshold of 5368709119 bytes, a stream one byte shorter goes in one
		// PUT, while one of exactly that size, or of unknown size (-1), goes multipart.
		UsingMultipartUpload = !((Total >= 0) && (Total < FMultipartUploadThreshold));
		MD5 = "";
		TElStringList AllHeaders = new TElStringList();
		try
		{
			// Without parameters, only the object's content disposition and encoding become
			// headers.
			if (Pars == null)
			{
				if (Obj != null)
				{
					if (((((TElAWSS3DataStorageObject) Obj).getContentDisposition() == null) ? 0 : ((TElAWSS3DataStorageObject) Obj).getContentDisposition().length()) > 0) {
						S = "Content-Disposition: " + ((TElAWSS3DataStorageObject) Obj).getContentDisposition();
						AllHeaders.add(S);
					}
					if (((((TElAWSS3DataStorageObject) Obj).getContentEncoding() == null) ? 0 : ((TElAWSS3DataStorageObject) Obj).getContentEncoding().length()) > 0) {
						S = "Content-Encoding: " + ((TElAWSS3DataStorageObject) Obj).getContentEncoding();
						AllHeaders.add(S);
					}
				}
			}
			else
			{
				if (Pars.getHeaders() != null)
				{
					// pos is 0, so the loop starts at index 0 and copies every caller header in
					// order; the same loop form is used for metadata and ETags below.
					for(int stop_pos=(Pars.getHeaders().getCount() - 1),pos1=pos-1; pos1 + 1 <= stop_pos; ) {
						pos1++;
						AllHeaders.add(Pars.getHeaders().getString(pos1));
					}
				}
				if (((Pars.getContentDisposition() == null) ? 0 : Pars.getContentDisposition().length()) > 0) {
					S = "Content-Disposition: " + Pars.getContentDisposition();
					AllHeaders.add(S);
				}
				if (((Pars.getContentEncoding() == null) ? 0 : Pars.getContentEncoding().length()) > 0) {
					S = "Content-Encoding: " + Pars.getContentEncoding();
					AllHeaders.add(S);
				}
				// Storage class is sent as x-amz-storage-class only when given in the parameters.
				if (((Pars.getStorageClass() == null) ? 0 : Pars.getStorageClass().length()) > 0) {
					S = "x-amz-storage-class: " + Pars.getStorageClass();
					AllHeaders.add(S);
				}
			}
			// Security metadata is sent base64-encoded as x-amz-meta-<FSecMetadataID>, which
			// dsGetSecMetadata later decodes.
			if (((SecMetadata != null) ? SecMetadata.length : 0) > 0)
			{
				S = "";
				MDN = FSecMetadataID;
				MDV = SBEncoding.base64EncodeArray(SecMetadata, false);
				S = "x-amz-meta-" + MDN + ": " + MDV;
				AllHeaders.add(S);
			}
			// Metadata comes from the parameters when given, otherwise from the S3 object, and is
			// null when both are absent.
			MD = (Pars == null) ? ((Obj == null) ? (TElStringList) null : ((TElAWSS3DataStorageObject) Obj).getMetadata()) : Pars.getMetadata();
			if (MD != null)
			{
				for(int stop_pos=(MD.getCount() - 1),pos1=pos-1; pos1 + 1 <= stop_pos; ) {
					pos1++;
					S = MD.getString(pos1);
					String[] NameOut = new String[1];
					system.fpc_initialize_array_unicodestring(NameOut, 0);
					String[] ValueOut = new String[1];
					system.fpc_initialize_array_unicodestring(ValueOut, 0);
					// Entries are split into name and value, the name=value form that
					// getObjectInfo produces, and sent as "x-amz-meta-<name>: <value>"; entries
					// that do not split are dropped.
					boolean Split = SBStrUtils.stringSplitPV(S, NameOut, ValueOut);
					MDN = NameOut[0];
					MDV = ValueOut[0];
					if (Split) {
						S = "x-amz-meta-" + MDN + ": " + MDV;
						AllHeaders.add(S);
					}
				}
			}
			if (!UsingMultipartUpload)
			{
				// The data is copied into a temporary stream so that the hashes are known before
				// the request is prepared; prepareHTTPRequest needs the payload hash and
				// Content-MD5 up front.
				TmpStream = createTemporaryStream(ReleaseStm);
				try
				{
					byte[][] HashOut = new byte[][] {Hash};
					byte[][] V4SigHashOut = new byte[][] {V4SigHash};
					// Copies Total bytes while computing the digest of algorithm 28930, used for
					// Content-MD5, and the V4 payload hash in one pass.
					SBAWSDataStorage.copyStreamAndCalculateHashes(Stream, Total, TmpStream, 28930, FVersion4SignatureHashAlgorithm, HashOut, V4SigHashOut);
					Hash = HashOut[0];
					V4SigHash = V4SigHashOut[0];
					// The temporary stream is rewound so the upload sends the copied data from its
					// start.
					TmpStream.setPosition(0);
					// Content-MD5 is added only with the CRC check on; the headers are complete
					// before prepareHTTPRequest so they are signed.
					if (getUseCRCCheck())
					{
						MD5 = SBEncoding.base64EncodeArray(Hash, false);
						S = "Content-MD5: " + MD5;
						AllHeaders.add(S);
					}
					// The single upload is a PUT of the encoded key with no subresource; MD5 is
					// also passed for the legacy signature's Content-MD5 field.
					prepareHTTPRequest("PUT", BucketName, FmtKey, "", ContentType, MD5, V4SigHash, AllHeaders, FUseVersion4Signatures, null);
					// Reads from the proxy go through handleProxyAfterRead, which reports write
					// progress against Total.
					ProxyStream = createProxyStream(TmpStream, Total, true, ProgressFunc);
					try
					{
						Prefix = getHTTPPrefix();
						try
						{
							// The client sends the proxy stream as the request body.
							Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, FmtKey, ""), ProxyStream, false);
						}
						finally
						{
							// finalizeHTTPRequest runs before the status check so that
							// raiseServerError can read the error body.
							finalizeHTTPRequest();
						}
						// Only 200 counts as success for a single-part upload.
						if (Code != 200)
						{
							raiseServerError(Code);
						}
						// The ETag is read from the client's response headers before the proxy
						// stream is freed.
						NewETag = FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "ETag");
					}
					finally
					{
						Object[] os = new Object[] {ProxyStream};
						SBUtils.freeAndNil(os);
						ProxyStream = (TElStream) os[0];
					}
				}
				finally
				{
					// The temporary stream is freed only when createTemporaryStream reported that
					// it must be.
					if (TSBBoolean.assign(ReleaseStm))
					{
						Object[] os = new Object[] {TmpStream};
						SBUtils.freeAndNil(os);
						TmpStream = (TElStream) os[0];
					}
				}
			}
			else
			{
				// The multipart upload starts with a POST to "?uploads" carrying the headers and
				// metadata, so they apply to the final object; it has no body, hence the
				// empty-data hash.
				prepareHTTPRequest("POST", BucketName, FmtKey, "?uploads", ContentType, "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
				// Parts are read straight from the caller's stream through the proxy, so progress
				// is reported as the data is consumed.
				ProxyStream = createProxyStream(Stream, Total, true, ProgressFunc);
				try
				{
					Prefix = getHTTPPrefix();
					try
					{
						// The initiate request is a POST with an empty body.
						Code = FHTTPClient.post(composeResourceURL(Prefix, BucketName, FmtKey, "?uploads"), "");
					}
					finally
					{
						finalizeHTTPRequest();
					}
					if (Code != 200)
					{
						raiseServerError(Code);
					}
					// The upload ID must be read from FOutputStream now, because the next
					// prepareHTTPRequest truncates it.
					MultipartUploadID = processMultipartUploadInitiateResult(FOutputStream);
					ETagList = new TElStringList();
					try
					{
						// Parts are at least 5242880 bytes (5 MiB) whatever
						// FMultipartUploadPartSize says.
						MultipartChunkLen = SBUtils.max(FMultipartUploadPartSize, 5242880L);
						// Data is moved in 65536-byte reads into the part buffer.
						Buf = (byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[65536], false, true);
						LastChunk = false;
						CurrPartIndex = 1;
						MultipartPartStream = new TElMemoryStream();
						try
						{
							do
							{
								// The part buffer is reused and emptied at the start of each part.
								MultipartPartStream.setLength(0);
								// A per-part hash is needed only for V4, where each part PUT
								// carries its own payload hash.
								HF2 = (!FUseVersion4Signatures) ? null : new TElHashFunction(FVersion4SignatureHashAlgorithm, (TElCustomCryptoProvider) null);
								try
								{
									// A part is filled until it reaches MultipartChunkLen or a
									// read returns nothing; for a 12 MiB stream and 5 MiB parts
									// this gives parts of 5, 5 and 2 MiB, and the third sets
									// LastChunk.
									while (MultipartPartStream.getLength() < MultipartChunkLen)
									{
										// Each read asks for at most 65536 bytes and never more
										// than the part still needs.
										ToRead = (int) SBUtils.min(65536L, MultipartChunkLen - MultipartPartStream.getLength());
										Read = ProxyStream.read(Buf, 0, ToRead);
										if (Read <= 0)
										{
											LastChunk = true;
											break;
										}
										MultipartPartStream.write(Buf, 0, Read);
										if (HF2 != null)
										{
											HF2.update(Buf, 0, Read);
										}
									}
									if (HF2 != null)
									{
										// The part hash is finished after the part is complete and
										// passed to prepareHTTPRequest below.
										V4SigHash = HF2.finish();
									}
								}
								finally
								{
									Object[] os = new Object[] {HF2};
									SBUtils.freeAndNil(os);
									HF2 = (TElHashFunction) os[0];
								}
								// The number of attempts is one more than FRetryCount: a retry
								// count of 2 allows up to three PUTs of the same part.
								AttemptsLeft = FRetryCount + 1;
								while (AttemptsLeft > 0) {
									// The part buffer is rewound before each attempt so a retry
									// sends the whole part again.
									MultipartPartStream.setPosition(0);
									// Part 3 of upload <id> is addressed as
									// "?partNumber=3&uploadId=<id>"; part numbers start at 1.
									ReqParams = "?partNumber=" + SBStrUtils.intToStr(CurrPartIndex) + "&uploadId=" + MultipartUploadID;
									// The request is prepared again for each attempt because
									// prepareHTTPRequest resets the headers, the date and the
									// signature.
									prepareHTTPRequest("PUT", BucketName, FmtKey, ReqParams, "", "", V4SigHash, null, FUseVersion4Signatures, null);
									try
									{
										Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, FmtKey, ReqParams), MultipartPartStream, false);
									}
									finally
									{
										finalizeHTTPRequest();
									}
									// The first 200 ends the retries; any other code uses up one
									// attempt.
									if (Code == 200)
									{
										break;
									}
									AttemptsLeft--;
								}
								// After the last failed attempt, the last status code is raised.
								if (Code != 200)
								{
									raiseServerError(Code);
								}
								// ETags are stored in part order, so the completion body can
								// number them by position.
								CurrETag = SBStrUtils.stringTrim(FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "ETag"));
								ETagList.add(CurrETag);
								// The loop ends after uploading the part during which the stream
								// ran out.
								if (LastChunk)
								{
									break;
								}
								CurrPartIndex++;
							}
							while (true);
							// Set only when the loop ends normally; an exception skips it, which
							// decides the completion below.
							PartsUploaded = true;
						}
						finally
						{
							Object[] os = new Object[] {MultipartPartStream};
							SBUtils.freeAndNil(os);
							MultipartPartStream = (TElMemoryStream) os[0];
						}
					}
					finally
					{
						// Completion runs in a finally block, but only once every part is uploaded: a
						// part that failed after its retries, or raised, leaves the upload uncompleted
						// so no truncated object is stored. Its own exceptions are rethrown only if
						// defaultExceptionHandler returns true.
						if (PartsUploaded)
						{
							try
							{
								// The completion body lists each part as
								// <Part><PartNumber>n</PartNumber><ETag>...</ETag></Part>,
								// numbered from 1 in upload order.
								ReqBody = "<CompleteMultipartUpload>";
								for(int stop_pos=(ETagList.getCount() - 1),pos1=pos-1; pos1 + 1 <= stop_pos; ) {
									pos1++;
									ReqBody = ReqBody + "<Part><PartNumber>" + SBStrUtils.intToStr(pos1 + 1) + "</PartNumber><ETag>" + ETagList.getString(pos1) + "</ETag></Part>";
								}
								ReqBody = ReqBody + "</CompleteMultipartUpload>";
								ReqParams = "?uploadId=" + MultipartUploadID;
								// The V4 payload hash is taken from the XML body text.
								V4SigHash = SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, ReqBody);
								// MD5 is still empty on the multipart path, so the completion
								// request carries no Content-MD5.
								prepareHTTPRequest("POST", BucketName, FmtKey, ReqParams, "", MD5, V4SigHash, null, FUseVersion4Signatures, null);
								try
								{
									// The XML is sent as the POST body to "?uploadId=<id>".
									Code = FHTTPClient.post(composeResourceURL(Prefix, BucketName, FmtKey, ReqParams), ReqBody);
								}
								finally
								{
									finalizeHTTPRequest();
								}
								// The ETag of the completed object comes from the completion
								// response.
								NewETag = FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "ETag");
							}
							catch (Exception e)
							{
								// An error during completion is rethrown only if the default
								// handler asks for it; otherwise the status code check below
								// reports the outcome.
								if (SBUtils.defaultExceptionHandler(e))
								{
									throw e;
								}
							}
						}
						// The ETag list is freed whether or not completion ran.
						Object[] os = new Object[] {ETagList};
						SBUtils.freeAndNil(os);
						ETagList = (TElStringList) os[0];
						// Code holds the status of the last request, normally the completion POST,
						// and anything but 200 is raised.
						if (Code != 200)
						{
							raiseServerError(Code);
						}
					}
				}
				finally
				{
					Object[] os = new Object[] {ProxyStream};
					SBUtils.freeAndNil(os);
					ProxyStream = (TElStream) os[0];
				}
			}
		}
		finally
		{
			Object[] os = new Object[] {AllHeaders};
			SBUtils.freeAndNil(os);
			AllHeaders = (TElStringList) os[0];
			// The local hash reference is cleared on every exit.
			Hash = SBUtils.emptyArray();
		}
		// An empty ETag leaves both the parameters and the object unchanged.
		if (((NewETag == null) ? 0 : NewETag.length()) > 0)
		{
			if (Pars != null)
			{
				Pars.setNewETag(NewETag);
			}
			if (Obj instanceof TElAWSS3DataStorageObject)
			{
				((TElAWSS3DataStorageObject) Obj).FETag = NewETag;
			}
		}
		// The final report passes Total as both total and current, marking the write as complete.
		reportProgress(ProgressFunc, TSBDataStorageOperation.dsoWrite, Total, Total);
		dsFinishOperation(TSBDataStorageOperation.dsoWrite);
	}

    /// Reads data from object using ranged reading.
    /**
     * Reads data from object using ranged reading.
     * @param Offset long
     * @param Size long
     * @param Stream TElStream
     * @param Read long[]
     * @param Obj TElCustomDataStorageObject
     * @param Data TObject
     * @param ProgressFunc TSBDataStorageProgressFunc
     */
    @Override
    protected void dsRawReadBlock(long Offset, long Size, TElStream Stream, long[/* var */] Read, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc ProgressFunc) {
        // The locals below are all reset before use; Read[0] is set only after the request
        // succeeds.
        String FmtKey, Prefix, Meta, MetaValue, Header, HeaderValue, Value, BucketName, ContentType, ContentDisposition, ContentEncoding, ETag;
        int Rcode, Pos, I;
        TElStringList Headers, Metadata;
        TElAWSS3ObjectReadParams Params;
        TElStream ProxyStream;
        long CstOff, CstSize;
        FmtKey = "";
		Prefix = "";
		Meta = "";
		MetaValue = "";
		Header = "";
		HeaderValue = "";
		Value = "";
		BucketName = "";
		ContentType = "";
		ContentDisposition = "";
		ContentEncoding = "";
		ETag = "";
		Rcode = 0;
		Headers = null;
		I = 0;
		Pos = 0;
		Params = null;
		CstOff = 0;
		CstSize = 0;
        
        // The read operation starts before parameter checks, so a bad-parameter error leaves it
        // unfinished.
        dsStartOperation(TSBDataStorageOperation.dsoRead);
        Params = (TElAWSS3ObjectReadParams) Data;
        
        // Without read parameters the key and bucket come from an S3 object, and any other object
        // type is rejected.
        if (Params == null) {
			if (Obj instanceof TElAWSS3DataStorageObject) {
				FmtKey = encodeKey(((TElAWSS3DataStorageObject)Obj).getKey());
				BucketName = ((TElAWSS3DataStorageObject)Obj).getBucketName();
            }
			else {
				throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
            }
        } else {
            FmtKey = encodeKey(((TElAWSS3BaseParams)Params).getKey());
            BucketName = ((TElAWSS3BaseParams)Params).getBucketName();
        }
        
        // Download mode: the client writes the body into the proxy, and handleProxyAfterWrite
        // reports read progress.
        ProxyStream = createProxyStream(Stream, Size, false, ProgressFunc);
        
		try {
			Headers = new TElStringList();
            
			try {
				//setting headers
				if ((Params != null) && (((TElAWSS3BaseParams)Params).getHeaders() != null)) {
					// Caller headers go first; the Range and condition headers follow.
					for (I = 0; I <= ((TElAWSS3BaseParams)Params).getHeaders().getCount() - 1; I++) {
						Headers.add(((TElAWSS3BaseParams)Params).getHeaders().getString(I));
                    }
                }
                
				// -1 for both means the whole object and sends no Range. Offset 100 with Size 50
				// gives "bytes=100-149", Offset 100 with Size -1 gives "bytes=100-", and Offset -1
				// with Size 50 gives "bytes=0-49".
				if (!((Offset == -1L) && (Size == -1L))) {
					Value = "bytes=";
					
                    if (Offset == -1L) {
						Offset = 0;
                    }
                    
					Value += SBStrUtils.intToStr(Offset) + "-";
                    
                    if (Size != -1L) {
						Value += SBStrUtils.intToStr(Offset + Size - 1L);
                    }
                    
					// The Range header is written with no space after the colon; the signing code
					// trims values.
					Header = "";
					Header += "Range";
					Header += ":";
					Header += Value;
                    
					Headers.add(Header);
                }
                
				// Condition ordinals 1 to 4 add If-Modified-Since, If-Unmodified-Since, If-Match
				// or If-None-Match; any other ordinal adds no condition.
				if ((Params != null) && (Params.getCondition().fpcOrdinal() == 1/*IfModified*/)) {
					Value = SBXMLUtils.dateTimeToXMLString(Params.getDateTime());
					Header = "";
					Header += "If-Modified-Since";
					Header += ": ";
					Header += Value;
					Headers.add(Header);
                } else if ((Params != null) && (Params.getCondition().fpcOrdinal() == 2/*IfUnmodified*/)) {
					Value = SBXMLUtils.dateTimeToXMLString(Params.getDateTime());
					Header = "";
					Header += "If-Unmodified-Since";
					Header += ": ";
					Header += Value;
					Headers.add(Header);
                } else if ((Params != null) && (Params.getCondition().fpcOrdinal() == 3/*IfMatch*/)) {
					Header = "";
					Header += "If-Match";
					Header += ": ";
					Header += Params.getETag();
					Headers.add(Header);
                } else if ((Params != null) && (Params.getCondition().fpcOrdinal() == 4/*IfNotMatch*/)) {
					Header = "";
					Header += "If-None-Match";
					Header += ": ";
					Header += Params.getETag();
					Headers.add(Header);
                }
                
				// The proxy is passed as the output stream, so the body goes to the caller's
				// Stream and not to FOutputStream.
				prepareHTTPRequest("GET", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), Headers, 
					FUseVersion4Signatures, ProxyStream);
            } finally {
				//freeandnil
				{
					// The header list can be freed here because prepareHTTPRequest has copied its
					// entries into the client's custom headers.
					Object[] headersRef = new Object[1];
					headersRef[0] = Headers;
					SBUtils.freeAndNil(headersRef);
					Headers = (TElStringList) headersRef[0];
				}
            }
            
			// Progress starts with an unknown total (-1) and 0 bytes.
			reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, -1L, 0L);
            
			Prefix = getHTTPPrefix();
            
			try {
				Rcode = FHTTPClient.get(composeResourceURL(Prefix, BucketName, FmtKey, ""));
            } finally {
				// finalizeHTTPRequest also fills FAWSHeaders, from which the metadata is read
				// below.
				finalizeHTTPRequest();
            }
            
			// 206 is the answer to a ranged read, so both 200 and 206 count as success.
			if ((Rcode != 200) && (Rcode != 206)) {
				raiseServerError(Rcode);
            }
        } finally {
			{
				// The proxy is freed before the response headers are processed.
				Object[] proxyStreamRef = new Object[1];
				proxyStreamRef[0] = ProxyStream;
				SBUtils.freeAndNil(proxyStreamRef);
				ProxyStream = (TElStream) proxyStreamRef[0];
			}
        }
        
		// With a zero Content-Length the proxy's write handler never runs, so the explicit report
		// stands in for it.
		if (FHTTPClient.getContentLength() == 0) {
			// an empty object yields no data, so completion is reported explicitly
			reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, 0L, 0L);
        }
        
		// Read starts as the length of Stream; a Content-Range header below replaces it.
		Read[0] = Stream.getLength();
        
		Metadata = new TElStringList();
        
		try {
			// Metadata comes from FAWSHeaders, which finalizeHTTPRequest filled from this
			// response.
			for (I = 0; I <= FAWSHeaders.getCount() - 1; I++) {
				if (SBStrUtils.stringStartsWith(FAWSHeaders.getString(I), "x-amz-meta-")) {
					// skip the "x-amz-meta-" prefix (1-based index)
					Value = SBStrUtils.stringSubstring(FAWSHeaders.getString(I), 12);
                    
					String[] MetaOut = new String[] { "" };
					String[] MetaValueOut = new String[] { "" };
					// "x-amz-meta-color: red" gives the text "color: red" after the prefix, which
					// is split at ':' and stored as "color=red".
					boolean Split = SBStrUtils.stringSplitPV(Value, MetaOut, MetaValueOut, ':');
					Meta = MetaOut[0];
					MetaValue = MetaValueOut[0];
					if (Split) {
						Meta = SBStrUtils.stringTrim(Meta);
						MetaValue = SBStrUtils.stringTrim(MetaValue);
						Value = "";
						Value += Meta;
						Value += "=";
						Value += MetaValue;
						Metadata.add(Value);
                    }
                }
            }
            
			// Parameter metadata takes precedence; otherwise the S3 object's metadata list is
			// replaced, if it has one.
			if ((Params == null) || (Params.getMetadata() == null)) {
				if (Obj != null) {
					if (((TElAWSS3DataStorageObject)Obj).getMetadata() != null) {
						((TElAWSS3DataStorageObject)Obj).getMetadata().clear();
						((TElAWSS3DataStorageObject)Obj).getMetadata().assign(Metadata);
                    }
                }
            }
            else {
				Params.getMetadata().clear();
				Params.getMetadata().assign(Metadata);
            }
        } finally {
			//freeandnil
			{
				Object[] metadataRef = new Object[1];
				metadataRef[0] = Metadata;
				SBUtils.freeAndNil(metadataRef);
				Metadata = (TElStringList) metadataRef[0];
			}
        }
        
        //reading out values of 'Content-Range', 'Content-Type', 'Content-Disposition', 'Content-Encoding' and 'ETag' headers
        for (I = 0; I <= FHTTPClient.getResponseHeaders().getCount() - 1; I++) {
            Value = FHTTPClient.getResponseHeaders().getString(I);
            String[] HeaderOut = new String[] { "" };
            String[] HeaderValueOut = new String[] { "" };
            boolean Split = SBStrUtils.stringSplitPV(Value, HeaderOut, HeaderValueOut, ':');
            Header = HeaderOut[0];
            HeaderValue = HeaderValueOut[0];
            if (Split) {
                Header = SBStrUtils.stringTrim(Header);
                HeaderValue = SBStrUtils.stringTrim(HeaderValue);
                
                // For "bytes 0-9/100" the text after the space is "0-9/100": the number before '-'
                // gives CstOff 0, the number between '-' and '/' gives CstSize 9, and Read becomes
                // 9 - 0 + 1 = 10 bytes.
                if (SBUtils.compareStr(Header, "Content-Range") == 0) {
					// skip the unit before the range, as in "bytes 0-9/100"
					HeaderValue = SBStrUtils.stringSubstring(HeaderValue, SBStrUtils.stringIndexOf(HeaderValue, ' ') + 1);
					Pos = SBStrUtils.stringIndexOf(HeaderValue, '-');
					Value = SBStrUtils.stringSubstring(HeaderValue, 1, Pos - 1);
					CstOff = SBStrUtils.strToInt64Def(Value, -1L);
					HeaderValue = SBStrUtils.stringSubstring(HeaderValue, Pos + 1, (HeaderValue == null ? 0 : HeaderValue.length()) - Pos);
					Pos = SBStrUtils.stringIndexOf(HeaderValue, '/');
					Value = SBStrUtils.stringSubstring(HeaderValue, 1, Pos - 1);
					CstSize = SBStrUtils.strToInt64Def(Value, -1L);
					HeaderValue = SBStrUtils.stringSubstring(HeaderValue, Pos + 1, (HeaderValue == null ? 0 : HeaderValue.length()) - Pos);
					Read[0] = CstSize - CstOff + 1L;
                } else if (SBUtils.compareStr(Header, "Content-Type") == 0) {
					ContentType = HeaderValue;
                } else if (SBUtils.compareStr(Header, "Content-Disposition") == 0) {
					ContentDisposition = HeaderValue;
                } else if (SBUtils.compareStr(Header, "Content-Encoding") == 0) {
					ContentEncoding = HeaderValue;
                } else if (SBUtils.compareStr(Header, "ETag") == 0) {
					ETag = HeaderValue;
                }
            }
        }
        // Content headers go to the parameters when given, otherwise into the S3 object's fields;
        // values missing from the response are stored as "".
        if (Params == null) {
            if (Obj != null) {
                ((TElAWSS3DataStorageObject)Obj).FContentType = ContentType;
                ((TElAWSS3DataStorageObject)Obj).FContentDisposition = ContentDisposition;
                ((TElAWSS3DataStorageObject)Obj).FContentEncoding = ContentEncoding;
                ((TElAWSS3DataStorageObject)Obj).FETag = ETag;
            }
        }
        else {
			Params.setObjContentType(ContentType);
			Params.setObjContentDisposition(ContentDisposition);
			Params.setObjContentEncoding(ContentEncoding);
			Params.setObjETag(ETag);
        }
        
        // The operation is finished only after all response fields are stored.
        dsFinishOperation(TSBDataStorageOperation.dsoRead);
    }

    
    /// Reads the object from the server.
    /**
     * Reads the object from server.
     * @param Stream TElStream
     * @param Obj TElCustomDataStorageObject
     * @param Data TObject
     * @param ProgressFunc TSBDataStorageProgressFunc
     */
    @Override
    protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc ProgressFunc) {
        // Passing -1 for both offset and size sends no Range header and reads the whole object;
        // the read count is not returned to the caller.
        long Read = 0;
        dsRawReadBlock(-1L, -1L, Stream, new long[]{ Read }, Obj, Data, ProgressFunc);
        return;
    }

	/**
	 * Copies an object on the server with a PUT carrying x-amz-copy-source, then acquires the new
	 * object with a separate info request. Without copy parameters it copies within the source
	 * bucket under the first free "<key>.copy" name. It returns the new object.
	 */
	@Override
	protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Data, byte[] SecMetadata, boolean PreserveMetadata, TSBDataStorageProgressFunc ProgressFunc) {
		TElCustomDataStorageObject result;
		int I = 0;
		String Prefix = "";
		String FmtKey = "";
		String FmtSrcKey = "";
		String Hdr = "";
		String MDN = "";
		String MDV = "";
		String MD5 = "";
		String RespMsg = "";
		String RespReqID = "";
		String RespHostID = "";
		String SourceBucketName = "";
		String SourceKey = "";
		String DestBucketName = "";
		String DestKey = "";
		TElAWSS3ObjectCopyParams Pars = null;
		int Code = 0;
		int J = 0;
		TElStream Strm = null;
		int RespCode = 0;
		TElStringList MD = null;

		RespCode = 0;
		// Security metadata would travel as an x-amz-meta- header, which embedded metadata mode
		// does not allow.
		if (FEmbeddedMetadataMode && (SecMetadata != null ? SecMetadata.length : 0) > 0) {
			throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE,
					"An attempt to access external metadata objects was performed while in embedded metadata mode");
		}

		dsStartOperation(TSBDataStorageOperation.dsoCopy);

		// Without copy parameters the source must be an S3 object.
		if (!(Data instanceof TElAWSS3ObjectCopyParams)) {
			if (!(Obj instanceof TElAWSS3DataStorageObject)) {
				throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
			}
			Pars = null;
			SourceBucketName = ((TElAWSS3DataStorageObject) Obj).getBucketName();
			SourceKey = ((TElAWSS3DataStorageObject) Obj).getKey();
			DestBucketName = SourceBucketName;
			I = 0;
			// Each candidate key costs one objectExists request: "a.txt.copy" is tried first, then
			// "a.txt.copy.1", "a.txt.copy.2" and so on.
			while (true) {
				DestKey = getNextKeyName(SourceKey, I);
				if (!objectExists(DestBucketName, DestKey)) {
					break;
				}
				I++;
			}
		} else {
			Pars = (TElAWSS3ObjectCopyParams) Data;
			SourceBucketName = ((TElAWSS3BaseParams) Pars).getBucketName();
			SourceKey = ((TElAWSS3BaseParams) Pars).getKey();
			DestBucketName = Pars.getDestBucketName();
			DestKey = Pars.getDestKey();
		}
		// Only the destination key is validated; the source key is sent encoded as it is.
		validateKeyName(DestKey);
		FmtKey = encodeKey(DestKey);
		FmtSrcKey = encodeKey(SourceKey);
		MD5 = "";
		TElStringList AllHeaders = new TElStringList();

		try {
			Hdr = "";
			// encodeKey starts the key with '/', so bucket "src" and key "a.txt" give
			// "x-amz-copy-source: /src/a.txt".
			Hdr = Hdr + "x-amz-copy-source: /";
			Hdr = Hdr + SourceBucketName;
			Hdr = Hdr + FmtSrcKey;
			AllHeaders.add(Hdr);
			// COPY keeps the source's metadata and REPLACE takes the metadata sent with this
			// request.
			if (!PreserveMetadata) {
				AllHeaders.add("x-amz-metadata-directive: REPLACE");
			} else {
				AllHeaders.add("x-amz-metadata-directive: COPY");
			}
			if (Pars != null) {
				// Condition ordinals 1 to 4 map to the four x-amz-copy-source-if-* headers; other
				// ordinals add nothing.
				switch (Pars.getCondition().fpcOrdinal()) {
				case 1:
					Hdr = SBXMLUtils.dateTimeToXMLString(Pars.getDateTime());
					Hdr = "x-amz-copy-source-if-modified-since: " + Hdr;
					AllHeaders.add(Hdr);
					break;
				case 2:
					Hdr = SBXMLUtils.dateTimeToXMLString(Pars.getDateTime());
					Hdr = "x-amz-copy-source-if-unmodified-since: " + Hdr;
					AllHeaders.add(Hdr);
					break;
				case 3:
					Hdr = "x-amz-copy-source-if-match: " + Pars.getETag();
					AllHeaders.add(Hdr);
					break;
				case 4:
					Hdr = "x-amz-copy-source-if-none-match: " + Pars.getETag();
					AllHeaders.add(Hdr);
					break;
				}
				if ((Pars.getStorageClass() != null ? Pars.getStorageClass().length() : 0) > 0) {
					Hdr = "x-amz-storage-class: " + Pars.getStorageClass();
					AllHeaders.add(Hdr);
				}
				if (((TElAWSS3BaseParams) Pars).getHeaders() != null) {
					int tmpForVar1 = ((TElAWSS3BaseParams) Pars).getHeaders().getCount() - 1;
					for (J = 0; J <= tmpForVar1; J++) {
						AllHeaders.add(((TElAWSS3BaseParams) Pars).getHeaders().getString(J));
					}
				}
			}
			// When metadata is preserved, or embedded mode is on, no metadata headers are sent, so
			// SecMetadata is ignored.
			if ((PreserveMetadata) || (FEmbeddedMetadataMode)) {
				;
			} else {
				if ((SecMetadata != null ? SecMetadata.length : 0) > 0) {
					MDN = FSecMetadataID;
					MDV = SBEncoding.base64EncodeArray(SecMetadata, false);
					Hdr = "x-amz-meta-" + MDN + ": " + MDV;
					AllHeaders.add(Hdr);
				}
				// Replacement metadata comes from the parameters when given, otherwise from the
				// source object.
				if (Pars != null) {
					MD = Pars.getMetadata();
				} else {
					if (Obj == null) {
						MD = null;
					} else {
						MD = ((TElAWSS3DataStorageObject) Obj).getMetadata();
					}
				}
				if (MD != null) {
					int tmpForVar2 = MD.getCount() - 1;
					for (J = 0; J <= tmpForVar2; J++) {
						Hdr = MD.getString(J);
						String[] NameOut = new String[] { "" };
						String[] ValueOut = new String[] { "" };
						boolean Split = SBStrUtils.stringSplitPV(Hdr, NameOut, ValueOut);
						MDN = NameOut[0];
						MDV = ValueOut[0];
						if (Split) {
							Hdr = "x-amz-meta-" + MDN + ": " + MDV;
							AllHeaders.add(Hdr);
						}
					}
				}
			}
			// The copy PUT has no body, so the empty-data hash is used; MD5 is empty.
			prepareHTTPRequest("PUT", DestBucketName, FmtKey, "", "", MD5, getEmptyDataV4SigHash(), AllHeaders,
					FUseVersion4Signatures, null);
		}

		finally {
			// The header list is freed after prepareHTTPRequest has copied it into the client.
			Object[] os = new Object[] { AllHeaders };
			SBUtils.freeAndNil(os);
			AllHeaders = (TElStringList) os[0];
		}

		Prefix = getHTTPPrefix();

		try {
			// An empty stream serves as the PUT body, since the server reads the data from the
			// copy source.
			Strm = new TElMemoryStream();
			try {
				Code = FHTTPClient.put(composeResourceURL(Prefix, DestBucketName, FmtKey, ""), Strm, false);
			}

			finally {
				Object[] os = new Object[] { Strm };
				SBUtils.freeAndNil(os);
				Strm = (TElStream) os[0];
			}

		}

		finally {
			// finalizeHTTPRequest runs after the PUT and after the body stream is freed, and it
			// rewinds FOutputStream for the response parsing below.
			finalizeHTTPRequest();
		}

		// A 200 status is not enough: the body can still be an Error document, which
		// processCopyResponse turns into an exception.
		if (Code != 200) {
			raiseServerError(Code);
		}
		int[] RespCodeOut = new int[] { RespCode };
		String[] RespMsgOut = new String[] { RespMsg };
		String[] RespReqIDOut = new String[] { RespReqID };
		String[] RespHostIDOut = new String[] { RespHostID };
		processCopyResponse(FOutputStream, RespCodeOut, RespMsgOut, RespReqIDOut, RespHostIDOut);
		RespCode = RespCodeOut[0];
		RespMsg = RespMsgOut[0];
		RespReqID = RespReqIDOut[0];
		RespHostID = RespHostIDOut[0];
		// The returned object is filled by a separate info request on the destination.
		result = acquireObject(DestBucketName, DestKey);
		dsFinishOperation(TSBDataStorageOperation.dsoCopy);
		return result;
	}

	// Candidate key for a copy: "<name>.copy" first, then "<name>.copy.<n>".
	public static final String getNextKeyName(String OrigName, int NameIdx) {
		String result;
		if (NameIdx != 0) {
			result = OrigName + ".copy." + SBStrUtils.intToStr(NameIdx);
		} else {
			result = OrigName + ".copy";
		}
		return result;
	}

	/**
	 * Reads external security metadata through an info request: the metadata entry named
	 * FSecMetadataID is base64-decoded into SecMetadata[0]. It returns true, or false when an
	 * error is swallowed by defaultExceptionHandler; an object without that entry gives true and
	 * an empty array.
	 */
	@Override
	protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Data, byte[][] SecMetadata) {
		boolean result;
		String BucketName = "";
		String Key = "";
		String CT = "";
		String CD = "";
		String CE = "";
		String ETag = "";
		String MDN = "";
		String MDV = "";
		Date LM = null;
		long Sz = 0;
		byte[] EncSecM = new byte[0];
		int I = 0;
		TElStringList MD = null;

		result = false;
		MD = null;
		LM = null;
		Sz = 0;
		CT = "";
		CD = "";
		CE = "";
		ETag = "";
		MDN = "";
		MDV = "";
		EncSecM = SBUtils.emptyArray();
		// Embedded mode keeps this metadata in the object data, so this external lookup is
		// refused.
		if (FEmbeddedMetadataMode) {
			throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE,
					"An attempt to access external metadata objects was performed while in embedded metadata mode");
		}

		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);

		// An S3 object supplies bucket and key first; otherwise Data must be base parameters.
		if (!(Obj instanceof TElAWSS3DataStorageObject)) {
			if (!(Data instanceof TElAWSS3BaseParams)) {
				throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
			}
			BucketName = ((TElAWSS3BaseParams) Data).getBucketName();
			Key = ((TElAWSS3BaseParams) Data).getKey();
		} else {
			BucketName = ((TElAWSS3DataStorageObject) Obj).getBucketName();
			Key = ((TElAWSS3DataStorageObject) Obj).getKey();
		}

		result = true;
		// The out value is emptied before the request, so a missing entry leaves it empty.
		SecMetadata[0] = SBUtils.emptyArray();

		try {
			MD = new TElStringList();
			try {
				String[] CTOut = new String[] { CT };
				String[] CDOut = new String[] { CD };
				String[] CEOut = new String[] { CE };
				String[] ETagOut = new String[] { ETag };
				Date[] LMOut = new Date[] { LM };
				long[] SzOut = new long[] { Sz };
				byte[][] SecMOut = new byte[][] { EncSecM };
				// With embedded mode off (checked above), getObjectInfo issues a HEAD or one-byte
				// GET and fills MD from the response's x-amz-meta- headers.
				getObjectInfo(BucketName, Key, null, MD, CTOut, CDOut, CEOut, ETagOut, LMOut, SzOut,
						SecMOut);
				CT = CTOut[0];
				CD = CDOut[0];
				CE = CEOut[0];
				ETag = ETagOut[0];
				LM = LMOut[0];
				Sz = SzOut[0];
				EncSecM = SecMOut[0];
				int tmpForVar0 = MD.getCount() - 1;
				for (I = 0; I <= tmpForVar0; I++) {
					// Key is reused to hold each metadata entry.
					Key = MD.getString(I);
					String[] NameOut = new String[] { "" };
					String[] ValueOut = new String[] { "" };
					boolean Split = SBStrUtils.stringSplitPV(Key, NameOut, ValueOut);
					MDN = NameOut[0];
					MDV = ValueOut[0];
					// The name must equal FSecMetadataID exactly; the first match is decoded and
					// ends the search.
					if (Split && (SBUtils.compareStr(MDN, FSecMetadataID) == 0)) {
						SecMetadata[0] = SBEncoding.base64DecodeArray(MDV);
						break;
					}
				}
			} finally {
				Object[] os = new Object[] { MD };
				SBUtils.freeAndNil(os);
				MD = (TElStringList) os[0];
			}

		} catch (Exception e) {
			if (SBUtils.defaultExceptionHandler(e)) {
				throw e;
			}
			result = false;
		}

		dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
		return result;
	}

	@Override
	protected  void dsSetSecMetadata(byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data) {
        // Setting security metadata separately is not supported; it can only be sent during a
        // write or copy.
        throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Unsupported operation");
	}

	/**
	 * Creates an S3 object for the bucket and key in Data and fills it from getObjectInfo: content
	 * headers, ETag, time, size, metadata and embedded security metadata. Data must be base
	 * parameters, otherwise SB_CLOUD_ERROR_BAD_PARAMETERS is thrown.
	 */
	@Override
	protected TElCustomDataStorageObject dsAcquireObject(TObject Data) {
		String CT;
		String CD;
		String CE;
		String ETag;
		byte[] PlainSecMetadata;
		TElStringList MD;
		Date LastModDT;
		long Sz;
		TElCustomDataStorageObject Result;

		Sz = 0L;
		LastModDT = null;
		CT = "";
		CD = "";
		CE = "";
		ETag = "";
		PlainSecMetadata = SBUtils.emptyArray();

		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
		if ((Data != null) && ((Data instanceof TElAWSS3BaseParams))) {
			// The object is created before the info request, so it is returned even when that
			// request fails and the handler swallows the error.
			Result = new TElAWSS3DataStorageObject(this, ((TElAWSS3BaseParams)(Data)).getBucketName(), ((TElAWSS3BaseParams)(Data)).getKey());

			MD = new TElStringList();
			try
			{
				try {
					String[] CTRef = new String[]{ CT };
					String[] CDRef = new String[]{ CD };
					String[] CERef = new String[]{ CE };
					String[] ETagRef = new String[]{ ETag };
					Date[] LastModDTRef = new Date[]{ LastModDT };
					long[] SzRef = new long[]{ Sz };
					byte[][] PlainSecMetadataRef = new byte[][]{ PlainSecMetadata };
					// The caller's extra headers from the parameters go with the info request.
					getObjectInfo(((TElAWSS3BaseParams)(Data)).getBucketName(), ((TElAWSS3BaseParams)(Data)).getKey(), ((TElAWSS3BaseParams)(Data)).getHeaders(), MD, CTRef, CDRef, CERef, ETagRef, LastModDTRef, SzRef, PlainSecMetadataRef);
					CT = CTRef[0];
					CD = CDRef[0];
					CE = CERef[0];
					ETag = ETagRef[0];
					LastModDT = LastModDTRef[0];
					Sz = SzRef[0];
					PlainSecMetadata = PlainSecMetadataRef[0];
					((TElAWSS3DataStorageObject)(Result)).FContentType = CT;
					((TElAWSS3DataStorageObject)(Result)).FContentDisposition = CD;
					((TElAWSS3DataStorageObject)(Result)).FContentEncoding = CE;
					((TElAWSS3DataStorageObject)(Result)).FETag = ETag;
					((TElAWSS3DataStorageObject)(Result)).FLastModified = LastModDT;
					((TElAWSS3DataStorageObject)(Result)).FMetadata.assign(MD);
					((TElAWSS3DataStorageObject)(Result)).FSize = Sz;
					((TElAWSS3DataStorageObject)(Result)).FPlainSecMetadata = SBUtils.cloneArray(PlainSecMetadata);
					// An object counts as secured when embedded security metadata was found or a
					// metadata entry name starts with FSecMetadataID.
					if ((PlainSecMetadata == null ? 0 : PlainSecMetadata.length) > 0) {
						((TElAWSS3DataStorageObject)(Result)).FSecured = true;
					}
					else {
						for (int stmp = MD.getCount() - 1, K = 0; K <= stmp; K++) {
							if (SBStrUtils.stringStartsWith(MD.getString(K), FSecMetadataID)) {
								((TElAWSS3DataStorageObject)(Result)).FSecured = true;
								break;
							}
						}
					}
				} catch (Exception e) {
					// errors are swallowed unless the default handler asks for them to be rethrown
					if (SBUtils.defaultExceptionHandler(e)) {
						throw e;
					}
				}
			} finally {
				Object[] os = new Object[]{ MD };
				SBUtils.freeAndNil(os);
				MD = (TElStringList) os[0];
			}
		}
		else {
			throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
		}
		// The operation is finished only after the object is filled, or after a swallowed error.
		dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
		return Result;
	}

	@Override
	protected void dsReleaseObject(TElCustomDataStorageObject[] Obj, TObject Data) {
		// Only S3 objects are freed; Obj[0] takes the value that freeAndNil leaves in the holder.
		if ((Obj[0] instanceof TElAWSS3DataStorageObject)) {
			Object[] os = new Object[]{ Obj[0] };
			SBUtils.freeAndNil(os);
			Obj[0] = (TElCustomDataStorageObject) os[0];
		}
		else {
			throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
		}
	}

	/**
	 * Deletes the object named by base parameters or by an S3 object, requires status 204, and
	 * then frees the object passed in Obj[0], if there is one.
	 */
	@Override
	protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Data) {
		int Code;
		String FmtKey;
		String Prefix;
		String BucketName;
		TObject Pars;
		TElStringList Headers;

		dsStartOperation(TSBDataStorageOperation.dsoDelete);
		FmtKey=""; BucketName=""; Headers=null; Code=0; Pars=null;
		Pars = Data;
		// Base parameters take precedence; they also supply the extra headers.
		if ((!(Pars instanceof TElAWSS3BaseParams))) {
			if ((Obj[0] instanceof TElAWSS3DataStorageObject)) {
				FmtKey = encodeKey(((TElAWSS3DataStorageObject)(Obj[0])).getKey());
				BucketName = ((TElAWSS3DataStorageObject)(Obj[0])).getBucketName();
			}
			else {
				throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
			}
		}
		else {
			FmtKey = encodeKey(((TElAWSS3BaseParams)(Pars)).getKey());
			BucketName = ((TElAWSS3BaseParams)(Pars)).getBucketName();
			Headers = ((TElAWSS3BaseParams)(Pars)).getHeaders();
		}
		prepareHTTPRequest("DELETE", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try
		{
			Code = FHTTPClient.delete(composeResourceURL(Prefix, BucketName, FmtKey, ""));
		} finally {
			finalizeHTTPRequest();
		}
		// Only 204 counts as success for a delete.
		if (Code != 204) {
			raiseServerError(Code);
		}
		dsFinishOperation(TSBDataStorageOperation.dsoDelete);
		// The object is freed only after a successful delete; a failed delete throws earlier and
		// leaves it alive.
		if (Obj[0] != null) {
			Object[] os = new Object[]{ Obj[0] };
			SBUtils.freeAndNil(os);
			Obj[0] = (TElCustomDataStorageObject) os[0];
		}
	}

	/**
	 * Lists objects into ObjList for one bucket from list parameters, or for every bucket when
	 * Data is null. Each bucket is listed by internalList, and MaxKeys limits the total over all
	 * buckets. The final marker is stored back into the parameters so that listNext can resume.
	 */
	@Override
	protected void dsList(TObject Data, TElDataStorageObjectList ObjList) {
		String Marker;
		String Prefix;
		String Delim;
		TElStringList Prefixes;
		TElStringList Headers;
		int MaxKeys;
		int KeysLeft;
		boolean ListAll;

		dsStartOperation(TSBDataStorageOperation.dsoList);
		Prefix = "";
		Delim = "";
		// MaxKeys -1 means no limit.
		MaxKeys = -1;
		Prefixes = null;
		Headers = null;
		ListAll = true;
		Marker = "";

		TElStringList Buckets = new TElStringList();
		try {
			if (Data != null) {
				if ((Data instanceof TElAWSS3ObjectListParams)) {
					Buckets.add(((TElAWSS3ObjectListParams)(Data)).getBucketName());
					Prefix = ((TElAWSS3ObjectListParams)(Data)).getPrefix();
					Delim = ((TElAWSS3ObjectListParams)(Data)).getDelimiter();
					MaxKeys = ((TElAWSS3ObjectListParams)(Data)).getMaxKeys();
					Prefixes = ((TElAWSS3ObjectListParams)(Data)).getPrefixes();
					Headers = ((TElAWSS3ObjectListParams)(Data)).getHeaders();
					// With ListAll off only one page is fetched, starting from the stored marker.
					ListAll = ((TElAWSS3ObjectListParams)(Data)).FListAll;
					Marker = ((TElAWSS3ObjectListParams)(Data)).FLastMarker;
				}
				else {
					throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
				}
			}
			else {
				// With no parameters, every bucket of the account is listed with default settings
				// (no prefix, no limit).
				listBuckets(Buckets, null);
			}
			KeysLeft = MaxKeys;
			for (int stmp = Buckets.getCount() - 1, I = 0; I <= stmp; I++) {
				String[] MarkerRef = new String[]{ Marker };
				// The marker is passed into and out of internalList, so a second bucket starts
				// from the marker the first one left.
				internalList(Buckets.getString(I), ObjList, Prefixes, Headers, Prefix, Delim, KeysLeft, ListAll, MarkerRef);
				Marker = MarkerRef[0];
				if ((Data instanceof TElAWSS3ObjectListParams)) {
					((TElAWSS3ObjectListParams)(Data)).FLastMarker = Marker;
				}
				// The remaining count is based on ObjList's size; with MaxKeys 100 and 60 objects
				// after the first bucket, 40 remain.
				if (MaxKeys > 0) {
					KeysLeft = MaxKeys - ObjList.getCount();
					if (KeysLeft <= 0) {
						break;
					}
				}
			}
		} finally {
			Object[] os = new Object[]{ Buckets };
			SBUtils.freeAndNil(os);
			Buckets = (TElStringList) os[0];
		}
		dsFinishOperation(TSBDataStorageOperation.dsoList);
	}

	/**
	 * Fetches an object's properties into the out arrays. In external mode it sends a HEAD, or a
	 * GET for byte 0 when HEAD requests are off; in embedded mode it reads the embedded security
	 * metadata instead. Metadata is then filled from FAWSHeaders and the other fields from the
	 * response headers. Size[0] is -1 when unknown.
	 */
	protected final void getObjectInfo(String BucketName, String Key, TElStringList Headers, TElStringList Metadata, String[] ContentType, String[] ContentDisposition, String[] ContentEncoding, String[] ETag, Date[] LastModified, long[] Size, byte[][] PlainSecMetadata) {
		String Prefix;
		String FmtKey;
		String S;
		String MDN;
		String MDV;
		String N;
		String V;
		int Code;
		TElStringList AllHeaders;
		TElAWSS3ObjectReadParams ReadParams;
		byte[] MD;

		ReadParams = null;
		AllHeaders=null; Prefix=""; FmtKey=""; S=""; MDN=""; MDV=""; N=""; V=""; MD=null; Code=0;
		// The security metadata out value is emptied first, so external mode leaves it empty.
		PlainSecMetadata[0] = SBUtils.emptyArray();
		FmtKey = encodeKey(Key);
		if (!(super.FEmbeddedMetadataMode)) {
			AllHeaders = new TElStringList();
			try {
				if (Headers != null) {
					for (int stmp = Headers.getCount() - 1, I = 0; I <= stmp; I++) {
						AllHeaders.add(Headers.getString(I));
					}
				}
				// Without the HEAD option a one-byte range read is used, so only byte 0 of the
				// body is transferred.
				if ((getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
					S = "bytes=0-0";
					AllHeaders.add("Range: "+S);
					prepareHTTPRequest("GET", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
				}
				else {
					prepareHTTPRequest("HEAD", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
				}
			} finally {
				Object[] os = new Object[]{ AllHeaders };
				SBUtils.freeAndNil(os);
				AllHeaders = (TElStringList) os[0];
			}
			Prefix = getHTTPPrefix();
			try
			{
				if ((getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
					Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, FmtKey, ""));
				}
				else {
					Code = FHTTPClient.head(composeResourceURL(Prefix, BucketName, FmtKey, ""));
				}
			} finally {
				finalizeHTTPRequest();
			}
			// 416 is accepted because a range of byte 0 cannot be satisfied for an empty object,
			// which still exists.
			if (Code != 200 && Code != 206 && Code != 416) {
				raiseServerError(Code);
			}
		}
		else {
			MD = SBUtils.emptyArray();
			// In embedded mode the metadata comes from dsGetEmbSecMetadata using read parameters
			// with no condition; only a non-empty result is stored.
			ReadParams = new TElAWSS3ObjectReadParams(BucketName, Key, TSBAWSS3ReadObjectCondition.awsrNone, new Date(), "", Headers, null);
			try {
				byte[][] MDRef = new byte[][]{ MD };
				dsGetEmbSecMetadata(null, ReadParams, MDRef);
				MD = MDRef[0];
				if ((MD == null ? 0 : MD.length) > 0) {
					PlainSecMetadata[0] = SBUtils.cloneArray(MD);
				}
			} finally {
				Object[] os = new Object[]{ ReadParams };
				SBUtils.freeAndNil(os);
				ReadParams = (TElAWSS3ObjectReadParams) os[0];
			}
		}
		// The caller's Metadata list is cleared and refilled as name=value entries from the
		// x-amz-meta- headers of the last response.
		Metadata.clear();
		for (int stmp1 = FAWSHeaders.getCount() - 1, I = 0; I <= stmp1; I++) {
			if (SBStrUtils.stringStartsWith(FAWSHeaders.getString(I), "x-amz-meta-")) {
				// Position 12 is the first character after the 11-character "x-amz-meta-" prefix.
				S = SBStrUtils.stringSubstring(FAWSHeaders.getString(I), 12);
				String[] MDNRef = new String[]{ MDN };
				String[] MDVRef = new String[]{ MDV };
				boolean Split = SBStrUtils.stringSplitPV(S, MDNRef, MDVRef, ':');
				MDN = MDNRef[0];
				MDV = MDVRef[0];
				if (Split) {
					MDN = SBStrUtils.stringTrim(MDN);
					MDV = SBStrUtils.stringTrim(MDV);
					Metadata.add(MDN+"="+MDV);
				}
			}
		}
		// Defaults are set first, so headers missing from the response give empty strings, the
		// current time and a size of -1.
		ContentType[0] = "";
		ContentDisposition[0] = "";
		ContentEncoding[0] = "";
		LastModified[0] = new Date();
		ETag[0] = "";
		Size[0] = -1;
		for (int stmp2 = FHTTPClient.getResponseHeaders().getCount() - 1, I = 0; I <= stmp2; I++) {
			String[] NRef = new String[]{ N };
			String[] VRef = new String[]{ V };
			boolean Split = SBStrUtils.stringSplitPV(FHTTPClient.getResponseHeaders().getString(I), NRef, VRef, ':');
			N = NRef[0];
			V = VRef[0];
			if (Split) {
				N = SBStrUtils.stringTrim(N);
				V = SBStrUtils.stringTrim(V);
				if (SBUtils.compareStr(N, "Content-Type")==0) {
					ContentType[0] = V;
				}
				else if (SBUtils.compareStr(N, "Content-Disposition")==0) {
					ContentDisposition[0] = V;
				}
				else if (SBUtils.compareStr(N, "Content-Encoding")==0) {
					ContentEncoding[0] = V;
				}
				else if (SBUtils.compareStr(N, "Content-Length")==0) {
					// Content-Length is parsed as 64-bit, giving -1 for text that is not a number.
					Size[0] = SBStrUtils.strToInt64Def(V, -1L);
				}
				else if (SBUtils.compareStr(N, "ETag")==0) {
					ETag[0] = V;
				}
				else if (SBUtils.compareStr(N, "Last-Modified")==0) {
					LastModified[0] = TElHTTPUtils.httpTimeToDateTime(V);
				}
			}
		}
		// After a one-byte ranged GET, Content-Length gives the size of the range, not of the
		// object, so the size is reported as unknown.
		if ((getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
			Size[0] = -1;
		}
	}

    /**
     * Fetches listing pages of one bucket into Objects. With ListAll it starts from the beginning
     * and follows markers until a page is not truncated or MaxKeys is used up; without it, it
     * fetches one page from Marker[0] and returns the next marker there.
     */
    protected final void internalList(String BucketName, TElDataStorageObjectList Objects, TElStringList Prefixes, TElStringList Headers, String KeyPrefix, String Delimiter, int MaxKeys, boolean ListAll, String[] Marker)
    {
        String Prefix;
        String CurrMarker;
        String Query;
        int KeysLeft;
        int KeysReturned;
        int Code;
        KeysReturned = 0;
        // ListAll ignores the incoming marker and starts at the first key.
        if ( !ListAll )
            CurrMarker = Marker[0];
        else
            CurrMarker = (String)("");
        KeysLeft = MaxKeys;
        do
        {
            // The query is rebuilt on each page because the marker and the remaining key count
            // change.
            Query = "";
            if ( (KeyPrefix!=null ? KeyPrefix.length() : 0) > 0 )
                Query = Query+("prefix=")+SBEncoding.urlEncode(KeyPrefix)+("&");
            if ( (Delimiter!=null ? Delimiter.length() : 0) > 0 )
                Query = Query+("delimiter=")+SBEncoding.urlEncode(Delimiter)+("&");
            if ( (CurrMarker!=null ? CurrMarker.length() : 0) > 0 )
                Query = Query+("marker=")+SBEncoding.urlEncode(CurrMarker)+("&");
            if ( KeysLeft > 0 )
                Query = Query+("max-keys=")+SBStrUtils.intToStr(KeysLeft)+("&");
            // drop the trailing '&' and turn the parameters into a query string
            if ( (Query!=null ? Query.length() : 0) > 0 )
                Query = "?"+SBStrUtils.stringSubstring(Query, 1, Query.length() - 1);
            // Listing is signed on resource "/" with no subresource, so the legacy signature does
            // not include the query, while V4 takes the parameters from the request line.
            prepareHTTPRequest("GET", BucketName, "/", "", "", "", this.getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
            // The query is placed after '/', so the URL ends in "/?prefix=...".
            if ( (Query!=null ? Query.length() : 0) > 0 )
                Query = "/"+Query;
            Prefix = getHTTPPrefix();
            try
            {
                // The query string is passed in the formatted-key position of composeResourceURL.
                Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, Query, ""));
            }
            finally
            {
                finalizeHTTPRequest();
            }
            // Every page must return 200; a failed page raises after earlier pages were already
            // added to Objects.
            if ( Code != 200 )
                raiseServerError(Code);
            String[] tempVar_CurrMarker = {CurrMarker};
            int[] tempVar_KeysReturned = {KeysReturned};
            // The page is parsed from FOutputStream; the new marker replaces CurrMarker.
            processObjectList(BucketName, FOutputStream, Objects, Prefixes, tempVar_CurrMarker, tempVar_KeysReturned);
            CurrMarker = tempVar_CurrMarker[0];
            KeysReturned = tempVar_KeysReturned[0];
            // Single-page mode hands the marker back for the next call.
            if ( !ListAll )
            {
                Marker[0] = CurrMarker;
                return;
            }
            // An empty marker means the last page was not truncated.
            if ( (CurrMarker!=null ? CurrMarker.length() : 0) == 0 )
                return;
            if ( MaxKeys > 0 )
            {
                // KeysReturned counts both objects and prefixes, so prefixes also use up MaxKeys.
                KeysLeft -= KeysReturned;
                if ( KeysLeft <= 0 )
                    return;
            }
        }
        while ( true );
    }

    /**
     * Fetches a bucket's ACL with GET "?acl" and leaves the XML in FOutputStream, rewound, for
     * getBucketACL to read.
     */
    protected final void internalGetBucketACL(String BucketName, TElStringList Headers)
    {
        String Prefix;
        int Code;
        prepareHTTPRequest("GET", BucketName, "/", "?acl", "", "", this.getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, "/", "?acl"));
        }
        finally
        {
            finalizeHTTPRequest();
        }
        if ( Code != 200 )
            raiseServerError(Code);
    }

    /**
     * Fetches an object's ACL with GET "<key>?acl" and leaves the XML in FOutputStream for
     * getObjectACL to read or parse.
     */
    protected final void internalGetObjectACL(String BucketName, String Key, TElStringList Headers)
    {
        String Prefix;
        String FmtKey;
        int Code;
        FmtKey = encodeKey(Key);
        prepareHTTPRequest("GET", BucketName, FmtKey, "?acl", "", "", this.getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
        Prefix = getHTTPPrefix();
        try
        {
            Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, FmtKey, "?acl"));
        }
        finally
        {
            finalizeHTTPRequest();
        }
        if ( Code != 200 )
            raiseServerError(Code);
    }

    /**
     * Wraps BaseStream in a progress proxy. In upload mode reads trigger handleProxyAfterRead; in
     * download mode writes trigger handleProxyAfterWrite. The shared counters and the stored
     * callback are reset here, so only one proxied transfer can be tracked at a time. The caller
     * frees the returned stream.
     */
    protected final TElStream createProxyStream(TElStream BaseStream, long TotalBytes, boolean UploadMode, TSBDataStorageProgressFunc func)
    {
        TSBDataStorageProgressFunc ProgressFunc;
        TElStream result;
        ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType)(func)).fpcDeepCopy(ProgressFunc);
        result = null;
        Object event;
        event = null;
        TElProxyStream ProxyStream;
        // The proxy forwards data to BaseStream; freeing the proxy is handled by the callers.
        ProxyStream = new TElProxyStream(BaseStream);
        if ( !UploadMode )
        {
            Class[] cs = new Class[]{TObject.class,long.class};
            ProxyStream.setOnAfterWrite((TSBProxyStreamReadWriteEvent) new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterWrite", cs));
        }
        else
        {
            Class[] cs = new Class[]{TObject.class,long.class};
            ProxyStream.setOnAfterRead((TSBProxyStreamReadWriteEvent) new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterRead", cs));
        }
        result = ProxyStream;
        // The counters are reset for the new transfer; TotalBytes may be -1 for an unknown size.
        FProxyProcessed = 0;
        FProxyTotal = TotalBytes;
        ((FpcBaseProcVarType)(ProgressFunc)).fpcDeepCopy(FProxyCurrProgressFunc);
        return result;
    }

    /**
     * Adds each read count to the total so far and reports upload progress; a cancel from the
     * callback throws inside the read.
     */
    protected final void handleProxyAfterRead(TObject Sender, long Count)
    {
        FProxyProcessed += Count;
        reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoWrite, FProxyTotal, FProxyProcessed);
    }

    /**
     * Adds each write count and reports download progress. When the size was unknown, the first
     * write takes the response Content-Length as the total and first reports 0 bytes, so the
     * callback sees the real total before any data.
     */
    protected final void handleProxyAfterWrite(TObject Sender, long Count)
    {
        if ( FProxyTotal == (long) -1 )
        {
            FProxyTotal = FHTTPClient.getContentLength();
            if ( FProxyProcessed == 0 )
                reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, 0);
        }
        FProxyProcessed += Count;
        reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, FProxyProcessed);
    }

    /**
     * Installed by prepareHTTPRequest for V4; the client calls it with its final header list,
     * request line first, and the computed Authorization header is appended to that list.
     */
    protected final void handleHTTPClientPrepareHeadersForV4Signing(TObject Sender, TElStringList Headers)
    {
        String AuthValue;
        AuthValue = calculateAuthValueV4(Headers);
        String s = "";
        Headers.add(s+("Authorization: ")+AuthValue);
    }

    /**
     * Installed for legacy requests to replace a V4 hook left on the shared client; it leaves the
     * headers unchanged.
     */
    protected final void handleHTTPClientPreparedHeadersDummy(TObject Sender, TElStringList Headers)
    {
    }

    /**
     * Invokes the progress callback if one is assigned, with Cancel starting false; a callback
     * that sets Cancel makes this throw SB_CLOUD_ERROR_INTERRUPTED_BY_USER, which ends the
     * transfer in progress.
     */
    protected final void reportProgress(TSBDataStorageProgressFunc func, TSBDataStorageOperation Operation, long Total, long Current)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType)(func)).fpcDeepCopy(ProgressFunc);
        if ( ((TSBDataStorageProgressFunc)ProgressFunc).method.code != null )
        {
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            ((TSBDataStorageProgressFunc)ProgressFunc).invoke(Operation, Total, Current, null, Cancel);
            if ( TSBBoolean.assign(Cancel) )
                throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_INTERRUPTED_BY_USER, "Operation interrupted by user");
        }
    }

    /**
     * Returns the stream length, or -1 when getLength throws and defaultExceptionHandler does not
     * rethrow; callers treat -1 as an unknown size.
     */
    protected final long tryGetStreamSize(TElStream Stream)
    {
        long result;
        result = 0;
        result = (long) -1;
        try
        {
            result = Stream.getLength();
        }
        catch(Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }
        return result;
    }

    /**
     * Turns a key into the path part of a URL: "a.txt" and "/a.txt" both give "/a.txt", an empty
     * or null key gives "/", and with URL encoding on the text after the slash is passed through
     * urlEncode.
     */
    protected final String encodeKey(String S)
    {
        String result;
        String Token;
        result = "";
        Token = "";
        result = "/";
        if ( (S!=null ? S.length() : 0) == 0 )
            return result;
        if ( S.charAt(0) != '/' )
            Token = S;
        else
            Token = SBStrUtils.stringSubstring(S, 2);
        if ( !FUseURLEncoding )
            result += Token;
        else
            result += SBEncoding.urlEncode(Token);
        return result;
    }

    /**
     * Builds the request URL from scheme, bucket, encoded key and query. Path style gives
     * "<scheme><base>/<bucket><key><query>"; virtual-host style gives
     * "<scheme><bucket>.<base><key><query>". Without a bucket both styles use
     * "<scheme><base><key><query>", with a '/' added in path style when the key does not start
     * with one.
     */
    protected final String composeResourceURL(String Prefix, String BucketName, String FormattedKey, String Pars)
    {
        String result;
        boolean UseVHostFormatting;
        int I;
        int K;
        result = "";
        UseVHostFormatting = false;
        // 1: always virtual-host style, 2: always path style, otherwise decided by the bucket name
        switch (FBucketAccessType.fpcOrdinal())
        {
            case 1 : 
                {
                    UseVHostFormatting = true;
                    break;
                }
            case 2 : 
                {
                    UseVHostFormatting = false;
                    break;
                }
            default: 
                {
                    UseVHostFormatting = true;
                    for (I=0; I<=((BucketName!=null ? BucketName.length() : 0)-1); I++)
                    {
                        // The inner loop stops at the first uppercase match, and the check below
                        // then ends the outer loop, so one uppercase letter is enough to switch to
                        // path style.
                        for (K=0; K<=25; K++)
                        if ( BucketName.charAt(I+1-1) == UPPERCASE_ALPHABET[K] )
                        {
                            UseVHostFormatting = false;
                            break;
                        }
                        if ( !UseVHostFormatting )
                        {
                            break;
                        }
                    }
                    break;
                }
        }
        if ( !UseVHostFormatting )
        {
            // With no bucket, path style adds a '/' only when the key lacks one, so the result
            // never has two slashes after the host.
            if ( (BucketName!=null ? BucketName.length() : 0) <= 0 )
            {
                if ( (FormattedKey!=null ? FormattedKey.length() : 0) > 0 && FormattedKey.charAt(0) == '/' )
                    result += Prefix+FBaseURL+FormattedKey+Pars;
                else
                    result += Prefix+FBaseURL+'/'+FormattedKey+Pars;
            }
            else
            {
                // A bucket without key or query gets a trailing '/', giving "<base>/<bucket>/".
                result += Prefix+FBaseURL+'/'+BucketName+FormattedKey+Pars;
                if ( (FormattedKey!=null ? FormattedKey.length() : 0) == 0 && (Pars!=null ? Pars.length() : 0) == 0 )
                    result += "/";
            }
        }
        else
            if ( (BucketName!=null ? BucketName.length() : 0) <= 0 )
            result += Prefix+FBaseURL+FormattedKey+Pars;
        else
            result += Prefix+BucketName+"."+FBaseURL+FormattedKey+Pars;
        return result;
    }

    /**
     * The client is only referenced, not owned: Destroy does not free it.
     */
    public final void setHTTPClient(TElHTTPSClient value)
    {
        FHTTPClient = value;
    }

    public final void setBaseURL(String value)
    {
        int Index;
        Index = SBStrUtils.stringIndexOf(value, "://");
        if ( Index >= 1 )
            FBaseURL = SBStrUtils.stringSubstring(value, Index + 3);
        else
            FBaseURL = value;
        // Anything from the first '/' on is dropped.
        Index = SBStrUtils.stringIndexOf(FBaseURL, '/');
        if ( Index >= 1 )
            FBaseURL = SBStrUtils.stringSubstring(FBaseURL, 1, Index - 1);
    }

    /**
     * Sets FBaseURL and FRegionID together from the region ordinal, so the host and the V4 scope
     * stay consistent; ordinal 0 changes neither, while ordinal 1 and unknown ordinals fall back
     * to the default host and region.
     */
    public final void setRegion(TSBAWSS3Region value)
    {
        switch (value.fpcOrdinal())
        {
            case 0 : 
                {
                    // keeps the current base URL and region ID
                    break;
                }
            case 2 : 
                {
                    FBaseURL = "s3-external-1.amazonaws.com";
                    FRegionID = "us-east-1";
                    break;
                }
            case 3 : 
                {
                    FBaseURL = "s3-us-west-2.amazonaws.com";
                    FRegionID = "us-west-2";
                    break;
                }
            case 4 : 
                {
                    FBaseURL = "s3-us-west-1.amazonaws.com";
                    FRegionID = "us-west-1";
                    break;
                }
            case 5 : 
                {
                    FBaseURL = "s3-eu-west-1.amazonaws.com";
                    FRegionID = "eu-west-1";
                    break;
                }
            case 6 : 
                {
                    FBaseURL = "s3-eu-central-1.amazonaws.com";
                    FRegionID = "eu-central-1";
                    break;
                }
            case 7 : 
                {
                    FBaseURL = "s3-ap-southeast-1.amazonaws.com";
                    FRegionID = "ap-southeast-1";
                    break;
                }
            case 8 : 
                {
                    FBaseURL = "s3-ap-southeast-2.amazonaws.com";
                    FRegionID = "ap-southeast-2";
                    break;
                }
            case 9 : 
                {
                    FBaseURL = "s3-ap-northeast-1.amazonaws.com";
                    FRegionID = "ap-northeast-1";
                    break;
                }
            case 10 : 
                {
                    FBaseURL = "s3-sa-east-1.amazonaws.com";
                    FRegionID = "sa-east-1";
                    break;
                }
            case 11 : 
                {
                    FBaseURL = "s3-ap-northeast-2.amazonaws.com";
                    FRegionID = "ap-northeast-2";
                    break;
                }
            default: 
                {
                    FBaseURL = "s3.amazonaws.com";
                    FRegionID = "us-east-1";
                    break;
                }
        }
        // The region value is stored even for ordinal 0, which kept the previous host and region
        // ID.
        FRegion = value;
    }

    /**
     * Always throws SB_CLOUD_ERROR_HTTP_REQUEST_FAILED with the status code, the server's reason
     * phrase and, when the body is an XML document with an Error/Code element, that code text;
     * callers use it after finalizeHTTPRequest, which rewinds the body.
     */
    protected final void raiseServerError(int Code) {
        String ErrStr = "";
        TElXMLDOMDocument XML = null;
        TElXMLDOMNode N = null;
        ErrStr = SBStrUtils.EmptyString;
        // An empty body skips parsing, so the message carries an empty error code.
        if (SBStreams.streamSize(FHTTPClient.getOutputStream()) != 0) {
            XML = new TElXMLDOMDocument();
            try {
                XML.loadFromStream(FHTTPClient.getOutputStream());
                // The Error element is searched from the document node.
                N = ((TElXMLDOMNode) XML).findNode("Error");
                if (N != null) {
                    N = N.findNode("Code");
                    if (N != null) {
                        ErrStr = ((TElXMLDOMElement) N).getTextContent();
                    }
                }

            } finally {
                {
                    Object[] _os = {XML};
                    SBUtils.freeAndNil(_os);
                    XML = (TElXMLDOMDocument)_os[0];
                }
            }

        }
        throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, SBStrUtils.format("HTTP request " + "failed with code %d, message is %s %s", new Object[] {Code, FHTTPClient.getServerReasonPhrase(), ErrStr}));
    }

    /**
     * Sets the defaults: REST protocol, HTTPS, URL encoding, legacy signing with algorithm 28932
     * ready for V4, HEAD requests for info calls, 5 MiB parts, a threshold just under 5 GiB, no
     * retries, automatic bucket addressing and the default region. FHTTPClient stays null until
     * setHTTPClient.
     */
    public TElAWSS3DataStorage() {
        FProxyCurrProgressFunc = new TSBDataStorageProgressFunc();
        FOnBeforeRequestSigning = new TSBAWSS3BeforeRequestSigningEvent();
        FProtocol = TSBAWSProtocol.awspREST;
        super.FSecurityHandler = null;
        FAuthType = TSBAWSAuthType.awsaAccessKey;
        FKeyID = "";
        FAccessKey = "";
        FUseSSL = true;
        FOutputStream = new TElMemoryStream();
        FAWSHeaders = new TElStringList();
        FUseCRCCheck = false;
        FUseDelayedPut = true;
        FUseURLEncoding = true;
        FUseVersion4Signatures = false;
        FVersion4SignatureHashAlgorithm = 28932;
        FLastV4SigHash = new byte[0];
        // Name under which security metadata is stored and looked up; changing it leaves objects
        // written under the old name unreadable through dsGetSecMetadata.
        FSecMetadataID = "eldosdefsecinfo";
        // HEAD requests are the default for info and existence checks, so the one-byte GET is used
        // only when this bit is cleared.
        FOptions = SBAWSDataStorage.awsoptUseHeadRequests;
        // 5 * 1024 * 1024 = 5242880 bytes, which is also the minimum dsRawWriteObject enforces.
        FMultipartUploadPartSize = 5 * 1024 * 1024L;
        // 5 * 1024^3 - 1 = 5368709119 bytes; smaller known sizes are uploaded in a single PUT.
        FMultipartUploadThreshold = 5L * 1024 * 1024 * 1024 - 1L;
        FRetryCount = 0;
        FBucketAccessType = TSBAWSS3BucketAccessType.awsbatAuto;
        FBaseURL = "s3.amazonaws.com";
        FRegionID = "us-east-1";
        FRegion = TSBAWSS3Region.awsrDefault;
    }

    /**
     * Frees the response buffer and header list this instance created; FHTTPClient, supplied from
     * outside, is left alone.
     */
    @Override
    public void Destroy() {
        {
            Object[] _os = {FOutputStream};
            SBUtils.freeAndNil(_os);
            FOutputStream = (TElMemoryStream)_os[0];
        }

        {
            Object[] _os = {FAWSHeaders};
            SBUtils.freeAndNil(_os);
            FAWSHeaders = (TElStringList)_os[0];
        }

        super.Destroy();
    }

    /**
     * Convenience form with no extra headers; the returned object belongs to the caller.
     */
    public final TElAWSS3DataStorageObject acquireObject(String BucketName, String Key) {
        TElAWSS3DataStorageObject Result = null;
        Result = acquireObject(BucketName, Key, null);
        return Result;
    }

    /**
     * The temporary parameters are freed in finally; the object comes from dsAcquireObject, which
     * issues the info request.
     */
    public final TElAWSS3DataStorageObject acquireObject(String BucketName, String Key, TElStringList Headers) {
        TElAWSS3DataStorageObject Result = null;
        TElAWSS3BaseParams P = null;
        P = new TElAWSS3BaseParams(BucketName, Key, Headers);
        try {
            Result = (TElAWSS3DataStorageObject)dsAcquireObject(P);

        } finally {
            {
                Object[] _os = {P};
                SBUtils.freeAndNil(_os);
                P = (TElAWSS3BaseParams)_os[0];
            }
        }

        return Result;
    }

    /**
     * Uses the bucket's name; Bucket must not be null.
     */
    public final TElAWSS3DataStorageObject acquireObject(TElAWSS3DataStorageBucket Bucket, String Key) {
        TElAWSS3DataStorageObject Result = null;
        Result = acquireObject(Bucket.getName(), Key, null);
        return Result;
    }

    public final void list(String BucketName, TElDataStorageObjectList Objects) {
        list(BucketName, Objects, null);
    }

    /**
     * Lists the bucket with no prefix, no delimiter and no limit, following every page.
     */
    public final void list(String BucketName, TElDataStorageObjectList Objects, TElStringList Headers) {
        TElAWSS3ObjectListParams Pars = null;
        Pars = new TElAWSS3ObjectListParams(BucketName, "", "", "", -1, null, Headers);
        try {
            dsList(Pars, Objects);

        } finally {
            {
                Object[] _os = {Pars};
                SBUtils.freeAndNil(_os);
                Pars = (TElAWSS3ObjectListParams)_os[0];
            }
        }

    }

    public final void list(TElAWSS3DataStorageBucket Bucket, TElDataStorageObjectList Objects) {
        list(Bucket.getName(), Objects);
    }

    /**
     * Lists the bucket with the given prefix, delimiter and limit; common prefixes go to Prefixes
     * when it is not null.
     */
    public final void list(String BucketName, TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, TElStringList Headers) {
        TElAWSS3ObjectListParams Pars = null;
        Pars = new TElAWSS3ObjectListParams(BucketName, "", Prefix, Delimiter, MaxCount, Prefixes, Headers);
        try {
            dsList(Pars, Objects);

        } finally {
            {
                Object[] _os = {Pars};
                SBUtils.freeAndNil(_os);
                Pars = (TElAWSS3ObjectListParams)_os[0];
            }
        }

    }

    public final String[] list(String BucketName) {
        String[] Result = new String[0];
        Result = list(BucketName, (TElStringList) null);
        return Result;
    }

    public final String[] list(TElAWSS3DataStorageBucket Bucket) {
        String[] Result = new String[0];
        Result = list(Bucket.getName(), (TElStringList) null);
        return Result;
    }

    /**
     * Lists into a temporary object list and returns only the names, in listing order; the objects
     * are freed with the list.
     */
    public final String[] list(String BucketName, TElStringList Headers) {
        String[] Result = new String[0];
        int I = 0;
        TElDataStorageObjectList Objects = null;
        Objects = new TElDataStorageObjectList();
        try {
            list(BucketName, Objects, Headers);
            Result = new String[Objects.getCount()];
            for (I = 0; I <= Objects.getCount() - 1; I++) {
                Result[I] = Objects.getObject(I).getName();
            }
        } finally {
            {
                Object[] _os = {Objects};
                SBUtils.freeAndNil(_os);
                Objects = (TElDataStorageObjectList)_os[0];
            }
        }

        return Result;
    }

    /**
     * Same as the form above but with a prefix and a limit; MaxCount -1 means no limit.
     */
    public final String[] list(String BucketName, String Prefix, int MaxCount) {
        String[] Result = new String[0];
        int I = 0;
        TElDataStorageObjectList Objects = null;
        Objects = new TElDataStorageObjectList();
        try {
            list(BucketName, Objects, Prefix, "", MaxCount, null, null);
            Result = new String[Objects.getCount()];
            for (I = 0; I <= Objects.getCount() - 1; I++) {
                Result[I] = Objects.getObject(I).getName();
            }
        } finally {
            {
                Object[] _os = {Objects};
                SBUtils.freeAndNil(_os);
                Objects = (TElDataStorageObjectList)_os[0];
            }
        }

        return Result;
    }

    /**
     * Creates paging state for listNext; the caller frees it with listFinal.
     */
    public final TElAWSS3DataStorageListState listInit(String BucketName) {
        TElAWSS3DataStorageListState Result = null;
        Result = new TElAWSS3DataStorageListState(BucketName, "", "", null, null);
        return Result;
    }

    /**
     * The state keeps the prefix, delimiter, prefix list and headers used by every listNext call.
     */
    public final TElAWSS3DataStorageListState listInit(String BucketName, String Prefix, String Delimiter, TElStringList Prefixes, TElStringList Headers) {
        TElAWSS3DataStorageListState Result = null;
        Result = new TElAWSS3DataStorageListState(BucketName, Prefix, Delimiter, Prefixes, Headers);
        return Result;
    }

    public final void listNext(TElAWSS3DataStorageListState State, TElDataStorageObjectList Objects) {
        listNext(State, Objects, -1);
    }

    /**
     * Fetches the next page from the stored marker and saves the new marker in State; calling it
     * again after the listing is complete throws SB_CLOUD_ERROR_LISTING_COMPLETED.
     */
    public final void listNext(TElAWSS3DataStorageListState State, TElDataStorageObjectList Objects, int MaxCount) {
        TElAWSS3ObjectListParams Pars = null;
        if (!State.completed()) {
            Pars = new TElAWSS3ObjectListParams(State.FBucketName, "", State.FPrefix, State.FDelimiter, MaxCount, State.FPrefixes, State.FHeaders, State.FLastMarker);
            try {
                dsList(Pars, Objects);
                // The marker returned by dsList lets the next call resume after this page.
                State.FLastMarker = Pars.FLastMarker;
                State.FExecuted = true;

            } finally {
                {
                    Object[] _os = {Pars};
                    SBUtils.freeAndNil(_os);
                    Pars = (TElAWSS3ObjectListParams)_os[0];
                }
            }

        } else {
            throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_LISTING_COMPLETED, "Listing has been completed by previous calls");
        }
    }

    public final String[] listNext(TElAWSS3DataStorageListState State) {
        String[] Result = new String[0];
        Result = listNext(State, -1);
        return Result;
    }

    /**
     * Fetches one page into a temporary list and returns its names.
     */
    public final String[] listNext(TElAWSS3DataStorageListState State, int MaxCount) {
        String[] Result = new String[0];
        int I = 0;
        TElDataStorageObjectList Lst = null;
        Lst = new TElDataStorageObjectList();
        try {
            listNext(State, Lst, MaxCount);
            Result = new String[Lst.getCount()];
            for (I = 0; I <= Result.length - 1; I++) {
                Result[I] = Lst.getObject(I).getName();
            }

        } finally {
            {
                Object[] _os = {Lst};
                SBUtils.freeAndNil(_os);
                Lst = (TElDataStorageObjectList)_os[0];
            }
        }

        return Result;
    }

    /**
     * Frees the state; only the local reference is cleared, so the caller must drop its own.
     */
    public final void listFinal(TSBObject State) {
        {
            Object[] _os = {State};
            SBUtils.freeAndNil(_os);
            State = (TSBObject)_os[0];
        }

    }

    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(BucketName, ObjName, "", "", null, null, null);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(TElAWSS3DataStorageBucket Bucket, String ObjName) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(Bucket.getName(), ObjName, "", "", null, null, null);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(BucketName, ObjName, "", "", null, null, Handler);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(TElAWSS3DataStorageBucket Bucket, String ObjName, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(Bucket.getName(), ObjName, "", "", null, null, Handler);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName, String ContentType, String ContentDisposition, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(BucketName, ObjName, ContentType, ContentDisposition, "", Metadata, Headers, Handler);
        return Result;
    }

    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName, String ContentType, String ContentDisposition, String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        Result = createObject(BucketName, ObjName, ContentType, ContentDisposition, "", StorageClass, Metadata, Headers, Handler);
        return Result;
    }

    /**
     * Creates an empty object by uploading an empty stream and then fetching its info. Unless
     * overwriting is allowed, an existence check runs first and an existing key throws
     * SB_CLOUD_ERROR_OBJECT_EXISTS.
     */
    public final TElAWSS3DataStorageObject createObject(String BucketName, String ObjName, String ContentType, String ContentDisposition, String ContentEncoding, String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler) {
        TElAWSS3DataStorageObject Result = null;
        TElMemoryStream EmptyStrm = null;
        // The existence check is a separate request, so the object could still appear before the
        // upload.
        if (!super.FOverwrite && objectExists(BucketName, ObjName)) {
            throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_OBJECT_EXISTS, "Object already exists");
        }
        EmptyStrm = new TElMemoryStream();
        try {
            writeObject(BucketName, ObjName, EmptyStrm, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, Headers, Handler);
            Result = acquireObject(BucketName, ObjName);

        } finally {
            {
                Object[] _os = {EmptyStrm};
                SBUtils.freeAndNil(_os);
                EmptyStrm = (TElMemoryStream)_os[0];
            }
        }

        return Result;
    }

    public final void deleteObject(String BucketName, String Key) {
        deleteObject(BucketName, Key, null);
    }

    /**
     * Deletes on the server, then releases the passed object; only the local reference is cleared.
     */
    public final void deleteObject(TElAWSS3DataStorageObject Obj) {
        TElCustomDataStorageObject O = null;
        deleteObject(Obj.getBucketName(), Obj.getKey(), null);
        O = Obj;
        ((TElCustomDataStorage)this).releaseObject(O);
        Obj = null;
    }

    /**
     * Deletes by bucket and key; a null object is passed, so dsDeleteObject frees nothing
     * afterwards.
     */
    public final void deleteObject(String BucketName, String Key, TElStringList Headers) {
        TElCustomDataStorageObject O = null;
        TElAWSS3BaseParams Pars = null;
        Pars = new TElAWSS3BaseParams(BucketName, Key, Headers);
        try {
            O = null;
            TElCustomDataStorageObject[] objects = new TElCustomDataStorageObject[1];
            objects[0] = O;
            dsDeleteObject(objects, Pars);
            O = objects[0];

        } finally {
            {
                Object[] _os = {Pars};
                SBUtils.freeAndNil(_os);
                Pars = (TElAWSS3BaseParams)_os[0];
            }
        }

    }

    public final boolean objectExists(String BucketName, String Key) {
        boolean Result = false;
        Result = objectExists(BucketName, Key, null);
        return Result;
    }

    public final boolean objectExists(TElAWSS3DataStorageObject Obj) {
        boolean Result = false;
        Result = objectExists(Obj.getBucketName(), Obj.getKey(), null);
        return Result;
    }

    /**
     * Probes with HEAD, or a one-byte GET when HEAD requests are off. 200, 206 and 416 mean the
     * object exists, 404 means it does not, and any other status raises a server error.
     */
    public final boolean objectExists(String BucketName, String Key, TElStringList Headers) {
        boolean Result = false;
        String Prefix = "";
        String FmtKey = "";
        int Code = 0;
        String S = "";
        TElStringList AllHeaders = null;
        Result = false;
        FmtKey = encodeKey(Key);
        AllHeaders = new TElStringList();
        try {
            if (Headers != null) {
                for (int I = 0; I <= Headers.getCount() - 1; I++) {
                    AllHeaders.add(Headers.getString(I));
                }
            }
            // The Range header makes the GET transfer at most one byte.
            if ((this.getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
                // Without HEAD requests, probe with a one-byte ranged GET
                S = "bytes=0-0";
                String[] ss = new String[1];
                system.fpc_initialize_array_unicodestring(ss, 0);
                ss[0] = SBStrUtils.EmptyString;
                system.fpc_unicodestr_concat(ss, "Range: ", S);
                AllHeaders.add(ss[0]);
                prepareHTTPRequest("GET", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
            } else {
                prepareHTTPRequest("HEAD", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
            }

        } finally {
            {
                Object[] _os = {AllHeaders};
                SBUtils.freeAndNil(_os);
                AllHeaders = (TElStringList)_os[0];
            }
        }

        Prefix = getHTTPPrefix();
        try {
            if ((this.getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
                Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, FmtKey, ""));
            } else {
                Code = FHTTPClient.head(composeResourceURL(Prefix, BucketName, FmtKey, ""));
            }

        } finally {
            finalizeHTTPRequest();
        }

        // 416 counts as existing because a range of byte 0 fails on an empty object that is
        // nonetheless present.
        switch (Code) {
            case 200:
            case 206:
            case 416: {
                Result = true;
                break;
            }
            case 404: {
                Result = false;
                break;
            }
            default: {
                raiseServerError(Code);
                break;
            }
        }
        return Result;
    }

    public final void refreshObject(TElAWSS3DataStorageObject Obj) {
        refreshObject(Obj, (TElStringList) null);
    }

	/**
	 * Reloads an object's content headers, ETag, time, size, metadata and security state from an
	 * info request; the object's own fields are overwritten.
	 */
	public final void refreshObject(TElAWSS3DataStorageObject Obj, TElStringList Headers)
	{
		String ContentType = "";
		String ContentDisp = "";
		String ContentEnc = "";
		String ETag = "";
		byte[] SecMetadata = new byte[0];
		java.util.Date LastModified = null;
		long Size = 0;
		Size = 0;
		LastModified = null;
		ContentType = "";
		ContentDisp = "";
		ContentEnc = "";
		ETag = "";
		SecMetadata = SBUtils.emptyArray();
		TElStringList Metadata = new TElStringList();
		try
		{
			// Single-element arrays act as out parameters for getObjectInfo.
			String[] ref0 = new String[1];
			system.fpc_initialize_array_unicodestring(ref0,0);
			String[] ref1 = ref0;
			ref1[0] = ContentType;
			String[] ref2 = new String[1];
			system.fpc_initialize_array_unicodestring(ref2,0);
			String[] ref3 = ref2;
			ref3[0] = ContentDisp;
			String[] ref4 = new String[1];
			system.fpc_initialize_array_unicodestring(ref4,0);
			String[] ref5 = ref4;
			ref5[0] = ContentEnc;
			String[] ref6 = new String[1];
			system.fpc_initialize_array_unicodestring(ref6,0);
			String[] ref7 = ref6;
			ref7[0] = ETag;
			java.util.Date[] ref8 = new java.util.Date[1];
			ref8[0] = LastModified;
			long[] ref9 = new long[1];
			ref9[0] = Size;
			byte[][] ref10 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref10,0);
			byte[][] ref11 = ref10;
			ref11[0] = SecMetadata;
			// The passed headers are sent with the info request.
			getObjectInfo(Obj.getBucketName(), Obj.getKey(), Headers, Metadata, ref1, ref3, ref5, ref7, ref8, ref9, ref11);
			ContentType = ref1[0];
			ContentDisp = ref3[0];
			ContentEnc = ref5[0];
			ETag = ref7[0];
			LastModified = ref8[0];
			Size = ref9[0];
			SecMetadata = ref11[0];
			Obj.FContentType = ContentType;
			Obj.FContentDisposition = ContentDisp;
			Obj.FContentEncoding = ContentEnc;
			Obj.FETag = ETag;
			Obj.FLastModified = LastModified;
			Obj.FMetadata.assign(Metadata);
			Obj.FSize = Size;
			// Embedded security metadata, when present, marks the object as secured.
			Obj.FPlainSecMetadata = SBUtils.cloneArray(SecMetadata);
			if ((SecMetadata != null ? SecMetadata.length : 0) > 0)
			{
				((TElCustomDataStorageObject)Obj).FSecured = true;
			}
			// the object is also secured if any metadata entry carries the security prefix
			int i = 0;
			// stop is -1 for an empty list, which skips the loop.
			int stop = Metadata.getCount() - 1;
			if (stop >= 0)
			{
				do
				{
					if (SBStrUtils.stringStartsWith(Metadata.getString(i), FSecMetadataID))
					{
						((TElCustomDataStorageObject)Obj).FSecured = true;
						break;
					}
					i++;
				}
				while (i <= stop);
			}
		}
		finally
		{
			Object[] ref14 = new Object[1];
			ref14[0] = Metadata;
			SBUtils.freeAndNil(ref14);
			Metadata = (TElStringList)ref14[0];
		}
	}

	/**
	 * Writes with no content type, disposition, metadata or headers.
	 */
	public final void writeObject(String BucketName, String Key, TElStream Data, TElCustomDataStorageSecurityHandler Handler)
	{
		writeObject(BucketName, Key, Data, "", "", null, null, Handler);
	}

	public final void writeObject(String BucketName, String Key, TElStream Data, String ContentType, String ContentDisposition, TElStringList Metadata, 
		TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		writeObject(BucketName, Key, Data, ContentType, ContentDisposition, "", "", Metadata, Headers, Handler);
	}

	public final void writeObject(String BucketName, String Key, TElStream Data, String ContentType, String ContentDisposition, String StorageClass, 
		TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String NewETag = "";
		NewETag = "";
		String[] ref0 = new String[1];
		system.fpc_initialize_array_unicodestring(ref0,0);
		String[] ref1 = ref0;
		ref1[0] = NewETag;
		// Content encoding is passed as "".
		writeObject(BucketName, Key, Data, ContentType, ContentDisposition, "", StorageClass, Metadata, Headers, Handler, ref1);
		NewETag = ref1[0];
	}

	public final void writeObject(String BucketName, String Key, TElStream Data, String ContentType, String ContentDisposition, String ContentEncoding, 
		String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String NewETag = "";
		NewETag = "";
		String[] ref2 = new String[1];
		system.fpc_initialize_array_unicodestring(ref2,0);
		String[] ref3 = ref2;
		ref3[0] = NewETag;
		writeObject(BucketName, Key, Data, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, Headers, Handler, ref3);
		NewETag = ref3[0];
	}

	/**
	 * Validates the key, makes it start with '/', and writes through dsWriteObject with a count of
	 * 0, which dsRawWriteObject treats as "use the stream length". The new ETag is returned in
	 * NewETag[0].
	 */
	public final void writeObject(String BucketName, String Key, TElStream Data, String ContentType, String ContentDisposition, String ContentEncoding, 
		String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler, 
		String[] NewETag)
	{
		String ArgKey = "";
		TElAWSS3ObjectWriteParams P = null;
		validateKeyName(Key);
		// 47 is the code of '/'; a key without it gets one at the front, so "a.txt" becomes
		// "/a.txt".
		if (Key.charAt(0) == (char)47)
		{
			ArgKey = Key;
		}
		else
		{
			String[] ref4 = new String[1];
			system.fpc_initialize_array_unicodestring(ref4,0);
			String[] ref5 = ref4;
			ref5[0] = ArgKey;
			system.fpc_unicodestr_concat(ref5,"/",Key);
			ArgKey = ref5[0];
		}
		P = new TElAWSS3ObjectWriteParams(BucketName, ArgKey, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, Headers);
		try
		{
			((TElCustomDataStorage)this).dsWriteObject(Data, 0, null, P, Handler);
			// dsRawWriteObject stores the ETag in the parameters; it stays "" when the response
			// had none.
			NewETag[0] = P.getNewETag();
		}
		finally
		{
			Object[] ref6 = new Object[1];
			ref6[0] = P;
			SBUtils.freeAndNil(ref6);
			P = (TElAWSS3ObjectWriteParams)ref6[0];
		}
	}

	public final void writeObject(TElAWSS3DataStorageObject Obj, TElStream Data, String ContentType, String ContentDisposition, TElStringList Metadata, 
		TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String NewETag = "";
		NewETag = "";
		String[] ref8 = new String[1];
		system.fpc_initialize_array_unicodestring(ref8,0);
		String[] ref9 = ref8;
		ref9[0] = NewETag;
		writeObject(Obj.getBucketName(), Obj.getKey(), Data, ContentType, ContentDisposition, "", "", Metadata, Headers, Handler, ref9);
		NewETag = ref9[0];
		// The object's ETag is updated from the write.
		Obj.FETag = NewETag;
	}

	public final void writeObject(TElAWSS3DataStorageObject Obj, TElStream Data, String ContentType, String ContentDisposition, String StorageClass, 
		TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String NewETag = "";
		NewETag = "";
		String[] ref10 = new String[1];
		system.fpc_initialize_array_unicodestring(ref10,0);
		String[] ref11 = ref10;
		ref11[0] = NewETag;
		writeObject(Obj.getBucketName(), Obj.getKey(), Data, ContentType, ContentDisposition, "", StorageClass, Metadata, Headers, Handler, 
			ref11);
		NewETag = ref11[0];
		Obj.FETag = NewETag;
	}

	/**
	 * Same as the bucket/key form, but the key and bucket come from Obj and the new ETag is stored
	 * in it.
	 */
	public final void writeObject(TElAWSS3DataStorageObject Obj, TElStream Data, String ContentType, String ContentDisposition, String ContentEncoding, 
		String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String Key = "";
		String ArgKey = "";
		TElAWSS3ObjectWriteParams P = null;
		Key = Obj.getKey();
		validateKeyName(Key);
		if (Key.charAt(0) == (char)47)
		{
			ArgKey = Key;
		}
		else
		{
			String[] ref12 = new String[1];
			system.fpc_initialize_array_unicodestring(ref12,0);
			String[] ref13 = ref12;
			ref13[0] = ArgKey;
			system.fpc_unicodestr_concat(ref13,"/",Key);
			ArgKey = ref13[0];
		}
		P = new TElAWSS3ObjectWriteParams(Obj.getBucketName(), ArgKey, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, Headers);
		try
		{
			((TElCustomDataStorage)this).dsWriteObject(Data, 0, null, P, Handler);
			Obj.FETag = P.getNewETag();
		}
		finally
		{
			Object[] ref14 = new Object[1];
			ref14[0] = P;
			SBUtils.freeAndNil(ref14);
			P = (TElAWSS3ObjectWriteParams)ref14[0];
		}
	}

	public final void readObject(String BucketName, String Key, TElStream Strm)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readObject(BucketName, Key, Strm, TSBAWSS3ReadObjectCondition.awsrNone, new java.util.Date(), "", null, null, _ContentType, _ContentDisp, 
			_ETag);
	}

	public final void readObject(String BucketName, String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readObject(BucketName, Key, Strm, Condition, DateTime, ETag, null, null, _ContentType, _ContentDisp, 
			_ETag);
	}

	public final void readObject(TElAWSS3DataStorageObject Obj, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readObject(Obj, Strm, Condition, DateTime, ETag, null, null, _ContentType, _ContentDisp, 
			_ETag);
	}

	public final void readObject(String BucketName, String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag, 
		TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, TSBString ETag_)
	{
		TSBString _ContentEncoding = new TSBString();
		readObject(BucketName, Key, Strm, Condition, DateTime, ETag, Metadata, Headers, ContentType, ContentDisp, 
			_ContentEncoding, ETag_);
	}

	/**
	 * Reads the whole object into Strm through dsReadObject, passing the condition and extra
	 * headers in read parameters; content headers and ETag are copied to the out strings, and
	 * Metadata, when given, receives the object's metadata.
	 */
	public final void readObject(String BucketName, String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag, 
		TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, TSBString ContentEncoding, 
		TSBString ETag_)
	{
		TElAWSS3ObjectReadParams P = null;
		TElCustomDataStorageSecurityHandler Handler = null;
		P = new TElAWSS3ObjectReadParams(BucketName, Key, Condition, DateTime, ETag, Headers, Metadata);
		try
		{
			Handler = null;
			TElCustomDataStorageSecurityHandler[] ref2 = new TElCustomDataStorageSecurityHandler[1];
			ref2[0] = Handler;
			((TElCustomDataStorage)this).dsReadObject(Strm, null, P, ref2);
			Handler = ref2[0];
			if (Handler != null)
			{
				Object[] ref3 = new Object[1];
				ref3[0] = Handler;
				SBUtils.freeAndNil(ref3);
				Handler = (TElCustomDataStorageSecurityHandler)ref3[0];
			}
			TSBString Applying_expr = TSBString.assign(P.getObjContentType());
			Applying_expr.fpcDeepCopy(ContentType);
			TSBString Applying_expr2 = TSBString.assign(P.getObjContentDisposition());
			Applying_expr2.fpcDeepCopy(ContentDisp);
			TSBString Applying_expr3 = TSBString.assign(P.getObjContentEncoding());
			Applying_expr3.fpcDeepCopy(ContentEncoding);
			TSBString Applying_expr4 = TSBString.assign(P.getObjETag());
			Applying_expr4.fpcDeepCopy(ETag_);
		}
		finally
		{
			Object[] ref4 = new Object[1];
			ref4[0] = P;
			SBUtils.freeAndNil(ref4);
			P = (TElAWSS3ObjectReadParams)ref4[0];
		}
	}

	public final void readObject(TElAWSS3DataStorageObject Obj, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag, 
		TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, TSBString ETag_)
	{
		TSBString _ContentEncoding = new TSBString();
		readObject(Obj, Strm, Condition, DateTime, ETag, Metadata, Headers, ContentType, ContentDisp, 
			_ContentEncoding, ETag_);
	}

	/**
	 * Reads through dsReadObject with the object's current handler. A different handler returned
	 * by the read replaces the old one, which is freed first, so the object keeps the handler that
	 * matched its data.
	 */
	public final void readObject(TElAWSS3DataStorageObject Obj, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag, 
		TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, TSBString ContentEncoding, 
		TSBString ETag_)
	{
		TElAWSS3ObjectReadParams P = null;
		TElCustomDataStorageSecurityHandler Handler = null;
		if (((TElCustomDataStorageObject)Obj).FHandler == null)
		{
			Handler = null;
		}
		else
		{
			Handler = ((TElCustomDataStorageObject)Obj).FHandler;
		}
		P = new TElAWSS3ObjectReadParams(Obj.getBucketName(), Obj.getKey(), Condition, DateTime, ETag, Headers, Metadata);
		try
		{
			TElCustomDataStorageSecurityHandler[] ref0 = new TElCustomDataStorageSecurityHandler[1];
			ref0[0] = Handler;
			((TElCustomDataStorage)this).dsReadObject(Strm, Obj, P, ref0);
			Handler = ref0[0];
			if (Handler != null && Handler != ((TElCustomDataStorageObject)Obj).FHandler)
			{
				if (((TElCustomDataStorageObject)Obj).FHandler != null)
				{
					Object[] ref1 = new Object[1];
					ref1[0] = ((TElCustomDataStorageObject)Obj).FHandler;
					SBUtils.freeAndNil(ref1);
					((TElCustomDataStorageObject)Obj).FHandler = (TElCustomDataStorageSecurityHandler)ref1[0];
				}
				((TElCustomDataStorageObject)Obj).FHandler = Handler;
			}
			TSBString Applying_expr = TSBString.assign(P.getObjContentType());
			Applying_expr.fpcDeepCopy(ContentType);
			TSBString Applying_expr2 = TSBString.assign(P.getObjContentDisposition());
			Applying_expr2.fpcDeepCopy(ContentDisp);
			TSBString Applying_expr3 = TSBString.assign(P.getObjContentEncoding());
			Applying_expr3.fpcDeepCopy(ContentEncoding);
			TSBString Applying_expr4 = TSBString.assign(P.getObjETag());
			Applying_expr4.fpcDeepCopy(ETag_);
		}
		finally
		{
			Object[] ref2 = new Object[1];
			ref2[0] = P;
			SBUtils.freeAndNil(ref2);
			P = (TElAWSS3ObjectReadParams)ref2[0];
		}
	}

	public final void readBlock(String BucketName, String Key, TElStream Strm, long Offset, long Size, TSBLong Read)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readBlock(BucketName, Key, Strm, Offset, Size, Read, TSBAWSS3ReadObjectCondition.awsrNone, new java.util.Date(), "", null, 
			null, _ContentType, _ContentDisp, _ETag);
	}

	public final void readBlock(String BucketName, String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readBlock(BucketName, Key, Strm, Offset, Size, Read, Condition, DateTime, ETag, null, 
			null, _ContentType, _ContentDisp, _ETag);
	}

	public final void readBlock(TElAWSS3DataStorageObject Obj, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readBlock(Obj, Strm, Offset, Size, Read, Condition, DateTime, ETag, null, null, 
			_ContentType, _ContentDisp, _ETag);
	}

	public final void readBlock(String BucketName, String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag, TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, 
		TSBString ETag_)
	{
		TSBString _ContentEncoding = new TSBString();
		readBlock(BucketName, Key, Strm, Offset, Size, Read, Condition, DateTime, ETag, Metadata, Headers, 
			ContentType, ContentDisp, _ContentEncoding, ETag_);
	}

	/**
	 * Reads a byte range through dsReadBlock; Read.value goes in and comes back with the byte
	 * count, and a handler created by the read is freed since no object holds it.
	 */
	public final void readBlock(String BucketName, String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag, TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, 
		TSBString ContentEncoding, TSBString ETag_)
	{
		TElAWSS3ObjectReadParams P = null;
		TElCustomDataStorageSecurityHandler Handler = null;
		P = new TElAWSS3ObjectReadParams(BucketName, Key, Condition, DateTime, ETag, Headers, Metadata);
		try
		{
			Handler = null;
			long[] ref1 = new long[1];
			// TSBLong is carried through a long array because dsReadBlock takes an array out
			// parameter.
			ref1[0] = Read.value;
			TElCustomDataStorageSecurityHandler[] ref2 = new TElCustomDataStorageSecurityHandler[1];
			ref2[0] = Handler;
			((TElCustomDataStorage)this).dsReadBlock(Offset, Size, Strm, ref1, null, P, ref2);
			Read.value = ref1[0];
			Handler = ref2[0];
			if (Handler != null)
			{
				Object[] ref3 = new Object[1];
				ref3[0] = Handler;
				SBUtils.freeAndNil(ref3);
				Handler = (TElCustomDataStorageSecurityHandler)ref3[0];
			}
			TSBString Applyinga_expr = TSBString.assign(P.getObjContentType());
			Applyinga_expr.fpcDeepCopy(ContentType);
			TSBString Applyinga_expr2 = TSBString.assign(P.getObjContentDisposition());
			Applyinga_expr2.fpcDeepCopy(ContentDisp);
			TSBString Applyinga_expr3 = TSBString.assign(P.getObjContentEncoding());
			Applyinga_expr3.fpcDeepCopy(ContentEncoding);
			TSBString Applyinga_expr4 = TSBString.assign(P.getObjETag());
			Applyinga_expr4.fpcDeepCopy(ETag_);
		}
		finally
		{
			Object[] ref4 = new Object[1];
			ref4[0] = P;
			SBUtils.freeAndNil(ref4);
			P = (TElAWSS3ObjectReadParams)ref4[0];
		}
	}

	public final void readBlock(TElAWSS3DataStorageObject Obj, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag, TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, 
		TSBString ETag_)
	{
		TSBString _ContentEncoding = new TSBString();
		readBlock(Obj, Strm, Offset, Size, Read, Condition, DateTime, ETag, Metadata, Headers, 
			ContentType, ContentDisp, _ContentEncoding, ETag_);
	}




	public final void readBlock(TElAWSS3DataStorageObject Obj,
		TElStream Strm,
		long Offset, long Size, TSBLong Read,
		TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag,
		TElStringList Metadata, TElStringList Headers, TSBString ObjContentType,
		TSBString ObjContentDisposition, TSBString ObjContentEncoding,
		TSBString ObjETag) {



		TElCustomDataStorageSecurityHandler Handler;



		TElAWSS3ObjectReadParams S3ObjectReadParams;
		S3ObjectReadParams = null;
		Handler = null;
		if (((TElCustomDataStorageObject) (Obj)).FHandler == null) {
			Handler = null;
		} else {
			Handler = ((TElCustomDataStorageObject) (Obj)).FHandler;
		}

		S3ObjectReadParams = new TElAWSS3ObjectReadParams(Obj.getBucketName(),
			Obj.getKey(), Condition, DateTime, ETag, Headers, Metadata);

		try {
			long[] tmp___0 = new long[1];
			tmp___0[0] = Read.value;
			TElCustomDataStorageSecurityHandler[] tmp___1 = new TElCustomDataStorageSecurityHandler[1];
			tmp___1[0] = Handler;
			this.dsReadBlock(Offset, Size, Strm, tmp___0, Obj, null,
				tmp___1);
			Read.value = tmp___0[0];
			Handler = tmp___1[0];

			// a new handler returned by the read replaces the object's current one
			if ((Handler != null) && (Handler != ((TElCustomDataStorageObject) (Obj)).FHandler)) {
				if (((TElCustomDataStorageObject) (Obj)).FHandler != null) {
					Object[] tmp___2 = new Object[1];
					tmp___2[0] = ((TElCustomDataStorageObject) (Obj)).FHandler;
					SBUtils.freeAndNil(tmp___2);
					((TElCustomDataStorageObject) (Obj)).FHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
				}
				((TElCustomDataStorageObject) (Obj)).FHandler = Handler;
			}

			TSBString.assign(((TElAWSS3ObjectReadParams) (S3ObjectReadParams)).getObjContentType()).
				fpcDeepCopy(ObjContentType);

			TSBString.assign(((TElAWSS3ObjectReadParams) (S3ObjectReadParams)).
				getObjContentDisposition()).fpcDeepCopy(ObjContentDisposition);

			TSBString.assign(((TElAWSS3ObjectReadParams) (S3ObjectReadParams)).
				getObjContentEncoding()).fpcDeepCopy(ObjContentEncoding);

			TSBString.assign(((TElAWSS3ObjectReadParams) (S3ObjectReadParams)).getObjETag()).
				fpcDeepCopy(ObjETag);
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectReadParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectReadParams = (TElAWSS3ObjectReadParams) tmp___3[0];
		}
	}

	/**
	 * Copies between buckets through dsCopyObject with no source object; any handler returned is
	 * freed, and the new object is returned.
	 */
	public final TElCustomDataStorageObject copyObject(String SourceBucketName,
		String SourceKey, String DestBucketName, String DestKey,
		TElCustomDataStorageSecurityHandler NewHandler) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			SourceBucketName, SourceKey, TSBAWSS3ReadObjectCondition.awsrNone, new Date(),
			"", "", null, null);

		try {
			TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
			tmp___0[0] = ExHandler;
			TElCustomDataStorageObject tmp___1 = this.dsCopyObject(null,
				S3ObjectCopyParams, tmp___0, NewHandler);
			ExHandler = tmp___0[0];
			result = tmp___1;

			if (ExHandler != null) {
				Object[] tmp___2 = new Object[1];
				tmp___2[0] = ExHandler;
				SBUtils.freeAndNil(tmp___2);
				ExHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
			}
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___3[0];
		}

		return result;
	}

	public final TElCustomDataStorageObject copyObject(
		TElAWSS3DataStorageObject Obj, String DestBucketName, String DestKey,
		TElCustomDataStorageSecurityHandler NewHandler) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		// The object's handler is passed only if it can decrypt; otherwise the copy runs without
		// one.
		if ((((TElCustomDataStorageObject) (Obj)).FHandler == null) ||
			(!((TElCustomDataStorageObject) (Obj)).FHandler.canDecrypt())) {
			ExHandler = null;
		} else {
			ExHandler = ((TElCustomDataStorageObject) (Obj)).FHandler;
		}

		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			Obj.getBucketName(), Obj.getKey(), TSBAWSS3ReadObjectCondition.awsrNone,
			new Date(), "", "", null, null);

		try {
			TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
			tmp___0[0] = ExHandler;
			TElCustomDataStorageObject tmp___1 = this.dsCopyObject(Obj,
				S3ObjectCopyParams, tmp___0, NewHandler);
			ExHandler = tmp___0[0];
			result = tmp___1;
		} finally {
			Object[] tmp___2 = new Object[1];
			tmp___2[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___2);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___2[0];
		}

		// A new handler from the copy replaces the source object's one, which is freed first.
		if ((ExHandler != null) && (ExHandler != ((TElCustomDataStorageObject) (Obj)).
			FHandler)) {
			if (((TElCustomDataStorageObject) (Obj)).FHandler != null) {
				Object[] tmp___3 = new Object[1];
				tmp___3[0] = ((TElCustomDataStorageObject) (Obj)).FHandler;
				SBUtils.freeAndNil(tmp___3);
				((TElCustomDataStorageObject) (Obj)).FHandler = (TElCustomDataStorageSecurityHandler) tmp___3[0];
			}
			((TElCustomDataStorageObject) (Obj)).FHandler = ExHandler;
		}

		return result;
	}

	/**
	 * Copies with a metadata list. With PreserveMetadata, dsRawCopyObject is called directly with
	 * an empty security metadata array, so the server copies the source metadata; otherwise
	 * dsCopyObject sends Metadata as replacement.
	 */
	public final TElCustomDataStorageObject copyObject(String SourceBucketName,
		String SourceKey, String DestBucketName, String DestKey,
		boolean PreserveMetadata, TElStringList Metadata) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			SourceBucketName, SourceKey, TSBAWSS3ReadObjectCondition.awsrNone, new Date(),
			"", "", null, Metadata);

		try {
			if (!PreserveMetadata) {
				ExHandler = null;
				TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
				tmp___0[0] = ExHandler;
				TElCustomDataStorageObject tmp___1 = this.dsCopyObject(null,
					S3ObjectCopyParams, tmp___0, null);
				ExHandler = tmp___0[0];
				result = tmp___1;

				if (ExHandler != null) {
					Object[] tmp___2 = new Object[1];
					tmp___2[0] = ExHandler;
					SBUtils.freeAndNil(tmp___2);
					ExHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
				}
			} else {
				// The direct raw call gets a progress callback with nothing assigned, so
				// reportProgress does nothing.
				result = this.dsRawCopyObject(null, S3ObjectCopyParams,
					SBUtils.emptyArray(), true, new TSBDataStorageProgressFunc());
			}
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___3[0];
		}

		return result;
	}

	public final TElCustomDataStorageObject copyObject(String SourceBucketName,
		String SourceKey, String DestBucketName, String DestKey,
		TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag,
		boolean PreserveMetadata, TElStringList Metadata,
		TElStringList Headers) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			SourceBucketName, SourceKey, Condition, DateTime, ETag, "", null, Metadata);

		try {
			if (!PreserveMetadata) {
				ExHandler = null;
				TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
				tmp___0[0] = ExHandler;
				TElCustomDataStorageObject tmp___1 = this.dsCopyObject(null,
					S3ObjectCopyParams, tmp___0, null);
				ExHandler = tmp___0[0];
				result = tmp___1;

				if (ExHandler != null) {
					Object[] tmp___2 = new Object[1];
					tmp___2[0] = ExHandler;
					SBUtils.freeAndNil(tmp___2);
					ExHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
				}
			} else {
				result = this.dsRawCopyObject(null, S3ObjectCopyParams,
					SBUtils.emptyArray(), true, new TSBDataStorageProgressFunc());
			}
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___3[0];
		}

		return result;
	}

	/**
	 * Like the form before it, with a storage class added to the parameters for the
	 * x-amz-storage-class header.
	 */
	public final TElCustomDataStorageObject copyObject(String SourceBucketName,
		String SourceKey, String DestBucketName, String DestKey,
		TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag,
		String StorageClass, boolean PreserveMetadata, TElStringList Metadata,
		TElStringList Headers) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			SourceBucketName, SourceKey, Condition, DateTime, ETag, StorageClass, null,
			Metadata);

		try {
			if (!PreserveMetadata) {
				ExHandler = null;
				TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
				tmp___0[0] = ExHandler;
				TElCustomDataStorageObject tmp___1 = this.dsCopyObject(null,
					S3ObjectCopyParams, tmp___0, null);
				ExHandler = tmp___0[0];
				result = tmp___1;

				if (ExHandler != null) {
					Object[] tmp___2 = new Object[1];
					tmp___2[0] = ExHandler;
					SBUtils.freeAndNil(tmp___2);
					ExHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
				}
			} else {
				result = this.dsRawCopyObject(null, S3ObjectCopyParams,
					SBUtils.emptyArray(), true, new TSBDataStorageProgressFunc());
			}
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___3[0];
		}

		return result;
	}

	public final String getObjectACL(String BucketName, String Key) {
		String result;
		result = "";
		result = this.getObjectACL(BucketName, Key, (TElStringList) null);
		return result;
	}

	public final String getObjectACL(TElAWSS3DataStorageObject Obj) {
		String result;
		result = "";
		result = this.getObjectACL(Obj.getBucketName(), Obj.getKey(),
			(TElStringList) null);

		return result;
	}

	/**
	 * Returns the object ACL as a UTF-8 string, read in full from FOutputStream.
	 */
	public final String getObjectACL(String BucketName, String Key,
		TElStringList Headers) {


		String result;



		result = "";

		byte[] Buf;
		Buf = new byte[0];

		this.internalGetObjectACL(BucketName, Key, Headers);
		this.FOutputStream.setPosition(0);

		// The buffer is sized to the whole response; the length is cast to int.
		Buf = new byte[(int) this.FOutputStream.getLength()];
		this.FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);

		result = SBStrUtils.utf8ToStr(Buf);

		return result;
	}

	public final void getObjectACL(String BucketName, String Key,
		TElAWSS3AccessControlPolicy Policy) {

		this.getObjectACL(BucketName, Key, Policy, null);
	}

	public final void getObjectACL(TElAWSS3DataStorageObject Obj,
		TElAWSS3AccessControlPolicy Policy) {

		this.getObjectACL(Obj.getBucketName(), Obj.getKey(), Policy, null);
	}

	/**
	 * Parses the ACL XML into Policy instead of returning it as text.
	 */
	public final void getObjectACL(String BucketName, String Key,
		TElAWSS3AccessControlPolicy Policy, TElStringList Headers) {

		this.internalGetObjectACL(BucketName, Key, Headers);
		this.FOutputStream.setPosition(0);
		Policy.loadFromXML(this.FOutputStream);
	}

	public final void setObjectACL(String BucketName, String Key, String ACL) {
		this.setObjectACL(BucketName, Key, ACL, null);
	}

	public final void setObjectACL(TElAWSS3DataStorageObject Obj, String ACL) {
		this.setObjectACL(Obj.getBucketName(), Obj.getKey(), ACL, null);
	}

	/**
	 * PUTs the ACL XML to "<key>?acl"; for V4 the payload hash is taken from the ACL string, and
	 * only 200 counts as success.
	 */
	public final void setObjectACL(String BucketName, String Key, String ACL,
		TElStringList Headers) {


		String Prefix;
		String S;
		int Code;
		Prefix = ""
			;
		S = ""
			;
		Code = 0;



		S = this.encodeKey(Key);
		this.prepareHTTPRequest("PUT", BucketName, S, "?acl", "", "",
			SBAWSDataStorage.calculateStringHash(this.FVersion4SignatureHashAlgorithm, ACL), Headers,
			this.FUseVersion4Signatures, null);

		Prefix = this.getHTTPPrefix();

		try {
			Code = this.FHTTPClient.put(this.composeResourceURL(Prefix, BucketName,
				S, "?acl"), ACL);

		} finally {
			this.finalizeHTTPRequest();
		}

		if (Code != 200) {
			this.raiseServerError(Code);
		}
	}

	public final void setObjectACL(String BucketName, String Key,
		TElAWSS3AccessControlPolicy Policy) {

		this.setObjectACL(BucketName, Key, Policy, null);
	}

	public final void setObjectACL(TElAWSS3DataStorageObject Obj,
		TElAWSS3AccessControlPolicy Policy) {

		this.setObjectACL(Obj.getBucketName(), Obj.getKey(), Policy, null);
	}

	public final void setObjectACL(String BucketName, String Key,
		TElAWSS3AccessControlPolicy Policy, TElStringList Headers) {


		String PolicyStr;
		PolicyStr = "";
		// The policy is serialised to XML and sent through the string form.
		PolicyStr = Policy.saveToXML();
		this.setObjectACL(BucketName, Key, PolicyStr, Headers);
	}

	/**
	 * The ETag of a single-part object: the hex MD5 of the data from the stream's position on.
	 */
	public final String getLocalETag(TElStream Stream) {
		byte[][] Hash = new byte[1][];
		// A count of 0 and a null target stream: the data is only hashed, not copied; the result
		// uses only the first hash.
		SBAWSDataStorage.copyStreamAndCalculateHashes(Stream, 0, null, 28930, 32767, Hash, new byte[1][]);
		return SBStrUtils.stringToLower(SBUtils.binaryToString(Hash[0]));
	}

	public final String getLocalETag(String Filename) {
		// The file is opened for reading and closed in finally even when hashing fails.
		TElFileStream Stream = new TElFileStream(Filename, "r", false);
		try {
			return getLocalETag(Stream);
		} finally {
			Stream.Free();
		}
	}

	public final String getRemoteETag(String BucketName, String Key) {
		String result;
		result = "";
		result = this.getRemoteETag(BucketName, Key, null);
		return result;
	}

	public final String getRemoteETag(TElAWSS3DataStorageObject Obj) {
		String result;
		result = "";
		result = this.getRemoteETag(Obj.getBucketName(), Obj.getKey(), null);
		return result;
	}

	/**
	 * The ETag header of a HEAD request for the object.
	 */
	public final String getRemoteETag(String BucketName, String Key,
		TElStringList Headers) {
		String FmtKey = encodeKey(Key);
		int Code;
		prepareHTTPRequest("HEAD", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
		try {
			Code = FHTTPClient.head(composeResourceURL(getHTTPPrefix(), BucketName, FmtKey, ""));
		} finally {
			finalizeHTTPRequest();
		}
		if (Code != 200) {
			raiseServerError(Code);
		}
		return FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "ETag");
	}

	public final void getObjectTorrent(String BucketName, String Key,
		TElStream Stream) {
		this.getObjectTorrent(BucketName, Key, null, Stream);
	}

	public final void getObjectTorrent(TElAWSS3DataStorageObject Obj,
		TElStream Stream) {
		this.getObjectTorrent(Obj.getBucketName(), Obj.getKey(), null, Stream);
	}

	/**
	 * Fetches "<key>?torrent" into FOutputStream and then copies the response into Stream in
	 * 65536-byte chunks.
	 */
	public final void getObjectTorrent(String BucketName, String Key,
		TElStringList Headers, TElStream Stream) {


		String Prefix;
		String S;
		byte[] Buf;
		int Code;
		int Len;
		Prefix = ""
			;
		S = ""
			;
		Buf = new byte[0];
		Code = 0;
		Len = 0;





		S = this.encodeKey(Key);
		this.prepareHTTPRequest("GET", BucketName, S, "?torrent", "", "",
			this.getEmptyDataV4SigHash(), Headers, this.FUseVersion4Signatures, null);

		Prefix = this.getHTTPPrefix();

		try {
			Code = this.FHTTPClient.get(this.composeResourceURL(Prefix, BucketName,
				S, "?torrent"));

		} finally {
			this.finalizeHTTPRequest();
		}

		if (Code != 200) {
			this.raiseServerError(Code);
		}

		Buf = new byte[65536];

		this.FOutputStream.setPosition(0);

		// Copying stops when a read returns 0, that is, at the end of the buffered response.
		do {
			Len = this.FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);

			if (Len > 0) {
				Stream.write(Buf, 0, Len);
			}
		} while (Len != 0);
	}

	/**
	 * Checks existence with HEAD and throws SB_CLOUD_ERROR_NO_BUCKET for a missing bucket; the
	 * returned object holds only the name.
	 */
	public final TElAWSS3DataStorageBucket acquireBucket(String BucketName) {
		TElAWSS3DataStorageBucket result;
		result = null;
		if (!this.bucketExists(BucketName, null)) {
			throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_NO_BUCKET,
				"Bucket does not exist");
		}

		result = new TElAWSS3DataStorageBucket(this);
		result.FName = BucketName;

		return result;
	}

	/**
	 * Frees the bucket object; the server bucket is not touched.
	 */
	public final void releaseBucket(TElAWSS3DataStorageBucket Bucket) {
		Object[] tmp___0 = new Object[1];
		tmp___0[0] = Bucket;
		SBUtils.freeAndNil(tmp___0);
		Bucket = (TElAWSS3DataStorageBucket) tmp___0[0];
	}

	public final TElAWSS3DataStorageBucket createBucket(String BucketName) {

		TElAWSS3DataStorageBucket result;
		result = null;
		result = this.createBucket(BucketName, "", (TElStringList) null);

		return result;
	}

	public final TElAWSS3DataStorageBucket createBucket(String BucketName,
		String Location) {

		TElAWSS3DataStorageBucket result;
		result = null;
		result = this.createBucket(BucketName, Location, (TElStringList) null);

		return result;
	}

	public final TElAWSS3DataStorageBucket createBucket(String BucketName,
		String Location, String ACL) {


		TElAWSS3DataStorageBucket result;
		result = null;
		result = this.createBucket(BucketName, Location, ACL, null);

		return result;
	}

	public final TElAWSS3DataStorageBucket createBucket(String BucketName,
		String Location, TElStringList Headers) {


		TElAWSS3DataStorageBucket result;
		result = null;
		result = this.createBucket(BucketName, Location, "", Headers);

		return result;
	}

	/**
	 * Validates the name, adds an optional x-amz-acl header, sends a LocationConstraint body when
	 * Location is given, and requires 200; the returned bucket's creation date is the local
	 * current time.
	 */
	public final TElAWSS3DataStorageBucket createBucket(String BucketName,
		String Location, String ACL, TElStringList Headers) {


		TElAWSS3DataStorageBucket result;



		String Prefix;
		String Content;
		Object AllHeaders;
		int Code;
		int I;
		result = null;
		Prefix = ""
			;
		Content = ""
			;
		AllHeaders = null;
		Code = 0;

		this.validateBucketName(BucketName);

		AllHeaders = new TElStringList();

		try {
			if (Headers != null) {
				for (I = 0; I <= (Headers.getCount() - 1); I ++) {
					((TElStringList) (AllHeaders)).add(Headers.getString(I));
				}
			}

			if ((ACL == null ? 0 : ACL.length()) > 0) {
				((TElStringList) (AllHeaders)).add(
					"x-amz-acl: "
					+ ACL);
			}

			// Without a location the PUT body is empty, and its payload hash is computed from the
			// empty string.
			if ((Location == null ? 0 : Location.length()) <= 0) {
				Content = "";
			} else {
				Content = "<CreateBucketConfiguration><LocationConstraint>"
					+ Location
					+ "</LocationConstraint></CreateBucketConfiguration>";
			}

			this.prepareHTTPRequest("PUT", BucketName, "/", "", "", "",
				SBAWSDataStorage.calculateStringHash(this.FVersion4SignatureHashAlgorithm, Content),
				(TElStringList) (AllHeaders), this.FUseVersion4Signatures, null);

			Prefix = this.getHTTPPrefix();

			try {
				Code = this.FHTTPClient.put(this.composeResourceURL(Prefix, BucketName,
					"/", ""), Content);

			} finally {
				this.finalizeHTTPRequest();
			}


		} finally {
			Object[] tmp___1 = new Object[1];
			tmp___1[0] = AllHeaders;
			SBUtils.freeAndNil(tmp___1);
			AllHeaders = (TElStringList) tmp___1[0];
		}

		if (Code != 200) {
			this.raiseServerError(Code);
		}

		result = new TElAWSS3DataStorageBucket(this);
		result.FName = BucketName;
		result.FCreationDate = new Date();

		return result;
	}




	/**
	 * Deletes the bucket on the server with no extra headers.
	 */
	public final void deleteBucket(String BucketName) {
		this.deleteBucket(BucketName, null);
	}

	/**
	 * Deletes the bucket on the server and then frees the bucket object.
	 */
	public final void deleteBucket(TElAWSS3DataStorageBucket Bucket) {

		this.deleteBucket(Bucket.getName(), null);
		this.releaseBucket(Bucket);
	}


    /**
     * Requires 204; the server is expected to refuse a bucket that still holds objects, which
     * raises here.
     */
    public final void deleteBucket(String BucketName, TElStringList Headers) {
        
		String Prefix = "";
		int Code = 0;
		prepareHTTPRequest("DELETE", BucketName, "/", "", "", "", getEmptyDataV4SigHash(), Headers, 
			FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try 
		{
			Code = FHTTPClient.delete(composeResourceURL(Prefix, BucketName, "/", ""));
		} 
		finally 
		{
			finalizeHTTPRequest();
		}
		if (Code != 204) 
			raiseServerError(Code);
	}

    public final boolean bucketExists(String BucketName) {
        
		
		return bucketExists(BucketName, null);
	}

    public final boolean bucketExists(TElAWSS3DataStorageBucket Bucket) {
        
		
		return bucketExists(Bucket.getName(), null);
	}

    /**
     * HEAD on the bucket root: 200 gives true, 404 gives false, any other status raises.
     */
    public final boolean bucketExists(String BucketName, TElStringList Headers) {
        
		String Prefix = "";
		int Code = 0;
		boolean result = false;
		
		result = false;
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

    /**
     * Returns the LocationConstraint text, which may be empty.
     */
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

    /**
     * Returns the bucket ACL XML as a UTF-8 string.
     */
    public final String getBucketACL(String BucketName, TElStringList Headers) {
        String result = "";
        
		byte[] Buf = new byte[0];

		internalGetBucketACL(BucketName, Headers);
		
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

    /**
     * Parses the bucket ACL into Policy.
     */
    public final void getBucketACL(String BucketName, TElAWSS3AccessControlPolicy Policy, TElStringList Headers) {
        
		internalGetBucketACL(BucketName, Headers);
		
		FOutputStream.setPosition(0);
		Policy.loadFromXML(FOutputStream);
	}

    public final void setBucketACL(String BucketName, String ACL) {
        
		
		setBucketACL(BucketName, ACL, null);
	}

    public final void setBucketACL(TElAWSS3DataStorageBucket Bucket, String ACL) {
        
		
		setBucketACL(Bucket.getName(), ACL, null);
	}

    /**
     * PUTs the ACL XML to the bucket's "?acl" subresource, with the V4 hash taken from the XML,
     * and requires 200.
     */
    public final void setBucketACL(String BucketName, String ACL, TElStringList Headers) {
        
		String Prefix = "";
		int Code = 0;
		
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
		PolicyStr = Policy.saveToXML();
		setBucketACL(BucketName, PolicyStr, Headers);
	}

    public final String getBucketPolicy(String BucketName) {
        
		
		return getBucketPolicy(BucketName, null);
	}

    public final String getBucketPolicy(TElAWSS3DataStorageBucket Bucket) {
        
		
		return getBucketPolicy(Bucket.getName(), null);
	}

    /**
     * Returns the policy document as a UTF-8 string, without parsing it.
     */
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

    /**
     * 200 and 204 both count as success.
     */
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

    /**
     * 200 and 204 both count as success for the delete.
     */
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
		if (Code != 200)
			if (Code != 204)
				raiseServerError(Code);
	}

    public final void setBucketPaymentConfiguration(String BucketName, String PaymentConfig) {
        
		
		setBucketPaymentConfiguration(BucketName, PaymentConfig, null);
	}

    /**
     * true selects "Requester" and false "BucketOwner", the two payer values.
     */
    public final void setBucketPaymentConfiguration(String BucketName, boolean RequesterPays) {
        
		String S = "";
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

    /**
     * Wraps PaymentConfig in a RequestPaymentConfiguration/Payer element; the value is inserted
     * without escaping.
     */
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

    /**
     * Returns the Payer text, or "" when the element is missing; any other root throws.
     */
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
			if (SBUtils.compareStr(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), 
				"RequestPaymentConfiguration") != 0)
				throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
			
			Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Payer");
			if (Node != null) 
				result = SBAWSDataStorage.getNodeInnerXML(Node);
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

    public final boolean isRequesterPaysBucket(String BucketName) {
        
		
		return isRequesterPaysBucket(BucketName, null);
	}

    public final boolean isRequesterPaysBucket(TElAWSS3DataStorageBucket Bucket) {
        
		
		return isRequesterPaysBucket(Bucket.getName(), null);
	}

    /**
     * True only for an exact, case-sensitive "Requester".
     */
    public final boolean isRequesterPaysBucket(String BucketName, TElStringList Headers) {
        String S = "";
		boolean result = false;
		
		S  = getBucketPaymentConfiguration(BucketName, Headers);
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

    /**
     * Absent Status means Disabled; "enabled" and "suspended" are matched after lowercasing, and
     * any other text throws SB_CLOUD_ERROR_UNEXPECTED_MESSAGE.
     */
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
				throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
			
			Node = ((TElXMLDOMNode)Doc.getDocumentElement()).findNode("Status");
			if (Node == null) 
				result = TSBAWSS3BucketVersioning.bvDisabled;
			else 
			{
				S = SBStrUtils.lowerCase(SBAWSDataStorage.getNodeInnerXML(Node));
				if (SBUtils.compareStr(S, "enabled") != 0) 
					if (SBUtils.compareStr(S, "suspended") != 0) 
					throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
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

    /**
     * Disabled cannot be requested and throws before any request; Enabled and Suspended each
     * produce their own Status element.
     */
    public final void setBucketVersioning(String BucketName, TSBAWSS3BucketVersioning Value, TElStringList Headers) {
        
		String Prefix = "";
		String Xml = "";
		int Code = 0;
		
		if (Value == TSBAWSS3BucketVersioning.bvDisabled)
			throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_VERSIONING_DISABLED,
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

    /**
     * Appends each TopicConfiguration's Topic and Event text to Topics and Events at the same
     * positions; the lists are not cleared first.
     */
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
				throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
			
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

//===========================================================================
// This class allows access to AWS S3 cloud storage.
//===========================================================================
    
    
    
    public final void setBucketNotificationConfiguration(String BucketName, TElStringList Topics, TElStringList Events)
    {
        setBucketNotificationConfiguration(BucketName, Topics, Events, null);
    }
    
    public final void setBucketNotificationConfiguration(TElAWSS3DataStorageBucket Bucket, TElStringList Topics, TElStringList Events)
    {
        setBucketNotificationConfiguration(Bucket.getName(), Topics, Events, null);
    }
    
    /**
     * Topics and Events must have the same count, and pairs are matched by index. With zero
     * entries an empty NotificationConfiguration element is sent; a count mismatch throws
     * SB_CLOUD_ERROR_BAD_NOTIFY_CONFIG before any request.
     */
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
        if (Events.getCount() == Topics.getCount())
        {
            if (Topics.getCount() <= 0)
                Xml = "<NotificationConfiguration />";
            else
            {
                Xml = "<NotificationConfiguration>";
                for (I = 0; I <= Topics.getCount() - 1; I++)
                {
                    Xml = Xml + "<TopicConfiguration>" + "<Topic>" + Topics.getString(I) + "</Topic>" + "<Event>" + Events.getString(I) + "</Event>" + "</TopicConfiguration>";
                }
                
                Xml = Xml + "</NotificationConfiguration>";
            }
            
            // The V4 payload hash is taken from the XML actually sent.
            prepareHTTPRequest("PUT", BucketName, "/", "?notification", "", "", SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, Xml), Headers, FUseVersion4Signatures, null);
            Prefix = getHTTPPrefix();
            try
            {
                Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, "/", "?notification"), Xml);
            }
            finally
            {
                finalizeHTTPRequest();
            }
            
            if (Code != 200)
                raiseServerError(Code);
        }
        else
            throw new EElAWSS3DataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_NOTIFY_CONFIG, "Bad notification configuration");
            
        
    }
    
    public final void getBucketWebSiteConfiguration(String BucketName, TSBString IndexDocument, TSBString ErrorDocument)
    {
        getBucketWebSiteConfiguration(BucketName, IndexDocument, ErrorDocument, null);
    }
    
    public final void getBucketWebSiteConfiguration(TElAWSS3DataStorageBucket Bucket, TSBString IndexDocument, TSBString ErrorDocument)
    {
        getBucketWebSiteConfiguration(Bucket.getName(), IndexDocument, ErrorDocument, null);
    }
    
    /**
     * Both outputs are reset to "" before parsing, so a missing element leaves an empty string;
     * the index document comes from Suffix and the error document from Key.
     */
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
        
        if (Code != 200)
            raiseServerError(Code);
            
        // The outputs are reset only after a 200, so a failed request leaves them untouched.
        TSBString.assign("").fpcDeepCopy(IndexDocument);
        TSBString.assign("").fpcDeepCopy(ErrorDocument);
        Doc = new TElXMLDOMDocument();
        try
        {
            FOutputStream.setPosition(0);
            Doc.loadFromStream(FOutputStream, false, (short) 4, "utf-8", false);
            if (SBUtils.compareStr(Doc.getDocumentElement().getLocalName(), "WebsiteConfiguration") != 0)
                throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
                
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
    
    /**
     * Sends both documents in one WebsiteConfiguration body; the values are inserted without
     * escaping.
     */
    public final void setBucketWebSiteConfiguration(String BucketName, String IndexDocument, String ErrorDocument, TElStringList Headers)
    {
        String Prefix;
        String Xml;
        int Code;
        
        Prefix = "";
        Xml = "";
        Code = 0;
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
        
        // 200 and 204 both count as success.
        if (Code != 200 && Code != 204)
            raiseServerError(Code);
    }
    
    public final void listBuckets(TElStringList Buckets)
    {
        listBuckets(Buckets, null);
    }
    
    /**
     * Lists the account's buckets and appends their names to Buckets; the request has no bucket,
     * so the URL is "<scheme><base>/".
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
            
        // A temporary bucket list receives the parsed entries and is freed after the names are
        // copied.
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
     * Parses the bucket list straight into the caller's list, including the owner fields.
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
     * Returns the bucket names as an array sized to the list count.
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
     * The shared response buffer, whose contents are replaced by the next request.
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
    
    /**
     * Headers of the most recent response, as copied by finalizeHTTPRequest.
     */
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
     * With V4 signing on, any value other than 28932 makes calculateAuthValueV4 throw while
     * headers are prepared.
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
    
    /**
     * Changes which metadata entry dsGetSecMetadata decodes and which header writes and copies
     * use.
     */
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
     * Values under 5242880 are raised to that minimum when used.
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
    
    /**
     * Known sizes at or above this value, and unknown sizes, are uploaded in parts.
     */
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
    
    /**
     * Applies to multipart part uploads only.
     */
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
    
    /**
     * Bits are tested against the SBAWSDataStorage awsopt* constants.
     */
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
        // Read by composeResourceURL on every request.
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
    
    /**
     * Changes only the region in the V4 scope; FBaseURL and FRegion stay as they are.
     */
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
    
    public TSBAWSS3BeforeRequestSigningEvent getOnBeforeRequestSigning()
    {
        TSBAWSS3BeforeRequestSigningEvent result = new TSBAWSS3BeforeRequestSigningEvent();
        FOnBeforeRequestSigning.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnBeforeRequestSigning(TSBAWSS3BeforeRequestSigningEvent Value)
    {
        // The event is copied into the existing field object, which prepareHTTPRequest checks
        // before legacy signing.
        Value.fpcDeepCopy(FOnBeforeRequestSigning);
    }

    static {
        // Fills the tables that validateBucketName and composeResourceURL use: the first 36
        // entries of AlphabetBaseExt repeat AlphabetBase, and its last 26 match UPPERCASE_ALPHABET
        // in the same order.
        AlphabetBase[0] = (char)97;
        AlphabetBase[1] = (char)98;
        AlphabetBase[2] = (char)99;
        AlphabetBase[3] = (char)100;
        AlphabetBase[4] = (char)101;
        AlphabetBase[5] = (char)102;
        AlphabetBase[6] = (char)103;
        AlphabetBase[7] = (char)104;
        AlphabetBase[8] = (char)105;
        AlphabetBase[9] = (char)106;
        AlphabetBase[10] = (char)107;
        AlphabetBase[11] = (char)108;
        AlphabetBase[12] = (char)109;
        AlphabetBase[13] = (char)110;
        AlphabetBase[14] = (char)111;
        AlphabetBase[15] = (char)112;
        AlphabetBase[16] = (char)113;
        AlphabetBase[17] = (char)114;
        AlphabetBase[18] = (char)115;
        AlphabetBase[19] = (char)116;
        AlphabetBase[20] = (char)117;
        AlphabetBase[21] = (char)118;
        AlphabetBase[22] = (char)119;
        AlphabetBase[23] = (char)120;
        AlphabetBase[24] = (char)121;
        AlphabetBase[25] = (char)122;
        AlphabetBase[26] = (char)48;
        AlphabetBase[27] = (char)49;
        AlphabetBase[28] = (char)50;
        AlphabetBase[29] = (char)51;
        AlphabetBase[30] = (char)52;
        AlphabetBase[31] = (char)53;
        AlphabetBase[32] = (char)54;
        AlphabetBase[33] = (char)55;
        AlphabetBase[34] = (char)56;
        AlphabetBase[35] = (char)57;
        AlphabetBaseExt[0] = (char)97;
        AlphabetBaseExt[1] = (char)98;
        AlphabetBaseExt[2] = (char)99;
        AlphabetBaseExt[3] = (char)100;
        AlphabetBaseExt[4] = (char)101;
        AlphabetBaseExt[5] = (char)102;
        AlphabetBaseExt[6] = (char)103;
        AlphabetBaseExt[7] = (char)104;
        AlphabetBaseExt[8] = (char)105;
        AlphabetBaseExt[9] = (char)106;
        AlphabetBaseExt[10] = (char)107;
        AlphabetBaseExt[11] = (char)108;
        AlphabetBaseExt[12] = (char)109;
        AlphabetBaseExt[13] = (char)110;
        AlphabetBaseExt[14] = (char)111;
        AlphabetBaseExt[15] = (char)112;
        AlphabetBaseExt[16] = (char)113;
        AlphabetBaseExt[17] = (char)114;
        AlphabetBaseExt[18] = (char)115;
        AlphabetBaseExt[19] = (char)116;
        AlphabetBaseExt[20] = (char)117;
        AlphabetBaseExt[21] = (char)118;
        AlphabetBaseExt[22] = (char)119;
        AlphabetBaseExt[23] = (char)120;
        AlphabetBaseExt[24] = (char)121;
        AlphabetBaseExt[25] = (char)122;
        AlphabetBaseExt[26] = (char)48;
        AlphabetBaseExt[27] = (char)49;
        AlphabetBaseExt[28] = (char)50;
        AlphabetBaseExt[29] = (char)51;
        AlphabetBaseExt[30] = (char)52;
        AlphabetBaseExt[31] = (char)53;
        AlphabetBaseExt[32] = (char)54;
        AlphabetBaseExt[33] = (char)55;
        AlphabetBaseExt[34] = (char)56;
        AlphabetBaseExt[35] = (char)57;
        AlphabetBaseExt[36] = (char)65;
        AlphabetBaseExt[37] = (char)66;
        AlphabetBaseExt[38] = (char)67;
        AlphabetBaseExt[39] = (char)68;
        AlphabetBaseExt[40] = (char)69;
        AlphabetBaseExt[41] = (char)70;
        AlphabetBaseExt[42] = (char)71;
        AlphabetBaseExt[43] = (char)72;
        AlphabetBaseExt[44] = (char)73;
        AlphabetBaseExt[45] = (char)74;
        AlphabetBaseExt[46] = (char)75;
        AlphabetBaseExt[47] = (char)76;
        AlphabetBaseExt[48] = (char)77;
        AlphabetBaseExt[49] = (char)78;
        AlphabetBaseExt[50] = (char)79;
        AlphabetBaseExt[51] = (char)80;
        AlphabetBaseExt[52] = (char)81;
        AlphabetBaseExt[53] = (char)82;
        AlphabetBaseExt[54] = (char)83;
        AlphabetBaseExt[55] = (char)84;
        AlphabetBaseExt[56] = (char)85;
        AlphabetBaseExt[57] = (char)86;
        AlphabetBaseExt[58] = (char)87;
        AlphabetBaseExt[59] = (char)88;
        AlphabetBaseExt[60] = (char)89;
        AlphabetBaseExt[61] = (char)90;
        AlphabetEx[0] = (char)46;
        AlphabetEx[1] = (char)45;
        UPPERCASE_ALPHABET[0] = (char)65;
        UPPERCASE_ALPHABET[1] = (char)66;
        UPPERCASE_ALPHABET[2] = (char)67;
        UPPERCASE_ALPHABET[3] = (char)68;
        UPPERCASE_ALPHABET[4] = (char)69;
        UPPERCASE_ALPHABET[5] = (char)70;
        UPPERCASE_ALPHABET[6] = (char)71;
        UPPERCASE_ALPHABET[7] = (char)72;
        UPPERCASE_ALPHABET[8] = (char)73;
        UPPERCASE_ALPHABET[9] = (char)74;
        UPPERCASE_ALPHABET[10] = (char)75;
        UPPERCASE_ALPHABET[11] = (char)76;
        UPPERCASE_ALPHABET[12] = (char)77;
        UPPERCASE_ALPHABET[13] = (char)78;
        UPPERCASE_ALPHABET[14] = (char)79;
        UPPERCASE_ALPHABET[15] = (char)80;
        UPPERCASE_ALPHABET[16] = (char)81;
        UPPERCASE_ALPHABET[17] = (char)82;
        UPPERCASE_ALPHABET[18] = (char)83;
        UPPERCASE_ALPHABET[19] = (char)84;
        UPPERCASE_ALPHABET[20] = (char)85;
        UPPERCASE_ALPHABET[21] = (char)86;
        UPPERCASE_ALPHABET[22] = (char)87;
        UPPERCASE_ALPHABET[23] = (char)88;
        UPPERCASE_ALPHABET[24] = (char)89;
        UPPERCASE_ALPHABET[25] = (char)90;
    }

}
