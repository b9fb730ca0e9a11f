package ObnoRix.DAVServer;

/**
 * The kind of a condition in an If header list: a state token in angle brackets or an entity tag
 * in square brackets.
 */
public enum TSBWebDAVIfStateType
{
	stLockToken,
	stEtag;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
