package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TElMessageSignerTest
{
	@Test
	void signingChecksTheLicence()
	{
		TElMemoryCertStorage certs = new TElMemoryCertStorage();
		certs.add(CMSTestData.load(CMSTestData.LEAF, CMSTestData.LEAF_KEY), true);
		TElMessageSigner signer = new TElMessageSigner(null);
		signer.setCertStorage(certs);
		byte[] data = "signed content".getBytes();
		// enveloping, into a buffer
		assertThrows(EElLicenseError.class, () -> signer.sign(data, new byte[4096], new TSBInteger(), false));
		// detached, between streams
		assertThrows(EElLicenseError.class, () -> signer.sign(new TElMemoryStream(data, 0, data.length), new TElMemoryStream(), true, 0));
	}
}
