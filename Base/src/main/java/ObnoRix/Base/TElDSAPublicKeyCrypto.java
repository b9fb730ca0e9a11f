package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSASigner;

/**
 * DSA signatures (FIPS 186): the signature is the DER sequence of R and S; encodeSignature and
 * decodeSignature convert between it and the two numbers. A hash longer than Q is cut to Q's size.
 */
public class TElDSAPublicKeyCrypto extends TElPublicKeyCrypto
{
	public TElDSAPublicKeyCrypto()
	{
		super();
	}

	public TElDSAPublicKeyCrypto(TElCustomCryptoProvider CryptoProvider)
	{
		super(CryptoProvider);
	}

	public TElDSAPublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	public TElDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, Manager, CryptoProvider);
	}

	public TElDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, CryptoProvider);
	}

	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElDSAKeyMaterial;
	}

	private TElDSAKeyMaterial key()
	{
		return (TElDSAKeyMaterial) FKeyMaterial;
	}

	protected byte[] sign(byte[] Buffer, int Index, int Size)
	{
		DSASigner s = new DSASigner();
		s.init(true, new ParametersWithRandom(new DSAPrivateKeyParameters(key().FX, key().parameters()),
			TElPublicKeyMaterial.RANDOM));
		BigInteger[] rs = s.generateSignature(hashOf(Buffer, Index, Size));
		return TElPublicKeyMaterial.derIntegers(rs[0], rs[1]);
	}

	protected boolean verify(byte[] Buffer, int Index, int Size, byte[] Signature)
	{
		BigInteger[] rs = readRS(Signature);
		if (rs == null)
			return false;
		DSASigner s = new DSASigner();
		s.init(false, new DSAPublicKeyParameters(key().FY, key().parameters()));
		return s.verifySignature(hashOf(Buffer, Index, Size), rs[0], rs[1]);
	}

	/** R and S of a DER signature, or of the plain R | S form of equal halves; null if neither. */
	static BigInteger[] readRS(byte[] Signature)
	{
		BigInteger[] rs = TElPublicKeyMaterial.readIntegers(Signature);
		if (rs != null && rs.length == 2)
			return rs;
		if (Signature.length == 0 || (Signature.length & 1) != 0 || Signature[0] == 0x30)
			return null;
		int half = Signature.length >>> 1;
		return new BigInteger[] { TElPublicKeyMaterial.toBig(Signature, 0, half),
			TElPublicKeyMaterial.toBig(Signature, half, half) };
	}

	/** Writes the DER signature of R and S (two-pass, as the other writers). */
	public boolean encodeSignature(byte[] R, int RIndex, int RSize, byte[] S, int SIndex, int SSize, byte[][] Sig,
		int SigIndex, int[] SigSize)
	{
		return TElPublicKeyMaterial.encodePair(R, RIndex, RSize, S, SIndex, SSize, Sig, SigIndex, SigSize);
	}

	/** Reads R and S of a DER signature (two-pass); false for a malformed signature. */
	public boolean decodeSignature(byte[] Sig, int SigIndex, int SigSize, byte[][] R, int RIndex, int[] RSize,
		byte[][] S, int SIndex, int[] SSize)
	{
		return TElPublicKeyMaterial.decodePair(Sig, SigIndex, SigSize, R, RIndex, RSize, S, SIndex, SSize);
	}
}
