package ObnoRix.SSLCommon;

/**
 * A certificate type of the TLS certificate type extensions: X.509 (0), OpenPGP (1), raw public key (2).
 */
public enum TElSSLCertificateType
{
	ctX509,
	ctPGP,
	ctRawKey;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TElSSLCertificateType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
