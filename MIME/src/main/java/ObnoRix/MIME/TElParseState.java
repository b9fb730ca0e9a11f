package ObnoRix.MIME;

/**
 * The state of the header field and address list parsers; they switch on the ordinal. psParamName
 * (ordinal 4) only holds its place: a parameter name is read in the field value state.
 */
public enum TElParseState
{
	psMain,
	psFieldValue,
	psComment,
	psQuotedString,
	psParamName,
	psParamValue,
	psGroup,
	psNameAddr,
	psEncodedWord,
	psEnd;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
