package ObnoRix.XML;

import java.util.ArrayList;

/**
 * A relational expression ("<", "<=", ">", ">="): the operands are compared as numbers, node sets
 * by the values of their nodes.
 */
public class TElRelationalExprNode extends TElXPathNode
{
	/**
	 * The operators between the operands (the children), in order.
	 */
	protected ArrayList<String> FOperators = new ArrayList<String>();

	public TElRelationalExprNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 12;
	}

	/**
	 * The node of sQuery: this node when sQuery has the operators outside parentheses and
	 * brackets, else the node of the next level; null when sQuery isn't an expression.
	 */
	public static TElXPathNode createNode(Class<? extends TElRelationalExprNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		java.util.ArrayList<Integer> Ops = SBXMLPath.topLevelOperators(Tokens, "<", "<=", ">", ">=");
		if (Ops.isEmpty())
			return TElAdditiveExprNode.createNode(TElAdditiveExprNode.class, sQuery, XPath);
		TElRelationalExprNode result = new TElRelationalExprNode(XPath);
		int from = 0;
		for (int k = 0; k <= Ops.size(); k++)
		{
			int to = k < Ops.size() ? Tokens.get(Ops.get(k)).Start : sQuery.length();
			TElXPathNode Node = TElAdditiveExprNode.createNode(TElAdditiveExprNode.class, sQuery.substring(from, to), XPath);
			if (Node == null)
			{
				destroyNode(c, result);
				return null;
			}
			result.m_listChields.add(Node);
			if (k < Ops.size())
			{
				result.FOperators.add(Tokens.get(Ops.get(k)).Text);
				from = Tokens.get(Ops.get(k)).End;
			}
		}
		return result;
	}

	public final TElBoolean getResBoolean(TElXMLDOMNode Context, ObnoRix.Base.ArrayList List)
	{
		TElBoolean result = new TElBoolean();
		Object Left = SBXMLPath.evaluate((TElXPathNode) m_listChields.getItem(0), Context, List);
		for (int i = 1; i < m_listChields.getCount(); i++)
		{
			Object Right = SBXMLPath.evaluate((TElXPathNode) m_listChields.getItem(i), Context, List);
			Left = Boolean.valueOf(compare(Left, Right, FOperators.get(i - 1)));
		}
		result.m_bValue = ((Boolean) Left).booleanValue();
		return result;
	}

	/**
	 * Compares two values with an operator of XPath 1.0 section 3.4. A node set compares true
	 * when one of its nodes does.
	 */
	static boolean compare(Object aLeft, Object aRight, String aOperator)
	{
		if (aLeft instanceof ObnoRix.Base.ArrayList)
		{
			ObnoRix.Base.ArrayList l = (ObnoRix.Base.ArrayList) aLeft;
			if (aRight instanceof Boolean)
				return compare(Boolean.valueOf(l.getCount() > 0), aRight, aOperator);
			for (int i = 0; i < l.getCount(); i++)
				if (compare(SBXMLPath.nodeStringValue((TElXMLDOMNode) l.getItem(i)), aRight, aOperator))
					return true;
			return false;
		}
		if (aRight instanceof ObnoRix.Base.ArrayList)
		{
			ObnoRix.Base.ArrayList r = (ObnoRix.Base.ArrayList) aRight;
			if (aLeft instanceof Boolean)
				return compare(aLeft, Boolean.valueOf(r.getCount() > 0), aOperator);
			for (int i = 0; i < r.getCount(); i++)
				if (compare(aLeft, SBXMLPath.nodeStringValue((TElXMLDOMNode) r.getItem(i)), aOperator))
					return true;
			return false;
		}
		if (aOperator.equals("=") || aOperator.equals("!="))
		{
			boolean eq;
			if (aLeft instanceof Boolean || aRight instanceof Boolean)
				eq = SBXMLPath.toBooleanValue(aLeft) == SBXMLPath.toBooleanValue(aRight);
			else if (aLeft instanceof Double || aRight instanceof Double)
				eq = SBXMLPath.toNumberValue(aLeft) == SBXMLPath.toNumberValue(aRight);
			else
				eq = SBXMLPath.toStringValue(aLeft).equals(SBXMLPath.toStringValue(aRight));
			return aOperator.equals("=") ? eq : !eq;
		}
		double a = SBXMLPath.toNumberValue(aLeft);
		double b = SBXMLPath.toNumberValue(aRight);
		switch (aOperator)
		{
			case "<":
				return a < b;
			case "<=":
				return a <= b;
			case ">":
				return a > b;
			default:
				return a >= b;
		}
	}
}
