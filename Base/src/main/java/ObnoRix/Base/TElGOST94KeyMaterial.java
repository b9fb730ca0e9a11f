package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cryptopro.GOST3410NamedParameters;
import org.bouncycastle.asn1.cryptopro.GOST3410ParamSetParameters;
import org.bouncycastle.crypto.params.GOST3410Parameters;

/**
 * A GOST R 34.10-94 key: the parameter set (P, Q, A of a CryptoPro set, by OID), the public value Y
 * and, with the secret key, X. The public key is Y as 128 bytes little-endian (RFC 4491; a DER OCTET
 * STRING around it is read too).
 */
public class TElGOST94KeyMaterial extends TElPublicKeyMaterial
{
	protected byte[] FParamSet = SBStrUtils.strToOID("1.2.643.2.2.32.2");
	protected BigInteger FY, FX;

	public TElGOST94KeyMaterial()
	{
		super();
		FAlgorithm = 29700;
		FHashAlgorithm = 28940;
	}



	GOST3410Parameters parameters()
	{
		GOST3410ParamSetParameters p = GOST3410NamedParameters.getByOID(new ASN1ObjectIdentifier(SBStrUtils.oidToStr(
			FParamSet)));
		if (p == null)
			throw new EElPublicKeyCryptoError("Unsupported GOST R 34.10-94 parameter set");
		return new GOST3410Parameters(p.getP(), p.getQ(), p.getA());
	}

	public int getBits()
	{
		return parameters().getP().bitLength();
	}

	public boolean getPublicKey()
	{
		return FY != null;
	}

	public boolean getSecretKey()
	{
		return FX != null;
	}

	public void generate(int Bits)
	{
		GOST3410Parameters p = parameters();
		FX = randomBelow(p.getQ());
		FY = p.getA().modPow(FX, p.getP());
	}

	public void loadPublic(byte[] Buffer, int Index, int Size)
	{
		byte[] data = copyOf(Buffer, Index, Size);
		if (data.length != 128)
		{
			try
			{
				data = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
			}
			catch (Exception e)
			{
				throw new EElPublicKeyCryptoError("Invalid public key");
			}
		}
		FY = toBigLE(data, 0, data.length);
		FX = null;
	}

	protected byte[] encodePublic()
	{
		if (!getPublicKey())
			throw new EElPublicKeyCryptoError("Public key is not available");
		return toBytesLE(FY, 128);
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		super.copyFrom(Source);
		TElGOST94KeyMaterial s = (TElGOST94KeyMaterial) Source;
		FParamSet = s.FParamSet;
		FY = s.FY;
		FX = s.FX;
	}
}
