package ObnoRix.Example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidateCertificateTest
{
	@TempDir
	Path Dir;

	/** Writes a certificate for Subject's key, issued by Issuer with IssuerKey, as Name in Dir. */
	String cert(String Name, String Issuer, KeyPair IssuerKey, String Subject, KeyPair Key, boolean CA) throws Exception
	{
		JcaX509v3CertificateBuilder B = new JcaX509v3CertificateBuilder(new X500Name(Issuer), BigInteger.valueOf(Name.hashCode() & 0xFFFF),
			new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L), new X500Name(Subject), Key.getPublic());
		B.addExtension(Extension.basicConstraints, true, new BasicConstraints(CA));
		Path P = Dir.resolve(Name);
		Files.write(P, B.build(new JcaContentSignerBuilder("SHA256withRSA").build(IssuerKey.getPrivate())).getEncoded());
		return P.toString();
	}

	static String run(String... Args)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		ValidateCertificate.run(Args, new PrintStream(Out, true));
		return Out.toString();
	}

	/** Job: the example prints the verdict for a good chain and for a wrong CA, and a plain message for a missing file. */
	@Test
	void printsTheVerdictOfAChain() throws Exception
	{
		KeyPairGenerator G = KeyPairGenerator.getInstance("RSA");
		G.initialize(1024);
		KeyPair CAKey = G.generateKeyPair(), OtherKey = G.generateKeyPair();
		String CA = cert("ca.der", "CN=CA", CAKey, "CN=CA", CAKey, true);
		String Other = cert("other.der", "CN=Other", OtherKey, "CN=Other", OtherKey, true);
		String Leaf = cert("leaf.der", "CN=CA", CAKey, "CN=Leaf", G.generateKeyPair(), false);

		String Good = run(Leaf, CA);
		assertTrue(Good.contains("Subject:  /CN=Leaf") && Good.contains("Issuer:   /CN=CA"), Good);
		assertTrue(Good.contains("Verdict:  valid (reasons: none)"), Good);
		String Wrong = run(Leaf, Other);
		assertTrue(Wrong.contains("Verdict:  invalid (reasons: unknown CA)"), Wrong);
		assertEquals(Dir.resolve("none.der") + ": no such file" + System.lineSeparator(), run(Dir.resolve("none.der").toString(), CA));
	}
}
