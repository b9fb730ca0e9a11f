package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised by the WebSocket components for a wrong control and for frames that break RFC 6455.
 */
public class EElWebSocketException extends EObnoRixError
{
	public EElWebSocketException(String Message)
	{
		super(Message);
	}
}
