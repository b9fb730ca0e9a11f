/*
 * Static helpers and constants for the SSH server side. memPos finds the first occurrence of one
 * byte run inside another and returns its index or -1. writeInt frames a byte string as a 4-byte
 * big-endian length followed by the bytes, with a zero byte added when the top bit is set.
 * lookupAuthMethod maps an authentication method name to a bit value. The static block fills the
 * two 228-entry integer tables and the two byte-array constants when the class loads, so they are
 * ready before any code reads them.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHConstants;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

// 
// SSH server-side part of ObnoRix
// 
public final class SBSSHServer {
	static final byte SSH_AUTH_TYPE_NONE = (byte) (0 & 0xff);
	/**
	 * Adds one to the shared G_TickCounter each time it is called.
	 */
	static final void tickCounter() {
		G_TickCounter += 1L;
	}

	/**
	 * Compares subStrSize bytes at each start from 0 to size - subStrSize and stops at the first
	 * match. For size 5 and subStrSize 2, starts 0..3 are tried.
	 */
	static final int memPos(byte[] subStr, int subStrSize, byte[] str, int size) {
		int result = 0;
		int pos = 0;
		result = -1;
		pos = 0;
		// If the pattern is longer than the searched size, no comparison is made and -1 is
		// returned.
		if ((size - subStrSize) >= pos) {
			// Starts one below zero because the loop increments before each comparison, so the
			// first start tried is 0.
			pos--;
			while (true) {
				pos++;
				if (SBUtils.compareMem(subStr, 0, str, pos, subStrSize)) {
					result = pos;
					break;
				}
				// The last valid start is size - subStrSize, so the loop stops after trying it.
				if ((size - subStrSize) <= pos)
					break;
			}
		}
		return result;
	}

	/**
	 * Returns a when the two values are equal.
	 */
	static final int max(int a, int b) {
		int result = 0;
		if (b > a)
			result = b;
		else
			result = a;
		return result;
	}

	/**
	 * Result layout is the length, an optional zero byte, then the data. For {0x80, 0x01} the
	 * output is 00 00 00 03 00 80 01. For {0x7F} it is 00 00 00 01 7F.
	 */
	static final byte[] writeInt(byte[] data) {
		byte[] result = new byte[0];
		byte[] tmp1 = new byte[0];
		byte[] tmp2 = new byte[0];
		int size = 0;
		boolean needsPadding = false;
		size = ((data != null) ? ((data.length)) : (0));
		needsPadding = false;
		if (((data != null) ? ((data.length)) : (0)) > 0) {
			// When the first byte is 0x80 or higher, a zero byte is added in front of the data and
			// counted in the length.
			if ((((data[0]) & 0xff) & 0xff) >= 0x80) {
				size++;
				needsPadding = true;
			}
		}
		// setLength takes a one-slot holder so it can replace the array, and result is read back
		// from that slot afterwards.
		byte[][] resultBox = new byte[1][];
		system.fpc_initialize_array_dynarr(resultBox, 0);
		byte[][] resultRef = resultBox;
		resultRef[0] = result;
		SBUtils.setLength(resultRef, 4);
		result = resultRef[0];
		// Writes the size most significant byte first.
		result[0] = ((byte) (((size >>> 24) & 0xFF & 0xff) & 0xff));
		result[1] = ((byte) (((size >>> 16) & 0xFF & 0xff) & 0xff));
		result[2] = ((byte) (((size >>> 8) & 0xFF & 0xff) & 0xff));
		result[3] = ((byte) (((size) & 0xFF & 0xff) & 0xff));
		// tmp1 keeps the 4-byte header so it can be released after concatenation.
		tmp1 = result;
		if (!needsPadding)
			result = SBUtils.sbConcatArrays(tmp1, data);
		else {
			// Builds the single zero padding byte.
			tmp2 = SBUtils.getByteArrayFromByte(((byte) (((byte) (0 & 0xff)) & 0xff)));
			byte[][] parts = new byte[3][];
			system.fpc_initialize_array_dynarr(parts, 0);
			byte[][] partsRef = parts;
			byte[][] partsSlot = partsRef;
			partsSlot[0] = tmp1;
			partsSlot = partsRef;
			partsSlot[1] = tmp2;
			partsSlot = partsRef;
			partsSlot[2] = data;
			result = SBUtils.sbConcatMultipleArrays(partsRef);
			byte[][] tmp2Box = new byte[1][];
			system.fpc_initialize_array_dynarr(tmp2Box, 0);
			byte[][] tmp2Ref = tmp2Box;
			tmp2Ref[0] = tmp2;
			SBUtils.releaseArray(tmp2Ref);
			tmp2 = tmp2Ref[0];
		}
		byte[][] tmp1Box = new byte[1][];
		system.fpc_initialize_array_dynarr(tmp1Box, 0);
		byte[][] tmp1Ref = tmp1Box;
		tmp1Ref[0] = tmp1;
		SBUtils.releaseArray(tmp1Ref);
		tmp1 = tmp1Ref[0];
		return result;
	}

	/**
	 * Returns 0 for none, 2 for publickey, 4 for password, 8 for hostbased and 16 for
	 * keyboard-interactive. Any other name gives -1. Note that none shares the value 0 with
	 * SSH_AUTH_TYPE_NONE.
	 */
	static final int lookupAuthMethod(byte[] method) {
		int result = 0;
		result = -1;
		if (!SBUtils.compareContent(method, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_NONE))) {
			if (!SBUtils.compareContent(method, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY))) {
				if (!SBUtils.compareContent(method, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD))) {
					if (!SBUtils.compareContent(method, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED))) {
						if (SBUtils.compareContent(method, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE)))
							result = 16;
					}
					else
						result = 8;
				}
				else
					result = 4;
			}
			else
				result = 2;
		}
		else
			result = 0;
		return result;
	}


	private static final void finalizeImplicit() {
	}
	/**
	 * Byte-array forms of two peer version strings, filled in the static block below.
	 */
	static TByteArrayConst SSH_BUFFER_SECURE_SHELL = new TByteArrayConst();
	static TByteArrayConst SSH_BUFFER_FSECURE_CLIENT = new TByteArrayConst();
	static final String SPrematureAuthUse = "Premature use of 'ssh-userauth'";
	static final String SPrematureConnUse = "Premature use of 'ssh-connection'";
	static long G_TickCounter = 0L;
	static int tickCounterMaxCount = 16;
	/**
	 * Channel-open failure reason code 1, as defined in the SSH connection protocol.
	 */
	static final byte SSH_OPEN_ADMINISTRATIVELY_PROHIBITED = 1;
	/**
	 * Both tables have 228 entries, indexes 0..227, and are filled in the static block below.
	 */
	static int SSH_MODULI_SIZES[] = new int[228]; // 0..227
	static int SSH_GENERATORS[] = new int[228]; // 0..227
	static {
		system.fpc_tcon_longint_array_from_string("",
				SSH_MODULI_SIZES, 0, 228);
		system.fpc_tcon_longint_array_from_string("", SSH_GENERATORS, 0,
				228);
		// Deep-copies into the fields already allocated above, so the field objects keep their
		// identity.
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("SSH Secure Shell", (short) 0))).fpcDeepCopy(SSH_BUFFER_SECURE_SHELL);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("3.2.0 F-Secure SSH Windows Client", (short) 0))).fpcDeepCopy(SSH_BUFFER_FSECURE_CLIENT);
	}
};
