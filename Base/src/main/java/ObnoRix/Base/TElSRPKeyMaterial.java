package ObnoRix.Base;

import java.math.BigInteger;

/**
 * The server's SRP values for a client key exchange (RFC 5054): the group prime N and generator g,
 * the salt s and the server's public value B; after TElSRPPublicKeyCrypto.getClientKeyParam, also
 * the shared secret S (the premaster secret).
 */
public class TElSRPKeyMaterial extends TElPublicKeyMaterial
{
	protected BigInteger FN, FG, FB;
	protected byte[] FSalt;
	protected byte[] FS;

	public TElSRPKeyMaterial()
	{
		super();
		FAlgorithm = 29704;
	}


	public int getBits()
	{
		return FN == null ? 0 : FN.bitLength();
	}

	public boolean getPublicKey()
	{
		return FN != null && FG != null && FB != null;
	}

	public void loadPublicValues(byte[] N, byte[] g, byte[] s, byte[] B)
	{
		FN = toBig(N);
		FG = toBig(g);
		FSalt = s == null ? new byte[0] : s.clone();
		FB = toBig(B);
		FS = null;
	}

	/** The shared secret S, as unsigned big-endian bytes. */
	public byte[] getS()
	{
		return FS == null ? new byte[0] : FS.clone();
	}

	protected void copyFrom(TElPublicKeyMaterial Source)
	{
		super.copyFrom(Source);
		TElSRPKeyMaterial s = (TElSRPKeyMaterial) Source;
		FN = s.FN;
		FG = s.FG;
		FB = s.FB;
		FSalt = s.FSalt;
		FS = s.FS;
	}
}
