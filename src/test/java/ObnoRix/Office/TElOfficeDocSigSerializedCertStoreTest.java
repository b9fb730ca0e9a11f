package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ObnoRix.Base.TElMemoryStream;

import org.junit.jupiter.api.Test;

/**
 * The serialized certificate store that binary documents keep beside a signature.
 */
class TElOfficeDocSigSerializedCertStoreTest
{
	@Test
	void aSavedCertificateLoadsBack()
	{
		byte[] cert = { 0x30, (byte) 0x82, 0x01, 0x0a, 1, 2, 3, 4, 5, 6, 7, 8 };
		TElOfficeDocSigSerializedCertStore store = new TElOfficeDocSigSerializedCertStore();
		store.addCertificate(cert);
		TElMemoryStream s = new TElMemoryStream();
		store.saveToStream(s);
		s.setPosition(0);

		TElOfficeDocSigSerializedCertStore read = new TElOfficeDocSigSerializedCertStore();
		read.loadFromStream(s);
		assertEquals(1, read.getCount());
		assertArrayEquals(cert, read.getCertificate(0).getCertificateData());
	}
}
