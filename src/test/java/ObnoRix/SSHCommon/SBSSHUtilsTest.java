package ObnoRix.SSHCommon;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SBSSHUtilsTest {
	@Test
	void positiveIntegersWithTheTopBitSetGetAZeroByte() {
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 0, (byte) 0x80, 1 }, SBSSHUtils.writeString(new byte[] { (byte) 0x80, 1 }, true));
		assertArrayEquals(new byte[] { 0, 0, 0, 2, 0x7f, 1 }, SBSSHUtils.writeString(new byte[] { 0x7f, 1 }, true));
		assertArrayEquals(new byte[] { 0, 0, 0, 2, (byte) 0x80, 1 }, SBSSHUtils.writeString(new byte[] { (byte) 0x80, 1 }, false));
	}
}
