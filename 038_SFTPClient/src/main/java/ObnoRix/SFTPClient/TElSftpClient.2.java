package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpRemovalManager;
import ObnoRix.SFTPCommon.TElSftpTransferManager;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpDataEvent;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpReadRequestEvent;
import ObnoRix.SFTPCommon.TSBSftpRemovalRequestEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferCompletedEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferDirection;
import ObnoRix.SFTPCommon.TSBSftpWriteRequestEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSftpClient extends TSBBaseObject {

	protected TSBOperationErrorHandling FOperationErrorHandling;
    protected boolean FSynchronousMode;
    protected String FLastSyncComment;
    protected int FLastSyncError;

    protected ArrayList FTransfers; /* of TElSftpTransferManager */

    protected TSBSftpErrorEvent FOnError;
    protected TSBSftpDataEvent FOnData;
    protected int FCurrentID;
    protected TElSftpOperation FSyncRequest;
    protected TElSftpOperation FSyncRequestComplete;
    protected TSBSftpTransferCompletedEvent FOnTransferCompleted;
    protected TSBProgressEvent FOnProgress;
    protected TSBSftpBlockTransferPreparedEvent FOnBlockTransferPrepared;

    protected byte[] FNewLineConvention;
    protected byte[] FLocalNewLineConvention;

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

    /**
     * Chooses the block size and the pipeline length (the number of requests in flight) for one
     * transfer. The new manager stays in FTransfers until handleTransferManagerFinish removes it.
     */
    final TElSftpTransferManager prepareTransfer(byte[] Handle, long Offset, /*var */byte[][] Buffer, int StartIndex, int Size, TSBSftpTransferDirection Direction) {
        TElSftpTransferManager result = null/*NULL*/;
        int BlockSize = 0;
        int Len = 0;
        boolean TextHandle = false;

        TextHandle = isTextHandle(Handle);
        // Each new transfer starts with an empty spool, so the spool only ever holds this
        // transfer's data.
        FDataSpool = new byte[0];

        switch (Direction.fpcOrdinal()) {
            case 1/*tdUpload*/ :
                if (!FAutoAdjustTransferBlock) {
                    BlockSize = FUploadBlockSize;
                    Len = FPipelineLength;
                }
                else
                if (((FOpenSSHServer || FWinSSHDServer) ? (byte)1 : (byte)0) != 0) {
                    {
                        // This flag is checked inside the branch so that it still lowers the block
                        // size from 131072 to 16384.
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
                // Auto-adjusted text uploads are capped at 16384 per block. A manually set block
                // size is kept.
                if (FAutoAdjustTransferBlock && TextHandle) {
                    BlockSize = 16384;
				}
                break;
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
                // Text downloads always run one request at a time, whatever the mode.
                if (TextHandle) {
                    Len = 1;
				}
                // A zero here can only come from FDownloadBlockSize in manual mode, and it falls
                // back to 8192.
                if (BlockSize == 0) {
                    BlockSize = 8192;
                }
                break;
            default:
                BlockSize = 32768;
    			Len = 1;
                break;
        }

        // A zero or negative FPipelineLength would stall the pipeline, so it is clamped to 1.
        // Uploads with a zero block size fall back to 32768 below.
        if (TextHandle || (Len < 1)) {
        	Len = 1;
		}
        if (BlockSize == 0) {
        	BlockSize = 32768;
		}

        // The handler sees the computed defaults and may change both values. Len is clamped again
        // afterwards so that text handles and values below 1 still give one request at a time. The
        // block size is used as the handler left it.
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
        // Buffer is a one-element holder acting as a var parameter. The constructor may replace
        // the array, so the result is copied back into the caller's slot.
        byte[][] BufferRef = new byte[][]{Buffer[0]};
        result = new TElSftpTransferManager(Handle, Offset, BufferRef, StartIndex, Size, BlockSize, Len,
            Direction, TextHandle);
        Buffer[0] = BufferRef[0];

        result.setOnData((TSBSftpDataEvent) new TSBSftpDataEvent(this, "handleTransferManagerData", new Class[]{TObject.class, byte[].class}));
        result.setOnReadRequest((TSBSftpReadRequestEvent) new TSBSftpReadRequestEvent(this, "handleTransferManagerReadRequest", new Class[]{TObject.class, byte[].class,long.class,int.class}));
        result.setOnWriteRequest((TSBSftpWriteRequestEvent) new TSBSftpWriteRequestEvent(this, "handleTransferManagerWriteRequest", new Class[]{TObject.class,byte[].class,byte[].class,int.class,long.class,int.class,boolean.class}));
        result.setOnFinish((TNotifyEvent) new TNotifyEvent(this, "handleTransferManagerFinish", new Class[]{TObject.class}));
        result.setOnProgress((TSBProgressEvent) new TSBProgressEvent(this, "handleTransferManagerProgress", new Class[]{TObject.class, long.class, long.class, TSBBoolean.class}));
        
        if (TextHandle) {
            // Only text handles get the ASCII handler, which feeds the per-handle text cache used
            // for newline conversion at finish.
            result.setOnASCIIData((TSBSftpDataEvent)new TSBSftpDataEvent(this, "handleTransferManagerASCIIData", new Class[]{TObject.class, byte[].class}));
		}

        FTransfers.add(result);

        return result;
    }

    final TElSftpRemovalManager prepareRemoval(TElStringList Filenames) {
        TElSftpRemovalManager result = null/*NULL*/;
        int Len = 0;

        if (!FAutoAdjustTransferBlock) Len = FPipelineLength;
        else if (FOpenSSHServer && !FChaseHPServer) Len = 8;
        else if (FFSecureServer || FChaseHPServer) Len = 1;
        else Len = 8;

        // With this error-handling ordinal, files are removed one at a time.
        if (FOperationErrorHandling.fpcOrdinal() == 1) {
        	Len = 1;
		}

        // The result is not stored here. handleRemovalManagerFinish works on FRemovalManager.
        result = new TElSftpRemovalManager(Filenames, Len);

        result.setOnRemovalRequest((TSBSftpRemovalRequestEvent) new TSBSftpRemovalRequestEvent(this, "handleRemovalManagerRemovalRequest", new Class[]{TObject.class, String.class}));        
		result.setOnFinish((TNotifyEvent) new TNotifyEvent(this, "handleRemovalManagerFinish", new Class[]{TObject.class}));        
        result.setOnProgress((TSBProgressEvent) new TSBProgressEvent(this, "handleRemovalManagerProgress", new Class[]{TObject.class, long.class, long.class, TSBBoolean.class}));        
        return result;
    }

    /**
     * Without FSBB3Compatible each block goes straight to OnData. With it, blocks are appended to
     * FDataSpool and delivered once at finish. A null buffer appends nothing.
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

    final void handleTransferManagerASCIIData(TObject Sender, byte[] Buffer) {
        appendToTextHandleCache(((TElSftpTransferManager) (Sender)).getHandle(), Buffer, 0,
            (Buffer == null) ? 0 : Buffer.length);
    }

    /**
     * The error lists are copied before the removal manager is freed, since they belong to it. The
     * operation counts as a success when nothing failed or when FOperationErrorHandling has any
     * ordinal other than 0.
     */
    final void handleRemovalManagerFinish(TObject Sender) {
        TElStringList ErrorList = null;
        TElStringList FileList = null/*NULL*/;
        int I = 0;
        int Code = 0;

        String ErrorMsg = "";
        String ErrorTxt = "";

        if (FSynchronousMode) FSyncRequestComplete = FSyncRequest;

        ErrorList = new TElStringList();
        try {
            FileList = new TElStringList();
            try {

                ErrorList.assignDeep(FRemovalManager.getErrorList());
                FileList.assign(FRemovalManager.getErrorFilenames());
                Object[] RemovalManagerRef = new Object[]{FRemovalManager};
                SBUtils.freeAndNil(RemovalManagerRef);
                FRemovalManager = (TElSftpRemovalManager) RemovalManagerRef[0];
                if ((ErrorList.getCount() <= 0) || (FOperationErrorHandling.fpcOrdinal() != 0)) {
                    doSuccess(FLastSyncComment);
				} else {
                    // Builds one line per failed file, for example "Failed to remove files:\r\na
                    // (error 2, no message)\r\nb (error 5, denied)". Code is left at the last
                    // entry's value, so FLastSyncError becomes 5 in that example.
                    ErrorMsg = "Failed to remove files:\r\n";
                    for (I = 0 ; I <= ((ErrorList.getCount() - 1)) ; I++) {
                        Code = ((Number)ErrorList.getObject(I)).intValue();
                        ErrorTxt = ErrorList.getString(I);
                        if (SBStrUtils.stringIsEmpty(ErrorTxt)) ErrorTxt = "no message";
                        ErrorMsg = ErrorMsg + FileList.getString(I) + " (error " + SBStrUtils.intToStr(Code) + ", " + ErrorTxt + ")";
                        if ((ErrorList.getCount() - 1) != I)
                            ErrorMsg = ErrorMsg + "\r\n";
                    }
                    FLastSyncError = Code;
                    FLastSyncComment = ErrorMsg;
                    // The completion marker is set in either mode. OnError fires only for
                    // asynchronous callers, who cannot read FLastSyncError.
                    FSyncRequestComplete = FSyncRequest;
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
     * All state is read from the manager before it is freed, because Sender is nil once freeAndNil
     * returns. The manager is also dropped from FTransfers here, which is the counterpart of the
     * add in prepareTransfer.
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
            if (TextMode && (Direction.fpcOrdinal() == 0)) {
                byte[][] DecodedCacheRef = new byte[][]{DecodedCache};
                byte[][] NewCacheRef = new byte[][]{NewCache};
                // Passing null new data with zero length flushes what is left in the text cache.
                // The unconverted tail comes back in NewCache and is stored for the handle.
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

            // The error is copied only when nonzero, so an earlier error or comment is not cleared
            // by a clean finish.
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
            // In FSBB3Compatible mode, a binary download delivers the whole accumulated spool in
            // one OnData call. An upload reports success instead.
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
     * With no progress handler, Cancel is forced to false so the transfer continues. The removal
     * progress handler leaves Cancel untouched.
     */
    final void handleTransferManagerProgress(TObject Sender, long Total, long Current, TSBBoolean Cancel) {
        if (FOnProgress.method.code == null) {
        	TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		}
        else {
        	FOnProgress.invoke(this, Total, Current, Cancel);
        }
    }

    final void handleRemovalManagerProgress(TObject Sender, long Total, long Current, TSBBoolean Cancel) {
        if (FOnProgress.method.code != null) {
        	FOnProgress.invoke(this, Total, Current, Cancel);
		}
    }

    final int handleTransferManagerReadRequest(TObject Sender, byte[] Handle, long Offset, int Size) {
        int result = 0;

        // FCurrentID is read before sendRead, so the returned value is the ID as it stood when
        // this read was issued.
        result = FCurrentID;
        sendRead(Handle, Offset, 0, Size, 0);
        return result;
    }

}
