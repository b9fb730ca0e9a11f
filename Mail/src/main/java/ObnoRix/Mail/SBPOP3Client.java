/*
 * Holds the constants, error messages and helpers of a POP3 client: numeric error codes paired
 * with format strings, the state names used in invalid-state errors, a CR LF scanner over byte
 * buffers, and a ranking of SASL mechanisms. All three crlfPos overloads pass their work to the
 * (Buffer, StartIndex, Count) form, which does the bounds checks and clamping. compareSASLLists
 * calls compareSASLValues to pick the highest-valued client entry on each pass. It keeps that
 * entry if the server lists it, then removes it from its working copy until none remain. The
 * static blocks run in textual order, so invalidStateNames is allocated before the second block
 * fills it.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.system;

public final class SBPOP3Client
{
    public static final int ERROR_FACILITY_POP3 = 106496;
    public static final short ERROR_POP3_PROTOCOL_ERROR_FLAG = 2048;
    public static final int SB_POP3_ERROR_NOT_CONNECTED = 108545;
    public static final int SB_POP3_ERROR_ALREADY_CONNECTED = 108546;
    public static final int SB_POP3_ERROR_INVALID_STATE = 108547;
    public static final int SB_POP3_ERROR_INVALID_LENGTH = 108548;
    public static final int SB_POP3_ERROR_SMALL_LENGTH = 108549;
    public static final int SB_POP3_ERROR_NO_ADDRESS = 108550;
    public static final int SB_POP3_ERROR_EMPTY_REPLY = 108551;
    public static final int SB_POP3_ERROR_INVALID_REPLY = 108552;
    public static final int SB_POP3_ERROR_INSUFFICIENT_BUFFER = 108553;
    public static final int SB_POP3_ERROR_TOO_LONG_LINE = 108554;
    public static final int SB_POP3_ERROR_AUTHORIZATION_FAILED = 108555;
    public static final int SB_POP3_ERROR_MESSAGE_FAILED = 108556;
    public static final int SB_POP3_ERROR_DELETE_FAILED = 108557;
    public static final int SB_POP3_ERROR_MAILBOX_INFO_FAILED = 108558;
    public static final int SB_POP3_ERROR_CAPABILITIES_FAILED = 108559;
    public static final int SB_POP3_ERROR_SSL_SESSION_FAILURE = 108560;
    public static final int SB_POP3_ERROR_ID_INFO_FAILED = 108561;
    public static final int SB_POP3_ERROR_ALLID_INFO_FAILED = 108562;
    public static final int SB_POP3_ERROR_TOP_INFO_FAILED = 108563;
    public static final int SB_POP3_ERROR_SIZE_INFO_FAILED = 108564;
    /**
     * popUser, popAPOP and popSASL are distinct single bits, so several can be combined in one
     * value and still be tested separately.
     */
    public static final short popUser = 1;
    public static final short popAPOP = 2;
    public static final short popSASL = 4;
    public static final short ARRAY_OFFSET = -32768;
    static final String SPOP3ErrorNotConnected = "Cannot perform this operation on closed connection";
    static final String SPOP3ErrorAlreadyConnected = "Cannot perform this operation on open connection";
    static final String SPOP3ErrorInvalidLength = "Line length cannot be lesst then 1000 octets";
    static final String SPOP3ErrorSmallLength = "Buffer of the specified size cannot hold the already received data";
    static final String SPOP3ErrorNoServerAddress = "No POP3 server address specified";
    static final String SPOP3ErrorEmptyReply = "Server reply cannot be empty";
    static final String SPOP3ErrorInsufficientBuffer = "Insufficient buffer space";
    static final String SPOP3ErrorTooLongLine = "Server response contains too long line";
    static final String SPOP3ErrorNoApplicableSaslMechanisms = "No SASL mechanisms supported by both the client and the server";
    static final String SPOP3ErrorNoAuthEnabled = "No authorization method allowed. At least one authorization method required";
    /**
     * The placeholders in these messages are filled through SBStrUtils.format with an Object
     * array; the messages with %d expect the message number first and the server text second.
     */
    static final String SPOP3ErrorInvalidState = "This operation is not allowed in the current state: %s";
    static final String SPOP3ErrorInvalidReply = "Invalid format of server reply: %s";
    static final String SPOP3ErrorAuthorizationFailed = "Authorization failed. Server says: %s";
    static final String SPOP3ErrorMessageFailed = "Failed to retrive the message #%d. Server says: %s";
    static final String SPOP3ErrorDeleteFailed = "Failed to delete the message #%d. Server says: %s";
    static final String SPOP3ErrorMailboxInfoFailed = "Failed to get mailbox information. Server says: %s";
    static final String SPOP3ErrorCapabilitiesFailed = "Failed to get capabilities. Server says: %s";
    static final String SPOP3ErrorSSLSessionFailure = "Failed to establish SSL session. Server says: %s";
    static final String SPOP3ErrorIdInfoFailed = "Failed to get ID of message #%d. Server says: %s";
    static final String SPOP3ErrorAllIdInfoFailed = "Failed to get all IDs. Server says: %s";
    static final String SPOP3ErrorTOPInfoFailed = "Failed to get header of message #%d. Server says: %s";
    static final String SPOP3ErrorLISTInfoFailed = "Failed to get size list. Server says: %s";
    static final byte EXPIRE_NEVER = (byte)-1;
    static long G_TickCounter;
    static int tickCounterMaxCount;
    /**
     * Indexed by the ordinal of a TSBPOP3State in raiseInvalidStateError; it has exactly three
     * slots, which the next static block fills.
     */
    static String[] invalidStateNames;
    static { invalidStateNames = new String[3]; system.fpc_initialize_array_unicodestring(invalidStateNames, 0); }

    static
    {
        G_TickCounter = 0L;
        tickCounterMaxCount = 24;

        invalidStateNames[0] = "AUTHORIZATION";
        invalidStateNames[1] = "TRANSACTION";
        invalidStateNames[2] = "UPDATE";
    }

    /**
     * Adds one to the class-wide G_TickCounter on every call.
     */
    static final void tickCounter() { G_TickCounter = G_TickCounter + (long)1; }

    /**
     * Returns the index of the CR of the first CR LF pair found within Count bytes from
     * StartIndex, or -1. A null buffer, a StartIndex outside the buffer, or a Count below 2
     * returns -1 at once.
     */
    static final int crlfPos(byte[] Buffer, int StartIndex, int Count)
    {
        int result = 0;
        int Len = 0;
        int LastIndex = 0;
        result = -1;
        Len = (((Buffer != null)) ? (Buffer.length) : (0));        
        if ((StartIndex >= 0 && StartIndex < Len && Count >= 2))
        {
            LastIndex = StartIndex + Count;
            // A window that runs past the end of the buffer, or whose sum overflows to a negative
            // number, is cut back to the buffer's end.
            if (LastIndex > Len || LastIndex < 0)
                LastIndex = Len;
            // Stopping two short of the window end keeps Buffer[result + 1] inside the window;
            // e.g. bytes a, CR, LF with StartIndex 0 and Count 3 give LastIndex 1, so indices 0
            // and 1 are tested and 1 is returned.
            LastIndex--;
            LastIndex--;            
            for (result = StartIndex; result <= LastIndex; ++result)
            {    
                if ((Buffer[result] & 0xFF) == 13 && (Buffer[result + 1] & 0xFF) == 10)
                    return result;
            }
            result = -1;
        }
        return result;
    }

    static final int crlfPos(byte[] Buffer, int StartIndex)
    {
        int unused = 0;
        // Searches from StartIndex to the end of the buffer; an out-of-range StartIndex still gets
        // -1 from the checks in the three-argument form.
        int result = crlfPos(Buffer, StartIndex, (((Buffer != null)) ? (Buffer.length) : (0)) - StartIndex);
        return result;
    }

    static final int crlfPos(byte[] Buffer)
    {
        int unused = 0;
        // Searches the whole buffer; a null buffer or one shorter than two bytes gives -1.
        int result = crlfPos(Buffer, 0, (((Buffer != null)) ? (Buffer.length) : (0)));
        return result;
    }

    /**
     * Always throws, with SB_POP3_ERROR_INVALID_STATE. An ordinal of 3 or more throws
     * ArrayIndexOutOfBoundsException instead.
     */
    static final void raiseInvalidStateError(TSBPOP3State State)
    {
        Object[] args = new Object[1];
        // Ordinal 0, for example, puts AUTHORIZATION into the %s of SPOP3ErrorInvalidState.
        args[0] = invalidStateNames[State.fpcOrdinal()];
        throw new EElPOP3Error(SBStrUtils.format(SPOP3ErrorInvalidState, args), SB_POP3_ERROR_INVALID_STATE);
    }

    static final boolean compareSASLValues(TElStringList CompareList, int I, int K)
    {
        String Str1 = "";
        String Str2 = "";
        boolean result = false;
        int Value2 = 0;
        int unused = 0;
        int Pos2 = 0;
        int Value1 = 0;
        result = false;
        Str1 = CompareList.getString(I);
        Str2 = CompareList.getString(K);
        int Pos1 = SBStrUtils.stringIndexOf(Str1, (char)(61));
        Pos2 = SBStrUtils.stringIndexOf(Str2, (char)(61));
        Str1 = SBStrUtils.stringSubstring(Str1, Pos1 + 1);
        Str2 = SBStrUtils.stringSubstring(Str2, Pos2 + 1);
        Value1 = SBStrUtils.strToIntDef(Str1, -1);
        Value2 = SBStrUtils.strToIntDef(Str2, -1);
        if ((Value1 != -1))
        {
            if (((Value2 != -1) && (Value1 > Value2)))
                result = true;
        }
        // Each string is handed to SBUtils.releaseString inside a one-element array so the callee
        // can replace the reference, which is then read back.
        String[] holder1 = new String[1];
        system.fpc_initialize_array_unicodestring(holder1, 0);
        String[] holder1Copy = holder1;
        holder1Copy[0] = Str1;
        SBUtils.releaseString(holder1Copy);
        Str1 = holder1Copy[0];
        String[] holder2 = new String[1];
        system.fpc_initialize_array_unicodestring(holder2, 0);
        String[] holder2Copy = holder2;
        holder2Copy[0] = Str2;
        SBUtils.releaseString(holder2Copy);
        Str2 = holder2Copy[0];
        return result;
    }

    /**
     * Orders the client's mechanisms by the number after '=' in each entry, highest first, and
     * keeps only those whose name ServerList.indexOf finds. An empty ClientList gives an empty
     * array.
     */
    static final String[] compareSASLLists(TElStringList ClientList, TElStringList ServerList)
    {
        String[] emptyResult = new String[0];
        system.fpc_initialize_array_unicodestring(emptyResult, 0);
        String[] result = emptyResult;
        String Name = "";
        int I = 0;
        int K = 0;
        int Length = 0;
        Object error = null;
        TElStringList CompareList = new TElStringList();
        try
        {
            // Every removal below acts on CompareList, a new list filled by assign, and not on
            // ClientList itself.
            CompareList.assign(ClientList);
            Length = 1;
            while ((CompareList.getCount() > 0))
            {
                K = 0;                            
                for (I = 0; I <= CompareList.getCount() - 1; ++I)
                    if (compareSASLValues(CompareList, I, K))
                        K = I;
                Name = CompareList.name(K);

                if ((ServerList.indexOf(Name) >= 0))
                {
                    // Length always equals the new array size, so each match grows the result by
                    // one and is written into its last slot.
                    String[] grown = new String[Length];
                    system.fpc_initialize_array_unicodestring(grown, 0);
                    result = (String[])system.fpc_setlength_dynarr_generic(result, grown, false, true);
                    result[Length - 1] = Name;
                    Length++;
                }
                String[] nameHolder = new String[1];
                system.fpc_initialize_array_unicodestring(nameHolder, 0);
                String[] nameHolderCopy = nameHolder;
                nameHolderCopy[0] = Name;
                SBUtils.releaseString(nameHolderCopy);
                Name = nameHolderCopy[0];
                // Removing the chosen entry shrinks the list by one on every pass, so the loop
                // runs once per client entry and then ends.
                CompareList.removeAt(K);
            }
        }
        finally
        {
        // Runs even if a step above throws, so the working list is always passed to freeAndNil.
        Object[] args = new Object[1];
        args[0] = CompareList;
        SBUtils.freeAndNil(args);
        CompareList = (TElStringList)args[0];
        }
        return result;
    }

}
