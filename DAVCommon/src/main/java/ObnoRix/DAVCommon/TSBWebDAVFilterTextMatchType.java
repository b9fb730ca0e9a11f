package ObnoRix.DAVCommon;

/**
 * The "match-type" of a CardDAV text-match (RFC 6352, section 10.5.4): equals, contains,
 * starts-with or ends-with.
 */
public enum TSBWebDAVFilterTextMatchType
{
	wdfmEquals,
	wdfmContains,
	wdfmStartsWith,
	wdfmEndsWith;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
