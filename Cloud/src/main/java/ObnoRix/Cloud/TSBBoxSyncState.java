package ObnoRix.Cloud;

/**
 * The sync state of a Box folder; only bssNotSynced and bssSynced can be set.
 */
public enum TSBBoxSyncState
{
	bssUnknown,
	bssNotSynced,
	bssPartiallySynced,
	bssSynced;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
