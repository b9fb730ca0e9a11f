package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

/**
 * A predicate ("[expression]"), followed by the next predicate when there are more. Child 0 is
 * the expression, child 1 the next predicate.
 */
public class TElPredicateNode extends TElXPathNode
{
	public TElPredicateNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 8;
	}

	/**
	 * The node of the predicates sQuery ("[1][@a]"), or null when sQuery isn't a list of
	 * predicates.
	 */
	public static TElXPathNode createNode(Class<? extends TElPredicateNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		if (Tokens.isEmpty() || Tokens.get(0).Kind != SBXMLPath.tkLBracket)
			return null;
		int close = SBXMLPath.closingToken(Tokens, 0);
		if (close < 2 || Tokens.get(close).Kind != SBXMLPath.tkRBracket)
			return null;
		TElXPathNode Expr = TElOrExprNode.createNode(TElOrExprNode.class,
				sQuery.substring(Tokens.get(0).End, Tokens.get(close).Start), XPath);
		if (Expr == null)
			return null;
		TElPredicateNode result = new TElPredicateNode(XPath);
		result.m_listChields.add(Expr);
		if (close + 1 < Tokens.size())
		{
			TElXPathNode Next = createNode(c, sQuery.substring(Tokens.get(close).End), XPath);
			if (Next == null)
			{
				destroyNode(c, result);
				return null;
			}
			result.m_listChields.add(Next);
		}
		return result;
	}

	/**
	 * The nodes of List for which the expression holds, List giving the proximity positions: a
	 * number holds at the node of that position, another value when it is true.
	 */
	public final ArrayList getResList(ArrayList List)
	{
		ArrayList result = new ArrayList();
		TElXPathNode Expr = (TElXPathNode) m_listChields.getItem(0);
		for (int i = 0; i < List.getCount(); i++)
		{
			TElXMLDOMNode Node = (TElXMLDOMNode) List.getItem(i);
			Object v = SBXMLPath.evaluate(Expr, Node, List);
			if (v instanceof Double ? ((Double) v).doubleValue() == i + 1 : SBXMLPath.toBooleanValue(v))
				result.add(Node);
		}
		if (m_listChields.getCount() > 1 && result.getCount() > 0)
			return ((TElXPathNode) m_listChields.getItem(1)).getResultList(result);
		return result;
	}
}
