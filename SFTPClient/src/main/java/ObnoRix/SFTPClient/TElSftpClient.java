package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpCheckFileExtension;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpCopyDataExtension;
import ObnoRix.SFTPCommon.TElSftpCopyFileExtension;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TElSftpExtendedReply;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpFilenameCharsetExtension;
import ObnoRix.SFTPCommon.TElSftpFilenameTranslationExtension;
import ObnoRix.SFTPCommon.TElSftpHomeDirectoryExtension;
import ObnoRix.SFTPCommon.TElSftpNewlineExtension;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpRemovalManager;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableExtension;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TElSftpStatvfsExtension;
import ObnoRix.SFTPCommon.TElSftpSupportedExtension;
import ObnoRix.SFTPCommon.TElSftpTransferManager;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TElSftpVersionSelectExtension;
import ObnoRix.SFTPCommon.TElSftpVersionsExtension;
import ObnoRix.SFTPCommon.TSBSftpAbsolutePathEvent;
import ObnoRix.SFTPCommon.TSBSftpAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpDataEvent;
import ObnoRix.SFTPCommon.TSBSftpDirectoryListingEvent;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SFTPCommon.TSBSftpFileAttributesEvent;
import ObnoRix.SFTPCommon.TSBSftpFileHashEvent;
import ObnoRix.SFTPCommon.TSBSftpFileOpenEvent;
import ObnoRix.SFTPCommon.TSBSftpFileType;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpNameEvent;
import ObnoRix.SFTPCommon.TSBSftpOpenRequestInfo;
import ObnoRix.SFTPCommon.TSBSftpReadRequestEvent;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SFTPCommon.TSBSftpRemovalRequestEvent;
import ObnoRix.SFTPCommon.TSBSftpRequestInfo;
import ObnoRix.SFTPCommon.TSBSftpStatvfsEvent;
import ObnoRix.SFTPCommon.TSBSftpSuccessEvent;
import ObnoRix.SFTPCommon.TSBSftpTextHandleInfo;
import ObnoRix.SFTPCommon.TSBSftpTransferCompletedEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferDirection;
import ObnoRix.SFTPCommon.TSBSftpVersionSelectEvent;
import ObnoRix.SFTPCommon.TSBSftpWriteRequestEvent;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHClient.TElSSHClientTunnelConnection;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSftpClient extends TSBBaseObject
{
	/**
	 * Outgoing packet buffer of FSftpBufferSize bytes: bytes 0 to 3 hold the length, byte 4 the
	 * packet type, and every request body is copied in from offset 5 before sendOnTransportLayer
	 * sends it.
	 */
	protected byte[] FOutBuffer;// of byte
	/**
	 * Collects channel data until analizeBuffer can cut whole packets off its front; it grows when
	 * a packet is longer than its current size.
	 */
	protected byte[] FInBuffer;// of byte
	/**
	 * Number of valid bytes at the start of FInBuffer; the next chunk of channel data is copied to
	 * this position.
	 */
	protected int FInBufferIndex;
	/**
	 * Tunnel whose open, close and error events setTunnel routes to this client.
	 */
	protected TElCustomSSHTunnel FTunnel;
	/**
	 * Channel opened by the tunnel; every request goes out through its sendData, and its data
	 * events feed FInBuffer.
	 */
	protected TElSSHTunnelConnection FTunnelConnection;
	/**
	 * Requests sent and not yet answered, each with its ID and packet type; the reply parsers pop
	 * them by ID to learn what was asked.
	 */
	protected ArrayList FRequests;
	/**
	 * Open modes of SSH_FXP_OPEN requests in send order, consumed in the same order by parseHandle
	 * and parseStatus because a handle reply does not repeat the modes.
	 */
	protected ArrayList FOpenRequests;
	/**
	 * One entry per handle opened in text mode, holding its unconverted tail, its converted data
	 * and the server offset for the next text write.
	 */
	protected ArrayList FTextHandles;
	/**
	 * Running transfer managers; prepareTransfer adds them, and handleTransferManagerFinish or
	 * clearTransfers removes them.
	 */
	protected ArrayList FTransfers; /* of TElSftpTransferManager */
	/**
	 * Held around Manager.run in read and around the search for the owner of a data packet in
	 * parseData.
	 */
	protected TElSharedResource FTransferCS;
	/**
	 * Handler fields: each is created empty in the constructor, is invoked only when its
	 * method.code is set, and is filled by copying in the setters.
	 */
	protected TNotifyEvent FOnOpenConnection;
	protected TSBSftpFileOpenEvent FOnOpenFile;
	protected TSBSftpErrorEvent FOnError;
	protected TSBSftpSuccessEvent FOnSuccess;
	protected TSBSftpDirectoryListingEvent FOnDirectoryListing;
	protected TSBSftpFileAttributesEvent FOnFileAttributes;
	protected TSBSftpDataEvent FOnData;
	protected TSBSftpAbsolutePathEvent FOnAbsolutePath;
	protected TNotifyEvent FOnCloseConnection;
	/**
	 * ID for the next request; each request body carries it and sendOnTransportLayer increments it
	 * after sending, so IDs rise by one per request.
	 */
	protected int FCurrentID;
	/**
	 * Version bit chosen by the OnVersionSelect handler; 1 means nothing was chosen, and then no
	 * version-select request is sent.
	 */
	protected short FSelectedVersion;
	/**
	 * Operation the current synchronous call waits for; the wait ends once a handler copies it
	 * into FSyncRequestComplete.
	 */
	protected TElSftpOperation FSyncRequest;
	/**
	 * Set equal to FSyncRequest by a reply or connection handler to end a synchronous wait; the
	 * waiting call then resets both to soNone.
	 */
	protected TElSftpOperation FSyncRequestComplete;
	/**
	 * Callback polled by every synchronous wait; the wait stops when it returns false, and
	 * intMessageLoop is used when none is set.
	 */
	protected TSBSftpMessageLoopEvent FMessageLoop;
	protected TSBSftpVersionSelectEvent FOnVersionSelect;
	protected TSBSftpAvailableSpaceEvent FOnAvailableSpace;
	protected TSBSftpNameEvent FOnName;
	protected TSBSftpTransferCompletedEvent FOnTransferCompleted;
	protected TSBProgressEvent FOnProgress;
	protected TSBSftpBlockTransferPreparedEvent FOnBlockTransferPrepared;
	protected TSBSftpStatvfsEvent FOnStatVFS;
	/**
	 * Protocol version number reported by the server; it is compared unsigned throughout to pick
	 * packet layouts and allowed operations.
	 */
	protected int FSFTPVersion;
	/**
	 * Extensions the server announced and that parsed; the client owns them and frees them in
	 * reset and Destroy.
	 */
	protected ArrayList FSFTPExt;// of TSBSftpExtendedAttribute
	/**
	 * Newline bytes the server uses in text files: CRLF until the version exchange, then the
	 * newline extension's value, or LF for versions up to 3.
	 */
	protected byte[] FNewLineConvention;// of byte
	/**
	 * Newline bytes used locally; text uploads convert from this to FNewLineConvention and text
	 * downloads convert the other way.
	 */
	protected byte[] FLocalNewLineConvention;// of byte
	protected TSBSftpDataEvent FOnExtendedReply;
	protected TSBSftpFileHashEvent FOnFileHash;
	/**
	 * Bit mask of accepted protocol versions, 0x02 for versions 0 and 1 and then one bit per
	 * version up to 0x40 for version 6; the default 124 is 0x7C, versions 2 to 6.
	 */
	protected short FVersions;
	/**
	 * Bit of the negotiated version taken from FVersions, or the version confirmed through the
	 * version-select extension.
	 */
	protected short FVersion;
	protected boolean FActive;
	/**
	 * Size of FInBuffer and FOutBuffer; a request body must fit in FOutBuffer after its five
	 * header bytes.
	 */
	protected int FSftpBufferSize;
	/**
	 * FUseUTF8 selects UTF-8 string coding; parseVersion clears it for version 3 or lower unless
	 * FUseUTF8OnV3 is set.
	 */
	protected boolean FUseUTF8;
	protected boolean FUseUTF8OnV3;
	/**
	 * Charset name given to setRemoteCharset and the two converters built for it; both converters
	 * stay null while no name is set.
	 */
	protected String FRemoteCharset;
	protected TPlConverter FRemoteEncodingToLocal;
	protected TPlConverter FRemoteEncodingFromLocal;
	/**
	 * Extended properties; parseVersion also fills them from the server's announced extensions.
	 */
	protected TElSftpExtendedProperties FExtendedProperties;
	/**
	 * Block sizes and pipeline length used only while FAutoAdjustTransferBlock is false; otherwise
	 * prepareTransfer picks them from the server flags.
	 */
	protected int FUploadBlockSize;
	protected int FDownloadBlockSize;
	/**
	 * Bytes moved by the last finished transfer, copied from its manager in
	 * handleTransferManagerFinish.
	 */
	protected long FReceivedSize;
	protected int FPipelineLength;
	/**
	 * When true, prepareTransfer and prepareRemoval ignore the user's block sizes and pipeline
	 * length.
	 */
	protected boolean FAutoAdjustTransferBlock;
	/**
	 * Server flags set by parseVersion from the SSH server's software name; prepareTransfer and
	 * prepareRemoval use them to pick block sizes and pipeline lengths.
	 */
	protected boolean FOpenSSHServer;
	protected boolean FFSecureServer;
	protected boolean FWSFTPServer5OrHigher;
	protected boolean FSSHDServer;
	protected boolean FWinSSHDServer;
	protected boolean FTitanMFTServer;
	protected boolean FModSftpServer;
	protected boolean FChaseHPServer;
	/**
	 * When true, downloads are collected in FDataSpool and delivered in one OnData call at the
	 * end, and read and write statuses raise no events; when false, each chunk goes to OnData as
	 * it arrives.
	 */
	protected boolean FSBB3Compatible;
	protected byte[] FDataSpool;
	/**
	 * Removal manager of the running removeFiles call; only one may exist, and it is freed on
	 * finish, on a failed removal under error handling ordinal 1, or by reset.
	 */
	protected TElSftpRemovalManager FRemovalManager;
	protected TSBOperationErrorHandling FOperationErrorHandling;
	/**
	 * Blocking style: calls wait for their reply and report through the FLastSync* fields instead
	 * of some events.
	 */
	protected boolean FSynchronousMode;
	/**
	 * Outcome of the last synchronous request: status code, message, the handle from an open reply
	 * and the name from a realpath reply.
	 */
	protected String FLastSyncComment;
	protected int FLastSyncError;
	protected byte[] FLastSyncHandle;// of byte
	protected String FLastSyncText;
	/**
	 * Raw byte count of the last synchronous read, before any text-mode trimming.
	 */
	protected int FLastReadCount;
	
	
	public final int getSFTPExtCount()
	{
		int Result = 0;
		Result = FSFTPExt.getCount();
		return Result;
	}
	/**
	 * Returns null instead of throwing for an index outside 0 to count minus 1.
	 */
	public final TSBSftpExtendedAttribute getSFTPExt(int Index)
	{
		TSBSftpExtendedAttribute Result = null;
		if (Index < 0 || FSFTPExt.getCount() <= Index)			Result = null;
		else
			Result = (TSBSftpExtendedAttribute)FSFTPExt.getItem(Index);
		return Result;
	}
	
	/**
	 * Encodes using FUseUTF8 and the converter set by setRemoteCharset; decodeString does the
	 * reverse with the other converter.
	 */
	final byte[] encodeString(String S)
	{
		byte[] Result = new byte[0];
		Result = SBSSHCommon.sshEncodeString(S, FUseUTF8, FRemoteEncodingFromLocal);
		return Result;
	}
	final String decodeString(byte[] Buf)
	{
		String Result = "";
		Result = SBSSHCommon.sshDecodeString(Buf, FUseUTF8, FRemoteEncodingToLocal);
		return Result;
	}
	/**
	 * Registers a sent request so a reply carrying the same ID can be matched.
	 */
	final void pushRequest(TSBSftpRequestInfo Request)
	{
		FRequests.add(Request);
	}
	/**
	 * Finds the pending request with the given ID, takes it out of FRequests and returns it in
	 * Request[0], or null when no reply was expected for that ID; the caller then owns and frees
	 * it.
	 */
	final void popRequest(int Id, TSBSftpRequestInfo[] Request)
	{		
		Request[0] = null;
		int I = 0;
		TSBSftpRequestInfo P = null;		
		Request[0] = null;
		for (I = 0; I < FRequests.getCount(); I++)
		{
			P = (TSBSftpRequestInfo)FRequests.getItem(I);
			if (P.Id == Id)
			{
				Request[0] = P;
				FRequests.remove(P);
			}
		}
	}
	/**
	 * Records the modes of an SSH_FXP_OPEN just before it is sent, in an entry that popOpenRequest
	 * later frees.
	 */
	final void pushOpenRequest(int Modes)
	{		
		TSBSftpOpenRequestInfo P = null;		
		P = new TSBSftpOpenRequestInfo();
		P.Modes = Modes;
		intPushOpenRequest(P);
	}
	/**
	 * Takes the oldest recorded modes, or 0 when none is left, and frees the entry; modes 0 has no
	 * text bit, so a handle with no entry counts as binary.
	 */
	final void popOpenRequest(int[] Modes)
	{		
		TSBSftpOpenRequestInfo Req = null;		
		TSBSftpOpenRequestInfo[] tempVar = new TSBSftpOpenRequestInfo[1];
		intPopOpenRequest(tempVar);
		Req = tempVar[0];
		if (Req == null)
			Modes[0] = 0;
		else
		{
			Modes[0] = Req.Modes;
			Object[] tempVar2 = new Object[1];
			tempVar2[0] = (TSBSftpOpenRequestInfo)Req;
			SBUtils.freeAndNil(tempVar2);
			Req = (TSBSftpOpenRequestInfo)tempVar2[0];
		}
	}
	final void intPushOpenRequest(TSBSftpOpenRequestInfo Request)
	{
		FOpenRequests.add(Request);
	}
	/**
	 * Removes and returns the first entry, so entries leave in the order they were pushed; null
	 * when the queue is empty.
	 */
	final void intPopOpenRequest(TSBSftpOpenRequestInfo[] Request)
	{
		Request[0] = null;
		if (FOpenRequests.getCount() <= 0)
			Request[0] = null;
		else
		{
			Request[0] = (TSBSftpOpenRequestInfo)FOpenRequests.getItem(0);
			FOpenRequests.removeAt(0);
		}
	}
	/**
	 * Starts tracking a text handle with an empty cache and server offset 0; the handle bytes go
	 * through cloneArray before they are stored.
	 */
	final void addTextHandleToList(byte[] Handle)
	{		
		TSBSftpTextHandleInfo Han = null;		
		Han = new TSBSftpTextHandleInfo();		
		Han.Handle = SBUtils.cloneArray(Handle);
		Han.Cache = SBUtils.emptyArray();
		Han.RealOffset = 0;
		FTextHandles.add(Han);
	}
	/**
	 * Frees and removes the first entry whose handle bytes equal Handle; an unknown handle is
	 * ignored.
	 */
	final void removeTextHandleFromList(byte[] Handle)
	{
		int I = 0;
		int Index = 0;		
		TSBSftpTextHandleInfo Obj = null;		
		Obj = null;
		Index = -1;
		for (I = 0; I < FTextHandles.getCount(); I++)
		{
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Index = I;
				Obj = (TSBSftpTextHandleInfo)FTextHandles.getItem(I);
				break;
			}
		}
		if (Index >= 0)
		{
			Object[] tempVar = new Object[1];
			tempVar[0] = (TSBSftpTextHandleInfo)Obj;
			SBUtils.freeAndNil(tempVar);
			Obj = (TSBSftpTextHandleInfo)tempVar[0];
			FTextHandles.removeAt(Index);
		}
	}
	/**
	 * Handles are matched by content, not by reference, as in every text-handle lookup below.
	 */
	final boolean isTextHandle(byte[] Handle)
	{
		boolean Result = false;
		int I = 0;
		Result = false;
		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Result = true;
				break;
			}
		return Result;
	}
	/**
	 * Returns the raw cache through cloneArray, or an empty array when the handle is not a text
	 * handle.
	 */
	final byte[] getCacheForTextHandle(byte[] Handle)
	{
		byte[] Result = new byte[0];
		int I = 0;
		Result = SBUtils.emptyArray();
		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Result = SBUtils.cloneArray(((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Cache);
				break;
			}
		return Result;
	}
	/**
	 * Same lookup for the converted data, which read hands out in caller-sized pieces.
	 */
	final byte[] getDecodedCacheForTextHandle(byte[] Handle)
	{
		byte[] Result = new byte[0];
		int I = 0;
		Result = SBUtils.emptyArray();
		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Result = SBUtils.cloneArray(((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).DecodedCache);
				break;
			}
		return Result;
	}
	/**
	 * Grows the raw cache by Size bytes and copies Buffer from StartIndex to its end; example: a
	 * 3-byte cache plus Size 5 gives 8 bytes with the new data at offsets 3 to 7. Unknown handles
	 * are ignored.
	 */
	final void appendToTextHandleCache(byte[] Handle, byte[] Buffer, int StartIndex, int Size)
	{
		int I = 0;
		int OldLen = 0;		
		TSBSftpTextHandleInfo Info = null;
		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Info = (TSBSftpTextHandleInfo)FTextHandles.getItem(I);
				OldLen = Info.Cache != null ? Info.Cache.length : 0;
				Info.Cache = (byte[])system.fpc_setlength_dynarr_generic(Info.Cache, new byte[OldLen + Size], false, true);
				SBUtils.sbMove(Buffer, StartIndex, Info.Cache, OldLen, Size);
				break;
			}
	}
	/**
	 * Replaces the raw cache; the tail that convertNewLine held back is stored here so the next
	 * chunk starts with it.
	 */
	final void setCacheForTextHandle(byte[] Handle, byte[] Cache)
	{
		int I = 0;		
		TSBSftpTextHandleInfo Info = null;
		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Info = (TSBSftpTextHandleInfo)FTextHandles.getItem(I);
				Info.Cache = SBUtils.cloneArray(Cache);
				break;
			}
	}
	/**
	 * Replaces the converted data; read stores here the part the caller did not take.
	 */
	final void setDecodedCacheForTextHandle(byte[] Handle, byte[] Decoded)
	{
		int I = 0;		
		TSBSftpTextHandleInfo Info = null;
		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Info = (TSBSftpTextHandleInfo)FTextHandles.getItem(I);
				Info.DecodedCache = SBUtils.cloneArray(Decoded);
				break;
			}
	}
	/**
	 * Appends converted download data to the decoded cache, which read then drains.
	 */
	final void appendToTextHandleDecodedCache(byte[] Handle, byte[] Buffer, int StartIndex, int Size)
	{
		int I = 0;
		int OldLen = 0;		
		TSBSftpTextHandleInfo Info = null;
		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Info = (TSBSftpTextHandleInfo)FTextHandles.getItem(I);
				OldLen = Info.DecodedCache != null ? Info.DecodedCache.length : 0;
				Info.DecodedCache = (byte[])system.fpc_setlength_dynarr_generic(Info.DecodedCache, 
					new byte[OldLen + Size], false, true);
				SBUtils.sbMove(Buffer, StartIndex, Info.DecodedCache, OldLen, Size);
				break;
			}
	}
	/**
	 * Server offset for the next converted text block, 0 for an unknown handle; it drifts from the
	 * caller's offset whenever conversion changes the data length.
	 */
	final long getRealOffsetForTextHandle(byte[] Handle)
	{
		long Result = 0;
		int I = 0;
		Result = 0;

		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Result = ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).RealOffset;
				break;
			}
		return Result;
	}
	/**
	 * Advanced after each text write by the number of bytes actually sent.
	 */
	final void setRealOffsetForTextHandle(byte[] Handle, long Value)
	{
		int I = 0;
		for (I = 0; I < FTextHandles.getCount(); I++)
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).RealOffset = Value;
				break;
			}
	}

    /**
     * Creates and registers a transfer manager for one read or write. Block size and pipeline
     * length come from the user settings or, with FAutoAdjustTransferBlock, from the server flags;
     * text handles always get pipeline length 1. Example: auto-adjust with no server flag gives
     * 32768-byte blocks eight deep for an upload and 8192-byte blocks 32 deep for a download. The
     * OnBlockTransferPrepared handler may then change both values, and the manager's callbacks are
     * wired to the handleTransferManager* methods.
     */
    final TElSftpTransferManager prepareTransfer(byte[] Handle, long Offset, /*var */byte[][] Buffer, int StartIndex, int Size, TSBSftpTransferDirection Direction) {
        TElSftpTransferManager result = null/*NULL*/;
        int BlockSize = 0;
        int Len = 0;
        boolean TextHandle = false;

        TextHandle = isTextHandle(Handle);
        // Drops data spooled by an earlier transfer; in SBB3-compatible mode the new download is
        // collected here from empty.
        FDataSpool = new byte[0];

        switch (Direction.fpcOrdinal()) {
            // Upload settings: FOpenSSHServer or FWinSSHDServer get 131072-byte blocks, 16384 with
            // FChaseHPServer, one at a time; FFSecureServer, FSSHDServer and FTitanMFTServer get
            // 32768, FChaseHPServer alone 16384, FModSftpServer 6144, all one at a time; any other
            // server 32768 eight deep.
            case 1/*tdUpload*/ :
                // Without auto-adjust the user's block size and pipeline length are used as they
                // are.
                if (!FAutoAdjustTransferBlock) {
                    BlockSize = FUploadBlockSize;
                    Len = FPipelineLength;
                }
                else
                if (((FOpenSSHServer || FWinSSHDServer) ? (byte)1 : (byte)0) != 0) {
                    {
                        // FChaseHPServer is tested again inside this branch because the software
                        // name that sets it also contains the text that sets FOpenSSHServer.
                        if (FChaseHPServer) {
                            BlockSize = 16384;
						}
                        else {
                            BlockSize = 131072;
						}
                    }
                	Len = 1;
                }
                else
                if (((FFSecureServer || FSSHDServer || FTitanMFTServer) ? (byte)1 : (byte)0) != 0) {
                    BlockSize = 32768;
                	Len = 1;
                }
                else
                if (((FChaseHPServer ? (byte)1 : (byte)0) != 0)) {
                    {
                            BlockSize = 16384;
                    }
                	Len = 1;
                }
                else
                if (((FModSftpServer ? (byte)1 : (byte)0) != 0)) {
                    {
                            BlockSize = 6144;
                    }
                	Len = 1;
                }
                else {
                    {
                            BlockSize = 32768;
                    }
                	Len = 8;
                }
                // Text uploads under auto-adjust use 16384-byte blocks for every server.
                if (FAutoAdjustTransferBlock && TextHandle) {
                    BlockSize = 16384;
				}
                break;
            // Download settings: FWinSSHDServer gets 16384 bytes four deep, a server with none of
            // the listed flags gets 8192 bytes 32 deep, and the flagged servers get 16384 bytes
            // one at a time.
            case 0/*tdDownload*/ :
                if (!FAutoAdjustTransferBlock) {
                    BlockSize = FDownloadBlockSize;
                    Len = FPipelineLength;
                }
                else
                if (FWinSSHDServer) {
                    BlockSize = 16384;
                    Len = 4;
                }
                else
                if (!FWSFTPServer5OrHigher && !FSSHDServer && !FTitanMFTServer
                    && !FModSftpServer && !FChaseHPServer) {
                    BlockSize = 8192;
                    Len = 32;
                }
                else {
                    BlockSize = 16384;
                	Len = 1;
                }
                // Text downloads are requested one block at a time.
                if (TextHandle) {
                    Len = 1;
				}
                // A user download block size of 0 becomes 8192 here, before the general 32768
                // fallback below can apply.
                if (BlockSize == 0) {
                    BlockSize = 8192;
                }
                break;
            // Any other direction ordinal gets one 32768-byte block at a time.
            default:
                BlockSize = 32768;
    			Len = 1;
                break;
        }

        // Rules shared by both directions: at least one request in flight, never more than one for
        // a text handle, and a 0 block size becomes 32768.
        if (TextHandle || (Len < 1)) {
        	Len = 1;
		}
        if (BlockSize == 0) {
        	BlockSize = 32768;
		}

        // The handler sees offset, size, direction and text flag and may rewrite the block size
        // and pipeline length through the TSBInteger holders; the text and minimum-one rules are
        // applied again to the new pipeline length.
        if (FOnBlockTransferPrepared.method.code != null) {
            // the handler may change the block size and pipeline length
            TSBInteger BlockSizeRef = TSBInteger.assign(BlockSize);
            TSBInteger LenRef = TSBInteger.assign(Len);
        	FOnBlockTransferPrepared.invoke(this, Offset, Size, Direction, TextHandle, BlockSizeRef, LenRef);
            BlockSize = TSBInteger.assign(BlockSizeRef);
            Len = TSBInteger.assign(LenRef);
        	if (TextHandle || (Len < 1)) {
        		Len = 1;
			}
        }
        // The manager gets the buffer through a one-element holder and may put another array into
        // it; the caller sees that array in Buffer[0].
        byte[][] BufferRef = new byte[][]{Buffer[0]};
        result = new TElSftpTransferManager(Handle, Offset, BufferRef, StartIndex, Size, BlockSize, Len,
            Direction, TextHandle);
        Buffer[0] = BufferRef[0];

        // The events are bound by method name and parameter type list, so the
        // handleTransferManager* methods must keep these names and signatures.
        result.setOnData((TSBSftpDataEvent) new TSBSftpDataEvent(this, "handleTransferManagerData", new Class[]{TObject.class, byte[].class}));
        result.setOnReadRequest((TSBSftpReadRequestEvent) new TSBSftpReadRequestEvent(this, "handleTransferManagerReadRequest", new Class[]{TObject.class, byte[].class,long.class,int.class}));
        result.setOnWriteRequest((TSBSftpWriteRequestEvent) new TSBSftpWriteRequestEvent(this, "handleTransferManagerWriteRequest", new Class[]{TObject.class,byte[].class,byte[].class,int.class,long.class,int.class,boolean.class}));
        result.setOnFinish((TNotifyEvent) new TNotifyEvent(this, "handleTransferManagerFinish", new Class[]{TObject.class}));
        result.setOnProgress((TSBProgressEvent) new TSBProgressEvent(this, "handleTransferManagerProgress", new Class[]{TObject.class, long.class, long.class, TSBBoolean.class}));
        
        // Only text transfers get the ASCII callback, which collects raw downloaded bytes in the
        // handle's cache for newline conversion at the end.
        if (TextHandle) {
            result.setOnASCIIData((TSBSftpDataEvent)new TSBSftpDataEvent(this, "handleTransferManagerASCIIData", new Class[]{TObject.class, byte[].class}));
		}

        // Registration lets parseData and parseStatus route replies to this manager until it
        // finishes.
        FTransfers.add(result);

        return result;
    }

    /**
     * Creates a removal manager for a list of paths. The pipeline length is the user's setting, or
     * under auto-adjust 1 for FFSecureServer or FChaseHPServer and 8 otherwise; error handling
     * ordinal 1 forces 1, so at most one removal is outstanding when a failure stops the rest. The
     * caller must store the result in FRemovalManager, which parseStatus and the finish handler
     * read; it is not added to FTransfers.
     */
    final TElSftpRemovalManager prepareRemoval(TElStringList Filenames) {
        TElSftpRemovalManager result = null/*NULL*/;
        int Len = 0;

        if (!FAutoAdjustTransferBlock) Len = FPipelineLength;
        else if (FOpenSSHServer && !FChaseHPServer) Len = 8;
        else if (FFSecureServer || FChaseHPServer) Len = 1;
        else Len = 8;

        if (FOperationErrorHandling.fpcOrdinal() == 1) {
        	Len = 1;
		}

        result = new TElSftpRemovalManager(Filenames, Len);

        result.setOnRemovalRequest((TSBSftpRemovalRequestEvent) new TSBSftpRemovalRequestEvent(this, "handleRemovalManagerRemovalRequest", new Class[]{TObject.class, String.class}));        
		result.setOnFinish((TNotifyEvent) new TNotifyEvent(this, "handleRemovalManagerFinish", new Class[]{TObject.class}));        
        result.setOnProgress((TSBProgressEvent) new TSBProgressEvent(this, "handleRemovalManagerProgress", new Class[]{TObject.class, long.class, long.class, TSBBoolean.class}));        
        return result;
    }

    /**
     * Receives each downloaded chunk: it goes straight to OnData, or in SBB3-compatible mode is
     * appended to FDataSpool for delivery when the transfer finishes; example: a 100-byte spool
     * and a 50-byte chunk give 150 bytes with the chunk at offsets 100 to 149.
     */
    final void handleTransferManagerData(TObject Sender, byte[] Buffer) {
        int OldLen = 0;

        if (!FSBB3Compatible) {
            if (FOnData.method.code != null) {
            	FOnData.invoke(this, Buffer);
			}
        }
        else {
            OldLen = (FDataSpool == null) ? 0 : FDataSpool.length;
            FDataSpool = (byte[]) system.fpc_setlength_dynarr_generic(FDataSpool, new byte[OldLen + ((/*(byte[])*/Buffer == null) ? 0 : Buffer.length)], false, true);
            SBUtils.sbMove(Buffer, 0, FDataSpool, OldLen, (Buffer == null) ? 0 : Buffer.length);
        }
    }

    /**
     * Stores raw text-mode data in the handle's cache; conversion waits for
     * handleTransferManagerFinish, when every newline sequence is complete.
     */
    final void handleTransferManagerASCIIData(TObject Sender, byte[] Buffer) {
        appendToTextHandleCache(((TElSftpTransferManager) (Sender)).getHandle(), Buffer, 0,
            (Buffer == null) ? 0 : Buffer.length);
    }

    /**
     * Runs when the removal manager is done. It copies the error list and the failed names, frees
     * the manager, and reports success when no error was recorded or error handling is not ordinal
     * 0. Otherwise it builds one message with a line per failure, for example "a.txt (error 2, no
     * such file)", joined by CRLF, and the code of the last entry becomes FLastSyncError.
     */
    final void handleRemovalManagerFinish(TObject Sender) {
        TElStringList ErrorList = null;
        TElStringList FileList = null/*NULL*/;
        int I = 0;
        int Code = 0;

        String ErrorMsg = "";
        String ErrorTxt = "";

        // Ends the synchronous wait of removeFiles whatever the outcome below.
        if (FSynchronousMode) FSyncRequestComplete = FSyncRequest;

        ErrorList = new TElStringList();
        try {
            FileList = new TElStringList();
            try {

                // The lists are copied before the manager is freed so the message can still be
                // built from them.
                ErrorList.assignDeep(FRemovalManager.getErrorList());
                FileList.assign(FRemovalManager.getErrorFilenames());
                Object[] RemovalManagerRef = new Object[]{FRemovalManager};
                SBUtils.freeAndNil(RemovalManagerRef);
                FRemovalManager = (TElSftpRemovalManager) RemovalManagerRef[0];
                if ((ErrorList.getCount() <= 0) || (FOperationErrorHandling.fpcOrdinal() != 0)) {
                    doSuccess(FLastSyncComment);
				} else {
                    ErrorMsg = "Failed to remove files:\r\n";
                    for (I = 0 ; I <= ((ErrorList.getCount() - 1)) ; I++) {
                        // Each error entry keeps its status code as the list object and its
                        // message as the string; the failed file name is read from FileList at the
                        // same index.
                        Code = ((Number)ErrorList.getObject(I)).intValue();
                        ErrorTxt = ErrorList.getString(I);
                        if (SBStrUtils.stringIsEmpty(ErrorTxt)) ErrorTxt = "no message";
                        ErrorMsg = ErrorMsg + FileList.getString(I) + " (error " + SBStrUtils.intToStr(Code) + ", " + ErrorTxt + ")";
                        if ((ErrorList.getCount() - 1) != I)
                            ErrorMsg = ErrorMsg + "\r\n";
                    }
                    FLastSyncError = Code;
                    FLastSyncComment = ErrorMsg;
                    FSyncRequestComplete = FSyncRequest;
                    // In synchronous mode the failure is reported only through FLastSyncError and
                    // FLastSyncComment, never through OnError.
                    if (!getSynchronousMode() && (FOnError.method.code != null)) {
            			FOnError.invoke(this, Code, ErrorMsg);
            		}
                }
            } finally {
                Object[] FileListRef = new Object[]{FileList};
                SBUtils.freeAndNil(FileListRef);
                FileList = (TElStringList) FileListRef[0];
            }
        } finally {
            Object[] ErrorListRef = new Object[]{ErrorList};
            SBUtils.freeAndNil(ErrorListRef);
            ErrorList = (TElStringList) ErrorListRef[0];
        }
    }

    /**
     * Runs when a transfer manager completes. It reads the manager's counters, handle and last
     * error, removes and frees it, and then delivers the result: a text download is converted to
     * the local newline convention and passed to OnData, and in SBB3-compatible mode a spooled
     * binary download goes out in one OnData call and an upload reports success. Finally it ends a
     * synchronous wait or raises OnTransferCompleted.
     */
    final void handleTransferManagerFinish(TObject Sender) {
        byte[] DecodedCache = new byte[0];
        byte[] NewCache = new byte[0];
        byte[] Handle = new byte[0];
        String LastComment = "";
        TSBSftpTransferDirection Direction = TSBSftpTransferDirection.tdDownload;
        boolean TextMode = false;
        int LastErr = 0;

        try {

        // Every value is read before the manager is freed below; Sender must not be used after
        // that.
        FReceivedSize = ((TElSftpTransferManager) (Sender)).getReceived();

        Direction = ((TElSftpTransferManager) (Sender)).getDirection();
        TextMode = ((TElSftpTransferManager) (Sender)).getTextMode();
        Handle = ((TElSftpTransferManager) (Sender)).getHandle();
        LastErr = ((TElSftpTransferManager) (Sender)).getLastError();
        LastComment = ((TElSftpTransferManager) (Sender)).getLastComment();

        ((java.util.ArrayList) FTransfers).remove(Sender);
        Object[] SenderRef = new Object[]{Sender};
        SBUtils.freeAndNil(SenderRef);
        Sender = (TObject) SenderRef[0];

        if (!FSBB3Compatible) {
            // Text download: the whole raw cache is converted, any unfinished newline tail stays
            // in the cache, and the converted bytes join the decoded cache that read drains.
            if (TextMode && (Direction.fpcOrdinal() == 0)) {
                byte[][] DecodedCacheRef = new byte[][]{DecodedCache};
                byte[][] NewCacheRef = new byte[][]{NewCache};
                convertNewLine(FNewLineConvention, FLocalNewLineConvention, getCacheForTextHandle(Handle), /*(byte[])*/null,
                    0, 0, /*var */DecodedCacheRef, /*var */NewCacheRef);
                DecodedCache = DecodedCacheRef[0];
                NewCache = NewCacheRef[0];
                setCacheForTextHandle(Handle, NewCache);
                appendToTextHandleDecodedCache(Handle, DecodedCache, 0, (DecodedCache == null)
                    ? 0
                    : DecodedCache.length);
                if (FOnData.method.code != null) {
                	FOnData.invoke(this, DecodedCache);
				}
            }

            // Only a failed transfer overwrites the sync result; on success FLastSyncError keeps
            // whatever the status handlers recorded.
            if (LastErr != 0) {
                FLastSyncError = LastErr;
                FLastSyncComment = LastComment;
            }

            if (!FSynchronousMode) {
                if (FOnTransferCompleted.method.code != null) {
                	FOnTransferCompleted.invoke(this, (int)(FReceivedSize));
				}
            } else FSyncRequestComplete = FSyncRequest;
        } else {
            // Binary downloads deliver the spool, text downloads the converted cache; uploads
            // report success through doSuccess.
            if ((Direction.fpcOrdinal() == 0) && (FOnData.method.code != null)) {
                if (!TextMode) {
                	FOnData.invoke(this, FDataSpool);
				}
                else {
                    byte[][] DecodedCacheRef = new byte[][]{DecodedCache};
                    byte[][] NewCacheRef = new byte[][]{NewCache};
                    convertNewLine(FNewLineConvention, FLocalNewLineConvention, getCacheForTextHandle(Handle), /*(byte[])*/null,
                        0, 0, /*var */DecodedCacheRef, /*var */NewCacheRef);
                    DecodedCache = DecodedCacheRef[0];
                    NewCache = NewCacheRef[0];
                    setCacheForTextHandle(Handle, NewCache);
                    if (FOnData.method.code != null) {
                    	FOnData.invoke(this, DecodedCache);
					}
                }
            } else if (Direction.fpcOrdinal() == 1) {
                doSuccess(FLastSyncComment);
			}
            if (FSynchronousMode) FSyncRequestComplete = FSyncRequest;
        }
        } finally {
            byte[][] NewCacheRef = new byte[][]{NewCache};
            SBUtils.releaseArray(NewCacheRef);
            NewCache = NewCacheRef[0];
            byte[][] DecodedCacheRef = new byte[][]{DecodedCache};
            SBUtils.releaseArray(DecodedCacheRef);
            DecodedCache = DecodedCacheRef[0];
            String[] LastCommentRef = new String[]{LastComment};
            SBUtils.releaseString(LastCommentRef);
            LastComment = LastCommentRef[0];
        }
    }

    /**
     * Without an OnProgress handler the manager is told not to cancel; with one, the handler
     * decides through Cancel.
     */
    final void handleTransferManagerProgress(TObject Sender, long Total, long Current, TSBBoolean Cancel) {
        if (FOnProgress.method.code == null) {
        	TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		}
        else {
        	FOnProgress.invoke(this, Total, Current, Cancel);
        }
    }

    /**
     * Unlike the transfer variant, Cancel is left untouched when no handler is set.
     */
    final void handleRemovalManagerProgress(TObject Sender, long Total, long Current, TSBBoolean Cancel) {
        if (FOnProgress.method.code != null) {
        	FOnProgress.invoke(this, Total, Current, Cancel);
		}
    }

    /**
     * Returns the ID the read request will carry, read from FCurrentID before sendRead increments
     * it, so the manager can match the data or status reply.
     */
    final int handleTransferManagerReadRequest(TObject Sender, byte[] Handle, long Offset, int Size) {
        int result = 0;

        result = FCurrentID;
        sendRead(Handle, Offset, 0, Size, 0);
        return result;
    }
	
	
	/**
	 * Sends one upload block and returns its request ID. Binary data, or text whose newline
	 * conventions already match, goes out unchanged at the manager's offset. Otherwise the block
	 * is joined to the cached tail, converted, and written at the handle's own server offset,
	 * since conversion changes the length: with CRLF local and LF remote, a 10-byte block with two
	 * CRLF pairs and no trailing CR sends 8 bytes and moves the offset by 8.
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
				setCacheForTextHandle(Handle, Cache);
				RealOffset = (getRealOffsetForTextHandle(Handle));
				int[] __ref_Result2 = new int[]{ Result };
				sendWrite(Handle, RealOffset, Buf, 0, (Buf != null  ?  Buf.length : 0), __ref_Result2);
				Result = __ref_Result2[0];
				setRealOffsetForTextHandle(Handle, RealOffset + (Buf != null  ?  Buf.length : 0));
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
	 * Sends SSH_FXP_REMOVE for one file of the removal manager and returns the request ID so the
	 * manager can match the status reply.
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
	
	/**
	 * Terminates and frees every running transfer manager and empties the list; reset,
	 * doCloseConnection and Destroy call it, so no transfer outlives a closed session.
	 */
	final void clearTransfers()
	{
		int I = 0;
		for (I = 0; I <= FTransfers.getCount() - 1; I++)
		{
			( (TElSftpTransferManager)(FTransfers.getItem(I))).terminate();
			( (TElSftpTransferManager)(FTransfers.getItem(I))).Free();
		}
		FTransfers.clear();
	}
	
	/**
	 * Rewrites each SrcNewLine sequence in Cache followed by Size bytes of Buffer from StartIndex
	 * into DestNewLine, returning the result in Converted[0] and any trailing bytes that may begin
	 * a SrcNewLine in NewCache[0]. Example with CRLF to LF: empty cache and input a, CR, LF, b, CR
	 * give Converted a, LF, b and NewCache CR, which the next call puts in front of its input.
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
			LocalNLLen = (LocalNL != null  ?  LocalNL.length : 0);
			RemoteNLLen = (RemoteNL != null  ?  RemoteNL.length : 0);
			// An empty or null convention falls back to CRLF on either side.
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
			OrigLen = (SrcBuf != null  ?  SrcBuf.length : 0);
			SrcBuf = (byte[])system.fpc_setlength_dynarr_generic(SrcBuf, new byte[OrigLen + Size], false, true);
			SBUtils.sbMove(Buffer, StartIndex, SrcBuf, OrigLen, Size);
			Size += OrigLen;
			// Room for the worst case, where the output sequence is longer than the input one;
			// example: LF to CRLF on 100 bytes reserves max(100, 100 * 2 / 1) = 200 bytes.
			Converted[0] = (byte[])system.fpc_setlength_dynarr_generic(Converted[0], new byte[SBUtils.max(Size, (Size * RemoteNLLen) / LocalNLLen)], false, true);
			CurrInIndex = 0;
			CurrOutIndex = 0;
			// The scan stops LocalNLLen - 1 bytes before the end so a full source sequence can
			// always be compared; what is left after it is the trailer handled below.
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
					// For each trailer position, checks whether the rest of the trailer equals the
					// start of the source newline; the first match is cached and earlier bytes are
					// output. Example: with CRLF the trailer is at most one byte, and it is cached
					// only when it is CR.
					if (SBUtils.compareMem(SrcBuf, CurrInIndex + I, LocalNL, 0, TrailerLen - I))
					{
						NewCache[0] = (byte[])system.fpc_setlength_dynarr_generic(NewCache[0], new byte[TrailerLen - I], false, true);
						SBUtils.sbMove(SrcBuf, CurrInIndex + I, NewCache[0], 0, (NewCache[0] != null  ?  NewCache[0].length : 0));
						break;
					}
					Converted[0][CurrOutIndex] = (byte)(SrcBuf[CurrInIndex + I] & 0xFF);
					CurrOutIndex++;
				}
			}
			
			// Cuts the output down to the bytes actually written.
			Converted[0] = (byte[])system.fpc_setlength_dynarr_generic(Converted[0], new byte[CurrOutIndex], false, true);
		}
		finally
		{
			byte[][] __ref_SrcBuf = new byte[][]{ SrcBuf };
			SBUtils.releaseArray(__ref_SrcBuf);
			SrcBuf = __ref_SrcBuf[0];
		}
	}
	
	/**
	 * Called after the version exchange, so for version 3 or lower LF replaces even a value taken
	 * from a newline extension.
	 */
	final void adjustServerNewLineConvention()
	{
		// protocol versions up to 3 use LF
		if (Integer.compareUnsigned(FSFTPVersion, 3) <= 0)
		{
			FNewLineConvention = SBUtils.getByteArrayFromByte((byte)10);
		}
	}
	
	/**
	 * A non-empty name builds the two converters on first use, one from the remote charset to
	 * Unicode for decoding and one back for encoding, and points both at the new charset; an empty
	 * name frees them, so encodeString and decodeString then get null converters.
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
	
	/**
	 * Stores the channel and routes its data, extended data, error and close events here. In
	 * asynchronous mode the SFTP handshake starts at once; in synchronous mode the client is only
	 * marked active and OnOpenConnection fires, and open() must then run the handshake.
	 */
	protected final void handleTunnelOpen(TObject Sender, ObnoRix.SSHCommon.TElSSHTunnelConnection TunnelConnection)
	{
		try
		{
			FTunnelConnection = ((TElSSHClientTunnelConnection)(TunnelConnection));
			FTunnelConnection.setOnData((TSSHDataEvent)(new TSSHDataEvent(this, "handleTunnelConnectionData", new Class[]{ TObject.class, byte[].class })));
			FTunnelConnection.setOnExtendedData((TSSHDataEvent)(new TSSHDataEvent(this, "handleTunnelConnectionExtendedData", new Class[]{ TObject.class, byte[].class })));
			FTunnelConnection.setOnError((TSSHErrorEvent)(new TSSHErrorEvent(this, "handleTunnelConnectionError", new Class[]{ TObject.class, int.class })));
			FTunnelConnection.setOnClose((TSSHChannelCloseEvent)(new TSSHChannelCloseEvent(this, "handleTunnelConnectionClose", new Class[]{ TObject.class, TSSHCloseType.class })));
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
		catch (Throwable undeclared)
		{
			// rethrow passes any Throwable on unchanged, checked ones included, although this
			// method declares none.
			throw rethrow(undeclared);
		}
	}
	
	protected final void handleTunnelClose(TObject Sender, ObnoRix.SSHCommon.TElSSHTunnelConnection TunnelConnection)
	{
		doCloseConnection();
	}
	
	/**
	 * Every tunnel or channel failure is reported as error 102 and then closes the client side,
	 * which also ends any synchronous wait.
	 */
	protected final void handleTunnelError(TObject Sender, int /* Integer */ Error, TObject Data)
	{
		doError(102, "Tunnel Error");
		doCloseConnection();
	}
	
	/**
	 * Appends channel data at FInBufferIndex, growing FInBuffer when the free space is too small,
	 * then extracts the whole packets now present; example: 10 bytes held in a 16-byte buffer and
	 * a 20-byte chunk leave 6 free, so the buffer grows to 30.
	 */
	protected final void handleTunnelConnectionData(TObject Sender, byte[] Buffer)
	{
		int Size = 0;
		Size = (Buffer != null  ?  Buffer.length : 0);
		if ((FInBuffer != null  ?  FInBuffer.length : 0) - FInBufferIndex < Size)
		{
			FInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInBuffer, new byte[Size + FInBufferIndex], false, true);
		}
		
		SBUtils.sbMove(Buffer, 0, FInBuffer, FInBufferIndex, Size);
		FInBufferIndex += Size;
		analizeBuffer();
	}
	
	/**
	 * Extended data is not appended; only packets already buffered are processed.
	 */
	protected final void handleTunnelConnectionExtendedData(TObject Sender, byte[] Buffer)
	{
		analizeBuffer();
	}
	
	/**
	 * A closed channel is reported as error 103 before the client side closes.
	 */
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
	
	/**
	 * All outgoing bytes pass through here, so FTunnelConnection must be set before any request is
	 * sent.
	 */
	protected final void doSend(byte[] Buffer, int StartIndex, int /* Cardinal */ Size)
	{
		FTunnelConnection.sendData(Buffer, StartIndex, Size);
	}
	
	/**
	 * Marks the client active once the version exchange succeeded. In synchronous mode
	 * OnOpenConnection is not raised here, since handleTunnelOpen already raised it, and the wait
	 * in open() ends with code 0 and an empty comment.
	 */
	protected final void doOpenConnection()
	{
		FActive = true;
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
	
	/**
	 * Reports a new file or directory handle and, in synchronous mode, keeps it in FLastSyncHandle
	 * for the *Sync open methods to return.
	 */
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
	
	/**
	 * Raises OnError, and in synchronous mode also records the code and message and ends the wait,
	 * unless the pending operation has ordinal 6 or 15, or ordinal 10 while a removal manager
	 * exists; then the sync state is left unchanged.
	 */
	protected final void doError(int /* Integer */ ErrorCode, String Comment)
	{
		if (((TSBSftpErrorEvent)(FOnError)).method.code != null)
		{
			((TSBSftpErrorEvent)(FOnError)).invoke(this, ErrorCode, Comment);
		}
		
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
	
	/**
	 * Same rules as doError, with code 0 recorded as the result.
	 */
	protected final void doSuccess(String Comment)
	{
		if (((TSBSftpSuccessEvent)(FOnSuccess)).method.code != null)
		{
			((TSBSftpSuccessEvent)(FOnSuccess)).invoke(this, Comment);
		}
		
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
	
	/**
	 * Marks the client inactive, raises OnCloseConnection, stops all transfers and ends any
	 * synchronous wait, setting FLastSyncError to 0 and the comment to empty.
	 */
	protected final void doCloseConnection()
	{
		FActive = false;
		if (((TNotifyEvent)(FOnCloseConnection)).method.code != null)
		{
			((TNotifyEvent)(FOnCloseConnection)).invoke(this);
		}
		
		clearTransfers();
		if (getSynchronousMode())
		{
			FLastSyncError = 0;
			FLastSyncComment = "";
			FSyncRequestComplete = FSyncRequest;
		}
		
	}
	
	/**
	 * Cuts complete packets off the front of FInBuffer. Each starts with a 4-byte big-endian
	 * length that does not count itself; a packet is parsed once FInBufferIndex covers 4 plus that
	 * length, and the remaining bytes move to the front. Example: header 00 00 01 00 gives 256, so
	 * 260 buffered bytes are needed. A length of 0 or less, or 8388352 or more, closes the channel
	 * as a broken stream.
	 */
	protected final void analizeBuffer()
	{
		byte[] LTemp = new byte[0];
		int Len = 0;
		try
		{
			while (FInBufferIndex >= 4)
			{
				// big-endian packet length
				Len = (((FInBuffer[1] & 0xFF) << 16) | ((FInBuffer[0] & 0xFF) << 24) | ((FInBuffer[2] & 0xFF) << 8) | ((FInBuffer[3] & 0xFF) & 0xFF));
				// A packet longer than the buffer makes it grow to the packet length so the rest
				// can arrive.
				if ((FInBuffer != null  ?  FInBuffer.length : 0) < Len  || 
					Len <= 0
				)
				{
					if (Len <= 0  || 
						Len >= 8388352
					)
					{
						doError(101, "Invalid Packet");
						doCloseConnection();
						FTunnelConnection.close(false);
						return;
					}
					
					if ((FInBuffer != null  ?  FInBuffer.length : 0) < Len)
					{
						FInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInBuffer, new byte[Len], false, true);
					}
					
				}
				
				if (FInBufferIndex - 4 >= Len)
				{
					LTemp = (byte[])system.fpc_setlength_dynarr_generic(LTemp, new byte[Len], false, true);
					SBUtils.sbMove(FInBuffer, 4, LTemp, 0, Len);
					parseOnTransportLayer(LTemp, Len);
					// Moves the leftover bytes, the start of the next packet, to offset 0.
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
	
	/**
	 * Strips the type byte and passes the body and its length to the matching parser; packet types
	 * not listed are dropped silently.
	 */
	protected final void parseOnTransportLayer(byte[] P, int /* Cardinal */ Size)
	{
		byte[] LTemp = new byte[0];
		short PacketType = 0;
		ObnoRix.SFTPCommon.TElSftpVersionSelectExtension VersionExt = null;
		try
		{
			PacketType = (short)(P[0] & 0xFF);
			LTemp = (byte[])system.fpc_setlength_dynarr_generic(LTemp, new byte[Size - 1], false, true);
			SBUtils.sbMove(P, 1, LTemp, 0, Size - 1);
			switch (PacketType)
			{
				case 2: // SSH_FXP_VERSION
				{
					parseVersion(LTemp, Size - 1);
					// When OnVersionSelect picked a version it is requested through the
					// version-select extension, and FVersion and FSFTPVersion change only if
					// extensionCmd reports success.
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

/**
 * The simple SSH File Transfer Protocol client
 */
    
    /**
     * Handles the server's version packet: selects the protocol version,
     * reads the announced extensions and detects the server software
     */
    protected final void parseVersion(byte[] P, int Size)
    {
        int CurrP;
        byte []LExtName = new byte[0], LExtData = new byte[0];
        TElSftpNewlineExtension NewlineExt;
        TElSftpSupportedExtension SupportedExt;
        TElSftpVersionsExtension VersionsExt;
        TElSftpFilenameCharsetExtension FCharsetExt;
        TElSftpFilenameTranslationExtension FNTranslationExt;
        TElSftpVendorIDExtension VendorIDExt;
        String SoftwareName;
        TSBSftpParseVersionVars nestedVars = new TSBSftpParseVersionVars();
        nestedVars.self = this;
        NewlineExt = null;
        SupportedExt = null;
        VendorIDExt = null;
        VersionsExt = null;
        FCharsetExt = null;
        FNTranslationExt = null;
        CurrP = 0;
        SoftwareName = "";
        try
        {
            try
            {
                // The body starts with the server's 32-bit version; the rest is a series of
                // extension name and data strings.
                FSFTPVersion = SBSSHUtils.readLength(P, 0, Size);

                // Each known version is accepted only if its bit is set in FVersions; example:
                // with the default 0x7C a server reporting version 3 passes because 0x7C & 0x08 is
                // 0x08. A refused version closes the channel through sshVerError.
                switch (FSFTPVersion)
                {
                    case 6:
                    {
                        if ((FVersions & 0x40) == 0x40)
                        {
                            FVersion = 0x40;
                        }
                        else
                        {
                            sshVerError(nestedVars);
                            return;
                        }
                        break;
                    }
                    case 5:
                    {
                        if ((FVersions & 0x20) == 0x20)
                        {
                            FVersion = 0x20;
                        }
                        else
                        {
                            sshVerError(nestedVars);
                            return;
                        }
                        break;
                    }
                    case 4:
                    {
                        if ((FVersions & 0x10) == 0x10)
                        {
                            FVersion = 0x10;
                        }
                        else
                        {
                            sshVerError(nestedVars);
                            return;
                        }
                        break;
                    }
                    case 3:
                    {
                        if ((FVersions & 0x08) == 0x08)
                        {
                            FVersion = 0x08;
                        }
                        else
                        {
                            sshVerError(nestedVars);
                            return;
                        }
                        break;
                    }
                    case 2:
                    {
                        if ((FVersions & 0x04) == 0x04)
                        {
                            FVersion = 0x04;
                        }
                        else
                        {
                            sshVerError(nestedVars);
                            return;
                        }
                        break;
                    }
                    case 1:
                    case 0:
                    {
                        if ((FVersions & 0x02) == 0x02)
                        {
                            FVersion = 0x04;
                        }
                        else
                        {
                            sshVerError(nestedVars);
                            return;
                        }
                        break;
                    }
                    // Versions above 6 are refused and the channel is closed.
                    default:
                    {
                        doError(100, "Unsupported Protocol Version");
                        doCloseConnection();
                        FTunnelConnection.close(false);
                        return;
                    }
                }
                // For version 3 or lower UTF-8 names are used only when FUseUTF8OnV3 is set; above
                // 3 the filename charset starts as utf8.
                if ((Integer.compareUnsigned(FSFTPVersion, 3) <= 0) && !FUseUTF8OnV3)
                {
                    FUseUTF8 = false;
                }
                if (Integer.compareUnsigned(FSFTPVersion, 3) > 0)
                {
                    FExtendedProperties.setFilenameCharset("utf8");
                }
                // Extensions follow the 4-byte version. Each is two length-prefixed strings, so
                // the position moves by the string length plus 4 twice; the loop stops when four
                // or fewer bytes remain.
                CurrP = 4;
                while (!((Size - CurrP <= 4)))
                {
                    LExtName = SBSSHUtils.readBuffer(P, CurrP, Size);
                    CurrP = CurrP + ((LExtName == null) ? 0 : LExtName.length) + 4;
                    LExtData = SBSSHUtils.readBuffer(P, CurrP, Size);
                    CurrP = CurrP + ((LExtData == null) ? 0 : LExtData.length) + 4;
                    // A newline extension that parses becomes the server convention and is kept in
                    // FSFTPExt; one that fails to parse is freed and ignored.
                    if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_NEWLINE)) || SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_NEWLINE_VANDYKE)))
                    {
                        NewlineExt = new TElSftpNewlineExtension();
                        NewlineExt.setExtType(LExtName);
                        NewlineExt.setExtData(LExtData);
                        try
                        {
                            if (!NewlineExt.loadFromBuffer())
                            {
                            	Object[] parameters = new Object[1];
                                parameters[0] = NewlineExt;
                                SBUtils.freeAndNil(parameters);
                                NewlineExt = (TElSftpNewlineExtension)parameters[0];
                            }
                            else
                            {
                                FExtendedProperties.setNewlineExtension(NewlineExt);
                                FExtendedProperties.setNewlineAvailable(true);
                                FNewLineConvention = NewlineExt.getNewline();
                                FSFTPExt.add(NewlineExt);
                            }
                        }
                        catch (Exception E)
                        {
                            // defaultExceptionHandler decides whether the exception is rethrown;
                            // otherwise the extension is dropped and parsing goes on.
                            if (SBUtils.defaultExceptionHandler(E))
                                throw E;
                        	Object[] parameters = new Object[1];
                            parameters[0] = NewlineExt;
                            SBUtils.freeAndNil(parameters);
                            NewlineExt = (TElSftpNewlineExtension)parameters[0];
                        }
                    }
                    else
                    {
                        if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SUPPORTED2)) || SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SUPPORTED)))
                        {
                            SupportedExt = new TElSftpSupportedExtension();
                            SupportedExt.setExtType(LExtName);
                            SupportedExt.setExtData(LExtData);
                            try
                            {
                                if (!SupportedExt.loadFromBuffer())
                                {
                                	Object[] parameters = new Object[1];
                                    parameters[0] = SupportedExt;
                                    SBUtils.freeAndNil(parameters);
                                    SupportedExt = (TElSftpSupportedExtension)parameters[0];
                                }
                                else
                                {
                                    FExtendedProperties.setSupportedExtension(SupportedExt);
                                    FExtendedProperties.setSupportedAvailable(true);
                                    FSFTPExt.add(SupportedExt);
                                }
                            }
                            catch (Exception E)
                            {
                                if (SBUtils.defaultExceptionHandler(E))
                                    throw E;
                            	Object[] parameters = new Object[1];
                                parameters[0] = SupportedExt;
                                SBUtils.freeAndNil(parameters);
                                SupportedExt = (TElSftpSupportedExtension)parameters[0];
                            }
                        }
                        else
                        {
                            if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSIONS)))
                            {
                                VersionsExt = new TElSftpVersionsExtension();
                                VersionsExt.setExtType(LExtName);
                                VersionsExt.setExtData(LExtData);
                                try
                                {
                                    if (!VersionsExt.loadFromBuffer())
                                    {
                                    	Object[] parameters = new Object[1];
                                        parameters[0] = VersionsExt;
                                        SBUtils.freeAndNil(parameters);
                                        VersionsExt = (TElSftpVersionsExtension)parameters[0];
                                    }
                                    else
                                    {
                                        FExtendedProperties.setVersionsExtension(VersionsExt);
                                        FExtendedProperties.setVersionsAvailable(true);
                                        FSFTPExt.add(VersionsExt);
                                    }
                                }
                                catch (Exception E)
                                {
                                    if (SBUtils.defaultExceptionHandler(E))
                                        throw E;
                                	Object[] parameters = new Object[1];
                                    parameters[0] = VersionsExt;
                                    SBUtils.freeAndNil(parameters);
                                    VersionsExt = (TElSftpVersionsExtension)parameters[0];
                                }
                                // The OnVersionSelect handler gets the server's version list and
                                // returns a version bit; a bit outside FVersions falls back to 1,
                                // meaning no selection. The choice is sent after the whole version
                                // packet has been handled.
                                if (FExtendedProperties.getVersionsAvailable())
                                {
                                    if ((FOnVersionSelect.method.code) != null)
                                    {
                                        FSelectedVersion = 1;
                                        FSelectedVersion = FOnVersionSelect.invoke(this, VersionsExt.getVersions(), FSelectedVersion);
                                        if ((FVersions & FSelectedVersion) == 0)
                                        {
                                            FSelectedVersion = 1;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // For versions above 5 the filename-translation extension is sent,
                                // with translation on when FUseUTF8 is set; without UTF-8 the
                                // server's filename charset is adopted. This charset extension is
                                // freed rather than kept in FSFTPExt.
                                if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_FILENAME_CHARSET)))
                                {
                                    FCharsetExt = new TElSftpFilenameCharsetExtension();
                                    try
                                    {
                                        FCharsetExt.setExtType(LExtName);
                                        FCharsetExt.setExtData(LExtData);
                                        if (FCharsetExt.loadFromBuffer())
                                        {
                                            if (Integer.compareUnsigned(FSFTPVersion, 5) > 0)
                                            {
                                                if (!FUseUTF8)
                                                    FExtendedProperties.setFilenameCharset(FCharsetExt.getCharset());
                                                FNTranslationExt = new TElSftpFilenameTranslationExtension();
                                                FNTranslationExt.setDoTranslate(FUseUTF8);
                                                FNTranslationExt.saveToBuffer();
                                                try
                                                {
                                                    extensionCmd(SBUtils.stringOfBytes(FNTranslationExt.getExtType()), FNTranslationExt.getExtData());
                                                }
                                                finally
                                                {
                                                	Object[] parameters = new Object[1];
                                                    parameters[0] = FNTranslationExt;
                                                    SBUtils.freeAndNil(parameters);
                                                    FNTranslationExt = (TElSftpFilenameTranslationExtension)parameters[0];
                                                }
                                            }
                                        }
                                    }
                                    finally
                                    {
                                    	Object[] parameters = new Object[1];
                                        parameters[0] = FCharsetExt;
                                        SBUtils.freeAndNil(parameters);
                                        FCharsetExt = (TElSftpFilenameCharsetExtension)parameters[0];
                                    }
                                }
                                else
                                {
                                    if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VENDOR_ID)))
                                    {
                                        // The vendor ID is decoded with the client's current UTF-8
                                        // and charset settings.
                                        VendorIDExt = new TElSftpVendorIDExtension();
                                        VendorIDExt.setUseUTF8(FUseUTF8);
                                        VendorIDExt.setRemoteCharset(FRemoteCharset);
                                        VendorIDExt.setExtType(LExtName);
                                        VendorIDExt.setExtData(LExtData);
                                        try
                                        {
                                            if (!VendorIDExt.loadFromBuffer())
                                            {
                                            	Object[] parameters = new Object[1];
                                                parameters[0] = VendorIDExt;
                                                SBUtils.freeAndNil(parameters);
                                                VendorIDExt = (TElSftpVendorIDExtension)parameters[0];
                                            }
                                            else
                                            {
                                                FExtendedProperties.setVendorIDExtension(VendorIDExt);
                                                FExtendedProperties.setVendorIDAvailable(true);
                                                FSFTPExt.add(VendorIDExt);
                                            }
                                        }
                                        catch (Exception E)
                                        {
                                            if (SBUtils.defaultExceptionHandler(E))
                                                throw E;
                                        	Object[] parameters = new Object[1];
                                            parameters[0] = VendorIDExt;
                                            SBUtils.freeAndNil(parameters);
                                            VendorIDExt = (TElSftpVendorIDExtension)parameters[0];
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs after each extension: if no filename charset is set yet and UTF-8 is
                    // on, utf8 is assumed.
                    String filenameCharset = FExtendedProperties.getFilenameCharset();
                    if (filenameCharset == null || filenameCharset.length() == 0)
                    {
                        if (FUseUTF8)
                        {
                            FExtendedProperties.setFilenameCharset("utf8");
                        }
                    }
                }
            }
            catch (Exception E)
            {
                if (SBUtils.defaultExceptionHandler(E))
                    throw E;
                doError(101, "Invalid Packet");
                doCloseConnection();
                FTunnelConnection.close(false);
                return;
            }
            adjustServerNewLineConvention();
            // Server flags come from the SSH server's software name, only when the tunnel belongs
            // to a TElSSHClient; otherwise they keep their earlier values. A stringIndexOf result
            // below 1 counts as not found, and FSSHDServer and FWinSSHDServer need the whole name
            // to match.
            if (FTunnelConnection.getTunnel().getTunnelList().getSSHClass() instanceof TElSSHClient)
            {
                SoftwareName = ((TElSSHClient)FTunnelConnection.getTunnel().getTunnelList().getSSHClass()).getServerSoftwareName();
                if (SBStrUtils.stringIndexOf(SoftwareName, "OpenSSH") < 1)
                    FOpenSSHServer = false;
                else
                    FOpenSSHServer = true;
                if (SBStrUtils.stringIndexOf(SoftwareName, "F-Secure") < 1)
                    FFSecureServer = false;
                else
                    FFSecureServer = true;
                if ((SBStrUtils.stringIndexOf(SoftwareName, "WS_FTP-SSH_1.0") < 1) && (SBStrUtils.stringIndexOf(SoftwareName, "WS_FTP-SSH_6") < 1) && (SBStrUtils.stringIndexOf(SoftwareName, "WS_FTP-SSH_7") < 1))
                    FWSFTPServer5OrHigher = false;
                else
                    FWSFTPServer5OrHigher = true;
                if (SBUtils.compareStr("SSHD", SoftwareName) != 0)
                    FSSHDServer = false;
                else
                    FSSHDServer = true;
                if (SBUtils.compareStr("WinSSHD", SoftwareName) != 0)
                    FWinSSHDServer = false;
                else
                    FWinSSHDServer = true;

                if (SBStrUtils.stringIndexOf(SoftwareName, "sshlibSrSshServer") < 1)
                    FTitanMFTServer = false;
                else
                    FTitanMFTServer = true;

                if (SBStrUtils.stringIndexOf(SoftwareName, "mod_sftp/0.9") < 1)
                    FModSftpServer = false;
                else
                    FModSftpServer = true;
                
                if (SBStrUtils.stringIndexOf(SoftwareName, "OpenSSH_6.2p2+sftpfilecontrol-v1.3") < 1)
                    FChaseHPServer = false;
                else
                    FChaseHPServer = true;
            }
            // A version of 0, or 7 or more, is refused once more after parsing; any other version
            // completes the open.
            if ((FSFTPVersion == 0) || (Integer.compareUnsigned(FSFTPVersion, 7) >= 0))
            {
                doError(100, "Unsupported Protocol Version");
                doCloseConnection();
            }
            else
            {
                doOpenConnection();
            }
        }
        finally 
        {
        	byte[][] LExtNameRef = new byte[1][];
        	system.fpc_initialize_array_dynarr(LExtNameRef, 0);
        	LExtNameRef[0] = LExtName;
        	SBUtils.releaseArray(LExtNameRef);
        	LExtName = LExtNameRef[0];
        	
        	byte[][] LExtDataRef = new byte[1][];
        	system.fpc_initialize_array_dynarr(LExtDataRef, 0);
        	LExtDataRef[0] = LExtData;
        	SBUtils.releaseArray(LExtDataRef);
        	LExtData = LExtDataRef[0];
        }
    }

	/**
	 * Reports error 100, closes the client side and closes the channel; it takes the frame object
	 * so the version switch can reach the client from a static method.
	 */
	public static final void sshVerError(TSBSftpParseVersionVars frame)
    {
        frame.self.doError(100, "Unsupported Protocol Version");
        frame.self.doCloseConnection();
        frame.self.FTunnelConnection.close(false);

    }

	/**
	 * Handles SSH_FXP_STATUS: pops the request the ID belongs to and routes the status by its
	 * packet type. Remove statuses go to the removal manager, read statuses to the owning transfer
	 * before the general success or error report, write statuses to the transfers after it, and a
	 * failed open drops its queued modes. A status for an unknown ID is ignored.
	 */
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
			Id = SBSSHUtils.readLength(P, 0, Size);
			StatusCode = SBSSHUtils.readLength(P, 4, Size);
			// The message string is optional, so it is read only when bytes follow the ID and
			// code.
			if (Size > 8)
				ErrorMsgBuf = SBSSHUtils.readBuffer(P, 8, Size);
		}
		catch(Exception e)
		{
			if (!SBUtils.defaultExceptionHandler(e))
			{
			    doError(101, "Invalid Packet");
			    doCloseConnection();
			    FTunnelConnection.close(false);
			    return;
			}
			throw e;
		}
		TSBSftpRequestInfo[] refobj__0 = new TSBSftpRequestInfo[1];
		popRequest(Id, refobj__0);
		Info = refobj__0[0];
		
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
			
			// Request type 13 is SSH_FXP_REMOVE. Under error handling ordinal 1 a failed removal
			// terminates and frees the manager; otherwise every status is handed to it, and no
			// general report is made.
			if ((Request == 13) && (FRemovalManager != null))
			{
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
					FRemovalManager.processStatus(Id, StatusCode, ErrorMessage);
				}
			}
			else
			{
				// Request type 5 is SSH_FXP_READ; the first manager that accepts the ID stops the
				// search. When FLastSyncError is then 0 or 1, compared unsigned, StatusCode is
				// cleared so the read status is reported as success below.
				if (Request == 5)
				{
					int LastIndex = FTransfers.getCount() - 1;
					for (I = 0; I <= LastIndex; I ++)
						if (((TElSftpTransferManager)FTransfers.getItem(I)).processStatus(Id, StatusCode, ErrorMessage))
						{
							// unsigned comparison: only last sync errors 0 and 1 reset the status
							if ((FLastSyncError & 0xFFFFFFFFL) < 2L)
							{
								StatusCode = 0;
							}

							break;
						}
					
				}

				// Request type 6 is SSH_FXP_WRITE; in SBB3-compatible mode read and write statuses
				// raise neither OnSuccess nor OnError, and only the transfer managers see them.
				if (((Request != 5) && (Request != 6)) || (!FSBB3Compatible))
				{
					if (StatusCode == 0)
						doSuccess(ErrorMessage);
					else
						doError(StatusCode, ErrorMessage);
				}

				if (Request == 6)
				{
					int LastIndex = FTransfers.getCount() - 1;
					for (I = 0; I <= LastIndex; I ++)
						if (((TElSftpTransferManager)FTransfers.getItem(I)).processStatus(Id, StatusCode, ErrorMessage))
							break;
					
				}

				// Request type 3 is SSH_FXP_OPEN: a status reply means no handle came back, so the
				// oldest queued modes are dropped to keep the queue in step with later handle
				// replies.
				if (Request == 3)
				{
					int[] refobj__4 = new int[1];
					refobj__4[0] = I;
					popOpenRequest(refobj__4);
					I = refobj__4[0];
					
				}

			}

		}
		
	}

	/**
	 * Handles SSH_FXP_HANDLE: reads the request ID and handle, takes the matching open modes,
	 * registers a text handle when mode bit 64 was set, and reports the handle through doOpenFile.
	 * A reply with an unknown ID is treated as a file open.
	 */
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
				Id = SBSSHUtils.readLength(P, 0, Size);
				Hndl = SBSSHUtils.readBuffer(P, 4, Size);
			}
			catch(Exception e)
			{
				if (!SBUtils.defaultExceptionHandler(e))
				{
				    doError(101, "Invalid Packet");
				    doCloseConnection();
				    FTunnelConnection.close(false);
					return;
				}
				throw e;
			}
			TSBSftpRequestInfo[] refobj__0 = new TSBSftpRequestInfo[1];
			popRequest(Id, refobj__0);
			Info = refobj__0[0];
			int HandleRequest = (Info != null) ? Info.Request : 3;
			Object[] refobj__1 = new Object[1];
			refobj__1[0] = Info;
			SBUtils.freeAndNil((Object[])refobj__1);
			Info = (TSBSftpRequestInfo)refobj__1[0];
			
			int[] refobj__2 = new int[1];
			refobj__2[0] = I;
			// Open requests are popped in arrival order, so every file handle reply must pop
			// exactly one entry to keep later flags aligned. Directory opens push no entry.
			if (HandleRequest != 11)
				popOpenRequest(refobj__2);
			I = refobj__2[0];
			
			// Example: modes 65 (64 + 1) make a text handle; modes 26 do not.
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
				Id = SBSSHUtils.readLength(P, CurrP, Size);
				CurrP += 4;
				Cnt = SBSSHUtils.readLength(P, CurrP, Size);
				CurrP += 4;
				// every name entry occupies at least four bytes of the packet
				if ((Cnt < 0) || (Cnt > (Size - CurrP) / 4))
				{
				    doError(101, "Invalid Packet");
				    doCloseConnection();
				    FTunnelConnection.close(false);
				    return;
				}
				// Example of the bound checked above: a 40-byte body has 32 bytes after the ID and
				// count, so at most 8 entries are accepted before the list is allocated.
				Lst = (TElSftpFileInfo[])system.fpc_setlength_dynarr_generic(Lst, new TElSftpFileInfo[Cnt], false, true);
				for (I = 0; I < Cnt; ++I)
				{
					Lst[I] = new TElSftpFileInfo();
				}

				for (I = 0; I < Cnt; ++I)
				{
					LstName = SBSSHUtils.readBuffer(P, CurrP, Size);
					if (LstName != null)
						Len = LstName.length;
					else
						Len = 0;
					Lst[I].setName(decodeString((byte[])LstName));
					CurrP += Len + 4;
					// unsigned comparison: long names are present up to version 3
					if ((FSFTPVersion & 0xFFFFFFFFL) <= 3L)
					{
						LstName = SBSSHUtils.readBuffer(P, CurrP, Size);
						if (LstName != null)
							Len = LstName.length;
						else
							Len = 0;
						Lst[I].setLongName(decodeString((byte[])LstName));
						CurrP += Len + 4;
					}

					// Attributes are parsed from a copy of the rest of the body, and the bytes
					// they used advance CurrP.
					LTemp = (byte[])system.fpc_setlength_dynarr_generic(LTemp, new byte[(-CurrP + Size)], false, true);
					SBUtils.sbMove(P, CurrP, LTemp, 0, Size - CurrP);
					Tmp = parseFileAttributes((byte[])LTemp, Size, Lst[I].getAttributes());
					CurrP += Tmp;
				}

			}
			catch(Exception e)
			{
				if (!SBUtils.defaultExceptionHandler(e))
				{
				    doError(101, "Invalid Packet");
				    doCloseConnection();
				    FTunnelConnection.close(false);
					// On a parse error the entries built so far are freed before returning.
					for (I = 0; I < Cnt; ++I)
						if (Lst[I] != null)
						{
							Lst[I].Free();
						}
				    return;
				}
				throw e;
			}
			TSBSftpRequestInfo[] refobj__0 = new TSBSftpRequestInfo[1];
			popRequest(Id, refobj__0);
			Req = refobj__0[0];
			// The request types are SFTP packet numbers: 12 SSH_FXP_READDIR, 16 SSH_FXP_REALPATH,
			// 200 SSH_FXP_EXTENDED and 19 SSH_FXP_READLINK. The entries are freed after the
			// events, so handlers must copy what they keep.
			if ((Req.Request == 12) && (FOnDirectoryListing.method.code != null))
				FOnDirectoryListing.invoke(this, (TElSftpFileInfo[])Lst);
			else
			{
				if (Req.Request == 16)
				{
					if (FOnAbsolutePath.method.code != null)
						FOnAbsolutePath.invoke(this, Lst[0].getName());
					FLastSyncText = Lst[0].getName();
				}
				else
				{
					if (Req.Request == 200)
					{
						// An extended reply with one entry goes to OnName; with more entries it
						// goes to OnDirectoryListing when that handler is set.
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

			for (I = 0; I < Cnt; ++I)
				if (Lst[I] != null)
				{
					Lst[I].Free();
				}

			// Ends any synchronous wait with FLastSyncError unchanged.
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

	/**
	 * Decodes the attributes in the layout of the negotiated version and returns the number of
	 * bytes consumed.
	 */
	protected final int parseFileAttributes(byte[] P, int Size, TElSftpFileAttributes Attributes) {
		// file attributes
		int Result = Attributes.loadFromBuffer(P, Size, FSFTPVersion);
		return Result;
	}

	/**
	 * Handles SSH_FXP_EXTENDED_REPLY, which names no extension, so the type comes from the request
	 * recorded by sendExtended. Check-file, space-available and statvfs replies are parsed for
	 * their handlers; Cont then decides whether the raw data also goes to OnExtendedReply. Cont
	 * starts true and is cleared before a typed handler runs, and the file-hash handler may set it
	 * again. The wait always ends here, and the method always returns 0.
	 */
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
				Id = SBSSHUtils.readLength(P, 0, Size);
			}
			catch(Exception e)
			{
				if (!SBUtils.defaultExceptionHandler(e))
				{
				    doError(101, "Invalid Packet");
				    doCloseConnection();
				    FTunnelConnection.close(false);
				    return 0;
				}
				throw e;
			}
			{
				TSBSftpRequestInfo[] refobj__0 = new TSBSftpRequestInfo[1];
				popRequest(Id, refobj__0);
				Req = refobj__0[0];
				
			}
			// An unknown ID throws EElSFTPError here, while the other parsers ignore it.
			if (Req == null)
				throw new EElSFTPError(5, "Invalid request id", (byte)0);
			ExtType = Req.ExtType;
			ExtData = (byte[])system.fpc_setlength_dynarr_generic(ExtData, new byte[(-4 + Size)], false, true);
			SBUtils.sbMove(P, 4, ExtData, 0, Size - 4);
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
						// A reply that does not parse is treated as a broken stream and closes the
						// channel.
						if (!CheckFileReply.loadFromBuffer())
						{
							doError(101, "Invalid Packet");
							doCloseConnection();
							FTunnelConnection.close(false);
						}
						else
						{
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

	/**
	 * Handles SSH_FXP_ATTRS: decodes the attributes after the 4-byte ID, drops the matching
	 * request, raises OnFileAttributes and ends any synchronous wait. The attributes object is
	 * freed afterwards, so the handler must copy what it keeps.
	 */
	final protected void parseAttrs(byte[] packet, int Size)
	{
		byte[] LTemp = new byte[0];
		int Id = 0;
		TElSftpFileAttributes Attrs = null;
		TSBSftpRequestInfo Req = null;
		try
		{
			Attrs = new TElSftpFileAttributes();
			try 
			{
				try 
				{
					Id = SBSSHUtils.readLength(packet, 0, Size);
					LTemp = new byte[Size];
					SBUtils.sbMove(packet, 4, LTemp, 0, Size - 4);
					parseFileAttributes(LTemp, Size - 4, Attrs);
				}
				catch (Exception e_ox) 
				{
					if (!SBUtils.defaultExceptionHandler(e_ox))
					{
						doError(101, "Invalid Packet");
						doCloseConnection();
						FTunnelConnection.close(false);
						return;
					}
					else throw e_ox;
				}
				TSBSftpRequestInfo[] temp_Req = new TSBSftpRequestInfo[1];
				popRequest(Id, temp_Req);
				Req = temp_Req[0];
				Object[] temp_Req1 = new Object[1];
				temp_Req1[0] = Req;
				SBUtils.freeAndNil(temp_Req1);
				Req = (TSBSftpRequestInfo)(temp_Req1[0]);
				if (((TSBSftpFileAttributesEvent)(FOnFileAttributes)).method.code != null)
					((TSBSftpFileAttributesEvent)(FOnFileAttributes)).invoke(this, Attrs);
			}
			finally 
			{
				Object[] temp_Attrs = new Object[1];
				temp_Attrs[0] = Attrs;
				SBUtils.freeAndNil(temp_Attrs);
				Attrs = (TElSftpFileAttributes)(temp_Attrs[0]);
			}
			FSyncRequestComplete = FSyncRequest;
		}
		finally 
		{
			byte[][] temp_LTemp = new byte[1][];
			temp_LTemp[0] = LTemp;
			SBUtils.releaseArray(temp_LTemp);
			LTemp = temp_LTemp[0];
		}
	}

	/**
	 * Handles SSH_FXP_DATA: reads the ID and data length, drops the pending request and offers the
	 * data, which starts at offset 8 of the body, to each transfer manager until one claims the
	 * ID. Data no manager claims is discarded.
	 */
	final protected void parseData(byte[] packet, int Size)
	{
		int Id = 0;
		int DataLen = 0;
		TSBSftpRequestInfo Req = null;
		int i = 0;
		try 
		{
			Id = SBSSHUtils.readLength(packet, 0, Size);
			DataLen = SBSSHUtils.readLength(packet, 4, Size);
		}
		catch (Exception e_ox) 
		{
			if (!SBUtils.defaultExceptionHandler(e_ox))
			{
				doError(101, "Invalid Packet");
				doCloseConnection();
				FTunnelConnection.close(false);
				return;
			}
			else throw e_ox;
		}
		TSBSftpRequestInfo[] temp_Req = new TSBSftpRequestInfo[1];
		popRequest(Id, temp_Req);
		Req = temp_Req[0];
		Object[] temp_Req2 = new Object[1];
		temp_Req2[0] = Req;
		SBUtils.freeAndNil(temp_Req2);
		Req = (TSBSftpRequestInfo)(temp_Req2[0]);
		FTransferCS.waitToWrite();
		try 
		{
			int temp_I = FTransfers.getCount() - 1;
			// the first transfer that accepts the data stops the search
			for (i = 0; i <= temp_I; i++)
			{
				if (((TElSftpTransferManager)(FTransfers.getItem(i))).processData(Id, packet, 8, DataLen))
					return;
			}
		}
		finally 
		{
			FTransferCS.done();
		}
	}

	/**
	 * Frames and sends the body the caller already wrote at offset 5 of FOutBuffer. Size is the
	 * body length; one is added for the type byte and the sum goes big-endian into bytes 0 to 3.
	 * Example: the 4-byte init body gives length 5 and 9 bytes sent. The request is recorded under
	 * the current ID, which is then incremented, so callers must write FCurrentID into the body
	 * first.
	 */
	final protected void sendOnTransportLayer(int Size, byte typeByte)
	{
		short PacketType = (short)(typeByte & 0xFF);
		int TotalSize = 0;
		TSBSftpRequestInfo requestInfo = null;
		Size++;
		TotalSize = Size;
		FOutBuffer[0] = (byte)((TotalSize >>> 24) & 0xFF);
		FOutBuffer[1] = (byte)((TotalSize >>> 16) & 0xFF);
		FOutBuffer[2] = (byte)((TotalSize >>> 8) & 0xFF);
		FOutBuffer[3] = (byte)(TotalSize & 0xFF);
		FOutBuffer[4] = (byte)PacketType;
		requestInfo = new TSBSftpRequestInfo();
		requestInfo.Id = FCurrentID;
		requestInfo.Request = PacketType;
		pushRequest(requestInfo);
		doSend(FOutBuffer, 0, Size + 4);
		FCurrentID++;
	}

	/**
	 * Variant for writes: the header and prefix in FOutBuffer go out first and then the data
	 * straight from Buffer, so a block need not fit in FOutBuffer; the length covers both parts.
	 * Example: a 30-byte prefix and 32768 data bytes give length 32799.
	 */
	final protected void sendOnTransportLayer(int Size, byte[] Buffer, int StartIndex, int BufferSize, byte typeByte)
	{
		short PacketType = (short)(typeByte & 0xFF);
		int TotalSize = 0;
		TSBSftpRequestInfo requestInfo = null;
		Size++;
		TotalSize = Size + BufferSize;
		FOutBuffer[0] = (byte)((TotalSize >>> 24) & 0xFF);
		FOutBuffer[1] = (byte)((TotalSize >>> 16) & 0xFF);
		FOutBuffer[2] = (byte)((TotalSize >>> 8) & 0xFF);
		FOutBuffer[3] = (byte)(TotalSize & 0xFF);
		FOutBuffer[4] = (byte)PacketType;
		requestInfo = new TSBSftpRequestInfo();
		requestInfo.Id = FCurrentID;
		requestInfo.Request = PacketType;
		pushRequest(requestInfo);
		doSend(FOutBuffer, 0, Size + 4);
		doSend(Buffer, StartIndex, BufferSize);
		FCurrentID++;
	}

	/**
	 * Sends SSH_FXP_INIT with the highest version enabled in FVersions as a 32-bit number;
	 * example: the default 0x7C has bit 64, so version 6 is offered, and a mask without the 16, 32
	 * or 64 bit offers 3.
	 */
	final protected void sendFxpInit()
	{
		FOutBuffer[5] = (byte)0;
		FOutBuffer[6] = (byte)0;
		FOutBuffer[7] = (byte)0;
		if ((FVersions & 64) == 64)
			FOutBuffer[8] = (byte)6;
		else if ((FVersions & 32) == 32)
			FOutBuffer[8] = (byte)5;
		else if ((FVersions & 16) == 16)
			FOutBuffer[8] = (byte)4;
		else FOutBuffer[8] = (byte)3;
		sendOnTransportLayer(4, (byte)1);
	}

	/**
	 * Builds SSH_FXP_OPEN. For version 5 and later Md is the desired access (from the extended
	 * properties, or the low three mode bits) and Flags holds a disposition in its low bits plus
	 * option bits; older versions copy the mode bits into one word. The modes are queued before
	 * sending. Example, version 5, Modes 26, auto access: Md 2 and Flags 1; for version 3 the same
	 * modes send 26.
	 */
	final protected void sendOpenFile(byte[] Filename, int Modes, TElSftpFileAttributes Attributes, int Access)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		int Md = 0;
		int Flags = 0;
		boolean DefAttr = false;
		TElSftpFileAttributes[] temp_Attributes = null;
		int ToSend = 0;
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
			SBSftp.tickCounter();
		Flags = 0;
		Md = 0;
		// unsigned comparison: protocol version 5 or later
		if ((FSFTPVersion ^ 0x80000000) >= -2147483643)
		{
			// The comparison above XORs with 0x80000000 to flip the sign bit, turning unsigned
			// order into signed order: version 5 becomes -2147483643 and passes, version 4 becomes
			// -2147483644 and does not.
			if (!FExtendedProperties.getAutoAdjustDesiredAccess())
				Md = FExtendedProperties.getDesiredAccess();
			else 
			{
				if ((Modes & 1) == 1)
					Md |= 1;
				if ((Modes & 2) == 2)
					Md |= 2;
				if ((Modes & 4) == 4)
					Md |= 4;
			}
			// Disposition: bit 128 gives 3, or 1 with bit 16; without bit 128, bits 8 and 16 give
			// 2 (neither), 4 (16 only), 0 (8 only) or 1 (both).
			if ((Modes & 128) != 128)
			{
				if ((Modes & 8) != 8)
				{
					if ((Modes & 16) != 16)
						Flags = 2;
					else Flags = 4;
				}
				else 
				{
					if ((Modes & 16) != 16)
						Flags = 0;
					else Flags = 1;
				}
			}
			else 
			{
				if ((Modes & 16) != 16)
					Flags = 3;
				else Flags = 1;
			}
			// Access bits 1, 2 and 4 become flags 64, 128 and 256; mode bits 4 and 256 become 8
			// and 16.
			if ((Access & 1) == 1)
				Flags |= 64;
			if ((Access & 2) == 2)
				Flags |= 128;
			if ((Access & 4) == 4)
				Flags |= 256;
			if ((Modes & 4) == 4)
				Flags |= 8;
			if ((Modes & 256) == 256)
				Flags |= 16;
			// unsigned comparison: protocol version later than 5
			if ((FSFTPVersion ^ 0x80000000) > -2147483643)
			{
				// Above version 5, access bit 8 and mode bits 512 and 1024 add flags 512, 1024 and
				// 2048.
				if ((Access & 8) == 8)
					Flags |= 512;
				if ((Modes & 512) == 512)
					Flags |= 1024;
				if ((Modes & 1024) == 1024)
					Flags |= 2048;
			}
			// Mode bit 64 becomes flag 32 here; parseHandle still reads bit 64 of the queued modes
			// to mark a text handle.
			if ((Modes & 64) == 64)
				Flags |= 32;
		}
		else 
		{
			// Before version 5 the mode bits map onto themselves: bits 16 and 32 count only with
			// bit 8, bit 128 adds 8, and bit 64 is sent only when FVersion is 16.
			if ((Modes & 1) == 1)
				Md |= 1;
			if ((Modes & 2) == 2)
				Md |= 2;
			if ((Modes & 4) == 4)
				Md |= 4;
			if ((Modes & 8) == 8)
			{
				Md |= 8;
				if ((Modes & 16) == 16)
					Md |= 16;
				if ((Modes & 32) == 32)
					Md |= 32;
			}
			if ((Modes & 128) == 128)
				Md |= 8;
			if (FVersion == 16)
			{
				if ((Modes & 64) == 64)
					Md |= 64;
			}
		}
		DefAttr = false;
		// Without caller attributes, default attributes are created here and freed after encoding.
		if (Attributes == null)
		{
			DefAttr = true;
			temp_Attributes = new TElSftpFileAttributes[1];
			temp_Attributes[0] = Attributes;
			SBSftpCommon.writeDefaultAttributes(temp_Attributes);
			Attributes = temp_Attributes[0];
		}
		// The file type is forced to file, on caller-supplied attributes too.
		Attributes.setFileType(TSBSftpFileType.ftFile);
		pushOpenRequest(Modes);
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Filename, false);
		Tmp3 = SBUtils.getBytes32(Md);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
		byte[][] temp_Tmp1 = new byte[1][];
		temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		byte[][] temp_Tmp3 = new byte[1][];
temp_Tmp3[0] = Tmp3;
		SBUtils.releaseArray(temp_Tmp3);
		Tmp3 = temp_Tmp3[0];
		// Version 5 and later put the 32-bit flags between the access word and the attributes.
		if ((FSFTPVersion ^ 0x80000000) >= -2147483643)
		{
			Tmp1 = Msg;
			Tmp2 = SBUtils.getBytes32(Flags);
			Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			byte[][] temp_Tmp11 = new byte[1][];
temp_Tmp11[0] = Tmp1;
			SBUtils.releaseArray(temp_Tmp11);
			Tmp1 = temp_Tmp11[0];
			byte[][] temp_Tmp21 = new byte[1][];
temp_Tmp21[0] = Tmp2;
			SBUtils.releaseArray(temp_Tmp21);
			Tmp2 = temp_Tmp21[0];
		}
		Tmp1 = Msg;
		Tmp2 = Attributes.saveToBuffer(FSFTPVersion);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp12 = new byte[1][];
temp_Tmp12[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp12);
		Tmp1 = temp_Tmp12[0];
		byte[][] temp_Tmp22 = new byte[1][];
temp_Tmp22[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp22);
		Tmp2 = temp_Tmp22[0];
		if (DefAttr)
		{
			Object[] temp_Attributes1 = new Object[1];
			temp_Attributes1[0] = Attributes;
			SBUtils.freeAndNil(temp_Attributes1);
			Attributes = (TElSftpFileAttributes)(temp_Attributes1[0]);
		}
		// The body must fit in FOutBuffer after its five header bytes.
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)3);
	}

	/**
	 * Sends SSH_FXP_OPENDIR with ID and path; no open modes are queued, and parseHandle skips the
	 * queue for this request type.
	 */
	final protected void sendOpenDir(byte[] Path)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int ToSend = 0;
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Path, false);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp1 = new byte[1][];
temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)11);
	}

	/**
	 * Sends SSH_FXP_READDIR; the entries come back through parseName.
	 */
	final protected void sendReadDir(byte[] Handle)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int ToSend = 0;
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Handle, false);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp1 = new byte[1][];
temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)12);
	}

	/**
	 * Sends SSH_FXP_CLOSE for a file or directory handle; the reply is a status.
	 */
	final protected void sendClose(byte[] Handle)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int ToSend = 0;
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Handle, false);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp1 = new byte[1][];
temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)4);
	}

	/**
	 * Sends SSH_FXP_REMOVE and hands its ID back in CurrentID[0] so the removal manager can match
	 * the status.
	 */
	final protected void sendRemoveFile(byte[] Filename, int[] CurrentID)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int ToSend = 0;
		CurrentID[0] = FCurrentID;
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Filename, false);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp1 = new byte[1][];
temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)13);
	}


	/**
	 * Sends SSH_FXP_RENAME with old and new path, plus the rename flags from the extended
	 * properties for versions above 4.
	 */
	protected final void sendRenameFile(byte[] oldPath, byte[] newPath)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;
		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(oldPath, false);
		tmp3 = SBSSHUtils.writeString(newPath, false);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		// versions above 4 (compared unsigned) carry rename flags
		if (Integer.compareUnsigned(FSFTPVersion, 4) > 0)
		{
			tmp1 = msg;
			tmp2 = SBUtils.getBytes32(FExtendedProperties.getRenameFlagsUInt32());
			msg = SBUtils.sbConcatArrays(tmp1, tmp2);
			holder = new byte[][] { tmp1 };
			SBUtils.releaseArray(holder);
			tmp1 = holder[0];
			holder = new byte[][] { tmp2 };
			SBUtils.releaseArray(holder);
			tmp2 = holder[0];
		}
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_RENAME
		sendOnTransportLayer(toSend, (byte)18);
	}

	/**
	 * Sends SSH_FXP_MKDIR with path and attributes. Default attributes are created and freed when
	 * none are given; caller attributes are changed in place.
	 */
	protected final void sendMkDir(byte[] path, TElSftpFileAttributes attributes)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		boolean defAttr = false;
		int toSend = 0;
		byte[][] holder;

		defAttr = false;
		if (attributes == null)
		{
			defAttr = true;
			TElSftpFileAttributes[] attributesRef = new TElSftpFileAttributes[] { attributes };
			SBSftpCommon.writeDefaultAttributes(attributesRef);
			attributes = attributesRef[0];
		}
		// versions above 3 (compared unsigned) carry the file type
		if (Integer.compareUnsigned(FSFTPVersion, 3) > 0)
		{
			// directory file type
			attributes.setFileTypeByte((byte)2);
		}
		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		tmp3 = attributes.saveToBuffer(FSFTPVersion);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		if (defAttr)
		{
			Object[] attributesObj = new Object[] { attributes };
			SBUtils.freeAndNil(attributesObj);
			attributes = (TElSftpFileAttributes)attributesObj[0];
		}
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_MKDIR
		sendOnTransportLayer(toSend, (byte)14);

	}

	/**
	 * Sends SSH_FXP_RMDIR with only the ID and path.
	 */
	protected final void sendRmDir(byte[] path)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0];
		int toSend = 0;
		byte[][] holder;
		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_RMDIR
		sendOnTransportLayer(toSend, (byte)15);
	}

	/**
	 * Sends SSH_FXP_STAT; above version 3 a flags word asks for the attributes chosen by
	 * requestAttributesByVersion.
	 */
	protected final void sendStat(byte[] path)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		// versions up to 3 (compared unsigned) send no attribute flags
		if (Integer.compareUnsigned(FSFTPVersion, 3) <= 0)
		{
			msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		}
		else
		{
			tmp3 = SBUtils.getBytes32(FExtendedProperties.requestAttributesByVersion(FSFTPVersion));
			msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
			holder = new byte[][] { tmp3 };
			SBUtils.releaseArray(holder);
			tmp3 = holder[0];
		}
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_STAT
		sendOnTransportLayer(toSend, (byte)17);
	}

	/**
	 * Same layout as sendStat with SSH_FXP_LSTAT; requestAttributes uses it when FollowSymLinks is
	 * false.
	 */
	protected final void sendLStat(byte[] path)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		// versions up to 3 (compared unsigned) send no attribute flags
		if (Integer.compareUnsigned(FSFTPVersion, 3) <= 0)
		{
			msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		}
		else
		{
			tmp3 = SBUtils.getBytes32(FExtendedProperties.requestAttributesByVersion(FSFTPVersion));
			msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
			holder = new byte[][] { tmp3 };
			SBUtils.releaseArray(holder);
			tmp3 = holder[0];
		}
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_LSTAT
		sendOnTransportLayer(toSend, (byte)7);
	}

	/**
	 * Handle variant of sendStat; the reply arrives through parseAttrs.
	 */
	protected final void sendFStat(byte[] handle)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(handle, false);
		// versions up to 3 (compared unsigned) send no attribute flags
		if (Integer.compareUnsigned(FSFTPVersion, 3) <= 0)
		{
			msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		}
		else
		{
			tmp3 = SBUtils.getBytes32(FExtendedProperties.requestAttributesByVersion(FSFTPVersion));
			msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
			holder = new byte[][] { tmp3 };
			SBUtils.releaseArray(holder);
			tmp3 = holder[0];
		}
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_FSTAT
		sendOnTransportLayer(toSend, (byte)8);
	}

	/**
	 * Sends SSH_FXP_SETSTAT; Attributes must not be null here because saveToBuffer is called on it
	 * directly, unlike in sendOpenFile and sendMkDir.
	 */
	protected final void sendSetStat(byte[] path, TElSftpFileAttributes attributes)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		tmp3 = attributes.saveToBuffer(FSFTPVersion);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_SETSTAT
		sendOnTransportLayer(toSend, (byte)9);
	}

	/**
	 * Handle variant of sendSetStat, with the same non-null rule for Attributes.
	 */
	protected final void sendFSetStat(byte[] handle, TElSftpFileAttributes attributes)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(handle, false);
		tmp3 = attributes.saveToBuffer(FSFTPVersion);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_FSETSTAT
		sendOnTransportLayer(toSend, (byte)10);
	}

	/**
	 * Sends SSH_FXP_READLINK; the target returns as a name packet, which parseName passes to
	 * OnDirectoryListing.
	 */
	protected final void sendReadlink(byte[] path)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0];
		int toSend = 0;
		byte[][] holder;
		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(path, false);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2);
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_READLINK
		sendOnTransportLayer(toSend, (byte)19);
	}

	/**
	 * Used by createSymLink for versions up to 5; LinkPath is written first, then TargetPath.
	 */
	protected final void sendSymlink(byte[] linkPath, byte[] targetPath)
	{
		byte[] msg = new byte[0];
		byte[] tmp1 = new byte[0], tmp2 = new byte[0], tmp3 = new byte[0];
		int toSend = 0;
		byte[][] holder;

		tmp1 = SBUtils.getBytes32(FCurrentID);
		tmp2 = SBSSHUtils.writeString(linkPath, false);
		tmp3 = SBSSHUtils.writeString(targetPath, false);
		msg = SBUtils.sbConcatArrays(tmp1, tmp2, tmp3);
		holder = new byte[][] { tmp3 };
		SBUtils.releaseArray(holder);
		tmp3 = holder[0];
		holder = new byte[][] { tmp1 };
		SBUtils.releaseArray(holder);
		tmp1 = holder[0];
		holder = new byte[][] { tmp2 };
		SBUtils.releaseArray(holder);
		tmp2 = holder[0];
		SBUtils.sbMove(msg, 0, FOutBuffer, 5, msg != null ? msg.length : 0);
		toSend = msg != null ? msg.length : 0;
		holder = new byte[][] { msg };
		SBUtils.releaseArray(holder);
		msg = holder[0];
		// SSH_FXP_SYMLINK
		sendOnTransportLayer(toSend, (byte)20);
	}

    //  internal helper methods
    
        //  Requests construction
        //  Link
    protected final void sendLink(byte[] NewLinkPath, byte[] ExistingPath, boolean SymLink) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        int ToSend;
        // SSH_FXP_LINK for version 6 and later: new link path, existing path, and a boolean that
        // is true for a symbolic link and false for a hard link.
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(NewLinkPath, false);
        Tmp3 = SBSSHUtils.writeString(ExistingPath, false);
        Tmp4 = SBSSHUtils.writeBoolean(SymLink);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 21);
    }
    
        //  Realpath
    protected final void sendRealPath(byte[] Path, TSBSftpRealpathControl Control, TElStringList ComposePath) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        int Index;
        int ToSend;
        // SSH_FXP_REALPATH. Above version 5 a control byte follows when Control's ordinal is not 0
        // or when compose paths are given, and each compose path is appended as an encoded string;
        // older versions send the path alone.
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Path, false);
        Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        // control byte and compose path are only sent for protocol versions above 5
        if (Integer.compareUnsigned(FSFTPVersion, 5) > 0) {
            if (ComposePath == null || ComposePath.getCount() <= 0) {
                if (Control.fpcOrdinal() != 0) {
                    Tmp1 = Msg;
                    Msg = SBUtils.sbConcatArrays(Tmp1, (byte) (SBSftpCommon.realPathControlToByte(Control) & 0xff));
                    SBUtils.releaseArray(new byte[][] { Tmp1 });
                }
            } else {
                Tmp1 = Msg;
                Msg = SBUtils.sbConcatArrays(Tmp1, (byte) (SBSftpCommon.realPathControlToByte(Control) & 0xff));
                SBUtils.releaseArray(new byte[][] { Tmp1 });
                {
                    for (Index = 0; Index <= (ComposePath.getCount() - 1); Index++) {
                        Tmp1 = Msg;
                        Tmp2 = encodeString(ComposePath.getString(Index));
                        Tmp3 = SBSSHUtils.writeString(Tmp2, false);
                        Msg = SBUtils.sbConcatArrays(Tmp1, Tmp3);
                        SBUtils.releaseArray(new byte[][] { Tmp1 });
                        SBUtils.releaseArray(new byte[][] { Tmp2 });
                        SBUtils.releaseArray(new byte[][] { Tmp3 });
                    } 
                } 
            }
        } 
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 16);
    }
    
        //  Write
    protected final void sendWrite(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Size, int[] CurrentID) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        int ToSend;
        // The request ID is handed back before sending; only ID, handle, 64-bit offset and length
        // go through FOutBuffer, and the data follows straight from Buffer.
        CurrentID[0] = FCurrentID;
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Handle, false);
        Tmp3 = SBUtils.getBytes64(Offset);
        Tmp4 = SBUtils.getBytes32(Size);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, Buffer, StartIndex, Size, (byte) 6);
    }
    
        //  extensions
    protected final void sendExtended(byte[] Extension, byte[] DataBuffer) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        TSBSftpRequestInfo Request = null;
        int Count;
        int ReqID;
        
        // SSH_FXP_EXTENDED body: ID, extension name and the raw data appended. The type byte -56
        // is 200 as an unsigned byte. After sending, the request record is popped and pushed back
        // with the extension name, which parseExtendedReply needs because replies do not name
        // their extension.
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Extension, false);
        Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        if ((DataBuffer != null ? DataBuffer.length : 0) <= 0) {
            Count = Msg != null ? Msg.length : 0;
        } else {
            // The data is copied into FOutBuffer too, so name and data must fit after the header.
            SBUtils.sbMove(DataBuffer, 0, FOutBuffer, 5 + (Msg != null ? Msg.length : 0), (DataBuffer != null ? DataBuffer.length : 0));
            Count = (Msg != null ? Msg.length : 0) + (DataBuffer != null ? DataBuffer.length : 0);
        }
        SBUtils.releaseArray(new byte[][] { Msg });
        ReqID = FCurrentID;
        sendOnTransportLayer(Count, (byte) -56);
        // re-register the request with its extension type
        {
            final TSBSftpRequestInfo[] dummy = new TSBSftpRequestInfo[1];
            popRequest(ReqID, dummy);
            Request = dummy[0];
        }
        Request.ExtType = SBUtils.stringOfBytes(Extension);
        pushRequest(Request);
    }
    
    /**
     * The lock mask is converted to its wire form first; the body is ID, handle, 64-bit offset,
     * 64-bit length and the 32-bit mask.
     */
    protected final void sendBlock(byte[] Handle, long Offset, 
                            long Length, int LockMask) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        byte[] Tmp5 = new byte[0];
        int ToSend;
        LockMask = SBSftpCommon.fileOpenAccessToUInt32(LockMask);
        
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Handle, false);
        Tmp3 = SBUtils.getBytes64(Offset);
        Tmp4 = SBUtils.getBytes64(Length);
        Tmp5 = SBUtils.getBytes32(LockMask);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4, Tmp5 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp5 });
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 22);
    }
    
    /**
     * Releases a byte range locked by sendBlock; same layout without the mask.
     */
    protected final void sendUnblock(byte[] Handle, long Offset, long Length) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        int ToSend;
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Handle, false);
        Tmp3 = SBUtils.getBytes64(Offset);
        Tmp4 = SBUtils.getBytes64(Length);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 23);
    }
    
        //  data reading
    protected final void sendRead(byte[] Handle, 
                            long Offset, 
                            long ChunkOffset,
                            int Size,
                            int CurrentDataID) {

        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        int ToSend;
        // SSH_FXP_READ: ID, handle, 64-bit offset and 32-bit length; ChunkOffset and CurrentDataID
        // are not sent.
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Handle, false);
        Tmp3 = SBUtils.getBytes64(Offset);
        Tmp4 = SBUtils.getBytes32(Size);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 5);
    }
    
    
    /**
     * Default message loop: keeps a synchronous wait going while the request is not complete and
     * stops it once it is. It only compares the two fields, so the replies that end the wait must
     * be delivered by other code while it spins.
     */
    protected final boolean intMessageLoop() {
        boolean result;
        if (FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    /**
     * Starts a session: clears all state, assumes CRLF until the server says otherwise, and sends
     * SSH_FXP_INIT.
     */
    protected final void openInternal() {
        reset();
        FNewLineConvention = TByteArrayConst.assign(SBConstants.CRLFByteArray);  
        
        
        sendFxpInit();
    }
	
	/**
	 * Sizes both buffers to FSftpBufferSize and discards everything from an earlier session:
	 * pending requests, extensions, the removal manager, the open queue, text handles and
	 * transfers. It resets IDs to 0 and most server flags; FWinSSHDServer, FTitanMFTServer and
	 * FModSftpServer stay until parseVersion sets them again.
	 */
	protected final void reset()
    {
        int i; 
        TSBSftpRequestInfo Req;
        i = 0;
        Req = null;
        FOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FOutBuffer, new byte[FSftpBufferSize], false, true);
        FInBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FInBuffer, new byte[FSftpBufferSize], false, true);
        for (i = 0; i <= FRequests.getCount() - 1; i++) {
        	Req = (TSBSftpRequestInfo)FRequests.getItem(i);
        	Object[] os = new Object[] { Req };
        	SBUtils.freeAndNil(os);
        }

        FRequests.clear();
        for (i = 0; i <= FSFTPExt.getCount() - 1; i++) {
        	((TSBSftpExtendedAttribute)FSFTPExt.getItem(i)).Free();
        }
        		
        FSFTPExt.clear();
        if (FRemovalManager != null) {
        	Object[] os = new Object[] { FRemovalManager };
        	SBUtils.freeAndNil(os);
        	FRemovalManager = (TElSftpRemovalManager)os[0];
        }

        FOpenRequests.clear();
        FTextHandles.clear();
        FCurrentID = 0;
        FSelectedVersion = 1;
        FOpenSSHServer = false;
        FFSecureServer = false;
        FWSFTPServer5OrHigher = false;
        FSSHDServer = false;
        FChaseHPServer = false;
        FLastReadCount = 0;
        FInBufferIndex = 0;
        FDataSpool = new byte[0];
        clearTransfers();
        FLastSyncError = 0;
        FLastSyncComment = "";
        // Leaves no synchronous wait pending.
        FSyncRequestComplete = FSyncRequest;
    }

    /**
     * Moves the tunnel handlers to the new tunnel: the old one gets empty events so it no longer
     * calls this client, and a subsystem tunnel is set to the sftp subsystem.
     */
    public final void setTunnel(TElCustomSSHTunnel Tunnel)
    {
        // Detach the handlers from the previously assigned tunnel
        if (FTunnel != Tunnel && FTunnel != null)
        {
            FTunnel.setOnOpen(new TTunnelEvent());
            FTunnel.setOnClose(new TTunnelEvent());
            FTunnel.setOnError(new TTunnelErrorEvent());
        }
        FTunnel = Tunnel;
        if (Tunnel != null)
        {
            FTunnel.setOnOpen(new TTunnelEvent(this, "handleTunnelOpen",
                    new Class[] { TObject.class, TElSSHTunnelConnection.class }));
            FTunnel.setOnClose(new TTunnelEvent(this, "handleTunnelClose",
                    new Class[] { TObject.class, TElSSHTunnelConnection.class }));
            FTunnel.setOnError(new TTunnelErrorEvent(this, "handleTunnelError",
                    new Class[] { TObject.class, int.class, TObject.class }));
            if (FTunnel instanceof TElSubsystemSSHTunnel)
            {
                ((TElSubsystemSSHTunnel)FTunnel).setSubsystem("sftp");
            }
        }
    }

    public final TElCustomSSHTunnel getTunnel()
    {
        return FTunnel;
    }

    public final void setSynchronousMode(boolean Value)
    {
        FSynchronousMode = Value;
    }

    /**
     * Copies the handler in; an empty one restores intMessageLoop, so FMessageLoop always has code
     * to call.
     */
    public final void setMessageLoop(TSBSftpMessageLoopEvent event)
    {
        TSBSftpMessageLoopEvent Value = new TSBSftpMessageLoopEvent();
        event.fpcDeepCopy(Value);
        // An empty handler falls back to the internal message loop
        if (Value.method.code != null)
        {
            Value.fpcDeepCopy(FMessageLoop);
        }
        else
        {
            new TSBSftpMessageLoopEvent(this, "intMessageLoop", new Class[0]).fpcDeepCopy(FMessageLoop);
        }
    }

    /**
     * True only while FActive is set and a channel is stored; FActive is set by doOpenConnection,
     * or on tunnel open in synchronous mode.
     */
    public final boolean getActive()
    {
    	boolean result = false;
    	if (!FActive || FTunnelConnection == null)
        {
            result = false;
            return result;
        }

        result = true;
        return result;
    }

    /**
     * Resizes both buffers only while inactive and only to more than 65535 bytes; other values are
     * ignored without error.
     */
    public final void setSftpBufferSize(int Value)
    {
        if (FSftpBufferSize != Value && !getActive() && Value > 65535)
        {
            FSftpBufferSize = Value;
            FInBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FInBuffer, new byte[FSftpBufferSize], false, true);
            FOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FOutBuffer, new byte[FSftpBufferSize], false, true);
        }
    }

    /**
     * Assigns into the client's own properties object rather than replacing it.
     */
    public final void setExtendedProperties(TElSftpExtendedProperties Value)
    {
        FExtendedProperties.assign(Value);
    }

    public final void setNewLineConvention(byte[] Value)
    {
        // Only applies to protocol versions up to 3 (unsigned comparison)
        if ((FSFTPVersion ^ 0x80000000) <= -2147483645)
        {
            // -2147483645 is 3 with its sign bit flipped; before any connection FSFTPVersion is 0,
            // so a value set then is accepted.
            FNewLineConvention = Value;
        }
    }

    /**
     * Reads Size bytes at Offset through a download transfer manager. Asynchronous calls return 0
     * at once and the data arrives through OnData. Synchronous calls wait for the transfer and
     * return the byte count; for a text handle the count comes from the decoded cache and can
     * differ from the raw count kept in FLastReadCount.
     */
    public final int read(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Size)
    {
    	try {
	    	int result = 0;
	        TElSftpTransferManager Manager;
	        byte[] Decoded;
	    	Manager = null;
	        Decoded = new byte[0];
	        try {
	        	result = 0;
	            FReceivedSize = 0;
	            FLastReadCount = 0;
	            if (!getActive())
	            {
	                doError(6, "SFTP component not connected");
	                result = -1;
	                return result;
	            }
	
	            byte[][] Buffer_1 = new byte[1][];
	            system.fpc_initialize_array_dynarr(Buffer_1,0);
	            Buffer_1[0] = Buffer;
	            Manager = prepareTransfer(Handle, Offset, Buffer_1, StartIndex, Size, TSBSftpTransferDirection.tdDownload);
	            Buffer = Buffer_1[0];
	            if (getSynchronousMode())
	                FSyncRequest = TElSftpOperation.soRead;
	            FTransferCS.waitToWrite();
	            try
	            {
	                Manager.run();
	            }
	            finally
	            {
	                FTransferCS.done();
	            }
	            if (getSynchronousMode())
	            {
	                while ((FSyncRequest.fpcOrdinal() != FSyncRequestComplete.fpcOrdinal()) && ((TSBSftpMessageLoopEvent)getMessageLoop()).invoke())
	                {
	                    Thread.sleep(0);
	                }
	                FSyncRequest = TElSftpOperation.soNone;
	                FSyncRequestComplete = TElSftpOperation.soNone;
	
	                FLastReadCount = (int)FReceivedSize;
	                if (!isTextHandle(Handle))
	                {
	                    result = (int)FReceivedSize;
	                }
	                else
	                {
	                    // Text handles are served from their decoded cache
	                    Decoded = getDecodedCacheForTextHandle(Handle);
	                    // Example: 10 decoded bytes and Size 4 return 4, copy them to Buffer and
	                    // keep the other 6 for the next read; an empty Buffer discards the decoded
	                    // data instead.
	                    FReceivedSize = SBUtils.min(Size, (Decoded != null) ? Decoded.length : 0);
	                    result = (int)FReceivedSize;
	                    if (((Buffer != null) ? Buffer.length : 0) == 0)
	                        setDecodedCacheForTextHandle(Handle, SBUtils.emptyArray());
	                    else
	                    {
	                        int Remaining = (int)(((Decoded != null) ? Decoded.length : 0) - FReceivedSize);
	                        SBUtils.sbMove(Decoded, 0, Buffer, StartIndex, (int)FReceivedSize);
	                        SBUtils.sbMove(Decoded, (int)FReceivedSize, Decoded, 0, Remaining);
	                        Decoded = (byte[]) system.fpc_setlength_dynarr_generic(Decoded, new byte[Remaining], false, true);
	                        setDecodedCacheForTextHandle(Handle, Decoded);
	                    }
	                }

	                // Unsigned test: -2147483646 is 2 with its sign bit flipped, so a 0 result
	                // becomes -1 only for error codes of 2 or more.
	                if (result == 0 && (FLastSyncError ^ 0x80000000) >= -2147483646)
	                {
	                    result = -1;
	                }
	            }
	        }
	        finally
	        {
	        	byte[][] Decoded_1 = new byte[1][];
                system.fpc_initialize_array_dynarr(Decoded_1,0);
                Decoded_1[0] = Decoded;
	        	SBUtils.releaseArray(Decoded_1);
                Decoded = Decoded_1[0];
	        }
	        	return result;
    	} catch (Throwable e) {
    		throw rethrow(e);
    	}
        
    }

    /**
     * Clears the last error first so a stale code can't reach the exception; a negative result
     * throws with the recorded code and message. The other *Sync methods follow the same pattern.
     */
    public final int readSync(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Size)
    {
        if (!getSynchronousMode())
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte)0);
        FLastSyncError = 0;
        int result = read(Handle, Offset, Buffer, StartIndex, Size);
        if (result >= 0)
            return result;
        else
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte)0);
    }
    /**
     * Creates the empty handlers, 131072-byte buffers and the lists; defaults are versions 2 to 6,
     * auto-adjusted transfer blocks, SBB3-compatible delivery, CRLF on both sides and the
     * try-all-items error handling.
     */
    public TElSftpClient()
    {
        super();
        FOnOpenConnection = new TNotifyEvent();
        FOnOpenFile = new TSBSftpFileOpenEvent();
        FOnError = new TSBSftpErrorEvent();
        FOnSuccess = new TSBSftpSuccessEvent();
        FOnDirectoryListing = new TSBSftpDirectoryListingEvent();
        FOnFileAttributes = new TSBSftpFileAttributesEvent();
        FOnData = new TSBSftpDataEvent();
        FOnAbsolutePath = new TSBSftpAbsolutePathEvent();
        FOnCloseConnection = new TNotifyEvent();
        FMessageLoop = new TSBSftpMessageLoopEvent();
        FOnVersionSelect = new TSBSftpVersionSelectEvent();
        FOnAvailableSpace = new TSBSftpAvailableSpaceEvent();
        FOnName = new TSBSftpNameEvent();
        FOnTransferCompleted = new TSBSftpTransferCompletedEvent();
        FOnProgress = new TSBProgressEvent();
        FOnBlockTransferPrepared = new TSBSftpBlockTransferPreparedEvent();
        FOnStatVFS = new TSBSftpStatvfsEvent();
        FOnExtendedReply = new TSBSftpDataEvent();
        FOnFileHash = new TSBSftpFileHashEvent();
        
        FSftpBufferSize = 131072;
        FOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FOutBuffer, new byte[FSftpBufferSize], false, true);
        FInBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FInBuffer, new byte[FSftpBufferSize], false, true);
        FRequests = new ArrayList();
        FOpenRequests = new ArrayList();
        FTextHandles = new ArrayList();
        FCurrentID = 0;
        new TSBSftpMessageLoopEvent(this, "intMessageLoop", new Class[0]).fpcDeepCopy(FMessageLoop);
        FSFTPExt = new ArrayList();
        FVersions = (short)124; // 0x0000007C
        FActive = false;
        FUseUTF8 = false;
        FUseUTF8OnV3 = false;
        FRemoteCharset = "";
        FExtendedProperties = new TElSftpExtendedProperties();
        FSelectedVersion = 1;

        FTransfers = new ArrayList();
        FUploadBlockSize = 32768;
        FDownloadBlockSize = 8192;
        FPipelineLength = 32;
        FAutoAdjustTransferBlock = true;
        FOpenSSHServer = false;
        FFSecureServer = false;
        FWSFTPServer5OrHigher = false;
        FSSHDServer = false;
        FWinSSHDServer = false;
        FTitanMFTServer = false;
        FModSftpServer = false;
        FChaseHPServer = false;
        FTransferCS = new TElSharedResource();
        FTransferCS.setEnabled(false);
        FSBB3Compatible = true;
        FRemovalManager = null;
        FLocalNewLineConvention = TByteArrayConst.assign(SBConstants.CRLFByteArray);
        FNewLineConvention = TByteArrayConst.assign(SBConstants.CRLFByteArray);
        FOperationErrorHandling = TSBOperationErrorHandling.oehTryAllItems;
        FLastReadCount = 0;
        FRemoteEncodingToLocal = null;
        FRemoteEncodingFromLocal = null;
        FSyncRequest = TElSftpOperation.soNone;
    }


	/**
	 * Frees everything the client owns: the request lists, text handles, transfers after
	 * terminating them, the lock, a running removal manager, the announced extensions, the
	 * properties and converters, and then releases the buffers and newline arrays before the base
	 * destructor.
	 */
	@Override
	public void Destroy() {


		int j;


		((java.util.ArrayList) FRequests).clear();
		Object[] tempVar = new Object[1];
		tempVar[0] = FRequests;
		SBUtils.freeAndNil(tempVar);
		FRequests = (ArrayList) tempVar[0];

		((java.util.ArrayList) FOpenRequests).clear();
		Object[] tempVar2 = new Object[1];
		tempVar2[0] = FOpenRequests;
		SBUtils.freeAndNil(tempVar2);
		FOpenRequests = (ArrayList) tempVar2[0];

		Object[] tempVar3 = new Object[1];
		tempVar3[0] = FTextHandles;
		SBUtils.freeAndNil(tempVar3);
		FTextHandles = (ArrayList) tempVar3[0];

		clearTransfers();
		

		Object[] tempVar4 = new Object[1];
		tempVar4[0] = FTransfers;
		SBUtils.freeAndNil(tempVar4);
		FTransfers = (ArrayList) tempVar4[0];

		Object[] tempVar5 = new Object[1];
		tempVar5[0] = FTransferCS;
		SBUtils.freeAndNil(tempVar5);
		FTransferCS = (TElSharedResource) tempVar5[0];


		if (FRemovalManager != null) {
			Object[] tempVar6 = new Object[1];
			tempVar6[0] = FRemovalManager;
			SBUtils.freeAndNil(tempVar6);
			FRemovalManager = (TElSftpRemovalManager) tempVar6[0];
		}

		for (j = 0; j <= FSFTPExt.getCount() - 1; j++) {
			((TSBSftpExtendedAttribute) FSFTPExt.getItem(j))
					.Free();
		}
		Object[] tempVar7 = new Object[1];
		tempVar7[0] = FSFTPExt;
		SBUtils.freeAndNil(tempVar7);
		FSFTPExt = (ArrayList) tempVar7[0];

	    Object[] tempVar8 = new Object[1];
		tempVar8[0] = FExtendedProperties;
		SBUtils.freeAndNil(tempVar8);
		FExtendedProperties = (TElSftpExtendedProperties) tempVar8[0];

		if (FRemoteEncodingToLocal != null) {
			Object[] tempVar9 = new Object[1];
			tempVar9[0] = FRemoteEncodingToLocal;
			SBUtils.freeAndNil(tempVar9);
			FRemoteEncodingToLocal = (TPlConverter) tempVar9[0];

			Object[] tempVar10 = new Object[1];
			tempVar10[0] = FRemoteEncodingFromLocal;
			SBUtils.freeAndNil(tempVar10);
			FRemoteEncodingFromLocal = (TPlConverter) tempVar10[0];
		}

		byte[][] tempVar11 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar11, 0);

		byte[][] ref = tempVar11;
		ref[0] = FOutBuffer;
		SBUtils.releaseArray(ref);
		FOutBuffer = ref[0];

		byte[][] tempVar12 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar12, 0);

		byte[][] ref2 = tempVar12;
		ref2[0] = FInBuffer;
		SBUtils.releaseArray(ref2);
		FInBuffer = ref2[0];

		byte[][] tempVar13 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar13, 0);

		byte[][] ref3 = tempVar13;
		ref3[0] = FNewLineConvention;
		SBUtils.releaseArray(ref3);
		FNewLineConvention = ref3[0];

		byte[][] tempVar14 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar14, 0);

		byte[][] ref4 = tempVar14;
		ref4[0] = FLocalNewLineConvention;
		SBUtils.releaseArray(ref4);
		FLocalNewLineConvention = ref4[0];

		super.Destroy();
	}

	public final TElSftpStream openStream(String filename, int modes) {
		Object o = null;
		TElSftpStream result = new TElSftpStream(this, filename, modes);
		return result;
	}

	/**
	 * Runs the handshake synchronously after the tunnel opened: checks the license type, requires
	 * synchronous mode and an active channel, then sends SSH_FXP_INIT and waits until
	 * doOpenConnection or a failure ends the wait. Codes 0 and 1 count as success.
	 */
	public final boolean open() {
		boolean result;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSFTP)) {
			throw new EElLicenseError(
					"Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}

		if (!(getSynchronousMode())) {
			doError(-1, "SFTP Client is not in synchronous mode");
			result = false;
			return result;
		}

		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		openInternal();

		FSyncRequest = TElSftpOperation.soVersion;

		// Spins until a handler sets FSyncRequestComplete or the message loop returns false, then
		// resets both fields to soNone so the next call starts clean; every synchronous call below
		// waits this way.
		while ((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
				.fpcOrdinal()) && getMessageLoop().invoke()))) {
			SBThreading.sleep(0);
		}

		FSyncRequest = TElSftpOperation.soNone;
		FSyncRequestComplete = TElSftpOperation.soNone;

		if ((!((FLastSyncError == 0) || (FLastSyncError == 1)))) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public final void openSync() {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(open())) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	/**
	 * Opens with modes 26, so an existing file is truncated; in synchronous mode doOpenFile leaves
	 * the new handle in FLastSyncHandle for createFileSync to return.
	 */
	public final boolean createFile(String filename) {
		boolean result;
		int mode;
		result = false;
		mode = 0;

		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		// Asynchronous calls return true once the request is sent; only the synchronous path
		// reflects the server's answer, as in the other request methods.
		result = true;
		// write, create and truncate flags
		mode = 26;

		sendOpenFile(encodeString(filename), mode, null, 0);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soCreateFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns FLastSyncHandle, set by doOpenFile when the handle reply arrived.
	 */
	public final byte[] createFileSync(String filename) {
		byte[] result;
		result = new byte[0];

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(createFile(filename))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		result = FLastSyncHandle;
		return result;
	}

	/**
	 * Like createFile with caller modes and attributes and access 0.
	 */
	public final boolean openFile(String filename, int modes,
			TElSftpFileAttributes attributes) {
		boolean result;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSFTP)) {
			throw new EElLicenseError(
					"Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		sendOpenFile(encodeString(filename), modes, attributes, 0);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soOpenFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final byte[] openFileSync(String filename, int modes,
			TElSftpFileAttributes attributes) {
		byte[] result;
		result = new byte[0];

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(openFile(filename, modes, attributes))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		result = FLastSyncHandle;
		return result;
	}

	/**
	 * Overload with the access bits that sendOpenFile turns into flags for version 5 and later.
	 */
	public final boolean openFile(String filename, int modes,
			int access, TElSftpFileAttributes attributes) {
		boolean result;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSFTP)) {
			throw new EElLicenseError(
					"Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		sendOpenFile(encodeString(filename), modes, attributes, access);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soOpenFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final byte[] openFileSync(String filename, int modes,
			int access, TElSftpFileAttributes attributes) {
		byte[] result;
		result = new byte[0];

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(openFile(filename, modes, access, attributes))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		result = FLastSyncHandle;
		return result;
	}

	/**
	 * The directory handle arrives through parseHandle and doOpenFile like a file handle.
	 */
	public final boolean openDirectory(String path) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;
		sendOpenDir(encodeString(path));

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soOpenDirectory;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}
			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final byte[] openDirectorySync(String path) {
		byte[] result;
		result = new byte[0];

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(openDirectory(path))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		result = FLastSyncHandle;
		return result;
	}

	/**
	 * Entries arrive through OnDirectoryListing; codes 0 and 1 both count as success here.
	 */
	public final boolean readDirectory(byte[] handle) {
		boolean result;

		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;
		sendReadDir(handle);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soReadDirectory;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}
			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!((FLastSyncError == 0) || (FLastSyncError == 1)))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns true while entries keep coming and false once the server answers with code 1, so a
	 * caller can read until false.
	 */
	public final boolean readDirectorySync(byte[] handle) {
		boolean result;
		result = false;

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(readDirectory(handle))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		if ((FLastSyncError != 0)) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Sends one SSH_FXP_REMOVE; with no removal manager running, its status goes to the general
	 * success or error report.
	 */
	public final boolean removeFile(String filename) {
		boolean result;
		int CurrID;
		CurrID = 0;

		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		int[] tempVar = new int[1];
		tempVar[0] = CurrID;

		int[] ref = tempVar;
		ref[0] = CurrID;
		sendRemoveFile(encodeString(filename), ref);
		CurrID = ref[0];

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRemoveFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}
			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final void removeFileSync(String filename) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(removeFile(filename))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	/**
	 * Removes a list of files through a removal manager that can keep several requests in flight;
	 * a second call while one runs throws. In synchronous mode FSyncRequest is set before run, and
	 * the wait ends in handleRemovalManagerFinish. Asynchronous calls return true.
	 */
	public final boolean removeFiles(TElStringList filenames) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		if (FRemovalManager != null) {
			throw new EElSFTPError("Removal is already in progress");
		}

		FRemovalManager = prepareRemoval(filenames);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRemoveFile;
		}

		FRemovalManager.run();

		if (getSynchronousMode()) {
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Error handling ordinal 2 suppresses the exception, so failures are then visible only in
	 * FLastSyncError and FLastSyncComment.
	 */
	public final void removeFilesSync(TElStringList filenames) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if ((!(removeFiles(filenames))) && (FOperationErrorHandling
				.fpcOrdinal() != 2)) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	/**
	 * Paths are encoded with encodeString; the reply is a status.
	 */
	public final boolean renameFile(String oldPath, String newPath) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;
		sendRenameFile(encodeString(oldPath), encodeString(newPath));

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRenameFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final void renameFileSync(String oldPath, String newPath) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(renameFile(oldPath, newPath))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	/**
	 * Null attributes make sendMkDir use defaults.
	 */
	public final boolean makeDirectory(String path,
			TElSftpFileAttributes attributes) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		sendMkDir(encodeString(path), attributes);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soMakeDirectory;

			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final void makeDirectorySync(String path,
			TElSftpFileAttributes attributes) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(makeDirectory(path, attributes))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	/**
	 * Sends SSH_FXP_RMDIR; the reply is a status.
	 */
	public final boolean removeDirectory(String path) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		sendRmDir(encodeString(path));

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRemoveDirectory;

			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final void removeDirectorySync(String path) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(removeDirectory(path))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	/**
	 * FollowSymLinks picks SSH_FXP_STAT over SSH_FXP_LSTAT; the attributes arrive through
	 * OnFileAttributes.
	 */
	public final boolean requestAttributes(String path, boolean followSymLinks) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		if (!(followSymLinks)) {
			sendLStat(encodeString(path));
		} else {
			sendStat(encodeString(path));
		}

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRequestAttributes;

			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

// Each request below is sent to the server; in synchronous mode the call then pumps the
// message loop until the reply arrives, and the *Sync variants raise an error on failure.

    public final void requestAttributesSync(String Path, boolean FollowSymLinks) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!requestAttributes(Path, FollowSymLinks)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Handle variant using SSH_FXP_FSTAT.
     */
    public final boolean requestAttributes(byte[] Handle) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        sendFStat(Handle);

        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soRequestAttributes;

            // wait until the reply completes the request or the message loop stops
            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            if (FLastSyncError != 0) {
                result = false;
                return result;
            }

            result = true;
            return result;
        }

        return result;
    }

    public final void requestAttributesSync(byte[] Handle) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        {
            if (!requestAttributes(Handle)) {
                throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
            }
        };
    }

    /**
     * Attributes must be set, since sendSetStat encodes it directly.
     */
    public final boolean setAttributes(String Path, TElSftpFileAttributes Attributes) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        sendSetStat(encodeString(Path), Attributes);

        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soSetAttributes;

            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            if (FLastSyncError != 0) {
                result = false;
                return result;
            }

            result = true;
            return result;
        }

        return result;
    }

    public final void setAttributesSync(String Path, TElSftpFileAttributes Attributes) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!setAttributes(Path, Attributes)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Handle variant using SSH_FXP_FSETSTAT.
     */
    public final boolean setAttributesByHandle(byte[] Handle, TElSftpFileAttributes Attributes) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        sendFSetStat(Handle, Attributes);

        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soSetAttributes;

            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            if (FLastSyncError != 0) {
                result = false;
                return result;
            }

            result = true;
            return result;
        }

        return result;
    }

    public final void setAttributesByHandleSync(byte[] Handle, TElSftpFileAttributes Attributes) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!setAttributesByHandle(Handle, Attributes)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * The link target is reported through OnDirectoryListing by parseName.
     */
    public final boolean readSymLink(String Path) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        sendReadlink(encodeString(Path));

        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soReadSymLink;

            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            if (FLastSyncError != 0) {
                result = false;
                return result;
            }

            result = true;
            return result;
        }

        return result;
    }

    public final void readSymLinkSync(String Path) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        {
            if (!readSymLink(Path)) {
                throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
            }
        };
    }

    public final boolean createSymLink(String LinkPath, String TargetPath) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        // unsigned comparison: protocol version 5 or lower uses SYMLINK, later versions LINK
        if ((FSFTPVersion ^ 0x80000000) <= (5 ^ 0x80000000)) {
            sendSymlink(encodeString(LinkPath), encodeString(TargetPath));
        } else {
            sendLink(encodeString(LinkPath), encodeString(TargetPath), true);
        }

        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soCreateSymLink;

            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            if (FLastSyncError != 0) {
                result = false;
                return result;
            }

            result = true;
            return result;
        }

        return result;
    }

    public final void createSymLinkSync(String LinkPath, String TargetPath) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!createSymLink(LinkPath, TargetPath)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Below version 6 returns false without sending anything and without an error event.
     */
    public final boolean createHardLink(String LinkPath, String TargetPath) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        // hard links need protocol version 6 or later (unsigned comparison)
        if ((FSFTPVersion ^ 0x80000000) >= (6 ^ 0x80000000)) {
            sendLink(encodeString(LinkPath), encodeString(TargetPath), false);

            if (getSynchronousMode()) {
                FSyncRequest = TElSftpOperation.soCreateHardLink;

                while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                    SBThreading.sleep(0);
                }

                FSyncRequest = TElSftpOperation.soNone;
                FSyncRequestComplete = TElSftpOperation.soNone;

                if (FLastSyncError != 0) {
                    result = false;
                    return result;
                }

                result = true;
                return result;
            }
        } else {
            result = false;
        }

        return result;
    }

    public final void createHardLinkSync(String LinkPath, String TargetPath) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!createHardLink(LinkPath, TargetPath)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Passes rcNoCheck and no compose paths; parseName keeps the resolved name in FLastSyncText.
     */
    public final boolean requestAbsolutePath(String Path) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        sendRealPath(encodeString(Path), TSBSftpRealpathControl.rcNoCheck, null);

        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soRequestAbsolutePath;

            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            if (FLastSyncError != 0) {
                result = false;
                return result;
            }

            result = true;
            return result;
        }

        return result;
    }

    /**
     * Returns FLastSyncText, set by parseName from the first entry of the reply.
     */
    public final String requestAbsolutePathSync(String Path) {
        String result = "";

        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        {
            if (!requestAbsolutePath(Path)) {
                throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
            }
        };

        result = FLastSyncText;

        return result;
    }

    /**
     * Passes the caller's control value and compose paths, which sendRealPath sends only above
     * version 5.
     */
    public final boolean requestAbsolutePathEx(String Path, TSBSftpRealpathControl Control, TElStringList ComposePath) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        sendRealPath(encodeString(Path), Control, ComposePath);

        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soRequestAbsolutePath;

            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            if (FLastSyncError != 0) {
                result = false;
                return result;
            }

            result = true;
            return result;
        }

        return result;
    }

    public final String requestAbsolutePathExSync(String Path, TSBSftpRealpathControl Control, TElStringList ComposePath) {
        String result = "";

        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        {
            if (!requestAbsolutePathEx(Path, Control, ComposePath)) {
                throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
            }
        };

        result = FLastSyncText;

        return result;
    }

    /**
     * Byte-range lock; below version 6 returns false without a request or an error event.
     */
    public final boolean block(byte[] Handle, long Offset, long Length, int LockMask) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        // byte-range locks need protocol version 6 or later (unsigned comparison)
        if ((FSFTPVersion ^ 0x80000000) >= (6 ^ 0x80000000)) {
            sendBlock(Handle, Offset, Length, LockMask);

            if (getSynchronousMode()) {
                FSyncRequest = TElSftpOperation.soBlock;

                while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                    SBThreading.sleep(0);
                }

                FSyncRequest = TElSftpOperation.soNone;
                FSyncRequestComplete = TElSftpOperation.soNone;

                if (FLastSyncError != 0) {
                    result = false;
                    return result;
                }

                result = true;
                return result;
            }
        } else {
            result = false;
        }

        return result;
    }

    public final void blockSync(byte[] Handle, long Offset, long Length, int LockMask) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!block(Handle, Offset, Length, LockMask)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Same version rule as block.
     */
    public final boolean unblock(byte[] Handle, long Offset, long Length) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        if ((FSFTPVersion ^ 0x80000000) >= (6 ^ 0x80000000)) {
            sendUnblock(Handle, Offset, Length);

            if (getSynchronousMode()) {
                FSyncRequest = TElSftpOperation.soUnblock;

                while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                    SBThreading.sleep(0);
                }

                FSyncRequest = TElSftpOperation.soNone;
                FSyncRequestComplete = TElSftpOperation.soNone;

                if (FLastSyncError != 0) {
                    result = false;
                    return result;
                }

                result = true;
                return result;
            }
        } else {
            result = false;
        }

        return result;
    }

    public final void unblockSync(byte[] Handle, long Offset, long Length) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!unblock(Handle, Offset, Length)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Forgets a text handle before the close is sent, so finalizeTextWrite must be called first to
     * send any cached tail.
     */
    public final boolean closeHandle(byte[] Handle) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        } else if (isTextHandle(Handle)) {
            removeTextHandleFromList(Handle);
        }

        result = true;

        sendClose(Handle);

        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soCloseHandle;

            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            if (FLastSyncError != 0) {
                result = false;
                return result;
            }

            result = true;
            return result;
        }

        return result;
    }

    public final void closeHandleSync(byte[] Handle) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!closeHandle(Handle)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Buffer-less read: data reaches the caller only through OnData; true unless read returned a
     * negative value.
     */
    public final boolean read(byte[] Handle, long Offset, int Size) {
        boolean result = false;

        if (read(Handle, Offset, null, 0, Size) < 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns the count read returned, or throws with the recorded error when it was negative.
     */
    public final int readSync(byte[] Handle, long Offset, int Size) {
        int result = 0;

        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        result = read(Handle, Offset, null, 0, Size);

        if (result >= 0) {
            return result;
        } else {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Uploads Buffer at Offset through an upload transfer manager working on a cloneArray copy.
     * Asynchronous calls return true once run has been called; synchronous calls wait for
     * handleTransferManagerFinish and fail on a non-zero code.
     */
    public final boolean write(byte[] Handle, long Offset, byte[] Buffer) {
        try {
            byte[] Buf = {};
            boolean result = false;
            int Size = 0;
            {
                TElSftpTransferManager Manager = null;

                {
                    if (!getActive()) {
                        doError(6, "SFTP component not connected");
                        result = false;
                    } else {
                        try {
                            Size = (Buffer == null) ? 0 : Buffer.length;
                            Buf = SBUtils.cloneArray(Buffer);

                            // the transfer manager may replace the buffer it is given
                            byte[][] BufRef = new byte[][]{Buf};
                            Manager = prepareTransfer(Handle, Offset, BufRef, 0, Size, TSBSftpTransferDirection.tdUpload);
                            Buf = BufRef[0];

                            {
                                if (getSynchronousMode()) {
                                    FSyncRequest = TElSftpOperation.soWrite;
                                }
                                Manager.run();

                                result = true;

                                if (getSynchronousMode()) {
                                    while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                                        Thread.sleep(0L);
                                    }

                                    FSyncRequest = TElSftpOperation.soNone;
                                    FSyncRequestComplete = TElSftpOperation.soNone;

                                    if (FLastSyncError != 0) {
                                        result = false;
                                        return result;
                                    }

                                    result = true;
                                    return result;
                                }
                            }
                        } finally {
                            SBUtils.releaseArray(new byte[][]{Buf});
                        }
                    }
                }

                return result;
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as the InterruptedException from Thread.sleep pass through
            // rethrow because the method declares none.
            throw rethrow(thrown);
        }
    }

    public final void writeSync(byte[] Handle, long Offset, byte[] Buffer) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        if (!write(Handle, Offset, Buffer)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    /**
     * Copies Count bytes from StartIndex first, so that range must lie inside Buffer.
     */
    public final boolean write(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Count) {
        byte[] Buf = {};
        boolean result = false;
        {
            try {
                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Count], false, true);
                SBUtils.sbMove(Buffer, StartIndex, Buf, 0, Count);

                result = write(Handle, Offset, Buf);
            } finally {
                SBUtils.releaseArray(new byte[][]{Buf});
            }

            return result;
        }
    }

    public final void writeSync(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Count) {
        byte[] Buf = {};
        {
            try {
                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Count], false, true);
                SBUtils.sbMove(Buffer, StartIndex, Buf, 0, Count);

                writeSync(Handle, Offset, Buf);
            } finally {
                SBUtils.releaseArray(new byte[][]{Buf});
            }
        }
    }

	
	/**
	 * Sends the tail that convertNewLine held back on a text handle, at the handle's server
	 * offset; example: with CRLF local, an upload ending in CR keeps that CR cached until this
	 * call. An empty cache returns true without sending, and a binary handle raises error 105.
	 */
	public final boolean finalizeTextWrite(byte[] Handle)
	{
		try
		{
			boolean result;
			int ID;
			byte[] Cache;
			
			ID = 0;
			Cache = new byte[0];
			if (!getActive())
			{
				doError(6, "SFTP component not connected");
				result = false;
				return result;
			}
			if (!isTextHandle(Handle))
			{
				doError(105, "The supplied handle is not a text file handle");
				result = false;
				return result;
			}
			try
			{
				result = true;
				Cache = getCacheForTextHandle(Handle);
				if ((Cache != null ? Cache.length : 0) == 0)
				{
					return result;
				}
				if (getSynchronousMode())
				{
					FSyncRequest = TElSftpOperation.soWrite;
				}
				setCacheForTextHandle(Handle, SBUtils.emptyArray());
				int[] tempID_0 = new int[1];
				tempID_0[0] = ID;
				sendWrite(Handle, getRealOffsetForTextHandle(Handle), Cache, 0, Cache != null ? Cache.length : 0, tempID_0);
				ID = tempID_0[0];
				if (getSynchronousMode())
				{
					while (FSyncRequest.fpcOrdinal() != FSyncRequestComplete.fpcOrdinal() && getMessageLoop().invoke())
						Thread.sleep(0L);
					FSyncRequest = TElSftpOperation.soNone;
					FSyncRequestComplete = TElSftpOperation.soNone;
					if (FLastSyncError != 0)
						result = false;
					else
						result = true;
				}
			}
			finally
			{
				byte[][] tempCache_0;
				tempCache_0 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempCache_0, 0);
				tempCache_0[0] = Cache;
				SBUtils.releaseArray(tempCache_0);
				Cache = tempCache_0[0];
			}
			return result;
		}
		catch (Throwable undeclared)
		{
			// Every throwable, including InterruptedException from Thread.sleep, goes through
			// rethrow, so the method needs no throws clause.
			throw rethrow(undeclared);
		}
	}
	
	public final void finalizeTextWriteSync(byte[] Handle)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!finalizeTextWrite(Handle))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * String overloads convert the name with bytesOfString and pass an empty data buffer when none
	 * is given.
	 */
	public final boolean extensionCmd(String Extension)
	{
		boolean result;
		result = extensionCmd(Extension, SBUtils.emptyArray());
		return result;
	}
	
	public final void extensionCmdSync(String Extension, byte[] DataBuffer)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!extensionCmd(Extension, DataBuffer))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final void extensionCmdSync(String Extension)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!extensionCmd(Extension))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final boolean extensionCmd(String Extension, byte[] DataBuffer)
	{
		boolean result;
		result = extensionCmd(SBUtils.bytesOfString(Extension), DataBuffer);
		return result;
	}
	
	public final boolean extensionCmd(byte[] Extension)
	{
		boolean result;
		result = extensionCmd(Extension, SBUtils.emptyArray());
		return result;
	}
	
	/**
	 * Sends SSH_FXP_EXTENDED for version 3 and later and throws EElSFTPError 8 for older versions
	 * instead of reporting through OnError. In synchronous mode the reply ends the wait in
	 * parseStatus, parseName or parseExtendedReply, and codes 0 and 1 count as success.
	 */
	public final boolean extensionCmd(byte[] Extension, byte[] DataBuffer)
	{
		try
		{
			boolean result;
			byte[] Tmp;
			
			Tmp = new byte[0];
			result = false;
			if (!getActive())
			{
				doError(6, "SFTP component not connected");
				return result;
			}
			// unsigned comparison: protocol version 3 or later is required
			if ((FSFTPVersion ^ 0x80000000) >= -2147483645)
			{
				// -2147483645 is 3 with the sign bit flipped, so the test above passes for
				// versions 3 and later.
				result = true;
				Tmp = encodeString(SBUtils.stringOfBytes(Extension));
				
				sendExtended(Tmp, DataBuffer);
				byte[][] tempTmp_0;
				tempTmp_0 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempTmp_0, 0);
				tempTmp_0[0] = Tmp;
				SBUtils.releaseArray(tempTmp_0);
				Tmp = tempTmp_0[0];
				if (getSynchronousMode())
				{
					FSyncRequest = TElSftpOperation.soExtension;
					FLastSyncError = 0;
					while (FSyncRequest.fpcOrdinal() != FSyncRequestComplete.fpcOrdinal() && getMessageLoop().invoke())
					{
						Thread.sleep(0L);
					}
					FSyncRequest = TElSftpOperation.soNone;
					FSyncRequestComplete = TElSftpOperation.soNone;
					if (FLastSyncError == 0 || FLastSyncError == 1)
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
			}
			else
			{
				throw new EElSFTPError(8, "Unsupported operation", (byte) 0);
			}
			return result;
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Moves a text handle to a line through the text-seek extension, for version 4 and later; the
	 * body is the handle string and a 64-bit line number. Older versions get error 104 through
	 * OnError.
	 */
	public final boolean textSeek(byte[] Handle, long LineNumber)
	{
		boolean result;
		byte[] Msg;
		byte[] Tmp1;
		byte[] Tmp2;
		
		Msg = new byte[0];
		Tmp1 = new byte[0];
		Tmp2 = new byte[0];
		result = false;
		if (!getActive())
		{
			doError(6, "SFTP component not connected");
		}
		// unsigned comparison: protocol version 4 or later is required
		else if ((FSFTPVersion ^ 0x80000000) >= -2147483644)
		{
			Tmp1 = SBSSHUtils.writeString(Handle, false);
			Tmp2 = SBUtils.getBytes64(LineNumber);
			Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			byte[][] tempTmp1_0;
			tempTmp1_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempTmp1_0, 0);
			tempTmp1_0[0] = Tmp1;
			SBUtils.releaseArray(tempTmp1_0);
			Tmp1 = tempTmp1_0[0];
			byte[][] tempTmp2_0;
			tempTmp2_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempTmp2_0, 0);
			tempTmp2_0[0] = Tmp2;
			SBUtils.releaseArray(tempTmp2_0);
			Tmp2 = tempTmp2_0[0];
			
			try {
				result = extensionCmd("text-seek", Msg);
			}
			finally {
				byte[][] tempMsg_0;
				tempMsg_0 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempMsg_0, 0);
				tempMsg_0[0] = Msg;
				SBUtils.releaseArray(tempMsg_0);
				Msg = tempMsg_0[0];
			}
		}
		else
		{
			doError(104, "Unsupported operation");
			result = false;
		}
		return result;
	}
	
	public final void textSeekSync(byte[] Handle, long LineNumber)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!textSeek(Handle, LineNumber))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * Serializes the caller's extension object and sends its type and data; the object stays owned
	 * by the caller.
	 */
	public final boolean sendVendorID(TElSftpVendorIDExtension VendorID)
	{
		boolean result;
		VendorID.saveToBuffer();
		result = extensionCmd(SBUtils.stringOfBytes(VendorID.getExtType()), VendorID.getExtData());
		return result;
	}
	
	public final void sendVendorIDSync(TElSftpVendorIDExtension VendorID)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!sendVendorID(VendorID))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * Builds the check-file-by-name body, frees the builder and sends the data; the reply goes to
	 * OnFileHash or OnExtendedReply in parseExtendedReply, matched through the name stored with
	 * the request.
	 */
	public final boolean requestFileHash(String FileName, long StartOffset, long Length, int BlockSize)
	{
		boolean result;
		TElSftpCheckFileExtension CheckFileExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		CheckFileExt = new TElSftpCheckFileExtension();
		CheckFileExt.setUseUTF8(FUseUTF8);
		CheckFileExt.setRemoteCharset(FRemoteCharset);
		CheckFileExt.setName(FileName);
		CheckFileExt.setStartOffset(StartOffset);
		CheckFileExt.setDataLength(Length);
		CheckFileExt.setBlockSize(BlockSize);
		CheckFileExt.saveToBuffer();
		ExtData = CheckFileExt.getExtData();
		Object[] tempCheckFileExt_0 = new Object[1];
		tempCheckFileExt_0[0] = CheckFileExt;
		SBUtils.freeAndNil(tempCheckFileExt_0);
		CheckFileExt = (TElSftpCheckFileExtension)tempCheckFileExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_CHECK_FILE_NAME), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void requestFileHashSync(String FileName, long StartOffset, long Length, int BlockSize)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!requestFileHash(FileName, StartOffset, Length, BlockSize))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * Same as requestFileHash with a handle instead of a name, so no charset settings are needed.
	 */
	public final boolean requestFileHashByHandle(byte[] Handle, long StartOffset, long Length, int BlockSize)
	{
		boolean result;
		TElSftpCheckFileExtension CheckFileExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		CheckFileExt = new TElSftpCheckFileExtension();
		CheckFileExt.setHandle(Handle);
		CheckFileExt.setStartOffset(StartOffset);
		CheckFileExt.setDataLength(Length);
		CheckFileExt.setBlockSize(BlockSize);
		CheckFileExt.saveToBuffer();
		ExtData = CheckFileExt.getExtData();
		Object[] tempCheckFileExt_0 = new Object[1];
		tempCheckFileExt_0[0] = CheckFileExt;
		SBUtils.freeAndNil(tempCheckFileExt_0);
		CheckFileExt = (TElSftpCheckFileExtension)tempCheckFileExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_CHECK_FILE_HANDLE), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void requestFileHashByHandleSync(byte[] Handle, long StartOffset, long Length, int BlockSize)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!requestFileHashByHandle(Handle, StartOffset, Length, BlockSize))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * The reply is parsed into a space-available object for OnAvailableSpace when that handler is
	 * set, and otherwise goes to OnExtendedReply.
	 */
	public final boolean queryAvailableSpace(String Path)
	{
		boolean result;
		TElSftpSpaceAvailableExtension SpaceAvailExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		SpaceAvailExt = new TElSftpSpaceAvailableExtension();
		SpaceAvailExt.setUseUTF8(FUseUTF8);
		SpaceAvailExt.setRemoteCharset(FRemoteCharset);
		SpaceAvailExt.setPath(Path);
		SpaceAvailExt.saveToBuffer();
		ExtData = SpaceAvailExt.getExtData();
		Object[] tempSpaceAvailExt_0 = new Object[1];
		tempSpaceAvailExt_0[0] = SpaceAvailExt;
		SBUtils.freeAndNil(tempSpaceAvailExt_0);
		SpaceAvailExt = (TElSftpSpaceAvailableExtension)tempSpaceAvailExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_SPACE_AVAILABLE), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void queryAvailableSpaceSync(String Path)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!queryAvailableSpace(Path))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * No typed handler exists for this reply; it reaches the caller through OnExtendedReply, or
	 * through OnName when the server answers with a single-entry name packet.
	 */
	public final boolean queryHomeDirectory(String Username)
	{
		boolean result;
		TElSftpHomeDirectoryExtension HomeDirExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		HomeDirExt = new TElSftpHomeDirectoryExtension();
		HomeDirExt.setUseUTF8(FUseUTF8);
		HomeDirExt.setRemoteCharset(FRemoteCharset);
		HomeDirExt.setUsername(Username);
		HomeDirExt.saveToBuffer();
		ExtData = HomeDirExt.getExtData();
		Object[] tempHomeDirExt_0 = new Object[1];
		tempHomeDirExt_0[0] = HomeDirExt;
		SBUtils.freeAndNil(tempHomeDirExt_0);
		HomeDirExt = (TElSftpHomeDirectoryExtension)tempHomeDirExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_HOME_DIRECTORY), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void queryHomeDirectorySync(String Username)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!queryHomeDirectory(Username))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * The builder is freed in a finally block even if encoding fails; the reply goes to OnStatVFS
	 * when set.
	 */
	public final boolean queryStatVFS(String Path)
	{
		boolean result;
		TElSftpStatvfsExtension StatExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		StatExt = new TElSftpStatvfsExtension();
		try {
			StatExt.setUseUTF8(FUseUTF8);
			StatExt.setRemoteCharset(FRemoteCharset);
			StatExt.setPath(Path);
			StatExt.saveToBuffer();
			ExtData = ((TSBSftpExtendedAttribute)StatExt).getExtData();
		}
		finally {
			Object[] tempStatExt_0 = new Object[1];
			tempStatExt_0[0] = StatExt;
			SBUtils.freeAndNil(tempStatExt_0);
			StatExt = (TElSftpStatvfsExtension)tempStatExt_0[0];
		}
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_STATVFS), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void queryStatVFSSync(String Path)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!queryStatVFS(Path))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * Sends the copy-file extension with source, destination and the overwrite flag; the reply is
	 * a status.
	 */
	public final boolean copyRemoteFile(String Source, String Destination, boolean Overwrite)
	{
		boolean result;
		TElSftpCopyFileExtension CopyFileExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		CopyFileExt = new TElSftpCopyFileExtension();
		CopyFileExt.setUseUTF8(FUseUTF8);
		CopyFileExt.setRemoteCharset(FRemoteCharset);
		CopyFileExt.setSource(Source);
		CopyFileExt.setDestination(Destination);
		CopyFileExt.setOverwrite(Overwrite);
		CopyFileExt.saveToBuffer();
		ExtData = CopyFileExt.getExtData();
		Object[] tempCopyFileExt_0 = new Object[1];
		tempCopyFileExt_0[0] = CopyFileExt;
		SBUtils.freeAndNil(tempCopyFileExt_0);
		CopyFileExt = (TElSftpCopyFileExtension)tempCopyFileExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_COPY_FILE), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void copyRemoteFileSync(String Source, String Destination, boolean Overwrite)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!copyRemoteFile(Source, Destination, Overwrite))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * Sends the copy-data extension with read and write handles, their offsets and the length; the
	 * reply is a status.
	 */
	public final boolean copyRemoteData(byte[] ReadFrom, long ReadFromOffset, byte[] WriteTo, long WriteToOffset, long DataLength)
	{
		boolean result;
		TElSftpCopyDataExtension CopyDataExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		CopyDataExt = new TElSftpCopyDataExtension();
		CopyDataExt.setReadHandle(ReadFrom);
		CopyDataExt.setReadOffset(ReadFromOffset);
		CopyDataExt.setWriteHandle(WriteTo);
		CopyDataExt.setWriteOffset(WriteToOffset);
		CopyDataExt.setDataLength(DataLength);
		CopyDataExt.saveToBuffer();
		ExtData = CopyDataExt.getExtData();
		Object[] tempCopyDataExt_0 = new Object[1];
		tempCopyDataExt_0[0] = CopyDataExt;
		SBUtils.freeAndNil(tempCopyDataExt_0);
		CopyDataExt = (TElSftpCopyDataExtension)tempCopyDataExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_COPY_DATA), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}


	public final void copyRemoteDataSync(byte[] readFrom, long readFromOffset, byte[] writeTo, long writeToOffset, long dataLength)
	{
		if (!getSynchronousMode())
			throw rethrow(new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte)0));
		FLastSyncError = 0;
		if (!copyRemoteData(readFrom, readFromOffset, writeTo, writeToOffset, dataLength))
			throw rethrow(new EElSFTPError(FLastSyncError, FLastSyncComment, (byte)0));
	}

	/**
	 * Extension with no data; a single-name reply goes to OnName.
	 */
	public final boolean requestTempFolder()
	{
		int i = 0;
		boolean result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_GET_TEMP_FOLDER), SBUtils.emptyArray());
		return result;
	}

	public final void requestTempFolderSync()
	{
		if (!getSynchronousMode())
			throw rethrow(new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte)0));
		FLastSyncError = 0;
		if (!requestTempFolder())
			throw rethrow(new EElSFTPError(FLastSyncError, FLastSyncComment, (byte)0));
	}

	/**
	 * Extension with no data; the reply arrives like that of requestTempFolder.
	 */
	public final boolean makeTempFolder()
	{
		int i = 0;
		boolean result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_MAKE_TEMP_FOLDER), SBUtils.emptyArray());
		return result;
	}

	public final void makeTempFolderSync()
	{
		if (!getSynchronousMode())
			throw rethrow(new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte)0));
		FLastSyncError = 0;
		if (!makeTempFolder())
			throw rethrow(new EElSFTPError(FLastSyncError, FLastSyncComment, (byte)0));
	}

	/**
	 * Returns the negotiated version bit, such as 0x08 for version 3, not the version number.
	 */
	public short getVersion()
	{
		short result = 0;
		result = FVersion;
		return result;
	}

	public byte[] getNewLineConvention()
	{
		byte[] result = new byte[0];
		result = FNewLineConvention;
		return result;
	}

	public byte[] getLocalNewLineConvention()
	{
		byte[] result = new byte[0];
		result = FLocalNewLineConvention;
		return result;
	}

	/**
	 * Takes effect at the next text conversion; an empty value makes convertNewLine use CRLF.
	 */
	public void setLocalNewLineConvention(byte[] Value)
	{
		FLocalNewLineConvention = Value;
	}

	public String getLastSyncComment()
	{
		String result = "";
		result = FLastSyncComment;
		return result;
	}

	public int getLastSyncError()
	{
		int result = 0;
		result = FLastSyncError;
		return result;
	}

	/**
	 * Raw byte count of the last synchronous read, before text-mode trimming.
	 */
	public int getLastReadCount()
	{
		int result = 0;
		result = FLastReadCount;
		return result;
	}

	public boolean getSBB3Compatible()
	{
		boolean result = false;
		result = FSBB3Compatible;
		return result;
	}

	public void setSBB3Compatible(boolean Value)
	{
		FSBB3Compatible = Value;
	}

	/**
	 * Returns a copy, so changing it does not replace the client's loop; use setMessageLoop for
	 * that.
	 */
	public TSBSftpMessageLoopEvent getMessageLoop()
	{
		TSBSftpMessageLoopEvent result = new TSBSftpMessageLoopEvent();
		FMessageLoop.fpcDeepCopy(result);
		return result;
	}

	public boolean getSynchronousMode()
	{
		boolean result = false;
		result = FSynchronousMode;
		return result;
	}

	public int getSftpBufferSize()
	{
		int result = 0;
		result = FSftpBufferSize;
		return result;
	}

	public boolean getUseUTF8()
	{
		boolean result = false;
		result = FUseUTF8;
		return result;
	}

	public void setUseUTF8(boolean Value)
	{
		FUseUTF8 = Value;
	}

	public boolean getUseUTF8OnV3()
	{
		boolean result = false;
		result = FUseUTF8OnV3;
		return result;
	}

	public void setUseUTF8OnV3(boolean Value)
	{
		FUseUTF8OnV3 = Value;
	}

	public String getRemoteCharset()
	{
		String result = "";
		result = FRemoteCharset;
		return result;
	}

	public short getVersions()
	{
		short result = 0;
		result = FVersions;
		return result;
	}

	public void setVersions(short Value)
	{
		FVersions = Value;
	}

	public TElSftpExtendedProperties getExtendedProperties()
	{
		TElSftpExtendedProperties result = null;
		result = FExtendedProperties;
		return result;
	}

	public int getUploadBlockSize()
	{
		int result = 0;
		result = FUploadBlockSize;
		return result;
	}

	/**
	 * Used only when auto-adjust is off; 0 becomes 32768 in prepareTransfer.
	 */
	public void setUploadBlockSize(int Value)
	{
		FUploadBlockSize = Value;
	}

	public int getDownloadBlockSize()
	{
		int result = 0;
		result = FDownloadBlockSize;
		return result;
	}

	/**
	 * Used only when auto-adjust is off; 0 becomes 8192 in prepareTransfer.
	 */
	public void setDownloadBlockSize(int Value)
	{
		FDownloadBlockSize = Value;
	}

	public int getPipelineLength()
	{
		int result = 0;
		result = FPipelineLength;
		return result;
	}

	/**
	 * Also sets the removal pipeline; values below 1 are raised to 1 for transfers but passed
	 * unchanged to the removal manager.
	 */
	public void setPipelineLength(int Value)
	{
		FPipelineLength = Value;
	}

	public boolean getAutoAdjustTransferBlock()
	{
		boolean result = false;
		result = FAutoAdjustTransferBlock;
		return result;
	}

	public void setAutoAdjustTransferBlock(boolean Value)
	{
		FAutoAdjustTransferBlock = Value;
	}

	public TSBOperationErrorHandling getOperationErrorHandling()
	{
		TSBOperationErrorHandling result = TSBOperationErrorHandling.oehTryAllItems;
		result = FOperationErrorHandling;
		return result;
	}

	/**
	 * Read by prepareRemoval, parseStatus, handleRemovalManagerFinish and removeFilesSync, so a
	 * change during a removal affects how its remaining statuses are handled.
	 */
	public void setOperationErrorHandling(TSBOperationErrorHandling Value)
	{
		FOperationErrorHandling = Value;
	}

	/**
	 * Event getters return a copy of the stored handler and setters copy into it, so the handler
	 * objects made in the constructor are never replaced.
	 */
	public TNotifyEvent getOnOpenConnection()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnOpenConnection.fpcDeepCopy(result);
		return result;
	}

	public void setOnOpenConnection(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnOpenConnection);
	}

	public TNotifyEvent getOnCloseConnection()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnCloseConnection.fpcDeepCopy(result);
		return result;
	}

	public void setOnCloseConnection(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnCloseConnection);
	}

	public TSBSftpFileOpenEvent getOnOpenFile()
	{
		TSBSftpFileOpenEvent result = new TSBSftpFileOpenEvent();
		FOnOpenFile.fpcDeepCopy(result);
		return result;
	}

	public void setOnOpenFile(TSBSftpFileOpenEvent Value)
	{
		Value.fpcDeepCopy(FOnOpenFile);
	}

	public TSBSftpErrorEvent getOnError()
	{
		TSBSftpErrorEvent result = new TSBSftpErrorEvent();
		FOnError.fpcDeepCopy(result);
		return result;
	}

	public void setOnError(TSBSftpErrorEvent Value)
	{
		Value.fpcDeepCopy(FOnError);
	}

	public TSBSftpSuccessEvent getOnSuccess()
	{
		TSBSftpSuccessEvent result = new TSBSftpSuccessEvent();
		FOnSuccess.fpcDeepCopy(result);
		return result;
	}

	public void setOnSuccess(TSBSftpSuccessEvent Value)
	{
		Value.fpcDeepCopy(FOnSuccess);
	}

	public TSBSftpDirectoryListingEvent getOnDirectoryListing()
	{
		TSBSftpDirectoryListingEvent result = new TSBSftpDirectoryListingEvent();
		FOnDirectoryListing.fpcDeepCopy(result);
		return result;
	}

	public void setOnDirectoryListing(TSBSftpDirectoryListingEvent Value)
	{
		Value.fpcDeepCopy(FOnDirectoryListing);
	}

	public TSBSftpFileAttributesEvent getOnFileAttributes()
	{
		TSBSftpFileAttributesEvent result = new TSBSftpFileAttributesEvent();
		FOnFileAttributes.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileAttributes(TSBSftpFileAttributesEvent Value)
	{
		Value.fpcDeepCopy(FOnFileAttributes);
	}

	public TSBSftpDataEvent getOnData()
	{
		TSBSftpDataEvent result = new TSBSftpDataEvent();
		FOnData.fpcDeepCopy(result);
		return result;
	}

	public void setOnData(TSBSftpDataEvent Value)
	{
		Value.fpcDeepCopy(FOnData);
	}

	public TSBSftpAbsolutePathEvent getOnAbsolutePath()
	{
		TSBSftpAbsolutePathEvent result = new TSBSftpAbsolutePathEvent();
		FOnAbsolutePath.fpcDeepCopy(result);
		return result;
	}

	public void setOnAbsolutePath(TSBSftpAbsolutePathEvent Value)
	{
		Value.fpcDeepCopy(FOnAbsolutePath);
	}

	/**
	 * prepareTransfer calls this handler for every read and write; it may change block size and
	 * pipeline length.
	 */
	public TSBSftpBlockTransferPreparedEvent getOnBlockTransferPrepared()
	{
		TSBSftpBlockTransferPreparedEvent result = new TSBSftpBlockTransferPreparedEvent();
		FOnBlockTransferPrepared.fpcDeepCopy(result);
		return result;
	}

	public void setOnBlockTransferPrepared(TSBSftpBlockTransferPreparedEvent Value)
	{
		Value.fpcDeepCopy(FOnBlockTransferPrepared);
	}

	public TSBSftpDataEvent getOnExtendedReply()
	{
		TSBSftpDataEvent result = new TSBSftpDataEvent();
		FOnExtendedReply.fpcDeepCopy(result);
		return result;
	}

	public void setOnExtendedReply(TSBSftpDataEvent Value)
	{
		Value.fpcDeepCopy(FOnExtendedReply);
	}

	/**
	 * The handler gets the server's version list and must return a bit present in FVersions, or
	 * the choice is ignored.
	 */
	public TSBSftpVersionSelectEvent getOnVersionSelect()
	{
		TSBSftpVersionSelectEvent result = new TSBSftpVersionSelectEvent();
		FOnVersionSelect.fpcDeepCopy(result);
		return result;
	}

	public void setOnVersionSelect(TSBSftpVersionSelectEvent Value)
	{
		Value.fpcDeepCopy(FOnVersionSelect);
	}

	public TSBSftpFileHashEvent getOnFileHash()
	{
		TSBSftpFileHashEvent result = new TSBSftpFileHashEvent();
		FOnFileHash.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileHash(TSBSftpFileHashEvent Value)
	{
		Value.fpcDeepCopy(FOnFileHash);
	}

	public TSBSftpAvailableSpaceEvent getOnAvailableSpace()
	{
		TSBSftpAvailableSpaceEvent result = new TSBSftpAvailableSpaceEvent();
		FOnAvailableSpace.fpcDeepCopy(result);
		return result;
	}

	public void setOnAvailableSpace(TSBSftpAvailableSpaceEvent Value)
	{
		Value.fpcDeepCopy(FOnAvailableSpace);
	}

	public TSBSftpNameEvent getOnName()
	{
		TSBSftpNameEvent result = new TSBSftpNameEvent();
		FOnName.fpcDeepCopy(result);
		return result;
	}

	public void setOnName(TSBSftpNameEvent Value)
	{
		Value.fpcDeepCopy(FOnName);
	}

	public TSBSftpTransferCompletedEvent getOnTransferCompleted()
	{
		TSBSftpTransferCompletedEvent result = new TSBSftpTransferCompletedEvent();
		FOnTransferCompleted.fpcDeepCopy(result);
		return result;
	}

	public void setOnTransferCompleted(TSBSftpTransferCompletedEvent Value)
	{
		Value.fpcDeepCopy(FOnTransferCompleted);
	}

	public TSBProgressEvent getOnProgress()
	{
		TSBProgressEvent result = new TSBProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
	}

	public void setOnProgress(TSBProgressEvent Value)
	{
		Value.fpcDeepCopy(FOnProgress);
	}

	public TSBSftpStatvfsEvent getOnStatVFS()
	{
		TSBSftpStatvfsEvent result = new TSBSftpStatvfsEvent();
		FOnStatVFS.fpcDeepCopy(result);
		return result;
	}

	public void setOnStatVFS(TSBSftpStatvfsEvent Value)
	{
		Value.fpcDeepCopy(FOnStatVFS);
	}

	// Throws any Throwable without requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		// The unchecked cast is erased at run time, so a checked Throwable leaves here undeclared.
		// The RuntimeException return type lets callers write "throw rethrow(...)", which tells
		// the compiler the branch ends; the method itself never returns.
		throw (T)t;
	}
}
