package ObnoRix.XML;

/**
 * The levels of detail of a W3C date and time value: year, year and month, date, date with
 * hours and minutes, with seconds, and with a fraction of a second.
 */
public enum TSBXMLDateTimeFormat
{
	xdfYear,
	xdfYearMonth,
	xdfDate,
	xdfDateTime,
	xdfDateTimeWithSeconds,
	xdfDateTimeWithSecondFraction;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
