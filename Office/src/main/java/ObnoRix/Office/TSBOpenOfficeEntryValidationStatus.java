package ObnoRix.Office;

/**
 * The result of validating one signed entry of an OpenDocument file.
 */
public enum TSBOpenOfficeEntryValidationStatus
{
	oevsUnknown,
	oevsValid,
	oevsEntryIsMissing,
	oevsInvalidDigest,
	oevsInvalidSignature;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
