/*
 * Builds a PKCS#1 sign request through the default DC request factory and saves it. It loads the
 * result into a new TElDCAsyncState and checks that the request message keeps its transaction ID,
 * hash OID, source hash, operation and additional data. verifyResponseMDC is then tried with no
 * response, with an exact echo of the request, and with an echo whose transaction ID was changed.
 * A state cut short must be refused.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElDCAsyncStateTest {
	private static final byte[] HASH = new byte[32];

	@Test
	void requestIsBuiltAndReadBack() {
		HASH[0] = 7;
		TSBString tx = new TSBString();
		// createPKCS1SignRequest writes the new transaction ID into tx, and that value must match
		// the one in the loaded message.
		TElDCAsyncState sent = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", HASH, 28929, true,
				new byte[] { 1, 2 }, null, tx);
		TElDCAsyncState got = new TElDCAsyncState();
		got.loadFromBuffer(sent.saveToBuffer());
		assertEquals("standard", got.getStateType());
		TElDCOperationRequestMessage req = (TElDCOperationRequestMessage)got.findMessageByType(TElDCOperationRequestMessage.class);
		assertFalse(TSBString.assign(tx).isEmpty());
		assertEquals(TSBString.assign(tx), req.getTransactionID());
		assertArrayEquals(SBConstants.getOIDByHashAlgorithm(28929), req.getHashAlgorithm());
		assertArrayEquals(HASH, req.FSource);
		assertEquals(TSBDCOperation.dcoPKCS1Sign, req.FOperation);
		assertArrayEquals(new byte[] { 1, 2 }, SBDCDef.defaultDCRequestFactory().extractAdditionalData(got));
		// no answer yet; an answer echoing the request checks out, one echoing another does not
		assertEquals(TSBDCMDCCheckResult.mdcNoResponse, SBDCDef.defaultDCRequestFactory().verifyResponseMDC(got));
		TElDCOperationResponseMessage resp = new TElDCOperationResponseMessage();
		// The echoed original is a save-and-load copy of the request, so changing its transaction
		// ID later leaves req untouched.
		resp.FOriginalMessage = TElDCBaseMessage.loadFromBuffer(req.saveToBuffer());
		got.getMessages().add(resp);
		assertEquals(TSBDCMDCCheckResult.mdcValid, SBDCDef.defaultDCRequestFactory().verifyResponseMDC(got));
		((TElDCOperationRequestMessage)resp.FOriginalMessage).FTransactionID = "tx-2";
		// Changing only the echoed transaction ID is enough to turn the check into mdcMismatch.
		assertEquals(TSBDCMDCCheckResult.mdcMismatch, SBDCDef.defaultDCRequestFactory().verifyResponseMDC(got));
	}

	@Test
	void truncatedStateIsRejected() {
		byte[] saved = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("op", HASH, 28929, false, null, null, new TSBString()).saveToBuffer();
		// Dropping the last 3 bytes of a saved state makes loadFromBuffer throw EObnoRixError.
		assertThrows(EObnoRixError.class, () -> new TElDCAsyncState().loadFromBuffer(java.util.Arrays.copyOf(saved, saved.length - 3)));
	}
}
