package ObnoRix.SSLCommon;

/**
 * The kind of certificate status request (RFC 6066 status_request, RFC 6961 status_request_v2).
 */
public enum TSBCertificateStatusType
{
	cstOCSP,
	cstMultiOCSP;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBCertificateStatusType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
