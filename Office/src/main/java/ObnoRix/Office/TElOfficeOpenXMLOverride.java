/*
 * Models one Override entry of an Open XML package content-types part, which pairs a part name
 * with a content type. loadFromXML clears the object, rejects any element that is not Override in
 * the content-types namespace, binds the element and reads both attributes. saveToXML creates a
 * fresh element in that namespace, binds it and writes both attributes back. The setters raise the
 * inherited FModified flag, and clear resets both strings to EmptyXMLString.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLOverride extends TElOfficeOpenXMLElement
{
		
	/**
	 * Both values start as EmptyXMLString and are replaced only by the setters, loadFromXML or
	 * clear.
	 */
	String FContentType = SBXMLDefs.EmptyXMLString;
	String FPartName = SBXMLDefs.EmptyXMLString;
	
	public final void setContentType(String Value)
	{
		FContentType = Value;
		// Any assignment marks the entry modified, even when the new value equals the old one.
		super.FModified = true;
	}
	public final void setPartName(String Value)
	{
		FPartName = Value;
		super.FModified = true;
	}
	/**
	 * Each string is released through a one-element array slot and read back, then the parent
	 * Destroy runs last.
	 */
	public void Destroy()
	{
		String[] partNameStrings = new String[1];
		system.fpc_initialize_array_unicodestring(partNameStrings, 0);
		String[] partNameRef = partNameStrings;
		partNameRef[0] = FPartName;
		SBUtils.releaseString(partNameRef);
		FPartName = partNameRef[0];
		String[] contentTypeStrings = new String[1];
		system.fpc_initialize_array_unicodestring(contentTypeStrings, 0);
		String[] contentTypeRef = contentTypeStrings;
		contentTypeRef[0] = FContentType;
		SBUtils.releaseString(contentTypeRef);
		FContentType = contentTypeRef[0];
		super.Destroy();
	}
	public void clear()
	{
		super.clear();
		FContentType = SBXMLDefs.EmptyXMLString;
		FPartName = SBXMLDefs.EmptyXMLString;
	}
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first means a throw below leaves the entry empty rather than holding values
		// from an earlier load.
		clear();
		if (Element != null) {
			// compare_equal gives nonzero on mismatch, so an element named Default in the
			// content-types namespace fails the name test and throws INVALID_XML_ELEMENT.
			if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) (Element)).getLocalName(), "Override") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) (Element)).getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/content-types") != 0))
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
			((TElXMLCustomElement) (this)).FXMLElement = Element;
			// Attributes are read only after the element has been validated and bound to
			// FXMLElement.
			FPartName = Element.getAttribStrings("PartName");
			FContentType = Element.getAttribStrings("ContentType");
		} 
		else
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
	}
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document != null) {
			// Each call creates a new element and rebinds FXMLElement to it, replacing any element
			// bound by an earlier load or save.
			result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/content-types", "Override");
			((TElXMLCustomElement) (this)).FXMLElement = result;
			result.setAttribStrings("PartName", FPartName);
			result.setAttribStrings("ContentType", FContentType);
		} 
		else
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
		return result;
	}
	public String getContentType()
	{
		String result = "";
		result = FContentType;
		return result;
	}
	public String getPartName()
	{
		String result = "";
		result = FPartName;
		return result;
	}
	
	

}
