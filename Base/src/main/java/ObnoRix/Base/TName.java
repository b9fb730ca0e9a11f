package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The usual attributes of a distinguished name as text (the first value of each).
 */
public class TName extends FpcBaseRecordType
{
	public String Country = "";
	public String StateOrProvince = "";
	public String Locality = "";
	public String Organization = "";
	public String OrganizationUnit = "";
	public String CommonName = "";
	public String EMail = "";

	public TName()
	{
	}

	/** The attributes of Name (values of string types decoded by their tag). */
	static TName of(TElRelativeDistinguishedName Name)
	{
		TName r = new TName();
		r.Country = first(Name, SBConstants.SB_CERT_OID_COUNTRY);
		r.StateOrProvince = first(Name, SBConstants.SB_CERT_OID_STATE_OR_PROVINCE);
		r.Locality = first(Name, SBConstants.SB_CERT_OID_LOCALITY);
		r.Organization = first(Name, SBConstants.SB_CERT_OID_ORGANIZATION);
		r.OrganizationUnit = first(Name, SBConstants.SB_CERT_OID_ORGANIZATION_UNIT);
		r.CommonName = first(Name, SBConstants.SB_CERT_OID_COMMON_NAME);
		r.EMail = first(Name, SBConstants.SB_CERT_OID_EMAIL);
		return r;
	}

	private static String first(TElRelativeDistinguishedName Name, TByteArrayConst OID)
	{
		int i = Name.indexOf(OID.Data);
		if (i < 0)
			return "";
		String s = SBRDN.valueText(Name.getValue(i), Name.getTag(i));
		return s == null ? "" : s;
	}
}
