/*
 * Parses an expression string into a tree of expression nodes and evaluates that tree on demand.
 * setExpression stores the text, drops the old tree and calls prepare at once, which parses from
 * position 1 with no terminators and the loosest limit 100. getResult parses again whenever no
 * tree exists, then asks the root for its value. parse and its static helpers share a ParseFrame
 * whose CurrPos is a one-element array, so each helper advances the same 1-based cursor that
 * callers and recursive calls then read.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

public class TElCustomExpressionEvaluator extends TSBBaseObject
{

	public void setExpression(String Value)
	{
		// A non-zero result means the strings differ, so setting the same text keeps the parsed
		// tree; a parse error thrown here leaves the new text stored and FRoot null.
		if (system.fpc_unicodestr_compare_equal(FExpression, Value) != 0)
		{
			FExpression = Value;
			FRoot = null;
			prepare();
		}
	}

	protected void prepare()
	{
		TElCustomExpNode Node;

		// A one-element array lets parse and every helper move one shared position by reference.
		int[] StartPos = new int[] { 1 };

		prepare_frame stackframe = new prepare_frame();
		stackframe.owner = this;
		// Empty Terms means only the end of the text ends the parse.
		Node = parse(stackframe, FExpression, StartPos, "", (byte)100);
		FRoot = Node;
	}

	/**
	 * Reads one operand (prefix operation, name, call, group, quoted string or number), then folds
	 * in binary operators while their precedence is at most Precedence. Lower numbers bind
	 * tighter: for x op y op z, y is parsed with limit p-1, so the second op (also p) stops it and
	 * gives (x op y) op z.
	 */
	public static final TElCustomExpNode parse(
			prepare_frame parentFrame,
			String Str,
			int[] CurrPos,
			String Terms,
			byte Precedence)
	{
		int TempPos;
		String Name;
		TElCustomExpNode Node;

		TElCustomExpNode Result;

		Name = "";
		Result = null;
		TempPos = 0;

		TElExprOperation aOperation;
		aOperation = TElExprOperation.opEQ;

		ParseFrame frame = new ParseFrame();
		frame.Terms = Terms;
		frame.Str = Str;
		frame.CurrPos = CurrPos;
		Result = null;
		skipSpace(frame);
		// At a terminator, or at the end with no terminators, the operand is null; eol throws on
		// an end reached while terminators are still expected.
		if (eol(frame))
			return Result;
		// Only table entries whose Operands value is 1 are tried here, i.e. prefix operators.
		aOperation = getOperator(frame, 1);
		// ordinal 16 is returned when no operation matches
		if (aOperation.fpcOrdinal() == 16)
		{
			// simple values
			int ch = system.fpc_uchar_to_char(frame.Str.charAt(frame.CurrPos[0] - 1)) & 0xff;
			// Text not starting with '(', a quote or a digit is read as a name; NULL, TRUE and
			// FALSE in any case become constants.
			if ((frame.Str.charAt(frame.CurrPos[0] - 1) != '(')
					&& (ch != '\"' && ch != '\'' && (ch < '0' || ch > '9')))
			{
				Name = SBStrUtils.stringTrim(extractLiteral(frame));
				if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToUpper(Name), "NULL") == 0)
					Result = new TElConstantExpNode(null);
				else if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToUpper(Name), "TRUE") == 0)
					Result = new TElConstantExpNode(true);
				else if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToUpper(Name), "FALSE") == 0)
					Result = new TElConstantExpNode(false);
				else
				{
					skipSpace(frame);
					// A name at the very end of the text cannot be followed by '(', so it is a
					// variable.
					if (frame.Str.length() < frame.CurrPos[0])
					{
						Result = new TElVariableExpNode(parentFrame.owner, Name);
					}
					else
					{
						if (frame.Str.charAt(frame.CurrPos[0] - 1) != '(')
							Result = new TElVariableExpNode(parentFrame.owner, Name);
						else
						{
							// Each argument is parsed with terminators ",)" and the terminator is
							// then stepped over: for f(a, b) the loop adds a, sees ',', adds b,
							// sees ')' and stops.
							Result = new TElFunctionExpNode(parentFrame.owner, Name);
							frame.CurrPos[0]++;
							skipSpace(frame);
							// For "f()" the ')' is stepped over and the call has no arguments.
							if (frame.Str.charAt(frame.CurrPos[0] - 1) != ')')
							{
								do
								{
									Node = parse(parentFrame, frame.Str, frame.CurrPos, ",)", (byte)100);
									((TElFunctionExpNode)Result).addArgument(Node);

									// The terminator's position is kept before stepping past it so
									// the test below can tell ')' from ','.
									TempPos = frame.CurrPos[0];
									frame.CurrPos[0]++;
									if (frame.Str.charAt(TempPos - 1) == ')')
									{
										break;
									}
									skipSpace(frame);
								} while (!(false));
							}
							else
								frame.CurrPos[0]++;
						}
					}
				}
			}
			else if (frame.Str.charAt(frame.CurrPos[0] - 1) == '(')
			{
				frame.CurrPos[0]++;
				// The group is parsed with ')' as its only terminator; the next line steps over
				// that ')'.
				Result = parse(parentFrame, frame.Str, frame.CurrPos, ")", (byte)100);
				frame.CurrPos[0]++;
			}
			else if (frame.Str.charAt(frame.CurrPos[0] - 1) == '\'')
			{
				Result = new TElConstantExpNode(extractQuotedStr(frame, '\''));
			}
			else if (frame.Str.charAt(frame.CurrPos[0] - 1) == '\"')
			{
				Result = new TElConstantExpNode(extractQuotedStr(frame, '\"'));
			}
			else
			{
				// The digit run, with any exponent, is converted and stored as a Double.
				Result = new TElConstantExpNode(Double.valueOf(SBExprEval.strToNumber(extractNumber(frame))));
			}
		}
		else
		{
			// The operand of a prefix operator is parsed with that operator's own precedence as
			// the limit, and the node's right side is null.
			Node = parse(parentFrame, frame.Str, frame.CurrPos, frame.Terms, SBExprEval.Precedences[aOperation.fpcOrdinal()]);

			Result = new TElOperationExpNode(aOperation, Node, null);
		}

		skipSpace(frame);

		while (!eol(frame))
		{
			// The position before blanks and operator is kept so a looser operator can be left
			// unread for an outer call.
			TempPos = frame.CurrPos[0];
			skipSpace(frame);
			aOperation = getOperator(frame, 2);
			if (aOperation.fpcOrdinal() == 16)
			{
				// Text after an operand that is not a two-operand operator is reported up to the
				// next blank.
				throw new EElExprParsingError("Invalid operation: {0}", extractLiteralOrOperation(frame), frame.CurrPos[0]);
			}

			// Returning with the cursor restored lets the caller, whose limit is higher, take this
			// operator.
			if (SBExprEval.Precedences[aOperation.fpcOrdinal()] > Precedence)
			{
				frame.CurrPos[0] = TempPos;
				return Result;
			}

			Node = parse(parentFrame, frame.Str, frame.CurrPos, frame.Terms, (byte)(SBExprEval.Precedences[aOperation.fpcOrdinal()] - 1));

			Result = new TElOperationExpNode(aOperation, Result, Node);
		}

		return Result;
	}

	/**
	 * Advances internal pointer, skipping all whitespaces in expression.
	 */
	public final static void skipSpace(ParseFrame frame)
	{
		while ((frame.Str == null ? 0 : frame.Str.length()) >= frame.CurrPos[0])
		{
			// Codes 1 to 32 of the low byte count as blanks; the 1-based cursor reads index
			// CurrPos-1.
			int ch = system.fpc_uchar_to_char(frame.Str.charAt(frame.CurrPos[0] - 1)) & 0xff;
			if (ch < 1 || ch > 32)
				break;
			frame.CurrPos[0]++;
		}
	}

	/**
	 * Searches for next operation, starting from current parsing position
	 * aOperands should be set to 1 for first (left) operands, and to 2 for second (right)
	 */
	public final static TElExprOperation getOperator(ParseFrame frame, int aOperands)
	{
		TElExprOperation Result;

		// Ordinals 0 to 15 are tried in order and the first match wins, so table order decides
		// between operators sharing a prefix; with no match the loop leaves Result at ordinal 16.
		for (Result = TElExprOperation.opEQ; Result.fpcOrdinal() < 16; Result = TElExprOperation.fpcValueOf(Result.fpcOrdinal() + 1))
		{
			if ((SBExprEval.Operands[Result.fpcOrdinal()] & 0xff) == aOperands)
			{
				String op1 = SBExprEval.Operators1[Result.fpcOrdinal()];
				int len1 = (op1 == null) ? 0 : op1.length();
				// A match moves the cursor past the operator text.
				if (SBStrUtils.stringEquals(frame.Str, frame.CurrPos[0], op1, 1, len1))
				{
					// 1. Has full match
					frame.CurrPos[0] += len1;
					return Result;
				}


				String op2 = SBExprEval.Operators2[Result.fpcOrdinal()];
				int cond1; // Operators2[Result] <> ''
				cond1 = (op2 == null) ? 0 : op2.length();
				if (!(cond1==0))
				{
					// 2. Or has second part`s match
					if (SBStrUtils.stringEquals(frame.Str, frame.CurrPos[0], op2, 1, cond1))
					{
						frame.CurrPos[0] += cond1;
						return Result;
					}
				}
			}
		}

		return Result;
	}
	/**
	 * Reads next number till first non-number character and returns it.
	 */
	public final static String extractNumber(ParseFrame frame)
	{
		String Result;
		int EndPos;

		Result= "";
		EndPos= 0;

		EndPos = frame.CurrPos[0];
		while (frame.Str.length() >= ( EndPos ))
		{
			int ch = system.fpc_uchar_to_char(frame.Str.charAt(EndPos - 1)) & 0xff;
			// Digits, '.', 'E' and 'e' continue a number, and a sign right after E or e joins the
			// exponent: "1.5e-3+2" yields "1.5e-3" and stops at '+'.
			if (ch != '.' && (ch < '0' || ch > '9') && ch != 'E' && ch != 'e')
				break;

			// additional "E+" or "E-" logic
			if (frame.Str.length() > ( EndPos ))
			{
				if (ch == 'E' || ch == 'e')
				{
					int next = system.fpc_uchar_to_char(frame.Str.charAt( EndPos + 1-1)) & 0xff;
					if (next == '+' || next == '-')
					{
						EndPos++;
					}
				}
			}

			EndPos++;
		}

		// The cursor is left on the first character not consumed.
		Result = SBStrUtils.stringSubstring(frame.Str, frame.CurrPos[0], EndPos - frame.CurrPos[0]);
		frame.CurrPos[0] = EndPos;
		return Result;
	}

	/**
	 * Reads next literal till first blank or operator character and returns it.
	 *
	 */
	public final static String extractLiteral(ParseFrame frame)
	{
		String Result;
		int EndPos;

		Result = "";
		EndPos = 0;

		EndPos = frame.CurrPos[0];
		while (frame.Str.length() >= ( EndPos ))
		{
			int ch = system.fpc_uchar_to_char(frame.Str.charAt(EndPos - 1)) & 0xff;
			// stops at blanks and at ( ) * + , - / < = >
			if (ch <= ' ' || (ch >= '(' && ch <= '-') || ch == '/' || (ch >= '<' && ch <= '>'))
				break;
			EndPos++;
		}

		// The name is empty when the cursor already sits on a stop character.
		Result = SBStrUtils.stringSubstring(frame.Str, frame.CurrPos[0], EndPos - frame.CurrPos[0]);
		frame.CurrPos[0] = EndPos;
		return Result;
	}

	/**
	 * Reads next literal or operation till first blank character and returns it.
	 *
	 */
	public final static String extractLiteralOrOperation(ParseFrame frame)
	{
		String Result;
		int EndPos;

		Result = "";
		EndPos = 0;

		EndPos = frame.CurrPos[0];
		// Everything up to the first character with code 32 or less is taken, operators included.
		while ((frame.Str.length() >= ( EndPos)) && (frame.Str.charAt(EndPos-1)> ' '))
		{
			EndPos++;
		}

		Result = SBStrUtils.stringSubstring(frame.Str, frame.CurrPos[0], EndPos - frame.CurrPos[0]);
		frame.CurrPos[0] = EndPos;
		return Result;
	}

	/**
	 * Retrieves next quoted string and returns it without the quotes.
	 * The quote is expected at the current position.
	 */
	public final static String extractQuotedStr(ParseFrame frame, char Quote)
	{
		String Result;

		Result = "";
		int EndPos = 0;

		// Without a quote at the cursor, an empty string is returned and the cursor is not moved.
		if (frame.Str.charAt(frame.CurrPos[0] - 1) != Quote)
			return Result;

		// No escapes are handled: for 'ab' at position 1 the scan stops at position 4, returns
		// "ab" and leaves the cursor at 5; an unclosed quote runs to the end of the text.
		EndPos = frame.CurrPos[0] + 1;
		while ((frame.Str.length() >= ( EndPos )) && (frame.Str.charAt( EndPos-1) != Quote))
		{
			EndPos++;
		}
		Result = SBStrUtils.stringSubstring(frame.Str, frame.CurrPos[0] + 1, EndPos - frame.CurrPos[0] - 1);
		frame.CurrPos[0] = EndPos + 1;
		return Result;
	}

	/**
	 * Checks for whether end of line is reached.
	 */
	public final static boolean eol(ParseFrame frame)
	{
		boolean Result = false;
		int I = 1;
		int strLength = (frame.Str == null) ? 0 : frame.Str.length();
		// The end of the text counts only when no terminators are expected.
		if ((strLength < (frame.CurrPos[0])) && SBStrUtils.stringIsEmpty(frame.Terms))
		{
			Result = true;
		}
		else
			Result = false;
		// if we currently meet one of terminators, we must return true
		if (strLength >= (frame.CurrPos[0]) )
			for (I = 1; I<=((frame.Terms == null) ? 0 : frame.Terms.length()); I++)
			{
				if (Result) break;
				if (frame.Terms.charAt( I-1) == frame.Str.charAt( frame.CurrPos[0]-1))
					Result = true;
				else
					Result = false;
			}
		// Reaching the end while a terminator is still expected is a syntax error.
		if (!Result &&(strLength < (frame.CurrPos[0])) )
			throw new EElExprParsingError("Unexpected end of expression", "", frame.CurrPos[0]);

		return Result;
	}

	protected final Object getResult()
	{
		Object Result= null;

		// An empty expression parses to a null root, so each call parses again and returns null.
		if (FRoot == null) prepare();
		if (FRoot != null)
			Result = FRoot.getValue();
		else
			Result = null;

		return Result;
	}

	/**
	 * Returns null for any name and arguments.
	 */
	protected Object getFunctionResult(String Name, Object[] Arguments)
	{
		Object result = null;
		Object[] tmpArguments = new Object[Arguments == null ? 0 : Arguments.length];
		system.fpc_copy_shallow_array(Arguments, tmpArguments, 0xffffffff, 0xffffffff);

		// you must return the valid result of the function
		// or raise exception
		result = null;
		return result;
	}

	/**
	 * Returns null for any variable name.
	 */
	protected Object getVariableValue(String Name)
	{
		Object result = null;

		// you must return the valid value of variable
		// or raise exception
		// or return null

		result = null;
		return result;
	}

	protected TElCustomExpNode getRoot()
	{
		TElCustomExpNode result;
		result = FRoot;
		return result;
	}

	/**
	 * FRoot starts null, so the first getResult parses the empty expression.
	 */
	public TElCustomExpressionEvaluator()
	{
		super();
		FExpression = "";
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	String FExpression;

	public String getExpression()
	{
		String result;
		result = FExpression;
		return result;
	}

	public final Object getResultValue()
	{
		Object result;
		result = getResult();
		return result;
	}


	//fpc_helpers_proc_init - call the procedure from initialization section

	TElCustomExpNode FRoot;

	/**
	 * Holds the shared cursor, the source text and the characters that end the current
	 * sub-expression.
	 */
	public static class ParseFrame {
		int[] CurrPos;
		String Str;
		String Terms;
	}

	/**
	 * Carries the evaluator into the static parser so variable and function nodes get it as owner.
	 */
	static class prepare_frame {
		TElCustomExpressionEvaluator owner;
	}

}
