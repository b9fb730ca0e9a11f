package ObnoRix.Cloud;

/**
 * A capability a data storage may have; dsIsFeatureSupported answers for each (raw object read and
 * write, block read and write, copy, separate metadata, delete, list, rename).
 */
public enum TSBDSDataStorageFeature
{
	dsfReadObject,
	dsfWriteObject,
	dsfReadBlock,
	dsfWriteBlock,
	dsfCopy,
	dsfSetMetadata,
	dsfDelete,
	dsfList,
	dsfRename;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
