package ObnoRix.SSLClient;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** EC keys and certificates made for the tests with the JDK and BouncyCastle. */
final class TestCertificates
{
	static KeyPair keyPair() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		return g.generateKeyPair();
	}

	/** The DER certificate of Subject's key, issued by Issuer (valid from yesterday for a year). */
	static byte[] certificate(String Issuer, PrivateKey IssuerKey, String Subject, KeyPair SubjectKey) throws Exception
	{
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(new X500Name(Issuer), BigInteger.valueOf(now), new Date(now - 86_400_000L),
			new Date(now + 365 * 86_400_000L), new X500Name(Subject), SubjectKey.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(IssuerKey)).getEncoded();
	}
}
