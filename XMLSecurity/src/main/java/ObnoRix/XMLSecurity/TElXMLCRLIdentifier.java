/*
 * Keeps a CRL identifier as a URI, an issuer name string and an issue time. The values come from a
 * CRL object through assignCRL or from XML through loadFromXML, and saveToXML writes them back.
 * assignCRL fills only the issuer and ThisUpdate; the URI comes only from the setter or from
 * loaded XML.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

/**
 * A XAdES CRLIdentifier element: the issuer and issue time of a CRL, and where it can be found.
 */
public class TElXMLCRLIdentifier extends TElXMLAdESElement
{
	protected String FURI = SBXMLDefs.EmptyXMLString;
	protected String FIssuer = SBXMLDefs.EmptyXMLString;
	protected Date FIssueTime = SBUtils.emptyDateTime();

	public TElXMLCRLIdentifier(short AVersion)
	{
		super(AVersion, "CRLIdentifier", false);
	}

	@Override
	public void clear()
	{
		super.clear();
		FURI = SBXMLDefs.EmptyXMLString;
		FIssuer = SBXMLDefs.EmptyXMLString;
		FIssueTime = SBUtils.emptyDateTime();
	}

	@Override
	public boolean isEmpty()
	{
		// The issue time plays no part here, so an identifier holding only a time counts as empty.
		return (FURI == null || FURI.length() == 0) && (FIssuer == null || FIssuer.length() == 0);
	}

	public final void assignCRL(TElCertificateRevocationList CRL)
	{
		FIssuer = SBXMLSec.formatRDN(CRL.getIssuer());
		FIssueTime = CRL.getThisUpdate();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		// clear runs first, so fields missing from Element fall back to their empty values instead
		// of keeping earlier ones.
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FURI = Element.getAttribStrings("URI");
		FIssuer = TElXMLAdESText.read(Element, FNamespaceURI, "Issuer");
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "IssueTime", FNamespaceURI);
		// A missing IssueTime child leaves the empty date; the text is trimmed before it is
		// parsed.
		if (T != null)
			FIssueTime = SBXMLUtils.xmlStringToDateTime(SBXMLUtils.getTextFromXMLElement(T).trim());
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Issuer and IssueTime are always written, even when empty, but URI is written only when
		// it is non-empty.
		if (FURI != null && FURI.length() > 0)
			result.setAttribStrings("URI", FURI);
		TElXMLAdESText.append(Document, Formatter, result, FNamespaceURI, "Issuer", FIssuer);
		TElXMLAdESText.append(Document, Formatter, result, FNamespaceURI, "IssueTime", SBXMLUtils.dateTimeToXMLString(FIssueTime));
		return result;
	}

	public String getURI()
	{
		return FURI;
	}

	public void setURI(String Value)
	{
		FURI = Value;
	}
}
