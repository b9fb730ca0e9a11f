package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElOCSPResponse;

/**
 * The OCSPRef elements of a CompleteRevocationRefs element.
 */
public class TElXMLOCSPRefList extends TElXMLAdESList
{
	/**
	 * Adds the reference of Response (responder by key hash with ByKey, digest under DigestMethod);
	 * returns its index.
	 */
	public final int addOCSP(TElOCSPResponse Response, boolean ByKey, short DigestMethod, short AVersion)
	{
		TElXMLOCSPRef Ref = new TElXMLOCSPRef(AVersion);
		Ref.assignResponse(Response, ByKey, DigestMethod);
		return FItems.add(Ref);
	}

	public final int add(TElXMLOCSPRef Ref)
	{
		return FItems.add(Ref);
	}

	public final TElXMLOCSPRef getOCSPRef(int Index)
	{
		return (TElXMLOCSPRef) item(Index);
	}
}
