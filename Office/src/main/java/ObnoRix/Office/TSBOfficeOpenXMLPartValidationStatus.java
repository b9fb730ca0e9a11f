package ObnoRix.Office;

/**
 * The result of validating one signed part of an OpenXML or XPS package.
 */
public enum TSBOfficeOpenXMLPartValidationStatus
{
	pvsUnknown,
	pvsValid,
	pvsPartIsMissing,
	pvsInvalidContentType,
	pvsInvalidDigest,
	pvsInvalidSignature;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
