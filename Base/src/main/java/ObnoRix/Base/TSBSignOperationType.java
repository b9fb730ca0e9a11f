package ObnoRix.Base;

/**
 * Whether TElMessageSigner signs in one go, prepares an asynchronous signing or completes one.
 */
public enum TSBSignOperationType
{
	sotGeneric,
	sotAsyncPrepare,
	sotAsyncComplete;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
