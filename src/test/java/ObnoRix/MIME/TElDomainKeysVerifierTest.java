package ObnoRix.MIME;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;

class TElDomainKeysVerifierTest {
	static String resource(String Name) throws Exception {
		return new String(TElDomainKeysVerifierTest.class.getResourceAsStream(Name).readAllBytes(), StandardCharsets.US_ASCII);
	}

	/**
	 * verify hashes the signature field and stops at the licence check of TElDKSignature.verify; the
	 * test goes on behind it with internalVerify.
	 */
	static int verify(String Message, String Txt) throws Exception {
		return verify(Message, Txt, 0);
	}

	static int verify(String Message, String Txt, int Index) throws Exception {
		byte[] Data = Message.getBytes(StandardCharsets.US_ASCII);
		TElMemoryStream Stream = new TElMemoryStream();
		Stream.write(Data, 0, Data.length);
		Stream.setPosition(0);
		TElDomainKeysVerifier Verifier = new TElDomainKeysVerifier();
		assertEquals(0, Verifier.processMessage(Stream));
		TElDKDNSRecord Published = new TElDKDNSRecord();
		assertEquals(0, Published.load(Txt));
		assertThrows(EElLicenseError.class, () -> Verifier.verify(Index, Published));
		return Verifier.getSignature(Index).internalVerify(Published);
	}

	/**
	 * Messages signed by dkimpy (python3-dkim), which writes h= with spaces around the colons and
	 * folds the b= value; the second body was changed after signing.
	 */
	@Test
	void dkimpySignedMessagesVerify() throws Exception {
		String Txt = resource("dkimpy.txt").trim();
		assertEquals(1, verify(resource("dkimpy-simple-sha1.eml"), Txt));
		String Relaxed = resource("dkimpy-relaxed-sha256.eml");
		assertEquals(1, verify(Relaxed, Txt));
		assertEquals(2, verify(Relaxed.replace("bye", "bye!"), Txt));
	}

	/** Under simple canonicalization an empty body stands for one CRLF (RFC 6376, 3.4.3). */
	@Test
	void dkimpySignedEmptyBodyVerifies() throws Exception {
		assertEquals(1, verify(resource("dkimpy-empty-body.eml"), resource("dkimpy2.txt").trim()));
	}

	/**
	 * dkimpy signed the message simple/simple and then relaxed/relaxed; each signature hashes the
	 * empty line of the body itself.
	 */
	@Test
	void dkimpyTwiceSignedMessageVerifiesTwice() throws Exception {
		String Txt = resource("dkimpy2.txt").trim();
		String Message = resource("dkimpy-twice.eml");
		assertEquals(1, verify(Message, Txt, 0));
		assertEquals(1, verify(Message, Txt, 1));
		assertEquals(2, verify(Message.replace("bye", "bye!"), Txt, 0));
		assertEquals(2, verify(Message.replace("bye", "bye!"), Txt, 1));
	}

	/** A body whose last line has no CRLF is hashed with one added (RFC 6376, 3.4.3 and 3.4.4). */
	@Test
	void lastBodyLineWithoutCRLFIsHashed() throws Exception {
		String Txt = resource("dkimpy2.txt").trim();
		String Message = resource("dkimpy-twice.eml");
		assertTrue(Message.endsWith("bye\r\n"));
		Message = Message.substring(0, Message.length() - 2);
		assertEquals(1, verify(Message, Txt, 0));
		assertEquals(1, verify(Message, Txt, 1));
	}

	/**
	 * l=14 limits the body hash to "Hello Bob,\r\nby" (RFC 6376, 3.5), so text added later still
	 * verifies. The signature is made here with the JDK (simple/simple).
	 */
	@Test
	void bodyLengthLimitCutsTheHashedBody() throws Exception {
		KeyPairGenerator Gen = KeyPairGenerator.getInstance("RSA");
		Gen.initialize(1024);
		KeyPair Keys = Gen.generateKeyPair();
		byte[] Body = "Hello Bob,\r\nby".getBytes(StandardCharsets.US_ASCII);
		String Field = "DKIM-Signature: v=1; a=rsa-sha256; c=simple/simple; d=example.org; s=sel; h=from; l=14; bh="
			+ Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Body)) + "; b=";
		String From = "From: Alice <alice@example.org>\r\n";
		Signature Rsa = Signature.getInstance("SHA256withRSA");
		Rsa.initSign(Keys.getPrivate());
		Rsa.update((From + Field).getBytes(StandardCharsets.US_ASCII));
		String Message = Field + Base64.getEncoder().encodeToString(Rsa.sign()) + "\r\n" + From
			+ "\r\nHello Bob,\r\nbye\r\nP.S. added later\r\n";
		String Txt = "v=DKIM1; k=rsa; p=" + Base64.getEncoder().encodeToString(Keys.getPublic().getEncoded());
		assertEquals(1, verify(Message, Txt));
	}
}
