package ObnoRix.DAVCommon;

/**
 * The scope of a WebDAV write lock (RFC 4918, section 6.2): exclusive or shared.
 */
public enum TSBWebDAVLockScope
{
	wlsExclusive,
	wlsShared;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
