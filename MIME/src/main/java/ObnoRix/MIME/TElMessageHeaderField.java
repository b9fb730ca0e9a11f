/*
 * Holds one MIME header field as a name, a value, a comment text and an ordered list of name/value
 * parameters, and converts it between that form and header text. parse unfolds the field's
 * continuation lines, then calls doParse repeatedly; each call runs one state of a character-level
 * state machine kept in a TElParseContext, pulling characters through getLexToken and leaving the
 * next state in the context until the end state is reached. trimFields then tidies the parts, and
 * combineParameters or convertNonAsciiValues can convert values using a charset. assemble writes
 * the field back, preferring the raw fBody captured while parsing as long as no parameters exist;
 * the name, value and comment setters and the parameter add/delete methods reset fBody so that
 * edits take effect.
 */
package ObnoRix.MIME;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.AnsistringClass;

/**
 * Parsed state lives in the fields below; doParse reaches them through nestedVars.self, which it
 * sets to this object.
 */
public class TElMessageHeaderField extends TSBBaseObject
{
	/**
	 * Items are TElFieldParamRef wrappers kept in output order. Readers copy a parameter out with
	 * fpcDeepCopy and writers store a new wrapper with setItem, so changing a copied TElFieldParam
	 * has no effect until it is written back. Names may repeat; lookups by name take the first
	 * match.
	 */
	protected ArrayList fParams = new ArrayList();

	protected String fName;
	protected String fValue;
	protected String fComments;
	/**
	 * Raw value text captured by bodyPosition while parsing: everything after the colon, minus one
	 * leading space. assemble emits it instead of fValue whenever it is non-empty and there are no
	 * parameters, which is why the editing methods reset it to empty.
	 */
	protected String fBody;

	/**
	 * Passed to every assemblePart call; when false, assemble also starts each parameter on a new
	 * CRLF-tab continuation line instead of after a single space.
	 */
	protected boolean fAllowLongHeaderLines;
	protected boolean FEncodedWords;
	/**
	 * When true, assemble wraps each assembled parameter value in quotation marks.
	 */
	protected boolean FQuotedParams;

	public final int getParamsCount()
	{
		int result = 0;
		result = fParams.getCount();
		return result;
	}

	/**
	 * Clearing fBody makes assemble rebuild the field from its parts; otherwise the raw body
	 * captured by parse would be written and the new comment lost.
	 */
	public final void setComments(String AValue)
	{
		fBody    = "";
		fComments = AValue;
	}

	/**
	 * Resets fBody for the same reason as setComments.
	 */
	public final void setName(String AValue)
	{
		fBody= "";
		fName = AValue;
	}

	public final void setValue(String AValue)
	{
		// Resets fBody for the same reason as setComments.
		fBody = "";
		fValue = AValue;
	}

	/**
	 * Characters after which doParse drops a tab or space. It tests stringIndexOf(...) >= 1, with
	 * positions counted from 1 as in combineParameters. The NUL entry matches wcPrevSymbol's
	 * starting value, so leading whitespace of a value is skipped; runs of whitespace collapse to
	 * one character, and whitespace after '@' or '.' is dropped.
	 */
	static String cwsZeroTabSpaceEttaPoint = "\0\t @.";

	/**
	 * Runs one step of the parse state machine chosen by Context.State and leaves the next state
	 * in the context. The name state (0) moves to the field value (1), and the field value moves
	 * to the parameter value (5) on each "name=". Any state moves to the end state once the source
	 * is exhausted. Quoted strings (3) and comments (2) are read by a recursive call that sets the
	 * state, reads the construct and then restores the caller's state. Quoted text comes back
	 * through Context.tmpStr.
	 */
	protected final void doParse(TElParseContext Context, String Charset, boolean IgnoreNativeCharset, int[] ParseResult)
	{
		TSBMIMEDoParseVars nestedVars = new TSBMIMEDoParseVars();
		int iCurTokenPos;
		TElFieldParam Par;
		String wsParamName;
		String wsQuotedStr;
		TElLexToken CurTokenState;
		boolean bMayBeParamName;
		char wcPrevSymbol;
		boolean bIsPar;
		char currentChar;
		int iBracketCount;
		int[] tokenPos;
		int[] parseResultRef;
		String[] stringRef;
		Par = new TElFieldParam();
		bMayBeParamName = false;
		bIsPar = false;
		nestedVars.self = this;
		nestedVars.Context = Context;
		iCurTokenPos = 0;
		wcPrevSymbol = (char)0;
		wsParamName = "";
		wsQuotedStr = "";
		// Starts as end of source so that a state that reads nothing, such as state 5 with an
		// empty parameter list, still reaches the psEnd handling at the bottom.
		CurTokenState = TElLexToken.ltEos;
		// token ordinal 4 marks the end of the source
		switch (nestedVars.Context.State.fpcOrdinal())
		{
			case 0:
				// field name, read up to the colon
				tokenPos = new int[]{iCurTokenPos};
				// The returned position is the 1-based index of the consumed character, hence the
				// charAt(pos - 1) reads below.
				CurTokenState = getLexToken(nestedVars.Context, tokenPos);
				iCurTokenPos = tokenPos[0];
				while (true)
				{
					// No colon before the end: the field gets an empty name, and parsing stops
					// without capturing a body.
					if (CurTokenState.fpcOrdinal() == 4)
					{
						nestedVars.self.fName = "";
						nestedVars.Context.State = TElParseState.psEnd;
						return;
					}
					// The colon ends the name and is not added to it.
					if ((iCurTokenPos > 0) && (nestedVars.Context.Source.charAt(iCurTokenPos - 1) == ':'))
					{
						break;
					}
					nestedVars.self.fName = nestedVars.self.fName + nestedVars.Context.Source.charAt(iCurTokenPos - 1);
					tokenPos = new int[]{iCurTokenPos};
					CurTokenState = getLexToken(nestedVars.Context, tokenPos);
					iCurTokenPos = tokenPos[0];
				}

				// Records the absolute position just past the colon as the body start;
				// bodyPosition cuts the body from there once the end of the source is reached.
				bodyPosition(nestedVars, true, nestedVars.Context.SouceOffset + nestedVars.Context.Offset);
				nestedVars.Context.State = TElParseState.psFieldValue;
				return;

			case 1:
				// field value
				bMayBeParamName = false;
				while (true)
				{
					tokenPos = new int[]{iCurTokenPos};
					CurTokenState = getLexToken(nestedVars.Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					// getLexToken returns position 0 only together with end of source, so both
					// tests stop at the same point.
					if ((CurTokenState.fpcOrdinal() == 4) || (iCurTokenPos == 0))
					{
						break;
					}
					currentChar = nestedVars.Context.Source.charAt(iCurTokenPos - 1);
					switch (currentChar)
					{
						case '\t':
						case ' ':
							// skip whitespace that follows a separator
							if (SBStrUtils.stringIndexOf(cwsZeroTabSpaceEttaPoint, wcPrevSymbol) >= 1)
							{
								continue;
							}

							break;

						case '.':
						case '@':
							// Only whitespace directly before the symbol is removed; it has
							// already been appended to the value or to the pending name. Traced
							// from the value's start, "a @ b" becomes "a@b": the space before '@'
							// is cut and the one after it is skipped.
							if ((wcPrevSymbol != '\t') && (wcPrevSymbol != ' '))
							{
								break;
							}

							// drop the whitespace before the symbol
							if (!bMayBeParamName)
							{
								stringRef = new String[]{nestedVars.self.fValue};
								SBUtils.setLength(stringRef, (nestedVars.self.fValue == null ? 0 : nestedVars.self.fValue.length()) - 1);
								nestedVars.self.fValue = stringRef[0];
								break;
							}

							stringRef = new String[]{wsParamName};
							SBUtils.setLength(stringRef, (wsParamName == null ? 0 : wsParamName.length()) - 1);
							wsParamName = stringRef[0];
							break;

						case ';':
							// A first ';' starts collecting a possible parameter name, except in
							// fields that SBMIME.isUnstructuredField reports, where it stays plain
							// value text. The ';' itself then goes into wsParamName, which is why
							// the '=' branch strips a leading ';'.
							if (!bMayBeParamName)
							{
								if (!SBMIME.isUnstructuredField(nestedVars.self.fName))
								{
									bMayBeParamName = true;
									break;
								}

								bMayBeParamName = false;
								break;
							}

							// A second ';' before any '=' means the pending text was not a
							// parameter, so it goes back into the value and collection starts
							// again.
							nestedVars.self.fValue = nestedVars.self.fValue + wsParamName;
							wsParamName = "";
							break;

						case '=':
							// An '=' outside a pending name is ordinary value text.
							if (!bMayBeParamName)
							{
								break;
							}

							// Example: for "text/plain; charset=utf-8" the pending text is ";
							// charset"; the space after ';' is kept because ';' is not in the skip
							// set. Dropping the first character and the leading whitespace gives
							// the name "charset". The parameter is stored with an empty value, and
							// state 5 fills it in on the next call.
							nestedVars.Context.State = TElParseState.psParamValue;
							if (SBStrUtils.stringStartsWith(wsParamName, ";"))
							{
								wsParamName = SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(wsParamName, 2));
							}

							Par.Name = wsParamName;
							stringRef = new String[]{wsParamName};
							SBUtils.releaseString(stringRef);
							wsParamName = stringRef[0];
							Par.Value = "";
							nestedVars.self.fParams.add(new TElFieldParamRef(Par));
							return;

						case '\"':
							// Address-list fields keep their quotes as ordinary characters. In
							// other fields the quoted string is read whole, quotes included, and
							// appended to the value. Setting wcPrevSymbol to '"' keeps any
							// whitespace right after the closing quote.
							if ((wcPrevSymbol != '\\')
									&& (!SBMIME.isAddressListField(nestedVars.self.fName, false)))
							{
								nestedVars.Context.State = TElParseState.psQuotedString;
								parseResultRef = new int[]{ParseResult[0]};
								doParse(nestedVars.Context, Charset, IgnoreNativeCharset, parseResultRef);
								ParseResult[0] = parseResultRef[0];
								nestedVars.Context.State = TElParseState.psFieldValue;
								nestedVars.self.fValue = nestedVars.self.fValue + nestedVars.Context.tmpStr;
								nestedVars.Context.tmpStr = "";
								wcPrevSymbol = '\"';
								continue;
							}

							break;
					}
					// Otherwise the character is added to the value or to the pending name; a
					// token of ordinal 1 is never added to a pending name.
					if ((CurTokenState.fpcOrdinal() != 1) || (!bMayBeParamName))
					{
						wcPrevSymbol = nestedVars.Context.Source.charAt(iCurTokenPos - 1);
						if (!bMayBeParamName)
						{
							nestedVars.self.fValue = nestedVars.self.fValue + wcPrevSymbol;
							continue;
						}

						wsParamName = wsParamName + wcPrevSymbol;
					}
				}
				// Text still pending at the end goes back into the value, except a lone ';'. So
				// "text/plain;" ends as "text/plain", while "a; b" keeps "; b" and ends as "a; b".
				if ((CurTokenState.fpcOrdinal() == 4) && bMayBeParamName
						&& !SBStrUtils.stringIsEmpty(wsParamName) && !";".equals(wsParamName))
				{
					nestedVars.self.fValue = nestedVars.self.fValue + wsParamName;
				}

				break;

			case 2:
				// comment: the caller consumed the '(', so the count starts at 1. The text goes to
				// fComments with inner parentheses, which parse strips afterwards; a second comment
				// is joined with a space. An unterminated comment keeps what it has.
				if (!SBStrUtils.stringIsEmpty(nestedVars.self.fComments))
				{
					nestedVars.self.fComments = nestedVars.self.fComments + " ";
				}
				iBracketCount = 1;
				while (true)
				{
					tokenPos = new int[]{iCurTokenPos};
					CurTokenState = getLexToken(nestedVars.Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal() == 4) || (iCurTokenPos == 0))
					{
						return;
					}
					currentChar = nestedVars.Context.Source.charAt(iCurTokenPos - 1);
					if (currentChar == '(')
					{
						iBracketCount++;
					}
					else if ((currentChar == ')') && (--iBracketCount == 0))
					{
						// The final ')' is consumed but not stored; the caller then restores its
						// own state.
						return;
					}
					nestedVars.self.fComments = nestedVars.self.fComments + currentChar;
				}

			case 3:
				// quoted string
				wsQuotedStr = "\"";
				while (true)
				{
					tokenPos = new int[]{iCurTokenPos};
					CurTokenState = getLexToken(nestedVars.Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal() == 4) || (iCurTokenPos == 0))
					{
						break;
					}
					currentChar = nestedVars.Context.Source.charAt(iCurTokenPos - 1);
					// A quote ends the string unless the last character collected is a backslash.
					// In a\"b the inner quote is therefore kept, together with its backslash.
					if ((currentChar == '\"') && (wsQuotedStr.charAt(wsQuotedStr.length() - 1) != '\\'))
					{
						wsQuotedStr = wsQuotedStr + "\"";
						nestedVars.Context.tmpStr = wsQuotedStr;
						stringRef = new String[]{wsQuotedStr};
						SBUtils.releaseString(stringRef);
						wsQuotedStr = stringRef[0];
						return;
					}
					wsQuotedStr = wsQuotedStr + currentChar;
				}
				// Without a closing quote, the partial text (opening quote included) is still
				// handed back through tmpStr, and end of source then ends the field.
				nestedVars.Context.tmpStr = wsQuotedStr;
				break;

			case 5:
				// parameter value
				if (nestedVars.self.fParams.getCount() <= 0)
				{
					bIsPar = false;
				}
				else
				{
					((TElFieldParamRef)nestedVars.self.fParams.getItem(nestedVars.self.fParams.getCount() - 1)).getValue().fpcDeepCopy(Par);
					bIsPar = true;
				}
				if (!bIsPar)
				{
					break;
				}

				// Follows the same rules as the field-value loop, except that text goes to
				// Par.Value, and '(' starts a comment that is stored in fComments rather than in
				// the value.
				bMayBeParamName = false;
				while (true)
				{
					tokenPos = new int[]{iCurTokenPos};
					CurTokenState = getLexToken(nestedVars.Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal() == 4) || (iCurTokenPos == 0))
					{
						break;
					}
					currentChar = nestedVars.Context.Source.charAt(iCurTokenPos - 1);
					switch (currentChar)
					{
						case '\t':
						case ' ':
							// skip whitespace that follows a separator
							if (SBStrUtils.stringIndexOf(cwsZeroTabSpaceEttaPoint, wcPrevSymbol) >= 1)
							{
								continue;
							}

							break;

						case '(':
							nestedVars.Context.State = TElParseState.psComment;
							parseResultRef = new int[]{ParseResult[0]};
							doParse(nestedVars.Context, Charset, IgnoreNativeCharset, parseResultRef);
							ParseResult[0] = parseResultRef[0];
							nestedVars.Context.State = TElParseState.psFieldValue;
							continue;

						case '.':
						case '@':
							if ((wcPrevSymbol != '\t') && (wcPrevSymbol != ' '))
							{
								break;
							}

							// drop the whitespace before the symbol
							if (!bMayBeParamName)
							{
								stringRef = new String[]{Par.Value};
								SBUtils.setLength(stringRef, (Par.Value == null ? 0 : Par.Value.length()) - 1);
								Par.Value = stringRef[0];
								break;
							}

							stringRef = new String[]{wsParamName};
							SBUtils.setLength(stringRef, (wsParamName == null ? 0 : wsParamName.length()) - 1);
							wsParamName = stringRef[0];
							break;

						case ';':
							// Unlike the field-value loop, ';' always starts a new pending name
							// here; text pending from an earlier ';' goes back into the value
							// first.
							if (bMayBeParamName)
							{
								Par.Value = Par.Value + wsParamName;
								wsParamName = "";
							}

							bMayBeParamName = true;
							break;

						case '=':
							if (!bMayBeParamName)
							{
								break;
							}

							// The finished value is written back before the next parameter starts,
							// because Par is only a copy. Example: after "x; a=", the text "1;
							// b=2" gives a the value "1", adds b, and the next call reads "2" into
							// b.
							nestedVars.self.fParams.setItem(nestedVars.self.fParams.getCount() - 1, new TElFieldParamRef(Par));
							nestedVars.Context.State = TElParseState.psParamValue;
							if (SBStrUtils.stringStartsWith(wsParamName, ";"))
							{
								wsParamName = SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(wsParamName, 2));
							}

							Par.Name = wsParamName;
							stringRef = new String[]{wsParamName};
							SBUtils.releaseString(stringRef);
							wsParamName = stringRef[0];
							Par.Value = "";
							nestedVars.self.fParams.add(new TElFieldParamRef(Par));
							return;

						case '\"':
							if (wcPrevSymbol != '\\')
							{
								nestedVars.Context.State = TElParseState.psQuotedString;
								parseResultRef = new int[]{ParseResult[0]};
								doParse(nestedVars.Context, Charset, IgnoreNativeCharset, parseResultRef);
								ParseResult[0] = parseResultRef[0];
								nestedVars.Context.State = TElParseState.psFieldValue;
								// A quoted string that follows a pending ';' joins the next
								// parameter's name text; otherwise it joins the value.
								if (!bMayBeParamName)
								{
									Par.Value = Par.Value + nestedVars.Context.tmpStr;
								}
								else
								{
									wsParamName = wsParamName + nestedVars.Context.tmpStr;
								}

								nestedVars.Context.tmpStr = "";
								wcPrevSymbol = '\"';
								continue;
							}

							break;
					}
					if ((CurTokenState.fpcOrdinal() != 1) || (!bMayBeParamName))
					{
						wcPrevSymbol = nestedVars.Context.Source.charAt(iCurTokenPos - 1);
						if (!bMayBeParamName)
						{
							Par.Value = Par.Value + wcPrevSymbol;
							continue;
						}

						wsParamName = wsParamName + wcPrevSymbol;
					}
				}
				// At the end, leftover pending text is added to the value unless it is a lone ';'.
				// The parameter is written back in either case.
				if ((CurTokenState.fpcOrdinal() == 4) && bMayBeParamName && !";".equals(wsParamName))
				{
					Par.Value = Par.Value + wsParamName;
				}

				nestedVars.self.fParams.setItem(nestedVars.self.fParams.getCount() - 1, new TElFieldParamRef(Par));
				break;

			case 9:
				// parsing already finished
				return;
		}

		// Reaching the end of source in a state that broke out of its loop ends the field and
		// captures the raw body from the recorded start to the current position.
		if (CurTokenState.fpcOrdinal() == 4)
		{
			nestedVars.Context.State = TElParseState.psEnd;
			bodyPosition(nestedVars, false, nestedVars.Context.SouceOffset + nestedVars.Context.Offset);
		}

	}

	/**
	 * With bBodyPosBegin set, only records Position as the body start. Otherwise it cuts the body
	 * from that start up to, but not including, Position. A start below 1 (never recorded) or past
	 * the source gives an empty body. Example: for "Subject: Hi" with an end position of 12, one
	 * past the last character, the recorded start 9 holds a space and moves to 10, so the body is
	 * the 2 characters "Hi".
	 */
	public static final void bodyPosition(TSBMIMEDoParseVars parentFrame, boolean bBodyPosBegin, int Position)
	{
		if (!bBodyPosBegin)
		{
			if (parentFrame.Context.FirstBodyIndex < 1)
			{
				parentFrame.self.fBody = "";
			}
			else
			{
				String s = parentFrame.Context.Source;
				int length;
				if (s==null)
					length = 0;
				else
					length = s.length();
				if (length < parentFrame.Context.FirstBodyIndex)
				{
					parentFrame.self.fBody = "";
				}
				else
				{
					// skip a single leading space
					if (parentFrame.Context.Source.charAt((parentFrame.Context.FirstBodyIndex - 1)) == ' ')
					{
						parentFrame.Context.FirstBodyIndex++;
					}

					String str;
					str = SBStrUtils.stringSubstring(parentFrame.Context.Source, parentFrame.Context.FirstBodyIndex, (Position - parentFrame.Context.FirstBodyIndex));
					parentFrame.self.fBody = str;
				}

			}
		}
		else
		{
			parentFrame.Context.FirstBodyIndex = Position;
		}

	}

	/**
	 * Consumes one character at the absolute position SouceOffset + Offset (1-based) and reports
	 * that position in TokenPos[0]. A '\r' that SBMIME.isCRLF accepts there is consumed as a
	 * two-character ltCRLF, except in state 2, where it is an ordinary character. Past Length
	 * nothing is consumed; the position is set to 0 and ltEos is returned.
	 */
	protected final TElLexToken getLexToken(TElParseContext Context, int[] TokenPos)
	{
		TSBMIMEGetLexTokenVars nestedVars = new TSBMIMEGetLexTokenVars();
		TElLexToken result = TElLexToken.ltChar;
		nestedVars.Context = Context;
		if ((nestedVars.Context.SouceOffset + nestedVars.Context.Offset) > nestedVars.Context.Length)
		{
			TokenPos[0] = 0;
			result = TElLexToken.ltEos;
		}
		else
		{
			if (nestedVars.Context.Source.charAt(((nestedVars.Context.SouceOffset + nestedVars.Context.Offset) - 1)) != '\r')
			{
				TokenPos[0] = nestedVars.Context.SouceOffset + nestedVars.Context.Offset;
				nestedVars.Context.Offset++;
				result = TElLexToken.ltChar;
			}
			else
			{

				if (!isCRLFContextPos(nestedVars) || (nestedVars.Context.State.fpcOrdinal() == 2))
				{
					TokenPos[0] = nestedVars.Context.SouceOffset + nestedVars.Context.Offset;
					nestedVars.Context.Offset++;
					result = TElLexToken.ltChar;
				}
				else
				{
					TokenPos[0] = nestedVars.Context.SouceOffset + nestedVars.Context.Offset;
					nestedVars.Context.Offset+=2;
					result = TElLexToken.ltCRLF;
				}

			}
		}

		return result;
	}

	/**
	 * Asks SBMIME.isCRLF about the context's current absolute position, bounded by Context.Length.
	 */
	public static final boolean isCRLFContextPos(TSBMIMEGetLexTokenVars parentFrame)
	{
		boolean result = false;
		result = SBMIME.isCRLF(parentFrame.Context.Source, (parentFrame.Context.SouceOffset + parentFrame.Context.Offset), parentFrame.Context.Length);
		return result;
	}

	/**
	 * Trims whitespace from the name, value, comments and each parameter name and value.
	 * Surrounding quotation marks are removed from the value and from parameter values, but not
	 * from names. Each parameter is copied out, changed and stored back as a new wrapper.
	 */
	protected final void trimFields()
	{
		TElFieldParam Par = new TElFieldParam();
		int i;
		String[] stringRef;
		i = 0;
		fName = SBStrUtils.stringTrim(fName);
		fValue = SBStrUtils.stringTrim(fValue);
		fComments = SBStrUtils.stringTrim(fComments);
		stringRef = new String[]{fValue};
		SBMIME.deleteQuotationMarks(stringRef);
		fValue = stringRef[0];
		for (i = fParams.getCount() - 1; i >= 0; i+=-1)
		{
			((TElFieldParamRef)fParams.getItem(i)).getValue().fpcDeepCopy(Par);
			Par.Name = SBStrUtils.stringTrim(Par.Name);
			Par.Value = SBStrUtils.stringTrim(Par.Value);
			stringRef = new String[]{Par.Value};
			SBMIME.deleteQuotationMarks(stringRef);
			Par.Value = stringRef[0];
			fParams.setItem(i, new TElFieldParamRef(Par));
		}

	}

	/**
	 * Reads one field from ASource starting at the 1-based Offset[0], joins its continuation lines
	 * and moves Offset[0] to the start of the next field; only CRLF-terminated lines are taken.
	 * Example: from "Subject: a\r\n\tb\r\nTo: x\r\n" at offset 1 it returns "Subject: a b" and
	 * leaves the offset at 17, the 'T' of "To".
	 */
	protected final AnsistringClass unfold(AnsistringClass ASource, int[] Offset)
	{
		AnsistringClass result;
		AnsistringClass S;
		AnsistringClass Tmp;
		AnsistringClass[] ansiRef;
		int p;
		int i1;
		int Last;
		result = SBUtils.emptyAnsiString();
		// An offset outside 1..length gives an empty result and leaves the offset unchanged.
		if ((Offset[0] < 1) || ((ASource == null ? 0 : ASource.length()) < Offset[0]))
			return result;
		Last = (ASource == null ? 0 : ASource.length());
		while (true)
		{
			p = SBStrUtils.posExSafe(AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short)0), ASource, Offset[0], -1);
			// With no further CRLF, reading stops and the offset stays at the unterminated tail.
			if (p <= 0)
				return result;
			if ((result == null ? 0 : result.length()) == 0)
			{
				// first line: drop trailing whitespace
				i1 = p - 1;
				// Trailing tabs and spaces (codes 9 and 32) of the first line are not copied.
				while ((Offset[0] < i1) && (((ASource.charAt(i1 - 1) & 0xff) == 9) || ((ASource.charAt(i1 - 1) & 0xff) == 32)))
					i1--;
				result = SBStrUtils.sbCopy(ASource, Offset[0], (i1 - Offset[0] + 1));
			}
			else
			{
				// a continuation line has to start with whitespace
				i1 = Offset[0];
				// A line that does not begin with a tab or space belongs to the next field;
				// returning here leaves the offset at its first character.
				if (((ASource.charAt(i1 - 1) & 0xff) != 9) && ((ASource.charAt(i1 - 1) & 0xff) != 32))
				{
					return result;
				}

				// Skips the line's leading whitespace so that it joins the result with exactly one
				// space; Last stops the scan at the end of the source.
				do {
					i1++;
				} while ((Last != i1) && (((ASource.charAt(i1 - 1) & 0xff) == 9) || ((ASource.charAt(i1 - 1) & 0xff) == 32)));
				Tmp = result;
				result = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(" ", (short)0));
				ansiRef = new AnsistringClass[]{Tmp};
				SBUtils.releaseString(ansiRef);
				Tmp = ansiRef[0];
				S = SBStrUtils.sbCopy(ASource, i1, (p - i1));
				Tmp = result;
				result = SBStrUtils.sbConcatAnsiStrings(Tmp, S);
				ansiRef = new AnsistringClass[]{Tmp};
				SBUtils.releaseString(ansiRef);
				Tmp = ansiRef[0];
				ansiRef = new AnsistringClass[]{S};
				SBUtils.releaseString(ansiRef);
				S = ansiRef[0];
			}

			// Moves past the CRLF only after the line has been taken.
			Offset[0] = p + 2;
		}

	}

	/**
	 * Converts the value, then each parameter value in list order, with SBMIME.convertString using
	 * Charset; parameter values are read and written back through getParamValue and setParamValue.
	 */
	protected final void convertNonAsciiValues(String Charset, boolean IgnoreEmbeddedCharset)
	{
		String S;
		int I1;
		int Res;
		int lastIndex;
		int[] resRef;
		String[] stringRef;
		S = "";
		Res = 0;
		resRef = new int[]{Res};
		fValue = SBMIME.convertString(fValue, Charset, IgnoreEmbeddedCharset, resRef);
		Res = resRef[0];
		lastIndex = getParamsCount() - 1;
		for (I1 = 0; I1 <= lastIndex; I1+=1)
		{
			resRef = new int[]{Res};
			S = SBMIME.convertString(getParamValue(I1), Charset, IgnoreEmbeddedCharset, resRef);
			Res = resRef[0];
			setParamValue(I1, S);
			stringRef = new String[]{S};
			SBUtils.releaseString(stringRef);
			S = stringRef[0];
		}

	}

	/**
	 * Converts the value and plain parameters with DefaultCharset, and rebuilds parameters written
	 * in the name*= and name*N forms. Each name*= parameter, and each run of name*0, name*1, ...
	 * parts, is removed from the list and replaced by one combined parameter under the base name,
	 * appended at the end. J advances only past parameters that stay in place, because removals
	 * shift later items down.
	 */
	protected final void combineParameters(String DefaultCharset, boolean IgnoreEmbeddedCharset)
	{
		TElFieldParam P;
		String N;
		String PN;
		String V;
		String ActualCharset;
		String[] Parts;
		int J;
		int K;
		int L;
		int M;
		boolean Found;
		boolean isNumber;
		int Res;
		int[] resRef;
		int[] numberRef;
		String[] stringRef;
		P = new TElFieldParam();
		N = "";
		PN = "";
		V = "";
		ActualCharset = "";
		Parts = new String[0];
		Found = false;
		ActualCharset = SBStrUtils.EmptyString;
		Res = 0;
		resRef = new int[]{Res};
		fValue = SBMIME.convertString(fValue, DefaultCharset, IgnoreEmbeddedCharset, resRef);
		Res = resRef[0];
		J = 0;
		while (fParams.getCount() > J)
		{
			((TElFieldParamRef)fParams.getItem(J)).getValue().fpcDeepCopy(P);
			N = P.Name;
			V = SBStrUtils.EmptyString;
			ActualCharset = SBStrUtils.EmptyString;
			K = SBStrUtils.stringIndexOf(N, '*');
			// K is the 1-based position of the first '*'; a value below 1 means the name has none.
			if (K < 1)
			{
				// plain parameter
				resRef = new int[]{Res};
				V = SBMIME.convertString(P.Value, DefaultCharset, IgnoreEmbeddedCharset, resRef);
				Res = resRef[0];
				setParamValue(J, V);
				stringRef = new String[]{V};
				SBUtils.releaseString(stringRef);
				V = stringRef[0];
				J++;
				continue;
			}

			// A '*' that is not the last character marks a numbered part.
			if (N.length() != K)
			{
				// parameter split into parts name*0, name*1, ...
				N = SBStrUtils.stringSubstring(N, 1, K - 1);
				K = 0;
				while (true)
				{
					// Parts are collected in number order wherever they sit from J onward, and
					// each found part is removed, until a number is missing.
					PN = N + "*" + SBStrUtils.intToStr(K);
					Found = false;
					for (M = J; M <= (fParams.getCount() - 1); M+=1)
					{
						((TElFieldParamRef)fParams.getItem(M)).getValue().fpcDeepCopy(P);
						if (!SBStrUtils.stringStartsWith(P.Name, PN, true))
						{
							continue;
						}

						Parts = SBStrUtils.stringSplit(P.Name, '*', false);
						L = (Parts != null ? Parts.length : 0);
						if ((L < 2) || (L > 3))
						{
							continue;
						}

						numberRef = new int[1];
						// Comparing the parsed number keeps a search for title*1 from taking
						// title*10, which also starts with that prefix.
						isNumber = SBStrUtils.tryStrToInt(Parts[1], numberRef);
						L = numberRef[0];
						if (!isNumber || (K != L))
						{
							continue;
						}

						// A two-part name (title*1) is a plain part whose quotes are removed; a
						// three-part name (title*1*) is percent-decoded with urlDecode.
						if ((Parts != null ? Parts.length : 0) != 3)
						{
							PN = P.Value;
							stringRef = new String[]{PN};
							SBMIME.deleteQuotationMarks(stringRef);
							PN = stringRef[0];
							V = V + PN;
						}
						else if (K != 0)
						{
							V = V + SBEncoding.urlDecode(P.Value, "-none", false);
						}
						else
						{
							// first encoded part carries charset'language'value
							Parts = SBStrUtils.stringSplit(P.Value, '\'', false);
							// Example: title*0* with value utf-8''a%20b splits into the charset
							// "utf-8", an empty language and "a%20b", giving the text "a b". A
							// first part without exactly two apostrophes is passed over and stays
							// in the list.
							if ((Parts != null ? Parts.length : 0) != 3)
							{
								continue;
							}

							ActualCharset = Parts[0];
							V = V + SBEncoding.urlDecode(Parts[2], "-none", false);
						}

						fParams.removeAt(M);
						Found = true;
						break;
					}

					if (!Found)
					{
						break;
					}

					K++;
				}
				// No title*0 was found, so the parameter is left as it is.
				if (K == 0)
				{
					J++;
					continue;
				}
			}
			else
			{
				// extended parameter name*=charset'language'value
				N = SBStrUtils.stringRemove(N, N.length());
				Parts = SBStrUtils.stringSplit(P.Value, '\'');
				if ((Parts != null ? Parts.length : 0) == 1)
				{
					ActualCharset = SBStrUtils.EmptyString;
					V = SBEncoding.urlDecode(Parts[0], false);
				}
				else if ((Parts != null ? Parts.length : 0) == 3)
				{
					ActualCharset = Parts[0];
					V = SBEncoding.urlDecode(Parts[2], "-none", false);
				}
				else
				{
					J++;
					continue;
				}

				fParams.removeAt(J);
			}

			// conversion to the actual charset
			P.Name = N;
			// The embedded charset is used unless it is ignored or empty; then DefaultCharset,
			// then iso-8859-1.
			if (IgnoreEmbeddedCharset || SBStrUtils.stringIsEmpty(ActualCharset))
			{
				if (!SBStrUtils.stringIsEmpty(DefaultCharset))
				{
					ActualCharset = DefaultCharset;
				}
				else
				{
					ActualCharset = "iso-8859-1";
				}

			}

			Res = 0;
			resRef = new int[]{Res};
			P.Value = SBMIME.convertString(V, ActualCharset, resRef);
			Res = resRef[0];
			// The combined parameter goes to the end of the list, so the loop reaches it again
			// later under its base name.
			fParams.add(new TElFieldParamRef(P));
		}

	}

	/**
	 * Writes the field as header text into sResult[0], starting with "Name: ", and returns the
	 * code from SBMIME.assemblePart. One TElConverter from UTF-16 to Charset is shared by all
	 * parts and freed in the finally block. A non-empty fBody is used only while the list has no
	 * parameters. Otherwise the value, an optional " (comments)" and the parameters are assembled
	 * from the fields, followed by CRLF.
	 */
	protected final int assemble(AnsistringClass[] sResult, String Charset, TElHeaderEncoding Encoding)
	{
		TElFieldParam Par = new TElFieldParam();
		String wS;
		AnsistringClass sTemp = null, Tmp1 = null, Tmp2 = null, Tmp3 = null;
		int result, rTmp;
		TElConverter Conv;
		TWideStringMIMEStream smWideStr;
		int i;
		int bodyLength;
		TElMailAddressList AddrList;
		String[] stringRef;
		AnsistringClass[] ansiRef;
		Object[] objectRef;
		result = 0;
		wS = "";
		rTmp = 0;
		sResult[0] = SBUtils.ansiStringOfString(fName + ": ");
		Conv = null;
		smWideStr = new TWideStringMIMEStream(0L);
		try
		{
			Conv = new TElConverter("utf-16", Charset);
			bodyLength = (fBody == null ? 0 : fBody.length());
			if (bodyLength > 0 && fParams.getCount() == 0)
			{
				if (fBody.charAt(0) == ' ')
				{
					// One leading space of the body is dropped.
					smWideStr.setWideData(SBStrUtils.stringSubstring(fBody, 2, (fBody.length() - 1)));
				}
				else
				{
					smWideStr.setWideData(fBody);
				}

				// Address-list fields are parsed again from the raw body by TElMailAddressList,
				// which writes them itself using the field name.
				if (!SBMIME.isAddressListField(fName, false))
				{
					result = SBMIME.assemblePart(smWideStr, sResult, Charset, Conv, Encoding, fAllowLongHeaderLines);
					sTemp = sResult[0];
					sResult[0] = SBStrUtils.sbConcatAnsiStrings(sTemp, AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short)0));
					ansiRef = new AnsistringClass[]{sTemp};
					SBUtils.releaseString(ansiRef);
					sTemp = ansiRef[0];
				}
				else
				{
					AddrList = new TElMailAddressList(fBody);
					try
					{
						result = AddrList.assemble(fName, sResult, Charset, Encoding, fAllowLongHeaderLines);
					}
					finally
					{
						objectRef = new Object[]{AddrList};
						SBUtils.freeAndNil(objectRef);
						AddrList = (TElMailAddressList)objectRef[0];
					}
				}

			}
			else
			{
				smWideStr.setWideData(fValue);
				result = SBMIME.assemblePart(smWideStr, sResult, Charset, Conv, Encoding, fAllowLongHeaderLines);
				// rTmp keeps the value's code. Each later part whose code is 0 falls back to it,
				// so the method returns the last part's code, or the value's code when that is 0.
				rTmp = result;
				// comments
				if ((fComments == null ? 0 : fComments.length()) > 0)
				{
					Tmp1 = sResult[0];
					sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp1, AnsistringClass.CreateFromLiteralStringBytes(" ", (short)0));
					ansiRef = new AnsistringClass[]{Tmp1};
					SBUtils.releaseString(ansiRef);
					Tmp1 = ansiRef[0];
					wS = "(" + fComments + ")";
					smWideStr.setWideData(wS);
					result = SBMIME.assemblePart(smWideStr, sResult, Charset, Conv, Encoding, fAllowLongHeaderLines);
					stringRef = new String[]{wS};
					SBUtils.releaseString(stringRef);
					wS = stringRef[0];
					if (result == 0)
						result = rTmp;
				}

				if (fParams.getCount() != 0)
				{
					Tmp1 = sResult[0];
					sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp1, AnsistringClass.CreateFromLiteralStringBytes(";", (short)0));
					ansiRef = new AnsistringClass[]{Tmp1};
					SBUtils.releaseString(ansiRef);
					Tmp1 = ansiRef[0];
					for (i = 0; i <= fParams.getCount() - 1; i+=1)
					{
						((TElFieldParamRef)fParams.getItem(i)).getValue().fpcDeepCopy(Par);
						Tmp1 = sResult[0];
						Tmp2 = SBUtils.ansiStringOfString(Par.Name);
						// Example with long lines off and quoting on: the value "text/plain" and
						// charset=utf-8 give "Content-Type:
						// text/plain;\r\n\tcharset=\"utf-8\"\r\n", provided assemblePart writes
						// these ASCII values unchanged.
						if (!fAllowLongHeaderLines)
							Tmp3 = AnsistringClass.CreateFromLiteralStringBytes("\r\n\t", (short)0);
						else
							Tmp3 = AnsistringClass.CreateFromLiteralStringBytes(" ", (short)0);
						sResult[0] = SBStrUtils.sbConcatAnsiStrings(new AnsistringClass[]{Tmp1, Tmp3, Tmp2, AnsistringClass.CreateFromLiteralStringBytes("=", (short)0)});
						ansiRef = new AnsistringClass[]{Tmp1};
						SBUtils.releaseString(ansiRef);
						Tmp1 = ansiRef[0];
						ansiRef = new AnsistringClass[]{Tmp2};
						SBUtils.releaseString(ansiRef);
						Tmp2 = ansiRef[0];
						wS = Par.Value;
						smWideStr.setWideData(wS);

						// Each parameter value is assembled into its own string so that it can be
						// quoted before being appended.
						sTemp = SBUtils.emptyAnsiString();
						ansiRef = new AnsistringClass[]{sTemp};
						result = SBMIME.assemblePart(smWideStr, ansiRef, Charset, Conv, Encoding, fAllowLongHeaderLines);
						sTemp = ansiRef[0];
						wS = SBUtils.stringOfAnsiString(sTemp);
						ansiRef = new AnsistringClass[]{sTemp};
						SBUtils.releaseString(ansiRef);
						sTemp = ansiRef[0];
						if (FQuotedParams)
						{
							stringRef = new String[]{wS};
							SBMIME.setInQuotationMarks(stringRef);
							wS = stringRef[0];
						}
						Tmp1 = sResult[0];
						Tmp2 = SBUtils.ansiStringOfString(wS);
						sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp1, Tmp2);
						ansiRef = new AnsistringClass[]{Tmp1};
						SBUtils.releaseString(ansiRef);
						Tmp1 = ansiRef[0];
						ansiRef = new AnsistringClass[]{Tmp2};
						SBUtils.releaseString(ansiRef);
						Tmp2 = ansiRef[0];
						stringRef = new String[]{wS};
						SBUtils.releaseString(stringRef);
						wS = stringRef[0];
						if (result == 0)
							result = rTmp;
						// A ';' separates parameters but does not follow the last one.
						if (fParams.getCount() - 1 > i)
						{
							Tmp1 = sResult[0];
							sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp1, AnsistringClass.CreateFromLiteralStringBytes(";", (short)0));
							ansiRef = new AnsistringClass[]{Tmp1};
							SBUtils.releaseString(ansiRef);
							Tmp1 = ansiRef[0];
						}
					}

				}

				Tmp1 = sResult[0];
				sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp1, AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short)0));
				ansiRef = new AnsistringClass[]{Tmp1};
				SBUtils.releaseString(ansiRef);
				Tmp1 = ansiRef[0];
			}

		}
		finally
		{
			objectRef = new Object[]{Conv};
			SBUtils.freeAndNil(objectRef);
			Conv = (TElConverter)objectRef[0];
			objectRef = new Object[]{smWideStr};
			SBUtils.freeAndNil(objectRef);
			smWideStr = (TWideStringMIMEStream)objectRef[0];
		}
		return result;
	}

	/**
	 * Clears the field, unfolds the field at Offset[0] (advancing it to the next field) and runs
	 * doParse until the state reaches ordinal 9, the end state. Comment parentheses are then
	 * removed, so a comment "(a (b))", stored as "a (b)", becomes "a b". Finally the parts are
	 * trimmed. The return value is always 0.
	 */
	protected final int parse(AnsistringClass ASource, int[] Offset, String Charset, boolean IgnoreNativeCharset)
	{
		int result;
		TElParseContext Context;
		AnsistringClass Unfolded;
		String wsSrc;
		int I1;
		int[] parseResultRef;
		AnsistringClass[] ansiRef;
		result = 0;
		Context = new TElParseContext();
		wsSrc = "";
		clear();
		Unfolded = unfold(ASource, Offset);
		wsSrc = SBUtils.stringOfAnsiString(Unfolded);
		ansiRef = new AnsistringClass[]{Unfolded};
		SBUtils.releaseString(ansiRef);
		Unfolded = ansiRef[0];
		SBMIME.initParseContext(Context, wsSrc, 1);
		while (Context.State.fpcOrdinal() != 9)
		{
			parseResultRef = new int[]{result};
			doParse(Context, Charset, IgnoreNativeCharset, parseResultRef);
			result = parseResultRef[0];
		}

		if (!SBStrUtils.stringIsEmpty(fComments))
		{
			I1 = 1;
			while ((fComments == null ? 0 : fComments.length()) >= I1)
			{
				// I1 stays in place after a removal, so adjacent parentheses are all removed.
				if ((fComments.charAt(I1 - 1) == '(') || (fComments.charAt(I1 - 1) == ')'))
				{

					fComments = SBStrUtils.stringRemove(fComments, I1, 1);

				}
				else
				{
					I1++;
				}

			}

		}

		trimFields();
		result = 0;
		return result;
	}

	public TElMessageHeaderField()
	{
		super();
		fAllowLongHeaderLines = false;
		FEncodedWords = true;
		FQuotedParams = true;
	}

	public TElMessageHeaderField(String AName, String AValue)
	{
		this();
		setName(AName);
		setValue(AValue);
	}

	/**
	 * Parses a field from Source at Offset[0]; unfold advances Offset[0] past the consumed lines.
	 */
	public TElMessageHeaderField(AnsistringClass Source, int[] Offset, String Charset, boolean IgnoreNativeCharset)
	{
		this();
		parse(Source, Offset, Charset, IgnoreNativeCharset);
	}

	/**
	 * Clears the parts, then frees the parameter list and releases the strings before the base
	 * destructor runs.
	 */
	@Override
	public void Destroy()
	{
		clear();
		Object[] tempobj = new Object[]{fParams};SBUtils.freeAndNil(tempobj);fParams = (ArrayList)tempobj[0];
		String[] tempobj2 = new String[]{fBody};SBUtils.releaseString(tempobj2);fBody = tempobj2[0];
		tempobj2 = new String[]{fComments};SBUtils.releaseString(tempobj2);fComments = tempobj2[0];
		tempobj2 = new String[]{fName};SBUtils.releaseString(tempobj2);fName = tempobj2[0];
		tempobj2 = new String[]{fValue};SBUtils.releaseString(tempobj2);fValue = tempobj2[0];
		super.Destroy();
	}

	/**
	 * Resets the name, value and comments, and through clearParams also the parameters and fBody;
	 * the formatting flags are kept.
	 */
	public final void clear()
	{
		fName = "";
		fValue = "";
		fComments = "";
		clearParams();
	}

	/**
	 * Copies the strings (fBody included) and the long-lines flag, and copies each parameter into
	 * a new wrapper. FEncodedWords and FQuotedParams are not copied, so the clone has the
	 * constructor's values, both true.
	 */
	public final TElMessageHeaderField clone_2()
	{
		TElFieldParam NewPar;
		TElMessageHeaderField result;
		int i;
		result = null;
		result = new TElMessageHeaderField();
		result.fName = fName;
		result.fBody = fBody;
		result.fValue = fValue;
		result.fComments = fComments;
		result.fAllowLongHeaderLines = fAllowLongHeaderLines;
		NewPar = new TElFieldParam();
		for (i = 0; i <= fParams.getCount() - 1; i+=1)
		{
			((TElFieldParamRef)fParams.getItem(i)).getValue().fpcDeepCopy(NewPar);
			result.fParams.add(new TElFieldParamRef(NewPar));
		}

		return result;
	}

	/**
	 * Appends without checking for an existing name. A duplicate can then only be reached by
	 * index, because name lookups return the first match.
	 */
	public final void addParam(String ParamName, String ParamValue)
	{
		TElFieldParam Par;
		fBody = "";
		Par = new TElFieldParam();
		Par.Name = ParamName;
		Par.Value = ParamValue;
		fParams.add(new TElFieldParamRef(Par));
	}

	/**
	 * Sets each slot to null before emptying the list; fBody is reset as well.
	 */
	public final void clearParams()
	{
		int i;
		i = 0;
		if (fParams != null)
		{
			for (i = fParams.getCount() - 1; i >= 0; i+=-1)
			{
				fParams.setItem(i, null);
			}

			((java.util.ArrayList)fParams).clear();
		}

		fBody = "";
	}

	public final void deleteParam(int Index)
	{
		TElFieldParam Par;
		Par = new TElFieldParam();
		((TElFieldParamRef)fParams.getItem(Index)).getValue().fpcDeepCopy(Par);
		fBody = "";
		fParams.removeAt(Index);
	}

	/**
	 * Removes only the first parameter whose name SBMIME.wideSameText matches; fBody is reset only
	 * when something is removed.
	 */
	public final void deleteParam(String ParamName)
	{
		TElFieldParam Par;
		int i;
		i = 0;
		Par = new TElFieldParam();
		for (i = 0; i <= fParams.getCount() - 1; i+=1)
		{
			((TElFieldParamRef)fParams.getItem(i)).getValue().fpcDeepCopy(Par);
			if (SBMIME.wideSameText(Par.Name, ParamName))
			{
				fBody = "";
				fParams.removeAt(i);
				return;
			}

		}

	}

	/**
	 * Returns the index of the first parameter whose name equals ParamName ignoring case, or -1.
	 */
	public final int getParamIndexByName(String ParamName)
	{
		int result;
		TElFieldParam Par;
		int i;
		result = 0;
		Par = new TElFieldParam();
		result = -1;
		for (i = 0; i <= fParams.getCount() - 1; i+=1)
		{
			((TElFieldParamRef)fParams.getItem(i)).getValue().fpcDeepCopy(Par);
			if (Par.Name.compareToIgnoreCase(ParamName) == 0)
			{
				result = i;
				break;
			}

		}

		return result;
	}

	/**
	 * An index at or past the count gives an empty string.
	 */
	public final String getParamName(int Index)
	{
		String result;
		TElFieldParam Par;
		result = "";
		Par = new TElFieldParam();
		if (fParams.getCount() <= Index)
		{
			result = "";
		}
		else
		{
			((TElFieldParamRef)fParams.getItem(Index)).getValue().fpcDeepCopy(Par);
			result = Par.Name;
		}

		return result;
	}

	/**
	 * An index at or past the count gives an empty string.
	 */
	public final String getParamValue(int Index)
	{
		String result;
		TElFieldParam Par;
		result = "";
		Par = new TElFieldParam();
		if (fParams.getCount() <= Index)
		{
			result = "";
		}
		else
		{
			((TElFieldParamRef)fParams.getItem(Index)).getValue().fpcDeepCopy(Par);
			result = Par.Value;
		}

		return result;
	}

	/**
	 * Returns the first match's value, or an empty string when no name matches, which is
	 * indistinguishable from an empty value.
	 */
	public final String getParamValue(String ParamName)
	{
		String result;
		TElFieldParam Par;
		int i;
		result = "";
		Par = new TElFieldParam();
		for (i = 0; i <= fParams.getCount() - 1; i+=1)
		{
			((TElFieldParamRef)fParams.getItem(i)).getValue().fpcDeepCopy(Par);
			if (SBMIME.wideSameText(Par.Name, ParamName))
			{
				result = Par.Value;
				return result;
			}

		}

		return result;
	}

	public final boolean paramExists(String ParamName)
	{
		boolean result;
		result = false;
		if (getParamIndexByName(ParamName) < 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * An out-of-range index is ignored. fBody is not reset here, because a stored parameter
	 * already makes assemble ignore the body.
	 */
	public final void setParamValue(int Index, String wsValue)
	{
		TElFieldParam Par;
		Par = new TElFieldParam();
		if ((Index >= 0) && (fParams.getCount() > Index))
		{
			((TElFieldParamRef)fParams.getItem(Index)).getValue().fpcDeepCopy(Par);
			Par.Value = wsValue;
			fParams.setItem(Index, new TElFieldParamRef(Par));
		}

	}

	/**
	 * Updates the first parameter with that name, or appends a new one.
	 */
	public final void setParamValue(String ParamName, String wsValue)
	{
		int idx;
		idx = 0;
		idx = getParamIndexByName(ParamName);
		if (idx < 0)
		{
			addParam(ParamName, wsValue);
		}
		else
		{
			setParamValue(idx, wsValue);
		}

	}

	public String getBody()
	{
		String result = "";
		result = fBody;
		return result;
	}

	/**
	 * assemble writes the text set here, minus one leading space, as long as the field has no
	 * parameters.
	 */
	public void setBody(String Value)
	{
		fBody = Value;
	}

	public String getComments()
	{
		String result = "";
		result = fComments;
		return result;
	}

	public boolean getEncodedWords()
	{
		boolean result = false;
		result = FEncodedWords;
		return result;
	}

	public void setEncodedWords(boolean Value)
	{
		FEncodedWords = Value;
	}

	public boolean getQuotedParams()
	{
		boolean result = false;
		result = FQuotedParams;
		return result;
	}

	public void setQuotedParams(boolean Value)
	{
		FQuotedParams = Value;
	}

	public String getName()
	{
		String result = "";
		result = fName;
		return result;
	}

	public String getValue()
	{
		String result = "";
		result = fValue;
		return result;
	}

}
