/*
 * Static helpers for SSH client byte handling: hashing a buffer, writing a length-prefixed
 * big-endian value, searching for a byte pattern forwards or backwards, taking a maximum, and
 * trimming leading zero bytes. The static block fills the shared name tables and identification
 * byte constants when the class loads. Arrays that a callee may replace are passed in one-element
 * holder arrays, and the caller reads the slot back afterwards to pick up the new reference. Apart
 * from those static tables, the only state kept between calls is the counter G_TickCounter.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public final class SBSSHClient
{
    /**
     * The value 1 matches the SSH connection protocol's reason code for a channel open that was
     * administratively refused.
     */
    public static final byte SSH_OPEN_ADMINISTRATIVELY_PROHIBITED = 1;

    /**
     * Raises the package-wide G_TickCounter by one; this method does not read tickCounterMaxCount.
     */
    static final void tickCounter()
    {
        G_TickCounter++;
    }

    /**
     * Feeds Buffer to a TElHashFunction made with algorithm constant 28930 and returns what
     * finish() yields. The finally block releases the hash object even when update or finish
     * throws, and the exception still propagates.
     */
    static final byte[] hashMD5(byte[] Buffer)
    {
        byte[] result = new byte[0];
        TElHashFunction Hash = null;
        Hash = new TElHashFunction(28930, null);
        try
        {
            Hash.update(Buffer);
            result = Hash.finish();
        }
        finally
        {
            Object[] hashHolder = new Object[1];
            hashHolder[0] = Hash;
            SBUtils.freeAndNil(hashHolder);
            Hash = (TElHashFunction)hashHolder[0];
        }

        return result;
    }

    /**
     * Returns a 4-byte big-endian length followed by S's bytes. When S's first byte has its top
     * bit set, a zero byte is inserted first and counted in the length. For example, {0x80,0x01}
     * gives 00 00 00 03 00 80 01, and {0x7F} gives 00 00 00 01 7F.
     */
    static final byte[] writeInt(byte[] S)
    {
        byte[] result = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        int Size = 0;
        boolean F = false;

        Size = S != null ? S.length : 0;
        F = false;
        if ((S != null ? S.length : 0) > 0)
        {
            // Masking with 0xff turns Java's signed byte into 0..255 before the top-bit test.
            if (((int)S[0] & 0xff) >= 0x80)
            {
                Size++;
                F = true;
            }

        }

        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[4], false, true);
        // The most significant byte comes first; a null or empty S writes a length of zero.
        result[0] = (byte)((int)(Size >>> 24) & 0xff);
        result[1] = (byte)((int)(Size >>> 16) & 0xff & 0xff);
        result[2] = (byte)((int)(Size >>> 8) & 0xff & 0xff);
        result[3] = (byte)(Size & 0xff & 0xff);
        Tmp1 = result;
        if (!F)
            result = SBUtils.sbConcatArrays(Tmp1, S);
        else
        {
            // The pad byte goes between the header and S; Size already counts it.
            Tmp2 = SBUtils.getByteArrayFromByte((byte)(char)0x00);
            byte[][] parts = new byte[3][];
            system.fpc_initialize_array_dynarr(parts, 0);
            byte[][] parts1 = parts;
            byte[][] parts2 = parts1;
            parts2[0] = Tmp1;
            parts2[1] = Tmp2;
            parts2[2] = S;
            result = SBUtils.sbConcatMultipleArrays(parts1);
            byte[][] tmpHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpHolder, 0);
            byte[][] tmpHolder1 = tmpHolder;
            tmpHolder1[0] = Tmp2;
            SBUtils.releaseArray(tmpHolder1);
            Tmp2 = tmpHolder1[0];
        }

        byte[][] tmp1Holder = new byte[1][];
        system.fpc_initialize_array_dynarr(tmp1Holder, 0);
        byte[][] tmp1Holder1 = tmp1Holder;
        tmp1Holder1[0] = Tmp1;
        SBUtils.releaseArray(tmp1Holder1);
        Tmp1 = tmp1Holder1[0];
        return result;
    }

    /**
     * Returns the first offset in Str where SubStrSize bytes equal the start of SubStr, or -1.
     * Size is the searchable length and is not checked against Str.length. Example: Str "abcab",
     * Size 5, SubStr "ab", SubStrSize 2 returns 0.
     */
    static final int memPos(byte[] SubStr, int SubStrSize, byte[] Str, int Size)
    {
        int result = 0;
        int pos = 0;

        result = -1;
        {
            // stop_ is the last start offset where the pattern still fits; if it is negative the
            // pattern is longer than Size, and -1 is returned with no comparison.
            int stop_ = (int)(Size - SubStrSize);
            pos = 0;
            if (stop_ >= pos)
            {
        		// Starting at -1 lets the increment at the top of the loop probe offset 0 first;
        		// probing continues through stop_ inclusive.
        		pos--;
                do
                {
                    pos++;
                    if (SBUtils.compareMem(SubStr, 0, Str, pos, SubStrSize))
                    {
                        result = pos;
                        return result;
                    }

                }
                while (!(stop_ <= pos));
            }

        }

        return result;
    }

    /**
     * Same contract as memPos but scans from the end, so it returns the highest matching offset.
     * Example: Str "abcab", Size 5, SubStr "ab", SubStrSize 2 first probes offset 3 and returns 3.
     */
    static final int lastMemPos(byte[] SubStr, int SubStrSize, byte[] Str, int Size)
    {
        int result = 0;
        int pos = 0;

        result = -1;
        pos = Size - SubStrSize;
        if (pos >= 0)
        {
	        // The pre-increment makes the first decrement probe Size - SubStrSize; the loop ends
	        // after probing offset 0.
	        pos++;
	        do
	        {
		        pos--;
		        if (SBUtils.compareMem(SubStr, 0, Str, pos, SubStrSize))
	            {
	                result = pos;
	                return result;
	            }
	        } while (!(pos <= 0));
        }

        return result;
    }

    /**
     * When A equals B, A is returned.
     */
    static final int max(int A, int B)
    {
        int result = 0;
        if (B > A)
            result = B;
        else
            result = A;

        return result;
    }

    /**
     * Strips leading zero bytes from the array in Value[0], replacing it in the holder, and caps
     * the bytes kept at ValLength. If the first remaining byte is above 0x80 and StripLeading is
     * false, one zero byte is kept or added in front.
     */
    static final void trimValueEx(byte[][] Value, boolean StripLeading, int ValLength)
    {
        int Index = 0;
        int target = 0;
        int minLen = 0;
        int newLen = 0;

        // A null or empty array is left as it is.
        if ((Value[0] != null ? Value[0].length : 0) == 0)
            return;

        // Only the first minLen bytes are examined; bytes past ValLength are dropped.
        minLen = (int)SBUtils.min((long)(Value[0] != null ? Value[0].length : 0), (long)ValLength);
        Index = 0;
        // skip leading zero bytes within the first minLen bytes
        do
        {
            // The bound is tested before the byte is read, so an all-zero prefix stops at Index ==
            // minLen without reading out of range.
            if (Index > minLen - 1 || ((int)Value[0][Index] & 0xff) != 0)
                break;

            Index++;
        } while (true);

        // With no leading zeros, the array is resized to ValLength, or to ValLength + 1 with a
        // zero byte shifted in front.
        if (Index <= 0)
        {
            if (!((Value[0] != null ? Value[0].length : 0) > 0 && ((int)Value[0][Index] & 0xff) > 0x80 || (Value[0] != null ? Value[0].length : 0) == 0))
            {
                Value[0] = (byte[])system.fpc_setlength_dynarr_generic(Value[0], new byte[ValLength], false, true);
                return;
            }

            // Keeps the first newLen bytes, moves them up by one, and sets byte 0 to zero, giving
            // length ValLength + 1.
            if (!StripLeading)
            {
                newLen = (int)SBUtils.min((long)(Value[0] != null ? Value[0].length : 0), (long)ValLength);
                Value[0] = (byte[])system.fpc_setlength_dynarr_generic(Value[0], new byte[ValLength + 1], false, true);
                SBUtils.sbMove(Value[0], 0, Value[0], 1, newLen);
                Value[0][0] = 0;
                return;
            }

            Value[0] = (byte[])system.fpc_setlength_dynarr_generic(Value[0], new byte[ValLength], false, true);
            return;
        }

        // Example with StripLeading false: {00,00,0x90,0x01} and ValLength 4 gives minLen 4, Index
        // 2, then newLen 3 with a leading zero, so the result is {00,0x90,0x01}. With StripLeading
        // true the result is {0x90,0x01}. An all-zero prefix gives newLen 0 and an empty array.
        target = 0;
        newLen = minLen - Index;
        if ((newLen > 0 && ((int)Value[0][Index] & 0xff) > 0x80 || (Value[0] != null ? Value[0].length : 0) == 0) && !StripLeading)
        {
            target++;
            newLen++;
            if (target + (minLen - Index) < newLen)
                Value[0] = (byte[])system.fpc_setlength_dynarr_generic(Value[0], new byte[newLen], false, true);

            Value[0][0] = 0;
        }
        else
        if (target + (minLen - Index) < newLen)
            Value[0] = (byte[])system.fpc_setlength_dynarr_generic(Value[0], new byte[newLen], false, true);

        // The kept bytes are moved down to target before the array is shortened to newLen.
        SBUtils.sbMove(Value[0], Index, Value[0], target, minLen - Index);
        if (target + (minLen - Index) < newLen)
            return;

        Value[0] = (byte[])system.fpc_setlength_dynarr_generic(Value[0], new byte[newLen], false, true);
    }

    private static final void finalizeImplicit()
    {
    }

    /**
     * Identification byte constants, filled in the static block by deep-copying a value built from
     * a literal string into each field's existing object.
     */
    static TByteArrayConst TECTIA_ID = new TByteArrayConst();
    static TByteArrayConst TECTIA_ID2 = new TByteArrayConst();
    static TByteArrayConst FREESSHD_ID = new TByteArrayConst();
    static TByteArrayConst TECTIA_ES_ID = new TByteArrayConst();
    static TByteArrayConst FRESSH_ID = new TByteArrayConst();
    static TByteArrayConst GLOBALSCAPESSH_ID = new TByteArrayConst();
    static TByteArrayConst OPENSSH_ID = new TByteArrayConst();
    static TByteArrayConst MIKROTIK29_ID = new TByteArrayConst();
    static TByteArrayConst WSFTP_ID = new TByteArrayConst();
    static TByteArrayConst MODSFTP_ID = new TByteArrayConst();
    static TByteArrayConst PMPSERVER_ID = new TByteArrayConst();
    static TByteArrayConst ZSERVER_ID = new TByteArrayConst();
    static TByteArrayConst F7U12_ID = new TByteArrayConst();
    /**
     * Matches the size of both AuthTypeNames and AuthTypeConsts.
     */
    static final byte AuthTypeCount = 5;
    static String[] AuthTypeNames = new String[5];
    static int[] AuthTypeConsts = new int[5];
    static long G_TickCounter;
    static int tickCounterMaxCount;

    static
    {
        system.fpc_initialize_array_unicodestring(AuthTypeNames, 0);
        AuthTypeNames[0] = "keyboard-interactive";
        AuthTypeNames[1] = "publickey";
        AuthTypeNames[2] = "password";
        AuthTypeNames[3] = "hostbased";
        AuthTypeNames[4] = "publickey";
        system.fpc_tcon_longint_array_from_string("", AuthTypeConsts, 0, 5);
        G_TickCounter = (long)0L;
        // Set when the class loads; tickCounter itself does not read it.
        tickCounterMaxCount = 0x10;
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("SSH Secure Shell", (short)0))).fpcDeepCopy(TECTIA_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("SSH Tectia Server", (short)0))).fpcDeepCopy(TECTIA_ID2);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)0))).fpcDeepCopy(FREESSHD_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("SSH Secure Shell Toolkit", (short)0))).fpcDeepCopy(TECTIA_ES_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)0))).fpcDeepCopy(FRESSH_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("GlobalScape", (short)0))).fpcDeepCopy(GLOBALSCAPESSH_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("OpenSSH", (short)0))).fpcDeepCopy(OPENSSH_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("Mikrotik_v2.9", (short)0))).fpcDeepCopy(MIKROTIK29_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("WS_FTP", (short)0))).fpcDeepCopy(WSFTP_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)0))).fpcDeepCopy(MODSFTP_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)0))).fpcDeepCopy(PMPSERVER_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("zFTPServer", (short)0))).fpcDeepCopy(ZSERVER_ID);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)0))).fpcDeepCopy(F7U12_ID);
    }
}
