/*
 * Runs the SFTP side of one SSH session: when a client asks for the sftp subsystem, it builds a
 * protocol handler, points each request event of that handler at a doSftp method below, and copies
 * protocol versions and filename charset from the owning FSFTPServer. Most doSftp methods look up
 * the matching user event on FSFTPServer; when it has no code assigned they answer themselves,
 * through the session's file system adapter or with an 'Unsupported' status, and otherwise they
 * pass the request on with this thread as sender. Results go back through holder objects for
 * status code, comment and other outputs. The adapter is created lazily by getFSAdapter, rooted at
 * the user's or the server's base directory, and freed in Destroy. Requests that change files are
 * refused through checkReadOnly when the server is read-only.
 */
package ObnoRix.SFTPServer;

import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElUsers;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileSeekOrigin;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.TElSFTPServerCloseHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCopyRemoteDataEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCopyRemoteFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateHardLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateSymLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindCloseEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindFirstEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindNextEvent;
import ObnoRix.SFTPCommon.TElSFTPServerOpenFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReadEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReadSymLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRemoveEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRenameFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAbsolutePathEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAttributes2Event;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAttributesEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestFileHashByHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestFileHashEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestHomeDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestStatVFSEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReturnPathEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSendVendorIDEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSetAttributes2Event;
import ObnoRix.SFTPCommon.TElSFTPServerSetAttributesEvent;
import ObnoRix.SFTPCommon.TElSFTPServerTextSeekEvent;
import ObnoRix.SFTPCommon.TElSFTPServerWriteEvent;
import ObnoRix.SFTPCommon.TElSftpCheckFileExtension;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpFileType;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHServer.TElSSHSubsystemThread;
import ObnoRix.SSHServer.TElSSHUser;
import ObnoRix.SSHServer.TElSimpleSSHServerSessionThread;

import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleSFTPServerSessionThread extends TElSimpleSSHServerSessionThread
{
	/**
	 * Per-session adapter, built on the first getFSAdapter call and freed in Destroy; it stays
	 * null until that first call, so code that reads the field directly can see null.
	 */
	protected TElCustomFileSystemAdapter FFSAdapter;
	/**
	 * Owning server component that supplies settings (read-only flag, base directory, default
	 * owner and group, versions, charset) and the user event handlers; nearly every method
	 * dereferences it, so setSFTPServer must run before requests are served.
	 */
	protected TElSimpleSFTPServer FSFTPServer;
	/**
	 * Three-letter month names indexed 0 to 11; craftUnixDate looks them up by month number minus
	 * one.
	 */
	static String[] MonthStrings;
	
	static
	{
		MonthStrings = new String[12];
		MonthStrings[0] = "Jan";
		MonthStrings[1] = "Feb";
		MonthStrings[2] = "Mar";
		MonthStrings[3] = "Apr";
		MonthStrings[4] = "May";
		MonthStrings[5] = "Jun";
		MonthStrings[6] = "Jul";
		MonthStrings[7] = "Aug";
		MonthStrings[8] = "Sep";
		MonthStrings[9] = "Oct";
		MonthStrings[10] = "Nov";
		MonthStrings[11] = "Dec";
	}
	
	/**
	 * Hashes a byte range of an open handle for the check-file extension and stores one digest per
	 * block in Reply. It returns false for an algorithm name outside the six handled, for a range
	 * longer than the data after StartOffset, or on a read error; Reply is then untouched or
	 * partly filled. The seek and the reads move the handle's position.
	 */
	protected final boolean calculateFileHash(TObject Handle, TElSftpCheckFileExtension Ext, TElSftpCheckFileReply Reply)
	{
		boolean result;
		TSBInteger ErrCode = new TSBInteger();
		String Alg = "";
		byte[] Buf = new byte[0];
		TElHashFunction HashFunc = null;
		int HashAlg = 0;
		int I = 0;
		int BlockCount = 0;
		int BufSz = 0;
		long DataAvail = 0, ProcessData = 0, BlockSize = 0, CurBlock = 0;
		result = false;
		Alg = Ext.getHashAlgorithms();
		// only the first algorithm of a comma-separated list is used
		if (SBStrUtils.sbPos(AnsistringClass.CreateFromLiteralStringBytes(",", (short)0), system.fpc_unicodestr_to_ansistr(Alg, (short)0)) >= 1)
			Alg = SBStrUtils.stringSubstring(Alg, (1), ((SBStrUtils.sbPos(AnsistringClass.CreateFromLiteralStringBytes(",", (short)0), system.fpc_unicodestr_to_ansistr(Alg, (short)0)) - 1)));
		// Any name outside these six returns false before a hash object exists, so the try and
		// finally below are never entered for it.
		if (system.fpc_unicodestr_compare_equal(Alg, "md5") == 0)
			HashAlg = 28930;
		else
			if (system.fpc_unicodestr_compare_equal(Alg, "sha1") == 0)
				HashAlg = 28929;
			else
				if (system.fpc_unicodestr_compare_equal(Alg, "sha256") == 0)
					HashAlg = 28932;
				else
					if (system.fpc_unicodestr_compare_equal(Alg, "sha512") == 0)
						HashAlg = 28934;
					else
						if (system.fpc_unicodestr_compare_equal(Alg, "sha224") == 0)
							HashAlg = 28935;
						else
							if (system.fpc_unicodestr_compare_equal(Alg, "sha384") == 0)
								HashAlg = 28933;
							else
								return result;
		// Created before the try, so the finally block always has an object to free.
		HashFunc = new TElHashFunction(HashAlg, null);
		try
		{
			// The start offset is absolute. DataAvail is measured from the position actually
			// reached: a 10000-byte file with offset 4000 gives 6000 available.
			getFSAdapter().fileSeek(Handle, Ext.getStartOffset(), TSBFileSeekOrigin.sfsoBegin);
			long Position = getFSAdapter().fileGetPosition(Handle);
			DataAvail = (getFSAdapter().fileGetSize(Handle) - Position);
			ProcessData = Ext.getDataLength();
			// A data length of 0 means everything from the start offset to the end of the file.
			if (ProcessData == 0)
				ProcessData = DataAvail;
			// A requested length beyond the available bytes leaves result false without touching
			// Reply; size 10000, offset 4000 and length 7000 give 6000 available and fail.
			if (DataAvail >= ProcessData)
			{
				// The mask reads the 32-bit block size as unsigned, so a value with the top bit
				// set becomes a large positive long, not a negative one.
				BlockSize = Ext.getBlockSize() & 0xFFFFFFFFL;
				if (BlockSize == 0)
					BlockSize = ProcessData;
				// Rounds up: a 100000-byte range with 32768-byte blocks gives (100000+32767)/32768
				// = 4 blocks, the last covering 1696 bytes. BlockSize can only be zero here when
				// the range itself is empty.
				BlockCount = BlockSize == 0 ? 0 : (int)((ProcessData + BlockSize - 1) / BlockSize);
				// From here DataAvail counts the bytes of the range not yet read, which drives the
				// last-block shrink below.
				DataAvail = ProcessData;
				Reply.setHashAlgorithm(HashAlg);
				// Hashes from any earlier use of Reply are dropped, so the list holds only the
				// digests of this range.
				Reply.getHashes().clear();
				// An empty range hashed as one block yields a single digest of no data.
				if (BlockSize == 0)
					Reply.getHashes().add(HashFunc.finish());
				{
					byte[][] _buf_ = new byte[][] { Buf };
					// All reads go through a fixed 16384-byte buffer, whatever the block size.
					SBUtils.setLength(_buf_, 16384);
					Buf = _buf_[0];
				}
				I = 0;
				for (int __end = (BlockCount - 1); I <= __end; I++)
				{
					CurBlock = 0;
					// Shrinks the block to the bytes left in the requested range. The smaller size
					// stays in effect for any later iterations.
					if (DataAvail < BlockSize)
						BlockSize = DataAvail;
					// Reads one block in buffer-sized chunks; a 32768-byte block takes two reads
					// of 16384.
					while (CurBlock < BlockSize)
					{
						BufSz = 16384;
						if (BufSz > (BlockSize - CurBlock))
							BufSz = (int)(BlockSize - CurBlock);
						// fileRead may return fewer bytes than asked for; the counters advance by
						// the count it actually returned.
						BufSz = getFSAdapter().fileRead(Handle, Buf, 0, BufSz, ErrCode);
						// A read error abandons the hash with false; the finally block still frees
						// the hash object.
						if (TSBInteger.not_equal(ErrCode, 0))
							return false;
						CurBlock += BufSz;
						DataAvail -= BufSz;
						HashFunc.update(Buf, 0, BufSz);
						// A digest is added exactly when the block is complete, and the reset
						// makes the next block start from an empty hash state.
						if (CurBlock >= BlockSize)
						{
							Reply.getHashes().add(HashFunc.finish());
							HashFunc.reset();
						}
					}
				}
				result = true;
			}
		}
		finally
		{
			{
				// Runs on normal return, on the early return after a read error, and when the
				// adapter throws.
				Object[] _obj_ = new Object[] { HashFunc };
				SBUtils.freeAndNil(_obj_);
				HashFunc = (TElHashFunction)_obj_[0];
			}
		}
		return result;
	}
	
	/**
	 * Called before the user event lookup in each handler that changes files, so the read-only
	 * flag also overrides user handlers. When the server is read-only it fills status 12 with
	 * 'Permission denied' and returns true, and the caller returns at once; otherwise it leaves
	 * both holders untouched.
	 */
	protected final boolean checkReadOnly(TSBInteger ErrCode, TSBString ErrComment)
	{
		boolean result;
		result = false;
		if (!FSFTPServer.getReadOnly())
			return false;
		TSBInteger.assign(12).fpcDeepCopy(ErrCode);
		TSBString.assign("Permission denied").fpcDeepCopy(ErrComment);
		result = true;
		return result;
	}
	
	/**
	 * Translates the client's open flags into the adapter's mode bits. Bits 1, 2 and 16 pass
	 * through, bits 4 and 8 swap places, and any other bit is dropped; for example 1|4 = 5 becomes
	 * 1|8 = 9, and 2|8 = 10 becomes 2|4 = 6.
	 */
	protected final int convertSftpMode(int Modes)
	{
		int result;
		result = 0;
		if ((Modes & 1) != 0)
			result |= 1;
		if ((Modes & 2) != 0)
			result |= 2;
		if ((Modes & 4) != 0)
			result |= 8;
		if ((Modes & 8) != 0)
			result |= 4;
		if ((Modes & 16) != 0)
			result |= 16;
		return result;
	}
	
	/**
	 * Picks the share mode from bit 1 of the access value: clear gives ssmDenyWrite, set gives
	 * ssmExclusive.
	 */
	protected final TSBFileShareMode convertSftpAccess(int Access)
	{
		TSBFileShareMode result;
		result = TSBFileShareMode.ssmExclusive;
		if ((Access & 1) == 0)
			result = TSBFileShareMode.ssmDenyWrite;
		else
			result = TSBFileShareMode.ssmExclusive;
		return result;
	}
	
	// maps file system adapter error codes to SFTP status codes
	protected final int convertSftpError(int ErrCode)
	{
		int result;
		int I = 0;
		result = 0;
		I = ErrCode;
		// Zero stays zero, so success passes through unchanged. Negative codes and any positive
		// code not listed both become 4, the same value the read and write handlers use for a
		// generic failure.
		if (I >= 0)
		{
			if (I == 0)
				result = 0;
			else
				switch (I)
				{
					case SBCustomFSAdapter.SB_VFS_ERROR_FILE_NOT_FOUND:
						result = 2;
						break;
					case SBCustomFSAdapter.SB_VFS_ERROR_PATH_NOT_FOUND:
						result = 10;
						break;
					case SBCustomFSAdapter.SB_VFS_ERROR_ACCESS_DENIED:
						result = 3;
						break;
					case SBCustomFSAdapter.SB_VFS_ERROR_WRITE_PROTECT:
						result = 12;
						break;
					case 103447:
						result = 28;
						break;
					case SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED:
						result = 8;
						break;
					case SBCustomFSAdapter.SB_VFS_ERROR_INVALID_PARAMETER:
						result = 23;
						break;
					case 104536:
						result = 13;
						break;
					default:
						result = 4;
						break;
				}
		}
		else
			result = 4;
		return result;
	}
	
	/**
	 * Builds one listing entry from a single source entry: the plain name, the ls-style line from
	 * fillSftpFileLongName, and the attributes from fillSftpFileAttribs.
	 */
	protected final void fillSftpFileInfo(TElVFSEntryInformation SrcInfo, TElSftpFileInfo DstInfo)
	{
		DstInfo.setName(SrcInfo.getName());
		DstInfo.setLongName(fillSftpFileLongName(SrcInfo));
		fillSftpFileAttribs(SrcInfo, DstInfo.getAttributes());
	}
	
	/**
	 * Rebuilds the attributes from scratch. Read is granted to user, group and other for every
	 * entry, write only to regular files on a writable server, and nothing here grants execute.
	 * Allocation size equals size, UID and GID are 0 with the server's default owner and group
	 * names, and the included-attributes mask is set last as one fixed value.
	 */
	protected final void fillSftpFileAttribs(TElVFSEntryInformation SrcInfo, TElSftpFileAttributes DstAttrs)
	{
		// DstAttrs may hold the previous entry of a listing; its permissions are not kept
		DstAttrs.setPermissions(0);
		DstAttrs.setDirectory(false);
		DstAttrs.clearACEs();
		DstAttrs.setSize(SrcInfo.getSize());
		DstAttrs.setAllocationSize(SrcInfo.getSize());
		DstAttrs.setUserRead(true);
		DstAttrs.setGroupRead(true);
		DstAttrs.setOtherRead(true);
		// Maps the ordinal of the adapter's file type. Ordinal 2 is the only case that sets the
		// directory flag and changes the type bits of the permissions.
		switch (SrcInfo.getFileType().fpcOrdinal())
		{
			case 0:
				DstAttrs.setFileType(TSBSftpFileType.ftUnknown);
				break;
			case 1:
				DstAttrs.setFileType(TSBSftpFileType.ftFile);
				break;
			case 2:
				DstAttrs.setDirectory(true);
				DstAttrs.setFileType(TSBSftpFileType.ftDirectory);
				// directory type bits (040000 octal) in place of the file's, keeping the read bits
				DstAttrs.setPermissions((DstAttrs.getPermissions() & 0x0FFF) | 16384);
				break;
			case 3:
				DstAttrs.setFileType(TSBSftpFileType.ftSymblink);
				break;
			default:
				DstAttrs.setFileType(TSBSftpFileType.ftUnknown);
		}
		if (!FSFTPServer.getReadOnly())
		{
			// Directories and links get no write bits, even on a writable server.
			if (SrcInfo.getFileType().fpcOrdinal() == 1)
			{
				DstAttrs.setUserWrite(true);
				DstAttrs.setGroupWrite(true);
				DstAttrs.setOtherWrite(true);
			}
		}
		DstAttrs.setMTime(SrcInfo.getDateModified());
		DstAttrs.setCTime(SrcInfo.getDateCreated());
		DstAttrs.setATime(SrcInfo.getDateAccessed());
		DstAttrs.setUntranslatedName(SrcInfo.getName());
		DstAttrs.setUID(0);
		DstAttrs.setGID(0);
		DstAttrs.setOwner(SBUtils.bytesOfString(FSFTPServer.FDefaultOwnerUsername));
		DstAttrs.setGroup(SBUtils.bytesOfString(FSFTPServer.FDefaultOwnerGroup));
		DstAttrs.setIncludedAttributes(262655);
	}
	
	/**
	 * Produces an ls -l style line whose execute slots are always '-'. For a writable 1234-byte
	 * regular file with owner 'user1' and group 'grp', it starts '-rw-rw-rw-   1 user1    grp
	 * 1234 ', followed by the date text from craftUnixDate, a space and the name.
	 */
	protected final String fillSftpFileLongName(TElVFSEntryInformation SrcInfo)
	{
		String result = "";
		String RU = "", RG = "", RO = "";
		String Tok = "";
		if (SrcInfo.getFileType().fpcOrdinal() != 2)
			result = "-";
		else
			result = "d";
		{
			RO = "r";
			RG = "r";
			RU = "r";
		}
		// Write bits appear only when bit 1 of the entry's attributes is clear and the server is
		// writable. Unlike fillSftpFileAttribs, this also applies to directories.
		if ((SrcInfo.getAttributes() & 1) != 1 && !FSFTPServer.getReadOnly())
		{
			RU += "w";
			RG += "w";
			RO += "w";
		}
		else
		{
			RU += "-";
			RG += "-";
			RO += "-";
		}
		RU += "-";
		RG += "-";
		RO += "-";
		result = result + RU + RG + RO + " ";
		result += "  1 ";
		Tok = SrcInfo.getOwnerName();
		// An entry without an owner falls back to the server default. Owner names longer than 8
		// characters are cut, while the group name is padded but never cut.
		if (Tok == null || Tok.length() == 0)
			Tok = FSFTPServer.FDefaultOwnerUsername;
		result += SBStrUtils.stringPadRight(SBStrUtils.stringSubstring(Tok, 1, (8)), ' ', 8);
		result += " ";
		result += SBStrUtils.stringPadRight(FSFTPServer.FDefaultOwnerGroup, ' ', 8);
		result += " ";
		// A size wider than 8 digits is not cut, so it pushes the following columns to the right.
		Tok = SBStrUtils.intToStr(SrcInfo.getSize());
		result += SBStrUtils.stringPadLeft(Tok, ' ', 8);
		result += " ";
		result += craftUnixDate(SrcInfo.getDateModified());
		result += " ";
		result += SrcInfo.getName();
		return result;
	}
	
	// entries within the last half year show the time, older or future ones the year
	public static final String craftUnixDate(Date D)
	{
		String result = "";
		int DY = 0, DM = 0, DD = 0;
		int TH = 0, TM = 0, TS = 0, TMS = 0;
		try
		{
			short[] shortTemp1 = new short[1];
			short[] shortTemp2 = new short[1];
			short[] shortTemp3 = new short[1];
			short[] shortTemp4 = new short[1];
			short[] shortTemp5 = new short[1];
			short[] shortTemp6 = new short[1];
			short[] shortTemp7 = new short[1];
			// decodeDateTime fills the year, month, day, hour, minute, second and millisecond
			// holders in that order; only the first five appear in the text.
			SBStrUtils.decodeDateTime(D, shortTemp1, shortTemp2, shortTemp3, shortTemp4, shortTemp5, shortTemp6, shortTemp7);
			DY = shortTemp1[0] & 0xFFFF;
			DM = shortTemp2[0] & 0xFFFF;
			DD = shortTemp3[0] & 0xFFFF;
			TH = shortTemp4[0] & 0xFFFF;
			TM = shortTemp5[0] & 0xFFFF;
			TS = shortTemp6[0] & 0xFFFF;
			TMS = shortTemp7[0] & 0xFFFF;
			// Months 1 to 12 index MonthStrings 0 to 11; a month outside that range throws, and
			// the catch returns the fixed fallback. Day 5 is padded to ' 5'.
			result = MonthStrings[DM - 1];
			result += " ";
			result += SBStrUtils.stringPadLeft(SBStrUtils.intToStr(DD), ' ', 2);
			result += " ";
			// The year is shown when D is not after now minus 180 days, or not before now plus one
			// day, so a time up to one day ahead still shows hour and minute. The year is padded
			// on the right to 5 characters, the width of 'HH:MM'.
			if (!SBUtils.dateTimeAfter(D, SBUtils.dateTimeAddDays(SBUtils.utcNow(), -180)) || !SBUtils.dateTimeBefore(D, SBUtils.dateTimeAddDays(SBUtils.utcNow(), 1)))
				result += SBStrUtils.stringPadRight(SBStrUtils.intToStr(DY), ' ', 5);
			else
			{
				// Hour and minute are zero-padded, so 9:05 prints '09:05'.
				result += SBStrUtils.stringPadLeft(SBStrUtils.intToStr(TH), '0', 2);
				result += ":";
				result += SBStrUtils.stringPadLeft(SBStrUtils.intToStr(TM), '0', 2);
			}
		}
		catch (Throwable e)
		{
			// Any exception while decoding or formatting gives this fixed text in the same column
			// layout.
			result = "Jan  1  1970";
		}
		return result;
	}
	
	/**
	 * Appends a directory entry named DirName to List, taking attributes and times from Path
	 * itself for '.' and from its parent for '..'. Name and full name are both the bare DirName.
	 * An exception during the lookup is swallowed, and the entry is still added with whatever had
	 * been set on it before the failure.
	 */
	protected final void addArtificialDirectoryEntry(TElVFSEntryInformationList List, String Path, String DirName)
	{
		String Sep = "";
		{
			TElVFSEntryInformation Item = null;
			TElVFSEntryInformation EntryInfo = null;
			Item = new TElVFSEntryInformation();
			Item.setFileType(TSBFileType.sftDirectory);
			Item.setName(DirName);
			Item.setFullName(DirName);
			Item.setSize(0);
			try
			{
				// Adds a separator only when Path has no trailing slash or backslash, so 'dir' and
				// 'dir/' both give 'dir/..'.
				Sep = SBStrUtils.stringEndsWith(Path, "/") || SBStrUtils.stringEndsWith(Path, "\\") ? "" : "/";
				EntryInfo = new TElVFSEntryInformation();
				try
				{
					if (system.fpc_unicodestr_compare_equal(DirName, ".") == 0)
						getFSAdapter().getEntryInformation(Path, EntryInfo);
					else
						if (system.fpc_unicodestr_compare_equal(DirName, "..") == 0)
						{
							// The adapter refuses the ".." of its base directory, which is then
							// that directory itself.
							if (getFSAdapter().getEntryInformation(("" + (Path) + (Sep) + ("..")), EntryInfo) != 0)
								getFSAdapter().getEntryInformation(Path, EntryInfo);
						}
					// Copied whatever getEntryInformation returned; for '.' its status is not
					// checked, so EntryInfo may hold only what the adapter left in it.
					Item.setAttributes(EntryInfo.getAttributes());
					Item.setDateAccessed(EntryInfo.getDateAccessed());
					Item.setDateCreated(EntryInfo.getDateCreated());
					Item.setDateModified(EntryInfo.getDateModified());
				}
				finally
				{
					{
						Object[] _obj_ = new Object[] { EntryInfo };
						SBUtils.freeAndNil(_obj_);
						EntryInfo = (TElVFSEntryInformation)_obj_[0];
					}
				}
			}
			catch (Throwable e)
			{
				;
			}
			// Outside the try, so a failed lookup never drops the entry.
			List.add(Item);
		}
	}
	
	/**
	 * Forwards session open only when the user event has code; the protocol server's Sender is
	 * replaced by this thread, and doSftpClose below follows the same pattern.
	 */
	protected final void doSftpOpen(TObject Sender)
	{
		if (((TNotifyEvent)FSFTPServer.getOnSFTPOpen()).method.code != null)
			((TNotifyEvent)FSFTPServer.getOnSFTPOpen()).invoke(this);
	}
	
	protected final void doSftpClose(TObject Sender)
	{
		if (((TNotifyEvent)FSFTPServer.getOnSFTPClose()).method.code != null)
			((TNotifyEvent)FSFTPServer.getOnSFTPClose()).invoke(this);
	}
	
	/**
	 * With no user event, the adapter closes the handle and success is reported without any status
	 * from fileClose.
	 */
	protected final void doSftpCloseHandle(TObject Sender, TObject Data, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerCloseHandleEvent)FSFTPServer.getOnSFTPCloseHandle()).method.code == null)
		{
			getFSAdapter().fileClose(Data);
			TSBInteger.assign(0).fpcDeepCopy(ErrCode);
		}
		else
			((TElSFTPServerCloseHandleEvent)FSFTPServer.getOnSFTPCloseHandle()).invoke(this, Data, ErrCode, ErrComment);
	}
	
	/**
	 * The default creates the directory through the adapter and ignores Attributes.
	 */
	protected final void doSftpCreateDirectory(TObject Sender, String Path, TElSftpFileAttributes Attributes, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerCreateDirectoryEvent)FSFTPServer.getOnSFTPCreateDirectory()).method.code == null)
			TSBInteger.assign(convertSftpError(getFSAdapter().directoryMake(Path))).fpcDeepCopy(ErrCode);
		else
			((TElSFTPServerCreateDirectoryEvent)FSFTPServer.getOnSFTPCreateDirectory()).invoke(this, Path, Attributes, ErrCode, ErrComment);
	}
	
	/**
	 * Frees the search record that doSftpFindFirst stored in Data; after this, the record must not
	 * reach doSftpFindNext.
	 */
	protected final void doSftpFindClose(TObject Sender, TObject Data, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerFindCloseEvent)FSFTPServer.getOnSFTPFindClose()).method.code == null)
		{
			((TElSimpleSSHsftpSearchRec)(Data)).Free();
			TSBInteger.assign(0).fpcDeepCopy(ErrCode);
		}
		else
			((TElSFTPServerFindCloseEvent)FSFTPServer.getOnSFTPFindClose()).invoke(this, Data, ErrCode, ErrComment);
	}
	
	/**
	 * The default reads every entry of Path at once with mask '*.*', appends '.' and '..' after
	 * them, returns the first item right away, and stores the list in a search record whose cursor
	 * starts at 1. With three real entries, the client gets item 0 now, then items 1 to 4 (two
	 * real entries, '.', '..') from doSftpFindNext, then the end status.
	 */
	protected final void doSftpFindFirst(TObject Sender, String Path, TSBObject Data, TElSftpFileInfo Info, TSBInteger ErrCode, TSBString ErrComment)
	{
		{
			TElVFSEntryInformationList Res = null;
			if (((TElSFTPServerFindFirstEvent)FSFTPServer.getOnSFTPFindFirst()).method.code == null)
			{
				Res = new TElVFSEntryInformationList();
				TSBInteger.assign(convertSftpError(getFSAdapter().enumDirectoryEntries(Path, "*.*", false, Res))).fpcDeepCopy(ErrCode);
				// On an enumeration error, Data.value is not assigned and Info is not filled; only
				// the status reaches the client.
				if (TSBInteger.equal(ErrCode, 0))
				{
					addArtificialDirectoryEntry(Res, Path, ".");
					addArtificialDirectoryEntry(Res, Path, "..");
					// Item 0 exists even for an empty directory, because the two artificial
					// entries were just added.
					fillSftpFileInfo(Res.getItem(0), Info);
					Data.value = new TElSimpleSSHsftpSearchRec();
					((TElSimpleSSHsftpSearchRec)(Data.value)).setInfoList(Res);
					((TElSimpleSSHsftpSearchRec)(Data.value)).setCurrent(1);
				}
			}
			else
				((TElSFTPServerFindFirstEvent)FSFTPServer.getOnSFTPFindFirst()).invoke(this, Path, Data, Info, ErrCode, ErrComment);
		}
	}
	
	/**
	 * Walks the search record's cursor: a null Data gives status 4, a cursor at or past the count
	 * gives status 1, and otherwise the entry at the cursor fills Info and the cursor moves up by
	 * one.
	 */
	protected final void doSftpFindNext(TObject Sender, TObject Data, TElSftpFileInfo Info, TSBInteger ErrCode, TSBString ErrComment)
	{
		{
			TElSimpleSSHsftpSearchRec Rec = null;
			if (((TElSFTPServerFindNextEvent)FSFTPServer.getOnSFTPFindNext()).method.code == null)
				if (Data == null)
					TSBInteger.assign(4).fpcDeepCopy(ErrCode);
				else
				{
					Rec = (TElSimpleSSHsftpSearchRec)(Data);
					if (Rec.getCurrent() >= Rec.getInfoList().getCount())
						TSBInteger.assign(1).fpcDeepCopy(ErrCode);
					else
					{
						fillSftpFileInfo(Rec.getInfoList().getItem(Rec.getCurrent()), Info);
						Rec.setCurrent(Rec.getCurrent() + 1);
					}
				}
			else
				((TElSFTPServerFindNextEvent)FSFTPServer.getOnSFTPFindNext()).invoke(this, Data, Info, ErrCode, ErrComment);
		}
	}
	
	/**
	 * After convertSftpMode, any of bits 2, 4, 8 or 16 counts as a write and is refused on a
	 * read-only server. Modes 1 stays 1 and passes, while 1|16 gives 17 and is refused.
	 */
	protected final void doSftpOpenFile(TObject Sender, String Path, int Modes, int Access, int DesiredAccess, TElSftpFileAttributes Attributes, TSBObject Data, TSBInteger ErrCode, TSBString ErrComment)
	{
		int Mode = 0;
		boolean NeedWrite = false;
		Mode = convertSftpMode(Modes);
		NeedWrite = (Mode & 0x1E) != 0;
		if (NeedWrite && checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerOpenFileEvent)FSFTPServer.getOnSFTPOpenFile()).method.code == null)
		{
			{
				TElVFSOutputFileHandle OutHandle = new TElVFSOutputFileHandle();
				// DesiredAccess and Attributes are not passed to the adapter on the default path.
				TSBInteger.assign(convertSftpError(getFSAdapter().fileOpen(Path, Mode, convertSftpAccess(Access), OutHandle))).fpcDeepCopy(ErrCode);
				// The handle is copied into Data even when the open failed; ErrCode tells the
				// caller whether it is usable.
				TSBObject.assign(OutHandle.Handle).fpcDeepCopy(Data);
			}
		}
		else
			((TElSFTPServerOpenFileEvent)FSFTPServer.getOnSFTPOpenFile()).invoke(this, Path, Modes, Access, DesiredAccess, Attributes, Data, ErrCode, ErrComment);
	}
	
	/**
	 * Each read seeks to Offset first, because every request names its own offset and earlier
	 * requests may have left the handle's position anywhere. Read gets the adapter's byte count,
	 * which can be less than Count; only a nonzero adapter error becomes status 4.
	 */
	protected final void doSftpReadFile(TObject Sender, TObject Data, long Offset, byte[] Buffer, int BufferOffset, int Count, TSBInteger Read, TSBInteger ErrCode, TSBString ErrComment)
	{
		TSBInteger Code = new TSBInteger();
		if (((TElSFTPServerReadEvent)FSFTPServer.getOnSFTPReadFile()).method.code == null)
		{
			getFSAdapter().fileSeek(Data, Offset, TSBFileSeekOrigin.sfsoBegin);
			TSBInteger.assign(getFSAdapter().fileRead(Data, Buffer, BufferOffset, Count, Code)).fpcDeepCopy(Read);
			if (!TSBInteger.equal(Code, 0))
			{
				TSBInteger.assign(4).fpcDeepCopy(ErrCode);
				TSBString.assign("Read operation failed").fpcDeepCopy(ErrComment);
			}
			else
				TSBInteger.assign(0).fpcDeepCopy(ErrCode);
		}
		else
			((TElSFTPServerReadEvent)FSFTPServer.getOnSFTPReadFile()).invoke(this, Data, Offset, Buffer, BufferOffset, Count, Read, ErrCode, ErrComment);
	}
	
	/**
	 * Tries a file first, then a directory. A path that is neither gives status 2 with 'File not
	 * found' without calling either delete function.
	 */
	protected final void doSftpRemove(TObject Sender, String Path, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerRemoveEvent)FSFTPServer.getOnSFTPRemove()).method.code == null)
		{
			if (!getFSAdapter().fileExists(Path))
			{
				if (!getFSAdapter().directoryExists(Path))
				{
					TSBInteger.assign(2).fpcDeepCopy(ErrCode);
					TSBString.assign("File not found").fpcDeepCopy(ErrComment);
				}
				else
					TSBInteger.assign(convertSftpError(getFSAdapter().directoryRemove(Path))).fpcDeepCopy(ErrCode);
			}
			else
				TSBInteger.assign(convertSftpError(getFSAdapter().fileDelete(Path))).fpcDeepCopy(ErrCode);
		}
		else
			((TElSFTPServerRemoveEvent)FSFTPServer.getOnSFTPRemove()).invoke(this, Path, ErrCode, ErrComment);
	}
	
	/**
	 * The default rename uses fileMove and ignores Flags.
	 */
	protected final void doSftpRenameFile(TObject Sender, String OldPath, String NewPath, int Flags, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerRenameFileEvent)FSFTPServer.getOnSFTPRenameFile()).method.code == null)
			TSBInteger.assign(convertSftpError(getFSAdapter().fileMove(OldPath, NewPath))).fpcDeepCopy(ErrCode);
		else
			((TElSFTPServerRenameFileEvent)FSFTPServer.getOnSFTPRenameFile()).invoke(this, OldPath, NewPath, Flags, ErrCode, ErrComment);
	}
	
	/**
	 * Status and comment are cleared before either branch, so a user handler starts from success
	 * and only needs to set them on failure. The default normalizes Path and ignores Control and
	 * ComposePath.
	 */
	protected final void doSftpRequestAbsolutePath(TObject Sender, String Path, TSBString AbsolutePath, TSBSftpRealpathControl Control, TElStringList ComposePath, TSBInteger ErrCode, TSBString ErrComment)
	{
		TSBInteger.assign(0).fpcDeepCopy(ErrCode);
		TSBString.assign("").fpcDeepCopy(ErrComment);
		if (((TElSFTPServerRequestAbsolutePathEvent)FSFTPServer.getOnSFTPRequestAbsolutePath()).method.code == null)
			TSBString.assign(SBStrUtils.sftpNormalizePath(Path)).fpcDeepCopy(AbsolutePath);
		else
			((TElSFTPServerRequestAbsolutePathEvent)FSFTPServer.getOnSFTPRequestAbsolutePath()).invoke(this, Path, AbsolutePath, Control, ComposePath, ErrCode, ErrComment);
	}
	
	/**
	 * The default stat uses getEntryInformation and ignores FollowSymLinks. Attributes are filled
	 * only on success, so on failure the caller's object keeps its previous contents.
	 */
	protected final void doSftpRequestAttributes(TObject Sender, String Path, boolean FollowSymLinks, TElSftpFileAttributes Attributes, TSBInteger ErrCode, TSBString ErrComment)
	{
		{
			TElVFSEntryInformation Entry = null;
			if (((TElSFTPServerRequestAttributesEvent)FSFTPServer.getOnSFTPRequestAttributes()).method.code == null)
			{
				Entry = new TElVFSEntryInformation();
				try
				{
					TSBInteger.assign(convertSftpError(getFSAdapter().getEntryInformation(Path, Entry))).fpcDeepCopy(ErrCode);
					if (TSBInteger.equal(ErrCode, 0))
						fillSftpFileAttribs(Entry, Attributes);
				}
				finally
				{
					{
						Object[] _obj_ = new Object[] { Entry };
						SBUtils.freeAndNil(_obj_);
						Entry = (TElVFSEntryInformation)_obj_[0];
					}
				}
			}
			else
				((TElSFTPServerRequestAttributesEvent)FSFTPServer.getOnSFTPRequestAttributes()).invoke(this, Path, FollowSymLinks, Attributes, ErrCode, ErrComment);
		}
	}
	
	/**
	 * Attribute queries by handle have no default: status 8 with 'Unsupported' unless a user event
	 * is set.
	 */
	protected final void doSftpRequestAttributes2(TObject Sender, TObject Data, TElSftpFileAttributes Attributes, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerRequestAttributes2Event)FSFTPServer.getOnSFTPRequestAttributes2()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerRequestAttributes2Event)FSFTPServer.getOnSFTPRequestAttributes2()).invoke(this, Data, Attributes, ErrCode, ErrComment);
	}
	
	/**
	 * By default only the three times are applied, each included bit mapping to an adapter flag:
	 * 0x40 access time to 8, 0x80 modification time to 2, 0x100 creation time to 4. Access and
	 * modification times give Flags 10; a request with none of these bits gives Flags 0 and
	 * 'Unsupported'.
	 */
	protected final void doSftpSetAttributes(TObject Sender, String Path, TElSftpFileAttributes Attributes, TSBInteger ErrCode, TSBString ErrComment)
	{
		{
			boolean Found = false;
			TElVFSEntryInformation Entry = null;
			int Flags = 0;
			if (checkReadOnly(ErrCode, ErrComment))
				return;
			if (((TElSFTPServerSetAttributesEvent)FSFTPServer.getOnSFTPSetAttributes()).method.code == null)
			{
				Entry = new TElVFSEntryInformation();
				try
				{
					Flags = 0;
					if ((Attributes.getIncludedAttributes() & 0x40) == 0x40)
					{
						Entry.setDateAccessed(Attributes.getATime());
						Flags |= 8;
					}
					if ((Attributes.getIncludedAttributes() & 0x80) == 0x80)
					{
						Entry.setDateModified(Attributes.getMTime());
						Flags |= 2;
					}
					if ((Attributes.getIncludedAttributes() & 0x100) == 0x100)
					{
						Entry.setDateCreated(Attributes.getCTime());
						Flags |= 4;
					}
					if (Flags == 0)
					{
						TSBInteger.assign(8).fpcDeepCopy(ErrCode);
						TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
					}
					else
						TSBInteger.assign(convertSftpError(getFSAdapter().setEntryInformation(Path, Entry, Flags))).fpcDeepCopy(ErrCode);
				}
				finally
				{
					{
						Object[] _obj_ = new Object[] { Entry };
						SBUtils.freeAndNil(_obj_);
						Entry = (TElVFSEntryInformation)_obj_[0];
					}
				}
			}
			else
				((TElSFTPServerSetAttributesEvent)FSFTPServer.getOnSFTPSetAttributes()).invoke(this, Path, Attributes, ErrCode, ErrComment);
		}
	}
	
	/**
	 * With Count zero nothing is sought or written, and Written stays 0.
	 */
	protected final void doSftpWriteFile(TObject Sender, TObject Data, long Offset, byte[] Buffer, int BufferOffset, int Count, TSBInteger ErrCode, TSBString ErrComment)
	{
		TSBInteger Code = new TSBInteger();
		int Written = 0;
		Written = 0;
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerWriteEvent)FSFTPServer.getOnSFTPWriteFile()).method.code == null)
		{
			if (Count > 0)
			{
				getFSAdapter().fileSeek(Data, Offset, TSBFileSeekOrigin.sfsoBegin);
				Written = getFSAdapter().fileWrite(Data, Buffer, BufferOffset, Count, Code);
			}
			// A short write, with fewer bytes written than Count, is reported as status 4 even
			// when the adapter set no error code.
			if (!TSBInteger.equal(Code, 0) || Count != Written)
			{
				TSBInteger.assign(4).fpcDeepCopy(ErrCode);
				TSBString.assign("Write operation failed").fpcDeepCopy(ErrComment);
			}
			else
				TSBInteger.assign(0).fpcDeepCopy(ErrCode);
		}
		else
			((TElSFTPServerWriteEvent)FSFTPServer.getOnSFTPWriteFile()).invoke(this, Data, Offset, Buffer, BufferOffset, Count, ErrCode, ErrComment);
	}
	
	/**
	 * Opens the named file for reading while denying other writers, and closes it in finally
	 * whether or not hashing succeeds. The status is set to the open result first, so after a
	 * successful open it changes only when hashing fails.
	 */
	protected final void doSftpRequestFileHash(TObject Sender, TElSftpCheckFileExtension Extension, TElSftpCheckFileReply Reply, TSBInteger ErrCode, TSBString ErrComment)
	{
		{
			TObject Handle = null;
			if (((TElSFTPServerRequestFileHashEvent)FSFTPServer.getOnSFTPRequestFileHash()).method.code == null)
			{
				{
					TElVFSOutputFileHandle OutHandle = new TElVFSOutputFileHandle();
					// Extension.getName() is the path to hash. Mode 1 goes straight to the
					// adapter, the same value convertSftpMode gives for a plain read request.
					TSBInteger.assign(convertSftpError(getFSAdapter().fileOpen(Extension.getName(), 1, TSBFileShareMode.ssmDenyWrite, OutHandle))).fpcDeepCopy(ErrCode);
					// Returning before the try means a failed open never reaches fileClose.
					if (TSBInteger.not_equal(ErrCode, 0))
						return;
					try
					{
						Handle = OutHandle.Handle;
						if (!calculateFileHash(Handle, Extension, Reply))
						{
							TSBInteger.assign(4).fpcDeepCopy(ErrCode);
							TSBString.assign("Operation failed").fpcDeepCopy(ErrComment);
						}
					}
					finally
					{
						getFSAdapter().fileClose(Handle);
					}
				}
			}
			else
				((TElSFTPServerRequestFileHashEvent)FSFTPServer.getOnSFTPRequestFileHash()).invoke(this, Extension, Reply, ErrCode, ErrComment);
		}
	}
	
	/**
	 * Hashes through the client's own open handle, which is left open here. The status is set to 0
	 * first, so only a hashing failure changes it.
	 */
	protected final void doSftpRequestFileHashByHandle(TObject Sender, TObject Data, TElSftpCheckFileExtension Extension, TElSftpCheckFileReply Reply, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerRequestFileHashByHandleEvent)FSFTPServer.getOnSFTPRequestFileHashByHandle()).method.code == null)
		{
			TSBInteger.assign(0).fpcDeepCopy(ErrCode);
			if (!calculateFileHash(Data, Extension, Reply))
			{
				TSBInteger.assign(4).fpcDeepCopy(ErrCode);
				TSBString.assign("Operation failed").fpcDeepCopy(ErrComment);
			}
		}
		else
			((TElSFTPServerRequestFileHashByHandleEvent)FSFTPServer.getOnSFTPRequestFileHashByHandle()).invoke(this, Data, Extension, Reply, ErrCode, ErrComment);
	}
	
	/**
	 * Error notifications are only forwarded; without a user event nothing happens.
	 */
	protected final void doSftpError(TObject Sender, int ErrCode, String ErrComment)
	{
		if (((TSBSftpErrorEvent)FSFTPServer.getOnSFTPError()).method.code != null)
			((TSBSftpErrorEvent)FSFTPServer.getOnSFTPError()).invoke(this, ErrCode, ErrComment);
	}
	
	/**
	 * This and the handlers below have no default behaviour: they report status 8 with
	 * 'Unsupported' unless a user event is assigned.
	 */
	protected final void doSftpServerRequestAvailableSpace(TObject Sender, String Path, TElSftpSpaceAvailableReply Reply, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerRequestAvailableSpaceEvent)FSFTPServer.getOnSFTPRequestAvailableSpace()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerRequestAvailableSpaceEvent)FSFTPServer.getOnSFTPRequestAvailableSpace()).invoke(this, Path, Reply, ErrCode, ErrComment);
	}
	
	protected final void doSftpTextSeek(TObject Sender, TObject Data, long LineNumber, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerTextSeekEvent)FSFTPServer.getOnSFTPTextSeek()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerTextSeekEvent)FSFTPServer.getOnSFTPTextSeek()).invoke(this, Data, LineNumber, ErrCode, ErrComment);
	}
	
	/**
	 * Refused on a read-only server even when a handler is set, because the check comes before the
	 * event lookup; the copy, hard-link, set-attributes-by-handle and symlink handlers below do
	 * the same.
	 */
	protected final void doSftpMakeTempFolder(TObject Sender, TSBString Path, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerReturnPathEvent)FSFTPServer.getOnSFTPMakeTempFolder()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerReturnPathEvent)FSFTPServer.getOnSFTPMakeTempFolder()).invoke(this, Path, ErrCode, ErrComment);
	}
	
	protected final void doSftpCopyRemoteData(TObject Sender, TObject ReadFromData, long ReadFromOffset, TObject WriteToData, long WriteToOffset, long DataLength, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerCopyRemoteDataEvent)FSFTPServer.getOnSFTPCopyRemoteData()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerCopyRemoteDataEvent)FSFTPServer.getOnSFTPCopyRemoteData()).invoke(this, ReadFromData, ReadFromOffset, WriteToData, WriteToOffset, DataLength, ErrCode, ErrComment);
	}
	
	/**
	 * Asking for the temp folder changes nothing on disk, so it has no read-only check.
	 */
	protected final void doSftpRequestTempFolder(TObject Sender, TSBString Path, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerReturnPathEvent)FSFTPServer.getOnSFTPRequestTempFolder()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerReturnPathEvent)FSFTPServer.getOnSFTPRequestTempFolder()).invoke(this, Path, ErrCode, ErrComment);
	}
	
	protected final void doSftpCopyRemoteFile(TObject Sender, String Source, String Destination, boolean Overwrite, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerCopyRemoteFileEvent)FSFTPServer.getOnSFTPCopyRemoteFile()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerCopyRemoteFileEvent)FSFTPServer.getOnSFTPCopyRemoteFile()).invoke(this, Source, Destination, Overwrite, ErrCode, ErrComment);
	}
	
	protected final void doSftpReadSymLink(TObject Sender, String Path, TElSftpFileInfo Info, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerReadSymLinkEvent)FSFTPServer.getOnSFTPReadSymLink()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerReadSymLinkEvent)FSFTPServer.getOnSFTPReadSymLink()).invoke(this, Path, Info, ErrCode, ErrComment);
	}
	
	/**
	 * By default no vendor ID is sent: Send is set to false.
	 */
	protected final void doSftpSendVendorID(TObject Sender, TElSftpVendorIDExtension VendorID, TSBBoolean Send)
	{
		if (((TElSFTPServerSendVendorIDEvent)FSFTPServer.getOnSFTPSendVendorID()).method.code == null)
			TSBBoolean.assign(false).fpcDeepCopy(Send);
		else
			((TElSFTPServerSendVendorIDEvent)FSFTPServer.getOnSFTPSendVendorID()).invoke(this, VendorID, Send);
	}
	
	protected final void doSftpRequestStatVFS(TObject Sender, String Path, TElSftpStatVFSReply Reply, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerRequestStatVFSEvent)FSFTPServer.getOnSFTPRequestStatVFS()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerRequestStatVFSEvent)FSFTPServer.getOnSFTPRequestStatVFS()).invoke(this, Path, Reply, ErrCode, ErrComment);
	}
	
	protected final void doSftpCreateHardLink(TObject Sender, String NewLinkPath, String ExistingPath, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerCreateHardLinkEvent)FSFTPServer.getOnSFTPCreateHardLink()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerCreateHardLinkEvent)FSFTPServer.getOnSFTPCreateHardLink()).invoke(this, NewLinkPath, ExistingPath, ErrCode, ErrComment);
	}
	
	/**
	 * The default answers './' for every user, ignoring Username.
	 */
	protected final void doSftpRequestHomeDirectory(TObject Sender, String Username, TSBString HomeDir, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (((TElSFTPServerRequestHomeDirectoryEvent)FSFTPServer.getOnSFTPRequestHomeDirectory()).method.code == null)
		{
			TSBInteger.assign(0).fpcDeepCopy(ErrCode);
			TSBString.assign("").fpcDeepCopy(ErrComment);
			TSBString.assign("./").fpcDeepCopy(HomeDir);
		}
		else
			((TElSFTPServerRequestHomeDirectoryEvent)FSFTPServer.getOnSFTPRequestHomeDirectory()).invoke(this, Username, HomeDir, ErrCode, ErrComment);
	}
	
	protected final void doSftpSetAttributes2(TObject Sender, TObject Data, TElSftpFileAttributes Attributes, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerSetAttributes2Event)FSFTPServer.getOnSFTPSetAttributes2()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerSetAttributes2Event)FSFTPServer.getOnSFTPSetAttributes2()).invoke(this, Data, Attributes, ErrCode, ErrComment);
	}
	
	protected final void doSftpCreateSymLink(TObject Sender, String LinkPath, String TargetPath, TSBInteger ErrCode, TSBString ErrComment)
	{
		if (checkReadOnly(ErrCode, ErrComment))
			return;
		if (((TElSFTPServerCreateSymLinkEvent)FSFTPServer.getOnSFTPCreateSymLink()).method.code == null)
		{
			TSBInteger.assign(8).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
			((TElSFTPServerCreateSymLinkEvent)FSFTPServer.getOnSFTPCreateSymLink()).invoke(this, LinkPath, TargetPath, ErrCode, ErrComment);
	}
	
	/**
	 * Takes only 'sftp', compared after lowercasing so 'SFTP' also matches; other names go to the
	 * base class. The new thread owns an SFTP handler whose protocol server gets one event per
	 * request, each bound by reflection to a doSftp method here, then versions and charset from
	 * FSFTPServer. If any step throws, the half-built thread is freed and the same exception is
	 * rethrown.
	 */
	@Override
	protected TElSSHSubsystemThread getInternalSubsystem(TElSSHTunnelConnection Conn, String Subsystem)
	{
		TElSSHSubsystemThread result;
		TElSFTPServer server = null;
		result = null;
		if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Subsystem), "sftp") != 0)
			result = super.getInternalSubsystem(Conn, Subsystem);
		else
		{
			result = new TElSSHSubsystemThread(new TElSFTPSSHSubsystemHandler(Conn, true), Conn, true);
			try
			{
				server = ((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer();
				
				// handlers are bound by method name and parameter types
				server.setOnOpen(new TNotifyEvent(this, "doSftpOpen", new Class[] { TObject.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnClose(new TNotifyEvent(this, "doSftpClose", new Class[] { TObject.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnCloseHandle(new TElSFTPServerCloseHandleEvent(this, "doSftpCloseHandle", new Class[] { TObject.class, TObject.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnCreateDirectory(new TElSFTPServerCreateDirectoryEvent(this, "doSftpCreateDirectory", new Class[] { TObject.class, String.class, TElSftpFileAttributes.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnFindClose(new TElSFTPServerFindCloseEvent(this, "doSftpFindClose", new Class[] { TObject.class, TObject.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnFindFirst(new TElSFTPServerFindFirstEvent(this, "doSftpFindFirst", new Class[] { TObject.class, String.class, TSBObject.class, TElSftpFileInfo.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnFindNext(new TElSFTPServerFindNextEvent(this, "doSftpFindNext", new Class[] { TObject.class, TObject.class, TElSftpFileInfo.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnOpenFile(new TElSFTPServerOpenFileEvent(this, "doSftpOpenFile", new Class[] { TObject.class, String.class, int.class, int.class, int.class, TElSftpFileAttributes.class, TSBObject.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnReadFile(new TElSFTPServerReadEvent(this, "doSftpReadFile", new Class[] { TObject.class, TObject.class, long.class, byte[].class, int.class, int.class, TSBInteger.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRemove(new TElSFTPServerRemoveEvent(this, "doSftpRemove", new Class[] { TObject.class, String.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRenameFile(new TElSFTPServerRenameFileEvent(this, "doSftpRenameFile", new Class[] { TObject.class, String.class, String.class, int.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestAbsolutePath(new TElSFTPServerRequestAbsolutePathEvent(this, "doSftpRequestAbsolutePath", new Class[] { TObject.class, String.class, TSBString.class, TSBSftpRealpathControl.class, TElStringList.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestAttributes(new TElSFTPServerRequestAttributesEvent(this, "doSftpRequestAttributes", new Class[] { TObject.class, String.class, boolean.class, TElSftpFileAttributes.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestAttributes2(new TElSFTPServerRequestAttributes2Event(this, "doSftpRequestAttributes2", new Class[] { TObject.class, TObject.class, TElSftpFileAttributes.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnSetAttributes(new TElSFTPServerSetAttributesEvent(this, "doSftpSetAttributes", new Class[] { TObject.class, String.class, TElSftpFileAttributes.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnWriteFile(new TElSFTPServerWriteEvent(this, "doSftpWriteFile", new Class[] { TObject.class, TObject.class, long.class, byte[].class, int.class, int.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestFileHash(new TElSFTPServerRequestFileHashEvent(this, "doSftpRequestFileHash", new Class[] { TObject.class, TElSftpCheckFileExtension.class, TElSftpCheckFileReply.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestFileHashByHandle(new TElSFTPServerRequestFileHashByHandleEvent(this, "doSftpRequestFileHashByHandle", new Class[] { TObject.class, TObject.class, TElSftpCheckFileExtension.class, TElSftpCheckFileReply.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnError(new TSBSftpErrorEvent(this, "doSftpError", new Class[] { TObject.class, int.class, String.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestAvailableSpace(new TElSFTPServerRequestAvailableSpaceEvent(this, "doSftpServerRequestAvailableSpace", new Class[] { TObject.class, String.class, TElSftpSpaceAvailableReply.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnMakeTempFolder(new TElSFTPServerReturnPathEvent(this, "doSftpMakeTempFolder", new Class[] { TObject.class, TSBString.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestTempFolder(new TElSFTPServerReturnPathEvent(this, "doSftpRequestTempFolder", new Class[] { TObject.class, TSBString.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnCopyRemoteFile(new TElSFTPServerCopyRemoteFileEvent(this, "doSftpCopyRemoteFile", new Class[] { TObject.class, String.class, String.class, boolean.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnReadSymLink(new TElSFTPServerReadSymLinkEvent(this, "doSftpReadSymLink", new Class[] { TObject.class, String.class, TElSftpFileInfo.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnSendVendorID(new TElSFTPServerSendVendorIDEvent(this, "doSftpSendVendorID", new Class[] { TObject.class, TElSftpVendorIDExtension.class, TSBBoolean.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestStatVFS(new TElSFTPServerRequestStatVFSEvent(this, "doSftpRequestStatVFS", new Class[] { TObject.class, String.class, TElSftpStatVFSReply.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnCreateHardLink(new TElSFTPServerCreateHardLinkEvent(this, "doSftpCreateHardLink", new Class[] { TObject.class, String.class, String.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnRequestHomeDirectory(new TElSFTPServerRequestHomeDirectoryEvent(this, "doSftpRequestHomeDirectory", new Class[] { TObject.class, String.class, TSBString.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnSetAttributes2(new TElSFTPServerSetAttributes2Event(this, "doSftpSetAttributes2", new Class[] { TObject.class, TObject.class, TElSftpFileAttributes.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setOnCreateSymLink(new TElSFTPServerCreateSymLinkEvent(this, "doSftpCreateSymLink", new Class[] { TObject.class, String.class, String.class, TSBInteger.class, TSBString.class }));
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setVersions(FSFTPServer.getVersions());
				((TElSFTPSSHSubsystemHandler)result.getHandler()).getServer().setFilenameCharset(FSFTPServer.getFilenameCharset());
			}
			catch (Throwable E)
			{
				{
					Object[] _obj_ = new Object[] { result };
					SBUtils.freeAndNil(_obj_);
					result = (TElSSHSubsystemThread)_obj_[0];
				}
				throw rethrow(E);
			}
		}
		return result;
	}
	
	/**
	 * Creates the adapter on the first call and returns the same object afterwards. Without a
	 * configured adapter, a disk adapter is used.
	 */
	public final TElCustomFileSystemAdapter getFSAdapter()
	{
		TElCustomFileSystemAdapter result;
		TElSSHUser User = null;
		if (FFSAdapter == null)
		{
			// setBasePath below acts on the object returned by clone, not on the server's
			// configured adapter.
			if (FSFTPServer.getFileSystemAdapter() == null)
				FFSAdapter = new TElDiskFileSystemAdapter();
			else
				FFSAdapter = (TElCustomFileSystemAdapter)(FSFTPServer.getFileSystemAdapter().clone());
			((TElUsers)super.FOwner.getUsers()).lock();
			try
			{
				User = super.FOwner.getUsers().findSSHUser(super.FSSHServer.getUserName());
				// The base path is the SSH user's BasePath when the user is found and has one,
				// otherwise the server's SFTP base dir. It is fixed by the user name the SSH
				// server reports at this first call, and the user list stays locked only during
				// the lookup.
				if (User == null || SBStrUtils.stringIsEmpty(User.getBasePath()))
					FFSAdapter.setBasePath(FSFTPServer.getSFTPBaseDir());
				else
					FFSAdapter.setBasePath(User.getBasePath());
			}
			finally
			{
				((TElUsers)super.FOwner.getUsers()).unlock();
			}
		}
		result = FFSAdapter;
		return result;
	}
	
	/**
	 * Runs the base setup first, then adds 'sftp' to the allowed subsystems only when the server
	 * allows SFTP.
	 */
	@Override
	protected void setupServer()
	{
		super.setupServer();
		if (FSFTPServer.getAllowSftp())
			super.FSSHServer.getAllowedSubsystems().add("sftp");
	}
	
	/**
	 * Frees the session's adapter before the base destruction; FSFTPServer is not freed here.
	 */
	@Override
	public void Destroy()
	{
		{
			Object[] _obj_ = new Object[] { FFSAdapter };
			SBUtils.freeAndNil(_obj_);
			FFSAdapter = (TElCustomFileSystemAdapter)_obj_[0];
		}
		super.Destroy();
	}
	
	public TElSimpleSFTPServer getSFTPServer()
	{
		return FSFTPServer;
	}
	
	/**
	 * Must be called before the session handles requests, since nearly every handler reads this
	 * reference.
	 */
	public void setSFTPServer(TElSimpleSFTPServer Value)
	{
		FSFTPServer = Value;
	}
	
	public TElSimpleSFTPServerSessionThread()
	{
		super();
	}
	
	public TElSimpleSFTPServerSessionThread(boolean CreateSuspended)
	{
		super((boolean)CreateSuspended);
	}
	
	/**
	 * Virtual constructor: builds a method reference on class c for
	 * create__fpcvirtualclassmethod__ and invokes it with CreateSuspended, returning whatever
	 * instance that method creates.
	 */
	public static TElSimpleSFTPServerSessionThread create(Class c, boolean CreateSuspended)
	{
		TElSimpleSFTPServerSessionThread result;
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		// dispatches to the virtual constructor of the given class
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, boolean.class }).fpcDeepCopy(pv);
		result = pv.invoke(CreateSuspended);
		return result;
	}
	
	/**
	 * Default virtual constructor. When not created suspended, the thread is resumed here, so
	 * create returns a running thread in that case.
	 */
	public static TElSimpleSFTPServerSessionThread create__fpcvirtualclassmethod__(Class c, boolean CreateSuspended)
	{
		TElSimpleSFTPServerSessionThread result;
		result = new TElSimpleSFTPServerSessionThread(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}
	
	/**
	 * Throws any Throwable, checked or not, without a throws clause: the cast to T is unchecked,
	 * and the RuntimeException return type lets callers write 'throw rethrow(E)' so that branch
	 * visibly ends.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
	
	/**
	 * Method-reference wrapper that create uses to call the virtual constructor and cast its
	 * result.
	 */
	private static final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualCreateProcVar()
		{
		}
		
		/**
		 * Boxes the flag into the argument array and casts the returned object to this class, so a
		 * target method returning another type fails the cast.
		 */
		public final TElSimpleSFTPServerSessionThread invoke(boolean CreateSuspended)
		{
			Object[] os = new Object[] { CreateSuspended };
			return (TElSimpleSFTPServerSessionThread)invokeObjectFunc(os);
		}
	}
	
}
