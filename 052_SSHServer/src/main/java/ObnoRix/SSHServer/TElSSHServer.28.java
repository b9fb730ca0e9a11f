/*
 * Implements the server side of an SSH connection on top of TElSSHClass. open resets
 * per-connection state and starts the handshake. dataAvailable pulls bytes through doReceive into
 * the input buffer and hands them to analyseBuffer once enough have arrived. The two close methods
 * shut the channels and return the state to ssBefore. Every public operation that changes
 * connection state holds the shared resource as a writer for its whole body, so these operations
 * run one at a time, and open must run before dataAvailable because open sets how many bytes are
 * awaited.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSSH1State;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Server connection object; the inherited input buffer, channel list, sequence numbers and lock
 * are reset or used here, while the fields below add server-only handshake, authentication and
 * channel-policy state.
 */
public class TElSSHServer extends TElSSHClass {
    /**
     * Reason text the client gave when it closed; open resets it to an empty string.
     */
    protected String FClientCloseReason;
    protected boolean FAfterSendKexInit;
    /**
     * Software name taken from the client's identification; open truncates it to zero length so a
     * reused object starts clean.
     */
    protected byte[] FClientSoftwareName;
    protected byte[] FChangePwdPrompt;
    /**
     * Connection state; open, close(boolean) and close(int, String) all set it back to ssBefore.
     */
    protected TSSHServerState FServerState;
    protected TSSHServerProtService FActiveService;
    protected TSSHAuthAttemptEvent FOnAuthAttempt;
    protected TSSHAuthenticationFailedEvent FOnAuthFailed;
    protected TSSHAuthBannerEvent FOnAuthBanner;
    protected TSSHAuthPasswordEvent FOnAuthPassword;
    protected TSSHAuthPasswordChangeEvent FOnAuthPasswordChange;
    protected TSSHAuthPublicKeyEvent FOnAuthPublicKey;
    protected TSSHAuthHostbasedEvent FOnAuthHostbased;
    protected TSSHAuthKeyboardEvent FOnAuthKeyboard;
    protected TSSHAuthKeyboardResponseEvent FOnAuthKeyboardResponse;
    protected TSSHFurtherAuthNeededEvent FOnFurtherAuthNeeded;
    protected TSSHBeforeOpenSessionEvent FOnBeforeOpenSession;
    protected TSSHBeforeOpenShellEvent FOnBeforeOpenShell;
    protected TSSHBeforeOpenCommandEvent FOnBeforeOpenCommand;
    protected TSSHBeforeOpenSubsystemEvent FOnBeforeOpenSubsystem;
    protected TSSHBeforeOpenClientForwardingEvent FOnBeforeOpenClientForwarding;
    /**
     * Keys already accepted in this session; open clears the list so nothing carries over between
     * connections.
     */
    protected TElStringList FPassedKeys;
    protected TElStringList FAllowedSubsystems;
    protected TElSSHCustomKeyStorage FKexKeyStorage;
    /**
     * Index into the key-exchange key storage; open sets it to -1, meaning no key is chosen yet.
     */
    protected int FKexKeyIndex;
    protected boolean FZlibInitialized;
    /**
     * Set only by renegotiateCiphers before it sends a new KEXINIT, and cleared by open.
     */
    protected boolean FRenegotiating;
    protected boolean FKexInitSent;
    protected TSBSSHBannerSendStage FBannerSendStage;
    protected boolean FObfuscationSeedReceived;
    protected boolean FObfuscationInitialized;
    protected boolean FObfuscationFailed;
    protected TSBSSHAuthOrder FAuthOrder;
    /**
     * Stored as given, with no range check in this class.
     */
    protected int FDefaultWindowSize;
    protected int FMinWindowSize;
    protected TElSSHServerAdditionalSettings FAdditionalSettings;

    /**
     * Public entry point: validates the license, then resets every per-connection value under the
     * write lock before the first byte is read or sent.
     */
    public final void open() {
        // The license check runs before the lock is taken, so a rejected call throws
        // EElLicenseError without touching any state.
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSHS))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        if ((SBUtils.getVersion() != 0) || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBSSHServer.tickCounter();
        FSharedResource.waitToWrite();
        try {
            // Compression state from a previous connection is finalized first, so reopening starts
            // without a live compressor.
            if (FZlibInitialized)
                finalizeZlib();

            FInBufferIndex = 0;
            // The first read asks for up to 255 bytes; dataAvailable requests exactly this many
            // from doReceive.
            FInBufferNeeded = 255;
            FServerState = TSSHServerState.ssBefore;
            // setLength takes a one-element holder so it can swap in a new array; the result is
            // read back into the field afterwards.
            byte[][] clientSoftwareName = new byte[][] { FClientSoftwareName };
            SBUtils.setLength(clientSoftwareName, 0);
            FClientSoftwareName = clientSoftwareName[0];
            FClientCloseReason = "";
            FLastError = 0;
            // Traffic restarts unencrypted, and both sequence numbers and block sizes are zeroed,
            // so packet framing begins from scratch.
            FSSH2State = TSSH1State.stNotEncrypted;
            FLastChannelIndex = 0;
            clearChannels();
            FSSH2ServerSequenceNumber = 0;
            FSSH2ClientSequenceNumber = 0;
            FSSH2Params.EncCSBlockSize = 0;
            FSSH2Params.EncSCBlockSize = 0;
            FSSH2AuthenticationPassed = false;
            FActiveService = TSSHServerProtService.spsNone;
            FRenegotiating = false;
            FKexInitSent = false;
            FAfterSendKexInit = false;
            // Cleared here and not in close, so the accepted-key list survives a close until the
            // next open.
            FPassedKeys.clear();
            FKexKeyIndex = -1;
            byte[][] inSpool = new byte[][] { FInSpool };
            SBUtils.setLength(inSpool, 0);
            FInSpool = inSpool[0];
            FTotalBytesSent = 0;
            FTotalBytesReceived = 0;

            // In the default handshake mode the identification string is sent at once, before any
            // client data is read.
            if (FObfuscateHandshake == false)
                sendIdentificationString();
            else {
                // In the other handshake mode nothing is sent yet; the three seed flags are reset,
                // and the first read is cut to 24 bytes.
                FObfuscationSeedReceived = false;
                FObfuscationInitialized = false;
                FObfuscationFailed = false;
                // the obfuscation seed is read before the identification string
                FInBufferNeeded = 24;
            }
        } finally {
            // Released in finally, so an exception from finalizeZlib or the send does not leave
            // the lock held.
            FSharedResource.done();
        }
    }

    /**
     * Opens a server-initiated forwarded TCP channel. Data is attached to the new connection
     * object, and the channel-open request is sent while the lock is held.
     */
    public final void openServerForwarding(String Address, int Port, String SrcHost, int SrcPort, TObject Data) {
        TElSSHServerTunnelConnection Conn;

        FSharedResource.waitToWrite();
        try {
            Conn = null;
            TElSSHServerTunnelConnection[] connections = new TElSSHServerTunnelConnection[1];
            connections[0] = Conn;
            // ssh2CreateChannel returns the new channel through the one-element array; the code
            // after it relies on that slot being filled.
            ssh2CreateChannel(null, connections);
            Conn = connections[0];

            Conn.setData(Data);
            // Local window is 128 * 1024 = 131072 bytes and the maximum packet is 32 * 1024 =
            // 32768 bytes; these fixed values ignore FDefaultWindowSize.
            Conn.setWindowSize(128 * 1024);
            Conn.setMaxPacketSize(32 * 1024);

            // Marks the channel as opened by the server, so it can be told apart from
            // client-requested forwardings.
            Conn.FServerPF = true;
            ssh2SendChannelOpenForwardedTcpIp(Conn, Address, Port, SrcHost, SrcPort);
        } finally {
            FSharedResource.done();

        }
    }

    /**
     * Opens a server-initiated X11 channel with the same window and packet limits as
     * openServerForwarding. The originator host and port are stored on the connection before the
     * request goes out.
     */
    public final void openX11Forwarding(String OrigHost, int OrigPort, TObject Data) {
        TElSSHServerTunnelConnection Conn;

        FSharedResource.waitToWrite();
        try {
            Conn = null;
            TElSSHServerTunnelConnection[] connections = new TElSSHServerTunnelConnection[1];
            connections[0] = Conn;
            ssh2CreateChannel(null, connections);
            Conn = connections[0];

            Conn.setData(Data);
            Conn.setWindowSize(128 * 1024);
            Conn.setMaxPacketSize(32 * 1024);

            Conn.FX11F = true;
            // The origin is stored on the channel as well as sent, so it stays available after the
            // open request.
            Conn.FX11Host = OrigHost;
            Conn.FX11Port = OrigPort;
            ssh2SendChannelOpenX11(Conn, OrigHost, OrigPort);
        } finally {
            FSharedResource.done();

        }
    }

    /**
     * Reads at most FInBufferNeeded bytes per call and appends them to FInBuffer at
     * FInBufferIndex. For example, after open the index is 0 and 255 bytes are needed; receiving
     * 40 leaves the index at 40 with 215 still needed. When FInBufferNeeded is 0 the call does
     * nothing.
     */
    public final void dataAvailable() {
        TSBInteger Written = new TSBInteger();
        byte[][] Buffer = new byte[1][];
        byte[] LTmpBuf;

        FSharedResource.waitToWrite();
        try {
            if (FInBufferNeeded != 0) {
                // Grows FInBuffer to hold index plus needed bytes. For example, an index of 100,
                // 155 bytes needed and a 200-byte buffer give a resize to 255.
                if ((FInBufferIndex + FInBufferNeeded) > (FInBuffer != null ? FInBuffer.length : 0)) {
                    Buffer[0] = FInBuffer;
                    SBSSHCommon.sshMemoryManager().resizeArray(Buffer, FInBufferIndex + FInBufferNeeded);
                    FInBuffer = Buffer[0];
                }

                // The receive scratch buffer only needs room for one request, so it grows to
                // FInBufferNeeded and never shrinks.
                if ((FRecvBuffer != null ? FRecvBuffer.length : 0) < FInBufferNeeded) {
                    Buffer[0] = FRecvBuffer;
                    SBSSHCommon.sshMemoryManager().resizeArray(Buffer, FInBufferNeeded);
                    FRecvBuffer = Buffer[0];
                }
                // The original scratch buffer is kept so that, if doReceive hands back a different
                // array, the data can be copied into the owned buffer.
                LTmpBuf = FRecvBuffer;
                try {
                    Buffer[0] = FRecvBuffer;
                    doReceive(Buffer, FInBufferNeeded, Written);
                    FRecvBuffer = Buffer[0];
                } finally {
                    // the receive handler may have replaced the buffer; copy the data back
                    if (FRecvBuffer != LTmpBuf) {
                        // If the handler reports more bytes than were requested, Written is capped
                        // at FInBufferNeeded before copying. For example, with 24 needed and 30
                        // reported, only 24 bytes are moved.
                        if (TSBInteger.greater(Written, FInBufferNeeded))
                            TSBInteger.assign(FInBufferNeeded).fpcDeepCopy(Written);

                        SBUtils.sbMove(FRecvBuffer, 0, LTmpBuf, 0, TSBInteger.assign(Written));
                        FRecvBuffer = LTmpBuf;
                    }
                }

                // Appends the received bytes at the current index; this runs even when Written is
                // 0, in which case nothing is copied.
                SBUtils.sbMove(FRecvBuffer, 0, FInBuffer, FInBufferIndex, TSBInteger.assign(Written));

                // A zero-byte read leaves the index and count untouched and does not call
                // analyseBuffer.
                if (TSBInteger.greater(Written, 0)) {
                    FInBufferIndex = TSBInteger.assign(TSBInteger.plus(FInBufferIndex, Written));
                    FInBufferNeeded = TSBInteger.assign(TSBInteger.minus(FInBufferNeeded, Written));

                    // The buffer is parsed once the requested count is complete, or after every
                    // read while the state ordinal is 1, even if bytes are still outstanding.
                    if ((FInBufferNeeded <= 0) || (FServerState.fpcOrdinal() == 1))
                        analyseBuffer();

                }
            }
        } finally {
            FSharedResource.done();
        }
    }

    /**
     * The flag is set before ssh2SendKexInit so the key-exchange handling sees a renegotiation
     * rather than the first exchange.
     */
    public void renegotiateCiphers() {
        getSharedResource().waitToWrite();
        try {

            FRenegotiating = true;
            ssh2SendKexInit();
        } finally {
            getSharedResource().done();
        }
    }

    /**
     * Closes every channel without forcing, then closes the transport with the given mode and
     * resets the state to ssBefore, all under one write lock.
     */
    @Override
    public void close(boolean Forced) {
        TElSSHServerTunnelConnection Conn = null;
        int I = 0;

        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSHS))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        FSharedResource.waitToWrite();
        try {
            I = 0;
            // The channel count is re-read on each pass because closing a channel may remove it
            // from FChannels.
            while (FChannels.getCount() > I) {
                Conn = (TElSSHServerTunnelConnection)FChannels.getItem(I);
                if (Conn != null)
                    Conn.close(false);

                // advance only if the channel was not removed from the list
                if (((FChannels.getCount() > I) == false) || (((FChannels.getItem(I)) != Conn) != false)) {

                } else
                    ++I;

            }
            // The transport is closed only after the channel loop, so channels are shut before the
            // connection.
            super.close(Forced);
            FServerState = TSSHServerState.ssBefore;
        } finally {
            FSharedResource.done();

        }
    }

    /**
     * Closes by sending the error code and reason through closeByError, then resets the state.
     * Channels are not walked one by one as they are in close(boolean).
     */
    public final void close(int ErrorCode, String Reason) {
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSHS))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        FSharedResource.waitToWrite();
        try {
            closeByError(ErrorCode, Reason);
            FServerState = TSSHServerState.ssBefore;
        } finally {
            FSharedResource.done();
        }
    }

    public String getClientCloseReason() {
        String result = "";
        result = FClientCloseReason;
        return result;
    }

    @Override
    public String getUserName() {
        String result = "";
        result = super.getUserName();
        return result;
    }

    public byte[] getChangePwdPrompt() {
        byte[] result = new byte[0];
        result = FChangePwdPrompt;
        return result;
    }

    public void setChangePwdPrompt(byte[] __fpc_newval__) {
        FChangePwdPrompt = __fpc_newval__;
    }

    /**
     * Plural-named alias that delegates to the inherited getAuthTypePriority with the same index.
     */
    public final int getAuthTypePriorities(int Index) {
        int result = 0;
        result = getAuthTypePriority(Index);
        return result;
    }

    /**
     * Delegates to the inherited setAuthTypePriority; index and value checks, if any, happen
     * there.
     */
    public final void setAuthTypePriorities(int Index, int Value) {
        setAuthTypePriority(Index, Value);
    }

    public int getDefaultWindowSize() {
        int result = 0;
        result = FDefaultWindowSize;

        return result;
    }

    public void setDefaultWindowSize(int __fpc_newval__) {
        FDefaultWindowSize = __fpc_newval__;

    }

    public int getMinWindowSize() {
        int result = 0;
        result = FMinWindowSize;

        return result;
    }

    public void setMinWindowSize(int __fpc_newval__) {
        FMinWindowSize = __fpc_newval__;

    }

    public TElSSHServerAdditionalSettings getAdditionalSettings() {
        TElSSHServerAdditionalSettings result = null;
        result = FAdditionalSettings;

        return result;
    }

    public TElStringList getAllowedSubsystems() {
        TElStringList result = null;
        result = FAllowedSubsystems;

        return result;
    }

    public TElSSHCustomKeyStorage getKexKeyStorage() {
        TElSSHCustomKeyStorage result = null;
        result = FKexKeyStorage;

        return result;
    }

    public TSBSSHBannerSendStage getBannerSendStage() {
        TSBSSHBannerSendStage result = TSBSSHBannerSendStage.bssBeforeAuth;
        result = FBannerSendStage;
        return result;
    }

    public void setBannerSendStage(TSBSSHBannerSendStage __fpc_newval__) {
        FBannerSendStage = __fpc_newval__;
    }

    public TSBSSHAuthOrder getSSHAuthOrder() {
        TSBSSHAuthOrder result = TSBSSHAuthOrder.aoDefault;
        result = FAuthOrder;
        return result;
    }

    public void setSSHAuthOrder(TSBSSHAuthOrder __fpc_newval__) {
        FAuthOrder = __fpc_newval__;
    }

    /**
     * Returns a new event object with the stored handler copied into it, so changing the result
     * does not change the server's handler.
     */
    public TSSHAuthAttemptEvent getOnAuthAttempt() {
        TSSHAuthAttemptEvent result = new TSSHAuthAttemptEvent();
        ((FpcBaseProcVarType) FOnAuthAttempt).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given handler into the existing field object rather than replacing the reference,
     * so FOnAuthAttempt must already be non-null. The same copy-in and copy-out pattern holds for
     * every event accessor below.
     */
    public void setOnAuthAttempt(TSSHAuthAttemptEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthAttempt);
    }

    public TSSHAuthenticationFailedEvent getOnAuthFailed() {
        TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
        ((FpcBaseProcVarType) FOnAuthFailed).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthFailed(TSSHAuthenticationFailedEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthFailed);
    }

    public TSSHAuthBannerEvent getOnAuthBanner() {
        TSSHAuthBannerEvent result = new TSSHAuthBannerEvent();
        ((FpcBaseProcVarType) FOnAuthBanner).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthBanner(TSSHAuthBannerEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthBanner);
    }

    public TSSHAuthPasswordEvent getOnAuthPassword() {
        TSSHAuthPasswordEvent result = new TSSHAuthPasswordEvent();
        ((FpcBaseProcVarType) FOnAuthPassword).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthPassword(TSSHAuthPasswordEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthPassword);
    }

    public TSSHAuthPasswordChangeEvent getOnAuthPasswordChange() {
        TSSHAuthPasswordChangeEvent result = new TSSHAuthPasswordChangeEvent();
        ((FpcBaseProcVarType) FOnAuthPasswordChange).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthPasswordChange(TSSHAuthPasswordChangeEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthPasswordChange);
    }

    public TSSHAuthPublicKeyEvent getOnAuthPublicKey() {
        TSSHAuthPublicKeyEvent result = new TSSHAuthPublicKeyEvent();
        ((FpcBaseProcVarType) FOnAuthPublicKey).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthPublicKey(TSSHAuthPublicKeyEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthPublicKey);
    }

    public TSSHAuthHostbasedEvent getOnAuthHostbased() {
        TSSHAuthHostbasedEvent result = new TSSHAuthHostbasedEvent();
        ((FpcBaseProcVarType) FOnAuthHostbased).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthHostbased(TSSHAuthHostbasedEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthHostbased);
    }

    public TSSHAuthKeyboardEvent getOnAuthKeyboard() {
        TSSHAuthKeyboardEvent result = new TSSHAuthKeyboardEvent();
        ((FpcBaseProcVarType) FOnAuthKeyboard).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthKeyboard(TSSHAuthKeyboardEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthKeyboard);
    }

    public TSSHAuthKeyboardResponseEvent getOnAuthKeyboardResponse() {
        TSSHAuthKeyboardResponseEvent result = new TSSHAuthKeyboardResponseEvent();
        ((FpcBaseProcVarType) FOnAuthKeyboardResponse).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthKeyboardResponse(TSSHAuthKeyboardResponseEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnAuthKeyboardResponse);
    }

    public TSSHFurtherAuthNeededEvent getOnFurtherAuthNeeded() {
        TSSHFurtherAuthNeededEvent result = new TSSHFurtherAuthNeededEvent();
        ((FpcBaseProcVarType) FOnFurtherAuthNeeded).fpcDeepCopy(result);
        return result;
    }

    public void setOnFurtherAuthNeeded(TSSHFurtherAuthNeededEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnFurtherAuthNeeded);
    }

    public TSSHBeforeOpenSessionEvent getOnBeforeOpenSession() {
        TSSHBeforeOpenSessionEvent result = new TSSHBeforeOpenSessionEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenSession).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOpenSession(TSSHBeforeOpenSessionEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeOpenSession);
    }

    public TSSHBeforeOpenShellEvent getOnBeforeOpenShell() {
        TSSHBeforeOpenShellEvent result = new TSSHBeforeOpenShellEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenShell).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOpenShell(TSSHBeforeOpenShellEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeOpenShell);
    }

    public TSSHBeforeOpenCommandEvent getOnBeforeOpenCommand() {
        TSSHBeforeOpenCommandEvent result = new TSSHBeforeOpenCommandEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenCommand).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOpenCommand(TSSHBeforeOpenCommandEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeOpenCommand);
    }

    public TSSHBeforeOpenSubsystemEvent getOnBeforeOpenSubsystem() {
        TSSHBeforeOpenSubsystemEvent result = new TSSHBeforeOpenSubsystemEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenSubsystem).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOpenSubsystem(TSSHBeforeOpenSubsystemEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeOpenSubsystem);
    }

    /**
     * Last of the event accessors; like the others, it hands out a copy rather than the stored
     * object.
     */
    public TSSHBeforeOpenClientForwardingEvent getOnBeforeOpenClientForwarding() {
        TSSHBeforeOpenClientForwardingEvent result = new TSSHBeforeOpenClientForwardingEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenClientForwarding).fpcDeepCopy(result);
        return result;
    }

    /**
     * The value is copied into FOnBeforeOpenClientForwarding, so later changes to the caller's
     * object do not affect the server.
     */
    public void setOnBeforeOpenClientForwarding(TSSHBeforeOpenClientForwardingEvent __fpc_newval__) {
        __fpc_newval__.fpcDeepCopy(FOnBeforeOpenClientForwarding);
    }
}
