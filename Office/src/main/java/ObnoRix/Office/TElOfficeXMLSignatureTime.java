/*
 * Holds the signing time of a package digital signature as two strings, a format and a value, and
 * moves them between these fields and a SignatureTime XML element. loadFromXML clears the fields,
 * checks the element's name and namespace, then copies the text of its Format and Value children,
 * and saveToXML builds the same shape back. setValueUTC writes the value and its matching format
 * together, but setFormat and setValue change either string alone, so the caller must keep the two
 * consistent. getValueUTC parses the stored value string each time it is called.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import org.freepascal.rtl.system;

public class TElOfficeXMLSignatureTime extends TElXMLCustomElement
{
    
	String FFormat = SBXMLDefs.EmptyXMLString;
	String FValue = SBXMLDefs.EmptyXMLString;
public final java.util.Date getValueUTC() 
{
		java.util.Date result = null;
		// Because parsing happens on every call, the result reflects whatever setValue last
		// stored, not only values that came through setValueUTC.
		result = SBXMLUtils.xmlStringToDateTime(FValue);
		return result;
	}
public final void setValueUTC(java.util.Date AValue) 
{
		// The format string comes from the same enumeration value used on the next line, so the
		// written Format always names the layout that Value was rendered in.
		FFormat = SBXMLUtils.dateTimeFormatToString(TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction);
		FValue = SBXMLUtils.dateTimeToXMLString(AValue, TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction);
	}

public void Destroy() 
{
		{String stringHolder[] = new String[1];
		system.fpc_initialize_array_unicodestring(stringHolder, 0);
		// releaseString takes a one-element array so that it can replace the string, and the slot
		// is then copied back to the field.
		stringHolder[0] =  FValue; SBUtils.releaseString(stringHolder);  FValue = stringHolder[0];}
		{String stringHolder[] = new String[1];
		system.fpc_initialize_array_unicodestring(stringHolder, 0);
		stringHolder[0] =  FFormat; SBUtils.releaseString(stringHolder);  FFormat = stringHolder[0];}
		super.Destroy();
	}

public void clear() 
{
		super.clear();
		FValue = SBXMLDefs.EmptyXMLString;
		FFormat = SBXMLDefs.EmptyXMLString;
	}

public void loadFromXML(TElXMLDOMElement Element) 
{
		TElXMLDOMElement Child = null;
		// Clearing first means a failed check below leaves both strings empty instead of holding
		// data from an earlier element.
		clear();
		if (Element == null) 
		{
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
		}
		if (! (Element instanceof TElXMLDOMElement)
		|| system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignatureTime")  != 0
		|| system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/digital-signature") != 0) 
		{
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
		}
		super.FXMLElement = Element;
		// A missing Format or Value child is not an error, and the matching string just stays
		// empty from clear.
		Child = SBXMLUtils.findChildElement(Element, "Format", "http://schemas.openxmlformats.org/package/2006/digital-signature", "");
		if (Child != null) 
		{
			FFormat = SBXMLUtils.getStrictTextFromXMLElement(Child);
		}
		Child = SBXMLUtils.findChildElement(Element, "Value", "http://schemas.openxmlformats.org/package/2006/digital-signature", "");
		if (Child != null) 
		{
			FValue = SBXMLUtils.getStrictTextFromXMLElement(Child);
		}
	}

public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Child = null;
		if (Document == null) 
		{
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
		}
		// Both children are always written, even when empty, in the order Format then Value, and
		// FXMLElement then points at the newly created element.
		result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "SignatureTime");
		super.FXMLElement = result;
		Child = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "Format");
		// Without a formatter, the text is attached and the child appended directly; with one, the
		// formatter does both in a single call.
		if (Formatter == null) 
		{
			SBXMLUtils.addTextToXMLElement(FFormat, Child);
			result.appendChild(Child);
		}
		else 
		{
			Formatter.appendElementWithText(result, Child, FFormat, (short) 0);
		}
		Child = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "Value");
		if (Formatter == null) 
		{
			SBXMLUtils.addTextToXMLElement(FValue, Child);
			result.appendChild(Child);
		}
		else 
		{
			Formatter.appendElementWithText(result, Child, FValue, (short) 0);
		}
		return result;
	}

public String getFormat() 
{
		String result = "";
		result = FFormat;
		return result;
	}

public void setFormat(String value) 
{
		FFormat = value;
	}

public String getValue() 
{
		String result = "";
		result = FValue;
		return result;
	}

public void setValue(String value) 
{
		FValue = value;
	}

}
