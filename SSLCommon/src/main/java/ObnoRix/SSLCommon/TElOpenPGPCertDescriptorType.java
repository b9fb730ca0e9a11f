package ObnoRix.SSLCommon;

/**
 * How an OpenPGP certificate is sent in the TLS Certificate message (RFC 6091): by its key
 * fingerprint (0) or as the whole key (1).
 */
public enum TElOpenPGPCertDescriptorType
{
	cdtFingerprint,
	cdtKey;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TElOpenPGPCertDescriptorType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
