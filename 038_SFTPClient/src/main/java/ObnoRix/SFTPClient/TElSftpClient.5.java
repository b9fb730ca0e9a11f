package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpExtendedReply;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpRemovalManager;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TElSftpTransferManager;
import ObnoRix.SFTPCommon.TSBSftpAbsolutePathEvent;
import ObnoRix.SFTPCommon.TSBSftpAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TSBSftpDataEvent;
import ObnoRix.SFTPCommon.TSBSftpDirectoryListingEvent;
import ObnoRix.SFTPCommon.TSBSftpFileHashEvent;
import ObnoRix.SFTPCommon.TSBSftpNameEvent;
import ObnoRix.SFTPCommon.TSBSftpRequestInfo;
import ObnoRix.SFTPCommon.TSBSftpStatvfsEvent;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

public class TElSftpClient extends TSBBaseObject 
{
	protected TElSSHTunnelConnection FTunnelConnection;
	protected ArrayList FTransfers;
	protected TSBSftpDirectoryListingEvent FOnDirectoryListing;
	protected TSBSftpAbsolutePathEvent FOnAbsolutePath;
	protected TElSftpOperation FSyncRequest;
	protected TElSftpOperation FSyncRequestComplete;
	protected TSBSftpAvailableSpaceEvent FOnAvailableSpace;
	protected TSBSftpNameEvent FOnName;
	protected TSBSftpStatvfsEvent FOnStatVFS;
	protected int FSFTPVersion;
	protected TSBSftpDataEvent FOnExtendedReply;
	protected TSBSftpFileHashEvent FOnFileHash;
	protected boolean FSBB3Compatible;
	protected TElSftpRemovalManager FRemovalManager;
	protected TSBOperationErrorHandling FOperationErrorHandling;
	protected int FLastSyncError;
	protected String FLastSyncText;

	protected final void parseStatus(byte[] P, int Size) {
		// status packet
		byte[] ErrorMsgBuf;
		String ErrorMessage;
		int Id;
		int Request;
		int I;
		int StatusCode;
		TSBSftpRequestInfo Info;
		// don't display a status message in case of SBB3Compatible mode is on
		// and the request type is SSH_FXP_READ or SSH_FXP_WRITE
		I = 0;
		Request = 0;
		Id = 0;
		StatusCode = 0;
		Info = null;
		ErrorMessage = "";
		ErrorMsgBuf = new byte[(0)];
		try
		{
			// The status body is the request id at offset 0 and the status code at offset 4. A
			// message string follows only when Size exceeds 8, so an 8-byte packet yields an empty
			// message.
			Id = SBSSHUtils.readLength((byte[])P, (int)0, (int)Size);
			StatusCode = SBSSHUtils.readLength((byte[])P, (int)4, (int)Size);
			if (Size > 8)
				ErrorMsgBuf = SBSSHUtils.readBuffer((byte[])P, (int)8, (int)Size);
		}
		catch(Exception __e)
		{
			// On a malformed packet, error 101 is reported and the connection is closed before
			// returning. Exceptions the default handler claims are rethrown instead.
			if (!SBUtils.defaultExceptionHandler(__e))
			{
			    doError(101, "Invalid Packet");
			    doCloseConnection();
			    FTunnelConnection.close(false);
			    return;
			}
			throw __e;
		}
		TSBSftpRequestInfo[] refobj__0 = new TSBSftpRequestInfo[1];
		popRequest((int)Id, refobj__0);
		Info = refobj__0[0];
		
		// A status whose id matches no pending request is dropped without firing any event.
		if (Info != null)
		{
			Request = Info.Request;
			Object[] refobj__1 = new Object[1];
			refobj__1[0] = Info;
			SBUtils.freeAndNil((Object[])refobj__1);
			Info = (TSBSftpRequestInfo)refobj__1[0];
			
			ErrorMessage = decodeString((byte[])ErrorMsgBuf);
			byte[][] refobj__2 = new byte[1][];
			refobj__2[0] = ErrorMsgBuf;
			SBUtils.releaseArray((byte[][])refobj__2);
			ErrorMsgBuf = refobj__2[0];
			
			if ((Request == 13) && (FRemovalManager != null))
			{
				// A failing status under error-handling ordinal 1 terminates and frees the removal
				// manager. Later code-13 statuses then fall through to the generic success or
				// error reporting below.
				if ((StatusCode != 0) && (FOperationErrorHandling.fpcOrdinal() == 1))
				{
					FRemovalManager.terminate();
					Object[] refobj__3 = new Object[1];
					refobj__3[0] = FRemovalManager;
					SBUtils.freeAndNil((Object[])refobj__3);
					FRemovalManager = (TElSftpRemovalManager)refobj__3[0];
					
				}
				else
				{
					FRemovalManager.processStatus((int)Id, (int)StatusCode, ErrorMessage);
				}
			}
			else
			{
				if (Request == 5)
				{
					// Transfers are consulted before the status is reported, so a zeroed
					// StatusCode is what doSuccess or doError receives. Only the first transfer
					// that accepts the id handles it.
					int LastIndex = FTransfers.getCount() - 1;
					for (I = 0; I <= LastIndex; I ++)
						if (((TElSftpTransferManager)FTransfers.getItem(I)).processStatus((int)Id, (int)StatusCode, ErrorMessage))
						{
							// unsigned comparison: only last sync errors 0 and 1 reset the status
							if ((FLastSyncError & 0xFFFFFFFFL) < 2L)
							{
								StatusCode = 0;
							}

							break;
						}
					
				}

				// When SBB3Compatible is on, statuses for request codes 5 and 6 raise neither
				// doSuccess nor doError.
				if (((Request != 5) && (Request != 6)) || (!FSBB3Compatible))
				{
					if (StatusCode == 0)
						doSuccess(ErrorMessage);
					else
						doError((int)StatusCode, ErrorMessage);
				}

				// Unlike code 5, code 6 reaches the transfers only after the status has been
				// reported, and its StatusCode is never reset.
				if (Request == 6)
				{
					int LastIndex = FTransfers.getCount() - 1;
					for (I = 0; I <= LastIndex; I ++)
						if (((TElSftpTransferManager)FTransfers.getItem(I)).processStatus((int)Id, (int)StatusCode, ErrorMessage))
							break;
					
				}

				if (Request == 3)
				{
					int[] refobj__4 = new int[1];
					refobj__4[0] = I;
					// This drops the queued open entry for a failed code-3 request; the flags
					// returned are not used.
					popOpenRequest(refobj__4);
					I = refobj__4[0];
					
				}

			}

		}
		
	}

	protected final void parseHandle(byte[] P, int Size) {
		// handle packet
		int Id;
		TSBSftpRequestInfo Info;
		byte[] Hndl;
		int I;
		I = 0;
		Hndl = new byte[(0)];
		Id = 0;
		Info = null;
		try
		{
			try
			{
				// The handle body is the request id at offset 0, then a length-prefixed handle at
				// offset 4.
				Id = SBSSHUtils.readLength((byte[])P, (int)0, (int)Size);
				Hndl = SBSSHUtils.readBuffer((byte[])P, (int)4, (int)Size);
			}
			catch(Exception __e)
			{
				if (!SBUtils.defaultExceptionHandler(__e))
				{
				    doError(101, "Invalid Packet");
				    doCloseConnection();
				    FTunnelConnection.close(false);
					return;
				}
				throw __e;
			}
			TSBSftpRequestInfo[] refobj__0 = new TSBSftpRequestInfo[1];
			popRequest((int)Id, refobj__0);
			Info = refobj__0[0];
			Object[] refobj__1 = new Object[1];
			refobj__1[0] = Info;
			SBUtils.freeAndNil((Object[])refobj__1);
			Info = (TSBSftpRequestInfo)refobj__1[0];
			
			int[] refobj__2 = new int[1];
			refobj__2[0] = I;
			// Open requests are popped in arrival order, so every handle reply must pop exactly
			// one entry to keep later flags aligned.
			popOpenRequest(refobj__2);
			I = refobj__2[0];
			
			// A handle opened with flag 64 is added to the text handle list before doOpenFile, so
			// the open callback already sees it there.
			if ((long)(I & 64) == 64L)
				addTextHandleToList((byte[])Hndl);
			doOpenFile((byte[])Hndl);
		}
		finally
		{
			byte[][] refobj__3 = new byte[1][];
			refobj__3[0] = Hndl;
			SBUtils.releaseArray((byte[][])refobj__3);
			Hndl = refobj__3[0];
			
		}
		
	}

	protected final void parseName(byte[] P, int Size) {
		// Name packet
		int Id;
		int I;
		int Cnt;
		int CurrP;
		byte[] LstName;
		byte[] LTemp;
		TSBSftpRequestInfo Req;
		int Len;
		int Tmp;
		TElSftpFileInfo[] Lst;
		I = 0;
		LTemp = new byte[(0)];
		LstName = new byte[(0)];
		Len = 0;
		Req = null;
		Lst = new TElSftpFileInfo[(0)];
		Id = 0;
		Cnt = 0;
		CurrP = 0;
		Tmp = 0;
		try
		{
			try
			{
				// The name body is the id, the entry count, then per entry a length-prefixed name,
				// a long name for versions up to 3, and an attribute block.
				Id = SBSSHUtils.readLength((byte[])P, (int)CurrP, (int)Size);
				CurrP += 4;
				Cnt = SBSSHUtils.readLength((byte[])P, (int)CurrP, (int)Size);
				CurrP += 4;
				// every name entry occupies at least four bytes of the packet
				if ((Cnt < 0) || (Cnt > (Size - CurrP) / 4))
				{
				    doError(101, "Invalid Packet");
				    doCloseConnection();
				    FTunnelConnection.close(false);
				    return;
				}
				// For example, with Size 48 the count may be at most (48 - 8) / 4 = 10.
				Lst = (TElSftpFileInfo[])system.fpc_setlength_dynarr_generic(Lst, new TElSftpFileInfo[(int)Cnt], false, true);
				for (I = 0; I < Cnt; ++I)
				{
					Lst[I] = new TElSftpFileInfo();
				}

				for (I = 0; I < Cnt; ++I)
				{
					LstName = SBSSHUtils.readBuffer((byte[])P, (int)CurrP, (int)Size);
					if (LstName != null)
						Len = LstName.length;
					else
						Len = 0;
					Lst[I].setName(decodeString((byte[])LstName));
					// The cursor advances past the 4-byte length prefix plus the string bytes.
					CurrP += Len + 4;
					// unsigned comparison: long names are present up to version 3
					if ((FSFTPVersion & 0xFFFFFFFFL) <= 3L)
					{
						LstName = SBSSHUtils.readBuffer((byte[])P, (int)CurrP, (int)Size);
						if (LstName != null)
							Len = LstName.length;
						else
							Len = 0;
						Lst[I].setLongName(decodeString((byte[])LstName));
						CurrP += Len + 4;
					}

					// The attribute parser works on a copy of the bytes from CurrP onward and
					// returns how many it consumed.
					LTemp = (byte[])system.fpc_setlength_dynarr_generic(LTemp, new byte[(int)(-CurrP + Size)], false, true);
					SBUtils.sbMove(P, CurrP, LTemp, 0, Size - CurrP);
					Tmp = parseFileAttributes((byte[])LTemp, (int)Size, Lst[I].getAttributes());
					CurrP += Tmp;
				}

			}
			catch(Exception __e)
			{
				if (!SBUtils.defaultExceptionHandler(__e))
				{
				    doError(101, "Invalid Packet");
				    doCloseConnection();
				    FTunnelConnection.close(false);
					for (I = 0; I < Cnt; ++I)
						if (Lst[I] != null)
						{
							Lst[I].Free();
						}
				    return;
				}
				throw __e;
			}
			TSBSftpRequestInfo[] refobj__0 = new TSBSftpRequestInfo[1];
			popRequest((int)Id, refobj__0);
			Req = refobj__0[0];
			// Code 12 and code 19 go to the directory listing handler only when it is assigned.
			if ((Req.Request == 12) && (FOnDirectoryListing.method.code != null))
				FOnDirectoryListing.invoke(this, (TElSftpFileInfo[])Lst);
			else
			{
				if (Req.Request == 16)
				{
					if (FOnAbsolutePath.method.code != null)
						FOnAbsolutePath.invoke(this, Lst[0].getName());
					// FLastSyncText is stored even when no absolute-path handler is assigned.
					FLastSyncText = Lst[0].getName();
				}
				else
				{
					if (Req.Request == 200)
					{
						// For code 200, several entries go to the listing handler when one is set.
						// A single entry goes to FOnName. Otherwise nothing is raised.
						if (((Lst != null ? Lst.length : 0) <= 1) || (FOnDirectoryListing.method.code == null))
						{
							if (((Lst != null ? Lst.length : 0) == 1) && (FOnName.method.code != null))
								FOnName.invoke(this, Lst[0]);
						}
						else
						{
							FOnDirectoryListing.invoke(this, (TElSftpFileInfo[])Lst);
						}

					}
					else
					{
						if ((Req.Request == 19) && (FOnDirectoryListing.method.code != null))
							FOnDirectoryListing.invoke(this, (TElSftpFileInfo[])Lst);
					}

				}

			}

			if (Req != null)
			{
				Object[] refobj__1 = new Object[1];
				refobj__1[0] = Req;
				SBUtils.freeAndNil((Object[])refobj__1);
				Req = (TSBSftpRequestInfo)refobj__1[0];
				
			}

			// Entries are freed after the handlers return, so handlers must not keep references to
			// them.
			for (I = 0; I < Cnt; ++I)
				if (Lst[I] != null)
				{
					Lst[I].Free();
				}

			// This marks the pending synchronous request as complete.
			FSyncRequestComplete = FSyncRequest;
		}
		finally
		{
			byte[][] refobj__2 = new byte[1][];
			refobj__2[0] = LstName;
			SBUtils.releaseArray((byte[][])refobj__2);
			LstName = refobj__2[0];
			
			byte[][] refobj__3 = new byte[1][];
			refobj__3[0] = LTemp;
			SBUtils.releaseArray((byte[][])refobj__3);
			LTemp = refobj__3[0];
			
		}
		
	}

	protected final int parseFileAttributes(byte[] P, int Size, TElSftpFileAttributes Attributes) {
		// file attributes
		int Result = Attributes.loadFromBuffer((byte[])P, (int)Size, (int)FSFTPVersion);
		return Result;
	}

	protected final int parseExtendedReply(byte[] P, int Size) {
		// extended reply packet
		int Id;
		String ExtType;
		TSBSftpRequestInfo Req;
		byte[] ExtData;
		byte[] ExtTypeBuf;
		TSBBoolean Cont;
		TElSftpCheckFileReply CheckFileReply;
		TElSftpSpaceAvailableReply SpaceAvailReply;
		TElSftpStatVFSReply StatVFS;
		Id = 0;
		ExtType = "";
		ExtTypeBuf = new byte[(0)];
		ExtData = new byte[(0)];
		Req = null;
		Cont = new TSBBoolean();
		CheckFileReply = null;
		SpaceAvailReply = null;
		StatVFS = null;
		try
		{
			try
			{
				Id = SBSSHUtils.readLength((byte[])P, (int)0, (int)Size);
			}
			catch(Exception __e)
			{
				if (!SBUtils.defaultExceptionHandler(__e))
				{
				    doError(101, "Invalid Packet");
				    doCloseConnection();
				    FTunnelConnection.close(false);
				    return 0;
				}
				throw __e;
			}
			{
				TSBSftpRequestInfo[] refobj__0 = new TSBSftpRequestInfo[1];
				popRequest((int)Id, refobj__0);
				Req = refobj__0[0];
				
			}
			// An unknown id raises EElSFTPError with code 5 instead of being ignored.
			if (Req == null)
				throw new EElSFTPError(5, "Invalid request id", (byte)0);
			ExtType = Req.ExtType;
			// The reply data is everything after the 4-byte id. For example, Size 20 gives 16
			// bytes.
			ExtData = (byte[])system.fpc_setlength_dynarr_generic(ExtData, new byte[(int)(-4 + Size)], false, true);
			SBUtils.sbMove(P, 4, ExtData, 0, Size - 4);
			// Cont stays true unless a specialised handler takes the reply. While it is true, the
			// raw data also goes to FOnExtendedReply.
			TSBBoolean.assign(true).fpcDeepCopy(Cont);
			ExtTypeBuf = SBUtils.bytesOfString((String)ExtType);
			if ((SBUtils.compareContent(ExtTypeBuf, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_NAME))) || (SBUtils.compareContent(ExtTypeBuf, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_HANDLE))))
			{
				if (FOnFileHash.method.code != null)
				{
					CheckFileReply = new TElSftpCheckFileReply();
					try
					{
						((TElSftpExtendedReply)CheckFileReply).setReplyData((byte[])ExtData);
						if (!CheckFileReply.loadFromBuffer())
						{
							doError(101, "Invalid Packet");
							doCloseConnection();
							FTunnelConnection.close(false);
						}
						else
						{
							// The file-hash handler receives Cont and may set it back to true to
							// pass the raw reply on as well.
							TSBBoolean.assign(false).fpcDeepCopy(Cont);
							FOnFileHash.invoke(this, CheckFileReply, Cont);
						}

					}
					finally
					{
						Object[] refobj__2 = new Object[1];
						refobj__2[0] = CheckFileReply;
						SBUtils.freeAndNil((Object[])refobj__2);
						CheckFileReply = (TElSftpCheckFileReply)refobj__2[0];
						
					}
				}

			}
			else
			{
				if ((SBUtils.compareContent(ExtTypeBuf, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SPACE_AVAILABLE))) && (FOnAvailableSpace.method.code != null))
				{
					SpaceAvailReply = new TElSftpSpaceAvailableReply();
					try
					{
						((TElSftpExtendedReply)SpaceAvailReply).setReplyData((byte[])ExtData);
						if (!SpaceAvailReply.loadFromBuffer())
						{
							doError(101, "Invalid Packet");
							doCloseConnection();
							FTunnelConnection.close(false);
						}
						else
						{
							TSBBoolean.assign(false).fpcDeepCopy(Cont);
							FOnAvailableSpace.invoke(this, SpaceAvailReply);
						}

					}
					finally
					{
						Object[] refobj__4 = new Object[1];
						refobj__4[0] = SpaceAvailReply;
						SBUtils.freeAndNil((Object[])refobj__4);
						SpaceAvailReply = (TElSftpSpaceAvailableReply)refobj__4[0];
						
					}
				}
				else
				{
					if ((SBUtils.compareContent(ExtTypeBuf, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_STATVFS))) && (FOnStatVFS.method.code != null))
					{
						StatVFS = new TElSftpStatVFSReply();
						try
						{
							((TElSftpExtendedReply)StatVFS).setReplyData((byte[])ExtData);
							if (!StatVFS.loadFromBuffer())
							{
								doError(101, "Invalid Packet");
								doCloseConnection();
								FTunnelConnection.close(false);
							}
							else
							{
								TSBBoolean.assign(false).fpcDeepCopy(Cont);
								FOnStatVFS.invoke(this, StatVFS);
							}

						}
						finally
						{
							Object[] refobj__6 = new Object[1];
							refobj__6[0] = StatVFS;
							SBUtils.freeAndNil((Object[])refobj__6);
							StatVFS = (TElSftpStatVFSReply)refobj__6[0];
							
						}
					}

				}

			}

			// The synchronous request is marked complete on both paths, and the result is always
			// 0.
			if (!(TSBBoolean.and((TSBBoolean)Cont, (FOnExtendedReply.method.code != null))))
			{
				FSyncRequestComplete = FSyncRequest;
				return 0;
			}

			FOnExtendedReply.invoke(this, ExtData);
			FSyncRequestComplete = FSyncRequest;
		}
		finally
		{
			String[] refobj__7 = new String[1];
			refobj__7[0] = ExtType;
			SBUtils.releaseString((String[])refobj__7);
			ExtType = refobj__7[0];
			
			byte[][] refobj__8 = new byte[1][];
			refobj__8[0] = ExtData;
			SBUtils.releaseArray((byte[][])refobj__8);
			ExtData = refobj__8[0];
			
		}
		return 0;
	}

}
