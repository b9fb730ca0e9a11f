package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A child of KeyInfo that no other item reads (an EncryptedKey, a wsse:SecurityTokenReference,
 * PGP data...). It keeps the node of the loaded document and writes a copy of it.
 */
public class TElXMLKeyInfoNode extends TElXMLKeyInfoItem
{
	protected TElXMLDOMNode FValue;

	@Override
	protected void loadFromXML(TElXMLDOMNode Element)
	{
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		FValue = Element;
	}

	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		return FValue == null ? null : FValue.cloneNode(true, Document);
	}

	public TElXMLDOMNode getValue()
	{
		return FValue;
	}
}
