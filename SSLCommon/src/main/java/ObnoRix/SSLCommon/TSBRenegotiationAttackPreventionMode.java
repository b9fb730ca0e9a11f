package ObnoRix.SSLCommon;

/**
 * How the renegotiation_info extension (RFC 5746) is checked: not at all (compatible), strictly, or
 * strictly when the peer sends it (auto).
 */
public enum TSBRenegotiationAttackPreventionMode
{
	rapmCompatible,
	rapmStrict,
	rapmAuto;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBRenegotiationAttackPreventionMode fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
