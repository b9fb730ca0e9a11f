package ObnoRix.SFTPClient;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpTransferManager;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SFTPCommon.TSBSftpTransferDirection;
import org.freepascal.rtl.system;

// Each request below is sent to the server; in synchronous mode the call then pumps the
// message loop until the reply arrives, and the *Sync variants raise an error on failure.
public class TElSftpClient extends TSBBaseObject {
    /**
     * The operation whose reply a synchronous call is currently waiting for, or soNone when no
     * call is waiting.
     */
    protected TElSftpOperation FSyncRequest;
    /**
     * Compared against FSyncRequest by ordinal. The wait ends once the two are equal.
     */
    protected TElSftpOperation FSyncRequestComplete;
    /**
     * The negotiated protocol version. Every comparison on it is unsigned.
     */
    protected int FSFTPVersion;
    protected String FLastSyncComment;
    /**
     * A nonzero value after a wait means the awaited request failed. FLastSyncComment carries its
     * text.
     */
    protected int FLastSyncError;
    protected String FLastSyncText;

    public final void requestAttributesSync(String Path, boolean FollowSymLinks) {
        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        // The error code is cleared first so that a failure after the call reflects only this
        // request.
        FLastSyncError = 0;

        if (!requestAttributes(Path, FollowSymLinks)) {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

    public final boolean requestAttributes(byte[] Handle) {
        boolean result = false;

        if (!getActive()) {
            // When the client is not connected, nothing is sent. The error goes to doError and the
            // method returns false.
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        sendFStat(Handle);

        // Outside synchronous mode, true only means the request was sent, not that it succeeded.
        if (getSynchronousMode()) {
            FSyncRequest = TElSftpOperation.soRequestAttributes;

            // wait until the reply completes the request or the message loop stops
            while (!((FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) || (!(((TSBSftpMessageLoopEvent) getMessageLoop()).invoke())))) {
                SBThreading.sleep(0);
            }

            // Both markers go back to soNone after the wait so that a completion left over from
            // this request cannot satisfy the next request's wait.
            FSyncRequest = TElSftpOperation.soNone;
            FSyncRequestComplete = TElSftpOperation.soNone;

            // FLastSyncError is only reset by the *Sync wrappers. Called directly, this check also
            // sees an error code left over from an earlier request.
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

    public final boolean createHardLink(String LinkPath, String TargetPath) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        // hard links need protocol version 5 or later (unsigned comparison)
        if ((FSFTPVersion ^ 0x80000000) >= (5 ^ 0x80000000)) {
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

    public final boolean requestAbsolutePath(String Path) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        // This call sends rcNoCheck with no compose list. requestAbsolutePathEx lets the caller
        // choose both.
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

        // FLastSyncText holds whatever the completed request left there, and it is returned only
        // when no error was recorded.
        result = FLastSyncText;

        return result;
    }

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

        // As in requestAbsolutePathSync, the returned text is only read after a successful wait.
        result = FLastSyncText;

        return result;
    }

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

    public final boolean unblock(byte[] Handle, long Offset, long Length) {
        boolean result = false;

        if (!getActive()) {
            doError(6, "SFTP component not connected");
            return false;
        }

        result = true;

        // The version 6 threshold matches block(), and so does the silent false return below it.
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

    public final boolean read(byte[] Handle, long Offset, int Size) {
        boolean result = false;

        // A null destination with offset 0 asks the overload to read Size bytes without copying
        // them here. A negative count signals failure.
        if (read(Handle, Offset, null, 0, Size) < 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public final int readSync(byte[] Handle, long Offset, int Size) {
        int result = 0;

        if (!getSynchronousMode()) {
            throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
        }

        FLastSyncError = 0;

        result = read(Handle, Offset, null, 0, Size);

        // Zero is a valid result (nothing read) and does not throw.
        if (result >= 0) {
            return result;
        } else {
            throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
        }
    }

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
                            // A null Buffer is sent as an empty upload of size 0.
                            Size = (Buffer == null) ? 0 : Buffer.length;
                            // The caller's array is cloned so that the finally block releases only
                            // this method's copy and never the caller's data.
                            Buf = SBUtils.cloneArray(Buffer);

                            // the transfer manager may replace the buffer it is given
                            byte[][] BufRef = new byte[][]{Buf};
                            Manager = prepareTransfer(Handle, Offset, BufRef, 0, Size, TSBSftpTransferDirection.tdUpload);
                            Buf = BufRef[0];

                            {
                                if (getSynchronousMode()) {
                                    // The pending operation is recorded before Manager.run() so
                                    // that a completion reported while run() is still sending is
                                    // matched by the wait loop below.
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
                            // This runs on every exit path, including the early returns inside the
                            // synchronous branch.
                            SBUtils.releaseArray(new byte[][]{Buf});
                        }
                    }
                }

                return result;
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as the InterruptedException from Thread.sleep pass through
            // rethrow$ because the method declares none.
            throw rethrow$(thrown);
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

    public final boolean write(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Count) {
        byte[] Buf = {};
        boolean result = false;
        {
            try {
                // Count bytes starting at StartIndex are copied into a fresh array. For example,
                // StartIndex 4 and Count 10 send Buffer[4] through Buffer[13]. StartIndex + Count
                // must not exceed Buffer.length.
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
                // The slice is copied before the synchronous-mode check in writeSync, so a client
                // that is not synchronous still pays for the copy before it throws.
                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Count], false, true);
                SBUtils.sbMove(Buffer, StartIndex, Buf, 0, Count);

                writeSync(Handle, Offset, Buf);
            } finally {
                SBUtils.releaseArray(new byte[][]{Buf});
            }
        }
    }
}
