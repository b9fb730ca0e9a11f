package ObnoRix.XML;

import java.util.Collections;

import ObnoRix.Base.ArrayList;

/**
 * A relative location path. Each node holds one step (an axis, a node test and its
 * predicates) and the rest of the path after it; "//" stands for a descendant-or-self::node()
 * step, "." for self::node() and ".." for parent::node().
 */
public class TElRelativeLocationPathNode extends TElXPathNode
{
	static final String[] AxisNames = { "child", "descendant", "descendant-or-self", "parent", "ancestor", "ancestor-or-self",
			"following-sibling", "preceding-sibling", "following", "preceding", "attribute", "namespace", "self" };

	static final int axChild = 0;
	static final int axAncestor = 4;
	static final int axAncestorOrSelf = 5;
	static final int axPrecedingSibling = 7;
	static final int axPreceding = 9;
	static final int axAttribute = 10;
	static final int axNamespace = 11;

	/** Node tests: a name (or prefix:*, or *), node(), text(), comment(), processing-instruction(). */
	static final int ntName = 0;
	static final int ntNode = 1;
	static final int ntText = 2;
	static final int ntComment = 3;
	static final int ntPI = 4;

	protected int FAxis = axChild;
	protected int FTest = ntName;
	protected String FPrefix = "";
	protected String FLocalName = "*";
	protected String FTarget = null;
	protected TElXPathNode FPredicate;
	protected TElXPathNode FNext;

	public TElRelativeLocationPathNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 6;
	}

	/**
	 * The node of the path sQuery, or null when it isn't a relative location path.
	 */
	public static TElXPathNode createNode(Class<? extends TElRelativeLocationPathNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		java.util.ArrayList<Integer> Ops = SBXMLPath.topLevelOperators(Tokens, "/", "//");
		java.util.ArrayList<String> Steps = new java.util.ArrayList<String>();
		int from = 0;
		for (int k = 0; k <= Ops.size(); k++)
		{
			int to = k < Ops.size() ? Tokens.get(Ops.get(k)).Start : sQuery.length();
			Steps.add(sQuery.substring(from, to));
			if (k < Ops.size())
			{
				if (Tokens.get(Ops.get(k)).Text.equals("//"))
					Steps.add("descendant-or-self::node()");
				from = Tokens.get(Ops.get(k)).End;
			}
		}
		TElRelativeLocationPathNode result = null;
		for (int k = Steps.size() - 1; k >= 0; k--)
		{
			TElRelativeLocationPathNode Step = parseStep(Steps.get(k), XPath);
			if (Step == null)
			{
				destroyNode(c, result);
				return null;
			}
			if (result != null)
			{
				Step.FNext = result;
				Step.m_listChields.add(result);
			}
			result = Step;
		}
		return result;
	}

	/**
	 * The node of one step, or null when s isn't a step.
	 */
	static TElRelativeLocationPathNode parseStep(String s, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(s);
		if (Tokens.isEmpty())
			return null;
		TElRelativeLocationPathNode result = new TElRelativeLocationPathNode(XPath);
		int i = 0;
		SBXMLPath.XPathToken t = Tokens.get(0);
		if (t.Kind == SBXMLPath.tkDot || t.Kind == SBXMLPath.tkDotDot)
		{
			result.FAxis = t.Kind == SBXMLPath.tkDot ? 12 : 3;
			result.FTest = ntNode;
			i = 1;
		}
		else
		{
			if (t.Kind == SBXMLPath.tkAt)
			{
				result.FAxis = axAttribute;
				i = 1;
			}
			else if (t.Kind == SBXMLPath.tkAxisName)
			{
				result.FAxis = java.util.Arrays.asList(AxisNames).indexOf(t.Text);
				if (result.FAxis < 0 || Tokens.size() < 2 || Tokens.get(1).Kind != SBXMLPath.tkColonColon)
					return null;
				i = 2;
			}
			if (i >= Tokens.size())
				return null;
			t = Tokens.get(i);
			if (t.Kind == SBXMLPath.tkNameTest)
			{
				result.FTest = ntName;
				result.FPrefix = SBXMLCore.nsGetPrefix(t.Text);
				result.FLocalName = SBXMLCore.nsGetLocalName(t.Text);
				i++;
			}
			else if (t.Kind == SBXMLPath.tkNodeType)
			{
				int close = SBXMLPath.closingToken(Tokens, i + 1);
				if (close < 0)
					return null;
				result.FTest = t.Text.equals("node") ? ntNode : t.Text.equals("text") ? ntText : t.Text.equals("comment") ? ntComment : ntPI;
				if (close == i + 3 && result.FTest == ntPI && Tokens.get(i + 2).Kind == SBXMLPath.tkLiteral)
					result.FTarget = Tokens.get(i + 2).Text;
				else if (close != i + 2)
					return null;
				i = close + 1;
			}
			else
				return null;
		}
		if (i < Tokens.size())
		{
			if (Tokens.get(i).Kind != SBXMLPath.tkLBracket)
				return null;
			result.FPredicate = TElPredicateNode.createNode(TElPredicateNode.class, s.substring(Tokens.get(i).Start), XPath);
			if (result.FPredicate == null)
				return null;
			result.m_listChields.add(result.FPredicate);
		}
		return result;
	}

	/**
	 * Whether aNode passes the node test on the axis of the step. The principal node type is
	 * the attribute on the attribute axis, the namespace declaration on the namespace axis, and
	 * the element on the others.
	 */
	protected final boolean matches(TElXMLDOMNode aNode)
	{
		int t = aNode.getNodeType();
		switch (FTest)
		{
			case ntNode:
				return true;
			case ntText:
				return t == 3 || t == 4;
			case ntComment:
				return t == 8;
			case ntPI:
				return t == 7 && (FTarget == null || FTarget.equals(aNode.getLocalName()));
			default:
				break;
		}
		if (FAxis == axNamespace)
		{
			String p = TElXMLDOMElement.declaredPrefix(aNode);
			return p != null && (FLocalName.equals("*") || FLocalName.equals(p));
		}
		if (t != (FAxis == axAttribute ? 2 : 1))
			return false;
		if (FPrefix.length() > 0)
			return m_XPath.findNamespace(FPrefix).equals(aNode.getNamespaceURI())
					&& (FLocalName.equals("*") || FLocalName.equals(aNode.getLocalName()));
		if (FLocalName.equals("*"))
			return true;
		String ns = m_XPath == null ? "" : m_XPath.findNamespace("");
		return FLocalName.equals(aNode.getLocalName()) && (ns.length() == 0 || ns.equals(aNode.getNamespaceURI()));
	}

	/**
	 * The nodes on the axis from aNode, in the order of the axis (reverse document order for
	 * the reverse axes).
	 */
	protected final void axis(TElXMLDOMNode aNode, ArrayList aList)
	{
		switch (FAxis)
		{
			case 0:
				axis_child(aNode, aList);
				break;
			case 1:
				axis_descendant(aNode, aList);
				break;
			case 2:
				axis_descendant_or_self(aNode, aList);
				break;
			case 3:
				if (aNode instanceof TElXMLDOMAttr)
				{
					if (((TElXMLDOMAttr) aNode).getOwnerElement() != null)
						aList.add(((TElXMLDOMAttr) aNode).getOwnerElement());
				}
				else
					axis_parent(aNode, aList);
				break;
			case 4:
				axis_ancestor(aNode, aList);
				break;
			case 5:
				axis_ancestor_or_self(aNode, aList);
				break;
			case 6:
				if (!(aNode instanceof TElXMLDOMAttr))
					axis_following_sibling(aNode, aList);
				break;
			case 7:
				if (!(aNode instanceof TElXMLDOMAttr))
					axis_preceding_sibling(aNode, aList);
				break;
			case 8:
				axis_following(aNode, aList);
				break;
			case 9:
				axis_preceding(aNode, aList);
				Collections.reverse(aList);
				break;
			case 10:
				axis_attribute(aNode, aList);
				break;
			case 11:
				if (aNode.getNodeType() == 1)
					axis_namespace(aNode, aList);
				break;
			default:
				axis_self(aNode, aList);
				break;
		}
	}

	/**
	 * The nodes the path selects from the nodes of List, in document order.
	 */
	public final ArrayList getResList(ArrayList List)
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < List.getCount(); i++)
		{
			ArrayList Candidates = new ArrayList();
			axis((TElXMLDOMNode) List.getItem(i), Candidates);
			for (int k = Candidates.getCount() - 1; k >= 0; k--)
				if (!matches((TElXMLDOMNode) Candidates.getItem(k)))
					Candidates.removeAt(k);
			if (FPredicate != null && Candidates.getCount() > 0)
				Candidates = FPredicate.getResultList(Candidates);
			result.addAll(Candidates);
		}
		SBXMLPath.sortUnique(result);
		if (FNext == null)
			return result;
		return FNext.getResultList(result);
	}
}
