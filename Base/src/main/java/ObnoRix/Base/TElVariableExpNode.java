package ObnoRix.Base;

/**
 * A name in an expression; its value comes from the evaluator's getVariableValue each time the
 * node is evaluated.
 */
public class TElVariableExpNode extends TElCustomExpNode
{
	protected TElCustomExpressionEvaluator FOwner;
	protected String FName;

	public TElVariableExpNode(TElCustomExpressionEvaluator Owner, String Name)
	{
		super();
		FOwner = Owner;
		FName = Name;
	}

	public Object getValue()
	{
		return FOwner.getVariableValue(FName);
	}
}
