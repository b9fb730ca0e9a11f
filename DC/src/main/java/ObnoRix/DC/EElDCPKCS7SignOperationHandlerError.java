package ObnoRix.DC;

/**
 * TElDCPKCS7SignOperationHandler could not make the PKCS#7 signature a request asks for.
 */
public class EElDCPKCS7SignOperationHandlerError extends EElDCServerError
{
	public EElDCPKCS7SignOperationHandlerError(String AMessage)
	{
		super(AMessage);
	}
}
