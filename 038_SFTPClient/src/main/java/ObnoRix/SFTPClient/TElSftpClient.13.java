package ObnoRix.SFTPClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TSBSftpAbsolutePathEvent;
import ObnoRix.SFTPCommon.TSBSftpAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpDataEvent;
import ObnoRix.SFTPCommon.TSBSftpDirectoryListingEvent;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpFileAttributesEvent;
import ObnoRix.SFTPCommon.TSBSftpFileHashEvent;
import ObnoRix.SFTPCommon.TSBSftpFileOpenEvent;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpNameEvent;
import ObnoRix.SFTPCommon.TSBSftpStatvfsEvent;
import ObnoRix.SFTPCommon.TSBSftpSuccessEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferCompletedEvent;
import ObnoRix.SFTPCommon.TSBSftpVersionSelectEvent;

/**
 * SFTP client state: event handlers, transfer settings and the outcome of the last synchronous
 * call. Each *Sync method wraps a boolean call; it works only in synchronous mode and turns a
 * false result into an EElSFTPError.
 */
public class TElSftpClient extends TSBBaseObject
{
	protected TNotifyEvent FOnOpenConnection;

	protected TSBSftpFileOpenEvent FOnOpenFile;

	protected TSBSftpErrorEvent FOnError;

	protected TSBSftpSuccessEvent FOnSuccess;

	protected TSBSftpDirectoryListingEvent FOnDirectoryListing;

	protected TSBSftpFileAttributesEvent FOnFileAttributes;

	protected TSBSftpDataEvent FOnData;

	protected TSBSftpAbsolutePathEvent FOnAbsolutePath;

	protected TNotifyEvent FOnCloseConnection;

	protected TSBSftpMessageLoopEvent FMessageLoop;

	protected TSBSftpVersionSelectEvent FOnVersionSelect;

	protected TSBSftpAvailableSpaceEvent FOnAvailableSpace;

	protected TSBSftpNameEvent FOnName;

	protected TSBSftpTransferCompletedEvent FOnTransferCompleted;

	protected TSBProgressEvent FOnProgress;

	protected TSBSftpBlockTransferPreparedEvent FOnBlockTransferPrepared;

	protected TSBSftpStatvfsEvent FOnStatVFS;

	protected byte[] FNewLineConvention;

	protected byte[] FLocalNewLineConvention;

	protected TSBSftpDataEvent FOnExtendedReply;

	protected TSBSftpFileHashEvent FOnFileHash;

	protected short FVersions;

	protected short FVersion;

	protected int FSftpBufferSize;

	protected boolean FUseUTF8;

	protected boolean FUseUTF8OnV3;

	protected String FRemoteCharset;

	protected TElSftpExtendedProperties FExtendedProperties;

	protected int FUploadBlockSize;

	protected int FDownloadBlockSize;

	protected int FPipelineLength;

	protected boolean FAutoAdjustTransferBlock;

	protected boolean FSBB3Compatible;

	protected TSBOperationErrorHandling FOperationErrorHandling;

	protected boolean FSynchronousMode;

	protected String FLastSyncComment;

	protected int FLastSyncError;

	protected int FLastReadCount;

	public final void copyRemoteDataSync(byte[] readFrom, long readFromOffset, byte[] writeTo, long writeToOffset, long dataLength)
	{
		// The mode is checked before the request is made, so nothing is sent when the client is
		// not synchronous. That case is reported with error code -1.
		if (!getSynchronousMode())
			throw rethrow$(new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte)0));
		// The error code is cleared first so a failure that sets no code reports 0, not the code
		// from an earlier call. FLastSyncComment is not cleared and keeps whatever value it last
		// had.
		FLastSyncError = 0;
		// On false, the exception carries FLastSyncError and FLastSyncComment as they stand after
		// the call.
		if (!copyRemoteData(readFrom, readFromOffset, writeTo, writeToOffset, dataLength))
			throw rethrow$(new EElSFTPError(FLastSyncError, FLastSyncComment, (byte)0));
	}

	public final boolean requestTempFolder()
	{
		int i = 0;
		// This extension takes no arguments, so the payload is an empty array. The result is
		// passed straight back to the caller.
		boolean result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_GET_TEMP_FOLDER), SBUtils.emptyArray());
		return result;
	}

	public final void requestTempFolderSync()
	{
		if (!getSynchronousMode())
			throw rethrow$(new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte)0));
		FLastSyncError = 0;
		// Same pattern as copyRemoteDataSync: a false result becomes an EElSFTPError built from
		// the last sync error and comment.
		if (!requestTempFolder())
			throw rethrow$(new EElSFTPError(FLastSyncError, FLastSyncComment, (byte)0));
	}

	public final boolean makeTempFolder()
	{
		int i = 0;
		// Sent with an empty payload, like requestTempFolder; only the extension name differs.
		boolean result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_MAKE_TEMP_FOLDER), SBUtils.emptyArray());
		return result;
	}

	public final void makeTempFolderSync()
	{
		if (!getSynchronousMode())
			throw rethrow$(new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte)0));
		FLastSyncError = 0;
		// A false result from makeTempFolder is raised as an EElSFTPError carrying the last sync
		// code and comment.
		if (!makeTempFolder())
			throw rethrow$(new EElSFTPError(FLastSyncError, FLastSyncComment, (byte)0));
	}

	public short getVersion()
	{
		short result = 0;
		result = FVersion;
		return result;
	}

	public byte[] getNewLineConvention()
	{
		byte[] result = new byte[0];
		// The empty array is discarded. The field's own array is returned, not a copy, so changes
		// to it change the client's state, and a null field yields null.
		result = FNewLineConvention;
		return result;
	}

	public byte[] getLocalNewLineConvention()
	{
		byte[] result = new byte[0];
		result = FLocalNewLineConvention;
		return result;
	}

	public void setLocalNewLineConvention(byte[] __fpc_newval__)
	{
		// The caller's array is stored by reference. Changing that array later also changes this
		// setting.
		FLocalNewLineConvention = __fpc_newval__;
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

	public void setSBB3Compatible(boolean __fpc_newval__)
	{
		FSBB3Compatible = __fpc_newval__;
	}

	public TSBSftpMessageLoopEvent getMessageLoop()
	{
		TSBSftpMessageLoopEvent result = new TSBSftpMessageLoopEvent();
		// Throws NullPointerException if FMessageLoop is null. There is no matching setter here.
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

	public void setUseUTF8(boolean __fpc_newval__)
	{
		FUseUTF8 = __fpc_newval__;
	}

	public boolean getUseUTF8OnV3()
	{
		boolean result = false;
		result = FUseUTF8OnV3;
		return result;
	}

	public void setUseUTF8OnV3(boolean __fpc_newval__)
	{
		FUseUTF8OnV3 = __fpc_newval__;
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

	public void setVersions(short __fpc_newval__)
	{
		FVersions = __fpc_newval__;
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

	public void setUploadBlockSize(int __fpc_newval__)
	{
		FUploadBlockSize = __fpc_newval__;
	}

	public int getDownloadBlockSize()
	{
		int result = 0;
		result = FDownloadBlockSize;
		return result;
	}

	public void setDownloadBlockSize(int __fpc_newval__)
	{
		FDownloadBlockSize = __fpc_newval__;
	}

	public int getPipelineLength()
	{
		int result = 0;
		result = FPipelineLength;
		return result;
	}

	public void setPipelineLength(int __fpc_newval__)
	{
		FPipelineLength = __fpc_newval__;
	}

	public boolean getAutoAdjustTransferBlock()
	{
		boolean result = false;
		result = FAutoAdjustTransferBlock;
		return result;
	}

	public void setAutoAdjustTransferBlock(boolean __fpc_newval__)
	{
		FAutoAdjustTransferBlock = __fpc_newval__;
	}

	public TSBOperationErrorHandling getOperationErrorHandling()
	{
		TSBOperationErrorHandling result = TSBOperationErrorHandling.oehTryAllItems;
		// The oehTryAllItems default is always overwritten, so a null field yields null rather
		// than that value.
		result = FOperationErrorHandling;
		return result;
	}

	public void setOperationErrorHandling(TSBOperationErrorHandling __fpc_newval__)
	{
		FOperationErrorHandling = __fpc_newval__;
	}

	public TNotifyEvent getOnOpenConnection()
	{
		TNotifyEvent result = new TNotifyEvent();
		// The getter builds a new event object and has fpcDeepCopy fill it from the field. The
		// field object itself is never handed out, and a null field throws NullPointerException.
		// All event getters below follow this pattern.
		FOnOpenConnection.fpcDeepCopy(result);
		return result;
	}

	public void setOnOpenConnection(TNotifyEvent __fpc_newval__)
	{
		// The setter fills the existing field object from the argument instead of replacing the
		// reference. The field is never reassigned, and a null argument throws
		// NullPointerException because the call is made on it. All event setters below follow this
		// pattern.
		__fpc_newval__.fpcDeepCopy(FOnOpenConnection);
	}

	public TNotifyEvent getOnCloseConnection()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnCloseConnection.fpcDeepCopy(result);
		return result;
	}

	public void setOnCloseConnection(TNotifyEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnCloseConnection);
	}

	public TSBSftpFileOpenEvent getOnOpenFile()
	{
		TSBSftpFileOpenEvent result = new TSBSftpFileOpenEvent();
		FOnOpenFile.fpcDeepCopy(result);
		return result;
	}

	public void setOnOpenFile(TSBSftpFileOpenEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnOpenFile);
	}

	public TSBSftpErrorEvent getOnError()
	{
		TSBSftpErrorEvent result = new TSBSftpErrorEvent();
		FOnError.fpcDeepCopy(result);
		return result;
	}

	public void setOnError(TSBSftpErrorEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnError);
	}

	public TSBSftpSuccessEvent getOnSuccess()
	{
		TSBSftpSuccessEvent result = new TSBSftpSuccessEvent();
		FOnSuccess.fpcDeepCopy(result);
		return result;
	}

	public void setOnSuccess(TSBSftpSuccessEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnSuccess);
	}

	public TSBSftpDirectoryListingEvent getOnDirectoryListing()
	{
		TSBSftpDirectoryListingEvent result = new TSBSftpDirectoryListingEvent();
		FOnDirectoryListing.fpcDeepCopy(result);
		return result;
	}

	public void setOnDirectoryListing(TSBSftpDirectoryListingEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnDirectoryListing);
	}

	public TSBSftpFileAttributesEvent getOnFileAttributes()
	{
		TSBSftpFileAttributesEvent result = new TSBSftpFileAttributesEvent();
		FOnFileAttributes.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileAttributes(TSBSftpFileAttributesEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnFileAttributes);
	}

	public TSBSftpDataEvent getOnData()
	{
		TSBSftpDataEvent result = new TSBSftpDataEvent();
		FOnData.fpcDeepCopy(result);
		return result;
	}

	public void setOnData(TSBSftpDataEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnData);
	}

	public TSBSftpAbsolutePathEvent getOnAbsolutePath()
	{
		TSBSftpAbsolutePathEvent result = new TSBSftpAbsolutePathEvent();
		FOnAbsolutePath.fpcDeepCopy(result);
		return result;
	}

	public void setOnAbsolutePath(TSBSftpAbsolutePathEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnAbsolutePath);
	}

	public TSBSftpBlockTransferPreparedEvent getOnBlockTransferPrepared()
	{
		TSBSftpBlockTransferPreparedEvent result = new TSBSftpBlockTransferPreparedEvent();
		FOnBlockTransferPrepared.fpcDeepCopy(result);
		return result;
	}

	public void setOnBlockTransferPrepared(TSBSftpBlockTransferPreparedEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnBlockTransferPrepared);
	}

	public TSBSftpDataEvent getOnExtendedReply()
	{
		TSBSftpDataEvent result = new TSBSftpDataEvent();
		FOnExtendedReply.fpcDeepCopy(result);
		return result;
	}

	public void setOnExtendedReply(TSBSftpDataEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnExtendedReply);
	}

	public TSBSftpVersionSelectEvent getOnVersionSelect()
	{
		TSBSftpVersionSelectEvent result = new TSBSftpVersionSelectEvent();
		FOnVersionSelect.fpcDeepCopy(result);
		return result;
	}

	public void setOnVersionSelect(TSBSftpVersionSelectEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnVersionSelect);
	}

	public TSBSftpFileHashEvent getOnFileHash()
	{
		TSBSftpFileHashEvent result = new TSBSftpFileHashEvent();
		FOnFileHash.fpcDeepCopy(result);
		return result;
	}

	public void setOnFileHash(TSBSftpFileHashEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnFileHash);
	}

	public TSBSftpAvailableSpaceEvent getOnAvailableSpace()
	{
		TSBSftpAvailableSpaceEvent result = new TSBSftpAvailableSpaceEvent();
		FOnAvailableSpace.fpcDeepCopy(result);
		return result;
	}

	public void setOnAvailableSpace(TSBSftpAvailableSpaceEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnAvailableSpace);
	}

	public TSBSftpNameEvent getOnName()
	{
		TSBSftpNameEvent result = new TSBSftpNameEvent();
		FOnName.fpcDeepCopy(result);
		return result;
	}

	public void setOnName(TSBSftpNameEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnName);
	}

	public TSBSftpTransferCompletedEvent getOnTransferCompleted()
	{
		TSBSftpTransferCompletedEvent result = new TSBSftpTransferCompletedEvent();
		FOnTransferCompleted.fpcDeepCopy(result);
		return result;
	}

	public void setOnTransferCompleted(TSBSftpTransferCompletedEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnTransferCompleted);
	}

	public TSBProgressEvent getOnProgress()
	{
		TSBProgressEvent result = new TSBProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
	}

	public void setOnProgress(TSBProgressEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnProgress);
	}

	public TSBSftpStatvfsEvent getOnStatVFS()
	{
		TSBSftpStatvfsEvent result = new TSBSftpStatvfsEvent();
		FOnStatVFS.fpcDeepCopy(result);
		return result;
	}

	public void setOnStatVFS(TSBSftpStatvfsEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnStatVFS);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	// Throws any Throwable without requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T
	{
		// The unchecked cast is erased at run time, so a checked Throwable leaves here undeclared.
		// The RuntimeException return type lets callers write "throw rethrow$(...)", which tells
		// the compiler the branch ends; the method itself never returns.
		throw (T)t;
	}
}
