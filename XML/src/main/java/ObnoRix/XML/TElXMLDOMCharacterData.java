package ObnoRix.XML;

/**
 * The nodes that hold a run of characters: text, CDATA sections and comments.
 */
public abstract class TElXMLDOMCharacterData extends TElXMLDOMNode
{
	protected String fNodeValue = "";

	protected TElXMLDOMCharacterData(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	public String getData()
	{
		return fNodeValue == null ? "" : fNodeValue;
	}

	public void setData(String Value)
	{
		fNodeValue = Value;
	}

	public final void appendData(String Value)
	{
		fNodeValue = getData() + (Value == null ? "" : Value);
	}

	public final int getLength()
	{
		return getData().length();
	}

	@Override
	public String getNodeValue()
	{
		return getData();
	}

	@Override
	public void setNodeValue(String aValue)
	{
		setData(aValue);
	}

	/**
	 * The data is read from the stream in full, so a reload has nothing to read.
	 */
	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		return aReload;
	}
}
