package ObnoRix.ZIP;

/**
 * Errors of the tar reader and writer.
 */
public class EElTarError extends EElArcError
{
	public EElTarError(String AMessage)
	{
		super(AMessage);
	}
}
