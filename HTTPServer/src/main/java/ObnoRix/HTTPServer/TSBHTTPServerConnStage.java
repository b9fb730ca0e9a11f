package ObnoRix.HTTPServer;

/**
 * Stage of a server connection: reading the request headers, reading the request body, or
 * passing data through a tunnel (an upgraded WebSocket connection).
 */
public enum TSBHTTPServerConnStage
{
	csHeader,
	csBody,
	csTunnel;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
