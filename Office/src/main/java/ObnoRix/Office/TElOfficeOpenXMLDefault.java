/*
 * Holds one Default entry of the package content types, an extension and its content type.
 * loadFromXML fills it from a Default element in the content-types namespace, and saveToXML builds
 * a new element of that kind. Both remember the element in FXMLElement.
 */
package ObnoRix.Office;

import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * One Default entry of the package content types: the content type of every part whose name has
 * the given extension (unless an Override names the part).
 */
public class TElOfficeOpenXMLDefault extends TElOfficeOpenXMLElement
{
	String FContentType = SBXMLDefs.EmptyXMLString;
	String FExtension = SBXMLDefs.EmptyXMLString;

	/**
	 * The setters mark the entry modified; loadFromXML assigns the fields directly and doesn't.
	 */
	public final void setContentType(String Value)
	{
		FContentType = Value;
		FModified = true;
	}

	public final void setExtension(String Value)
	{
		FExtension = Value;
		FModified = true;
	}

	@Override
	public void clear()
	{
		super.clear();
		FContentType = SBXMLDefs.EmptyXMLString;
		FExtension = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing runs before the checks, so a rejected element still leaves the entry emptied.
		clear();
		if (Element == null)
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
		// Both the local name and the namespace must match: a Default element in any other
		// namespace is refused.
		if (!"Default".equals(Element.getLocalName()) || !"http://schemas.openxmlformats.org/package/2006/content-types".equals(Element.getNamespaceURI()))
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
		FXMLElement = Element;
		FExtension = Element.getAttribStrings("Extension");
		FContentType = Element.getAttribStrings("ContentType");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;
		if (Document == null)
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
		result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/content-types", "Default");
		// The new element replaces any element remembered from loading; FModified is left as it
		// is.
		FXMLElement = result;
		result.setAttribStrings("Extension", FExtension);
		result.setAttribStrings("ContentType", FContentType);
		return result;
	}

	public String getContentType()
	{
		return FContentType;
	}

	public String getExtension()
	{
		return FExtension;
	}
}
