package ObnoRix.PGP;

/**
 * ASCII-armored input is not well formed.
 */
public class EElPGPDearmoringStreamException extends EElPGPException
{
	public EElPGPDearmoringStreamException(String AMessage)
	{
		super(AMessage);
	}
}
