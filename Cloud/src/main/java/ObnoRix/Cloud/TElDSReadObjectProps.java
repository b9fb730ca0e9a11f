/*
 * Groups the four values that describe one object read: the destination stream, the storage
 * object, an associated data object and the security handler. They are given once to the
 * constructor and are then only read through getters, since no setters exist. The no-argument
 * constructor leaves all four null.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TObject;

class TElDSReadObjectProps extends TSBBaseObject
{
	
	protected TElStream FDestStream;
	protected TElCustomDataStorageObject FObj;
	protected TObject FData;
	protected TElCustomDataStorageSecurityHandler FHandler;
	
	/**
	 * Stores the references as given, without copying them or checking them for null.
	 */
	public TElDSReadObjectProps(TElStream DestStream, TElCustomDataStorageObject Obj, TObject Data, TElCustomDataStorageSecurityHandler Handler)
	{
		super();
		FDestStream = DestStream;
		FObj = Obj;
		FData = Data;
		FHandler = Handler;
	}
	
	public TElStream getDestStream()
	{
		TElStream result = null;
		result = FDestStream;
		return result;
	}
	
	public TElCustomDataStorageObject getObj()
	{
		TElCustomDataStorageObject result = null;
		result = FObj;
		return result;
	}
	
	public TObject getData()
	{
		TObject result = null;
		result = FData;
		return result;
	}
	
	public TElCustomDataStorageSecurityHandler getHandler()
	{
		TElCustomDataStorageSecurityHandler result = null;
		result = FHandler;
		return result;
	}
	
	public TElDSReadObjectProps()
	{
	}

}
