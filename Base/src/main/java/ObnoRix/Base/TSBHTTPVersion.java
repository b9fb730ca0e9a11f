package ObnoRix.Base;

/**
 * The HTTP protocol version of a request or response.
 */
public enum TSBHTTPVersion
{
	hvHTTP10,
	hvHTTP11;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
