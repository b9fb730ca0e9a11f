package ObnoRix.XMLSecurity;

/**
 * The TimeStampValidationData elements of the unsigned signature properties.
 */
public class TElXMLTimeStampValidationDataList extends TElXMLAdESList
{
	public final int add(TElXMLTimeStampValidationData Item)
	{
		return FItems.add(Item);
	}

	public final TElXMLTimeStampValidationData getTimeStampValidationData(int Index)
	{
		return (TElXMLTimeStampValidationData) item(Index);
	}
}
