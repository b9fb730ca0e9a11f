package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

/**
 * A path expression: a location path, a filter expression, or a filter expression followed by
 * a relative location path ("$nodes/a", "id('x')//b"). Only the last is a node of this class;
 * its children are the filter expression and the relative location path.
 */
public class TElPathExprNode extends TElXPathNode
{
	public TElPathExprNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 3;
	}

	/**
	 * The node of sQuery, or null when it isn't a path expression.
	 */
	public static TElXPathNode createNode(Class<? extends TElPathExprNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		if (Tokens.isEmpty())
			return null;
		SBXMLPath.XPathToken First = Tokens.get(0);
		if (First.isOperator("/") || First.isOperator("//"))
			return TElAbsoluteLocationPathNode.createNode(TElAbsoluteLocationPathNode.class, sQuery, XPath);
		int k = First.Kind;
		if (k != SBXMLPath.tkVariable && k != SBXMLPath.tkLParen && k != SBXMLPath.tkLiteral && k != SBXMLPath.tkNumber
				&& k != SBXMLPath.tkFunctionName)
			return TElRelativeLocationPathNode.createNode(TElRelativeLocationPathNode.class, sQuery, XPath);
		String[] Tail = new String[] { "" };
		TElXPathNode Filter = TElFilterExprNode.createNode(TElFilterExprNode.class, sQuery, Tail, XPath);
		if (Filter == null || Tail[0] == null || Tail[0].trim().length() == 0)
			return Filter;
		String Rest = Tail[0].trim();
		Rest = Rest.startsWith("//") ? "descendant-or-self::node()/" + Rest.substring(2) : Rest.substring(1);
		TElXPathNode Path = TElRelativeLocationPathNode.createNode(TElRelativeLocationPathNode.class, Rest, XPath);
		if (Path == null)
		{
			destroyNode(c, Filter);
			return null;
		}
		TElPathExprNode result = new TElPathExprNode(XPath);
		result.m_listChields.add(Filter);
		result.m_listChields.add(Path);
		return result;
	}

	public final ArrayList getResList(ArrayList List)
	{
		ArrayList Start = ((TElXPathNode) m_listChields.getItem(0)).getResultList(List);
		if (Start == null)
			return null;
		return ((TElXPathNode) m_listChields.getItem(1)).getResultList(Start);
	}
}
