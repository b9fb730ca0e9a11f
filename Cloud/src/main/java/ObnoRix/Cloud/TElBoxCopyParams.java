/*
 * Holds the arguments of a Box copy request: destination ID, optional new name, and the field list
 * to return. They are set once in the constructor and read through getters.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

class TElBoxCopyParams extends TSBBaseObject 
{

	protected  String FDestID;
	protected  String FFields;
	protected  String FNewName;
	

	public TElBoxCopyParams(String ADestID, String ANewName, String AFields) 
	{
		super();
		FDestID = ADestID;
		FFields = AFields;
		FNewName = ANewName;
	}
	
	/**
	 * Releases the three strings; nothing else is owned.
	 */
	public void Destroy() 
	{
		String[] ss = new String[] { FDestID };
		SBUtils.releaseString(ss);
		FDestID = ss[0];
		String[] ss1 = new String[] { FFields };
		SBUtils.releaseString(ss1);
		FFields = ss1[0];
		String[] ss2 = new String[] { FNewName };
		SBUtils.releaseString(ss2);
		FNewName = ss2[0];
		super.Destroy();
	}
	
	
	public String getDestID() 
	{
		String result = "";
		result = FDestID;
		return result;
	}
	
	
	public String getFields() 
	{
		String result = "";
		result = FFields;
		return result;
	}
	
	
	public String getNewName() 
	{
		String result = "";
		result = FNewName;
		return result;
	}

	public TElBoxCopyParams() {}

}
