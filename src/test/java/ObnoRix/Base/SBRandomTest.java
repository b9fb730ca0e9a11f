/*
 * Checks that sbRndGenerate(7) stays in 0 to 6 over 50 draws, that sbRndString gives the asked
 * length using only the given characters, and that two 32-character strings differ.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SBRandomTest {
	@Test
	void randomNumbersAndStringsStayInTheirRange() {
		for (int i = 0; i < 50; i++) {
			int N = SBRandom.sbRndGenerate(7);
			assertTrue(N >= 0 && N < 7, "" + N);
		}
		String S = SBRandom.sbRndString(40, "xyz");
		assertEquals(40, S.length());
		assertTrue(S.matches("[xyz]+"), S);
		assertNotEquals(SBRandom.sbRndString(32), SBRandom.sbRndString(32));
	}
}
