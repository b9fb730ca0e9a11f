package ObnoRix.Cloud;

/**
 * The permission an S3 access control grant gives.
 */
public enum TSBAWSS3AccessControlPermission
{
	acpUnknown,
	acpRead,
	acpWrite,
	acpReadACP,
	acpWriteACP,
	acpFullControl;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
