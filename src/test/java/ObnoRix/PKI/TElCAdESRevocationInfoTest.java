package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.TElOCSPResponse;

class TElCAdESRevocationInfoTest
{
	@Test
	void assignFromItselfAppendsOneCopy()
	{
		TElCAdESRevocationInfo info = new TElCAdESRevocationInfo();
		info.getCertificates().add(PKITestCerts.load(PKITestCerts.SIGNER, PKITestCerts.SIGNER_KEY), false);
		info.addOCSPResponse(new TElOCSPResponse());
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> info.assign(info, false));
		assertEquals(2, info.getCertificates().getCount());
		assertEquals(2, info.getOCSPResponseCount());
	}
}
