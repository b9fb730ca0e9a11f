/*
 * Holds a RequestedAttribute element in the SAML metadata namespace, with an optional isRequired
 * flag and a Name. loadFromXML checks the local name, clears the state, then reads both
 * attributes. It records whether isRequired was present, so saveToXML writes the flag back only
 * when it was read or explicitly enabled. Only isRequired and Name are written on save.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLRequestedAttributeElement extends TElSAMLAttributeType {
	protected boolean FIsRequired = false;
	/**
	 * Decides whether isRequired is written at all; while it is false the attribute is omitted,
	 * whatever FIsRequired holds.
	 */
	protected boolean FUseIsRequired = false;
	protected String FName = SBStrUtils.EmptyString;

	private final void cleanup() {
		FIsRequired = false;
		FUseIsRequired = false;
		String[] nameRef = new String[] { FName };
		SBUtils.releaseString(nameRef);
		FName = nameRef[0];
	}

	@Override
	public void Destroy() {
		cleanup();
		super.Destroy();
	}

	@Override
	public void clear() {
		cleanup();
		super.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element) {

		if (Element == null) throw new EElSAMLError(725003,
			"No XML element available.");

		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "RequestedAttribute") != 0) {
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
		clear();
		FXMLElement = Element;

		/* vtdValue: Bool */
		TElXMLDOMNode Attr = Element.getAttributes().getNamedItem("isRequired");
		// The presence of the attribute turns on the use flag, so isRequired="false" is kept as an
		// explicit false rather than dropped.
		if (Attr != null) {
			FIsRequired = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr)(Attr)).getValue() );
			FUseIsRequired = true;
		}

		/* vtdValue: array of AnsiChar */
		Attr = Element.getAttributes().getNamedItem("Name");
		// When Name is absent, the value left by cleanup stays.
		if (Attr != null) FName = ((TElXMLDOMAttr)(Attr)).getValue();

	}

	@Override
	public TElXMLDOMElement 
		saveToXML(
			TElXMLDOMDocument Document,
			TElXMLCustomFormatter Formatter) {
		
		int nameLength;

		TElXMLDOMElement result = SBXMLSAMLCore
			.createElementNS(Document,
				"urn:oasis:names:tc:SAML:2.0:metadata", "RequestedAttribute");

		/* vtValue: Bool */
		if (FUseIsRequired)
			result.setAttribute("isRequired",
				SBXMLSAMLCore.boolToXMLStr(FIsRequired));

		/* vtdValue: array of AnsiChar */

		if (FName == null) nameLength = 0;
		else nameLength = FName.length();
		// Null and empty names both skip the Name attribute.
		if (nameLength > 0) {
			result.setAttribute("Name", FName);
		}

		return result;
	}

	public boolean getIsRequired() {
		return FIsRequired;
	}
	
	public void setIsRequired(boolean Value) {
		FIsRequired = Value;
	}

	public boolean getUseIsRequired() {
		return FUseIsRequired;
	}
	
	/**
	 * Calling setIsRequired alone does not cause the flag to be written; this must also be set to
	 * true.
	 */
	public void setUseIsRequired(boolean Value) {
		FUseIsRequired = Value;
	}

	public String getName() {
		return FName;
	}
	
	public void setName(String Value) {
		FName = Value;
	}
}
