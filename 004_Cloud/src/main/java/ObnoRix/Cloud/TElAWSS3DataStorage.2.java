package ObnoRix.Cloud;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import org.freepascal.rtl.system;

public class TElAWSS3DataStorage extends TElCustomDataStorage {

	protected TElHTTPSClient FHTTPClient;
	protected String FAccessKey;

	/**
	 * Feeds method, Content-MD5, content type, date, the x-amz- headers, then bucket, resource and
	 * subresource into an HMAC keyed by FAccessKey. Returns the base64 of the result.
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
			hmac = new TElHMACKeyMaterial(null);
			currentBufferValue = SBUtils.bytesOfString(FAccessKey);
			hmac.setKey(currentBufferValue);
			
			// 29441 selects the HMAC algorithm used for the signature
			hash1 = new TElHashFunction(29441, hmac);
			try { 
				buffer = SBUtils.bytesOfString(method);
				hash1.update(buffer);
				
				byte[][] toReleaseBuffer1 = new byte[1][];
				toReleaseBuffer1[0] = buffer;		
				SBUtils.releaseArray(toReleaseBuffer1);
				buffer = toReleaseBuffer1[0];
				
				// Each fixed field ends with LF even when empty, so the fields keep their
				// positions and an absent Content-MD5 yields an empty line.
				hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));
				
				if (((contentmd5 == null) ? 0 : contentmd5.length()) > 0){
					buffer = SBUtils.bytesOfString(contentmd5);
					hash1.update(buffer);					
					
					byte[][] toReleaseBuffer2 = new byte[1][];
					toReleaseBuffer2[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer2);
					buffer = toReleaseBuffer2[0];					
				}

				hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));
				
				// Content type, date and custom headers are read from the client's request
				// parameters, so they must be set before this is called.
				if (((((TElHTTPParams)FHTTPClient.getRequestParameters()).getContentType() == null) ? 0 : ((TElHTTPParams) FHTTPClient.getRequestParameters()).getContentType().length()) > 0){
					buffer = SBUtils.bytesOfString(((TElHTTPParams)FHTTPClient.getRequestParameters()).getContentType());
					hash1.update(buffer);
					
					byte[][] toReleaseBuffer3 = new byte[1][];
					toReleaseBuffer3[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer3);
					buffer = toReleaseBuffer3[0];
				}

				hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));

				line =  TElHTTPUtils.dateTimeToHTTPTime(((TElHTTPParams)FHTTPClient.getRequestParameters()).getDate());
				buffer = SBUtils.bytesOfString(line);
				hash1.update(buffer);
				
				byte[][] toReleaseBuffer4 = new byte[1][];
				toReleaseBuffer4[0] = buffer;		
				SBUtils.releaseArray(toReleaseBuffer4);
				buffer = toReleaseBuffer4[0];
				
				hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));

				headers = new TElStringList();
				try {
					// Collect x-amz- headers tagged with their original index, so that sorting keeps repeated headers in order
					for (i = 0; i < ((TElHTTPParams)FHTTPClient.getRequestParameters()).getCustomHeaders().getCount(); i++){						
						header =  ((TElHTTPParams)FHTTPClient.getRequestParameters()).getCustomHeaders().getString(i);
						
						String[] toReleaseName2 = new String[1];
						String[] toReleaseValue2 = new String[1];
						
						// Splits at ':' (58); a header without a colon is left out of the
						// signature.
						boolean splitResult = SBStrUtils.stringSplitPV(header, toReleaseName2, toReleaseValue2, (char) (58));
						
						name = toReleaseName2[0];
						value = toReleaseValue2[0];
						
						if ((splitResult)){							
							// The name is trimmed on both sides but the value only at its start,
							// so trailing spaces in a value are signed.
							name =  SBStrUtils.stringTrim(name);
							value =  SBStrUtils.stringTrimStart(value);
							// String indexes here are 1-based, so 0 means "x-amz-" was not found.
							if ( SBStrUtils.stringIndexOf(name, "x-amz-") >= 1) {
								String[] toReleaseString = new String[1];
								toReleaseString[0] = line;								
								
								String[] leftValue = new String[5];
								leftValue[0] = name;
								leftValue[1] = "[";
								// The index is written as 4 hex digits so every tag has the same
								// width, e.g. header 10 becomes "[000A]".
								leftValue[2] = SBUtils.intToHex(i, 4);
								leftValue[3] = "]:";
								leftValue[4] = value;
								
								system.fpc_unicodestr_concat_multi(toReleaseString, leftValue);									
								line = toReleaseString[0];
								headers.add(line);
							}
						}
					}
					
					headers.sort();
					prevname = "";
					prevheader = "";
					for (i = 0; i < headers.getCount(); i++){						
						line =  headers.getString(i);
						header =  headers.getString(i);
						String[] toReleaseName1 = new String[1];
						String[] toReleaseValue1 = new String[1];
						
						boolean splitResult1 = SBStrUtils.stringSplitPV(header, toReleaseName1, toReleaseValue1, (char) (58));
						
						name = toReleaseName1[0];
						value = toReleaseValue1[0];
						
						if ((splitResult1)){

							// 91 is '['.
							p =  SBStrUtils.stringIndexOf(name, (char) (91));
							// Drops the "[index]" tag: for "x-amz-meta-a[0003]" the '[' is at
							// 1-based position 13, so the first 12 characters, "x-amz-meta-a",
							// remain.
							name =  SBStrUtils.stringSubstring(name, 1, p - 1);
							// After sorting, equal names sit together in their original order. A
							// new name flushes the pending line, and a repeated name appends its
							// value, so values 1 and 2 of x-amz-meta-a give "x-amz-meta-a:1,2".
							if ( SBUtils.compareStr(name, prevname) != 0) {																
								
								// This is empty only before the first header, so nothing is
								// written for it.
								if (((prevheader == null) ? 0 : prevheader.length()) > 0){
									buffer = SBUtils.bytesOfString(prevheader);
									hash1.update(buffer);									
									
									byte[][] toReleaseBuffer5 = new byte[1][];
									toReleaseBuffer5[0] = buffer;		
									SBUtils.releaseArray(toReleaseBuffer5);
									buffer = toReleaseBuffer5[0];									
									
									hash1.update(TByteArrayConst.assign(SBConstants.LFByteArray));
								}
								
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
					
					// Flushes the last pending header, which the loop never writes itself.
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
					Object[] toReleaseHeaders = new Object[1];
					toReleaseHeaders[0] = headers;					
					SBUtils.freeAndNil(toReleaseHeaders);
					headers = (TElStringList) toReleaseHeaders[0];
				}				
				
				// The bucket gets a leading '/' only when present. Resource and subresource follow
				// with no separator, e.g. bucket "b" and resource "/k" give "/b/k".
				if (((bucketstring == null) ? 0 : bucketstring.length()) > 0) {
					hash1.update(TByteArrayConst.assign(SBConstants.SlashByteArray));
					buffer = SBUtils.bytesOfString(bucketstring);
					hash1.update(buffer);					
					
					byte[][] toReleaseBuffer5 = new byte[1][];
					toReleaseBuffer5[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer5);
					buffer = toReleaseBuffer5[0];					
				}

				if (((resource == null) ? 0 : resource.length()) > 0) {
					buffer = SBUtils.bytesOfString(resource);
					hash1.update(buffer);					
					
					byte[][] toReleaseBuffer1b = new byte[1][];
					toReleaseBuffer1b[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer1b);
					buffer = toReleaseBuffer1b[0];					
				}

				if (((subresource == null) ? 0 : subresource.length()) > 0) {
					buffer = SBUtils.bytesOfString(subresource);
					hash1.update(buffer);					
					
					byte[][] toReleaseBuffer2 = new byte[1][];
					toReleaseBuffer2[0] = buffer;		
					SBUtils.releaseArray(toReleaseBuffer2);
					buffer = toReleaseBuffer2[0];					
				}				

				hash = hash1.finish();
				result =  SBEncoding.base64EncodeArray(hash, false);
				
				byte[][] toReleaseHashBuffer = new byte[1][];
				toReleaseHashBuffer[0] = hash;		
				SBUtils.releaseArray(toReleaseHashBuffer);
				hash = toReleaseHashBuffer[0];				
            
			} finally {
				// hash1 is freed before hmac, which it was created with.
				Object[] toReleaseHash = new Object[1];
				toReleaseHash[0] = hash1;					
				SBUtils.freeAndNil(toReleaseHash);
				hash1 = (TElHashFunction) toReleaseHash[0];
			}            
        
		} finally {
			Object[] toReleaseHmac = new Object[1];
			toReleaseHmac[0] = hmac;					
			SBUtils.freeAndNil(toReleaseHmac);
			hmac = (TElHMACKeyMaterial) toReleaseHmac[0];
		} 
		  
		return result;
		
	}
}
