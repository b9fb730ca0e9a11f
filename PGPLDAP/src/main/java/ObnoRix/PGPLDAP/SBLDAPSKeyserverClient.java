/*
 * Holds error message strings and byte error codes for the keyserver client as public constants,
 * with no methods. The codes 1 to 3 follow the same order as the three message strings.
 */
package ObnoRix.PGPLDAP;

public final class SBLDAPSKeyserverClient
{
	public static final String  SUnknownBaseKeyspaceDN = "Can not get base keyspace DN";
	public static final String  SWrongSearchParam = "Wrong search parameter";
	public static final String  SNoSearchConditions = "Can not use search filter without conditions";

	/**
	 * Codes count up from 0, so each fits in a signed byte.
	 */
	public static final byte   SB_LDAP_KEYSERVER_CLIENT_ERROR_BASE = 0;
	public static final byte   SB_LDAP_KEYSERVER_CLIENT_NO_BASE_DN = 1;
	public static final byte   SB_LDAP_KEYSERVER_WRONG_SEARCH_PARAM = 2;
	public static final byte   SB_LDAP_KEYSERVER_NO_SEARCH_CONDITIONS = 3;
}
