/*
 * Supplies an exception whose constructors pair an error code, an optional supplementary code,
 * plain or formatted message text, or an underlying cause. Everything is stored by EObnoRixError,
 * so instances differ from their superclass only in type.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * This is a separate type from the read-side error, so write failures can be caught on their own.
 * It has no state of its own, and each constructor only forwards to EObnoRixError.
 */
public class EElAuthenticatedDataWriteStreamError extends EObnoRixError
{

    /**
     * Text only, with no code argument, so the reported code is whatever EObnoRixError assigns.
     */
    public EElAuthenticatedDataWriteStreamError(String AMessage)
    { super(AMessage);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessage)
    { super(AErrorCode, AMessage);
    }

    /**
     * ASupplErrorCode is a second numeric code kept beside AErrorCode and passed in the same
     * order.
     */
    public EElAuthenticatedDataWriteStreamError(int AErrorCode, int ASupplErrorCode, String AMessage)
    { super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The boolean is forwarded untouched, and embedding the code in the text is left to the
     * superclass.
     */
    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    { super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * AMessageFormat is a pattern filled by the ParamN values in order. This overload and the next
     * ones vary only in the number of values and their String or int types.
     */
    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * No fixed form goes past four int values, so larger sets go through the Object[] constructor.
     */
    public EElAuthenticatedDataWriteStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * These are the same pattern forms as above, with the supplementary code placed between the
     * error code and the format.
     */
    public EElAuthenticatedDataWriteStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataWriteStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The text-then-code order is the opposite of the (int, String) overload, so swapping argument
     * types selects a different superclass constructor.
     */
    public EElAuthenticatedDataWriteStreamError(String Message, int Code)
    { super(Message, Code);
    }

    public EElAuthenticatedDataWriteStreamError(String Message, int Code, boolean InsertCodeToErrorMessage)
    { super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * An array lets any count of boxed format values be supplied.
     */
    public EElAuthenticatedDataWriteStreamError(String Message, Object[] Params)
    { super(Message, Params);
    }

    public EElAuthenticatedDataWriteStreamError()
    { super();
    }

    /**
     * Keeps a lower-level failure together with descriptive text.
     */
    public EElAuthenticatedDataWriteStreamError(String Message, Throwable Cause)
    { super(Message, Cause);
    }

    /**
     * Takes only a cause, for rethrowing another failure without extra wording.
     */
    public EElAuthenticatedDataWriteStreamError(Throwable Cause)
    { super(Cause);
    }
}
