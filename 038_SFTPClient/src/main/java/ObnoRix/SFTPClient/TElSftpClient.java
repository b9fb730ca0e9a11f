package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpRemovalManager;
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
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpNameEvent;
import ObnoRix.SFTPCommon.TSBSftpOpenRequestInfo;
import ObnoRix.SFTPCommon.TSBSftpRequestInfo;
import ObnoRix.SFTPCommon.TSBSftpStatvfsEvent;
import ObnoRix.SFTPCommon.TSBSftpSuccessEvent;
import ObnoRix.SFTPCommon.TSBSftpTextHandleInfo;
import ObnoRix.SFTPCommon.TSBSftpTransferCompletedEvent;
import ObnoRix.SFTPCommon.TSBSftpVersionSelectEvent;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import org.freepascal.rtl.system;

/**
 * SFTP client state over an SSH tunnel: pending requests keyed by Id, a FIFO of open-mode records,
 * and per-handle caches for text-mode reads.
 */
public class TElSftpClient extends TSBBaseObject
{
	protected byte[] FOutBuffer;
	protected byte[] FInBuffer;
	protected int FInBufferIndex;
	protected TElCustomSSHTunnel FTunnel;
	protected TElSSHTunnelConnection FTunnelConnection;
	protected ArrayList FRequests;
	protected ArrayList FOpenRequests;
	protected ArrayList FTextHandles;
	protected ArrayList FTransfers;
	protected TElSharedResource FTransferCS;
	protected TNotifyEvent FOnOpenConnection;
	protected TSBSftpFileOpenEvent FOnOpenFile;
	protected TSBSftpErrorEvent FOnError;
	protected TSBSftpSuccessEvent FOnSuccess;
	protected TSBSftpDirectoryListingEvent FOnDirectoryListing;
	protected TSBSftpFileAttributesEvent FOnFileAttributes;
	protected TSBSftpDataEvent FOnData;
	protected TSBSftpAbsolutePathEvent FOnAbsolutePath;
	protected TNotifyEvent FOnCloseConnection;
	protected int FCurrentID;
	protected short FSelectedVersion;
	protected TElSftpOperation FSyncRequest;
	protected TElSftpOperation FSyncRequestComplete;
	protected TSBSftpMessageLoopEvent FMessageLoop;
	protected TSBSftpVersionSelectEvent FOnVersionSelect;
	protected TSBSftpAvailableSpaceEvent FOnAvailableSpace;
	protected TSBSftpNameEvent FOnName;
	protected TSBSftpTransferCompletedEvent FOnTransferCompleted;
	protected TSBProgressEvent FOnProgress;
	protected TSBSftpBlockTransferPreparedEvent FOnBlockTransferPrepared;
	protected TSBSftpStatvfsEvent FOnStatVFS;
	protected int FSFTPVersion;
	protected ArrayList FSFTPExt;
	protected byte[] FNewLineConvention;
	protected byte[] FLocalNewLineConvention;
	protected TSBSftpDataEvent FOnExtendedReply;
	protected TSBSftpFileHashEvent FOnFileHash;
	protected short FVersions;
	protected short FVersion;
	protected boolean FActive;
	protected int FSftpBufferSize;
	protected boolean FUseUTF8;
	protected boolean FUseUTF8OnV3;
	protected String FRemoteCharset;
	protected TPlConverter FRemoteEncodingToLocal;
	protected TPlConverter FRemoteEncodingFromLocal;
	protected TElSftpExtendedProperties FExtendedProperties;
	protected int FUploadBlockSize;
	protected int FDownloadBlockSize;
	protected long FReceivedSize;
	protected int FPipelineLength;
	protected boolean FAutoAdjustTransferBlock;
	protected boolean FOpenSSHServer;
	protected boolean FFSecureServer;
	protected boolean FWSFTPServer5OrHigher;
	protected boolean FSSHDServer;
	protected boolean FWinSSHDServer;
	protected boolean FTitanMFTServer;
	protected boolean FModSftpServer;
	protected boolean FChaseHPServer;
	protected boolean FSBB3Compatible;
	protected byte[] FDataSpool;
	protected TElSftpRemovalManager FRemovalManager;
	protected TSBOperationErrorHandling FOperationErrorHandling;
	protected boolean FSynchronousMode;
	protected String FLastSyncComment;
	protected int FLastSyncError;
	protected byte[] FLastSyncHandle;
	protected String FLastSyncText;
	protected int FLastReadCount;
	
	
	public final int getSFTPExtCount()
	{
		int Result = 0;
		Result = FSFTPExt.getCount();
		return Result;
	}
	public final TSBSftpExtendedAttribute getSFTPExt(int Index)
	{
		TSBSftpExtendedAttribute Result = null;
		// An out-of-range Index, negative or past the end, returns null rather than raising an
		// error.
		if (Index < 0 || FSFTPExt.getCount() <= Index)			Result = null;
		else
			Result = (TSBSftpExtendedAttribute)FSFTPExt.getItem(Index);
		return Result;
	}
	
	/**
	 * Encoding and decoding both depend on FUseUTF8 and the matching remote converter. Changing
	 * either between a request and its reply changes how names round-trip.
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
	final void pushRequest(TSBSftpRequestInfo Request)
	{
		FRequests.add(Request);
	}
	final void popRequest(int Id, TSBSftpRequestInfo[] Request)
	{		
		Request[0] = null;
		int I = 0;
		TSBSftpRequestInfo P = null;		
		Request[0] = null;
		// Request[0] stays null when no pending request carries this Id; a matching request is
		// removed from FRequests, so each reply can be paired with its request only once.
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
	final void pushOpenRequest(int Modes)
	{		
		TSBSftpOpenRequestInfo P = null;		
		P = new TSBSftpOpenRequestInfo();
		P.Modes = Modes;
		intPushOpenRequest(P);
	}
	final void popOpenRequest(int[] Modes)
	{		
		TSBSftpOpenRequestInfo Req = null;		
		TSBSftpOpenRequestInfo[] tempVar = new TSBSftpOpenRequestInfo[1];
		intPopOpenRequest(tempVar);
		Req = tempVar[0];
		// With no pending open request, Modes is reported as 0 rather than left unset.
		if (Req == null)
			Modes[0] = 0;
		else
		{
			Modes[0] = Req.Modes;
			// The record is freed here after its Modes are copied out, so the popped object must
			// not be used afterwards.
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
	final void intPopOpenRequest(TSBSftpOpenRequestInfo[] Request)
	{
		Request[0] = null;
		// Open requests are consumed first-in, first-out: the oldest pushed entry is returned. An
		// empty list yields null instead of throwing.
		if (FOpenRequests.getCount() <= 0)
			Request[0] = null;
		else
		{
			Request[0] = (TSBSftpOpenRequestInfo)FOpenRequests.getItem(0);
			FOpenRequests.removeAt(0);
		}
	}
	final void addTextHandleToList(byte[] Handle)
	{		
		TSBSftpTextHandleInfo Han = null;		
		Han = new TSBSftpTextHandleInfo();		
		Han.Handle = SBUtils.cloneArray(Handle);
		Han.Cache = SBUtils.emptyArray();
		Han.RealOffset = 0;
		FTextHandles.add(Han);
	}
	final void removeTextHandleFromList(byte[] Handle)
	{
		int I = 0;
		int Index = 0;		
		TSBSftpTextHandleInfo Obj = null;		
		Obj = null;
		Index = -1;
		for (I = 0; I < FTextHandles.getCount(); I++)
		{
			// Handles are matched by byte content, not by array identity, so a caller may pass a
			// different array holding the same bytes. Only the first match is removed.
			if (SBUtils.compareContent(Handle, ((TSBSftpTextHandleInfo)FTextHandles.getItem(I)).Handle))
			{
				Index = I;
				Obj = (TSBSftpTextHandleInfo)FTextHandles.getItem(I);
				break;
			}
		}
		// Index stays -1 when the handle is not registered, and then the list is left untouched.
		if (Index >= 0)
		{
			Object[] tempVar = new Object[1];
			tempVar[0] = (TSBSftpTextHandleInfo)Obj;
			SBUtils.freeAndNil(tempVar);
			Obj = (TSBSftpTextHandleInfo)tempVar[0];
			FTextHandles.removeAt(Index);
		}
	}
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
	 * An unregistered handle yields an empty array, the same result as a registered handle with an
	 * empty cache.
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
	 * Same lookup as the raw cache, but reads DecodedCache, which addTextHandleToList does not
	 * initialise.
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
				// Grows the raw cache by Size bytes while keeping its existing bytes, then copies
				// Size bytes from Buffer at StartIndex after them. For example, a 10-byte cache
				// with Size 4 becomes 14 bytes, with the new data at positions 10 to 13. A null
				// cache counts as length 0.
				Info.Cache = (byte[])system.fpc_setlength_dynarr_generic(Info.Cache, new byte[OldLen + Size], false, true);
				SBUtils.sbMove(Buffer, StartIndex, Info.Cache, OldLen, Size);
				break;
			}
	}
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
				// Same growth rule as the raw cache, applied to the decoded cache; the two caches
				// grow independently and may differ in length.
				Info.DecodedCache = (byte[])system.fpc_setlength_dynarr_generic(Info.DecodedCache, 
					new byte[OldLen + Size], false, true);
				SBUtils.sbMove(Buffer, StartIndex, Info.DecodedCache, OldLen, Size);
				break;
			}
	}
	/**
	 * An unregistered handle yields 0, the same value a freshly added handle starts with, so the
	 * result alone cannot tell the two apart.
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
	 * Nothing is changed when the handle is not registered; the same holds for the cache setters
	 * and appenders above.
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
     * Typed constants are initialised once, when the class is loaded.
     */
    static
    {
        TElSftpClient.fpc_init_typed_consts_helper();
    }
}
