package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.TObject;

class TElFullPKIRequestTest
{
	TSBCMSSignatureValidity Checked;

	public boolean signature(TObject Sender, TElCMSSignature Signature)
	{
		Checked = Signature.validate();
		return true;
	}

	@Test
	void signsAndReadsAFullPKIRequest()
	{
		TElMemoryCertStorage signers = new TElMemoryCertStorage();
		signers.add(PKITestCerts.load(PKITestCerts.SIGNER, PKITestCerts.SIGNER_KEY), true);
		TElFullPKIRequest req = new TElFullPKIRequest();
		req.setSigningCertificates(signers);
		TElTransactionIdentifierAttribute id = new TElTransactionIdentifierAttribute();
		id.setTransactionId(4711);
		req.addControlAttribute(id);
		req.addOtherMsg(new byte[] { 4, 2, 1, 2 }, TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA));
		TSBInteger size = new TSBInteger();
		// the CMS signing stops at the licence check
		assertThrows(EElLicenseError.class, () -> req.saveToBuffer(null, 0, size));

		// behind it: the request saved without signers, then signed as saveToBuffer signs it
		req.setSigningCertificates(new TElMemoryCertStorage());
		req.saveToBuffer(null, 0, size);
		byte[] unsigned = new byte[size.value];
		req.saveToBuffer(unsigned, 0, size);
		TElSignedCMSMessage cms = new TElSignedCMSMessage();
		cms.open(new TElMemoryStream(unsigned, 0, size.value), null, 0, 0);
		cms.getSignature(cms.addSignature()).internalSign(signers.getCertificate(0), null);
		TElMemoryStream out = new TElMemoryStream();
		cms.save(out);
		byte[] buf = java.util.Arrays.copyOf(out.getBuffer(), (int)out.getLength());
		size.value = buf.length;

		TElFullPKIRequest read = new TElFullPKIRequest();
		read.setOnSignature(new TSBFullPKISignatureEvent(this, "signature", new Class[] { TObject.class, TElCMSSignature.class }));
		read.loadFromBuffer(buf, 0, size.value);
		assertEquals(TSBCMSSignatureValidity.csvValid, Checked);
		assertEquals(4711, ((TElTransactionIdentifierAttribute)read.getControlAttribute(0)).getTransactionId());
		assertEquals(1, read.getControlAttribute(0).getValueCount());
		assertArrayEquals(new byte[] { 4, 2, 1, 2 }, read.getOtherMessage(0).getMsgValue());
	}

	@Test
	void anExternallyDefinedRequestLoadsIntoANewTaggedRequest()
	{
		TElExternallyDefinedCertificationRequest ext = new TElExternallyDefinedCertificationRequest();
		ext.setBodyPartId(7);
		ext.setMessageType(new byte[] { 0x2A, 3 });
		ext.setMessageValue(new byte[] { 5, 0 });
		TElTaggedRequest req = new TElTaggedRequest();
		req.setExternallyDefinedCertificationRequest(ext);
		TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
		req.saveToTag(tag);
		// as TElPKIData loads each request of a reqSequence
		TElTaggedRequest read = new TElTaggedRequest();
		read.loadFromTag(tag);
		assertEquals(TSBTaggedRequestType.trtExternal, read.getRequestType());
		assertEquals(7, read.getExternallyDefinedCertificationRequest().getBodyPartId());
	}
}
