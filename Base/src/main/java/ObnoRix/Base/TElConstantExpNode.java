package ObnoRix.Base;

/**
 * A literal of an expression: null, a Boolean, a String or a Double.
 */
public class TElConstantExpNode extends TElCustomExpNode
{
	protected Object FValue;

	public TElConstantExpNode(Object Value)
	{
		super();
		FValue = Value;
	}

	public Object getValue()
	{
		return FValue;
	}
}
