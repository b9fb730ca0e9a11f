/*
 * Checks that a TElProxyStream over base bytes 1 to 3 clips a longer write at the window's end.
 */
package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.TElMemoryStream;

class TElProxyStreamTest
{
	@Test
	void aWriteStopsAtTheEndOfTheWindow()
	{
		TElMemoryStream Base = new TElMemoryStream(new byte[] { 0, 0, 0, 0, 0, 0 }, 0, 6);
		TElProxyStream Window = new TElProxyStream(Base, 1, 3, false);
		// Only 3 of the 5 bytes fit, giving base bytes 0,1,2,3,0,0.
		Window.write(new byte[] { 1, 2, 3, 4, 5 }, 0, 5);
		assertEquals(3, Window.getPosition());
		byte[] Data = new byte[6];
		Base.setPosition(0);
		Base.read(Data, 0, 6);
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 0, 0 }, Data);
	}
}
