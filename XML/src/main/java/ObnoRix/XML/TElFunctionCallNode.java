/*
 * Parses a call "name(arg, ...)" into one child per argument, each parsed as a full or-expression,
 * and evaluates it by dispatching on the name. For a core function the argument count is checked
 * first, then the arguments are evaluated through the SBXMLPath helpers and handed to the matching
 * *_func method; the value goes into the one output slot of its type, and iType tells the caller
 * which slot to read. TElString and TElNumber wrappers made for arguments are freed once the
 * function has returned. Any other name goes to the XPath's OnCustomFunction handler, whose result
 * is always taken as a node set.
 */
package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

/**
 * A function call: the functions of the XPath 1.0 core library, and others through the
 * OnCustomFunction handler of the TElXPath. The children are the arguments.
 */
public class TElFunctionCallNode extends TElXPathNode
{
	/**
	 * The name token as written. The switch in getResultLocal matches it, and the error messages
	 * quote it.
	 */
	protected String FName = "";

	public TElFunctionCallNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 20;
	}

	/**
	 * The node of the call sQuery ("name(arg, ...)"), or null when it isn't one.
	 */
	public static TElXPathNode createNode(Class<? extends TElFunctionCallNode> c, String sQuery, TElXPath XPath)
	{
		java.util.ArrayList<SBXMLPath.XPathToken> Tokens = SBXMLPath.tokenize(sQuery);
		// Accepts sQuery only when token 0 is a function name, token 1 is "(" and the parenthesis
		// closing token 1 is the last token. So "f(a) + 1" is rejected here and left to the
		// operator levels, and fewer than three tokens means there is no closing ")".
		if (Tokens.size() < 3 || Tokens.get(0).Kind != SBXMLPath.tkFunctionName || Tokens.get(1).Kind != SBXMLPath.tkLParen
				|| SBXMLPath.closingToken(Tokens, 1) != Tokens.size() - 1)
			return null;
		TElFunctionCallNode result = new TElFunctionCallNode(XPath);
		result.FName = Tokens.get(0).Text;
		int last = Tokens.size() - 1;
		// Exactly three tokens is "name()": a call with no arguments and no children.
		if (last == 2)
			return result;
		// depth counts the parentheses and brackets open inside the argument list. The final ")"
		// is not counted down (i < last), so a comma splits arguments only at the top level.
		int depth = 0;
		int from = Tokens.get(1).End;
		for (int i = 2; i <= last; i++)
		{
			SBXMLPath.XPathToken t = Tokens.get(i);
			if (t.Kind == SBXMLPath.tkLParen || t.Kind == SBXMLPath.tkLBracket)
				depth++;
			else if ((t.Kind == SBXMLPath.tkRParen || t.Kind == SBXMLPath.tkRBracket) && i < last)
				depth--;
			// Trace for "concat(f(a, b), c)": the comma at depth 1 is skipped, the comma after ")"
			// at depth 0 cuts "f(a, b)", and the last ")" cuts "c".
			if (i == last || (depth == 0 && t.Kind == SBXMLPath.tkComma))
			{
				// The argument text runs from the end of the previous "(" or comma to the start of
				// this comma or the final ")". If any argument fails to parse, the partly built
				// node is destroyed and null returned.
				TElXPathNode Arg = TElOrExprNode.createNode(TElOrExprNode.class, sQuery.substring(from, t.Start), XPath);
				if (Arg == null)
				{
					destroyNode(c, result);
					return null;
				}
				result.m_listChields.add(Arg);
				from = t.End;
			}
		}
		return result;
	}

	protected final TElXPathNode arg(int Index)
	{
		return (TElXPathNode) m_listChields.getItem(Index);
	}

	protected final void checkArgs(int Min, int Max)
	{
		int n = m_listChields.getCount();
		// Runs before any argument is evaluated, so a wrong count throws EElXMLPathError 725084
		// without evaluating anything.
		if (n < Min || n > Max)
			throw new EElXMLPathError(725084, "Wrong number of arguments of " + FName + "()");
	}

	/**
	 * The caller owns the wrapper and frees it after use.
	 */
	static TElString newString(String Value)
	{
		TElString result = new TElString();
		result.m_sValue = Value;
		return result;
	}

	/**
	 * The string of argument Index, or of the context node when the call has no arguments.
	 */
	protected final String stringArg(int Index, TElXMLDOMNode Context, ArrayList InList)
	{
		// With the call having no argument at Index, the context node's string-value is used, as
		// string() and string-length() do.
		if (m_listChields.getCount() <= Index)
			return SBXMLPath.nodeStringValue(Context);
		return SBXMLPath.evalString(arg(Index), Context, InList);
	}

	/**
	 * The node set of argument Index in document order, or the context node alone when the call
	 * has no arguments.
	 */
	protected final ArrayList nodesArg(int Index, TElXMLDOMNode Context, ArrayList InList)
	{
		if (m_listChields.getCount() <= Index)
		{
			ArrayList result = new ArrayList();
			result.add(Context);
			return result;
		}
		ArrayList result = SBXMLPath.evalNodeSet(arg(Index), Context, InList);
		// Puts the set in document order without duplicates, so name-like functions see the first
		// node in document order first.
		SBXMLPath.sortUnique(result);
		return result;
	}

	/**
	 * Works out the call with Context as the context node and InList as the context node list,
	 * and puts the value in the output of its type (0 node set, 1 boolean, 2 number, 3 string).
	 */
	public final void getResultLocal(TElXMLDOMNode Context, ArrayList InList, int[] iType, ArrayList[] List,
			TElBoolean[] Boolean, TElNumber[] Number, TElString[] sString)
	{
		switch (FName)
		{
			case "last":
				checkArgs(0, 0);
				iType[0] = 2;
				Number[0] = last_func(InList);
				return;
			case "position":
				checkArgs(0, 0);
				iType[0] = 2;
				Number[0] = position_func(Context, InList);
				return;
			case "count":
				checkArgs(1, 1);
				iType[0] = 2;
				Number[0] = count_func(nodesArg(0, Context, InList));
				return;
			case "id":
			{
				checkArgs(1, 1);
				// A node-set argument contributes the string-value of each node; any other value
				// is converted to one string. Either way the text is split on whitespace, so id("a
				// b") looks up "a" and "b" separately.
				Object v = SBXMLPath.evaluate(arg(0), Context, InList);
				StringBuilder ids = new StringBuilder();
				if (v instanceof ArrayList)
					for (int i = 0; i < ((ArrayList) v).getCount(); i++)
						ids.append(' ').append(SBXMLPath.nodeStringValue((TElXMLDOMNode) ((ArrayList) v).getItem(i)));
				else
					ids.append(SBXMLPath.toStringValue(v));
				ArrayList result = new ArrayList();
				for (String id : ids.toString().trim().split("\\s+"))
					if (id.length() > 0)
					{
						TElString s = newString(id);
						result.addAll(id_func(Context, s));
						// Each lookup's wrapper is freed at once; the merged nodes are then sorted
						// and made unique.
						s.Free();
					}
				SBXMLPath.sortUnique(result);
				iType[0] = 0;
				List[0] = result;
				return;
			}
			case "local-name":
			case "namespace-uri":
			case "name":
			{
				checkArgs(0, 1);
				ArrayList Nodes = nodesArg(0, Context, InList);
				iType[0] = 3;
				// An empty node set gives "" without calling the name functions.
				if (Nodes.getCount() == 0)
					sString[0] = newString("");
				else if (FName.equals("local-name"))
					sString[0] = local_name_func(Context, Nodes);
				else if (FName.equals("namespace-uri"))
					sString[0] = namespace_uri_func(Context, Nodes);
				else
					sString[0] = name_func(Context, Nodes);
				return;
			}
			case "string":
				checkArgs(0, 1);
				iType[0] = 3;
				sString[0] = newString(stringArg(0, Context, InList));
				return;
			case "concat":
			{
				// Fewer than two arguments always fails through checkArgs(2, 2); there is no upper
				// bound.
				if (m_listChields.getCount() < 2)
					checkArgs(2, 2);
				ArrayList Parts = new ArrayList();
				for (int i = 0; i < m_listChields.getCount(); i++)
					Parts.add(newString(stringArg(i, Context, InList)));
				iType[0] = 3;
				sString[0] = concat_func(Parts);
				for (int i = 0; i < Parts.getCount(); i++)
					((TElString) Parts.getItem(i)).Free();
				return;
			}
			case "starts-with":
			case "contains":
			case "substring-before":
			case "substring-after":
			{
				checkArgs(2, 2);
				TElString a = newString(stringArg(0, Context, InList));
				TElString b = newString(stringArg(1, Context, InList));
				if (FName.equals("starts-with") || FName.equals("contains"))
				{
					iType[0] = 1;
					Boolean[0] = FName.equals("contains") ? contains_func(a, b) : starts_with_func(a, b);
				}
				else
				{
					iType[0] = 3;
					sString[0] = FName.equals("substring-before") ? substring_before_func(a, b) : substring_after_func(a, b);
				}
				a.Free();
				b.Free();
				return;
			}
			case "substring":
			{
				checkArgs(2, 3);
				TElString s = newString(stringArg(0, Context, InList));
				TElNumber From = SBXMLPath.newNumber(SBXMLPath.evalNumber(arg(1), Context, InList));
				// Count stays null when the third argument is absent and is passed that way to
				// substring_func.
				TElNumber Count = m_listChields.getCount() > 2 ? SBXMLPath.newNumber(SBXMLPath.evalNumber(arg(2), Context, InList)) : null;
				iType[0] = 3;
				sString[0] = substring_func(s, From, Count);
				s.Free();
				From.Free();
				SBXMLPath.free(Count);
				return;
			}
			case "string-length":
			case "normalize-space":
			{
				checkArgs(0, 1);
				TElString s = newString(stringArg(0, Context, InList));
				if (FName.equals("string-length"))
				{
					iType[0] = 2;
					Number[0] = string_length_func(Context, s);
				}
				else
				{
					iType[0] = 3;
					sString[0] = normalize_space_func(Context, s);
				}
				s.Free();
				return;
			}
			case "translate":
			{
				checkArgs(3, 3);
				TElString a = newString(stringArg(0, Context, InList));
				TElString b = newString(stringArg(1, Context, InList));
				TElString d = newString(stringArg(2, Context, InList));
				iType[0] = 3;
				sString[0] = translate_func(a, b, d);
				a.Free();
				b.Free();
				d.Free();
				return;
			}
			case "boolean":
			case "not":
				checkArgs(1, 1);
				iType[0] = 1;
				// Compares the argument's boolean with whether the name is "boolean". For not(0):
				// false == false is true, so true_func is used; for boolean(0): false == true is
				// false.
				Boolean[0] = SBXMLPath.evalBoolean(arg(0), Context, InList) == FName.equals("boolean") ? true_func() : false_func();
				return;
			case "true":
				checkArgs(0, 0);
				iType[0] = 1;
				Boolean[0] = true_func();
				return;
			case "false":
				checkArgs(0, 0);
				iType[0] = 1;
				Boolean[0] = false_func();
				return;
			case "lang":
			{
				checkArgs(1, 1);
				TElString s = newString(stringArg(0, Context, InList));
				iType[0] = 1;
				Boolean[0] = lang_func(Context, s);
				s.Free();
				return;
			}
			case "number":
				checkArgs(0, 1);
				iType[0] = 2;
				// With no argument, the context node's string-value is parsed as a number.
				Number[0] = SBXMLPath.newNumber(m_listChields.getCount() == 0 ? SBXMLPath.parseNumber(SBXMLPath.nodeStringValue(Context))
						: SBXMLPath.evalNumber(arg(0), Context, InList));
				return;
			case "sum":
			{
				checkArgs(1, 1);
				ArrayList Nodes = nodesArg(0, Context, InList);
				double v = 0;
				// Each node's string-value is parsed and added, in document order.
				for (int i = 0; i < Nodes.getCount(); i++)
					v += SBXMLPath.parseNumber(SBXMLPath.nodeStringValue((TElXMLDOMNode) Nodes.getItem(i)));
				iType[0] = 2;
				Number[0] = SBXMLPath.newNumber(v);
				return;
			}
			case "floor":
			case "ceiling":
			case "round":
			{
				checkArgs(1, 1);
				TElNumber n = SBXMLPath.newNumber(SBXMLPath.evalNumber(arg(0), Context, InList));
				iType[0] = 2;
				Number[0] = FName.equals("floor") ? floor_func(n) : FName.equals("ceiling") ? ceiling_func(n) : round_func(n);
				n.Free();
				return;
			}
			default:
				break;
		}
		ArrayList[] Result = new ArrayList[1];
		// The handler runs only when the node belongs to an XPath that has the handler assigned. A
		// handler that leaves Result[0] null makes the name an unknown function.
		if (m_XPath != null && m_XPath.FOnCustomFunction.method.code != null)
			m_XPath.FOnCustomFunction.invoke(m_XPath, FName, Result);
		if (Result[0] == null)
			throw new EElXMLPathError(725084, "Unknown function " + FName + "()");
		iType[0] = 0;
		List[0] = Result[0];
	}
}
