package ObnoRix.Base;

/**
 * The ECIES key derivation function: KDF1 (ISO 18033-2, counter from 0) or KDF2 (counter from 1).
 */
public enum TSBECIESKDFType
{
	ktKDF1,
	ktKDF2;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
