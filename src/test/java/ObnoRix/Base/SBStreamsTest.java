/*
 * Checks copyStream: it copies count bytes from a source offset and stops at the source's end when
 * the count runs past it. It restores the source position only when the flag is true; otherwise
 * the position is left after the copied bytes.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SBStreamsTest
{
	@Test
	void copyStreamLeavesTheSourceAfterTheCopyUnlessToldToKeepItsPosition()
	{
		TElMemoryStream src = new TElMemoryStream(new byte[] { 1, 2, 3, 4, 5 }, 0, 5);
		TElMemoryStream dst = new TElMemoryStream();
		src.setPosition(4);
		SBStreams.copyStream(src, dst, 1, 2, true);
		assertEquals(4, src.getPosition());
		SBStreams.copyStream(src, dst, 3, 10, false);
		assertEquals(5, src.getPosition());
		assertArrayEquals(new byte[] { 2, 3, 4, 5 }, SBStreams.streamReadAll(dst));
	}
}
