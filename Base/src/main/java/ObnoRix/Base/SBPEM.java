package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PEM (RFC 7468) encoding and decoding: "-----BEGIN label-----", base64 lines of 64 characters,
 * "-----END label-----", and the OpenSSL form of encrypted blocks (RFC 1421 headers Proc-Type and
 * DEK-Info, the key derived from the passphrase with EVP_BytesToKey over MD5). Outputs follow the
 * library's two-pass rule: too small an output gets only the needed size.
 */
public final class SBPEM
{
	private SBPEM()
	{
	}

	public static final int PEM_DECODE_RESULT_OK = 0;
	public static final int PEM_DECODE_RESULT_INVALID_FORMAT = 0x1D01;
	public static final int PEM_DECODE_RESULT_INVALID_PASSPHRASE = 0x1D02;
	public static final int PEM_DECODE_RESULT_NOT_ENOUGH_SPACE = 0x1D03;
	public static final int PEM_DECODE_RESULT_UNKNOWN_CIPHER = 0x1D04;

	/** The ciphers of encrypted blocks: algorithm number, DEK-Info name, JCA name, key size. */
	private static final Object[][] CIPHERS = {
		{ 28674, "DES-CBC", "DES/CBC/PKCS5Padding", 8 },
		{ 28675, "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding", 24 },
		{ 28677, "AES-128-CBC", "AES/CBC/PKCS5Padding", 16 },
		{ 28678, "AES-192-CBC", "AES/CBC/PKCS5Padding", 24 },
		{ 28679, "AES-256-CBC", "AES/CBC/PKCS5Padding", 32 },
	};

	/** True when Buffer holds a PEM block. */
	static boolean isPEM(byte[] Buffer)
	{
		return Buffer != null && new String(Buffer, StandardCharsets.ISO_8859_1).contains("-----BEGIN ");
	}

	private static boolean isBase64Char(int C)
	{
		return C >= 'A' && C <= 'Z' || C >= 'a' && C <= 'z' || C >= '0' && C <= '9' || C == '+' || C == '/' || C == '='
			|| C == '\r' || C == '\n' || C == ' ' || C == '\t';
	}

	/** True when Buffer is non-empty base64 text (line breaks allowed). */
	public static boolean isBase64Sequence(byte[] Buffer)
	{
		if (Buffer == null || Buffer.length == 0)
			return false;
		for (byte b : Buffer)
			if (!isBase64Char(b & 0xFF))
				return false;
		return true;
	}

	/** True when Buffer is base64 text in UTF-16 (little- or big-endian, with or without a byte order mark). */
	public static boolean isBase64UnicodeSequence(byte[] Buffer)
	{
		if (Buffer == null || Buffer.length < 2 || Buffer.length % 2 != 0)
			return false;
		int start = 0;
		boolean le = Buffer[1] == 0;
		if ((Buffer[0] & 0xFF) == 0xFF && (Buffer[1] & 0xFF) == 0xFE)
		{
			start = 2;
			le = true;
		}
		else if ((Buffer[0] & 0xFF) == 0xFE && (Buffer[1] & 0xFF) == 0xFF)
		{
			start = 2;
			le = false;
		}
		if (start == Buffer.length)
			return false;
		for (int i = start; i < Buffer.length; i += 2)
		{
			int lo = Buffer[le ? i : i + 1] & 0xFF, hi = Buffer[le ? i + 1 : i] & 0xFF;
			if (hi != 0 || !isBase64Char(lo))
				return false;
		}
		return true;
	}

	/**
	 * Decodes the first PEM block of InBuffer into OutBuffer[0]; OutSize[0] gets the size of the data
	 * and Header[0] the label. Returns PEM_DECODE_RESULT_OK, or _NOT_ENOUGH_SPACE when OutSize[0] (or the
	 * buffer) is too small, or another error.
	 */
	public static int decode(byte[] InBuffer, byte[][] OutBuffer, String Passphrase, int[] OutSize, String[] Header)
	{
		String s = new String(InBuffer == null ? new byte[0] : InBuffer, StandardCharsets.ISO_8859_1);
		int begin = s.indexOf("-----BEGIN ");
		if (begin < 0)
			return PEM_DECODE_RESULT_INVALID_FORMAT;
		int labelEnd = s.indexOf("-----", begin + 11);
		if (labelEnd < 0)
			return PEM_DECODE_RESULT_INVALID_FORMAT;
		String label = s.substring(begin + 11, labelEnd);
		int end = s.indexOf("-----END " + label + "-----", labelEnd);
		if (end < 0)
			return PEM_DECODE_RESULT_INVALID_FORMAT;
		Header[0] = label;
		String body = s.substring(labelEnd + 5, end);
		String dekInfo = null;
		StringBuilder b64 = new StringBuilder();
		for (String line : body.split("\r\n|\n|\r"))
		{
			int colon = line.indexOf(':');
			if (colon >= 0)
			{
				if (line.substring(0, colon).trim().equalsIgnoreCase("DEK-Info"))
					dekInfo = line.substring(colon + 1).trim();
				continue;
			}
			b64.append(line.trim());
		}
		byte[] data;
		try
		{
			data = Base64.getDecoder().decode(b64.toString());
		}
		catch (IllegalArgumentException e)
		{
			return PEM_DECODE_RESULT_INVALID_FORMAT;
		}
		if (dekInfo != null)
		{
			String[] parts = dekInfo.split(",");
			Object[] cipher = null;
			for (Object[] c : CIPHERS)
				if (c[1].equals(parts[0].trim().toUpperCase()))
					cipher = c;
			if (cipher == null || parts.length != 2)
				return PEM_DECODE_RESULT_UNKNOWN_CIPHER;
			byte[] iv = SBEncoding.base16DecodeString(parts[1].trim());
			if (iv.length == 0)
				return PEM_DECODE_RESULT_INVALID_FORMAT;
			try
			{
				data = crypt(Cipher.DECRYPT_MODE, cipher, Passphrase, iv, data);
			}
			catch (GeneralSecurityException e)
			{
				return PEM_DECODE_RESULT_INVALID_PASSPHRASE;
			}
		}
		int room = OutSize[0];
		OutSize[0] = data.length;
		if (OutBuffer[0] == null || room < data.length || OutBuffer[0].length < data.length)
			return PEM_DECODE_RESULT_NOT_ENOUGH_SPACE;
		System.arraycopy(data, 0, OutBuffer[0], 0, data.length);
		return PEM_DECODE_RESULT_OK;
	}

	/**
	 * Encodes InBuffer as a PEM block labelled Header into OutBuffer[0]; with Encrypt, encrypted with
	 * DES-EDE3-CBC under Passphrase. False (OutSize[0] set to the size needed) when the output is too small.
	 */
	public static boolean encode(byte[] InBuffer, byte[][] OutBuffer, int[] OutSize, String Header, boolean Encrypt,
		String Passphrase)
	{
		return encodeEx(InBuffer, OutBuffer, OutSize, Header, Encrypt ? 28675 : 0, TSBSymmetricCryptoMode.cmCBC, Passphrase);
	}

	/**
	 * As encode, encrypted with EncryptionAlgorithm (DES, 3DES or AES in CBC mode) under Passphrase; a
	 * number of no such cipher (e.g. 0) leaves the block unencrypted.
	 */
	public static boolean encodeEx(byte[] InBuffer, byte[][] OutBuffer, int[] OutSize, String Header,
		int EncryptionAlgorithm, TSBSymmetricCryptoMode EncryptionMode, String Passphrase)
	{
		Object[] cipher = null;
		for (Object[] c : CIPHERS)
			if ((Integer) c[0] == EncryptionAlgorithm)
				cipher = c;
		byte[] data = InBuffer == null ? new byte[0] : InBuffer;
		StringBuilder s = new StringBuilder();
		s.append("-----BEGIN ").append(Header).append("-----\n");
		if (cipher != null)
		{
			if (EncryptionMode != TSBSymmetricCryptoMode.cmCBC && EncryptionMode != TSBSymmetricCryptoMode.cmDefault)
				return false;
			byte[] iv = new byte[(Integer) cipher[3] == 8 || ((String) cipher[1]).startsWith("DES") ? 8 : 16];
			TElPublicKeyMaterial.RANDOM.nextBytes(iv);
			try
			{
				data = crypt(Cipher.ENCRYPT_MODE, cipher, Passphrase, iv, data);
			}
			catch (GeneralSecurityException e)
			{
				throw new EObnoRixError(e.getMessage());
			}
			s.append("Proc-Type: 4,ENCRYPTED\n").append("DEK-Info: ").append(cipher[1]).append(',')
				.append(SBUtils.binaryToString(iv)).append("\n\n");
		}
		String b64 = Base64.getEncoder().encodeToString(data);
		for (int i = 0; i < b64.length(); i += 64)
			s.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
		s.append("-----END ").append(Header).append("-----\n");
		return TElPublicKeyMaterial.writeOut(s.toString().getBytes(StandardCharsets.ISO_8859_1), OutBuffer, 0, OutSize);
	}

	private static byte[] crypt(int Mode, Object[] Cipher, String Passphrase, byte[] IV, byte[] Data)
		throws GeneralSecurityException
	{
		String jca = (String) Cipher[2];
		byte[] key = bytesToKey(Passphrase == null ? new byte[0] : Passphrase.getBytes(StandardCharsets.UTF_8), IV,
			(Integer) Cipher[3]);
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(jca);
		c.init(Mode, new SecretKeySpec(key, jca.substring(0, jca.indexOf('/'))), new IvParameterSpec(IV));
		return c.doFinal(Data);
	}

	/** OpenSSL's EVP_BytesToKey with MD5, one iteration and the first 8 bytes of the IV as salt. */
	private static byte[] bytesToKey(byte[] Password, byte[] IV, int KeySize) throws GeneralSecurityException
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		byte[] prev = new byte[0];
		while (key.size() < KeySize)
		{
			md5.update(prev);
			md5.update(Password);
			md5.update(IV, 0, 8);
			prev = md5.digest();
			key.write(prev, 0, prev.length);
		}
		return java.util.Arrays.copyOf(key.toByteArray(), KeySize);
	}
}
