package ObnoRix.Base;

/**
 * A time-stamp client whose transport is a pair of streams (files): the request is written to
 * RequestStream, and the TSA's reply is read from ReplyStream. It asks for no nonce, since the
 * reply is made apart from the request.
 */
public class TElFileTSPClient extends TElCustomTSPClient
{
	protected TElStream FRequestStream;
	protected TElStream FReplyStream;

	public TElFileTSPClient(TSBBaseObject Owner)
	{
		super(Owner);
		FIncludeNonce = false;
	}

	public TElFileTSPClient()
	{
		this(null);
	}

	public void setRequestStream(TElStream Value)
	{
		FRequestStream = Value;
	}

	public void setReplyStream(TElStream Value)
	{
		FReplyStream = Value;
	}

	@Override
	protected byte[] sendRequest(byte[] Request)
	{
		if (FRequestStream != null)
			FRequestStream.write(Request, 0, Request.length);
		if (FReplyStream == null)
			return null;
		return TElMessageProcessor.readStream(FReplyStream, 0);
	}
}
