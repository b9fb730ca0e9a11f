/*
 * Runs a chunked transfer over one file handle. The constructor cuts the byte range into blocks.
 * run sends read or write requests through the request events, up to a limit of outstanding
 * requests, and the caller passes each reply back by request Id through processData or
 * processStatus. In read direction, bytes are either copied into the caller's buffer at each
 * block's index or, with no buffer, handed to OnData or OnASCIIData in file order, with early
 * replies cached until their turn. Each matched reply lowers the active count, and only when it
 * reaches zero is the next batch sent; a flush that finds no blocks left fires OnFinish.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSftpTransferManager extends TObject
{
    /**
     * Blocks still outstanding, in file-offset order. A block leaves the list once its bytes are
     * handled, its status arrives or it is cancelled, so an empty list means the transfer is over.
     */
    ArrayList FBlocks;
    byte[] FHandle;
    long FOffset;
    /**
     * Caller's buffer. When it is empty, reads are streamed to the data events instead of copied,
     * and block start indexes are -1.
     */
    byte[] FBuffer;
    int FSize;
    int FChunkSize;
    TSBSftpDataEvent FOnData = new TSBSftpDataEvent();
    TSBSftpDataEvent FOnASCIIData = new TSBSftpDataEvent();
    TSBSftpReadRequestEvent FOnReadRequest = new TSBSftpReadRequestEvent();
    TSBSftpWriteRequestEvent FOnWriteRequest = new TSBSftpWriteRequestEvent();
    TNotifyEvent FOnFinish = new TNotifyEvent();
    TSBProgressEvent FOnProgress = new TSBProgressEvent();
    /**
     * Requests sent but not yet answered; flushNextRequestSet stops issuing once this reaches
     * FMaxActiveCount.
     */
    int FActiveCount;
    int FMaxActiveCount;
    /**
     * FReceived counts only bytes from data replies, while FProcessed also adds whole block sizes
     * from status replies and is the value progress reports against FTotal.
     */
    long FReceived;
    long FProcessed;
    long FTotal;
    TSBSftpTransferDirection FDirection;
    boolean FTextMode;
    int FLastError;
    String FLastComment;
    /**
     * Index in FBuffer where the first block's bytes start.
     */
    int FStartIndex;
    /**
     * Cuts FSize bytes into FChunkSize pieces with Id -1. For example, Size 10000 and ChunkSize
     * 4096 give sizes 4096, 4096 and 1808 at file offsets FOffset, FOffset+4096 and FOffset+8192,
     * and at buffer indexes FStartIndex, +4096 and +8192. Size 0 gives no blocks, so the first
     * flush fires OnFinish at once.
     */
    final void splitIntoBlocks()
    {
        TElSftpTransferBlock Block = null;
        int Ptr = 0;
        long CurrOffset = 0;

        Ptr = FStartIndex;
        CurrOffset = 0;
        while (FSize > CurrOffset)
        {
            Block = new TElSftpTransferBlock();
            Block.FId = -1;
            Block.FSize = SBUtils.min(FChunkSize, FSize - CurrOffset);
            Block.FOffset = CurrOffset + FOffset;
            if ((FBuffer != null ? FBuffer.length : 0) == 0)
            {
                Block.FStartIndex = -1;
            }
            else
            {
                Block.FStartIndex = Ptr;
                Ptr += (int) Block.FSize;
            }
            CurrOffset += Block.FSize;
            Block.FState = TSBSftpTransferBlockState.bsPostponed;
            FBlocks.add(Block);
        }
    }

    /**
     * Returns true when the block is done. In binary mode a short reply is consumed, and the block
     * shrinks and is reset so the rest is requested again: a 4096-byte block at offset 8192
     * answered with 1000 bytes becomes 3096 bytes at 9192 with Id -1. Text mode passes the whole
     * reply to OnASCIIData and always finishes the block.
     */
    final boolean blockDataReceived(TElSftpTransferBlock Block, byte[] Buffer, int StartIndex, int Size)
    {
        boolean result = false;
        int ToOutput = 0;
        int Ptr = 0;

        if (!FTextMode)
        {
            if (Size >= Block.FSize)
            {
                ToOutput = (int) Block.FSize;
                Ptr = Block.FStartIndex;
                result = true;
            }
            else
            {
                ToOutput = Size;
                Ptr = Block.FStartIndex;
                Block.FOffset += ToOutput;
                Block.FSize -= ToOutput;
                Block.FId = -1;
                if ((FBuffer != null ? FBuffer.length : 0) != 0)
                {
                    Block.FStartIndex = Ptr + ToOutput;
                }

                Block.FState = TSBSftpTransferBlockState.bsPostponed;
                result = false;
            }

            // Only direction ordinal 0 delivers bytes. Ptr holds the block's index from before any
            // shift, so the copy lands where these bytes belong.
            if (FDirection.fpcOrdinal() == 0)
            {
                if ((FBuffer != null ? FBuffer.length : 0) == 0)
                {
                    if (FOnData.method.code != null)
                    {
                        // Exactly ToOutput bytes are passed, so reply bytes beyond the block size
                        // are not delivered.
                        FOnData.invoke(this, SBUtils.cloneArray(Buffer, StartIndex, ToOutput));
                    }
                }
                else
                {
                    SBUtils.sbMove(Buffer, StartIndex, FBuffer, Ptr, ToOutput);
                }
            }
        }
        else
        {
            if (FOnASCIIData.method.code != null)
            {
                FOnASCIIData.invoke(this, SBUtils.cloneArray(Buffer, StartIndex, Size));
            }

            result = true;
        }
        return result;
    }

    /**
     * Sends requests for blocks in state ordinal 1, starting from the head, until FMaxActiveCount
     * are outstanding, and stores each returned Id so replies can be matched.
     */
    final void flushNextRequestSet()
    {
        int I = 0;
        TElSftpTransferBlock Block = null;

        if (FBlocks.getCount() != 0)
        {
            I = 0;
            while (FBlocks.getCount() > I)
            {
                if (FMaxActiveCount <= FActiveCount)
                {
                    break;
                }

                Block = (TElSftpTransferBlock) FBlocks.getItem(I);

                if (Block.FState.fpcOrdinal() == 1)
                {
                    if (FDirection.fpcOrdinal() == 0)
                    {
                        if (FOnReadRequest.method.code != null)
                        {
                            Block.FId = FOnReadRequest.invoke(this, FHandle, Block.FOffset, (int) Block.FSize);
                        }
                    }
                    else if (FDirection.fpcOrdinal() == 1)
                    {
                        if (FOnWriteRequest.method.code != null)
                        {
                            // The last argument is true only for the final block in the list.
                            Block.FId = FOnWriteRequest.invoke(this, FHandle, FBuffer, Block.FStartIndex, Block.FOffset, (int) Block.FSize, FBlocks.getCount() - 1 == I);
                        }
                    }

                    // The state and the count change even when no request handler is assigned.
                    Block.FState = TSBSftpTransferBlockState.bsRequested;
                    FActiveCount++;
                }

                I++;
            }
        }
        else if (FOnFinish.method.code != null)
        {
            FOnFinish.invoke(this);
        }
    }

    /**
     * Removes only blocks in state ordinal 1, the ones not yet sent or reset after a short reply.
     * Blocks already requested stay, so their replies can still be matched and counted. The index
     * advances only when nothing is removed, because removeAt shifts the next block into place.
     */
    final void cancelAllRequests()
    {
        int I = 0;

        I = 0;
        while (FBlocks.getCount() > I)
        {
            if (((TElSftpTransferBlock) FBlocks.getItem(I)).FState.fpcOrdinal() != 1)
            {
                I++;
            }
            else
            {
                ((TElSftpTransferBlock) FBlocks.getItem(I)).Free();
                FBlocks.removeAt(I);
            }
        }
    }

    /**
     * Returns false when the progress handler sets Cancel; with no handler it always returns true.
     */
    final boolean doProgress(long Total, long Current)
    {
        TSBBoolean Cancel = new TSBBoolean();
        boolean result = false;

        if (FOnProgress.method.code == null)
        {
            result = true;
        }
        else
        {
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            FOnProgress.invoke(this, Total, Current, Cancel);
            result = TSBBoolean.not(Cancel);
        }

        return result;
    }

    /**
     * Only Buffer[0] is kept, and an empty array there selects streaming through the data events.
     * Blocks are built here, so events must be set before run, which sends the first batch.
     */
    public TElSftpTransferManager(byte[] Handle, long Offset, byte[][] Buffer, int StartIndex, int Size, int ChunkSize, int MaxActiveCount, TSBSftpTransferDirection Direction, boolean TextMode)
    {
        FBlocks = new ArrayList();
        FHandle = Handle;
        FOffset = Offset;
        FBuffer = Buffer[0];
        FStartIndex = StartIndex;
        FSize = Size;
        FChunkSize = ChunkSize;
        FActiveCount = 0;
        FMaxActiveCount = MaxActiveCount;
        FReceived = 0;
        FProcessed = 0;
        FTotal = Size;
        FDirection = Direction;
        FTextMode = TextMode;
        FLastError = 0;
        FLastComment = "";
        splitIntoBlocks();
    }

    /**
     * Frees the block list and releases the buffer through one-slot holders, then writes the
     * results back to the fields.
     */
    public void Destroy()
    {
        Object[] tempVar = new Object[1];
        tempVar[0] = FBlocks;
        SBUtils.freeAndNil(tempVar);
        FBlocks = (ArrayList) tempVar[0];
        byte[][] tempVar2 = new byte[1][];
        system.fpc_initialize_array_dynarr(tempVar2, 0);
        tempVar2[0] = FBuffer;
        SBUtils.releaseArray(tempVar2);
        FBuffer = tempVar2[0];
        super.Destroy();
    }

    public final void run()
    {
        flushNextRequestSet();
    }

    /**
     * Returns false when no block has this Id. Without a buffer, only the head block may be
     * delivered, which keeps OnData in file order, and a reply for any later block is cached. With
     * a buffer, each reply is copied at its own index, so order does not matter.
     */
    public final boolean processData(int Id, byte[] Buffer, int StartIndex, int Size)
    {
        boolean result = false;
        int I = 0;
        TElSftpTransferBlock Block = null;

        result = false;
        I = 0;
        while (FBlocks.getCount() > I)
        {
            if (((TElSftpTransferBlock) FBlocks.getItem(I)).FId != Id)
            {
                I++;
            }
            else
            {
                Block = (TElSftpTransferBlock) FBlocks.getItem(I);

                if (I == 0 || (FBuffer != null ? FBuffer.length : 0) != 0)
                {
                    if (blockDataReceived(Block, Buffer, StartIndex, Size))
                    {
                        ((TElSftpTransferBlock) FBlocks.getItem(I)).Free();
                        FBlocks.removeAt(I);
                    }

                    if ((FBuffer != null ? FBuffer.length : 0) == 0)
                    {
                        // deliver cached blocks that are now in order
                        while (FBlocks.getCount() > 0 && ((TElSftpTransferBlock) FBlocks.getItem(0)).FState.fpcOrdinal() == 2)
                        {
                            Block = (TElSftpTransferBlock) FBlocks.getItem(0);
                            // A cached reply shorter than its block gives a partial delivery and
                            // stops the drain, leaving that block at the head to be requested
                            // again.
                            if (blockDataReceived(Block, Block.FCache, 0, Block.FCache != null ? Block.FCache.length : 0))
                            {
                                ((TElSftpTransferBlock) FBlocks.getItem(0)).Free();
                                FBlocks.removeAt(0);
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // out-of-order data without a target buffer is cached until earlier blocks arrive
                    Block.FCache = SBUtils.cloneArray(Buffer, StartIndex, Size);
                    Block.FState = TSBSftpTransferBlockState.bsFinished;
                }

                // The full reply size is counted at once, whether it was delivered or cached.
                FReceived += Size;
                FProcessed += Size;
                FActiveCount--;
                if (!doProgress(FTotal, FProcessed))
                {
                    // Cancelling drops only unsent blocks; outstanding ones still complete through
                    // later replies.
                    cancelAllRequests();
                }

                result = true;
                break;
            }
        }

        // New requests go out only after every outstanding reply is in, so the transfer proceeds
        // in batches of at most FMaxActiveCount. This check also runs when the Id matched no
        // block.
        if (FActiveCount == 0)
        {
            flushNextRequestSet();
        }

        return result;
    }

    /**
     * Ends the matching block whatever the code. Any status other than 1 credits the whole block
     * size to FProcessed, so a 4096-byte block adds 4096. Any nonzero status cancels unsent blocks
     * and records the code and comment, and a progress cancel then overwrites them with 106 and
     * its own message.
     */
    public final boolean processStatus(int Id, int StatusCode, String Comment)
    {
        boolean result = false;
        int I = 0;
        TElSftpTransferBlock Block = null;

        result = false;
        I = 0;
        while (FBlocks.getCount() > I)
        {
            if (((TElSftpTransferBlock) FBlocks.getItem(I)).FId != Id)
            {
                I++;
            }
            else
            {
                Block = (TElSftpTransferBlock) FBlocks.getItem(I);

                if (StatusCode != 1)
                {
                    FProcessed += Block.FSize;
                }

                Block.Free();
                Block = null;
                FBlocks.removeAt(I);
                FActiveCount--;
                if (StatusCode != 0)
                {
                    cancelAllRequests();
                    FLastError = StatusCode;
                    FLastComment = Comment;
                }

                if (!doProgress(FTotal, FProcessed))
                {
                    cancelAllRequests();
                    FLastError = 106;
                    FLastComment = "Synchronous operation has been cancelled";
                }

                result = true;
                break;
            }
        }

        if (FActiveCount == 0)
        {
            flushNextRequestSet();
        }

        return result;
    }

    /**
     * True once every block has been removed by completion, status, cancellation or terminate.
     */
    public final boolean operationFinished()
    {
        boolean result = false;

        if (FBlocks.getCount() != 0)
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
     * Drops all blocks, outstanding ones too, so later replies match no Id and processData and
     * processStatus return false.
     */
    public final void terminate()
    {
        while (FBlocks.getCount() > 0)
        {
            ((TElSftpTransferBlock) FBlocks.getItem(0)).Free();
            FBlocks.removeAt(0);
        }
    }

    public TSBSftpTransferDirection getDirection()
    {
        TSBSftpTransferDirection result = TSBSftpTransferDirection.tdDownload;
        result = FDirection;
        return result;
    }

    public long getReceived()
    {
        long result = 0;
        result = FReceived;
        return result;
    }

    public byte[] getHandle()
    {
        byte[] result = new byte[0];
        result = FHandle;
        return result;
    }

    public boolean getTextMode()
    {
        boolean result = false;
        result = FTextMode;
        return result;
    }

    public int getLastError()
    {
        int result = 0;
        result = FLastError;
        return result;
    }

    public String getLastComment()
    {
        String result = "";
        result = FLastComment;
        return result;
    }

    /**
     * Event getters return a deep copy, and setters deep-copy into the field, so the field objects
     * created at construction are never handed out or replaced.
     */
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

    public TSBSftpDataEvent getOnASCIIData()
    {
        TSBSftpDataEvent result = new TSBSftpDataEvent();
        FOnASCIIData.fpcDeepCopy(result);
        return result;
    }

    public void setOnASCIIData(TSBSftpDataEvent Value)
    {
        Value.fpcDeepCopy(FOnASCIIData);
    }

    public TSBSftpReadRequestEvent getOnReadRequest()
    {
        TSBSftpReadRequestEvent result = new TSBSftpReadRequestEvent();
        FOnReadRequest.fpcDeepCopy(result);
        return result;
    }

    public void setOnReadRequest(TSBSftpReadRequestEvent Value)
    {
        Value.fpcDeepCopy(FOnReadRequest);
    }

    public TSBSftpWriteRequestEvent getOnWriteRequest()
    {
        TSBSftpWriteRequestEvent result = new TSBSftpWriteRequestEvent();
        FOnWriteRequest.fpcDeepCopy(result);
        return result;
    }

    public void setOnWriteRequest(TSBSftpWriteRequestEvent Value)
    {
        Value.fpcDeepCopy(FOnWriteRequest);
    }

    public TNotifyEvent getOnFinish()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnFinish.fpcDeepCopy(result);
        return result;
    }

    public void setOnFinish(TNotifyEvent Value)
    {
        Value.fpcDeepCopy(FOnFinish);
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

    public TElSftpTransferManager()
    {
    }

}
