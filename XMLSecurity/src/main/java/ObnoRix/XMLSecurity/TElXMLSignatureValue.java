/*
 * Holds the ds:SignatureValue: the raw signature bytes and an optional Id. Loading checks the
 * element, takes its text and decodes it from base64. Saving encodes the bytes to base64 and adds
 * them as the element's text, either directly or through the formatter. An empty byte array, not
 * null, is the initial and cleared value.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * The ds:SignatureValue element: the signature (written as base64) and its Id.
 */
public class TElXMLSignatureValue extends TElXMLCustomElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected byte[] FValue = new byte[0];

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FValue = new byte[0];
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// The reset comes before the checks, so a null or wrong element leaves an empty value
		// behind rather than the previous one.
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		if (!"SignatureValue".equals(Element.getLocalName())
			|| (!SBXMLSec.xmlDSigNamespace.equals(Element.getNamespaceURI()) && !"ds".equals(Element.getPrefix())))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		// The whole text content of the element is decoded as one base64 string.
		FValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(Element));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "SignatureValue");
		FXMLElement = result;
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		// The bytes {1, 2, 3}, for example, become the text "AQID".
		String s = SBXMLUtils.convertToBase64String(FValue);
		if (Formatter == null)
			SBXMLUtils.addTextToXMLElement(s, result);
		else
			Formatter.appendText(result, s, (short) 1);
		return result;
	}

	public byte[] getValue()
	{
		// Returns the stored array itself, not a copy, so changes the caller makes to it show up
		// in the next save.
		return FValue;
	}

	public void setValue(byte[] Value)
	{
		// Unlike getValue, the setter stores the result of SBUtils.cloneArray rather than the
		// caller's array.
		FValue = SBUtils.cloneArray(Value);
	}

	public String getID()
	{
		return FID;
	}

	public void setID(String Value)
	{
		FID = Value;
	}
}
