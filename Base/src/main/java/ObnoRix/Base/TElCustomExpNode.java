package ObnoRix.Base;

/**
 * A node of a parsed expression tree; getValue evaluates the node and its children.
 */
public abstract class TElCustomExpNode extends TSBBaseObject
{
	public abstract Object getValue();
}
