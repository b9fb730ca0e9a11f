package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAParameterGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;

/**
 * A DSA key: the domain parameters P, Q, G, the public value Y and, with the secret key, X. The
 * public key saves and loads as the DER INTEGER Y (the content of a SubjectPublicKeyInfo bit string,
 * the parameters set before); a SubjectPublicKeyInfo is read too. The secret key saves as the
 * DSAPrivateKey sequence (0, P, Q, G, Y, X); PKCS#8 and PEM are read too.
 */
public class TElDSAKeyMaterial extends TElPublicKeyMaterial
{
	protected BigInteger FP, FQ, FG, FY, FX;

	public TElDSAKeyMaterial()
	{
		super();
		FAlgorithm = 29698;
	}

	public TElDSAKeyMaterial(TElCustomCryptoProvider Prov)
	{
		super(Prov);
		FAlgorithm = 29698;
	}

	public TElDSAKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(Manager, Prov);
		FAlgorithm = 29698;
	}

	public int getBits()
	{
		return FP == null ? 0 : FP.bitLength();
	}

	public int getQBits()
	{
		return FQ == null ? 0 : FQ.bitLength();
	}

	public boolean getPublicKey()
	{
		return FP != null && FQ != null && FG != null && FY != null;
	}

	public boolean getSecretKey()
	{
		return FP != null && FQ != null && FG != null && FX != null;
	}

	/** Takes the domain parameters (P, Q, G) of a DSA identifier that carries them. */
	@Override
	public void loadParameters(TElAlgorithmIdentifier Alg)
	{
		if (!(Alg instanceof TElDSAAlgorithmIdentifier))
			return;
		TElDSAAlgorithmIdentifier Dsa = (TElDSAAlgorithmIdentifier) Alg;
		if (Dsa.getP().length > 0 && Dsa.getQ().length > 0 && Dsa.getG().length > 0)
		{
			setP(Dsa.getP());
			setQ(Dsa.getQ());
			setG(Dsa.getG());
		}
	}

	/** Writes the domain parameters (P, Q, G) into a DSA identifier. */
	@Override
	public void saveParameters(TElAlgorithmIdentifier Alg)
	{
		if (!(Alg instanceof TElDSAAlgorithmIdentifier))
			return;
		TElDSAAlgorithmIdentifier Dsa = (TElDSAAlgorithmIdentifier) Alg;
		Dsa.setP(getP());
		Dsa.setQ(getQ());
		Dsa.setG(getG());
	}

	public byte[] getP()
	{
		return toBytes(FP);
	}

	public byte[] getQ()
	{
		return toBytes(FQ);
	}

	public byte[] getG()
	{
		return toBytes(FG);
	}

	public byte[] getY()
	{
		return toBytes(FY);
	}


	public void setP(byte[] Value)
	{
		FP = toBig(Value);
	}

	public void setQ(byte[] Value)
	{
		FQ = toBig(Value);
	}

	public void setG(byte[] Value)
	{
		FG = toBig(Value);
	}

	public void setY(byte[] Value)
	{
		FY = toBig(Value);
	}

	/** Generates new parameters (Q of 160 bits up to 1024-bit keys, else 256) and a key pair. */
	public void generate(int Bits)
	{
		generate(Bits, Bits <= 1024 ? 160 : 256);
	}

	/** Generates new parameters with a QBits-bit Q (FIPS 186-3 above 1024 bits) and a key pair. */
	public void generate(int Bits, int QBits)
	{
		DSAParametersGenerator gen;
		if (Bits <= 1024 && QBits <= 160)
		{
			gen = new DSAParametersGenerator();
			gen.init(Bits, 80, RANDOM);
		}
		else
		{
			gen = new DSAParametersGenerator(new SHA256Digest());
			gen.init(new DSAParameterGenerationParameters(Bits, QBits, 80, RANDOM));
		}
		DSAParameters params = gen.generateParameters();
		FP = params.getP();
		FQ = params.getQ();
		FG = params.getG();
		FX = randomBelow(FQ);
		FY = FG.modPow(FX, FP);
	}

	public void beginGenerate(int Bits, int QBits)
	{
		generate(Bits, QBits);
	}

	public void endGenerate()
	{
	}

	public void importPublicKey(byte[] P, int PIndex, int PSize, byte[] Q, int QIndex, int QSize, byte[] G,
		int GIndex, int GSize, byte[] Y, int YIndex, int YSize)
	{
		FP = toBig(P, PIndex, PSize);
		FQ = toBig(Q, QIndex, QSize);
		FG = toBig(G, GIndex, GSize);
		FY = toBig(Y, YIndex, YSize);
		FX = null;
	}

	/** Writes P, Q, G and Y; when an output is too small, every size is reported and false is returned. */
	public boolean exportPublicKey(byte[][] P, int PIndex, int[] PSize, byte[][] Q, int QIndex, int[] QSize,
		byte[][] G, int GIndex, int[] GSize, byte[][] Y, int YIndex, int[] YSize)
	{
		if (!getPublicKey())
			throw new EElPublicKeyCryptoError("Public key is not available");
		boolean ok = writeOut(getP(), P, PIndex, PSize);
		ok &= writeOut(getQ(), Q, QIndex, QSize);
		ok &= writeOut(getG(), G, GIndex, GSize);
		ok &= writeOut(getY(), Y, YIndex, YSize);
		return ok;
	}

	/** Writes the DSAPrivateKey sequence built from P, Q, G, Y and X. */
	public boolean encodePrivateKey(byte[] P, int PIndex, int PSize, byte[] Q, int QIndex, int QSize, byte[] G,
		int GIndex, int GSize, byte[] Y, int YIndex, int YSize, byte[] X, int XIndex, int XSize, byte[][] Buffer,
		int Index, int[] Size)
	{
		byte[] blob = derIntegers(BigInteger.ZERO, toBig(P, PIndex, PSize), toBig(Q, QIndex, QSize),
			toBig(G, GIndex, GSize), toBig(Y, YIndex, YSize), toBig(X, XIndex, XSize));
		return writeOut(blob, Buffer, Index, Size);
	}

	/** Reads the values of a DSAPrivateKey sequence, reporting the sizes as decodePrivateKey of RSA does. */
	public boolean decodePrivateKey(byte[] Blob, int BlobIndex, int BlobSize, byte[][] P, int PIndex, int[] PSize,
		byte[][] Q, int QIndex, int[] QSize, byte[][] G, int GIndex, int[] GSize, byte[][] Y, int YIndex, int[] YSize,
		byte[][] X, int XIndex, int[] XSize)
	{
		BigInteger[] ints = readIntegers(copyOf(Blob, BlobIndex, BlobSize));
		if (ints == null || ints.length < 6)
			return false;
		boolean ok = writeOut(toBytes(ints[1]), P, PIndex, PSize);
		ok &= writeOut(toBytes(ints[2]), Q, QIndex, QSize);
		ok &= writeOut(toBytes(ints[3]), G, GIndex, GSize);
		ok &= writeOut(toBytes(ints[4]), Y, YIndex, YSize);
		ok &= writeOut(toBytes(ints[5]), X, XIndex, XSize);
		return ok;
	}

	/** Reads the DER INTEGER Y (with the parameters set before) or a SubjectPublicKeyInfo. */
	public void loadPublic(byte[] Buffer, int Index, int Size)
	{
		byte[] data = unPEM(Buffer, Index, Size);
		try
		{
			ASN1Primitive p = ASN1Primitive.fromByteArray(data);
			if (p instanceof ASN1Integer)
			{
				FY = ((ASN1Integer) p).getValue();
				FX = null;
				return;
			}
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(p);
			DSAParameter params = DSAParameter.getInstance(spki.getAlgorithm().getParameters());
			FP = params.getP();
			FQ = params.getQ();
			FG = params.getG();
			FY = ASN1Integer.getInstance(spki.parsePublicKey()).getValue();
			FX = null;
		}
		catch (Exception e)
		{
			throw new EElPublicKeyCryptoError("Invalid public key");
		}
	}

	/** Reads a DSAPrivateKey sequence or a PKCS#8 PrivateKeyInfo, DER or PEM. */
	public void loadSecret(byte[] Buffer, int Index, int Size)
	{
		byte[] data = unPEM(Buffer, Index, Size);
		BigInteger[] ints = readIntegers(data);
		if (ints != null && ints.length >= 6)
		{
			FP = ints[1];
			FQ = ints[2];
			FG = ints[3];
			FY = ints[4];
			FX = ints[5];
			return;
		}
		try
		{
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(data);
			DSAParameter params = DSAParameter.getInstance(info.getPrivateKeyAlgorithm().getParameters());
			FP = params.getP();
			FQ = params.getQ();
			FG = params.getG();
			FX = ASN1Integer.getInstance(info.parsePrivateKey()).getValue();
			FY = FG.modPow(FX, FP);
		}
		catch (Exception e)
		{
			throw new EElPublicKeyCryptoError("Invalid secret key");
		}
	}

	protected byte[] encodePublic()
	{
		if (!getPublicKey())
			throw new EElPublicKeyCryptoError("Public key is not available");
		return der(new ASN1Integer(FY));
	}

	protected byte[] encodeSecret()
	{
		return derIntegers(BigInteger.ZERO, FP, FQ, FG, FY == null ? FG.modPow(FX, FP) : FY, FX);
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		super.copyFrom(Source);
		TElDSAKeyMaterial s = (TElDSAKeyMaterial) Source;
		FP = s.FP;
		FQ = s.FQ;
		FG = s.FG;
		FY = s.FY;
		FX = s.FX;
	}

	DSAParameters parameters()
	{
		if (FP == null || FQ == null || FG == null)
			throw new EElPublicKeyCryptoError("DSA parameters are not set");
		return new DSAParameters(FP, FQ, FG);
	}
}
