package ObnoRix.PKI;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ObnoRix.Base.TElX509Certificate;

/**
 * Test certificates made with BouncyCastle: an RSA root CA and an RSA signer it issued.
 */
final class PKITestCerts
{
	static final KeyPair ROOT_KEY = keys();
	static final KeyPair SIGNER_KEY = keys();
	static final X509CertificateHolder ROOT = cert("CN=Root", "CN=Root", 1, ROOT_KEY, ROOT_KEY.getPrivate(), true);
	static final X509CertificateHolder SIGNER = cert("CN=Root", "CN=Signer", 2, SIGNER_KEY, ROOT_KEY.getPrivate(), false);

	private static KeyPair keys()
	{
		try
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static X509CertificateHolder cert(String Issuer, String Subject, int Serial, KeyPair Key, PrivateKey IssuerKey, boolean CA)
	{
		try
		{
			Date now = new Date();
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(Issuer), BigInteger.valueOf(Serial),
				new Date(now.getTime() - 86_400_000L), new Date(now.getTime() + 86_400_000L * 365), new X500Name(Subject), Key.getPublic());
			if (CA)
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(IssuerKey));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The certificate as the library reads it, with its private key when Key is given. */
	static TElX509Certificate load(X509CertificateHolder Cert, KeyPair Key)
	{
		try
		{
			TElX509Certificate c = new TElX509Certificate();
			c.loadFromBuffer(Cert.getEncoded());
			if (Key != null)
				c.loadKeyFromBuffer(Key.getPrivate().getEncoded());
			return c;
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private PKITestCerts()
	{
	}
}
