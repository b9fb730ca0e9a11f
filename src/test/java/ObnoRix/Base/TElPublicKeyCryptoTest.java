/*
 * Tests the public key crypto classes against the JCA and against themselves. It covers RSA
 * signatures, including salted signatures over a precomputed hash, RSA encryption in two padding
 * types, DSA and ECDSA signatures, and DH and ECDH agreement. The sign helper runs the two-call
 * pattern of signDetached: a size query with null output, then the real call. verify reduces the
 * verification result to a boolean. spki exports a public key as SubjectPublicKeyInfo so the JCA
 * can load it. Each test also shows that a changed input, signature or key is rejected.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TElPublicKeyCryptoTest
{
	static final byte[] DATA = "public key test data".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The first call, with null output and size 0, returns the needed size. The second call fills
	 * sig and returns the actual length, which can be smaller, so the result is trimmed.
	 */
	static byte[] sign(TElPublicKeyCrypto c, byte[] in)
	{
		int n = c.signDetached(in, 0, in.length, null, 0, 0);
		byte[] sig = new byte[n];
		n = c.signDetached(in, 0, in.length, sig, 0, n);
		return Arrays.copyOf(sig, n);
	}

	static boolean verify(TElPublicKeyCrypto c, byte[] in, byte[] sig)
	{
		return c.verifyDetached(in, 0, in.length, sig, 0, sig.length) == TSBPublicKeyVerificationResult.pkvrSuccess;
	}

	/**
	 * This uses the same size-then-fill pattern: the first savePublic call only writes the needed
	 * length into size.
	 */
	static byte[] spki(TElPublicKeyMaterial k)
	{
		TSBInteger size = new TSBInteger();
		k.savePublic(null, 0, size);
		byte[] b = new byte[size.value];
		k.savePublic(b, 0, size);
		return b;
	}

	@Test
	void rsaSignaturesAreStandardAndCheckTheirInput() throws Exception
	{
		TElRSAKeyMaterial key = new TElRSAKeyMaterial();
		key.generate(1024);
		TElRSAPublicKeyCrypto c = new TElRSAPublicKeyCrypto(8, null); // sha256WithRSAEncryption
		c.setKeyMaterial(key);
		byte[] sig = sign(c, DATA);
		// A 1024-bit modulus gives 1024 / 8 = 128-byte signatures.
		assertEquals(128, sig.length);
		Signature jca = Signature.getInstance("SHA256withRSA");
		// The JCA loads the exported key through X509EncodedKeySpec, which shows that savePublic
		// writes a standard SubjectPublicKeyInfo.
		jca.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki(key))));
		jca.update(DATA);
		assertTrue(jca.verify(sig));
		assertTrue(verify(c, DATA, sig));
		// The byte is flipped and then restored, so the later check against another key uses the
		// genuine signature.
		sig[5] ^= 1;
		assertEquals(TSBPublicKeyVerificationResult.pkvrInvalidSignature, c.verifyDetached(DATA, 0, DATA.length, sig, 0,
			sig.length));
		sig[5] ^= 1;
		TElRSAKeyMaterial other = new TElRSAKeyMaterial();
		other.generate(1024);
		c.setKeyMaterial(other);
		assertFalse(verify(c, DATA, sig));
	}

	@Test
	void rsaPSSOverAHash()
	{
		TElRSAKeyMaterial key = new TElRSAKeyMaterial();
		key.generate(1024);
		key.setHashAlgorithm(28932);
		key.setSaltSize(32);
		TElRSAPublicKeyCrypto c = new TElRSAPublicKeyCrypto(11, null);
		c.setKeyMaterial(key);
		// With InputIsHash set, the given bytes are signed as a digest rather than hashed again.
		// That is why sign and verify receive the hash from TElPublicKeyMaterial.hash.
		c.setInputIsHash(true);
		byte[] hash = TElPublicKeyMaterial.hash(28932, DATA, 0, DATA.length);
		byte[] sig = sign(c, hash);
		assertTrue(verify(c, hash, sig));
		hash[0] ^= 1;
		assertFalse(verify(c, hash, sig));
	}

	@Test
	void rsaEncryptionRoundTripsAndRejectsAnotherKey()
	{
		TElRSAKeyMaterial key = new TElRSAKeyMaterial();
		key.generate(1024);
		for (TSBRSAPublicKeyCryptoType type : new TSBRSAPublicKeyCryptoType[] { TSBRSAPublicKeyCryptoType.rsapktPKCS1,
			TSBRSAPublicKeyCryptoType.rsapktOAEP })
		{
			TElRSAPublicKeyCrypto c = new TElRSAPublicKeyCrypto();
			c.setCryptoType(type);
			c.setKeyMaterial(key);
			// A size query with null output, then the real encrypt into a buffer of that size.
			int n = c.encrypt(DATA, 0, DATA.length, null, 0, 0);
			byte[] enc = new byte[n];
			c.encrypt(DATA, 0, DATA.length, enc, 0, n);
			n = c.decrypt(enc, 0, enc.length, null, 0, 0);
			byte[] dec = new byte[n];
			// decrypt returns the plaintext length with the padding removed, which is less than
			// the buffer size, hence the copy.
			n = c.decrypt(enc, 0, enc.length, dec, 0, n);
			assertArrayEquals(DATA, Arrays.copyOf(dec, n));
			TElRSAKeyMaterial other = new TElRSAKeyMaterial();
			other.generate(1024);
			c.setKeyMaterial(other);
			// With a different key the padding does not decode, and the test expects an exception
			// rather than output.
			assertThrows(EElPublicKeyCryptoError.class, () -> c.decrypt(enc, 0, enc.length, new byte[200], 0, 200));
		}
	}

	@Test
	void dsaSignAndVerify()
	{
		TElDSAKeyMaterial key = new TElDSAKeyMaterial();
		key.generate(1024);
		TElDSAPublicKeyCrypto c = new TElDSAPublicKeyCrypto(5, null); // id-dsa-with-sha1
		c.setKeyMaterial(key);
		byte[] sig = sign(c, DATA);
		assertTrue(verify(c, DATA, sig));
		byte[] other = DATA.clone();
		other[0] ^= 1;
		assertFalse(verify(c, other, sig));
	}

	@Test
	void ecdsaSignaturesAreStandard() throws Exception
	{
		TElECKeyMaterial key = new TElECKeyMaterial();
		key.setCurveOID(SBStrUtils.strToOID("1.2.840.10045.3.1.7"));
		key.generate();
		TElECDSAPublicKeyCrypto c = new TElECDSAPublicKeyCrypto(18, null); // ecdsa-with-SHA256
		c.setKeyMaterial(key);
		byte[] sig = sign(c, DATA);
		org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
			new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.x9.X9ObjectIdentifiers.id_ecPublicKey,
				org.bouncycastle.asn1.sec.SECObjectIdentifiers.secp256r1), key.getQ());
		Signature jca = Signature.getInstance("SHA256withECDSA");
		jca.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(info.getEncoded())));
		jca.update(DATA);
		assertTrue(jca.verify(sig));
		TElECKeyMaterial other = new TElECKeyMaterial();
		// other uses the same curve with a fresh key pair, so only the key differs.
		other.setCurve(key.getCurve());
		other.generate();
		c.setKeyMaterial(other);
		assertFalse(verify(c, DATA, sig));
	}

	@Test
	void dhPartiesAgree()
	{
		TElDHKeyMaterial group = new TElDHKeyMaterial();
		group.generate(2048);
		// The group is 2048 bits, so every public value and secret below takes 2048 / 8 = 256
		// bytes.
		byte[] p = TElPublicKeyMaterial.toBytes(group.FP), g = TElPublicKeyMaterial.toBytes(group.FG);
		byte[] xa = new byte[32], xb = new byte[32];
		TElPublicKeyMaterial.RANDOM.nextBytes(xa);
		TElPublicKeyMaterial.RANDOM.nextBytes(xb);
		TElDHKeyMaterial toB = new TElDHKeyMaterial(), toA = new TElDHKeyMaterial();
		TElDHPublicKeyCrypto c = new TElDHPublicKeyCrypto();
		c.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
		// encrypt turns each 32-byte private value into a 256-byte public value for the group.
		// decrypt, with the other side's public value loaded, combines it with the own private
		// value into the shared secret.
		toA.loadPublic(p, 0, p.length, g, 0, g.length, g, 0, g.length);
		c.setKeyMaterial(toA);
		byte[] ya = new byte[256], yb = new byte[256], ka = new byte[256], kb = new byte[256];
		c.encrypt(xa, 0, 32, ya, 0, 256);
		c.encrypt(xb, 0, 32, yb, 0, 256);
		toB.loadPublic(p, 0, p.length, g, 0, g.length, yb, 0, 256);
		c.setKeyMaterial(toB);
		c.decrypt(xa, 0, 32, ka, 0, 256);
		toA.loadPublic(p, 0, p.length, g, 0, g.length, ya, 0, 256);
		c.setKeyMaterial(toA);
		c.decrypt(xb, 0, 32, kb, 0, 256);
		// Both orders must yield the same secret. The all-zero check rules out an untouched buffer
		// passing as equal.
		assertArrayEquals(ka, kb);
		assertFalse(Arrays.equals(ka, new byte[256]));
	}

	@Test
	void ecdhPartiesAgree()
	{
		TElECKeyMaterial a = new TElECKeyMaterial(), b = new TElECKeyMaterial();
		a.setCurve(25102); // secp384r1
		b.setCurve(25102);
		a.generate();
		b.generate();
		TElECDHPublicKeyCrypto c = new TElECDHPublicKeyCrypto();
		byte[] ka = new byte[48], kb = new byte[48];
		c.setKeyMaterial(a);
		// An uncompressed point on the 384-bit curve is 1 + 2 * 48 = 97 bytes, and the agreed
		// secret is 48 bytes.
		assertEquals(48, c.decrypt(b.getQ(), 0, 97, ka, 0, 48));
		c.setKeyMaterial(b);
		c.decrypt(a.getQ(), 0, 97, kb, 0, 48);
		assertArrayEquals(ka, kb);
		byte[] bad = b.getQ();
		// Changing a coordinate byte leaves a point that the test expects decrypt to reject with
		// an exception.
		bad[40] ^= 1;
		c.setKeyMaterial(a);
		assertThrows(EElPublicKeyCryptoError.class, () -> c.decrypt(bad, 0, 97, new byte[48], 0, 48));
	}
}
