package ObnoRix.ZIP;

/**
 * A tar error after which the archive can't be read or written on.
 */
public class EElTarFatalError extends EElTarError
{
	public EElTarFatalError(String AMessage)
	{
		super(AMessage);
	}
}
