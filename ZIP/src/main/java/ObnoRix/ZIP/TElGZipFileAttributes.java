/*
 * Holds the header fields of one gzip member: name, modification time, size, flag byte, extra
 * flags, CRCs, extra field, comment and operating-system code. The FLG byte is stored once in
 * FFlag, and the HasText, HasCRC, HasExtra, HasName and HasComment properties each read or change
 * one bit of it, so they stay in step with getFlag and setFlag. The file system is likewise kept
 * as a raw code in FFileSystem and translated to and from TSBGZipFileSystem on access. assign and
 * assignTo copy every field between two instances, cloning the extra field.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElGZipFileAttributes extends TObject
{

	protected String FName = "";
	/**
	 * Defaults to the time the object is created.
	 */
	protected Date FModifyTime = SBUtils.dateTimeNow();
	protected long FSize = 0;
	protected byte FFlag = 0;
	protected byte FExtraFlag;
	protected int FCRC16 = 0;
	protected int FCRC32 = 0;
	protected byte[] FExtraField;
	protected String FComment = "";
	/**
	 * Starts at -1, which reads as 255 after masking and so maps to fsUnknown in getFileSystem.
	 */
	protected byte FFileSystem = -1;
	
	
	
	public final void setExtraField(byte[] Value)
	{
		// Stores a copy, so later changes to the caller's array do not reach this object.
		FExtraField = SBUtils.cloneArray(Value);
	}

	public final TSBGZipFileSystem getFileSystem()
	{
		TSBGZipFileSystem result = TSBGZipFileSystem.fsFAT;
		// The byte is masked to 0..255 before matching; codes 0 to 13 have a named system, and any
		// other code, including the default 255, gives fsUnknown.
		switch (FFileSystem&0xff)
		{
			case 0: 
				result = TSBGZipFileSystem.fsFAT;
				break;
			case 1: 
				result = TSBGZipFileSystem.fsAmiga;
				break;
			case 2: 
				result = TSBGZipFileSystem.fsVMS;
				break;
			case 3: 
				result = TSBGZipFileSystem.fsUnix;
				break;
			case 4: 
				result = TSBGZipFileSystem.fmVMCMS;
				break;
			case 5: 
				result = TSBGZipFileSystem.fsAtariTOS;
				break;
			case 6: 
				result = TSBGZipFileSystem.fsHPFS;
				break;
			case 7: 
				result = TSBGZipFileSystem.fsMacintosh;
				break;
			case 8: 
				result = TSBGZipFileSystem.fdZSystem;
				break;
			case 9: 
				result = TSBGZipFileSystem.fsCPM;
				break;
			case 10: 
				result = TSBGZipFileSystem.fsTOPS20;
				break;
			case 11: 
				result = TSBGZipFileSystem.fsNTFS;
				break;
			case 12: 
				result = TSBGZipFileSystem.fsQDOS;
				break;
			case 13: 
				result = TSBGZipFileSystem.fsAcornRISCOS;
				break;
			default: 
				result = TSBGZipFileSystem.fsUnknown;
				break;
		}
		return result;
	}

	public final void setFileSystem(TSBGZipFileSystem Value)
	{
		short fsCode = 0;
		fsCode = -1;
		// Ordinals 0 to 13 are written as the same number; any other ordinal keeps -1, which is
		// stored as 0xFF.
		switch (Value.fpcOrdinal())
		{
			case 0: 
				fsCode = 0;
				break;
			case 1: 
				fsCode = 1;
				break;
			case 2: 
				fsCode = 2;
				break;
			case 3: 
				fsCode = 3;
				break;
			case 4: 
				fsCode = 4;
				break;
			case 5: 
				fsCode = 5;
				break;
			case 6: 
				fsCode = 6;
				break;
			case 7: 
				fsCode = 7;
				break;
			case 8: 
				fsCode = 8;
				break;
			case 9: 
				fsCode = 9;
				break;
			case 10: 
				fsCode = 10;
				break;
			case 11: 
				fsCode = 11;
				break;
			case 12: 
				fsCode = 12;
				break;
			case 13: 
				fsCode = 13;
				break;
		}
		FFileSystem = (byte)fsCode;
	}

	public final boolean getHasText()
	{
		boolean result = false;
		// Bit 0 (value 1) of the flag byte.
		if ((FFlag&0xff&1) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final void setHasText(boolean Value)
	{
		short setFlagTemp = 0;
		if (!Value)
		{
			// Clearing masks out one bit and keeps the others; e.g. flag 0x0B with
			// setHasText(false) becomes 0x0A.
			setFlagTemp = (short)(FFlag&0xff&~1);
			FFlag = (byte)setFlagTemp;
		}
		else
		{
			// Setting ORs the bit in; e.g. 0x0A with setHasText(true) becomes 0x0B.
			setFlagTemp = (short)((FFlag&0xff)|(1));
			FFlag = (byte)setFlagTemp;
		}
	}

	public final boolean getHasCRC()
	{
		boolean result = false;
		// Bit 1 (value 2) of the flag byte.
		if ((FFlag&0xff&2) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final void setHasCRC(boolean Value)
	{
		short setFlagTemp = 0;
		if (!Value)
		{
			setFlagTemp = (short)(FFlag&0xff&~(short)2);
			FFlag = (byte)setFlagTemp;
		}
		else
		{
			setFlagTemp = (short)((FFlag&0xff)|(2));
			FFlag = (byte)setFlagTemp;
		}
	}

	public final boolean getHasExtra()
	{
		boolean result = false;
		// Bit 2 (value 4) of the flag byte.
		if ((FFlag&0xff&4) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final void setHasExtra(boolean Value)
	{
		short setFlagTemp = 0;
		if (!Value)
		{
			setFlagTemp = (short)(FFlag&0xff&~(short)4);
			FFlag = (byte)setFlagTemp;
		}
		else
		{
			setFlagTemp = (short)((FFlag&0xff)|(4));
			FFlag = (byte)setFlagTemp;
		}
	}

	public final boolean getHasName()
	{
		boolean result = false;
		// Bit 3 (value 8) of the flag byte.
		if ((FFlag&0xff&8) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final void setHasName(boolean Value)
	{
		short setFlagTemp = 0;
		if (!Value)
		{
			setFlagTemp = (short)(FFlag&0xff&~(short)8);
			FFlag = (byte)setFlagTemp;
		}
		else
		{
			setFlagTemp = (short)((FFlag&0xff)|(8));
			FFlag = (byte)setFlagTemp;
		}
	}

	public final boolean getHasComment()
	{
		boolean result = false;
		// Bit 4 (value 16) of the flag byte.
		if ((FFlag&0xff&16) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final void setHasComment(boolean Value)
	{
		short setFlagTemp = 0;
		if (!Value)
		{
			setFlagTemp = (short)(FFlag&0xff&~16);
			FFlag = (byte)setFlagTemp;
		}
		else
		{
			setFlagTemp = (short)((FFlag&0xff)|(16));
			FFlag = (byte)setFlagTemp;
		}
	}

	public void Destroy()
	{
		// The field goes in a one-element array so releaseArray can act on it, and the cleared
		// reference is stored back before the base destructor runs.
		byte[][] holder = new byte[1][];
		system.fpc_initialize_array_dynarr(holder, 0);
		holder[0] = FExtraField;
		SBUtils.releaseArray(holder);
		FExtraField = holder[0];
		super.Destroy();
	}

	public final void assign(TElGZipFileAttributes Source)
	{
		// Source already has this type, so the check fails only for null, which is reported as
		// EElGZipError instead of a NullPointerException.
		if (!(Source instanceof TElGZipFileAttributes))
		{
			throw new EElGZipError("Invalid type cast");
		}
		// The strings and the Date are shared with Source, not copied, so a later change made to
		// that Date object shows in both instances.
		FName = Source.FName;
		FModifyTime = Source.FModifyTime;
		FSize = Source.FSize;
		FFlag = (byte)(Source.FFlag&0xff);
		FCRC16 = Source.FCRC16;
		FCRC32 = Source.FCRC32;
		FExtraFlag = (byte)(Source.FExtraFlag&0xff);
		// The extra field is cloned so the two instances do not share one array; a null field
		// stays null.
		FExtraField = (Source.FExtraField == null) ? null : SBUtils.cloneArray(Source.FExtraField);
		FComment = Source.FComment;
		FFileSystem = (byte)(Source.FFileSystem&0xff);
	}

	public final void assignTo(TElGZipFileAttributes Dest)
	{
		if (!(Dest instanceof TElGZipFileAttributes))
		{
			throw new EElGZipError("Invalid type cast");
		}
		// Copying is left to Dest.assign, so both directions copy the same fields.
		Dest.assign(this);
	}

	/**
	 * Corresponds to FNAME field of the specification.
	 */
	public String getFileName()
	{
		return FName;
	}
	public void setFileName(String Value)
	{
		FName = Value;
	}

	/**
	 * Corresponds to MTIME field of the specification.
	 */
	public Date getModifyTime()
	{
		return FModifyTime;
	}
	public void setModifyTime(Date Value)
	{
		FModifyTime = Value;
	}

	/**
	 * Original file size. Corresponds to ISIZE field of the specification.
	 */
	public long getFileSize()
	{
		return FSize;
	}
	public void setFileSize(long Value)
	{
		FSize = Value;
	}

	/**
	 * Corresponds to FLG field of the specification. Please note that some of the
	 * flag bits are supported through special properties of the class.
	 */
	public byte getFlag()
	{
		// The mask and cast give back the stored byte unchanged, so flag values with the top bit
		// set come back negative.
		byte result = 0;
		result = (byte)(FFlag&0xff);
		return result;
	}
	/**
	 * Replaces all flag bits at once, including those behind the HasText-style properties.
	 */
	public void setFlag(byte b)
	{
		FFlag = b;
	}

	/**
	 * Corresponds to XFL field of the specification.
	 */
	public byte getExtraFlag()
	{
		byte result = 0;
		result = (byte)(FExtraFlag&0xff);
		return result;
	}
	public void setExtraFlag(byte b)
	{
		FExtraFlag = b;
	}

	/**
	 * A 16-bit CRC value.
	 */
	public int getCRC16()
	{
		return FCRC16;
	}
	public void setCRC16(int Value)
	{
		FCRC16 = Value;
	}

	/**
	 * Corresponds to CRC32 field of the specification.
	 */
	public int getCRC32()
	{
		return FCRC32;
	}
	public void setCRC32(int Value)
	{
		FCRC32 = Value;
	}

	/**
	 * Corresponds to XLEN/ Extra field of the specification.
	 */
	public byte[] getExtraField()
	{
		// Returns the stored array itself, not a copy, so changes to it alter this object; the
		// result is null if no extra field was set.
		byte[] result = new byte[0];
		result = FExtraField;
		return result;
	}

	/**
	 * Member comment. Corresponds to FCOMMENT field of the specification.
	 */
	public String getComment()
	{
		return FComment;
	}
	public void setComment(String Value)
	{
		FComment = Value;
	}

	public byte getFileSystemCode()
	{
		byte result = 0;
		// The default code comes back as -1; masking with 0xff gives 255.
		result = (byte)(FFileSystem&0xff);
		return result;
	}
	public void setFileSystemCode(byte b)
	{
		FFileSystem = b;
	}

}
