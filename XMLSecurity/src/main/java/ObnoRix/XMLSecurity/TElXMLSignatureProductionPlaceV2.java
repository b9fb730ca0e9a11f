/*
 * Extends the production place with a street address and a post office box, passing its own
 * element name to the base constructor. Loading runs the base load first, which already resets
 * both extra fields through the overridden clear, and then reads the two extra children. Saving
 * replaces the base field order with a single table of names and values, walked in schema order.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A SignatureProductionPlaceV2 element (EN 319 132): the place of SignatureProductionPlace with
 * a street address and a post office box.
 */
public class TElXMLSignatureProductionPlaceV2 extends TElXMLSignatureProductionPlace
{
	protected String FStreetAddress = SBXMLDefs.EmptyXMLString;
	protected String FPostOfficeBoxNumber = SBXMLDefs.EmptyXMLString;

	public TElXMLSignatureProductionPlaceV2(short AVersion)
	{
		super(AVersion, "SignatureProductionPlaceV2");
	}

	@Override
	public void clear()
	{
		super.clear();
		FStreetAddress = SBXMLDefs.EmptyXMLString;
		FPostOfficeBoxNumber = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public boolean isEmpty()
	{
		return super.isEmpty() && FStreetAddress.length() == 0 && FPostOfficeBoxNumber.length() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// The base load checks the element and fills the four shared fields; the element is then
		// read again for the two extra children.
		super.loadFromXML(Element);
		FStreetAddress = TElXMLAdESText.read(Element, FNamespaceURI, "StreetAddress");
		FPostOfficeBoxNumber = TElXMLAdESText.read(Element, FNamespaceURI, "PostOfficeBoxNumber");
	}

	@Override
	protected void saveFields(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent)
	{
		// Name and value pairs in output order; PostOfficeBoxNumber sits between StateOrProvince
		// and PostalCode, so it cannot simply be appended after the base fields. With only City
		// "Paris" and PostOfficeBoxNumber "12" set, the output is City followed by
		// PostOfficeBoxNumber.
		String[][] Fields = { { "StreetAddress", FStreetAddress }, { "City", FCity }, { "StateOrProvince", FStateOrProvince },
			{ "PostOfficeBoxNumber", FPostOfficeBoxNumber }, { "PostalCode", FPostalCode }, { "CountryName", FCountryName } };
		for (String[] Field : Fields)
			if (Field[1].length() > 0)
				TElXMLAdESText.append(Document, Formatter, Parent, FNamespaceURI, Field[0], Field[1]);
	}
}
