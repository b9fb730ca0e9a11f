package ObnoRix.SAMLCommon;

/**
 * The Decision attribute of an AuthzDecisionStatement: Permit, Deny or Indeterminate.
 */
public enum TSBSAMLDecision
{
	sadnPermit,
	sadnDeny,
	sadnIndeterminate;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLDecision fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
