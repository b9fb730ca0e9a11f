package ObnoRix.Cloud;

/**
 * Whether a Box item is active or in the trash.
 */
public enum TSBBoxObjectStatus
{
	bosUnknown,
	bosActive,
	bosTrashed;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
