/*
 * Round-trips SFTP file attributes through saveToBuffer and loadFromBuffer for protocol versions 3
 * to 6. sample() fills almost every field with a distinct value, so each one can be told apart
 * after parsing. The tests then check which fields each version carries, that a version 6 buffer
 * is refused at version 5, and how the subsecond flag changes the times.
 */
package ObnoRix.SFTPCommon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.SBUtils;

class TElSftpFileAttributesTest {
	static TElSftpFileAttributes sample() {
		TElSftpFileAttributes a = new TElSftpFileAttributes();
		// size, owner, group, uid, gid, permissions, atime, mtime, create time, attribute bits, ACL,
		// extended, change time, allocation size, text hint, mime type, link count, untranslated name
		a.setIncludedAttributes(1 | 2 | 4 | 8 | 16 | 32 | 64 | 128 | 256 | 1024 | 2048 | 4096 | 8192 | 16384 | 32768 | 65536 | 131072 | 262144);
		a.setFileType(TSBSftpFileType.ftFile);
		a.setSize(1000);
		a.setUID(1);
		a.setGID(2);
		a.setOwner("alice".getBytes());
		a.setGroup("staff".getBytes());
		a.setPermissions(0x81A4);
		a.setATimeCardinal(16);
		a.setMTimeCardinal(32);
		a.setCTimeInt64(48);
		a.setCATimeInt64(64);
		a.setAttribBits(5);
		a.setAttribBitsValid(7);
		a.setAllocationSize(4096);
		a.setTextHint(TSBSftpTextHint.thKnownText);
		a.setMimeType("text/plain");
		a.setLinkCount(3);
		a.setUntranslatedName("a.txt");
		// addACE and addExtendedAttribute return an index, which getACE and getExtendedAttribute
		// turn into the entry to fill.
		TSBSftpACE ace = a.getACE(a.addACE());
		ace.setACEMask(3);
		ace.setWho("OWNER@".getBytes());
		TSBSftpExtendedAttribute ext = a.getExtendedAttribute(a.addExtendedAttribute());
		ext.setExtType("x@y".getBytes());
		ext.setExtData(new byte[] { 1, 2 });
		return a;
	}

	@Test
	void encodesAndParsesAttributesForEachVersion() {
		// version 3: flags, size, uid, gid, permissions, atime, mtime, extended pairs
		assertEquals("8000000F00000000000003E80000000100000002000081A40000001000000020"
				+ "000000010000000378407900000002" + "0102", SBUtils.binaryToString(sample().saveToBuffer(3)));
		// loadFromBuffer returns the number of bytes it read; for each version this must equal the
		// whole buffer written by saveToBuffer.
		for (int ver = 3; ver <= 6; ver++) {
			byte[] buf = sample().saveToBuffer(ver);
			TElSftpFileAttributes r = new TElSftpFileAttributes();
			assertEquals(buf.length, r.loadFromBuffer(buf, buf.length, ver), "version " + ver);
			assertEquals(1000, r.getSize());
			assertEquals(0x81A4, r.getPermissions());
			assertEquals(16, r.getATimeInt64());
			assertEquals(32, r.getMTimeInt64());
			assertEquals(TSBSftpFileType.ftFile, r.getFileType());
			assertEquals(1, r.getExtendedAttributeCount());
			assertArrayEquals(new byte[] { 1, 2 }, r.getExtendedAttribute(0).getExtData());
			// Version 3 is checked through the numeric GID; the group name, create time and ACL
			// are checked only from version 4 on.
			if (ver == 3) {
				assertEquals(2, r.getGID());
				continue;
			}
			assertEquals("staff", new String(r.getGroup()));
			assertEquals(48, r.getCTimeInt64());
			assertEquals(1, r.getACECount());
			assertEquals("OWNER@", new String(r.getACE(0).getWho()));
			assertEquals(3, r.getACE(0).getACEMask());
			// Flag 1024, the attribute bits, is expected back only from version 5 on.
			assertEquals(ver >= 5, r.isAttributeIncluded(1024));
			if (ver == 6) {
				assertEquals(64, r.getCATimeInt64());
				assertEquals(7, r.getAttribBitsValid());
				assertEquals(4096, r.getAllocationSize());
				assertEquals(TSBSftpTextHint.thKnownText, r.getTextHint());
				assertEquals("text/plain", r.getMimeType());
				assertEquals(3, r.getLinkCount());
				assertEquals("a.txt", r.getUntranslatedName());
			}
		}
	}

	@Test
	void aTextHintAloneDoesNotIncludeTheLaterVersion6Fields() {
		TElSftpFileAttributes a = new TElSftpFileAttributes();
		a.setIncludedAttributes(32768);
		a.setTextHint(TSBSftpTextHint.thGuessedBinary);
		byte[] buf = a.saveToBuffer(6);
		// The six-byte buffer must parse back fully, with the text hint as its only included
		// attribute.
		assertEquals("0000080000" + "03", SBUtils.binaryToString(buf));
		TElSftpFileAttributes r = new TElSftpFileAttributes();
		assertEquals(6, r.loadFromBuffer(buf, buf.length, 6));
		assertEquals(32768, r.getIncludedAttributes());
		assertEquals(TSBSftpTextHint.thGuessedBinary, r.getTextHint());
	}

	@Test
	void version6FlagsAreRejectedBelowVersion6() {
		byte[] buf = sample().saveToBuffer(6);
		// Loading at version 5 throws rather than reading a buffer written for version 6.
		assertThrows(EElSFTPError.class, () -> new TElSftpFileAttributes().loadFromBuffer(buf, buf.length, 5));
	}

	@Test
	void subsecondTimesKeepTheMilliseconds() {
		TElSftpFileAttributes a = new TElSftpFileAttributes();
		a.setIncludedAttributes(128 | 512);
		Date t = new Date(1700000000123L);
		a.setMTime(t);
		// The 123 ms of the date are reported as 123000000, the milliseconds times a million.
		assertEquals(123000000, a.getMTimeMS());
		// Saved at version 4 with both time flags, the date comes back exact to the millisecond.
		byte[] buf = a.saveToBuffer(4);
		TElSftpFileAttributes r = new TElSftpFileAttributes();
		r.loadFromBuffer(buf, buf.length, 4);
		assertEquals(t, r.getMTime());
		// without subsecond times the seconds are rounded
		r.setIncludedAttributes(128);
		assertEquals(new Date(1700000000000L), r.getMTime());
	}
}
