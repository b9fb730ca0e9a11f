package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBBaseObject;

/**
 * The hooks through which a SAML adapter follows the exchanges of the HTTP client it is set on
 * (TElHTTPSClient.setSAMLAdapter): before each request, on a redirection, on each piece of the
 * document received and at its end, where it may have the client go on with another request.
 * This base class does nothing.
 */
public class TElCustomSAMLAdapter extends TSBBaseObject
{
	public TElCustomSAMLAdapter()
	{
		super();
	}

	/** Called before each request is sent. */
	public void handlePerformExchange(TElHTTPSClientParams Param)
	{
	}

	/** Called on a redirection to Param.getNewURL(); may allow or refuse it. */
	public void handleRedirection(TElHTTPSClientParams Param)
	{
	}

	/** Called with each piece of the document received. */
	public void handleReadyData(byte[] Buf)
	{
	}

	/** Called when the document has been received; may set Param to go on (DoReconnect). */
	public void handleDocumentEnd(TElHTTPSClientParams Param)
	{
	}

	/** Called when the client starts a new request of its own. */
	public void reset()
	{
	}
}
