/*
 * Checks SFTP extension records in both directions. The first test writes the versions, vendor-id
 * and supported extensions as name/data pairs into one buffer, as a server puts them in its
 * version packet. It then splits that buffer again and loads each pair into a fresh extension
 * object. The other tests cover the statvfs request and reply, and a bare supported record copied
 * through TElSftpExtendedProperties.
 */
package ObnoRix.SFTPCommon;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.SBSSHUtils;

class TElSftpExtensionsTest {
	@Test
	void buildsAndParsesTheExtensionsOfAVersionPacket() {
		// server side: the extension pairs of SSH_FXP_VERSION
		TElSftpVersionsExtension versions = new TElSftpVersionsExtension();
		// Four version bits are set; the written pair is checked byte for byte, and parsing must
		// give the same bits back.
		versions.setVersions((short) (8 | 16 | 32 | 64));
		TElSftpVendorIDExtension vendor = new TElSftpVendorIDExtension();
		vendor.setVendorName("Acme");
		vendor.setProductName("Files");
		vendor.setProductVersion("2.1");
		vendor.setBuildNumber(77);
		TElSftpSupportedExtension supported = new TElSftpSupportedExtension();
		// fillDefault supplies the access modes, attributes, extension names and block modes
		// checked at the end; only the version and max read size are set by hand.
		supported.fillDefault();
		supported.setVersion(2);
		supported.setMaxReadSize(65536);
		byte[] versionsPair = versions.write();
		assertEquals("0000000876657273696F6E7300000007332C342C352C36", SBUtils.binaryToString(versionsPair));
		byte[] packet = SBUtils.sbConcatArrays(versionsPair, vendor.write(), supported.write());

		// client side: each pair goes to the extension its name selects
		TElSftpVersionsExtension rVersions = new TElSftpVersionsExtension();
		TElSftpVendorIDExtension rVendor = new TElSftpVendorIDExtension();
		TElSftpSupportedExtension rSupported = new TElSftpSupportedExtension();
		int i = 0;
		// Each pair is two length-prefixed buffers. readBuffer returns the bytes after a 4-byte
		// length, so the index advances by 4 plus that length, twice per pair.
		while (i < packet.length) {
			byte[] type = SBSSHUtils.readBuffer(packet, i, packet.length);
			i += 4 + type.length;
			byte[] data = SBSSHUtils.readBuffer(packet, i, packet.length);
			i += 4 + data.length;
			// Any name other than versions or vendor-id goes to the supported record.
			TSBSftpExtendedAttribute ext = SBUtils.stringOfBytes(type).equals("versions") ? rVersions
					: SBUtils.stringOfBytes(type).equals("vendor-id") ? rVendor : rSupported;
			ext.setExtType(type);
			ext.setExtData(data);
			assertTrue(ext.loadFromBuffer(), SBUtils.stringOfBytes(type));
		}
		assertEquals(8 | 16 | 32 | 64, rVersions.getVersions());
		assertEquals("Acme", rVendor.getVendorName());
		assertEquals("Files", rVendor.getProductName());
		assertEquals("2.1", rVendor.getProductVersion());
		assertEquals(77, rVendor.getBuildNumber());
		assertEquals(2, rSupported.getVersion());
		assertEquals(65536, rSupported.getMaxReadSize());
		assertEquals(15, rSupported.getSupportedAccessModes());
		// Only the low 19 bits of the written attribute mask survive the round trip.
		assertEquals(supported.getSupportedAttributes() & 0x7FFFF, rSupported.getSupportedAttributes());
		assertTrue(rSupported.isSupportedExtension("statvfs@openssh.com"));
		assertTrue(rSupported.isSupportedExtension("check-file"));
		assertTrue(rSupported.isSupportedBlockMode(5));
	}

	@Test
	void buildsAStatvfsRequestAndParsesItsReply() {
		TElSftpStatvfsExtension request = new TElSftpStatvfsExtension();
		request.setPath("/home");
		// The name is written with its length 0x13, its 19 characters. The 9 bytes of data hold
		// the path as a string: a 4-byte length of 5, then the five characters of /home.
		assertEquals("00000013" + SBUtils.binaryToString("statvfs@openssh.com".getBytes()) + "00000009" + "000000052F686F6D65",
				SBUtils.binaryToString(request.write()));

		TElSftpStatVFSReply reply = new TElSftpStatVFSReply();
		reply.setBSize(4096);
		reply.setBlocks(1000);
		reply.setBAvail(250);
		reply.setNamemax(255);
		// Only four fields are set; parsing the written bytes must give back those four.
		byte[] data = reply.write();
		assertEquals(88, data.length);
		TElSftpStatVFSReply parsed = new TElSftpStatVFSReply();
		parsed.setReplyData(data);
		assertTrue(parsed.loadFromBuffer());
		assertEquals(4096, parsed.getBSize());
		assertEquals(1000, parsed.getBlocks());
		assertEquals(250, parsed.getBAvail());
		assertEquals(255, parsed.getNamemax());
	}

	@Test
	void aSupportedRecordWithoutNamesLoadsAndIsCopiedWithItsProperties() {
		// the five uint32 fields of the first format and no extension names: max read size 32768
		TElSftpSupportedExtension supported = new TElSftpSupportedExtension();
		supported.setExtType("supported".getBytes());
		// Five big-endian uint32 values: 1, 0, 0, 0 and 0x00008000. The fifth is the max read
		// size, 32768.
		supported.setExtData(new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0 });
		assertTrue(supported.loadFromBuffer());
		assertEquals(32768, supported.getMaxReadSize());

		TElSftpExtendedProperties properties = new TElSftpExtendedProperties();
		properties.setSupportedExtension(supported);
		properties.setSupportedAvailable(true);
		TElSftpExtendedProperties copy = new TElSftpExtendedProperties();
		copy.assign(properties);
		assertTrue(copy.getSupportedAvailable());
		assertEquals(32768, copy.getSupportedExtension().getMaxReadSize());
		// assign gives the copy its own supported record instead of sharing the original.
		assertNotSame(supported, copy.getSupportedExtension());
	}
}
