package ObnoRix.Mail;

/**
 * The kind of an IMAP server reply line (RFC 3501, 7) as the client classifies it. The client
 * switches on ordinals: 1-6 are OK, final OK, BAD, final BAD, NO, final NO (final = the tagged reply
 * that ends a command), 8 BYE, 9 a continuation request, 16 EXISTS, 18 EXPUNGE, 19 FETCH; the idle
 * thread ends its wait on 0, 2, 4, 6 and 8.
 */
public enum TSBIMAPToken
{
	imapUnknownToken,
	imapOkToken,
	imapOkFinalToken,
	imapBadToken,
	imapBadFinalToken,
	imapNoToken,
	imapNoFinalToken,
	imapPreAuthToken,
	imapByeToken,
	imapContinueToken,
	imapCapabilityToken,
	imapListToken,
	imapLSubToken,
	imapStatusToken,
	imapSearchToken,
	imapFlagsToken,
	imapExistsToken,
	imapRecentToken,
	imapExpungeToken,
	imapFetchToken,
	imapPermanentFlagsToken,
	imapUidNextToken,
	imapUidValidToken,
	imapUnseenToken,
	imapReadWriteToken,
	imapReadOnlyToken,
	imapAlertToken;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
