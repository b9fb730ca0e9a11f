package ObnoRix.Office;

/**
 * The result of validating a signature of a binary Office document.
 */
public enum TSBOfficeBinarySignatureValidationStatus
{
	bsvsUnknown,
	bsvsValid,
	bsvsValidButNotEntries,
	bsvsInvalidSignature,
	bsvsInvalidReferenceDigest,
	bsvsInvalidPackageObjectReferenceDigest,
	bsvsInvalidApplicationObjectReferenceDigest,
	bsvsNoCertificate;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
