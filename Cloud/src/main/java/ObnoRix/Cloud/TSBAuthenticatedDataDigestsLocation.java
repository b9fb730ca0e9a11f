package ObnoRix.Cloud;

/**
 * Where an authenticated data stream puts its per-block digests: nowhere, kept apart (external), after
 * each block (embedded), or after all data (appended).
 */
public enum TSBAuthenticatedDataDigestsLocation
{
	addlNoDigests,
	addlExternal,
	addlEmbedded,
	addlAppended;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
