/*
 * Reads and writes a Word file information block as five consecutive parts: a base block, a
 * counted array of 16-bit words, a counted array of 32-bit values, a TElOfficeWordFIBRgFcLcb
 * block, and a second counted array of 16-bit words. Each counted array is held as raw bytes and
 * is preceded in the stream by a 16-bit element count, so its byte length is the count times 2 or
 * 4. Loading and saving walk the parts in the same order and hand the two blocks to their own
 * loadFromStream and saveToStream methods.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeWordFIB extends TElOfficeBinaryObject
{	
	TElOfficeWordFIBBase FFIBBase = new TElOfficeWordFIBBase();
	byte[] FFIBRgW;
	byte[] FFIBRgLw;
	TElOfficeWordFIBRgFcLcb FFIBRgFcLcb = new TElOfficeWordFIBRgFcLcb();
	byte[] FFIBRgCswNew;

    public TElOfficeWordFIB()
    {
        super();
    	// The one-element array lets SBUtils.setLength replace the array; with length 0 set here,
    	// saving a new object writes zero counts and no array bytes.
    	byte[][] rgW = new byte[][] { FFIBRgW };
    	SBUtils.setLength(rgW, 0);
    	FFIBRgW = rgW[0];
    	byte[][] rgLw = new byte[][] { FFIBRgLw };
    	SBUtils.setLength(rgLw, 0);
    	FFIBRgLw = rgLw[0];
    	byte[][] rgCswNew = new byte[][] { FFIBRgCswNew };
    	SBUtils.setLength(rgCswNew, 0);
    	FFIBRgCswNew = rgCswNew[0];
    }

    @Override
    public void Destroy()
    {
    	// Frees the two sub-blocks and releases the three arrays, each through a one-element array
    	// so the helper can update the field, before the base class cleanup.
    	Object[] fibBase = new Object[] { FFIBBase };
    	SBUtils.freeAndNil(fibBase);
    	FFIBBase = (TElOfficeWordFIBBase)fibBase[0];
    	Object[] fibRgFcLcb = new Object[] { FFIBRgFcLcb };
    	SBUtils.freeAndNil(fibRgFcLcb);
    	FFIBRgFcLcb = (TElOfficeWordFIBRgFcLcb)fibRgFcLcb[0];
    	byte[][] rgW = new byte[][] { FFIBRgW };
    	SBUtils.releaseArray(rgW);
    	FFIBRgW = rgW[0];
    	byte[][] rgLw = new byte[][] { FFIBRgLw };
    	SBUtils.releaseArray(rgLw);
    	FFIBRgLw = rgLw[0];
    	byte[][] rgCswNew = new byte[][] { FFIBRgCswNew };
    	SBUtils.releaseArray(rgCswNew);
    	FFIBRgCswNew = rgCswNew[0];
        super.Destroy();
    }

    @Override
    public void loadFromStream(TElStream Stream)
    {
		int Size;
        if (Stream != null)
        {
        	FFIBBase.loadFromStream(Stream);
        	
        	// word count, then the words themselves
        	Size = readUInt16(Stream) & 0xFFFF;
        	byte[][] rgW = new byte[][] { FFIBRgW };
        	// The count is an unsigned 16-bit value, so up to 65535 words; a count of 14, for
        	// example, allocates 28 bytes.
        	SBUtils.setLength(rgW, Size << 1);
        	FFIBRgW = rgW[0];
        	// Stream.read may return fewer bytes than asked; any short read raises a read error
        	// rather than leaving part of the array unfilled.
        	if (((FFIBRgW != null) ? FFIBRgW.length : 0) != Stream.read(FFIBRgW, 0, (FFIBRgW != null) ? FFIBRgW.length : 0))
            	throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");

        	// dword count, then the dwords themselves
        	Size = readUInt16(Stream) & 0xFFFF;
        	byte[][] rgLw = new byte[][] { FFIBRgLw };
        	// Each element is 4 bytes, so a count of 88 allocates 352 bytes and the largest count
        	// allocates 262140.
        	SBUtils.setLength(rgLw, Size << 2);
        	FFIBRgLw = rgLw[0];
        	if (((FFIBRgLw != null) ? FFIBRgLw.length : 0) != Stream.read(FFIBRgLw, 0, (FFIBRgLw != null) ? FFIBRgLw.length : 0))
            	throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
        	
        	// This block sits between the dword array and the final array in the stream, so it has
        	// to be read at exactly this point.
        	FFIBRgFcLcb.loadFromStream(Stream);
        	
        	Size = readUInt16(Stream) & 0xFFFF;
        	byte[][] rgCswNew = new byte[][] { FFIBRgCswNew };
        	// Like the first array, this count is in 16-bit units and is doubled to get the byte
        	// length.
        	SBUtils.setLength(rgCswNew, Size << 1);
        	FFIBRgCswNew = rgCswNew[0];
        	if (((FFIBRgCswNew != null) ? FFIBRgCswNew.length : 0) != Stream.read(FFIBRgCswNew, 0, (FFIBRgCswNew != null) ? FFIBRgCswNew.length : 0))
            	throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
        }
        else
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
    }
    
    @Override
    public void saveToStream(TElStream Stream)
    {
    	if (Stream != null)
    	{
    		FFIBBase.saveToStream(Stream);
    		
    		// The count is the byte length divided by 2, the inverse of the shift used when
    		// loading; a null array writes a count of 0 and no bytes.
    		getBytes16(Stream, (short)((((FFIBRgW != null) ? FFIBRgW.length : 0) >> 1) & 0xFFFF));
        	Stream.write(FFIBRgW, 0, (FFIBRgW != null) ? FFIBRgW.length : 0);

        	// Here the divisor is 4, matching the 4-byte elements.
        	getBytes16(Stream, (short)((((FFIBRgLw != null) ? FFIBRgLw.length : 0) >> 2) & 0xFFFF));
        	Stream.write(FFIBRgLw, 0, (FFIBRgLw != null) ? FFIBRgLw.length : 0);
    		
    		FFIBRgFcLcb.saveToStream(Stream);
    		
    		getBytes16(Stream, (short)((((FFIBRgCswNew != null) ? FFIBRgCswNew.length : 0) >> 1) & 0xFFFF));	    		
        	Stream.write(FFIBRgCswNew, 0, (FFIBRgCswNew != null) ? FFIBRgCswNew.length : 0);
    	}
    	else
            throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
    }
    
    /**
     * Returns the live sub-block, not a copy, so changes made through it are what saveToStream
     * writes.
     */
    public TElOfficeWordFIBBase getFIBBase()
    {
    	TElOfficeWordFIBBase result = null;
        result = FFIBBase;
        return result;
    }
    
    public TElOfficeWordFIBRgFcLcb getFIBRgFcLcb()
    {
    	TElOfficeWordFIBRgFcLcb result = null;
        result = FFIBRgFcLcb;
        return result;
    }
};
