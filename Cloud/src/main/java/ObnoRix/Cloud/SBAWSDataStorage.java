/*
 * Shared helpers and constants for the S3 storage code. The option values are bit flags, the
 * strings are error messages, and two of those messages are printf-style formats. getNodeInnerXML
 * extracts the text under an XML node only when the node has no children other than text and
 * entity references. copyStreamAndCalculateHashes streams up to Count bytes in 64 KiB chunks into
 * an optional destination while feeding up to two hash functions, then rewinds the source.
 * calculateStringHash hashes a string's bytes in one call.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMEntityReference;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMText;

import org.freepascal.rtl.system;

/**
 * The option values 1, 2 and 4 each use a separate bit, so callers can OR them into one mask.
 */
public final class SBAWSDataStorage {

  /**
   *List content in detailed mode.
   */
  public static int awsoptDetailedList = 1;

  /**
   *Use HEAD requests.
   */
  public static int awsoptUseHeadRequests = 2;

  /**
   *Allow liberal bucket naming.
   */
  public static int awsoptLiberalBucketNaming = 4;

  static final String SHTTPClientNotFound = "HTTP client not found";

  static final String SInvalidBucketName = "Invalid bucket name";

  static final String SInvalidKeyName = "Invalid key name";

  static final String SUnexpectedMessage = "Unexpected message";

  static final String SAWSS3StorageNotFound = "AWS S3 data storage component not found";

  static final String SUnsupportedOperation = "Unsupported operation";

  static final String SBadParameters = "Bad parameters";

  static final String SUseDSRawReadBlockInstead = "Use DSRawReadBlock() method instead";

  static final String SCanUseCRCCheckOnlyInPassthroughMode = "CRC check can be only used in passthrough mode";

  static final String SObjectAlreadyExists = "Object already exists";

  static final String SBucketDoesNotExist = "Bucket does not exist";

  static final String SNotImplemented = "Not implemented";

  static final String SOperationInterruptedByUser = "Operation interrupted by user";

  static final String SDisabledVersioningCannotBeSet = "\"Disabled\" versioning type cannot be applied to buckets";

  static final String SBadNotificationConfiguration = "Bad notification configuration";

  static final String SListingHasBeenCompleted = "Listing has been completed by previous calls";

  static final String SAttemptToAccessMetadataFilesInEmbMDMode = "An attempt to access external metadata objects was performed while in embedded metadata mode";

  static final String SUnsupportedHashAlgorithm = "Unsupported hash algorithm";

  /**
   * Takes an int code followed by two strings, in that order.
   */
  static final String SHTTPRequestFailed = "HTTP request failed with code %d, message is %s %s";

  /**
   * Takes an int code followed by three strings: message, request id and host id.
   */
  static final String SOperationFailed = "Operation failed. Error code: %d, message: %s, request id: %s, host id: %s.";

  /**
   * Returns "" for a null node or for any node with a child that is neither text nor an entity
   * reference; for example, an element holding a nested element gives "".
   */
  public static final String getNodeInnerXML(TElXMLDOMNode XmlNode) {
    String result = "";
    int I = 0;
    result = "";
    if (XmlNode == null) {
    	return result;
    }
    if (XmlNode.getChildNodes() != null) {
    	// With no children, getLength() is 0, so _stop1 is -1 and the guard on the next line skips
    	// the loop; the extra test against Integer.MIN_VALUE stops the increment from wrapping.
    	int _stop1 = XmlNode.getChildNodes().getLength() - 1;
    	I = 0;
    	if (I <= _stop1) do {
    		if (!((Object) XmlNode.getChildNodes().getItem(I) instanceof TElXMLDOMText) && !((Object) XmlNode.getChildNodes().getItem(I) instanceof TElXMLDOMEntityReference)) {
    			return result;
    		}
    	} while (I != _stop1 && ++I != Integer.MIN_VALUE);
    }
    // Non-elements build the result by appending each child's node value in order; elements
    // instead use getTextContent().
    if (!(XmlNode instanceof TElXMLDOMElement)) {
    	if (XmlNode.getChildNodes() != null) {
    		int _stop2 = XmlNode.getChildNodes().getLength() - 1;
    		I = 0;
    		if (I <= _stop2) do {
    			if ((Object) XmlNode.getChildNodes().getItem(I) instanceof TElXMLDOMText || (Object) XmlNode.getChildNodes().getItem(I) instanceof TElXMLDOMEntityReference) {
    				String[] holder = new String[1];
    				system.fpc_initialize_array_unicodestring(holder, 0);
    				String[] holder1 = holder;
    				holder1[0] = result;
    				// The concat call writes its result into the holder array, so the new text is
    				// read back from holder1[0].
    				system.fpc_unicodestr_concat(holder1, result, XmlNode.getChildNodes().getItem(I).getNodeValue());
    				result = holder1[0];
    			}
    		} while (I != _stop2 && ++I != Integer.MIN_VALUE);
    	}
    } else {
    	result = ((TElXMLDOMElement) XmlNode).getTextContent();
    }
	return result;
}

  /**
   * Hash1 and Hash2 are out-parameters as one-element arrays, set to empty first, so a failure
   * before the finish calls leaves them empty.
   */
  static final void copyStreamAndCalculateHashes(TElStream SrcStream, long Count, TElStream DestStream, int HashAlg1, int HashAlg2, byte[][] Hash1, byte[][] Hash2) {
  	byte[] Buf = new byte[0];
  	TElHashFunction HF1 = null;
  	TElHashFunction HF2 = null;
  	long OldPos = 0;
  	long Total;
  	long ToRead;
  	long TotalRead;
  	long JustRead;
  	boolean ReadToEnd;
  	Hash1[0] = SBUtils.emptyArray();
  	Hash2[0] = SBUtils.emptyArray();
  	// A Count of zero or less means copy until the source returns no data.
  	if (Count <= 0L) {
  		Total = 0;
  		ReadToEnd = true;
  	} else {
  		Total = Count;
  		ReadToEnd = false;
  	}
  	TotalRead = 0;
  	// The value 32767 turns off this hash; its output then stays empty.
  	if (HashAlg1 == 32767) {
  		HF1 = null;
  	} else {
  		HF1 = new TElHashFunction(HashAlg1, (TElCustomCryptoProvider) null);
  	}
  	try {
  		if (HashAlg2 == 32767) {
  			HF2 = null;
  		} else {
  			HF2 = new TElHashFunction(HashAlg2, (TElCustomCryptoProvider) null);
  		}
  		try {
  			OldPos = SrcStream.getPosition();
  			try {
    				Buf = (byte[])
  						system.fpc_setlength_dynarr_generic(Buf, new byte[65536], false, true);
  				try {
  					do {
  						if (!ReadToEnd) {
  							// The read size is capped at the bytes still owed; for example, Count
  							// 100000 reads 65536 and then 34464 bytes before Total equals
  							// TotalRead.
  							ToRead = SBUtils.min(65536L, Total - TotalRead);
  						} else {
  							ToRead = 65536L;
  						}
  						JustRead = SrcStream.read(Buf, 0, (int) ToRead);
  						TotalRead = TotalRead + JustRead;
  						if (JustRead > 0L) {
  							if (HF1 != null) {
  								HF1.update(Buf, 0, (int) JustRead);
  							}
  							if (HF2 != null) {
  								HF2.update(Buf, 0, (int) JustRead);
  							}
  							// DestStream may be null, in which case the data is only hashed.
  							if (DestStream != null) {
  								DestStream.write(Buf, 0, (int) JustRead);
  							}
  						}
  					} while ((ReadToEnd || Total != TotalRead) && JustRead != 0L);
    				} finally {
    					byte[][] holder = new byte[1][];
    					system.fpc_initialize_array_dynarr(holder, 0);
    					byte[][] holder1 = holder;
    					holder1[0] = Buf;
    					SBUtils.releaseArray(holder1);
    					Buf = holder1[0];
    				}
    			} finally {
  				// The source is put back at its starting position even on failure, so the copy
  				// does not move the caller's stream.
  				SrcStream.setPosition(OldPos);
  			}
  			if (HF2 != null) {
  				// HF2 is finished before the finally block frees it; HF1 is finished later, in the
  				// outer block, after HF2 has been freed.
  				Hash2[0] = HF2.finish();
  			}
  		} finally {
  			Object[] holder = new Object[1];
  			holder[0] = HF2;
  			SBUtils.freeAndNil(holder);
  			HF2 = (TElHashFunction) holder[0];
  		}
  		if (HF1 != null) {
  			Hash1[0] = HF1.finish();
  		}
  	} finally {
  		Object[] holder = new Object[1];
  		holder[0] = HF1;
  		SBUtils.freeAndNil(holder);
  		HF1 = (TElHashFunction) holder[0];
  	}
  }

  /**
   * Hashes the bytes that SBUtils.bytesOfString produces; a null buffer is hashed as zero bytes,
   * and the hash object is freed even if hashing fails.
   */
  static final byte[] calculateStringHash(int HashAlg, String S) {
  	byte[] result = new byte[0];
  	byte[] Buf = new byte[0];
  	Object o = null;
  	TElHashFunction HF = new TElHashFunction(HashAlg, (TElCustomCryptoProvider) null);
  	try {
  		Buf = SBUtils.bytesOfString(S);
  		HF.update(Buf, 0, Buf != null ? Buf.length : 0);
  		result = HF.finish();
  	} finally {
  		Object[] holder = new Object[1];
  		holder[0] = HF;
  		SBUtils.freeAndNil(holder);
  		HF = (TElHashFunction) holder[0];
  	}
  	return result;
  }
}
