package ObnoRix.EDI;

/**
 * Raised when the AS2-From or AS2-To of an AS2 message is empty or not a valid AS2 name
 * (RFC 4130, 6.2).
 */
public class EElAS2MessageError extends EElASMessageError
{
	public EElAS2MessageError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElAS2MessageError(String Message, int Code)
	{
		super(Message, Code);
	}
}
