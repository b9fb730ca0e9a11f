/*
 * Converts a JSON error object returned by a server into an exception. The JSON-taking
 * constructors build the message from the object and copy its code, message, help_url, request_id
 * and status into fields that the getters expose. Each extractor first checks that the object is
 * non-null and that its "type" matches "error", and otherwise yields SBStrUtils.EmptyString or a
 * zero status. The remaining constructors only forward to EObnoRixError and leave those fields
 * unset.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElJsonObject;

/**
 * Besides the base error data, each instance carries the server's error details, which are set
 * only in the JSON constructor and only read by the getters.
 */
public class EElBoxServerError extends EObnoRixError
{
    /**
     * This holds the server's "code" value, or "<no code>" when an error object lacks it.
     */
    protected String FCode;
    /**
     * This holds the server's "message" value, or "<no description>" when it is absent.
     */
    protected String FDescription;
    /**
     * This is SBStrUtils.EmptyString when the error object has no "help_url".
     */
    protected String FHelpURL;
    protected String FRequestID;
    /**
     * The status is 0 when it is absent, when the object is not an error, or when a forwarding
     * constructor built the instance.
     */
    protected int FStatus;
    /**
     * Equivalent to the three-argument form with a supplementary code of 0.
     */
    public EElBoxServerError(int AErrorCode, TElJsonObject AError)
    { this(AErrorCode, 0, AError);
    }

    public EElBoxServerError(int AErrorCode, int ASupplErrorCode, TElJsonObject AError)
    {
        // buildMessage must be static because no instance method may be called inside the
        // super(...) arguments, and the fields are filled only after the superclass constructor
        // returns.
        super(AErrorCode, ASupplErrorCode, buildMessage(AError));
        FCode = getCodeOf(AError);
        FDescription = getDescriptionOf(AError);
        FHelpURL = getHelpURLOf(AError);
        FRequestID = getRequestIDOf(AError);
        FStatus = getStatusOf(AError);
    }

    /**
     * This is the shared guard for all field extractors, and the null test short-circuits so
     * getStringValue is never called on a null object.
     */
    private static boolean isErrorResponse(TElJsonObject AError)
    { return ((AError != null)) && (SBStrUtils.stringEquals(AError.getStringValue("type"), "error", true));
    }

    /**
     * Picks one of three texts. Null input gives "Empty server response received", a "type" other
     * than "error" gives "Invalid server response received", and an error object gives the
     * formatted report. For example, code "not_found" with message "Item missing" yields the
     * header followed by "Code: not_found" and "Description: Item missing".
     */
    private static String buildMessage(TElJsonObject AError)
    {
        String S;
        String ACode;
        String ADescription;

        S = "";
        if (AError != null)
        {
            S =  AError.getStringValue("type");
            if (!SBStrUtils.stringEquals(S, "error", true))
                S = "Invalid server response received";
            else
            {
                // These defaults match getCodeOf and getDescriptionOf, so the message text and the
                // getters agree when a key is missing.
                ACode = AError.getStringValue("code", "<no code>");
                ADescription = AError.getStringValue("message","<no description>");
                S = (SBStrUtils.format("Box server reports the following error.\r\nCode: %s\r\nDescription: %s", new Object[]{ ACode, ADescription}));
            };
        }
        else
            S = "Empty server response received";
        return S;
    }

    private static String getCodeOf(TElJsonObject AError)
    { String result = "";
        if (isErrorResponse(AError))
            result = AError.getStringValue("code", "<no code>");
        else
            result = SBStrUtils.EmptyString;
        return result;
    }

    private static String getDescriptionOf(TElJsonObject AError)
    { String result = "";
        if (isErrorResponse(AError))
            result = AError.getStringValue("message", "<no description>");
        else
            result = SBStrUtils.EmptyString;
        return result;
    }

    private static String getHelpURLOf(TElJsonObject AError)
    { String result = "";
        if (isErrorResponse(AError))
            result = AError.getStringValue("help_url", SBStrUtils.EmptyString);
        else
            result = SBStrUtils.EmptyString;
        return result;
    }

    private static String getRequestIDOf(TElJsonObject AError)
    { String result = "";
        if (isErrorResponse(AError))
            result = AError.getStringValue("request_id", SBStrUtils.EmptyString);
        else
            result = SBStrUtils.EmptyString;
        return result;
    }

    private static int getStatusOf(TElJsonObject AError)
    { int result = 0;
        if (isErrorResponse(AError))
            result = (int)AError.getIntegerValue("status", 0L);
        else
            result = 0;
        return result;
    }

    /**
     * Returns null rather than an empty string when the instance came from a forwarding
     * constructor.
     */
    public String getCode()
    { String result = "";
        result = FCode;
        return result;
    }

    public String getDescription()
    { String result = "";
        result = FDescription;
        return result;
    }

    public String getHelpURL()
    { String result = "";
        result = FHelpURL;
        return result;
    }

    public String getRequestID()
    { String result = "";
        result = FRequestID;
        return result;
    }

    public int getStatus()
    { int result = 0;
        result = FStatus;
        return result;
    }

    /**
     * This and every constructor after it only forward to EObnoRixError, so code, description,
     * help URL and request ID stay null and status stays 0.
     */
    public EElBoxServerError(String AMessage)
    { super(AMessage);
    }

    public EElBoxServerError(int AErrorCode, String AMessage)
    { super(AErrorCode, AMessage);
    }

    public EElBoxServerError(int AErrorCode, int ASupplErrorCode, String AMessage)
    { super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElBoxServerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    { super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElBoxServerError(int AErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElBoxServerError(int AErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, AMessageFormat, Param1);
    }

    public EElBoxServerError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxServerError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxServerError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElBoxServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    { super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElBoxServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElBoxServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElBoxServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElBoxServerError(String Message, int Code)
    { super(Message, Code);
    }

    public EElBoxServerError(String Message, int Code, boolean InsertCodeToErrorMessage)
    { super(Message, Code, InsertCodeToErrorMessage);
    }

    public EElBoxServerError(String Message, Object[] Params)
    { super(Message, Params);
    }

    public EElBoxServerError()
    { super();
    }

    public EElBoxServerError(String Message, Throwable Cause)
    { super(Message, Cause);
    }

    public EElBoxServerError(Throwable Cause)
    { super(Cause);
    }
}
