package ObnoRix.MIME;

/**
 * The stage of a DomainKeys signer: it takes the header first, then the body lines.
 */
public enum TSBDomainKeysSignerState
{
	dksHeaders,
	dksBody;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
