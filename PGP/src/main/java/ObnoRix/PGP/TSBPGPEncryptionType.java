package ObnoRix.PGP;

/**
 * How a writer encrypts: for public keys, with passphrases, or both (every key and every
 * passphrase can open the message).
 */
public enum TSBPGPEncryptionType
{
	etPublicKey,
	etPassphrase,
	etBoth;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
