/*
 * Holds the four address parts of a XAdES signature production place and moves them between these
 * fields and a DOM element. loadFromXML resets everything through the overridable clear, checks
 * the element, then reads the text of each child. saveToXML creates the element and hands the
 * children to saveFields, which a subclass can replace to add parts or change their order. An
 * empty string means the part is absent, both for isEmpty and when saving.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES SignatureProductionPlace element: city, state or province, postal code and country
 * where the signature was made.
 */
public class TElXMLSignatureProductionPlace extends TElXMLAdESElement
{
	protected String FCity = SBXMLDefs.EmptyXMLString;
	protected String FStateOrProvince = SBXMLDefs.EmptyXMLString;
	protected String FPostalCode = SBXMLDefs.EmptyXMLString;
	protected String FCountryName = SBXMLDefs.EmptyXMLString;

	public TElXMLSignatureProductionPlace(short AVersion)
	{
		this(AVersion, "SignatureProductionPlace");
	}

	/**
	 * Lets a subclass reuse these fields and this logic under its own element name, which
	 * saveToXML then uses for the element it creates.
	 */
	protected TElXMLSignatureProductionPlace(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void clear()
	{
		super.clear();
		FCity = SBXMLDefs.EmptyXMLString;
		FStateOrProvince = SBXMLDefs.EmptyXMLString;
		FPostalCode = SBXMLDefs.EmptyXMLString;
		FCountryName = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public boolean isEmpty()
	{
		return FCity.length() == 0 && FStateOrProvince.length() == 0 && FPostalCode.length() == 0 && FCountryName.length() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// clear is virtual, so for a subclass this also resets the subclass's extra fields before
		// anything is read.
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		// Each value is read with this element's FNamespaceURI and the child's local name.
		FCity = TElXMLAdESText.read(Element, FNamespaceURI, "City");
		FStateOrProvince = TElXMLAdESText.read(Element, FNamespaceURI, "StateOrProvince");
		FPostalCode = TElXMLAdESText.read(Element, FNamespaceURI, "PostalCode");
		FCountryName = TElXMLAdESText.read(Element, FNamespaceURI, "CountryName");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		// FXMLElement is pointed at the new element before the children are added, so it always
		// refers to the element from the latest save.
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		saveFields(Document, Formatter, result);
		return result;
	}

	/**
	 * Writes the place's children in schema order.
	 */
	protected void saveFields(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter, TElXMLDOMElement Parent)
	{
		// A field holding an empty string produces no child element, so only the parts that carry
		// text are written.
		if (FCity.length() > 0)
			TElXMLAdESText.append(Document, Formatter, Parent, FNamespaceURI, "City", FCity);
		if (FStateOrProvince.length() > 0)
			TElXMLAdESText.append(Document, Formatter, Parent, FNamespaceURI, "StateOrProvince", FStateOrProvince);
		if (FPostalCode.length() > 0)
			TElXMLAdESText.append(Document, Formatter, Parent, FNamespaceURI, "PostalCode", FPostalCode);
		if (FCountryName.length() > 0)
			TElXMLAdESText.append(Document, Formatter, Parent, FNamespaceURI, "CountryName", FCountryName);
	}
}
