/*
 * Puts a CA and a leaf into a memory certificate storage, at indexes 0 and 1. It finds them with
 * lookups by issuer and serial and by subject, exports both to a second storage, and builds a
 * chain there from the leaf.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElMemoryCertStorageTest
{
	@Test
	void findsCertificatesByIssuerAndSerialOrSubjectAndExportsThem()
	{
		TElX509Certificate ca = SBX509.certificateFromBuffer(PKITestData.CA);
		TElX509Certificate leaf = SBX509.certificateFromBuffer(PKITestData.LEAF);
		TElMemoryCertStorage storage = new TElMemoryCertStorage(null);
		storage.add(ca, false);
		storage.add(leaf, false);

		TElCertificateLookup lookup = new TElCertificateLookup(null);
		lookup.setCriteria(1 | 0x400);
		lookup.setOptions((short) 3);
		lookup.getIssuerRDN().assign(ca.getSubjectRDN());
		lookup.setSerialNumber(new byte[] { (byte) 0xc0, (byte) 0xff, (byte) 0xee, 1, 0x23 });
		// findFirst returns the storage index of the match, 1 for the leaf, and findNext returns
		// -1 once nothing more matches.
		assertEquals(1, storage.findFirst(lookup));
		assertEquals(-1, storage.findNext(lookup));

		lookup.setCriteria(2);
		lookup.setOptions((short) 1);
		lookup.getSubjectRDN().assign(ca.getSubjectRDN());
		assertEquals(0, storage.findFirst(lookup));

		TElMemoryCertStorage copy = new TElMemoryCertStorage(null);
		storage.exportTo(copy);
		assertEquals(2, copy.getCount());
		assertEquals(1, copy.indexOf(leaf));
		// exportTo keeps the order, so the leaf stays at 1 and its issuer is found at 0.
		assertEquals(0, copy.getIssuerCertificate(leaf));
		TElX509CertificateChain chain = copy.buildChain(1, false);
		// buildChain from index 1 gives two certificates, with the CA last.
		assertEquals(2, chain.getCount());
		assertTrue(chain.getCertificate(1).equals(ca));
	}
}
