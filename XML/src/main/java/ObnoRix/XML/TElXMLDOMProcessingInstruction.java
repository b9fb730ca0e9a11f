package ObnoRix.XML;

/**
 * A processing instruction: its node name is the target, its value the data.
 */
public class TElXMLDOMProcessingInstruction extends TElXMLDOMNode
{
	protected String fNodeName = "";
	protected String fNodeValue = "";

	protected TElXMLDOMProcessingInstruction(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 7;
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

	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		if (aReload)
			return true;
		TElXMLParser p = parser();
		if (!p.checkFor("<?", false))
			return false;
		fNodeName = p.getWhile(SBXMLCore.xcName);
		if (fNodeName.length() == 0)
			p.raiseExc("Processing instruction target expected");
		if (fNodeName.equalsIgnoreCase("xml"))
			p.raiseExc("The XML declaration is only allowed at the start of the document");
		StringBuilder sb = new StringBuilder();
		if (!p.checkFor("?>", false))
		{
			if (!SBXMLCore.isXMLblank(p.getLast()))
				p.raiseExc("\"?>\" expected");
			p.skipBlank();
			while (!p.checkFor("?>", false))
			{
				if (p.seof())
					p.raiseExc("\"?>\" expected");
				sb.append(p.getLast());
				p.nextChar();
			}
		}
		fNodeValue = sb.toString();
		return true;
	}

	@Override
	protected void internalSaveToStream(short aMethod)
	{
		String data = getNodeValue();
		writeMarkup(this, "<?" + fNodeName + (data.length() > 0 ? " " + data : "") + "?>", aMethod);
	}

	/**
	 * Writes a comment or processing instruction. In a canonical form one at the top level of
	 * the document is set apart by a line feed: after it before the document element, before it
	 * after that.
	 */
	static void writeMarkup(TElXMLDOMNode aNode, String aText, short aMethod)
	{
		TElXMLParser p = aNode.parser();
		boolean topLevel = SBXMLCore.isCanonical(aMethod) && aNode.getParentNode() instanceof TElXMLDOMDocument;
		boolean afterRoot = false;
		if (topLevel)
			for (TElXMLDOMNode n = aNode.getPreviousSibling(); n != null; n = n.getPreviousSibling())
				if (n.getNodeType() == 1)
					afterRoot = true;
		if (topLevel && afterRoot)
			p.write('\n');
		p.write(aText);
		if (topLevel && !afterRoot)
			p.write('\n');
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		return aCloneOwner.createProcessingInstruction(fNodeName, getNodeValue());
	}
}
