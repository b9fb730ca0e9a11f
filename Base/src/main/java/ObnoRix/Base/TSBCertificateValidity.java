package ObnoRix.Base;

/**
 * The outcome of a certificate validation: valid, valid self-signed, invalid, the storage could not be
 * read, or the chain could not be validated (the last two are never cached).
 */
public enum TSBCertificateValidity
{
	cvOk,
	cvSelfSigned,
	cvInvalid,
	cvStorageError,
	cvChainUnvalidated;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBCertificateValidity fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
