package ObnoRix.XMLSecurity;

/**
 * The outcome of a XAdES validation step: valid, invalid, or incomplete (data missing).
 */
public enum TSBXAdESValidity
{
	xsvValid,
	xsvInvalid,
	xsvIncomplete;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBXAdESValidity fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
