/*
 * Holds the attributes that describe one compressed file: its name, modification time, size, a
 * flag byte, an extra-flag byte, CRC values, an extra field, a comment and a file-system code.
 * Five boolean properties read and write single bits of the flag byte. getFileSystem and
 * setFileSystem translate the code byte to and from TSBGZipFileSystem. assign copies every field
 * from another instance, and assignTo runs the same copy in the other direction.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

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
	 * -1 is stored as byte 255, which getFileSystem reports as fsUnknown.
	 */
	protected byte FFileSystem = -1;
	

	/**
	 * Stores a clone, so later changes to the caller's array do not reach this object.
	 */
	public final void setExtraField(byte[] Value)
	{
		FExtraField = SBUtils.cloneArray(Value);
	}
	

	/**
	 * Codes 0 to 13 map to their own constants, and 14 and every higher code fall to fsUnknown.
	 * For example, the default 255 reaches i = 15 and then the default branch.
	 */
	public final TSBGZipFileSystem getFileSystem()
	{
		TSBGZipFileSystem result = TSBGZipFileSystem.fsFAT;
		int i;
		
		switch ((FFileSystem & 0xFF) & 0xFF)
		{
			case 0:
				i = 0;
				break;
			case 1:
				i = 1;
				break;
			case 2:
				i = 2;
				break;
			case 3:
				i = 3;
				break;
			case 4:
				i = 4;
				break;
			case 5:
				i = 5;
				break;
			case 6:
				i = 6;
				break;
			case 7:
				i = 7;
				break;
			case 8:
				i = 8;
				break;
			case 9:
				i = 9;
				break;
			case 10:
				i = 10;
				break;
			case 11:
				i = 11;
				break;
			case 12:
				i = 12;
				break;
			case 13:
				i = 13;
				break;
			case 14:
				i = 14;
				break;
			default:
				i = 15;
				break;
		}
		
		switch (i)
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
				result =TSBGZipFileSystem.fsNTFS;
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
		// Starts at 255 so that a value with no case stores the unknown code.
		short T = 0;

		T = 255;
		
		switch (Value)
		{
			case fsFAT:				
				T = 0;
				break;
			case fsAmiga:			
				T = 1;
				break;
			case fsVMS:				
				T = 2;
				break;
			case fsUnix:			
				T = 3;
				break;
			case fmVMCMS:			
				T = 4;
				break;
			case fsAtariTOS:		
				T = 5;
				break;
			case fsHPFS:		
				T = 6;
				break;
			case fsMacintosh:
				T = 7;
				break;
			case fdZSystem:
				T = 8;
				break;
			case fsCPM:
				T = 9;
				break;
			case fsTOPS20:			
				T = 10;
				break;
			case fsNTFS:			
				T = 11;
				break;
			case fsQDOS:			
				T = 12;
				break;
			case fsAcornRISCOS:	
				T = 13;
				break;
			case fsUnknown:		
				T = 255;
				break;
		}

		// Narrowing to byte keeps the low eight bits, so 255 is stored as -1 and read back as 255
		// by the masked getters.
		FFileSystem = (byte)T;
	}

	
	/**
	 * Tests bit 1 of the flag byte. The getter and setter pairs that follow use bits 2, 4, 8 and
	 * 16 in the same way.
	 */
	public final boolean getHasText()
	{
		boolean result = false;
		if ((short)(((short)(FFlag &0xFF)&0xFF) & 1) == 0)
			result = false;
		else
			result = true;
		return result;
	}

	
	public final void setHasText(boolean Value)
	{
		// Clearing ANDs the byte with the complement of the bit, and setting ORs the bit in, so
		// the other flag bits are left unchanged.
		if (!Value)
			FFlag = (byte)((FFlag & 0xFF)&0xFF & (~1) & 0xFF);
		else
			FFlag = (byte)((((FFlag & 0xFF)&0xFF) | 1) & 0xFF);
	}

	
	public final boolean getHasCRC()
	{
		boolean result = false;
		if ((short)(((short)(FFlag & 0xFF)&0xFF) & 2) == 0)
			result = false;
		else
			result = true;
		return result;
	}

	
	public final void setHasCRC(boolean Value)
	{
		if (!Value)
			FFlag = (byte)((FFlag & 0xFF)&0xFF & (~2) & 0xFF);
		else
			FFlag = (byte)((((FFlag & 0xFF)&0xFF) | 2) & 0xFF);
	}

	
	public final boolean getHasExtra()
	{
		boolean result = false;
		if ((short)(((short)(FFlag & 0xFF)&0xFF) & 4) == 0)
			result = false;
		else
			result = true;
		return result;
	}

	
	public final void setHasExtra(boolean Value)
	{
		if (!Value)
			FFlag = (byte)((FFlag & 0xFF)&0xFF & (~4) & 0xFF);
		else
			FFlag = (byte)((((FFlag & 0xFF)&0xFF) | 4)&0xFF);
	}

	
	public final boolean getHasName()
	{
		boolean result = false;
		if ((short)(((short)(FFlag & 0xFF)&0xFF) & 8) == 0)
			result = false;
		else
			result = true;
		return result;
	}

	
	public final void setHasName(boolean Value)
	{
		if (!Value)
			FFlag = (byte)((FFlag & 0xFF)&0xFF & (~8) & 0xFF);
		else
			FFlag = (byte)((((FFlag & 0xFF)&0xFF) | 8) & 0xFF);
	}

	
	public final boolean getHasComment()
	{
		boolean result = false;
		if ((short)(((short)(FFlag & 0xFF)&0xFF) & 16) == 0)
			result = false;
		else
			result = true;
		return result;
	}

	
	public final void setHasComment(boolean Value)
	{
		if (!Value)
			FFlag = (byte)((FFlag & 0xFF)&0xFF & (~16) & 0xFF);
		else
			FFlag = (byte)((((FFlag & 0xFF)&0xFF) | 16) & 0xFF);
	}

	
	@Override 
	public void Destroy()
	{			
		// The release helper takes the array through a one-element holder so it can replace the
		// field's reference afterwards.
		byte[][] ExtraFieldRef = new byte[][] { FExtraField };
		SBUtils.releaseArray(ExtraFieldRef);
		FExtraField = ExtraFieldRef[0];
		super.Destroy();	
	}
	

	/**
	 * Only a null Source fails the instanceof test and raises EElGZipError. The strings and the
	 * Date are shared by reference, while the extra field is cloned so the two objects never share
	 * that array.
	 */
	public final void assign(TElGZipFileAttributes Source)
	{
		TElGZipFileAttributes Src = Source;
		if(!(Source instanceof TElGZipFileAttributes))
			throw new EElGZipError("Invalid type cast");
		
		this.FName = Src.FName;
		this.FModifyTime = Src.FModifyTime;
		this.FSize = Src.FSize;
		this.FFlag = (byte)(((Src.FFlag & 0xFF)&0xFF));
		this.FExtraFlag = Src.FExtraFlag;
		this.FExtraField = SBUtils.cloneArray(Src.FExtraField);
		this.FCRC16 = Src.FCRC16;
		this.FCRC32 = Src.FCRC32;
		this.FComment = Src.FComment;
		this.FFileSystem = (byte)(((Src.FFileSystem & 0xFF)&0xFF));
	}
	
	
	/**
	 * Applies the same null check to Dest, then copies this object's fields into it through
	 * assign.
	 */
	public final void assignTo(TElGZipFileAttributes Dest)
	{
		if(!(Dest instanceof TElGZipFileAttributes))
			throw new EElGZipError("Invalid type cast");
		Dest.assign(this);
	}
	

	public String getFileName()
	{
		String result = "";
		result = FName;
		return result;
	}

	
	public void setFileName(String value)
	{
		FName = value;
	}
	

	public Date getModifyTime()
	{
		Date result = null;
		result = FModifyTime;
		return result;
	}

	
	public void setModifyTime(Date value)
	{
		FModifyTime = value;
	}
	

	public long getFileSize()
	{
		long result = 0;
		result = FSize;
		return result;
	}

	
	public void setFileSize(long value)
	{
		FSize = value;
	}
	

	/**
	 * Masking with 0xFF and casting back returns the same byte unchanged. The setters and the code
	 * accessors below make the same round trip.
	 */
	public byte getFlag()
	{
		short result = 0;
		result = (short)(((FFlag & 0xFF)&0xFF));
		return (byte)result;
	}

	
	public void setFlag(byte value)
	{
		short flag = (short)(((value & 0xFF)&0xFF));
		FFlag = (byte)flag;
	}
	

	public byte getExtraFlag()
	{
		short result = 0;
		result = (short)(((FExtraFlag & 0xFF)&0xFF));
		return (byte)result;
	}

	
	public void setExtraFlag(byte value)
	{
		short flag = (short)(((value & 0xFF)&0xFF));
		FExtraFlag = (byte)flag;
	}
	

	public int getCRC16()
	{
		int result = 0;
		result = FCRC16;
		return result;
	}

	
	public void setCRC16(int value)
	{
		FCRC16 = value;
	}
	

	public int getCRC32()
	{
		int result = 0;
		result = FCRC32;
		return result;
	}

	
	public void setCRC32(int value)
	{
		FCRC32 = value;
	}
	

	/**
	 * Returns the stored array itself, so writes through it change this object, unlike
	 * setExtraField, which copies.
	 */
	public byte[] getExtraField()
	{
		byte[] result = null;
		result = FExtraField;
		return result;
	}


	public String getComment()
	{
		String result = "";
		result = FComment;
		return result;
	}


	public void setComment(String value)
	{
		FComment = value;
	}
	

	/**
	 * Returns the raw code, including values above 13 that getFileSystem collapses to fsUnknown.
	 */
	public byte getFileSystemCode()
	{
		short result = 0;
		result = (short)(((FFileSystem & 0xFF)&0xFF));
		return (byte)result;
	}

	
	public void setFileSystemCode(byte value)
	{
		short fsystem = (short)(((value & 0xFF)&0xFF));
		FFileSystem = (byte)fsystem;
	}
	

	public static void fpc_init_typed_consts_helper()
	{
	}

	static 
	{
		fpc_init_typed_consts_helper();
	}
}
