package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Password encryption of Office documents below the licensed documents: the handlers' key
 * derivation, verifiers and EncryptionInfo streams, each written by one handler and read back by
 * a new one that knows only the password.
 */
class TElOfficeEncryptionHandlersTest
{
	static byte[] data(int n)
	{
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	static byte[] bytes(TElMemoryStream s)
	{
		return Arrays.copyOf(s.getBuffer(), (int) s.getLength());
	}

	/** Encrypts a package of 5000 bytes (more than one 4096-byte segment), returns info and data. */
	static TElMemoryStream[] encrypt(TElOfficeOpenXMLCustomEncryptionHandler h, byte[] pkg)
	{
		TElMemoryStream info = new TElMemoryStream(), enc = new TElMemoryStream();
		h.encryptStream(new TElMemoryStream(pkg, 0, pkg.length), enc);
		h.saveToStream(info);
		info.setPosition(0);
		enc.setPosition(0);
		return new TElMemoryStream[] { info, enc };
	}

	@Test
	void agileEncryptionDecryptsWithThePasswordOnly()
	{
		byte[] pkg = data(5000);
		TElOfficeOpenXMLAgileEncryptionHandler h = new TElOfficeOpenXMLAgileEncryptionHandler();
		h.addPasswordKeyEncryptor("secret");
		TElMemoryStream[] s = encrypt(h, pkg);

		TElOfficeOpenXMLAgileEncryptionHandler r = new TElOfficeOpenXMLAgileEncryptionHandler();
		r.loadFromStream(s[0]);
		TElOfficeOpenXMLPasswordKeyEncryptor k = (TElOfficeOpenXMLPasswordKeyEncryptor) r.getKeyEncryptor(0);
		k.setPassword("wrong");
		assertFalse(k.isPasswordValid());
		assertEquals(733444, assertThrows(EElOfficeSecurityError.class, () -> r.decryptStream(s[1], new TElMemoryStream())).getErrorCode());
		k.setPassword("secret");
		TElMemoryStream out = new TElMemoryStream();
		s[1].setPosition(0);
		r.decryptStream(s[1], out);
		assertArrayEquals(pkg, bytes(out));
	}

	@Test
	void agileEncryptionDetectsTamperedPackage()
	{
		TElOfficeOpenXMLAgileEncryptionHandler h = new TElOfficeOpenXMLAgileEncryptionHandler();
		h.addPasswordKeyEncryptor("secret");
		TElMemoryStream[] s = encrypt(h, data(300));
		byte[] enc = bytes(s[1]);
		enc[20] ^= 1;
		TElOfficeOpenXMLAgileEncryptionHandler r = new TElOfficeOpenXMLAgileEncryptionHandler();
		r.loadFromStream(s[0]);
		((TElOfficeOpenXMLPasswordKeyEncryptor) r.getKeyEncryptor(0)).setPassword("secret");
		assertEquals(733468, assertThrows(EElOfficeSecurityError.class, () -> r.decryptStream(new TElMemoryStream(enc, 0, enc.length), new TElMemoryStream())).getErrorCode());
	}

	@Test
	void standardEncryptionDecryptsWithThePasswordOnly()
	{
		byte[] pkg = data(5000);
		TElOfficeOpenXMLStandardEncryptionHandler h = new TElOfficeOpenXMLStandardEncryptionHandler();
		h.setEncryptionAlgorithm(28677);
		h.setPassword("secret");
		TElMemoryStream[] s = encrypt(h, pkg);

		TElOfficeOpenXMLStandardEncryptionHandler r = new TElOfficeOpenXMLStandardEncryptionHandler();
		r.loadFromStream(s[0]);
		assertEquals(28677, r.getEncryptionAlgorithm());
		r.setPassword("wrong");
		assertFalse(r.isPasswordValid());
		r.setPassword("secret");
		TElMemoryStream out = new TElMemoryStream();
		r.decryptStream(s[1], out);
		assertArrayEquals(pkg, bytes(out));
	}

	/** Encrypts a Word stream of 1300 bytes (three 512-byte RC4 blocks) and decrypts it anew. */
	static void binaryRoundTrip(TElOfficeBinaryCustomEncryptionHandler h, TElOfficeBinaryCustomEncryptionHandler r)
	{
		byte[] plain = data(1300);
		TElMemoryStream info = new TElMemoryStream(), enc = new TElMemoryStream(), out = new TElMemoryStream();
		h.resetBlock(TSBOfficeBinaryDocumentType.dtDocument, 0, true);
		h.encryptBlock(new TElMemoryStream(plain, 0, plain.length), enc, plain.length, false);
		h.saveToStream(info, TSBOfficeBinaryDocumentType.dtDocument);
		assertFalse(Arrays.equals(plain, bytes(enc)));
		info.setPosition(0);
		enc.setPosition(0);
		r.loadFromStream(info, TSBOfficeBinaryDocumentType.dtDocument);
		r.resetBlock(TSBOfficeBinaryDocumentType.dtDocument, 0, true);
		r.decryptBlock(enc, out, plain.length, false);
		assertArrayEquals(plain, bytes(out));
	}

	@Test
	void binaryRC4EncryptionDecryptsWithThePasswordOnly()
	{
		TElOfficeBinaryRC4EncryptionHandler h = new TElOfficeBinaryRC4EncryptionHandler(), r = new TElOfficeBinaryRC4EncryptionHandler();
		h.setPassword("secret");
		r.setPassword("wrong");
		TElMemoryStream info = new TElMemoryStream();
		h.saveToStream(info, TSBOfficeBinaryDocumentType.dtDocument);
		info.setPosition(0);
		r.loadFromStream(info, TSBOfficeBinaryDocumentType.dtDocument);
		assertFalse(r.isPasswordValid());
		r.setPassword("secret");
		assertTrue(r.isPasswordValid());

		h = new TElOfficeBinaryRC4EncryptionHandler();
		r = new TElOfficeBinaryRC4EncryptionHandler();
		h.setPassword("secret");
		r.setPassword("secret");
		binaryRoundTrip(h, r);
	}

	@Test
	void binaryRC4CryptoAPIEncryptionDecryptsWithThePasswordOnly()
	{
		TElOfficeBinaryRC4CryptoAPIEncryptionHandler h = new TElOfficeBinaryRC4CryptoAPIEncryptionHandler(), r = new TElOfficeBinaryRC4CryptoAPIEncryptionHandler();
		h.setPassword("secret");
		r.setPassword("secret");
		binaryRoundTrip(h, r);
	}

	@Test
	void binaryRC4CryptoAPIEncryptionDecryptsAStreamThatStartsAtALaterBlock()
	{
		// a stream whose descriptor gives block 3: its key is that of block 3, not of block 0
		TElOfficeBinaryRC4CryptoAPIEncryptionHandler h = new TElOfficeBinaryRC4CryptoAPIEncryptionHandler(), r = new TElOfficeBinaryRC4CryptoAPIEncryptionHandler();
		h.setPassword("secret");
		r.setPassword("secret");
		byte[] plain = data(1300);
		TElMemoryStream info = new TElMemoryStream(), enc = new TElMemoryStream(), out = new TElMemoryStream();
		h.saveToStream(info, TSBOfficeBinaryDocumentType.dtDocument);
		h.resetBlock(TSBOfficeBinaryDocumentType.dtDocument, 3, false);
		h.encryptBlock(new TElMemoryStream(plain, 0, plain.length), enc, plain.length, false);
		info.setPosition(0);
		enc.setPosition(0);
		r.loadFromStream(info, TSBOfficeBinaryDocumentType.dtDocument);
		r.resetBlock(TSBOfficeBinaryDocumentType.dtDocument, 3, false);
		r.decryptBlock(enc, out, plain.length, false);
		assertArrayEquals(plain, bytes(out));
	}

	/** A name whose UTF-8 form is 4 bytes reads back, and so do the fields after it. */
	@Test
	void transformInfoWithA4ByteNameReadsBack()
	{
		TElOfficeEncryptionTransformInfo t = new TElOfficeEncryptionTransformInfo(), r = new TElOfficeEncryptionTransformInfo();
		t.setEncryptionName("AES1");
		t.setEncryptionBlockSize(16);
		TElMemoryStream s = new TElMemoryStream();
		t.saveToStream(s);
		s.setPosition(0);
		r.loadFromStream(s);
		assertEquals("AES1", r.getEncryptionName());
		assertEquals(16, r.getEncryptionBlockSize());
	}
}
