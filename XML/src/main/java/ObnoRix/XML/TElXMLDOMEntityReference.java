package ObnoRix.XML;

/**
 * A reference to an entity of the document type in element content. Its value is the
 * replacement text; it is written back as the reference, and as the replacement text in the
 * canonical forms.
 */
public class TElXMLDOMEntityReference extends TElXMLDOMNode
{
	protected String fNodeName = "";

	protected TElXMLDOMEntityReference(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 5;
	}

	@Override
	public String getLocalName()
	{
		return fNodeName;
	}

	@Override
	public String getNodeValue()
	{
		return fOwnerDocument.lookupEntityByRef(fNodeName);
	}

	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		if (aReload)
			return true;
		TElXMLParser p = parser();
		if (!p.checkFor("&", false))
			return false;
		fNodeName = p.getWhile(SBXMLCore.xcName);
		if (fNodeName.length() == 0 || !p.checkFor(";", false))
			p.raiseExc("Invalid entity reference");
		TElXMLDOMDocumentType DocType = fOwnerDocument.getDocumentType();
		if (DocType == null || DocType.findEntity(fNodeName) == null)
			p.raiseExc("Undefined entity \"" + fNodeName + "\"");
		return true;
	}

	@Override
	protected void internalSaveToStream(short aMethod)
	{
		if (SBXMLCore.isCanonical(aMethod))
			normalizaAndSaveTextToStream(getNodeValue(), aMethod);
		else
		{
			parser().write('&');
			parser().write(fNodeName);
			parser().write(';');
		}
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		return aCloneOwner.createEntityReference(fNodeName);
	}
}
