package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryCertStorage;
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
		req.saveToBuffer(null, 0, size);
		byte[] buf = new byte[size.value];
		req.saveToBuffer(buf, 0, size);

		TElFullPKIRequest read = new TElFullPKIRequest();
		read.setOnSignature(new TSBFullPKISignatureEvent(this, "signature", new Class[] { TObject.class, TElCMSSignature.class }));
		read.loadFromBuffer(buf, 0, size.value);
		assertEquals(TSBCMSSignatureValidity.csvValid, Checked);
		assertEquals(4711, ((TElTransactionIdentifierAttribute)read.getControlAttribute(0)).getTransactionId());
		assertEquals(1, read.getControlAttribute(0).getValueCount());
		assertArrayEquals(new byte[] { 4, 2, 1, 2 }, read.getOtherMessage(0).getMsgValue());
	}
}
