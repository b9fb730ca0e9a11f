/*
 * Makes a time-stamp token with Bouncy Castle over a digest computed by the library's own hash
 * function, then reads it back with TElClientTSPInfo.parseCMS. The known request nonce (7) and
 * response serial (42) let each parsed field be compared with what went in. A copy with one
 * flipped bit then has to fail on the same info object.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.Test;

class TElClientTSPInfoTest
{
	@Test
	void readsATimeStampToken() throws Exception
	{
		// The digest comes from TElHashFunction with 28932, so getHashedData can be compared byte
		// for byte, and getHashAlgorithm must report the same number.
		byte[] hash = TElHashFunction.hash(TElHashFunction.class, 28932, new byte[]{1, 2, 3}, 0, 3);
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
			CMSTestData.TSA_KEY.getPrivate(), new JcaX509CertificateConverter().getCertificate(CMSTestData.TSA)),
			new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
			new ASN1ObjectIdentifier("1.2.3.4"));
		g.addCertificates(new CollectionStore<>(Collections.singletonList(CMSTestData.TSA)));
		TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
		rg.setCertReq(true);
		TimeStampRequest req = rg.generate(TSPAlgorithms.SHA256, hash, BigInteger.valueOf(7));
		// Only the token is taken from the response and encoded, and that encoding is what
		// parseCMS receives.
		byte[] token = new TimeStampResponseGenerator(g, TSPAlgorithms.ALLOWED).generate(req, BigInteger.valueOf(42), new Date())
			.getTimeStampToken().getEncoded();

		TElClientTSPInfo info = new TElClientTSPInfo();
		assertEquals(0, info.parseCMS(token));
		assertEquals(28932, info.getHashAlgorithm());
		assertArrayEquals(hash, info.getHashedData());
		// Serial and nonce come back as big-endian two's complement bytes, read here through
		// BigInteger.
		assertEquals(42, new BigInteger(info.getSerialNumber()).intValue());
		assertEquals(7, new BigInteger(info.getNonce()).intValue());
		assertNotNull(info.getSignerCertificate());

		byte[] changed = token.clone();
		// Flipping the low bit of the fifth byte from the end makes parseCMS return a non-zero
		// code, even on an object that has already parsed the good token.
		changed[changed.length - 5] ^= 1;
		assertNotEquals(0, info.parseCMS(changed));
	}
}
