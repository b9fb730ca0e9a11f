/*
 * Holds SMTP client constants and helpers: bit values for delivery notification and return-type
 * options, the sets of server reply values each command accepts, a five-byte message terminator,
 * and three routines. encodeXtext turns a string into escaped text over its UTF-8 bytes.
 * arrayIndexOf finds a byte within a bounded range. compareSASLLists, with compareSASLValues,
 * ranks the client's SASL mechanisms and keeps those the server also lists. The static block fills
 * the reply-code and terminator arrays from packed strings, and each fill count matches the
 * array's declared size.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.system;

public final class SBSMTPClient
{
    /**
     * 65536 bytes is 64 KiB and 1048576 bytes is 1 MiB.
     */
    public static final int DefaultChunkSize = 65536;
    public static final int DefaultBufferSize = 1048576;
    /**
     * The sdn and srt values are distinct single bits, so they can be OR-ed together and tested
     * individually. They are not final, so any code in the package can reassign them.
     */
    public static short sdnSuccess = (short)(1);
    public static short sdnFailure = (short)(2);
    public static short sdnDelay = (short)(4);
    public static short srtFull = (short)(1);
    public static short srtHeaders = (short)(2);
    static final String SInvalidReply = "Invalid server reply";
    static final String SErrorSSLNegotiation = "Server cannot perform SSL negotiation";
    static final String SMailAssemblyFailed = "Mail message assembly failed";
    static final String SInvalidDomainForLogin = "Unaccepted domain name";
    static final String SUnacceptedReply = "Unaccepted server reply";
    static final String SAuthFailed = "User authentication failed";
    static final String SNoApplicableSaslMechanisms = "No SASL mechanisms supported by both the client and the server";
    static final String SNoOriginator = "No message originator found";
    static final String SMultipleOriginators = "Multiple message originators found";
    static final String SNoRecipients = "No message recipients found";
    static final String SHeaderParsingFailed = "Failed to parse message header";
    static final String SInvalidParameter = "Invalid parameter";
    /**
     * Each array's size fixes how many accepted values a command has: five for EHLO, two for RCPT
     * and AuthLoginSASL, and one for the rest. The static block must fill exactly that many.
     */
    static short[] StartTLSAccCodes = new short[1];
    static short[] EHLOAccCodes = new short[5];
    static short[] FROMAccCodes = new short[1];
    static short[] RCPTAccCodes = new short[2];
    static short[] DATAAccCodes = new short[1];
    static short[] AuthPlainAccCodes = new short[1];
    static short[] AuthLoginAccCodes = new short[1];
    static short[] AuthLoginUserAccCodes = new short[1];
    static short[] AuthLoginPassAccCodes = new short[1];
    static short[] AuthLoginSASLCodes = new short[2];
    static short[] RSETAccCodes = new short[1];
    static short[] BDATAccCodes = new short[1];
    static short[] QUITAccCodes = new short[1];
    static byte[] MessageEnd = new byte[5];
    static long G_TickCounter;
    static int tickCounterMaxCount;

    static
    {
        // fpc_tcon_smallint_array_from_string unpacks the string into the array, starting at index
        // 0, for the count given as the last argument.
        system.fpc_tcon_smallint_array_from_string("\u00dc", StartTLSAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u00fa\u01f4\u01f6\u01f8\u0226", EHLOAccCodes, 0, 5);
        system.fpc_tcon_smallint_array_from_string("\u00fa", FROMAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u00fa\u00fb", RCPTAccCodes, 0, 2);
        system.fpc_tcon_smallint_array_from_string("\u0162", DATAAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u00eb", AuthPlainAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u014e", AuthLoginAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u014e", AuthLoginUserAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u00eb", AuthLoginPassAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u014e\u00eb", AuthLoginSASLCodes, 0, 2);
        system.fpc_tcon_smallint_array_from_string("\u00fa", RSETAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u00fa", BDATAccCodes, 0, 1);
        system.fpc_tcon_smallint_array_from_string("\u00dd", QUITAccCodes, 0, 1);
        system.fpc_tcon_byte_array_from_string("\u0d0a\u2e0d\u0a00", MessageEnd, 0, 5);

        G_TickCounter = 0L;
        tickCounterMaxCount = 24;
    }

    static final void tickCounter() { G_TickCounter = G_TickCounter + (long)1; }

    /**
     * Works on UTF-8 bytes, not chars, so a non-ASCII character becomes several escapes. A byte
     * below 33, above 126, or equal to '+' (43) or '=' (61) is written as '+' plus two uppercase
     * hex digits; any other byte is copied as a character. Example: "a b=" gives "a+20b+3D". An
     * empty input returns SBStrUtils.EmptyString.
     */
    static final String encodeXtext(String S)
    {
        String result = "";
        byte[] Buffer = new byte[0];
        int I = 0;
        int Last = 0;
        short B1 = 0;
        Object error = null;
        result = SBStrUtils.EmptyString;
        if (!(SBStrUtils.stringIsEmpty(S)))
        {
            Buffer = SBStrUtils.strToUTF8(S);
            StringBuilder SB = new StringBuilder();
            Last = (((Buffer != null)) ? (Buffer.length) : (0)) - 1;                
            for (I = 0; I <= Last; ++I)
            {
                B1 = (short)(Buffer[I] & 0xFF);
                if ((B1 < 33 || B1 > 126 || B1 == 43 || B1 == 61))
                {
                    SB.append((char)(43));
                    SB.append(SBStrUtils.stringToUpper(SBUtils.intToHex(B1, 2)));
                }
                else
                    SB.append(system.fpc_char_to_uchar((byte)(B1)));
            }
            result = SB.toString();
            // The byte buffer is passed to SBUtils.releaseArray in a one-element holder and read
            // back afterwards, like the string holders in compareSASLValues.
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            byte[][] holderCopy = holder;
            holderCopy[0] = Buffer;
            SBUtils.releaseArray(holderCopy);
            Buffer = holderCopy[0];
        }
        return result;
    }

    /**
     * Returns the first index of b in Arr within Count bytes from StartIndex, or -1. Both sides
     * are masked to unsigned values, so negative bytes match correctly. A null array or a
     * StartIndex outside the array returns -1.
     */
    static final int arrayIndexOf(byte[] Arr, byte b, int StartIndex, int Count)
    {
        short What = (short)(b & 0xFF);
        int result = 0;
        if ((StartIndex >= 0 && (((Arr != null)) ? (Arr.length) : (0)) > StartIndex))
        {    
            // A range that runs past the end is shortened: an Arr of length 4 with StartIndex 2
            // and Count 10 gives Count 2, so only indices 2 and 3 are checked.
            if ((((Arr != null)) ? (Arr.length) : (0)) < StartIndex + Count)
                Count = (((Arr != null)) ? (Arr.length) : (0)) - StartIndex;
            if (Count > 0)
            {    
                for (result = StartIndex; result <= StartIndex + Count - 1; ++result)
                    if ((Arr[result] & 0xFF) == What)
                        return result;
            }        
            result = -1;
        }
        else
            result = -1;
        return result;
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
     * Picks the highest-valued remaining client entry on each pass, with ties keeping the earlier
     * one. It appends that entry's name when ServerList.indexOf finds it, then removes the entry.
     * The result therefore follows the client's ranking, limited to what the server supports.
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
                    // Length tracks the next array size, so the array grows by one slot per match.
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
                CompareList.removeAt(K);
            }
        }
        finally
        {
        // The working copy is freed in finally, so it is released even when assign or a lookup
        // throws.
        Object[] args = new Object[1];
        args[0] = CompareList;
        SBUtils.freeAndNil(args);
        CompareList = (TElStringList)args[0];
        }
        return result;
    }


}
