package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Splits a string into tokens at any of the delimiter characters. A delimiter between the opening
 * and closing quote characters does not split. Tokens may have blanks and quote characters trimmed,
 * and empty tokens may be skipped.
 */
public class TElStringTokenizer extends TObject {
	protected String FSourceString = "";
	protected String FDelimiters = " ";
	protected char FOpeningQuote = '"';
	protected char FClosingQuote = '"';
	protected boolean FTrimQuotes;
	protected boolean FTrimSpaces;
	protected boolean FReturnEmptyTokens;
	/** Index in FSourceString where the next token starts. */
	protected int FPosition;
	protected boolean FFinished = true;

	public TElStringTokenizer() {
		super();
	}

	/** Sets the text and starts over from its beginning. */
	public void setSourceString(String value) {
		FSourceString = value == null ? "" : value;
		FPosition = 0;
		FFinished = FSourceString.length() == 0;
	}

	public void setDelimiters(String value) {
		FDelimiters = value == null ? "" : value;
	}

	public void setOpeningQuote(char value) {
		FOpeningQuote = value;
	}

	public void setClosingQuote(char value) {
		FClosingQuote = value;
	}

	public void setTrimQuotes(boolean value) {
		FTrimQuotes = value;
	}

	public void setTrimSpaces(boolean value) {
		FTrimSpaces = value;
	}

	public void setReturnEmptyTokens(boolean value) {
		FReturnEmptyTokens = value;
	}

	/** The next token in Token[0]; false when there is none left. */
	public boolean getNext(String[] token) {
		while (!FFinished) {
			StringBuilder sb = new StringBuilder();
			boolean quoted = false;
			int i = FPosition;
			for (; i < FSourceString.length(); i++) {
				char c = FSourceString.charAt(i);
				if (quoted) {
					quoted = c != FClosingQuote;
					if (!quoted && FTrimQuotes)
						continue;
				} else if (c == FOpeningQuote && FOpeningQuote != 0) {
					quoted = true;
					if (FTrimQuotes)
						continue;
				} else if (FDelimiters.indexOf(c) >= 0)
					break;
				sb.append(c);
			}
			if (i < FSourceString.length())
				FPosition = i + 1;
			else
				FFinished = true;
			String t = FTrimSpaces ? sb.toString().trim() : sb.toString();
			if (t.length() > 0 || FReturnEmptyTokens) {
				token[0] = t;
				return true;
			}
		}
		token[0] = "";
		return false;
	}

	/** The text after the tokens read so far, as it is; false when nothing is left. */
	public boolean getRest(String[] rest) {
		if (FFinished || FPosition >= FSourceString.length()) {
			rest[0] = "";
			FFinished = true;
			return false;
		}
		rest[0] = FSourceString.substring(FPosition);
		FFinished = true;
		return true;
	}

	/** The tokens not read yet, in a new list owned by the caller. */
	public TElStringList getAll() {
		TElStringList result = new TElStringList();
		getAll(result);
		return result;
	}

	/** Adds the tokens not read yet to List. */
	public void getAll(TElStringList list) {
		String[] token = new String[1];
		while (getNext(token))
			list.add(token[0]);
	}
}
