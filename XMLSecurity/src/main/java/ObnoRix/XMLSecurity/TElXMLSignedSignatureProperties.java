/*
 * Holds a XAdES SignedSignatureProperties element: an Id, a signing time and seven child parts,
 * which cover the signing certificate, the signature policy, the production place and the signer
 * role, some in both a plain and a V2 form. All parts are built for one version in the constructor
 * and reached through parts(), which lists them in schema order and drives Destroy, clear,
 * isEmpty, load and save alike. Loading finds each part by that part's own element name. Saving
 * writes SigningTime first, then every non-empty part in list order. The empty date value stands
 * for no signing time.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

/**
 * A XAdES SignedSignatureProperties element: signing time, signing certificate (CertID or
 * CertIDV2 form), signature policy, production place and signer role.
 */
public class TElXMLSignedSignatureProperties extends TElXMLAdESElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	/**
	 * SBUtils.emptyDateTime() marks an unset time; isEmpty and saveToXML compare against it with
	 * dateTimeEquals.
	 */
	protected Date FSigningTime = SBUtils.emptyDateTime();
	protected TElXMLCertIDList FSigningCertificate;
	protected TElXMLCertIDListV2 FSigningCertificateV2;
	protected TElXMLSignaturePolicyId FSignaturePolicyIdentifier;
	protected TElXMLSignatureProductionPlace FSignatureProductionPlace;
	protected TElXMLSignatureProductionPlaceV2 FSignatureProductionPlaceV2;
	protected TElXMLSignerRole FSignerRole;
	protected TElXMLSignerRoleV2 FSignerRoleV2;

	public TElXMLSignedSignatureProperties(short AVersion)
	{
		super(AVersion, "SignedSignatureProperties", false);
		FSigningCertificate = new TElXMLCertIDList(AVersion, "SigningCertificate");
		FSigningCertificateV2 = new TElXMLCertIDListV2(AVersion, "SigningCertificateV2");
		FSignaturePolicyIdentifier = new TElXMLSignaturePolicyId(AVersion);
		FSignatureProductionPlace = new TElXMLSignatureProductionPlace(AVersion);
		FSignatureProductionPlaceV2 = new TElXMLSignatureProductionPlaceV2(AVersion);
		FSignerRole = new TElXMLSignerRole(AVersion);
		FSignerRoleV2 = new TElXMLSignerRoleV2(AVersion);
	}

	/** The child elements in the order the schema gives them. */
	protected final TElXMLAdESElement[] parts()
	{
		// Builds a new array on each call, and its order is the output order; a part added here is
		// covered by every loop. With a signing certificate and a signer role set, for example,
		// the certificate list is written before SignerRole.
		return new TElXMLAdESElement[] { FSigningCertificate, FSigningCertificateV2, FSignaturePolicyIdentifier,
			FSignatureProductionPlace, FSignatureProductionPlaceV2, FSignerRole, FSignerRoleV2 };
	}

	@Override
	public void Destroy()
	{
		for (TElXMLAdESElement Part : parts())
			Part.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FSigningTime = SBUtils.emptyDateTime();
		for (TElXMLAdESElement Part : parts())
			Part.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// Any set signing time makes the object non-empty; the Id does not count.
		if (!SBUtils.dateTimeEquals(FSigningTime, SBUtils.emptyDateTime()))
			return false;
		for (TElXMLAdESElement Part : parts())
			if (!Part.isEmpty())
				return false;
		return true;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		// The text is trimmed, and an empty or missing SigningTime leaves the unset value in
		// place.
		String s = TElXMLAdESText.read(Element, FNamespaceURI, "SigningTime").trim();
		if (s.length() > 0)
			FSigningTime = SBXMLUtils.xmlStringToDateTime(s);
		for (TElXMLAdESElement Part : parts())
		{
			// Each part is found by its own FName, so the V2 production place is looked up as
			// SignatureProductionPlaceV2 and the plain form as SignatureProductionPlace.
			TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, Part.FName, FNamespaceURI);
			if (T != null)
				Part.loadFromXML(T);
		}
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
		// SigningTime is written before every part.
		if (!SBUtils.dateTimeEquals(FSigningTime, SBUtils.emptyDateTime()))
			TElXMLAdESText.append(Document, Formatter, result, FNamespaceURI, "SigningTime", SBXMLUtils.dateTimeToXMLString(FSigningTime));
		// The plain and V2 forms of a part are both written when both hold data; nothing here
		// keeps just one of them.
		for (TElXMLAdESElement Part : parts())
			if (!Part.isEmpty())
			{
				// Without a formatter, the part builds its own element and it is appended to
				// result directly.
				if (Formatter == null)
					result.appendChild(((TElXMLCustomElement) Part).saveToXML(Document));
				else
					Formatter.appendElement(result, Part, Document);
			}
		return result;
	}

	public Date getSigningTime()
	{
		return FSigningTime;
	}

	public void setSigningTime(Date Value)
	{
		FSigningTime = Value;
	}

	public TElXMLCertIDList getSigningCertificate()
	{
		return FSigningCertificate;
	}

	public TElXMLCertIDListV2 getSigningCertificateV2()
	{
		return FSigningCertificateV2;
	}

	public TElXMLSignaturePolicyId getSignaturePolicyIdentifier()
	{
		return FSignaturePolicyIdentifier;
	}

	public TElXMLSignatureProductionPlace getSignatureProductionPlace()
	{
		return FSignatureProductionPlace;
	}

	public TElXMLSignatureProductionPlaceV2 getSignatureProductionPlaceV2()
	{
		return FSignatureProductionPlaceV2;
	}

	public TElXMLSignerRole getSignerRole()
	{
		return FSignerRole;
	}

	public TElXMLSignerRoleV2 getSignerRoleV2()
	{
		return FSignerRoleV2;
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
