package ObnoRix.PGP;

/**
 * How well a passphrase protects a key or data: not at all, by a simple string-to-key, by a salted one, or by an iterated and salted one (RFC 4880, 3.7.1).
 */
public enum TSBPGPProtectionType
{
	ptNone,
	ptLow,
	ptNormal,
	ptHigh;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
