/*
 * Builds one RSA key ring shared by all tests, a small plain-text message to assemble, and a
 * parser that turns raw MIME text into a part whose handler is picked from its content type. The
 * test assembles the message signed, encrypted and both, then with a recipient lookup that fails
 * before any writer runs. Last, it decodes a parsed multipart/encrypted part and a parsed
 * multipart/signed part through the handler attached during parsing.
 */
package ObnoRix.PGPMIME;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMemoryMIMEStream;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElPlainTextPart;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TElPGPSecretKey;

/**
 * PGP/MIME through the part handler. TElPGPWriter and TElPGPReader check the licence (ltPGP), so
 * signing, encrypting, verifying and decrypting end in EElLicenseError; what runs before them is
 * checked: the registered handler taking multipart/encrypted and multipart/signed parts, and the
 * key lookup by the message's addresses.
 */
class PGPMIMEJobsTest {
	/**
	 * Holds the one secret key that serves as signing, encrypting, decrypting and verifying key in
	 * every case; it is filled once before all tests.
	 */
	static TElPGPKeyring Ring;

	@BeforeAll
	static void makeKey() {
		TElRSAKeyMaterial Material = new TElRSAKeyMaterial();
		Material.generate(1024);
		TElPGPSecretKey Secret = new TElPGPSecretKey();
		Secret.importKeyMaterial(Material, new Date(), -1, 0);
		Ring = new TElPGPKeyring();
		Ring.addSecretKey(Secret);
	}

	/**
	 * The To address is one that no key in Ring carries, which the lookup case below depends on.
	 */
	static TElMessage message() {
		TElMessage m = new TElMessage("test");
		TElPlainTextPart t = new TElPlainTextPart(m, null);
		t.setText("Hallo Bob");
		m.setMainPart(t, false);
		m.getFrom().addAddress("Alice", "alice@example.org");
		m.getTo_().addAddress("", "bob@example.com");
		return m;
	}

	static TElMessagePart parse(String Data) {
		// Initializing registers the PGP/MIME part handler, so createPartForHeader attaches it to
		// multipart/encrypted and multipart/signed parts; the casts to
		// TElMessagePartHandlerPGPMime in the test rely on that.
		SBPGPMIME.initialize();
		byte[] b = Data.getBytes(StandardCharsets.US_ASCII);
		TElMemoryMIMEStream src = new TElMemoryMIMEStream();
		src.write(b, 0, b.length);
		src.setPosition(0);
		TElMessageHeader h = new TElMessageHeader();
		// A header that fails to parse gives a nonzero result and stops here, before any part is
		// built.
		assertEquals(0, h.parse(SBMIME.getHeaderFromStream(src), new String[] { "" }, false));
		TElMessagePart p = TElMessagePart.createPartForHeader(h, new TElMessage(false, ""), null);
		// options: 1 keeps the parts on the source (the signed bytes are read from there), 8 throws a handler's error
		assertEquals(0, p.parse(h, src, "", "", "", (short) (1 | 2 | 8), false, false, false));
		return p;
	}

	@Test
	void signsEncryptsVerifiesAndDecrypts() {
		// Round 0 signs only, round 1 encrypts only and round 2 does both; with both ignore flags
		// set the handler takes Ring's keys, so each round reaches the writer and throws.
		for (int what = 0; what < 3; what++) {
			TElMessage m = message();
			TElMessagePartHandlerPGPMime h = new TElMessagePartHandlerPGPMime(null);
			h.setEncryptingKeys(Ring);
			h.setSigningKeys(Ring);
			h.setIgnoreHeaderRecipients(true);
			h.setIgnoreHeaderSigners(true);
			h.setSign(what != 1);
			h.setEncrypt(what != 0);
			m.getMainPart().setMessagePartHandler(h);
			TElMemoryMIMEStream out = new TElMemoryMIMEStream();
			assertThrows(EElLicenseError.class, () -> m.getMainPart().assemble(out, "utf-8", TElHeaderEncoding.heAutoDetect, "quoted-printable", "base64", false));
		}
		// recipients are looked up by the addresses of the message; no key has bob's, so nothing reaches the writer
		TElMessage m = message();
		TElMessagePartHandlerPGPMime h = new TElMessagePartHandlerPGPMime(null);
		h.setEncryptingKeys(Ring);
		h.setEncrypt(true);
		m.getMainPart().setMessagePartHandler(h);
		// Here setIgnoreHeaderRecipients is left unset, so keys are matched to the message's
		// addresses, none matches, and assemble returns a nonzero code instead of throwing, with
		// the handler keeping the error count and text.
		assertEquals(9, m.getMainPart().assemble(new TElMemoryMIMEStream(), "utf-8", TElHeaderEncoding.heAutoDetect, "quoted-printable", "base64", false));
		assertEquals(16, h.getErrors());
		assertEquals(" Recipient's key not found.", h.getErrorText());

		String head = "From: alice@example.org\r\nTo: bob@example.com\r\nMIME-Version: 1.0\r\n";
		TElMessagePart p = parse(head + "Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\"; boundary=\"B\"\r\n\r\n"
			+ "--B\r\nContent-Type: application/pgp-encrypted\r\n\r\nVersion: 1\r\n"
			+ "--B\r\nContent-Type: application/octet-stream\r\n\r\n-----BEGIN PGP MESSAGE-----\r\n\r\nhQEMA\r\n-----END PGP MESSAGE-----\r\n--B--\r\n");
		// The parsed part already carries the handler chosen for multipart/encrypted; the
		// decrypting keys must be set on it before decode.
		TElMessagePartHandlerPGPMime d = (TElMessagePartHandlerPGPMime) p.getMessagePartHandler();
		d.setDecryptingKeys(Ring);
		assertThrows(EElLicenseError.class, () -> d.decode(true));
		// isEncrypted holds even though decode threw, so it follows from the parsed part and not
		// from the reader.
		assertTrue(d.isEncrypted());
		p = parse(head + "Content-Type: multipart/signed; micalg=pgp-sha256; protocol=\"application/pgp-signature\"; boundary=\"B\"\r\n\r\n"
			+ "--B\r\nContent-Type: text/plain\r\n\r\nHallo Bob\r\n"
			+ "--B\r\nContent-Type: application/pgp-signature\r\n\r\n-----BEGIN PGP SIGNATURE-----\r\n\r\niQEz\r\n-----END PGP SIGNATURE-----\r\n--B--\r\n");
		TElMessagePartHandlerPGPMime v = (TElMessagePartHandlerPGPMime) p.getMessagePartHandler();
		// For multipart/signed the verifying keys are set in the same way, and decode again gets
		// as far as the reader and throws.
		v.setVerifyingKeys(Ring);
		assertThrows(EElLicenseError.class, () -> v.decode(true));
	}
}
