package ObnoRix.MIME;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBString;

class TElDomainKeysSignerTest {
	/**
	 * sign and TElDKSignature.verify check the licence; the test goes on behind those checks with
	 * internalSign and internalVerify.
	 */
	@Test
	void signedMessageVerifies() throws Exception {
		TElDKDNSRecord Record = new TElDKDNSRecord();
		Record.createPublicKey((short) 0);
		byte[] PrivateKey = ((TElDKRSAPublicKey) Record.getPublicKey()).generate(1024);
		TSBString Txt = new TSBString();
		assertEquals(0, Record.save(Txt));

		TElDomainKeysSigner Signer = new TElDomainKeysSigner();
		assertTrue(Signer.setPrivateKey(PrivateKey));
		Signer.setSelector("sel");
		Signer.setDigestAlgorithm((short) 1);
		TElStringList Fields = new TElStringList();
		Fields.add("From");
		Fields.add("Subject");
		Signer.setHeaderFields(Fields);
		TElStringList Header = new TElStringList();
		Header.add("From: Alice <alice@example.org>");
		Header.add("Subject: Hello");
		Header.add(" folded"); // the last field goes on in a folded line
		assertEquals(0, Signer.processHeader(Header));
		assertEquals(0, Signer.processBodyLine("Hello Bob,"));
		assertEquals(0, Signer.processBodyLine("bye"));
		TElStringList Sig = new TElStringList();
		assertThrows(EElLicenseError.class, () -> Signer.sign(Sig));
		assertEquals(0, Signer.internalSign(Sig));
		String Head = Sig.getText() + "From: Alice <alice@example.org>\r\nSubject: Hello\r\n folded\r\n";

		// b= is a PKCS#1 v1.5 SHA-256 signature of the signed fields and the signature field (simple)
		String Field = Sig.getText().trim();
		int B = Field.lastIndexOf("b=") + 2;
		Signature Rsa = Signature.getInstance("SHA256withRSA");
		String P = TSBString.assign(Txt).replaceAll(".*;p=([^;]+);.*", "$1");
		Rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(P))));
		Rsa.update((Head.substring(Sig.getText().length()) + Field.substring(0, B)).getBytes(StandardCharsets.US_ASCII));
		assertTrue(Rsa.verify(Base64.getDecoder().decode(Field.substring(B))));

		TElDomainKeysVerifier Verifier = new TElDomainKeysVerifier();
		TElStringList Signed = new TElStringList();
		Signed.setText(Head);
		assertEquals(0, Verifier.processHeader(Signed));
		assertEquals(0, Verifier.processBodyLine("Hello Bob,", 0));
		assertEquals(0, Verifier.processBodyLine("bye", 0));
		TElDKDNSRecord Published = new TElDKDNSRecord();
		assertEquals(0, Published.load(TSBString.assign(Txt)));
		assertThrows(EElLicenseError.class, () -> Verifier.verify(0, Published));
		assertEquals(1, Verifier.getSignature(0).internalVerify(Published));
	}

	/**
	 * saveToStream assembles the message and hands it to the signer's processMessage (dkSign), then
	 * stops at the licence check of sign; the test goes on behind it with internalSign. doAssemble
	 * does what TElMessage.assembleMessage does behind its own check.
	 */
	@Test
	void messageSignedThroughSimpleMIMEMessageVerifies() throws Exception {
		TElDKDNSRecord Record = new TElDKDNSRecord();
		Record.createPublicKey((short) 0);
		byte[] PrivateKey = ((TElDKRSAPublicKey) Record.getPublicKey()).generate(1024);
		TSBString Txt = new TSBString();
		assertEquals(0, Record.save(Txt));
		TElDomainKeysSigner Signer = new TElDomainKeysSigner();
		assertTrue(Signer.setPrivateKey(PrivateKey));
		Signer.setSelector("sel");
		Signer.setDigestAlgorithm((short) 1);
		Signer.setHeaderCanonicalization((short) 1);
		Signer.setBodyCanonicalization((short) 1);
		TElStringList Fields = new TElStringList();
		Fields.add("From");
		Fields.add("Subject");
		Signer.setHeaderFields(Fields);

		TElSimpleMIMEMessage Msg = new TElSimpleMIMEMessage() {
			@Override
			protected int doAssemble(TElStream Stream) {
				return FMessage.getMainPart().assemble(Stream, "us-ascii", TElHeaderEncoding.heAutoDetect, "quoted-printable", "base64", false);
			}
		};
		Msg.setFrom("Alice <alice@example.org>");
		Msg.getTo_().add("Bob <bob@example.com>");
		Msg.setSubject("Hello   there");
		Msg.getBodyPlain().add("Hello Bob,  with   spaces");
		Msg.getBodyPlain().add("");
		Msg.getBodyPlain().add("bye");
		Msg.setDomainKeysSigner(Signer);
		assertThrows(EElLicenseError.class, () -> Msg.saveToStream(new TElMemoryStream()));
		TElStringList Sig = new TElStringList();
		assertEquals(0, Signer.internalSign(Sig));
		TElMemoryStream Text = new TElMemoryStream();
		assertEquals(0, Msg.doAssemble(Text));
		String Message = Sig.getText() + new String(Text.getBuffer(), 0, (int) Text.getSize(), StandardCharsets.US_ASCII);
		assertEquals(1, TElDomainKeysVerifierTest.verify(Message, TSBString.assign(Txt)));
	}

	/**
	 * Under simple canonicalization an empty body stands for one CRLF (RFC 6376, 3.4.3), so bh= is
	 * the SHA-256 of CRLF; sign checks the licence, the test goes on behind it with internalSign.
	 */
	@Test
	void emptyBodySimpleHashesOneCRLF() throws Exception {
		TElDKDNSRecord Record = new TElDKDNSRecord();
		Record.createPublicKey((short) 0);
		TElDomainKeysSigner Signer = new TElDomainKeysSigner();
		assertTrue(Signer.setPrivateKey(((TElDKRSAPublicKey) Record.getPublicKey()).generate(1024)));
		Signer.setSelector("sel");
		Signer.setDigestAlgorithm((short) 1);
		TElStringList Fields = new TElStringList();
		Fields.add("From");
		Signer.setHeaderFields(Fields);
		assertEquals(0, Signer.processMessage("From: Alice <alice@example.org>\r\n\r\n"));
		TElStringList Sig = new TElStringList();
		assertThrows(EElLicenseError.class, () -> Signer.sign(Sig));
		assertEquals(0, Signer.internalSign(Sig));
		assertTrue(Sig.getText().contains("bh=frcCV1k9oG9oKj3dpUqdJg1PxRT2RSN/XKdLCPjaYaY=;"), Sig.getText());
	}

	/** A body hash limit cuts the body hash: "5" hashes the first 5 octets, "12" (counted in tens) the first 12. */
	@Test
	void bodyHashLimitCutsTheBodyHash() throws Exception {
		assertEquals(sha256("Hello"), signedBodyHash("5"));
		assertEquals(sha256("Hello Bob, a"), signedBodyHash("12"));
	}

	static String sha256(String Text) throws Exception {
		return Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(Text.getBytes(StandardCharsets.US_ASCII)));
	}

	/** The bh= of a message signed (behind sign's licence check) with the given body hash limit. */
	static String signedBodyHash(String Limit) {
		TElDKDNSRecord Record = new TElDKDNSRecord();
		Record.createPublicKey((short) 0);
		TElDomainKeysSigner Signer = new TElDomainKeysSigner();
		assertTrue(Signer.setPrivateKey(((TElDKRSAPublicKey) Record.getPublicKey()).generate(1024)));
		Signer.setSelector("sel");
		Signer.setDigestAlgorithm((short) 1);
		TElStringList Fields = new TElStringList();
		Fields.add("From");
		Signer.setHeaderFields(Fields);
		Signer.setBodyHashLimit(Limit);
		assertEquals(0, Signer.processMessage("From: Alice <alice@example.org>\r\n\r\nHello Bob, and bye\r\n"));
		TElStringList Sig = new TElStringList();
		assertEquals(0, Signer.internalSign(Sig));
		return Sig.getText().replaceAll("(?s).*bh=([^;]*);.*", "$1");
	}

	/** canonicalizeBody gives an empty body as signing hashes it: one CRLF under simple, nothing under relaxed. */
	@Test
	void emptyBodyCanonicalizesToOneCRLFUnderSimple() {
		TElDomainKeysSigner Signer = new TElDomainKeysSigner();
		assertEquals("\r\n", Signer.canonicalizeBody(new TElStringList()));
		Signer.setBodyCanonicalization((short) 1);
		assertEquals("", Signer.canonicalizeBody(new TElStringList()));
	}
}
