/*
 * Holds one QualifyingPropertiesReference element as two strings, its Id and its URI. loadFromXML
 * reads them from the element's attributes and saveToXML writes them back as attributes; either
 * way the element it handles is kept in FXMLElement.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES QualifyingPropertiesReference element: the URI of qualifying properties kept outside
 * the signature, and its Id.
 */
public class TElXMLQualifyingPropertiesReference extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FURI = SBXMLDefs.EmptyXMLString;

	public TElXMLQualifyingPropertiesReference(short AVersion)
	{
		super(AVersion, "QualifyingPropertiesReference", false);
	}

	@Override
	public boolean isEmpty()
	{
		// Only the URI decides emptiness, so an Id alone still leaves the element empty.
		return FURI.length() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		// There is no clear first; both fields are simply overwritten.
		FID = Element.getAttribStrings("Id");
		FURI = Element.getAttribStrings("URI");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FID.length() > 0)
			result.setAttribStrings("Id", FID);
		// URI is always written, even when it is empty, while Id is written only when set.
		result.setAttribStrings("URI", FURI);
		return result;
	}
}
