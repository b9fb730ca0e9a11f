/*
 * Reads a token reference from the document and writes it back as a new element. FReferenceType,
 * set by loadFromXML, chooses what saveToXML emits, and setEmbeddedNode frees an owned copy
 * whenever it is replaced.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A wsse:SecurityTokenReference, as a KeyInfo item: the security token that holds the key, named
 * by a wsse:Reference (reference type 1) or embedded in wsse:Embedded (type 3). With
 * OwnEmbeddedNode the embedded token read is kept as a copy that the reference frees; otherwise
 * it is the node of the document read.
 */
public class TElXMLWSSESecurityTokenReference extends TElXMLKeyInfoItem
{
	/**
	 * 0 when no known child was read, 1 for Reference, 3 for Embedded.
	 */
	protected short FReferenceType;
	protected TElXMLWSSEReference FReference = new TElXMLWSSEReference();
	protected TElXMLDOMElement FEmbeddedNode;
	/**
	 * Fixed at construction: true means the embedded node is a deep copy that this object frees.
	 */
	protected boolean FOwnEmbeddedNode;

	public TElXMLWSSESecurityTokenReference(boolean OwnEmbeddedNode)
	{
		FOwnEmbeddedNode = OwnEmbeddedNode;
	}

	@Override
	public void Destroy()
	{
		setEmbeddedNode(null);
		FReference.Free();
		super.Destroy();
	}

	protected final void setEmbeddedNode(TElXMLDOMElement Value)
	{
		// The identity check stops a repeated set of the same node from freeing the node it then
		// keeps.
		if (FOwnEmbeddedNode && FEmbeddedNode != null && FEmbeddedNode != Value)
			FEmbeddedNode.Free();
		FEmbeddedNode = Value;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLWSSError(725003, "No XML element available.");
		if (!"SecurityTokenReference".equals(Element.getLocalName()) || !TElXMLWSSEElement.WSSENamespace.equals(Element.getNamespaceURI()))
			throw new EElXMLWSSError(725009, "Invalid XML element.");
		// State is reset only after both checks pass, so a rejected element leaves the previous
		// content in place.
		FReferenceType = 0;
		FReference.clear();
		setEmbeddedNode(null);
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
		{
			if (!(Node instanceof TElXMLDOMElement) || !TElXMLWSSEElement.WSSENamespace.equals(Node.getNamespaceURI()))
				continue;
			// The first Reference or Embedded child wins and ends the scan: children
			// KeyIdentifier, Embedded, Reference give type 3, and with neither the type stays 0.
			if ("Reference".equals(Node.getLocalName()))
			{
				FReferenceType = 1;
				FReference.loadFromXML((TElXMLDOMElement) Node);
				return;
			}
			if ("Embedded".equals(Node.getLocalName()))
			{
				FReferenceType = 3;
				// The wsse:Embedded element itself is kept, not its child.
				setEmbeddedNode(FOwnEmbeddedNode ? (TElXMLDOMElement) Node.cloneNode(true) : (TElXMLDOMElement) Node);
				return;
			}
		}
	}

	@Override
	protected void loadFromXML(TElXMLDOMNode Element)
	{
		// A null node fails instanceof as well, so it raises EElXMLError here rather than the
		// 725003 error of the element overload.
		if (!(Element instanceof TElXMLDOMElement))
			throw new EElXMLError(725009, "Invalid XML element.");
		loadFromXML((TElXMLDOMElement) Element);
	}

	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLWSSError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(TElXMLWSSEElement.WSSENamespace, "wsse:SecurityTokenReference");
		TElXMLDOMElement Child = null;
		// Other types, or type 3 with no node, write an empty element; cloning into Document keeps
		// the output apart from FEmbeddedNode.
		if (FReferenceType == 1)
			Child = FReference.saveToXML(Document, Formatter);
		else if (FReferenceType == 3 && FEmbeddedNode != null)
			Child = (TElXMLDOMElement) FEmbeddedNode.cloneNode(true, Document);
		if (Child != null)
		{
			if (Formatter == null)
				result.appendChild(Child);
			else
				Formatter.appendElement(result, Child);
		}
		return result;
	}

	public short getReferenceType()
	{
		return FReferenceType;
	}

	public void setReferenceType(short Value)
	{
		FReferenceType = Value;
	}

	public TElXMLWSSEReference getReference()
	{
		return FReference;
	}

	public TElXMLDOMElement getEmbeddedNode()
	{
		// An owned node returned here is freed by the next load or by Destroy.
		return FEmbeddedNode;
	}
}
