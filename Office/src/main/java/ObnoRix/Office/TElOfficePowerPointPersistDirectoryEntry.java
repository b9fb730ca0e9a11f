/*
 * Holds one persist directory entry: a starting persist id and the offsets of that id and the ids
 * that follow it. On disk, a 32-bit header packs the id into its low 20 bits and the offset count
 * into the bits above. The header is followed by count 32-bit offsets. loadFromStream unpacks the
 * header and reads the offsets, and saveToStream packs them back in the same layout.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficePowerPointPersistDirectoryEntry extends TElOfficeBinaryObject
{
	/**
	 * Starting id of the run; id FPersistId+k maps to FPersistOffsets[k].
	 */
	int FPersistId;
	int[] FPersistOffsets;
	
	public final void setPersistOffsets(int[] Value)
	{
	    FPersistOffsets = SBUtils.cloneArray(Value, false);
	}


	
	public TElOfficePowerPointPersistDirectoryEntry()
	{
		super();
	    int[][] is = new int[][] { FPersistOffsets };
	    SBUtils.setLength(is, 0, false);
	    FPersistOffsets = is[0];
	    FPersistId = 0;
	}
	
	@Override
	public void Destroy()
	{
	    int[][] is = new int[][] { FPersistOffsets };
	    SBUtils.releaseArray(is, 0);
	    FPersistOffsets = is[0];
	    super.Destroy();
	}
	
	@Override
	public void loadFromStream(TElStream Stream)
	{
	    byte[] Buf = new byte[0];
	    int PersistCount = 0;
	    if (Stream != null)
	    {
	      // the low 20 bits hold the id, the bits above hold the number of offsets
	      this.FPersistId = readUInt32(Stream);
	      // For example, a header of 0x0030000A gives a count of 3 and an id of 10.
	      PersistCount = (this.FPersistId >>> 20) & 0xffff;
	      this.FPersistId = (this.FPersistId & 0xFFFFF);
	      int[][] is = new int[][] { FPersistOffsets };
	      // The buffer is sized to count*4 bytes. A short read raises an error instead of leaving
	      // offsets partly filled.
	      SBUtils.setLength(is, PersistCount, false);
	      FPersistOffsets = is[0];
	      byte[][] bs = new byte[][] { Buf };
	      SBUtils.setLength(bs, (FPersistOffsets != null ? FPersistOffsets.length
	          : 0) << 2);
	      Buf = bs[0];
	      try
	      {
	        int numRead = Stream.read(Buf, 0, (Buf != null ? Buf.length : 0));
	        if ((Buf != null ? Buf.length : 0) != numRead)
	          throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
	
	        // Copies the raw bytes into the int offsets array.
	        SBUtils.sbMove(Buf, 0, FPersistOffsets, 0, (Buf != null ? Buf.length : 0));
	      }
	      finally
	      {
	        byte[][] bs1 = new byte[][] { Buf };
	        SBUtils.releaseArray(bs1);
	        Buf = bs1[0];
	      }
	    }
	    else
	      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}
	
	@Override
	public void saveToStream(TElStream Stream)
	{
	    byte[] Buf = new byte[0];
	    if (Stream != null)
	    {
		    // Packs the id and the offset count back into one header, the reverse of
		    // loadFromStream. For example, id 10 with 3 offsets gives 0x0030000A.
		    getBytes32(Stream, this.FPersistId |
		        ((FPersistOffsets != null ? FPersistOffsets.length
		            : 0) << 20));
	      byte[][] bs = new byte[][] { Buf };
	      SBUtils.setLength(bs, (FPersistOffsets != null ? FPersistOffsets.length
	          : 0) << 2);
	      Buf = bs[0];
	      try
	      {
	        // The offsets are copied into a byte buffer and written right after the header,
	        // count*4 bytes in total.
	        SBUtils.sbMove(FPersistOffsets, 0, Buf, 0, (Buf != null ? Buf.length : 0));
	        Stream.write(Buf, 0, (Buf != null ? Buf.length : 0));
	      }
	      finally
	      {
	        byte[][] bs1 = new byte[][] { Buf };
	        SBUtils.releaseArray(bs1);
	        Buf = bs1[0];
	      }
	    }
	    else
	      throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}
	
	public int getPersistId()
	{
		return FPersistId;
	}

	public void setPersistId(int Value)
	{
		FPersistId = Value;
	}

	public int[] getPersistOffsets()
	{
		return FPersistOffsets;
	}


}
