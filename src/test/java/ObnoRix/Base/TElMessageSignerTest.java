/*
 * Covers TElMessageSigner with the leaf certificate and key. sign raises EElLicenseError in both
 * its buffer and stream forms. So the PSS parts below the licence check are driven directly:
 * signRSAPSS is given a ready SHA-256 digest, and fillSigner is given an OID and digest. The
 * signature is checked with TElRSAPublicKeyCrypto in PSS mode, and the signer's parameters are
 * parsed back to their hash number.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;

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

	@Test
	void aPSSSignatureIsMadeOverTheGivenDigest() throws Exception
	{
		TElX509Certificate cert = CMSTestData.load(CMSTestData.LEAF, CMSTestData.LEAF_KEY);
		TElMessageSigner signer = new TElMessageSigner(null);
		signer.setHashAlgorithm(28932); // SHA-256
		byte[] data = "signed content".getBytes();
		byte[][] sig = { new byte[0] };
		// as signPublicKey calls it with the digest it made, behind sign's licence check
		assertTrue(signer.signRSAPSS(cert, MessageDigest.getInstance("SHA-256").digest(data), sig));
		TElRSAKeyMaterial key = new TElRSAKeyMaterial();
		// The verifying key is copied from the certificate and set to hash 28932 to match the
		// signer, so verifyDetached hashes data the way the digest above was made.
		key.assign(cert.getKeyMaterial());
		key.setHashAlgorithm(28932);
		TElRSAPublicKeyCrypto crypto = new TElRSAPublicKeyCrypto();
		crypto.setKeyMaterial(key);
		crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
		// PSS verification over the raw data succeeds, which holds only if signRSAPSS signed the
		// given digest as is.
		assertEquals(TSBPublicKeyVerificationResult.pkvrSuccess, crypto.verifyDetached(data, 0, data.length, sig[0], 0, sig[0].length));
	}

	@Test
	void thePSSParametersNameTheHashOfTheSignature()
	{
		TElMessageSigner signer = new TElMessageSigner(null);
		signer.setHashAlgorithm(28932); // SHA-256
		signer.setUsePSS(true);
		TElPKCS7Signer info = new TElPKCS7Signer();
		// as signPublicKey fills each signer, behind sign's licence check
		assertEquals(0, signer.fillSigner(info, CMSTestData.load(CMSTestData.LEAF, CMSTestData.LEAF_KEY),
			SBConstants.getOIDByHashAlgorithm(28932), new byte[32]));
		// With setUsePSS on, fillSigner writes PSS parameters as the digest-encryption parameters.
		// readPSSParams parses them and puts their hash number in its first output.
		byte[] params = info.getDigestEncryptionAlgorithmParams();
		TSBInteger hash = new TSBInteger();
		assertTrue(TElRSAKeyMaterial.readPSSParams(TElRSAKeyMaterial.class, params, 0, params.length, hash,
			new TSBInteger(), new TSBInteger(), new TSBInteger(), new TSBInteger()));
		assertEquals(28932, hash.value);
	}
}
