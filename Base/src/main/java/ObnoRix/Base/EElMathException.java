package ObnoRix.Base;

/**
 * A long-number operation failed (for example a number too large for a TLInt).
 */
public class EElMathException extends EObnoRixError
{
	public EElMathException(String AMessage)
	{
		super(AMessage);
	}

	public EElMathException(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
