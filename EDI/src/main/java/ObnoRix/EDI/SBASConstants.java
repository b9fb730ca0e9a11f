package ObnoRix.EDI;

/**
 * Error codes and MIME string constants used by the AS messaging components.
 */
public final class SBASConstants {
    /**
     * All AS error codes are derived from this base, so they occupy one contiguous block of shorts
     * starting at 0x2700 (9984). These are compile-time constants, so javac copies their values
     * into every class that reads them. Changing the base or any offset takes effect elsewhere
     * only after those classes are recompiled.
     */
    public static final short SB_AS_ERROR_BASE = (short)0x2700;
    /**
     * The internal error uses offset 0, so it is numerically equal to the base itself (0x2700).
     */
    public static final short SB_AS_ERROR_INTERNAL = (short)(SB_AS_ERROR_BASE + 0x0000);
    /**
     * Each code is the base plus a small hex offset. The (short) cast keeps the sum typed as
     * short. It would silently wrap to a negative value only if the sum passed 0x7FFF, which means
     * an offset above 0x58FF. Offsets in this class stay far below that.
     */
    public static final short SB_AS_ERROR_CANNOT_OPEN_INPUT = (short)(SB_AS_ERROR_BASE + 0x0001);
    public static final short SB_AS_ERROR_CANNOT_OPEN_OUTPUT = (short)(SB_AS_ERROR_BASE + 0x0002);
    public static final short SB_AS_ERROR_INVALID_ENCRYPTION_ALGORITHM = (short)(SB_AS_ERROR_BASE + 0x0003);
    public static final short SB_AS_ERROR_INVALID_BITS_NUMBER = (short)(SB_AS_ERROR_BASE + 0x0004);
    /**
     * Declaration order is not numeric order, and offsets are not dense. Check the full list for
     * collisions before picking a value for a new code, rather than adding one to the line above.
     */
    public static final short SB_AS_ERROR_NO_RECEIPT_TARGET = (short)(SB_AS_ERROR_BASE + 0x0005);
    public static final short SB_AS_ERROR_NO_ENCRYPTING_CERTIFICATES = (short)(SB_AS_ERROR_BASE + 0x0006);
    public static final short SB_AS_ERROR_NO_SIGNING_CERTIFICATES = (short)(SB_AS_ERROR_BASE + 0x0007);
    public static final short SB_AS_ERROR_INVALID_ORIGINATOR = (short)(SB_AS_ERROR_BASE + 0x0008);
    public static final short SB_AS_ERROR_INVALID_RECIPIENT = (short)(SB_AS_ERROR_BASE + 0x0009);
    public static final short SB_AS_ERROR_HEADER_ASSEMBLING_FAILED = (short)(SB_AS_ERROR_BASE + 0x000A);
    public static final short SB_AS_ERROR_NO_OUTPUT_STREAM = (short)(SB_AS_ERROR_BASE + 0x000B);
    public static final short SB_AS_ERROR_FILE_NOT_EXISTS = (short)(SB_AS_ERROR_BASE + 0x000C);
    /**
     * The NO_ and INVALID_ names come in pairs for the same header or parameter. Their offsets are
     * usually adjacent, but some pairs are not (content type: 0x0019 and 0x0035).
     */
    public static final short SB_AS_ERROR_INVALID_MESSAGE_HEADER = (short)(SB_AS_ERROR_BASE + 0x000D);
    public static final short SB_AS_ERROR_INVALID_MESSAGE_HEADER_CHARSET = (short)(SB_AS_ERROR_BASE + 0x000E);
    public static final short SB_AS_ERROR_INVALID_MESSAGE_DATE = (short)(SB_AS_ERROR_BASE + 0x000F);
    public static final short SB_AS_ERROR_INVALID_VERSION = (short)(SB_AS_ERROR_BASE + 0x0010);
    public static final short SB_AS_ERROR_NO_VERSION = (short)(SB_AS_ERROR_BASE + 0x0011);
    public static final short SB_AS_ERROR_NO_MESSAGE_ID = (short)(SB_AS_ERROR_BASE + 0x0012);
    public static final short SB_AS_ERROR_NO_SMIME_TYPE = (short)(SB_AS_ERROR_BASE + 0x0013);
    public static final short SB_AS_ERROR_INVALID_SMIME_TYPE = (short)(SB_AS_ERROR_BASE + 0x0014);
    public static final short SB_AS_ERROR_NO_ENCRYPTION_TRANSFER_ENCODING = (short)(SB_AS_ERROR_BASE + 0x0015);
    public static final short SB_AS_ERROR_INVALID_ENCRYPTION_TRANSFER_ENCODING = (short)(SB_AS_ERROR_BASE + 0x0016);
    public static final short SB_AS_ERROR_NO_ENCRYPTION_DISPOSITION = (short)(SB_AS_ERROR_BASE + 0x0017);
    public static final short SB_AS_ERROR_INVALID_ENCRYPTION_DISPOSITION = (short)(SB_AS_ERROR_BASE + 0x0018);
    /**
     * NO_CONTENT_TYPE ends the first unbroken run of offsets, 0x0000 through 0x0019. The next line
     * breaks the sequence, and numbering resumes at 0x001A after it.
     */
    public static final short SB_AS_ERROR_NO_CONTENT_TYPE = (short)(SB_AS_ERROR_BASE + 0x0019);
    /**
     * This code sits at offset 0x0035 (0x2735, 10037), not next to its neighbours. Its value falls
     * between DECRYPTION_FAILED (0x0033) and NO_REPORT_TYPE (0x0036). Moving it to fill the
     * sequence here would shift or duplicate values that other code may already compare against.
     */
    public static final short SB_AS_ERROR_INVALID_CONTENT_TYPE = (short)(SB_AS_ERROR_BASE + 0x0035);
    public static final short SB_AS_ERROR_NO_CONTENT_DISPOSITION = (short)(SB_AS_ERROR_BASE + 0x001A);
    public static final short SB_AS_ERROR_INVALID_CONTENT_DISPOSITION = (short)(SB_AS_ERROR_BASE + 0x001B);
    public static final short SB_AS_ERROR_NO_FILE_NAME = (short)(SB_AS_ERROR_BASE + 0x001C);
    public static final short SB_AS_ERROR_NO_FILE_CREATION_DATE = (short)(SB_AS_ERROR_BASE + 0x001D);
    public static final short SB_AS_ERROR_INVALID_FILE_CREATION_DATE = (short)(SB_AS_ERROR_BASE + 0x001E);
    public static final short SB_AS_ERROR_NO_FILE_MODIFICATION_DATE = (short)(SB_AS_ERROR_BASE + 0x001F);
    public static final short SB_AS_ERROR_INVALID_FILE_MODIFICATION_DATE = (short)(SB_AS_ERROR_BASE + 0x0020);
    public static final short SB_AS_ERROR_NO_CONTENT_TRANSFER_ENCODING = (short)(SB_AS_ERROR_BASE + 0x0021);
    public static final short SB_AS_ERROR_INVALID_CONTENT_TRANSFER_ENCODING = (short)(SB_AS_ERROR_BASE + 0x0022);
    /**
     * This constant carries the MIME prefix, unlike its neighbours, but it belongs to the numeric
     * error block: offset 0x0023, value 0x2723 (10019). Use it under this exact name.
     */
    public static final short SB_AS_MIME_INVALID_RECEIPT_REQUEST_OPTIONS = (short)(SB_AS_ERROR_BASE + 0x0023);
    public static final short SB_AS_ERROR_NO_RECEIPT_SIGNATURE_PROTOCOL = (short)(SB_AS_ERROR_BASE + 0x0024);
    public static final short SB_AS_ERROR_INVALID_RECEIPT_SIGNATURE_PROTOCOL = (short)(SB_AS_ERROR_BASE + 0x0025);
    public static final short SB_AS_ERROR_NO_RECEIPT_SIGNATURE_PROTOCOL_REQUIREMENT = (short)(SB_AS_ERROR_BASE + 0x0026);
    public static final short SB_AS_ERROR_INVALID_RECEIPT_SIGNATURE_PROTOCOL_REQUIREMENT = (short)(SB_AS_ERROR_BASE + 0x0027);
    public static final short SB_AS_ERROR_NO_RECEIPT_DIGEST_ALGORITHM = (short)(SB_AS_ERROR_BASE + 0x0028);
    public static final short SB_AS_ERROR_NO_RECEIPT_DIGEST_ALGORITHM_REQUIREMENT = (short)(SB_AS_ERROR_BASE + 0x0029);
    public static final short SB_AS_ERROR_INVALID_RECEIPT_DIGEST_ALGORITHM = (short)(SB_AS_ERROR_BASE + 0x002A);
    public static final short SB_AS_ERROR_INVALID_RECEIPT_DIGEST_ALGORITHM_REQUIREMENT = (short)(SB_AS_ERROR_BASE + 0x002B);
    public static final short SB_AS_ERROR_NO_SIGNATURE_PROTOCOL = (short)(SB_AS_ERROR_BASE + 0x002C);
    public static final short SB_AS_ERROR_INVALID_SIGNATURE_PROTOCOL = (short)(SB_AS_ERROR_BASE + 0x002D);
    public static final short SB_AS_ERROR_NO_SIGNATURE_MICALG = (short)(SB_AS_ERROR_BASE + 0x002E);
    public static final short SB_AS_ERROR_INVALID_SIGNATURE_MICALG = (short)(SB_AS_ERROR_BASE + 0x002F);
    /**
     * Offsets 0x002C–0x0030 cover the signature protocol, micalg and boundary checks.
     */
    public static final short SB_AS_ERROR_NO_SIGNATURE_BOUNDARY = (short)(SB_AS_ERROR_BASE + 0x0030);
    public static final short SB_AS_ERROR_INVALID_MESSAGE_CHARSET = (short)(SB_AS_ERROR_BASE + 0x0031);
    public static final short SB_AS_ERROR_INVALID_MESSAGE_FORMAT = (short)(SB_AS_ERROR_BASE + 0x0032);
    /**
     * DECRYPTION_FAILED is offset 0x0033 (0x2733). Offset 0x0034 has no constant anywhere in this
     * class, and 0x0035 is taken by INVALID_CONTENT_TYPE above.
     */
    public static final short SB_AS_ERROR_DECRYPTION_FAILED = (short)(SB_AS_ERROR_BASE + 0x0033);
    /**
     * Numbering resumes at 0x0036 (0x2736, 10038) and stays contiguous from here to the end of the
     * block.
     */
    public static final short SB_AS_ERROR_NO_REPORT_TYPE = (short)(SB_AS_ERROR_BASE + 0x0036);
    public static final short SB_AS_ERROR_INVALID_REPORT_TYPE = (short)(SB_AS_ERROR_BASE + 0x0037);
    public static final short SB_AS_ERROR_NO_REPORT_BOUNDARY = (short)(SB_AS_ERROR_BASE + 0x0038);
    /**
     * Offsets 0x0039–0x003D cover the parts of a receipt's disposition, in order: its overall
     * format, action mode, sending mode, status and modifier.
     */
    public static final short SB_AS_ERROR_INVALID_RECEIPT_DISPOSITION_FORMAT = (short)(SB_AS_ERROR_BASE + 0x0039);
    public static final short SB_AS_ERROR_INVALID_DISPOSITION_ACTION_MODE = (short)(SB_AS_ERROR_BASE + 0x003A);
    public static final short SB_AS_ERROR_INVALID_DISPOSITION_SENDING_MODE = (short)(SB_AS_ERROR_BASE + 0x003B);
    public static final short SB_AS_ERROR_INVALID_DISPOSITION_STATUS = (short)(SB_AS_ERROR_BASE + 0x003C);
    public static final short SB_AS_ERROR_INVALID_DISPOSITION_MODIFIER = (short)(SB_AS_ERROR_BASE + 0x003D);
    /**
     * This signature digest code (0x003E) is separate from the receipt digest codes at
     * 0x0028–0x002B and the micalg codes at 0x002E–0x002F. All three groups concern digest
     * algorithms but have distinct values.
     */
    public static final short SB_AS_ERROR_INVALID_SIGNATURE_DIGEST_ALGORITHM = (short)(SB_AS_ERROR_BASE + 0x003E);
    /**
     * The compression group runs from 0x003F to 0x0044 (0x273F–0x2744). The compression-level code
     * opens it, and the NO_/INVALID_ pairs for disposition and transfer encoding close it.
     */
    public static final short SB_AS_ERROR_INVALID_COMPRESSION_LEVEL = (short)(SB_AS_ERROR_BASE + 0x003F);
    public static final short SB_AS_ERROR_DECOMPRESSION_FAILED = (short)(SB_AS_ERROR_BASE + 0x0040);
    public static final short SB_AS_ERROR_NO_COMPRESSION_DISPOSITION = (short)(SB_AS_ERROR_BASE + 0x0041);
    public static final short SB_AS_ERROR_INVALID_COMPRESSION_DISPOSITION = (short)(SB_AS_ERROR_BASE + 0x0042);
    public static final short SB_AS_ERROR_NO_COMPRESSION_TRANSFER_ENCODING = (short)(SB_AS_ERROR_BASE + 0x0043);
    /**
     * This is the highest offset in the block, 0x0044, giving 0x2744 (10052). The block therefore
     * spans 0x2700–0x2744, 69 possible values, with 68 assigned. A new code can take 0x0045 upward
     * or the unassigned 0x0034, as long as the result stays at or below 0x7FFF.
     */
    public static final short SB_AS_ERROR_INVALID_COMPRESSION_TRANSFER_ENCODING = (short)(SB_AS_ERROR_BASE + 0x0044);

    /* Specifies the delimiter between a field and its value in MIME-encoded e-mail header. */
    public static final String SB_AS_MIME_DELIMITER = ": ";    

    /* The default message charset. */
    public static final String SB_AS_MIME_DEFAULT_CHARSET = "us-ascii";

    /* The default content type. */
    public static final String SB_AS_MIME_DEFAULT_CONTENT_TYPE = "application/octet-stream";

    /* The default envelope filename. */
    public static final String SB_AS_MIME_DEFAULT_ENVELOPE_FILENAME = "smime.p7m";

    /* The default signature filename. */
    public static final String SB_AS_MIME_DEFAULT_SIGNATURE_FILENAME = "smime.p7s";

    /* The default compressed data filename. */
    public static final String SB_AS_MIME_DEFAULT_COMPRESSED_FILENAME = "smime.p7z";

    /* The optional mode value. */
    public static final String SB_AS_MIME_OPTIONAL = "optional";

    /* The required mode value. */
    public static final String SB_AS_MIME_REQUIRED = "required";

    /* The pkcs7-signature protocol value. */
    public static final String SB_AS_MIME_PKCS7_SIGNATURE = "pkcs7-signature";

    /* The SHA-1 digest algorithm value. */
    public static final String SB_AS_MIME_SHA1 = "sha1";

    /* The MD5 digest algorithm value. */
    public static final String SB_AS_MIME_MD5 = "md5";

    /* The SHA-1 digest algorithm value. */
    public static final String SB_AS_MIME_SHA_1 = "sha-1";
    
    /* The SHA-224 digest algorithm value. */
    public static final String SB_AS_MIME_SHA_224 = "sha-224";
    
    /* The SHA-256 digest algorithm value. */
    public static final String SB_AS_MIME_SHA_256 = "sha-256";
    
    /* The SHA-384 digest algorithm value. */
    public static final String SB_AS_MIME_SHA_384 = "sha-384";

    /* The SHA-512 digest algorithm value. */
    public static final String SB_AS_MIME_SHA_512 = "sha-512";
    
    /* The SHA-224 digest algorithm value. */
    public static final String SB_AS_MIME_SHA224 = "sha224";
    
    /* The SHA-256 digest algorithm value. */
    public static final String SB_AS_MIME_SHA256 = "sha256";
    
    /* The SHA-384 digest algorithm value. */
    public static final String SB_AS_MIME_SHA384 = "sha384";

    /* The SHA-512 digest algorithm value. */
    public static final String SB_AS_MIME_SHA512 = "sha512";
    
    /* The SHA3-224 digest algorithm value. */
    public static final String SB_AS_MIME_SHA3_224 = "sha3-224";
    
    /* The SHA3-256 digest algorithm value. */
    public static final String SB_AS_MIME_SHA3_256 = "sha3-256";

    /* The SHA3-384 digest algorithm value. */
    public static final String SB_AS_MIME_SHA3_384 = "sha3-384";
    
    /* The SHA3-512 digest algorithm value. */    
    public static final String SB_AS_MIME_SHA3_512 = "sha3-512";
    
    /* The Blake2s-128 digest algorithm value. */     
    public static final String SB_AS_MIME_BLAKE2S_128 = "blake2s-128";

    /* The Blake2s-160 digest algorithm value. */
    public static final String SB_AS_MIME_BLAKE2S_160 = "blake2s-160";

    /* The Blake2s-224 digest algorithm value. */
    public static final String SB_AS_MIME_BLAKE2S_224 = "blake2s-224";

    /* The Blake2s-256 digest algorithm value. */
    public static final String SB_AS_MIME_BLAKE2S_256 = "blake2s-256";
    
    /* The Blake2b-160 digest algorithm value. */
    public static final String SB_AS_MIME_BLAKE2B_160 = "blake2b-160";
    
    /* The Blake2b-256 digest algorithm value. */
    public static final String SB_AS_MIME_BLAKE2B_256 = "blake2b-256";
    
    /* The Blake2b-384 digest algorithm value. */
    public static final String SB_AS_MIME_BLAKE2B_384 = "blake2b-384";
    
    /* The Blake2b-512 digest algorithm value. */
    public static final String SB_AS_MIME_BLAKE2B_512 = "blake2b-512";

    /* The Signed-Receipt-Protocol parameter name. */
    public static final String SB_AS_MIME_SIGNED_RECEIPT_PROTOCOL = "signed-receipt-protocol";

    /* The Signed-Receipt-MicAlg parameter name. */
    public static final String SB_AS_MIME_SIGNED_RECEIPT_MICALG = "signed-receipt-micalg";

    /* The application/edifact content type value. */
    public static final String SB_AS_MIME_APPLICATION_EDIFACT = "application/edifact";

    /* The application/edi-x12 content type value. */
    public static final String SB_AS_MIME_APPLICATION_EDI_X12 = "application/edi-x12";

    /* The application/xml content type value. */
    public static final String SB_AS_MIME_APPLICATION_XML = "application/xml";

    /* The application/octet-stream content type value. */
    public static final String SB_AS_MIME_APPLICATION_OCTET_STREAM = "application/octet-stream";

    /* The application/pkcs7-mime content type value. */
    public static final String SB_AS_MIME_APPLICATION_PKCS7_MIME = "application/pkcs7-mime";

    /* The application/x-pkcs7-mime content type value. */
    public static final String SB_AS_MIME_APPLICATION_X_PKCS7_MIME = "application/x-pkcs7-mime";

    /* The application/pkcs7-signature content type value. */
    public static final String SB_AS_MIME_APPLICATION_PKCS7_SIGNATURE = "application/pkcs7-signature";

    /* The application/x-pkcs7-signature content type value. */
    public static final String SB_AS_MIME_APPLICATION_X_PKCS7_SIGNATURE = "application/x-pkcs7-signature";

    /* The multipart/signed content type value. */
    public static final String SB_AS_MIME_MULTIPART_SIGNED = "multipart/signed";

    /* The smime-type parameter name. */
    public static final String SB_AS_MIME_SMIME_TYPE = "smime-type";

    /* The enveloped-data parameter value. */
    public static final String SB_AS_MIME_ENVELOPED_DATA = "enveloped-data";
    

    /* The compressed-data parameter value. */
    public static final String SB_AS_MIME_COMPRESSED_DATA = "compressed-data";
    
    /* The attachment content disposition value. */
    public static final String SB_AS_MIME_ATTACHMENT = "attachment";

    /* The inline content disposition value. */
    public static final String SB_AS_MIME_INLINE = "inline";

    /* The filename parameter name. */
    public static final String SB_AS_MIME_FILENAME = "filename";

    /* The protocol parameter name. */
    public static final String SB_AS_MIME_PROTOCOL = "protocol";

    /* The micalg parameter name. */
    public static final String SB_AS_MIME_MICALG = "micalg";

    /* The boundary parameter name. */
    public static final String SB_AS_MIME_BOUNDARY = "boundary";

    /* The creation-date parameter name. */
    public static final String SB_AS_MIME_CREATION_DATE = "creation-date";

    /* The modification-date parameter name. */
    public static final String SB_AS_MIME_MODIFICATION_DATE = "modification-date";

    /* The name parameter name. */
    public static final String SB_AS_MIME_NAME = "name";

    /* The 7bit content transfer encoding value. */
    public static final String SB_AS_MIME_7BIT = "7bit";

    /* The 8bit content transfer encoding value. */
    public static final String SB_AS_MIME_8BIT = "8bit";

    /* The binary content transfer encoding value. */
    public static final String SB_AS_MIME_BINARY = "binary";

    /* The base64 content transfer encoding value. */
    public static final String SB_AS_MIME_BASE64 = "base64";

    /* The quoted-printable content transfer encoding value. */
    public static final String SB_AS_MIME_QUOTED_PRINTABLE = "quoted-printable";

    /* The 1.0 version value. */
    public static final String SB_AS_MIME_1_0 = "1.0";

    /* The 1.1 version value. */
    public static final String SB_AS_MIME_1_1 = "1.1";

    /* The 1.2 version value. */
    public static final String SB_AS_MIME_1_2 = "1.2";

    /* The multipart/report content type. */
    public static final String SB_AS_MIME_MULTIPART_REPORT = "multipart/report";

    /* The report-type parameter name. */
    public static final String SB_AS_MIME_REPORT_TYPE = "report-type";

    /* The disposition-notification parameter value. */
    public static final String SB_AS_MIME_DISPOSITION_NOTIFICATION = "disposition-notification";

    /* The text/plain content type. */
    public static final String SB_AS_MIME_TEXT_PLAIN = "text/plain";

    /* The disposition-notification content type. */
    public static final String SB_AS_MIME_MESSAGE_DISPOSITION_NOTIFICATION = "message/disposition-notification";

    /* The charset parameter name. */
    public static final String SB_AS_MIME_CHARSET = "charset";

    /* The manual-action disposition type part value. */
    public static final String SB_AS_MIME_MANUAL_ACTION = "manual-action";

    /* The automatic-action disposition type part value. */
    public static final String SB_AS_MIME_AUTOMATIC_ACTION = "automatic-action";

    /* The MDN-sent-manually disposition type part value. */
    public static final String SB_AS_MIME_MDN_SENT_MANUALLY = "MDN-sent-manually";

    /* The MDN-sent-automatically disposition type part value. */
    public static final String SB_AS_MIME_MDN_SENT_AUTOMATICALLY = "MDN-sent-automatically";

    /* The processed disposition type modifier value. */
    public static final String SB_AS_MIME_PROCESSED = "processed";

    /* The failed disposition type modifier value. */
    public static final String SB_AS_MIME_FAILED = "failed";

    /* The warning disposition type modifier value. */
    public static final String SB_AS_MIME_WARNING = "warning";

    /* The error disposition type modifier value. */
    public static final String SB_AS_MIME_ERROR = "error";

    /* The failure disposition type modifier value. */
    public static final String SB_AS_MIME_FAILURE = "failure";

    /* The code parameter name. */
    public static final String SB_AS_MIME_CODE = "code";

    /* The description parameter name. */
    public static final String SB_AS_MIME_DESCRIPTION = "description";

    /* The From e-mail header field. */
    public static final String SB_AS_MIME_FROM = "From";

    /* The To e-mail header field. */
    public static final String SB_AS_MIME_TO = "To";

    /* The Date e-mail header field. */
    public static final String SB_AS_MIME_DATE = "Date";

    /* The Subject e-mail header field. */
    public static final String SB_AS_MIME_SUBJECT = "Subject";

    /* The Message-ID e-mail header field. */
    public static final String SB_AS_MIME_MESSAGE_ID = "Message-ID";

    /* The Content-Type e-mail header field. */
    public static final String SB_AS_MIME_CONTENT_TYPE = "Content-Type";

    /* The Content-Disposition e-mail header field. */
    public static final String SB_AS_MIME_CONTENT_DISPOSITION = "Content-Disposition";

    /* The Content-Transfer-Encoding e-mail header field. */
    public static final String SB_AS_MIME_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

    /* The Disposition-Notification-To e-mail header field. */
    public static final String SB_AS_MIME_DISPOSITION_NOTIFICATION_TO = "Disposition-Notification-To";

    /* The Disposition-Notification-Options e-mail header field. */
    public static final String SB_AS_MIME_DISPOSITION_NOTIFICATION_OPTIONS = "Disposition-Notification-Options";

    /* The Receipt-Delivery-Option e-mail header field. */
    public static final String SB_AS_MIME_RECEIPT_DELIVERY_OPTION = "Receipt-Delivery-Option";

    /* The AS2-From e-mail header field. */
    public static final String SB_AS_MIME_AS2_FROM = "AS2-From";

    /* The AS2-To e-mail header field. */
    public static final String SB_AS_MIME_AS2_TO = "AS2-To";

    /* The AS2-Version e-mail header field. */
    public static final String SB_AS_MIME_AS2_VERSION = "AS2-Version";

    /* The AS3-From e-mail header field. */
    public static final String SB_AS_MIME_AS3_FROM = "AS3-From";

    /* The AS3-To e-mail header field. */
    public static final String SB_AS_MIME_AS3_TO = "AS3-To";

    /* The AS3-Version e-mail header field. */
    public static final String SB_AS_MIME_AS3_VERSION = "AS3-Version";


    /* The MIME-Version e-mail header field. */
    public static final String SB_AS_MIME_VERSION = "MIME-Version";

    /* The abstract Final-Recipient report param name. */
    public static final String SB_AS_MIME_FINAL_RECIPIENT = "Final-Recipient";

    /* The abstract MDN-Gateway report param name. */
    public static final String SB_AS_MIME_MDN_GATEWAY = "MDN-Gateway";

    /* The abstract Original-Message-ID report param name. */
    public static final String SB_AS_MIME_ORIGINAL_MESSAGE_ID = "Original-Message-ID";

    /* The abstract Original-Recipient report param name. */
    public static final String SB_AS_MIME_ORIGINAL_RECIPIENT = "Original-Recipient";

    /* The abstract Reporting-UA report param name. */
    public static final String SB_AS_MIME_REPORTING_UA = "Reporting-UA";

    /* The Received-Content-MIC report param name. */
    public static final String SB_AS_MIME_RECEIVED_CONTENT_MIC = "Received-Content-MIC";

    /* The Disposition report param name. */
    public static final String SB_AS_MIME_DISPOSITION = "Disposition";

    /* The Warning report param name. */
    public static final String SB_AS_MIME_FIELD_WARNING = "Warning";

    /* The Error report param name. */
    public static final String SB_AS_MIME_FIELD_ERROR = "Error";

    /* The Failure report param name. */
    public static final String SB_AS_MIME_FIELD_FAILURE = "Failure";

    /* The X-SB-Details report param name. */
    public static final String SB_AS_MIME_X_SB_DETAILS = "X-SB-Details";

    /* The EDIINT-Features field name. */
    public static final String SB_AS_MIME_EDIINT_FEATURES = "EDIINT-Features";

    /* The default disposition field string parts. */
    public static final String SB_AS_MDN_UNSUPPORTED_FORMAT = "unsupported format";

    /* The default disposition field string parts. */
    public static final String SB_AS_MDN_UNSUPPORTED_MIC_ALGORITHMS = "unsupported mic-algorithms";

    /* The default disposition field string parts. */
    public static final String SB_AS_MDN_AUTHENTICATION_FAILED = "authentication-failed";

    /* The default disposition field string parts. */
    public static final String SB_AS_MDN_DECOMPRESSION_FAILED = "decompression-failed";

    /* The default disposition field string parts. */
    public static final String SB_AS_MDN_DECRYPTION_FAILED = "decryption-failed";

    /* The default disposition field string parts. */
    public static final String SB_AS_MDN_INSUFFICIENT_MESSAGE_SECURITY = "insufficient-message-security";

    /* The default disposition field string parts. */
    public static final String SB_AS_MDN_INTEGRITY_CHECK_FAILED = "integrity-check-failed";

    /* The default disposition field string parts. */
    public static final String SB_AS_MDN_UNEXPECTED_PROCESSING_ERROR = "unexpected-processing-error";
}
