/*
 * Holds the error and status texts for the Windows Azure storage classes, plus one stateless
 * helper that reads the text content of an XML DOM node.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * The constants are package-private, but getNodeText is public and so can be called from outside
 * ObnoRix.Cloud.
 */
public final class SBWinAzureDataStorage {
	final static String SHTTPClientNotFound = "HTTP client not found";
	final static String SUnexpectedMessage = "Unexpected message";
	final static String SContainerDoesNotExist = "Container does not exist";
	final static String SNotImplemented = "Not implemented";
	final static String SAzureStorageNotFound = "Windows Azure storage component not found";
	final static String SBadParameters = "Bad parameters";
	final static String SObjectAlreadyExists = "Object already exists";
	final static String SUnsupportedOperation = "Unsupported operation";
	final static String SCanUseCRCCheckOnlyInPassthroughMode = "CRC checking is only supported in passthrough mode";
	final static String SBadDataLength = "Bad data length";
	final static String SInvalidContainerName = "Invalid container name";
	final static String SInvalidBlobName = "Invalid blob name";
	final static String SOperationInterruptedByUser = "Operation interrupted by user";
	final static String SInvalidContainerAccessLevel = "Invalid container access level";
	final static String SBadExpiryTime = "Bad expiry time";
	final static String SListingHasBeenCompleted = "Listing has been completed by previous calls";
	final static String SCopyOperationAbortedOrFailed = "Copy operation aborted or failed";
	final static String SCopyOperationTimedOut = "Copy operation timed out";
	final static String SAttemptToAccessMetadataFilesInEmbMDMode = "An attempt to access external metadata objects was performed while in embedded metadata mode";
	final static String SEmptyAccountName = "AccountName must not be empty";
	/**
	 * The two format templates: this one takes an integer code and a string message; the next
	 * takes an integer code, then three strings for message, request id and host id.
	 */
	final static String SHTTPRequestFailed = "HTTP request failed with code %d, message is %s";
	final static String SOperationFailed = "Operation failed. Error code: %d, message: %s, request id: %s, host id: %s.";

	/**
	 * Yields SBStrUtils.EmptyString for any node that is not a TElXMLDOMElement, including null,
	 * because instanceof is false for null; for an element it returns getTextContent() unchanged.
	 */
	public static final String getNodeText(TElXMLDOMNode XmlNode) {
		String result = "";

		if (!(XmlNode instanceof TElXMLDOMElement)) {
			result = SBStrUtils.EmptyString;
		} else {
			result = ((TElXMLDOMElement)XmlNode).getTextContent();
		}

		return result;
	}
}
