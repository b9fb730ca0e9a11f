package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElX509Certificate;

class TElCertificateRevocationListExTest
{
	@Test
	void aNewCRLListsTwoRevokedCertificatesAndIsSigned() throws Exception
	{
		TElX509Certificate ca = PKITestCerts.load(PKITestCerts.ROOT, PKITestCerts.ROOT_KEY);
		X509CertificateHolder other = PKITestCerts.cert("CN=Root", "CN=Other", 3, PKITestCerts.SIGNER_KEY, PKITestCerts.ROOT_KEY.getPrivate(), false);
		TElCertificateRevocationListEx crl = new TElCertificateRevocationListEx();
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		crl.setThisUpdate(now);
		crl.setNextUpdate(new Date(now.getTime() + 86_400_000L));
		crl.add(PKITestCerts.load(PKITestCerts.SIGNER, null), now, 1 << CRLReason.keyCompromise);
		crl.add(PKITestCerts.load(other, null), now, 0);
		assertThrows(EElLicenseError.class, () -> crl.saveToBuffer(new byte[1][], ca));

		// behind the check: measured, then signed into Buffer[0]
		byte[][] der = new byte[1][];
		assertEquals(0, crl.internalSaveToBuffer(der, ca));
		X509CRLHolder parsed = new X509CRLHolder(der[0]);
		assertTrue(parsed.isSignatureValid(new JcaContentVerifierProviderBuilder().build(PKITestCerts.ROOT)));
		assertEquals(now, parsed.getThisUpdate());
		X509CRLEntryHolder first = parsed.getRevokedCertificate(BigInteger.valueOf(2));
		assertEquals(CRLReason.lookup(CRLReason.keyCompromise), CRLReason.getInstance(first.getExtensions().getExtensionParsedValue(Extension.reasonCode)));
		assertNull(parsed.getRevokedCertificate(BigInteger.valueOf(3)).getExtensions());
		assertEquals(2, parsed.getRevokedCertificates().size());

		// PEM, measured and then written into Buffer[0] as well
		assertThrows(EElLicenseError.class, () -> crl.saveToBufferPEM(new byte[1][], ca, ""));
		byte[][] pem = new byte[1][];
		assertEquals(0, crl.internalSaveToBufferPEM(pem, ca, ""));
		String text = new String(pem[0], StandardCharsets.US_ASCII);
		assertTrue(text.startsWith("-----BEGIN X509 CRL-----\n") && text.endsWith("-----END X509 CRL-----\n"));
		X509CRLHolder fromPEM = new X509CRLHolder(Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", "")));
		assertTrue(fromPEM.isSignatureValid(new JcaContentVerifierProviderBuilder().build(PKITestCerts.ROOT)));
		assertEquals(2, fromPEM.getRevokedCertificates().size());
	}
}
