/*
 * Holds extra server settings with getters and setters: a status code, a status string, and a flag
 * that selects the kex hash algorithm for the inner hash.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBaseObject;

public class TElSSHServerAdditionalSettings extends TSBBaseObject 
{
	/**
	 * Starts at -1 and the string at empty; nothing in this class changes them except the setters.
	 */
	protected int FOperationStatusCode = -1;

	protected String FOperationStatusString = "";
	protected boolean FUseKexHashAlgorithmForInnerHash = false;

	
	public TElSSHServerAdditionalSettings() 
	{
		super();
	}

	public int getOperationStatusCode() 
	{
		int result = 0;
		result = FOperationStatusCode;
		return result;
	}

	public void setOperationStatusCode(int _v) 
	{
		FOperationStatusCode = _v;
	}

	public String getOperationStatusString() 
	{
		String result = "";
		result = FOperationStatusString;
		return result;
	}

	public void setOperationStatusString(String _v) 
	{
		FOperationStatusString = _v;
	}

	public boolean getUseKexHashAlgorithmForInnerHash() 
	{
		boolean result = false;
		result = FUseKexHashAlgorithmForInnerHash;
		return result;
	}

	public void setUseKexHashAlgorithmForInnerHash(boolean _v) 
	{
		FUseKexHashAlgorithmForInnerHash = _v;
	}


}
