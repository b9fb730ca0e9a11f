package ObnoRix.SMIME;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBString;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMemoryMIMEStream;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElPlainTextPart;

/**
 * S/MIME through the part handler, as TElMessage would run it: TElMessage.assembleMessage and
 * parseMessage stop at the licence check, so the main part is assembled and parsed directly.
 * Signing ends in the licensed TElSMIMEMessageSigner; the signed messages to verify are made with
 * BouncyCastle.
 */
class SMIMEJobsTest {
	static final KeyPair KEY = keys();
	static final X509CertificateHolder CERT = cert("CN=Alice,E=alice@example.org", KEY);

	static KeyPair keys() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static X509CertificateHolder cert(String Subject, KeyPair Key) {
		try {
			Date now = new Date();
			return new JcaX509v3CertificateBuilder(new X500Name(Subject), BigInteger.ONE, new Date(now.getTime() - 86_400_000L),
				new Date(now.getTime() + 86_400_000L), new X500Name(Subject), Key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(Key.getPrivate()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static TElMemoryCertStorage storage(boolean WithKey) throws Exception {
		TElX509Certificate c = new TElX509Certificate();
		c.loadFromBuffer(CERT.getEncoded());
		if (WithKey)
			c.loadKeyFromBuffer(KEY.getPrivate().getEncoded());
		TElMemoryCertStorage s = new TElMemoryCertStorage();
		s.add(c, true);
		return s;
	}

	static TElMessage message() {
		TElMessage m = new TElMessage("test");
		TElPlainTextPart t = new TElPlainTextPart(m, null);
		t.setText("Hallo Bob");
		m.setMainPart(t, false);
		m.setSubject("secret");
		m.getFrom().addAddress("Alice", "alice@example.org");
		m.getTo_().addAddress("", "bob@example.com");
		return m;
	}

	/** The handler is set by hand: the registered one is the CAdES handler once SBSMIMECAdES is loaded. */
	static TElMessagePart parse(byte[] Data) {
		TElMemoryMIMEStream src = new TElMemoryMIMEStream();
		src.write(Data, 0, Data.length);
		src.setPosition(0);
		TElMessageHeader h = new TElMessageHeader();
		assertEquals(0, h.parse(SBMIME.getHeaderFromStream(src), new String[] { "" }, false));
		TElMessagePart p = TElMessagePart.createPartForHeader(h, new TElMessage(false, ""), null);
		p.setMessagePartHandler(new TElMessagePartHandlerSMime(null));
		assertEquals(0, p.parse(h, src, "", "", "", (short) 2, false, false, false));
		return p;
	}

	@Test
	void signsAndVerifies() throws Exception {
		TElMessage m = message();
		TElMessagePartHandlerSMime sig = new TElMessagePartHandlerSMime(null);
		sig.setEncoderSigned(true);
		sig.setEncoderSignCertStorage(storage(true));
		m.getMainPart().setMessagePartHandler(sig);
		TElMemoryMIMEStream out = new TElMemoryMIMEStream();
		assertThrows(EElLicenseError.class, () -> m.getMainPart().assemble(out, "utf-8", TElHeaderEncoding.heAutoDetect, "quoted-printable", "base64", false));

		String content = "Content-Type: text/plain; charset=utf-8\r\n\r\nHallo Bob";
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(KEY.getPrivate()), CERT));
		g.addCertificate(CERT);
		byte[] p7s = g.generate(new CMSProcessableByteArray(content.getBytes(StandardCharsets.US_ASCII)), false).getEncoded();
		String signed = "From: Alice <alice@example.org>\r\nTo: bob@example.com\r\nSubject: signed\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=\"B\"\r\n\r\n"
			+ "--B\r\n" + content + "\r\n--B\r\nContent-Type: application/pkcs7-signature; name=smime.p7s\r\n"
			+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7s\r\n\r\n" + Base64.getMimeEncoder().encodeToString(p7s) + "\r\n--B--\r\n";
		TElMessagePart p = parse(signed.getBytes(StandardCharsets.US_ASCII));
		TElMessagePartHandlerSMime ver = (TElMessagePartHandlerSMime) p.getMessagePartHandler();
		assertEquals(0, ver.decode(true), ver.getErrorText());
		assertTrue(ver.decoderIsSigned());
		assertTrue(ver.getDecoderSignIsCorrectly());
		TSBString text = new TSBString();
		assertEquals(0, p.getPart(0).getText(text));
		assertEquals("Hallo Bob", TSBString.assign(text));

		p = parse(signed.replace("Hallo Bob", "Hallo Eve").getBytes(StandardCharsets.US_ASCII));
		ver = (TElMessagePartHandlerSMime) p.getMessagePartHandler();
		assertNotEquals(0, ver.decode(true));
		assertFalse(ver.getDecoderSignIsCorrectly());
		assertEquals(" Invalid signature.", ver.getErrorText());

		// opaque signed-data
		byte[] p7m = g.generate(new CMSProcessableByteArray(content.getBytes(StandardCharsets.US_ASCII)), true).getEncoded();
		String opaque = "From: Alice <alice@example.org>\r\nTo: bob@example.com\r\nSubject: signed\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m\r\n"
			+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n\r\n" + Base64.getMimeEncoder().encodeToString(p7m) + "\r\n";
		p = parse(opaque.getBytes(StandardCharsets.US_ASCII));
		ver = (TElMessagePartHandlerSMime) p.getMessagePartHandler();
		assertEquals(0, ver.decode(true), ver.getErrorText());
		assertTrue(ver.getDecoderSignIsCorrectly());
		assertEquals(0, ver.getDecodedPart().getText(text));
		assertEquals("Hallo Bob", TSBString.assign(text));
	}

	@Test
	void encryptsAndDecrypts() throws Exception {
		TElMessage m = message();
		TElMessagePartHandlerSMime enc = new TElMessagePartHandlerSMime(null);
		enc.setEncoderCrypted(true);
		enc.setEncoderCryptCertStorage(storage(false));
		m.getMainPart().setMessagePartHandler(enc);
		TElMemoryMIMEStream out = new TElMemoryMIMEStream();
		assertEquals(0, m.getMainPart().assemble(out, "utf-8", TElHeaderEncoding.heAutoDetect, "quoted-printable", "base64", false), enc.getErrorText());
		byte[] msg = Arrays.copyOf(out.getMemory(), (int) out.getSize());
		assertTrue(new String(msg, StandardCharsets.US_ASCII).contains("application/pkcs7-mime; smime-type=enveloped-data"));
		assertFalse(new String(msg, StandardCharsets.US_ASCII).contains("Hallo Bob"));

		TElMessagePart p = parse(msg);
		TElMessagePartHandlerSMime dec = (TElMessagePartHandlerSMime) p.getMessagePartHandler();
		// the size of the content is asked for before the certificates are tried
		dec.setCertificatesStorage(storage(true));
		assertEquals(0, dec.decode(true), dec.getErrorText());
		assertTrue(dec.decoderIsCrypted());
		TSBString text = new TSBString();
		assertEquals(0, dec.getDecodedPart().getText(text));
		assertEquals("Hallo Bob", TSBString.assign(text));
	}
}
