package ObnoRix.XML;

/**
 * A text node. Its data holds the characters as read, with references resolved; writing
 * escapes what needs escaping.
 */
public class TElXMLDOMText extends TElXMLDOMCharacterData
{
	protected TElXMLDOMText(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 3;
	}

	@Override
	public String getLocalName()
	{
		return "#text";
	}

	/**
	 * Reads character data up to the next markup. A reference to an entity declared in the
	 * document type ends the text, since it becomes a node of its own. False when no character
	 * was read.
	 */
	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		if (aReload)
			return true;
		TElXMLParser p = parser();
		StringBuilder sb = new StringBuilder();
		while (!p.seof())
		{
			char c = p.getLast();
			if (c == '<')
				break;
			if (c == '&')
			{
				String s = SBXMLCore.readReference(p, fOwnerDocument, false);
				if (s == null)
					break;
				sb.append(s);
				continue;
			}
			if (c == ']' && p.checkFor("]]>", true))
				p.raiseExc("\"]]>\" is not allowed in text");
			sb.append(c);
			p.nextChar();
		}
		fNodeValue = sb.toString();
		return sb.length() > 0;
	}

	/**
	 * Text between the top-level nodes of a document is left out of the canonical forms.
	 */
	@Override
	protected void internalSaveToStream(short aMethod)
	{
		if (SBXMLCore.isCanonical(aMethod) && fParentNode instanceof TElXMLDOMDocument)
			return;
		normalizaAndSaveTextToStream(getData(), aMethod);
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		return aCloneOwner.createTextNode(getData());
	}
}
