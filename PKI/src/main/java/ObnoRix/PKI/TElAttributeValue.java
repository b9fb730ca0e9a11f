package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * One value of a CMC tagged attribute: the full encoding of one element of its SET of values.
 */
public class TElAttributeValue extends TObject
{
	protected byte[] FValue = SBUtils.emptyArray();

	public TElAttributeValue()
	{
		super();
	}

	public TElAttributeValue(byte[] Value)
	{
		this();
		setValue(Value);
	}

	public byte[] getValue()
	{
		return FValue;
	}

	public void setValue(byte[] Value)
	{
		FValue = SBUtils.cloneArray(Value);
	}
}
