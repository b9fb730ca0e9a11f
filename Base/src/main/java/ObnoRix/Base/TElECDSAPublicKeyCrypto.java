package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * ECDSA signatures (X9.62) on the domain of the key material: the signature is the DER sequence of
 * R and S; encodeSignature and decodeSignature convert between it and the two numbers. A hash
 * longer than the base point order is cut to its size.
 */
public class TElECDSAPublicKeyCrypto extends TElPublicKeyCrypto
{
	public TElECDSAPublicKeyCrypto()
	{
		super();
	}

	public TElECDSAPublicKeyCrypto(TElCustomCryptoProvider CryptoProvider)
	{
		super(CryptoProvider);
	}

	public TElECDSAPublicKeyCrypto(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		super(Manager, CryptoProvider);
	}

	public TElECDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, Manager, CryptoProvider);
	}

	public TElECDSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, CryptoProvider);
	}

	public TElECDSAPublicKeyCrypto(byte[] OID, TElCustomCryptoProviderManager Manager,
		TElCustomCryptoProvider CryptoProvider)
	{
		super(OID, Manager, CryptoProvider);
	}

	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElECKeyMaterial;
	}

	private TElECKeyMaterial key()
	{
		return (TElECKeyMaterial) FKeyMaterial;
	}

	protected byte[] sign(byte[] Buffer, int Index, int Size)
	{
		ECDSASigner s = new ECDSASigner();
		s.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(key().FD, key().domain()),
			TElPublicKeyMaterial.RANDOM));
		BigInteger[] rs = s.generateSignature(hashOf(Buffer, Index, Size));
		return TElPublicKeyMaterial.derIntegers(rs[0], rs[1]);
	}

	protected boolean verify(byte[] Buffer, int Index, int Size, byte[] Signature)
	{
		BigInteger[] rs = TElDSAPublicKeyCrypto.readRS(Signature);
		if (rs == null)
			return false;
		ECDSASigner s = new ECDSASigner();
		s.init(false, new ECPublicKeyParameters(key().publicPoint(), key().domain()));
		return s.verifySignature(hashOf(Buffer, Index, Size), rs[0], rs[1]);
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
