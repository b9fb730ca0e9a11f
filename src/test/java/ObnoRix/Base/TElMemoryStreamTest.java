package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TElMemoryStreamTest
{
	@Test
	void seeksFromEachOriginAndReadsAndWritesPastTheEnd()
	{
		TElMemoryStream ms = new TElMemoryStream();
		ms.write(new byte[] { 1, 2, 3, 4, 5 }, 0, 5);
		byte[] buf = new byte[4];
		assertEquals(1, ms.seek(1, TSBSeekOrigin.soFromBeginning));
		assertEquals(3, ms.seek(2, TSBSeekOrigin.soFromCurrent));
		assertEquals(2, ms.read(buf, 0, 4));
		assertArrayEquals(new byte[] { 4, 5, 0, 0 }, buf);
		assertEquals(3, ms.seek(-2, TSBSeekOrigin.soFromEnd));
		// past the end nothing is read; a write there fills the gap with zeros
		ms.setPosition(7);
		assertEquals(0, ms.read(buf, 0, 4));
		ms.write(new byte[] { 9 }, 0, 1);
		assertEquals(8, ms.getLength());
		ms.setPosition(4);
		assertEquals(4, ms.read(buf, 0, 4));
		assertArrayEquals(new byte[] { 5, 0, 0, 9 }, buf);
		ms.setLength(2);
		assertEquals(2, ms.getPosition());
	}

	@Test
	void holdsAnInputStreamAndWritesAllItHoldsToTheOutputWhenDestroyed()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TElMemoryStream ms = new TElMemoryStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), out);
		assertEquals(3, ms.getLength());
		ms.seek(0, TSBSeekOrigin.soFromEnd);
		ms.write(new byte[] { 4 }, 0, 1);
		assertEquals(0, out.size());
		ms.Free();
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, out.toByteArray());
	}
}
