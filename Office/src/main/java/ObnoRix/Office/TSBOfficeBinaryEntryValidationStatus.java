package ObnoRix.Office;

/**
 * The result of validating one signed stream or storage of a binary Office document.
 */
public enum TSBOfficeBinaryEntryValidationStatus
{
	bevsUnknown,
	bevsValid,
	bevsEntryNotSigned,
	bevsEntryIsMissing,
	bevsInvalidDigest,
	bevsInvalidSignature;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
