package ObnoRix.Cloud;

/**
 * The error a data storage security handler raises (bad key material, failed authentication...).
 */
public class EElDataStorageSecurityHandlerError extends EElDataStorageError
{
    public EElDataStorageSecurityHandlerError(String AMessage)
    {
        super(AMessage);
    }

    public EElDataStorageSecurityHandlerError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
}
