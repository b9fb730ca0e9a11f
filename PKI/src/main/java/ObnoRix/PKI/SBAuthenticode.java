package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;

/**
 * Routines and constants of the Authenticode classes: little-endian 32-bit fields of PE files, the
 * hashes of the digest algorithms, and the OIDs of Authenticode (Windows Authenticode Portable
 * Executable Signature Format).
 */
public final class SBAuthenticode
{
	static final TByteArrayConst SB_OID_SPC_INDIRECT_DATA = oid("1.3.6.1.4.1.311.2.1.4");
	static final TByteArrayConst SB_OID_SPC_STATEMENT_TYPE = oid("1.3.6.1.4.1.311.2.1.11");
	static final TByteArrayConst SB_OID_SPC_SP_OPUS_INFO = oid("1.3.6.1.4.1.311.2.1.12");
	static final TByteArrayConst SB_OID_SPC_PE_IMAGE_DATA = oid("1.3.6.1.4.1.311.2.1.15");
	static final TByteArrayConst SB_OID_SPC_INDIVIDUAL_SP_KEY_PURPOSE = oid("1.3.6.1.4.1.311.2.1.21");
	static final TByteArrayConst SB_OID_SPC_COMMERCIAL_SP_KEY_PURPOSE = oid("1.3.6.1.4.1.311.2.1.22");

	/** The hashes of the digest algorithms, by ordinal. */
	private static final int[] HASHES = { 32767, 28930, 28929, 28935, 28932, 28933, 28934, 28937, 28946, 28944, 28945 };

	/** Signing operations made (of licensed use). */
	static int OperationCount;

	private static TByteArrayConst oid(String Dotted)
	{
		return TByteArrayConst.assign(SBStrUtils.strToOID(Dotted));
	}

	public static int getDigestAlgorithm(TSBAuthenticodeDigestAlgorithm Algorithm)
	{
		return HASHES[Algorithm.fpcOrdinal()];
	}

	/** The digest algorithm of the hash Algorithm; acdUnknown for a hash Authenticode doesn't use. */
	public static TSBAuthenticodeDigestAlgorithm getAuthenticodeDigestAlgorithm(int Algorithm)
	{
		for (int i = 1; i < HASHES.length; i++)
			if (HASHES[i] == Algorithm)
				return TSBAuthenticodeDigestAlgorithm.fpcValueOf(i);
		return TSBAuthenticodeDigestAlgorithm.acdUnknown;
	}

	/** The 32-bit little-endian value at Offset of Buffer. */
	public static int bytesToUInt32(byte[] Buffer, int Offset)
	{
		return SBUtils.getDWordLEFromByteArray(Buffer, Offset);
	}

	/** Value as 4 little-endian bytes. */
	public static byte[] uInt32ToBytes(int Value)
	{
		return SBUtils.getByteArrayFromDWordLE(Value);
	}

	/** Sets the length of the hash array in Hashes[0], keeping the hashes it had (new places are null). */
	public static void hfaSetLength(TElHashFunction[][] Hashes, int Length)
	{
		Hashes[0] = java.util.Arrays.copyOf(Hashes[0] == null ? new TElHashFunction[0] : Hashes[0], Length);
	}

	public static synchronized void tickCounter()
	{
		OperationCount++;
	}
}
