/*
 * Holds the object name, an optional second object name and an ETag for a file data storage
 * operation; each is set once through a constructor and read back through a getter.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.TObject;

class TElFileDataStorageParams extends TObject
{

	protected String FObjName;
	protected String FOtherObjName;
	protected byte[] FETag;
	protected byte[] FNewETag;

	public TElFileDataStorageParams(String ObjName)
	{
		super();
		FObjName = ObjName;
	}

	public TElFileDataStorageParams(String ObjName, String OtherObjName)
	{
		super();
		FObjName = ObjName;
		FOtherObjName = OtherObjName;
	}

	public TElFileDataStorageParams(String ObjName, String OtherObjName, byte[] ETag)
	{
		super();
		FObjName = ObjName;
		FOtherObjName = OtherObjName;
		FETag = ETag;
	}

	public String getObjName()
	{
		String result = "";
		result = FObjName;
		return result;
	}

	public String getOtherObjName()
	{
		String result = "";
		result = FOtherObjName;
		return result;
	}

	/**
	 * Returns the stored array itself, not a copy. The empty array is always overwritten, so the
	 * result is null after the one- or two-argument constructor.
	 */
	public byte[] getETag()
	{
		byte[] result = new byte[0];
		result = FETag;
		return result;
	}

	public byte[] getNewETag()
	{
		byte[] result = new byte[0];
		result = FNewETag;
		return result;
	}
	
	public TElFileDataStorageParams() {
		super();
	}
	  
}
