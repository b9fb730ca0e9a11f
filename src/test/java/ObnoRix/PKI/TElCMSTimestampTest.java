package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBCMSSignatureValidity;

class TElCMSTimestampTest
{
	/** A time-stamping client answered by a BouncyCastle TSA. */
	static class Client extends TElCustomTSPClient
	{
		protected byte[] sendRequest(byte[] Request)
		{
			try
			{
				java.security.KeyPair key = PKITestCerts.SIGNER_KEY;
				X509CertificateHolder tsa = new JcaX509v3CertificateBuilder(new X500Name("CN=Root"), BigInteger.TEN,
					new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L),
					new X500Name("CN=TSA"), key.getPublic())
					.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(PKITestCerts.ROOT_KEY.getPrivate()));
				TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
					key.getPrivate(), new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(tsa)),
					new JcaDigestCalculatorProviderBuilder().build().get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
						org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
				gen.addCertificates(new JcaCertStore(java.util.Collections.singletonList(tsa)));
				return new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED).generate(new TimeStampRequest(Request), BigInteger.ONE, new Date()).getEncoded();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	void timestampsASignature()
	{
		TElSignedCMSMessage msg = TElSignedCMSMessageTest.open(TElSignedCMSMessageTest.sign(TElSignedCMSMessageTest.DATA, false), null);
		msg.getSignature(0).addTimestamp(new Client());
		TElMemoryStream out = new TElMemoryStream();
		msg.save(out);
		byte[] cms = java.util.Arrays.copyOf(out.getBuffer(), (int)out.getLength());

		TElCMSSignature sig = TElSignedCMSMessageTest.open(cms, null).getSignature(0);
		assertEquals(TSBCMSSignatureValidity.csvValid, sig.validate());
		assertEquals(1, sig.getTimestampCount());
		TElCMSTimestamp ts = sig.getTimestamp(0);
		assertTrue(ts.validate());
		assertEquals(TSBCMSSignatureValidity.csvValid, ts.getSignature(0).validate());
		// the timestamp no longer matches a changed signature value
		sig.FPKCS7Signer.getEncryptedDigest()[0] ^= 1;
		assertFalse(ts.validate());
	}
}
