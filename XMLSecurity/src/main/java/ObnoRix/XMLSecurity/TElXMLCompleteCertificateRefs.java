/*
 * Reads and writes a certificate-references element made of an optional Id attribute and one
 * CertRefs child, which a TElXMLCertIDList handles. The nested list is created in the constructor
 * and kept for the object's lifetime. clear empties it and Destroy frees it, so the list returned
 * by getCertRefs stays valid until Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES CompleteCertificateRefs (or AttributeCertificateRefs) element: its Id and the CertRefs.
 */
public class TElXMLCompleteCertificateRefs extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected TElXMLCertIDList FCertRefs;

	public TElXMLCompleteCertificateRefs(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		// The CertRefs list is created once here with the same version; later loads and clears
		// reuse this instance.
		FCertRefs = new TElXMLCertIDList(AVersion, "CertRefs");
	}

	@Override
	public void Destroy()
	{
		FCertRefs.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FCertRefs.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// Empty only when the Id is null or blank and the CertRefs list holds no identifiers.
		return (FID == null || FID.length() == 0) && FCertRefs.isEmpty();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		// A missing Id attribute is read as whatever getAttribStrings returns; saveToXML writes
		// the attribute back only if the value is non-empty.
		FID = Element.getAttribStrings("Id");
		// A missing CertRefs child is allowed and leaves the cleared list empty.
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "CertRefs", FNamespaceURI);
		if (T != null)
			FCertRefs.loadFromXML(T);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		// CertRefs is always written, even when it holds no identifiers.
		if (Formatter == null)
			result.appendChild(FCertRefs.saveToXML(Document));
		else
			Formatter.appendElement(result, FCertRefs, Document);
		return result;
	}

	public TElXMLCertIDList getCertRefs()
	{
		return FCertRefs;
	}
}
