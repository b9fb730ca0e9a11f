package ObnoRix.XML;

import java.util.ArrayList;

/**
 * A multiplicative expression ("*", "div" and "mod" between operands), worked out from left to
 * right; "mod" keeps the sign of the dividend.
 */
public class TElMultiplicativeExprNode extends TElXPathNode
{
	/**
	 * The operators between the operands (the children), in order.
	 */
	protected ArrayList<String> FOperators = new ArrayList<String>();

	public TElMultiplicativeExprNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 14;
	}

	/**
	 * The node of sQuery: this node when sQuery has the operators outside parentheses and
	 * brackets, else the node of the next level; null when sQuery isn't an expression.
	 */
	public static TElXPathNode createNode(Class<? extends TElMultiplicativeExprNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		java.util.ArrayList<Integer> Ops = SBXMLPath.topLevelOperators(Tokens, "*", "div", "mod");
		if (Ops.isEmpty())
			return TElUnaryExprNode.createNode(TElUnaryExprNode.class, sQuery, XPath);
		TElMultiplicativeExprNode result = new TElMultiplicativeExprNode(XPath);
		int from = 0;
		for (int k = 0; k <= Ops.size(); k++)
		{
			int to = k < Ops.size() ? Tokens.get(Ops.get(k)).Start : sQuery.length();
			TElXPathNode Node = TElUnaryExprNode.createNode(TElUnaryExprNode.class, sQuery.substring(from, to), XPath);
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

	public final TElNumber getResNumber(TElXMLDOMNode Context, ObnoRix.Base.ArrayList List)
	{
		double v = SBXMLPath.evalNumber((TElXPathNode) m_listChields.getItem(0), Context, List);
		for (int i = 1; i < m_listChields.getCount(); i++)
		{
			double r = SBXMLPath.evalNumber((TElXPathNode) m_listChields.getItem(i), Context, List);
			String op = FOperators.get(i - 1);
			v = op.equals("*") ? v * r : op.equals("div") ? v / r : v % r;
		}
		return SBXMLPath.newNumber(v);
	}
}
