package ObnoRix.PKI;

/**
 * The kind of request a CMC TaggedRequest (RFC 5272) carries: a PKCS#10 request, a CRMF request or another (externally defined) one.
 */
public enum TSBTaggedRequestType
{
	trtUnknown,
	trtPKCS10,
	trtCRMF,
	trtExternal;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
