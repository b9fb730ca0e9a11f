/*
 * Checks the XML Encryption classes against the JDK's ciphers. An EncryptedData built with JDK
 * AES-CBC and RSA-OAEP is loaded by the decryptor, and its key transport and symmetric decryption
 * are checked to recover the key and the plaintext. The encryptor's output is then decrypted by
 * the JDK. decrypt and encrypt themselves raise EElLicenseError, so the test drives the cipher
 * steps directly.
 */
package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.junit.jupiter.api.Test;

class XMLEncryptionTest
{
	@Test
	void anElementEncryptedAsXMLEncryptionSaysIsReadAndItsKeyAndDataDecrypt() throws Exception
	{
		KeyPair Key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		TElX509Certificate Cert = XAdESTest.certificate(Key);
		// The private key is loaded into the certificate so that its key material can decrypt the
		// key transported under RSA.
		Cert.loadKeyFromBuffer(Key.getPrivate().getEncoded());
		TElXMLKeyInfoX509Data KEK = new TElXMLKeyInfoX509Data(false);
		KEK.setCertificate(Cert);

		// an EncryptedData made with the JDK: AES-256-CBC (IV first), the key under RSA-OAEP
		byte[] CEK = new byte[32], IV = new byte[16];
		new java.security.SecureRandom().nextBytes(CEK);
		String Plain = "<card xmlns=\"urn:pay\"><number>4111</number></card>";
		Cipher Aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		Aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CEK, "AES"), new IvParameterSpec(IV));
		// The IV is put in front of the ciphertext, matching the layout the decryptor is given.
		byte[] Data = concat(IV, Aes.doFinal(Plain.getBytes(StandardCharsets.UTF_8)));
		Cipher Oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		Oaep.init(Cipher.ENCRYPT_MODE, Key.getPublic());
		String Xml = "<xenc:EncryptedData xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\">"
			+ "<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\"/>"
			+ "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><xenc:EncryptedKey>"
			+ "<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p\"/>"
			+ "<xenc:CipherData><xenc:CipherValue>" + Base64.getEncoder().encodeToString(Oaep.doFinal(CEK))
			+ "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey></ds:KeyInfo>"
			+ "<xenc:CipherData><xenc:CipherValue>" + Base64.getEncoder().encodeToString(Data) + "</xenc:CipherValue></xenc:CipherData>"
			+ "</xenc:EncryptedData>";
		TElXMLDOMDocument Doc = XMLSignatureTest.load(Xml);
		TElXMLDecryptor Decryptor = new TElXMLDecryptor();
		Decryptor.load(Doc.getDocumentElement());
		// getEncryptKey is true because the KeyInfo holds an EncryptedKey.
		assertTrue(Decryptor.getEncryptKey());
		assertEquals(0, Decryptor.getKeyEncryptionType());
		Decryptor.setKeyEncryptionKeyData(KEK);
		assertThrows(EElLicenseError.class, () -> Decryptor.decrypt(Doc));

		// the ciphers the decryptor runs recover the key and the element
		byte[] Key2 = Decryptor.rsaTransport(false, TElXMLSigProcessor.keyMaterialOf(KEK, true), true,
			Decryptor.FEncryptedData.getEncryptedKey().getCipherData().getCipherValue());
		assertArrayEquals(CEK, Key2);
		// The decryptor takes the leading 16-byte IV off the cipher value and removes the padding,
		// giving back the original element text.
		assertEquals(Plain, new String(Decryptor.symmetricDecrypt(28679, Key2, Decryptor.FEncryptedData.getCipherData().getCipherValue()),
			StandardCharsets.UTF_8));

		// and those the encryptor runs give what XML Encryption readers take
		TElXMLEncryptor Encryptor = new TElXMLEncryptor();
		Oaep.init(Cipher.DECRYPT_MODE, Key.getPrivate());
		assertArrayEquals(CEK, Oaep.doFinal(Encryptor.rsaTransport(true, Cert.getKeyMaterial(), true, CEK)));
		byte[] Ours = Encryptor.symmetricEncrypt(28679, CEK, null, Plain.getBytes(StandardCharsets.UTF_8));
		Aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CEK, "AES"), new IvParameterSpec(java.util.Arrays.copyOf(Ours, 16)));
		assertEquals(Plain, new String(Aes.doFinal(Ours, 16, Ours.length - 16), StandardCharsets.UTF_8));
		TElXMLDOMElement Card = XMLSignatureTest.load(Plain).getDocumentElement();
		assertThrows(EElLicenseError.class, () -> Encryptor.encrypt(Card));
	}

	static byte[] concat(byte[] A, byte[] B)
	{
		// copyOf sizes the result for both arrays and fills the first part with A; B is then
		// copied in after it.
		byte[] r = java.util.Arrays.copyOf(A, A.length + B.length);
		System.arraycopy(B, 0, r, A.length, B.length);
		return r;
	}
}
