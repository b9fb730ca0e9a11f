/*
 * Static helpers for PDF stream data: packing a 32-bit int into four bytes in either byte order,
 * undoing PNG row filters, trimming NUL and whitespace bytes from both ends of a byte array, and
 * incrementing a global tick counter. decodePNG reverses filter types 0 to 4 row by row and calls
 * paethPredictor for type 4, passing along a frame object that paethPredictor does not read.
 * isPNGPredictor sorts predictor codes so that 10 and above count as PNG, which puts
 * PREDICTOR_PNG_UP on the PNG side and PREDICTOR_NONE off it. The only shared state is the static
 * counter pair set up in the static block.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBPDFUtils 
{
    static int tickCounterMax;
    
    public static final byte PREDICTOR_NONE = (byte)1;
    public static final byte PREDICTOR_PNG_UP = (byte)12;
    
    static final String SFPDFUnsupportedPNGPredictor = "Unsupported PNG predictor: %d";
    static final String SPDFInvalidPNGData = "Invalid PNG data";
    
    /**
     * Raised by one on each tickCounter call, starting from zero.
     */
    static long G_TickCounter = 0L;
    
    static
    {
        tickCounterMax = 16;
    }
    
    /**
     * Byte 0 holds the most significant byte unless LittleEndian is set: 0x01020304 gives
     * {1,2,3,4} big-endian and {4,3,2,1} little-endian; -1 gives four 0xFF bytes.
     */
    public static final byte[] intToByteArray(int Value, boolean LittleEndian)
    {
        byte[] result;
        
        result = new byte[0];
        // setLength takes a one-element holder so it can replace the array, which is why the
        // result is read back from ref[0].
        byte[][] ref = new byte[][] { result };
        SBUtils.setLength(ref, 4);
        result = ref[0];
        
        if (!LittleEndian)
        {
            result[0] = (byte)(((Value >>> 0x18) & 255) & 255);
            result[1] = (byte)(((Value >>> 0x10) & 255) & 255);
            result[2] = (byte)(((Value >>> 8) & 255) & 255);
            result[3] = (byte)((Value & 255) & 255);
        }
        else
        {
            result[3] = (byte)(((Value >>> 0x18) & 255) & 255);
            result[2] = (byte)(((Value >>> 0x10) & 255) & 255);
            result[1] = (byte)(((Value >>> 8) & 255) & 255);
            result[0] = (byte)((Value & 255) & 255);
        }
        
        return result;
    }
    
    /**
     * Produces exactly the same bytes as intToByteArray, since Java has no unsigned int and the
     * value is used only as its 32-bit pattern; 0xFFFFFFFF gives four 0xFF bytes in either order.
     */
    public static final byte[] uIntToByteArray(int Value, boolean LittleEndian)
    {
        byte[] result;
        
        result = new byte[0];
        byte[][] ref = new byte[][] { result };
        SBUtils.setLength(ref, 4);
        result = ref[0];
        
        if (!LittleEndian)
        {
            result[0] = (byte)(((Value >>> 0x18) & 255) & 255);
            result[1] = (byte)(((Value >>> 0x10) & 255) & 255);
            result[2] = (byte)(((Value >>> 8) & 255) & 255);
            result[3] = (byte)((Value & 255) & 255);
        }
        else
        {
            result[3] = (byte)(((Value >>> 0x18) & 255) & 255);
            result[2] = (byte)(((Value >>> 0x10) & 255) & 255);
            result[1] = (byte)(((Value >>> 8) & 255) & 255);
            result[0] = (byte)((Value & 255) & 255);
        }
        
        return result;
    }
    
    public static final boolean isPNGPredictor(int Value)
    {
        boolean result;
        
        // For example, 12 gives true and 2 gives false.
        result = Value >= 10;
        return result;
    }
    
    /**
     * Buffer holds Count bytes from StartIndex, laid out as rows of one filter-type byte followed
     * by Cols data bytes; the result keeps only the data bytes, so Cols 3 and Count 8 give 2 rows
     * and a 6-byte result. Sums are cast to byte, so they wrap modulo 256 as PNG requires.
     */
    public static final byte[] decodePNG(byte[] Buffer, int StartIndex, int Count, int Cols)
    {
        TSBPDFUtilsDecodePNGVars frame = new TSBPDFUtilsDecodePNGVars();
        byte[] result;
        byte[] PrevLine;
        int ResultIndex;
        int I;
        
        result = new byte[0];
        PrevLine = new byte[0];
        ResultIndex = 0;
        I = 0;
        
        // Each row takes Cols + 1 input bytes, so Count must be a whole number of rows; Cols 3
        // with Count 7 is rejected here.
        if ((Count % (Cols + 1)) != 0)
            throw new EElPDFError(720925, SPDFInvalidPNGData);
        
        byte[][] ref = new byte[][] { PrevLine };
        SBUtils.setLength(ref, Cols);
        PrevLine = ref[0];
        
        ref = new byte[][] { result };
        SBUtils.setLength(ref, Cols * (Count / (Cols + 1)));
        result = ref[0];
        
        try
        {
            // Starting from a zeroed previous row makes the first row's Up, Average and Paeth
            // predictions use zeros above, matching PNG.
            system.fillchar(PrevLine, Cols, (byte)0);
            ResultIndex = 0;
            
            while (Count > 0)
            {
                switch (Buffer[StartIndex] & 255)
                {
                    case 0:
                        StartIndex++;
                        {
                            int _stop_ = (Cols - 1);
                            I = 0;
                            
                            if (_stop_ >= I)
                            {
                                I--;
                                do
                                {
                                    I++;
                                    result[ResultIndex + I] = (byte)(Buffer[StartIndex + I] & 255);
                                    PrevLine[I] = (byte)(result[ResultIndex + I] & 255);
                                }
                                while (!(_stop_ <= I));
                            }
                        }
                        break;
                        
                    // Sub filter: the first byte has no left neighbour and is copied, and each
                    // later byte adds the decoded byte to its left, so raw 5,3,2 decodes to
                    // 5,8,10.
                    case 1:
                        StartIndex++;
                        result[ResultIndex] = (byte)(Buffer[StartIndex] & 255);
                        PrevLine[0] = (byte)(result[ResultIndex] & 255);
                        {
                            int _stop_ = (Cols - 1);
                            I = 1;
                            
                            if (_stop_ >= I)
                            {
                                I--;
                                do
                                {
                                    I++;
                                    result[ResultIndex + I] = (byte)((result[(ResultIndex + I) - 1] & 255) + (Buffer[StartIndex + I] & 255));
                                    PrevLine[I] = (byte)(result[ResultIndex + I] & 255);
                                }
                                while (!(_stop_ <= I));
                            }
                        }
                        break;
                        
                    // Up filter: each byte adds the decoded byte directly above, so a previous row
                    // 10,20 and raw 1,2 give 11,22.
                    case 2:
                        StartIndex++;
                        {
                            int _stop_ = (Cols - 1);
                            I = 0;
                            
                            if (_stop_ >= I)
                            {
                                I--;
                                do
                                {
                                    I++;
                                    result[ResultIndex + I] = (byte)((PrevLine[I] & 255) + (Buffer[StartIndex + I] & 255));
                                    PrevLine[I] = (byte)(result[ResultIndex + I] & 255);
                                }
                                while (!(_stop_ <= I));
                            }
                        }
                        break;
                        
                    // Average filter: the first byte adds half the byte above, with left taken as
                    // 0; later bytes add the floor of (left + up) / 2, worked out on 0 to 255 ints
                    // so that left 200 and up 100 add 150 rather than a wrapped sum.
                    case 3:
                        StartIndex++;
                        result[ResultIndex] = (byte)(((PrevLine[0] & 255) >>> 1) + (Buffer[StartIndex] & 255));
                        PrevLine[0] = (byte)(result[ResultIndex] & 255);
                        {
                            int _stop_ = (Cols - 1);
                            I = 1;
                            
                            if (_stop_ >= I)
                            {
                                I--;
                                do
                                {
                                    I++;
                                    result[ResultIndex + I] = (byte)((Buffer[StartIndex + I] & 255) + ((result[(ResultIndex + I) - 1] & 255) + (PrevLine[I] & 255)) / 2);
                                    PrevLine[I] = (byte)(result[ResultIndex + I] & 255);
                                }
                                while (!(_stop_ <= I));
                            }
                        }
                        break;
                        
                    // Paeth filter: for the first byte, left and upper-left are 0, and the
                    // predictor then returns the byte above.
                    case 4:
                        StartIndex++;
                        result[ResultIndex] = (byte)((Buffer[StartIndex] & 255) + (paethPredictor(frame, (byte)0, (byte)(PrevLine[0] & 255), (byte)0) & 255));
                        {
                            int _stop_ = (Cols - 1);
                            I = 1;
                            
                            if (_stop_ >= I)
                            {
                                I--;
                                do
                                {
                                    I++;
                                    result[ResultIndex + I] = (byte)((Buffer[StartIndex + I] & 255) + (paethPredictor(frame, (byte)(result[(ResultIndex + I) - 1] & 255), (byte)(PrevLine[I] & 255), (byte)(PrevLine[I - 1] & 255)) & 255));
                                }
                                while (!(_stop_ <= I));
                            }
                        }
                        {
                            // The previous row is refreshed only after the whole row is decoded
                            // because the Paeth loop reads PrevLine[I - 1] as the upper-left byte,
                            // which an in-place update would already have overwritten with the
                            // current row.
                            int _stop_ = (Cols - 1);
                            I = 0;
                            
                            if (_stop_ >= I)
                            {
                                I--;
                                do
                                {
                                    I++;
                                    PrevLine[I] = (byte)(result[ResultIndex + I] & 255);
                                }
                                while (!(_stop_ <= I));
                            }
                        }
                        break;
                        
                    default:
                        // Filter types above 4 have no case and are reported with their number.
                        throw new EElPDFError(720926, SFPDFUnsupportedPNGPredictor, Buffer[StartIndex] & 255);
                }
                
                // Moves to the next row's filter byte; StartIndex was already advanced by one
                // inside the case.
                StartIndex += Cols;
                ResultIndex += Cols;
                Count -= Cols + 1;
            }
        }
        finally
        {
            // Runs even when a bad filter byte throws partway through, so the row buffer is always
            // released.
            SBUtils.releaseArray(new byte[][] { PrevLine });
        }
        
        return result;
    }
    
    /**
     * Standard PNG Paeth predictor: p = left + up - upLeft, and the neighbour closest to p wins,
     * with ties going to left, then up. For left 10, up 20 and upLeft 15, p is 15, pa and pb are 5
     * and pc is 0, so upLeft (15) is returned.
     */
    public static final byte paethPredictor(TSBPDFUtilsDecodePNGVars frame, byte left, byte up, byte upLeft)
    {
        byte result;
        short l;
        short u;
        short ul;
        int p;
        int pa;
        int pb;
        int pc;
        
        result = 0;
        l = (short)(left & 255);
        u = (short)(up & 255);
        ul = (short)(upLeft & 255);
        
        p = (l + u - ul);
        pa = p - l;
        pb = p - u;
        pc = p - ul;
        
        // Branch-free absolute value: x >> 31 is 0 for non-negative x and -1 for negative x, and
        // XOR with -1 then subtracting -1 negates in two's complement; inputs range from -255 to
        // 510, so nothing overflows.
        pa = (pa ^ (pa >> 31)) - (pa >> 31);
        pb = (pb ^ (pb >> 31)) - (pb >> 31);
        pc = (pc ^ (pc >> 31)) - (pc >> 31);
        
        if (pa <= pb && pa <= pc)
        {
            result = (byte)l;
        }
        else if (pb <= pc)
        {
            result = (byte)u;
        }
        else
        {
            result = (byte)ul;
        }
        
        return result;
    }
    
    /**
     * Works on a[0] through a one-element holder so the array itself can be replaced. Bytes 0, 9,
     * 10, 13 and 32 are stripped from the right first and then from the left, so {' ','a','b',0}
     * becomes {'a','b'}.
     */
    public static final void trimArray(byte[][] a)
    {
        int I = 0;
        
        I = (a[0] != null ? a[0].length : 0) - 1;
        
        // trim right side: skip NUL, tab, LF, CR and space
        trimRight:
        while (I >= 0)
        {
            switch (a[0][I] & 255)
            {
                case 0:
                case 9:
                case 0xa:
                case 0xd:
                case 0x20:
                    
                    break;
                    
                default:
                    
                    break trimRight;
            }
            
            I--;
        }
        
        if (I >= 0)
        {
            a[0] = SBStrUtils.copy(a[0], 0, I + 1);
            // After the right trim the last byte is known to be a non-trim byte, which bounds the
            // left scan.
            I = 0;
                        
            // trim left side
            trimLeft:
            while ((a[0] != null ? a[0].length : 0) > I)
            {
                switch (a[0][I] & 255)
                {
                    case 0:
                    case 9:
                    case 0xa:
                    case 0xd:
                    case 0x20:
                        
                        break;
                        
                    default:
                        
                        break trimLeft;
                }
                
                I++;
            }
            
            if ((a[0] != null ? a[0].length : 0) <= I)
            {
                a[0] = SBUtils.emptyArray();
            }
            else if ((a[0] != null ? a[0].length : 0) - I > 0)
            {
                a[0] = (byte[])SBStrUtils.copy(a[0], I, (a[0] != null ? a[0].length : 0) - I);
            }
        }
        else
        {
            a[0] = SBUtils.emptyArray();
        }
    }
    
    /**
     * Only increments the counter; nothing here compares it with tickCounterMax.
     */
    public static final void tickCounter()
    {
        G_TickCounter++;
        
    }
    
}
