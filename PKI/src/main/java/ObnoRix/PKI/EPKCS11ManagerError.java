package ObnoRix.PKI;

/**
 * TElPKCS11Manager is used while not open, without a module name, or with an index out of bounds.
 */
public class EPKCS11ManagerError extends EElPKCS11Error
{
	public EPKCS11ManagerError(String AMessage)
	{
		super(AMessage);
	}

	public EPKCS11ManagerError(String AMessage, int AErrorCode)
	{
		super(AMessage, AErrorCode);
	}
}
