package ObnoRix.SSLServer;

/**
 * The unit of the TLS server. The suites the server knows are those of the TLS client's tables
 * (ObnoRix.SSLClient.SBSSLClient), with the same suite indexes.
 */
public final class SBSSLServer
{
	/**
	 * The size in bits of the Diffie-Hellman group of the DHE suites (and of TElSSLServerEnvironment);
	 * 2048 takes the RFC 7919 group ffdhe2048.
	 */
	public static int G_SSLDHKeyLength = 2048;

	/** The TLS_FALLBACK_SCSV suite code (RFC 7507). */
	static final int FALLBACK_SCSV = 0x5600;

	/** The TLS_EMPTY_RENEGOTIATION_INFO_SCSV suite code (RFC 5746). */
	static final int EMPTY_RENEGOTIATION_INFO_SCSV = 0x00FF;

	/** The largest record fragment: 2^14 bytes of plain data (RFC 5246 section 6.2.1). */
	static final int MAX_FRAGMENT = 16384;

	/** The largest protected fragment: 2^14 + 2048 bytes (RFC 5246 section 6.2.3). */
	static final int MAX_CIPHERTEXT = 18432;
}
