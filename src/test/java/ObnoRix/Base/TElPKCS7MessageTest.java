/*
 * Checks how TElPKCS7Message writes and reads. The first test builds a SignedData by hand: the
 * certificate, the content, and one signer with message-digest and content-type signed attributes.
 * The signature over the encoded attributes is computed with the JCA. The message is saved with
 * both length styles, and BouncyCastle must verify the signer and return the same content. The
 * second test saves plain data without the outer ContentInfo and reads it back with the same
 * setting.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.Signature;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

class TElPKCS7MessageTest
{
	/** The SignedData the signer assembles (signed attributes, BER or DER lengths) reads right elsewhere. */
	@Test
	void writesSignedDataThatAnotherImplementationVerifies() throws Exception
	{
		byte[] data = "signed content".getBytes();
		// The loop runs once with indefinite lengths and once with definite lengths, so both
		// encodings must read correctly.
		for (boolean undefSize : new boolean[]{true, false})
		{
			TElPKCS7Message m = new TElPKCS7Message();
			m.setContentType(TSBPKCS7ContentType.ctSignedData);
			m.setUseUndefSize(undefSize);
			TElPKCS7SignedData sd = m.getSignedData();
			TElX509Certificate leaf = CMSTestData.load(CMSTestData.LEAF, null);
			sd.getCertificates().add(leaf, false);
			sd.getDataSource().init(data);
			TElPKCS7Signer s = sd.getSigner(sd.addSigner());
			// The signer is named by the leaf's issuer name and serial, which BouncyCastle uses to
			// match the signer to the leaf certificate.
			s.getIssuer().setSerialNumber(leaf.getSerialNumber());
			s.getIssuer().getIssuer().assign(leaf.getIssuerRDN());
			s.setDigestAlgorithm(SBConstants.getOIDByHashAlgorithm(28932));
			TElPKCS7Attributes attrs = s.getAuthenticatedAttributes();
			attrs.setCount(2);
			attrs.setAttribute(0, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
			// The message-digest attribute holds the JCA hash of the content. If it does not match
			// the content, verification fails even with a valid signature.
			attrs.getValue(0).add(SBASN1Tree.formatAttributeValue(4, MessageDigest.getInstance("SHA-256").digest(data)));
			attrs.setAttribute(1, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE));
			attrs.getValue(1).add(SBASN1Tree.formatAttributeValue(6, TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA)));
			// Sorting sets the attribute order before their encoding is taken for signing, so the
			// bytes signed are the bytes written.
			attrs.sortLexicographically();
			s.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(CMSTestData.LEAF_KEY.getPrivate());
			// getAuthenticatedAttributesPlain yields the bytes the signature covers. Signing must
			// come after every attribute is set and sorted, or the signature covers stale bytes.
			sig.update(s.getAuthenticatedAttributesPlain());
			s.setEncryptedDigest(sig.sign());
			TSBInteger size = new TSBInteger();
			// A null buffer makes saveToBuffer only report the needed size, and its result is
			// ignored here.
			m.saveToBuffer((byte[])null, size);
			byte[] out = new byte[size.value];
			assertTrue(m.saveToBuffer(out, size));

			// Parsing with BouncyCastle serves as an independent check of the written structure.
			CMSSignedData bc = new CMSSignedData(out);
			SignerInformation si = bc.getSignerInfos().getSigners().iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(CMSTestData.LEAF)));
			assertArrayEquals(data, (byte[])bc.getSignedContent().getContent());
		}
	}

	@Test
	void readsBackPlainDataWrittenWithoutTheOuterContentInfo()
	{
		TElPKCS7Message m = new TElPKCS7Message();
		m.setContentType(TSBPKCS7ContentType.ctData);
		// Writer and reader both set NoOuterContentInfo and ctData, because the saved bytes lack
		// the wrapper that would name the content type.
		m.setNoOuterContentInfo(true);
		m.setData("plain".getBytes());
		TSBInteger size = new TSBInteger();
		m.saveToBuffer((byte[])null, size);
		byte[] out = new byte[size.value];
		assertTrue(m.saveToBuffer(out, size));
		TElPKCS7Message r = new TElPKCS7Message();
		r.setContentType(TSBPKCS7ContentType.ctData);
		r.setNoOuterContentInfo(true);
		// A result of 0 marks a successful load.
		assertEquals(0, r.loadFromBuffer(out));
		assertArrayEquals("plain".getBytes(), r.getData());
	}
}
