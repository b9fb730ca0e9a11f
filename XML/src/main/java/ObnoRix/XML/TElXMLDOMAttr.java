package ObnoRix.XML;

/**
 * An attribute. Its value is held by its children, a text node (and entity references), so it
 * is escaped as an attribute value when written. The owner element is set when the attribute
 * is added to an element's attributes; attributes have no parent node.
 */
public class TElXMLDOMAttr extends TElXMLDOMNode
{
	protected String fPrefix = "";
	protected String fNodeName = "";
	protected String fNamespaceURI = "";
	protected TElXMLDOMElement fOwnerElement;
	protected char fQuote = '"';
	protected TElXMLDOMNode fFirstChild;
	protected TElXMLDOMNode fLastChild;

	protected TElXMLDOMAttr(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 2;
	}

	@Override
	public String getLocalName()
	{
		return fNodeName;
	}

	@Override
	public String getNodeName()
	{
		return fPrefix == null || fPrefix.length() == 0 ? fNodeName : fPrefix + ":" + fNodeName;
	}

	@Override
	public String getPrefix()
	{
		return fPrefix == null ? "" : fPrefix;
	}

	@Override
	public String getNamespaceURI()
	{
		return fNamespaceURI == null ? "" : fNamespaceURI;
	}

	@Override
	public TElXMLDOMNode getFirstChild()
	{
		return fFirstChild;
	}

	@Override
	public TElXMLDOMNode getLastChild()
	{
		return fLastChild;
	}

	@Override
	protected void setFirstChild(TElXMLDOMNode Node)
	{
		fFirstChild = Node;
	}

	@Override
	protected void setLastChild(TElXMLDOMNode Node)
	{
		fLastChild = Node;
	}

	@Override
	protected void clearChilds()
	{
		super.clearChilds();
		fFirstChild = null;
		fLastChild = null;
	}

	public TElXMLDOMElement getOwnerElement()
	{
		return fOwnerElement;
	}

	/**
	 * The quote character the value is written in (the canonical forms always use '"').
	 */
	public char getQuote()
	{
		return fQuote;
	}

	public void setQuote(char Value)
	{
		fQuote = Value;
	}

	/**
	 * The value: the text of the children, entity references replaced.
	 */
	public String getValue()
	{
		if (fFirstChild != null && fFirstChild == fLastChild)
			return fFirstChild.getNodeValue();
		StringBuilder sb = new StringBuilder();
		for (TElXMLDOMNode n = fFirstChild; n != null; n = n.getNextSibling())
			sb.append(n.getNodeValue());
		return sb.toString();
	}

	/**
	 * Replaces the children by one text node holding Value.
	 */
	public void setValue(String Value)
	{
		while (fLastChild != null)
			removeChild(fLastChild);
		if (Value != null && Value.length() > 0)
			appendChild(fOwnerDocument.createTextNode(Value));
	}

	@Override
	public String getNodeValue()
	{
		return getValue();
	}

	@Override
	public void setNodeValue(String aValue)
	{
		setValue(aValue);
	}

	/**
	 * Attributes are read with their element.
	 */
	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		return aReload;
	}

	@Override
	protected void internalSaveToStream(short aMethod)
	{
		TElXMLParser p = parser();
		char q = SBXMLCore.isCanonical(aMethod) || (fQuote != '\'' && fQuote != '"') ? '"' : fQuote;
		p.write(' ');
		p.write(getNodeName());
		p.write('=');
		p.write(q);
		saveChildrenToStream(aMethod);
		p.write(q);
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		TElXMLDOMAttr result = new TElXMLDOMAttr(aCloneOwner);
		result.fPrefix = fPrefix;
		result.fNodeName = fNodeName;
		result.fNamespaceURI = fNamespaceURI;
		result.fQuote = fQuote;
		for (TElXMLDOMNode n = fFirstChild; n != null; n = n.getNextSibling())
			result.appendChild(n.cloneNode(true, aCloneOwner));
		return result;
	}
}
