/*
 * Checks the message verifier against CMS SignedData built with BouncyCastle. The sign helper
 * makes an enveloping or detached signature with the test leaf key, and it can include the leaf
 * certificate. The tests pass these signatures to verify and verifyDetached. The first test covers
 * the size query, extracting the content, the reported hash algorithm and certificate count, and
 * the separate codes for a changed digest and a changed signature. The second test shows that a
 * signature with no embedded certificate verifies only once a cert storage holding the signer is
 * set.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class TElMessageVerifierTest
{
	/**
	 * Enveloping true embeds the content in the SignedData, and false leaves it out so only
	 * verifyDetached can check it. IncludeCertificate puts the leaf into the certificates set.
	 */
	private static byte[] sign(byte[] Data, boolean Enveloping, boolean IncludeCertificate) throws Exception
	{
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
			.build(CMSTestData.signer(CMSTestData.LEAF_KEY.getPrivate()), CMSTestData.LEAF));
		if (IncludeCertificate)
			g.addCertificate(CMSTestData.LEAF);
		return g.generate(new CMSProcessableByteArray(Data), Enveloping).getEncoded();
	}

	@Test
	void verifiesEnvelopingAndDetachedSignaturesAndFindsChanges() throws Exception
	{
		byte[] data = "the signed content".getBytes();
		byte[] enveloping = sign(data, true, true);
		TElMessageVerifier v = new TElMessageVerifier(null);
		TSBInteger size = new TSBInteger();
		// With a null output buffer, verify reports buffer-too-small and writes the needed content
		// length into size, which then sizes out for the second call.
		assertEquals(SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL, v.verify(enveloping, null, size));
		byte[] out = new byte[size.value];
		assertEquals(0, v.verify(enveloping, out, size));
		assertArrayEquals(data, out);
		assertEquals(28932, v.getHashAlgorithm());
		assertEquals(1, v.getCertIDCount());

		byte[] detached = sign(data, false, true);
		assertEquals(0, v.verifyDetached(data, detached));
		byte[] changed = data.clone();
		// Flipping one content bit leaves the signature bytes untouched, so the verifier reports a
		// digest mismatch rather than a bad signature.
		changed[4] ^= 1;
		assertEquals(SBMessages.SB_MESSAGE_ERROR_INVALID_DIGEST, v.verifyDetached(changed, detached));
		byte[] badSignature = detached.clone();
		// The assertion expects a byte ten from the end of the detached encoding to fall inside
		// the signature value, so the digest still matches but the signature check fails.
		badSignature[badSignature.length - 10] ^= 1;
		assertEquals(SBMessages.SB_MESSAGE_ERROR_INVALID_SIGNATURE, v.verifyDetached(data, badSignature));
	}

	@Test
	void findsTheSignerCertificateInCertStorage() throws Exception
	{
		byte[] data = "content".getBytes();
		byte[] detached = sign(data, false, false);
		TElMessageVerifier v = new TElMessageVerifier(null);
		// With no embedded certificate and no storage set, the verifier has nothing to check the
		// signer against.
		assertEquals(SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE, v.verifyDetached(data, detached));
		TElMemoryCertStorage certs = new TElMemoryCertStorage();
		certs.add(CMSTestData.load(CMSTestData.LEAF, null), false);
		// The storage holds the leaf in the library's own certificate type, loaded from the
		// BouncyCastle holder, and the verifier looks the signer up there.
		v.setCertStorage(certs);
		assertEquals(0, v.verifyDetached(data, detached));
	}
}
