package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

/**
 * Elliptic curve Diffie-Hellman: decrypt takes the peer's public point (04 | X | Y, or compressed)
 * and gives the X coordinate of the shared point D * Q, of the field size (RFC 4492, RFC 6637).
 */
public class TElECDHPublicKeyCrypto extends TElPublicKeyCrypto
{
	public TElECDHPublicKeyCrypto()
	{
		super();
	}



	public TElECDHPublicKeyCrypto(int Algorithm, TElCustomCryptoProvider CryptoProvider)
	{
		super(Algorithm, CryptoProvider);
	}

	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElECKeyMaterial;
	}

	protected byte[] decryptData(byte[] Buffer, int Index, int Size)
	{
		TElECKeyMaterial key = (TElECKeyMaterial) FKeyMaterial;
		ECPoint peer;
		try
		{
			peer = key.domain().getCurve().decodePoint(TElPublicKeyMaterial.copyOf(Buffer, Index, Size));
		}
		catch (RuntimeException e)
		{
			throw new EElPublicKeyCryptoError("Invalid elliptic curve point");
		}
		ECPoint shared = peer.multiply(key.FD).normalize();
		if (shared.isInfinity())
			throw new EElPublicKeyCryptoError("Invalid elliptic curve point");
		BigInteger x = shared.getAffineXCoord().toBigInteger();
		return TElPublicKeyMaterial.toBytes(x, (key.getFieldBits() + 7) >>> 3);
	}
}
