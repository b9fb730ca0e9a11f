package ObnoRix.PGP;

/**
 * An algorithm number that is not supported was met or asked for.
 */
public class EElPGPUnsupportedAlgorithmException extends EElPGPException
{
	public EElPGPUnsupportedAlgorithmException(String AMessage)
	{
		super(AMessage);
	}
}
