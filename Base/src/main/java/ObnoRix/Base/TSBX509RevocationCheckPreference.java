package ObnoRix.Base;

/**
 * Which revocation sources the validator consults: CRLs first (OCSP as fallback), OCSP first (CRLs as fallback), or both.
 */
public enum TSBX509RevocationCheckPreference
{
	rcpPreferCRL,
	rcpPreferOCSP,
	rcpCheckBoth;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
