/*
 * Carries an ID, an ETag, a field list and folder and trashed flags, which are set once by the
 * constructor and then only read through the getters.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

class TElBoxAcquireParams extends TSBBaseObject
{
	protected String FETag;
	protected String FFields;
	protected boolean FFolder;
	protected String FID;
	protected boolean FTrashed;
	
	/**
	 * Stores each argument unchanged, with no validation, so null or empty strings are kept.
	 */
	public TElBoxAcquireParams(String AID, String AETag, String AFields, boolean AFolder, boolean ATrashed)
	{
		FID = AID;
		FETag = AETag;
		FFields = AFields;
		FFolder = AFolder;
		FTrashed = ATrashed;
	}
	
	/**
	 * Releases the three strings before the base class cleanup; the flags need no release.
	 */
	@Override
	public void Destroy()
	{
		final String[] __idArr = new String[1];
		system.fpc_initialize_array_unicodestring(__idArr, 0);
		__idArr[0] = FID;
		SBUtils.releaseString(__idArr);
		FID = __idArr[0];
		final String[] __eTagArr = new String[1];
		system.fpc_initialize_array_unicodestring(__eTagArr, 0);
		__eTagArr[0] = FETag;
		SBUtils.releaseString(__eTagArr);
		FETag = __eTagArr[0];
		final String[] __fieldsArr = new String[1];
		system.fpc_initialize_array_unicodestring(__fieldsArr, 0);
		__fieldsArr[0] = FFields;
		SBUtils.releaseString(__fieldsArr);
		FFields = __fieldsArr[0];
		super.Destroy();
	}
	
	public String getETag()
	{
		String result = "";
		result = FETag;
		return result;
	}
	
	public String getFields()
	{
		String result = "";
		result = FFields;
		return result;
	}
	
	public boolean getFolder()
	{
		boolean result = false;
		result = FFolder;
		return result;
	}
	
	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}
	
	public boolean getTrashed()
	{
		boolean result = false;
		result = FTrashed;
		return result;
	}
	
	/**
	 * Leaves the strings null and both flags false.
	 */
	public TElBoxAcquireParams()
	{
	}
	
	
}
