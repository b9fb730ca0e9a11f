package ObnoRix.Cloud;

/**
 * An operation a data storage reports to its OnOperationStart / OnOperationFinish handlers.
 */
public enum TSBDataStorageOperation
{
	dsoRead,
	dsoWrite,
	dsoReadInfo,
	dsoWriteInfo,
	dsoCopy,
	dsoRename,
	dsoDelete,
	dsoList;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
