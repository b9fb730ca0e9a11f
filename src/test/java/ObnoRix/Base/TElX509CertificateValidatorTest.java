package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.bouncycastle.cert.X509v2CRLBuilder;
import org.junit.jupiter.api.Test;

class TElX509CertificateValidatorTest
{
	private static TElMemoryCRLStorage crls(byte[] Crl)
	{
		TElCertificateRevocationList crl = new TElCertificateRevocationList();
		assertEquals(0, crl.loadFromBuffer(Crl));
		TElMemoryCRLStorage st = new TElMemoryCRLStorage();
		st.add(crl);
		return st;
	}

	/** Validates the leaf offline with the intermediate at hand, the root trusted or not, and the CRL given. */
	private static TElX509CertificateValidatorResult validate(boolean TrustRoot, byte[] Crl)
	{
		TElX509CertificateValidator v = new TElX509CertificateValidator((android.content.Context)null);
		v.setOfflineMode(true);
		v.setCacheValidationResults(false);
		if (TrustRoot)
		{
			TElMemoryCertStorage trusted = new TElMemoryCertStorage();
			trusted.add(CMSTestData.load(CMSTestData.ROOT, null), false);
			v.addTrustedCertificates(trusted);
		}
		v.addKnownCRLs(crls(Crl));
		TElMemoryCertStorage additional = new TElMemoryCertStorage();
		additional.add(CMSTestData.load(CMSTestData.INT, null), false);
		TElX509CertificateValidatorResult res = new TElX509CertificateValidatorResult();
		v.validate(CMSTestData.load(CMSTestData.LEAF, null), additional, false, new Date(), res);
		return res;
	}

	private static byte[] emptyCrl() throws Exception
	{
		X509v2CRLBuilder b = new X509v2CRLBuilder(CMSTestData.INT.getSubject(), CMSTestData.FROM);
		b.setNextUpdate(CMSTestData.TO);
		return b.build(CMSTestData.signer(CMSTestData.INT_KEY.getPrivate())).getEncoded();
	}

	@Test
	void validatesAChainOffline() throws Exception
	{
		TElX509CertificateValidatorResult ok = validate(true, emptyCrl());
		assertEquals(TSBCertificateValidity.cvOk, ok.Validity);
		assertEquals(0, ok.Reason);

		TElX509CertificateValidatorResult revoked = validate(true, CMSTestData.crl());
		assertEquals(TSBCertificateValidity.cvInvalid, revoked.Validity);
		assertTrue((revoked.Reason & 2) != 0);

		TElX509CertificateValidatorResult untrusted = validate(false, emptyCrl());
		assertNotEquals(TSBCertificateValidity.cvOk, untrusted.Validity);
		assertTrue((untrusted.Reason & 32) != 0);
	}
}
