package ObnoRix.SSLCommon;

import ObnoRix.Base.SBUtils;

/**
 * The SessionTicket extension (type 35, RFC 5077): the ticket the client got from the server (empty
 * to ask for a new one); the server answers with empty data when it will send a new ticket.
 */
public class TElSessionTicketSSLExtension extends TElCustomSSLExtension
{
	public TElSessionTicketSSLExtension()
	{
		super(35);
	}

	public byte[] getTicket()
	{
		return FData;
	}

	public void setTicket(byte[] Value)
	{
		FData = SBUtils.cloneArray(Value);
	}
}
