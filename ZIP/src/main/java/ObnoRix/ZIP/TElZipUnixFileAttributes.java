package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * This class is used in Secure Blackbox  to encapsulate UNIX-OS-spawned attributes of the archive item.
 */
public class TElZipUnixFileAttributes extends TObject
{
	/**
	 * Bit layout: bits 28-31 hold the file type code, bits 16-27 the permission bits (SUID 27,
	 * SGID 26, sticky 25, then owner, group and other rwx), and bits 0-7 the DOS attributes byte.
	 */
	protected int FRawAttributes = 0;
	public final TSBZipUnixFileType getFileType(){
		TSBZipUnixFileType result = TSBZipUnixFileType.uftNamedPipe;
		// An unsigned shift keeps the result in 0..15 with no sign extension, even when bit 31 is
		// set.
		int i = FRawAttributes >>> 28;
		
		// XOR with 0x80000000 turns the signed comparison into an unsigned one; because i is
		// 0..15, this is simply i >= 1, so type code 0 skips the switch.
		if ((0x80000000 ^ i) >= (0x80000000 ^ 1))
		{
			switch (i)
			{
				case 1:
				{
					result = TSBZipUnixFileType.uftNamedPipe;
					return result;
				}
				case 2:
				{
					result = TSBZipUnixFileType.uftCharacterSpecial;
					return result;
				}
				case 4:
				{
					result = TSBZipUnixFileType.uftDirectory;
					return result;
				}
				case 6:
				{
					result = TSBZipUnixFileType.uftBlockSpecial;
					return result;
				}
				case 8:
				{
					result = TSBZipUnixFileType.uftRegularFile;
					return result;
				}
				case 10:
				{
					result = TSBZipUnixFileType.uftSymbolicLink;
					return result;
				}
				case 12:
				{
					result = TSBZipUnixFileType.uftSocket;
					return result;
				}
			}
		}
		// Code 0 and codes missing from the table (3, 5, 7, 9, 11, 13-15) read back as a regular
		// file.
		result = TSBZipUnixFileType.uftRegularFile;
	
		return result;
	}

	/**
	 * Defines the type of the file.
	 */
	public final void setFileType(TSBZipUnixFileType Value)
	{
		short T = 0;
		
		T = 0;
		// Maps enum ordinals 0..6 to type codes. Any other ordinal leaves T at 0, which
		// getFileType reports as a regular file.
		switch (Value.fpcOrdinal())
		{
			case 0:
			{
				T = 1;
				break;
			}
			case 1:
			{
				T = 2;
				break;
			}
			case 2:
			{
				T = 4;
				break;
			}
			case 3:
			{
				T = 6;
				break;
			}
			case 4:
			{
				T = 8;
				break;
			}
			case 5:
			{
				T = 10;
				break;
			}
			case 6:
			{
				T = 12;
				break;
			}
		}
		// & binds tighter than |, so this keeps the low 28 bits and replaces the top four.
		// Example: Directory gives 4 << 28 = 0x40000000. Code 12 sets bit 31, which makes the int
		// negative.
		FRawAttributes = FRawAttributes & 0xfffffff | (T << 28);
	}

	/**
	 * SUID flag for the file.
	 * Determines whether the SUID flag is set for this file entry.
	 */
	public final boolean getSUID()
	{
		boolean result = false;
		// SUID is bit 27; the clear mask 0xf7ffffff in the setter equals ~0x8000000. The SGID,
		// sticky and owner-read masks below follow the same pattern.
		if ((FRawAttributes & 0x8000000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setSUID(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (0xf7ffffff);
		else
			FRawAttributes |= 0x8000000;
	}

	/**
	 * SGID flag for the file.
	 * Determines whether the SGID flag is set for this file entry.
	 */
	public final boolean getSGID()
	{
		boolean result = false;
		if ((FRawAttributes & 0x4000000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setSGID(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (0xfbffffff);
		else
			FRawAttributes |= 0x4000000;
	}

	/**
	 * Represents the sticky bit of the file.
	 */
	public final boolean getStickyBit()
	{
		boolean result = false;
		if ((FRawAttributes & 0x2000000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setStickyBit(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (0xfdffffff);
		else
			FRawAttributes |= 0x2000000;
	}

	/**
	 * Represents the read permission for the file. 
	 * 
	 * 
	 * This permission specifies wherther the owner of this file has the file 
	 * read rights.
	 */
	public final boolean getOwnerRead()
	{
		boolean result = false;
		if ((FRawAttributes & 0x1000000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setOwnerRead(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (0xfeffffff);
		else
			FRawAttributes |= 0x1000000;
	}

	/**
	 * Represents the write permission for the file.
	 * 
	 * 
	 * This permission specifies wherther the owner of this file has the file 
	 * write rights.
	 */
	public final boolean getOwnerWrite()
	{
		boolean result = false;
		if ((FRawAttributes & 0x800000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setOwnerWrite(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (~0x800000);
		else
			FRawAttributes |= 0x800000;
	}

	/**
	 * Represents the execute permission for the file. 
	 * 
	 * 
	 * This permission specifies wherther the owner of this file has the file 
	 * execute rights.
	 */
	public final boolean getOwnerExecute()
	{
		boolean result = false;
		if ((FRawAttributes & 0x400000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setOwnerExecute(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (~0x400000);
		else
			FRawAttributes |= 0x400000;
	}

	/**
	 * Represents the read permission for the file. 
	 * 
	 * 
	 * This permission specifies wherther the group of this file has the file 
	 * read rights.
	 */
	public final boolean getGroupRead()
	{
		boolean result = false;
		if ((FRawAttributes & 0x200000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setGroupRead(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (~0x200000);
		else
			FRawAttributes |= 0x200000;
	}

	/**
	 * Represents the write permission for the file.
	 * 
	 * 
	 * This permission specifies wherther the group of this file has the file 
	 * write rights.
	 */
	public final boolean getGroupWrite()
	{
		boolean result = false;
		if ((FRawAttributes & 0x100000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setGroupWrite(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (~0x100000);
		else
			FRawAttributes |= 0x100000;
	}

	/**
	 * Represents the execute permission for the file. 
	 * 
	 * 
	 * This permission specifies wherther the group of this file has the file 
	 * execute rights.
	 */
	public final boolean getGroupExecute()
	{
		boolean result = false;
		if ((FRawAttributes & 0x80000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setGroupExecute(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (~0x80000);
		else
			FRawAttributes |= 0x80000;
	}

	/**
	 * Represents the read permission for the file. 
	 * 
	 * 
	 * This permission specifies wherther the other people's accounts have  
	 * this file read rights.
	 */
	public final boolean getOtherRead()
	{
		boolean result = false;
		if ((FRawAttributes & 0x40000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setOtherRead(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (~0x40000);
		else
			FRawAttributes |= 0x40000;
	}

	/**
	 * Represents the write permission for the file.
	 * 
	 * 
	 * This permission specifies wherther the other people's accounts have  
	 * this file write rights.
	 */
	public final boolean getOtherWrite()
	{
		boolean result = false;
		if ((FRawAttributes & 0x20000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setOtherWrite(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (~0x20000);
		else
			FRawAttributes |= 0x20000;
	}

	/**
	 * Represents the execute permission for the file. 
	 * 
	 * 
	 * This permission specifies wherther the other people's accounts have  
	 * this file execute rights.
	 */
	public final boolean getOtherExecute()
	{
		boolean result = false;
		if ((FRawAttributes & 0x10000) == 0)
			result = false;
		else
			result = true;
	
		return result;
	}

	public final void setOtherExecute(boolean Value)
	{
		if (!Value)
			FRawAttributes &= (~0x10000);
		else
			FRawAttributes |= 0x10000;
	}

	/**
	 * Gets/sets file permissions.
	 * 
	 * 
	 * Is a combination of properties: OwnerRead, OwnerWrite, GroupExecute and so forth.
	 */
	public final int getPermissions()
	{
		int result = 0;
		// Twelve bits from 16 to 27, including SUID, SGID and sticky. Example: raw 0x81ED0000
		// gives 0x1ED (octal 755).
		result = (FRawAttributes >>> 16) & 0xfff;
		return result;
	}

	public final void setPermissions(int Value)
	{
		// Bits of Value above the low 12 are ignored; the type nibble and the low 16 bits are
		// kept.
		FRawAttributes = FRawAttributes & 0xf000ffff | (Value & 0xfff) << 16;
	}

	/**
	 * Represents the DOS attributes byte of the file.
	 */
	public final byte getDOSAttributes()
	{
		byte result = 0;
		// Java bytes are signed, so attribute values of 0x80 or more come back negative.
		byte b = (byte) (FRawAttributes & 0xFF);
		result = (byte) (b & 0xFF);
		return result;
	}

	public final void setDOSAttributes(byte b)
	{
		int i = (b & 0xFF);
		// Only the low 8 bits change; the type and permission bits are kept.
		FRawAttributes = FRawAttributes & (~0xff) | (i & 0xff) & 0xff;
	}

	protected boolean FUIDAndGIDAvailable;
	protected int FUID;
	protected int FGID;
	protected boolean FModifyTimeAvailable;
	protected boolean FAccessTimeAvailable;
	protected boolean FCreateTimeAvailable;
	protected Date FModifyTime;
	protected Date FAccessTime;
	protected Date FCreateTime;
	/**
	 * Setting either UID or GID marks both as available; the other keeps its previous value, which
	 * is 0 after construction.
	 */
	public final void setUID(int Value){
		FUID = Value;
		FUIDAndGIDAvailable = true;
	}

	public final void setGID(int Value){
		FGID = Value;
		FUIDAndGIDAvailable = true;
	}

	/**
	 * Each time setter also marks its time as available; the constructor fills the times with the
	 * current time but leaves the flags false, so check the flag before relying on the value.
	 */
	public final void setModifyTime(Date Value){
		FModifyTime = Value;
		FModifyTimeAvailable = true;
	}

	public final void setCreateTime(Date Value){
		FCreateTime = Value;
		FCreateTimeAvailable = true;
	}

	public final void setAccessTime(Date Value){
		FAccessTime = Value;
		FAccessTimeAvailable = true;
	}

	public TElZipUnixFileAttributes()
	{
		super();
		// Leaves FRawAttributes at 0x80000000: a regular file with no permission bits and a zero
		// DOS byte.
		setFileType(TSBZipUnixFileType.uftRegularFile);
		FUIDAndGIDAvailable = false;
		FUID = 0;
		FGID = 0;
		FModifyTimeAvailable = false;
		FModifyTime = SBUtils.dateTimeNow();
		FCreateTimeAvailable = false;
		FCreateTime = SBUtils.dateTimeNow();
		FAccessTimeAvailable = false;
		FAccessTime = SBUtils.dateTimeNow();
	}

	public int getRawAttributes(){
		return FRawAttributes;
	}

	/**
	 * Replaces the whole word, including the type code, permissions and DOS byte.
	 */
	public void setRawAttributes(int  Value){
		FRawAttributes = Value;
	}

	public boolean getUIDAndGIDAvailable(){
		return FUIDAndGIDAvailable;
	}

	public void setUIDAndGIDAvailable(boolean  Value){
		FUIDAndGIDAvailable = Value;
	}

	public int getUID(){
		return FUID;
	}

	public int getGID(){
		return FGID;
	}

	public boolean getModifyTimeAvailable(){
		return FModifyTimeAvailable;
	}

	public void setModifyTimeAvailable(boolean  Value){
		FModifyTimeAvailable = Value;
	}

	public boolean getCreateTimeAvailable(){
		return FCreateTimeAvailable;
	}

	public void setCreateTimeAvailable(boolean  Value){
		FCreateTimeAvailable = Value;
	}

	public boolean getAccessTimeAvailable(){
		return FAccessTimeAvailable;
	}

	public void setAccessTimeAvailable(boolean  Value){
		FAccessTimeAvailable = Value;
	}

	public Date getModifyTime(){
		return FModifyTime;
	}

	public Date getCreateTime(){
		return FCreateTime;
	}

	public Date getAccessTime(){
		return FAccessTime;
	}

}
