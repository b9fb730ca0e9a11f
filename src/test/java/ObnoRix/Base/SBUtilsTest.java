/*
 * Covers SBUtils helpers: licence checks, byte order and byte-counted moves between typed arrays,
 * and growing and comparing byte arrays. It also covers conversions between Date and ASN.1, Unix,
 * OA and RFC 822 times, and DER DSA signatures built with the size-then-fill pattern.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class SBUtilsTest {
	@Test
	void licenceGrantsNothing() {
		assertThrows(EElLicenseError.class, SBUtils::checkLicenseKey);
		assertTrue(SBUtils.getLicense().isEmpty());
		SBUtils.getLicense().add(TSBLicenseType.ltZIP);
		// Adding to the returned set has no lasting effect; the next getLicense still lacks the
		// type.
		assertFalse(SBUtils.getLicense().contains(TSBLicenseType.ltZIP));
	}

	@Test
	void byteOrderAndMoves() {
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, SBUtils.getBytes32(0x01020304));
		assertEquals(0x04030201, SBUtils.getDWordLEFromByteArray(new byte[] { 1, 2, 3, 4 }, 0));
		byte[][] ref = { new byte[8] };
		int[] pos = { 2 };
		// Four bytes go in at pos[0], which advances from 2 to 6; reading at offset 2 gives the
		// value back.
		SBUtils.swapUInt32(0x0A0B0C0D, ref, pos);
		assertEquals(6, pos[0]);
		assertEquals(0x0A0B0C0D, SBUtils.swapUInt32(ref[0], 2));
		// offsets and counts are bytes; wider elements lie little-endian
		char[] chars = { 'a', 'b', 'c', 'd' };
		// Byte offset 4 is chars[2], and 4 bytes are two chars, so "cd" lands at the front.
		SBUtils.sbMove(chars, 4, chars, 0, 4);
		assertArrayEquals(new char[] { 'c', 'd', 'c', 'd' }, chars);
		byte[] b = new byte[4];
		SBUtils.sbMove(new int[] { 0x11223344 }, 0, b, 0, 4);
		assertArrayEquals(new byte[] { 0x44, 0x33, 0x22, 0x11 }, b);
	}

	@Test
	void arraysGrowAndCompare() {
		byte[][] ref = { new byte[] { 1, 2 } };
		// Growth keeps the old bytes and zero-fills the rest; a null array is created, and the
		// byte 200 counts as 200, not -56.
		SBUtils.setLength(ref, 3);
		assertArrayEquals(new byte[] { 1, 2, 0 }, ref[0]);
		ref[0] = null;
		SBUtils.setLength(ref, 1);
		assertEquals(1, ref[0].length);
		SBUtils.setLength(ref, (byte) 200);
		assertEquals(200, ref[0].length);
		assertTrue(SBUtils.compareMem(new byte[] { 9, 1, 2 }, 1, new byte[] { 1, 2, 7 }, 0, 2));
		// A count past either array's end yields false.
		assertFalse(SBUtils.compareMem(new byte[] { 1 }, 0, new byte[] { 1 }, 0, 2));
		// Bytes compare unsigned, so 0x80 is above 1.
		assertTrue(SBUtils.compareArrays(new byte[] { (byte) 0x80 }, new byte[] { 1 }) > 0);
		assertArrayEquals(new byte[] { 1, 2, 3 }, SBUtils.sbConcatArrays((byte) 1, new byte[] { 2 }, new byte[] { 3 }));
	}

	@Test
	void datesConvert() {
		Date d = SBUtils.sbEncodeDateTime(2024, 2, 29, 13, 14, 15, 0);
		assertEquals("240229131415Z", SBUtils.dateTimeToUTCTime(d, false));
		assertEquals(d, SBUtils.utcTimeToDateTime("240229131415Z", false));
		assertEquals(d, SBUtils.generalizedTimeToDateTime("20240229131415Z"));
		// The +0200 offset is subtracted, so 13:14 local is 11:14 UTC.
		assertEquals(SBUtils.sbEncodeDateTime(2024, 2, 29, 11, 14, 0, 0), SBUtils.utcTimeToDateTime("2402291314+0200", false));
		assertEquals(d, SBUtils.unixTimeToDateTime(SBUtils.dateTimeToUnixTime(d)));
		assertEquals(2.0, SBUtils.dateTimeToOADate(SBUtils.sbEncodeDateTime(1900, 1, 1, 0, 0, 0, 0)));
		Date[] parsed = new Date[1];
		assertTrue(SBUtils.parseRFC822TimeString("Thu, 29 Feb 2024 15:14:15 +0200", parsed));
		assertEquals(d, parsed[0]);
		assertFalse(SBUtils.parseRFC822TimeString("yesterday", parsed));
	}

	@Test
	void dsaSignatureRoundTrip() {
		byte[][] sig = { new byte[0] };
		int[] size = { 0 };
		// R = 0x81 has its high bit set, so DER adds a zero byte (02 02 00 81); S = 00 05 loses
		// its leading zero (02 01 05); the body is 7 bytes.
		assertFalse(SBUtils.encodeDSASignature(new byte[] { (byte) 0x81 }, new byte[] { 0, 5 }, sig, size));
		sig[0] = new byte[size[0]];
		assertTrue(SBUtils.encodeDSASignature(new byte[] { (byte) 0x81 }, new byte[] { 0, 5 }, sig, size));
		assertArrayEquals(new byte[] { 0x30, 7, 2, 2, 0, (byte) 0x81, 2, 1, 5 }, sig[0]);
		byte[][] r = { new byte[1] }, s = { new byte[1] };
		int[] rs = { 1 }, ss = { 1 };
		assertTrue(SBUtils.decodeDSASignature(sig[0], r, rs, s, ss));
		assertArrayEquals(new byte[] { (byte) 0x81 }, r[0]);
		assertArrayEquals(new byte[] { 5 }, s[0]);
		// S says three bytes but one follows
		byte[][] r8 = { new byte[8] }, s8 = { new byte[8] };
		// The 8-byte buffers rule out lack of room as the reason for failing.
		assertFalse(SBUtils.decodeDSASignature(new byte[] { 0x30, 7, 2, 2, 0, (byte) 0x81, 2, 3, 5 }, r8, new int[] { 8 }, s8, new int[] { 8 }));
	}
}
