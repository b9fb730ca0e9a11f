package ObnoRix.Cloud;

/**
 * The error an encoding handler or the encoding handlers factory raises.
 */
public class EElDataStorageEncodingHandlerError extends EElDataStorageError
{
    public EElDataStorageEncodingHandlerError(String AMessage)
    {
        super(AMessage);
    }

    public EElDataStorageEncodingHandlerError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
}
