package ObnoRix.SFTPClient;
import ObnoRix.Base.EElSocketError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElCustomSocketBinding;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElTimer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelEvent;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHClient.TSBSSHCertAuthMode;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {

    protected int FErrorCode;

    protected TElSftpClient FSFTPClient;

    protected TElSSHClient FClient;

    protected TElSSHTunnelList FTunnelList;

    protected TSBSftpMessageLoopEvent FMessageLoop;

    protected TElSocket FSocket;

    protected boolean FUseInternalSocket;

    protected boolean FDoUseInternalSocket;

    protected int FLastOpTick;

    protected long FKeepAlive;

    protected TElTimer FKeepAliveTimer;

    protected int FSocketTimeout;

    protected boolean FUseSocks;

    protected boolean FUseWebTunneling;

    protected TElCustomFileSystemAdapter FFileSystemAdapter;

    protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelPrepared;

    protected boolean FSecChannelActive;

    protected int FSecChannelError;

    protected boolean FSecChannelRedirectStdErr;

    protected byte[] FSecChannelStdOutData;

    protected byte[] FSecChannelStdErrData;

    protected int FSecChannelLastActivityMoment;

    protected int FSecChannelExitStatus;

    protected String FSecChannelExitSignal;

    protected String FSecChannelExitMessage;

    protected int FCommandTimeout;

    /**
     * Runs Cmd on a separate command channel and blocks until that channel reports it is no longer
     * active, the user stops the loop, or FCommandTimeout elapses. Standard error goes into
     * StdErrData[0], a one-element array used as an out parameter. A timeout does not raise an
     * error: whatever stdout and stderr were collected so far are returned as if the command had
     * finished.
     */
    protected final byte[] internalExecuteCommand(String Cmd, byte[][] StdErrData, boolean RedirectStdErr) {
        byte[] result = new byte[0];
        Object o = null;
        int Diff = 0;
        result = SBUtils.emptyArray();
        StdErrData[0] = SBUtils.emptyArray();
        // Exit status, signal and message are reset on every call, so values from a previous
        // command never carry over to this one.
        FSecChannelExitStatus = (int) -1;
        FSecChannelExitSignal = "";
        FSecChannelExitMessage = "";
        TElCommandSSHTunnel CmdTunnel = new TElCommandSSHTunnel();
        try {
            ((TElCustomSSHTunnel) CmdTunnel).setTunnelList(FTunnelList);
            CmdTunnel.setRequestTerminal(false);
            CmdTunnel.setCommand(Cmd);
            // The callback only runs if one is assigned. It runs before the open, close and error
            // handlers below are set, so any of those three it sets on CmdTunnel is replaced.
            if (((TSBSftpSecondaryChannelEvent) FOnSecondaryChannelPrepared).method.code != null) {
                ((TSBSftpSecondaryChannelEvent) FOnSecondaryChannelPrepared).invoke(this, CmdTunnel);
            }
            Class[] objArray8 = { TObject.class, TElSSHTunnelConnection.class }; // class references
            ((TElCustomSSHTunnel) CmdTunnel).setOnOpen((TTunnelEvent) new TTunnelEvent(this, "handleSecChannelTunnelOpen", objArray8));
            Class[] objArray9 = { TObject.class, TElSSHTunnelConnection.class }; // class references
            ((TElCustomSSHTunnel) CmdTunnel).setOnClose((TTunnelEvent) new TTunnelEvent(this, "handleSecChannelTunnelClose", objArray9));
            Class[] objArray10 = { TObject.class, int.class, TObject.class }; // class references
            ((TElCustomSSHTunnel) CmdTunnel).setOnError((TTunnelErrorEvent) new TTunnelErrorEvent(this, "handleSecChannelTunnelError", objArray10));
            // Channel state is reset before open(). The wait loop reads FSecChannelActive, so it
            // must already be true when the first check happens.
            FSecChannelActive = true;
            FSecChannelError = 0;
            FSecChannelRedirectStdErr = RedirectStdErr;
            FSecChannelStdOutData = SBUtils.emptyArray();
            FSecChannelStdErrData = SBUtils.emptyArray();
            ((TElCustomSSHTunnel) CmdTunnel).open(CmdTunnel);
            FSecChannelLastActivityMoment = (int) SBUtils.getTickCount();
            while (FSecChannelActive) {
                // If the message loop returns false, the command is abandoned and the tunnel is
                // still freed in the finally block.
                if (!doMessageLoop()) {
                    throw new EElSimpleSFTPClientError("SFTP Connection closed by user");
                }
                // tickDiff is used instead of plain subtraction so the elapsed time stays correct
                // when the int tick counter wraps.
                Diff = SBUtils.tickDiff(FSecChannelLastActivityMoment, (int) SBUtils.getTickCount());
                // A timeout of 0 or less means wait without limit. Otherwise the loop gives up
                // once the idle time is strictly greater than the limit: with FCommandTimeout =
                // 30000, Diff = 30000 keeps waiting and Diff = 30001 breaks.
                if (FCommandTimeout > 0 && Integer.compareUnsigned(FCommandTimeout, Diff) < 0) {
                    break;
                }
                // poll less often the longer the channel stays idle
                if (Integer.compareUnsigned(Diff, 4000) <= 0) {
                    // Up to 1000 ticks idle, sleep(0) only yields the thread. From 1001 to 4000
                    // the loop sleeps 50, and after that it sleeps 500.
                    if (Integer.compareUnsigned(Diff, 1000) <= 0) {
                        SBThreading.sleep((int) 0);
                    } else {
                        SBThreading.sleep((int) 50);
                    }
                } else {
                    SBThreading.sleep((int) 500);
                }
            }
            result = FSecChannelStdOutData;
            StdErrData[0] = FSecChannelStdErrData;
            if (FSecChannelError == 0) {
                Diff = 0;
                return result;
            }
            // A channel error takes priority over the collected output. The caller gets an
            // exception with the error code, and the data is not returned.
            Object[] os = { FSecChannelError };
            throw new EElSimpleSFTPClientError("Command tunnel error {0}", os);
        } finally {
            // freeAndNil takes a one-element array; the value it leaves in os[0] is written back
            // to the local.
            Object[] os = { CmdTunnel };
            SBUtils.freeAndNil(os);
            CmdTunnel = (TElCommandSSHTunnel) os[0];
        }
    }

    /**
     * This is the single pump used while waiting. It returns false when either the internal loop
     * or the user's FMessageLoop asks to stop. The user callback is consulted only if the internal
     * loop succeeded.
     */
    protected final boolean doMessageLoop() {
        int i = 0;
        boolean result = intMessageLoop();
        // The socket timeout is checked only with the internal socket, a positive SocketTimeout
        // and a successful internal loop. The error is raised when the time since FLastOpTick
        // exceeds the limit: with SocketTimeout = 5000, a gap of 5001 throws and a gap of 5000
        // does not.
        if (!result || !FDoUseInternalSocket || getSocketTimeout() <= 0 || Integer.compareUnsigned(getSocketTimeout(), SBUtils.tickDiff(FLastOpTick, (int) SBUtils.getTickCount())) >= 0) {
            if (result) {
                if (((TSBSftpMessageLoopEvent) FMessageLoop).method.code != null) {
                    result = ((TSBSftpMessageLoopEvent) FMessageLoop).invoke();
                }
            }
            return result;
        } else {
            // The code 10060 is passed through with the message, so callers can match it
            // numerically.
            throw new EElSocketError("Connection timeout", 10060);
        }
    }

    public final boolean getActive() {
        int i = 0;
        boolean result = FSFTPClient.getActive();
        return result;
    }

    public final String getAddress() {
        String result = "";
        result = FSocket.getAddress();
        return result;
    }

    public final int getAuthenticationTypes() {
        int i = 0;
        int result = ((TElSSHClass) FClient).getAuthenticationTypes();
        return result;
    }

    public final String getClientHostname() {
        String result = "";
        result = FClient.getClientHostName();
        return result;
    }

    public final String getClientUsername() {
        String result = "";
        result = FClient.getClientUserName();
        return result;
    }

    protected final short getCompressionAlgorithmCS() {
        int i = 0;
        short result = ((TElSSHClass) FClient).getCompressionAlgorithmClientToServer();
        return result;
    }

    protected final short getCompressionAlgorithmSC() {
        int i = 0;
        short result = ((TElSSHClass) FClient).getCompressionAlgorithmServerToClient();
        return result;
    }

    public final int getCompressionLevel() {
        int i = 0;
        int result = ((TElSSHClass) FClient).getCompressionLevel();
        return result;
    }

    protected final short getEncryptionAlgorithmCS() {
        int i = 0;
        short result = ((TElSSHClass) FClient).getEncryptionAlgorithmClientToServer();
        return result;
    }

    protected final short getEncryptionAlgorithmSC() {
        int i = 0;
        short result = ((TElSSHClass) FClient).getEncryptionAlgorithmServerToClient();
        return result;
    }

    public final boolean getForceCompression() {
        int i = 0;
        boolean result = ((TElSSHClass) FClient).getForceCompression();
        return result;
    }

    public final short getKexAlgorithm() {
        int i = 0;
        short result = ((TElSSHClass) FClient).tElSSHClass$KexAlgorithm$public$getter$946();
        return result;
    }

    public final TElSSHCustomKeyStorage getKeyStorage() {
        Object o = null;
        TElSSHCustomKeyStorage result = ((TElSSHClass) FClient).getKeyStorage();
        return result;
    }

    public final String getLastSyncComment() {
        String result = "";
        // For FErrorCode 601 and 603 the text comes from the SSH client's error string, not the
        // SFTP layer. This is the same split that getLastSyncError uses.
        if (FErrorCode != 601 && FErrorCode != 603) {
            result = FSFTPClient.getLastSyncComment();
        } else {
            result = FClient.getErrorString();
        }
        return result;
    }

    public final int getLastSyncError() {
        int result = 0;
        // For the two SSH-level codes the stored FErrorCode is returned; otherwise the SFTP
        // client's own last error is returned.
        if (FErrorCode != 601 && FErrorCode != 603) {
            result = FSFTPClient.getLastSyncError();
        } else {
            result = FErrorCode;
        }
        return result;
    }

    protected final short getMacAlgorithmCS() {
        int i = 0;
        short result = ((TElSSHClass) FClient).getMacAlgorithmClientToServer();
        return result;
    }

    protected final short getMacAlgorithmSC() {
        int i = 0;
        short result = ((TElSSHClass) FClient).getMacAlgorithmServerToClient();
        return result;
    }

    public final String getPassword() {
        String result = "";
        result = ((TElSSHClass) FClient).getPassword();
        return result;
    }

    public final int getPort() {
        int i = 0;
        int result = FSocket.getPort();
        return result;
    }

    public final short getPublicKeyAlgorithm() {
        int i = 0;
        short result = ((TElSSHClass) FClient).tElSSHClass$PublicKeyAlgorithm$public$getter$949();
        return result;
    }

    public final String getServerCloseReason() {
        String result = "";
        result = FClient.getServerCloseReason();
        return result;
    }

    public final String getServerSoftwareName() {
        String result = "";
        result = FClient.getServerSoftwareName();
        return result;
    }

    public final int getSftpBufferSize() {
        int i = 0;
        int result = FSFTPClient.getSftpBufferSize();
        return result;
    }

    public final String getSoftwareName() {
        String result = "";
        result = ((TElSSHClass) FClient).getSoftwareName();
        return result;
    }

    public final String getUsername() {
        String result = "";
        result = ((TElSSHClass) FClient).getUserName();
        return result;
    }

    public final short getVersion() {
        int i = 0;
        short result = FSFTPClient.getVersion();
        return result;
    }

    public final short getVersions() {
        int i = 0;
        short result = FSFTPClient.getVersions();
        return result;
    }

    public final boolean getUseUTF8() {
        int i = 0;
        boolean result = FSFTPClient.getUseUTF8();
        return result;
    }

    public final boolean getUseUTF8OnV3() {
        int i = 0;
        boolean result = FSFTPClient.getUseUTF8OnV3();
        return result;
    }

    public final String getRemoteCharset() {
        String result = "";
        result = FSFTPClient.getRemoteCharset();
        return result;
    }

    public final TElSftpExtendedProperties getExtendedProperties() {
        Object o = null;
        TElSftpExtendedProperties result = FSFTPClient.getExtendedProperties();
        return result;
    }

    public final boolean getAutoAdjustTransferBlock() {
        int i = 0;
        boolean result = FSFTPClient.getAutoAdjustTransferBlock();
        return result;
    }

    public final int getDownloadBlockSize() {
        int i = 0;
        int result = FSFTPClient.getDownloadBlockSize();
        return result;
    }

    public final int getUploadBlockSize() {
        int i = 0;
        int result = FSFTPClient.getUploadBlockSize();
        return result;
    }

    public final int getPipelineLength() {
        int i = 0;
        int result = FSFTPClient.getPipelineLength();
        return result;
    }

    public final boolean getAutoAdjustCiphers() {
        int i = 0;
        boolean result = FClient.getAutoAdjustCiphers();
        return result;
    }

    public final void setDownloadBlockSize(int Value) {
        FSFTPClient.setDownloadBlockSize(Value);
    }

    public final void setUploadBlockSize(int Value) {
        FSFTPClient.setUploadBlockSize(Value);
    }

    public final void setAddress(String Value) {
        // The value is trimmed before it is compared and stored. Setting " host " when "host" is
        // stored changes nothing and does not throw, even while connected.
        if (system.fpc_unicodestr_compare_equal(FSocket.getAddress(), SBStrUtils.stringTrim(Value)) != 0) {
            if (getActive()) {
                throw new EElSimpleSFTPClientError("SFTP Connection already established");
            }
            FSocket.setAddress(SBStrUtils.stringTrim(Value));
        }
    }

    public final void setAuthenticationTypes(int Value) {
        ((TElSSHClass) FClient).setAuthenticationTypes(Value);
    }

    public final void setClientHostname(String Value) {
        FClient.setClientHostName(Value);
    }

    public final void setClientUsername(String Value) {
        FClient.setClientUserName(Value);
    }

    public final void setCompressionLevel(int Value) {
        ((TElSSHClass) FClient).setCompressionLevel(Value);
    }

    public final void setForceCompression(boolean Value) {
        ((TElSSHClass) FClient).setForceCompression(Value);
    }

    public final void setKeyStorage(TElSSHCustomKeyStorage Value) {
        ((TElSSHClass) FClient).setKeyStorage(Value);
    }

    public final void setPassword(String Value) {
        ((TElSSHClass) FClient).setPassword(Value);
    }

    protected final void setPortValue(int Value) {
        // Only an actual change is refused while connected; assigning the current port is always
        // allowed.
        if (FSocket.getPort() != Value) {
            if (getActive()) {
                throw new EElSimpleSFTPClientError("SFTP Connection already established");
            }
            FSocket.setPort(Value);
        }
    }

    public final void setSftpBufferSize(int Value) {
        // The value is ignored without an error while the connection is active or when it is 0 or
        // negative.
        if (FSFTPClient.getSftpBufferSize() != Value) {
            if (!getActive()) {
                if (Value > 0) {
                    FSFTPClient.setSftpBufferSize(Value);
                }
            }
        }
    }

    public final void setSocketTimeout(int Value) {
        if (FSocketTimeout != Value) {
            // Negative values are ignored. A value of 0 turns off the timeout check in
            // doMessageLoop.
            if (Value >= 0) {
                FSocketTimeout = Value;
            }
        }
    }

    public final void setSoftwareName(String Value) {
        ((TElSSHClass) FClient).setSoftwareName(Value);
    }

    public final void setUseInternalSocket(boolean Value) {
        if (FUseInternalSocket != Value) {
            FUseInternalSocket = Value;
        }
    }

    public final void setUsername(String Value) {
        ((TElSSHClass) FClient).setUserName(Value);
    }

    public final void setUseSocks(boolean Value) {
        // SOCKS and web tunneling exclude each other. Turning one on turns the other off. The
        // nested call passes false, so it does not call back again. Turning one off leaves the
        // other unchanged.
        FUseSocks = Value;
        if (Value) {
            setUseWebTunneling(false);
        }
    }

    public final void setUseWebTunneling(boolean Value) {
        FUseWebTunneling = Value;
        if (Value) {
            setUseSocks(false);
        }
    }

    public final void setVersions(short Value) {
        FSFTPClient.setVersions(Value);
    }

    public final void setUseUTF8(boolean Value) {
        FSFTPClient.setUseUTF8(Value);
    }

    public final void setUseUTF8OnV3(boolean Value) {
        FSFTPClient.setUseUTF8OnV3(Value);
    }

    public final void setRemoteCharset(String Value) {
        FSFTPClient.setRemoteCharset(Value);
    }

    public final void setPipelineLength(int Value) {
        // Values of 0 or less are ignored without an error.
        if (getPipelineLength() != Value) {
            if (Value > 0) {
                FSFTPClient.setPipelineLength(Value);
            }
        }
    }

    public final void setAutoAdjustTransferBlock(boolean Value) {
        FSFTPClient.setAutoAdjustTransferBlock(Value);
    }

    public final void setAutoAdjustCiphers(boolean Value) {
        FClient.setAutoAdjustCiphers(Value);
    }

    public final byte[] getNewLineConvention() {
        byte[] result = new byte[0];
        result = FSFTPClient.getNewLineConvention();
        return result;
    }

    public final void setNewLineConvention(byte[] Value) {
        FSFTPClient.setNewLineConvention(Value);
    }

    public final byte[] getLocalNewLineConvention() {
        byte[] result = new byte[0];
        result = FSFTPClient.getLocalNewLineConvention();
        return result;
    }

    public final void setLocalNewLineConvention(byte[] Value) {
        FSFTPClient.setLocalNewLineConvention(Value);
    }

    public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value) {
        FFileSystemAdapter = Value;
    }

    public final boolean getUseIPv6() {
        int i = 0;
        boolean result = FSocket.getUseIPv6();
        return result;
    }

    public final boolean getUsingIPv6() {
        int i = 0;
        boolean result = FSocket.getUsingIPv6();
        return result;
    }

    public final void setUseIPv6(boolean Value) {
        // Like address and port, only a change is refused while the connection is active.
        if (FSocket.getUseIPv6() != Value) {
            if (getActive()) {
                throw new EElSimpleSFTPClientError("SFTP Connection already established");
            }
            FSocket.setUseIPv6(Value);
        }
    }

    public final TElDNSSettings getDNS() {
        Object o = null;
        TElDNSSettings result = FSocket.getDNS();
        return result;
    }

    public final void setDNS(TElDNSSettings AValue) {
        // The socket keeps its existing settings object, which assign() updates from AValue.
        FSocket.getDNS().assign(AValue);
    }

    protected final void setKeepAliveTimeOut(long TimeOut) {
        // The interval is narrowed to int for the timer. Any value of 0 or less disables the
        // keep-alive timer instead of firing continuously.
        FKeepAlive = TimeOut;
        FKeepAliveTimer.setInterval((int) TimeOut);
        FKeepAliveTimer.setEnabled(TimeOut > 0);
    }

    public final String getLocalAddress() {
        String result = "";
        result = ((TElCustomSocketBinding) getSocketBinding()).getLocalIntfAddress();
        return result;
    }

    public final int getLocalPort() {
        int i = 0;
        int result = ((TElCustomSocketBinding) getSocketBinding()).getPort();
        return result;
    }

    public final void setLocalAddress(String Value) {
        ((TElCustomSocketBinding) getSocketBinding()).setLocalIntfAddress(Value);
    }

    public final void setLocalPort(int Value) {
        ((TElCustomSocketBinding) getSocketBinding()).setPort(Value);
    }

    protected final TSBSSHAuthOrder getAuthOrder() {
        TSBSSHAuthOrder aoDefault = TSBSSHAuthOrder.aoDefault;
        TSBSSHAuthOrder result = aoDefault;
        result = FClient.getSSHAuthOrder();
        return result;
    }

    protected final void setAuthOrder(TSBSSHAuthOrder Value) {
        FClient.setSSHAuthOrder(Value);
    }

    public final TSBSSHCertAuthMode getCertAuthMode() {
        TSBSSHCertAuthMode camAuto = TSBSSHCertAuthMode.camAuto;
        TSBSSHCertAuthMode result = camAuto;
        result = FClient.getCertAuthMode();
        return result;
    }

    public final void setCertAuthMode(TSBSSHCertAuthMode Value) {
        FClient.setCertAuthMode(Value);
    }

    public final TSBOperationErrorHandling getOperationErrorHandling() {
        TSBOperationErrorHandling oehTryAllItems = TSBOperationErrorHandling.oehTryAllItems;
        TSBOperationErrorHandling result = oehTryAllItems;
        result = FSFTPClient.getOperationErrorHandling();
        return result;
    }

    public final void setOperationErrorHandling(TSBOperationErrorHandling Value) {
        FSFTPClient.setOperationErrorHandling(Value);
    }

}
