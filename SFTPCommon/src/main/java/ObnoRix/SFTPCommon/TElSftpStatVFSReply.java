/*
 * Holds a reply made of eleven 64-bit values and converts it both ways between typed fields and
 * the raw bytes in FReplyData. loadFromBuffer reads FReplyData in 8-byte steps through
 * readNextUInt64 and fills the fields, and saveToBuffer writes the fields back in the same order,
 * so each can parse what the other produces. The fields and FReplyData are separate copies of one
 * state, so after setters are used, saveToBuffer must run before the bytes are read; assign does
 * this for its source.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSftpStatVFSReply extends TElSftpExtendedReply{
	protected long FBSize;
	protected long FFRSize;
	protected long FBlocks;
	protected long FBFree;
	protected long FBAvail;
	protected long FFiles;
	protected long FFFree;
	protected long FFAvail;
	protected long FFSid;
	protected long FFlag;
	protected long FNamemax;
	
	/**
	 * Reads one value at the offset in CurPos[0], bounded by the buffer length (0 when FReplyData
	 * is null), then moves the offset 8 bytes on; the one-element array lets the caller see the
	 * new offset.
	 */
	protected final long readNextUInt64(int []  CurPos)
	{
		long result = 0;
		result = SBSSHUtils.readUINT64(super.FReplyData, CurPos[0], (super.FReplyData != null?super.FReplyData.length:0));
		CurPos[0] =  CurPos[0] + 8;
		return result;
	}
	
	@Override
	public void assign(TElSftpExtendedReply Source)
	{
		
		// Only another reply of this class can be copied; any other type raises EElSFTPError
		// before anything changes.
		if (!(Source instanceof TElSftpStatVFSReply))
		{
			throw new EElSFTPError("Invalid parameter");
		}
		((TElSftpStatVFSReply)Source).saveToBuffer();
		// The source first re-serializes its fields so that values set through its setters reach
		// its buffer; loadFromBuffer then refills this object's fields from those bytes.
		super.FReplyData = SBUtils.cloneArray(((TElSftpStatVFSReply)Source).getReplyData());
		loadFromBuffer();
	}
	
	@Override
	public void assignTo(TElSftpExtendedReply Dest)
	{
		// Copying is delegated to Dest.assign, which serializes this object and loads the result
		// into Dest.
		if (!(Dest instanceof TElSftpStatVFSReply))
		{
			throw new EElSFTPError("Invalid parameter");
		}
		((TElSftpStatVFSReply)Dest).assign(this);
	}
	
	@Override
	public boolean loadFromBuffer()
	{
		boolean result = false;
		int CurPos = 0;
		result = false;
		// eleven 8-byte fields are expected
		if ((super.FReplyData != null?super.FReplyData.length:0) >= 88)
		{
			// Reached only with at least 88 bytes (11 × 8); shorter buffers return false and leave
			// the fields unchanged. Offsets run 0, 8, …, 80, so FNamemax comes from bytes 80–87
			// and anything past byte 88 is ignored.
			CurPos = 0;
			try
			{
				// Each read passes a fresh one-element array so readNextUInt64 can advance the
				// offset; the order of the reads decides which bytes land in which field and must
				// match saveToBuffer.
				int[] CurPosTypeDef = new int[] {CurPos};
				long bSize = readNextUInt64(CurPosTypeDef);
				CurPos = CurPosTypeDef[0];
				FBSize = bSize;
				int[] CurPosTypeDef1 = new int[] {CurPos};
				long fRSize = readNextUInt64(CurPosTypeDef1);
				CurPos = CurPosTypeDef1[0];
				FFRSize = fRSize;
				int[] CurPosTypeDef2 = new int[] {CurPos};
				long blocks = readNextUInt64(CurPosTypeDef2);
				CurPos = CurPosTypeDef2[0];
				FBlocks = blocks;
				int[] CurPosTypeDef3 = new int[] {CurPos};
				long bFree = readNextUInt64(CurPosTypeDef3);
				CurPos = CurPosTypeDef3[0];
				FBFree = bFree;
				int[] CurPosTypeDef4 = new int[] {CurPos};
				long bAvail = readNextUInt64(CurPosTypeDef4);
				CurPos = CurPosTypeDef4[0];
				FBAvail = bAvail;
				int[] CurPosTypeDef5 = new int[] {CurPos};
				long files = readNextUInt64(CurPosTypeDef5);
				CurPos = CurPosTypeDef5[0];
				FFiles = files;
				int[] CurPosTypeDef6 = new int[] {CurPos};
				long fFree = readNextUInt64(CurPosTypeDef6);
				CurPos = CurPosTypeDef6[0];
				FFFree = fFree;
				int[] CurPosTypeDef7 = new int[] {CurPos};
				long fAvail = readNextUInt64(CurPosTypeDef7);
				CurPos = CurPosTypeDef7[0];
				FFAvail = fAvail;
				int[] CurPosTypeDef8 = new int[] {CurPos};
				long fSid = readNextUInt64(CurPosTypeDef8);
				CurPos = CurPosTypeDef8[0];
				FFSid = fSid;
				int[] CurPosTypeDef9 = new int[] {CurPos};
				long flag = readNextUInt64(CurPosTypeDef9);
				CurPos = CurPosTypeDef9[0];
				FFlag = flag;
				int[] CurPosTypeDef10 = new int[] {CurPos};
				long namemax = readNextUInt64(CurPosTypeDef10);
				CurPos = CurPosTypeDef10[0];
				FNamemax = namemax;
				result = true;
			}
			catch (Exception Ex)
			{
				// SBUtils.defaultExceptionHandler decides whether a failure propagates; if it does
				// not, false is returned and fields assigned before the failure keep their new
				// values.
				if (SBUtils.defaultExceptionHandler(Ex))
					throw Ex;
			}
		}
		return result;
	}
	
	@Override
	public void saveToBuffer()
	{
		byte[][] TmpArray =
		new byte[0][];
		int Index = 0;
		// Each field becomes its own byte array, in the order loadFromBuffer reads them, before
		// all eleven are joined into FReplyData.
		TmpArray = new byte[11][];
		TmpArray[0] = SBUtils.getBytes64(getBSize());
		TmpArray[1] = SBUtils.getBytes64(getFRSize());
		TmpArray[2] = SBUtils.getBytes64(getBlocks());
		TmpArray[3] = SBUtils.getBytes64(getBFree());
		TmpArray[4] = SBUtils.getBytes64(getBAvail());
		TmpArray[5] = SBUtils.getBytes64(getFiles());
		TmpArray[6] = SBUtils.getBytes64(getFFree());
		TmpArray[7] = SBUtils.getBytes64(getFAvail());
		TmpArray[8] = SBUtils.getBytes64(getFSid());
		TmpArray[9] = SBUtils.getBytes64(getFlag());
		TmpArray[10] = SBUtils.getBytes64(getNamemax());
		super.FReplyData = SBUtils.sbConcatMultipleArrays(new byte[][]{TmpArray[0],TmpArray[1],TmpArray[2],TmpArray[3],TmpArray[4],TmpArray[5],TmpArray[6],TmpArray[7],TmpArray[8],TmpArray[9],TmpArray[10]});
		// The per-field arrays are released after the join; the wrapper lets releaseArray replace
		// the reference, which is stored back.
		for (Index = 0; Index <= 10; Index++)
		{
			byte[][] IndexTypeDef = new byte[0][];
			IndexTypeDef = new byte[1][];
			IndexTypeDef[0] = TmpArray[Index];
			SBUtils.releaseArray(IndexTypeDef);
			TmpArray[Index] = IndexTypeDef[0];
		}
	}
	
	public long getBSize()
	{
		long result = 0;
		result = FBSize;
		return result;
	}
	
	public void setBSize(long Value)
	{
		FBSize = Value;
	}
	
	public long getFRSize()
	{
		long result = 0;
		result = FFRSize;
		return result;
	}
	
	public void setFRSize(long Value)
	{
		FFRSize = Value;
	}
	
	public long getBlocks()
	{
		long result = 0;
		result = FBlocks;
		return result;
	}
	
	public void setBlocks(long Value)
	{
		FBlocks = Value;
	}
	
	public long getBFree()
	{
		long result = 0;
		result = FBFree;
		return result;
	}
	
	public void setBFree(long Value)
	{
		FBFree = Value;
	}
	
	public long getBAvail()
	{
		long result = 0;
		result = FBAvail;
		return result;
	}
	
	public void setBAvail(long Value)
	{
		FBAvail = Value;
	}
	
	public long getFiles()
	{
		long result = 0;
		result = FFiles;
		return result;
	}
	
	public void setFiles(long Value)
	{
		FFiles = Value;
	}
	
	public long getFFree()
	{
		long result = 0;
		result = FFFree;
		return result;
	}
	
	public void setFFree(long Value)
	{
		FFFree = Value;
	}
	
	public long getFAvail()
	{
		long result = 0;
		result = FFAvail;
		return result;
	}
	
	public void setFAvail(long Value)
	{
		FFAvail = Value;
	}
	
	public long getFSid()
	{
		long result = 0;
		result = FFSid;
		return result;
	}
	
	public void setFSid(long Value)
	{
		FFSid = Value;
	}
	
	public long getFlag()
	{
		long result = 0;
		result = FFlag;
		return result;
	}
	
	public void setFlag(long Value)
	{
		FFlag = Value;
	}
	
	public long getNamemax()
	{
		long result = 0;
		result = FNamemax;
		return result;
	}
	
	public void setNamemax(long Value)
	{
		FNamemax = Value;
	}
}
