package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TElASN1DirectoryStringTest
{
	@Test
	void universalStringHasFourBytesACharacter()
	{
		byte[] der = { 28, 8, 0, 0, 0, 'A', 0, 0, 0, 'b' };
		TElASN1DirectoryString s = new TElASN1DirectoryString();
		s.decode(der);
		assertEquals("Ab", s.getValue());
		assertEquals(TSBASN1DirectoryStringEncoding.dseUniversalString, s.getEncoding());
		assertArrayEquals(der, s.encode());
	}
}
