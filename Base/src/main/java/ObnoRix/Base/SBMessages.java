package ObnoRix.Base;

/**
 * The unit of the PKCS#7/CMS message processors: their error codes, and the layout of the
 * pre-signed blob that an asynchronous PKCS#7 signing hands to the signing service.
 */
public final class SBMessages
{
	private SBMessages()
	{
	}

	public static final int SB_MESSAGE_ERROR_NO_ENCRYPTED_DATA = 0x2001;
	public static final int SB_MESSAGE_ERROR_NO_CERTIFICATE = 0x2002;
	public static final int SB_MESSAGE_ERROR_KEY_DECRYPTION_FAILED = 0x2003;
	public static final int SB_MESSAGE_ERROR_BUFFER_TOO_SMALL = 0x2004;
	public static final int SB_MESSAGE_ERROR_CONTENT_DECRYPTION_FAILED = 0x2005;
	public static final int SB_MESSAGE_ERROR_INVALID_FORMAT = 0x2006;
	public static final int SB_MESSAGE_ERROR_NO_RECIPIENTS = 0x2007;
	public static final int SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM = 0x2008;
	public static final int SB_MESSAGE_ERROR_ENCRYPTION_FAILED = 0x2009;
	public static final int SB_MESSAGE_ERROR_INVALID_KEY_LENGTH = 0x200A;
	public static final int SB_MESSAGE_ERROR_NO_SIGNED_DATA = 0x200B;
	public static final int SB_MESSAGE_ERROR_INVALID_SIGNATURE = 0x200C;
	public static final int SB_MESSAGE_ERROR_INVALID_DIGEST = 0x200D;
	public static final int SB_MESSAGE_ERROR_SIGNING_FAILED = 0x200E;
	public static final int SB_MESSAGE_ERROR_INTERNAL_ERROR = 0x200F;
	public static final int SB_MESSAGE_ERROR_INVALID_MAC = 0x2010;
	public static final int SB_MESSAGE_ERROR_UNSUPPORTED_SIGNATURE_TYPE = 0x2011;
	public static final int SB_MESSAGE_ERROR_INVALID_COUNTERSIGNATURE = 0x2012;
	public static final int SB_MESSAGE_ERROR_DIGEST_NOT_FOUND = 0x2013;
	public static final int SB_MESSAGE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM = 0x2014;
	public static final int SB_MESSAGE_ERROR_CANCELLED_BY_USER = 0x2015;
	public static final int SB_MESSAGE_ERROR_VERIFICATION_FAILED = 0x2016;
	public static final int SB_MESSAGE_ERROR_DIGEST_CALCULATION_FAILED = 0x2017;
	public static final int SB_MESSAGE_ERROR_MAC_CALCULATION_FAILED = 0x2018;
	public static final int SB_MESSAGE_ERROR_NO_COMPRESSED_DATA = 0x201E;
	public static final int SB_MESSAGE_ERROR_DECOMPRESSION_FAILED = 0x2020;

	/** The version and data type octets that start a pre-signed blob of an asynchronous PKCS#7 signing. */
	public static final int SB_DC_PKCS7_PRESIGNED_BLOB_VERSION_NUMBER = 1;
	public static final int SB_DC_PKCS7_PRESIGNED_BLOB_DATA_TYPE_CONTENT = 1;

	private static long FOperationCount;

	/** Counts a signing operation. */
	public static synchronized void tickCounter()
	{
		FOperationCount++;
	}
}
