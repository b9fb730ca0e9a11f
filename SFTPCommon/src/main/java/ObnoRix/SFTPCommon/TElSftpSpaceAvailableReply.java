package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSftpSpaceAvailableReply extends TElSftpExtendedReply
{
	long FBytesOnDevice;
	long FUnusedBytesOnDevice;
	long FBytesAvailableToUser;
	long FUnusedBytesAvailableToUser;
	int FBytesPerAllocationUnit;

	public long getBytesOnDevice() { return FBytesOnDevice; }
	public void setBytesOnDevice(long value) { FBytesOnDevice = value; }

	public long getUnusedBytesOnDevice() { return FUnusedBytesOnDevice; }
	public void setUnusedBytesOnDevice(long value) { FUnusedBytesOnDevice = value; }

	public long getBytesAvailableToUser() { return FBytesAvailableToUser; }
	public void setBytesAvailableToUser(long value) { FBytesAvailableToUser = value; }

	public long getUnusedBytesAvailableToUser() { return FUnusedBytesAvailableToUser; }
	public void setUnusedBytesAvailableToUser(long value) { FUnusedBytesAvailableToUser = value; }

	public int getBytesPerAllocationUnit() { return FBytesPerAllocationUnit; }
	public void setBytesPerAllocationUnit(int value) { FBytesPerAllocationUnit = value; }

	public TElSftpSpaceAvailableReply()
	{
	}

	/**
	 * Serialises the source first, so its buffer reflects fields set through setters after its
	 * last load. It then clones that buffer, so the two objects never share one array, and parses
	 * the copy into this object.
	 */
	public void assign(TElSftpExtendedReply Source)
	{
		if (!(Source instanceof TElSftpSpaceAvailableReply))
			throw new EElSFTPError("Invalid parameter");
		TElSftpSpaceAvailableReply sourceReply = (TElSftpSpaceAvailableReply) Source;
		sourceReply.saveToBuffer();
		FReplyData = SBUtils.cloneArray(sourceReply.getReplyData());
		loadFromBuffer();
	}

	/**
	 * Copies in the other direction by delegating to the destination's assign.
	 */
	public void assignTo(TElSftpExtendedReply Dest)
	{
		if (!(Dest instanceof TElSftpSpaceAvailableReply))
			throw new EElSFTPError("Invalid parameter");
		TElSftpSpaceAvailableReply destReply = (TElSftpSpaceAvailableReply) Dest;
		destReply.assign(this);
	}

	/**
	 * Needs at least 36 bytes (four 8-byte counts plus a 4-byte unit size). Shorter data leaves
	 * every field unchanged and returns false. The counts sit at offsets 0, 8, 16 and 24 and the
	 * unit size at 32. Size bounds each read, and trailing bytes are ignored.
	 */
	public boolean loadFromBuffer()
	{
		boolean result = false;
		int Size = 0;

		result = false;
		Size = FReplyData != null ? FReplyData.length : 0;
		if ((FReplyData != null ? FReplyData.length : 0) >= 4 * 8 + 4)
		{
		  try
		  {
			FBytesOnDevice = SBSSHUtils.readUINT64(FReplyData, 0, Size);
			FUnusedBytesOnDevice = SBSSHUtils.readUINT64(FReplyData, 8, Size);
			FBytesAvailableToUser = SBSSHUtils.readUINT64(FReplyData, 16, Size);
			FUnusedBytesAvailableToUser = SBSSHUtils.readUINT64(FReplyData, 24, Size);
			FBytesPerAllocationUnit = SBSSHUtils.readLength(FReplyData, 32, Size);
			result = true;
		  }
		  catch (Exception e)
		  {
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
		  }
		}
		return result;
	}

	/**
	 * Writes the fields in the same order and widths that loadFromBuffer reads, giving 36 bytes.
	 * The pieces are released only after they have been concatenated into FReplyData.
	 */
	public void saveToBuffer()
	{
		byte[][] TmpArray = new byte[5][];
		int Index = 0;

		TmpArray[0] = SBUtils.getBytes64(FBytesOnDevice);
		TmpArray[1] = SBUtils.getBytes64(FUnusedBytesOnDevice);
		TmpArray[2] = SBUtils.getBytes64(FBytesAvailableToUser);
		TmpArray[3] = SBUtils.getBytes64(FUnusedBytesAvailableToUser);
		TmpArray[4] = SBUtils.getBytes32(FBytesPerAllocationUnit);
		FReplyData = SBUtils.sbConcatMultipleArrays(new byte[][] { TmpArray[0], TmpArray[1], TmpArray[2], TmpArray[3], TmpArray[4] });
		for (Index = 0; Index < 5; ++Index)
		{
			byte[][] mArray = new byte[1][];
			mArray[0] = TmpArray[Index];
			SBUtils.releaseArray(mArray);
			TmpArray[Index] = mArray[0];
		}
	}
}
