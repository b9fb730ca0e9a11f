/*
 * Checks that SBPEM encrypts a block under a passphrase and decodes it only with that passphrase,
 * calling encodeEx and decode twice each, first for the size and then with that room. It also pins
 * what isBase64Sequence accepts.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SBPEMTest
{
	/**
	 * Any first result other than PEM_DECODE_RESULT_NOT_ENOUGH_SPACE returns an empty array and
	 * leaves that result in Result[0]; otherwise the second call's result replaces it.
	 */
	private static byte[] decode(byte[] Pem, String Passphrase, int[] Result)
	{
		byte[][] out = { new byte[0] };
		int[] size = { 0 };
		String[] header = { "" };
		Result[0] = SBPEM.decode(Pem, out, Passphrase, size, header);
		if (Result[0] != SBPEM.PEM_DECODE_RESULT_NOT_ENOUGH_SPACE)
			return new byte[0];
		out[0] = new byte[size[0]];
		Result[0] = SBPEM.decode(Pem, out, Passphrase, size, header);
		return java.util.Arrays.copyOf(out[0], size[0]);
	}

	@Test
	void encryptedBlocksComeBackOnlyWithTheirPassphrase()
	{
		byte[] data = PKITestData.LEAF;
		byte[][] pem = { new byte[0] };
		int[] size = { 0 };
		assertFalse(SBPEM.encodeEx(data, pem, size, "CERTIFICATE", 28679, TSBSymmetricCryptoMode.cmCBC, "secret"));
		pem[0] = new byte[size[0]];
		assertTrue(SBPEM.encodeEx(data, pem, size, "CERTIFICATE", 28679, TSBSymmetricCryptoMode.cmCBC, "secret"));
		assertTrue(new String(pem[0], StandardCharsets.US_ASCII).contains("DEK-Info: AES-256-CBC,"));

		int[] result = new int[1];
		assertArrayEquals(data, decode(pem[0], "secret", result));
		assertEquals(SBPEM.PEM_DECODE_RESULT_OK, result[0]);
		byte[] wrong = decode(pem[0], "Secret", result);
		// A wrong passphrase may fail or decode to other bytes; the test only requires that it
		// does not return the data with OK.
		assertFalse(result[0] == SBPEM.PEM_DECODE_RESULT_OK && java.util.Arrays.equals(wrong, data));

		assertTrue(SBPEM.isBase64Sequence("QUJD\r\nRA==".getBytes(StandardCharsets.US_ASCII)));
		assertFalse(SBPEM.isBase64Sequence(data));
		assertTrue(SBPEM.isBase64UnicodeSequence("QUJD".getBytes(StandardCharsets.UTF_16LE)));
	}
}
