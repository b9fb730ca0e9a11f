/*
 * Builds an LDAP search filter whose conditions can name keyserver attributes by enum value. The
 * enum-based addCondition maps the attribute's ordinal to an LDAP attribute name and passes it to
 * the inherited string-based addCondition. The enum constructor starts from an empty filter and
 * adds its condition through that same method.
 */
package ObnoRix.PGPLDAP;

import ObnoRix.Base.SBUtils;
import ObnoRix.LDAP.TElLDAPSSearchFilter;
import ObnoRix.LDAP.TSBLDAPSEquality;
import ObnoRix.LDAP.TSBLDAPSLogicalOperator;

import org.freepascal.rtl.system;

public class TElLDAPSKeyserverSearchFilter extends TElLDAPSSearchFilter
{
	
	public TElLDAPSKeyserverSearchFilter()
	{
		super();
	}

	public void Destroy()
	{
		super.Destroy();
	}

	public final void addCondition(TSBLDAPSLogicalOperator LogicalOperator, TSBLDAPSKeyserverAttribute Attribute,
	                               TSBLDAPSEquality Equality, String Value)
	{
		// Ordinals outside 0 to 11 match no case, so SAttr stays empty and the condition is added
		// with an empty attribute name.
		String SAttr = "";
		// map the keyserver attribute (by its ordinal) to the LDAP attribute name
		switch (Attribute.fpcOrdinal())
		{
		case 0:
			SAttr = "pgpCertID";
			break;
		case 1:
			SAttr = "pgpDisabled";
			break;
		case 2:
			SAttr = "pgpKeyID";
			break;
		case 3:
			SAttr = "pgpKeyType";
			break;
		case 4:
			SAttr = "pgpUserID";
			break;
		case 5:
			SAttr = "pgpKeyCreateTime";
			break;
		case 6:
			SAttr = "pgpSignerID";
			break;
		case 7:
			SAttr = "pgpRevoked";
			break;
		case 8:
			SAttr = "pgpSubKeyID";
			break;
		case 9:
			SAttr = "pgpSubKeyID32";
			break;
		case 10:
			SAttr = "pgpKeySize";
			break;
		case 11:
			SAttr = "pgpKeyExpireTime";
			break;
		}
		super.addCondition(LogicalOperator, SAttr, Equality, Value);
		// The name is wrapped in a one-element array so the release helper can reset it by
		// reference, then copied back into SAttr.
		String[] refSAttr = new String[1];
		system.fpc_initialize_array_unicodestring(refSAttr, 0);
		refSAttr[0] = SAttr;
		SBUtils.releaseString(refSAttr);
		SAttr = refSAttr[0];
	}

	/**
	 * The attribute name goes straight to the base constructor without any mapping.
	 */
	public TElLDAPSKeyserverSearchFilter(TSBLDAPSLogicalOperator LogicalOperator, String Attribute,
	                                     TSBLDAPSEquality Equality, String Value)
	{
		super(LogicalOperator, Attribute, Equality, Value);
	}

	public TElLDAPSKeyserverSearchFilter(TSBLDAPSLogicalOperator LogicalOperator, TSBLDAPSKeyserverAttribute Attribute,
	                                     TSBLDAPSEquality Equality, String Value)
	{
		// Starting empty and then calling addCondition gives the first condition the same
		// ordinal-to-name mapping as later ones.
		super();
		addCondition(LogicalOperator, Attribute, Equality, Value);
	}
}
