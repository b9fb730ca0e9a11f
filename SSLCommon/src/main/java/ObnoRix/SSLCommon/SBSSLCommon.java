package ObnoRix.SSLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayManager;

/**
 * The unit shared by the TLS client and server: alert codes, TLS curve ids, the SSL 3 key derivation
 * prefixes and the buffer manager.
 */
public class SBSSLCommon
{
	/**
	 * The error code of an alert is this base plus the alert's code on the wire (e.g. 74024 for
	 * handshake_failure, 40); an alert without a code (adUnknown) gives the base plus 255.
	 */
	public static final int SB_SSL_ERROR_ALERT_BASE = 0x12100;

	/** The alert codes (RFC 5246 section 7.2, RFC 6101 for no_certificate, RFC 7507), by TSBAlertDescription ordinal. */
	static final int[] ALERT_CODES = { 0, 10, 20, 21, 22, 30, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 60, 70, 71, 80, 90,
		100, 110, 255, 86 };

	/**
	 * The TLS named curve ids 1 to 28 (RFC 4492 section 5.1.1, RFC 7027) and the TElECKeyMaterial curve
	 * number of each: sect163k1 ... sect571r1, secp160k1 ... secp521r1, brainpoolP256r1/384r1/512r1.
	 */
	static final int[] TLS_CURVES = { 25108, 25109, 25110, 25111, 25112, 25113, 25114, 25115, 25116, 25117, 25118, 25119, 25120,
		25121, 25093, 25094, 25095, 25096, 25097, 25098, 25099, 25100, 25101, 25102, 25103, 25122, 25123, 25124 };

	/**
	 * The prefixes of the SSL 3 key derivation (RFC 6101 sections 6.1 and 6.2.2): "A", "BB", "CCC"
	 * and so on; SingleKeys3 are the three of the master secret.
	 */
	public static final byte[][] SingleKeys = singleKeys(10);
	public static final byte[][] SingleKeys3 = singleKeys(3);

	/**
	 * The number of cipher suite indexes (TElSSLClass.getCipherSuite): 0 is no suite, the TLS client's
	 * tables (ObnoRix.SSLClient.SBSSLClient) give the suite of each other index.
	 */
	public static final int CIPHER_SUITE_COUNT = 233;

	/** The suite indexes of the suites without encryption (NULL cipher), which are not enabled by default. */
	static final short[] NULL_CIPHER_SUITES = { 1, 2, 22, 23, 24, 37, 100, 101, 104, 105, 108, 109, 122, 127, 132, 137, 142,
		178, 179, 180 };

	/** The suite indexes of the suites with a stream cipher (RC4), which DTLS can't use (RFC 6347 section 4.1.2.2). */
	static final short[] STREAM_CIPHER_SUITES = { 3, 4, 5, 18, 19, 62, 66, 70, 123, 128, 133, 138, 143, 172 };

	static volatile TElByteArrayManager G_SSLMemoryManager = null;

	static byte[][] singleKeys(int Count)
	{
		byte[][] res = new byte[Count][];
		for (int i = 0; i < Count; i++)
		{
			res[i] = new byte[i + 1];
			java.util.Arrays.fill(res[i], (byte) ('A' + i));
		}
		return res;
	}

	/** The alert description of an alert code received; adUnknown for a code that has none. */
	public static TSBAlertDescription convertSSLError(byte Code)
	{
		for (int i = 0; i < ALERT_CODES.length; i++)
			if (ALERT_CODES[i] == (Code & 0xFF) && i != TSBAlertDescription.adUnknown.fpcOrdinal())
				return TSBAlertDescription.fpcValueOf(i);
		return TSBAlertDescription.adUnknown;
	}

	/** The error code that reports an alert (SB_SSL_ERROR_ALERT_BASE plus its code). */
	public static int convertToErrorCode(TSBAlertDescription Description)
	{
		return SB_SSL_ERROR_ALERT_BASE + ALERT_CODES[Description.fpcOrdinal()];
	}

	/** The TElECKeyMaterial curve number of a TLS named curve id; 25088 (no named curve) if unknown. */
	public static int getCurveByTlsCurve(int TlsCurve)
	{
		if (TlsCurve >= 1 && TlsCurve <= TLS_CURVES.length)
			return TLS_CURVES[TlsCurve - 1];
		return 25088;
	}

	/**
	 * Reads a vector with a PrefixLen-byte big-endian length at Buffer[Ptr], Len bytes being left
	 * from Ptr on; Read[0] gets the bytes read (prefix and data). Raises EElSSLError if the vector
	 * doesn't fit in Len.
	 */
	public static byte[] readLengthPrefixedArray(byte[] Buffer, int Ptr, int Len, int PrefixLen, int[] Read)
	{
		if (Len < PrefixLen)
			throw new EElSSLError("Length prefix beyond the end of the data");
		int n = 0;
		for (int i = 0; i < PrefixLen; i++)
			n = (n << 8) | (Buffer[Ptr + i] & 0xFF);
		if (n > Len - PrefixLen)
			throw new EElSSLError("Vector beyond the end of the data");
		Read[0] = PrefixLen + n;
		return SBUtils.cloneArray(Buffer, Ptr + PrefixLen, n);
	}

	/** The manager of the record buffers of the TLS components (one for all). */
	public static TElByteArrayManager sslMemoryManager()
	{
		if (G_SSLMemoryManager == null)
		{
			SBUtils.acquireGlobalLock();
			try
			{
				if (G_SSLMemoryManager == null)
				{
					G_SSLMemoryManager = new TElByteArrayManager();
					SBUtils.registerGlobalObject(G_SSLMemoryManager);
				}
			}
			finally
			{
				SBUtils.releaseGlobalLock();
			}
		}
		return G_SSLMemoryManager;
	}
}
