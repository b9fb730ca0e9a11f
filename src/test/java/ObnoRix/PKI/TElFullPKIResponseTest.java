package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;

class TElFullPKIResponseTest
{
	@Test
	void readsASignedFullPKIResponse()
	{
		TElFullPKIResponse resp = new TElFullPKIResponse();
		TElTransactionIdentifierAttribute id = new TElTransactionIdentifierAttribute();
		id.setTransactionId(4711);
		resp.addControlAttribute(id);
		// signed as saveToBuffer signs it, behind the licence check
		byte[][] content = { new byte[0] };
		int[] size = { 0 };
		resp.FPKIResponse.saveToBuffer(content, 0, size);
		content[0] = new byte[size[0]];
		resp.FPKIResponse.saveToBuffer(content, 0, size);
		TElSignedCMSMessage cms = new TElSignedCMSMessage();
		cms.createNew(content[0], 0, size[0]);
		cms.setContentType(TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_RESPONSE));
		cms.getSignature(cms.addSignature()).internalSign(PKITestCerts.load(PKITestCerts.SIGNER, PKITestCerts.SIGNER_KEY), null);
		TElMemoryStream out = new TElMemoryStream();
		cms.save(out);
		byte[] buf = java.util.Arrays.copyOf(out.getBuffer(), (int)out.getLength());

		TElFullPKIResponse read = new TElFullPKIResponse();
		read.loadFromBuffer(buf, 0, buf.length);
		assertEquals(4711, ((TElTransactionIdentifierAttribute)read.getControlAttribute(0)).getTransactionId());
		assertEquals(0, read.getIssuerCRLs().getCount());
	}
}
