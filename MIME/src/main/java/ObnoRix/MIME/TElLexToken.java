package ObnoRix.MIME;

/**
 * The kind of token the header parsers read: one character, a CRLF pair, or the end of the source
 * (ordinal 4, which the parsers test by number). The lexers yield no token of ordinals 2 and 3
 * (ltSpace, ltSpecial); they only hold those places.
 */
public enum TElLexToken
{
	ltChar,
	ltCRLF,
	ltSpace,
	ltSpecial,
	ltEos;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
