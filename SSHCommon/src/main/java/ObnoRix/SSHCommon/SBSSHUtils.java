/*
 * Encodes and decodes SSH wire fields: 4-byte big-endian length-prefixed strings and buffers, SSH2
 * multiple-precision integers with a sign-padding zero byte, SSH1 integers with a 16-bit bit-count
 * header, booleans, and 16-, 32- and 64-bit big-endian integers. Each read method takes a buffer,
 * a start index and Size, the end bound of valid data. Most of them check that the field fits
 * before Size and throw EElSSHError with "Invalid size" when it does not. The write methods return
 * new arrays in the layouts that readSSH2MPInt, readBuffer and readSSH1MPInt parse. The date
 * helpers clamp or split time parts through java.util.Date's deprecated field constructors and
 * getters.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.system;

public final class SBSSHUtils
{
    /**
     * This is 24 * 60 * 60 * 1000; SECONDS_PER_DAY is the same day without the factor of 1000.
     */
    public static final int MILLISECONDS_PER_DAY = 86400000;
    public static final int SECONDS_PER_DAY = 86400;

    /**
     * Holds the same text as the message the read methods throw.
     */
    final static String SInvalidSize = "Invalid size";

    final static short MAX_STRING_SIZE = -32768;


    /**
     * Returns T prefixed with its 4-byte big-endian length. With AddZero set and a first byte
     * of 0x80 or above, a zero byte is put in front. For example, {0x90, 0x01} gives 00 00 00 03 00 90
     * 01.
     */
    public static final byte[] writeString(byte[] S, boolean AddZero)
    {
        byte[] result = new byte[0];
        byte[] T = new byte[0];
        int Len = 0;
        boolean TCopy = false;
        TCopy = false;
        // The zero prefix is the same padding byte that readSSH2MPInt strips, so a value whose top
        // bit is set keeps a leading zero; without AddZero the bytes go out unchanged.
        if ((!AddZero) || ((S[0] & 0xff) < 0x80))
            T = S; else
        {
            T = SBUtils.sbConcatArrays((byte)(0), S);
            TCopy = true;
        }
        // Len counts the padding byte when one was added, so the header describes the bytes
        // actually written.
        Len = T != null ? T.length : 0;
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Len + 4], false, true);
        // The header is Len in big-endian order, most significant byte first; for Len 3 the bytes
        // are 00 00 00 03.
        result[0] = (byte)((Len >>> 24) & 0xFF);
        result[1] = (byte)((((Len >>> 16) & 0xFF) & 0xFF));
        result[2] = (byte)((((Len >>> 8) & 0xFF) & 0xFF));
        result[3] = (byte)(((Len & 0xFF) & 0xFF));
        // copy the payload only when Len is positive
        if ((Len ^ 0x80000000) > 0x80000000)
            SBUtils.sbMove(T, 0, result, 4, Len);
        // Only the zero-prefixed copy built above is handed to SBUtils.releaseArray; the caller's
        // S is never passed to it, and result already holds its own copy of the payload.
        if (TCopy)
        {
            byte[][] cell = new byte[1][];
            system.fpc_initialize_array_dynarr(cell, 0);
            byte[][] cellCopy = cell;
            cellCopy[0] = T;
            SBUtils.releaseArray(cellCopy);
            T = cellCopy[0];
        }
        return result;
    }

    public static final byte[] writeBitCount(byte[] P, int Size)
    {
        byte[] result = new byte[0];
        int I = 0;
        int Bits = 0;
        short B1 = 0;
        do
            if (I >= Size || P[I] != 0)
            {
                if (Size > I)
                {
                    B1 = (short)((P[I]) & 0xFF);
                    Bits = 0;
                    // Shifts right until the byte is empty, which counts the position of its
                    // highest set bit.
                    while (B1 != 0)
                    {
                        B1 = (short)((B1 >>> 1) & 0xFF);
                        Bits++;
                    }
                    Bits += ((Size - I - 1)) << 3;
                } else
                    Bits = 0;
                result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[2], false, true);
                // Only the low 16 bits of Bits are written.
                result[0] = (byte)((Bits >>> 8) & 0xFF);
                result[1] = (byte)(((Bits & 0xFF) & 0xFF));
                return result;
            } else
                I++;
        while(true);
    }

    /**
     * Reads an SSH2 mpint at AIndex: a 4-byte big-endian length, then that many bytes. A leading
     * zero payload byte is dropped and HeaderSz[0] is set to 5, otherwise to 4, so HeaderSz[0]
     * plus the returned length is the number of bytes consumed. Example: 00 00 00 03 00 90 01
     * returns {0x90, 0x01} with HeaderSz[0] set to 5, 7 bytes in all. With a length of 0 the
     * result is empty and HeaderSz[0] is left as the caller set it.
     */
    public static final byte[] readSSH2MPInt(byte[] P, int AIndex, int Size, int[] HeaderSz)
    {
        byte[] result = new byte[0];
        int LIndex = 0;
        int Len = 0;
        LIndex = AIndex;
        // Requires the header plus at least one more byte before Size.
        if (LIndex + 5 <= Size)
        {
            byte[] src = P;
            byte[] src1 = src;
            int pos = LIndex;
            int part1 = ((src1[pos + 1] & 0xff) << 16);
            int part2 = ((src[pos] & 0xff) << 0x18) | part1;
            int part3 = ((src[pos + 2] & 0xff) << 8) | part2;
            Len = (src[pos + 3] & 0xff) | part3;
            int lenCheck = Len;
            // Rejects a length with the sign bit set, one above 0x8000, or one that runs past
            // Size, and does so before the array is allocated.
            if (lenCheck < 0 || lenCheck > 0x8000 || lenCheck > Size - LIndex - 4)
                throw new EElSSHError("Invalid size");
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Len], false, true);
            // This branch is skipped for a zero length, so P[LIndex + 4] is read only when a
            // payload byte exists.
            if ((result != null ? result.length : 0) != 0)
                if ((P[LIndex + 4] & 0xff) == 0)
                {
                    result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[(result != null ? result.length : 0) - 1], false, true);
                    SBUtils.sbMove(P, LIndex + 5, result, 0, result != null ? result.length : 0);
                    HeaderSz[0] = 5;
                } else
                {
                    SBUtils.sbMove(P, LIndex + 4, result, 0, result != null ? result.length : 0);
                    HeaderSz[0] = 4;
                }
        } else
            throw new EElSSHError("Invalid size");
        return result;
    }

    /**
     * A missing byte (Size of 0 or less) reads as false, and any nonzero byte reads as true.
     */
    public static final boolean readBoolean(byte[] P, int Size)
    {
        boolean result = false;
        if (Size <= 0 || (P[0] & 0xff) == 0)
            result = false; else
            result = true;
        return result;
    }

    /**
     * Applies the same rule as the two-argument form to the byte at AIndex; a pos at or beyond
     * Size gives false without reading P.
     */
    public static final boolean readBoolean(byte[] P, int AIndex, int Size)
    {
        boolean result = false;
        int pos = AIndex;
        if (pos >= Size || (P[pos] & 0xff) == 0)
            result = false; else
            result = true;
        return result;
    }

    /**
     * Reads a 4-byte big-endian length at AIndex and converts the following bytes with
     * SBUtils.stringOfBytes. maxLen is the number of bytes left after the header: with AIndex 0
     * and Size 10 it is 6, so a length of 7 throws.
     */
    public static final String readString(byte[] Buffer, int AIndex, int Size)
    {
        String result = "";
        int Sz = 0;
        if (AIndex + 4 <= Size)
        {
            byte[] src = Buffer;
            byte[] src1 = src;
            int pos = AIndex;
            int part1 = ((src1[pos + 1] & 0xff) << 16);
            int part2 = ((src[pos] & 0xff) << 0x18) | part1;
            int part3 = ((src[pos + 2] & 0xff) << 8) | part2;
            Sz = (src[pos + 3] & 0xff) | part3;
            int maxLen = Size - 4 - AIndex;
            int szCopy = Sz;
            if (szCopy < 0 || szCopy > maxLen || szCopy > 0x8000)
                throw new EElSSHError("Invalid size");
            result = SBUtils.stringOfBytes(Buffer, AIndex + 4, Sz);
        } else
            throw new EElSSHError("Invalid size");
        return result;
    }

    /**
     * Reads an SSH1 integer: a 2-byte big-endian bit count followed by ceil(count / 8) bytes; the
     * count itself is not returned. Example: a count of 11 gives (11 + 7) >>> 3 = 2 payload bytes,
     * which must fit between AIndex + 2 and Size.
     */
    public static final byte[] readSSH1MPInt(byte[] Buffer, int AIndex, int Size)
    {
        byte[] result = new byte[0];
        int BitCount = 0;
        int Len = 0;
        byte[] src = Buffer;
        byte[] src1 = src;
        int pos = AIndex;
        int low = src1[pos + 1] & 0xff;
        BitCount = (((src[pos] & 0xff) << 8) | low) & 0xffff;
        Len = (BitCount + 7) >>> 3;
        if (Size - AIndex - 2 >= Len)
        {
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Len], false, true);
            SBUtils.sbMove(Buffer, AIndex + 2, result, 0, result != null ? result.length : 0);
        } else
            throw new EElSSHError("Invalid size");
        return result;
    }

    /**
     * The unsigned 16-bit value is returned in a short, so values of 0x8000 and above come back
     * negative; masking with 0xffff gives 0 to 65535.
     */
    public static final short readUINT16(byte[] Buffer, int AIndex, int Size)
    {
        int result = 0;
        if (AIndex + 2 <= Size)
        {
            byte[] src = Buffer;
            byte[] src1 = src;
            int pos = AIndex;
            int low = src1[pos + 1] & 0xff;
            result = (((src[pos] & 0xff) << 8) | low) & 0xffff;
        } else
            throw new EElSSHError("Invalid size");
        return (short)result;
    }

    /**
     * Reads 8 bytes at AIndex as a big-endian value; values above Long.MAX_VALUE come back
     * negative.
     */
    public static final long readUINT64(byte[] Buffer, int AIndex, int Size)
    {
        long result = 0L;
        int LStart = 0;
        LStart = AIndex;
        if (LStart + 8 <= Size)
        {
            byte[] src = Buffer;
            byte[] src1 = src;
            int pos = LStart;
            long acc1 = ((long)(src1[pos + 1] & 0xff)) << 0x30;
            long acc2 = (((long)(src[pos] & 0xff)) << 0x38) | acc1;
            long acc3 = (((long)(src[pos + 2] & 0xff)) << 40) | acc2;
            long acc4 = (((long)(src[pos + 3] & 0xff)) << 0x20) | acc3;
            long acc5 = (((long)(src[pos + 4] & 0xff)) << 24) | acc4;
            long acc6 = (((long)(src[pos + 5] & 0xff)) << 16) | acc5;
            long acc7 = (((long)(src[pos + 6] & 0xff)) << 8) | acc6;
            result = (long)(src[pos + 7] & 0xff) | acc7;
        } else
            throw new EElSSHError("Invalid size");
        return result;
    }

    /**
     * Each part is taken as unsigned 16-bit and clamped to its top value, so an hour of 30 becomes
     * 23 and a millisecond of 1500 becomes 999. The date fields passed to the deprecated Date
     * constructor are fixed, and the milliseconds are added afterwards through
     * SBUtils.addMilliseconds.
     */
    public static final Date encodeTime(short s, short s1, short s2, short s3)
    {
        int Hour = s & 0xffff;
        int Min = s1 & 0xffff;
        int Sec = s2 & 0xffff;
        int MSec = s3 & 0xffff;
        Date result = null;
        if (Hour > 23)
            Hour = 23;
        if (Min > 59)
            Min = 59;
        if (Sec > 59)
            Sec = 59;
        if (MSec > 999)
            MSec = 999;
        result = SBUtils.addMilliseconds(new Date(1, 1, 1, Hour, Min, Sec), MSec);
        return result;
    }

    /**
     * java.util.Date's deprecated constructor counts years from 1900 and months from 0, hence the
     * two offsets; a month of 1 becomes 0. The parts are not range-checked here.
     */
    public static final Date encodeDate(short s, short s1, short s2)
    {
        int Year = s & 0xffff;
        int Mon = s1 & 0xffff;
        int Day = s2 & 0xffff;
        Object unused = null;
        Date result = new Date(Year - 1900, Mon - 1, Day, 0, 0, 0);
        return result;
    }

    /**
     * Each out-parameter is a one-element array that receives its value in slot 0.
     */
    public static final void decodeTime(Date Time, short hour[], short minute[], short second[], short millisecond[])
    {
        hour[0] = (short)(Time.getHours() & 0xffff);
        minute[0] = (short)(Time.getMinutes() & 0xffff);
        second[0] = (short)(Time.getSeconds() & 0xffff);
        // The double modulo keeps the result within 0 to 999 even for times before the epoch: a
        // getTime() of -1 gives -1 % 1000 = -1, and adding 1000 gives 999.
        millisecond[0] = (short)((int)(((Time.getTime() % 1000L) + 1000L) % 1000L) & 0xffff);
    }

    /**
     * Applies the same length checks as readString but returns a copy of the raw bytes.
     */
    public static final byte[] readBuffer(byte[] Buffer, int AIndex, int Size)
    {
        byte[] result = new byte[0];
        int Sz = 0;
        if (AIndex + 4 <= Size)
        {
            byte[] src = Buffer;
            byte[] src1 = src;
            int pos = AIndex;
            int part1 = ((src1[pos + 1] & 0xff) << 16);
            int part2 = ((src[pos] & 0xff) << 0x18) | part1;
            int part3 = ((src[pos + 2] & 0xff) << 8) | part2;
            Sz = (src[pos + 3] & 0xff) | part3;
            int sizeCheck = Sz;
            if (sizeCheck < 0 || sizeCheck > Size - 4 - AIndex || sizeCheck > 0x8000)
                throw new EElSSHError("Invalid size");
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Sz], false, true);
            SBUtils.sbMove(Buffer, AIndex + 4, result, 0, Sz);
        } else
            throw new EElSSHError("Invalid size");
        return result;
    }

    /**
     * Checks only that the 4 header bytes lie before Size; the value is not compared with the
     * bytes that follow, and a first byte of 0x80 or more gives a negative int.
     */
    public static final int readLength(byte[] Buffer, int AIndex, int Size)
    {
        int result = 0;
        if (AIndex + 4 <= Size)
        {
            byte[] src = Buffer;
            byte[] src1 = src;
            int pos = AIndex;
            int part1 = ((src1[pos + 1] & 0xff) << 16);
            int part2 = ((src[pos] & 0xff) << 0x18) | part1;
            int part3 = ((src[pos + 2] & 0xff) << 8) | part2;
            result = (src[pos + 3] & 0xff) | part3;
        } else
            throw new EElSSHError("Invalid size");
        return result;
    }

    /**
     * Encodes the first Size bytes of P in the layout readSSH2MPInt reads. Leading zeros are
     * dropped, and when the first remaining byte has its top bit set, a zero byte goes in front
     * and is counted in the length passed to SBUtils.getBytes32. Example: {0x00, 0x90, 0x01} with
     * Size 3 becomes the getBytes32(3) bytes followed by 00 90 01.
     */
    public static final byte[] writeSSH2MPInt(byte[] P, int Size)
    {
        byte[] result = new byte[0];
        int OldLen = 0;
        int OffP = 0;
        // A Size of 0 returns just the two bytes 00 00 and skips the scan below.
        if (Size == 0)
        {
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[2], false, true);
            result[0] = 0;
            result[1] = 0;
            return result;
        }
        // Leading zero bytes are skipped and Size shrinks to match. The scan stops at a nonzero
        // byte or when Size reaches 0.
        for (OffP = 0; Size > 0 && (P[OffP] & 0xff) == 0; Size--)
            OffP++;

        // An all-zero input leaves Size at 0 here, so only the getBytes32(0) bytes are returned.
        if (Size == 0 || (P[OffP] & 0xff) >>> 7 != 1)
            result = SBUtils.getBytes32(Size); else
        {
            result = SBUtils.getBytes32(Size + 1);
            // Grows the array by one and sets the new last byte to 0, which places the padding
            // byte between the length and the payload.
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[(result != null ? result.length : 0) + 1], false, true);
            result[(result != null ? result.length : 0) - 1] = 0;
        }
        // The payload is appended after whatever prefix was built, starting at offset OldLen.
        OldLen = result != null ? result.length : 0;
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OldLen + Size], false, true);
        SBUtils.sbMove(P, OffP, result, OldLen, Size);
        return result;
    }

    /**
     * Encodes true as 1 and false as 0 in a single byte, which readBoolean maps back.
     */
    public static final byte[] writeBoolean(boolean B1)
    {
        byte[] result = new byte[0];
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[1], false, true);
        if (!B1)
            result[0] = 0; else
            result[0] = 1;
        return result;
    }


}
