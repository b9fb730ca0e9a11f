package ObnoRix.SFTPClient;
import ObnoRix.Base.EElOperationCancelledError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import org.freepascal.rtl.system;

/**
 * Download state sits in instance fields (FDownloading, FDownloadStream, FCurrDownloadOffset,
 * FTotalDownloadSize), so one instance carries only one download at a time.
 */
public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {

	protected TElSftpOperation FCurOp;
	protected int FErrorCode;
	protected TElSftpClient FSFTPClient;
	protected TElSocket FSocket;
	protected TElSharedResource FSR;
	protected boolean FDownloading;
	protected TElStream FDownloadStream;
	protected long FTotalDownloadSize;
	protected long FCurrDownloadOffset;
	protected boolean FASCIIMode;
	protected boolean FTreatZeroSizeAsUndefined;
	protected boolean FDeleteFailedDownloads;

	/**
	 * True only when DirName is a prefix of the entry's path; a position of 1 from stringIndexOf
	 * is the only accepted result.
	 */
	public static final boolean $uploadFiles$1070$elementBelongsToSubtree($SBSimpleSftp$$_fpc_nestedvars$260 parentFp, TElVFSEntryInformation Entry, String DirName)
	{
		String EntryPath = "";
		boolean result = false;
		EntryPath = Entry.getFullName();
		// directory entries get a trailing separator before being matched against DirName
		if ((Entry.getFileType().fpcOrdinal())==2)
		{
			if (((!(SBStrUtils.stringEndsWith(Entry.getFullName(), system.fpc_uchar_to_unicodestr(parentFp.FSAdapter.getPathSeparator())))) && (!(SBStrUtils.stringEndsWith(Entry.getFullName(), system.fpc_uchar_to_unicodestr(parentFp.FSAdapter.getPathSeparator2()))))))
			{
				String[] pathHolder = new String[1];
				system.fpc_initialize_array_unicodestring(pathHolder, 0);
				String[] pathRef = pathHolder;
				pathRef[0] = EntryPath;
				system.fpc_unicodestr_concat(pathRef, EntryPath, system.fpc_uchar_to_unicodestr(parentFp.FSAdapter.getPathSeparator()));
				EntryPath = pathRef[0];
			}
		}
		if ((SBStrUtils.stringIndexOf(EntryPath, DirName))!=1)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * Same prefix test as elementBelongsToSubtree, but the name is matched as given, with no
	 * separator appended.
	 */
	public static final boolean $uploadFiles$1070$directoryElementBelongsToSubtree($SBSimpleSftp$$_fpc_nestedvars$260 parentFp, String EntryName, String DirName)
	{
		boolean result = false;
		if ((SBStrUtils.stringIndexOf(EntryName, DirName))!=1)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final void downloadFile(String RemoteFileName, String LocalFileName)
	{
		downloadFile(RemoteFileName, LocalFileName, TSBFileTransferMode.ftmOverwrite);
	}

	/**
	 * When SuppressAdditionalOperations is false this is the plain overwrite download; when true
	 * it opens the local file itself and streams into it.
	 */
	public final void downloadFile(String RemoteFileName, String LocalFileName, boolean SuppressAdditionalOperations)
	{
		TSBBoolean Skip = new TSBBoolean();
		TSBBoolean Cancel = new TSBBoolean();
		String DestFolder = "";
		TElStream Stream = null;
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream SRef = null;
		long Received = 0L;
		if (!SuppressAdditionalOperations)
		{
			downloadFile(RemoteFileName, LocalFileName, TSBFileTransferMode.ftmOverwrite);
		}
		else
		{
			FSAdapter = currentFSAdapter();
			FErrorCode = 0;
			DestFolder = SBStrUtils.sbExtractFilePath(SBStrUtils.expandFileName(LocalFileName));
			if (FSAdapter.directoryExists(DestFolder))
			{
			}
			else
			{
				TSBBoolean.assign(false).fpcDeepCopy(Skip);
				TSBBoolean.assign(false).fpcDeepCopy(Cancel);
				// A skipped or cancelled folder creation ends the call quietly, without
				// downloading or raising.
				conditionallyCreateLocalDirectory(DestFolder, FSAdapter, Skip, Cancel);
				if (((TSBBoolean.assign(Skip)) || (TSBBoolean.assign(Cancel))))
				{
					return;
				}
			}
			SRef = new TElVFSOutputFileStream();
			errcode = FSAdapter.getFileStream(LocalFileName, 4, TSBFileShareMode.ssmDenyWrite, SRef);
			Stream = SRef.Stream;
			if (errcode==0)
			{
			}
			else
			{
				SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, LocalFileName);
			}
			// The finally block always replaces -1 with the real stream position, so the delete
			// check below sees the bytes actually written.
			Received = -1L;
			try
			{
				try
				{
					downloadStream(RemoteFileName, Stream, SuppressAdditionalOperations);
				}
				finally
				{
					// The position is taken before the stream is freed, because it can no longer
					// be queried afterwards.
					Received = Stream.getPosition();
					Object[] holder = new Object[1];
					holder[0] = Stream;
					SBUtils.freeAndNil(holder);
					Stream = (TElStream)holder[0];
				}
			}
			catch (Exception e)
			{
				// Only a local file that received nothing is deleted; a partly written file is
				// kept and the error still propagates.
				if ((FDeleteFailedDownloads) && (Received==0L))
				{
					FSAdapter.fileDelete(LocalFileName);
				}
				throw e;
			}
		}
	}

	public final void uploadFile(String LocalFileName, String RemoteFileName)
	{
		uploadFile(LocalFileName, RemoteFileName, TSBFileTransferMode.ftmOverwrite);
	}

	/**
	 * Mirrors downloadFile: false means a plain overwrite upload, true means the local file is
	 * opened here and uploadStream runs with suppression on.
	 */
	public final void uploadFile(String LocalFileName, String RemoteFileName, boolean SuppressAdditionalOperations)
	{
		TElStream Stream = null;
		int ErrCode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream SRef = null;
		if (!SuppressAdditionalOperations)
		{
			uploadFile(LocalFileName, RemoteFileName, TSBFileTransferMode.ftmOverwrite);
		}
		else
		{
			FSAdapter = currentFSAdapter();
			SRef = new TElVFSOutputFileStream();
			FErrorCode = 0;
			ErrCode = FSAdapter.getFileStream(LocalFileName, 1, TSBFileShareMode.ssmDenyWrite, SRef);
			Stream = SRef.Stream;
			if (ErrCode==0)
			{
			}
			else
			{
				SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, ErrCode, LocalFileName);
			}
			try
			{
				uploadStream(Stream, RemoteFileName, SuppressAdditionalOperations);
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = Stream;
				SBUtils.freeAndNil(holder);
				Stream = (TElStream)holder[0];
			}
		}
	}

	public final void downloadFile(String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode)
	{
		downloadFile(RemoteFileName, LocalFileName, Mode, -1L);
	}

	public final void uploadFile(String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode)
	{
		uploadFile(LocalFileName, RemoteFileName, Mode, -1L);
	}

	public final void downloadFile(String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode, long RestartFrom)
	{
		internalDownloadFile(RemoteFileName, LocalFileName, Mode, RestartFrom, false);
	}

	public final void uploadFile(String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom)
	{
		internalUploadFile(LocalFileName, RemoteFileName, Mode, RestartFrom, false);
	}

	public final void downloadStream(String RemoteFileName, TElStream LocalStream, TSBFileTransferMode Mode)
	{
		downloadStream(RemoteFileName, LocalStream, Mode, -1L);
	}

	/**
	 * The remote size is requested first; size is recorded only when the size attribute comes back
	 * and is positive, or zero is not treated as undefined.
	 */
	public final void downloadStream(String RemoteFileName, TElStream LocalStream, TSBFileTransferMode Mode, long RestartFrom)
	{
		TSBBoolean Cancel = new TSBBoolean();
		byte[] Handle = new byte[0];
		TElSftpFileAttributes Attrs = null;
		long Offset = 0L;
		long FileSize = 0L;
		int OldPipelineLength = 0;
		boolean OldAutoAdjust = false;
		int TextFlag = 0;
		boolean Process = false;
		long ReqSize = 0L;
		int Sz = 0;
		boolean SizeObtained = false;
		Handle = SBUtils.emptyArray();
		Offset = 0L;
		Process = true;
		FileSize = -1L;
		SizeObtained = false;
		try
		{
			Attrs = new TElSftpFileAttributes();
			try
			{
				Attrs.setIncludedAttributes(1);
				requestAttributes(RemoteFileName, true, Attrs);
				if (((Attrs.getIncludedAttributes()) & 1)==1)
				{
					if (((Attrs.getSize())>0L) || (!(FTreatZeroSizeAsUndefined)))
					{
						FileSize = Attrs.getSize();
						SizeObtained = true;
					}
				}
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = Attrs;
				SBUtils.freeAndNil(holder);
				Attrs = (TElSftpFileAttributes)holder[0];
			}
		}
		catch (Exception e)
		{
			// Errors from the attribute request are dropped unless defaultExceptionHandler asks
			// for a rethrow; the size then stays unknown (-1).
			if (!(SBUtils.defaultExceptionHandler(e)))
			{
			}
			else
			{
				throw e;
			}
		}
		if (!(SizeObtained))
		{
			FTotalDownloadSize = -1L;
		}
		else
		{
			FTotalDownloadSize = FileSize;
		}
		FErrorCode = 0;
		if (!(FASCIIMode))
		{
			TextFlag = 0;
		}
		else
		{
			TextFlag = 64;
		}
		// Mode ordinal 3 is resume (see message); it is refused in ASCII mode before anything is
		// opened.
		if (((Mode.fpcOrdinal())==3) && (TextFlag!=0))
		{
			throw new EElSimpleSFTPClientError("Resume is not available with ASCII transfers");
		}
		// Ordinal 2 only moves the local write position to the end; remote reading still starts at
		// offset 0.
		if ((Mode.fpcOrdinal())==2)
		{
			LocalStream.seek(0L, TSBSeekOrigin.soFromEnd);
		}
		else
		{
			if ((Mode.fpcOrdinal())==3)
			{
				// RestartFrom -1 means resume from the current local length. An explicit offset
				// past the local length fails, e.g. local 1000 bytes with RestartFrom 1500.
				if (RestartFrom==-1L)
				{
					Offset = LocalStream.getLength();
				}
				else
				{
					Offset = RestartFrom;
				}
				if ((LocalStream.getLength())<Offset)
				{
					throw new EElSimpleSFTPClientError("Resume offset is too large");
				}
				if (RestartFrom==-1L)
				{
					LocalStream.seek(0L, TSBSeekOrigin.soFromEnd);
				}
				else
				{
					LocalStream.seek(RestartFrom, TSBSeekOrigin.soFromBeginning);
				}
				if (!(SizeObtained))
				{
					Process = true;
				}
				else
				{
					// If the remote size is known and not beyond the offset, nothing is opened or
					// read, e.g. remote 1000 with offset 1000.
					if ((FileSize)<=Offset)
					{
						Process = false;
					}
					else
					{
						Process = true;
					}
				}
			}
		}
		if (Process)
		{
			Handle = openFile(RemoteFileName, (1 | TextFlag), null);
			// Binary downloads of known size keep the current pipeline settings; all others force
			// pipeline length 1 with auto-adjust off. The restore at the end uses the same
			// condition.
			if ((!(FASCIIMode)) && (SizeObtained))
			{
				OldPipelineLength = 1;
				OldAutoAdjust = getAutoAdjustTransferBlock();
			}
			else
			{
				OldPipelineLength = getPipelineLength();
				OldAutoAdjust = getAutoAdjustTransferBlock();
				setPipelineLength(1);
				setAutoAdjustTransferBlock(false);
			}
			try
			{
				FDownloading = true;
				FDownloadStream = LocalStream;
				FCurrDownloadOffset = Offset;
				// An empty handle skips reading, but the finally block below still runs.
				if ((Handle != null ? Handle.length : 0)==0)
				{
				}
				else
				{
					TSBBoolean.assign(false).fpcDeepCopy(Cancel);
					// Progress is reported once before reading, with total -1 when the size is
					// unknown; cancelling there raises.
					doProgress(FTotalDownloadSize, 0L, Cancel);
					if (TSBBoolean.assign(Cancel))
					{
						throw new EElOperationCancelledError("Synchronous operation has been cancelled");
					}
					FCurOp = TElSftpOperation.soRead;
					if ((TextFlag)!=64)
					{
						if (!(SizeObtained))
						{
							// Unknown size: read 65535-byte requests until one returns 0,
							// advancing by the count returned.
							do
							{
								ReqSize = 65535L;
								// Every request holds FSR for writing; done() is in finally so the
								// resource is released even if the read throws.
								FSR.waitToWrite();
								try
								{
									FCurOp = TElSftpOperation.soRead;
									Sz = FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
								}
								finally
								{
									FSR.done();
								}
								Offset += Sz;
								FCurrDownloadOffset = Offset;
							}
							while (!((Sz)==0));
						}
						else
						{
							// Known size: requests of at most 33554432 bytes, advancing by the
							// amount requested. For example, 50,000,000 bytes takes 33,554,432
							// then 16,445,568.
							while ((FileSize)>(long)(0))
							{
								ReqSize = SBUtils.min(FileSize, 33554432L);
								FSR.waitToWrite();
								try
								{
									FCurOp = TElSftpOperation.soRead;
									FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
								}
								finally
								{
									FSR.done();
								}
								Offset += ReqSize;
								FileSize -= ReqSize;
								FCurrDownloadOffset = Offset;
							}
						}
					}
					else
					{
						do
						{
							ReqSize = 32768L;
							FSR.waitToWrite();
							try
							{
								FCurOp = TElSftpOperation.soRead;
								Sz = FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
							}
							finally
							{
								FSR.done();
							}
							// ASCII reads advance by getLastReadCount, not by Sz; the loop still
							// ends when Sz is 0.
							Offset += FSFTPClient.getLastReadCount();
							FileSize -= FSFTPClient.getLastReadCount();
							FCurrDownloadOffset = Offset;
						}
						while (!((Sz)==0));
					}
				}
			}
			finally
			{
				FDownloading = false;
				if ((FASCIIMode) || (!(SizeObtained)))
				{
					setPipelineLength(OldPipelineLength);
					setAutoAdjustTransferBlock(OldAutoAdjust);
				}
				// The handle is closed only while active, and with the internal socket only when
				// its state is 4.
				if ((getActive()) && ((!(getUseInternalSocket())) || ((getUseInternalSocket()) && ((FSocket.getState())==4))))
				{
					closeHandle(Handle);
				}
			}
		}
	}

	/**
	 * This overload never queries attributes, so SizeObtained stays false: pipeline 1, 65535-byte
	 * reads until 0, and progress total -1.
	 */
	public final void downloadStream(String RemoteFileName, TElStream LocalStream, boolean SuppressAdditionalOperations)
	{
		TSBBoolean Cancel = new TSBBoolean();
		byte[] Handle = new byte[0];
		long Offset = 0L;
		long FileSize = 0L;
		int OldPipelineLength = 0;
		boolean OldAutoAdjust = false;
		int TextFlag = 0;
		long ReqSize = 0L;
		int Sz = 0;
		boolean SizeObtained = false;
		Handle = SBUtils.emptyArray();
		if (!SuppressAdditionalOperations)
		{
			downloadStream(RemoteFileName, LocalStream, TSBFileTransferMode.ftmOverwrite, -1L);
		}
		else
		{
			Offset = 0L;
			FileSize = -1L;
			SizeObtained = false;
			FTotalDownloadSize = -1L;
			FErrorCode = 0;
			if (!(FASCIIMode))
			{
				TextFlag = 0;
			}
			else
			{
				TextFlag = 64;
			}
			Handle = openFile(RemoteFileName, (1 | TextFlag), null);
			// Always false here, since SizeObtained is never set, so the pipeline settings are
			// always forced and later restored.
			if ((!(FASCIIMode)) && (SizeObtained))
			{
				OldPipelineLength = 1;
				OldAutoAdjust = getAutoAdjustTransferBlock();
			}
			else
			{
				OldPipelineLength = getPipelineLength();
				OldAutoAdjust = getAutoAdjustTransferBlock();
				setPipelineLength(1);
				setAutoAdjustTransferBlock(false);
			}
			try
			{
				FDownloading = true;
				FDownloadStream = LocalStream;
				FCurrDownloadOffset = Offset;
				if ((Handle != null ? Handle.length : 0)==0)
				{
				}
				else
				{
					TSBBoolean.assign(false).fpcDeepCopy(Cancel);
					doProgress(FTotalDownloadSize, 0L, Cancel);
					if (TSBBoolean.assign(Cancel))
					{
						throw new EElOperationCancelledError("Synchronous operation has been cancelled");
					}
					FCurOp = TElSftpOperation.soRead;
					if ((TextFlag)!=64)
					{
						if (!(SizeObtained))
						{
							do
							{
								ReqSize = 65535L;
								FSR.waitToWrite();
								try
								{
									FCurOp = TElSftpOperation.soRead;
									Sz = FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
								}
								finally
								{
									FSR.done();
								}
								Offset += Sz;
								FCurrDownloadOffset = Offset;
							}
							while (!((Sz)==0));
						}
						else
						{
							while ((FileSize)>(long)(0))
							{
								ReqSize = SBUtils.min(FileSize, 33554432L);
								FSR.waitToWrite();
								try
								{
									FCurOp = TElSftpOperation.soRead;
									FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
								}
								finally
								{
									FSR.done();
								}
								Offset += ReqSize;
								FileSize -= ReqSize;
								FCurrDownloadOffset = Offset;
							}
						}
					}
					else
					{
						do
						{
							ReqSize = 32768L;
							FSR.waitToWrite();
							try
							{
								FCurOp = TElSftpOperation.soRead;
								Sz = FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
							}
							finally
							{
								FSR.done();
							}
							Offset += FSFTPClient.getLastReadCount();
							FileSize -= FSFTPClient.getLastReadCount();
							FCurrDownloadOffset = Offset;
						}
						while (!((Sz)==0));
					}
				}
			}
			finally
			{
				FDownloading = false;
				if ((FASCIIMode) || (!(SizeObtained)))
				{
					setPipelineLength(OldPipelineLength);
					setAutoAdjustTransferBlock(OldAutoAdjust);
				}
				if ((getActive()) && ((!(getUseInternalSocket())) || ((getUseInternalSocket()) && ((FSocket.getState())==4))))
				{
					closeHandle(Handle);
				}
			}
		}
	}

	public final void uploadStream(TElStream LocalStream, String RemoteFileName, TSBFileTransferMode Mode)
	{
		uploadStream(LocalStream, RemoteFileName, Mode, -1L);
	}

	public final void uploadStream(TElStream LocalStream, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom)
	{
		internalUploadStream(LocalStream, RemoteFileName, Mode, RestartFrom, false);
	}

}
