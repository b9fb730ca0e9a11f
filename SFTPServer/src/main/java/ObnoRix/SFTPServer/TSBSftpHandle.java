/*
 * Holds the state of one SFTP handle: whether the slot is allocated, its name, a file-info object,
 * flags for whether that info was used, end-of-data and directory, and an arbitrary data object.
 * The constructor creates the file-info object and Destroy frees it; every other member is a plain
 * property.
 */
package ObnoRix.SFTPServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.TElSftpFileInfo;

import org.freepascal.rtl.TObject;

public class TSBSftpHandle extends TSBBaseObject
{
	
	
	protected boolean FAllocated = false;
	
	protected String FName;
	
	protected TElSftpFileInfo FInfo;
	
	protected boolean FInfoUsed = false;
	
	protected boolean FEof;
	
	/**
	 * Destroy does not free this object.
	 */
	protected TObject FData;
	
	protected boolean FDirectory;
	
	/**
	 * Each new handle starts with a fresh file-info object, unallocated, with Eof and Directory
	 * false and Data and Name null.
	 */
	public TSBSftpHandle()
	{
		super();
		FInfo = new TElSftpFileInfo();
		FEof = false;
		FDirectory = false;
	}
	
	 @Override
	public void Destroy()
	{
		Object[] objTmp = new Object[1];
		objTmp[0] = this.FInfo;
		SBUtils.freeAndNil(objTmp);
		this.FInfo = (TElSftpFileInfo) objTmp[0];
		super.Destroy();
	}
	
	public boolean getAllocated()
	{
		boolean result = false;
		result = FAllocated;
		return result;
	}
	
	public void setAllocated(boolean value)
	{
		FAllocated = value;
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
	
	public TElSftpFileInfo getInfo()
	{
		TElSftpFileInfo result = null;
		result = FInfo;
		return result;
	}
	
	/**
	 * Destroy frees whatever object FInfo holds at that time, so an object passed here becomes
	 * owned by this handle, while the one it replaces is not freed.
	 */
	public void setInfo(TElSftpFileInfo value)
	{
		FInfo = value;
	}
	
	public boolean getInfoUsed()
	{
		boolean result = false;
		result = FInfoUsed;
		return result;
	}
	
	public void setInfoUsed(boolean value)
	{
		FInfoUsed = value;
	}
	
	public boolean getEof()
	{
		boolean result = false;
		result = FEof;
		return result;
	}
	
	public void setEof(boolean value)
	{
		FEof = value;
	}
	
	public TObject getData()
	{
		TObject result = null;
		result = FData;
		return result;
	}
	
	public void setData(TObject value)
	{
		FData = value;
	}
	
	public boolean getDirectory()
	{
		boolean result = false;
		result = FDirectory;
		return result;
	}
	
	public void setDirectory(boolean value)
	{
		FDirectory = value;
	}
	

	
	
}
