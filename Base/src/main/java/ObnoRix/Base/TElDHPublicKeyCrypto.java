package ObnoRix.Base;

import java.math.BigInteger;

/**
 * Diffie-Hellman with the input as the private exponent X (dhpktRaw): encrypt gives the own public
 * value G^X mod P, decrypt the shared value Y^X mod P with the public value Y of the key material,
 * both of the size of P.
 */
public class TElDHPublicKeyCrypto extends TElPublicKeyCrypto
{
	protected TSBDHPublicKeyCryptoType FCryptoType = TSBDHPublicKeyCryptoType.dhpktRaw;

	public TElDHPublicKeyCrypto()
	{
		super();
	}



	protected boolean isKeyMaterialSupported(TElPublicKeyMaterial Material)
	{
		return Material instanceof TElDHKeyMaterial;
	}

	public void setCryptoType(TSBDHPublicKeyCryptoType Value)
	{
		FCryptoType = Value;
	}

	/** Both operations take their secret from the input and need only the group and Y. */
	protected void checkKey(boolean Secret)
	{
		super.checkKey(false);
	}

	private byte[] power(BigInteger Base, byte[] Buffer, int Index, int Size)
	{
		TElDHKeyMaterial key = (TElDHKeyMaterial) FKeyMaterial;
		BigInteger x = TElPublicKeyMaterial.toBig(Buffer, Index, Size);
		if (x.signum() == 0)
			throw new EElPublicKeyCryptoError("Invalid private value");
		return TElPublicKeyMaterial.toBytes(Base.modPow(x, key.FP), (key.FP.bitLength() + 7) >>> 3);
	}

	protected byte[] encryptData(byte[] Buffer, int Index, int Size)
	{
		return power(((TElDHKeyMaterial) FKeyMaterial).FG, Buffer, Index, Size);
	}

	protected byte[] decryptData(byte[] Buffer, int Index, int Size)
	{
		TElDHKeyMaterial key = (TElDHKeyMaterial) FKeyMaterial;
		if (key.FY.compareTo(BigInteger.ONE) <= 0 || key.FY.compareTo(key.FP.subtract(BigInteger.ONE)) >= 0)
			throw new EElPublicKeyCryptoError("Invalid public value");
		return power(key.FY, Buffer, Index, Size);
	}
}
