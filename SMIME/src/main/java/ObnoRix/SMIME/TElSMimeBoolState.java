package ObnoRix.SMIME;

/**
 * Outcome of a signature check: not checked yet, failed, or correct.
 */
public enum TElSMimeBoolState
{
	smbsNull,
	smbsFalse,
	smbsTrue;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
