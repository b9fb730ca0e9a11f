package ObnoRix.Base;

/**
 * The Diffie-Hellman scheme of a TElDHPublicKeyCrypto: raw, where the input is the private exponent,
 * encrypt gives g^x mod p and decrypt gives y^x mod p.
 */
public enum TSBDHPublicKeyCryptoType
{
	dhpktRaw;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
