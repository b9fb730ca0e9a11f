package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBBaseObject;

/**
 * A string as an object, for lists and dictionaries that hold objects.
 */
public class TElStringValue extends TSBBaseObject
{
	protected String FValue;

	public TElStringValue(String Value)
	{
		super();
		FValue = Value;
	}

	public String getValue()
	{
		return FValue;
	}
}
