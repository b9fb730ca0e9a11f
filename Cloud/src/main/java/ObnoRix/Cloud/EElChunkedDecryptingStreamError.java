/*
 * Provides an exception whose constructors take an error code, an optional supplementary code,
 * message text or a format with values, or a cause. All of that is stored by EObnoRixError.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * A distinct exception type, so catching it leaves other EObnoRixError subclasses
 * untouched. It holds no extra state, and each constructor forwards its arguments unchanged.
 */
public class EElChunkedDecryptingStreamError extends EObnoRixError
{

    /**
     * Text only, so any code the instance reports comes from EObnoRixError.
     */
    public EElChunkedDecryptingStreamError(String AMessage)
    { super(AMessage);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessage)
    { super(AErrorCode, AMessage);
    }

    /**
     * The second numeric code is forwarded after the first, in the order given.
     */
    public EElChunkedDecryptingStreamError(int AErrorCode, int ASupplErrorCode, String AMessage)
    { super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The superclass decides from this flag whether the code is written into the message.
     */
    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    { super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * The ParamN values fill AMessageFormat in order. This overload and those after it differ only
     * in count and in String or int types.
     */
    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * Four int values is the largest fixed set, so longer lists need the Object[] form.
     */
    public EElChunkedDecryptingStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * These repeat the pattern forms above, with the supplementary code inserted before the
     * format.
     */
    public EElChunkedDecryptingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElChunkedDecryptingStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The message comes before the code, unlike the (int, String) overload, so the argument order
     * chooses the superclass constructor.
     */
    public EElChunkedDecryptingStreamError(String Message, int Code)
    { super(Message, Code);
    }

    public EElChunkedDecryptingStreamError(String Message, int Code, boolean InsertCodeToErrorMessage)
    { super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * The array carries any number of boxed format values.
     */
    public EElChunkedDecryptingStreamError(String Message, Object[] Params)
    { super(Message, Params);
    }

    public EElChunkedDecryptingStreamError()
    { super();
    }

    /**
     * Wraps a lower-level failure with descriptive text.
     */
    public EElChunkedDecryptingStreamError(String Message, Throwable Cause)
    { super(Message, Cause);
    }

    /**
     * Takes only a cause, for rethrowing another failure as this type.
     */
    public EElChunkedDecryptingStreamError(Throwable Cause)
    { super(Cause);
    }
}
