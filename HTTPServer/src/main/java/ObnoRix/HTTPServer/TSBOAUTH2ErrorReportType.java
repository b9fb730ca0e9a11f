package ObnoRix.HTTPServer;

/**
 * How an OAuth2 error is handed back in a redirection: not at all, as query parameters
 * of the redirection URI, or in its fragment (RFC 6749, 4.1.2.1 and 4.2.2.1).
 */
public enum TSBOAUTH2ErrorReportType
{
	oerNone,
	oerParam,
	oerFragment;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
