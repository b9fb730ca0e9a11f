package ObnoRix.PGP;

/**
 * The CRC-24 line of ASCII-armored input does not match its data.
 */
public class EElPGPInvalidCRCException extends EElPGPDearmoringStreamException
{
	public EElPGPInvalidCRCException(String AMessage)
	{
		super(AMessage);
	}
}
