package ObnoRix.Base;

/**
 * A distinguished name or one of its values has a wrong format.
 */
public class EElRelativeDistinguishedNameError extends EObnoRixError
{
	public EElRelativeDistinguishedNameError(String AMessage)
	{
		super(AMessage);
	}

	public EElRelativeDistinguishedNameError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
