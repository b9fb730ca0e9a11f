/*
 * Wraps a SOAP Envelope element together with the Header and Body objects built from its children.
 * loadFromXML validates the element through the base class and then takes the first Header and the
 * first Body in the envelope namespace. createHeader and createBody add missing parts to the
 * envelope element, which must already exist; an envelope made only from a version and a namespace
 * therefore has to be loaded first. clearParts frees the Header and Body objects on clear, on
 * Destroy and before every reload.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * The Envelope element of a SOAP message, with its Header (optional) and Body.
 */
public class TElXMLSOAPEnvelope extends TElXMLSOAPElement
{
	protected TElXMLSOAPHeader FHeader;
	protected TElXMLSOAPBody FBody;

	public TElXMLSOAPEnvelope(short AVersion, String ANamespaceURI)
	{
		super(AVersion, ANamespaceURI, "Envelope");
	}

	/**
	 * Makes the Envelope as the document element of Document.
	 */
	public TElXMLSOAPEnvelope(TElXMLDOMDocument Document, short AVersion, String ANamespaceURI)
	{
		super(AVersion, ANamespaceURI, "Envelope");
		if (Document == null)
			throw new EElXMLSOAPError(725002, "No XML document available.");
		// The Envelope becomes a child of the document node itself.
		FXMLElement = Document.createElementNS(FNamespaceURI, FName);
		Document.appendChild(FXMLElement);
	}

	/**
	 * Makes the Envelope as the last child of ParentElement.
	 */
	public TElXMLSOAPEnvelope(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
	{
		super(ParentElement, null, AVersion, ANamespaceURI, "Envelope");
	}

	@Override
	public void Destroy()
	{
		clearParts();
		super.Destroy();
	}

	protected final void clearParts()
	{
		if (FHeader != null)
			FHeader.Free();
		if (FBody != null)
			FBody.Free();
		FHeader = null;
		FBody = null;
	}

	@Override
	public void clear()
	{
		super.clear();
		clearParts();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// The old parts are freed before the element is checked, so a failed load leaves the
		// envelope with no parts.
		clearParts();
		super.loadFromXML(Element);
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
		{
			// Non-element nodes and children in other namespaces are skipped. The order of Header
			// and Body is not checked, and any later duplicates are ignored.
			if (!(Node instanceof TElXMLDOMElement) || !FNamespaceURI.equals(Node.getNamespaceURI()))
				continue;
			if (FHeader == null && "Header".equals(Node.getLocalName()))
			{
				FHeader = new TElXMLSOAPHeader(FVersion, FNamespaceURI);
				FHeader.loadFromXML((TElXMLDOMElement) Node);
			}
			else if (FBody == null && "Body".equals(Node.getLocalName()))
			{
				FBody = new TElXMLSOAPBody(FVersion, FNamespaceURI);
				FBody.loadFromXML((TElXMLDOMElement) Node);
			}
		}
	}

	/**
	 * Makes the Header element (first in the envelope) when there is none.
	 */
	public final void createHeader()
	{
		if (FHeader != null)
			return;
		if (FXMLElement == null)
			throw new EElXMLSOAPError(725003, "No XML element available.");
		TElXMLDOMNode First = FXMLElement.getFirstChild();
		// Finds the first element child; if there is none, First stays null and the Header is
		// appended.
		while (First != null && !(First instanceof TElXMLDOMElement))
			First = First.getNextSibling();
		FHeader = new TElXMLSOAPHeader(FXMLElement, (TElXMLDOMElement) First, FVersion, FNamespaceURI, "Header");
	}

	/**
	 * Makes the Body element (last in the envelope) when there is none.
	 */
	public final void createBody()
	{
		if (FBody != null)
			return;
		if (FXMLElement == null)
			throw new EElXMLSOAPError(725003, "No XML element available.");
		FBody = new TElXMLSOAPBody(FXMLElement, FVersion, FNamespaceURI);
	}

	public TElXMLSOAPHeader getHeader()
	{
		return FHeader;
	}

	public TElXMLSOAPBody getBody()
	{
		return FBody;
	}
}
