package ObnoRix.SMIMECAdES;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.freepascal.rtl.TObject;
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
import ObnoRix.PKI.CMSBehindTheCheck;
import ObnoRix.PKI.TElCAdESSignatureProcessor;
import ObnoRix.PKI.TSBCAdESSignatureValidity;
import ObnoRix.SMIME.SBSMIMECore;

/**
 * CAdES-signed S/MIME: the handler signs through TElSignedCMSMessage and the OnSign handler (no
 * licensed class on the way), and verifies through TElCAdESSignatureProcessor.
 */
class SMIMECAdESJobsTest {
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

	static TElX509Certificate load() throws Exception {
		TElX509Certificate c = new TElX509Certificate();
		c.loadFromBuffer(CERT.getEncoded());
		c.loadKeyFromBuffer(KEY.getPrivate().getEncoded());
		return c;
	}

	/** The CAdES handler takes the place of the plain one in the registry, whichever registers first. */
	static TElMessagePart parse(byte[] Data) {
		SBSMIMECore.initialize();
		SBSMIMECAdES.initialize();
		TElMemoryMIMEStream src = new TElMemoryMIMEStream();
		src.write(Data, 0, Data.length);
		src.setPosition(0);
		TElMessageHeader h = new TElMessageHeader();
		assertEquals(0, h.parse(SBMIME.getHeaderFromStream(src), new String[] { "" }, false));
		TElMessagePart p = TElMessagePart.createPartForHeader(h, new TElMessage(false, ""), null);
		assertEquals(0, p.parse(h, src, "", "", "", (short) 2, false, false, false));
		return p;
	}

	@Test
	void signsWithCAdESAndVerifies() throws Exception {
		final TElX509Certificate signer = load();
		TElMessage m = new TElMessage("test");
		TElPlainTextPart t = new TElPlainTextPart(m, null);
		t.setText("Hallo Bob");
		m.setMainPart(t, false);
		m.getFrom().addAddress("Alice", "alice@example.org");
		m.getTo_().addAddress("", "bob@example.com");
		TElMessagePartHandlerSMimeCAdES h = new TElMessagePartHandlerSMimeCAdES(null);
		h.setUseCAdES(true);
		h.setEncoderSigned(true);
		h.setEncoderSignOnlyClearFormat(true);
		h.setEncoderMicalg("sha256");
		TElMemoryCertStorage certs = new TElMemoryCertStorage();
		certs.add(signer, true);
		h.setEncoderSignCertStorage(certs);
		h.setOnSign(new TSBSMimeCAdESSign(new TSBSMimeCAdESSign.Callback() {
			public void tsbsMimeCAdESSignCallback(TObject Sender, TElCAdESSignatureProcessor Processor) {
				CMSBehindTheCheck.sign(Processor.getSignature(), signer, null);
			}
		}));
		m.getMainPart().setMessagePartHandler(h);
		TElMemoryMIMEStream out = new TElMemoryMIMEStream();
		assertEquals(0, m.getMainPart().assemble(out, "utf-8", TElHeaderEncoding.heAutoDetect, "quoted-printable", "base64", false), h.getErrorText());
		byte[] msg = Arrays.copyOf(out.getMemory(), (int) out.getSize());

		TElMessagePart p = parse(msg);
		TElMessagePartHandlerSMimeCAdES v = (TElMessagePartHandlerSMimeCAdES) p.getMessagePartHandler();
		v.setUseCAdES(true);
		v.setOnValidate(new TSBSMimeCAdESValidate(new TSBSMimeCAdESValidate.Callback() {
			public void tsbsMimeCAdESValidateCallback(TObject Sender, TElCAdESSignatureProcessor Processor) {
				Processor.setPerformRevocationCheck(false);
				Processor.getTrustedCertificates().add(signer, false);
			}
		}));
		assertEquals(0, v.decode(true), v.getErrorText());
		assertTrue(v.getDecoderSignIsCorrectly());
		assertEquals(TSBCAdESSignatureValidity.asvValid, v.getCAdESValidity());
		TSBString text = new TSBString();
		assertEquals(0, p.getPart(0).getText(text));
		assertEquals("Hallo Bob", TSBString.assign(text));
	}

	/** Without an OnSign handler the handler signs each entry itself, which checks the licence. */
	@Test
	void signsWithCAdESWithoutAnOnSignHandler() throws Exception {
		TElMessage m = new TElMessage("test");
		TElPlainTextPart t = new TElPlainTextPart(m, null);
		t.setText("Hallo Bob");
		m.setMainPart(t, false);
		m.getFrom().addAddress("Alice", "alice@example.org");
		TElMessagePartHandlerSMimeCAdES h = new TElMessagePartHandlerSMimeCAdES(null);
		h.setUseCAdES(true);
		h.setEncoderSigned(true);
		h.setEncoderSignOnlyClearFormat(true);
		TElMemoryCertStorage certs = new TElMemoryCertStorage();
		certs.add(load(), true);
		h.setEncoderSignCertStorage(certs);
		m.getMainPart().setMessagePartHandler(h);
		assertThrows(EElLicenseError.class, () -> m.getMainPart().assemble(new TElMemoryMIMEStream(), "utf-8", TElHeaderEncoding.heAutoDetect,
			"quoted-printable", "base64", false));
	}
}
