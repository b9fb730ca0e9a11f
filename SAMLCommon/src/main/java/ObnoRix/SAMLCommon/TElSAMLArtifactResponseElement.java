/*
 * Represents a SAML ArtifactResponse, a status response that carries one extra element as its
 * payload. loadFromXML reads the status-response parts through the base class, then keeps a
 * reference to the first child element whose local name is not in FBaseElementNames. saveToXML
 * writes the base content and appends a deep copy of that element, imported into the target
 * document. clear and Destroy only drop the reference.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElSAMLArtifactResponseElement extends TElSAMLStatusResponseType
{
	/**
	 * Points into the DOM it was loaded from, or to the node the caller set; it is not copied on
	 * load or set.
	 */
	protected TElXMLDOMElement FOptional;

	private void cleanup()
	{
		FOptional = null;
	}

	public TElSAMLArtifactResponseElement()
	{
		super();
		FElementName = "ArtifactResponse";
	}

	@Override
	public void Destroy()
	{
		cleanup();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		cleanup();
		super.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		int i = 0;
		boolean matched = false;
		TElXMLDOMNode Node = null;
		super.loadFromXML(Element);
		Node = Element.getFirstChild();
		while (Node != null)
		{
			if (Node instanceof TElXMLDOMElement)
			{
				matched = false;
				// the first child that is not one of the base elements is the optional payload
				int last = (FBaseElementNames != null ? FBaseElementNames.length : 0) - 1;
				for (i = 0; i <= last; i++)
				{
					// Only local names are compared, so an element with a base name in any
					// namespace counts as a base element and is skipped.
					if (SBStrUtils.stringEquals(Node.getLocalName(), FBaseElementNames[i]))
					{
						matched = true;
						break;
					}
				}
				if (!matched)
				{
					FOptional = (TElXMLDOMElement)Node;
					break;
				}
			}
			Node = Node.getNextSibling();
		}
		// If the scan finds no payload and FOptional is still null, loading fails with error
		// 725009.
		if (FOptional == null)
			throw new EElSAMLError(725009, "Invalid XML element.");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		result = super.saveToXML(Document, Formatter);
		// Appends a copy of the stored node imported into Document; with no optional payload the
		// element is written without one.
		if (FOptional != null)
			result.appendChild(Document.importNode(FOptional, true));
		doAfterSave(Document, result);
		return result;
	}

	public TElXMLDOMElement getOptional()	
	{
		TElXMLDOMElement result = null;
		result = FOptional;
		return result;
	}

	public void setOptional(TElXMLDOMElement Value)	
	{
		FOptional = Value;
	}
}
