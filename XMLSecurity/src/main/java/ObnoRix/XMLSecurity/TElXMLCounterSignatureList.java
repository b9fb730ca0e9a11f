package ObnoRix.XMLSecurity;

/**
 * The CounterSignature elements of the unsigned signature properties.
 */
public class TElXMLCounterSignatureList extends TElXMLAdESList
{
	public final int add(TElXMLCounterSignature Item)
	{
		return FItems.add(Item);
	}

	public final TElXMLCounterSignature getCounterSignature(int Index)
	{
		return (TElXMLCounterSignature) item(Index);
	}
}
