/*
 * Pairs a list of VFS entry records with an integer position kept in FCurrent. Both are plain
 * get/set properties, and Destroy frees the list.
 */
package ObnoRix.SFTPServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TSBBaseObject;

public class TElSimpleSSHsftpSearchRec extends TSBBaseObject
{
	
	
	protected int FCurrent;
	
	protected TElVFSEntryInformationList FInfoList;
	
	
	 /**
	  * Frees whatever list FInfoList holds at that moment; setInfoList does not free a list it
	  * replaces, so a caller swapping lists must dispose of the old one.
	  */
	 @Override
	public void Destroy()
	{
		Object[] objTmp = new Object[1];
		objTmp[0] = this.FInfoList;
		SBUtils.freeAndNil(objTmp);
		this.FInfoList = (TElVFSEntryInformationList) objTmp[0];
		super.Destroy();
	}
	
	public int getCurrent()
	{
		int result = 0;
		result = FCurrent;
		return result;
	}
	
	public void setCurrent(int value)
	{
		FCurrent = value;
	}
	
	public TElVFSEntryInformationList getInfoList()
	{
		TElVFSEntryInformationList result = null;
		result = FInfoList;
		return result;
	}
	
	public void setInfoList(TElVFSEntryInformationList value)
	{
		FInfoList = value;
	}
	

	
}
