package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHUtils;

import java.util.Date;

/**
 * Unit-level part of the SFTP classes: the extension names of draft-ietf-secsh-filexfer (and the
 * vendor ones the clients and servers speak), SFTP times, ACL strings, and the conversions between
 * the sets the components use and their wire flags.
 */
public final class SBSftpCommon {
	static final String SSH_EXT_NEWLINE_STR = "newline";
	static final String SSH_EXT_NEWLINE_VANDYKE_STR = "newline@vandyke.com";
	static final String SSH_EXT_SUPPORTED_STR = "supported";
	static final String SSH_EXT_SUPPORTED2_STR = "supported2";
	static final String SSH_EXT_VERSIONS_STR = "versions";
	static final String SSH_EXT_VERSION_SELECT_STR = "version-select";
	static final String SSH_EXT_FILENAME_CHARSET_STR = "filename-charset";
	static final String SSH_EXT_FILENAME_TRANSLATION_CONTROL_STR = "filename-translation-control";
	static final String SSH_EXT_TEXTSEEK_STR = "text-seek";
	static final String SSH_EXT_VENDOR_ID_STR = "vendor-id";
	static final String SSH_EXT_CHECK_FILE_STR = "check-file";
	static final String SSH_EXT_CHECK_FILE_NAME_STR = "check-file-name";
	static final String SSH_EXT_CHECK_FILE_HANDLE_STR = "check-file-handle";
	static final String SSH_EXT_SPACE_AVAILABLE_STR = "space-available";
	static final String SSH_EXT_HOME_DIRECTORY_STR = "home-directory";
	static final String SSH_EXT_COPY_FILE_STR = "copy-file";
	static final String SSH_EXT_COPY_DATA_STR = "copy-data";
	static final String SSH_EXT_GET_TEMP_FOLDER_STR = "get-temp-folder";
	static final String SSH_EXT_MAKE_TEMP_FOLDER_STR = "make-temp-folder";
	static final String SSH_EXT_STATVFS_STR = "statvfs@openssh.com";

	public static TByteArrayConst SSH_EXT_NEWLINE;
	public static TByteArrayConst SSH_EXT_NEWLINE_VANDYKE;
	public static TByteArrayConst SSH_EXT_SUPPORTED;
	public static TByteArrayConst SSH_EXT_SUPPORTED2;
	public static TByteArrayConst SSH_EXT_VERSIONS;
	public static TByteArrayConst SSH_EXT_VERSION_SELECT;
	public static TByteArrayConst SSH_EXT_FILENAME_CHARSET;
	public static TByteArrayConst SSH_EXT_FILENAME_TRANSLATION_CONTROL;
	public static TByteArrayConst SSH_EXT_TEXTSEEK;
	public static TByteArrayConst SSH_EXT_VENDOR_ID;
	public static TByteArrayConst SSH_EXT_CHECK_FILE;
	public static TByteArrayConst SSH_EXT_CHECK_FILE_NAME;
	public static TByteArrayConst SSH_EXT_CHECK_FILE_HANDLE;
	public static TByteArrayConst SSH_EXT_SPACE_AVAILABLE;
	public static TByteArrayConst SSH_EXT_HOME_DIRECTORY;
	public static TByteArrayConst SSH_EXT_COPY_FILE;
	public static TByteArrayConst SSH_EXT_COPY_DATA;
	public static TByteArrayConst SSH_EXT_GET_TEMP_FOLDER;
	public static TByteArrayConst SSH_EXT_MAKE_TEMP_FOLDER;
	public static TByteArrayConst SSH_EXT_STATVFS;

	/**
	 * Bits of the attribute sets (TElSftpFileAttributes.getIncludedAttributes, the supported
	 * attributes) and the wire flag of SFTP version 4 and later each stands for. UID and GID share
	 * the version 3 flag 0x02, owner and group the flag 0x80.
	 */
	static final int[][] AttributeFlags = {
		{1, 0x00000001},	// size
		{2, 0x00000080},	// owner
		{4, 0x00000080},	// group
		{8, 0x00000002},	// uid
		{16, 0x00000002},	// gid
		{32, 0x00000004},	// permissions
		{64, 0x00000008},	// access time
		{128, 0x00000020},	// modification time
		{256, 0x00000010},	// creation time
		{512, 0x00000100},	// subsecond times
		{1024, 0x00000200},	// attribute bits
		{2048, 0x00000040},	// ACL
		{4096, 0x80000000},	// extended
		{8192, 0x00008000},	// attribute change time
		{16384, 0x00000400},	// allocation size
		{32768, 0x00000800},	// text hint
		{65536, 0x00001000},	// mime type
		{131072, 0x00002000},	// link count
		{262144, 0x00004000}	// untranslated name
	};

	/**
	 * Bits of an open-modes set and their SSH_FXF_* flag of version 5 and later. Read and write
	 * are desired-access bits there, not open flags, and have no entry; the create, truncate,
	 * exclusive and open-or-create modes together are the three disposition bits.
	 */
	static final int[][] OpenModeFlags = {
		{4, 0x00000008},	// append data
		{256, 0x00000010},	// append data atomically
		{64, 0x00000020},	// text mode
		{512, 0x00000400},	// do not follow symbolic links
		{1024, 0x00000800}	// delete on close
	};

	static final int OpenModeDispositions = 8 | 16 | 32 | 128;

	static final int SSH_FXF_ACCESS_DISPOSITION = 0x00000007;

	/**
	 * Bits of an open-access (lock) set and their SSH_FXF_BLOCK_* flag: read, write, delete,
	 * advisory.
	 */
	static final int[][] OpenAccessFlags = {
		{1, 0x00000040},
		{2, 0x00000080},
		{4, 0x00000100},
		{8, 0x00000200}
	};

	static {
		SSH_EXT_NEWLINE = TByteArrayConst.assign(SSH_EXT_NEWLINE_STR);
		SSH_EXT_NEWLINE_VANDYKE = TByteArrayConst.assign(SSH_EXT_NEWLINE_VANDYKE_STR);
		SSH_EXT_SUPPORTED = TByteArrayConst.assign(SSH_EXT_SUPPORTED_STR);
		SSH_EXT_SUPPORTED2 = TByteArrayConst.assign(SSH_EXT_SUPPORTED2_STR);
		SSH_EXT_VERSIONS = TByteArrayConst.assign(SSH_EXT_VERSIONS_STR);
		SSH_EXT_VERSION_SELECT = TByteArrayConst.assign(SSH_EXT_VERSION_SELECT_STR);
		SSH_EXT_FILENAME_CHARSET = TByteArrayConst.assign(SSH_EXT_FILENAME_CHARSET_STR);
		SSH_EXT_FILENAME_TRANSLATION_CONTROL = TByteArrayConst.assign(SSH_EXT_FILENAME_TRANSLATION_CONTROL_STR);
		SSH_EXT_TEXTSEEK = TByteArrayConst.assign(SSH_EXT_TEXTSEEK_STR);
		SSH_EXT_VENDOR_ID = TByteArrayConst.assign(SSH_EXT_VENDOR_ID_STR);
		SSH_EXT_CHECK_FILE = TByteArrayConst.assign(SSH_EXT_CHECK_FILE_STR);
		SSH_EXT_CHECK_FILE_NAME = TByteArrayConst.assign(SSH_EXT_CHECK_FILE_NAME_STR);
		SSH_EXT_CHECK_FILE_HANDLE = TByteArrayConst.assign(SSH_EXT_CHECK_FILE_HANDLE_STR);
		SSH_EXT_SPACE_AVAILABLE = TByteArrayConst.assign(SSH_EXT_SPACE_AVAILABLE_STR);
		SSH_EXT_HOME_DIRECTORY = TByteArrayConst.assign(SSH_EXT_HOME_DIRECTORY_STR);
		SSH_EXT_COPY_FILE = TByteArrayConst.assign(SSH_EXT_COPY_FILE_STR);
		SSH_EXT_COPY_DATA = TByteArrayConst.assign(SSH_EXT_COPY_DATA_STR);
		SSH_EXT_GET_TEMP_FOLDER = TByteArrayConst.assign(SSH_EXT_GET_TEMP_FOLDER_STR);
		SSH_EXT_MAKE_TEMP_FOLDER = TByteArrayConst.assign(SSH_EXT_MAKE_TEMP_FOLDER_STR);
		SSH_EXT_STATVFS = TByteArrayConst.assign(SSH_EXT_STATVFS_STR);
	}

	/**
	 * An SFTP time (seconds since 1970-01-01 UTC, and nanoseconds taken as unsigned) as a date;
	 * the date keeps whole milliseconds.
	 */
	public static Date encodeSFTPTime(long Seconds, int NSeconds) {
		return new Date(Seconds * 1000L + (NSeconds & 0xFFFFFFFFL) / 1000000L);
	}

	/**
	 * Splits a date into SFTP seconds and nanoseconds; times before 1970 keep a nanosecond part
	 * from 0 to 999999999.
	 */
	public static void decodeSFTPTime(Date Value, long[] Seconds, int[] NSeconds) {
		long ms = Value.getTime();
		Seconds[0] = Math.floorDiv(ms, 1000L);
		NSeconds[0] = (int) (Math.floorMod(ms, 1000L) * 1000000L);
	}

	/**
	 * Puts a new attribute set with no attributes included into Attributes[0]: the server applies
	 * its own defaults. The caller frees it.
	 */
	public static void writeDefaultAttributes(TElSftpFileAttributes[] Attributes) {
		Attributes[0] = new TElSftpFileAttributes();
	}

	/**
	 * The ACL string of SFTP version 6: acl-flags, ace-count, then each ACE as type, flags, mask
	 * and who.
	 */
	public static byte[] writeACL(TElSftpFileAttributes Attributes) {
		int I = 0;
		TSBSftpACE ACE = null;
		byte[][] Parts = new byte[2 + Attributes.getACECount() * 4][];
		Parts[0] = SBUtils.getBytes32(Attributes.getACLFlags());
		Parts[1] = SBUtils.getBytes32(Attributes.getACECount());
		for (I = 0; I <= Attributes.getACECount() - 1; I++) {
			ACE = Attributes.getACE(I);
			Parts[2 + I * 4] = SBUtils.getBytes32(ACE.getACEType());
			Parts[3 + I * 4] = SBUtils.getBytes32(ACE.getACEFlags());
			Parts[4 + I * 4] = SBUtils.getBytes32(ACE.getACEMask());
			Parts[5 + I * 4] = SBSSHUtils.writeString(ACE.getWho(), false);
		}
		return SBUtils.sbConcatMultipleArrays(Parts);
	}

	/**
	 * Reads an ACL string written by writeACL into Attributes: the ACL flags and one ACE per entry,
	 * added after those it already holds. A count that the buffer cannot hold is rejected.
	 */
	public static void readACL(TElSftpFileAttributes Attributes, byte[] ACL) {
		int Size = ACL == null ? 0 : ACL.length;
		int Index = 0;
		int Count = 0;
		int I = 0;
		TSBSftpACE ACE = null;
		Attributes.setACLFlags(SBSSHUtils.readLength(ACL, Index, Size));
		Index += 4;
		Count = SBSSHUtils.readLength(ACL, Index, Size);
		Index += 4;
		// each ACE takes at least 16 bytes: three uint32 values and an empty who string
		if ((Count < 0) || (Count > (Size - Index) / 16)) {
			throw new EElSFTPError("Invalid Packet");
		}
		for (I = 0; I <= Count - 1; I++) {
			ACE = Attributes.getACE(Attributes.addACE());
			ACE.setACEType(SBSSHUtils.readLength(ACL, Index, Size));
			ACE.setACEFlags(SBSSHUtils.readLength(ACL, Index + 4, Size));
			ACE.setACEMask(SBSSHUtils.readLength(ACL, Index + 8, Size));
			ACE.setWho(SBSSHUtils.readBuffer(ACL, Index + 12, Size));
			Index += 16 + ACE.getWho().length;
		}
	}

	static int toFlags(int[][] Table, int Value) {
		int result = 0;
		for (int[] Pair : Table) {
			if ((Value & Pair[0]) != 0) {
				result |= Pair[1];
			}
		}
		return result;
	}

	static int fromFlags(int[][] Table, int Flags) {
		int result = 0;
		for (int[] Pair : Table) {
			if ((Flags & Pair[1]) != 0) {
				result |= Pair[0];
			}
		}
		return result;
	}

	/**
	 * An attribute set as the SSH_FILEXFER_ATTR_* flags (supported-attribute-mask).
	 */
	public static int attributesToUInt32(int Attributes) {
		return toFlags(AttributeFlags, Attributes);
	}

	public static int uInt32ToAttributes(int Flags) {
		return fromFlags(AttributeFlags, Flags);
	}

	/**
	 * An open-modes set as SSH_FXF_* flags (supported-open-flags of version 5 and later); any of
	 * the create, truncate, exclusive and open-or-create modes sets all disposition bits.
	 */
	public static int fileOpenModesToUInt32(int Modes) {
		int result = toFlags(OpenModeFlags, Modes);
		if ((Modes & OpenModeDispositions) != 0) {
			result |= SSH_FXF_ACCESS_DISPOSITION;
		}
		return result;
	}

	public static int uInt32ToFileOpenModes(int Flags) {
		int result = fromFlags(OpenModeFlags, Flags);
		if ((Flags & SSH_FXF_ACCESS_DISPOSITION) != 0) {
			result |= OpenModeDispositions;
		}
		return result;
	}

	/**
	 * An open-access (lock) set as SSH_FXF_BLOCK_* flags, as the block request and
	 * supported-open-flags carry them.
	 */
	public static int fileOpenAccessToUInt32(int Access) {
		return toFlags(OpenAccessFlags, Access);
	}

	public static int uInt32ToFileOpenAccess(int Flags) {
		return fromFlags(OpenAccessFlags, Flags);
	}

	/**
	 * Rename flags of version 6: overwrite 1, atomic 2, native 4; the set uses the same bits.
	 */
	public static int renameFlagsToUInt32(int Flags) {
		return Flags & 7;
	}

	public static int uInt32ToRenameFlags(int Flags) {
		return Flags & 7;
	}

	public static byte textHintToByte(TSBSftpTextHint Hint) {
		return (byte) Hint.fpcOrdinal();
	}

	/**
	 * Values other than 0 to 3 are read as a guessed binary file.
	 */
	public static TSBSftpTextHint byteToTextHint(byte Value) {
		if ((Value & 0xFF) > 3) {
			return TSBSftpTextHint.thGuessedBinary;
		}
		return TSBSftpTextHint.values()[Value & 0xFF];
	}

	public static byte realPathControlToByte(TSBSftpRealpathControl Control) {
		return (byte) (Control.fpcOrdinal() + 1);
	}

	/**
	 * Values other than 1 to 3 are read as no check, the default of a request without a control
	 * byte.
	 */
	public static TSBSftpRealpathControl byteToRealPathControl(byte Value) {
		switch (Value & 0xFF) {
			case 2:
				return TSBSftpRealpathControl.rcStatIf;
			case 3:
				return TSBSftpRealpathControl.rcStatAlways;
			default:
				return TSBSftpRealpathControl.rcNoCheck;
		}
	}
}
