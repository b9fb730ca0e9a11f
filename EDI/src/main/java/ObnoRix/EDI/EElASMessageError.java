package ObnoRix.EDI;

/**
 * Raised when an AS message can't be saved or loaded (no output stream, a file that can't be
 * opened, a header that can't be assembled).
 */
public class EElASMessageError extends EElASError
{
	public EElASMessageError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElASMessageError(String Message, int Code)
	{
		super(Message, Code);
	}
}
