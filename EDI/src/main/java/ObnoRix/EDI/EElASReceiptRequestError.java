package ObnoRix.EDI;

/**
 * Raised when a receipt is requested with no address or URL to send it to.
 */
public class EElASReceiptRequestError extends EElASError
{
	public EElASReceiptRequestError(String Message, int Code)
	{
		super(Message, Code);
	}
}
