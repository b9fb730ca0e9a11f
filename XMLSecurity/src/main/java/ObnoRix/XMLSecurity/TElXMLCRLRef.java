/*
 * Pairs the digest of a CRL with its CRLIdentifier; both child objects are created with the
 * element and freed in Destroy. assignCRL fills both from one CRL, isMatch tests a CRL against the
 * digest alone, and loadFromXML and saveToXML read and write the two children.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES CRLRef element: the digest of a CRL and its identifier.
 */
public class TElXMLCRLRef extends TElXMLAdESElement
{
	protected TElXMLDigestAlgAndValue FDigestAlgAndValue;
	protected TElXMLCRLIdentifier FCRLIdentifier;

	public TElXMLCRLRef(short AVersion)
	{
		super(AVersion, "CRLRef", false);
		FDigestAlgAndValue = new TElXMLDigestAlgAndValue(AVersion, "DigestAlgAndValue");
		FCRLIdentifier = new TElXMLCRLIdentifier(AVersion);
	}

	@Override
	public void Destroy()
	{
		FDigestAlgAndValue.Free();
		FCRLIdentifier.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FDigestAlgAndValue.clear();
		FCRLIdentifier.clear();
	}

	@Override
	public boolean isEmpty()
	{
		return FDigestAlgAndValue.isEmpty() && FCRLIdentifier.isEmpty();
	}

	public final void assignCRL(TElCertificateRevocationList CRL, short DigestMethod)
	{
		// The binary is cut to getCRLSize bytes before the digest is taken, and isMatch cuts it
		// the same way, so a stored digest and a later check cover the same bytes.
		FDigestAlgAndValue.calculate(java.util.Arrays.copyOf(CRL.getCRLBinary(), CRL.getCRLSize()), DigestMethod);
		FCRLIdentifier.assignCRL(CRL);
	}

	/**
	 * Whether CRL has the digest the reference holds.
	 */
	public final boolean isMatch(TElCertificateRevocationList CRL)
	{
		// The identifier is not consulted, so a CRL with the same bytes matches whatever its
		// issuer text says; a null CRL never matches.
		return CRL != null && FDigestAlgAndValue.isDigestOf(java.util.Arrays.copyOf(CRL.getCRLBinary(), CRL.getCRLSize()));
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "DigestAlgAndValue", FNamespaceURI);
		// A missing child leaves that part cleared, so the reference still loads but isEmpty may
		// then report true.
		if (T != null)
			FDigestAlgAndValue.loadFromXML(T);
		T = SBXMLSec.findChildElementXAdES(Element, "CRLIdentifier", FNamespaceURI);
		if (T != null)
			FCRLIdentifier.loadFromXML(T);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Both children are written, the digest first, even when they are empty.
		if (Formatter == null)
		{
			result.appendChild(FDigestAlgAndValue.saveToXML(Document));
			result.appendChild(FCRLIdentifier.saveToXML(Document));
		}
		else
		{
			Formatter.appendElement(result, FDigestAlgAndValue, Document);
			Formatter.appendElement(result, FCRLIdentifier, Document);
		}
		return result;
	}

	public TElXMLCRLIdentifier getCRLIdentifier()
	{
		return FCRLIdentifier;
	}
}
