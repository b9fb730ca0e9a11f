/*
 * Part of an FTP-over-TLS client that copies its settings from another instance, sends simple
 * control-channel commands, lists directories with MLSD and MLST, checks whether paths exist, and
 * drops TLS from the control channel with CCC. Most methods pass a command and an array of
 * accepted reply codes from SBSimpleFTPS to sendCmd, then read the reply text that it leaves in
 * FLastGotString. FClient is the TLS layer over the control socket FSocket, and FDataSocket
 * carries transfers. Closing or interrupting the connection ends with a repeat port knock whenever
 * an earlier knock opened the port.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBSSLMode;

/**
 * Keeps control and data connection state, TLS options, and FTP, proxy, SOCKS and web tunnel
 * settings; assign copies only the settings, not the live connection state.
 */
public class TElSimpleFTPSClient extends TSBBaseObject
{
    protected TElSSLClient FClient;

    protected TElSocket FSocket;

    protected TElSocket FDataSocket;

    /**
     * When true and FPortKnock is set, close and interrupt knock again, passing true, and then
     * clear this flag.
     */
    protected boolean FKnockedToOpen;

    protected TElPortKnock FPortKnock;

    protected short FAuthCmd;

    protected TSBSSLMode FSSLMode;

    protected int FFTPBufferSize;

    protected boolean FUseSSL;

    protected boolean FModeZSupported;

    protected boolean FModeZ;

    protected boolean FModeZSet;

    protected boolean FModeZFinalize;

    protected byte FZCompressionLevel;

    protected boolean FEncryptDataChannel;

    protected boolean FPassiveMode;

    protected String FPassword;

    protected String FUsername;

    protected boolean FActive;

    protected short FTransferType;

    protected TElFTPProxySettings FProxySettings;

    protected TElClientSocketBinding FCmdSocketBinding;

    protected TElClientSocketBinding FDataSocketBinding;

    protected int FSocketTimeout;

    protected int FListenTimeout;

    protected int FTransferTimeout;

    protected String FAddress;

    protected int FPort;

    /**
     * Raw text of the last server reply; getCurrentDir, getServerSystem and mlst parse it right
     * after their command.
     */
    protected String FLastGotString;

    protected String FPasvHost;

    protected int FPasvPort;

    protected boolean FUseSIZECmd;

    protected boolean FUseFEATCmd;

    protected boolean FUseIPv6;

    protected short FState;

    /**
     * Checked by the CCC shutdown loop so that reading stops once an error on the control channel
     * has been recorded.
     */
    protected TSBBoolean FErrorOccuredC;

    /**
     * Held true only while clearCommandChannel shuts TLS down after an accepted CCC reply.
     */
    protected boolean FIgnoreSSLClose;

    protected boolean FAdjustPasvAddress;

    protected boolean FUseSSLSessionResumption;

    protected int FIncomingSpeedLimit;

    protected int FOutgoingSpeedLimit;

    protected byte [] FLocalNewLineConvention;

    protected int FConcurrentConnections;

    protected long FMinSizeForConcurrentDownload;

    /**
     * Bit 0 makes clearCommandChannel wait and send NOOP after a graceful TLS shutdown.
     */
    protected int FOptions;

    /**
     * Set to true once CCC has left the control channel in plain text.
     */
    protected boolean FIgnoreSSLCloseNotifyOnInput;

    protected int FSocksAuthentication;

    protected String FSocksPassword;

    protected int FSocksPort;

    protected boolean FSocksResolveAddress;

    protected String FSocksServer;

    protected String FSocksUserCode;

    protected int FSocksVersion;

    protected boolean FSocksUseIPv6;

    protected boolean FUseSocks;

    protected boolean FUseWebTunneling;

    protected String FWebTunnelAddress;

    protected int FWebTunnelAuthentication;

    protected String FWebTunnelPassword;

    protected int FWebTunnelPort;

    protected String FWebTunnelUserId;

    protected TElStringList FWebTunnelRequestHeaders;

    protected int FProxyResult;

    protected boolean FUseProxySettingsForDataChannel;

    /**
     * Copies configuration only: FActive, FState, FKnockedToOpen, FLastGotString, FOptions and the
     * sockets themselves are not taken from source.
     */
    public final void assign(TElSimpleFTPSClient source)
    {
        TElSimpleFTPSClient src;

        int index = 0;
        // The parameter is already typed as this class, so this check fails only when source is
        // null.
        if (!(source instanceof TElSimpleFTPSClient))
            throw new EElFTPSError("The passed parameter is not a valid TElSimpleFTPSClient object");
        src = (TElSimpleFTPSClient)source;
        FAuthCmd = src.FAuthCmd;
        FSSLMode = src.FSSLMode;
        FFTPBufferSize = src.FFTPBufferSize;
        FUseSSL = src.FUseSSL;
        FUseIPv6 = src.FUseIPv6;
        FModeZSupported = src.FModeZSupported;
        FModeZ = src.FModeZ;
        FModeZSet = src.FModeZSet;
        FModeZFinalize = src.FModeZFinalize;
        FZCompressionLevel = (byte)(src.FZCompressionLevel & 0xff);
        FEncryptDataChannel = src.FEncryptDataChannel;
        FPassiveMode = src.FPassiveMode;
        FPassword = src.FPassword;
        FUsername = src.FUsername;
        FTransferType = src.FTransferType;
        // Proxy settings are copied value by value, so this instance keeps its own FProxySettings
        // object.
        FProxySettings.setProxyType(src.getProxySettings().getProxyType());
        FProxySettings.setPort(src.getProxySettings().getPort());
        FProxySettings.setHost(src.getProxySettings().getHost());
        FProxySettings.setUsername(src.getProxySettings().getUsername());
        FProxySettings.setPassword(src.getProxySettings().getPassword());
        FCmdSocketBinding.assign(src.FCmdSocketBinding);
        FDataSocketBinding.assign(src.FDataSocketBinding);
        FSocketTimeout = src.FSocketTimeout;
        FListenTimeout = src.FListenTimeout;
        FTransferTimeout = src.FTransferTimeout;
        FAddress = src.FAddress;
        FPort = src.FPort;
        FPasvHost = src.FPasvHost;
        FPasvPort = src.FPasvPort;
        FUseSIZECmd = src.FUseSIZECmd;
        FUseFEATCmd = src.FUseFEATCmd;
        FAdjustPasvAddress = src.FAdjustPasvAddress;
        FUseSSLSessionResumption = src.FUseSSLSessionResumption;
        FIncomingSpeedLimit = src.FIncomingSpeedLimit;
        FOutgoingSpeedLimit = src.FOutgoingSpeedLimit;
        // The array reference is assigned, so both clients share one byte array afterwards.
        FLocalNewLineConvention = src.FLocalNewLineConvention;
        FConcurrentConnections = src.FConcurrentConnections;
        FMinSizeForConcurrentDownload = src.FMinSizeForConcurrentDownload;
        setVersions(src.getVersions());
        setCertStorage(src.getCertStorage());
        setClientCertStorage(src.getClientCertStorage());
        // cipher suites 0..232
        index = -1;
        // Index starts at -1 and is incremented before use, so the loop visits 0 through 232
        // inclusive, 233 suites with their priorities.
        do
        {
            index++;
            setCipherSuite((short)index, src.getCipherSuite((short)index));
            setCipherSuitePriority((short)index, src.getCipherSuitePriority((short)index));
        }
        while (!(index >= 232));
        // compression algorithms 0..1
        index = -1;
        // Same pattern as above: only indices 0 and 1 are copied.
        do
        {
            index++;
            setCompressionAlgorithm((short)index, src.getCompressionAlgorithm((short)index));
        }
        while (!(index >= 1));
        FSocksAuthentication = src.FSocksAuthentication;
        FSocksPassword = src.FSocksPassword;
        FSocksPort = src.FSocksPort;
        FSocksResolveAddress = src.FSocksResolveAddress;
        FSocksServer = src.FSocksServer;
        FSocksUserCode = src.FSocksUserCode;
        FSocksVersion = src.FSocksVersion;
        FSocksUseIPv6 = src.FSocksUseIPv6;
        FUseSocks = src.FUseSocks;
        FUseWebTunneling = src.FUseWebTunneling;
        FWebTunnelAddress = src.FWebTunnelAddress;
        FWebTunnelAuthentication = src.FWebTunnelAuthentication;
        FWebTunnelPassword = src.FWebTunnelPassword;
        FWebTunnelPort = src.FWebTunnelPort;
        FWebTunnelUserId = src.FWebTunnelUserId;
        FWebTunnelRequestHeaders.assign(src.FWebTunnelRequestHeaders);
        FProxyResult = src.FProxyResult;
        FUseProxySettingsForDataChannel = src.FUseProxySettingsForDataChannel;
        // DNS settings go into this client's existing control socket resolver, not a replacement
        // object.
        FSocket.getDNS().assign(src.FSocket.getDNS());
    }

    public final void cdUp()
    {
        sendCmd("CDUP", SBSimpleFTPS.CDUpAccCodes);
    }

    public final void clearCommandChannel()
    {
        clearCommandChannel(true);
    }

    /**
     * Does nothing unless TLS is active on the control channel; the caught Throwable, including an
     * interrupted sleep, is rethrown through rethrow$.
     */
    public final void clearCommandChannel(boolean GracefulSSLClosure)
    {
        try
        {
            int res;
            res = 0;
            if (((TElSSLClass)FClient).getActive())
            {
                doControlSend("CCC", SBUtils.bytesOfString("CCC"));
                // CCC itself still travels encrypted; the reply is read over TLS before any
                // shutdown starts.
                sendEnc(true, SBUtils.bytesOfString("CCC" + "\r\n"));
                res = getReply(true);
                // FState is reset before the reply check, so it is already 0 even when an
                // unaccepted reply throws.
                FState = 0;
                if (!checkReply((short)res, SBSimpleFTPS.CccAccCodes))
                    throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", res);
                FIgnoreSSLClose = true;
                // Non-graceful mode closes the TLS layer at once without waiting for the server's
                // closure.
                if (!GracefulSSLClosure)
                    FClient.close(true);
                else
                {
                    ((TElSSLClass)FClient).setOptions((short)1);
                    try
                    {
                        // close(false) starts the closure; the loop keeps pumping input through
                        // dataAvailable until the TLS layer goes inactive or an error is recorded.
                        FClient.close(false);
                        // keep reading until the SSL layer on the control channel shuts down
                        while (((TElSSLClass)FClient).getActive() && TSBBoolean.not(FErrorOccuredC))
                        {
                            dataAvailable(false);
                        }
                    }
                    finally
                    {
                        ((TElSSLClass)FClient).setOptions((short)0);
                    }
                    // With bit 0 of FOptions set, the client waits 700 ms and then sends NOOP with
                    // an empty array of accepted codes.
                    if ((FOptions & 1) == 1)
                    {
                        Thread.sleep(700);
                        short [] nil = {};
                        sendCmd("NOOP", nil);
                    }
                }
                FIgnoreSSLClose = false;
                FIgnoreSSLCloseNotifyOnInput = true;
            }
        }
        catch (Throwable t) { throw rethrow$(t); }
    }

    /**
     * Hard stop: sockets are closed with true and no QUIT is sent; FActive is left unchanged.
     */
    public final void interrupt()
    {
        if (FDataSocket != null)
            FDataSocket.close(true);
        FSocket.close(true);
        if (FKnockedToOpen && FPortKnock!= null)
            FPortKnock.knock(FSocket.getAddress(), true);
        FKnockedToOpen = false;
    }

    /**
     * The data connection is closed first; if QUIT fails and the default handler does not rethrow,
     * Silent becomes true so that the TLS layer and socket are closed silently.
     */
    public final void close(boolean Silent)
    {
        closeDataConnection();
        try
        {
            if (!Silent)
            {
                short [] nil = {};
                sendCmd("QUIT", nil);
            }
        }
        catch (Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
            Silent = true;
        }
        FClient.close(Silent);
        FSocket.close(Silent);
        if (FKnockedToOpen && FPortKnock!= null)
            FPortKnock.knock(FSocket.getAddress(), true);
        FKnockedToOpen = false;
        FActive = false;
    }

    /**
     * The path goes through quoteParams before it is appended to the command.
     */
    public final void cwd(String APath)
    {
        String cmd;
        cmd = "";
        cmd = "CWD " + quoteParams(APath);
        sendCmd(cmd, SBSimpleFTPS.CwdAccCodes);
    }

    public final void delete(String AFilename)
    {
        String cmd;

        cmd = "";
        cmd = "DELE " + quoteParams(AFilename);
        sendCmd(cmd, SBSimpleFTPS.DeleAccCodes);
    }

    /**
     * Example: reply `257 "/home/user" is current`, with positions counted from 1, loses the code
     * at position 5, giving `"/home/user" is current`; the first quote at 1 leaves `/home/user" is
     * current`, and the next quote at 11 yields `/home/user`.
     */
    public final String getCurrentDir()
    {
        String Result;

        int pos;
        Result = "";
        pos = 0;
        Result = "";
        sendCmd("PWD", SBSimpleFTPS.PwdAccCodes);
        // skip the reply code, then take the text between the first pair of double quotes
        Result = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4);
        pos = SBStrUtils.stringIndexOf(Result, (char)34);
        // With no quote at all the text after the reply code is returned as is; with only one
        // quote the text after it is returned.
        if (pos >= 1)
        {
            Result = SBStrUtils.stringSubstring(Result, pos + 1, (Result == null ? 0 : Result.length()) - pos);
            pos = SBStrUtils.stringIndexOf(Result, (char)34);
            if (pos >= 1)
                Result = SBStrUtils.stringSubstring(Result, 1, pos - 1);
        }
        return Result;
    }

    /**
     * Uses the same parsing as getCurrentDir, so a reply without double quotes returns everything
     * after the reply code.
     */
    public final String getServerSystem()
    {
        String Result;

        int pos;
        Result = "";
        pos = 0;
        Result = "";
        sendCmd("SYST", SBSimpleFTPS.SystAccCodes);
        Result = SBStrUtils.stringSubstring(FLastGotString, 5, (FLastGotString == null ? 0 : FLastGotString.length()) - 4);
        pos = SBStrUtils.stringIndexOf(Result, (char)34);
        if (pos >= 1)
        {
            Result = SBStrUtils.stringSubstring(Result, pos + 1, (Result == null ? 0 : Result.length()) - pos);
            pos = SBStrUtils.stringIndexOf(Result, (char)34);
            if (pos >= 1)
                Result = SBStrUtils.stringSubstring(Result, 1, pos - 1);
        }
        return Result;
    }

    public final void mlsd()
    {
        mlsd((TElStringList)null);
    }

    /**
     * The flag passed on is true exactly when no list is supplied.
     */
    public final void mlsd(TElStringList ResultList)
    {
        executeCommandWithDataTransfer("MLSD", SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, ResultList == null, ResultList);
    }

    /**
     * Entries are appended to ResultList, which is never cleared; each line is parsed into a new
     * TElFTPFileInfo.
     */
    public final void mlsd(ArrayList ResultList)
    {
        int index;
        TElFTPFileInfo info;
        TElStringList entries;
        info = null;
        entries = new TElStringList();
        try
        {
            executeCommandWithDataTransfer("MLSD", SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, false, entries);
            int last;
            last = entries.getCount() - 1;
            for (index = 0; index <= last; index++)
            {
                try
                {
                    info =  new TElFTPFileInfo();
                    parseMLSDEntry(TElSimpleFTPSClient.class, entries.getString(index), info);
                    ResultList.add(info);
                }
                catch (Exception e)
                {
                    if (SBUtils.defaultExceptionHandler(e))
                        throw e;
                    Object[] infoRef = { info };
                    SBUtils.freeAndNil(infoRef);
                    info = (TElFTPFileInfo)infoRef[0];
                }
            }
        }
        finally
        {
            // The temporary line list is freed even when the transfer throws.
            Object[] entriesRef = { entries };
            SBUtils.freeAndNil(entriesRef);
            entries = (TElStringList)entriesRef[0];
        }
    }

    public final void mlsd(String Path)
    {
        mlsd(Path, (TElStringList)null);
    }

    public final void mlsd(String Path, TElStringList ResultList)
    {
        String cmd;

        cmd = "";
        cmd = "MLSD " + quoteParams(Path);
        executeCommandWithDataTransfer(cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, ResultList == null, ResultList);
    }

    /**
     * Same as the path-less ArrayList overload, but the path is quoted and appended to MLSD.
     */
    public final void mlsd(String Path, ArrayList ResultList)
    {
        int index;
        TElFTPFileInfo info;
        TElStringList entries;

        String cmd;
        cmd = "";
        info = null;
        entries = new TElStringList();
        try
        {
            cmd = "MLSD " + quoteParams(Path);
            executeCommandWithDataTransfer(cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, false, entries);
            int last;
            last = entries.getCount() - 1;
            for (index = 0; index <= last; index++)
            {
                try
                {
                    info =  new TElFTPFileInfo();
                    parseMLSDEntry(TElSimpleFTPSClient.class, entries.getString(index), info);
                    ResultList.add(info);
                }
                catch (Exception e)
                {
                    if (SBUtils.defaultExceptionHandler(e))
                        throw e;
                    Object[] infoRef = { info };
                    SBUtils.freeAndNil(infoRef);
                    info = (TElFTPFileInfo)infoRef[0];
                }
            }
        }
        finally
        {
            Object[] entriesRef = { entries };
            SBUtils.freeAndNil(entriesRef);
            entries = (TElStringList)entriesRef[0];
        }
    }

    /**
     * Returns false, leaving FileInfo untouched, when the reply has fewer than three lines or its
     * fact line fails to parse.
     */
    public final boolean mlst(String Path, TElFTPFileInfo FileInfo)
    {
        TSBFTPFileInfo info = new TSBFTPFileInfo();
        
        String payload;
        boolean Result;
        TElStringList ResultList;
        payload = "";
        Result = false;
        ResultList = new TElStringList();
        try
        {
            String cmd;
            cmd = "";
            cmd = "MLST " + quoteParams(Path);
            sendCmd(cmd, SBSimpleFTPS.MLSTAccCodes);
            ResultList.setText(FLastGotString);
            // the fact line is the second line of the reply, prefixed with a space
            if (ResultList.getCount() >= 3)
            {
                try
                {
                    // Drops the leading space of the fact line: ` type=file;size=10; a.txt` starts
                    // from position 2, giving `type=file;size=10; a.txt`.
                    payload = SBStrUtils.stringSubstring(ResultList.getString(1), 2, (ResultList.getString(1) == null ? 0 : ResultList.getString(1).length()) - 1);
                    parseMLSDEntry(TElSimpleFTPSClient.class, payload, info);
                    // The parsed record is copied into the caller's FileInfo only after parsing
                    // succeeds.
                    FileInfo.assign(info);
                    Result = true;
                }
                catch (Exception e)
                {
                    if (SBUtils.defaultExceptionHandler(e))
                        throw e;
                }
            }
            return Result;
        }
        finally
        {
            Object[] resultListRef = { ResultList };
            SBUtils.freeAndNil(resultListRef);
            ResultList = (TElStringList)resultListRef[0];
            String[] payloadRef = { payload };
            SBUtils.releaseString(payloadRef);
            payload = payloadRef[0];
        }
    }

    public final void createCompletePath(String Path)
    {
        internalCreateCompletePath(Path, true);
    }

    public final void noop()
    {
        sendCmd("NOOP", SBSimpleFTPS.OKAccCodes);
    }

    /**
     * Probes with CWD and then changes back to the directory saved beforehand, so a successful
     * probe does not move the session.
     */
    public final boolean directoryExists(String Path)
    {
        boolean result;
        String curDir;

        int i;
        short atmp;
        curDir = "";
        result = false;
        i = 0;
        curDir = getCurrentDir();
        String cmd;
        cmd = "";
        cmd = "CWD " + quoteParams(Path);
        // Sent through intSendCmd with both flags false; only reply code 250 counts as the
        // directory existing.
        atmp = intSendCmd(cmd, SBSimpleFTPS.DirExistsAccCodes, false, false);
        result = atmp == 250;
        cwd(curDir);
        String[] curDirRef = { curDir };
        SBUtils.releaseString(curDirRef);
        curDir = curDirRef[0];
        return result;
    }

    /**
     * A size of -1 or less, or an exception that the default handler does not rethrow, both give
     * false.
     */
    public final boolean fileExists(String AFilename)
    {
        boolean Result;

        Result = false;
        try
        {
            if (getFileSize(AFilename) <= (long)-1)
                Result = false;
            else
                Result = true;
        }
        catch (Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
            Result = false;
        }
        return Result;
    }
}
