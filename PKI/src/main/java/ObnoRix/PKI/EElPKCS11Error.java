package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;

/**
 * A PKCS#11 module call failed; the error code is the Cryptoki return value (CKR_*) where one is known.
 */
public class EElPKCS11Error extends EObnoRixError
{
	public EElPKCS11Error(String AMessage)
	{
		super(AMessage);
	}

	public EElPKCS11Error(String AMessage, int AErrorCode)
	{
		super(AMessage, AErrorCode);
	}

	public EElPKCS11Error(String AMessage, int AErrorCode, boolean InsertCodeToMessage)
	{
		super(AMessage, AErrorCode, InsertCodeToMessage);
	}
}
