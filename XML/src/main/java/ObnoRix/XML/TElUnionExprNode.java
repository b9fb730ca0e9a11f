package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

/**
 * A union of node sets ("|"): the nodes of all operands, each once, in document order. The
 * query of TElXPath is read as one.
 */
public class TElUnionExprNode extends TElXPathNode
{
	public TElUnionExprNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 2;
	}

	/**
	 * This node when sQuery has '|' outside parentheses and brackets, else the node of the path
	 * expression. A query that isn't an expression raises EElXMLPathError.
	 */
	public static TElXPathNode createNode(Class<? extends TElUnionExprNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		java.util.ArrayList<Integer> Ops = SBXMLPath.topLevelOperators(Tokens, "|");
		TElXPathNode result;
		if (Ops.isEmpty())
			result = TElPathExprNode.createNode(TElPathExprNode.class, sQuery, XPath);
		else
		{
			result = new TElUnionExprNode(XPath);
			int from = 0;
			for (int k = 0; k <= Ops.size(); k++)
			{
				int to = k < Ops.size() ? Tokens.get(Ops.get(k)).Start : sQuery.length();
				TElXPathNode Node = TElPathExprNode.createNode(TElPathExprNode.class, sQuery.substring(from, to), XPath);
				if (Node == null)
				{
					destroyNode(c, result);
					result = null;
					break;
				}
				result.m_listChields.add(Node);
				if (k < Ops.size())
					from = Tokens.get(Ops.get(k)).End;
			}
		}
		if (result == null)
			throw SBXMLPath.syntaxError(sQuery);
		return result;
	}

	public final ArrayList getResList(ArrayList List)
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < m_listChields.getCount(); i++)
		{
			ArrayList Part = ((TElXPathNode) m_listChields.getItem(i)).getResultList(List);
			if (Part == null)
				throw new EElXMLPathError(725082, "Node set expected");
			result.addAll(Part);
		}
		SBXMLPath.sortUnique(result);
		return result;
	}
}
