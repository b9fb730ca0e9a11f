package ObnoRix.SFTPServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSFTPServerReturnPathEvent;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SSHCommon.SBSSHUtils;
import org.freepascal.rtl.TObject;

/**
 * SSH SFTP server implementation.
 */
public class TElSFTPServer extends TSBBaseObject {
    protected byte[] FInBuffer;
    protected TElSFTPServerReturnPathEvent FOnRequestTempFolder;
    protected TElSFTPServerReturnPathEvent FOnMakeTempFolder;
    protected int FErrorCode;
    protected String FComment;

    /**
     * Handles a link request. Fields start at offset 5: new link path, existing path, then a
     * boolean that picks symbolic (true) or hard (false).
     */
    protected void sftpParseFxpLink(int id, int Size) {
        String NewLinkPath = "";
        String ExistingPath = "";
        byte[] Buf = new byte[0];
        boolean SymLink = false;
        int Index = 0;
        try {
            Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            // Index counts the bytes taken so far, the string plus its 4-byte length prefix. For a
            // 10-byte path, Index is 14 and the next field starts at offset 19.
            Index = (Buf != null ? Buf.length : 0) + 4;
            NewLinkPath = decodeString(Buf);
            Buf = SBSSHUtils.readBuffer(FInBuffer, Index + 5, Size);
            // Index adds the second string, so the boolean sits right after both. With 10- and
            // 6-byte paths that is 14 + 10 = 24, read at offset 29.
            Index = (Index + (Buf != null ? Buf.length : 0) + 4);
            ExistingPath = decodeString(Buf);
            SymLink = SBSSHUtils.readBoolean(FInBuffer, Index + 5, Size);
            // These one-element arrays act as out parameters. The handler starts from the last
            // stored code and comment, and whatever it leaves is stored and decides the reply.
            int[] ErrorCode = new int[] { FErrorCode };
            String[] Comment = new String[] { FComment };
            if (!SymLink) {
                doCreateHardLink(NewLinkPath, ExistingPath, ErrorCode, Comment);
            } else {
                doCreateSymLink(NewLinkPath, ExistingPath, ErrorCode, Comment);
            }
            FErrorCode = ErrorCode[0];
            FComment = Comment[0];
            if (FErrorCode != 0) {
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
            } else {
                sftpSendFxpStatus(id, 0, "Success", "");
            }
        } finally {
            // Runs on every exit path, including when a read or handler throws.
            SBUtils.releaseArray(new byte[][] { Buf });
            SBUtils.releaseString(new String[] { NewLinkPath });
            SBUtils.releaseString(new String[] { ExistingPath });
        }
    }

    /**
     * Handles a symlink request. It reads the link path and then the target path, and always
     * creates a symbolic link.
     */
    protected void sftpParseFxpSymLink(int id, int Size) {
        String LinkPath = "";
        String TargetPath = "";
        byte[] Buf = new byte[0];
        int Index = 0;
        try {
            Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            LinkPath = decodeString(Buf);
            // Only one string comes before the target, so Index is that string's length plus its
            // 4-byte prefix.
            Index = (Buf != null ? Buf.length : 0) + 4;
            Buf = SBSSHUtils.readBuffer(FInBuffer, Index + 5, Size);
            TargetPath = decodeString(Buf);
            int[] ErrorCode = new int[] { FErrorCode };
            String[] Comment = new String[] { FComment };
            doCreateSymLink(LinkPath, TargetPath, ErrorCode, Comment);
            FErrorCode = ErrorCode[0];
            FComment = Comment[0];
            if (FErrorCode != 0) {
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
            } else {
                sftpSendFxpStatus(id, 0, "Success", "");
            }
        } finally {
            SBUtils.releaseString(new String[] { LinkPath });
            SBUtils.releaseString(new String[] { TargetPath });
            SBUtils.releaseArray(new byte[][] { Buf });
        }
    }

    /**
     * Handles a read-link request. On success it replies with a name packet built from Info, not
     * with a status.
     */
    protected void sftpParseFxpReadLink(int id, int Size) {
        byte[] Buf = new byte[0];
        String Path = "";
        TElSftpFileInfo Info = null;
        try {
            Buf = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            Path = decodeString(Buf);
            Info = new TElSftpFileInfo();
            try {
                int[] ErrorCode = new int[] { FErrorCode };
                String[] Comment = new String[] { FComment };
                doReadSymLink(Path, Info, ErrorCode, Comment);
                FErrorCode = ErrorCode[0];
                FComment = Comment[0];
                if (FErrorCode != 0) {
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                } else {
                    sftpSendFxpName(id, Info);
                }
            } finally {
                // Info is freed even if the handler or the reply throws.
                SBUtils.freeAndNil(new Object[] { Info });
            }
        } finally {
            SBUtils.releaseArray(new byte[][] { Buf });
            SBUtils.releaseString(new String[] { Path });
        }
    }

    /**
     * Handles a block request: handle string, then 8-byte start, 8-byte length and 4-byte mask.
     * For a 4-byte handle, Index is 8, so these are read at offsets 13, 21 and 29.
     */
    protected void sftpParseFxpBlock(int id, int Size) {
        byte[] HandleStr = new byte[0];
        int HandleInt = 0;
        int Index = 0;
        long Start = 0;
        long Len = 0;
        int RawMask = 0;
        int Mask = 0;
        TSBSftpHandle Handle = null;
        TObject Data = null;
        try {
            HandleStr = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            Index = (HandleStr != null ? HandleStr.length : 0) + 4;
            Start = SBSSHUtils.readUINT64(FInBuffer, Index + 5, Size);
            Len = SBSSHUtils.readUINT64(FInBuffer, Index + 13, Size);
            RawMask = SBSSHUtils.readLength(FInBuffer, Index + 21, Size);
            HandleInt = stringToHandle(HandleStr);
            // An unknown handle gets status 9 carrying the stored comment, and no handler is
            // called.
            if (!isValidHandle(HandleInt)) {
                sftpSendFxpStatus(id, 9, FComment, "");
                return;
            }
            Handle = getHandles(HandleInt);
            Data = Handle.getData();
            // The raw wire mask is turned into a file-open access value before the handler sees
            // it.
            Mask = SBSftpCommon.uInt32ToFileOpenAccess(RawMask);
            int[] ErrorCode = new int[] { FErrorCode };
            String[] Comment = new String[] { FComment };
            doBlock(Data, Start, Len, Mask, ErrorCode, Comment);
            FErrorCode = ErrorCode[0];
            FComment = Comment[0];
            if (FErrorCode != 0) {
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
            } else {
                sftpSendFxpStatus(id, 0, "", "");
            }
        } finally {
            SBUtils.releaseArray(new byte[][] { HandleStr });
        }
    }

    /**
     * Handles an unblock request. It has the same layout as a block request but no mask.
     */
    protected void sftpParseFxpUnblock(int id, int Size) {
        byte[] HandleStr = new byte[0];
        int HandleInt = 0;
        int Index = 0;
        long Start = 0;
        long Len = 0;
        TSBSftpHandle Handle = null;
        TObject Data = null;
        try {
            HandleStr = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            Index = (HandleStr != null ? HandleStr.length : 0) + 4;
            Start = SBSSHUtils.readUINT64(FInBuffer, Index + 5, Size);
            Len = SBSSHUtils.readUINT64(FInBuffer, Index + 13, Size);
            HandleInt = stringToHandle(HandleStr);
            if (!isValidHandle(HandleInt)) {
                sftpSendFxpStatus(id, 9, FComment, "");
                return;
            }
            Handle = getHandles(HandleInt);
            Data = Handle.getData();
            int[] ErrorCode = new int[] { FErrorCode };
            String[] Comment = new String[] { FComment };
            doUnblock(Data, Start, Len, ErrorCode, Comment);
            FErrorCode = ErrorCode[0];
            FComment = Comment[0];
            if (FErrorCode != 0) {
                sftpSendFxpStatus(id, FErrorCode, FComment, "");
            } else {
                sftpSendFxpStatus(id, 0, "", "");
            }
        } finally {
            SBUtils.releaseArray(new byte[][] { HandleStr });
        }
    }

    /**
     * Handles an extended request. It checks the payload bounds, sends known names to their own
     * parsers, and passes everything else to doExtendedRequest.
     */
    protected void sftpParseFxpExtended(int id, int Size) {
        byte[] Buf = new byte[0];
        TSBString Path = new TSBString();
        TSBInteger ErrorCode = new TSBInteger();
        TSBString Comment = new TSBString();
        // the parse handlers set Cont to pass the request on to doExtendedRequest
        TSBBoolean Cont = new TSBBoolean();
        TElMemoryStream Str = null;
        int Index = 0;
        int ReqPos = 0;
        byte[] ReqName = new byte[0];
        byte[] ReqData = new byte[0];
        try {
            ReqName = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
            // ReqPos is the offset of the data after the name: 5, plus the 4-byte prefix, plus the
            // name. An 8-byte name gives 17.
            ReqPos = (ReqName != null ? ReqName.length : 0) + 9;
            // The payload runs up to offset Size + 5. With Size 30 and an 8-byte name, this gives
            // 30 - 17 + 5 = 18 bytes.
            int ReqDataLen = Size - ReqPos + 5;
            // A negative length, or data past the end of FInBuffer, is answered with status 5
            // before anything is copied.
            if (ReqDataLen < 0 || FInBuffer == null || ReqPos > FInBuffer.length || ReqDataLen > FInBuffer.length - ReqPos) {
                sftpSendFxpStatus(id, 5, "Bad message", "");
                return;
            }
            byte[][] ReqDataRef = new byte[][] { ReqData };
            SBUtils.setLength(ReqDataRef, ReqDataLen);
            ReqData = ReqDataRef[0];
            SBUtils.sbMove(FInBuffer, ReqPos, ReqData, 0, ReqDataLen);
            if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_TEXTSEEK))) {
                // Text seek re-reads the whole packet from Size and ignores ReqData. It never
                // falls through.
                sftpParseFxpTextSeek(id, Size);
                return;
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSION_SELECT))) {
                // Cont is cleared before each parser. A parser that answers the request leaves it
                // false. Setting it true sends the request on to doExtendedRequest below.
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseVersionSelect(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VENDOR_ID))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseVendorID(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_FILENAME_TRANSLATION_CONTROL))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseFilenameTranslationControl(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_NAME)) ||
                    SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_CHECK_FILE_HANDLE))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseCheckFile(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SPACE_AVAILABLE))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseSpaceAvailable(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_STATVFS))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseStatVFS(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_COPY_FILE))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseCopyRemoteFile(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_COPY_DATA))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseCopyRemoteData(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_HOME_DIRECTORY))) {
                TSBBoolean.assign(false).fpcDeepCopy(Cont);
                sftpParseHomeDirectory(id, ReqName, ReqData, Cont);
                if (TSBBoolean.not(Cont)) {
                    return;
                }
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_GET_TEMP_FOLDER)) &&
                    (FOnRequestTempFolder.method.code != null)) {
                TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
                TSBString.assign(FComment).fpcDeepCopy(Comment);
                TSBString.assign("").fpcDeepCopy(Path);
                FOnRequestTempFolder.invoke(this, Path, ErrorCode, Comment);
                FErrorCode = TSBInteger.assign(ErrorCode);
                FComment = TSBString.assign(Comment);
                if (FErrorCode != 0) {
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                } else {
                    // On success the folder path goes back as a single-name packet.
                    sftpSendFxpName0(id, TSBString.assign(Path));
                }
                return;
            } else if (SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_MAKE_TEMP_FOLDER)) &&
                    (FOnMakeTempFolder.method.code != null)) {
                TSBInteger.assign(FErrorCode).fpcDeepCopy(ErrorCode);
                TSBString.assign(FComment).fpcDeepCopy(Comment);
                TSBString.assign("").fpcDeepCopy(Path);
                FOnMakeTempFolder.invoke(this, Path, ErrorCode, Comment);
                FErrorCode = TSBInteger.assign(ErrorCode);
                FComment = TSBString.assign(Comment);
                if (FErrorCode != 0) {
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                } else {
                    sftpSendFxpName0(id, TSBString.assign(Path));
                }
                return;
            }

            // Index equals ReqPos, the offset of the request data.
            Index = 9 + (ReqName != null ? ReqName.length : 0);
            // -4 is for the length prefix of the request name
            Size -= (4 + (ReqName != null ? ReqName.length : 0));
            Str = new TElMemoryStream();
            try {
                // This is the default reply: if doExtendedRequest leaves the code untouched, the
                // client gets status 8.
                FErrorCode = 8;
                FComment = "Unsupported extension";
                int[] RequestErrorCode = new int[] { FErrorCode };
                String[] RequestComment = new String[] { FComment };
                doExtendedRequest(SBUtils.stringOfBytes(ReqName), FInBuffer, Index, Size - 5, Str, RequestErrorCode, RequestComment);
                FErrorCode = RequestErrorCode[0];
                FComment = RequestComment[0];
                if (FErrorCode == 0) {
                    byte[][] BufRef = new byte[][] { Buf };
                    // The stream length is cast to int because the reply buffer is an array.
                    SBUtils.setLength(BufRef, (int) Str.getLength());
                    Buf = BufRef[0];
                    // Writing leaves the stream position at the end, so it is rewound before the
                    // whole reply is read out.
                    Str.setPosition(0);
                    Str.read(Buf, 0, (Buf != null ? Buf.length : 0));
                    sftpSendFxpExtendedReply(id, Buf, 0, (Buf != null ? Buf.length : 0));
                } else {
                    sftpSendFxpStatus(id, FErrorCode, FComment, "");
                }
            } finally {
                SBUtils.freeAndNil(new Object[] { Str });
            }
        } finally {
            // The name, data and reply buffers are released on every path, including the early
            // returns above.
            SBUtils.releaseArray(new byte[][] { ReqName });
            SBUtils.releaseArray(new byte[][] { ReqData });
            SBUtils.releaseArray(new byte[][] { Buf });
        }
    }

}
