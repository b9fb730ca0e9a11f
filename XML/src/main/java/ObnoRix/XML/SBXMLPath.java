/*
 * tokenize turns an XPath expression into a list of XPathToken, and the parser-side helpers then
 * work on that list: topLevelOperators finds operators outside brackets and closingToken finds the
 * matching bracket. evaluate runs a TElXPathNode, copies its typed out-parameters into one of four
 * Java values (node list, Boolean, Double, String) and frees the holders. The to*Value methods
 * convert between those four by the XPath rules. The string helpers take 1-based positions and
 * read null as empty. Tokenizing relies on SBXMLCore.charProps, which fills the character table on
 * first use.
 */
package ObnoRix.XML;

import java.util.IdentityHashMap;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * Helpers of XPath: string functions with 1-based positions as the expression nodes use them,
 * the tokens of an expression (XPath 1.0, section 3.7), and the values of expressions with
 * their conversions (section 4).
 */
public final class SBXMLPath
{
	private SBXMLPath()
	{
	}

	// -------------------------------------------------------------------------------------------
	// Strings with 1-based positions

	public static int elLength(String s)
	{
		return s == null ? 0 : s.length();
	}

	/**
	 * Count characters of s from position Index (1-based); an index below 1 counts from the
	 * first character, and the copy stops at the end of s.
	 */
	public static String xElCopy(String s, int Index, int Count)
	{
		int len = elLength(s);
		// Only the start is clamped and Count is kept, so xElCopy("abc", 0, 2) gives "ab", not
		// "a".
		if (Index < 1)
			Index = 1;
		if (Count <= 0 || Index > len)
			return "";
		// The long sum cannot overflow when Count is near Integer.MAX_VALUE. For xElCopy("abcdef",
		// 2, 3), end = min(6, 1 + 3) = 4, so substring(1, 4) gives "bcd".
		int end = (int) Math.min((long) len, (long) Index - 1 + Count);
		return s.substring(Index - 1, end);
	}

	/**
	 * The position (1-based) of SubStr in s; 0 when it doesn't occur or is empty.
	 */
	public static int xElPos(String SubStr, String s)
	{
		if (elLength(SubStr) == 0 || s == null)
			return 0;
		// indexOf gives -1 when SubStr is absent, so adding 1 turns that into 0 and turns a
		// 0-based hit into its 1-based position.
		return s.indexOf(SubStr) + 1;
	}

	/**
	 * Sets the character at position Index (1-based) of s[0].
	 */
	public static void xElSetChar(String[] s, int Index, char c)
	{
		StringBuilder sb = new StringBuilder(s[0]);
		// Index must lie between 1 and the length of s[0], or setCharAt throws. The caller sees
		// the change through s[0] because a new string replaces the old one.
		sb.setCharAt(Index - 1, c);
		s[0] = sb.toString();
	}

	// -------------------------------------------------------------------------------------------
	// Tokens

	static final int tkLParen = 1;
	static final int tkRParen = 2;
	static final int tkLBracket = 3;
	static final int tkRBracket = 4;
	static final int tkDot = 5;
	static final int tkDotDot = 6;
	static final int tkAt = 7;
	static final int tkComma = 8;
	static final int tkColonColon = 9;
	/**
	 * tkNameTest covers plain and prefixed names, "prefix:*", and a '*' that stands where an
	 * operand is expected.
	 */
	static final int tkNameTest = 10;
	static final int tkNodeType = 11;
	static final int tkOperator = 12;
	static final int tkFunctionName = 13;
	static final int tkAxisName = 14;
	static final int tkLiteral = 15;
	static final int tkNumber = 16;
	static final int tkVariable = 17;

	/**
	 * A token: its kind, its text (the value for a literal) and where it starts and ends in the
	 * expression.
	 */
	static final class XPathToken
	{
		final int Kind;
		/**
		 * A literal keeps its text without the quotes and a variable its name without '$'; every
		 * other token keeps its exact characters.
		 */
		final String Text;
		/**
		 * Start and End are 0-based offsets into the expression, with End exclusive.
		 */
		final int Start;
		final int End;

		XPathToken(int aKind, String aText, int aStart, int aEnd)
		{
			Kind = aKind;
			Text = aText;
			Start = aStart;
			End = aEnd;
		}

		boolean isOperator(String aOperator)
		{
			return Kind == tkOperator && Text.equals(aOperator);
		}

		/**
		 * Whether the token can end an operand, so that an operator may follow.
		 */
		boolean endsOperand()
		{
			// topLevelOperators uses this to tell subtraction from negation: after ')' or a name,
			// '-' subtracts; after '(' or an operator it negates. Function, node-type and axis
			// names, '@' and ',' do not end an operand.
			return Kind == tkRParen || Kind == tkRBracket || Kind == tkDot || Kind == tkDotDot || Kind == tkNameTest
					|| Kind == tkLiteral || Kind == tkNumber || Kind == tkVariable;
		}
	}

	static boolean isNCNameStart(char c)
	{
		// ':' carries xcNameStart in the table, so it is excluded here. xcNCName never has it.
		return (SBXMLCore.charProps(c) & SBXMLCore.xcNameStart) != 0 && c != ':';
	}

	static boolean isNCNameChar(char c)
	{
		return (SBXMLCore.charProps(c) & SBXMLCore.xcNCName) != 0;
	}

	/**
	 * Returns the index just past the run of NCName characters from i, or i itself when none is
	 * there. Digits, '.' and '-' are NCName characters, so callers check the first character
	 * themselves.
	 */
	static int readNCName(String s, int i)
	{
		while (i < s.length() && isNCNameChar(s.charAt(i)))
			i++;
		return i;
	}

	static int skipSpaces(String s, int i)
	{
		while (i < s.length() && SBXMLCore.isXMLblank(s.charAt(i)))
			i++;
		return i;
	}

	/**
	 * Splits an expression into tokens, telling operators from names as section 3.7 does.
	 */
	static java.util.ArrayList<XPathToken> tokenize(String s)
	{
		java.util.ArrayList<XPathToken> result = new java.util.ArrayList<XPathToken>();
		int i = 0;
		int n = elLength(s);
		while (true)
		{
			i = skipSpaces(s, i);
			if (i >= n)
				return result;
			XPathToken prev = result.isEmpty() ? null : result.get(result.size() - 1);
			boolean afterOperand = prev != null && prev.Kind != tkAt && prev.Kind != tkColonColon && prev.Kind != tkLParen
					&& prev.Kind != tkLBracket && prev.Kind != tkComma && prev.Kind != tkOperator;
			char c = s.charAt(i);
			int start = i;
			switch (c)
			{
				case '(':
					result.add(new XPathToken(tkLParen, "(", i, i + 1));
					i++;
					continue;
				case ')':
					result.add(new XPathToken(tkRParen, ")", i, i + 1));
					i++;
					continue;
				case '[':
					result.add(new XPathToken(tkLBracket, "[", i, i + 1));
					i++;
					continue;
				case ']':
					result.add(new XPathToken(tkRBracket, "]", i, i + 1));
					i++;
					continue;
				case ',':
					result.add(new XPathToken(tkComma, ",", i, i + 1));
					i++;
					continue;
				case '@':
					result.add(new XPathToken(tkAt, "@", i, i + 1));
					i++;
					continue;
				case '|':
				case '+':
				case '=':
				case '-':
					result.add(new XPathToken(tkOperator, String.valueOf(c), i, i + 1));
					i++;
					continue;
				case '/':
				case '<':
				case '>':
				case '!':
				{
					String op = String.valueOf(c);
					// Two-character operators are joined: "//", "<=", ">=" and "!=". So "a!=b"
					// gives one "!=" token, and a '!' with no '=' after it is rejected.
					if (i + 1 < n && ((c == '/' && s.charAt(i + 1) == '/') || (c != '/' && s.charAt(i + 1) == '=')))
						op = op + s.charAt(i + 1);
					if (op.equals("!"))
						throw new EElXMLPathError(725081, "Invalid XPath expression: \"!\" at " + i);
					result.add(new XPathToken(tkOperator, op, i, i + op.length()));
					i += op.length();
					continue;
				}
				case ':':
					if (i + 1 < n && s.charAt(i + 1) == ':')
					{
						result.add(new XPathToken(tkColonColon, "::", i, i + 2));
						i += 2;
						continue;
					}
					throw new EElXMLPathError(725081, "Invalid XPath expression: \":\" at " + i);
				case '"':
				case '\'':
				{
					// Literals have no escapes and end at the next quote of the same kind.
					// "'it''s'" therefore gives the two literals "it" and "s".
					int e = s.indexOf(c, i + 1);
					if (e < 0)
						throw new EElXMLPathError(725081, "Invalid XPath expression: unterminated literal");
					result.add(new XPathToken(tkLiteral, s.substring(i + 1, e), i, e + 1));
					i = e + 1;
					continue;
				}
				case '*':
					result.add(new XPathToken(afterOperand ? tkOperator : tkNameTest, "*", i, i + 1));
					i++;
					continue;
				case '$':
				{
					int e = readNCName(s, i + 1);
					// e < n - 1 keeps e + 1 inside s. A prefix is taken only when a name-start
					// character follows the colon, so "$p:x" gives the variable text "p:x".
					if (e < n - 1 && s.charAt(e) == ':' && isNCNameStart(s.charAt(e + 1)))
						e = readNCName(s, e + 1);
					if (e == i + 1)
						throw new EElXMLPathError(725081, "Invalid XPath expression: variable name expected at " + i);
					result.add(new XPathToken(tkVariable, s.substring(i + 1, e), i, e));
					i = e;
					continue;
				}
				default:
					break;
			}
			// A '.' followed by a digit starts a number such as ".5"; otherwise it is '.' or '..'.
			if (c == '.' && !(i + 1 < n && Character.isDigit(s.charAt(i + 1))))
			{
				boolean dd = i + 1 < n && s.charAt(i + 1) == '.';
				result.add(new XPathToken(dd ? tkDotDot : tkDot, dd ? ".." : ".", i, i + (dd ? 2 : 1)));
				i += dd ? 2 : 1;
				continue;
			}
			// A number is digits with at most one '.', with no sign or exponent, since a leading
			// '-' is its own operator token. "1.2.3" gives "1.2" and then ".3".
			if (c == '.' || (c >= '0' && c <= '9'))
			{
				while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9')
					i++;
				if (i < n && s.charAt(i) == '.')
				{
					i++;
					while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9')
						i++;
				}
				result.add(new XPathToken(tkNumber, s.substring(start, i), start, i));
				continue;
			}
			if (!isNCNameStart(c))
				throw new EElXMLPathError(725081, "Invalid XPath expression: \"" + c + "\" at " + i);
			int e = readNCName(s, i);
			String name = s.substring(i, e);
			// "a and b" gives name test, operator, name test; "and" at the start of an expression
			// stays a name test.
			if (afterOperand)
			{
				if (!name.equals("and") && !name.equals("or") && !name.equals("mod") && !name.equals("div"))
					throw new EElXMLPathError(725081, "Invalid XPath expression: operator expected at " + i);
				result.add(new XPathToken(tkOperator, name, i, e));
				i = e;
				continue;
			}
			if (e + 1 < n && s.charAt(e) == ':' && s.charAt(e + 1) == '*')
			{
				result.add(new XPathToken(tkNameTest, s.substring(i, e + 2), i, e + 2));
				i = e + 2;
				continue;
			}
			// A colon joins a QName such as "xs:int" only when a name-start character follows it.
			// In "child::x" the second ':' is not a start, so "child" ends here and '::' comes
			// next.
			if (e + 1 < n && s.charAt(e) == ':' && isNCNameStart(s.charAt(e + 1)))
			{
				e = readNCName(s, e + 1);
				name = s.substring(i, e);
			}
			// The next non-blank character decides the kind, so "count (x)" still gives
			// tkFunctionName. "node(" gives tkNodeType, "child ::" gives tkAxisName, and anything
			// else leaves a name test.
			int next = skipSpaces(s, e);
			int kind = tkNameTest;
			if (next < n && s.charAt(next) == '(')
				kind = name.equals("comment") || name.equals("text") || name.equals("processing-instruction") || name.equals("node")
						? tkNodeType : tkFunctionName;
			else if (next + 1 < n && s.charAt(next) == ':' && s.charAt(next + 1) == ':')
				kind = tkAxisName;
			result.add(new XPathToken(kind, name, i, e));
			i = e;
		}
	}

	/**
	 * The indexes of the tokens outside parentheses and brackets that are one of the operators.
	 * A '-' counts only as a binary operator, after an operand.
	 */
	static java.util.ArrayList<Integer> topLevelOperators(java.util.ArrayList<XPathToken> aTokens, String... aOperators)
	{
		// Parentheses and brackets share one depth count, so operators inside predicates and calls
		// are skipped. For "a[b=1]=c" only index 6, the second '=', is returned. For "-a - b" only
		// index 2 is returned, because the first '-' has no operand before it.
		java.util.ArrayList<Integer> result = new java.util.ArrayList<Integer>();
		int depth = 0;
		for (int i = 0; i < aTokens.size(); i++)
		{
			XPathToken t = aTokens.get(i);
			if (t.Kind == tkLParen || t.Kind == tkLBracket)
				depth++;
			else if (t.Kind == tkRParen || t.Kind == tkRBracket)
				depth--;
			else if (depth == 0 && t.Kind == tkOperator)
				for (String op : aOperators)
					if (t.Text.equals(op) && (!op.equals("-") || (i > 0 && aTokens.get(i - 1).endsOperand())))
						result.add(i);
		}
		return result;
	}

	/**
	 * The index of the token that closes the parenthesis or bracket opened at aOpen, or -1.
	 */
	static int closingToken(java.util.ArrayList<XPathToken> aTokens, int aOpen)
	{
		// For "f(a[1])" with aOpen = 1, depth runs 1, 2, 1, 0 and index 6 is returned. -1 means
		// the group never closes.
		int depth = 0;
		for (int i = aOpen; i < aTokens.size(); i++)
		{
			int k = aTokens.get(i).Kind;
			if (k == tkLParen || k == tkLBracket)
				depth++;
			else if (k == tkRParen || k == tkRBracket)
			{
				depth--;
				if (depth == 0)
					return i;
			}
		}
		return -1;
	}

	static EElXMLPathError syntaxError(String aQuery)
	{
		// The error is returned, not thrown; the caller throws it.
		return new EElXMLPathError(725081, "Invalid XPath expression: " + aQuery);
	}

	// -------------------------------------------------------------------------------------------
	// Values

	/**
	 * The string-value of a node: the text of the descendants for an element, document or
	 * fragment, else the node value.
	 */
	static String nodeStringValue(TElXMLDOMNode aNode)
	{
		int t = aNode.getNodeType();
		// DOM node type numbers: 1 element, 9 document, 11 document fragment. Attributes, text,
		// comments and the rest give their node value.
		if (t == 1 || t == 9 || t == 11)
		{
			StringBuilder sb = new StringBuilder();
			TElXMLDOMElement.appendText(aNode, sb);
			return sb.toString();
		}
		return aNode.getNodeValue();
	}

	/**
	 * A number from a string: optional whitespace, an optional minus and a number; else NaN.
	 */
	static double parseNumber(String s)
	{
		String t = s == null ? "" : s.trim();
		// "12", "-3." and ".5" pass. "+1", "1e3", "", "Infinity" and "NaN" give NaN, although
		// Double.parseDouble would accept some of them.
		if (!t.matches("-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)"))
			return Double.NaN;
		return Double.parseDouble(t);
	}

	static String numberToString(double v)
	{
		if (Double.isNaN(v))
			return "NaN";
		if (Double.isInfinite(v))
			return v > 0 ? "Infinity" : "-Infinity";
		TElNumber n = new TElNumber();
		n.setReal(v);
		// -0.0 == 0 is true, so both zeros give "0" without a sign.
		if (v == 0)
			return "0";
		// The string is built from TElNumber's sign, integer digits and fraction digits, never
		// from Double.toString. An empty integer part is written "0", and an empty fraction drops
		// the point.
		return (n.m_bIsNegatif ? "-" : "") + (n.m_sInt.length() == 0 ? "0" : n.m_sInt)
				+ (n.m_sFraction.length() == 0 ? "" : "." + n.m_sFraction);
	}

	/**
	 * The value of an expression: an ArrayList of nodes, a Boolean, a Double or a String.
	 */
	static Object evaluate(TElXPathNode aExpr, TElXMLDOMNode aContext, ArrayList aList)
	{
		// getResult writes through one-element arrays, and Type[0] says which holder has the
		// value.
		int[] Type = new int[1];
		ArrayList[] Nodes = new ArrayList[1];
		TElBoolean[] Bool = new TElBoolean[1];
		TElNumber[] Number = new TElNumber[1];
		TElString[] Str = new TElString[1];
		aExpr.getResult(aContext, aList, Type, Nodes, Bool, Number, Str);
		// The TElBoolean, TElNumber and TElString are freed in finally once their values are
		// copied, even when a missing node set throws. The node list is returned, not freed.
		try
		{
			// 0 is a node set, 1 a boolean, 2 a number, and any other type a string. A null or NaN
			// boolean reads as false, a null number as NaN, and a null or NaN string as "".
			switch (Type[0])
			{
				case 0:
					if (Nodes[0] == null)
						throw new EElXMLPathError(725082, "Invalid node type");
					return Nodes[0];
				case 1:
					return Boolean.valueOf(Bool[0] != null && !Bool[0].isNaN() && Bool[0].getValue());
				case 2:
					return Double.valueOf(Number[0] == null ? Double.NaN : Number[0].getReal());
				default:
					return Str[0] == null || Str[0].isNaN() ? "" : Str[0].getValue();
			}
		}
		finally
		{
			free(Bool[0]);
			free(Number[0]);
			free(Str[0]);
		}
	}

	static void free(TObject aObject)
	{
		// Only the holder matching the result type need be set, so the others may still be null
		// here.
		if (aObject != null)
			aObject.Free();
	}

	static String toStringValue(Object aValue)
	{
		if (aValue instanceof ArrayList)
		{
			ArrayList l = (ArrayList) aValue;
			// Only the item at index 0 is used, so the order of the list decides the result; an
			// empty set gives "".
			return l.getCount() == 0 ? "" : nodeStringValue((TElXMLDOMNode) l.getItem(0));
		}
		if (aValue instanceof Boolean)
			return ((Boolean) aValue).booleanValue() ? "true" : "false";
		if (aValue instanceof Double)
			return numberToString(((Double) aValue).doubleValue());
		// Anything that is not one of the other three types is cast to String, and a value of
		// another class throws ClassCastException.
		return (String) aValue;
	}

	static double toNumberValue(Object aValue)
	{
		if (aValue instanceof Double)
			return ((Double) aValue).doubleValue();
		if (aValue instanceof Boolean)
			return ((Boolean) aValue).booleanValue() ? 1 : 0;
		// Node sets and strings go through their string value, so text " 42 " gives 42 and "abc"
		// gives NaN.
		return parseNumber(toStringValue(aValue));
	}

	static boolean toBooleanValue(Object aValue)
	{
		if (aValue instanceof ArrayList)
			return ((ArrayList) aValue).getCount() > 0;
		if (aValue instanceof Boolean)
			return ((Boolean) aValue).booleanValue();
		if (aValue instanceof Double)
		{
			double d = ((Double) aValue).doubleValue();
			// Both zeros and NaN are false.
			return d != 0 && !Double.isNaN(d);
		}
		// Any non-empty string is true, including "false".
		return ((String) aValue).length() > 0;
	}

	static String evalString(TElXPathNode aExpr, TElXMLDOMNode aContext, ArrayList aList)
	{
		return toStringValue(evaluate(aExpr, aContext, aList));
	}

	static double evalNumber(TElXPathNode aExpr, TElXMLDOMNode aContext, ArrayList aList)
	{
		return toNumberValue(evaluate(aExpr, aContext, aList));
	}

	static boolean evalBoolean(TElXPathNode aExpr, TElXMLDOMNode aContext, ArrayList aList)
	{
		return toBooleanValue(evaluate(aExpr, aContext, aList));
	}

	/**
	 * The node set an expression gives; EElXMLPathError for another value.
	 */
	static ArrayList evalNodeSet(TElXPathNode aExpr, TElXMLDOMNode aContext, ArrayList aList)
	{
		Object v = evaluate(aExpr, aContext, aList);
		// Values of other types are not converted into node sets; they are rejected.
		if (!(v instanceof ArrayList))
			throw new EElXMLPathError(725082, "Node set expected");
		return (ArrayList) v;
	}

	/**
	 * Sorts aList in document order and drops the nodes that occur more than once.
	 */
	static void sortUnique(ArrayList aList)
	{
		// Walking from the end removes the earlier copy of a node seen later, and the indexes
		// still to visit stay valid. Matching is by identity, so two distinct nodes with equal
		// content both stay.
		IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
		for (int i = aList.getCount() - 1; i >= 0; i--)
			if (seen.put(aList.getItem(i), Boolean.TRUE) != null)
				aList.removeAt(i);
		aList.sort(new TNodesSortFunc());
	}

	static TElNumber newNumber(double aValue)
	{
		// As with the numbers evaluate frees, the returned object must be freed with Free once it
		// is no longer used.
		TElNumber result = new TElNumber();
		result.setReal(aValue);
		return result;
	}
}
