package ObnoRix.Cloud;

/**
 * Where a protected object keeps its security metadata (the header code is the ordinal minus one).
 */
public enum TSBProtectedObjectMetadataLocation
{
	omlUnprotectedObject,
	omlNoMetadata,
	omlExternal,
	omlExternalObject,
	omlBeginning,
	omlEnd;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
