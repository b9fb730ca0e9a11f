/*
 * Loads a CRL from shared test data and checks it against the CA and the leaf. The leaf's serial
 * is found at entry 0 with reason 2. Loading a certificate, or a short malformed structure, as a
 * CRL must fail.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElCertificateRevocationListTest
{
	@Test
	void aListedSerialIsRevoked()
	{
		TElX509Certificate ca = SBX509.certificateFromBuffer(PKITestData.CA);
		TElX509Certificate leaf = SBX509.certificateFromBuffer(PKITestData.LEAF);
		TElCertificateRevocationList crl = new TElCertificateRevocationList(null);
		// loadFromBuffer and validate return 0 on success and a non-zero code otherwise, as the
		// later checks rely on.
		assertEquals(0, crl.loadFromBuffer(PKITestData.CRL));
		assertEquals(0, crl.validate(ca));
		assertEquals(PKITestData.TO, crl.getNextUpdate());

		int index = crl.indexOf(leaf);
		assertEquals(0, index);
		TElRevocationItem item = crl.getItems(index);
		// Bit 0 of the entry's included-extensions mask must be set before its reason code is
		// read.
		assertEquals(1, item.getExtensions().getIncluded() & 1);
		assertEquals(2, item.getExtensions().getReasonCode().getReason());
		assertEquals(-1, crl.indexOf(ca));

		assertNotEquals(0, crl.validate(leaf));
		assertNotEquals(0, new TElCertificateRevocationList().loadFromBuffer(PKITestData.LEAF));
		assertNotEquals(0, new TElCertificateRevocationList().loadFromBuffer(new byte[] { 0x30, 7, 0x30, 0, 0x30, 0, 3, 1, 0 }));
	}
}
