package ObnoRix.SFTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SSHCommon.SBSSHUtils;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSFTPServer extends TSBBaseObject {

	TSBSftpErrorEvent FOnError;

	protected byte[] FInBuffer;
	protected byte[] FOutBuffer;
	protected ArrayList FFileInfos;

	protected int FClientVersion;
	protected int FServerVersion;
	protected int FErrorCode;
	protected String FComment;
	
	protected void dispatchDataPacket(int Size)
	{
		int id;
		id = 0;
		try
		{
			// Byte 0 is the packet type. Type 1 (init) has no request id, and every other type
			// carries a 4-byte id at offset 1 that is echoed back in the reply.
			if ((FInBuffer[0] & 0xFF & 0xFF) != 1)
			{
				id = SBSSHUtils.readLength(FInBuffer, 1, Size);
				switch (FInBuffer[0] & 0xFF & 0xFF)
				{
					case 3:
						sftpParseFxpOpen(id, Size);
						break;
					case 4:
						sftpParseFxpClose(id, Size);
						break;
					case 5:
						sftpParseFxpRead(id, Size);
						break;
					case 6:
						sftpParseFxpWrite(id, Size);
						break;
					case 7:
						sftpParseFxpStat(id, Size, false);
						break;
					case 8:
						sftpParseFxpFStat(id, Size);
						break;
					case 9:
						sftpParseFxpSetStat(id, Size);
						break;
					case 10:
						sftpParseFxpFSetStat(id, Size);
						break;
					case 11:
						sftpParseFxpOpenDir(id, Size);
						break;
					case 12:
						sftpParseFxpReadDir(id, Size);
						break;
					case 13:
						sftpParseFxpRemove(id, Size);
						break;
					case 14:
						sftpParseFxpMkDir(id, Size);
						break;
					case 15:
						sftpParseFxpRmDir(id, Size);
						break;
					case 16:
						sftpParseFxpRealPath(id, Size);
						break;
					case 17:
						sftpParseFxpStat(id, Size, true);
						break;
					case 18:
						sftpParseFxpRename(id, Size);
						break;
					case 19:
						sftpParseFxpReadLink(id, Size);
						break;
					case 20:
						sftpParseFxpSymLink(id, Size);
						break;
					case 21:
						sftpParseFxpLink(id, Size);
						break;
					case 22:
						sftpParseFxpBlock(id, Size);
						break;
					case 23:
						sftpParseFxpUnblock(id, Size);
						break;
					case 200:
						sftpParseFxpExtended(id, Size);
						break;
					default: sftpSendFxpStatus(id, 8,
								"Unsupported packet type", "");
				}
			}
			else
			{
				// The type byte is excluded, so the init handler sees only the 4-byte version
				// field.
				sftpParseFxpInit(Size - 1);
			}
			
		}
		catch 
		(Exception E)
		{
			// A parse failure that the default handler does not claim is answered with status 5.
			// If the failure happened before the id was read, the reply goes out with id 0.
			if (SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
			else
			{
				sftpSendFxpStatus(id, 5,
					"Invalid packet", "");
			}
		}
	}
	
	/**
	 * The caller must already have placed the Size-byte body in FOutBuffer after the room for the
	 * length prefix. Here the prefix is written at offset 0 and the prefix plus the body are sent
	 * together.
	 */
	protected void sendReply(int Size)
	{
		byte[] Tmp = new byte[0];
		Tmp = SBUtils.getBytes32(Size);
		try
		{
			SBUtils.sbMove(Tmp, 0, FOutBuffer, 0, Tmp != null ? Tmp.length : 0);
			doSend(FOutBuffer, 0, Size + (Tmp != null ? Tmp.length : 0));
		}
		finally
		{
			byte[][] tmpBox = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBox, 0);
			tmpBox[0] = Tmp;
			SBUtils.releaseArray(tmpBox);
			Tmp = tmpBox[0];
		}
	}

	/**
	*  Invokes the error event if a handler is assigned.
	 */
	protected void doError(int ErrorCode, String Comment)
	{
		if (FOnError.method.code != null)
		{
			FOnError.invoke(this, ErrorCode, Comment);
		}
	}

	protected void sftpParseFxpInit(int Size)
	{
		if (Size != 4)
		{
			doError(101, "Invalid packet size");
		}
		// Size + 1 restores the full packet length as the read limit, because the version sits
		// after the type byte.
		FClientVersion = SBSSHUtils.readLength(FInBuffer, 1, Size + 1);
		sftpSendFxpVersion();
	}

	protected void sftpParseFxpRealPath(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String name = "";
		String CPath = "";
		String name2 = "";
		String NErrMessage = "";
		int Index = 0;
		int Len = 0;
		short Control = 0;
		TElStringList ComposePath = null;
		int NErrCode = 0;
		TElSftpFileInfo FileInfo = null;
		TSBSftpRealpathControl RPControl =
			TSBSftpRealpathControl.rcNoCheck;
		try
		{
			name2 = "";
			NErrCode = 0;
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			name = decodeString(Buf);
			// Offset 9 skips the type byte, the 4-byte request id and the 4-byte length prefix of
			// the path, so a 3-byte path leaves Index at 12, where any optional fields begin.
			Index = 9 + (Buf != null ? Buf.length : 0);
			// Servers at version 5 or below read no control byte or compose paths. Above that, the
			// control defaults to 1 when the packet ends after the path.
			if (FServerVersion <= 5)
			{
				Control = 0;
				ComposePath = null;
			}
			else
			{
				Control = 1;
				ComposePath = new TElStringList();
				if (Size > Index)
				{
					Control = (short) (FInBuffer[Index] & 0xFF & 0xFF);
					Index++;
					while (Size > Index)
					{
						Buf = SBSSHUtils.readBuffer(FInBuffer, Index, Size);
						CPath = decodeString(Buf);
						Len = Buf != null ? Buf.length : 0;
						ComposePath.add(CPath);
						// Each compose path takes its byte length plus a 4-byte length prefix, so
						// a 6-byte path moves Index on by 10.
						Index += Len + 4;
					}
				}
			}
			try
			{
				RPControl = SBSftpCommon.byteToRealPathControl((byte) Control);
				{
					String[] name2Box = new String[1];
					system.fpc_initialize_array_unicodestring(name2Box, 0);
					name2Box[0] = name2;
					{
						int[] errorCodeBox = new int[1];
						// The one-element arrays act as in/out parameters. The handler sees the
						// current error code and comment, and whatever it leaves there is copied
						// back into the fields.
						errorCodeBox[0] = FErrorCode;
						{
							String[] commentBox = new String[1];
							system.fpc_initialize_array_unicodestring(commentBox, 0);
							commentBox[0] = FComment;
							doRequestAbsolutePath(name, 
								name2Box, RPControl, ComposePath, 
								errorCodeBox, commentBox);
							name2 = name2Box[0];
							FErrorCode = errorCodeBox[0];
							FComment = commentBox[0];
						}
					}
				}
				// Attributes are looked up only when the control's ordinal is 1 or 2. Any other
				// control, or a handler error, replies straight away with the name or the status.
				if ((FErrorCode != 0) || ((RPControl.fpcOrdinal() != 1)
					&& (RPControl.fpcOrdinal() != 2)))
				{
					if (FErrorCode == 0)
					{
						sftpSendFxpName0(id, name2);
					}
					else
					{
						sftpSendFxpStatus(id, FErrorCode, FComment, "");
					}
				}
				else
				{
					FileInfo = new TElSftpFileInfo();
					try
					{
						{
							TElSftpFileAttributes attributes = FileInfo.getAttributes();
							{
								int[] nErrCodeBox = new int[1];
								nErrCodeBox[0] = NErrCode;
								{
									String[] nErrMessageBox = new String[1];
									system.fpc_initialize_array_unicodestring(nErrMessageBox, 0);
									nErrMessageBox[0] = NErrMessage;
									doRequestAttributes(name2, true, attributes, nErrCodeBox, nErrMessageBox);
									NErrCode = nErrCodeBox[0];
									NErrMessage = nErrMessageBox[0];
								}
							}
						}
						if (NErrCode != 0)
						{
							// With ordinal 1, a failed attribute lookup still answers with the
							// bare name. Only ordinal 2 turns it into a status reply.
							if (RPControl.fpcOrdinal() != 1)
							{
								FErrorCode = NErrCode;
								FComment = NErrMessage;
								sftpSendFxpStatus(id, FErrorCode, FComment, "");
							}
							else
							{
								sftpSendFxpName0(id, name2);
							}
						}
						else
						{
							// FErrorCode and FComment are reset here so they do not keep an error
							// from the path resolution step.
							FErrorCode = NErrCode;
							FComment = NErrMessage;
							FileInfo.setName(name2);
							sftpSendFxpName(id, FileInfo);
						}
					}
					finally
					{
						{
							Object[] fileInfoBox = new Object[1];
							fileInfoBox[0] = FileInfo;
							// The file info is freed on every path out, including when a reply or
							// handler call throws.
							SBUtils.freeAndNil(fileInfoBox);
							FileInfo = (TElSftpFileInfo) fileInfoBox[0];
						}
					}
				}
			}
			finally
			{
				if (ComposePath != null)
				{
					Object[] composeBox = new Object[1];
					composeBox[0] = ComposePath;
					SBUtils.freeAndNil(composeBox);
					ComposePath = (TElStringList) composeBox[0];
				}
			}
		}
		finally
		{
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				bufBox[0] = Buf;
				SBUtils.releaseArray(bufBox);
				Buf = bufBox[0];
			}
			{
				String[] nameBox = new String[1];
				system.fpc_initialize_array_unicodestring(nameBox, 0);
				nameBox[0] = name;
				SBUtils.releaseString(nameBox);
				name = nameBox[0];
			}
			{
				String[] cPathBox = new String[1];
				system.fpc_initialize_array_unicodestring(cPathBox, 0);
				cPathBox[0] = CPath;
				SBUtils.releaseString(cPathBox);
				CPath = cPathBox[0];
			}
			{
				String[] name2Box = new String[1];
				system.fpc_initialize_array_unicodestring(name2Box, 0);
				name2Box[0] = name2;
				SBUtils.releaseString(name2Box);
				name2 = name2Box[0];
			}
			{
				String[] nErrMessageBox = new String[1];
				system.fpc_initialize_array_unicodestring(nErrMessageBox, 0);
				nErrMessageBox[0] = NErrMessage;
				SBUtils.releaseString(nErrMessageBox);
				NErrMessage = nErrMessageBox[0];
			}
		}
	}

	/**
	 * followsym is false for packet type 7 and true for type 17. Either way, only a zero error
	 * code from the handler produces an attributes reply.
	 */
	protected void sftpParseFxpStat(int id, int Size, boolean followsym)
	{
		byte[] Buf = new byte[0];
		String p = "";
		TElSftpFileInfo inf = null;
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			p = decodeString(Buf);
			inf = new TElSftpFileInfo();
			try
			{
				{
					TElSftpFileAttributes attributes = inf.getAttributes();
					{
						int[] errorCodeBox = new int[1];
						errorCodeBox[0] = FErrorCode;
						{
							String[] commentBox = new String[1];
							system.fpc_initialize_array_unicodestring(commentBox, 0);
							commentBox[0] = FComment;
							doRequestAttributes(p, followsym, 
								attributes, errorCodeBox, 
								commentBox);
							FErrorCode = errorCodeBox[0];
							FComment = commentBox[0];
						}
					}
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					sftpSendFxpAttrs(id, inf);
				}
			}
			finally
			{
				{
					Object[] infBox = new Object[1];
					infBox[0] = inf;
					SBUtils.freeAndNil(infBox);
					inf = (TElSftpFileInfo) infBox[0];
				}
			}
		}
		finally
		{
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				bufBox[0] = Buf;
				SBUtils.releaseArray(bufBox);
				Buf = bufBox[0];
			}
			{
				String[] pBox = new String[1];
				system.fpc_initialize_array_unicodestring(pBox, 0);
				pBox[0] = p;
				SBUtils.releaseString(pBox);
				p = pBox[0];
			}
		}
	}

	protected void sftpParseFxpFStat(int id, int Size)
	{
		byte[] p = new byte[0];
		TSBSftpHandle h = null;
		int HandleIndex = 0;
		try
		{
			p = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			HandleIndex = stringToHandle(p);
			if (!isValidHandle(HandleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid handle",
					"");
			}
			else
			{
				// Slot 0 of FFileInfos is a shared scratch entry. It is cleared first so fields
				// from an earlier request do not leak into this reply.
				clearFileInfo((TElSftpFileInfo) FFileInfos.getItem(0));
				h = getHandles(HandleIndex);
				{
					TObject data = h.getData();
					{
						TElSftpFileAttributes attributes = ((TElSftpFileInfo) FFileInfos
							.getItem(0)).getAttributes();
						{
							int[] errorCodeBox = new int[1];
							errorCodeBox[0] = FErrorCode;
							{
								String[] commentBox = new String[1];
								system.fpc_initialize_array_unicodestring(commentBox, 0);
								commentBox[0] = FComment;
								doRequestAttributes2(data, attributes,
									errorCodeBox, commentBox);
								FErrorCode = errorCodeBox[0];
								FComment = commentBox[0];
							}
						}
					}
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					sftpSendFxpAttrs(id, (TElSftpFileInfo) FFileInfos.getItem(0));
				}
			}
		}
		finally
		{
			byte[][] pBox = new byte[1][];
			system.fpc_initialize_array_dynarr(pBox, 0);
			pBox[0] = p;
			SBUtils.releaseArray(pBox);
			p = pBox[0];
		}
	}

	protected void sftpParseFxpOpenDir(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String p = "";
		TSBSftpHandle Handle = null;
		int HandleIndex = 0;
		TObject Data = null;
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			p = decodeString(Buf);
			HandleIndex = getNextFreeHandle();
			// A result of -1 means every handle slot is in use.
			if (HandleIndex == -1)
			{
				sftpSendFxpStatus(id, 4, "No more file"
						+ " handles available", "");
			}
			else
			{
				Handle = getHandles(HandleIndex);
				clearHandleInfo(Handle);
				Data = null;
				{
					TObject[] objects = new TObject[1];
					objects[0] = Data;
					{
						TElSftpFileInfo info = Handle.FInfo;
						{
							int[] errorCodeBox = new int[1];
							errorCodeBox[0] = FErrorCode;
							{
								String[] commentBox = new String[1];
								system.fpc_initialize_array_unicodestring(commentBox, 0);
								commentBox[0] = FComment;
								doFindFirst(p, objects, info, 
									errorCodeBox, commentBox);
								Data = objects[0];
								FErrorCode = errorCodeBox[0];
								FComment = commentBox[0];
							}
						}
					}
				}
				// An empty directory is still opened, with the handle marked as exhausted
				if (FErrorCode == 1)
				{
					Handle.setEof(true);
					Handle.setInfoUsed(false);
					FErrorCode = 0;
					FComment = "";
				}
				if (FErrorCode != 0)
				{
					sftpSendFxpStatus(id, FErrorCode, FComment, "");
				}
				else
				{
					// The handle is marked allocated only on success, so a failed open leaves the
					// slot free for reuse.
					Handle.setInfoUsed(true);
					Handle.setAllocated(true);
					Handle.setData(Data);
					Handle.setDirectory(true);
					sftpSendFxpHandle(id, handleToString(HandleIndex));
				}
			}
		}
		finally
		{
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				bufBox[0] = Buf;
				SBUtils.releaseArray(bufBox);
				Buf = bufBox[0];
			}
			{
				String[] pBox = new String[1];
				system.fpc_initialize_array_unicodestring(pBox, 0);
				pBox[0] = p;
				SBUtils.releaseString(pBox);
				p = pBox[0];
			}
		}
	}

	protected void sftpParseFxpReadDir(int id, int Size)
	{
		byte[] p = new byte[0];
		TSBSftpHandle h = null;
		int HandleIndex = 0;
		int I1 = 0;
		int EstLen = 0;
		try
		{
			p = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			HandleIndex = stringToHandle(p);
			if (!isValidHandle(HandleIndex))
			{
				sftpSendFxpStatus(id, 9, "Invalid "
					+ "handle", "");
			}
			else
			{
				h = getHandles(HandleIndex);
				if (!h.getEof())
				{
					// The entry found when the directory was opened is waiting in the handle. It
					// is copied into slot 0 and sent first, so new lookups fill from slot 1.
					if (!h.getInfoUsed())
					{
						I1 = 0;
					}
					else
					{
						h.getInfo().copyTo((TElSftpFileInfo) FFileInfos.getItem(0));
						I1 = 1;
						h.setInfoUsed(false);
					}
					EstLen = 0;
					// Collect entries until the buffer is full or the estimated reply size is reached
					while (FFileInfos.getCount() > I1)
					{
						{
							TObject data = h.getData();
							{
								TElSftpFileInfo item = (TElSftpFileInfo) FFileInfos
									.getItem(I1);
								{
									int[] errorCodeBox = new int[1];
									errorCodeBox[0] = FErrorCode;
									{
										String[] commentBox = new String[1];
										system.fpc_initialize_array_unicodestring(commentBox, 0);
										commentBox[0] = FComment;
										doFindNext(data, item, 
											errorCodeBox, commentBox);
										FErrorCode = errorCodeBox[0];
										FComment = commentBox[0];
									}
								}
							}
						}
						// On a lookup error the directory counts as exhausted and the loop leaves
						// without counting the failed slot. The entries already collected are
						// still sent.
						if (FErrorCode != 0)
						{
							h.setEof(true);
							break;
						}
						else
						{
							byte[] attrs = makeAttrs((TElSftpFileInfo) FFileInfos
									.getItem(I1));
							EstLen += attrs != null ? attrs.length : 0;
							EstLen += 
								(((TElSftpFileInfo) FFileInfos.getItem(I1)).getName() == null) ? 0 : ((TElSftpFileInfo) FFileInfos
									.getItem(I1)).getName().length();
							EstLen += 
								(((TElSftpFileInfo) FFileInfos.getItem(I1)).getLongName() == null) ? 0 : ((TElSftpFileInfo) FFileInfos
									.getItem(I1)).getLongName().length();
							// The estimate is attribute bytes plus name and long-name character
							// counts plus 64 per entry. For example, 40 attribute bytes, a 10-char
							// name and a 50-char long name add 164. Collection stops once the
							// total passes 123880.
							EstLen += 64;
						}
						I1++;
						if (EstLen > 123880)
						{
							break;
						}
					}
					// Nothing was collected, so the error from the first lookup becomes the reply
					// status.
					if (I1 <= 0)
					{
						sftpSendFxpStatus(id, FErrorCode, FComment, "");
					}
					else
					{
						sftpSendFxpNames(id, FFileInfos, I1, h.getEof());
					}
				}
				else
				{
					// A handle already at end of directory answers with status 1 instead of
					// calling the handler again.
					sftpSendFxpStatus(id, 1, "No files", "");
				}
			}
		}
		finally
		{
			byte[][] pBox = new byte[1][];
			system.fpc_initialize_array_dynarr(pBox, 0);
			pBox[0] = p;
			SBUtils.releaseArray(pBox);
			p = pBox[0];
		}
	}

	protected void sftpParseFxpMkDir(int id, int Size)
	{
		byte[] Buf = new byte[0];
		String p = "";
		try
		{
			Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
			p = decodeString(Buf);
			{
				int[] errorCodeBox = new int[1];
				errorCodeBox[0] = FErrorCode;
				{
					String[] commentBox = new String[1];
					system.fpc_initialize_array_unicodestring(commentBox, 0);
					commentBox[0] = FComment;
					// Creation is requested without attributes. Success is reported as status 0
					// with an empty message.
					doCreateDirectory(p, null, errorCodeBox, 
						commentBox);
					FErrorCode = errorCodeBox[0];
					FComment = commentBox[0];
				}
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
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				bufBox[0] = Buf;
				SBUtils.releaseArray(bufBox);
				Buf = bufBox[0];
			}
			{
				String[] pBox = new String[1];
				system.fpc_initialize_array_unicodestring(pBox, 0);
				pBox[0] = p;
				SBUtils.releaseString(pBox);
				p = pBox[0];
			}
		}
	}
}
