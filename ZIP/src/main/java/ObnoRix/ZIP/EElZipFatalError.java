package ObnoRix.ZIP;

/**
 * A ZIP error after which the archive can't be read or written on (broken structure, unsupported
 * method).
 */
public class EElZipFatalError extends EElZipError
{
	public EElZipFatalError(String AMessage)
	{
		super(AMessage);
	}

	public EElZipFatalError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
