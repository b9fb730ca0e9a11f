/*
 * Implements the byte-level codecs behind MIME handling: Base64 encoding of bytes and strings with
 * optional CRLF line splitting, lenient Base64 decoding that reports malformed input through its
 * result but keeps going, and quoted-printable encoding and decoding for encoded header words.
 * Header decoding runs in two stages: parseHeader pulls the charset and the encoded text out of an
 * =?charset?x?text?= word, then the quoted-printable decoder or fromBase64 turns that text into
 * bytes, with decodeHeader choosing the branch by encoding ordinal. Base64 encoding feeds 3-byte
 * groups through the toBase64 overloads and base64Digit. Base64 decoding gathers 4-character
 * quartets and hands each one to fromBase64 and base64ToBytes. Out-values travel through
 * one-element arrays, and the setchar and copy helpers index strings from 1.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public final class SBMIMEEnc {

    public static final byte cSplitOutLenDef = 70;
    public static final byte cMinusOne = -1;
    /**
     * Filled once in the static initializer with three int values that the runtime helper unpacks
     * from a string literal.
     */
    public static int [] cSplitOutLenDefByEnc = new int [3];
    /**
     * Lookup from a nibble value 0..15 to its hex digit as a byte; toHex2A indexes it with the
     * high and low nibble of a byte.
     */
    static byte [] hexDigitsA = new byte [16];
    /**
     * Char counterpart of hexDigitsA, indexed by nibble value in toHex2S.
     */
    static char [] hexDigitsS = new char [16];
    static final short Base64ReadBufSize = 4096;

    static {
        // Unpacks three int values into cSplitOutLenDefByEnc starting at index 0.
        system.fpc_tcon_longint_array_from_string("\0F\0F\0L", cSplitOutLenDefByEnc, 0, 3);
        // Entry k must be the digit for nibble k, because toHex2A and toHex2S index these tables
        // directly by nibble value.
        hexDigitsA[0] = ((byte) 48 & 0xff);
        hexDigitsA[1] = ((byte) 49 & 0xff);
        hexDigitsA[2] = ((byte) 50 & 0xff);
        hexDigitsA[3] = ((byte) 51 & 0xff);
        hexDigitsA[4] = ((byte) 52 & 0xff);
        hexDigitsA[5] = ((byte) 53 & 0xff);
        hexDigitsA[6] = ((byte) 54 & 0xff);
        hexDigitsA[7] = ((byte) 55 & 0xff);
        hexDigitsA[8] = ((byte) 56 & 0xff);
        hexDigitsA[9] = ((byte) 57 & 0xff);
        hexDigitsA[10] = ((byte) 65 & 0xff);
        hexDigitsA[11] = ((byte) 66 & 0xff);
        hexDigitsA[12] = ((byte) 67 & 0xff);
        hexDigitsA[13] = ((byte) 68 & 0xff);
        hexDigitsA[14] = ((byte) 69 & 0xff);
        hexDigitsA[15] = ((byte) 70 & 0xff);
        hexDigitsS[0] = (char) 48;
        hexDigitsS[1] = (char) 49;
        hexDigitsS[2] = (char) 50;
        hexDigitsS[3] = (char) 51;
        hexDigitsS[4] = (char) 52;
        hexDigitsS[5] = (char) 53;
        hexDigitsS[6] = (char) 54;
        hexDigitsS[7] = (char) 55;
        hexDigitsS[8] = (char) 56;
        hexDigitsS[9] = (char) 57;
        hexDigitsS[10] = (char) 65;
        hexDigitsS[11] = (char) 66;
        hexDigitsS[12] = (char) 67;
        hexDigitsS[13] = (char) 68;
        hexDigitsS[14] = (char) 69;
        hexDigitsS[15] = (char) 70;
    }

    /**
     * Both out-values are cleared first, so an Encoding ordinal other than 1 or 2 leaves Charset
     * and Decoded null. Ordinal 1 runs the quoted-printable header path and ordinal 2 the Base64
     * header path. Each path fills fresh one-element holders, which are then copied into the
     * caller's slots.
     */
    public static final void decodeHeader(AnsistringClass Encoded, TElEncodingType Encoding, String [] Charset, AnsistringClass [] Decoded) {
        Charset[0] = null;
        Decoded[0] = null;
        switch (Encoding.fpcOrdinal()) {
            case 1 :
                {
                    String [] decodeQuotedPrintableHeader_Charset = new String [1];
                    system.fpc_initialize_array_unicodestring(decodeQuotedPrintableHeader_Charset, 0);
                    AnsistringClass [] decodeQuotedPrintableHeader_Decoded = new AnsistringClass [1];
                    system.fpc_initialize_array_ansistring(decodeQuotedPrintableHeader_Decoded, 0);
                    decodeQuotedPrintableHeader(Encoded, decodeQuotedPrintableHeader_Charset, decodeQuotedPrintableHeader_Decoded);
                    Charset[0] = decodeQuotedPrintableHeader_Charset[0];
                    Decoded[0] = decodeQuotedPrintableHeader_Decoded[0];
                    break;
                }
            case 2 :
                {
                    String [] decodeBase64Header_Charset = new String [1];
                    system.fpc_initialize_array_unicodestring(decodeBase64Header_Charset, 0);
                    AnsistringClass [] decodeBase64Header_Decoded = new AnsistringClass [1];
                    system.fpc_initialize_array_ansistring(decodeBase64Header_Decoded, 0);
                    decodeBase64Header(Encoded, decodeBase64Header_Charset, decodeBase64Header_Decoded);
                    Charset[0] = decodeBase64Header_Charset[0];
                    Decoded[0] = decodeBase64Header_Decoded[0];
                    break;
                }
        }
    }

    /**
     * Quoted-printable-encodes part of Source and appends it to Dest. It starts at the 1-based
     * Offset and leaves Offset at the first character not yet consumed, so repeated calls can fill
     * successive header chunks. Count counts source characters, not output characters, and the
     * loop stops once Count + 3 exceeds Max. For Max = 10 that is after 8 characters; in general
     * it is Max - 2 characters for Max of 3 or more, and one character below that. A null Source
     * has length 0, so nothing is appended when Offset starts at 1 or more.
     */
    public static final void encodeQuotedPrintableBodyForHeader(AnsistringClass Source, int [] Offset, int Max, AnsistringClass [] Dest) {
        AnsistringClass hex = null;
        short ch = 0;
        int SrcLen = 0;
        int Count = 0;
        int destLen = 0;
        SrcLen = (Source == null) ? 0 : Source.length();
        Count = 0;
        while (Offset[0] <= SrcLen) {
            // Offset is 1-based, so the character read is at index Offset - 1; only its low byte
            // is used.
            ch = (short) ((Source.charAt(Offset[0] - 1) & 0xff));
            // '=', '_', '?', space, control and non-ASCII characters are hex-encoded
            if (ch == '=' || ch == '_' || ch == '?' || ch <= 32 || ch >= 127) {
                // Example: '?' is byte 63, whose hex form 3F is written as the three characters
                // =3F.
                hex = toHex2A((byte) ch);
                destLen = ((Dest[0] == null) ? 0 : Dest[0].length());
                AnsistringClass [] Dest_copy_1 = new AnsistringClass [1];
                system.fpc_initialize_array_ansistring(Dest_copy_1, 0);
                Dest_copy_1[0] = Dest[0];
                // Dest grows by three slots first; the three writes below then fill 1-based
                // positions destLen + 1 to destLen + 3.
                SBUtils.setLength(Dest_copy_1, destLen + 3);
                Dest[0] = Dest_copy_1[0];
                Dest[0] = system.fpc_ansistr_setchar(Dest[0], destLen + 1, (byte) '=');
                Dest[0] = system.fpc_ansistr_setchar(Dest[0], destLen + 1 + 1, (byte) (hex.charAt(0) & 0xff));
                Dest[0] = system.fpc_ansistr_setchar(Dest[0], destLen + 1 + 2, (byte) (hex.charAt(1) & 0xff));
                Count++;
            }
            else {
                {
                    AnsistringClass [] Dest_copy_3 = new AnsistringClass [1];
                    system.fpc_initialize_array_ansistring(Dest_copy_3, 0);
                    Dest_copy_3[0] = Dest[0];
                    // Grow by one, then write the character into the new last slot, whose 1-based
                    // position equals the new length.
                    SBUtils.setLength(Dest_copy_3, ((Dest[0] == null) ? 0 : Dest[0].length()) + 1);
                    Dest[0] = Dest_copy_3[0];
                }
                Dest[0] = system.fpc_ansistr_setchar(Dest[0], ((Dest[0] == null) ? 0 : Dest[0].length()), (byte) ch);
                Count++;
            }
            // Offset advances before the Max check, so when the loop breaks it already points past
            // the character just written.
            Offset[0] += 1;
            if (Count + 3 > Max) {
                break;
            }
        }
    }

    /**
     * Applies the same chunking, Offset handling and Max stopping rule as the AnsistringClass
     * overload, but reads UTF-16 chars and appends to a String.
     */
    public static final void encodeQuotedPrintableBodyForHeader(String Source, int [] Offset, int Max, String [] Dest) {
        String S = "";
        char ch = (char) 0;
        int SrcLen = 0;
        int Count = 0;
        int destLen = 0;
        SrcLen = (Source == null) ? 0 : Source.length();
        Count = 0;
        while (Offset[0] <= SrcLen) {
            // ch is the full UTF-16 char at 1-based position Offset.
            ch = Source.charAt(Offset[0] - 1);
            // '=', '_', '?', space, control and non-ASCII characters are hex-encoded
            if (ch == '=' || ch == '_' || ch == '?' || ch <= 32 || ch >= 127) {
                // Only the low 8 bits of ch are passed to toHex2S; for example 'é' (0xE9) becomes
                // =E9.
                S = toHex2S((byte) (ch & 0xff));
                destLen = ((Dest[0] == null) ? 0 : Dest[0].length());
                String [] Dest_copy_4 = new String [1];
                system.fpc_initialize_array_unicodestring(Dest_copy_4, 0);
                Dest_copy_4[0] = Dest[0];
                // Dest grows by three before the '=' and the two hex digits are written at destLen
                // + 1 to destLen + 3.
                SBUtils.setLength(Dest_copy_4, destLen + 3);
                Dest[0] = Dest_copy_4[0];
                Dest[0] = system.fpc_unicodestr_setchar(Dest[0], destLen + 1, (char) '=');
                Dest[0] = system.fpc_unicodestr_setchar(Dest[0], destLen + 1 + 1, S.charAt(0));
                Dest[0] = system.fpc_unicodestr_setchar(Dest[0], destLen + 1 + 2, S.charAt(1));
                Count++;
            }
            else {
                {
                    String [] Dest_copy_6 = new String [1];
                    system.fpc_initialize_array_unicodestring(Dest_copy_6, 0);
                    Dest_copy_6[0] = Dest[0];
                    SBUtils.setLength(Dest_copy_6, ((Dest[0] == null) ? 0 : Dest[0].length()) + 1);
                    Dest[0] = Dest_copy_6[0];
                }
                // After growing by one, the character goes into the last slot, addressed by the
                // new length as a 1-based position.
                Dest[0] = system.fpc_unicodestr_setchar(Dest[0], (((Dest[0] == null) ? 0 : Dest[0].length())), ch);
                Count++;
            }
            Offset[0] += 1;
            if (Count + 3 > Max) {
                break;
            }
        }
    }

    /**
     * Packs three bytes, 24 bits, into four 6-bit values d[0..3] and writes their Base64
     * characters into OutCh[0][0..3], which must hold at least four elements. Example: bytes 77,
     * 97, 110 give 19, 22, 5, 46, which base64Digit turns into T, W, F, u.
     */
    public static final void toBase64(byte b, byte b1, byte b2, byte [][] OutCh) {
        byte [] d = new byte[34];
        // Masking with 0xff treats each byte as unsigned 0..255, so the right shifts below bring
        // in no sign bits.
        short b11 = (short) (b & 0xff);
        short b21 = (short) (b1 & 0xff);
        short b3 = (short) (b2 & 0xff);
        {
            int toBase64_i = 0;
            d[0] = (byte) ((((b11 & 0xfc & 0xff) >>> 2) & 0xff));
            // d[1] joins the low two bits of the first byte, moved up by four, with the high four
            // bits of the second byte.
            d[1] = (byte) ((((b21 & 0xf0 & 0xff) >>> 4) | (((short) (b11) & 3) << 4) & 0xff));
            // d[2] takes the top two bits of the third byte (mask 0xf0, then shift by 6) plus the
            // low four bits of the second byte shifted up by two.
            d[2] = (byte) (((((b3 & 0xf0 & 0xff) >>> 6) | (((short) (b21) & 0xf) << 2) & 0xff)));
            d[3] = (byte) ((((short) (b3) & 0x3f) & 0xff));
            toBase64_i = 0;
            // The index starts at -1 and is incremented at the top of the do-while, so the body
            // runs for indices 0 to 3 exactly once each.
            toBase64_i -= 1;
            do {
                toBase64_i += 1;
                int base64Digit_b = base64Digit((byte) (d[toBase64_i] & 0xff));
                OutCh[0][toBase64_i] = (byte) (base64Digit_b);
            }
            while (!(toBase64_i == 3));
        }
    }

    /**
     * Encodes a final two-byte group. The 16 bits plus two zero fill bits make three digits, and
     * OutCh[0][3] gets one '=' pad. Example: bytes 77, 97 give values 19, 22, 4 and the text TWE=.
     */
    public static final void toBase64(byte b, byte b1, byte[][] OutCh) {
        byte [] d = new byte[34];
        short b11 = (short) (b & 0xff);
        short b2 = (short) (b1 & 0xff);
        {
            int toBase64_i = 0;
            d[0] = (byte) ((((b11 & 0xfc & 0xff) >>> 2) & 0xff));
            d[1] = (byte) ((((b2 & 0xf0 & 0xff) >>> 4) | (((short) (b11) & 3) << 4) & 0xff));
            // The low four bits of the second byte fill the top of the third value; its bottom two
            // bits stay zero.
            d[2] = (byte) (((((short) (b2) & 0xf) << 2) & 0xff));
            toBase64_i = 0;
            toBase64_i -= 1;
            do {
                toBase64_i += 1;
                int base64Digit_b = base64Digit((byte) (d[toBase64_i] & 0xff));
                OutCh[0][toBase64_i] = (byte) (base64Digit_b);
            }
            while (!(toBase64_i == 2));
            // The '=' is written after the loop so that all four output slots are set on every
            // call.
            OutCh[0][3] = (byte) '=';
        }
    }

    /**
     * Encodes a final single byte as two digits followed by two '=' pads. Example: byte 77 gives
     * values 19 and (77 & 3) << 4 = 16, so the output is TQ==.
     */
    public static final void toBase64(byte b, byte[][] OutCh) {
        byte [] d = new byte[2];
        short b1 = (short) (b & 0xff);
        {
            int toBase64_i = 0;
            d[0] = (byte) (((b1 & 0xfc & 0xff) >>> 2) & 0xff);
            // Only the low two bits of the byte remain; they become the top of the second 6-bit
            // value, with four zero bits below.
            d[1] = (byte) (((short) (b1) & 3) << 4 & 0xff);
            toBase64_i = 0;
            toBase64_i -= 1;
            do {
                toBase64_i += 1;
                int base64Digit_b = base64Digit((byte) (d[toBase64_i] & 0xff));
                OutCh[0][toBase64_i] = (byte) (base64Digit_b);
            }
            while (!(toBase64_i == 1));
            OutCh[0][2] = (byte) '=';
            OutCh[0][3] = (byte) '=';
        }
    }

    /**
     * Encodes one group from the start of InpCh[0] and picks the overload by InpLen % 3: remainder
     * 0 uses three bytes, 1 uses one byte plus ==, and 2 uses two bytes plus =. InpLen is meant to
     * be 1 to 3. A larger value still encodes only the first group; InpLen 4 gives remainder 1 and
     * encodes just InpCh[0][0]. For InpLen 0 or less, OutCh is left unchanged.
     */
    public static final void toBase64(byte[][] InpCh, int InpLen, byte[][] OutCh) {
        int m = 0;
        if (InpLen > 0) {
            m = InpLen % 3;
            switch (m) {
                case 0 :
                    {
                        {
                            byte b = (byte) (InpCh[0][0] & 0xff);
                            byte b1 = (byte) (InpCh[0][1] & 0xff);
                            byte b2 = (byte) (InpCh[0][2] & 0xff);
                            byte [][] toBase64Array_OutCh = new byte[1][];
                            system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                            // The holder shares the caller's array, so the four characters land
                            // directly in OutCh[0].
                            toBase64Array_OutCh[0] = OutCh[0];
                            toBase64(b, b1, b2, toBase64Array_OutCh);
                            OutCh[0] = toBase64Array_OutCh[0];
                        }
                        break;
                    }
                case 1 :
                    {
                        {
                            byte b = (byte) (InpCh[0][0] & 0xff);
                            byte [][] toBase64Array_OutCh = new byte[1][];
                            system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                            toBase64Array_OutCh[0] = OutCh[0];
                            toBase64(b, toBase64Array_OutCh);
                            OutCh[0] = toBase64Array_OutCh[0];
                        }
                        break;
                    }
                case 2 :
                    {
                        {
                            byte b = (byte) (InpCh[0][0] & 0xff);
                            byte b1 = (byte) (InpCh[0][1] & 0xff);
                            byte [][] toBase64Array_OutCh = new byte[1][];
                            system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                            toBase64Array_OutCh[0] = OutCh[0];
                            toBase64(b, b1, toBase64Array_OutCh);
                            OutCh[0] = toBase64Array_OutCh[0];
                        }
                        break;
                    }
            }
        }
    }

    /**
     * Same selection by InpLen % 3 as the overload above, but the group is read from StartIdx
     * onward. InpCh[0] must hold the needed bytes starting there.
     */
    public static final void toBase64(byte[][] InpCh, int StartIdx, int InpLen, byte[][] OutCh) {
        int m = 0;
        if (InpLen > 0) {
            m = InpLen % 3;
            switch (m) {
                case 0 :
                    {
                        {
                            byte b = (byte) (InpCh[0][StartIdx] & 0xff);
                            byte b1 = (byte) (InpCh[0][StartIdx + 1] & 0xff);
                            byte b2 = (byte) (InpCh[0][StartIdx + 2] & 0xff);
                            byte [][] toBase64Array_OutCh = new byte[1][];
                            system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                            toBase64Array_OutCh[0] = OutCh[0];
                            toBase64(b, b1, b2, toBase64Array_OutCh);
                            OutCh[0] = toBase64Array_OutCh[0];
                        }
                        break;
                    }
                case 1 :
                    {
                        {
                            byte b = (byte) (InpCh[0][StartIdx] & 0xff);
                            byte [][] toBase64Array_OutCh = new byte[1][];
                            system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                            toBase64Array_OutCh[0] = OutCh[0];
                            toBase64(b, toBase64Array_OutCh);
                            OutCh[0] = toBase64Array_OutCh[0];
                        }
                        break;
                    }
                case 2 :
                    {
                        {
                            byte b = (byte) (InpCh[0][StartIdx] & 0xff);
                            byte b1 = (byte) (InpCh[0][StartIdx + 1] & 0xff);
                            byte [][] toBase64Array_OutCh = new byte[1][];
                            system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                            toBase64Array_OutCh[0] = OutCh[0];
                            toBase64(b, b1, toBase64Array_OutCh);
                            OutCh[0] = toBase64Array_OutCh[0];
                        }
                        break;
                    }
            }
        }
    }

    /**
     * Encodes the whole string to Base64, then cuts the encoded text into lines of SplitOnLen
     * characters, each full line followed by CRLF. Returns an empty string when InpStr is null or
     * empty.
     */
    public static final AnsistringClass toBase64(AnsistringClass InpStr, int SplitOnLen) {
        AnsistringClass result = null;
        byte [] Buf = new byte[0];
        AnsistringClass encoded = null;
        AnsistringClass tmp1 = null;
        AnsistringClass tmp2 = null;
        int Len = 0;
        int n = 0;
        int m = 0;
        int i = 0;
        int j = 0;
        AnsistringClass [] toBase64_result = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(toBase64_result, 0);
        toBase64_result[0] = result;
        SBUtils.setLength(toBase64_result, 0);
        result = toBase64_result[0];
        byte [][] toBase64Array_Buf = new byte [1][];
        system.fpc_initialize_array_dynarr(toBase64Array_Buf, 0);
        toBase64Array_Buf[0] = Buf;
        // Buf is a four-byte scratch array reused for every group; each toBase64 call overwrites
        // all four entries before they are appended.
        SBUtils.setLength(toBase64Array_Buf, 4);
        Buf = toBase64Array_Buf[0];
        Len = (InpStr == null) ? 0 : InpStr.length();
        if (Len != 0) {
            // Splits the input into n full 3-byte groups and a remainder m of 0, 1 or 2 bytes. For
            // example, Len 7 gives n = 2 and m = 1, so the encoded text is 8 + 4 = 12 characters
            // ending in ==.
            n = Len / 3;
            m = Len % 3;
            AnsistringClass [] toBase64_result_copy_1 = new AnsistringClass [1];
            system.fpc_initialize_array_ansistring(toBase64_result_copy_1, 0);
            toBase64_result_copy_1[0] = encoded;
            SBUtils.setLength(toBase64_result_copy_1, 0);
            encoded = toBase64_result_copy_1[0];
            // The do-while runs i from 0 to n - 1, and only when n is at least 1. i starts one
            // below zero and is incremented first, mirroring a counted for loop.
            int forLimit7 = n - 1;
            i = 0;
            if (forLimit7 >= i) {
                i -= 1;
                do {
                    i += 1;
                    // j is the 1-based position of the group's first byte, read at index j - 1;
                    // for example i = 1 reads indexes 3, 4 and 5.
                    j = i * 3 + 1;
                    byte b = (byte) (InpStr.charAt(j - 1) & 0xff);
                    byte b1 = (byte) (InpStr.charAt(j) & 0xff);
                    byte b2 = (byte) (InpStr.charAt(j + 1) & 0xff);
                    byte [][] toBase64Array_OutCh = new byte [1][];
                    system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                    toBase64Array_OutCh[0] = Buf;
                    toBase64(b, b1, b2, toBase64Array_OutCh);
                    Buf = toBase64Array_OutCh[0];
                    AnsistringClass [] toBase64_result_copy_2 = new AnsistringClass [1];
                    system.fpc_initialize_array_ansistring(toBase64_result_copy_2, 0);
                    toBase64_result_copy_2[0] = encoded;
                    appendCharArrayToAnsiString(toBase64_result_copy_2, Buf);
                    encoded = toBase64_result_copy_2[0];
                }
                while (!(forLimit7 == i));
            }
            // Any trailing 1 or 2 bytes are taken from the end of the input and padded by the
            // smaller toBase64 overloads.
            switch (m) {
                case 0 :
                    break;
                case 1 :
                    {
                        byte b = (byte) (InpStr.charAt(Len - 1) & 0xff);
                        byte [][] toBase64Array_OutCh = new byte [1][];
                        system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                        toBase64Array_OutCh[0] = Buf;
                        toBase64(b, toBase64Array_OutCh);
                        Buf = toBase64Array_OutCh[0];
                        AnsistringClass [] toBase64_result_copy_3 = new AnsistringClass [1];
                        system.fpc_initialize_array_ansistring(toBase64_result_copy_3, 0);
                        toBase64_result_copy_3[0] = encoded;
                        appendCharArrayToAnsiString(toBase64_result_copy_3, Buf);
                        encoded = toBase64_result_copy_3[0];
                        break;
                    }
                case 2 :
                    {
                        byte b = (byte) (InpStr.charAt(Len - 1 - 1) & 0xff);
                        byte b1 = (byte) (InpStr.charAt(Len - 1) & 0xff);
                        byte [][] toBase64Array_OutCh = new byte [1][];
                        system.fpc_initialize_array_dynarr(toBase64Array_OutCh, 0);
                        toBase64Array_OutCh[0] = Buf;
                        toBase64(b, b1, toBase64Array_OutCh);
                        Buf = toBase64Array_OutCh[0];
                        AnsistringClass [] toBase64_result_copy_4 = new AnsistringClass [1];
                        system.fpc_initialize_array_ansistring(toBase64_result_copy_4, 0);
                        toBase64_result_copy_4[0] = encoded;
                        appendCharArrayToAnsiString(toBase64_result_copy_4, Buf);
                        encoded = toBase64_result_copy_4[0];
                        break;
                    }
            }
            Buf = new byte[0];
            Len = (encoded == null) ? 0 : encoded.length();
            // A SplitOnLen of 0 or less disables splitting: the whole encoded text becomes the
            // single trailing piece, with no CRLF.
            if (SplitOnLen <= 0) {
                n = 0;
                m = Len;
                SplitOnLen = Len;
            }
            else {
                // Example: 12 encoded characters with SplitOnLen 5 give n = 2 full lines and m = 2
                // leftover characters, so the output is 5 characters + CRLF, 5 + CRLF, then 2.
                // When Len is an exact multiple of SplitOnLen, m is 0 and the output ends with
                // CRLF.
                n = Len / SplitOnLen;
                m = Len % SplitOnLen;
            }
            AnsistringClass [] toBase64_result_copy_5 = new AnsistringClass [1];
            system.fpc_initialize_array_ansistring(toBase64_result_copy_5, 0);
            toBase64_result_copy_5[0] = result;
            SBUtils.setLength(toBase64_result_copy_5, 0);
            result = toBase64_result_copy_5[0];
            int forLimit8 = n;
            i = 1;
            if (forLimit8 >= i) {
                i -= 1;
                do {
                    i += 1;
                    tmp1 = result;
                    // fpc_ansistr_copy takes a 1-based start, so line i begins at (i - 1) *
                    // SplitOnLen + 1.
                    tmp2 = system.fpc_ansistr_copy(encoded, (i - 1) * SplitOnLen + 1, SplitOnLen);
                    AnsistringClass [] sbConcatAnsiStringsArray_Parts = new AnsistringClass [3];
                    system.fpc_initialize_array_ansistring(sbConcatAnsiStringsArray_Parts, 0);
                    sbConcatAnsiStringsArray_Parts[0] = tmp1;
                    sbConcatAnsiStringsArray_Parts[1] = tmp2;
                    sbConcatAnsiStringsArray_Parts[2] = AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short) 0);
                    result = SBStrUtils.sbConcatAnsiStrings(sbConcatAnsiStringsArray_Parts);
                    AnsistringClass [] FreeAndNilArray_obj = new AnsistringClass [1];
                    system.fpc_initialize_array_ansistring(FreeAndNilArray_obj, 0);
                    FreeAndNilArray_obj[0] = tmp1;
                    SBUtils.releaseString(FreeAndNilArray_obj);
                    tmp1 = FreeAndNilArray_obj[0];
                    FreeAndNilArray_obj = new AnsistringClass [1];
                    system.fpc_initialize_array_ansistring(FreeAndNilArray_obj, 0);
                    FreeAndNilArray_obj[0] = tmp2;
                    SBUtils.releaseString(FreeAndNilArray_obj);
                    tmp2 = FreeAndNilArray_obj[0];
                }
                while (!(forLimit8 == i));
            }
            // The final partial line is appended without a CRLF.
            if (m > 0) {
                tmp1 = result;
                // Position n * SplitOnLen + 1 is the first character after the full lines.
                tmp2 = system.fpc_ansistr_copy(encoded, n * SplitOnLen + 1, m);
                result = SBStrUtils.sbConcatAnsiStrings(tmp1, tmp2);
                AnsistringClass [] FreeAndNilArray_obj = new AnsistringClass [1];
                system.fpc_initialize_array_ansistring(FreeAndNilArray_obj, 0);
                FreeAndNilArray_obj[0] = tmp1;
                SBUtils.releaseString(FreeAndNilArray_obj);
                tmp1 = FreeAndNilArray_obj[0];
                FreeAndNilArray_obj = new AnsistringClass [1];
                system.fpc_initialize_array_ansistring(FreeAndNilArray_obj, 0);
                FreeAndNilArray_obj[0] = tmp2;
                SBUtils.releaseString(FreeAndNilArray_obj);
                tmp2 = FreeAndNilArray_obj[0];
            }
        }
        return result;
    }

    /**
     * Maps a 6-bit value onto the standard Base64 alphabet: 0 to 25 give A to Z, 26 to 51 give a
     * to z, 52 to 61 give 0 to 9, 62 gives '+', and anything larger gives '/'. Example: 46 becomes
     * 46 - 26 + 97 = 117, the letter u. Every caller in this class passes a masked value from 0 to
     * 63.
     */
    static final byte base64Digit(byte b) {
        short B = (short) (b & 0xff);
        short result = 0;
        if (B < 26) {
            result = (short) ((B + 65) & 0xff);
        }
        else {
            if (B < 52) {
                result = (short) ((B - 26 + 97) & 0xff);
            }
            else {
                if (B < 62) {
                    result = (short) ((B - 52 + 48) & 0xff);
                }
                else {
                    if (B == 62) {
                        result = 43;
                    }
                    else {
                        result = 47;
                    }
                }
            }
        }
        return (byte) result;
    }

    /**
     * Returns the value of one hex digit character, accepting 0-9, A-F and a-f, and -1 for
     * anything else. Example: 'C' gives 67 - 65 + 10 = 12, and 'c' gives 99 - 97 + 10 = 12.
     */
    static final int toHexDigit(byte b) {
        short ch = (short) (b & 0xff);
        int result = 0;
        if (ch < 48) {
            result = -1;
        }
        else {
            if (ch <= 57) {
                // For '0' to '9' the low four bits of the code equal the digit; for example '7' is
                // 55, and 55 & 0xf = 7.
                result = (short) ((short) (ch) & 0xf);
            }
            else {
                if (ch < 65) {
                    result = -1;
                }
                else {
                    if (ch <= 70) {
                        result = ch - 65 + 10;
                    }
                    else {
                        if (ch < 97) {
                            result = -1;
                        }
                        else {
                            if (ch <= 102) {
                                result = ch - 97 + 10;
                            }
                            else {
                                result = -1;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Combines sVal[0] as the high hex digit and sVal[1] as the low one into a single byte. If
     * either is not a hex digit, the result is 63. Example: '3' and 'D' give 3 << 4 | 13 = 61.
     * sVal must hold at least two entries.
     */
    static final byte strToByte(byte [] sVal) {
        short result = 0;
        int i = 0;
        i = toHexDigit((byte) (sVal[0] & 0xff));
        if (i >= 0) {
            result = (short) ((i << 4) & 0xff);
            i = toHexDigit((byte) (sVal[1] & 0xff));
            if (i >= 0) {
                result = (short) ((i | result) & 0xff);
            }
            else {
                result = 63;
            }
        }
        else {
            result = 63;
        }
        return (byte) result;
    }

    /**
     * Decodes quoted-printable header text into DecodedStr, which is emptied first. An underscore
     * becomes a space, =XX becomes the byte with hex value XX, and a CR plus a directly following
     * LF are dropped. Every other character is copied. Example: a_b=41 decodes to a, space, b,
     * then byte 0x41.
     */
    static final void decodeQuotedPrintableBodyForHeader(AnsistringClass EncodedStr, AnsistringClass [] DecodedStr) {
        byte [] sTmp = new byte[0];
        int iOffset = 0;
        AnsistringClass [] decodeQuotedPrintableBodyForHeader_DecodedStr = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(decodeQuotedPrintableBodyForHeader_DecodedStr, 0);
        decodeQuotedPrintableBodyForHeader_DecodedStr[0] = DecodedStr[0];
        SBUtils.setLength(decodeQuotedPrintableBodyForHeader_DecodedStr, 0);
        DecodedStr[0] = decodeQuotedPrintableBodyForHeader_DecodedStr[0];
        byte [][] strToByteArray_sVal = new byte [1][];
        system.fpc_initialize_array_dynarr(strToByteArray_sVal, 0);
        strToByteArray_sVal[0] = sTmp;
        // sTmp is a two-byte scratch array that holds the hex pair handed to strToByte.
        SBUtils.setLength(strToByteArray_sVal, 2);
        sTmp = strToByteArray_sVal[0];
        iOffset = 1;
        while (true) {
            // The length is re-read on every pass, and a null EncodedStr counts as length 0, which
            // ends the loop at once.
            if (((EncodedStr == null) ? 0 : EncodedStr.length()) < iOffset) {
                break;
            }
            if ((EncodedStr.charAt(iOffset - 1) & 0xff) != '\r') {
                if ((EncodedStr.charAt(iOffset - 1) & 0xff) != '=') {
                    if ((EncodedStr.charAt(iOffset - 1) & 0xff) != '_') {
                        AnsistringClass [] DecodedStr_copy_1 = new AnsistringClass [1];
                        system.fpc_initialize_array_ansistring(DecodedStr_copy_1, 0);
                        DecodedStr_copy_1[0] = DecodedStr[0];
                        DecodedStr_copy_1[0] = SBStrUtils.sbConcatAnsiStrings(DecodedStr_copy_1[0], system.fpc_char_to_ansistr((byte) (EncodedStr.charAt(iOffset - 1) & 0xff), (short) 0));
                        DecodedStr[0] = DecodedStr_copy_1[0];
                    }
                    else {
                        AnsistringClass [] DecodedStr_copy_2 = new AnsistringClass [1];
                        system.fpc_initialize_array_ansistring(DecodedStr_copy_2, 0);
                        DecodedStr_copy_2[0] = DecodedStr[0];
                        DecodedStr_copy_2[0] = SBStrUtils.sbConcatAnsiStrings(DecodedStr_copy_2[0], SBUtils.ansiStringOfString(" "));
                        DecodedStr[0] = DecodedStr_copy_2[0];
                    }
                    iOffset += 1;
                }
                else {
                    // When fewer than two characters follow the '=', there is no hex pair, so the
                    // '=' is copied literally and scanning moves on by one.
                    if (((EncodedStr == null) ? 0 : EncodedStr.length()) - 2 < iOffset) {
                        AnsistringClass [] DecodedStr_copy_3 = new AnsistringClass [1];
                        system.fpc_initialize_array_ansistring(DecodedStr_copy_3, 0);
                        DecodedStr_copy_3[0] = DecodedStr[0];
                        DecodedStr_copy_3[0] = SBStrUtils.sbConcatAnsiStrings(DecodedStr_copy_3[0], SBUtils.ansiStringOfString("="));
                        DecodedStr[0] = DecodedStr_copy_3[0];
                        iOffset += 1;
                    }
                    else {
                        sTmp[0] = (byte) (EncodedStr.charAt(iOffset) & 0xff);
                        sTmp[1] = (byte) (EncodedStr.charAt(iOffset + 1) & 0xff);
                        // An invalid pair such as =ZZ still consumes three characters and yields
                        // byte 63.
                        short ab = (short) (strToByte(sTmp) & 0xff);
                        AnsistringClass [] DecodedStr_copy_4 = new AnsistringClass [1];
                        system.fpc_initialize_array_ansistring(DecodedStr_copy_4, 0);
                        DecodedStr_copy_4[0] = DecodedStr[0];
                        DecodedStr_copy_4[0] = SBStrUtils.sbConcatAnsiStrings(DecodedStr_copy_4[0], system.fpc_char_to_ansistr((byte) ab, (short) 0));
                        DecodedStr[0] = DecodedStr_copy_4[0];
                        iOffset += 3;
                    }
                }
            }
            else {
                // A CR is always skipped, and so is an LF right after it; an LF on its own goes
                // through the plain-copy branch.
                iOffset += 1;
                // The length test comes before the peek, so a CR at the very end does not read
                // past the string.
                if (((EncodedStr == null) ? 0 : EncodedStr.length()) >= iOffset && (EncodedStr.charAt(iOffset - 1) & 0xff) == '\n') {
                    iOffset += 1;
                }
            }
        }
    }

    /**
     * Extracts the charset and the encoded text with parseHeader, then decodes the text as
     * quoted-printable. The encoding letter inside the word is not inspected here.
     */
    static final void decodeQuotedPrintableHeader(AnsistringClass Encoded, String [] Charset, AnsistringClass [] Decoded) {
        Charset[0] = null;
        Decoded[0] = null;
        AnsistringClass Buffer = null;
        String [] parseHeader_Charset = new String [1];
        system.fpc_initialize_array_unicodestring(parseHeader_Charset, 0);
        AnsistringClass [] parseHeader_Parsed = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(parseHeader_Parsed, 0);
        parseHeader(Encoded, parseHeader_Charset, parseHeader_Parsed);
        Charset[0] = parseHeader_Charset[0];
        Buffer = parseHeader_Parsed[0];
        AnsistringClass [] decodeQuotedPrintableBodyForHeader_DecodedStr = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(decodeQuotedPrintableBodyForHeader_DecodedStr, 0);
        decodeQuotedPrintableBodyForHeader_DecodedStr[0] = Decoded[0];
        decodeQuotedPrintableBodyForHeader(Buffer, decodeQuotedPrintableBodyForHeader_DecodedStr);
        Decoded[0] = decodeQuotedPrintableBodyForHeader_DecodedStr[0];
        AnsistringClass [] decodeQuotedPrintableHeader_Buffer = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(decodeQuotedPrintableHeader_Buffer, 0);
        decodeQuotedPrintableHeader_Buffer[0] = Buffer;
        SBUtils.releaseString(decodeQuotedPrintableHeader_Buffer);
        Buffer = decodeQuotedPrintableHeader_Buffer[0];
    }

    /**
     * Appends every byte of AnsiCharArray to S[0]. It grows S by the array length, then writes
     * element k at 1-based position old length + k + 1. A null or empty array leaves the length
     * unchanged and writes nothing.
     */
    static final void appendCharArrayToAnsiString(AnsistringClass [] S, byte [] AnsiCharArray) {
        int i = 0;
        int Len = 0;
        Len = (S[0] == null) ? 0 : S[0].length();
        i = (AnsiCharArray == null) ? 0 : AnsiCharArray.length;
        AnsistringClass [] addCharToAnsiString_S = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(addCharToAnsiString_S, 0);
        addCharToAnsiString_S[0] = S[0];
        SBUtils.setLength(addCharToAnsiString_S, ((S[0] == null) ? 0 : S[0].length()) + i);
        S[0] = addCharToAnsiString_S[0];
        int forLimit9 = i - 1;
        i = 0;
        // forLimit9 is -1 for an empty array, so the guard skips the copy loop.
        if (!(forLimit9 < i)) {
            i -= 1;
            do {
                i += 1;
                S[0] = system.fpc_ansistr_setchar(S[0], Len + i + 1, (byte) (AnsiCharArray[i] & 0xff));
            }
            while (!(forLimit9 == i));
        }
    }

    /**
     * Returns a two-character hex string for b, read as unsigned. Position 1 defaults to '0' and
     * is overwritten with the high nibble's digit only when b > 15; position 2 always gets the low
     * nibble's digit. Example: 63 writes hexDigitsA[3], reduces B1 to 63 - 48 = 15, then writes
     * hexDigitsA[15], giving the hex form 3F.
     */
    static final AnsistringClass toHex2A(byte b) {
        short B1 = (short) (b & 0xff);
        AnsistringClass result = null;
        AnsistringClass [] toHex2A_result = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(toHex2A_result, 0);
        toHex2A_result[0] = result;
        SBUtils.setLength(toHex2A_result, 2);
        result = toHex2A_result[0];
        result = system.fpc_ansistr_setchar(result, 1, (byte) '0');
        if (B1 > 15) {
            result = system.fpc_ansistr_setchar(result, 1, (byte) (hexDigitsA[(B1 >>> 4)] & 0xff));
            // Subtracting (B1 >>> 4) << 4 leaves only the low four bits, the same value as B1 &
            // 0xf.
            B1 = (short) ((B1 - ((B1 >>> 4) << 4)) & 0xff);
        }
        result = system.fpc_ansistr_setchar(result, 2, (byte) (hexDigitsA[B1] & 0xff));
        return result;
    }

    /**
     * Returns a two-character hex string for b. When b <= 15 it is '0' followed by the low digit;
     * otherwise it is the high nibble's digit then the low nibble's. Example: 10 gives "0" plus
     * hexDigitsS[10], and 200 gives hexDigitsS[12] then hexDigitsS[8].
     */
    static final String toHex2S(byte b) {
        short B = (short) (b & 0xff);
        String result = "";
        String [] toHex2S_result = new String [1];
        system.fpc_initialize_array_unicodestring(toHex2S_result, 0);
        toHex2S_result[0] = result;
        SBUtils.setLength(toHex2S_result, 2);
        result = toHex2S_result[0];
        if (B <= 15) {
            String [] toHex2S_result_copy_5 = new String [1];
            system.fpc_initialize_array_unicodestring(toHex2S_result_copy_5, 0);
            toHex2S_result_copy_5[0] = result;
            system.fpc_unicodestr_concat(toHex2S_result_copy_5, "0", system.fpc_uchar_to_unicodestr(hexDigitsS[B]));
            result = toHex2S_result_copy_5[0];
        }
        else {
            String [] toHex2S_result_copy_6 = new String [1];
            system.fpc_initialize_array_unicodestring(toHex2S_result_copy_6, 0);
            toHex2S_result_copy_6[0] = result;
            system.fpc_unicodestr_concat(toHex2S_result_copy_6, system.fpc_uchar_to_unicodestr(hexDigitsS[B >>> 4]), system.fpc_uchar_to_unicodestr(hexDigitsS[(short) ((short) (B) & 0xf) & 0xffff]));
            result = toHex2S_result_copy_6[0];
        }
        return result;
    }

    /**
     * Splits an encoded header word shaped like =?charset?x?text?= into Charset and Parsed. It
     * scans 1-based from position 3, so the two leading characters are skipped. The first '?' ends
     * the charset, the second marks that the text starts right after it, and a later '?' directly
     * followed by '=' ends the text. Example: =?utf-8?Q?a_b?= yields Charset utf-8 and Parsed a_b.
     */
    static final void parseHeader(AnsistringClass Encoded, String [] Charset, AnsistringClass [] Parsed) {
        Charset[0] = null;
        Parsed[0] = null;
        int Offset = 0;
        int First = 0;
        int Last = 0;
        boolean CharsetFound = false;
        boolean EncodingFound = false;
        Offset = 3;
        Last = (Encoded == null) ? 0 : Encoded.length();
        // Both outputs start empty, so input with no '?' yields an empty charset and empty text.
        Charset[0] = SBStrUtils.EmptyString;
        Parsed[0] = SBUtils.emptyAnsiString();
        CharsetFound = false;
        EncodingFound = false;
        First = Offset;
        // The loop stops before the last character, which keeps the one-character look-ahead at
        // index Offset inside the string.
        while (Last > Offset) {
            if ((Encoded.charAt(Offset - 1) & 0xff) == '?') {
                if (!CharsetFound) {
                    CharsetFound = true;
                    // sbCopy takes a 1-based start and a count; First is still 3 here, so the
                    // count Offset - First covers exactly the charset. Parsed serves only as a
                    // temporary for this step.
                    Parsed[0] = SBStrUtils.sbCopy(Encoded, First, Offset - First);
                    Charset[0] = SBUtils.stringOfAnsiString(Parsed[0]);
                    AnsistringClass [] FreeAndNilArray_obj = new AnsistringClass [1];
                    system.fpc_initialize_array_ansistring(FreeAndNilArray_obj, 0);
                    FreeAndNilArray_obj[0] = Parsed[0];
                    SBUtils.releaseString(FreeAndNilArray_obj);
                    Parsed[0] = FreeAndNilArray_obj[0];
                }
                else {
                    if (!EncodingFound) {
                        EncodingFound = true;
                        // The encoding letter between the second and third '?' is skipped; which
                        // decoder runs is decided by the caller.
                        First = Offset + 1;
                    }
                    else {
                        // A '?' not followed by '=' counts as part of the text, and scanning
                        // continues. If no ?= is reached, the method returns without copying the
                        // text.
                        if ((Encoded.charAt(Offset) & 0xff) == '=') {
                            Parsed[0] = SBStrUtils.sbCopy(Encoded, First, Offset - First);
                            return ;
                        }
                    }
                }
            }
            Offset += 1;
        }
    }

    /**
     * Decodes one Base64 quartet from Buf[0][0..BufLen - 1] into up to three bytes in OutBuf[0]
     * and sets OutLen to the number of bytes produced. BufLen must not exceed 4, the size of d,
     * and OutBuf[0] must hold three entries.
     */
    static final void base64ToBytes(byte[][] Buf, int BufLen, byte[][] OutBuf, int[] OutLen) {
        byte [] d = new byte[4];
        int i = 0;
        short c = 0;
        OutLen[0] = 0;
        int forLimit10 = BufLen - 1;
        i = 0;
        if (!(forLimit10 < i)) {
            i -= 1;
            do {
                i += 1;
                // First pass: OutLen counts every character that is not '='; any other character,
                // valid or not, counts as data.
                if ((Buf[0][i] & 0xff) != '=') {
                    OutLen[0] += 1;
                }
            }
            while (!(forLimit10 == i));
        }
        forLimit10 = BufLen - 1;
        i = 0;
        if (!(forLimit10 < i)) {
            i -= 1;
            do {
                i += 1;
                // Second pass maps each character to its 6-bit value by range; '=' and any
                // character outside the alphabet map to 0.
                c = (short) (Buf[0][i] & 0xff);
                if (c < 43) {
                    d[i] = (byte) ((char) 0);
                }
                else {
                    if (c == 43) {
                        d[i] = (byte) ((char) 62);
                    }
                    else {
                        if (c < 47) {
                            d[i] = (byte) ((char) 0);
                        }
                        else {
                            if (c == 47) {
                                d[i] = (byte) ((char) 63);
                            }
                            else {
                                if (c <= 57) {
                                    d[i] = (byte) (((c - 48 + 52) & 0xff));
                                }
                                else {
                                    if (c < 65) {
                                        d[i] = (byte) ((char) 0);
                                    }
                                    else {
                                        if (c <= 90) {
                                            d[i] = (byte) (((c - 65) & 0xff));
                                        }
                                        else {
                                            if (c < 97) {
                                                d[i] = (byte) ((char) 0);
                                            }
                                            else {
                                                if (c <= 122) {
                                                    d[i] = (byte) (((c - 97 + 26) & 0xff));
                                                }
                                                else {
                                                    d[i] = (byte) ((char) 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            while (!(forLimit10 == i));
        }
        // One byte needs two data characters (12 bits), two bytes need three (18 bits) and three
        // bytes need four, so each output byte is guarded by the matching count.
        if (OutLen[0] > 1) {
            int i1 = (short) ((short) (d[1] & 0xff) & 0x30) >>> 4;
            // Example for TWE=: d holds 19, 22, 4, 0 and OutLen counts 3. Byte 0 is 19 << 2 | (22
            // & 0x30) >> 4 = 77, and byte 1 is (22 & 0xf) << 4 | (4 & 0x3c) >> 2 = 97.
            OutBuf[0][0] = (byte) (((i1 | ((d[0] & 0xff) << 2)) & 0xff));
            if (OutLen[0] > 2) {
                int i2 = (short) ((short) (d[2] & 0xff) & 0x3c) >>> 2;
                int i3 = (i2 | ((short) ((short) (d[1] & 0xff) & 0xf) << 4)) & 0xff;
                OutBuf[0][1] = (byte) (i3);
                if (OutLen[0] > 3) {
                    OutBuf[0][2] = (byte) (((((short) ((short) (d[2] & 0xff) & 3) << 6) | (d[3] & 0xff)) & 0xff));
                }
            }
        }
        // Turns the character count into a byte count: 4 data characters give 3 bytes, 3 give 2
        // and 2 give 1. A quartet made only of '=' ends at -1.
        OutLen[0] -= 1;
    }

    /**
     * Runs the same two stages as decodeQuotedPrintableHeader, except that the extracted text goes
     * through the string Base64 decoder.
     */
    static final void decodeBase64Header(AnsistringClass Encoded, String [] Charset, AnsistringClass [] Decoded) {
        Charset[0] = null;
        Decoded[0] = null;
        AnsistringClass Buffer = null;
        String [] parseHeader_Charset = new String [1];
        system.fpc_initialize_array_unicodestring(parseHeader_Charset, 0);
        AnsistringClass [] parseHeader_Parsed = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(parseHeader_Parsed, 0);
        parseHeader(Encoded, parseHeader_Charset, parseHeader_Parsed);
        Charset[0] = parseHeader_Charset[0];
        Buffer = parseHeader_Parsed[0];
        AnsistringClass [] fromBase64_sOutData = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(fromBase64_sOutData, 0);
        fromBase64_sOutData[0] = Decoded[0];
        fromBase64(Buffer, fromBase64_sOutData);
        Decoded[0] = fromBase64_sOutData[0];
        AnsistringClass [] decodeBase64Header_Buffer = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(decodeBase64Header_Buffer, 0);
        decodeBase64Header_Buffer[0] = Buffer;
        SBUtils.releaseString(decodeBase64Header_Buffer);
        Buffer = decodeBase64Header_Buffer[0];
    }

    /**
     * Decodes one group of up to four characters held in InpCh[0], writing bytes to OutCh[0] and
     * the byte count to OutLen. Padding is written into the caller's InpCh array, which must
     * therefore hold four entries. Returns false without decoding when one character is left over,
     * since six bits cannot make a byte; otherwise it returns true.
     */
    public static final boolean fromBase64(byte[][] InpCh, int InpLen, byte[][] OutCh, int[] OutLen) {
        boolean result = false;
        // an incomplete quartet is padded with '=' before decoding
        switch (InpLen % 4) {
            case 1 :
                {
                    result = false;
                    return result;
                }
            case 2 :
                {
                    InpCh[0][2] = (byte) '=';
                    InpCh[0][3] = (byte) '=';
                    break;
                }
            case 3 :
                {
                    InpCh[0][3] = (byte) '=';
                    break;
                }
        }
        byte [][] base64ToBytesArray_Buf = new byte [1][];
        system.fpc_initialize_array_dynarr(base64ToBytesArray_Buf, 0);
        base64ToBytesArray_Buf[0] = InpCh[0];
        byte [][] base64ToBytesArray_OutBuf = new byte [1][];
        system.fpc_initialize_array_dynarr(base64ToBytesArray_OutBuf, 0);
        base64ToBytesArray_OutBuf[0] = OutCh[0];
        int [] base64ToBytes_OutLen = new int [1];
        base64ToBytes_OutLen[0] = OutLen[0];
        // Always decodes four characters; base64ToBytes counts the '=' pads to know how many
        // output bytes are real.
        base64ToBytes(base64ToBytesArray_Buf, 4, base64ToBytesArray_OutBuf, base64ToBytes_OutLen);
        InpCh[0] = base64ToBytesArray_Buf[0];
        OutCh[0] = base64ToBytesArray_OutBuf[0];
        OutLen[0] = base64ToBytes_OutLen[0];
        result = true;
        return result;
    }

    /**
     * Decodes a Base64 string into sOutData, which is emptied first, and returns whether the input
     * was well formed. The accepted layout is alphabet characters, line breaks as CRLF, spaces or
     * tabs only right before a CRLF, and an optional '=' that ends the data. A violation sets the
     * result to false but does not stop decoding.
     */
    public static final boolean fromBase64(AnsistringClass sBase64, AnsistringClass [] sOutData) {
        byte [] inpCh = new byte[0];
        byte [] outCh = new byte[0];
        boolean result = false;
        int inpLen = 0;
        int outLen = 0;
        int i = 0;
        int Len = 0;
        int odLen = 0;
        boolean bCRLFWaiting = false;
        short ch = 0;
        result = true;
        AnsistringClass [] base64ToBytes_sOutData = new AnsistringClass [1];
        system.fpc_initialize_array_ansistring(base64ToBytes_sOutData, 0);
        base64ToBytes_sOutData[0] = sOutData[0];
        SBUtils.setLength(base64ToBytes_sOutData, 0);
        sOutData[0] = base64ToBytes_sOutData[0];
        byte [][] base64ToBytesArray_Buf = new byte [1][];
        system.fpc_initialize_array_dynarr(base64ToBytesArray_Buf, 0);
        base64ToBytesArray_Buf[0] = inpCh;
        // inpCh collects one quartet of alphabet characters, and outCh receives the up to three
        // decoded bytes.
        SBUtils.setLength(base64ToBytesArray_Buf, 4);
        inpCh = base64ToBytesArray_Buf[0];
        inpLen = 0;
        outLen = 0;
        byte [][] base64ToBytesArray_OutBuf = new byte [1][];
        system.fpc_initialize_array_dynarr(base64ToBytesArray_OutBuf, 0);
        base64ToBytesArray_OutBuf[0] = outCh;
        SBUtils.setLength(base64ToBytesArray_OutBuf, 3);
        outCh = base64ToBytesArray_OutBuf[0];
        bCRLFWaiting = false;
        Len = (sBase64 == null) ? 0 : sBase64.length();
        i = 0;
        scan:
        while (Len > i) {
            i += 1;
            ch = (short) (sBase64.charAt(i - 1) & 0xff);
            // Control characters below tab mark the input invalid and are skipped.
            if (ch < 9) {
                result = false;
            }
            else {
                switch (ch) {
                    case '\t' :
                    case ' ' :
                        {
                            // Whitespace is tolerated only as trailing space before a line break.
                            // The flag makes the next alphabet character report failure unless a
                            // CRLF clears it first.
                            bCRLFWaiting = true;
                            break;
                        }
                    case '\r' :
                        {
                            // A CR must be followed by LF, and the pair is consumed together. A
                            // bare CR marks the input invalid, as does a lone LF, which falls to
                            // the default branch.
                            if (i + 1 <= Len && ((sBase64.charAt(i) & 0xff) == '\n')) {
                                i += 1;
                                bCRLFWaiting = false;
                            }
                            else {
                                result = false;
                            }
                            break;
                        }
                    case '=' :
                        // padding ends the encoded data
                        break scan;
                    case '+' :
                    case '/' :
                    case '0' :
                    case '1' :
                    case '2' :
                    case '3' :
                    case '4' :
                    case '5' :
                    case '6' :
                    case '7' :
                    case '8' :
                    case '9' :
                    case 'A' :
                    case 'B' :
                    case 'C' :
                    case 'D' :
                    case 'E' :
                    case 'F' :
                    case 'G' :
                    case 'H' :
                    case 'I' :
                    case 'J' :
                    case 'K' :
                    case 'L' :
                    case 'M' :
                    case 'N' :
                    case 'O' :
                    case 'P' :
                    case 'Q' :
                    case 'R' :
                    case 'S' :
                    case 'T' :
                    case 'U' :
                    case 'V' :
                    case 'W' :
                    case 'X' :
                    case 'Y' :
                    case 'Z' :
                    case 'a' :
                    case 'b' :
                    case 'c' :
                    case 'd' :
                    case 'e' :
                    case 'f' :
                    case 'g' :
                    case 'h' :
                    case 'i' :
                    case 'j' :
                    case 'k' :
                    case 'l' :
                    case 'm' :
                    case 'n' :
                    case 'o' :
                    case 'p' :
                    case 'q' :
                    case 'r' :
                    case 's' :
                    case 't' :
                    case 'u' :
                    case 'v' :
                    case 'w' :
                    case 'x' :
                    case 'y' :
                    case 'z' :
                        {
                            // The character is still stored after a whitespace violation, so
                            // decoding carries on with it.
                            if (bCRLFWaiting) {
                                result = false;
                            }
                            inpCh[inpLen++] = (byte) ch;
                            // A full quartet is decoded at once and the collection index restarts
                            // at 0; its bytes are appended at 1-based positions after the current
                            // end of sOutData.
                            if (inpLen == 4) {
                                inpLen = 0;
                                byte [][] fromBase64Array_InpCh = new byte [1][];
                                system.fpc_initialize_array_dynarr(fromBase64Array_InpCh, 0);
                                fromBase64Array_InpCh[0] = inpCh;
                                byte [][] fromBase64Array_OutCh = new byte [1][];
                                system.fpc_initialize_array_dynarr(fromBase64Array_OutCh, 0);
                                fromBase64Array_OutCh[0] = outCh;
                                int [] fromBase64Array_OutLen = new int [1];
                                fromBase64Array_OutLen[0] = outLen;
                                fromBase64(fromBase64Array_InpCh, 4, fromBase64Array_OutCh, fromBase64Array_OutLen);
                                inpCh = fromBase64Array_InpCh[0];
                                outCh = fromBase64Array_OutCh[0];
                                outLen = fromBase64Array_OutLen[0];
                                // outLen is 3 for a quartet with no '=' characters, and smaller
                                // otherwise; only that many bytes are appended.
                                if (outLen > 0) {
                                    odLen = (sOutData[0] == null) ? 0 : sOutData[0].length();
                                    AnsistringClass [] sOutData_copy_7 = new AnsistringClass [1];
                                    system.fpc_initialize_array_ansistring(sOutData_copy_7, 0);
                                    sOutData_copy_7[0] = sOutData[0];
                                    SBUtils.setLength(sOutData_copy_7, odLen + outLen);
                                    sOutData[0] = sOutData_copy_7[0];
                                    sOutData[0] = system.fpc_ansistr_setchar(sOutData[0], odLen + 1, (byte) (outCh[0] & 0xff));
                                    if (outLen > 1) {
                                        sOutData[0] = system.fpc_ansistr_setchar(sOutData[0], odLen + 1 + 1, (byte) (outCh[1] & 0xff));
                                    }
                                    if (outLen > 2) {
                                        sOutData[0] = system.fpc_ansistr_setchar(sOutData[0], odLen + 2 + 1, (byte) (outCh[2] & 0xff));
                                    }
                                }
                            }
                            break;
                        }
                    default :
                        result = false;
                        break;
                }
            }
        }
        // A partial quartet left when the input ends, or when '=' stops the scan, is padded and
        // decoded. Example: TWFu\r\nTWE= yields Man from the full quartet and Ma from the leftover
        // TWE, and returns true.
        if (inpLen > 0) {
            byte [][] fromBase64Array_InpCh = new byte [1][];
            system.fpc_initialize_array_dynarr(fromBase64Array_InpCh, 0);
            fromBase64Array_InpCh[0] = inpCh;
            byte [][] fromBase64Array_OutCh = new byte [1][];
            system.fpc_initialize_array_dynarr(fromBase64Array_OutCh, 0);
            fromBase64Array_OutCh[0] = outCh;
            int [] fromBase64Array_OutLen = new int [1];
            fromBase64Array_OutLen[0] = outLen;
            // bCRLFWaiting is reused to hold the group decoder's result, which is false when
            // exactly one character was left over.
            bCRLFWaiting = fromBase64(fromBase64Array_InpCh, inpLen, fromBase64Array_OutCh, fromBase64Array_OutLen);
            inpCh = fromBase64Array_InpCh[0];
            outCh = fromBase64Array_OutCh[0];
            outLen = fromBase64Array_OutLen[0];
            if (outLen > 0) {
                odLen = (sOutData[0] == null) ? 0 : sOutData[0].length();
                AnsistringClass [] sOutData_copy_8 = new AnsistringClass [1];
                system.fpc_initialize_array_ansistring(sOutData_copy_8, 0);
                sOutData_copy_8[0] = sOutData[0];
                SBUtils.setLength(sOutData_copy_8, odLen + outLen);
                sOutData[0] = sOutData_copy_8[0];
                sOutData[0] = system.fpc_ansistr_setchar(sOutData[0], odLen + 1, (byte) (outCh[0] & 0xff));
                if (outLen > 1) {
                    sOutData[0] = system.fpc_ansistr_setchar(sOutData[0], odLen + 1 + 1, (byte) (outCh[1] & 0xff));
                }
                if (outLen > 2) {
                    sOutData[0] = system.fpc_ansistr_setchar(sOutData[0], odLen + 2 + 1, (byte) (outCh[2] & 0xff));
                }
            }
            // The final result is false if either the scan or the leftover group reported a
            // problem.
            result = result && bCRLFWaiting;
        }
        return result;
    }

    /**
     * Performs the same conversion as strToByte: two hex digit characters become one byte, or 63
     * when either is not a hex digit. Testing != -1 is equivalent to >= 0 here, because toHexDigit
     * returns only -1 or a value from 0 to 15.
     */
    static final byte strToAnsiChar(byte [] AnsiCharArray) {
        short result = 0;
        int i = 0;
        i = toHexDigit((byte) (AnsiCharArray[0] & 0xff));
        if (i != -1) {
            result = (short) ((i << 4) & 0xff);
            i = toHexDigit((byte) (AnsiCharArray[1] & 0xff));
            if (i != -1) {
                result = (short) ((i | result) & 0xff);
            }
            else {
                result = 63;
            }
        }
        else {
            result = 63;
        }
        return (byte) result;
    }

}
