package ObnoRix.Base;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Test certificates made with the JDK and BouncyCastle's ASN.1 classes: an RSA CA (self-signed), an EC
 * leaf it issued (key usage, subject alternative e-mail name, key identifiers) and the CA's CRL that
 * lists the leaf.
 */
final class PKITestData
{
	static final String CA_NAME = "CN=Test CA,O=ObnoRix Test,C=US";
	static final String LEAF_NAME = "CN=Leaf,O=ObnoRix Test,C=US";
	static final BigInteger CA_SERIAL = BigInteger.valueOf(1);
	static final BigInteger LEAF_SERIAL = new BigInteger("00c0ffee0123", 16);
	static final Date FROM = new Date(1_700_000_000_000L);
	static final Date TO = new Date(2_600_000_000_000L);

	static final KeyPair CA_KEY;
	static final KeyPair LEAF_KEY;
	static final byte[] CA;
	static final byte[] LEAF;
	static final byte[] CRL;

	static
	{
		try
		{
			KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
			rsa.initialize(1024);
			CA_KEY = rsa.generateKeyPair();
			KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
			ec.initialize(new ECGenParameterSpec("secp256r1"));
			LEAF_KEY = ec.generateKeyPair();
			byte[] caKeyId = { 1, 2, 3, 4 };

			ExtensionsGenerator caExt = new ExtensionsGenerator();
			caExt.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			caExt.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(caKeyId));
			CA = certificate(CA_NAME, CA_NAME, CA_SERIAL, CA_KEY.getPublic().getEncoded(), caExt);

			ExtensionsGenerator leafExt = new ExtensionsGenerator();
			leafExt.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement));
			leafExt.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name, "leaf@example.com")));
			leafExt.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(caKeyId));
			LEAF = certificate(CA_NAME, LEAF_NAME, LEAF_SERIAL, LEAF_KEY.getPublic().getEncoded(), leafExt);

			V2TBSCertListGenerator crl = new V2TBSCertListGenerator();
			crl.setSignature(sha256WithRSA());
			crl.setIssuer(new X500Name(CA_NAME));
			crl.setThisUpdate(new Time(FROM));
			crl.setNextUpdate(new Time(TO));
			crl.addCRLEntry(new ASN1Integer(LEAF_SERIAL), new Time(FROM), CRLReason.keyCompromise);
			TBSCertList tbs = crl.generateTBSCertList();
			CRL = signed(tbs, CA_KEY.getPrivate());
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private static AlgorithmIdentifier sha256WithRSA()
	{
		return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
	}

	private static byte[] certificate(String Issuer, String Subject, BigInteger Serial, byte[] PublicKey,
		ExtensionsGenerator Ext) throws Exception
	{
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		g.setSerialNumber(new ASN1Integer(Serial));
		g.setSignature(sha256WithRSA());
		g.setIssuer(new X500Name(Issuer));
		g.setSubject(new X500Name(Subject));
		g.setStartDate(new Time(FROM));
		g.setEndDate(new Time(TO));
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(PublicKey));
		g.setExtensions(Ext.generate());
		TBSCertificate tbs = g.generateTBSCertificate();
		return signed(tbs, CA_KEY.getPrivate());
	}

	private static byte[] signed(ASN1Encodable Tbs, PrivateKey Key) throws Exception
	{
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(Key);
		s.update(Tbs.toASN1Primitive().getEncoded(ASN1Encoding.DER));
		return new DERSequence(new ASN1Encodable[] { Tbs, sha256WithRSA(), new DERBitString(s.sign()) })
			.getEncoded(ASN1Encoding.DER);
	}

	static String pem(String Label, byte[] Data)
	{
		return "-----BEGIN " + Label + "-----\n" + java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(Data)
			+ "\n-----END " + Label + "-----\n";
	}

	private PKITestData()
	{
	}
}
