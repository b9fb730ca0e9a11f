package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCertificateRevocationList;

/**
 * The CRLRef elements of a CompleteRevocationRefs element.
 */
public class TElXMLCRLRefList extends TElXMLAdESList
{
	/**
	 * Adds the reference of CRL (its digest under DigestMethod); returns its index.
	 */
	public final int addCRL(TElCertificateRevocationList CRL, short DigestMethod, short AVersion)
	{
		TElXMLCRLRef Ref = new TElXMLCRLRef(AVersion);
		Ref.assignCRL(CRL, DigestMethod);
		return FItems.add(Ref);
	}

	public final int add(TElXMLCRLRef Ref)
	{
		return FItems.add(Ref);
	}

	public final TElXMLCRLRef getCRLRef(int Index)
	{
		return (TElXMLCRLRef) item(Index);
	}
}
