package ObnoRix.XMLSecurity;

/**
 * A list of time-stamps of XAdES 1.3.2 and later (TElXMLGenericTimestamp).
 */
public class TElXMLGenericTimestampList extends TElXMLCustomTimestampList
{
	public final TElXMLGenericTimestamp getTimestamp_2(int Index)
	{
		return (TElXMLGenericTimestamp) getTimestamp(Index);
	}
}
