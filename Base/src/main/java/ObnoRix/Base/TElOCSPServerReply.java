package ObnoRix.Base;

/**
 * The encoded reply that an OCSP responder made for a request.
 */
public class TElOCSPServerReply extends TSBBaseObject
{
	public byte[] Value = new byte[0];

	public TElOCSPServerReply()
	{
		super();
	}
}
