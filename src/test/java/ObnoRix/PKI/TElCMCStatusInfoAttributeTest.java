package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class TElCMCStatusInfoAttributeTest
{
	// status 2, body 1, status string "no", fail info 3
	static final byte[] FAILED = { 0x30, 0x0F, 2, 1, 2, 0x30, 3, 2, 1, 1, 0x0C, 2, 'n', 'o', 2, 1, 3 };
	// status 0, body 1
	static final byte[] PLAIN = { 0x30, 8, 2, 1, 0, 0x30, 3, 2, 1, 1 };

	@Test
	void aReloadKeepsNothingOfTheEarlierValue()
	{
		TElCMCStatusInfoAttribute v1 = new TElCMCStatusInfoAttribute();
		v1.loadFromBuffer(FAILED, 0, FAILED.length);
		v1.loadFromBuffer(PLAIN, 0, PLAIN.length);
		assertEquals("", v1.getStatusString());
		assertFalse(v1.getHasFailInfo());
		TElCMCStatusInfoV2Attribute v2 = new TElCMCStatusInfoV2Attribute();
		v2.loadFromBuffer(FAILED, 0, FAILED.length);
		v2.loadFromBuffer(PLAIN, 0, PLAIN.length);
		assertEquals("", v2.getStatusString());
		assertFalse(v2.getHasFailInfo());
	}
}
