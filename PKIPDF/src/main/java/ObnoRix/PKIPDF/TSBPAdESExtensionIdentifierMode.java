package ObnoRix.PKIPDF;

/**
 * Which developer extensions (ISO 32000-1, 7.12) a signature registers in the catalog's
 * /Extensions: none, ESIC, ADBE (replacing an entry there), ADBE unless one exists, or ESIC and
 * ADBE unless one exists.
 */
public enum TSBPAdESExtensionIdentifierMode
{
	peimNoExtensionIdentifier,
	peimESIC,
	peimADBE,
	peimADBEIfMissing,
	peimESICAndADBEIfMissing;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
