/*
 * Keeps every character between "<!--" and "-->" as the comment's data, and writes the data back
 * between the same markers through the processing-instruction writer, or not at all when the
 * method leaves comments out.
 */
package ObnoRix.XML;

/**
 * A comment. The canonical forms without comments leave it out.
 */
public class TElXMLDOMComment extends TElXMLDOMCharacterData
{
	protected TElXMLDOMComment(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 8;
	}

	@Override
	public String getLocalName()
	{
		return "#comment";
	}

	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		if (aReload)
			return true;
		TElXMLParser p = parser();
		if (!p.checkFor("<!--", false))
			return false;
		StringBuilder sb = new StringBuilder();
		while (!p.checkFor("-->", false))
		{
			if (p.seof())
				p.raiseExc("\"-->\" expected");
			sb.append(p.getLast());
			p.nextChar();
		}
		fNodeValue = sb.toString();
		return true;
	}

	@Override
	protected void internalSaveToStream(short aMethod)
	{
		// With such a method nothing is written, so the comment leaves no trace in that output.
		if (!SBXMLCore.withComments(aMethod))
			return;
		TElXMLDOMProcessingInstruction.writeMarkup(this, "<!--" + getData() + "-->", aMethod);
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		return aCloneOwner.createComment(getData());
	}
}
