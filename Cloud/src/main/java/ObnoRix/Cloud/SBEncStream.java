/*
 * Provides error texts for an encrypting stream and shiftCTRModeIV, which computes the
 * counter-mode IV for any block directly from a base IV and a block index, with no state carried
 * between blocks.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBEncStream
{
    static final String SUnsupportedAlgorithm = "Unsupported algorithm: %d";
    static final String SCancelledByUser = "Cancelled by user";
    static final String SStreamNotReadable = "Stream is not readable";
    static final String SUnexpectedEndOfData = "Unexpected end of data";
    static final String SAlgorithmDoesNotSupportRandomAccess = "Algorithm does not support random access";

    // Adds the block number (big-endian) to the base IV
    static final byte[] shiftCTRModeIV(byte[] BaseIV, long BlockNum)
    {
        byte[] result = new byte[0];
        byte[] EncBlockNum = new byte[0];
        int I = 0;
        int BlockSize = 0;
        int Sum = 0;
        int Carry = 0;

        try {
            BlockSize = BaseIV != null ? BaseIV.length : 0;
            EncBlockNum = (byte[]) system.fpc_setlength_dynarr_generic(EncBlockNum, new byte[BlockSize], false, true);
            SBUtils.fillChar(EncBlockNum, 0, (byte) (BlockSize & 0xFF), 0);
            I = BlockSize - 1;
            long v = BlockNum;
            // Writes BlockNum's bytes from the last position leftward. Bytes beyond the IV length
            // are dropped, and a zero or negative BlockNum leaves the counter all zeros.
            while (v > 0 && I >= 0) {
                EncBlockNum[I] = (byte) ((int) v & (int) 0xFF & 0xFF);
                v >>>= 8;
                I--;
            }
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[BlockSize], false, true);

            Carry = 0;
            I = BlockSize - 1;
            // Adds the two arrays byte by byte from the right, carrying into the next byte to the
            // left; a carry out of the first byte is discarded, so the sum wraps. Example: base
            // {0x00,0xFF} with block 1 gives 0xFF+1=0x100, so byte 1 becomes 0 with carry 1, byte
            // 0 becomes 1, and the result is {0x01,0x00}.
            if (I >= 0) {
                I++;
                do {
                    I--;
                    Sum = ((BaseIV[I] & 0xFF) + (EncBlockNum[I] & 0xFF)) + Carry;
                    Carry = (Sum >>> 8) & 1;
                    result[I] = (byte) (Sum & 0xFF);
                } while (I > 0);
            }
            int pos = 0;
        } finally {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = EncBlockNum;
            SBUtils.releaseArray(holder);
            EncBlockNum = holder[0];
        }
        return result;
    }
}
