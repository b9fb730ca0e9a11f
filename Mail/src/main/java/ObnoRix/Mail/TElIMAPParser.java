/*
 * Splits an IMAP response line into tokens, one per nextToken call, using a 1-based cursor FCurPos
 * into FSource that every helper moves forward. A token is a quoted string, a parenthesized or
 * bracketed group, or a run of characters up to the next space. The outer delimiters are stripped,
 * and flags record which kind of token was read. setSource resets the cursor and skips leading
 * spaces, and each nextToken skips the spaces after its token, so the cursor always rests on a
 * token start or past the end.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.TObject;

public class TElIMAPParser extends TObject {

	protected String FSource;
	protected String FToken;
	protected boolean FParenthesized;
	protected boolean FSection;
	/**
	 * 1-based: the character under the cursor is charAt(FCurPos - 1), and the input is used up
	 * once FCurPos exceeds the length.
	 */
	protected int FCurPos;
	/**
	 * Nesting depth for skipUntilClosingBracket, reset to 1 on each call, so nested groups of the
	 * same bracket kind are matched.
	 */
	protected int FBracketsCount;


	/*
	  Sets the string and resets the parser
	*/
	public final void setSource(String Source) {
		FParenthesized = false;
		FSection = false;
		FCurPos = 1;
		FSource = Source;
		if (hasMoreTokens()) {
			skipSpaces();
		}
	}


	/*
	  Skips white spaces
	*/
	protected final void skipSpaces() {
		while (hasMoreTokens() && (FSource.charAt(FCurPos - 1)) == 32) {
			FCurPos++;
		}
	}

	/*
	  Skips characters up to the next space, stepping over bracketed groups
	*/
	protected final void skipUntilSpace() {
		char CurrChar = '\000';
		scanLoop:
		while (hasMoreTokens()) {
			CurrChar = FSource.charAt(FCurPos - 1);
			switch ((CurrChar)) {
			case 91: // [
				FCurPos++;
				skipUntilClosingBracket('[', ']');
				continue scanLoop;

			case 40: // (
				FCurPos++;
				skipUntilClosingBracket('(', ')');
				continue scanLoop;

			case 32: // \s
				break scanLoop;
			}
			FCurPos++;
		}
	}

	/*
	  Skips until positively matched closing quote
	  Returns false when fails
	  If fails, FCurPos is restored
	*/
	protected final boolean skipUntilClosingQuote(char Quote) {
		boolean result = false;
		int Pos = 0;
		char CurrChar = '\000';
		result = true;
		Pos = FCurPos;
		while (hasMoreTokens()) {
			CurrChar = FSource.charAt(FCurPos - 1);
			FCurPos++;
			// A backslash escapes the next character only if it is a backslash or the quote; for
			// a\"b" the cursor jumps past \" and stops after the final quote.
			if (CurrChar == 92) {
				CurrChar = hasMoreTokens() ? FSource.charAt(FCurPos - 1) : '\000';
				// an escaped backslash or quote is consumed together with its escape
				if (CurrChar == 92 || CurrChar == Quote) {
					FCurPos++;
				}
			} else if (Quote == CurrChar) {
				return result;
			}

		}
		result = false;
		FCurPos = Pos;
		return result;
	}

	/*
	  Skips until positively matched closing bracket
	  Returns false when fails
	  If fails, FCurPos is restored
	*/
	protected final boolean skipUntilClosingBracket(char OpeningBracket, char ClosingBracket) {
		boolean result = false;
		int Pos = 0;
		char CurrChar = '\000';

		result = true;
		Pos = FCurPos;
		FBracketsCount = 1;
		while (hasMoreTokens()) {
			CurrChar = FSource.charAt(FCurPos - 1);
			FCurPos++;
			if (ClosingBracket == CurrChar) {
				FBracketsCount = FBracketsCount - (1);
				if (FBracketsCount == 0) {
					return result;
				}

			} else if (OpeningBracket == CurrChar) {
				FBracketsCount = FBracketsCount + (1);
			}

			// Quoted text inside a group is skipped so brackets within it are not counted; an
			// unmatched quote leaves the cursor just after it.
			if (CurrChar == 34) {
				skipUntilClosingQuote(CurrChar);
			}
		}

		result = false;
		FCurPos = Pos;
		return result;
	}


	public TElIMAPParser(String Source) {
		super();
		setSource(Source);
	}

	public TElIMAPParser() {
		setSource("");
	}


	/*
	  Returns true if the string has more tokens
	*/
	public final boolean hasMoreTokens() {
		boolean result = false;
		int len = 0;
		len = FSource == null ? 0 : FSource.length();
		// With length 5, positions 1 to 5 remain and FCurPos 6 means the end; a null source counts
		// as empty.
		if (len + 1 <= FCurPos) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/*
	  Returns the next token
	*/
	public final String nextToken() {
		String result = "";
		boolean Quoted = false;
		int LastPos = 0;
		char CurrChar = '\000';
		if (!hasMoreTokens()) {
			FToken = SBStrUtils.EmptyString;
			FParenthesized = false;
		} else {
			LastPos = FCurPos;
			FParenthesized = false;
			FSection = false;
			Quoted = false;
			check:
			do {
				CurrChar = FSource.charAt(FCurPos - 1);
				FCurPos++;
				switch ((CurrChar)) {
				case 34: // '"'
					if (!skipUntilClosingQuote(CurrChar)) {
						skipUntilSpace();
						break check;
					}

					Quoted = true;
					break;

				case 40: // '('
					if (!skipUntilClosingBracket('(', ')')) {
						skipUntilSpace();
						break check;
					}

					FParenthesized = true;
					break;

				case 91: // '['
					if (!skipUntilClosingBracket('[', ']')) {
						skipUntilSpace();
						break check;
					}

					FSection = true;
					break;

				default:
					skipUntilSpace();
					break;
				}
				break;
			} while (true);
			if (FParenthesized || FSection || Quoted) {
				// Drops both delimiters: for "a b" c, LastPos is 1 and the closing quote leaves
				// FCurPos at 6, so the substring starts at 2 with length 3, giving a b.
				FToken = SBStrUtils.stringSubstring(FSource, LastPos + 1, FCurPos - LastPos - 2);
			} else {
				FToken = SBStrUtils.stringSubstring(FSource, LastPos, FCurPos - LastPos);
			}

			if (!Quoted) {
				// Only a bare NIL becomes empty; a quoted token is just unquoted.
				if (SBStrUtils.stringEquals(FToken, "NIL", true)) {
					FToken = SBStrUtils.EmptyString;
				}

			} else {
				FToken = SBIMAPUtils.unQuoteString(FToken, true);
			}

			if (hasMoreTokens()) {
				skipSpaces();
			}
		}

		result = FToken;
		return result;
	}

	public final String getRemainderString() {
		String result = "";
		// From the cursor to the end; after the last token FCurPos is length + 1, so the length is
		// 0.
		result = SBStrUtils.stringSubstring(FSource, FCurPos, (FSource == null ? 0 : FSource.length()) - FCurPos + 1);
		return result;
	}

	public String getSource() {
		String result = "";
		result = FSource;
		return result;
	}

	public String getCurrentToken() {
		String result = "";
		result = FToken;
		return result;
	}

	public boolean getIsParenthesized() {
		boolean result = false;
		result = FParenthesized;
		return result;
	}

	public boolean getIsSection() {
		boolean result = false;
		result = FSection;
		return result;
	}

	public int getCurrentPosition() {
		int result = 0;
		result = FCurPos;
		return result;
	}

}
