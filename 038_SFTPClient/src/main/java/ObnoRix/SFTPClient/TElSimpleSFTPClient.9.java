package ObnoRix.SFTPClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.ManualResetEvent;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElTimer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCaseConversion;
import ObnoRix.Base.TSBFileCopyMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;

/**
 * Blocking SFTP client built on FSFTPClient and FClient. Every remote command takes the FSR write
 * lock, records FLastOpTick and runs the synchronous variant, so only one command is in flight at
 * a time.
 */
public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer
{
	protected TElSftpOperation FCurOp;
	protected Object FOpParams;
	protected TElSftpClient FSFTPClient;
	protected TElSSHClient FClient;
	protected TElSSHTunnelList FTunnelList;
	protected TElSubsystemSSHTunnel FTunnel;
	protected TElCommandSSHTunnel FCmdTunnel;
	protected TElSocket FSocket;
	protected TElSocketSettings FSocketSettings;
	protected int FLastOpTick; // set when a command is issued
	protected TElTimer FKeepAliveTimer;
	protected TElSharedResource FSR;
	protected ManualResetEvent FKeepInProgressEvent;
	protected TElStream FExtendedResponseStream;
	protected TElClientSocketBinding FSocketBinding;
	protected TElStringList FWebTunnelRequestHeaders;
	protected TElStringList FWebTunnelResponseHeaders;
	protected TElStringList FSFTPServerExecutableLocations;
	protected TElCustomFileSystemAdapter FDefaultFSAdapter;
	protected TElCustomFileSystemAdapter FFileSystemAdapter;
	protected boolean FKnockedToOpen;
	protected TElPortKnock FPortKnock;
	protected boolean FSocketSilentClose;

	@Override
    public void Destroy()
	{
		// The keep-alive timer is stopped and any running keep-alive is awaited before anything
		// below is freed. Otherwise a tick could run against a half-destroyed object.
		if (FKeepAliveTimer.getEnabled())
		{
			FKeepAliveTimer.setEnabled(false);
			waitKeepAliveComplete();
		}
		{
			{
				// freeAndNil takes a one-element array as a by-reference slot. The slot is copied
				// back so the field ends up null, and Destroy never keeps a reference to a freed
				// object.
				Object[] tempVar =  new Object[1];
				tempVar[0] = FKeepInProgressEvent;
				SBUtils.freeAndNil(tempVar);
				FKeepInProgressEvent = (ManualResetEvent) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FWebTunnelRequestHeaders;
				SBUtils.freeAndNil(tempVar);
				FWebTunnelRequestHeaders = (TElStringList) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FWebTunnelResponseHeaders;
				SBUtils.freeAndNil(tempVar);
				FWebTunnelResponseHeaders = (TElStringList) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FKeepAliveTimer;
				SBUtils.freeAndNil(tempVar);
				FKeepAliveTimer = (TElTimer) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FClient;
				SBUtils.freeAndNil(tempVar);
				FClient = (TElSSHClient) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FTunnelList;
				SBUtils.freeAndNil(tempVar);
				FTunnelList = (TElSSHTunnelList) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FTunnel;
				SBUtils.freeAndNil(tempVar);
				FTunnel = (TElSubsystemSSHTunnel) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FCmdTunnel;
				SBUtils.freeAndNil(tempVar);
				FCmdTunnel = (TElCommandSSHTunnel) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSFTPClient;
				SBUtils.freeAndNil(tempVar);
				FSFTPClient = (TElSftpClient) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSR;
				SBUtils.freeAndNil(tempVar);
				FSR = (TElSharedResource) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FDefaultFSAdapter;
				SBUtils.freeAndNil(tempVar);
				FDefaultFSAdapter = (TElCustomFileSystemAdapter) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FFileSystemAdapter;
				SBUtils.freeAndNil(tempVar);
				FFileSystemAdapter = (TElCustomFileSystemAdapter) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSFTPServerExecutableLocations;
				SBUtils.freeAndNil(tempVar);
				FSFTPServerExecutableLocations = (TElStringList) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSocket;
				SBUtils.freeAndNil(tempVar);
				FSocket = (TElSocket) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSocketBinding;
				SBUtils.freeAndNil(tempVar);
				FSocketBinding = (TElClientSocketBinding) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSocketSettings;
				SBUtils.freeAndNil(tempVar);
				FSocketSettings = (TElSocketSettings) (Object) tempVar[0];
			}
		}
		super.Destroy();
	}

	public final void extensionCmd(String Extension, byte[] DataBuffer, TElStream ResponseStream)
	{
		// waitToWrite serializes this command with every other command. done() sits in finally so
		// the lock is released even when the synchronous call throws.
		FSR.waitToWrite();
		try
		{
			// The caller's stream is exposed only while the command runs. The finally block clears
			// it, so nothing is written into it after this method returns.
			FExtendedResponseStream = ResponseStream;
			// getTickCount is narrowed to int, so the stored tick can wrap. Code that compares
			// against FLastOpTick must allow for wraparound.
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.extensionCmdSync(Extension, DataBuffer);
		}
		finally
		{
    		FExtendedResponseStream = null;
    		FSR.done();
		}
	}

	public final void extensionCmd(String Extension, TElStream ResponseStream)
	{
		FSR.waitToWrite();
		try
		{
			FExtendedResponseStream = ResponseStream;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.extensionCmdSync(Extension);
		}
		finally
		{
			FExtendedResponseStream = null;
			FSR.done();
		}
	}

	public final void block(byte[] Handle, long Offset, long Length, int LockMask)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			// FCurOp records which operation is pending so that result handling can tell what kind
			// of reply it is processing.
			FCurOp = TElSftpOperation.soBlock;
			FSFTPClient.blockSync(Handle, Offset, Length, LockMask);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void unblock(byte[] Handle, long Offset, long Length)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soUnblock;
			FSFTPClient.unblockSync(Handle, Offset, Length);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void sendVendorID(TElSftpVendorIDExtension VendorID)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.sendVendorIDSync(VendorID);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void requestFileHash(String FileName, long StartOffset, long Length, int BlockSize, TElSftpCheckFileReply FileHash)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.requestFileHashSync(FileName, StartOffset, Length, BlockSize);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void requestFileHashByHandle(byte[] Handle, long StartOffset, long Length, int BlockSize, TElSftpCheckFileReply FileHash)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.requestFileHashByHandleSync(Handle, StartOffset, Length, BlockSize);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void queryAvailableSpace(String Path, TElSftpSpaceAvailableReply AvailSpace)
	{
		FSR.waitToWrite();
		try
		{
			// The caller's reply object is kept in FOpParams while the synchronous call runs.
			FOpParams = AvailSpace;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.queryAvailableSpaceSync(Path);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void queryStatVFS(String Path, TElSftpStatVFSReply StatVFS)
	{
		FSR.waitToWrite();
		try
		{
			FOpParams = StatVFS;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.queryStatVFSSync(Path);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void queryHomeDirectory(String Username, TElSftpFileInfo HomeDir)
	{
		FSR.waitToWrite();
		try
		{
			FOpParams = HomeDir;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.queryHomeDirectorySync(Username);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void copyRemoteFile(String Source, String Destination, boolean Overwrite)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.copyRemoteFileSync(Source, Destination, Overwrite);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void copyRemoteData(byte[] ReadFrom, long ReadFromOffset, byte[] WriteTo, long WriteToOffset, long DataLength)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.copyRemoteDataSync(ReadFrom, ReadFromOffset, WriteTo, WriteToOffset, DataLength);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void requestTempFolder(TElSftpFileInfo TempFolder)
	{
		FSR.waitToWrite();
		try
		{
			FOpParams = TempFolder;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.requestTempFolderSync();
		}
		finally
		{
			FSR.done();
		}
	}

	public final void makeTempFolder(TElSftpFileInfo TempFolder)
	{
		FSR.waitToWrite();
		try
		{
			FOpParams = TempFolder;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.makeTempFolderSync();
		}
		finally
		{
			FSR.done();
		}
	}

	public final boolean fileExists(String Path)
	{
		boolean result;
		TElSftpFileAttributes Attrs;
		Attrs = null;
		result = false;
		try
		{
			Attrs = new TElSftpFileAttributes();
			try
			{
				// requestAttributes either succeeds or throws, so reaching the next line means the
				// path exists.
				Attrs.setIncludedAttributes(1);
				requestAttributes(Path, true, Attrs);
				result = true;
			}
			finally
			{
				{
					// Attrs is freed in finally, before the catch block runs, so it is released on
					// both the success and the error path.
					Object[] tempVar =  new Object[1];
					tempVar[0] = Attrs;
					SBUtils.freeAndNil(tempVar);
					Attrs = (TElSftpFileAttributes) (Object) tempVar[0];
				}
			}
		}
		catch (EElSFTPError e)
		{
			// Only error code 2 maps to false. Any other SFTP error, and any non-SFTP exception,
			// propagates to the caller.
			if (((EObnoRixError)e).getErrorCode() == 2)
			{
				result = false;
			}
			else
			{
				throw e;
			}
		}
		return result;
	}

	public final long getFileSize(String Path)
	{
		long result;
		TElSftpFileAttributes Attrs;
		Attrs = null;
		result = 0L;
		try
		{
			Attrs = new TElSftpFileAttributes();
			try
			{
				Attrs.setIncludedAttributes(1);
				requestAttributes(Path, true, Attrs);
				// Size comes from the attributes the server returned for this path.
				result = Attrs.getSize();
			}
			finally
			{
				{
					Object[] tempVar =  new Object[1];
					tempVar[0] = Attrs;
					SBUtils.freeAndNil(tempVar);
					Attrs = (TElSftpFileAttributes) (Object) tempVar[0];
				}
			}
		}
		catch (EElSFTPError e)
		{
			// Error code 2 yields -1. Callers must not read -1 as an empty file, because an
			// existing empty file returns 0.
			if (((EObnoRixError)e).getErrorCode() == 2)
			{
				result = -1;
			}
			else
			{
				throw e;
			}
		}
		return result;
	}

	public final boolean dirExists(String Path)
	{
		String WorkPath;
		boolean result;
		TElSftpFileAttributes Attrs;
		Attrs = null;
		WorkPath = "";
		result = false;
		// A trailing slash is dropped before the attribute request. For example, "data/" (length
		// 4) becomes the three-character "data". Only one slash is removed.
		if (!SBStrUtils.stringEndsWith(Path, "/"))
		{
			WorkPath = Path;
		}
		else
		{
			WorkPath = SBStrUtils.stringSubstring(Path, 1, ((Path == null) ?  0 : Path.length()) - 1);
		}
		// Attrs is created outside the try, so a failure in the constructor is not caught as a
		// missing directory.
		Attrs = new TElSftpFileAttributes();
		try
		{
			try
			{
				// Unlike fileExists and getFileSize, this request passes 0 as the
				// included-attributes value.
				Attrs.setIncludedAttributes(0);
				requestAttributes(WorkPath, true, Attrs);
				result = true;
			}
			finally
			{
				{
					Object[] tempVar =  new Object[1];
					tempVar[0] = Attrs;
					SBUtils.freeAndNil(tempVar);
					Attrs = (TElSftpFileAttributes) (Object) tempVar[0];
				}
			}
		}
		catch (EElSFTPError e)
		{
			// Both error code 2 and error code 10 map to false here. Every other error is
			// rethrown.
			if ((((EObnoRixError)e).getErrorCode() == 2) || (((EObnoRixError)e).getErrorCode() == 10))
			{
				result = false;
			}
			else
			{
				throw e;
			}
		}
		return result;
	}

	public final void interrupt()
	{
		// interrupt does not take the FSR lock, so it can close the socket while another thread is
		// blocked inside a command. The close is forced with true.
		if (getUseInternalSocket())
		{
			if (FSocket.getState() >= 4)
			{
				FSocket.close(true);
			}
		}
	}

	public final void close(boolean Silent)
	{
		// Each shutdown step is wrapped on its own, so a failure in one step does not skip the
		// later steps unless defaultExceptionHandler asks to rethrow.
		try
		{
			if (((TElSSHClass) FClient).getActive())
			{
				// The silent flag is set only while FClient.close runs and is reset in finally,
				// even if close throws.
				FSocketSilentClose = Silent;
				try
				{
					FClient.close(Silent);
				}
				finally
				{
					FSocketSilentClose = false;
				}
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
		}
		// The timer is disabled after the SSH session closes, so no keep-alive is started on the
		// closed connection from here on.
		try
		{
			if (FKeepAliveTimer.getEnabled())
			{
				FKeepAliveTimer.setEnabled(false);
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
		}
		if (getUseInternalSocket())
		{
			if (FSocket.getState() >= 4)
			{
				FSocket.close(Silent);
			}
		}
		// The closing knock sequence is sent only if the connection was opened by knocking and a
		// knocker is still set. The flag is cleared either way, so a second close does not knock
		// again.
		if (FKnockedToOpen && (FPortKnock != null))
		{
			FPortKnock.knock(FSocket.getAddress(), true);
		}
		FKnockedToOpen = false;
		// This wait happens last, after the socket is closed, so a keep-alive blocked on the
		// connection can finish.
		waitKeepAliveComplete();
	}

	public final void closeHandle(byte[] Handle)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			// Unlike most commands here, this one leaves FCurOp unchanged.
			FSFTPClient.closeHandleSync(Handle);
		}
		finally
		{
			FSR.done();
		}
	}

	public final byte[] createFile(String Filename)
	{
		byte[] result;
		// The empty array is only a placeholder. If the synchronous call throws, the exception
		// propagates and this value is never returned.
		result = new byte[0];
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			result = FSFTPClient.createFileSync(Filename);
		}
		finally
		{
			FSR.done();
		}
		return result;
	}

	public final void createSymLink(String LinkPath, String TargetPath)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.createSymLinkSync(LinkPath, TargetPath);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void createHardLink(String LinkPath, String TargetPath)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.createHardLinkSync(LinkPath, TargetPath);
		}
		finally
		{
			FSR.done();
		}
	}

	/**
	 * Downloads files from a remote folder to a local one.
	 * @param RemotePath Remote folder
	 * @param RemoteMask Mask of the remote files
	 * @param LocalPath Local folder
	 * @param Mode Transfer mode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be downloaded too.
	 */
	public final void downloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{
		downloadFiles(RemotePath, RemoteMask, LocalPath, Mode, TSBFileCopyMode.fcmCopy, CaseSensitive, CaseConversion, Recursive);
	}

	/**
	 * Downloads files from a remote folder to a local one.
	 * @param RemotePath Remote folder
	 * @param RemoteMask Mask of the remote files
	 * @param LocalPath Local folder
	 * @param Mode Transfer mode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be downloaded too.
	 * @param DeleteFiles Delete files on remote system after download
	 */
	public final void downloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive, boolean DeleteFiles)
	{
		TSBFileCopyMode CopyMode;
		CopyMode = TSBFileCopyMode.fcmCopy;
		// DeleteFiles only selects the copy mode. true means fcmCopyAndDeleteOnCompletion, and
		// false means a plain copy.
		if (!DeleteFiles)
		{
			CopyMode = TSBFileCopyMode.fcmCopy;
		}
		else
		{
			CopyMode = TSBFileCopyMode.fcmCopyAndDeleteOnCompletion;
		}
		downloadFiles(RemotePath, RemoteMask, LocalPath, Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
	}

	/**
	 * Downloads files from a remote folder to a local one.
	 * @param RemotePath Remote folder
	 * @param RemoteMask Mask of the remote files
	 * @param LocalPath Local folder
	 * @param Mode Transfer mode
	 * @param CopyMode Copy mode. @see TSBFileCopyMode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be downloaded too.
	 */
	public final void downloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{
		// A cancellation raised inside the recursive walk is swallowed, so a cancelled download
		// returns normally. Files already transferred stay in place.
		try
		{
			recursiveDownloadFiles(RemotePath, RemoteMask, LocalPath, Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
		}
		catch (EElInternalMultipleFileOperationCancellationException e)
		{
			// a cancelled operation ends quietly
		}
		catch (Exception e)
		{
			// Any other exception is rethrown unchanged.
			throw e;
		}
	}

	/**
	 * Uploads file(s) to the remote server.
	 * @param LocalPath Local folder
	 * @param LocalMask Mask of the local files
	 * @param RemotePath Remote folder
	 * @param Mode Transfer mode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be uploaded too
	 */
	public final void uploadFiles(String LocalPath, String LocalMask, String RemotePath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{
		uploadFiles(LocalPath, LocalMask, RemotePath, Mode, TSBFileCopyMode.fcmCopy, CaseSensitive, CaseConversion, Recursive);
	}

	/**
	 * Uploads file(s) to the remote server.
	 * @param LocalPath Local folder
	 * @param LocalMask Mask of the local files
	 * @param RemotePath Remote folder
	 * @param Mode Transfer mode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be uploaded too
	 * @param DeleteFiles Delete local files after they are uploaded
	 */
	public final void uploadFiles(String LocalPath, String LocalMask, String RemotePath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive, boolean DeleteFiles)
	{
		TSBFileCopyMode CopyMode;
		CopyMode = TSBFileCopyMode.fcmCopy;
		// Same mapping as in downloadFiles. With true, local files are deleted once their upload
		// completes.
		if (!DeleteFiles)
		{
			CopyMode = TSBFileCopyMode.fcmCopy;
		}
		else
		{
			CopyMode = TSBFileCopyMode.fcmCopyAndDeleteOnCompletion;
		}
		uploadFiles(LocalPath, LocalMask, RemotePath, Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
	}

}
