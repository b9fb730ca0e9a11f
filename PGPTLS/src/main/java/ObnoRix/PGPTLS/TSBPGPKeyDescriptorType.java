package ObnoRix.PGPTLS;

/**
 * How the server's OpenPGP key is described in the TLS Certificate message (RFC 5081, the
 * PGPKeyDescriptor of RFC 6091's OpenPGP certificates): by its fingerprint (0) or as the whole
 * key (1). The ordinals are those of TElOpenPGPCertDescriptorType.
 */
public enum TSBPGPKeyDescriptorType
{
	kdtFingerprint,
	kdtKey;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBPGPKeyDescriptorType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
