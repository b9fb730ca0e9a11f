package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TName;

class TElX509CertificateExTest
{
	static TElX509CertificateEx named(String CommonName)
	{
		TElX509CertificateEx c = new TElX509CertificateEx();
		TName name = new TName();
		name.CommonName = CommonName;
		name.Organization = "ObnoRix Test";
		c.setSubject(name);
		return c;
	}

	static X509Certificate jdk(TElX509CertificateEx Cert) throws Exception
	{
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Cert.getCertificateBinary()));
	}

	@Test
	void generationChecksTheLicence()
	{
		TElX509CertificateEx ca = named("CA");
		assertThrows(EElLicenseError.class, () -> ca.caGenerate(8, 1024));
		assertThrows(EElLicenseError.class, () -> named("Leaf").generate(ca, 8, 1024));
	}

	@Test
	void makesACAAndACertificateItSigns() throws Exception
	{
		// what caGenerate and generate do once the licence is checked
		TElX509CertificateEx ca = named("CA");
		ca.internalGenerate(null, 8, 1024);
		TElX509CertificateEx leaf = named("Leaf");
		leaf.internalGenerate(ca, 18, 256);

		assertTrue(ca.getSelfSigned() && ca.validate());
		assertTrue(leaf.validateWithCA(ca) && leaf.getPrivateKeyExists());
		assertFalse(leaf.validateWithCA(leaf));
		X509Certificate jca = jdk(ca), jleaf = jdk(leaf);
		jleaf.verify(jca.getPublicKey());
		assertEquals(Integer.MAX_VALUE, jca.getBasicConstraints());
		assertEquals(-1, jleaf.getBasicConstraints());
		assertEquals("CN=CA,O=ObnoRix Test", jleaf.getIssuerX500Principal().getName());
		assertEquals("EC", jleaf.getPublicKey().getAlgorithm());
	}
}
