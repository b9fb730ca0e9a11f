/*
 * Turns a Google Drive error object received as JSON into an exception whose message, code and
 * description come from that object. The JSON constructors call describe to choose a template and
 * extract code, description and domain. A private constructor then spreads that array over the
 * base constructor and the three fields, which getCode and getDescription read back. The remaining
 * constructors build from plain text and leave the fields null.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;

public class EElGoogleDriveServerError
extends EObnoRixError
{
    /**
     * These fields hold what describe selected, which after a single-entry errors array is that
     * entry's values rather than the top-level ones; all three stay null when a non-JSON
     * constructor is used.
     */
    protected String FCode;
    protected String FDescription;
    protected String FDomain;
    /**
     * Uses 0 as the supplementary code. A null AError must be cast, since a bare null also matches
     * the (int, String) constructor.
     */
    public EElGoogleDriveServerError(int AErrorCode, TElJsonObject AError)
    {
        this(AErrorCode, 0, AError);
    }


    /**
     * describe runs inside the this(...) argument because nothing may execute before a delegated
     * constructor call; computing the array once lets the message and the fields share one parse.
     */
    public EElGoogleDriveServerError(int AErrorCode, int ASupplErrorCode, TElJsonObject AError)
    {
        this(AErrorCode, ASupplErrorCode, describe(AError));
    }


    private EElGoogleDriveServerError(int AErrorCode, int ASupplErrorCode, String[] details)
    {
        // details[0] is the format, and details[1] and [2] fill its two %s slots; the domain in
        // details[3] is stored but not put into the message.
        super(AErrorCode, ASupplErrorCode, details[0], details[1], details[2]);
        FCode = details[1];
        FDescription = details[2];
        FDomain = details[3];
    }


    // Returns {message template, code, description, domain} extracted from the server's error object
    private static String[] describe(TElJsonObject AError)
    {
        String[] result = null;
        String ACode = "";
        String ADescription = "";
        String ADomain = "";
        String Template = "";
        String S = "";
        TElJsonEntity Entity = null;
        TElJsonArray Arr = null;
        Template = "Google Drive server reports the following error.\r\n" + "Code: %s\r\n" +
            "Description: %s";
        if (AError != null)
        {
            // These top-level values stand unless the errors array below supplies an entry with a
            // reason.
            ACode = AError.getStringValue("code", "<no code>");
            ADescription = AError.getStringValue("message", "<no description>");
            ADomain = SBStrUtils.EmptyString;
            // errors is used only when it is a JSON array; absence or any other type leaves the
            // top-level values and an empty domain.
            Entity = AError.getValueIfExists("errors");
            if ((Entity != null) && (Entity instanceof TElJsonArray))
            {
                // A single entry may replace code, description and domain. Two or more entries
                // leave those values as they are and only switch to the multiple-errors template.
                // For example, a three-item array yields the top-level code and message under the
                // summary header.
                if (((TElJsonArray)Entity).getLength() <= 1)
                {
                    Arr = (TElJsonArray)Entity;
                    Entity = Arr.getItem(0);
                    if (Entity instanceof TElJsonObject)
                    {
                        // The entry overrides only when its reason is non-empty. For example,
                        // {"reason":"notFound","message":"File not found","domain":"global"} gives
                        // code notFound, description File not found and domain global; an entry
                        // without a reason keeps the top-level pair.
                        S = ((TElJsonObject)Entity).getStringValue("reason", SBStrUtils.EmptyString);
                        if (!SBStrUtils.stringIsEmpty(S))
                        {
                            ACode = S;
                            ADescription = ((TElJsonObject)Entity).getStringValue("message", "<no description>");
                            ADomain = ((TElJsonObject)Entity).getStringValue("domain", SBStrUtils.EmptyString);
                        }
                    }
                }
                else
                    Template = "Google Drive server reports multiple errors. The summary is below.\r\n" +
                        "Code: %s\r\n" + "Description: %s";
            }
        }
        else
        {
            // Without an error object, the result is the single-error template with "<no code>",
            // "<no description>" and an empty domain.
            ACode = "<no code>";
            ADescription = "<no description>";
            ADomain = SBStrUtils.EmptyString;
        }
        // The private constructor reads index 0 as the template, then the code, the description
        // and the domain, so the order must stay fixed.
        result = new String[]{Template, ACode, ADescription, ADomain};
        return result;
    }


    /**
     * Returns the reason from a single errors entry when one was present, otherwise the top-level
     * code; for exceptions not built from JSON, this is null.
     */
    public String getCode()
    {
        String result = "";
        result = FCode;
        return result;
    }


    public String getDescription()
    {
        String result = "";
        result = FDescription;
        return result;
    }

    /**
     * The text-based constructors from here on bypass describe, so getCode and getDescription
     * return null for exceptions created through them.
     */
    public EElGoogleDriveServerError(String AMessage)
    {
        super(AMessage);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }

    public EElGoogleDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }

    public EElGoogleDriveServerError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }

    public EElGoogleDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElGoogleDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }

    public EElGoogleDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    /**
     * Shares the base signature used by the private constructor, so it can produce the same
     * message text, but it leaves the code and description fields unset.
     */
    public EElGoogleDriveServerError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }

    public EElGoogleDriveServerError(String Message, int Code)
    {
        super(Message, Code);
    }

    public EElGoogleDriveServerError(String Message, int Code, boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }

    public EElGoogleDriveServerError(String Message, Object[] Params)
    {
        super(Message, Params);
    }

    public EElGoogleDriveServerError()
    {
    }

    public EElGoogleDriveServerError(String AMessage, Throwable Cause)
    {
        super(AMessage, Cause);
    }

    public EElGoogleDriveServerError(Throwable Cause)
    {
        super(Cause);
    }

}
