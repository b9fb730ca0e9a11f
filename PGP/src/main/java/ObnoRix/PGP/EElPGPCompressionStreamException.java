package ObnoRix.PGP;

/**
 * Data cannot be compressed or decompressed.
 */
public class EElPGPCompressionStreamException extends EElPGPException
{
	public EElPGPCompressionStreamException(String AMessage)
	{
		super(AMessage);
	}
}
