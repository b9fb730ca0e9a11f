package ObnoRix.Base;

/**
 * Raised when an expression can't be parsed: the message names the offending text ({0}) and its
 * 1-based position in the expression.
 */
public class EElExprParsingError extends EObnoRixError
{
	public EElExprParsingError(String Message, String Token, int Position)
	{
		super(Message.replace("{0}", Token == null ? "" : Token) + " (position " + Position + ")");
	}
}
