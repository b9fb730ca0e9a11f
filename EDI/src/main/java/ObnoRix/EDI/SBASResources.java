/*
 * Collects the English message text for errors met while building and checking EDI messages over
 * AS1, AS2 and AS3: opening files, choosing encryption, signature and compression settings,
 * assembling headers, and handling receipts and disposition reports. Each entry is a public static
 * final String that callers read straight from the class, and many are patterns for String.format,
 * where %s takes the offending value and %d a number. Because these are compile-time constants,
 * the Java compiler copies their text into every class that refers to them, so a changed message
 * only shows up in callers that are recompiled.
 */
package ObnoRix.EDI;

/**
 * Holds only constant fields, with no methods or state; being final it cannot be subclassed,
 * though nothing here stops it from being instantiated.
 */
public final class SBASResources
{
	/**
	 * The file messages take the path as their single %s argument, so formatting this one with
	 * "in.edi" gives "Cannot open input file: in.edi".
	 */
	public static final String SASErrorCannotOpenInputFile = "Cannot open input file: %s";
	public static final String SASErrorCannotOpenOutputFile = "Cannot open output file: %s";
	public static final String SASErrorInvalidEncryptionAlgorithm = "Invalid encryption algorithm: %d (0x%0:.4x)";
	public static final String SASErrorInvalidSignatureDigestAlgorithm = "Invalid signature digest algorithm: %d (0x%0:.4x)";
	/**
	 * Takes the rejected length as %d. The 32 to 256 range and the multiple-of-8 advice exist here
	 * only as wording, since nothing in this class checks them, so the text has to be kept in step
	 * with whatever check reports it.
	 */
	public static final String SASErrorInvalidBitsNumber = "Invalid key length: %d. Value must be between 32 and 256 and should be multiple of 8";
	/**
	 * The %s argument names the header scopes that failed, already joined into one string by the
	 * caller.
	 */
	public static final String SASErrorHeaderAssemblingFailed = "Failed to assemble a message header. Scopes: %s";
	/**
	 * The escaped \' sequences are plain apostrophes in a Java string literal, so the value
	 * appears between single quotes, as in "The file 'a.txt' does not exist".
	 */
	public static final String SASErrorFileNotExists = "The file \'%s\' does not exist";
	public static final String SASErrorInvalidSMIMEType = "\'%s\' is invalid or not supported SMIME type";
	public static final String SASErrorInvalidEncryptionTransferEncoding = "\'%s\' is invalid or not supported transfer encoding for encrypted data";
	public static final String SASErrorInvalidCompressionTransferEncoding = "\'%s\' is invalid or not supported transfer encoding for compressed data";
	public static final String SASErrorInvalidEncryptionDisposition = "\'%s\' is invalid or not supported disposition for encrypted data";
	public static final String SASErrorInvalidContentType = "\'%s\' is not a valid content type";
	public static final String SASErrorInvalidContentDisposition = "\'%s\' is invalid or not supported disposition";
	public static final String SASErrorInvalidFileCreationDate = "\'%s\' is not valid file creation date";
	public static final String SASErrorInvalidFileModificationDate = "\'%s\' is not valid file modification date";
	public static final String SASErrorInvalidContentTransferEncoding = "\'%s\' is invalid or not supported transfer encoding";
	public static final String SASErrorInvalidReceiptSignatureProtocol = "\'%s\' is not a valid receipt signature protocol";
	public static final String SASErrorInvalidReceiptSignatureProtocolRequirement = "\'%s\' is not a valid receipt signature protocol requirement";
	public static final String SASErrorInvalidReceiptDigestAlgorithm = "\'%s\' is not a valid receipt digest algorithm";
	public static final String SASErrorInvalidReceiptDigestAlgorithmRequirement = "\'%s\' is not a valid receipt digest algorithm requirement";
	public static final String SASErrorInvalidSignatureProtocol = "\'%s\' is not a valid signature protocol";
	public static final String SASErrorInvalidSignatureMicAlg = "\'%s\' is not a valid signature digest algorithm";
	public static final String SASErrorDecryptionFailed = "Message decryption failed with error code: 0x%.4x";
	public static final String SASErrorInvalidReportType = "\'%s\' is not a valid report type";
	public static final String SASErrorInvalidDispositionActionMode = "\'%s\' is not a valid report action mode";
	public static final String SASErrorInvalidDispositionSendingMode = "\'%s\' is not a valid report sending mode";
	public static final String SASErrorInvalidDispositionStatus = "\'%s\' is not a valid report status";
	public static final String SASErrorInvalidDispositionModifier = "\'%s\' is not a valid report modifier";
	public static final String SASErrorDecompressionFailed = "Message decompression failed with error code: 0x%.4x";
	public static final String SASErrorInvalidCompressionDisposition = "\'%s\' is invalid or not supported disposition for compressed data";
	/**
	 * The AS2 and AS3 entries begin with the header field name (AS2From, AS2To, AS2Version,
	 * AS3From, AS3To or AS3Version), so the message shows which field held the bad value.
	 */
	public static final String SAS2ErrorInvalidOriginator = "AS2From: \'%s\' is not a valid AS2 name";
	public static final String SAS2ErrorInvalidRecipient = "AS2To: \'%s\' is not a valid AS2 name";
	public static final String SAS2ErrorInvalidVersion = "AS2Version: \'%s\' is invalid or not supported AS2 protocol version";
	public static final String SAS3ErrorInvalidOriginator = "AS3From: \'%s\' is not a valid AS3 name";
	public static final String SAS3ErrorInvalidRecipient = "AS3To: \'%s\' is not a valid AS3 name";
	public static final String SAS3ErrorInvalidVersion = "AS3Version: \'%s\' is not a valid AS3 protocol version";
	/**
	 * From here to the end of the class no message contains a percent sign or takes arguments;
	 * each one reports a setting that was missing or a step that could not be completed, and can
	 * be shown as it stands.
	 */
	public static final String SASErrorNoReceiptTarget = "No receipt request destination address or URL specified";
	public static final String SASErrorNoEncryptingCertificates = "No certificates for encryption specified";
	public static final String SASErrorNoSigningCertificates = "No certificates for signing specified";
	public static final String SASErrorSigningFailed = "Failed to sign data";
	public static final String SASErrorVerificationFailed = "Failed to verify signatures";
	public static final String SASErrorEncryptionFailed = "Failed to encrypt data";
	public static final String SASErrorInternal = "Internal error";
	public static final String SASErrorNoOutputStream = "There is no output stream specified";
	public static final String SASErrorInvalidMessageHeader = "Invalid message header";
	public static final String SASErrorInvalidMessageHeaderCharset = "Invalid charset in message header";
	public static final String SASErrorInvalidMessageDate = "Invalid message date";
	public static final String SASErrorNoVersion = "No protocol version specified";
	public static final String SASErrorNoMessageID = "No message ID specified";
	public static final String SASErrorNoSMIMEType = "No SMIME type specified";
	public static final String SASErrorNoEncryptionTransferEncoding = "No transfer encoding specified for encrypted message";
	public static final String SASErrorNoCompressionTransferEncoding = "No transfer encoding specified for compressed message";
	public static final String SASErrorNoEncryptionDisposition = "No disposition specified for encrypted message";
	public static final String SASErrorNoContentType = "No content type specified";
	public static final String SASErrorNoContentDisposition = "No content disposition specified";
	public static final String SASErrorNoFileName = "No file name specified";
	public static final String SASErrorNoFileCreationTime = "No file creation time specified";
	public static final String SASErrorNoFileModificationTime = "No file modification time specified";
	public static final String SASErrorNoContentTransferEncoding = "No content transfer encoding specified";
	/**
	 * Covers the receipt request options as a whole, while the entries that follow each name one
	 * receipt setting that is missing.
	 */
	public static final String SASErrorInvalidReceiptRequestOptions = "Receipt request options cannot be recognized";
	public static final String SASErrorNoReceiptSignatureProtocol = "No receipt signature protocol specified";
	public static final String SASErrorNoReceiptSignatureProtocolRequirement = "No receipt signature protocol requirement specified";
	public static final String SASErrorNoReceiptDigestAlgorithm = "No supported receipt digest algorithm specified";
	public static final String SASErrorNoReceiptDigestAlgorithmRequirement = "No receipt digest algorithm requirement specified";
	public static final String SASErrorNoSignatureProtocol = "No signature protocol specified for signed message";
	public static final String SASErrorNoSignatureMicAlg = "No signature digest algorithm specified for signed message";
	/**
	 * The boundary messages cover the separator line of multipart content, one for signed messages
	 * and one for reports.
	 */
	public static final String SASErrorNoSignatureBoundary = "No boundary line specified for multipart message";
	public static final String SASErrorErrorsAssemblingFailed = "Faile to asseble errors information";
	public static final String SASErrorNoReportBoundary = "No boundary line specified for multipart report";
	public static final String SASErrorInvalidReportDispositionFormat = "Invalid report disposition field format";
	/**
	 * The empty-field messages come in pairs per protocol: SAS1 names the plain From and To
	 * fields, SAS2 the AS2 fields and SAS3 the AS3 fields, so a caller picks the pair that matches
	 * the protocol it is building.
	 */
	public static final String SAS1ErrorEmptyOriginator = "From field cannot be empty";
	public static final String SAS1ErrorEmptyRecipient = "To field cannot be empty";
	public static final String SAS2ErrorEmptyOriginator = "AS2From field cannot be empty";
	public static final String SAS2ErrorEmptyRecipient = "AS2To field cannot be empty";
	public static final String SAS3ErrorEmptyOriginator = "AS3From field cannot be empty";
	public static final String SAS3ErrorEmptyRecipient = "AS3To field cannot be empty";
	public static final String SASErrorInvalidMessageCharset = "Invalid charset in message";
	public static final String SASErrorInvalidMessageFormat = "Invalid message format";
	public static final String SASErrorNoReportType = "Report type is not specified";
	/**
	 * The range of 1 to 9 is stated only in the text; as with the key-length bounds, no code in
	 * this class enforces it.
	 */
	public static final String SASErrorInvalidCompressionLevel = "Compression level must be between 1 (lowest) and 9 (highest)";
	public static final String SASErrorNoCompressionDisposition = "No disposition specified for compressed message";
}
