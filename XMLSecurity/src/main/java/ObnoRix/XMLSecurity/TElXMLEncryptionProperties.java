/*
 * Keeps an EncryptionProperties element's Id and its EncryptionProperty child elements.
 * loadFromXML stores the child nodes themselves from the source tree. saveToXML builds a new
 * element and appends deep copies of them made for the target document.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * An xenc:EncryptionProperties element: its Id and the EncryptionProperty elements, kept as the
 * nodes read and written as copies.
 */
public class TElXMLEncryptionProperties extends TElXMLCustomElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	/**
	 * Holds nodes of the loaded document; clear empties the list without freeing them.
	 */
	protected ArrayList FProperties = new ArrayList();

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FProperties.clear();
	}

	public final boolean isEmpty()
	{
		// Empty only when there is neither an Id nor any property.
		return (FID == null || FID.length() == 0) && FProperties.getCount() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLEncryptionError(725003, "No XML element available.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		// Only element children whose local name is EncryptionProperty are kept. Their namespace
		// is not checked, and other children are dropped.
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && "EncryptionProperty".equals(Node.getLocalName()))
				FProperties.add(Node);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLEncryptionError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.xmlEncNamespace, "EncryptionProperties");
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		for (int i = 0; i < FProperties.getCount(); i++)
			result.appendChild(((TElXMLDOMNode) FProperties.getItem(i)).cloneNode(true, Document));
		FXMLElement = result;
		return result;
	}
}
