/*
 * Holds one condition entry: a TSBWebDAVIfStateType, a boolean Condition and a token string, all
 * set by the three-argument constructor and only read afterwards, since the class has no setters.
 */
package ObnoRix.DAVServer;

import org.freepascal.rtl.TObject;

public class TElWebDAVIfState extends org.freepascal.rtl.TObject 
{
	public TElWebDAVIfState(TSBWebDAVIfStateType Value, boolean Condition, String Token)
	{
		FType = Value;
		FCondition = Condition;
		FValue = Token;
	}

	public void Destroy()
	{
		FValue = "";
		super.Destroy();
	}

	public TSBWebDAVIfStateType getAType()
	{
		TSBWebDAVIfStateType result = TSBWebDAVIfStateType.stLockToken;
		result = FType;
		return result;
	}

	public boolean getCondition()
	{
		boolean result = false;
		result = FCondition;
		return result;
	}

	public String getValue()
	{
		String result = "";
		result = FValue;
		return result;
	}

	protected TSBWebDAVIfStateType FType;
	protected boolean FCondition;
	protected String FValue;
	
	/**
	 * Leaves FType null, so getAType returns null here rather than stLockToken.
	 */
	public TElWebDAVIfState()
	{
		
	}
	
}
