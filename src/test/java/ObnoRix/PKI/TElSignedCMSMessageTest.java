package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBCMSSignatureValidity;

class TElSignedCMSMessageTest
{
	static final byte[] DATA = "content to be signed".getBytes();

	static byte[] sign(byte[] Data, boolean Detached)
	{
		TElX509Certificate signer = PKITestCerts.load(PKITestCerts.SIGNER, PKITestCerts.SIGNER_KEY);
		TElMemoryCertStorage chain = new TElMemoryCertStorage();
		chain.add(PKITestCerts.load(PKITestCerts.ROOT, null), false);
		TElSignedCMSMessage msg = new TElSignedCMSMessage();
		msg.createNew(Data, 0, Data.length);
		msg.setDetached(Detached);
		TElCMSSignature sig = msg.getSignature(msg.addSignature());
		sig.setSigningOptions(sig.getSigningOptions() | SBCMS.csoIncludeCertToAttributes);
		sig.getCommitmentTypeIndication().setIncluded(true);
		sig.getCommitmentTypeIndication().setProofOfOrigin(true);
		sig.internalSign(signer, chain);
		TElMemoryStream out = new TElMemoryStream();
		msg.save(out);
		return java.util.Arrays.copyOf(out.getBuffer(), (int)out.getLength());
	}

	static TElSignedCMSMessage open(byte[] Cms, byte[] DetachedData)
	{
		TElSignedCMSMessage msg = new TElSignedCMSMessage();
		msg.open(new TElMemoryStream(Cms, 0, Cms.length), DetachedData == null ? null : new TElMemoryStream(DetachedData, 0, DetachedData.length), 0, 0);
		return msg;
	}

	@Test
	void signsAndChecksAMessage() throws Exception
	{
		byte[] cms = sign(DATA, false);
		// another implementation accepts the signature
		CMSSignedData bc = new CMSSignedData(cms);
		SignerInformation si = bc.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(PKITestCerts.SIGNER)));
		assertArrayEquals(DATA, (byte[])bc.getSignedContent().getContent());

		TElSignedCMSMessage msg = open(cms, null);
		byte[] content = new byte[(int)msg.getContent().getSize()];
		msg.getContent().read(content, 0, content.length, 0);
		assertArrayEquals(DATA, content);
		assertEquals(2, msg.getCertificates().getCount());
		TElCMSSignature sig = msg.getSignature(0);
		assertEquals(TSBCMSSignatureValidity.csvValid, sig.validate());
		assertTrue(sig.getCommitmentTypeIndication().getProofOfOrigin());
		byte[] certHash = TElHashFunction.hash(TElHashFunction.class, sig.getSigningCertificate().getCertID(0).getHash().getHashAlgorithm(),
			PKITestCerts.SIGNER.getEncoded(), 0, PKITestCerts.SIGNER.getEncoded().length);
		assertArrayEquals(certHash, sig.getSigningCertificate().getCertID(0).getHash().getHashValue());
	}

	@Test
	void detachedSignatureChecksTheGivenContent()
	{
		byte[] cms = sign(DATA, true);
		assertEquals(TSBCMSSignatureValidity.csvValid, open(cms, DATA).getSignature(0).validate());
		assertEquals(TSBCMSSignatureValidity.csvInvalid, open(cms, "other content".getBytes()).getSignature(0).validate());
		// the signer's certificate left out of the message: not found
		TElSignedCMSMessage msg = open(cms, DATA);
		msg.getCertificates().clear();
		assertEquals(TSBCMSSignatureValidity.csvSignerNotFound, msg.getSignature(0).validate());
	}

	/** With external hashing and no signed attributes, a countersignature signs the countersigned signature's value. */
	@Test
	void remoteCountersignatureWithoutSignedAttributesSignsTheSignatureValue()
	{
		TElSignedCMSMessage msg = open(sign(DATA, false), null);
		TElCMSSignature cs = new TElCMSSignature(msg.getSignature(0));
		cs.setSigningOptions(0);
		cs.internalSignRemote(PKITestCerts.load(PKITestCerts.SIGNER, null), new TSBCMSRemoteSignCallback(new TSBCMSRemoteSignCallback.Callback() {
			public boolean tsbcmsRemoteSignCallbackCallback(TObject Sender, TObject Param, byte[] Data, byte[][] Signed)
			{
				try
				{
					java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA");
					s.initSign(PKITestCerts.SIGNER_KEY.getPrivate());
					s.update(Data);
					Signed[0] = s.sign();
					return true;
				}
				catch (java.security.GeneralSecurityException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}), true, null, null);
		assertEquals(TSBCMSSignatureValidity.csvValid, cs.validate());
	}

	@Test
	void signingChecksTheLicence()
	{
		TElSignedCMSMessage msg = new TElSignedCMSMessage();
		msg.createNew(DATA, 0, DATA.length);
		TElCMSSignature sig = msg.getSignature(msg.addSignature());
		TElX509Certificate signer = PKITestCerts.load(PKITestCerts.SIGNER, PKITestCerts.SIGNER_KEY);
		assertThrows(EElLicenseError.class, () -> sig.sign(signer, null));
		assertThrows(EElLicenseError.class, () -> sig.signRemote(signer, null, null, null));
		assertThrows(EElLicenseError.class, () -> sig.signRemote(signer, null, true, null, null));
	}
}
