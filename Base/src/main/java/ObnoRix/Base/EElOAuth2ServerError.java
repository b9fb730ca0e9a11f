package ObnoRix.Base;

/**
 * An error the authorization server returned (RFC 6749, sections 4.1.2.1 and 5.2): the error code
 * such as "invalid_grant"; its description, when given, goes into the message.
 */
public class EElOAuth2ServerError extends EObnoRixError
{
	protected String FError;

	public EElOAuth2ServerError(String Error, String ErrorDescription)
	{
		super(SBStrUtils.stringIsEmpty(ErrorDescription) ? "OAuth2 server error: " + Error : "OAuth2 server error: " + Error + " (" + ErrorDescription + ")");
		FError = Error;
	}

	public String getError()
	{
		return FError;
	}
}
