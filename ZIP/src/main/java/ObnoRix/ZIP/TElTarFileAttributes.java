/*
 * Holds the metadata of one tar entry: size, modify time, type code, link name, permission mode,
 * numeric and named owner and group, device numbers and name prefix. The type is kept as the raw
 * header character and translated to and from TSBTarFileType by getFileType and setFileType.
 * Permission and set-id flags are single bits read and toggled inside one mode integer. Modify
 * time and the UID/GID pair each carry an availability flag that their setters raise, so readers
 * should test the flag before trusting the value. assign copies every field from another instance,
 * and assignTo runs the same copy the other way.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElTarFileAttributes extends TObject
{
	protected long FSize;
	protected boolean FModifyTimeAvailable;
	protected Date FModifyTime;
	protected char FType;
	protected String FLinkName;
	protected int FMode;
	protected boolean FUIDAndGIDAvailable;
	protected int FUID;
	protected int FGID;
	protected boolean FHasUStar;
	protected String FUName;
	protected String FGName;
	protected String FDevMajor;
	protected String FDevMinor;
	protected String FPrefix;

	public final TSBTarFileType getFileType()
	{
		TSBTarFileType result = TSBTarFileType.uftFIFOSpecial;
		// The starting value is always replaced. Every code not listed, such as '2' or '7', falls
		// to the default and reads as a regular file, so getFileTypeCode can differ from what this
		// reports.
		switch (FType)
		{
			// regular
			case '0' : result = TSBTarFileType.uftRegularFile; break;
			// symbolic link
			case '1' : result = TSBTarFileType.uftSymbolicLink; break;
			// character special file
			case '3' : result = TSBTarFileType.uftCharacterSpecial; break;
			// block special file
			case '4' : result = TSBTarFileType.uftBlockSpecial; break;
			// directory file
			case '5' : result = TSBTarFileType.uftDirectory; break;
			// FIFO special file
			case '6' : result = TSBTarFileType.uftFIFOSpecial; break;
			default:
				result = TSBTarFileType.uftRegularFile;
		}
		return result;
	}

	public final void setFileType(TSBTarFileType Value)
	{
		char typeCode = '\0';
		// Any ordinal without a case keeps '0', which getFileType reads back as a regular file.
		typeCode = '0';
		// tar header type code for each file type ordinal
		switch (Value.fpcOrdinal())
		{
			case 0:
				typeCode = '6';
				break;
			case 1:
				typeCode = '3';
				break;
			case 2:
				typeCode = '5';
				break;
			case 3:
				typeCode = '4';
				break;
			case 4:
				typeCode = '0';
				break;
			case 5:
				typeCode = '1';
				break;
		}
		FType = typeCode;
	}

	/**
	 * The mode bits are the standard tar octal ones: SUID 04000, SGID 02000, owner rwx
	 * 0400/0200/0100, group rwx 040/020/010, other rwx 04/02/01. Each setter changes only its own bit.
	 */
	public final boolean getSUID()
	{
		boolean result = false;
		// The hex masks match the octal values above, e.g. 0x0800 is 04000 and 0x20 is 040 for
		// group read.
		if ((FMode&0x0800) == 0){ result = false; }
		else{ result = true; }
		return result;
	}

	public final void setSUID(boolean Value)
	{
		// Clearing uses the inverted mask, so all other mode bits stay as they were.
		if (!Value) { FMode &= ~0x0800;}
		else { FMode |= 0x0800; }
	}

	public final boolean getSGID()
	{
		boolean result = false;
		if ((FMode&0x0400) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setSGID(boolean Value)
	{
		if (!Value) { FMode &= ~0x0400; }
		else { FMode |= 0x0400; }
	}

	public final boolean getOwnerRead()
	{
		boolean result = false;
		if ((FMode&0x100) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setOwnerRead(boolean Value)
	{
		if (!Value) { FMode &= ~0x0100; }
		else { FMode |= 0x0100; }
	}

	public final boolean getOwnerWrite()
	{
		boolean result = false;
		if ((FMode&0x80) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setOwnerWrite(boolean Value)
	{
		if (!Value) { FMode &= ~0x0080; }
		else { FMode |= 0x0080; }
	}

	public final boolean getOwnerExecute()
	{
		boolean result = false;
		if ((FMode&0x40) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setOwnerExecute(boolean Value)
	{
		if (!Value) { FMode &= ~0x0040; }
		else { FMode |= 0x0040; }
	}

	public final boolean getGroupRead()
	{
		boolean result = false;
		if ((FMode&0x20) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setGroupRead(boolean Value)
	{
		if (!Value) { FMode &= ~0x0020; }
		else { FMode |= 0x0020; }
	}

	public final boolean getGroupWrite()
	{
		boolean result = false;
		if ((FMode&0x10) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setGroupWrite(boolean Value)
	{
		if (!Value) { FMode &= ~0x0010; }
		else { FMode |= 0x0010; }
	}

	public final boolean getGroupExecute()
	{
		boolean result = false;
		if ((FMode&0x8) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setGroupExecute(boolean Value)
	{
		if (!Value) { FMode &= ~0x0008; }
		else { FMode |= 0x0008; }
	}

	public final boolean getOtherRead()
	{
		boolean result = false;
		if ((FMode&4) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setOtherRead(boolean Value)
	{
		if (!Value) { FMode &= ~4; }
		else { FMode |= 4; }
	}

	public final boolean getOtherWrite()
	{
		boolean result = false;
		if ((FMode&2) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setOtherWrite(boolean Value)
	{
		if (!Value) { FMode &= ~2; }
		else { FMode |= 2; }
	}

	public final boolean getOtherExecute()
	{
		boolean result = false;
		if ((FMode&1) == 0) { result = false; }
		else { result = true; }
		return result;
	}

	public final void setOtherExecute(boolean Value)
	{
		if (!Value) { FMode &= ~1; }
		else { FMode |= 1; }
	}

	public final void setModifyTime(Date Value)
	{
		// Storing a time also marks it available; setModifyTimeAvailable(false) afterwards hides
		// it again without touching the stored date.
		FModifyTime = Value;
		FModifyTimeAvailable = true;
	}

	public final void setUID(int Value)
	{
		// UID and GID share one availability flag, so setting only the UID marks the pair
		// available while the GID keeps its previous value, 0 after construction.
		FUID = Value;
		FUIDAndGIDAvailable = true;
	}

	public final void setGID(int Value)
	{
		FGID = Value;
		FUIDAndGIDAvailable = true;
	}

	public TElTarFileAttributes()
	{
		// Starts as a regular file ('0') with mode 0, so every permission getter returns false.
		FSize = 0;
		FModifyTimeAvailable = false;
		// The current time is stored but flagged unavailable, so getModifyTime returns a date here
		// even though none was set.
		FModifyTime = SBUtils.dateTimeNow();
		FType = '0';
		FLinkName = "";
		FMode = 0;
		FUIDAndGIDAvailable = false;
		FUID = 0;
		FGID = 0;
		FHasUStar = false;
		FUName = "";
		FGName = "";
		FDevMajor = "";
		FDevMinor = "";
		FPrefix = "";
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	public final void assign(TElTarFileAttributes Source)
	{
		// A null Source fails instanceof and raises EElTarError; any non-null argument passes,
		// since the parameter type already fixes the class.
		if (!(Source instanceof TElTarFileAttributes))
		{
			throw new EElTarError("Invalid type cast");
		}
		else 
		{
			this.FSize = Source.FSize;

			this.FModifyTimeAvailable = Source.FModifyTimeAvailable;

			// The Date object is shared, not copied, so mutating it through one instance shows in
			// the other.
			this.FModifyTime = Source.FModifyTime;

			this.FType = Source.FType;

			this.FLinkName = Source.FLinkName;

			this.FMode = Source.FMode;

			this.FUIDAndGIDAvailable = Source.FUIDAndGIDAvailable;

			this.FUID = Source.FUID;

			this.FGID = Source.FGID;

			this.FHasUStar = Source.FHasUStar;

			this.FUName = Source.FUName;

			this.FGName = Source.FGName;

			this.FDevMajor = Source.FDevMajor;

			this.FDevMinor = Source.FDevMinor;

			this.FPrefix = Source.FPrefix;
		}
	}

	public final void assignTo(TElTarFileAttributes Dest)
	{
		// Same null check as assign, then the copy runs from this instance into Dest.
		if (!(Dest instanceof TElTarFileAttributes))
		{
			throw new EElTarError("Invalid type cast");
		}
		else 
		{
			Dest.assign(this);
		}
	}

	public int getMode()
	{
		int result = 0;
		result = FMode;
		return result;
	}

	public void setMode(int value)
	{
		// Replaces every bit at once, including the SUID and SGID bits that the single-bit setters
		// leave alone.
		FMode = value;
	}

	public long getFileSize()
	{
		long result = 0L;
		result = FSize;
		return result;
	}

	public void setFileSize(long value)
	{
		FSize = value;
	}

	public char getFileTypeCode()
	{
		char result = '\0';
		result = FType;
		return result;
	}

	public void setFileTypeCode(char value)
	{
		// Stores the character unchecked; an unlisted code reads back unchanged here, while
		// getFileType reports it as a regular file.
		FType = value;
	}

	public boolean getModifyTimeAvailable()
	{
		boolean result = false;
		result = FModifyTimeAvailable;
		return result;
	}

	public void setModifyTimeAvailable(boolean value)
	{
		FModifyTimeAvailable = value;
	}

	public Date getModifyTime()
	{
		Date result = null;
		result = FModifyTime;
		return result;
	}

	public String getLinkName()
	{
		String result = "";
		result = FLinkName;
		return result;
	}

	public void setLinkName(String value)
	{
		FLinkName = value;
	}

	public boolean getUIDAndGIDAvailable()
	{
		boolean result = false;
		result = FUIDAndGIDAvailable;
		return result;
	}

	public void setUIDAndGIDAvailable(boolean value)
	{
		// Sets or clears the flag shared by UID and GID without changing either stored number.
		FUIDAndGIDAvailable = value;
	}

	public int getUID()
	{
		int result = 0;
		result = FUID;
		return result;
	}

	public int getGID()
	{
		int result = 0;
		result = FGID;
		return result;
	}

	public boolean getHasUStar()
	{
		boolean result = false;
		result = FHasUStar;
		return result;
	}

	public void setHasUStar(boolean value)
	{
		FHasUStar = value;
	}

	public String getUName()
	{
		String result = "";
		result = FUName;
		return result;
	}

	public void setUName(String value)
	{
		FUName = value;
	}

	public String getGName()
	{
		String result = "";
		result = FGName;
		return result;
	}

	public void setGName(String value)
	{
		FGName = value;
	}

	public String getDevMajor()
	{
		String result = "";
		result = FDevMajor;
		return result;
	}

	public void setDevMajor(String value)
	{
		FDevMajor = value;
	}

	public String getDevMinor()
	{
		String result = "";
		result = FDevMinor;
		return result;
	}

	public void setDevMinor(String value)
	{
		FDevMinor = value;
	}

	public String getPrefix()
	{
		String result = "";
		result = FPrefix;
		return result;
	}

	public void setPrefix(String value)
	{
		FPrefix = value;
	}

}
