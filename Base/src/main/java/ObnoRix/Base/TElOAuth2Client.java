package ObnoRix.Base;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.freepascal.rtl.TObject;

/**
 * The client side of an OAuth 2.0 authorization (RFC 6749). It makes no connections itself: each
 * step returns the request the caller is to make (TElOAuth2Request), and process takes what came
 * back, until process returns null with AccessToken, RefreshToken and ExpiresAt set.
 *
 * Authorization code grant: start gives the authorization page; process takes the redirect the
 * browser then makes (as header lines, the first being the request line "GET /?code=... HTTP/1.1")
 * and gives the token request; process takes the token response (its body). refresh gives the
 * token request for a new access token from RefreshToken. With the implicit grant the redirect
 * carries the access token itself. Errors the server reports raise EElOAuth2ServerError.
 */
public class TElOAuth2Client extends TObject
{
	protected String FAuthURL = "";
	protected String FTokenURL = "";
	protected String FClientID = "";
	protected String FClientSecret = "";
	protected String FRedirectURL = "";
	protected String FScope = "";
	protected TSBOAuth2GrantType FGrantType = TSBOAuth2GrantType.oauthAuthorizationCode;
	protected boolean FUseURLParams;
	protected String FState = "";
	protected String FAccessToken = "";
	protected String FRefreshToken = "";
	protected Date FExpiresAt = SBUtils.emptyDateTime();

	public TElOAuth2Client()
	{
		super();
	}

	/**
	 * The first request of the flow: the authorization page for the user to open.
	 */
	public TElOAuth2Request start()
	{
		byte[] Rnd = new byte[16];
		new SecureRandom().nextBytes(Rnd);
		FState = Base64.getUrlEncoder().withoutPadding().encodeToString(Rnd);
		LinkedHashMap<String, String> P = new LinkedHashMap<String, String>();
		P.put("response_type", FGrantType == TSBOAuth2GrantType.oauthImplicit ? "token" : "code");
		P.put("client_id", FClientID);
		P.put("redirect_uri", FRedirectURL);
		P.put("scope", FScope);
		P.put("state", FState);
		TElOAuth2Request Result = new TElOAuth2Request();
		Result.FURL = withParams(FAuthURL, P);
		return Result;
	}

	/**
	 * The token request that trades RefreshToken for a new access token (RFC 6749, section 6).
	 */
	public TElOAuth2Request refresh()
	{
		LinkedHashMap<String, String> P = new LinkedHashMap<String, String>();
		P.put("grant_type", "refresh_token");
		P.put("refresh_token", FRefreshToken);
		return tokenRequest(P);
	}

	/**
	 * Takes a redirect from the authorization page (Headers starting with its request line) or a
	 * token endpoint response (Body, JSON). Returns the next request, or null when the tokens are
	 * in.
	 */
	public TElOAuth2Request process(TElStringList Headers, byte[] Body)
	{
		String First = (Headers != null) && (Headers.getCount() > 0) ? Headers.getString(0) : "";
		String[] Line = First.trim().split(" +");
		if ((Line.length == 3) && Line[2].startsWith("HTTP/") && !Line[0].startsWith("HTTP/"))
			return processRedirect(Line[1]);
		return processTokenResponse(Body);
	}

	protected final TElOAuth2Request processRedirect(String Target)
	{
		Map<String, String> P = new LinkedHashMap<String, String>();
		int Q = Target.indexOf('?');
		int H = Target.indexOf('#');
		if (Q >= 0)
			P.putAll(parseParams(Target.substring(Q + 1, H > Q ? H : Target.length())));
		if (H >= 0)
			P.putAll(parseParams(Target.substring(H + 1)));
		if (P.containsKey("error"))
			throw new EElOAuth2ServerError(P.get("error"), P.get("error_description"));
		// a code without state is taken: the cloud storages' completeAuthorization hands in a
		// code the user pasted as "GET /?code=... HTTP/1.1"
		if ((P.containsKey("state") || P.containsKey("access_token")) && !FState.equals(P.get("state")))
			throw new EObnoRixError("OAuth2 authorization response is for another request (state mismatch)");
		if (P.containsKey("access_token"))
		{
			takeTokens(P.get("access_token"), P.get("refresh_token"), P.get("expires_in"));
			return null;
		}
		String Code = P.get("code");
		if (SBStrUtils.stringIsEmpty(Code))
			throw new EObnoRixError("OAuth2 authorization response has no code");
		LinkedHashMap<String, String> T = new LinkedHashMap<String, String>();
		T.put("grant_type", "authorization_code");
		T.put("code", Code);
		T.put("redirect_uri", FRedirectURL);
		return tokenRequest(T);
	}

	protected final TElOAuth2Request processTokenResponse(byte[] Body)
	{
		TElJsonEntity Entity;
		try
		{
			Entity = TElJsonEntity.read(TElJsonEntity.class, Body == null ? new byte[0] : Body);
		}
		catch (EElJsonError E)
		{
			throw new EObnoRixError("OAuth2 token response is not JSON: " + E.getMessage());
		}
		if (!(Entity instanceof TElJsonObject))
			throw new EObnoRixError("OAuth2 token response is not a JSON object");
		TElJsonObject Obj = (TElJsonObject) Entity;
		if (Obj.valueExists("error"))
			throw new EElOAuth2ServerError(Obj.getStringValue("error", ""), Obj.getStringValue("error_description", ""));
		String Token = Obj.getStringValue("access_token", "");
		if (SBStrUtils.stringIsEmpty(Token))
			throw new EObnoRixError("OAuth2 token response has no access token");
		String Expires = Obj.valueExists("expires_in") ? String.valueOf(Obj.getIntegerValue("expires_in", 0)) : null;
		takeTokens(Token, Obj.getStringValue("refresh_token", ""), Expires);
		return null;
	}

	protected final void takeTokens(String AccessToken, String RefreshToken, String ExpiresIn)
	{
		FAccessToken = AccessToken;
		if (!SBStrUtils.stringIsEmpty(RefreshToken))
			FRefreshToken = RefreshToken;
		FExpiresAt = SBUtils.emptyDateTime();
		if (!SBStrUtils.stringIsEmpty(ExpiresIn))
			try
			{
				FExpiresAt = new Date(SBUtils.dateTimeUtcNow().getTime() + Long.parseLong(ExpiresIn.trim()) * 1000L);
			}
			catch (NumberFormatException E)
			{
				// no usable lifetime given
			}
	}

	/**
	 * A POST to the token endpoint with Params and the client credentials, in the form body, or
	 * in the URL with UseURLParams.
	 */
	protected final TElOAuth2Request tokenRequest(LinkedHashMap<String, String> Params)
	{
		Params.put("client_id", FClientID);
		if (!SBStrUtils.stringIsEmpty(FClientSecret))
			Params.put("client_secret", FClientSecret);
		TElOAuth2Request Result = new TElOAuth2Request();
		if (FUseURLParams)
			Result.FURL = withParams(FTokenURL, Params);
		else
		{
			Result.FURL = FTokenURL;
			Result.FBody = formEncode(Params).getBytes(StandardCharsets.US_ASCII);
			Result.FHeader.add("Content-Type: application/x-www-form-urlencoded");
		}
		return Result;
	}

	protected static String withParams(String URL, Map<String, String> Params)
	{
		return URL + (URL.indexOf('?') >= 0 ? "&" : "?") + formEncode(Params);
	}

	/**
	 * Params in application/x-www-form-urlencoded form; empty values are left out.
	 */
	protected static String formEncode(Map<String, String> Params)
	{
		StringBuilder S = new StringBuilder();
		for (Map.Entry<String, String> E : Params.entrySet())
		{
			if (SBStrUtils.stringIsEmpty(E.getValue()))
				continue;
			if (S.length() > 0)
				S.append('&');
			S.append(URLEncoder.encode(E.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(E.getValue(), StandardCharsets.UTF_8));
		}
		return S.toString();
	}

	protected static Map<String, String> parseParams(String Query)
	{
		LinkedHashMap<String, String> Result = new LinkedHashMap<String, String>();
		for (String Pair : Query.split("&"))
		{
			if (Pair.isEmpty())
				continue;
			int Eq = Pair.indexOf('=');
			String Name = Eq < 0 ? Pair : Pair.substring(0, Eq);
			String Value = Eq < 0 ? "" : Pair.substring(Eq + 1);
			Result.put(URLDecoder.decode(Name, StandardCharsets.UTF_8), URLDecoder.decode(Value, StandardCharsets.UTF_8));
		}
		return Result;
	}

	public String getAccessToken()
	{
		return FAccessToken;
	}

	public Date getExpiresAt()
	{
		return FExpiresAt;
	}

	public String getRefreshToken()
	{
		return FRefreshToken;
	}

	public void setRefreshToken(String Value)
	{
		FRefreshToken = Value == null ? "" : Value;
	}

	public String getRedirectURL()
	{
		return FRedirectURL;
	}

	public void setRedirectURL(String Value)
	{
		FRedirectURL = Value == null ? "" : Value;
	}

	public void setAuthURL(String Value)
	{
		FAuthURL = Value == null ? "" : Value;
	}

	public void setTokenURL(String Value)
	{
		FTokenURL = Value == null ? "" : Value;
	}

	public void setClientID(String Value)
	{
		FClientID = Value == null ? "" : Value;
	}

	public void setClientSecret(String Value)
	{
		FClientSecret = Value == null ? "" : Value;
	}

	public void setScope(String Value)
	{
		FScope = Value == null ? "" : Value;
	}

	public void setGrantType(TSBOAuth2GrantType Value)
	{
		FGrantType = Value;
	}

	public void setUseURLParams(boolean Value)
	{
		FUseURLParams = Value;
	}
}
