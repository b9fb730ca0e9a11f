package ObnoRix.Cloud;

/**
 * Where the per-block digests of extended authentication go: in the security info (local), after the
 * data, or after each block.
 */
public enum TSBDSDigestLocation
{
	dlLocal,
	dlAppended,
	dlEmbedded;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
