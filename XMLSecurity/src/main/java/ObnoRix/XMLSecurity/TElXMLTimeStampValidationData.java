/*
 * Holds the certificate and revocation values that back a time-stamp, together with its Id and URI
 * attributes, and maps them to and from an XML element. loadFromXML clears everything first. It
 * then reads the two attributes and the two optional child elements, looking each child up in the
 * namespace of the object that will read it. saveToXML writes an attribute only when it is
 * non-empty and a child only when it holds something, going through the formatter when one is
 * given. The two child objects are made in the constructor and freed in Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES 1.4.1 TimeStampValidationData element: the certificates and revocation values that
 * validate a time-stamp, with its Id and the URI of the time-stamp.
 */
public class TElXMLTimeStampValidationData extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FURI = SBXMLDefs.EmptyXMLString;
	protected TElXMLCertificateValues FCertificateValues;
	protected TElXMLRevocationValues FRevocationValues;

	public TElXMLTimeStampValidationData(short AVersion)
	{
		super(AVersion, "TimeStampValidationData", true);
		FCertificateValues = new TElXMLCertificateValues(AVersion);
		FRevocationValues = new TElXMLRevocationValues(AVersion);
	}

	@Override
	public void Destroy()
	{
		FCertificateValues.Free();
		FRevocationValues.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FURI = SBXMLDefs.EmptyXMLString;
		FCertificateValues.clear();
		FRevocationValues.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// Id is not considered here, so an element that carries only an Id still reports itself as
		// empty.
		return (FURI == null || FURI.length() == 0) && FCertificateValues.isEmpty() && FRevocationValues.isEmpty();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first means an attribute or child missing from Element ends up empty instead of
		// keeping a value from an earlier load.
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FURI = Element.getAttribStrings("URI");
		// The lookup uses the child object's own FNamespaceURI, so a CertificateValues or
		// RevocationValues element in any other namespace is silently not read.
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "CertificateValues", FCertificateValues.FNamespaceURI);
		if (T != null)
			FCertificateValues.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "RevocationValues", FRevocationValues.FNamespaceURI);
		if (T != null)
			FRevocationValues.loadFromXML(T);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		// FXMLElement is pointed at the new element on every save, replacing the element a
		// previous load or save left there.
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		if (FURI != null && FURI.length() > 0)
			result.setAttribStrings("URI", FURI);
		// Empty value sets are left out entirely, so saving an object that is empty except for Id
		// or URI gives an element with attributes only.
		if (!FCertificateValues.isEmpty())
			if (Formatter == null)
				result.appendChild(FCertificateValues.saveToXML(Document));
			else
				Formatter.appendElement(result, FCertificateValues, Document);
		if (!FRevocationValues.isEmpty())
			if (Formatter == null)
				result.appendChild(FRevocationValues.saveToXML(Document));
			else
				Formatter.appendElement(result, FRevocationValues, Document);
		return result;
	}

	public TElXMLCertificateValues getCertificateValues()
	{
		return FCertificateValues;
	}

	public TElXMLRevocationValues getRevocationValues()
	{
		return FRevocationValues;
	}

	public void setURI(String Value)
	{
		FURI = Value;
	}
}
