package ObnoRix.Office;

import ObnoRix.Base.TElStream;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;

import org.freepascal.rtl.TObject;

/**
 * A stream a ZIP based package holds open for one of its entries: the temporary stream with the
 * entry's data, whether the package frees it, the archive entry it came from (none for a new
 * entry), and whether it was opened for reading only (a written stream is kept until the package
 * is flushed). CustomData marks a stream an OnGetDataStream handler supplied.
 */
public class TElOfficeZipStreamInfo extends TObject
{
	protected TElStream FStream;
	protected boolean FFreeOnClose;
	protected boolean FCustomData;
	protected TElZipArchiveDirectoryEntry FArchiveEntry;
	protected String FPath = "";
	protected boolean FIsReadOnly;

	public TElStream getStream()
	{
		return FStream;
	}

	public void setStream(TElStream Value)
	{
		FStream = Value;
	}

	public boolean getFreeOnClose()
	{
		return FFreeOnClose;
	}

	public void setFreeOnClose(boolean Value)
	{
		FFreeOnClose = Value;
	}

	public boolean getCustomData()
	{
		return FCustomData;
	}

	public void setCustomData(boolean Value)
	{
		FCustomData = Value;
	}

	public void setArchiveEntry(TElZipArchiveDirectoryEntry Value)
	{
		FArchiveEntry = Value;
	}

	public String getPath()
	{
		return FPath;
	}

	public void setPath(String Value)
	{
		FPath = Value;
	}

	public boolean getIsReadOnly()
	{
		return FIsReadOnly;
	}

	public void setIsReadOnly(boolean Value)
	{
		FIsReadOnly = Value;
	}
}
