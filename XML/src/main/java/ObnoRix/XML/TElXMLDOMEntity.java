package ObnoRix.XML;

/**
 * A general entity declared in the internal subset of the document type: its node name is the
 * entity name, its value the replacement text.
 */
public class TElXMLDOMEntity extends TElXMLDOMNode
{
	protected String fNodeName = "";
	protected String fNodeValue = "";

	protected TElXMLDOMEntity(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 6;
	}

	@Override
	public String getLocalName()
	{
		return fNodeName;
	}

	@Override
	public String getNodeValue()
	{
		return fNodeValue == null ? "" : fNodeValue;
	}

	@Override
	public void setNodeValue(String aValue)
	{
		fNodeValue = aValue;
	}

	/**
	 * Entities are read and written with their document type.
	 */
	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		return aReload;
	}

	@Override
	protected void internalSaveToStream(short aMethod)
	{
	}
}
