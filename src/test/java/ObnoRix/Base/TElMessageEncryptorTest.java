/*
 * Encrypts data to the leaf certificate with TElMessageEncryptor and has Bouncy Castle open the
 * result as CMS enveloped data. It then decrypts with TElMessageDecryptor, first holding only a
 * non-matching certificate with key and then the leaf's as well. Both classes size output with a
 * first call that returns SB_MESSAGE_ERROR_BUFFER_TOO_SMALL and reports the needed length.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.junit.jupiter.api.Test;

class TElMessageEncryptorTest
{
	@Test
	void encryptsToACertificateAndDecryptsWithItsKey() throws Exception
	{
		byte[] data = "for the leaf only".getBytes();
		TElMemoryCertStorage recipients = new TElMemoryCertStorage();
		recipients.add(CMSTestData.load(CMSTestData.LEAF, null), false);
		TElMessageEncryptor e = new TElMessageEncryptor(null);
		e.setCertStorage(recipients);
		e.setAlgorithm(28679);
		TSBInteger size = new TSBInteger();
		// With a null output buffer, encrypt only reports the needed length in size; the second
		// call, with a buffer of that length, returns 0.
		assertEquals(SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL, e.encrypt(data, 0, data.length, null, 0, size));
		byte[] enc = new byte[size.value];
		assertEquals(0, e.encrypt(data, 0, data.length, enc, 0, size));

		// another implementation reads it
		RecipientInformation ri = new CMSEnvelopedData(enc).getRecipientInfos().getRecipients().iterator().next();
		// Bouncy Castle decrypts the output with the leaf's private key, so the result is standard
		// CMS enveloped data.
		assertArrayEquals(data, ri.getContent(new JceKeyTransEnvelopedRecipient(CMSTestData.LEAF_KEY.getPrivate())));

		TElMessageDecryptor d = new TElMessageDecryptor(null);
		TElMemoryCertStorage keys = new TElMemoryCertStorage();
		keys.add(CMSTestData.load(CMSTestData.INT, CMSTestData.INT_KEY), true);
		d.setCertStorage(keys);
		TSBInteger outSize = new TSBInteger();
		// With only INT's certificate and key, no recipient matches, and decrypt returns
		// SB_MESSAGE_ERROR_NO_CERTIFICATE before any size check.
		assertEquals(SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE, d.decrypt(enc, null, outSize));
		keys.add(CMSTestData.load(CMSTestData.LEAF, CMSTestData.LEAF_KEY), true);
		assertEquals(SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL, d.decrypt(enc, null, outSize));
		byte[] out = new byte[outSize.value];
		assertEquals(0, d.decrypt(enc, out, outSize));
		assertArrayEquals(data, out);
		assertEquals(28679, d.getAlgorithm());
		// getUsedCertificate is 1, the leaf's index in keys, since it was added second.
		assertEquals(1, d.getUsedCertificate());
	}
}
