package ObnoRix.DAVServer;

/**
 * How the lists of an If header (RFC 4918, section 10.4) are bound: to the resource named in a
 * preceding tag, to the request URL (no tag), or not known before the first list or tag.
 */
public enum TSBWebDAVIfListType
{
	ltTagged,
	ltNoTagged,
	ltUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
