package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.TElSftpRemovalManager;
import ObnoRix.SFTPCommon.TElSftpTransferManager;
import ObnoRix.SFTPCommon.TElSftpVersionSelectExtension;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SFTPCommon.TSBSftpFileOpenEvent;
import ObnoRix.SFTPCommon.TSBSftpSuccessEvent;
import ObnoRix.SSHClient.TElSSHClientTunnelConnection;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSftpClient extends TSBBaseObject 
{
	protected byte[] FInBuffer;
	protected int FInBufferIndex;
	protected TElSSHTunnelConnection FTunnelConnection;
	protected ArrayList FTransfers;
	protected boolean FSynchronousMode;
	protected TNotifyEvent FOnOpenConnection;
	protected ObnoRix.SFTPCommon.TSBSftpFileOpenEvent FOnOpenFile;
	protected ObnoRix.SFTPCommon.TSBSftpErrorEvent FOnError;
	protected ObnoRix.SFTPCommon.TSBSftpSuccessEvent FOnSuccess;
	protected TNotifyEvent FOnCloseConnection;
	protected String FLastSyncComment;
	protected int FLastSyncError;
	protected byte[] FLastSyncHandle;
	protected short FSelectedVersion;
	protected ObnoRix.SFTPCommon.TElSftpOperation FSyncRequest;
	protected ObnoRix.SFTPCommon.TElSftpOperation FSyncRequestComplete;
	protected int FSFTPVersion;
	protected byte[] FNewLineConvention;
	protected byte[] FLocalNewLineConvention;
	protected short FVersion;
	protected boolean FActive;
	protected String FRemoteCharset;
	protected TPlConverter FRemoteEncodingToLocal;
	protected TPlConverter FRemoteEncodingFromLocal;
	protected TElSftpRemovalManager FRemovalManager;
	
	
	/**
	 * In text mode with differing conventions, the bytes written differ in length from the
	 * caller's bytes. So the caller's Offset is ignored and a per-handle real offset is used and
	 * advanced instead. For example, 100 local bytes holding 10 CRLFs sent to an LF server write
	 * 90 bytes, and the offset moves by 90.
	 */
	final int /* Integer */ handleTransferManagerWriteRequest(TObject Sender, byte[] Handle, byte[] Buffer, int StartIndex, long /* QWord */ Offset, int /* Cardinal */ Size, boolean Last)
	{
		int result = 0;
		byte[] Buf = new byte[0];
		byte[] Cache = new byte[0];
		long RealOffset = 0;
		int Result = 0;
		try
		{
			Result = 0;
			if (!((TElSftpTransferManager)(Sender)).getTextMode()  ||  SBUtils.compareContent(FNewLineConvention, FLocalNewLineConvention))
			{
				int[] __ref_Result = new int[]{ Result };
				sendWrite(Handle, Offset, Buffer, StartIndex, Size, __ref_Result);
				Result = __ref_Result[0];
			}
			else
			{
				byte[][] __ref_Buf = new byte[][]{ Buf };
				byte[][] __ref_Cache = new byte[][]{ Cache };
				convertNewLine(FLocalNewLineConvention, FNewLineConvention, getCacheForTextHandle(Handle), Buffer, StartIndex, Size, __ref_Buf, __ref_Cache);
				Buf = __ref_Buf[0];
				Cache = __ref_Cache[0];
				// The cache has to be stored before the next write on this handle, or a newline
				// split across calls would be lost.
				setCacheForTextHandle(Handle, Cache);
				RealOffset = (getRealOffsetForTextHandle(Handle));
				int[] __ref_Result2 = new int[]{ Result };
				sendWrite(Handle, RealOffset, Buf, 0, (Buf != null  ?  (int)(Buf.length) : (int)(0)), __ref_Result2);
				Result = __ref_Result2[0];
				setRealOffsetForTextHandle(Handle, RealOffset + (Buf != null  ?  (int)(Buf.length) : (int)(0)));
			}
			result = Result;
		}
		finally
		{
			byte[][] __ref_ReleaseBuf = new byte[][]{ Buf };
			SBUtils.releaseArray(__ref_ReleaseBuf);
			Buf = __ref_ReleaseBuf[0];
			byte[][] __ref_ReleaseCache = new byte[][]{ Cache };
			SBUtils.releaseArray(__ref_ReleaseCache);
			Cache = __ref_ReleaseCache[0];
		}
		return result;
	}
	
	/**
	 * Returns the result produced by sendRemoveFile for the encoded name.
	 */
	final int /* Integer */ handleRemovalManagerRemovalRequest(TObject Sender, String Name)
	{
		int result = 0;
		byte[] LName = new byte[0];
		int Result = 0;
		Result = 0;
		LName = encodeString(Name);
		int[] __ref_Result = new int[]{ Result };
		sendRemoveFile(LName, __ref_Result);
		Result = __ref_Result[0];
		result = Result;
		return result;
	}
	
	final void clearTransfers()
	{
		int I = 0;
		// Each manager is terminated before it is freed. The list is then emptied so it holds no
		// freed entries.
		for (I = 0; I <= FTransfers.getCount() - 1; I++)
		{
			( (TElSftpTransferManager)(FTransfers.getItem(I))).terminate();
			( (TElSftpTransferManager)(FTransfers.getItem(I))).Free();
		}
		FTransfers.clear();
	}
	
	/**
	 * Translates newline sequences from SrcNewLine to DestNewLine, with an empty or null sequence
	 * meaning CRLF. A tail that could be the start of a split newline is returned in NewCache
	 * rather than emitted, and the next call puts it in front of its input.
	 */
	final void convertNewLine(byte[] SrcNewLine, byte[] DestNewLine, byte[] Cache, byte[] Buffer, int StartIndex, int /* Cardinal */ Size, byte[][] Converted, byte[][] NewCache)
	{
		byte[] LocalNL = new byte[0];
		byte[] RemoteNL = new byte[0];
		byte[] SrcBuf = new byte[0];
		int LocalNLLen = 0;
		int RemoteNLLen = 0;
		int OrigLen = 0;
		int CurrInIndex = 0;
		int CurrOutIndex = 0;
		int TrailerLen = 0;
		int I = 0;
		try
		{
			LocalNL = SrcNewLine;
			RemoteNL = DestNewLine;
			LocalNLLen = (LocalNL != null  ?  (int)(LocalNL.length) : (int)(0));
			RemoteNLLen = (RemoteNL != null  ?  (int)(RemoteNL.length) : (int)(0));
			if (LocalNLLen == 0)
			{
				LocalNL = TByteArrayConst.assign(SBConstants.CRLFByteArray);
				LocalNLLen = 2;
			}
			
			if (RemoteNLLen == 0)
			{
				RemoteNL = TByteArrayConst.assign(SBConstants.CRLFByteArray);
				RemoteNLLen = 2;
			}
			
			// bytes left over from the previous call come first
			SrcBuf = SBUtils.cloneArray(Cache);
			OrigLen = (SrcBuf != null  ?  (int)(SrcBuf.length) : (int)(0));
			SrcBuf = (byte[])system.fpc_setlength_dynarr_generic(SrcBuf, new byte[OrigLen + Size], false, true);
			SBUtils.sbMove(Buffer, StartIndex, SrcBuf, OrigLen, Size);
			Size += OrigLen;
			// The output is sized for the worst case and trimmed at the end. For example, with
			// Size 10, LF to CRLF gives max(10, 20) = 20, and CRLF to LF gives max(10, 5) = 10.
			Converted[0] = (byte[])system.fpc_setlength_dynarr_generic(Converted[0], new byte[(int)SBUtils.max(Size, (Size * RemoteNLLen) / LocalNLLen)], false, true);
			CurrInIndex = 0;
			CurrOutIndex = 0;
			// The last LocalNLLen - 1 bytes are not scanned here because a full match cannot fit.
			// They are handled as the trailer below.
			while (CurrInIndex < Size - LocalNLLen + 1)
			{
				if (SBUtils.compareMem(SrcBuf, CurrInIndex, LocalNL, 0, LocalNLLen))
				{
					SBUtils.sbMove(RemoteNL, 0, Converted[0], CurrOutIndex, RemoteNLLen);
					CurrOutIndex += RemoteNLLen;
					CurrInIndex += LocalNLLen;
				}
				else
				{
					Converted[0][CurrOutIndex] = (byte)(SrcBuf[CurrInIndex] & 0xFF);
					CurrOutIndex++;
					CurrInIndex++;
				}
			}
			TrailerLen = Size - CurrInIndex;
			NewCache[0] = new byte[0];
			if (TrailerLen > 0)
			{
				// a tail that may begin a new line sequence is kept for the next call
				for (I = 0; I <= TrailerLen - 1; I++)
				{
					// This checks whether the rest of the tail equals the beginning of LocalNL.
					// With CRLF, a final CR is cached, and any bytes before it are emitted as they
					// are.
					if (SBUtils.compareMem(SrcBuf, CurrInIndex + I, LocalNL, 0, TrailerLen - I))
					{
						NewCache[0] = (byte[])system.fpc_setlength_dynarr_generic(NewCache[0], new byte[TrailerLen - I], false, true);
						SBUtils.sbMove(SrcBuf, CurrInIndex + I, NewCache[0], 0, (NewCache[0] != null  ?  (int)(NewCache[0].length) : (int)(0)));
						break;
					}
					Converted[0][CurrOutIndex] = (byte)(SrcBuf[CurrInIndex + I] & 0xFF);
					CurrOutIndex++;
				}
			}
			
			Converted[0] = (byte[])system.fpc_setlength_dynarr_generic(Converted[0], new byte[CurrOutIndex], false, true);
		}
		finally
		{
			byte[][] __ref_SrcBuf = new byte[][]{ SrcBuf };
			SBUtils.releaseArray(__ref_SrcBuf);
			SrcBuf = __ref_SrcBuf[0];
		}
	}
	
	final void adjustServerNewLineConvention()
	{
		// protocol versions up to 3 use LF
		if (Integer.compareUnsigned(FSFTPVersion, 3) <= 0)
		{
			FNewLineConvention = SBUtils.getByteArrayFromByte((byte)10);
		}
	}
	
	/**
	 * The two converters are always created and freed together. They translate between "unicode"
	 * and the remote charset. An empty value frees both and clears the charset.
	 */
	public final void setRemoteCharset(String Value)
	{
		if ((Value == null ? 0 : Value.length()) != 0)
		{
			if (FRemoteEncodingToLocal == null)
			{
				FRemoteEncodingToLocal = new TPlConverter();
				FRemoteEncodingFromLocal = new TPlConverter();
				FRemoteEncodingToLocal.setDstCharsetName("unicode");
				FRemoteEncodingFromLocal.setSrcCharsetName("unicode");
			}
			
			FRemoteCharset = Value;
			FRemoteEncodingToLocal.setSrcCharsetName(Value);
			FRemoteEncodingFromLocal.setDstCharsetName(Value);
		}
		else
		{
			if (FRemoteEncodingToLocal != null)
			{
				Object[] __ref_ToLocal = new Object[]{ FRemoteEncodingToLocal };
				SBUtils.freeAndNil(__ref_ToLocal);
				FRemoteEncodingToLocal = (TPlConverter)__ref_ToLocal[0];
				Object[] __ref_FromLocal = new Object[]{ FRemoteEncodingFromLocal };
				SBUtils.freeAndNil(__ref_FromLocal);
				FRemoteEncodingFromLocal = (TPlConverter)__ref_FromLocal[0];
			}
			
			FRemoteCharset = "";
		}
	}
	
	protected final void handleTunnelOpen(TObject Sender, ObnoRix.SSHCommon.TElSSHTunnelConnection TunnelConnection)
	{
		try
		{
			FTunnelConnection = ((TElSSHClientTunnelConnection)(TunnelConnection));
			// The handlers are attached before the protocol is opened, so the data that arrives on
			// the tunnel is routed to this client.
			FTunnelConnection.setOnData((TSSHDataEvent)(new TSSHDataEvent(this, "handleTunnelConnectionData", new Class[]{ TObject.class, byte[].class })));
			FTunnelConnection.setOnExtendedData((TSSHDataEvent)(new TSSHDataEvent(this, "handleTunnelConnectionExtendedData", new Class[]{ TObject.class, byte[].class })));
			FTunnelConnection.setOnError((TSSHErrorEvent)(new TSSHErrorEvent(this, "handleTunnelConnectionError", new Class[]{ TObject.class, int.class })));
			FTunnelConnection.setOnClose((TSSHChannelCloseEvent)(new TSSHChannelCloseEvent(this, "handleTunnelConnectionClose", new Class[]{ TObject.class, TSSHCloseType.class })));
			// Only asynchronous mode starts the protocol exchange here. Synchronous mode just
			// marks the client active and raises the event.
			if (!getSynchronousMode())
			{
				openInternal();
			}
			else
			{
				FActive = true;
				if (((TNotifyEvent)(FOnOpenConnection)).method.code != null)
				{
					((TNotifyEvent)(FOnOpenConnection)).invoke(this);
				}
				
			}
			
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}
	
	protected final void handleTunnelClose(TObject Sender, ObnoRix.SSHCommon.TElSSHTunnelConnection TunnelConnection)
	{
		doCloseConnection();
	}
	
	protected final void handleTunnelError(TObject Sender, int /* Integer */ Error, TObject Data)
	{
		doError(102, "Tunnel Error");
		doCloseConnection();
	}
	
	protected final void handleTunnelConnectionData(TObject Sender, byte[] Buffer)
	{
		int Size = 0;
		Size = (Buffer != null  ?  (int)(Buffer.length) : (int)(0));
		if ((FInBuffer != null  ?  (int)(FInBuffer.length) : (int)(0)) - FInBufferIndex < Size)
		{
			// The buffer grows only when the free space is too small, and then to exactly the
			// needed length. It never shrinks here.
			FInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInBuffer, new byte[Size + FInBufferIndex], false, true);
		}
		
		SBUtils.sbMove(Buffer, 0, FInBuffer, FInBufferIndex, Size);
		FInBufferIndex += Size;
		analizeBuffer();
	}
	
	protected final void handleTunnelConnectionExtendedData(TObject Sender, byte[] Buffer)
	{
		// Extended data is not stored. This only re-runs parsing on what is already buffered.
		analizeBuffer();
	}
	
	protected final void handleTunnelConnectionClose(TObject Sender, ObnoRix.SSHCommon.TSSHCloseType CloseType)
	{
		doError(103, "Connection closed by lower level protocol");
		doCloseConnection();
	}
	
	protected final void handleTunnelConnectionError(TObject Sender, int /* Integer */ Error)
	{
		doError(102, "Tunnel Error");
		doCloseConnection();
	}
	
	protected final void doSend(byte[] Buffer, int StartIndex, int /* Cardinal */ Size)
	{
		FTunnelConnection.sendData(Buffer, StartIndex, Size);
	}
	
	protected final void doOpenConnection()
	{
		FActive = true;
		// In synchronous mode the open event is fired by handleTunnelOpen instead, so it is not
		// raised twice.
		if (((TNotifyEvent)(FOnOpenConnection)).method.code != null  &&  !FSynchronousMode)
		{
			((TNotifyEvent)(FOnOpenConnection)).invoke(this);
		}
		
		if (getSynchronousMode())
		{
			FLastSyncError = 0;
			FLastSyncComment = "";
			FSyncRequestComplete = FSyncRequest;
		}
		
	}
	
	protected final void doOpenFile(byte[] Handle)
	{
		if (((TSBSftpFileOpenEvent)(FOnOpenFile)).method.code != null)
		{
			((TSBSftpFileOpenEvent)(FOnOpenFile)).invoke(this, Handle);
		}
		
		if (getSynchronousMode())
		{
			FLastSyncError = 0;
			FLastSyncComment = "";
			FSyncRequestComplete = FSyncRequest;
			FLastSyncHandle = Handle;
		}
		
	}
	
	protected final void doError(int /* Integer */ ErrorCode, String Comment)
	{
		if (((TSBSftpErrorEvent)(FOnError)).method.code != null)
		{
			((TSBSftpErrorEvent)(FOnError)).invoke(this, ErrorCode, Comment);
		}
		
		// For request ordinals 6 and 15, and for 10 while a removal manager exists, an error does
		// not complete the synchronous request here.
		if (getSynchronousMode()  && 
			FSyncRequest.fpcOrdinal() != 6  && 
			FSyncRequest.fpcOrdinal() != 15  && 
			( FSyncRequest.fpcOrdinal() != 10  || 
			FRemovalManager == null )
		)
		{
			FLastSyncError = ErrorCode;
			FLastSyncComment = Comment;
			FSyncRequestComplete = FSyncRequest;
		}
		
	}
	
	protected final void doSuccess(String Comment)
	{
		if (((TSBSftpSuccessEvent)(FOnSuccess)).method.code != null)
		{
			((TSBSftpSuccessEvent)(FOnSuccess)).invoke(this, Comment);
		}
		
		// This uses the same exclusions as doError, so success and failure complete the same set
		// of synchronous requests.
		if (getSynchronousMode()  && 
			FSyncRequest.fpcOrdinal() != 6 && 
			FSyncRequest.fpcOrdinal() != 15 && 
			(FSyncRequest.fpcOrdinal() != 10  || 
			FRemovalManager == null )
		)
		{
			FLastSyncError = 0;
			FLastSyncComment = Comment;
			FSyncRequestComplete = FSyncRequest;
		}
		
	}
	
	protected final void doCloseConnection()
	{
		FActive = false;
		if (((TNotifyEvent)(FOnCloseConnection)).method.code != null)
		{
			((TNotifyEvent)(FOnCloseConnection)).invoke(this);
		}
		
		// Transfers are cleared after the close event, so handlers still see them during the
		// event.
		clearTransfers();
		if (getSynchronousMode())
		{
			FLastSyncError = 0;
			FLastSyncComment = "";
			FSyncRequestComplete = FSyncRequest;
		}
		
	}
	
	protected final void analizeBuffer()
	{
		byte[] LTemp = new byte[0];
		int Len = 0;
		try
		{
			// Several packets may be in the buffer, so the loop runs until fewer than 4 header
			// bytes remain or a packet is incomplete.
			while (FInBufferIndex >= 4)
			{
				// big-endian packet length
				Len = (((FInBuffer[1] & 0xFF) << 16) | ((FInBuffer[0] & 0xFF) << 24) | ((FInBuffer[2] & 0xFF) << 8) | ((FInBuffer[3] & 0xFF) & 0xFF));
				if ((FInBuffer != null  ?  (int)(FInBuffer.length) : (int)(0)) < Len  || 
					Len <= 0
				)
				{
					// The size limit is applied only here, when the buffer has to grow or the
					// length is non-positive. A length that fits the current buffer is not checked
					// against it.
					if (Len <= 0  || 
						Len >= 8388352
					)
					{
						doError(101, "Invalid Packet");
						doCloseConnection();
						FTunnelConnection.close(false);
						return;
					}
					
					if ((FInBuffer != null  ?  (int)(FInBuffer.length) : (int)(0)) < Len)
					{
						FInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInBuffer, new byte[Len], false, true);
					}
					
				}
				
				// A full packet needs Len bytes after the 4-byte header. The remaining bytes are
				// shifted to the front so the next header starts at index 0.
				if (FInBufferIndex - 4 >= Len)
				{
					LTemp = (byte[])system.fpc_setlength_dynarr_generic(LTemp, new byte[Len], false, true);
					SBUtils.sbMove(FInBuffer, 4, LTemp, 0, Len);
					parseOnTransportLayer(LTemp, Len);
					SBUtils.sbMove(FInBuffer, Len + 4, FInBuffer, 0, FInBufferIndex - Len - 4);
					FInBufferIndex -= Len + 4;
				}
				else
				{
					break;
				}
				
			}
			
		}
		finally
		{
			byte[][] __ref_LTemp = new byte[][]{ LTemp };
			SBUtils.releaseArray(__ref_LTemp);
			LTemp = __ref_LTemp[0];
		}
	}
	
	protected final void parseOnTransportLayer(byte[] P, int /* Cardinal */ Size)
	{
		byte[] LTemp = new byte[0];
		short PacketType = 0;
		ObnoRix.SFTPCommon.TElSftpVersionSelectExtension VersionExt = null;
		try
		{
			// Len is at least 1 by the time this is called, so the type byte is present. The body
			// passed on is Size - 1 bytes long. Types with no case are ignored.
			PacketType = (short)(P[0] & 0xFF);
			LTemp = (byte[])system.fpc_setlength_dynarr_generic(LTemp, new byte[Size - 1], false, true);
			SBUtils.sbMove(P, 1, LTemp, 0, Size - 1);
			switch (PacketType)
			{
				case 2: // SSH_FXP_VERSION
				{
					parseVersion(LTemp, Size - 1);
					// The negotiated version is adopted only if the version-select command reports
					// success. Otherwise FVersion and FSFTPVersion keep their values.
					if (FSelectedVersion != 1)
					{
						VersionExt = new TElSftpVersionSelectExtension();
						try
						{
							( (TElSftpVersionSelectExtension)(VersionExt)).setVersion(FSelectedVersion);
							( (TElSftpVersionSelectExtension)(VersionExt)).saveToBuffer();
							if (extensionCmd(SBUtils.stringOfBytes(((TSBSftpExtendedAttribute)(VersionExt)).getExtType()), ((TSBSftpExtendedAttribute)(VersionExt)).getExtData()))
							{
								FVersion = ( (TElSftpVersionSelectExtension)(VersionExt)).getVersion();
								FSFTPVersion = ( (TElSftpVersionSelectExtension)(VersionExt)).getVersionInt();
							}
							
						}
						finally
						{
							Object[] __ref_VersionExt = new Object[]{ VersionExt };
							SBUtils.freeAndNil(__ref_VersionExt);
							VersionExt = (TElSftpVersionSelectExtension)__ref_VersionExt[0];
						}
					}
					
					break;
				}
				
				case 105: // SSH_FXP_ATTRS
				{
					parseAttrs(LTemp, Size - 1);
					break;
				}
				
				case 102: // SSH_FXP_HANDLE
				{
					parseHandle(LTemp, Size - 1);
					break;
				}
				
				case 103: // SSH_FXP_DATA
				{
					parseData(LTemp, Size - 1);
					break;
				}
				
				case 104: // SSH_FXP_NAME
				{
					parseName(LTemp, Size - 1);
					break;
				}
				
				case 101: // SSH_FXP_STATUS
				{
					parseStatus(LTemp, Size - 1);
					break;
				}
				
				case 201: // SSH_FXP_EXTENDED_REPLY
				{
					parseExtendedReply(LTemp, Size - 1);
					break;
				}
				
				
			}
		}
		finally
		{
			byte[][] __ref_LTemp = new byte[][]{ LTemp };
			SBUtils.releaseArray(__ref_LTemp);
			LTemp = __ref_LTemp[0];
		}
	}
	
	
}
