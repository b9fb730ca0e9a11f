package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TElX509CertificateTest
{
	@Test
	void readsFieldsExtensionsAndChecksTheSignatureAgainstTheIssuer()
	{
		TElX509Certificate ca = new TElX509Certificate(null);
		ca.loadFromBuffer(PKITestData.CA);
		TElX509Certificate leaf = new TElX509Certificate(null);
		leaf.loadFromBuffer(PKITestData.pem("CERTIFICATE", PKITestData.LEAF).getBytes(StandardCharsets.US_ASCII));

		assertEquals("Leaf", leaf.getSubjectName().CommonName);
		assertEquals("Test CA", leaf.getIssuerName().CommonName);
		assertEquals("US", leaf.getIssuerName().Country);
		assertArrayEquals(PKITestData.LEAF_SERIAL.toByteArray(), leaf.getSerialNumber());
		assertEquals(PKITestData.FROM, leaf.getValidFrom());
		assertEquals(PKITestData.TO, leaf.getValidTo());
		assertEquals(3, leaf.getVersion());
		assertEquals(8, leaf.getSignatureAlgorithm());
		assertEquals(21, leaf.getPublicKeyAlgorithm());
		assertEquals(256, leaf.getPublicKeySize());
		assertArrayEquals(PKITestData.LEAF, leaf.getCertificateBinary());

		TElCertificateExtensions ext = leaf.getExtensions();
		assertEquals(1 | 4 | 0x40, ext.getIncluded());
		assertTrue(ext.getKeyUsage().getCritical());
		assertTrue(ext.getKeyUsage().getDigitalSignature() && ext.getKeyUsage().getKeyAgreement());
		assertFalse(ext.getKeyUsage().getKeyCertSign());
		assertTrue(ext.getSubjectAlternativeName().getContent().containsEmailAddress("Leaf@Example.com"));
		assertArrayEquals(ca.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier(),
			ext.getAuthorityKeyIdentifier().getKeyIdentifier());
		assertTrue(ca.getExtensions().getBasicConstraints().getCA());
		// the unused slots of the known extensions are skipped when freeing
		assertDoesNotThrow(ext::Free);

		assertTrue(ca.getSelfSigned() && ca.validate());
		assertTrue(leaf.validateWithCA(ca));
		assertFalse(leaf.validate());
		assertFalse(leaf.getPrivateKeyExists());
	}

	@Test
	void aChangedByteBreaksTheSignatureAndBadDataIsRefused()
	{
		TElX509Certificate ca = SBX509.certificateFromBuffer(PKITestData.CA);
		byte[] changed = PKITestData.LEAF.clone();
		int cn = new String(changed, StandardCharsets.ISO_8859_1).indexOf("Leaf");
		changed[cn] = 'l';
		TElX509Certificate leaf = SBX509.certificateFromBuffer(changed);
		assertEquals("leaf", leaf.getSubjectName().CommonName);
		assertFalse(leaf.validateWithCA(ca));

		assertThrows(EElCertificateError.class,
			() -> SBX509.certificateFromBuffer(java.util.Arrays.copyOf(PKITestData.LEAF, 100)));
		// whole elements, but the TBSCertificate has none of its fields
		assertThrows(EElCertificateError.class, () -> SBX509.certificateFromBuffer(new byte[] { 0x30, 7, 0x30, 0, 0x30, 0, 3, 1, 0 }));
		assertNotEquals(0, new TElX509Certificate().loadFromBufferAuto(new byte[] { 1, 2, 3 }, 0, 3, ""));
	}
}
