package ObnoRix.DAVCommon;

/**
 * The Depth header of a WebDAV request (RFC 4918, section 10.2): the resource only, the resource
 * and its members, or the whole subtree.
 */
public enum TSBWebDAVDepth
{
	wddZero,
	wddOne,
	wddInfinity;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
