package ObnoRix.Base;

/**
 * How the ECIES KDF output is split: the encryption key first and the MAC key after it, or the MAC
 * key first.
 */
public enum TSBECIESKDFInterpretation
{
	kiEncMac,
	kiMacEnc;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
