package ObnoRix.Base;

import java.util.Arrays;

/**
 * Certificate helpers: a certificate from its encoding, serial numbers, and the PVK private key file
 * format (its header, and the RC4 key derived from a password).
 */
public final class SBX509
{
	private SBX509()
	{
	}

	/** A new certificate read from Buffer (DER or PEM); EElCertificateError when it is not one. */
	public static TElX509Certificate certificateFromBuffer(byte[] Buffer)
	{
		TElX509Certificate result = new TElX509Certificate();
		result.loadFromBuffer(Buffer);
		return result;
	}

	/** The serial number as the certificate encodes it (the content of its INTEGER). */
	public static byte[] getOriginalSerialNumber(TElX509Certificate Certificate)
	{
		return SBUtils.cloneArray(Certificate.getSerialNumber());
	}

	/** True when Serial is the certificate's serial number, leading zero octets aside. */
	public static boolean serialNumberCorresponds(TElX509Certificate Certificate, byte[] Serial)
	{
		return Arrays.equals(SBOCSPCommon.readAsnInteger(Certificate.getSerialNumber()), SBOCSPCommon.readAsnInteger(Serial));
	}

	/** The 24 bytes of a PVK header: its six 32-bit fields, little-endian. */
	public static byte[] pvkHeaderToByteArray(TPVKHeader Header)
	{
		int[] fields = { Header.magic, Header.reserved, Header.keytype, Header.encrypted, Header.saltlen, Header.keylen };
		byte[] r = new byte[24];
		for (int i = 0; i < fields.length; i++)
			SBUtils.getByteArrayFromDWordLE(fields[i], r, 4 * i);
		return r;
	}

	/**
	 * The RC4 key of an encrypted PVK file: the first 16 bytes of SHA-1(Salt | Password); a weak
	 * (40-bit) key keeps only 5 of them, the rest zero.
	 */
	public static byte[] pvk_DeriveKey(byte[] Password, byte[] Salt, boolean Weak)
	{
		byte[] data = SBUtils.sbConcatArrays(Salt, Password);
		byte[] key = Arrays.copyOf(TElPublicKeyMaterial.hash(28929, data, 0, data.length), 16);
		if (Weak)
			Arrays.fill(key, 5, 16, (byte) 0);
		return key;
	}
}
