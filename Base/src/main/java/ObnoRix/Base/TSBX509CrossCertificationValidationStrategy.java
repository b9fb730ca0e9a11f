package ObnoRix.Base;

/**
 * How the validator combines the results of several CA candidates (cross certification): valid when any CA chain is valid, invalid when any is invalid, the smart mix that prefers trusted chains, or only the first CA found.
 */
public enum TSBX509CrossCertificationValidationStrategy
{
	csvsOptimistic,
	csvsPessimistic,
	csvsSmart,
	csvsNoCrossCertification;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
