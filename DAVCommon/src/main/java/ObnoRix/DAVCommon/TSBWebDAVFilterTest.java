package ObnoRix.DAVCommon;

/**
 * How the tests of a CardDAV filter or prop-filter combine (RFC 6352, section 10.5, "test"
 * attribute): any of them or all of them must match.
 */
public enum TSBWebDAVFilterTest
{
	wdftAnyOf,
	wdftAllOf;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
