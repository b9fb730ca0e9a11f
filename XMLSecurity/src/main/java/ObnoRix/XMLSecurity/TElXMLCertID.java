/*
 * Identifies a certificate by the digest of its encoding plus its issuer name and serial number,
 * with an optional URI attribute. assignCertificate fills the digest and IssuerSerial from a
 * certificate, and isMatch checks a candidate against them. loadFromXML and saveToXML map the
 * fields to the Cert element and its CertDigest and IssuerSerial children. The element owns both
 * children and frees them in Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES Cert element (CertIDType): the digest of a certificate, its issuer and serial number,
 * and an optional URI.
 */
public class TElXMLCertID extends TElXMLAdESElement
{
	protected TElXMLDigestAlgAndValue FCertDigest;
	protected TElXMLIssuerSerial FIssuerSerial;
	protected String FURI = SBXMLDefs.EmptyXMLString;

	public TElXMLCertID(short AVersion)
	{
		super(AVersion, "Cert", false);
		FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
		// IssuerSerial takes FNamespaceURI as the superclass constructor left it, with the xades
		// prefix, so its namespace follows AVersion.
		FIssuerSerial = new TElXMLIssuerSerial("IssuerSerial", FNamespaceURI, "xades");
	}

	@Override
	public void Destroy()
	{
		FCertDigest.Free();
		FIssuerSerial.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FCertDigest.clear();
		FIssuerSerial.clear();
		FURI = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public boolean isEmpty()
	{
		// The URI does not count, so an identifier holding only a URI is empty.
		return FCertDigest.isEmpty() && FIssuerSerial.isEmpty();
	}

	/**
	 * Fills the identifier from Cert: its digest under DigestMethod, issuer and serial number.
	 */
	public final void assignCertificate(TElX509Certificate Cert, short DigestMethod, boolean HexSerialNumber)
	{
		// The encoding is cut to getCertificateSize bytes, just as isMatch cuts it, so a digest
		// made here matches the same certificate later.
		FCertDigest.calculate(java.util.Arrays.copyOf(Cert.getCertificateBinary(), Cert.getCertificateSize()), DigestMethod);
		FIssuerSerial.getIssuerRDN().assign(Cert.getIssuerRDN());
		FIssuerSerial.setSerialNumber(SBUtils.cloneArray(Cert.getSerialNumber()));
		FIssuerSerial.setHexSerialNumber(HexSerialNumber);
	}

	/**
	 * Whether Cert is the certificate identified: its digest matches, and so do issuer and serial
	 * number when given.
	 */
	public final boolean isMatch(TElX509Certificate Cert)
	{
		if (Cert == null || !FCertDigest.isDigestOf(java.util.Arrays.copyOf(Cert.getCertificateBinary(), Cert.getCertificateSize())))
			return false;
		// An identifier without IssuerSerial, such as one loaded from XML that lacks that child,
		// matches on the digest alone.
		if (FIssuerSerial.isEmpty())
			return true;
		// Issuer names are compared as formatted RDN strings ignoring case, so an issuer that
		// differs only in case still matches.
		return SBX509.serialNumberCorresponds(Cert, FIssuerSerial.getSerialNumber())
			&& SBXMLSec.formatRDN(FIssuerSerial.getIssuerRDN()).equalsIgnoreCase(SBXMLSec.formatRDN(Cert.getIssuerRDN()));
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FURI = Element.getAttribStrings("URI");
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "CertDigest", FNamespaceURI);
		if (T != null)
			FCertDigest.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "IssuerSerial", FNamespaceURI);
		if (T != null)
			FIssuerSerial.loadFromXML(T);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FURI != null && FURI.length() > 0)
			result.setAttribStrings("URI", FURI);
		// Both children are always written, the digest first, even when they are empty.
		if (Formatter == null)
		{
			result.appendChild(FCertDigest.saveToXML(Document));
			result.appendChild(FIssuerSerial.saveToXML(Document));
		}
		else
		{
			Formatter.appendElement(result, FCertDigest, Document);
			Formatter.appendElement(result, FIssuerSerial, Document);
		}
		return result;
	}

	public TElXMLDigestAlgAndValue getCertDigest()
	{
		return FCertDigest;
	}

	public TElXMLIssuerSerial getIssuerSerial()
	{
		return FIssuerSerial;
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
