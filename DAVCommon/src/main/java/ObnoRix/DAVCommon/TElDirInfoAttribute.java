package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

/**
 * A parameter of a vCard/iCalendar content line (RFC 6350, section 5; RFC 5545, section 3.2): the
 * "TYPE=HOME" of "TEL;TYPE=HOME:123", as a name and a value.
 */
public class TElDirInfoAttribute extends TSBBaseObject
{
	protected String FName;
	protected String FValue;

	public TElDirInfoAttribute()
	{
		super();
		FName = SBStrUtils.EmptyString;
		FValue = SBStrUtils.EmptyString;
	}

	@Override
	public void Destroy()
	{
		String[] nameRef = new String[] { FName };
		SBUtils.releaseString(nameRef);
		FName = nameRef[0];
		String[] valueRef = new String[] { FValue };
		SBUtils.releaseString(valueRef);
		FValue = valueRef[0];
		super.Destroy();
	}

	//  Name of the attribute
	public String getName()
	{
		return FName;
	}

	public void setName(String Value)
	{
		FName = Value;
	}

	//  Value of the attribute
	public String getValue()
	{
		return FValue;
	}

	public void setValue(String Value)
	{
		FValue = Value;
	}
}
