package ObnoRix.PKI;

/**
 * The purpose an Authenticode signature states (SpcStatementType): individual or commercial code
 * signing.
 */
public enum TSBAuthenticodeStatementType
{
	astUnknown,
	astIndividual,
	astCommercial;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
