package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * What a file system adapter tells about a file or directory: its name, its path (relative to the
 * directory listed, for listings), kind, size, attributes (1 read-only, 2 hidden, 0x10
 * directory), owner and times (UTC).
 */
public class TElVFSEntryInformation extends TObject
{
	protected String FName = "";
	protected String FFullName = "";
	protected TSBFileType FFileType = TSBFileType.sftUnknown;
	protected long FSize;
	protected int FAttributes;
	protected String FOwnerName = "";
	protected Date FDateCreated;
	protected Date FDateModified;
	protected Date FDateAccessed;

	public TElVFSEntryInformation()
	{
		super();
	}

	public String getName()
	{
		return FName;
	}

	public void setName(String Value)
	{
		FName = Value;
	}

	public String getFullName()
	{
		return FFullName;
	}

	public void setFullName(String Value)
	{
		FFullName = Value;
	}

	public TSBFileType getFileType()
	{
		return FFileType;
	}

	public void setFileType(TSBFileType Value)
	{
		FFileType = Value;
	}

	public long getSize()
	{
		return FSize;
	}

	public void setSize(long Value)
	{
		FSize = Value;
	}

	public int getAttributes()
	{
		return FAttributes;
	}

	public void setAttributes(int Value)
	{
		FAttributes = Value;
	}

	public String getOwnerName()
	{
		return FOwnerName;
	}

	public Date getDateCreated()
	{
		return FDateCreated;
	}

	public void setDateCreated(Date Value)
	{
		FDateCreated = Value;
	}

	public Date getDateModified()
	{
		return FDateModified;
	}

	public void setDateModified(Date Value)
	{
		FDateModified = Value;
	}

	public Date getDateAccessed()
	{
		return FDateAccessed;
	}

	public void setDateAccessed(Date Value)
	{
		FDateAccessed = Value;
	}
}
