/*
 * Holds the mail addresses of one header field, split into ungrouped addresses and named groups,
 * and converts between header text and that list. parse repeatedly calls doParse, a recursive
 * state machine that reads one character at a time through getLexToken from a shared
 * TElParseContext. On a quote, comment, group colon, angle bracket, '@' or "=?", doParse sets
 * Context.State and recurses, handing partly built text back through a one-element array. assemble
 * goes the other way: it writes "FieldName:", then the ungrouped addresses, then the groups,
 * passing each address to assembleAddress and folding long lines. The constructor creates both
 * lists, and Destroy, clear and the delete methods pass removed entries to freeAndNil.
 */
package ObnoRix.MIME;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public class TElMailAddressList extends TSBBaseObject
{
	
	/**
	 * Field name kept for getFieldName, setFieldName and clone_2; assemble takes its own FieldName
	 * argument and does not read this field.
	 */
	protected String fFieldName;
	
	
	/**
	 * Addresses outside any group, as TElMailAddress entries in the order they were parsed or
	 * added.
	 */
	protected ArrayList fAddresses;
	
	/**
	 * TElMailAddressGroup entries, each holding its own address list, which getTotalCount and
	 * getAddressFromAll walk.
	 */
	protected ArrayList fGroups;
	
	// Length of a string, treating null as empty
	private static int lengthOf(String s)
	{
		return s == null ? 0 : s.length();
	}
	
	/**
	 * Counts only ungrouped addresses and returns 0 when the list field is null.
	 */
	public final int getCount()
	{
		int result;
	 result = 0;
	if (fAddresses == null)
	{
		result = 0;
	}
	else
	{
		result = fAddresses.getCount();
	}
	return result;
}
	
	public final int getGroupsCount()
	{
		int result;
	 result = 0;
	if (fGroups == null)
	{
		result = 0;
	}
	else
	{
		result = fGroups.getCount();
	}
	return result;
}
	
	/**
	 * Sums the ungrouped addresses and the addresses of every non-null group; for example 2
	 * ungrouped plus groups of 3 and 1 gives 6.
	 */
	public final int getTotalCount()
	{
		int result;
	 int i;
	 TElMailAddressGroup ma;
	ma = null;
	result = fAddresses.getCount();
	i = 0;
	for(int stop = fGroups.getCount() - 1; i <= stop; i++)
	{
		ma = (TElMailAddressGroup) fGroups.getItem(i);
		if (ma != null)
		{
			result = result + ma.getAddressesCount();
		}
	}
	return result;
}
	
	/**
	 * Dispatches on Context.State; wsParseStr[0] is the text buffer shared with the caller and
	 * ParseResult[0] is set to 1 on malformed input. Each nested call leaves Context.Offset just
	 * past what it consumed, so the caller's loop resumes from there.
	 */
	protected final void  doParse(TElParseContext Context, String[] wsParseStr, int[] ParseResult, String Charset, boolean IgnoreNativeCharset)
	{
		char wcPrevSymbol = (char) 0;
		TElMailAddress maNew = null;
		TElMailAddressGroup mgNew = null;
		String wsSaveParseStr = "";
		TElLexToken CurTokenState = TElLexToken.ltChar;
		int iCurTokenPos = 0;
		int iLeftBracketCount = 0;
		boolean PossibleAlias = false;
		// One-element out parameter through which getLexToken reports the position of the
		// character it read.
		int[] tokenPos = new int[1];
		iCurTokenPos = 0;
		wcPrevSymbol = (char) 0;
		maNew = null;
		PossibleAlias = false;

		switch(Context.State.fpcOrdinal())
		{
			// top level of the address list
			case 0:
			{
				wsParseStr[0] = "";
				CurTokenState = TElLexToken.ltEos;
				while (true)
				{
					// getLexToken reports position 0 at the end of input, so this test also ends
					// the loop there.
					CurTokenState = getLexToken(Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal()) == (4) || iCurTokenPos == 0)
					{
						break;
					}
					// Positions start at 1 and 0 means no character, so one is subtracted to index
					// the Java string.
					switch(Context.Source.charAt(iCurTokenPos - 1))
					{
						// Blanks are collapsed: nothing at the start of the buffer, nothing after
						// '.' or ':', and one blank at most per run, so "John   Smith" is gathered
						// as "John Smith".
						case 9:
						case 32:
						{
							{
								if (lengthOf(wsParseStr[0]) != 0)
								{
									if (wcPrevSymbol != (char) 46 && wcPrevSymbol != (char) 58 && !SBMIME.isTabOrSpace(wcPrevSymbol))
									{
										wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
									}
								}
								break;
							} 
					}
						// A quote preceded by a backslash is kept as a literal; otherwise a nested
						// call gathers the quoted string, starting from the opening quote, and any
						// text already pending is put in front of it with one space.
						case 34: 
						{
							{
								if (wcPrevSymbol == (char) 92)
								{
									wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
									break;
								}
								Context.State = TElParseState.psQuotedString;
								wsSaveParseStr = wsParseStr[0];
								wsParseStr[0] = "\"";
								doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
								if (lengthOf(wsSaveParseStr) == 0)
								{
									break;
								}
								wsParseStr[0] = wsSaveParseStr + " " + wsParseStr[0];
								wsSaveParseStr = "";
								break;
							} 
					}
						// The comment is gathered in a fresh buffer. If no address is open yet, a
						// new one is created and any pending text becomes its alias, with
						// PossibleAlias set so a later '<' can fill in that same entry. Several
						// comments on one address are joined with CRLF.
						case 40: 
						{
							{
								Context.State = TElParseState.psComment;
								wsSaveParseStr = SBStrUtils.EmptyString;
								String[] commentStr = new String[] { wsSaveParseStr };
								doParse(Context, commentStr, ParseResult, Charset, IgnoreNativeCharset);
								wsSaveParseStr = commentStr[0];
								if (maNew == null)
								{
									maNew = new TElMailAddress();
									fAddresses.add(maNew);
									wsParseStr[0] = SBStrUtils.wideTrimRight(wsParseStr[0]);
									if (lengthOf(wsParseStr[0]) != 0)
									{
										maNew.fAlias = SBMIME.convertString(wsParseStr[0], Charset, IgnoreNativeCharset, ParseResult);
										wsParseStr[0] = "";
										PossibleAlias = true;
									}
								}
								wsParseStr[0] = SBMIME.convertString(wsSaveParseStr, Charset, IgnoreNativeCharset, ParseResult);
								wsSaveParseStr = "";
								if (lengthOf(maNew.getComments()) != 0)
								{
									maNew.setComments(maNew.getComments() + "\r\n" + wsParseStr[0]);
								}
								else
								{
									maNew.setComments(wsParseStr[0]);
								}
								wsParseStr[0] = "";
								// Makes the previous-symbol update at the bottom of the loop read
								// from where the comment parse stopped, not from the '(' itself.
								iCurTokenPos = Context.Offset;
								break;
							} 
					}
						case 44: 
						{
							{
								// A comma only ends alias chaining; the address before it has
								// already been stored.
								PossibleAlias = false;
								break;
							} 
					}
						case 58: 
						{
							{
								// The pending text names a group; the nested call creates the
								// group and reads its members up to ';'.
								Context.State = TElParseState.psGroup;
								doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
								wsParseStr[0] = "";
								break;
							} 
					}
						case 59: 
						{
							{
								// Pending text is appended to the open address's alias, and the
								// address is closed so the next text starts a new entry. Nothing
								// happens when no text is pending.
								if (lengthOf(wsParseStr[0]) > 0)
								{
									if (maNew != null)
									{
										if (lengthOf(maNew.getAlias()) <= 0)
										{
											maNew.setAlias(wsParseStr[0]);
										}
										else
										{
											maNew.setAlias(maNew.getAlias() + wsParseStr[0]);
										}
									}
									wsParseStr[0] = "";
									maNew = null;
								}
								break;
							} 
					}
						case 60: 
						{
							{
								// A new entry is made, with the trimmed and unquoted pending text
								// as its alias, unless a bare address just before could be the
								// display name. In "a@b <c@d>", the '@' branch stores "a@b" as an
								// address with PossibleAlias true. Here that entry is reused:
								// "a@b" moves to its alias, and the bracketed "c@d" becomes its
								// address.
								if (!PossibleAlias || fAddresses.getCount() == 0)
								{
									maNew = new TElMailAddress();
									fAddresses.add(maNew);
									wsParseStr[0] = SBStrUtils.wideTrimRight(wsParseStr[0]);
									if (SBMIME.isInQuotationMarks(wsParseStr[0]))
									{
										SBMIME.deleteQuotationMarks(wsParseStr);
									}
									if (lengthOf(wsParseStr[0]) > 0)
									{
										maNew.setAlias(SBMIME.convertString(wsParseStr[0], Charset, IgnoreNativeCharset, ParseResult));
									}
								}
								else
								{
									maNew = (TElMailAddress) fAddresses.getItem(fAddresses.getCount() - 1);
									if (!SBStrUtils.stringIsEmpty(maNew.fAddress))
									{
										maNew.fAlias = SBMIME.convertString(maNew.fAddress, Charset, IgnoreNativeCharset, ParseResult);
										maNew.fAddress = SBStrUtils.EmptyString;
									}
									PossibleAlias = false;
								}
								wsParseStr[0] = "";
								Context.State = TElParseState.psNameAddr;
								// The nested address parse returns its text with the character
								// that stopped it still at the end.
								doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
								if (lengthOf(wsParseStr[0]) <= 0)
								{
									wcPrevSymbol = (char) 0;
								}
								else
								{
									wcPrevSymbol = wsParseStr[0].charAt(wsParseStr[0].length() - 1);
								}
								// A trailing '>' is dropped. A trailing ';' is dropped, and one
								// more character is read; it is pushed back unless it is '>'. Any
								// other last character, including ',' or an empty result, sets
								// ParseResult to 1, and the text is stored as it is.
								switch(wcPrevSymbol)
								{
									case 62: 
									{
										{
											SBUtils.setLength(wsParseStr, lengthOf(wsParseStr[0]) - 1);
											break;
										} 
									}
									case 59: 
									{
										{
											SBUtils.setLength(wsParseStr, lengthOf(wsParseStr[0]) - 1);
											CurTokenState = getLexToken(Context, tokenPos);
											iCurTokenPos = tokenPos[0];
											// step back unless the address is closed right after the separator
											if (CurTokenState.fpcOrdinal() != 4 && iCurTokenPos != 0 && (Context.Source.charAt(iCurTokenPos - 1) != (char) 62))
											{
												Context.Offset = Context.Offset - 1;
											}
											break;
										} 
									}
									default: 
									{
										{
											ParseResult[0] = 1;
											break;
										} 
									}
								}
								maNew.fAddress = wsParseStr[0];
								wsParseStr[0] = "";
								break;
							} 
					}
						case 63: 
						{
							{
								// Only "=?" starts an encoded word. The '=' was already added by
								// the default branch, so "=?utf-8?Q?x?=" ends up whole: pending
								// "=" plus the nested result "?utf-8?Q?x?=", joined with no space.
								if (wcPrevSymbol == (char) 61)
								{
									Context.State = TElParseState.psEncodedWord;
									wsSaveParseStr = wsParseStr[0];
									wsParseStr[0] = "?";
									doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
									if (lengthOf(wsSaveParseStr) == 0)
									{
										break;
									}
									wsParseStr[0] = wsSaveParseStr + wsParseStr[0];
									wsSaveParseStr = "";
									break;
								}
								wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
								break;
							} 
					}
						case 64: 
						{
							{
								// The pending text is the local part; the nested call reads the
								// domain. A last character of ',', ';' or '>' is stripped and ends
								// alias chaining. After a blank or at the end of input,
								// PossibleAlias stays true, so a following '<' treats this address
								// as a display name.
								wsParseStr[0] = SBStrUtils.wideTrimRight(wsParseStr[0]) + "@";
								Context.State = TElParseState.psNameAddr;
								doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
								wcPrevSymbol = wsParseStr[0].charAt(lengthOf(wsParseStr[0]) - 1);
								iCurTokenPos = Context.Offset;
								PossibleAlias = true;
								if (wcPrevSymbol == (char) 44 || wcPrevSymbol == (char) 59 || wcPrevSymbol == (char) 62)
								{
									PossibleAlias = false;
									SBUtils.setLength(wsParseStr, lengthOf(wsParseStr[0]) - 1);
								}
								maNew = new TElMailAddress();
								fAddresses.add(maNew);
								maNew.fAddress = wsParseStr[0];
								wsParseStr[0] = "";
								break;
							} 
					}
						default: 
						{
							{
								wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
								break;
							} 
					}
					}
					wcPrevSymbol = Context.Source.charAt(iCurTokenPos - 1);
				}
				// Only the end-of-input case goes on to finish the list; otherwise control returns
				// to parse, which calls doParse again.
				if ((CurTokenState.fpcOrdinal()) != (4))
				{
					return;
				}
				Context.State = TElParseState.psEnd;
				// Leftover text is appended to the last address's alias. Leftover text with no
				// address stays in wsParseStr for parse to inspect.
				if (lengthOf(wsParseStr[0]) > 0 && maNew != null)
				{
					if (lengthOf(maNew.getAlias()) <= 0)
					{
						maNew.setAlias(wsParseStr[0]);
					}
					else
					{
						maNew.setAlias(maNew.getAlias() + wsParseStr[0]);
					}
					wsParseStr[0] = ""; 
				}
				return;
			} 
			
			// comment, nested parentheses are counted
			case 2:
			{
				// The depth starts at 1 for the '(' the caller already read. Nested parentheses
				// are kept, and the matching ')' is not added, so "(a (b) c)" yields "a (b) c". At
				// end of input the text gathered so far is returned.
				iLeftBracketCount = 1;
				while (true)
				{
					CurTokenState = getLexToken(Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal()) == (4) || iCurTokenPos == 0)
					{
						return;
					}
					wcPrevSymbol = Context.Source.charAt(iCurTokenPos - 1);
					switch(wcPrevSymbol)
					{
						case 40: 
						{
							{
								iLeftBracketCount++;
								break;
							} 
					}
						case 41: 
						{
							{
								iLeftBracketCount--;
								if (iLeftBracketCount == 0)
								{
									return;
								}
								break;
							} 
					}
					}
					wsParseStr[0] = wsParseStr[0] + wcPrevSymbol;
				}
			} 
			
			// quoted string
			case 3:
			{
				while (true)
				{
					CurTokenState = getLexToken(Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal()) == (4) || iCurTokenPos == 0)
					{
						return;
					}
					// Stops at an unescaped quote and adds the closing quote; the backslash of an
					// escaped quote is kept. Blank runs are collapsed to one, and at end of input
					// no closing quote is added.
					if (Context.Source.charAt(iCurTokenPos - 1) == (char) 34 && wcPrevSymbol != (char) 92)
					{
						break;
					}
					if (SBMIME.isTabOrSpace(Context.Source.charAt(iCurTokenPos - 1)))
					{
						if (!SBMIME.isTabOrSpace(wcPrevSymbol))
						{
							wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
						}
					}
					else
					{
						wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
					}
					wcPrevSymbol = Context.Source.charAt(iCurTokenPos - 1);
				}
				wsParseStr[0] = wsParseStr[0] + "\"";
				return;
			} 
			
			// group: name followed by addresses up to ';'
			case 6:
			{
				// Starting with ':' as the previous symbol keeps blanks before the first member
				// out of the buffer.
				wcPrevSymbol = (char) 58;
				mgNew = new TElMailAddressGroup();
				fGroups.add(mgNew);
				mgNew.setName(SBMIME.convertString(wsParseStr[0], Charset, IgnoreNativeCharset, ParseResult));
				wsParseStr[0] = "";
				while (wcPrevSymbol != (char) 59)
				{
					CurTokenState = getLexToken(Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal()) == (4) || iCurTokenPos == 0)
					{
						return;
					}
					if (wcPrevSymbol == (char) 59 || Context.Source.charAt(iCurTokenPos - 1) == (char) 59)
					{
						return;
					}
					
					// The same character handling as the top level, except that members go into
					// mgNew's list and a quoted string is added to the pending text without a
					// space.
					switch(Context.Source.charAt(iCurTokenPos - 1))
					{
						case 9:
						case 32:
						{
							{
								if (lengthOf(wsParseStr[0]) != 0)
								{
									if (wcPrevSymbol != (char) 46 && wcPrevSymbol != (char) 58 && !SBMIME.isTabOrSpace(wcPrevSymbol))
									{
										wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
									}
								}
								break;
							} 
					}
						case 34: 
						{
							{
								if (wcPrevSymbol == (char) 92)
								{
									wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
									break;
								}
								Context.State = TElParseState.psQuotedString;
								wsParseStr[0] = wsParseStr[0] + "\"";
								doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
								break;
							} 
					}
						case 40: 
						{
							{
								Context.State = TElParseState.psComment;
								wsSaveParseStr = "";
								String[] commentStr = new String[] { wsSaveParseStr };
								doParse(Context, commentStr, ParseResult, Charset, IgnoreNativeCharset);
								wsSaveParseStr = commentStr[0];
								if (maNew == null)
								{
									maNew = new TElMailAddress();
									mgNew.fAddresses.add(maNew);
									wsParseStr[0] = SBStrUtils.wideTrimRight(wsParseStr[0]);
									if (lengthOf(wsParseStr[0]) != 0)
									{
										maNew.fAlias = SBMIME.convertString(wsParseStr[0], Charset, IgnoreNativeCharset, ParseResult);
										wsParseStr[0] = "";
										PossibleAlias = true;
									}
								}
								wsParseStr[0] = SBMIME.convertString(wsSaveParseStr, Charset, IgnoreNativeCharset, ParseResult);
								wsSaveParseStr = "";
								if (lengthOf(maNew.getComments()) != 0)
								{
									maNew.setComments(maNew.getComments() + "\r\n" + wsParseStr[0]);
								}
								else
								{
									maNew.setComments(wsParseStr[0]);
								}
								wsParseStr[0] = "";
								iCurTokenPos = Context.Offset;
								break;
							} 
					}
						case 44: 
						{
							{
								PossibleAlias = false;
								break;
							} 
					}
						case 59: 
						{
							{
								// The ';' that closes the group is consumed here, and control
								// returns to the top-level loop.
								return;
							} 
					}
						case 60: 
						{
							{
								if (!PossibleAlias || mgNew.fAddresses.getCount() == 0)
								{
									maNew = new TElMailAddress();
									mgNew.fAddresses.add(maNew);
									wsParseStr[0] = SBStrUtils.wideTrimRight(wsParseStr[0]);
									if (SBMIME.isInQuotationMarks(wsParseStr[0]))
									{
										SBMIME.deleteQuotationMarks(wsParseStr);
									}
									if (lengthOf(wsParseStr[0]) > 0)
									{
										maNew.setAlias(SBMIME.convertString(wsParseStr[0], Charset, IgnoreNativeCharset, ParseResult));
									}
								}
								else
								{
									maNew = (TElMailAddress) mgNew.fAddresses.getItem(mgNew.fAddresses.getCount() - 1);
									if (!SBStrUtils.stringIsEmpty(maNew.fAddress))
									{
										maNew.fAlias = SBMIME.convertString(maNew.fAddress, Charset, IgnoreNativeCharset, ParseResult);
										maNew.fAddress = SBStrUtils.EmptyString;
									}
									PossibleAlias = false;
								}
								wsParseStr[0] = "";
								Context.State = TElParseState.psNameAddr;
								doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
								if (lengthOf(wsParseStr[0]) <= 0)
								{
									wcPrevSymbol = (char) 0;
								}
								else
								{
									wcPrevSymbol = wsParseStr[0].charAt(wsParseStr[0].length() - 1);
								}
								switch(wcPrevSymbol)
								{
									case 62: 
									{
										{
											SBUtils.setLength(wsParseStr, lengthOf(wsParseStr[0]) - 1);
											break;
										} 
									}
									case 59: 
									{
										{
											SBUtils.setLength(wsParseStr, lengthOf(wsParseStr[0]) - 1);
											CurTokenState = getLexToken(Context, tokenPos);
											iCurTokenPos = tokenPos[0];
											// step back unless the address is closed right after the separator
											if (CurTokenState.fpcOrdinal() != 4 && iCurTokenPos != 0 && (Context.Source.charAt(iCurTokenPos - 1) != (char) 62))
											{
												Context.Offset = Context.Offset - 1;
											}
											break;
										} 
									}
									default: 
									{
										{
											ParseResult[0] = 1;
											break;
										} 
									}
								}
								maNew.fAddress = wsParseStr[0];
								wsParseStr[0] = "";
								// The continue skips the bottom update, so wcPrevSymbol keeps the
								// terminator returned by the address parse; a ';' there ends the
								// group through the while condition.
								continue;
							} 
					}
						case 64: 
						{
							{
								wsParseStr[0] = SBStrUtils.wideTrimRight(wsParseStr[0]) + "@";
								Context.State = TElParseState.psNameAddr;
								doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
								wcPrevSymbol = wsParseStr[0].charAt(lengthOf(wsParseStr[0]) - 1);
								PossibleAlias = true;
								if (wcPrevSymbol == (char) 44 || wcPrevSymbol == (char) 59 || wcPrevSymbol == (char) 62)
								{
									PossibleAlias = false;
									SBUtils.setLength(wsParseStr, lengthOf(wsParseStr[0]) - 1);
								}
								maNew = new TElMailAddress();
								mgNew.fAddresses.add(maNew);
								maNew.setAddress(wsParseStr[0]);
								wsParseStr[0] = "";
								continue;
							} 
					}
						default: 
						{
							{
								wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
								break;
							} 
					}
					}
					wcPrevSymbol = Context.Source.charAt(iCurTokenPos - 1);
				}
				return;
			} 
			
			// address part after '@' or inside angle brackets
			case 7:
			{
				while (true)
				{
					CurTokenState = getLexToken(Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal()) == (4) || iCurTokenPos == 0)
					{
						break;
					}
					// A space ends the address and is pushed back, so the returned text does not
					// end in a separator and the caller leaves PossibleAlias set.
					if (Context.Source.charAt(iCurTokenPos - 1) == (char) 32)
					{
						Context.Offset = Context.Offset - 1;
						return;
					}
					// A quoted local part is copied through a nested quoted-string parse, and the
					// state is then set back so this loop can go on.
					if (Context.Source.charAt(iCurTokenPos - 1) == (char) 34)
					{
						wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
						Context.State = TElParseState.psQuotedString;
						doParse(Context, wsParseStr, ParseResult, Charset, IgnoreNativeCharset);
						Context.State = TElParseState.psNameAddr;
						continue;
					}
					
					// These separators are added to the text before returning so the caller can
					// tell how the address ended.
					if (Context.Source.charAt(iCurTokenPos - 1) == (char) 44 || Context.Source.charAt(iCurTokenPos - 1) == (char) 59 || Context.Source.charAt(iCurTokenPos - 1) == (char) 62)
					{
						wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
						return;
					}
					
					// Other blank characters are skipped. A blank right after '@' or '.', or a
					// non-blank right after a blank, sets ParseResult to 1 while reading goes on.
					if (SBMIME.isTabOrSpace(Context.Source.charAt(iCurTokenPos - 1)))
					{
						if (wcPrevSymbol == (char) 64 || wcPrevSymbol == (char) 46)
						{
							ParseResult[0] = 1;
						}
						wcPrevSymbol = Context.Source.charAt(iCurTokenPos - 1);
						continue;
					}
					
					if (SBMIME.isTabOrSpace(wcPrevSymbol))
					{
						ParseResult[0] = 1;
					}
					wsParseStr[0] = wsParseStr[0] + Context.Source.charAt(iCurTokenPos - 1);
					wcPrevSymbol = Context.Source.charAt(iCurTokenPos - 1);
				}
				return;
			} 
			
			// encoded word, up to the closing "?="
			case 8:
			{
				while (true)
				{
					CurTokenState = getLexToken(Context, tokenPos);
					iCurTokenPos = tokenPos[0];
					if ((CurTokenState.fpcOrdinal()) == (4) || iCurTokenPos == 0)
					{
						break;
					}
					// Stops at '?' followed by '=' and adds the '='. wcPrevSymbol starts at 0 in
					// each call, so a '?' gathered by the caller cannot end the word early.
					if (Context.Source.charAt(iCurTokenPos - 1) == (char) 61 && wcPrevSymbol == (char) 63)
					{
						wsParseStr[0] = wsParseStr[0] + "=";
						return;
					}
					wcPrevSymbol = Context.Source.charAt(iCurTokenPos - 1);
					wsParseStr[0] = wsParseStr[0] + wcPrevSymbol;
				}
				return;
			} 
			
			default:
			{
				// Any other state sets ParseResult to 1 and reads nothing.
				ParseResult[0] = 1;
			} 
		}
	}
	
	/**
	 * Reads one character per call, reporting its position as SouceOffset plus Offset and then
	 * moving Offset forward. At Offset == Length it reports ltEos with position 0 and leaves
	 * Offset unchanged, so repeated calls keep reporting the end. Callers push a character back by
	 * decrementing Context.Offset.
	 */
	protected final TElLexToken getLexToken(TElParseContext Context, int[] TokenPos)
	{
		TElLexToken result = TElLexToken.ltChar;
		if (Context.Offset == Context.Length)
		{
			TokenPos[0] = 0;
			result = TElLexToken.ltEos;
		}
		else
		{
			TokenPos[0] = Context.SouceOffset + Context.Offset;
			Context.Offset++;
			result = TElLexToken.ltChar;
		}
		return result;
	}
	
	/**
	 * Returns 1 and writes nothing when Address is not an address. Otherwise it writes the alias,
	 * if any, then the address, and returns the first nonzero assemblePart result, or 0.
	 */
	protected final int assembleAddress(TWideStringMIMEStream smWideStr, TElMailAddress Address, AnsistringClass[] sResult, String Charset, TElConverter Conv, TElHeaderEncoding Encoding, boolean AllowLongHeaderLines)
	{
		int result;
		String wsTmp = "";
		AnsistringClass Tmp = null;
		int rTmp = 0;
	 result = 0;
	if (!Address.isAddress())
	{
		result = 1;
		return result;
	}
	result = 0;
	if (Address.isAlias())
	{
		// Folds with CRLF and a space when the output so far plus the alias would pass 81
		// characters.
		if (SBMIME.getCharCount(sResult[0]) + lengthOf(Address.getAlias()) > 81)
		{
			Tmp = sResult[0];
			sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes("\r\n ", (short) 0));
			Tmp = null;
		}
		wsTmp = Address.getAlias();
		// Encoding is a local copy, so switching to he8bit affects only this call, but it also
		// applies to the address part written below under a utf-16 Charset.
		if (Encoding.fpcOrdinal() == 0 && !SBMIME.isEncodingRequired(wsTmp))
		{
			Encoding = TElHeaderEncoding.he8bit;
		}
		if ((Encoding.fpcOrdinal()) == (1))
		{
			String[] quoted = new String[] { wsTmp };
			SBMIME.setInQuotationMarks(quoted);
			wsTmp = quoted[0];
		}
		smWideStr.setWideData(wsTmp);
		wsTmp = "";
		rTmp = SBMIME.assemblePart(smWideStr, sResult, Charset, Conv, Encoding, AllowLongHeaderLines);
		if (result == 0)
		{
			result = rTmp;
		}
	}
	if (SBMIME.getCharCount(sResult[0]) + lengthOf(Address.getAddress()) > 81)
	{
		Tmp = sResult[0];
		sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes("\r\n ", (short) 0));
		Tmp = null;
	}
	else if (sResult[0] != null && sResult[0].length() > 0)
	{
		if ((sResult[0].charAt(sResult[0].length() - 1) & 0xff) != 32)
		{
			sResult[0] = SBStrUtils.sbConcatAnsiStrings(sResult[0], AnsistringClass.CreateFromLiteralStringBytes(" ", (short) 0));
		}
	}
	if (!Address.isAlias())
	{
		wsTmp = SBUtils.stringOfAnsiString(SBMIME.replace8Bit(SBUtils.ansiStringOfString(Address.getAddress()), - 1, (byte) 63));
	}
	else
	{
		// The address is bracketed only when there is an alias; in both forms it goes through
		// replace8Bit with byte 63.
		wsTmp = "<" + SBUtils.stringOfAnsiString(SBMIME.replace8Bit(SBUtils.ansiStringOfString(Address.getAddress()), - 1, (byte) 63)) + ">";
	}
	smWideStr.setWideData(wsTmp);
	wsTmp = "";
	// The address part keeps the chosen encoding only when Charset equals "utf-16", ignoring case;
	// every other charset writes it as he8bit.
	if (SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(Charset, (short) 0), AnsistringClass.CreateFromLiteralStringBytes("utf-16", (short) 0)) == 0)
	{
		rTmp = SBMIME.assemblePart(smWideStr, sResult, Charset, Conv, Encoding, AllowLongHeaderLines);
	}
	else
	{
		rTmp = SBMIME.assemblePart(smWideStr, sResult, Charset, Conv, TElHeaderEncoding.he8bit, AllowLongHeaderLines);
	}
	if (result == 0)
	{
		result = rTmp;
	}
	return result;
}
	
	/**
	 * Both lists must exist before parsing, because doParse adds to them directly.
	 */
	public TElMailAddressList()
	{
		fAddresses = new ArrayList();
		fGroups = new ArrayList();
	}
	
	/**
	 * The result of parse is dropped; getCount shows whether anything was parsed.
	 */
	public TElMailAddressList(String Source)
	{
		this();
		parse(Source);
	}
	
	@Override
	public void Destroy()
	{
		// Entries are freed by clear before the lists themselves. The one-element arrays let
		// freeAndNil's write-back reach the fields.
		clear();
		Object[] addresses = new Object[] { fAddresses };
		SBUtils.freeAndNil(addresses);
		fAddresses = (ArrayList) addresses[0];
		Object[] groups = new Object[] { fGroups };
		SBUtils.freeAndNil(groups);
		fGroups = (ArrayList) groups[0];
		fFieldName = "";
		super.Destroy();
	}
	
	/**
	 * Each slot is set to null before its entry is freed, and then the underlying
	 * java.util.ArrayList is emptied. A null list is skipped.
	 */
	public final void  clear()
	{
		int i = 0;
		TElMailAddress Address = null;
		TElMailAddressGroup Group = null;
		if (fAddresses != null)
		{
			i = 0;
			for(int stop = fAddresses.getCount() - 1; i <= stop; i++)
			{
				Address = (TElMailAddress) fAddresses.getItem(i);
				fAddresses.setItem(i, null);
				SBUtils.freeAndNil(new Object[] { Address });
			}
			((java.util.ArrayList) fAddresses).clear();
		}
		if (fGroups != null)
		{
			i = 0;
			for(int lastGroup = fGroups.getCount() - 1; i <= lastGroup; i++)
			{
				Group = (TElMailAddressGroup) fGroups.getItem(i);
				fGroups.setItem(i, null);
				SBUtils.freeAndNil(new Object[] { Group });
			}
			((java.util.ArrayList) fGroups).clear();
		}
	}
	
	/**
	 * A deep copy: every non-null entry is copied through its own clone_2, null entries are
	 * dropped, and the field name is carried over.
	 */
	public final TElMailAddressList clone_2()
	{
		TElMailAddressList result = null;
		int i = 0;
		TElMailAddress ma = null;
		TElMailAddressGroup mg = null;
		result = new TElMailAddressList();
		result.setFieldName(getFieldName());
		if (fAddresses.getCount() > 0)
		{
			for (i = 0; i < fAddresses.getCount(); i++)
			{
				ma = (TElMailAddress) fAddresses.getItem(i);
				if (ma != null)
				{
					ma = ma.clone_2();
					result.fAddresses.add(ma);
				}
			}
		}
		if (fGroups.getCount() > 0)
		{
			for (i = 0; i < fGroups.getCount(); i++)
			{
				mg = (TElMailAddressGroup) fGroups.getItem(i);
				if (mg != null)
				{
					mg = mg.clone_2();
					result.fGroups.add(mg);
				}
			}
		}
		return result;
	}
	
	/**
	 * Writes "FieldName:", then each ungrouped address after a space, then each group as name,
	 * ':', members and ';'. With FieldName To, one ungrouped address and a group G of two, the
	 * punctuation is "To: addr, G: addr, addr;" then CRLF. A group with an empty name gets neither
	 * name nor ':'. The first nonzero part result is returned.
	 */
	public final int assemble(String FieldName, AnsistringClass[] sResult, String Charset, TElHeaderEncoding Encoding, boolean AllowLongHeaderLines)
	{
		int result;
		String wsTmp = "";
		AnsistringClass Tmp = null;
		 int i, j;
		TElConverter Conv = null;
		TWideStringMIMEStream smWideStr = null;
		int rTmp = 0;
		TElMailAddressGroup g = null;
	 result = 0;
	sResult[0] = SBUtils.emptyAnsiString();
	Tmp = SBUtils.ansiStringOfString(FieldName);
	sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(":", (short) 0));
	Tmp = null;
	rTmp = result;
	smWideStr = null;
	// The converter goes from utf-16 to Charset, and the finally block frees it together with the
	// stream.
	Conv = new TElConverter("utf-16", Charset);
	try
	{
		smWideStr = new TWideStringMIMEStream(0L);
		i = 0;
		for(int stop = fAddresses.getCount() - 1; i <= stop; i++)
		{
			Tmp = sResult[0];
			sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(" ", (short) 0));
			Tmp = null;
			rTmp = result;
			result = assembleAddress(smWideStr, (TElMailAddress) fAddresses.getItem(i), sResult, Charset, Conv, Encoding, AllowLongHeaderLines);
			if (result == 0)
			{
				result = rTmp;
			}
			// A comma follows each ungrouped address except the last, and follows the last too
			// when groups come after it.
			if (i < (fAddresses.getCount() - 1) || fGroups.getCount() > 0)
			{
				Tmp = sResult[0];
				sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(",", (short) 0));
				Tmp = null;
			}
		}
		i = 0;
		for(int lastGroup = fGroups.getCount() - 1; i <= lastGroup; i++)
		{
			Tmp = sResult[0];
			sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(" ", (short) 0));
			Tmp = null;
			g = (TElMailAddressGroup) fGroups.getItem(i);
			if (lengthOf(g.getName()) > 0)
			{
				wsTmp = g.getName();
				// The group name is quoted unless the encoding ordinal is 2 or 3 and
				// isEncodingRequired says it needs encoding. It is written with long header lines
				// disallowed.
				if ((Encoding.fpcOrdinal() != 2 && Encoding.fpcOrdinal() != 3) || !SBMIME.isEncodingRequired(wsTmp))
				{
					String[] quoted = new String[] { wsTmp };
					SBMIME.setInQuotationMarks(quoted);
					wsTmp = quoted[0];
				}
				smWideStr.setWideData(wsTmp);
				wsTmp = "";
				if (SBMIME.getCharCount(sResult[0]) + lengthOf(g.getName()) > 81)
				{
					Tmp = sResult[0];
					sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes("\r\n ", (short) 0));
					Tmp = null;
				}
				rTmp = result;
				result = SBMIME.assemblePart(smWideStr, sResult, Charset, Conv, Encoding, false);
				if (result == 0)
				{
					result = rTmp;
				}
				Tmp = sResult[0];
				sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(":", (short) 0));
				Tmp = null;
			}
			j = 0;
			for(int lastAddress = g.getAddressesCount() - 1; j <= lastAddress; j++)
			{
				Tmp = sResult[0];
				sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(" ", (short) 0));
				Tmp = null;
				rTmp = result;
				result = assembleAddress(smWideStr, g.getAddress(j), sResult, Charset, Conv, Encoding, AllowLongHeaderLines);
				if (result == 0)
				{
					result = rTmp;
				}
				if (j != (g.getAddressesCount() - 1))
				{
					Tmp = sResult[0];
					sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(",", (short) 0));
					Tmp = null;
				}
			}
			Tmp = sResult[0];
			sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(";", (short) 0));
			Tmp = null;
			if (i < (fGroups.getCount() - 1))
			{
				Tmp = sResult[0];
				sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes(",", (short) 0));
				Tmp = null;
			}
		}
		if (lengthOf(FieldName) > 0)
		{
			Tmp = sResult[0];
			sResult[0] = SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short) 0));
			Tmp = null;
		}
	}
	finally
	{
		SBUtils.freeAndNil(new Object[] { Conv });
		SBUtils.freeAndNil(new Object[] { smWideStr });
	}
	return result;
}
	
	public final int parse(String wsSource)
	{
		int result;
	 result = 0;
	result = parse(wsSource, SBStrUtils.EmptyString, false);
	return result;
}
	
	/**
	 * Parsing appends to the existing lists without clearing them. doParse is called until the
	 * state ordinal is 9, and the buffer and result go back and forth through arrays so they carry
	 * over between calls.
	 */
	public final int parse(String wsSource, String Charset, boolean IgnoreNativeCharset)
	{
		int result;
		TElParseContext Context = new TElParseContext();
		String wsVal = "";
		TElMailAddressGroup mg = null;
		TElMailAddress ma = null;
		int i, j;
	 result = 0;
	SBMIME.initParseContext(Context, wsSource, 1);
	wsVal = "";
	while (Context.State.fpcOrdinal() != 9)
	{
		String[] parseStr = new String[] { wsVal };
		int[] parseResult = new int[] { result };
		doParse(Context, parseStr, parseResult, Charset, IgnoreNativeCharset);
		wsVal = parseStr[0];
		result = parseResult[0];
	}
	// When nothing was recognised as an address but the leftover text has an '@' past position 1
	// as reported by stringIndexOf, the whole text is kept as one address.
	if (result == 0 && fAddresses.getCount() == 0 && (lengthOf(wsVal) > 0) && SBStrUtils.stringIndexOf(wsVal, (char) 64) > 1)
	{
		ma = new TElMailAddress();
		ma.setAddress(wsVal);
		fAddresses.add(ma);
	}
	// Quotes are removed from group names and from group members' aliases; ungrouped aliases were
	// already unquoted in the '<' branch.
	for (i = fGroups.getCount() - 1; i >= 0; i--)
	{
		mg = (TElMailAddressGroup) fGroups.getItem(i);
		String[] name = new String[] { mg.getName() };
		SBMIME.deleteQuotationMarks(name);
		wsVal = name[0];
		mg.setName(wsVal);
		wsVal = "";
		if (mg.getAddressesCount() > 0)
		{
			for (j = mg.getAddressesCount() - 1; j >= 0; j--)
			{
				ma = mg.getAddress(j);
				String[] alias = new String[] { ma.getAlias() };
				SBMIME.deleteQuotationMarks(alias);
				wsVal = alias[0];
				ma.setAlias(wsVal);
				wsVal = "";
			}
		}
	}
	return result;
}
	
	/**
	 * The new entry belongs to the list, so clear and deleteAddress free it.
	 */
	public final TElMailAddress addAddress(String Alias, String Address)
	{
		TElMailAddress result = null;
		result = new TElMailAddress(Alias, Address);
		fAddresses.add(result);
		return result;
	}
	
	/**
	 * The entry is removed and then passed to freeAndNil, so callers must not use it afterwards.
	 */
	public final void deleteAddress(int Index)
	{
		TElMailAddress ma = null;
		ma = (TElMailAddress) fAddresses.getItem(Index);
		fAddresses.removeAt(Index);
		SBUtils.freeAndNil(new Object[] { ma });
	}
	
	/**
	 * Covers only ungrouped addresses and returns null for an index out of range.
	 */
	public final TElMailAddress getAddress(int Index)
	{
		TElMailAddress result = null;
		if (Index < 0 || fAddresses.getCount() <= Index)
		{
			result = null;
		}
		else
		{
			result = (TElMailAddress) fAddresses.getItem(Index);
		}
		return result;
	}
	
	/**
	 * Uses java.util.ArrayList.indexOf, which compares with equals and returns -1 when the entry
	 * is absent.
	 */
	public final int indexOfAddress(TElMailAddress Address)
	{
		int result;
	 result = 0;
	result = ((java.util.ArrayList) fAddresses).indexOf(Address);
	return result;
}
	
	/**
	 * Without a copy, the caller's own object is stored and will be freed by clear or deleteGroup.
	 * With bMakeCopy, a clone is stored and the caller keeps its original.
	 */
	public final TElMailAddressGroup addGroup(TElMailAddressGroup Group, boolean bMakeCopy)
	{
		TElMailAddressGroup result = null;
		if (!bMakeCopy)
		{
			result = Group;
		}
		else
		{
			result = Group.clone_2();
		}
		fGroups.add(result);
		return result;
	}
	
	public final void deleteGroup(int Index)
	{
		TElMailAddressGroup mg = null;
		mg = (TElMailAddressGroup) fGroups.getItem(Index);
		fGroups.removeAt(Index);
		SBUtils.freeAndNil(new Object[] { mg });
	}
	
	/**
	 * Removes only the first group whose name matches under wideSameText; returning at once also
	 * keeps the loop bound valid after the removal. No match does nothing.
	 */
	public final void deleteGroup(String GroupName)
	{
		int i = 0;
		TElMailAddressGroup mg = null;
		i = 0;
		for(int stop = fGroups.getCount() - 1; i <= stop; i++)
		{
			mg = (TElMailAddressGroup) fGroups.getItem(i);
			if (SBMIME.wideSameText(mg.getName(), GroupName))
			{
				fGroups.removeAt(i);
				SBUtils.freeAndNil(new Object[] { mg });
				return ;
			}
		}
	}
	
	public final TElMailAddressGroup getGroup(int Index)
	{
		TElMailAddressGroup result = null;
		if (Index < 0 || fGroups.getCount() <= Index)
		{
			result = null;
		}
		else
		{
			result = (TElMailAddressGroup) fGroups.getItem(Index);
		}
		return result;
	}
	
	/**
	 * Returns an empty string for an index out of range.
	 */
	public final String getGroupName(int Index)
	{
		String result = "";
		if (Index < 0 || fGroups.getCount() <= Index)
		{
			result = "";
		}
		else
		{
			result = ((TElMailAddressGroup) fGroups.getItem(Index)).getName();
		}
		return result;
	}
	
	/**
	 * Index counts ungrouped addresses first, then each group's members in order. With 2 ungrouped
	 * and groups of 3 and 1, index 4 gives 4-2=2<3, member 2 of group 0. Index 5 gives 3, not
	 * below 3, so iCount becomes 5 and the result is member 0 of group 1. Index 6 reaches the
	 * total of 6, so null is returned.
	 */
	public final TElMailAddress getAddressFromAll(int Index)
	{
		TElMailAddress result = null;
		int i = 0;
		TElMailAddressGroup mg = null;
		int iCount = 0;
		result = null;
		if (Index < 0)
			return result;
		
		if (fAddresses.getCount() <= Index)
		{
			if (getTotalCount() <= Index)
				return result;
			
			iCount = fAddresses.getCount();
			i = 0;
			for(int stop = fGroups.getCount() - 1; i <= stop; i++)
			{
				mg = (TElMailAddressGroup) fGroups.getItem(i);
				if (Index - iCount < mg.getAddressesCount())
				{
					result = mg.getAddress(Index - iCount);
					return result;
				}
				iCount = iCount + mg.getAddressesCount();
			}
			return result;
		}
		result = (TElMailAddress) fAddresses.getItem(Index);
		return result;
	}
	
	public String getFieldName()
	{
		String result = "";
		result = fFieldName;
		return result;
	}
	
	public void setFieldName(String value)
	{
		fFieldName = value;
	}
}
