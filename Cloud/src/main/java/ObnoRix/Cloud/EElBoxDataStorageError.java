/*
 * Exception type whose constructors each pass their arguments straight to EElDataStorageError, so
 * any message building, code storage and formatting happens in that superclass. The overload that
 * runs is picked at compile time by parameter types and order. Nothing is validated or stored at
 * this level, and the constructors share no state.
 */
package ObnoRix.Cloud;

/**
 * It extends EElDataStorageError rather than EObnoRixError directly, so a handler for
 * EElDataStorageError also catches it. It adds no fields, and every constructor forwards
 * unchanged.
 */
public class EElBoxDataStorageError extends EElDataStorageError
{

    /**
     * Unlike EElBoxServerError, no server response is parsed here. The caller supplies the full
     * message.
     */
    public EElBoxDataStorageError(String AMessage)
    { super(AMessage);
    }

    /**
     * The code is forwarded with no range check, so zero or negative values reach the superclass
     * as given.
     */
    public EElBoxDataStorageError(int AErrorCode, String AMessage)
    { super(AErrorCode, AMessage);
    }

    /**
     * ASupplErrorCode travels beside AErrorCode, and this class reads neither value.
     */
    public EElBoxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessage)
    { super(AErrorCode, ASupplErrorCode, AMessage);
    }

    /**
     * The flag is only passed on. This class never inserts the code into the message itself.
     */
    public EElBoxDataStorageError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    { super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    /**
     * The format string and parameter are handed over unformatted, so any formatting is left to
     * the superclass.
     */
    public EElBoxDataStorageError(int AErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElBoxDataStorageError(int AErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElBoxDataStorageError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * (String, int) and (int, String) select different constructors, so swapping the two
     * parameters changes which superclass overload runs.
     */
    public EElBoxDataStorageError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxDataStorageError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    /**
     * At most four integer parameters are accepted. The only wider option in this class is the
     * Object[] overload.
     */
    public EElBoxDataStorageError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    /**
     * With a supplementary code, the format overloads accept at most two parameters.
     */
    public EElBoxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElBoxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElBoxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxDataStorageError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * The message comes before the code here, the reverse of the int-first overloads, so (5, "x")
     * and ("x", 5) reach different constructors.
     */
    public EElBoxDataStorageError(String Message, int Code)
    { super(Message, Code);
    }

    public EElBoxDataStorageError(String Message, int Code, boolean InsertCodeToErrorMessage)
    { super(Message, Code, InsertCodeToErrorMessage);
    }

    /**
     * The array reference is passed on as is, and this constructor neither copies it nor checks it
     * for null or emptiness.
     */
    public EElBoxDataStorageError(String Message, Object[] Params)
    { super(Message, Params);
    }

    /**
     * Nothing is set here, so the message and codes come only from the superclass defaults.
     */
    public EElBoxDataStorageError()
    { super();
    }

    /**
     * The message and cause reach the superclass unchanged, and neither is checked for null.
     */
    public EElBoxDataStorageError(String Message, Throwable Cause)
    { super(Message, Cause);
    }

    /**
     * Only the cause is forwarded, so any message text comes from the superclass.
     */
    public EElBoxDataStorageError(Throwable Cause)
    { super(Cause);
    }
}
