package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.ManualResetEvent;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElFileOperationEventParams;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpFileOperationEvent;
import ObnoRix.SFTPCommon.TElSftpFileOperationResultEvent;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpFileOperation;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferDirection;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer
{
	protected Object FOpParams;

	protected boolean FOpened;

	protected int FErrorCode;

	protected TElSftpClient FSFTPClient;

	protected TElSSHTunnelList FTunnelList;

	protected TElCommandSSHTunnel FCmdTunnel;

	protected int FLastOpTick;

	protected long FKeepAlive;

	protected TElSharedResource FSR;

	protected ManualResetEvent FKeepInProgressEvent;

	protected boolean FDownloading;

	protected boolean FUploading;

	protected long FCurrUploadOffset;

	protected long FCurrUploadDelta;

	protected long FTotalUploadSize;

	protected long FTotalDownloadSize;

	protected long FCurrDownloadOffset;

	protected TElStringList FSFTPServerExecutableLocations;

	protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;

	protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;

	protected TSBDNSResolveEvent FOnDNSResolve;
	
	protected TElCustomFileSystemAdapter FDefaultFSAdapter;

	protected TElCustomFileSystemAdapter FFileSystemAdapter;

	protected TSBProgressEvent FOnProgress;

	protected TElSftpFileOperationEvent FOnFileOperation;

	protected TElSftpFileOperationResultEvent FOnFileOperationResult;

	protected TSBSftpBlockTransferPreparedEvent FOnBlockTransferPrepared;

	protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelOpen;

	protected TSBSftpSecondaryChannelErrorEvent FOnSecondaryChannelError;

	protected boolean FSecChannelActive;

	protected int FSecChannelError;

	protected boolean FSecChannelRedirectStdErr;

	protected byte[] FSecChannelStdOutData;

	protected byte[] FSecChannelStdErrData;

	protected int FSecChannelLastActivityMoment;

	protected int FSecChannelExitStatus;

	protected String FSecChannelExitSignal;

	protected String FSecChannelExitMessage;

	protected final void handleSftpClose(TObject Sender)
	{
		FOpened = false;
	}

	protected final void handleSftpProgress(TObject Sender, long Total, long Current, TSBBoolean Cancel)
	{
		// Maps the per-request numbers onto the whole transfer, e.g. offset 1000 plus Current 200
		// reports 1200 of FTotalDownloadSize.
		if (!(FUploading))
		{
			if (FDownloading)
			{
				Total = FTotalDownloadSize;
				Current += FCurrDownloadOffset;
			}
		} else
					{
			Total = FTotalUploadSize;
			Current += FCurrUploadDelta + FCurrUploadOffset;
		}
		// A negative Total is left as is; otherwise Total is raised so Current never exceeds it.
		if ((Total < Current) && (Total >= 0))
			Total = Current;
		if (FOnProgress.method.code == null)
			(TSBBoolean.assign(false)).fpcDeepCopy(Cancel);
		else
						FOnProgress.invoke(this, Total, Current, Cancel);
	}

	protected final boolean handleSftpMessageLoop()
	{
		boolean result = false;
		result = doMessageLoop();
		return result;
	}

	/**
	 * FOpParams must hold a TElSftpCheckFileReply while a hash request is in progress; Cont is
	 * cleared so only the first reply is taken.
	 */
	protected final void handleSftpFileHash(TObject Sender, TElSftpCheckFileReply Reply, TSBBoolean Cont)
	{
		((TElSftpCheckFileReply)(FOpParams)).assign(Reply);
		(TSBBoolean.assign(false)).fpcDeepCopy(Cont);
	}

	/**
	 * FOpParams must hold the reply object of the request in progress; the same holds for the
	 * StatVFS and name handlers below.
	 */
	protected final void handleSftpAvailableSpace(TObject Sender, TElSftpSpaceAvailableReply AvailSpace)
	{
		((TElSftpSpaceAvailableReply)(FOpParams)).assign(AvailSpace);
	}

	protected final void handleSftpStatVFS(TObject Sender, TElSftpStatVFSReply StatVFS)
	{
		((TElSftpStatVFSReply)(FOpParams)).assign(StatVFS);
	}

	protected final void handleSftpName(TObject Sender, TElSftpFileInfo FileInfo)
	{
		FileInfo.copyTo((TElSftpFileInfo)(FOpParams));
	}

	protected final void handleSftpBlockTransferPrepared(TObject Sender, long Offset, long Size, TSBSftpTransferDirection Direction, boolean TextMode, 
		TSBInteger BlockSize, TSBInteger PipelineLength)
	{
		if (FOnBlockTransferPrepared.method.code != null)
			FOnBlockTransferPrepared.invoke(this, Offset, Size, Direction, TextMode, BlockSize, PipelineLength);
	}

	// Removes all subdirectories first, then the directory itself
	protected final void removeDirectorySubtree(String Path)
	{
		byte[] dirHandle = new byte[0];
		String dirName = "";
		ArrayList listing = null;
		int i = 0;
		dirHandle = SBUtils.emptyArray();
		try 
		{
			dirHandle = openDirectory(Path);
			try 
			{
				listing = new ArrayList();
				try 
				{
					readDirectory(dirHandle, listing);
					for (i = 0; i <= listing.getCount() - 1; i++)
					{
						// Skipping "." and ".." keeps the recursion from revisiting the same
						// directory or its parent.
						if ((system.fpc_unicodestr_compare_equal((((TElSftpFileInfo)(listing.getItem(i))).getName()), (".")) == 0) || (system.fpc_unicodestr_compare_equal((((TElSftpFileInfo)(listing.getItem(i))).getName()), ("..")) == 0))
							continue;
						// Only directory entries are recursed into; plain entries are left to
						// removeDirectory.
						if (!(((TElSftpFileInfo)(listing.getItem(i))).getAttributes().getDirectory()))
							continue;

						String[] tempVar = new String[1];
						system.fpc_initialize_array_unicodestring(tempVar, 0);
						tempVar[0] = dirName;
						// Path is joined to the name as is, so Path must already end with '/'.
						system.fpc_unicodestr_concat(tempVar, Path, ((TElSftpFileInfo)(listing.getItem(i))).getName());
						dirName = tempVar[0];
						// A trailing '/' is added for the recursive call, e.g. "/a/" plus "b"
						// gives "/a/b/".
						if ((((dirName == null) ? 0 : dirName.length()) > 0) && (dirName.charAt((((dirName == null) ? 0 : dirName.length()) - 1)) != '/'))
						{
							String[] tempVar_2 = new String[1];
							system.fpc_initialize_array_unicodestring(tempVar_2, 0);
							tempVar_2[0] = dirName;
							system.fpc_unicodestr_concat(tempVar_2, dirName, "/");
							dirName = tempVar_2[0];
						}
						removeDirectorySubtree(dirName);
					}
					// The listing owns its file info objects, so they are freed before the list
					// itself.
					int i2 = 0;
					for (i2 = 0; i2 <= listing.getCount() - 1; i2++)
						((TElSftpFileInfo)(listing.getItem(i2))).Free();
				}
				finally 
				{
					{
						Object[] tempVar = new Object[1];
						tempVar[0] = listing;
						SBUtils.freeAndNil(tempVar);
						listing = (ArrayList)tempVar[0];
					}
				}
			}
			finally 
			{
				// The handle is closed before removeDirectory so the directory is not held open
				// while it is deleted.
				closeHandle(dirHandle);
			}
			removeDirectory(Path);
		}
		catch (Exception e)
		{
			// The error is rethrown only when error handling has ordinal 1 or the default handler
			// asks for it; otherwise it is swallowed and removal of sibling entries goes on.
			if ((getOperationErrorHandling().fpcOrdinal()) == 1 || SBUtils.defaultExceptionHandler(e))
				throw e;
		}
	}

	protected final void handleDNSKeyNeeded(TObject Sender, String Owner, short keyTag, byte algorithm, TElDNSPublicKeyRecord[] Key, 
		TSBBoolean ReleaseKey)
	{
		int keyTagValue = 0;
		short algorithmValue = 0;
		keyTagValue = keyTag & 0xFFFF;
		algorithmValue = (short)(algorithm & 0xFF);
		if (FOnDNSKeyNeeded.method.code != null)
		{
			TSBDNSKeyNeededEvent tempVal_2 = FOnDNSKeyNeeded;
			// The key goes through a one-element array so the handler can supply or replace it for
			// the caller.
			TElDNSPublicKeyRecord[] tempVal_3 = new TElDNSPublicKeyRecord[1];
			tempVal_3[0] = Key[0];
			tempVal_2.invoke(this, Owner, (short)keyTagValue, (byte)algorithmValue, tempVal_3, ReleaseKey);
			Key[0] = tempVal_3[0];
		}
	}

	protected final void handleDNSKeyValidate(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
	{
		// With no validation handler a DNS key is never accepted; the connection fails with code
		// 42832.
		if (FOnDNSKeyValidate.method.code == null)
			throw new EElSimpleSFTPClientError("DNS key validation handler is not assigned. Please handle the OnDNSKeyValidate event and implement proper key validation code there.",
                    42832);
		FOnDNSKeyValidate.invoke(this, Key, Valid);
	}

	protected final void handleDNSResolve(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int result, byte SecurityStatus)
	{
		short securityStatus = 0;
		securityStatus = (short)(SecurityStatus & 0xFF);
		if (FOnDNSResolve.method.code != null)
			FOnDNSResolve.invoke(this, HostName, Response, result, (byte)securityStatus);
	}

	protected final void handleSecChannelTunnelOpen(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		if (FOnSecondaryChannelOpen.method.code != null)
			FOnSecondaryChannelOpen.invoke(this, TunnelConnection.getTunnel());
		// Output, errors and close of each secondary channel connection are routed to this object.
		TunnelConnection.setOnData(new TSSHDataEvent(this, "handleSecChannelTunnelConnData", new Class[]{TObject.class, byte[].class}));
		TunnelConnection.setOnExtendedData(new TSSHDataEvent(this, "handleSecChannelTunnelConnExtData", new Class[]{TObject.class, byte[].class}));
		TunnelConnection.setOnError(new TSSHErrorEvent(this, "handleSecChannelTunnelConnError", new Class[]{TObject.class, int.class}));
		TunnelConnection.setOnClose(new TSSHChannelCloseEvent(this, "handleSecChannelTunnelConnClose", new Class[]{TObject.class, TSSHCloseType.class}));
	}

	protected final void handleSecChannelTunnelClose(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		FSecChannelActive = false;
		FSecChannelExitStatus = TunnelConnection.getExitStatus();
		FSecChannelExitSignal = TunnelConnection.getExitSignal();
		FSecChannelExitMessage = TunnelConnection.getExitMessage();
	}

	protected final void handleSecChannelTunnelError(TObject Sender, int Error, TObject Data)
	{
		if (FOnSecondaryChannelError.method.code != null)
			FOnSecondaryChannelError.invoke(this, (TElCustomSSHTunnel) Data, Error);
		FSecChannelActive = false;
		FSecChannelError = Error;
	}

	protected final void handleSecChannelTunnelConnData(TObject Sender, byte[] Buffer)
	{
		byte[] previous = new byte[0];
		byte[] chunk = new byte[0];
		// The tick is recorded on every chunk so idle time is measured from the last data
		// received.
		FSecChannelLastActivityMoment = (int) SBUtils.getTickCount();
		previous = FSecChannelStdOutData;
		chunk = Buffer;
		FSecChannelStdOutData = SBUtils.sbConcatArrays(previous, chunk);
		byte[][] tempVar = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar, 0);
		tempVar[0] = previous;
		SBUtils.releaseArray(tempVar);
		previous = tempVar[0];
	}

	protected final void handleSecChannelTunnelConnExtData(TObject Sender, byte[] Buffer)
	{
		byte[] previous = new byte[0];
		byte[] chunk = new byte[0];
		FSecChannelLastActivityMoment = (int) SBUtils.getTickCount();
		// With FSecChannelRedirectStdErr set, extended data is appended to stdout instead of
		// stderr.
		if (!(FSecChannelRedirectStdErr))
		{
			previous = FSecChannelStdErrData;
			chunk = Buffer;
			FSecChannelStdErrData = SBUtils.sbConcatArrays(previous, chunk);
			byte[][] tempVar_2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar_2, 0);
			tempVar_2[0] = previous;
			SBUtils.releaseArray(tempVar_2);
			previous = tempVar_2[0];
		} else
					{
			previous = FSecChannelStdOutData;
			chunk = Buffer;
			FSecChannelStdOutData = SBUtils.sbConcatArrays(previous, chunk);
			byte[][] tempVar_4 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar_4, 0);
			tempVar_4[0] = previous;
			SBUtils.releaseArray(tempVar_4);
			previous = tempVar_4[0];
		}
	}

	protected final void handleSecChannelTunnelConnError(TObject Sender, int ErrorCode)
	{
		FSecChannelActive = false;
		FSecChannelError = ErrorCode;
	}

	protected final void handleSecChannelTunnelConnClose(TObject Sender, TSSHCloseType CloseType)
	{
		FSecChannelActive = false;
	}

	protected final void doSendKeepAlive(TObject Sender)
	{
		try 
		{
			// Nothing is sent while the client is inactive or has no keep-alive event.
			if ((FKeepInProgressEvent == null) || (!getActive()))
				return;
			// The tick difference is read as unsigned 32 bits, and a keep-alive is sent only once
			// idle time reaches FKeepAlive.
			if ((SBUtils.tickDiff(FLastOpTick, (int) SBUtils.getTickCount()) & 0xFFFFFFFFL) >= FKeepAlive)
			{
				// The one-tick wait only checks that no other keep-alive is running; a busy event
				// skips this round.
				if (FKeepInProgressEvent.waitOne(1))
				{
					FKeepInProgressEvent.reset();
					try 
					{
						// Asking for the absolute path of "." is a short request and reply that
						// keeps the session active.
						requestAbsolutePath(".");
					}
					finally 
					{
						// The event is set again in finally so waitKeepAliveComplete cannot block
						// forever after a failed request.
						FKeepInProgressEvent.set();
					}
				}
			}
		}
		catch(Exception e)
		{
			if ((SBUtils.defaultExceptionHandler(e)))
				throw e;
		}
	}

	protected final void waitKeepAliveComplete()
	{
		FKeepInProgressEvent.waitOne();
	}

	protected final void doProgress(long Total, long Current, TSBBoolean Cancel)
	{
		if (FOnProgress.method.code != null)
			FOnProgress.invoke(this, Total, Current, Cancel);
	}

	protected final void doFileOperation(TSBSftpFileOperation Operation, String RemotePath, String LocalPath, TSBBoolean Skip, TSBBoolean Cancel)
	{
		TElFileOperationEventParams Params = null;
		Params = new TElFileOperationEventParams();
		if (FOnFileOperation.method.code != null)
		{
			FOnFileOperation.invoke(this, Operation, RemotePath, LocalPath, Params);
			(TSBBoolean.assign(Params.Skip)).fpcDeepCopy(Skip);
			(TSBBoolean.assign(Params.Cancel)).fpcDeepCopy(Cancel);
		}
	}

	protected final void doFileOperationResult(TSBSftpFileOperation Operation, String RemotePath, String LocalPath, int ErrorCode, String Comment, 
		TSBBoolean Cancel)
	{
		if (FOnFileOperationResult.method.code != null)
			FOnFileOperationResult.invoke(this, Operation, RemotePath, LocalPath, ErrorCode, Comment, 
				Cancel);
	}

	protected final TElCustomFileSystemAdapter currentFSAdapter()
	{
		TElCustomFileSystemAdapter result = null;
		// A user-supplied adapter takes precedence over the default one.
		if (FFileSystemAdapter != null)
			result = FFileSystemAdapter;
		else
						result = FDefaultFSAdapter;
		return result;
	}

	protected final void tryOpenSFTPConnectionIndirectly()
	{
		int i = 0;
		// With no server executable locations configured this does nothing.
		if (FSFTPServerExecutableLocations.getCount() > 0)
		{
			FCmdTunnel.setRequestTerminal(false);
			FCmdTunnel.setTunnelList(FTunnelList);
			FSFTPClient.setTunnel(FCmdTunnel);
			for (i = 0; i <= FSFTPServerExecutableLocations.getCount() - 1; i++)
			{
				// State is reset for each location so a result from the previous attempt does not
				// end the wait loop.
				FErrorCode = 0;
				FOpened = false;
				FCmdTunnel.setCommand(FSFTPServerExecutableLocations.getString(i));
				FCmdTunnel.open(null);
				while ((!FOpened) && (FErrorCode == 0))
				{
					// If the message loop stops before the channel opens or fails, the attempt is
					// abandoned with an exception.
					if (!doMessageLoop())
					{
						throw new EElSimpleSFTPClientError("Failed to establish SFTP connection", FErrorCode);
					}
				}
				if (FOpened && (FErrorCode == 0))
				{
					// The SFTP session is opened under the shared resource's write lock.
					FSR.waitToWrite();
					try 
					{
						FSFTPClient.open();
					}
					finally 
					{
						FSR.done();
					}
				}
				// Locations are tried in order until the client is active or doTunnelOpenFailed
				// returns false.
				if ((FSFTPClient.getActive()) || (!doTunnelOpenFailed(FCmdTunnel)))
				{
					break;
				}
			}
		}
	}

}
