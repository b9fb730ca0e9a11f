package ObnoRix.Base;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * The base of the asymmetric key materials (RSA, DSA, EC, DH, ElGamal, SRP, GOST): whether a public
 * and a secret key are held, generation, loading and saving in the key's usual encodings, and the
 * hash algorithm the key signs with. Saving follows the two-pass rule of the library: with a Size
 * too small for the data, only the needed size is reported.
 */
public class TElPublicKeyMaterial extends TElKeyMaterial
{
	protected int FHashAlgorithm = 28929;

	static final SecureRandom RANDOM = new SecureRandom();

	public TElPublicKeyMaterial()
	{
		super();
	}

	public TElPublicKeyMaterial(TElCustomCryptoProvider Prov)
	{
		super(Prov);
	}

	public TElPublicKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(Manager, Prov);
	}

	/** True when the public part of a key is held. */
	public boolean getPublicKey()
	{
		return false;
	}

	/** True when the secret part of a key is held. */
	public boolean getSecretKey()
	{
		return false;
	}

	/** The hash algorithm (SB hash number) the key signs with. */
	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	/** The size of the subgroup order in bits (DSA and EC keys); 0 for other keys. */
	public int getQBits()
	{
		return 0;
	}

	/** The size of the field in bits (EC keys); 0 for other keys. */
	public int getFieldBits()
	{
		return 0;
	}

	public void generate(int Bits)
	{
		throw new EElPublicKeyCryptoError("Key generation is not supported for this key type");
	}

	/** Generation runs to its end at once, so the operation has always finished. */
	public boolean getAsyncOperationFinished()
	{
		return true;
	}

	public void cancelAsyncOperation()
	{
	}

	/** Nothing needs to be computed ahead of an encryption or a signature. */
	public void prepareForEncryption(boolean MultiUse)
	{
	}

	public void prepareForSigning(boolean MultiUse)
	{
	}

	/** Takes the key parameters that the algorithm identifier Alg carries (curve, domain, PSS parameters); none for the base class. */
	public void loadParameters(TElAlgorithmIdentifier Alg)
	{
	}

	/** Writes the key's parameters into the algorithm identifier Alg; none for the base class. */
	public void saveParameters(TElAlgorithmIdentifier Alg)
	{
	}

	public void loadPublic(byte[] Buffer, int Index, int Size)
	{
		throw new EElPublicKeyCryptoError("Loading public keys is not supported for this key type");
	}

	public void loadSecret(byte[] Buffer, int Index, int Size)
	{
		throw new EElPublicKeyCryptoError("Loading secret keys is not supported for this key type");
	}

	public void savePublic(byte[] Buffer, int Index, TSBInteger Size)
	{
		writeOut(encodePublic(), Buffer, Index, Size);
	}

	public void saveSecret(byte[] Buffer, int Index, TSBInteger Size)
	{
		if (!getSecretKey())
			throw new EElPublicKeyCryptoError("Secret key is not available");
		writeOut(encodeSecret(), Buffer, Index, Size);
	}

	/** The public key as savePublic writes it. */
	protected byte[] encodePublic()
	{
		throw new EElPublicKeyCryptoError("Saving public keys is not supported for this key type");
	}

	/** The secret key as saveSecret writes it. */
	protected byte[] encodeSecret()
	{
		throw new EElPublicKeyCryptoError("Saving secret keys is not supported for this key type");
	}

	/** Copies the key of Source, which must be of the same kind. */
	public void assign(TElKeyMaterial Source)
	{
		if (Source == null || !getClass().isInstance(Source))
			throw new EElPublicKeyCryptoError("Invalid key material type");
		copyFrom((TElPublicKeyMaterial) Source);
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		FAlgorithm = Source.FAlgorithm;
		FHashAlgorithm = Source.FHashAlgorithm;
	}

	public TElPublicKeyMaterial clone()
	{
		try
		{
			TElPublicKeyMaterial result = getClass().getConstructor().newInstance();
			result.copyFrom(this);
			return result;
		}
		catch (ReflectiveOperationException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	// ---- shared helpers of the key materials and public key cryptos

	/** The unsigned big-endian number in Size bytes of Buffer at Index. */
	static BigInteger toBig(byte[] Buffer, int Index, int Size)
	{
		if (Buffer == null || Size <= 0)
			return BigInteger.ZERO;
		return new BigInteger(1, Arrays.copyOfRange(Buffer, Index, Index + Size));
	}

	static BigInteger toBig(byte[] Buffer)
	{
		return toBig(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	/** V as unsigned big-endian bytes without leading zeros (one zero byte for 0); null for null. */
	static byte[] toBytes(BigInteger V)
	{
		if (V == null)
			return null;
		byte[] b = V.toByteArray();
		if (b.length > 1 && b[0] == 0)
			b = Arrays.copyOfRange(b, 1, b.length);
		return b;
	}

	/** V as unsigned big-endian bytes left-padded with zeros to Length bytes. */
	static byte[] toBytes(BigInteger V, int Length)
	{
		byte[] b = toBytes(V);
		if (b.length >= Length)
			return b;
		byte[] r = new byte[Length];
		System.arraycopy(b, 0, r, Length - b.length, b.length);
		return r;
	}

	/** V as unsigned little-endian bytes, zero-padded to Length bytes (the GOST R 34.10 public keys). */
	static byte[] toBytesLE(BigInteger V, int Length)
	{
		return org.bouncycastle.util.Arrays.reverseInPlace(toBytes(V, Length));
	}

	/** The unsigned little-endian number in Size bytes of Buffer at Index. */
	static BigInteger toBigLE(byte[] Buffer, int Index, int Size)
	{
		return toBig(org.bouncycastle.util.Arrays.reverseInPlace(copyOf(Buffer, Index, Size)));
	}

	static byte[] copyOf(byte[] Buffer, int Index, int Size)
	{
		if (Buffer == null || Size <= 0)
			return new byte[0];
		return Arrays.copyOfRange(Buffer, Index, Index + Size);
	}

	/** Writes Data to Buffer at Index when Size allows; Size gets the size of Data either way. */
	static boolean writeOut(byte[] Data, byte[] Buffer, int Index, TSBInteger Size)
	{
		boolean fits = Buffer != null && Size.value >= Data.length && Buffer.length - Index >= Data.length;
		if (fits)
			System.arraycopy(Data, 0, Buffer, Index, Data.length);
		Size.value = Data.length;
		return fits;
	}

	/** The same for a buffer passed by reference. */
	static boolean writeOut(byte[] Data, byte[][] Buffer, int Index, int[] Size)
	{
		boolean fits = Buffer[0] != null && Size[0] >= Data.length && Buffer[0].length - Index >= Data.length;
		if (fits)
			System.arraycopy(Data, 0, Buffer[0], Index, Data.length);
		Size[0] = Data.length;
		return fits;
	}

	/** The same for operations that return the size: Data is written only when OutSize allows. */
	static int writeOut(byte[] Data, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		if (OutBuffer != null && OutSize >= Data.length && OutBuffer.length - OutIndex >= Data.length)
			System.arraycopy(Data, 0, OutBuffer, OutIndex, Data.length);
		return Data.length;
	}

	static byte[] der(ASN1Encodable Value)
	{
		try
		{
			return Value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		}
		catch (IOException e)
		{
			throw new EElPublicKeyCryptoError(e.getMessage());
		}
	}

	/** DER SEQUENCE of INTEGERs. */
	static byte[] derIntegers(BigInteger... Values)
	{
		ASN1Integer[] items = new ASN1Integer[Values.length];
		for (int i = 0; i < Values.length; i++)
			items[i] = new ASN1Integer(Values[i]);
		return der(new DERSequence(items));
	}

	/** The INTEGERs of a DER SEQUENCE; null when Data is not such a sequence. */
	static BigInteger[] readIntegers(byte[] Data)
	{
		try
		{
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(Data));
			BigInteger[] r = new BigInteger[seq.size()];
			for (int i = 0; i < r.length; i++)
			{
				if (!(seq.getObjectAt(i) instanceof ASN1Integer))
					return null;
				r[i] = ((ASN1Integer) seq.getObjectAt(i)).getValue();
			}
			return r;
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}

	/** Writes the DER SEQUENCE of the INTEGERs A and B (two-pass): the DSA and ECDSA signatures, the ElGamal results. */
	static boolean encodePair(byte[] A, int AIndex, int ASize, byte[] B, int BIndex, int BSize, byte[][] Out, int OutIndex,
		int[] OutSize)
	{
		return writeOut(derIntegers(toBig(A, AIndex, ASize), toBig(B, BIndex, BSize)), Out, OutIndex, OutSize);
	}

	/** Reads the two INTEGERs of such a pair (two-pass); false, both sizes 0, when In is not one. */
	static boolean decodePair(byte[] In, int InIndex, int InSize, byte[][] A, int AIndex, int[] ASize, byte[][] B,
		int BIndex, int[] BSize)
	{
		BigInteger[] ab = readIntegers(copyOf(In, InIndex, InSize));
		if (ab == null || ab.length != 2)
		{
			ASize[0] = 0;
			BSize[0] = 0;
			return false;
		}
		boolean ok = writeOut(toBytes(ab[0]), A, AIndex, ASize);
		ok &= writeOut(toBytes(ab[1]), B, BIndex, BSize);
		return ok;
	}

	/**
	 * The content of a PEM block (base64 between the BEGIN and END lines) when Size bytes of Buffer
	 * at Index are PEM; otherwise those bytes as they are.
	 */
	static byte[] unPEM(byte[] Buffer, int Index, int Size)
	{
		byte[] data = copyOf(Buffer, Index, Size);
		String s = new String(data, StandardCharsets.ISO_8859_1);
		int begin = s.indexOf("-----BEGIN ");
		if (begin < 0)
			return data;
		int bodyStart = s.indexOf('\n', s.indexOf("-----", begin + 11) + 5);
		int end = s.indexOf("-----END ", begin);
		if (bodyStart < 0 || end < 0 || end < bodyStart)
			throw new EElPublicKeyCryptoError("Invalid PEM data");
		StringBuilder b64 = new StringBuilder();
		for (String line : s.substring(bodyStart + 1, end).split("\n"))
		{
			if (line.indexOf(':') >= 0)
			{
				if (line.startsWith("Proc-Type") && line.contains("ENCRYPTED"))
					throw new EElPublicKeyCryptoError("Encrypted PEM keys are not supported");
				continue;
			}
			b64.append(line.trim());
		}
		return Base64.getDecoder().decode(b64.toString());
	}

	/**
	 * The digest of an SB hash algorithm number (TElHashFunction's, and SHA-3, which TElHashFunction
	 * computes itself); null for an unknown number.
	 */
	static Digest createDigest(int Algorithm)
	{
		switch (Algorithm)
		{
			case 28943: return new SHA3Digest(224);
			case 28946: return new SHA3Digest(256);
			case 28944: return new SHA3Digest(384);
			case 28945: return new SHA3Digest(512);
			default: return TElHashFunction.createDigest(Algorithm);
		}
	}

	static Digest digestOf(int Algorithm)
	{
		Digest d = createDigest(Algorithm);
		if (d == null)
			throw new EElPublicKeyCryptoError("Unsupported hash algorithm " + Algorithm);
		return d;
	}

	static byte[] hash(int Algorithm, byte[] Buffer, int Index, int Size)
	{
		Digest d = digestOf(Algorithm);
		if (Size > 0)
			d.update(Buffer, Index, Size);
		byte[] r = new byte[d.getDigestSize()];
		d.doFinal(r, 0);
		return r;
	}

	/** A random number in [1, Bound - 1]. */
	static BigInteger randomBelow(BigInteger Bound)
	{
		BigInteger r;
		do
			r = new BigInteger(Bound.bitLength(), RANDOM);
		while (r.signum() == 0 || r.compareTo(Bound) >= 0);
		return r;
	}
}
