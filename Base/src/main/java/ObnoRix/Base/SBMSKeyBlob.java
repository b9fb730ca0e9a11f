package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Microsoft CryptoAPI key blobs: writeMSKeyBlob turns a PKCS#1 RSAPrivateKey (BlobType 1) or a
 * DSAPrivateKey sequence (BlobType 2) into a PRIVATEKEYBLOB: the BLOBHEADER, the RSAPUBKEY ("RSA2")
 * or DSSPUBKEY ("DSS2") and the key values little-endian, as the CryptoAPI documentation lays them
 * out (the body of a PVK file).
 */
public final class SBMSKeyBlob
{
	private SBMSKeyBlob()
	{
	}

	private static void putInt(ByteArrayOutputStream Out, int Value)
	{
		Out.write(Value);
		Out.write(Value >>> 8);
		Out.write(Value >>> 16);
		Out.write(Value >>> 24);
	}

	/** V little-endian in Length bytes. */
	private static void putNumber(ByteArrayOutputStream Out, BigInteger V, int Length)
	{
		byte[] be = TElPublicKeyMaterial.toBytes(V, Length);
		if (be.length > Length)
			throw new EElPublicKeyCryptoError("Key value too long");
		for (int i = be.length - 1; i >= 0; i--)
			Out.write(be[i]);
	}

	/** Writes the PRIVATEKEYBLOB of the key in Buffer (two-pass: OutSize gets the size either way). */
	public static boolean writeMSKeyBlob(byte[] Buffer, byte[][] OutBuffer, int[] OutSize, byte BlobType)
	{
		BigInteger[] v = TElPublicKeyMaterial.readIntegers(Buffer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(7); // PRIVATEKEYBLOB
		out.write(2);
		out.write(0);
		out.write(0);
		if (BlobType == 1)
		{
			if (v == null || v.length < 9)
				return false;
			int bits = v[1].bitLength();
			int len = (bits + 7) >>> 3, half = (bits + 15) >>> 4;
			putInt(out, 0xA400); // CALG_RSA_KEYX
			putInt(out, 0x32415352); // "RSA2"
			putInt(out, bits);
			putInt(out, v[2].intValue());
			putNumber(out, v[1], len);
			putNumber(out, v[4], half);
			putNumber(out, v[5], half);
			putNumber(out, v[6], half);
			putNumber(out, v[7], half);
			putNumber(out, v[8], half);
			putNumber(out, v[3], len);
		}
		else if (BlobType == 2)
		{
			if (v == null || v.length < 6)
				return false;
			int bits = v[1].bitLength();
			int len = (bits + 7) >>> 3;
			putInt(out, 0x2200); // CALG_DSS_SIGN
			putInt(out, 0x32535344); // "DSS2"
			putInt(out, bits);
			putNumber(out, v[1], len);
			putNumber(out, v[2], 20);
			putNumber(out, v[3], len);
			putNumber(out, v[5], 20);
			putInt(out, -1); // DSSSEED: no seed
			for (int i = 0; i < 20; i++)
				out.write(0xFF);
		}
		else
			return false;
		return TElPublicKeyMaterial.writeOut(out.toByteArray(), OutBuffer, 0, OutSize);
	}
}
