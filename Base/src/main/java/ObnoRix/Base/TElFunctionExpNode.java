package ObnoRix.Base;

import java.util.ArrayList;

/**
 * A function call in an expression: the arguments are evaluated in order and passed to the
 * evaluator's getFunctionResult.
 */
public class TElFunctionExpNode extends TElCustomExpNode
{
	protected TElCustomExpressionEvaluator FOwner;
	protected String FName;
	protected final ArrayList<TElCustomExpNode> FArguments = new ArrayList<TElCustomExpNode>();

	public TElFunctionExpNode(TElCustomExpressionEvaluator Owner, String Name)
	{
		super();
		FOwner = Owner;
		FName = Name;
	}

	public final void addArgument(TElCustomExpNode Node)
	{
		FArguments.add(Node);
	}

	public Object getValue()
	{
		Object[] Args = new Object[FArguments.size()];
		for (int I = 0; I < Args.length; I++)
			Args[I] = FArguments.get(I) == null ? null : FArguments.get(I).getValue();
		return FOwner.getFunctionResult(FName, Args);
	}
}
