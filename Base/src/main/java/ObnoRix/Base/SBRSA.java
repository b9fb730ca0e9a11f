package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * RSA on plain buffers: key generation and PKCS#1 private key decoding, PKCS#1 v1.5 signing and
 * signature checking, and public key encoding.
 * Outputs follow the two-pass rule: when an output buffer is too small, every size is reported and
 * false is returned.
 */
public final class SBRSA
{
	private SBRSA()
	{
	}

	/**
	 * Generates a Bits-bit key: modulus, public and private exponent, and the whole key as a PKCS#1
	 * RSAPrivateKey blob. With buffers too small (a first pass with zero sizes), reports sizes big
	 * enough for any key of that size without generating one.
	 */
	public static boolean generate(int Bits, byte[][] PublicModulus, int[] PublicModulusSize, byte[][] PublicExponent,
		int[] PublicExponentSize, byte[][] PrivateExponent, int[] PrivateExponentSize, byte[][] PrivateKeyBlob,
		int[] PrivateKeyBlobSize, TSBMathProgressFunc ProgressFunc, Object Data)
	{
		int k = (Bits + 7) >>> 3;
		int blob = 2 * (k + 5) + 8 + 5 * (k / 2 + 6) + 8;
		if (PublicModulusSize[0] < k || PublicExponentSize[0] < 3 || PrivateExponentSize[0] < k
			|| PrivateKeyBlobSize[0] < blob)
		{
			PublicModulusSize[0] = k;
			PublicExponentSize[0] = 3;
			PrivateExponentSize[0] = k;
			PrivateKeyBlobSize[0] = blob;
			return false;
		}
		if (ProgressFunc != null && ProgressFunc.method.code != null && !ProgressFunc.invoke(Data))
			return false;
		TElRSAKeyMaterial key = new TElRSAKeyMaterial();
		key.generate(Bits);
		boolean ok = TElPublicKeyMaterial.writeOut(key.getPublicModulus(), PublicModulus, 0, PublicModulusSize);
		ok &= TElPublicKeyMaterial.writeOut(key.getPublicExponent(), PublicExponent, 0, PublicExponentSize);
		ok &= TElPublicKeyMaterial.writeOut(TElPublicKeyMaterial.toBytes(key.FD), PrivateExponent, 0,
			PrivateExponentSize);
		ok &= TElPublicKeyMaterial.writeOut(key.encodeSecret(), PrivateKeyBlob, 0, PrivateKeyBlobSize);
		return ok;
	}

	/** The modulus, public and private exponent of a PKCS#1 RSAPrivateKey blob. */
	public static boolean decodePrivateKey(byte[] Buffer, byte[][] PublicModulus, int[] PublicModulusSize,
		byte[][] PublicExponent, int[] PublicExponentSize, byte[][] PrivateExponent, int[] PrivateExponentSize)
	{
		BigInteger[] ints = TElPublicKeyMaterial.readIntegers(Buffer);
		if (ints == null || ints.length < 9)
			return false;
		boolean ok = TElPublicKeyMaterial.writeOut(TElPublicKeyMaterial.toBytes(ints[1]), PublicModulus, 0,
			PublicModulusSize);
		ok &= TElPublicKeyMaterial.writeOut(TElPublicKeyMaterial.toBytes(ints[2]), PublicExponent, 0,
			PublicExponentSize);
		ok &= TElPublicKeyMaterial.writeOut(TElPublicKeyMaterial.toBytes(ints[3]), PrivateExponent, 0,
			PrivateExponentSize);
		return ok;
	}

	/** A PKCS#1 v1.5 signature of Buffer (a DigestInfo), of the modulus size. */
	public static boolean sign(byte[] Buffer, byte[] PublicModulus, byte[] PrivateExponent, byte[][] Signature,
		int[] SignatureSize, Object Data)
	{
		BigInteger n = TElPublicKeyMaterial.toBig(PublicModulus);
		int k = (n.bitLength() + 7) >>> 3;
		if (n.signum() == 0 || Buffer == null || Buffer.length > k - 11)
			return false;
		byte[] em = new byte[k];
		em[1] = 1;
		java.util.Arrays.fill(em, 2, k - Buffer.length - 1, (byte) 0xFF);
		System.arraycopy(Buffer, 0, em, k - Buffer.length, Buffer.length);
		BigInteger m = TElPublicKeyMaterial.toBig(em);
		byte[] sig = TElPublicKeyMaterial.toBytes(m.modPow(TElPublicKeyMaterial.toBig(PrivateExponent), n), k);
		return TElPublicKeyMaterial.writeOut(sig, Signature, 0, SignatureSize);
	}

	/**
	 * Checks a PKCS#1 v1.5 signature of Hash: the block must carry Hash, plain or in a DigestInfo.
	 */
	public static boolean validateSignature(byte[] Hash, byte[] PublicModulus, byte[] PublicExponent, byte[] Signature)
	{
		BigInteger n = TElPublicKeyMaterial.toBig(PublicModulus);
		BigInteger s = TElPublicKeyMaterial.toBig(Signature);
		if (n.signum() == 0 || s.compareTo(n) >= 0 || Hash == null)
			return false;
		int k = (n.bitLength() + 7) >>> 3;
		byte[] em = TElPublicKeyMaterial.toBytes(s.modPow(TElPublicKeyMaterial.toBig(PublicExponent), n), k);
		if (em.length != k || em[0] != 0 || em[1] != 1)
			return false;
		int i = 2;
		while (i < k && em[i] == (byte) 0xFF)
			i++;
		if (i < 10 || i >= k || em[i] != 0)
			return false;
		byte[] payload = TElPublicKeyMaterial.copyOf(em, i + 1, k - i - 1);
		if (java.security.MessageDigest.isEqual(payload, Hash))
			return true;
		try
		{
			return java.security.MessageDigest.isEqual(DigestInfo.getInstance(payload).getDigest(), Hash);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * Encodes a public key: a SubjectPublicKeyInfo with the algorithm OID (DER content bytes) and NULL
	 * parameters, or, with InnerValuesOnly, the PKCS#1 RSAPublicKey alone.
	 */
	public static boolean encodePublicKey(byte[] PublicModulus, byte[] PublicExponent, byte[] AlgID, byte[][] Buffer,
		int[] Size, boolean InnerValuesOnly)
	{
		if (PublicModulus == null || PublicModulus.length == 0 || PublicExponent == null || PublicExponent.length == 0)
			return false;
		RSAPublicKey pub = new RSAPublicKey(TElPublicKeyMaterial.toBig(PublicModulus),
			TElPublicKeyMaterial.toBig(PublicExponent));
		byte[] data;
		if (InnerValuesOnly)
			data = TElPublicKeyMaterial.der(pub);
		else
			data = TElPublicKeyMaterial.der(new SubjectPublicKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(
				SBStrUtils.oidToStr(AlgID)), DERNull.INSTANCE), TElPublicKeyMaterial.der(pub)));
		return TElPublicKeyMaterial.writeOut(data, Buffer, 0, Size);
	}
}
