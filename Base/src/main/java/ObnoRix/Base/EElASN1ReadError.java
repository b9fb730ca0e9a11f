package ObnoRix.Base;

/**
 * ASN.1 data ended early or did not have the size it declared.
 */
public class EElASN1ReadError extends EElASN1Error
{
	public EElASN1ReadError(String AMessage)
	{
		super(AMessage);
	}

	public EElASN1ReadError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
