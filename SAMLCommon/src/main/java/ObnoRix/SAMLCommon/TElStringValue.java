/*
 * Wraps one string in a base object so it can be held where objects are expected. The no-argument
 * constructor leaves the value null until setValue is called.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElStringValue extends TSBBaseObject
{
	String FValue;

	public TElStringValue(String Value)
	{
		super();
		FValue = Value;
	}

	@Override
	public void Destroy()
	{
		String[] ss = new String[] { FValue };
		SBUtils.releaseString(ss);
		FValue = ss[0];
	}

	public String getValue()
	{
		String result = "";
		result = FValue;
		return result;
	}

	public void setValue(String value)
	{
		FValue = value;
	}

	public TElStringValue()
	{
	}
}
