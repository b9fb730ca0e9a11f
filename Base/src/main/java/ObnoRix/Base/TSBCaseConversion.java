package ObnoRix.Base;

/**
 * How multi-file transfers change the case of the names they write: keep, lower-case, upper-case.
 */
public enum TSBCaseConversion
{
	ccNone,
	ccLowercase,
	ccUppercase;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
