package ObnoRix.Base;

/**
 * The kind of signature TElMessageSigner makes: SignedData (public key) or AuthenticatedData (MAC).
 */
public enum TSBMessageSignatureType
{
	mstPublicKey,
	mstMAC;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
