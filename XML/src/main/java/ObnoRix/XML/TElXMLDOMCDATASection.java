/*
 * Keeps the characters between "<![CDATA[" and "]]>" as the node's data, unescaped; writing puts
 * them back between the same markers, or as normalized text in the canonical forms.
 */
package ObnoRix.XML;

/**
 * A CDATA section. The canonical forms write its data as text.
 */
public class TElXMLDOMCDATASection extends TElXMLDOMText
{
	protected TElXMLDOMCDATASection(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 4;
	}

	@Override
	public String getLocalName()
	{
		return "#cdata-section";
	}

	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		if (aReload)
			return true;
		TElXMLParser p = parser();
		if (!p.checkFor("<![CDATA[", false))
			return false;
		StringBuilder sb = new StringBuilder();
		// checkFor consumes "]]>" when it matches, so the loop ends past the marker; data that
		// runs out first raises an error instead of looping.
		while (!p.checkFor("]]>", false))
		{
			if (p.seof())
				p.raiseExc("\"]]>\" expected");
			sb.append(p.getLast());
			p.nextChar();
		}
		fNodeValue = sb.toString();
		return true;
	}

	@Override
	protected void internalSaveToStream(short aMethod)
	{
		if (SBXMLCore.isCanonical(aMethod))
			normalizaAndSaveTextToStream(getData(), aMethod);
		else
		{
			parser().write("<![CDATA[");
			parser().write(getData());
			parser().write("]]>");
		}
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		return aCloneOwner.createCDATASection(getData());
	}
}
