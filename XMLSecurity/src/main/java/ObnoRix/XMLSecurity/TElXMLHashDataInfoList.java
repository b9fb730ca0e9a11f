package ObnoRix.XMLSecurity;

/**
 * The HashDataInfo elements of a XAdES 1.1.1 time-stamp.
 */
public class TElXMLHashDataInfoList extends TElXMLAdESList
{
	public final int add(TElXMLHashDataInfo Item)
	{
		return FItems.add(Item);
	}

	public final TElXMLHashDataInfo getHashDataInfo(int Index)
	{
		return (TElXMLHashDataInfo) item(Index);
	}
}
