package ObnoRix.Base;

/**
 * The outcome of an OCSP request: the responder's status (OCSPResponseStatus, 0 successful) and the
 * encoded reply.
 */
public class TElOCSPServerResultWithReply extends TSBBaseObject
{
	public short Result;
	public byte[] Reply = new byte[0];

	public TElOCSPServerResultWithReply()
	{
		super();
	}
}
