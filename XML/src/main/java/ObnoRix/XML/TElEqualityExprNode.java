package ObnoRix.XML;

import java.util.ArrayList;

/**
 * An equality expression ("=" and "!="), compared as section 3.4 of XPath 1.0 says: node sets by
 * the string-values of their nodes, else as booleans, numbers or strings.
 */
public class TElEqualityExprNode extends TElXPathNode
{
	/**
	 * The operators between the operands (the children), in order.
	 */
	protected ArrayList<String> FOperators = new ArrayList<String>();

	public TElEqualityExprNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 11;
	}

	/**
	 * The node of sQuery: this node when sQuery has the operators outside parentheses and
	 * brackets, else the node of the next level; null when sQuery isn't an expression.
	 */
	public static TElXPathNode createNode(Class<? extends TElEqualityExprNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		java.util.ArrayList<Integer> Ops = SBXMLPath.topLevelOperators(Tokens, "=", "!=");
		if (Ops.isEmpty())
			return TElRelationalExprNode.createNode(TElRelationalExprNode.class, sQuery, XPath);
		TElEqualityExprNode result = new TElEqualityExprNode(XPath);
		int from = 0;
		for (int k = 0; k <= Ops.size(); k++)
		{
			int to = k < Ops.size() ? Tokens.get(Ops.get(k)).Start : sQuery.length();
			TElXPathNode Node = TElRelationalExprNode.createNode(TElRelationalExprNode.class, sQuery.substring(from, to), XPath);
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
			boolean v = TElRelationalExprNode.compare(Left, Right, FOperators.get(i - 1));
			Left = Boolean.valueOf(v);
		}
		result.m_bValue = ((Boolean) Left).booleanValue();
		return result;
	}
}
