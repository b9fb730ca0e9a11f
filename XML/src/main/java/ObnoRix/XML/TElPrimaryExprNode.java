package ObnoRix.XML;

/**
 * The primary expressions: a variable reference, an expression in parentheses, a literal, a
 * number or a function call. createNode gives the node of the one that sQuery is.
 */
public class TElPrimaryExprNode extends TElXPathNode
{
	public TElPrimaryExprNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 16;
	}

	/**
	 * The node of sQuery, or null when it isn't a primary expression.
	 */
	public static TElXPathNode createNode(Class<? extends TElPrimaryExprNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		if (Tokens.isEmpty())
			return null;
		SBXMLPath.XPathToken t = Tokens.get(0);
		switch (t.Kind)
		{
			case SBXMLPath.tkVariable:
			{
				if (Tokens.size() != 1)
					return null;
				TElVariableReferenceNode result = new TElVariableReferenceNode(XPath);
				result.FName = t.Text;
				return result;
			}
			case SBXMLPath.tkLiteral:
			{
				if (Tokens.size() != 1)
					return null;
				TElLiteralNode result = new TElLiteralNode(XPath);
				result.sLiteral = t.Text;
				return result;
			}
			case SBXMLPath.tkNumber:
				return Tokens.size() != 1 ? null : TElNumberNode.createNode(TElNumberNode.class, t.Text, XPath);
			case SBXMLPath.tkLParen:
			{
				if (SBXMLPath.closingToken(Tokens, 0) != Tokens.size() - 1 || Tokens.size() < 3)
					return null;
				return TElOrExprNode.createNode(TElOrExprNode.class,
						sQuery.substring(t.End, Tokens.get(Tokens.size() - 1).Start), XPath);
			}
			case SBXMLPath.tkFunctionName:
				return TElFunctionCallNode.createNode(TElFunctionCallNode.class, sQuery, XPath);
			default:
				return null;
		}
	}
}
