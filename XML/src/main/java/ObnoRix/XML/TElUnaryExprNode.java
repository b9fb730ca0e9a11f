package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

/**
 * A unary minus: the negated number of its operand.
 */
public class TElUnaryExprNode extends TElXPathNode
{
	public TElUnaryExprNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 15;
	}

	/**
	 * This node when sQuery starts with '-', else the node of the union expression.
	 */
	public static TElXPathNode createNode(Class<? extends TElUnaryExprNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		if (Tokens.isEmpty() || !Tokens.get(0).isOperator("-"))
			return TElUnionExprNode.createNode(TElUnionExprNode.class, sQuery, XPath);
		TElXPathNode Node = createNode(c, sQuery.substring(Tokens.get(0).End), XPath);
		if (Node == null)
			return null;
		TElUnaryExprNode result = new TElUnaryExprNode(XPath);
		result.m_listChields.add(Node);
		return result;
	}

	public final TElNumber getResNumber(TElXMLDOMNode Context, ArrayList List)
	{
		return SBXMLPath.newNumber(-SBXMLPath.evalNumber((TElXPathNode) m_listChields.getItem(0), Context, List));
	}
}
