/*
 * An EObnoRixError for the chunked encrypting stream, built from a plain message or from a format
 * string and its parameters.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * The error the chunked encrypting stream raises.
 */
public class EElChunkedEncryptingStreamError extends EObnoRixError
{
    public EElChunkedEncryptingStreamError(String AMessage)
    {
        super(AMessage);
    }

    public EElChunkedEncryptingStreamError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
}
