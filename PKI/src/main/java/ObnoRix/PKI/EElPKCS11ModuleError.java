package ObnoRix.PKI;

/**
 * A PKCS#11 module could not be loaded or initialized, or is used while not open.
 */
public class EElPKCS11ModuleError extends EElPKCS11Error
{
	public EElPKCS11ModuleError(String AMessage, int AErrorCode)
	{
		super(AMessage, AErrorCode);
	}
}
