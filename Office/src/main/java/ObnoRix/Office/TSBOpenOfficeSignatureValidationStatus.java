package ObnoRix.Office;

/**
 * The result of validating a signature of an OpenDocument file.
 */
public enum TSBOpenOfficeSignatureValidationStatus
{
	osvsUnknown,
	osvsValid,
	osvsValidButNotEntries,
	osvsInvalidSignature,
	osvsInvalidReferenceDigest,
	osvsNoCertificate;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
