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

	/** Fills Name with the non-empty attributes. */
	void saveTo(TElRelativeDistinguishedName Name)
	{
		Name.clear();
		put(Name, SBConstants.SB_CERT_OID_COUNTRY, Country, (byte) 19);
		put(Name, SBConstants.SB_CERT_OID_STATE_OR_PROVINCE, StateOrProvince, (byte) 12);
		put(Name, SBConstants.SB_CERT_OID_LOCALITY, Locality, (byte) 12);
		put(Name, SBConstants.SB_CERT_OID_ORGANIZATION, Organization, (byte) 12);
		put(Name, SBConstants.SB_CERT_OID_ORGANIZATION_UNIT, OrganizationUnit, (byte) 12);
		put(Name, SBConstants.SB_CERT_OID_COMMON_NAME, CommonName, (byte) 12);
		put(Name, SBConstants.SB_CERT_OID_EMAIL, EMail, (byte) 22);
	}

	private static void put(TElRelativeDistinguishedName Name, TByteArrayConst OID, String Value, byte Tag)
	{
		if (Value != null && Value.length() > 0)
			Name.add(OID.Data, Value.getBytes(Tag == 12 ? java.nio.charset.StandardCharsets.UTF_8
				: java.nio.charset.StandardCharsets.ISO_8859_1), Tag);
	}
}
