package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.generators.DHParametersGenerator;
import org.bouncycastle.crypto.params.DHParameters;

/**
 * A Diffie-Hellman key: the group (prime P and generator G), the public value Y and, with the
 * secret key, X. Generation takes the RFC 7919 / RFC 3526 group of the asked size where there is
 * one, and generates a safe-prime group otherwise.
 */
public class TElDHKeyMaterial extends TElPublicKeyMaterial
{
	protected BigInteger FP, FG, FY, FX;

	public TElDHKeyMaterial()
	{
		super();
		FAlgorithm = 29703;
	}

	public TElDHKeyMaterial(TElCustomCryptoProvider Prov)
	{
		super(Prov);
		FAlgorithm = 29703;
	}



	public int getBits()
	{
		return FP == null ? 0 : FP.bitLength();
	}

	public boolean getPublicKey()
	{
		return FP != null && FG != null && FY != null;
	}

	/** The prime P of the group, big-endian without leading zeros; empty when no group is set. */
	public byte[] getP()
	{
		return FP == null ? new byte[0] : toBytes(FP);
	}

	/** The generator G of the group, big-endian without leading zeros; empty when no group is set. */
	public byte[] getG()
	{
		return FG == null ? new byte[0] : toBytes(FG);
	}

	public boolean getSecretKey()
	{
		return FP != null && FG != null && FX != null;
	}

	/** Generates a group of Bits bits and a key pair in it. */
	public void generate(int Bits)
	{
		DHParameters group = standardGroup(Bits);
		if (group == null)
		{
			DHParametersGenerator gen = new DHParametersGenerator();
			gen.init(Bits, 80, RANDOM);
			group = gen.generateParameters();
		}
		FP = group.getP();
		FG = group.getG();
		FX = randomBelow(FP.subtract(BigInteger.ONE));
		FY = FG.modPow(FX, FP);
	}

	static DHParameters standardGroup(int Bits)
	{
		switch (Bits)
		{
			case 1536: return DHStandardGroups.rfc3526_1536;
			case 2048: return DHStandardGroups.rfc7919_ffdhe2048;
			case 3072: return DHStandardGroups.rfc7919_ffdhe3072;
			case 4096: return DHStandardGroups.rfc7919_ffdhe4096;
			case 6144: return DHStandardGroups.rfc7919_ffdhe6144;
			case 8192: return DHStandardGroups.rfc7919_ffdhe8192;
			default: return null;
		}
	}

	/** Sets the group and the public value (of the peer, for key agreement). */
	public void loadPublic(byte[] P, int PIndex, int PSize, byte[] G, int GIndex, int GSize, byte[] Y, int YIndex,
		int YSize)
	{
		FP = toBig(P, PIndex, PSize);
		FG = toBig(G, GIndex, GSize);
		FY = toBig(Y, YIndex, YSize);
		FX = null;
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		super.copyFrom(Source);
		TElDHKeyMaterial s = (TElDHKeyMaterial) Source;
		FP = s.FP;
		FG = s.FG;
		FY = s.FY;
		FX = s.FX;
	}
}
