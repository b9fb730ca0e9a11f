package ObnoRix.ASiC;

/**
 * The kind of a signature file in an ASiC container: a time-stamp token, a CAdES (CMS) signature
 * or an XAdES signature document.
 */
public enum TSBASiCSignatureType
{
	astTimestamp,
	astCAdESSignature,
	astXAdESSignature;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBASiCSignatureType fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
