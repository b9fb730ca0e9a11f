package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;

class TElCertificateRequestTest
{
	@Test
	void requestsCheckTheLicence()
	{
		TElCertificateRequest req = new TElCertificateRequest();
		assertThrows(EElLicenseError.class, () -> req.generate(0, 1024, 8));
		assertThrows(EElLicenseError.class, () -> req.loadFromBuffer(new byte[] { 0x30, 0 }));
		assertThrows(EElLicenseError.class, () -> req.saveToBuffer(new byte[1][]));
	}
}
