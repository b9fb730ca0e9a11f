package ObnoRix.Base;

/**
 * An ASN.1 structure could not be read or written.
 */
public class EElASN1Error extends EObnoRixError
{
	public EElASN1Error(String AMessage)
	{
		super(AMessage);
	}

	public EElASN1Error(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
