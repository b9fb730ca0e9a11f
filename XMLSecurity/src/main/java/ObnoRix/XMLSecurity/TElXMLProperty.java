/*
 * Keeps a ds:SignatureProperty as its Id, its Target and a property node whose children form the
 * content. Loading takes the element itself as that node, without owning it. Saving builds a new
 * SignatureProperty in the target document and deep-copies every child of the property node into
 * it, so the node itself is never moved. Ownership runs through setPropertyNode, which frees an
 * owned previous node when it is replaced; Destroy calls it with null.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A ds:SignatureProperty element: its Id and Target, and the property node whose children are
 * its content. After loading, the property node is the SignatureProperty element itself; a node
 * set with OwnPropertyNode is freed with the property.
 */
public class TElXMLProperty extends TElXMLCustomElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FTarget = SBXMLDefs.EmptyXMLString;
	protected TElXMLDOMElement FPropertyNode;
	protected boolean FOwnPropertyNode;

	@Override
	public void Destroy()
	{
		setPropertyNode(null);
		super.Destroy();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		if (!"SignatureProperty".equals(Element.getLocalName())
			|| (!SBXMLSec.xmlDSigNamespace.equals(Element.getNamespaceURI()) && !"ds".equals(Element.getPrefix())))
			throw new EElXMLError(725009, "Invalid XML element.");
		// This runs while the old ownership flag still holds, so a node owned from before is freed
		// before the loaded element replaces it.
		setPropertyNode(null);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FTarget = Element.getAttribStrings("Target");
		// The element is assigned directly and ownership is cleared, because the element belongs
		// to its document.
		FPropertyNode = Element;
		FOwnPropertyNode = false;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "SignatureProperty");
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		if (FTarget != null && FTarget.length() > 0)
			result.setAttribStrings("Target", FTarget);
		if (FPropertyNode != null)
			for (TElXMLDOMNode Node = FPropertyNode.getFirstChild(); Node != null; Node = Node.getNextSibling())
			{
				// Copies go into result instead of the children themselves, so the same property
				// can be saved more than once.
				TElXMLDOMNode Copy = Node.cloneNode(true, Document);
				if (Formatter != null && Copy instanceof TElXMLDOMElement)
					Formatter.appendElement(result, (TElXMLDOMElement) Copy);
				else
					result.appendChild(Copy);
			}
		FXMLElement = result;
		return result;
	}

	public String getID()
	{
		return FID;
	}

	public void setID(String Value)
	{
		FID = Value;
	}

	public String getTarget()
	{
		return FTarget;
	}

	public void setTarget(String Value)
	{
		FTarget = Value;
	}

	public TElXMLDOMElement getPropertyNode()
	{
		return FPropertyNode;
	}

	/**
	 * A node the property owned is freed when another takes its place.
	 */
	public void setPropertyNode(TElXMLDOMElement Value)
	{
		// Setting the same node again frees nothing. The ownership flag is left as it is, so it
		// applies to the new node as well.
		if (FPropertyNode != Value && FOwnPropertyNode && FPropertyNode != null)
			FPropertyNode.Free();
		FPropertyNode = Value;
	}

	public void setOwnPropertyNode(boolean Value)
	{
		// The flag applies to whatever node is held from now on, until the next load resets it to
		// false.
		FOwnPropertyNode = Value;
	}
}
