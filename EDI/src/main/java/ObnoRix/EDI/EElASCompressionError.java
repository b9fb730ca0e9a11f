package ObnoRix.EDI;

/**
 * Raised when a compression setting of an AS message is out of range.
 */
public class EElASCompressionError extends EElASError
{
	public EElASCompressionError(String Message, int Code)
	{
		super(Message, Code);
	}
}
