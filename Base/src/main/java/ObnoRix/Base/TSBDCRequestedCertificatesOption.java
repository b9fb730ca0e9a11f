package ObnoRix.Base;

/**
 * Which certificates a distributed-cryptography signing service sends back with its result.
 */
public enum TSBDCRequestedCertificatesOption
{
	rcoNone,
	rcoSigningCertificate,
	rcoFullChain;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
