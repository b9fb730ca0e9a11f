package ObnoRix.Base;

import java.math.BigInteger;

/**
 * An ElGamal key: the group (prime P, generator G), the public value Y and, with the secret key, X.
 * Generation takes a standard safe-prime group of the asked size where there is one (see
 * TElDHKeyMaterial) and generates one otherwise.
 */
public class TElElGamalKeyMaterial extends TElPublicKeyMaterial
{
	protected BigInteger FP, FG, FY, FX;

	public TElElGamalKeyMaterial()
	{
		super();
		FAlgorithm = 29699;
	}



	public int getBits()
	{
		return FP == null ? 0 : FP.bitLength();
	}

	public boolean getPublicKey()
	{
		return FP != null && FG != null && FY != null;
	}

	public boolean getSecretKey()
	{
		return FP != null && FG != null && FX != null;
	}

	public byte[] getP()
	{
		return toBytes(FP);
	}

	public byte[] getG()
	{
		return toBytes(FG);
	}

	public byte[] getY()
	{
		return toBytes(FY);
	}

	public byte[] getX()
	{
		return toBytes(FX);
	}

	public void generate(int Bits)
	{
		TElDHKeyMaterial dh = new TElDHKeyMaterial();
		dh.generate(Bits);
		FP = dh.FP;
		FG = dh.FG;
		FX = dh.FX;
		FY = dh.FY;
	}

	public void beginGenerate(int Bits)
	{
		generate(Bits);
	}

	public void endGenerate()
	{
	}

	public void loadPublic(byte[] P, int PIndex, int PSize, byte[] G, int GIndex, int GSize, byte[] Y, int YIndex,
		int YSize)
	{
		FP = toBig(P, PIndex, PSize);
		FG = toBig(G, GIndex, GSize);
		FY = toBig(Y, YIndex, YSize);
		FX = null;
	}

	public void loadSecret(byte[] P, int PIndex, int PSize, byte[] G, int GIndex, int GSize, byte[] Y, int YIndex,
		int YSize, byte[] X, int XIndex, int XSize)
	{
		FP = toBig(P, PIndex, PSize);
		FG = toBig(G, GIndex, GSize);
		FY = toBig(Y, YIndex, YSize);
		FX = toBig(X, XIndex, XSize);
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		super.copyFrom(Source);
		TElElGamalKeyMaterial s = (TElElGamalKeyMaterial) Source;
		FP = s.FP;
		FG = s.FG;
		FY = s.FY;
		FX = s.FX;
	}
}
