package ObnoRix.XML;

import java.util.ArrayList;

/**
 * An "and" expression: true when all its operands are; the operands after the first false one are
 * not evaluated.
 */
public class TElAndExprNode extends TElXPathNode
{
	/**
	 * The operators between the operands (the children), in order.
	 */
	protected ArrayList<String> FOperators = new ArrayList<String>();

	public TElAndExprNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 10;
	}

	/**
	 * The node of sQuery: this node when sQuery has the operators outside parentheses and
	 * brackets, else the node of the next level; null when sQuery isn't an expression.
	 */
	public static TElXPathNode createNode(Class<? extends TElAndExprNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		java.util.ArrayList<Integer> Ops = SBXMLPath.topLevelOperators(Tokens, "and");
		if (Ops.isEmpty())
			return TElEqualityExprNode.createNode(TElEqualityExprNode.class, sQuery, XPath);
		TElAndExprNode result = new TElAndExprNode(XPath);
		int from = 0;
		for (int k = 0; k <= Ops.size(); k++)
		{
			int to = k < Ops.size() ? Tokens.get(Ops.get(k)).Start : sQuery.length();
			TElXPathNode Node = TElEqualityExprNode.createNode(TElEqualityExprNode.class, sQuery.substring(from, to), XPath);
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
		result.m_bValue = true;
		for (int i = 0; i < m_listChields.getCount() && result.m_bValue; i++)
			result.m_bValue = SBXMLPath.evalBoolean((TElXPathNode) m_listChields.getItem(i), Context, List);
		return result;
	}
}
