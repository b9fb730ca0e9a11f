package ObnoRix.Cloud;

/**
 * How the default security handler authenticates stored data: not at all, with one MAC/digest of the
 * whole object, or with a digest per block.
 */
public enum TSBDSDataAuthInfoType
{
	aitNone,
	aitBasic,
	aitExtended;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
