/*
 * Keeps an ordered list of version 2 certificate identifiers, each a digest plus a DER-encoded
 * IssuerSerial, and moves it to and from a XAdES element whose Cert children become TElXMLCertIDV2
 * items. addCertificate builds the digest and the IssuerSerial from a certificate, using Bouncy
 * Castle ASN.1 classes. loadFromXML clears the list, then reads the Cert children in document
 * order. saveToXML writes them back in list order. clear and Destroy free every item held.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * A XAdES element holding Cert elements of CertIDTypeV2 (SigningCertificateV2,
 * CompleteCertificateRefsV2...); the list frees them.
 */
public class TElXMLCertIDListV2 extends TElXMLAdESElement
{
	/**
	 * Holds TElXMLCertIDV2 objects that clear frees; getCertID hands out the held instance itself.
	 */
	protected ArrayList FCertIDs = new ArrayList();

	public TElXMLCertIDListV2(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		for (int i = 0; i < FCertIDs.getCount(); i++)
			((TElXMLCertIDV2) FCertIDs.getItem(i)).Free();
		FCertIDs.clear();
	}

	@Override
	public boolean isEmpty()
	{
		return FCertIDs.getCount() == 0;
	}

	/**
	 * Adds the identifier of Cert: its digest under DigestMethod and the DER of its IssuerSerial
	 * (RFC 5035); returns its index.
	 */
	public final int addCertificate(TElX509Certificate Cert, short DigestMethod, short AVersion)
	{
		TElXMLCertIDV2 CertID = new TElXMLCertIDV2(AVersion);
		// Only the first getCertificateSize bytes of the certificate binary are digested.
		CertID.getCertDigest().calculate(java.util.Arrays.copyOf(Cert.getCertificateBinary(), Cert.getCertificateSize()), DigestMethod);
		try
		{
			// The issuer RDN is re-parsed from its saved buffer as an X500Name, wrapped as a
			// single directory GeneralName and paired with the serial number. BigInteger with sign
			// 1 reads the serial bytes as unsigned, so a serial of 0x80 encodes as 128, not -128.
			CertID.setIssuerSerialV2(new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(
				ASN1Primitive.fromByteArray(Cert.getIssuerRDN().saveToBuffer())))), new java.math.BigInteger(1, Cert.getSerialNumber())).getEncoded("DER"));
		}
		catch (java.io.IOException e)
		{
			// The identifier is not in the list yet, so it is freed here before the error is
			// thrown.
			CertID.Free();
			throw new EElXMLAdESError(725009, "Invalid certificate issuer.");
		}
		return FCertIDs.add(CertID);
	}

	public final int getCount()
	{
		return FCertIDs.getCount();
	}

	public final TElXMLCertIDV2 getCertID(int Index)
	{
		// Indexes from 0 to getCount() - 1 are accepted; anything else throws instead of reaching
		// the list.
		if (Index < 0 || Index >= FCertIDs.getCount())
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		return (TElXMLCertIDV2) FCertIDs.getItem(Index);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && "Cert".equalsIgnoreCase(Node.getLocalName()))
			{
				TElXMLCertIDV2 CertID = new TElXMLCertIDV2(FVersion);
				// Added before loading, so a load that throws still leaves the item held by the
				// list, where clear frees it.
				FCertIDs.add(CertID);
				CertID.loadFromXML((TElXMLDOMElement) Node);
			}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		for (int i = 0; i < FCertIDs.getCount(); i++)
			if (Formatter == null)
				result.appendChild(getCertID(i).saveToXML(Document));
			else
				Formatter.appendElement(result, getCertID(i), Document);
		return result;
	}
}
