package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

/**
 * An absolute location path: "/" alone selects the root of the context node's tree (the
 * document for a node of a document); "/path" and "//path" go on from there.
 */
public class TElAbsoluteLocationPathNode extends TElXPathNode
{
	public TElAbsoluteLocationPathNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 5;
	}

	public static TElXPathNode createNode(Class<? extends TElAbsoluteLocationPathNode> c, String sQuery, TElXPath XPath)
	{
		String s = sQuery.trim();
		String Rest;
		if (s.startsWith("//"))
			Rest = "descendant-or-self::node()/" + s.substring(2);
		else
			Rest = s.substring(1).trim();
		TElAbsoluteLocationPathNode result = new TElAbsoluteLocationPathNode(XPath);
		if (Rest.length() > 0)
		{
			TElXPathNode Path = TElRelativeLocationPathNode.createNode(TElRelativeLocationPathNode.class, Rest, XPath);
			if (Path == null)
			{
				destroyNode(c, result);
				return null;
			}
			result.m_listChields.add(Path);
		}
		return result;
	}

	public final ArrayList getResList(ArrayList List)
	{
		ArrayList Roots = new ArrayList();
		for (int i = 0; i < List.getCount(); i++)
		{
			TElXMLDOMNode Node = (TElXMLDOMNode) List.getItem(i);
			for (TElXMLDOMNode up = TNodesSortFunc.up(Node); up != null; up = TNodesSortFunc.up(up))
				Node = up;
			if (!Roots.contains(Node))
				Roots.add(Node);
		}
		if (m_listChields.getCount() == 0)
			return Roots;
		return ((TElXPathNode) m_listChields.getItem(0)).getResultList(Roots);
	}
}
