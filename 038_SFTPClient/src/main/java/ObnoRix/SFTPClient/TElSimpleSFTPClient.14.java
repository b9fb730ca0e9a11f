package ObnoRix.SFTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileOperationEvent;
import ObnoRix.SFTPCommon.TElSftpFileOperationResultEvent;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationKeyboardEvent;
import ObnoRix.SSHCommon.TSSHBannerEvent;
import ObnoRix.SSHCommon.TSSHCloseConnectionEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHCommon.TSSHPasswordChangeRequestEvent;
import ObnoRix.SSHCommon.TSSHReceiveEvent;
import ObnoRix.SSHCommon.TSSHSendEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

/**
 * Blocking wrapper over an SFTP client and its SSH connection. Most requests run under FSR's write
 * lock and record FLastOpTick just before they are sent.
 */
public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {
    protected int FErrorCode;
    protected TElSftpClient FSFTPClient;
    protected TElSSHClient FClient;
    protected TSBSftpExtendedAttribute[] FSFTPExt;
    protected TElSocket FSocket;
    protected TElSocketSettings FSocketSettings;
    protected boolean FRenegDone;
    protected int FLastOpTick;
    protected TElSharedResource FSR;
    protected long FCurrUploadDelta;
    protected boolean FASCIIMode;
    protected int FProxyResult;
    protected TElCustomFileSystemAdapter FFileSystemAdapter;
    protected boolean FCopyEmptyDirs;
    protected boolean FDeleteFailedDownloads;
    protected TElPortKnock FPortKnock;
    protected TSBProgressEvent FOnProgress;
    protected TElSftpFileOperationEvent FOnFileOperation;
    protected TElSftpFileOperationResultEvent FOnFileOperationResult;
    protected TSBSftpBlockTransferPreparedEvent FOnBlockTransferPrepared;
    protected TSSHAuthenticationFailedEvent FOnAuthenticationFailed;
    protected TSSHAuthenticationKeyboardEvent FOnAuthenticationKeyboard;
    protected TNotifyEvent FOnAuthenticationSuccess;
    protected TSSHBannerEvent FOnBanner;
    protected TSSHCloseConnectionEvent FOnCloseConnection;
    protected TSSHErrorEvent FOnError;
    protected TSSHKeyValidateEvent FOnKeyValidate;
    protected TSSHReceiveEvent FOnReceive;
    protected TSSHSendEvent FOnSend;
    protected TNotifyEvent FOnCiphersNegotiated;
    protected TSSHPasswordChangeRequestEvent FOnPasswordChangeRequest;

    protected int FSecChannelExitStatus;
    protected String FSecChannelExitSignal;
    protected String FSecChannelExitMessage;

    public final void setAttributes(String Path, TElSftpFileAttributes Attributes) {
        // The lock covers the whole synchronous round trip, so no other locked call on this object
        // can send a request meanwhile.
        FSR.waitToWrite();
        try {
            // The tick count is narrowed to int, so it wraps. Compare stored ticks by difference,
            // not by size.
            FLastOpTick = (int)(SBUtils.getTickCount());
            FSFTPClient.setAttributesSync(Path, Attributes);
        }
        finally {
            FSR.done();
        }

    }

    /**
     * Same locking and tick update as setAttributes, but the target is an open handle instead of a
     * path.
     */
    public final void setAttributesByHandle(byte[] Handle, TElSftpFileAttributes Attributes) {
        FSR.waitToWrite();
        try {
            FLastOpTick = (int)(SBUtils.getTickCount());
            FSFTPClient.setAttributesByHandleSync(Handle, Attributes);
        }
        finally {
            FSR.done();
        }

    }

    /**
     * Splits Buffer into 128 KiB (131072-byte) requests, each at its own file offset. For 300000
     * bytes that is 131072 at Offset, 131072 at Offset+131072 and 37856 at Offset+262144. A null
     * or empty Buffer sends nothing.
     */
    public final void write(byte[] Handle, long Offset, byte[] Buffer) {
        int ChunkSize = 0;
        int BlockSize = 0;
        int BufOffset = 0;
        int BufSize = 0;
        byte[] TmpBuf = new byte[0];

        BlockSize = 128 * 1024;
        // FCurrUploadDelta restarts at zero on every write and counts the bytes already sent in
        // this call. If a chunk fails, it holds the bytes written before that chunk.
        FCurrUploadDelta = 0;
        BufOffset = 0;
        BufSize = (Buffer != null ? Buffer.length : 0);

        try {

            while (BufSize > BufOffset) {
                ChunkSize = (int)(SBUtils.min(BufSize - BufOffset, BlockSize));
                // The scratch buffer is resized to this chunk's length because writeSync sends the
                // whole array. Only the last chunk can be shorter than BlockSize.
                TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[ChunkSize], false, true);
                SBUtils.sbMove(Buffer, BufOffset, TmpBuf, 0, ChunkSize);


                // FSR is taken once per chunk rather than for the whole buffer, so other calls on
                // this object can run between chunks of a large write.
                FSR.waitToWrite();
                try
                {
                    FLastOpTick = (int)(SBUtils.getTickCount());
                    FSFTPClient.writeSync(Handle, Offset, TmpBuf);
                }
                finally
                {
                    FSR.done();
                }

                BufOffset = BufOffset + ChunkSize;
                Offset = Offset + ChunkSize;
                FCurrUploadDelta = FCurrUploadDelta + ChunkSize;
            }
        }
        finally
        {
            // releaseArray takes its argument through a one-element holder array. The buffer is
            // released on both success and exception.
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = TmpBuf;
            SBUtils.releaseArray(holder);
            TmpBuf = holder[0];
        }

    }

    /**
     * Writes Count bytes of Buffer starting at StartIndex, in the same 128 KiB steps as the
     * overload above. A Count of zero or less sends nothing.
     */
    public final void write(byte[] Handle, long Offset, byte[] Buffer, int StartIndex,
        int Count) {
        int BufOffset = 0;
        byte[] Buf = new byte[0];
        int BlockSize = 0;
        int ChunkSize = 0;

        BlockSize = 128 * 1024;
        FCurrUploadDelta = 0;
        BufOffset = 0;

        try {
            while (Count > 0) {
                ChunkSize = (int)(SBUtils.min(Count, BlockSize));
                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[ChunkSize], false, true);
                // The source position is StartIndex plus the bytes already sent, while the file
                // position advances separately through Offset.
                SBUtils.sbMove(Buffer, StartIndex + BufOffset, Buf, 0, ChunkSize);

                FSR.waitToWrite();
                try
                {
                    FLastOpTick = (int)(SBUtils.getTickCount());
                    FSFTPClient.writeSync(Handle, Offset, Buf);
                }
                finally
                {
                    FSR.done();
                }

                Offset = Offset + ChunkSize;
                BufOffset = BufOffset + ChunkSize;
                Count = Count - ChunkSize;
                FCurrUploadDelta = FCurrUploadDelta + ChunkSize;
            }
        }
        finally
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = Buf;
            SBUtils.releaseArray(holder);
            Buf = holder[0];
        }

    }

    public final void finalizeTextWrite(byte[] Handle) {
        FSFTPClient.finalizeTextWriteSync(Handle);
    }

    /**
     * Moves a text-mode handle to the given line under the same lock as the other requests.
     */
    public final void textSeek(byte[] Handle, long LineNumber) {
        FSR.waitToWrite();
        try {
            FLastOpTick = (int)(SBUtils.getTickCount());
            FSFTPClient.textSeekSync(Handle, LineNumber);
        } 
        finally {
           FSR.done();
        } 

    }

    /**
     * Blocks until the new keys are in use or an error is recorded. The connection must be active.
     */
    public final void renegotiateCiphers() {
        if (!getActive()) {
            throw new EElSimpleSFTPClientError("Connection not present");
        }
        // Both flags are cleared before the request is sent, so values left over from earlier
        // operations cannot end the wait at once.
        FErrorCode = 0;
        FRenegDone = false;

        FClient.renegotiateCiphers();

        while (true) {
            // Ending because FErrorCode is nonzero returns normally, not with an exception. The
            // caller must look at the error state to tell failure from success.
            if (FRenegDone || FErrorCode != 0) {
                break;
            }
            else if (!doMessageLoop()) {
                throw new EElSimpleSFTPClientError("SFTP Connection closed by user");
            }
        }

    }

    /**
     * Passes true, so stderr is merged into the returned output. The separate stderr buffer is
     * released and not returned.
     */
    public final byte[] executeSSHCommand(String Command) {
        byte[] result = new byte[0];
        byte[] DummyStdErr = new byte[0];

        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        holder[0] = DummyStdErr;
        result = internalExecuteCommand(Command, holder, true);
        DummyStdErr = holder[0];

        byte[][] holder3 = new byte[1][];
        system.fpc_initialize_array_dynarr(holder3, 0);
        holder3[0] = DummyStdErr;
        SBUtils.releaseArray(holder3);
        DummyStdErr = holder3[0];
        return result;
    }

    /**
     * When RedirectStdErr is false, stderr is collected separately and then dropped, so only
     * stdout is returned.
     */
    public final byte[] executeSSHCommand(String Command, boolean RedirectStdErr) {
        byte[] result = new byte[0];
        byte[] DummyStdErr = new byte[0];
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        holder[0] = DummyStdErr;
        result = internalExecuteCommand(Command, holder, RedirectStdErr);
        DummyStdErr = holder[0];

        byte[][] holder3 = new byte[1][];
        system.fpc_initialize_array_dynarr(holder3, 0);
        holder3[0] = DummyStdErr;
        SBUtils.releaseArray(holder3);
        DummyStdErr = holder3[0];
        return result;
    }

    /**
     * StdErrData is an out parameter of at least one element; a null or empty array throws before
     * the command runs. Stderr is always kept apart here and comes back in StdErrData[0].
     */
    public final byte[] executeSSHCommand(String Command, byte[][] StdErrData) {
        byte[] result;

        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        holder[0] = StdErrData[0];
        result = internalExecuteCommand(Command, holder, false);
        StdErrData[0] = holder[0];
        return result;
    }

    /**
     * Algorithm getters delegate to the CS (client to server) and SC (server to client) accessors
     * of the same kind.
     */
    public final short getCompressionAlgorithmClientToServer() {
        int i = 0;
        short result = getCompressionAlgorithmCS();
        return result;
    }

    public final short getCompressionAlgorithmServerToClient() {
        int i = 0;
        short result = getCompressionAlgorithmSC();
        return result;
    }

    public final short getEncryptionAlgorithmClientToServer() {
        int i = 0;
        short result = getEncryptionAlgorithmCS();
        return result;
    }

    public final short getEncryptionAlgorithmServerToClient() {
        int i = 0;
        short result = getEncryptionAlgorithmSC();
        return result;
    }

    public final short getMacAlgorithmClientToServer() {
        int i = 0;
        short result = getMacAlgorithmCS();
        return result;
    }

    public final short getMacAlgorithmServerToClient() {
        int i = 0;
        short result = getMacAlgorithmSC();
        return result;
    }

    public TElSocketSettings getSocketSettings() {
        TElSocketSettings result = null;
        result = FSocketSettings;
        return result;
    }

    /**
     * Returns the stored array itself, so changes to its elements are seen by this object.
     */
    public TSBSftpExtendedAttribute[] getSFTPExt() {
        TSBSftpExtendedAttribute[] result = new TSBSftpExtendedAttribute[0];
        result = FSFTPExt;
        return result;
    }

    /**
     * Keeps the array reference as given; it is not copied.
     */
    public void setSFTPExt(TSBSftpExtendedAttribute[] value) {
        FSFTPExt = value;
    }

    public int getProxyResult() {
        int result = 0;
        result = FProxyResult;
        return result;
    }

    public TElSocket getInternalSocket() {
        TElSocket result = null;
        result = FSocket;
        return result;
    }

    /**
     * Exit status, signal and message of the secondary channel as last stored in the F-fields.
     * This getter does not query the server.
     */
    public int getSecondaryChannelExitStatus() {
        int result = 0;
        result = FSecChannelExitStatus;
        return result;
    }

    public String getSecondaryChannelExitSignal() {
        String result = "";
        result = FSecChannelExitSignal;
        return result;
    }

    public String getSecondaryChannelExitMessage() {
        String result = "";
        result = FSecChannelExitMessage;
        return result;
    }

    /**
     * aoDefault is only the starting value; the result always comes from getAuthOrder.
     */
    public final TSBSSHAuthOrder getSSHAuthOrder() {
        TSBSSHAuthOrder result = TSBSSHAuthOrder.aoDefault;
        result = getAuthOrder();
        return result;
    }

    public final void setSSHAuthOrder(TSBSSHAuthOrder Value) {
        setAuthOrder(Value);
    }

    public boolean getASCIIMode() {
        boolean result = false;
        result = FASCIIMode;
        return result;
    }

    public void setASCIIMode(boolean value) {
        FASCIIMode = value;
    }

    public TElCustomFileSystemAdapter getFileSystemAdapter() {
        TElCustomFileSystemAdapter result = null;
        result = FFileSystemAdapter;
        return result;
    }

    public TElPortKnock getPortKnock() {
        TElPortKnock result = null;
        result = FPortKnock;
        return result;
    }

    public boolean getCopyEmptyDirs() {
        boolean result = false;
        result = FCopyEmptyDirs;
        return result;
    }

    public void setCopyEmptyDirs(boolean value) {
        FCopyEmptyDirs = value;
    }

    public boolean getDeleteFailedDownloads() {
        boolean result = false;
        result = FDeleteFailedDownloads;
        return result;
    }

    public void setDeleteFailedDownloads(boolean value) {
        FDeleteFailedDownloads = value;
    }

    /**
     * Returns a new event object filled by deep copy. Changing the returned handler does not
     * change the stored one.
     */
    public TSSHAuthenticationFailedEvent getOnAuthenticationFailed() {
        TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
        ((FpcBaseProcVarType)FOnAuthenticationFailed).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies value into the stored event object, so the field keeps the same instance. A null
     * value throws NullPointerException.
     */
    public void setOnAuthenticationFailed(TSSHAuthenticationFailedEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnAuthenticationFailed);
    }

    public TSSHAuthenticationKeyboardEvent getOnAuthenticationKeyboard() {
        TSSHAuthenticationKeyboardEvent result = new TSSHAuthenticationKeyboardEvent();
        ((FpcBaseProcVarType)FOnAuthenticationKeyboard).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthenticationKeyboard(TSSHAuthenticationKeyboardEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnAuthenticationKeyboard);
    }

    public TNotifyEvent getOnAuthenticationSuccess() {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnAuthenticationSuccess).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthenticationSuccess(TNotifyEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnAuthenticationSuccess);
    }

    public TSSHBannerEvent getOnBanner() {
        TSSHBannerEvent result = new TSSHBannerEvent();
        ((FpcBaseProcVarType)FOnBanner).fpcDeepCopy(result);
        return result;
    }

    public void setOnBanner(TSSHBannerEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnBanner);
    }

    public TSSHCloseConnectionEvent getOnCloseConnection() {
        TSSHCloseConnectionEvent result = new TSSHCloseConnectionEvent();
        ((FpcBaseProcVarType)FOnCloseConnection).fpcDeepCopy(result);
        return result;
    }

    public void setOnCloseConnection(TSSHCloseConnectionEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnCloseConnection);
    }

    public TSSHErrorEvent getOnError() {
        TSSHErrorEvent result = new TSSHErrorEvent();
        ((FpcBaseProcVarType)FOnError).fpcDeepCopy(result);
        return result;
    }

    public void setOnError(TSSHErrorEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnError);
    }

    public TSSHKeyValidateEvent getOnKeyValidate() {
        TSSHKeyValidateEvent result = new TSSHKeyValidateEvent();
        ((FpcBaseProcVarType)FOnKeyValidate).fpcDeepCopy(result);
        return result;
    }

    public void setOnKeyValidate(TSSHKeyValidateEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnKeyValidate);
    }

    public TSSHReceiveEvent getOnReceive() {
        TSSHReceiveEvent result = new TSSHReceiveEvent();
        ((FpcBaseProcVarType)FOnReceive).fpcDeepCopy(result);
        return result;
    }

    public void setOnReceive(TSSHReceiveEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnReceive);
    }

    public TSSHSendEvent getOnSend() {
        TSSHSendEvent result = new TSSHSendEvent();
        ((FpcBaseProcVarType)FOnSend).fpcDeepCopy(result);
        return result;
    }

    public void setOnSend(TSSHSendEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnSend);
    }

    /**
     * Same copy rules as the authentication event accessors: getters return a copy, and setters
     * copy into the existing field and reject null.
     */
    public TSBProgressEvent getOnProgress() {
        TSBProgressEvent result = new TSBProgressEvent();
        ((FpcBaseProcVarType)FOnProgress).fpcDeepCopy(result);
        return result;
    }

    public void setOnProgress(TSBProgressEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnProgress);
    }

    public TElSftpFileOperationEvent getOnFileOperation() {
        TElSftpFileOperationEvent result = new TElSftpFileOperationEvent();
        ((FpcBaseProcVarType)FOnFileOperation).fpcDeepCopy(result);
        return result;
    }

    public void setOnFileOperation(TElSftpFileOperationEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnFileOperation);
    }

    public TElSftpFileOperationResultEvent getOnFileOperationResult() {
        TElSftpFileOperationResultEvent result = new TElSftpFileOperationResultEvent();
        ((FpcBaseProcVarType)FOnFileOperationResult).fpcDeepCopy(result);
        return result;
    }

    public void setOnFileOperationResult(TElSftpFileOperationResultEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnFileOperationResult);
    }

    public TSBSftpBlockTransferPreparedEvent getOnBlockTransferPrepared() {
        TSBSftpBlockTransferPreparedEvent result = new TSBSftpBlockTransferPreparedEvent();
        ((FpcBaseProcVarType)FOnBlockTransferPrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnBlockTransferPrepared(TSBSftpBlockTransferPreparedEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnBlockTransferPrepared);
    }

    public TNotifyEvent getOnCiphersNegotiated() {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnCiphersNegotiated).fpcDeepCopy(result);
        return result;
    }

    public void setOnCiphersNegotiated(TNotifyEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnCiphersNegotiated);
    }

    public TSSHPasswordChangeRequestEvent getOnPasswordChangeRequest() {
        TSSHPasswordChangeRequestEvent result = new TSSHPasswordChangeRequestEvent();
        ((FpcBaseProcVarType)FOnPasswordChangeRequest).fpcDeepCopy(result);
        return result;
    }

    public void setOnPasswordChangeRequest(TSSHPasswordChangeRequestEvent value) {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnPasswordChangeRequest);
    }
}
