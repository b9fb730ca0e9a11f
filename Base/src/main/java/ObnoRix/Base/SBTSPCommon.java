/*
 * Holds only constants, with no state and no instances: three object identifiers and a block of
 * numeric error codes. Each identifier is turned from dotted text into its encoded bytes once,
 * when the class is loaded, through oid.
 */
package ObnoRix.Base;

/**
 * Time-Stamp Protocol (RFC 3161) identifiers and error codes shared by the TSP client and server.
 */
public final class SBTSPCommon
{
	private SBTSPCommon()
	{
	}

	/**
	 * Each call builds a new wrapper, so every constant owns its own Data array, encoded by
	 * SBStrUtils.strToOID.
	 */
	private static TByteArrayConst oid(String Dotted)
	{
		TByteArrayConst r = new TByteArrayConst();
		r.Data = SBStrUtils.strToOID(Dotted);
		return r;
	}

	/** id-ct-TSTInfo */
	public static final TByteArrayConst SB_TSP_OID_TSTINFO = oid("1.2.840.113549.1.9.16.1.4");
	/** The Authenticode time-stamp request (SPC_TIME_STAMP_REQUEST_OBJID). */
	public static final TByteArrayConst SB_TSP_OID_AUTHENTICODE_TIMESTAMP = oid("1.3.6.1.4.1.311.3.2.1");
	public static final TByteArrayConst SB_TSP_OID_PKCS7_DATA = oid("1.2.840.113549.1.7.1");

	/**
	 * The codes run consecutively from 0x2401 to 0x240B, each value distinct.
	 */
	public static final int SB_TSP_ERROR_ABORTED = 0x2401;
	public static final int SB_TSP_ERROR_NO_REPLY = 0x2402;
	public static final int SB_TSP_ERROR_NO_PARAMETERS = 0x2403;
	public static final int SB_TSP_ERROR_NO_CERTIFICATES = 0x2404;
	public static final int SB_TSP_ERROR_WRONG_DATA = 0x2405;
	public static final int SB_TSP_ERROR_WRONG_IMPRINT = 0x2406;
	public static final int SB_TSP_ERROR_WRONG_NONCE = 0x2407;
	public static final int SB_TSP_ERROR_UNEXPECTED_CERTIFICATES = 0x2408;
	public static final int SB_TSP_ERROR_UNRECOGNIZED_FORMAT = 0x2409;
	public static final int SB_TSP_ERROR_INVALID_SIGNATURE = 0x240A;
	public static final int SB_TSP_ERROR_REQUEST_REJECTED = 0x240B;
}
