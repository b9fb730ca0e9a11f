/*
 * Pins the ids that SBConstants maps between OIDs and hash, signature, public-key and HMAC
 * algorithms, in both directions where the code offers both. The mismatched queries here all give
 * 32767, and an id with no OID gives an empty array.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SBConstantsTest {
	@Test
	void algorithmTablesKeepTheNumbersTheCodeUses() {
		byte[] sha1 = SBConstants.getOIDByHashAlgorithm(28929);
		assertEquals("1.3.14.3.2.26", SBStrUtils.oidToStr(sha1));
		assertEquals(28929, SBConstants.getHashAlgorithmByOID(sha1));
		// A signature OID string also resolves to a hash id, 28932, the same one that signature id
		// 18 maps back to below.
		assertEquals(28932, SBConstants.getHashAlgorithmByOID(SBStrUtils.strToOID("1.2.840.113549.1.1.11")));
		assertEquals(18, SBConstants.getSigAlgorithmByHashAlgorithm(21, 28932));
		assertEquals(32767, SBConstants.getSigAlgorithmByHashAlgorithm(4, 28934));
		assertEquals(28932, SBConstants.getHashAlgorithmBySigAlgorithm(18));
		assertEquals(11, SBConstants.getAlgorithmByOID(SBConstants.SB_OID_RSAPSS.Data, false));
		assertEquals(12, SBConstants.getSigAlgorithmByOID(SBStrUtils.strToOID("1.2.840.113549.1.1.7")));
		assertEquals(0, SBConstants.getPKAlgorithmByOID(SBConstants.SB_OID_RSAENCRYPTION.Data));
		assertEquals(32767, SBConstants.getPKAlgorithmByOID(SBConstants.SB_OID_SHA1_RSA.Data));
		assertEquals(28677, SBConstants.getAlgorithmByOID(SBConstants.getOIDByAlgorithm(28677), false));
		assertEquals(29443, SBConstants.getHMACAlgorithmByHashAlgorithm(28932));
		assertEquals(32767, SBConstants.getHMACAlgorithmByHashAlgorithm(28931));
		assertArrayEquals(new byte[0], SBConstants.getOIDByAlgorithm(12345));
	}
}
