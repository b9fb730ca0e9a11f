/*
 * Describes one directory entry: its short name, long name, path, and an attributes object that
 * the entry creates in its constructor and frees in Destroy. copyTo copies the strings and writes
 * the attributes into the target's existing attributes object rather than sharing this one.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElSftpFileInfo extends TObject 
{
	/**
	 * FileInfo must be non-null. FPath is never set by the constructor, so it may be copied as
	 * null.
	 */
	public final void copyTo(TElSftpFileInfo FileInfo)
	{
		FileInfo.FName = FName;
		FileInfo.FLongName = FLongName;
		FileInfo.FPath = FPath;
		FAttributes.copyTo((FileInfo.getAttributes()));
	}
	
	String FName;
	String FLongName;
	String FPath;
	
	TElSftpFileAttributes FAttributes; /* read-only property */

	public  TElSftpFileInfo()
	{
		super();
		
		FName = "";
		FLongName = "";
		FAttributes = new TElSftpFileAttributes();
	}

	public  void Destroy()
	{
		Object[] attributes = { FAttributes };
		SBUtils.freeAndNil(attributes);
		FAttributes = (TElSftpFileAttributes) attributes[0];
		String[] name = { FName };
		SBUtils.releaseString(name);
		FName = name[0];
		String[] longName = { FLongName };
		SBUtils.releaseString(longName);
		FLongName = longName[0];
		super.Destroy();
	}

	public String getName()
	{
		String result = "";
		result = FName;
		return result;
	}

	public void      setName(String name)
	{
		FName = name;
	}

	public String getLongName()
	{
		String result = "";
		result = FLongName;
		return result;
	}

	public void      setLongName(String longName)
	{
		FLongName = longName;
	}

	public String getPath()
	{
		String result = "";
		result = FPath;
		return result;
	}

	public void      setPath(String path)
	{
		FPath = path;
	}

	/**
	 * Returns the owned instance, so changes made through it alter this entry.
	 */
	public TElSftpFileAttributes getAttributes()
	{
		TElSftpFileAttributes result = null;
		result = FAttributes;
		return result;
	}

}  /*class*/
