package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test PKI made with BouncyCastle: a root CA, an intermediate CA it issued, and two RSA end
 * certificates the intermediate issued (a leaf with a CRL distribution point, and a time-stamping
 * TSA), with the intermediate's CRL that lists the leaf.
 */
final class CMSTestData
{
	static final Date FROM = new Date(System.currentTimeMillis() - 86_400_000L);
	static final Date TO = new Date(System.currentTimeMillis() + 365L * 86_400_000L);

	static final KeyPair ROOT_KEY = keys();
	static final KeyPair INT_KEY = keys();
	static final KeyPair LEAF_KEY = keys();
	static final KeyPair TSA_KEY = keys();
	static final X509CertificateHolder ROOT = cert("CN=Root", "CN=Root", 1, ROOT_KEY.getPublic(), ROOT_KEY.getPrivate(), 0);
	static final X509CertificateHolder INT = cert("CN=Root", "CN=Intermediate", 2, INT_KEY.getPublic(), ROOT_KEY.getPrivate(), 0);
	static final X509CertificateHolder LEAF = cert("CN=Intermediate", "CN=Leaf", 3, LEAF_KEY.getPublic(), INT_KEY.getPrivate(), 1);
	static final X509CertificateHolder TSA = cert("CN=Intermediate", "CN=TSA", 4, TSA_KEY.getPublic(), INT_KEY.getPrivate(), 2);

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

	static ContentSigner signer(PrivateKey Key)
	{
		try
		{
			return new JcaContentSignerBuilder("SHA256withRSA").build(Key);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Kind 0: a CA; 1: a leaf with a CRL distribution point; 2: a time-stamping authority. */
	private static X509CertificateHolder cert(String Issuer, String Subject, int Serial, PublicKey Key, PrivateKey IssuerKey, int Kind)
	{
		try
		{
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(Issuer), BigInteger.valueOf(Serial),
				FROM, TO, new X500Name(Subject), Key);
			if (Kind == 0)
			{
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
				b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
			}
			else if (Kind == 1)
				b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl.test/int.crl"))), null, null)}));
			else
				b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			return b.build(signer(IssuerKey));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The intermediate's CRL listing the leaf. */
	static byte[] crl()
	{
		try
		{
			X509v2CRLBuilder b = new X509v2CRLBuilder(INT.getSubject(), FROM);
			b.setNextUpdate(TO);
			b.addCRLEntry(LEAF.getSerialNumber(), FROM, CRLReason.keyCompromise);
			return b.build(signer(INT_KEY.getPrivate())).getEncoded();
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
			byte[] der = Cert.getEncoded();
			c.loadFromBuffer(der, 0, der.length);
			if (Key != null)
				c.loadKeyFromBuffer(Key.getPrivate().getEncoded());
			return c;
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private CMSTestData()
	{
	}
}
