package ObnoRix.Office;

/**
 * The result of validating a signature of an OpenXML or XPS package.
 */
public enum TSBOfficeOpenXMLSignatureValidationStatus
{
	svsUnknown,
	svsValid,
	svsValidButNotParts,
	svsInvalidSignature,
	svsInvalidReferenceDigest,
	svsInvalidPackageObjectReferenceDigest,
	svsInvalidApplicationObjectReferenceDigest,
	svsNoCertificate;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
