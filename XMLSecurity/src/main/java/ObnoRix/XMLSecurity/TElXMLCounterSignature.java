package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES CounterSignature element: it holds the ds:Signature that counter-signs the
 * SignatureValue. A new one is written empty, for the counter signer to save its signature into;
 * one read from XML is written as a copy of what it holds.
 */
public class TElXMLCounterSignature extends TElXMLAdESElement
{
	public TElXMLCounterSignature(short AVersion)
	{
		super(AVersion, "CounterSignature", false);
	}

	@Override
	public boolean isEmpty()
	{
		return FXMLElement == null || SBXMLSec.findChildElementSig(FXMLElement, "Signature") == null;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		if (FXMLElement != null)
			for (TElXMLDOMNode Node = FXMLElement.getFirstChild(); Node != null; Node = Node.getNextSibling())
				result.appendChild(Node.cloneNode(true, Document));
		FXMLElement = result;
		return result;
	}
}
