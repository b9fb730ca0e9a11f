package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidity;

import org.freepascal.rtl.TObject;

class TElCAdESSignatureProcessorTest
{
	TSBCertificateValidity Reported;

	public void finished(TObject Sender, TElX509CertificateValidator Validator, TElX509Certificate Cert, TSBCertificateValidity Validity, int Reason)
	{
		Reported = Validity;
	}

	@Test
	void checksTheSignatureAndItsChain()
	{
		byte[] cms = TElSignedCMSMessageTest.sign(TElSignedCMSMessageTest.DATA, false);
		TElCAdESSignatureProcessor p = new TElCAdESSignatureProcessor(TElSignedCMSMessageTest.open(cms, null).getSignature(0));
		p.setPerformRevocationCheck(false);
		p.setOnCertValidatorFinished(new TSBCAdESCertValidatorFinishedEvent(this, "finished", new Class[] { TObject.class,
			TElX509CertificateValidator.class, TElX509Certificate.class, TSBCertificateValidity.class, int.class }));
		// the root is not trusted
		assertEquals(TSBCAdESSignatureValidity.asvChainValidationFailed, p.validate());
		p.getTrustedCertificates().add(PKITestCerts.load(PKITestCerts.ROOT, null), false);
		assertEquals(TSBCAdESSignatureValidity.asvValid, p.validate());
		assertEquals(TSBCertificateValidity.cvOk, Reported);
		// a signature over other content
		p.setSignature(TElSignedCMSMessageTest.open(TElSignedCMSMessageTest.sign("other".getBytes(), true), TElSignedCMSMessageTest.DATA).getSignature(0));
		assertEquals(TSBCAdESSignatureValidity.asvSignatureCorrupted, p.validate());
	}
}
