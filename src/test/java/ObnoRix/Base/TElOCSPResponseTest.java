/*
 * Builds a signed OCSP response with BouncyCastle for the leaf certificate, marked revoked and
 * signed by the intermediate, and reads it through TElOCSPResponse. The test checks that
 * findResponse locates the single entry by certificate and issuer and that the status and reason
 * read back. It also checks that the signer certificate is the one embedded in the response.
 * Validation against the issuer succeeds, then fails once a signed byte changes. indexOf finds
 * that byte.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class TElOCSPResponseTest
{
	/**
	 * Returns the first offset at which Part occurs in Data, or -1 when it does not occur. Each
	 * position copies a slice, so the cost is the length of Data times the length of Part, which
	 * is acceptable for small test inputs.
	 */
	private static int indexOf(byte[] Data, byte[] Part)
	{
		for (int i = 0; i + Part.length <= Data.length; i++)
			if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(Data, i, i + Part.length), Part))
				return i;
		return -1;
	}

	@Test
	void readsAnOCSPResponse() throws Exception
	{
		// The CertificateID holds SHA-1 hashes of the intermediate's name and key plus the leaf's
		// serial. findResponse must match an entry on these values.
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
			CMSTestData.INT, CMSTestData.LEAF.getSerialNumber());
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(CMSTestData.INT.getSubject()));
		b.addResponse(id, new RevokedStatus(CMSTestData.FROM, CRLReason.keyCompromise), new Date(), CMSTestData.TO);
		BasicOCSPResp basic = b.build(CMSTestData.signer(CMSTestData.INT_KEY.getPrivate()), new X509CertificateHolder[]{CMSTestData.INT}, new Date());
		byte[] data = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();

		TElOCSPResponse r = new TElOCSPResponse();
		r.load(data, 0, data.length);
		TElX509Certificate leaf = CMSTestData.load(CMSTestData.LEAF, null);
		TElX509Certificate issuer = CMSTestData.load(CMSTestData.INT, null);
		assertEquals(0, r.findResponse(leaf, issuer));
		// Passing the issuer as the certificate gives a different serial, so no entry matches.
		assertEquals(-1, r.findResponse(issuer, issuer));
		// The entry was built with a revoked status and the keyCompromise reason. The assertions
		// expect the reader to report these as 1 and 2.
		assertEquals(1, r.getResponse(0).getCertStatus());
		assertEquals(2, r.getResponse(0).getRevocationReasons());
		// The builder embedded only the intermediate, so the signer must be certificate 0 of the
		// response's list, and the same object.
		assertSame(r.getCertificates().getCertificate(0), r.getSignerCertificate());
		assertEquals(TSBCMSSignatureValidity.csvValid, r.validate(issuer));

		// a byte of the signed response data (the issuer name hash of the CertID) changed
		byte[] changed = data.clone();
		// The hash is found by searching because its offset in the encoding is not fixed. Flipping
		// one bit there keeps the response parseable but breaks its signature.
		changed[indexOf(data, id.getIssuerNameHash())] ^= 1;
		TElOCSPResponse bad = new TElOCSPResponse();
		bad.load(changed, 0, changed.length);
		assertEquals(TSBCMSSignatureValidity.csvInvalid, bad.validate(issuer));
	}
}
