package ObnoRix.SFTPServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SSHCommon.SBSSHUtils;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Parses individual SFTP requests from FInBuffer, passes them to the do* handlers and sends
 * exactly one reply per request. In every parser, request fields start at index 5 of FInBuffer,
 * and offset counts bytes past that point.
 */
public class TElSFTPServer extends TSBBaseObject
{
	/**
	 * Holds the current request. Every read is bounded by the Size argument passed along to the
	 * SBSSHUtils readers.
	 */
	protected byte[] FInBuffer;

	/**
	 * Reply buffer. Read data is written into it in place, so its first bytes are reserved for the
	 * header.
	 */
	protected byte[] FOutBuffer;

	protected int FServerVersion;

	/**
	 * FErrorCode and FComment are shared in/out slots. Each handler receives their values as left
	 * by the previous request, and a nonzero code after the call turns into a status reply
	 * carrying FComment.
	 */
	protected int FErrorCode;

	protected String FComment;

	static String sftpParseFxpOpen$$95$SB_EVAL_CONTENT_TPL;

	/**
	 * Reads one path string and passes it to doRemove, the same handler used by
	 * sftpParseFxpRemove.
	 */
	protected void sftpParseFxpRmDir(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String path = "";
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			path = decodeString(Buf);
			int[] tempVar = new int[1];
			tempVar[0] = FErrorCode;
			String[] tempVar2 = new String[1];
			tempVar2[0] = FComment;
			doRemove(path, tempVar, tempVar2);
			FErrorCode = tempVar[0];
			FComment = tempVar2[0];
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = Buf;
			SBUtils.releaseArray(tempVar3);
			Buf = tempVar3[0];
			String[] tempVar4 = new String[1];
			tempVar4[0] = path;
			SBUtils.releaseString(tempVar4);
			path = tempVar4[0];
		}
	}

	protected void sftpParseFxpOpen(int id, int Size)
	{
		String path = "";
		byte[] Buf = new byte[0];
		int offset = 0;
		int fl = 0;
		int Access = 0;
		int Flags = 0;
		TElSftpFileAttributes a = null;
		int oa = 0;
		int om = 0;
		TObject UserData = null;
		int handleIndex = 0;
		TSBSftpHandle Handle = null;
		// evaluation check; when it fails only an error status is returned
		if ((SBUtils.getVersion() == 0) && system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) == 0 || SBSftpServer.tickCounter())
		{
			try
			{
				Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
				path = decodeString(Buf);
				// A string field takes 4 length bytes plus its data. For example, a 10-byte path
				// puts the next uint32 at offset 14, which is FInBuffer index 19.
				offset = (Buf != null ? Buf.length : 0) + 4;
				fl = SBSSHUtils.readLength(FInBuffer, offset + 5, Size);
				offset += 4;
				// From version 5 on, the first word is the access mask and a separate flags word
				// follows. Older versions send a single flags word, and Access stays 0.
				if (FServerVersion >= 5)
				{
					Access = fl;
					Flags = SBSSHUtils.readLength(FInBuffer, offset + 5, Size);
					offset += 4;
					om = 0;
					oa = 0;
					// the low three bits hold the open disposition
					switch (Flags & 7)
					{
						case 0:
							om |= 8;
							break;

						case 1:
							om |= 8 | 0x10;
							break;

						case 2:
							break;

						case 3:
							om |= 0x80;
							break;

						case 4:
							om |= 0x10;
							break;

						default:
							// Dispositions 5 to 7 are rejected before any handler is called.
							sftpSendFxpStatus(id, 8, "Unsupported value", "");
							return;

					}
					// Access bits 1, 2 and 4 are copied to om unchanged, and flag bit 8 also sets
					// om bit 4.
					if ((Access & 1) != 0)
					{
						om |= 1;
					}
					if ((Access & 2) != 0)
					{
						om |= 2;
					}
					if ((Access & 4) != 0)
					{
						om |= 4;
					}
					if ((Flags & 8) != 0)
					{
						om |= 4;
					}
					if ((Flags & 0x10) != 0)
					{
						om |= 0x100;
					}
					if ((Flags & 0x20) != 0)
					{
						om |= 0x40;
					}
					if ((Flags & 0x400) != 0)
					{
						om |= 0x200;
					}
					if ((Flags & 0x800) != 0)
					{
						om |= 0x400;
					}
					if ((Flags & 0x40) != 0)
					{
						oa |= 1;
					}
					if ((Flags & 0x80) != 0)
					{
						oa |= 2;
					}
					if ((Flags & 0x100) != 0)
					{
						oa |= 4;
					}
					if ((Flags & 0x200) != 0)
					{
						oa |= 8;
					}
				}
				else
				{
					Access = 0;
					oa = 0;
					om = 0;
					// Before version 5, each flag bit maps to the same bit value in om, so this is
					// a masked copy of bits 1 to 0x40.
					if ((fl & 0x40) != 0)
					{
						om |= 0x40;
					}
					if ((fl & 4) != 0)
					{
						om |= 4;
					}
					if ((fl & 8) != 0)
					{
						om |= 8;
					}
					if ((fl & 0x10) != 0)
					{
						om |= 0x10;
					}
					if ((fl & 0x20) != 0)
					{
						om |= 0x20;
					}
					if ((fl & 1) != 0)
					{
						om |= 1;
					}
					if ((fl & 2) != 0)
					{
						om |= 2;
					}
				}
				a = new TElSftpFileAttributes();
				try
				{
					// The attributes follow the flag words. The object is freed right after
					// doOpenFile returns, so the handler must not keep a reference to it.
					loadAttrs(FInBuffer, offset + 5, Size, a);
					UserData = null;
					int[] tempVar = new int[1];
					TObject[] objects = new TObject[1];
					objects[0] = UserData;
					tempVar[0] = FErrorCode;
					String[] tempVar2 = new String[1];
					tempVar2[0] = FComment;
					doOpenFile(path, om, oa, Access, a, objects, tempVar, tempVar2);
					UserData = objects[0];
					FErrorCode = tempVar[0];
					FComment = tempVar2[0];

				}
				finally
				{
					Object[] os = new Object[1];
					os[0] = a;
					SBUtils.freeAndNil(os);
					a = (TElSftpFileAttributes) os[0];
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					// -1 means every handle slot is in use. A successful open then gets status 4
					// instead of a handle.
					handleIndex = getNextFreeHandle();
					if (handleIndex == -1)
					{
						sftpSendFxpStatus(id, 4, "No more file handles available", "");
					}
					else
					{
						Handle = getHandles(handleIndex);
						// The slot is cleared before it is filled, so nothing from an earlier use
						// of the slot carries over.
						clearHandleInfo(Handle);
						Handle.setAllocated(true);
						Handle.setName(path);
						Handle.setData(UserData);
						sftpSendFxpHandle(id, handleToString(handleIndex));
					}
				}
			}
			finally
			{
				byte[][] tempVar3 = new byte[1][];
				tempVar3[0] = Buf;
				SBUtils.releaseArray(tempVar3);
				Buf = tempVar3[0];
			}
		}
		else
		{
			sftpSendFxpStatus(id, 4, sftpParseFxpOpen$$95$SB_EVAL_CONTENT_TPL, "");
		}
	}

	protected void sftpParseFxpClose(int id, int Size)
	{
		byte[] tmp = new byte[0];
		TSBSftpHandle h = null;
		int handleIndex = 0;
		try
		{
			tmp = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			handleIndex = stringToHandle(tmp);
			if (!isValidHandle(handleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid handle", "");
			}
			else
			{
				h = getHandles(handleIndex);
				// Directory handles are closed through doFindClose and file handles through
				// doCloseHandle.
				if (!h.getDirectory())
				{
					int[] tempVar = new int[1];
					String[] tempVar2 = new String[1];
					tempVar[0] = FErrorCode;
					tempVar2[0] = FComment;
					doCloseHandle(h.getData(), tempVar, tempVar2);
					FErrorCode = tempVar[0];
					FComment = tempVar2[0];
				}
				else
				{
					int[] tempVar3 = new int[1];
					String[] tempVar4 = new String[1];
					tempVar3[0] = FErrorCode;
					tempVar4[0] = FComment;
					doFindClose(h.getData(), tempVar3, tempVar4);
					FErrorCode = tempVar3[0];
					FComment = tempVar4[0];
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					sftpSendFxpStatus(id, 0, "", "");
				}
				// The slot is released after the status is sent, whether or not the close handler
				// reported an error.
				h.setAllocated(false);
			}
		}
		finally
		{
			byte[][] tempVar5 = new byte[1][];
			tempVar5[0] = tmp;
			SBUtils.releaseArray(tempVar5);
			tmp = tempVar5[0];
		}
	}

	protected void sftpParseFxpRead(int id, int Size)
	{
		byte[] handleBuf = new byte[0];
		byte[] tmp = new byte[0];
		byte[] tmp1 = new byte[0];
		byte[] tmp2 = new byte[0];
		int toSend = 0;
		int offset = 0;
		int len = 0;
		int readCount = 0;
		long ofs = 0L;
		int handleIndex = 0;
		try
		{
			readCount = 0;
			handleBuf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			offset = (handleBuf != null ? handleBuf.length : 0) + 4;
			ofs = SBSSHUtils.readUINT64(FInBuffer, offset + 5, Size);
			len = SBSSHUtils.readLength(FInBuffer, offset + 5 + 8, Size);
			// Reads are capped at 32768 bytes per request, whatever length the client asked for.
			if (len > 32768)
			{
				len = 32768;
			}
			handleIndex = stringToHandle(handleBuf);
			if (!isValidHandle(handleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid handle", "");
			}
			else
			{
				tmp1 = SBUtils.getBytes32(id);
				tmp2 = SBUtils.getBytes32(len);
				// Header is type byte 103, the 4-byte id and a 4-byte length, 9 bytes in all. Data
				// therefore starts at FOutBuffer index 13, leaving indices 0 to 3 free ahead of
				// the header.
				tmp = SBUtils.sbConcatArrays((byte) 103, tmp1, tmp2);
				byte[][] tempVar = new byte[1][];
				tempVar[0] = tmp1;
				SBUtils.releaseArray(tempVar);
				tmp1 = tempVar[0];
				byte[][] tempVar2 = new byte[1][];
				tempVar2[0] = tmp2;
				SBUtils.releaseArray(tempVar2);
				tmp2 = tempVar2[0];
				byte[][] tempVar3 = new byte[1][];
				tempVar3[0] = FOutBuffer;
				int[] tempVar4 = new int[1];
				tempVar4[0] = readCount;
				int[] tempVar5 = new int[1];
				tempVar5[0] = FErrorCode;
				String[] tempVar6 = new String[1];
				tempVar6[0] = FComment;
				// the data is read in place after the reply header
				doReadFile(getHandles(handleIndex).getData(), ofs, tempVar3, (tmp != null ? tmp.length : 0) + 4, len, tempVar4, tempVar5, tempVar6);
				FOutBuffer = tempVar3[0];
				readCount = tempVar4[0];
				FErrorCode = tempVar5[0];
				FComment = tempVar6[0];
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					// The header is rebuilt with the actual byte count, which can be smaller than
					// len.
					tmp1 = SBUtils.getBytes32(id);
					tmp2 = SBUtils.getBytes32(readCount);
					tmp = SBUtils.sbConcatArrays((byte) 103, tmp1, tmp2);
					byte[][] tempVar7 = new byte[1][];
					tempVar7[0] = tmp1;
					SBUtils.releaseArray(tempVar7);
					tmp1 = tempVar7[0];
					byte[][] tempVar8 = new byte[1][];
					tempVar8[0] = tmp2;
					SBUtils.releaseArray(tempVar8);
					tmp2 = tempVar8[0];
					toSend = (tmp != null ? tmp.length : 0);
					// The header goes to index 4, directly before the data already read in place,
					// so sendReply covers 9 + readCount bytes.
					SBUtils.sbMove(tmp, 0, FOutBuffer, 4, toSend);
					sendReply(toSend + readCount);
				}
			}
		}
		finally
		{
			byte[][] tempVar9 = new byte[1][];
			tempVar9[0] = handleBuf;
			SBUtils.releaseArray(tempVar9);
			handleBuf = tempVar9[0];
			byte[][] tempVar10 = new byte[1][];
			tempVar10[0] = tmp;
			SBUtils.releaseArray(tempVar10);
			tmp = tempVar10[0];
		}
	}

	protected void sftpParseFxpWrite(int id, int Size)
	{
		byte[] tmp = new byte[0];
		int offset = 0;
		int len = 0;
		long ofs = 0L;
		int handleIndex = 0;
		try
		{
			tmp = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			offset = (tmp != null ? tmp.length : 0) + 4;
			ofs = SBSSHUtils.readUINT64(FInBuffer, offset + 5, Size);
			len = SBSSHUtils.readLength(FInBuffer, offset + 5 + 8, Size);
			handleIndex = stringToHandle(tmp);
			if (!isValidHandle(handleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid handle", "");
			}
			else
			{
				// This skips the 8-byte file offset and the 4-byte data length, so offset now
				// points at the data itself.
				offset += 12;
				// Widening to long keeps offset + 5 + len from wrapping past int range. The data
				// must fit inside both Size and the real buffer before any of it reaches
				// doWriteFile.
				if (len < 0 || (long) offset + 5 + len > Size || (long) offset + 5 + len > (FInBuffer != null ? FInBuffer.length : 0))
				{
					sftpSendFxpStatus(id, 5, "Bad message", "");
					return;
				}

				int[] tempVar = new int[1];
				tempVar[0] = FErrorCode;
				String[] tempVar2 = new String[1];
				tempVar2[0] = FComment;
				doWriteFile(getHandles(handleIndex).getData(), ofs, FInBuffer, offset + 5, len, tempVar, tempVar2);
				FErrorCode = tempVar[0];
				FComment = tempVar2[0];
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					sftpSendFxpStatus(id, 0, "", "");
				}
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = tmp;
			SBUtils.releaseArray(tempVar3);
			tmp = tempVar3[0];
		}
	}

	protected void sftpParseFxpRemove(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String path = "";
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			path = decodeString(Buf);

			int[] tempVar = new int[1];
			tempVar[0] = FErrorCode;
			String[] tempVar2 = new String[1];
			tempVar2[0] = FComment;
			doRemove(path, tempVar, tempVar2);
			FErrorCode = tempVar[0];
			FComment = tempVar2[0];
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = Buf;
			SBUtils.releaseArray(tempVar3);
			Buf = tempVar3[0];
			String[] tempVar4 = new String[1];
			tempVar4[0] = path;
			SBUtils.releaseString(tempVar4);
			path = tempVar4[0];
		}
	}

	protected void sftpParseFxpRename(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String path = "";
		String newPath = "";
		int offset = 0;
		int Flags = 0;
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			offset = (Buf != null ? Buf.length : 0) + 4;
			path = decodeString(Buf);
			Buf = SBSSHUtils.readBuffer(FInBuffer, offset + 5, Size);
			// offset now spans both strings. With 3-byte and 5-byte paths it is 7 + 9 = 16.
			offset = offset + (Buf != null ? Buf.length : 0) + 4;
			newPath = decodeString(Buf);
			// A rename flags word is only read for versions above 5. Otherwise no flags are
			// passed.
			if (FServerVersion <= 5)
			{
				Flags = 0;
			}
			else
			{
				Flags = SBSSHUtils.readLength(FInBuffer, offset + 5, Size);
			}
			int[] tempVar = new int[1];
			tempVar[0] = FErrorCode;
			String[] tempVar2 = new String[1];
			tempVar2[0] = FComment;
			doRenameFile(path, newPath, SBSftpCommon.uInt32ToRenameFlags(Flags), tempVar, tempVar2);
			FErrorCode = tempVar[0];
			FComment = tempVar2[0];
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = Buf;
			SBUtils.releaseArray(tempVar3);
			Buf = tempVar3[0];
			String[] tempVar4 = new String[1];
			tempVar4[0] = path;
			SBUtils.releaseString(tempVar4);
			path = tempVar4[0];
			String[] tempVar5 = new String[1];
			tempVar5[0] = newPath;
			SBUtils.releaseString(tempVar5);
			newPath = tempVar5[0];
		}
	}

	protected void sftpParseFxpSetStat(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String path = "";
		TElSftpFileAttributes a = null;
		int offset = 0;
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			path = decodeString(Buf);
			offset = (Buf != null ? Buf.length : 0) + 4;
			a = new TElSftpFileAttributes();
			try
			{
				loadAttrs(FInBuffer, offset + 5, Size, a);

				int[] tempVar = new int[1];
				tempVar[0] = FErrorCode;
				String[] tempVar2 = new String[1];
				tempVar2[0] = FComment;
				doSetAttributes(path, a, tempVar, tempVar2);
				FErrorCode = tempVar[0];
				FComment = tempVar2[0];

			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = a;
				SBUtils.freeAndNil(os);
				a = (TElSftpFileAttributes) os[0];
			}
			if (FErrorCode != 0)
			{
				sftpSendFxpStatus(id, FErrorCode, FComment, "");
			}
			else
			{
				sftpSendFxpStatus(id, 0, "", "");
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = Buf;
			SBUtils.releaseArray(tempVar3);
			Buf = tempVar3[0];
		}
	}

	protected void sftpParseFxpFSetStat(int id, int Size)
	{
		byte[] tmp = new byte[0];
		TElSftpFileAttributes a = null;
		int offset = 0;
		int handleIndex = 0;
		try
		{
			tmp = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			offset = (tmp != null ? tmp.length : 0) + 4;
			a = new TElSftpFileAttributes();
			try
			{
				// The attributes are parsed before the handle is checked, so a malformed attribute
				// block is handled even when the handle is invalid.
				loadAttrs(FInBuffer, offset + 5, Size, a);
				handleIndex = stringToHandle(tmp);
				if (!isValidHandle(handleIndex))
				{
					sftpSendFxpStatus(id, 9, "Invalid handle", "");
				}
				else
				{

					int[] tempVar = new int[1];
					tempVar[0] = FErrorCode;
					String[] tempVar2 = new String[1];
					tempVar2[0] = FComment;
					doSetAttributes2(getHandles(handleIndex).getData(), a, tempVar, tempVar2);
					FErrorCode = tempVar[0];
					FComment = tempVar2[0];
					if (FErrorCode != 0)
					{
						sftpSendFxpStatus(id, FErrorCode, FComment, "");
					}
					else
					{
						sftpSendFxpStatus(id, 0, "", "");
					}
				}
			}
			finally
			{
				Object[] os = new Object[1];
				os[0] = a;
				SBUtils.freeAndNil(os);
				a = (TElSftpFileAttributes) os[0];
			}
		}
		finally
		{
			byte[][] tempVar3 = new byte[1][];
			tempVar3[0] = tmp;
			SBUtils.releaseArray(tempVar3);
			tmp = tempVar3[0];
		}
	}

}
