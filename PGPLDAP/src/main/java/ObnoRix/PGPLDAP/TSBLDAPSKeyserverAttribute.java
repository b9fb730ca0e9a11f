package ObnoRix.PGPLDAP;

/**
 * The attributes of a key entry on a PGP key server that a TElLDAPSKeyserverSearchFilter can
 * search by, in the order of their LDAP names pgpCertID, pgpDisabled, pgpKeyID, pgpKeyType,
 * pgpUserID, pgpKeyCreateTime, pgpSignerID, pgpRevoked, pgpSubKeyID, pgpSubKeyID32, pgpKeySize,
 * pgpKeyExpireTime.
 */
public enum TSBLDAPSKeyserverAttribute
{
	kaCertID,
	kaDisabled,
	kaKeyID,
	kaKeyType,
	kaUserID,
	kaKeyCreateTime,
	kaSignerID,
	kaRevoked,
	kaSubKeyID,
	kaSubKeyID32,
	kaKeySize,
	kaKeyExpireTime;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBLDAPSKeyserverAttribute fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
