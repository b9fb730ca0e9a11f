/*
 * Gives callers an exception type of their own whose constructors accept an error code, an
 * optional supplementary code, a message or a message format with parameters, or a wrapped cause.
 * All of that state is held by EObnoRixError.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;

/**
 * Failures from authenticated-data reading get their own type, so callers can catch them apart
 * from other EObnoRixError subclasses. It adds no fields, and every constructor passes its
 * arguments unchanged to the superclass.
 */
public class EElAuthenticatedDataReadStreamError extends EObnoRixError
{

    /**
     * No error code is passed here, so any code the instance reports is set by EObnoRixError.
     */
    public EElAuthenticatedDataReadStreamError(String AMessage)
    { super(AMessage);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessage)
    { super(AErrorCode, AMessage);
    }

    /**
     * Both numeric codes reach the superclass in the order given, with the supplementary one
     * second.
     */
    public EElAuthenticatedDataReadStreamError(int AErrorCode, int ASupplErrorCode, String AMessage)
    { super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The flag is passed on as is, and EObnoRixError decides whether the code appears in the
     * message text.
     */
    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    { super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * From here on, AMessageFormat is a pattern and each ParamN fills it in order. The overloads
     * differ only in how many values they take and whether each is a String or an int.
     */
    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * Four int values is the largest fixed set offered, so longer lists need the Object[] form.
     */
    public EElAuthenticatedDataReadStreamError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElAuthenticatedDataReadStreamError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The message comes first and the code second, the reverse of the (int, String) overload, so
     * argument order picks which superclass constructor runs.
     */
    public EElAuthenticatedDataReadStreamError(String Message, int Code)
    { super(Message, Code);
    }

    public EElAuthenticatedDataReadStreamError(String Message, int Code, boolean InsertCodeToErrorMessage)
    { super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * Params holds any number of boxed format values instead of fixed String or int slots.
     */
    public EElAuthenticatedDataReadStreamError(String Message, Object[] Params)
    { super(Message, Params);
    }

    public EElAuthenticatedDataReadStreamError()
    { super();
    }

    /**
     * Wraps a lower-level failure with explanatory text, and both go to EObnoRixError unchanged.
     */
    public EElAuthenticatedDataReadStreamError(String Message, Throwable Cause)
    { super(Message, Cause);
    }

    /**
     * Takes only a cause, for rethrowing another failure without adding text.
     */
    public EElAuthenticatedDataReadStreamError(Throwable Cause)
    { super(Cause);
    }
}
