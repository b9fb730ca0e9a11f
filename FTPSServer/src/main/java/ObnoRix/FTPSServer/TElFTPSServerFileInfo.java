/*
 * Holds one file's metadata for server listings: size, name, permissions, type, dates, owner and
 * group. A separate bit mask marks which attributes count as included. includeAttribute and
 * excludeAttribute set and clear bits of that mask, and attributeIncluded tests it. The mask is
 * independent of the field values, so setting a field does not mark it included.
 */
package ObnoRix.FTPSServer;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElFTPSServerFileInfo extends TObject
{
	public long FSize;
	public String FName;
	public int FUnixPermissions;
	public TSBFTPSServerFileType FFileType;
	public Date FCreationDate;
	public Date FModificationDate;
	public String FOwner;
	public String FGroup;
	/**
	 * The data setters never change this mask. Only the three mask methods and
	 * setIncludedAttributes do.
	 */
	public int FIncludedAttributes;
	public final boolean attributeIncluded(int Attribute)
	{
		boolean result = false;
		// True when any bit of Attribute is set. With FIncludedAttributes 5, Attribute 6 gives 4
		// and so true, while Attribute 2 gives 0 and so false.
		if ((Attribute & FIncludedAttributes) == 0)
			result = false;
		else
			result = true;
		return result;
	}
	
	public final void includeAttribute(int Attribute)
	{
		FIncludedAttributes |= Attribute;
	}
	
	public final void excludeAttribute(int Attribute)
	{
		// Clears only the bits in Attribute and leaves the rest set.
		FIncludedAttributes &= ~Attribute;
	}
	
	public long getSize()
	{
		long result = 0;
		result = FSize;
		return result;
	}
	
	public void setSize(long value)
	{
		FSize = value;
	}
	
	public String getName()
	{
		String result = "";
		result = FName;
		return result;
	}
	
	public void setName(String value)
	{
		FName = value;
	}
	
	public int getUnixPermissions()
	{
		int result = 0;
		result = FUnixPermissions;
		return result;
	}
	
	public void setUnixPermissions(int value)
	{
		FUnixPermissions = value;
	}
	
	public TSBFTPSServerFileType getFileType()
	{
		TSBFTPSServerFileType result = TSBFTPSServerFileType.fstFile;
		result = FFileType;
		return result;
	}
	
	public void setFileType(TSBFTPSServerFileType value)
	{
		FFileType = value;
	}
	
	public Date getCreationDate()
	{
		Date result = null;
		result = FCreationDate;
		return result;
	}
	
	public void setCreationDate(Date value)
	{
		FCreationDate = value;
	}
	
	public Date getModificationDate()
	{
		Date result = null;
		result = FModificationDate;
		return result;
	}
	
	public void setModificationDate(Date value)
	{
		FModificationDate = value;
	}
	
	public String getOwner()
	{
		String result = "";
		result = FOwner;
		return result;
	}
	
	public void setOwner(String value)
	{
		FOwner = value;
	}
	
	public String getGroup()
	{
		String result = "";
		result = FGroup;
		return result;
	}
	
	public void setGroup(String value)
	{
		FGroup = value;
	}
	
	public int getIncludedAttributes()
	{
		int result = 0;
		result = FIncludedAttributes;
		return result;
	}
	
	public void setIncludedAttributes(int value)
	{
		FIncludedAttributes = value;
	}
	
	public TElFTPSServerFileInfo()
	{
		super();
		TElFTPSServerFileInfo builtInDefaultVar_TElFTPSServerFileInfo = this;
		FSize = 0;
		FName = "";
		FUnixPermissions = 0;
		FFileType = TSBFTPSServerFileType.fstFile;
		// Both dates start at the moment of construction. The mask starts at 0, so no attribute is
		// marked included.
		FModificationDate = new Date();
		FCreationDate = new Date();
		FOwner = "";
		FGroup = "";
		FIncludedAttributes = 0;
	}
	
}
