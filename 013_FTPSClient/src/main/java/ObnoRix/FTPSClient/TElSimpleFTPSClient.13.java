/*
 * Gives an FTPS client file queries: remote size and modification time, setting a modification
 * time, remote and local checksums, and directory listings. Each query uses a dedicated server
 * command when the matching getExt...Supported flag allows it. Otherwise it falls back to a LIST
 * or MLST reply, which it parses into a TElFTPFileInfo. After sendCmd returns, the reply text is
 * read from FLastGotString, so it must be read before the next command replaces it. Temporary
 * lists, file infos, buffers and strings are released through SBUtils helpers, mostly in finally
 * blocks.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject {
    /**
     * Optional handler that can reject each parsed LIST entry in the ArrayList overload of
     * getFileList; it is called only when its method code is non-null.
     */
    protected TSBFTPSAfterParseFileListEntry FOnAfterParseFileListEntry;
    /**
     * Text of the most recent server reply; the SIZE, MDTM, MLST and checksum paths slice their
     * results out of it.
     */
    protected String FLastGotString;
    /**
     * When false, getFileSize skips the SIZE command even if the server advertises it and goes
     * straight to the listing fallback.
     */
    protected boolean FUseSIZECmd;

    public final long getFileSize(String AFilename) {
        String sizeText = "";
        long result = 0L;
        Object tempObject = null;
        TElFTPFileInfo FileInfo = null;
        // -1 is returned when neither SIZE nor the listing yields a size, for example when the
        // entry's type code is not 2.
        result = ((long) (-1));
        // For the servers who send their file sizes
        // in bytes
        if ((getExtSIZESupported() && (FUseSIZECmd))) {
            sizeText = "";
            // The transfer type is re-sent before SIZE, because the reported size can depend on
            // it.
            if ((getTransferType() == (int) 0)) {
                try {
                    sendCmd("TYPE A", SBSimpleFTPS.OKAccCodes);
                } catch (EElFTPSUnacceptedReplyError tempObject2) {
                    // Only a 202 reply to TYPE A is tolerated; any other unaccepted reply
                    // propagates.
                    if (tempObject2.getErrorCode() != 202) {
                        throw tempObject2;
                    }
                }
            } else {
                sendCmd("TYPE I", SBSimpleFTPS.OKAccCodes);
            }
            String tempVar = "";
            // Only a 213 reply is parsed; any other accepted code falls through to the LIST/MLST
            // fallback below.
            if (sendCmd((tempVar + "SIZE " + quoteParams(AFilename)), SBSimpleFTPS.SizeAccCodes) == 213) {
                // Length minus 6 drops the four-character code prefix and two trailing characters;
                // for a 10-character reply "213 1234" plus line ending this leaves the 4
                // characters "1234".
                sizeText = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4 - 2);
                // Some servers append "bytes" to the number, so it is removed and whitespace
                // trimmed; text that is still not numeric gives 0, not -1.
                sizeText = SBStrUtils.stringTrim(SBStrUtils.stringReplace(sizeText, "bytes", ""));
                result = SBStrUtils.strToInt64Def(sizeText, 0L);
                String[] sizeTextRef = new String[] { sizeText };
                SBUtils.releaseString(sizeTextRef);
                sizeText = sizeTextRef[0];
                return result;
            }
        }
        TElStringList ResultList = new TElStringList();
        try {
            // Without MLST, the first line of a LIST data transfer for the single file is parsed
            // with the general listing parser.
            if (!getExtMLSTSupported()) {
                String tempVar2 = "";
                executeCommandWithDataTransfer((tempVar2 + "LIST " + quoteParams(AFilename)), SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes,
                        false, ResultList);
                if ((ResultList.getCount() > 0)) {
                    try {
                        FileInfo = new TElFTPFileInfo();
                        try {
                            parseFileListEntry(ResultList.getString(0), FileInfo);
                            // A size is taken only when the parsed type code is 2; any other type
                            // leaves the -1 result.
                            if ((FileInfo.getFileType() == (short) 2)) {
                                result = FileInfo.getSize();
                            }
                        } finally {
                            Object[] freed = new Object[] { FileInfo };
                            SBUtils.freeAndNil(freed);
                            FileInfo = (TElFTPFileInfo) freed[0];
                        }
                    } catch (Exception tempObject3) {
                        // A parse failure is rethrown only when the default handler asks for it;
                        // otherwise it is swallowed and -1 is kept.
                        if (SBUtils.defaultExceptionHandler(tempObject3)) {
                            throw tempObject3;
                        }
                    }
                }
            } else {
                String tempVar3 = "";
                sendCmd((tempVar3 + "MLST " + quoteParams(AFilename)), SBSimpleFTPS.MLSTAccCodes);
                // MLST returns its facts on the control connection, so the multi-line reply is
                // split into lines, and at least three are required.
                ResultList.setText(FLastGotString);
                if ((ResultList.getCount() >= 3)) {
                    try {
                        sizeText = SBStrUtils.stringSubstring(ResultList.getString(1), 2, (ResultList.getString(1) == null ? 0 : ResultList.getString(1).length()) - 1);
                        FileInfo = new TElFTPFileInfo();
                        try {
                            parseMLSDEntry(this.getClass(), sizeText, FileInfo);
                            if ((FileInfo.getFileType() == (short) 2)) {
                                result = FileInfo.getSize();
                            }
                        } finally {
                            Object[] freed = new Object[] { FileInfo };
                            SBUtils.freeAndNil(freed);
                            FileInfo = (TElFTPFileInfo) freed[0];
                        }
                    } catch (Exception tempObject4) {
                        if (SBUtils.defaultExceptionHandler(tempObject4)) {
                            throw tempObject4;
                        }
                    }
                }
            }
        } finally {
            Object[] freed = new Object[] { ResultList };
            SBUtils.freeAndNil(freed);
            ResultList = (TElStringList) freed[0];
        }
        return result;
    }

    public final Date getFileTime(String AFilename) {
        String timeText = "";
        Object tempObject = null;
        TElStringList ResultList = null;
        TElFTPFileInfo FileInfo = null;
        // The current time is the fallback result, so a failed or non-matching lookup returns
        // "now" rather than null.
        Date result = SBUtils.dateTimeNow();
        // MDTM is preferred when supported; otherwise the same LIST/MLST fallback as getFileSize
        // is used, reading the entry's date instead of its size.
        if (!getExtMDTMSupported()) {
            ResultList = new TElStringList();
            try {
                if (!getExtMLSTSupported()) {
                    String tempVar = "";
                    executeCommandWithDataTransfer((tempVar + "LIST " + quoteParams(AFilename)), SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes,
                            false, ResultList);
                    if ((ResultList.getCount() > 0)) {
                        try {
                            FileInfo = new TElFTPFileInfo();
                            try {
                                parseFileListEntry(ResultList.getString(0), FileInfo);
                                if ((FileInfo.getFileType() == (short) 2)) {
                                    result = FileInfo.getFileDate();
                                }
                            } finally {
                                Object[] freed = new Object[] { FileInfo };
                                SBUtils.freeAndNil(freed);
                                FileInfo = (TElFTPFileInfo) freed[0];
                            }
                        } catch (Exception tempObject2) {
                            if (SBUtils.defaultExceptionHandler(tempObject2)) {
                                throw tempObject2;
                            }
                        }
                    }
                } else {
                    String tempVar2 = "";
                    sendCmd((tempVar2 + "MLST " + quoteParams(AFilename)), SBSimpleFTPS.MLSTAccCodes);
                    ResultList.setText(FLastGotString);
                    if ((ResultList.getCount() >= 3)) {
                        try {
                            timeText = SBStrUtils.stringSubstring(ResultList.getString(1), 2, (ResultList.getString(1) == null ? 0 : ResultList.getString(1).length()) - 1);
                            FileInfo = new TElFTPFileInfo();
                            try {
                                parseMLSDEntry(TElSimpleFTPSClient.class, timeText, FileInfo);
                                if ((FileInfo.getFileType() == (short) 2)) {
                                    result = FileInfo.getFileDate();
                                }
                            } finally {
                                Object[] freed = new Object[] { FileInfo };
                                SBUtils.freeAndNil(freed);
                                FileInfo = (TElFTPFileInfo) freed[0];
                            }
                        } catch (Exception tempObject3) {
                            if (SBUtils.defaultExceptionHandler(tempObject3)) {
                                throw tempObject3;
                            }
                        }
                    }
                }
            } finally {
                Object[] freed = new Object[] { ResultList };
                SBUtils.freeAndNil(freed);
                ResultList = (TElStringList) freed[0];
            }
        } else {
            String tempVar3 = "";
            sendCmd((tempVar3 + "MDTM " + quoteParams(AFilename)), SBSimpleFTPS.MDTMAccCodes);
            // The same prefix and line-ending trim as for SIZE leaves just the timestamp, which is
            // parsed as generalized time.
            timeText = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4 - 2);
            result = SBUtils.generalizedTimeToDateTime(timeText);
        }
        return result;
    }

    public final boolean setFileTime(String AFilename, Date NewDate) {
        TSBFTPFileInfo FileInfo = new TSBFTPFileInfo();
        boolean result = false;
        TElStringList ResultList = null;
        // The result is true whenever sendCmd returns without throwing, and false only when MFMT
        // is not advertised.
        result = true;
        if (!getExtMFMTSupported()) {
            result = false;
        } else {
            String tempVar = "";
            String tempVar2 = "";
            tempVar2 = "";
            String[] tempArray = new String[3];
            // The MFMT argument is the generalized-time form of NewDate, a space and the file
            // name, joined and then quoted together as one parameter.
            tempArray[0] = SBUtils.dateTimeToGeneralizedTime(NewDate);
            tempArray[1] = " ";
            tempArray[2] = AFilename;
            tempVar2 = tempArray[0] + tempArray[1] + tempArray[2];
            // The MDTM accepted-code set is reused for the MFMT reply.
            sendCmd((tempVar + "MFMT " + quoteParams(tempVar2)), SBSimpleFTPS.MDTMAccCodes);
        }
        return result;
    }

    public final String getRemoteChecksum(String AFileName, short CheckMethod, long StartPoint, long EndPoint) {
        String result = "";
        String rangeText = "";
        rangeText = "";
        // A negative StartPoint sends no range at all. EndPoint is appended only when it exceeds
        // StartPoint, so 0 and 100 give " 0 100", while 5 and 5 give " 5".
        if ((StartPoint >= 0)) {
            rangeText += " " + SBStrUtils.intToStr(StartPoint);
            if ((StartPoint < EndPoint)) {
                rangeText += " " + SBStrUtils.intToStr(EndPoint);
            }
        }

        // Method codes 0, 1 and 2 pick the command; any other value sends nothing.
        switch (CheckMethod) {
            case 0: // CRC
                sendCmd((("" + "XCRC " + quoteParams(AFileName)) + rangeText), SBSimpleFTPS.CheckSumAccCodes);
                break;
            case 1: // MD5
                sendCmd((("" + "XMD5 " + quoteParams(AFileName)) + rangeText), SBSimpleFTPS.CheckSumAccCodes);
                break;
            case 2: // SHA-1
                sendCmd((("" + "XSHA1 " + quoteParams(AFileName)) + rangeText), SBSimpleFTPS.CheckSumAccCodes);
                break;
        }
        // The checksum is taken from the reply text with the same four-character prefix and
        // two-character trailer trim used for SIZE.
        result = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4 - 2);
        return result;
    }

    public final String getLocalChecksum(String AFileName, short CheckMethod, long StartPoint, long EndPoint) {
        String result = "";
        byte[] Buffer = new byte[0];
        TElFileStream fStream = null;
        long Count = 0;
        long S = 0;
        long E = 0;
        TElHashFunction HashFunc = null;
        long CRC = 0;
        try {
            result = "";
            S = StartPoint;
            E = EndPoint;
            fStream = new TElFileStream(AFileName, "r", false);
            // A negative start is clamped to 0. An end before the start, or a negative end, means
            // "to the last byte", so the whole file is hashed for (-1, -1).
            if ((S < 0)) {
                S = 0;
            }
            if ((E < S || E < 0)) {
                E = fStream.getLength() - 1;
            }
            // One 1024-byte buffer is reused for every read; Count is the number of bytes wanted
            // in the next read, up to the buffer size.
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[1024], false, true);
            fStream.setPosition(S);
            if ((E - S <= 1024)) {
                Count = E - S + 1;
            } else {
                Count = 1024;
            }

            CRC = 0;
            HashFunc = null;
            switch (CheckMethod) {
                case 0: // CRC
                    // CRC starts with all 32 bits set and is inverted with the same mask when
                    // formatted, the usual CRC-32 pre- and post-conditioning.
                    CRC = 4294967295L;
                    break;
                case 1: // MD5
                    HashFunc = new TElHashFunction(28930, null);
                    break;
                case 2: // SHA-1
                    HashFunc = new TElHashFunction(28929, null);
                    break;
            }
            // E is the last byte of the range, inclusive
            while (E >= S && Count > 0) {
                Count = (int) (fStream.read(Buffer, 0, (int) (Count)));
                if ((CheckMethod != (short) 0)) {
                    HashFunc.update(Buffer, 0, (int) (Count));
                } else {
                    // Masking with the 32-bit value keeps CRC as an unsigned 32-bit quantity
                    // inside a long between chunks.
                    CRC = SBCRC.crc32(Buffer, 0, (int) Count, ((int) (CRC))) & 4294967295L;
                }
                S += Count;
                if ((E - S <= 1024)) {
                    Count = E - S + 1;
                } else {
                    Count = 1024;
                }
            }
            // The stream is released before the result is formatted; the buffer is released in the
            // finally block.
            Object[] freed = new Object[] { fStream };
            SBUtils.freeAndNil(freed);
            fStream = (TElFileStream) freed[0];
            if (CheckMethod != (short) 0) {
                result = SBUtils.binaryToString(HashFunc.finish());
            } else {
                // The CRC result is the inverted value as 8 hex digits; hash results are the
                // binary digest converted by binaryToString.
                result = SBUtils.intToHex((int) ((CRC ^ 4294967295L)), 8);
            }
        } finally {
            byte[][] bufferRef = new byte[][] { Buffer };
            SBUtils.releaseArray(bufferRef);
            Buffer = bufferRef[0];
        }
        return result;
    }

    public final void getNameList() {
        getNameList("");
    }

    public final void getNameList(String Parameters) {
        String Cmd = "";
        if (!SBStrUtils.stringIsEmpty(Parameters)) {
            Cmd = "NLST " + Parameters;
        } else {
            Cmd = "NLST";
        }
        // No result list is supplied, and the fourth argument is true, matching getFileList when
        // its list is null.
        executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, true, null);
        String[] cmdRef = new String[] { Cmd };
        SBUtils.releaseString(cmdRef);
        Cmd = cmdRef[0];
    }

    public final void getFileList() {
        getFileList("", (TElStringList) null);
    }

    public final void getFileList(String Parameters) {
        getFileList(Parameters, (TElStringList) null);
    }

    public final void getFileList(String Parameters, TElStringList ResultList) {
        String Cmd = "";
        Cmd = "";
        if (!SBStrUtils.stringIsEmpty(Parameters)) {
            Cmd = "LIST " + Parameters;
        } else {
            Cmd = "LIST";
        }
        // The fourth argument is true exactly when no list is given, so a caller-supplied list
        // receives the transfer's lines.
        executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, (ResultList == null), ResultList);
        String[] cmdRef = new String[] { Cmd };
        SBUtils.releaseString(cmdRef);
        Cmd = cmdRef[0];
    }

    /**
     * Runs LIST into a temporary string list and parses each line into a new TElFTPFileInfo,
     * appending the accepted infos to ResultList, which must be non-null. Accepted infos belong to
     * ResultList from then on.
     */
    public final void getFileList(String Parameters, ArrayList ResultList) {

        TSBBoolean Success = new TSBBoolean();
        String Cmd = "";
        Object tempObject = null;
        int I = 0;
        TElFTPFileInfo Info = null;
        Cmd = "";
        Info = null;
        if (!SBStrUtils.stringIsEmpty(Parameters)) {
            Cmd = "LIST " + Parameters;
        } else {
            Cmd = "LIST";
        }
        TElStringList Res = new TElStringList();
        try {
            executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, false, Res);
            {
                int lastIndex = Res.getCount() - 1;
                I = 0;
                while (I <= lastIndex) {
                    try {
                        Info = new TElFTPFileInfo();
                        parseFileListEntry(Res.getString(I), Info);
                        // Success is reset to true for every entry, so the handler must set it
                        // false to drop that entry.
                        TSBBoolean.assign(true).fpcDeepCopy(Success);
                        if ((FOnAfterParseFileListEntry.method.code != null)) {
                            FOnAfterParseFileListEntry.invoke(this, Res.getString(I), Info, Success);
                        }
                        if (TSBBoolean.assign(Success)) {
                            ResultList.add(Info);
                        }
                    } catch (Exception tempObject2) {
                        // On a parse or handler failure, the default handler decides whether to
                        // rethrow. Otherwise the half-built info is freed and the loop moves to
                        // the next line.
                        if (SBUtils.defaultExceptionHandler(tempObject2)) {
                            throw tempObject2;
                        }
                        Object[] freed = new Object[] { Info };
                        SBUtils.freeAndNil(freed);
                        Info = (TElFTPFileInfo) freed[0];
                    }
                    I++;
                }
            }
            I = 0;
        } finally {
            // Only the temporary line list is freed here; infos already added stay with
            // ResultList.
            Object[] freed = new Object[] { Res };
            SBUtils.freeAndNil(freed);
            Res = (TElStringList) freed[0];
        }
    }
}
