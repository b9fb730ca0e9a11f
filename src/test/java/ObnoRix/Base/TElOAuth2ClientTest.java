/*
 * Drives the OAuth2 client through the authorization-code grant and a refresh. start builds the
 * authorization URL with a state value. process takes the redirect request line, checks the echoed
 * state and returns the token request. A later process call with no headers and a JSON body stores
 * the tokens and returns null. An error field in a token response raises EElOAuth2ServerError
 * carrying that code.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TElOAuth2ClientTest
{
	@Test
	void runsTheAuthorizationCodeGrantToTheTokens()
	{
		TElOAuth2Client C = new TElOAuth2Client();
		C.setAuthURL("https://auth.example/authorize");
		C.setTokenURL("https://auth.example/token");
		C.setClientID("app");
		C.setClientSecret("s3cret");
		C.setRedirectURL("http://localhost/cb");
		C.setScope("files");
		String URL = C.start().getURL();
		assertTrue(URL.startsWith("https://auth.example/authorize?response_type=code&client_id=app&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&scope=files&state="), URL);
		// State is the last query parameter of the URL, so everything after "state=" is its value.
		// The redirect below must echo it back for process to accept the code.
		String State = URL.substring(URL.indexOf("state=") + 6);

		TElStringList Redirect = new TElStringList();
		Redirect.add("GET /cb?code=xyz&state=" + State + " HTTP/1.1");
		// The request line is the only header given, and the empty body marks this as the redirect
		// rather than a token response.
		TElOAuth2Request Token = C.process(Redirect, new byte[0]);
		assertEquals("https://auth.example/token", Token.getURL());
		assertEquals("grant_type=authorization_code&code=xyz&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&client_id=app&client_secret=s3cret",
			new String(Token.getBody(), StandardCharsets.US_ASCII));

		byte[] Body = "{\"access_token\":\"AT\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"RT\"}".getBytes();
		// A null return means no further request is needed once the tokens are read.
		assertNull(C.process(new TElStringList(), Body));
		assertEquals("AT", C.getAccessToken());
		assertEquals("RT", C.getRefreshToken());
		// An expires_in of 3600 seconds puts expiry one hour ahead. The 3500000 ms bound leaves
		// 100 seconds of slack for the test's own run time.
		assertTrue(C.getExpiresAt().getTime() > System.currentTimeMillis() + 3500000L);
	}

	@Test
	void raisesTheServersErrorCode()
	{
		TElOAuth2Client C = new TElOAuth2Client();
		C.setRefreshToken("old");
		// refresh needs only the stored refresh token to build its request body.
		assertTrue(new String(C.refresh().getBody()).startsWith("grant_type=refresh_token&refresh_token=old"));
		EElOAuth2ServerError E = assertThrows(EElOAuth2ServerError.class,
			() -> C.process(new TElStringList(), "{\"error\":\"invalid_grant\"}".getBytes()));
		assertEquals("invalid_grant", E.getError());
	}
}
