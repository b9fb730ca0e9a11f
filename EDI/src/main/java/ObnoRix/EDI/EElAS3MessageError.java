package ObnoRix.EDI;

/**
 * Raised when the AS3-From or AS3-To of an AS3 message is empty or not a valid AS3 name.
 */
public class EElAS3MessageError extends EElASMessageError
{
	public EElAS3MessageError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElAS3MessageError(String Message, int Code)
	{
		super(Message, Code);
	}
}
