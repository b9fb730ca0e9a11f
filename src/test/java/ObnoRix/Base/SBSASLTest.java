/*
 * Drives SBSASL clients through their challenge and response exchange: CRAM-MD5 on the RFC 2195
 * example, SASL DIGEST-MD5 with a bad server check, and HTTP DIGEST-MD5 recomputed here with MD5.
 * Values and setters are applied before the first processChallenge, and getComplete reports when
 * the exchange is over.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SBSASLTest
{
	@Test
	void cramMD5AnswersTheChallengeOfRFC2195()
	{
		// From this list the factory picks CRAM-MD5, not the first entry.
		TElSASLClient Client = SBSASL.createSASLClient(new String[] { "NTLM", "CRAM-MD5", "PLAIN" });
		assertEquals("CRAM-MD5", Client.getMechanismName());
		Client.setValue("UserName", "tim");
		Client.setValue("Password", "tanstaaftanstaaf");
		byte[][] Response = new byte[1][];
		// The first call, with an empty challenge, answers with no bytes and leaves the client
		// incomplete.
		Client.processChallenge(new byte[0], Response);
		assertEquals(0, Response[0].length);
		assertFalse(Client.getComplete());
		Client.processChallenge("<1896.697170952@postoffice.reston.mci.net>".getBytes(StandardCharsets.US_ASCII), Response);
		// The user name, a space, then the hex HMAC-MD5 of the challenge keyed with the password.
		assertEquals("tim b913a602c7eda7a495b4e6e7334d3890", new String(Response[0], StandardCharsets.US_ASCII));
		assertTrue(Client.getComplete());
	}

	@Test
	void digestMD5RejectsAWrongServerAuthentication()
	{
		TElSASLDigestMD5Client Client = (TElSASLDigestMD5Client) SBSASL.createSASLClient("digest-md5");
		Client.setValue("UserName", "chris");
		Client.setValue("Password", "secret");
		Client.setRequestURI("imap/elwood.innosoft.com");
		byte[][] Response = new byte[1][];
		Client.processChallenge(new byte[0], Response);
		Client.processChallenge("realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",qop=\"auth\",algorithm=md5-sess,charset=utf-8".getBytes(), Response);
		String R = new String(Response[0], StandardCharsets.UTF_8);
		assertTrue(R.contains("digest-uri=\"imap/elwood.innosoft.com\"") && R.contains("nonce=\"OA6MG9tEQGm2hh\""), R);
		assertFalse(Client.getComplete());
		// The rspauth value does not match what the client computes, so it throws instead of
		// completing.
		assertThrows(EObnoRixError.class, () -> Client.processChallenge("rspauth=ea40f60335c427b5527b84dbabcdfffd".getBytes(), Response));
	}

	private static String md5Hex(String S) throws Exception
	{
		return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(S.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void httpDigestMd5SessBuildsA1FromTheHexUserHash() throws Exception
	{
		TElSASLDigestMD5Client Client = (TElSASLDigestMD5Client) SBSASL.createSASLClient("digest-md5");
		Client.setHTTPAuth(true);
		Client.setValue("UserName", "Mufasa");
		Client.setValue("Password", "Circle Of Life");
		Client.setRequestURI("/dir/index.html");
		byte[][] Response = new byte[1][];
		String Nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093";
		Client.processChallenge(("realm=\"testrealm@host.com\",nonce=\"" + Nonce + "\",qop=\"auth\",algorithm=MD5-sess").getBytes(), Response);
		String R = new String(Response[0], StandardCharsets.UTF_8);
		// The client picks its own cnonce, so the test reads it back from the response to rebuild
		// the expected value.
		String CNonce = R.replaceAll(".*cnonce=\"([^\"]*)\".*", "$1");
		// RFC 2617, 3.2.2.2: A1 = H(user:realm:password):nonce:cnonce, H giving hex
		String HA1 = md5Hex(md5Hex("Mufasa:testrealm@host.com:Circle Of Life") + ":" + Nonce + ":" + CNonce);
		String HA2 = md5Hex("GET:/dir/index.html");
		// The expected response uses nc 00000001 for the first response, qop auth, and GET as the
		// method in HA2.
		assertTrue(R.contains("response=\"" + md5Hex(HA1 + ":" + Nonce + ":00000001:" + CNonce + ":auth:" + HA2) + "\""), R);
	}
}
