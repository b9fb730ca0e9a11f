package ObnoRix.HTTPClient;

/**
 * When the HTTP client keeps its connection open for the next request: as the protocol version
 * defines (HTTP/1.1 persistent, HTTP/1.0 not), or asking for keep-alive in every version.
 */
public enum TSBHTTPKeepAlivePolicy
{
	kapStandardDefined,
	kapPreferKeepAlive;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
