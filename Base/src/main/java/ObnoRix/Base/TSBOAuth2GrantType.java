package ObnoRix.Base;

/**
 * The OAuth 2.0 grant an authorization flow uses: authorization code or implicit (RFC 6749,
 * sections 4.1 and 4.2).
 */
public enum TSBOAuth2GrantType
{
	oauthAuthorizationCode,
	oauthImplicit;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
