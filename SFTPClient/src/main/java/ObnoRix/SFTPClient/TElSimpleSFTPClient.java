/*
 * Runs a blocking SFTP client on top of an SSH client, an SFTP protocol layer and, by default, its
 * own socket. Most public operations take the FSR lock, stamp FLastOpTick, record FCurOp and often
 * a result holder in FOpParams, then call a Sync method on FSFTPClient. The handle* callbacks
 * bound in the constructor copy each reply into FOpParams or FOpStrParams during that call.
 * Connecting, renegotiating and running commands pump doMessageLoop until a flag is set or
 * FErrorCode becomes nonzero. Multi-file uploads, downloads, listings and deletions are built from
 * these single requests and report each step through the file-operation events.
 */
package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EElOperationCancelledError;
import ObnoRix.Base.EElSocketError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.ManualResetEvent;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomExpressionEvaluator;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElCustomSocketBinding;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElFileOperationEventParams;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElTimer;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSFileTimes;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCaseConversion;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBFileCopyMode;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpCheckFileReply;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpFileOperationEvent;
import ObnoRix.SFTPCommon.TElSftpFileOperationResultEvent;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableReply;
import ObnoRix.SFTPCommon.TElSftpStatVFSReply;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TSBSftpAbsolutePathEvent;
import ObnoRix.SFTPCommon.TSBSftpAvailableSpaceEvent;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpDataEvent;
import ObnoRix.SFTPCommon.TSBSftpDirectoryListingEvent;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SFTPCommon.TSBSftpFileAttributesEvent;
import ObnoRix.SFTPCommon.TSBSftpFileHashEvent;
import ObnoRix.SFTPCommon.TSBSftpFileNameChangeNeededEvent;
import ObnoRix.SFTPCommon.TSBSftpFileOperation;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpNameEvent;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelEvent;
import ObnoRix.SFTPCommon.TSBSftpStatvfsEvent;
import ObnoRix.SFTPCommon.TSBSftpTransferDirection;
import ObnoRix.SFTPCommon.TSBSftpTunnelOpenFailedEvent;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHClient.TSBSSHCertAuthMode;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSSHAuthenticationAttemptEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationKeyboardEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationStartEvent;
import ObnoRix.SSHCommon.TSSHBannerEvent;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHCloseConnectionEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHCommon.TSSHPasswordChangeRequestEvent;
import ObnoRix.SSHCommon.TSSHPrivateKeyNeededEvent;
import ObnoRix.SSHCommon.TSSHReceiveEvent;
import ObnoRix.SSHCommon.TSSHSendEvent;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;
import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer
{
    /* protected fields */ 
    protected TElSftpOperation FCurOp;
    /**
     * Result holder for the operation in progress. Its runtime type follows FCurOp: an ArrayList
     * for directory reads, a TElSftpFileAttributes for attribute requests, a TElSftpFileInfo or a
     * reply object for the extension queries. Each handle* callback casts it to the type it
     * expects, so it must be set before the matching Sync call starts.
     */
    protected Object FOpParams;
    /**
     * Filled by handleAbsolutePath while a path request runs; requestAbsolutePath and
     * requestAbsolutePathEx return whatever it holds once their Sync call has finished.
     */
    protected String FOpStrParams;
    /**
     * Set by handleSftpOpen and cleared by handleSftpClose. open() and
     * tryOpenSFTPConnectionIndirectly poll it, together with FErrorCode, to decide when the SFTP
     * channel is ready for the handshake in FSFTPClient.open().
     */
    protected boolean FOpened;
    /**
     * Last error recorded by doError, handleSFTPError or the transfer code itself; the connection
     * loops stop as soon as it is nonzero. Transfers store 120837 when they return without sending
     * anything because the target exists or already has the same size, and the multi-file loops
     * read that value back to report the file as not transferred.
     */
    protected int FErrorCode;
    /**
     * SFTP protocol layer. The constructor puts it in synchronous mode over FTunnel; open()
     * attaches FTunnel again before each connection and tryOpenSFTPConnectionIndirectly can switch
     * it to FCmdTunnel.
     */
    protected TElSftpClient FSFTPClient;
    /**
     * SSH transport. Its send, receive, error, close and authentication callbacks are bound in the
     * constructor to the do* methods below, which route the traffic through FSocket whenever the
     * internal socket is in effect.
     */
    protected TElSSHClient FClient;
    /**
     * Tunnel list shared by FClient and every tunnel created here, including the short-lived
     * command tunnels of internalExecuteCommand.
     */
    protected TElSSHTunnelList FTunnelList;
    /**
     * Subsystem tunnel that carries the normal SFTP session.
     */
    protected TElSubsystemSSHTunnel FTunnel;
    /**
     * Command tunnel used by tryOpenSFTPConnectionIndirectly to start a server executable when the
     * subsystem tunnel fails; open() detaches it from the tunnel list before each new connection.
     */
    protected TElCommandSSHTunnel FCmdTunnel;
    /**
     * Stored and returned only by getSFTPExt and setSFTPExt.
     */
    protected TSBSftpExtendedAttribute []FSFTPExt;
    /**
     * Fallback target of handleSftpData when no download stream is active. The copy happens only
     * when this array is non-empty and is not the incoming buffer itself, and the whole incoming
     * buffer is copied from index 0, so the array must be at least as long as the data.
     */
    protected byte []FDataBuf;
    /**
     * Caller's message-loop hook. doMessageLoop invokes it after each pump while it is assigned,
     * and a false result makes the waiting loops give up with an exception.
     */
    protected TSBSftpMessageLoopEvent FMessageLoop;
    /**
     * Connection socket, used for traffic when FDoUseInternalSocket is true; it also holds the
     * address, port, IPv6 and DNS settings that the public getters and setters expose even when an
     * external transport is used.
     */
    protected TElSocket FSocket;
    protected TElSocketSettings FSocketSettings;
    /**
     * Caller's choice; it only takes effect when open() turns it into FDoUseInternalSocket.
     */
    protected boolean FUseInternalSocket;
    /**
     * Effective choice made by open(): true only when FUseInternalSocket is set and the address is
     * non-empty. doSend, doReceive, dataAvailable, doError and the close paths test this field
     * rather than FUseInternalSocket, so a setter change applies from the next open() on.
     */
    protected boolean FDoUseInternalSocket;
    /**
     * Cleared by renegotiateCiphers and set by doCiphersNegotiated; the renegotiation loop waits
     * on it.
     */
    protected boolean FRenegDone;
    /**
     * Also refreshed by doSend and doReceive. doMessageLoop compares the ticks elapsed since this
     * value with the socket timeout, and doSendKeepAlive compares them with the keep-alive period,
     * so any command or traffic postpones both.
     */
    protected int FLastOpTick; // set when a command is issued
    /**
     * Keep-alive period, also used as the timer interval; zero or less leaves the timer disabled
     * (see setKeepAliveTimeOut).
     */
    protected long FKeepAlive;
    /**
     * Timer whose tick calls doSendKeepAlive; it runs in its own thread context and therefore
     * competes for FSR with caller operations.
     */
    protected TElTimer FKeepAliveTimer;
    /**
     * Lock taken with waitToWrite and released with done around each Sync call on FSFTPClient; the
     * ThreadSafe property only switches its enabled flag.
     */
    protected TElSharedResource FSR;
    /**
     * Set while no keep-alive request is running. doSendKeepAlive resets it for the duration of
     * its request, and waitKeepAliveComplete blocks on it, which is how close and Destroy wait for
     * a keep-alive already in flight.
     */
    protected ManualResetEvent FKeepInProgressEvent;
    /**
     * Download flag read by handleSftpProgress and handleSftpData; set only around the read loops
     * of the downloadStream methods.
     */
    protected boolean FDownloading;
    /**
     * Upload flag; while set, handleSftpProgress reports upload totals instead of download totals.
     */
    protected boolean FUploading;
    /**
     * Stream that handleSftpData writes to while FDownloading is set.
     */
    protected TElStream FDownloadStream;
    /**
     * Remote offset reached by the upload loop before the current write() call; handleSftpProgress
     * adds it to the SFTP layer's per-request count.
     */
    protected long FCurrUploadOffset;
    /**
     * Bytes already sent by the current write() call; write() resets it to zero and adds each
     * finished chunk.
     */
    protected long FCurrUploadDelta;
    /**
     * Length of the upload source, or -1 when the stream could not report it.
     */
    protected long FTotalUploadSize;
    /**
     * Remote file size used for download progress, or -1 when it was not obtained.
     */
    protected long FTotalDownloadSize;
    /**
     * Offset reached by the download loop; handleSftpProgress adds it to the per-request count.
     */
    protected long FCurrDownloadOffset;
    /**
     * Text-mode switch. It selects the open flags and request sizes of uploads and downloads and
     * makes resume requests fail.
     */
    protected boolean FASCIIMode;
    /**
     * Receives extended replies; it is non-null only for the duration of an extensionCmd call.
     */
    protected TElStream FExtendedResponseStream;
    /**
     * Local binding handed to FSocket in open(); the local address and port properties read and
     * write this object.
     */
    protected TElClientSocketBinding FSocketBinding;
    /**
     * When set, and existing times are not being preserved, transfers copy the source file's times
     * onto the destination after the data.
     */
    protected boolean FAdjustFileTimes;
    /**
     * When set and the destination already existed, its times are read before the transfer and
     * written back afterwards; this takes precedence over FAdjustFileTimes.
     */
    protected boolean FPreserveExistingFileTimes;
    /**
     * Stored copy of the limit; setIncomingSpeedLimit also pushes it to FSocket at once.
     */
    protected int FIncomingSpeedLimit;
    /**
     * Stored copy of the limit; setOutgoingSpeedLimit also pushes it to FSocket at once.
     */
    protected int FOutgoingSpeedLimit;
    /**
     * Zero turns off the idle check in doMessageLoop and makes dataAvailable pass -1 instead of a
     * 200 ms wait; setSocketTimeout rejects negative values. The constructor sets 60000.
     */
    protected int FSocketTimeout;
    /**
     * The SOCKS settings from here down to FSocksUseIPv6 are copied to FSocket only inside open(),
     * so changes made while connected reach the socket only on the next connection.
     */
    protected int FSocksAuthentication;
    protected String FSocksPassword;
    protected int FSocksPort;
    protected boolean FSocksResolveAddress;
    protected String FSocksServer;
    protected String FSocksUserCode;
    protected int FSocksVersion;
    protected boolean FUseSocks;
    protected boolean FSocksUseIPv6;
    /**
     * Web tunnel settings are likewise copied to FSocket in open(); FWebTunnelResponseHeaders and
     * FWebTunnelResponseBody are filled back from the socket after the connect attempt, even when
     * it fails.
     */
    protected boolean FUseWebTunneling;
    protected String FWebTunnelAddress;
    protected int FWebTunnelAuthentication;
    protected String FWebTunnelPassword;
    protected int FWebTunnelPort;
    protected String FWebTunnelUserId;
    protected TElStringList FWebTunnelRequestHeaders;
    protected TElStringList FWebTunnelResponseHeaders;
    protected String FWebTunnelResponseBody;
    /**
     * Proxy outcome read back from FSocket after each connect attempt, successful or not.
     */
    protected int FProxyResult;
    /**
     * When false, plain overwrite uploads clear the 0x10 truncate flag from the open mode.
     */
    protected boolean FUseTruncateFlagOnUpload;
    /**
     * When true, downloadStream treats a reported size of zero as unknown and reads until the
     * server returns no more data.
     */
    protected boolean FTreatZeroSizeAsUndefined;
    /**
     * Server executable paths that tryOpenSFTPConnectionIndirectly runs through FCmdTunnel, in
     * list order; the constructor adds three default paths.
     */
    protected TElStringList FSFTPServerExecutableLocations;
    /**
     * DNS handlers of the caller; FSocket calls the handleDNS* methods, which forward to these.
     */
    protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
    protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
    protected TSBDNSResolveEvent FOnDNSResolve;
    /**
     * Disk adapter created by the constructor and freed by Destroy; currentFSAdapter falls back to
     * it.
     */
    protected TElCustomFileSystemAdapter FDefaultFSAdapter;
    /**
     * Adapter set by the caller; when non-null every local file operation goes through it instead
     * of FDefaultFSAdapter.
     */
    protected TElCustomFileSystemAdapter FFileSystemAdapter;
    /**
     * When set, local and remote directories are created even if no file will be transferred into
     * them.
     */
    protected boolean FCopyEmptyDirs;
    /**
     * When set, a local file is deleted again if its download fails before any byte reached it.
     */
    protected boolean FDeleteFailedDownloads;
    /**
     * True once open() has sent the opening port knock; close() then sends the closing sequence
     * and clears it.
     */
    protected boolean FKnockedToOpen;
    protected TElPortKnock FPortKnock;
    /**
     * Caller event handlers. Each is a method-pointer holder whose method.code is null while
     * unassigned, which every do* and handle* method tests before invoking it.
     */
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
    protected TSSHPrivateKeyNeededEvent FOnPrivateKeyNeeded;
    protected TSSHAuthenticationStartEvent FOnAuthenticationStart;
    protected TSSHAuthenticationAttemptEvent FOnAuthenticationAttempt;
    protected TSBSftpTunnelOpenFailedEvent FOnTunnelOpenFailed;
    protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelPrepared;
    protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelOpen;
    protected TSBSftpSecondaryChannelErrorEvent FOnSecondaryChannelError;
    protected TSBSftpFileNameChangeNeededEvent FOnFileNameChangeNeeded;
    protected TSSHKexInitReceivedEvent FOnKexInitReceived;
    /**
     * Secondary command channel state owned by internalExecuteCommand: the active flag, cleared by
     * the close and error handlers, the last channel error, the stderr redirection choice and the
     * collected output buffers.
     */
    protected boolean FSecChannelActive;
    protected int FSecChannelError;
    protected boolean FSecChannelRedirectStdErr;
    protected byte []FSecChannelStdOutData;
    protected byte []FSecChannelStdErrData;
    /**
     * Tick of the last data on the secondary channel; internalExecuteCommand measures the
     * command's idle time from it.
     */
    protected int FSecChannelLastActivityMoment;
    /**
     * Exit status, signal and message captured when the command channel closes; reset to -1 and
     * empty strings before each command and each open().
     */
    protected int FSecChannelExitStatus;
    protected String FSecChannelExitSignal;
    protected String FSecChannelExitMessage;
    /**
     * Longest idle time in ticks (default 60000) after which internalExecuteCommand stops waiting
     * for output; zero or less waits without limit.
     */
    protected int FCommandTimeout;
    /**
     * Passed by doCloseConnection to FSocket.close; close() sets it only around FClient.close and
     * clears it again.
     */
    protected boolean FSocketSilentClose;

    /**
     * The ThreadSafe property is stored only as FSR's enabled flag, which governs the locking
     * every single-request method performs.
     */
    protected final boolean fGetThreadSafe()
    {
        boolean result = FSR.getEnabled();
        return result;
    }

    protected final void fSetThreadSafe(boolean Value)
    {
        FSR.setEnabled(Value);
    }

    /**
     * Pumps incoming data once and returns true whenever it returns, so a false from doMessageLoop
     * can only come from the caller's FMessageLoop hook.
     */
    protected final boolean intMessageLoop()
    {
        boolean result = false;
        dataAvailable();
        result = true;
        return result;
    }

    /**
     * With an external transport, FClient pulls bytes itself through doReceive and the OnReceive
     * event. With the internal socket it first asks whether data can be received and calls FClient
     * only then, so a wait with nothing to read returns without entering the SSH layer.
     */
    protected final void dataAvailable()
    {
        int Time;
        Time = 0;
        if (!FDoUseInternalSocket) {
            FClient.dataAvailable();
        } else {
            // A bounded 200 ms wait keeps the loop coming back often enough for doMessageLoop to
            // apply the socket timeout; with no timeout there is nothing to check, so -1 is
            // passed.
            if (getSocketTimeout() != 0) {
                Time = 200;
            } else {
                Time = -1;
            }
            if (FSocket.canReceive(Time)) {
                FClient.dataAvailable();
            }
        }
    }

    /**
     * This and the other forwarders below pass this object as the sender instead of the SSH
     * client, so caller handlers see the simple client; an unassigned handler makes them do
     * nothing.
     */
    protected final void doAuthenticationFailed(TObject Sender, int AuthenticationType)
    {
        if (((TSSHAuthenticationFailedEvent) FOnAuthenticationFailed).method.code != null) {
            ((TSSHAuthenticationFailedEvent) FOnAuthenticationFailed).invoke(this, AuthenticationType);
        }
    }

    /**
     * Echo is replaced by a shallow copy before the handler runs, so changes the handler makes to
     * the echo flags stay in the copy and do not reach the array the SSH layer passed in.
     */
    protected final void doAuthenticationKeyboard(TObject Sender, TElStringList Prompts, boolean []Echo, TElStringList Responses)
    {
        boolean []copy;
        copy = new boolean[Echo != null ? Echo.length : 0];
        system.fpc_copy_shallow_array(Echo, copy, -1, -1);
        Echo = copy;
        if (((TSSHAuthenticationKeyboardEvent) FOnAuthenticationKeyboard).method.code != null) {
            ((TSSHAuthenticationKeyboardEvent) FOnAuthenticationKeyboard).invoke(this, Prompts, Echo, Responses);
        }
    }

    protected final void doAuthenticationSuccess(TObject Sender)
    {
        if (((TNotifyEvent) FOnAuthenticationSuccess).method.code != null) {
            ((TNotifyEvent) FOnAuthenticationSuccess).invoke(this);
        }
    }

    protected final void doAuthenticationStart(TObject Sender, int SupportedAuths)
    {
        if (((TSSHAuthenticationStartEvent) FOnAuthenticationStart).method.code != null) {
            ((TSSHAuthenticationStartEvent) FOnAuthenticationStart).invoke(this, SupportedAuths);
        }
    }

    protected final void doAuthenticationAttempt(TObject Sender, int AuthType, TObject AuthParam)
    {
        if (((TSSHAuthenticationAttemptEvent) FOnAuthenticationAttempt).method.code != null) {
            ((TSSHAuthenticationAttemptEvent) FOnAuthenticationAttempt).invoke(this, AuthType, AuthParam);
        }
    }

    /**
     * Runs when the SSH layer closes. The internal socket is closed first, using the silent flag
     * that close() may have set for this shutdown, and the caller is notified afterwards.
     */
    protected final void doCloseConnection(TObject Sender)
    {
        if (FDoUseInternalSocket) {
            try {
                FSocket.close(FSocketSilentClose);
            } catch (Exception e) {
                // defaultExceptionHandler decides whether the exception propagates; when it
                // returns false the socket close failure is dropped and the close notification
                // still runs.
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                };
            }
        }
        if (((TSSHCloseConnectionEvent) FOnCloseConnection).method.code != null) {
            ((TSSHCloseConnectionEvent) FOnCloseConnection).invoke(this);
        }
    }

    protected final void doBanner(TObject Sender, byte []Text, byte []Language)
    {
        if (((TSSHBannerEvent) FOnBanner).method.code != null) {
            ((TSSHBannerEvent) FOnBanner).invoke(this, Text, Language);
        }
    }

    /**
     * Sets FRenegDone before notifying the caller, which is what ends the wait loop in
     * renegotiateCiphers.
     */
    protected final void doCiphersNegotiated(TObject Sender)
    {
        FRenegDone = true;
        if (((TNotifyEvent) FOnCiphersNegotiated).method.code != null) {
            ((TNotifyEvent) FOnCiphersNegotiated).invoke(this);
        }
    }

    /**
     * Closes the SSH layer first, then force-closes the internal socket if its state is 4 or 6.
     * doSend calls this before throwing, so a failed send leaves neither layer open.
     */
    protected final void doClose(boolean Force)
    {
        FClient.close(Force);
        if (FDoUseInternalSocket) {
            try {
                int state = FSocket.getState();
                if (state == 4 || state == 6) {
                    FSocket.close(true);
                }
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                };
            }
        }
    }

    /**
     * The code is stored before the socket is closed and before the handler runs, so the polling
     * loops in open(), renegotiateCiphers and tryOpenSFTPConnectionIndirectly stop at their next
     * check even if the handler throws.
     */
    protected final void doError(TObject Sender, int ErrorCode)
    {
        FErrorCode = ErrorCode;
        if (FDoUseInternalSocket) {
            try {
                FSocket.close(true);
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                };
            }
        }
        if (((TSSHErrorEvent) FOnError).method.code != null) {
            ((TSSHErrorEvent) FOnError).invoke(this, ErrorCode);
        }
    }

    /**
     * Without a handler, key validation throws when no trusted-key storage is set; with a storage
     * set, Validate is forced to false here. An assigned handler makes the decision alone.
     */
    protected final void doKeyValidate(TObject Sender, TElSSHKey aServerKey, TSBBoolean Validate)
    {
        if (((TSSHKeyValidateEvent) FOnKeyValidate).method.code == null) {
            if (getTrustedKeys() == null) {
                throw new EElSimpleSFTPClientError("Key validation handler is not assigned. Please handle the OnKeyValidate event and implement proper key validation code there.");
            }
            TSBBoolean.assign(false).fpcDeepCopy(Validate);
        } else {
            ((TSSHKeyValidateEvent) FOnKeyValidate).invoke(this, aServerKey, Validate);
        }
    }

    /**
     * External transport: with no OnReceive handler Written is set to 0, meaning nothing arrived.
     * Internal socket: a nonzero result or zero bytes read is treated as a lost connection and
     * raised with the socket's last network error.
     */
    protected final void doReceive(TObject Sender, byte []Buffer, int MaxSize, TSBInteger Written)
    {
        if (!FDoUseInternalSocket) {
            if (((TSSHReceiveEvent) FOnReceive).method.code == null) {
                TSBInteger.assign(0).fpcDeepCopy(Written);
            } else {
                ((TSSHReceiveEvent) FOnReceive).invoke(this, Buffer, MaxSize, Written);
            }
        } else  {
            // The tick is refreshed before the blocking receive and again after it, so time spent
            // waiting for data is not counted as idle time by doMessageLoop.
            FLastOpTick = (int) SBUtils.getTickCount();
            if (FSocket.receive(Buffer, MaxSize, Written) != 0 || TSBInteger.equal(Written, 0)) {
                throw new EElSimpleSFTPClientError("Connection lost", FSocket.LastNetError);
            }
            FLastOpTick = (int) SBUtils.getTickCount();
        }
    }

    /**
     * Sends the whole buffer, looping over partial sends; the offset of each attempt is Size -
     * ToSend. For a 1000-byte buffer where the first send writes 600, ToSend becomes 400 and the
     * next call starts at offset 600.
     */
    protected final void doSend(TObject Sender, byte []Buffer)
    {
        int ToSend;
        int Sent;
        int Size;
        int ErrorCode;
        ToSend = 0;
        Sent = 0;
        Size = 0;
        ErrorCode = 0;
        if (FDoUseInternalSocket) {
            Sent = 0;
            Size = (Buffer != null ? Buffer.length : 0);
            ToSend = Size;
            FLastOpTick = (int) SBUtils.getTickCount();
            for(;;) {
                if (!(ToSend > 0)) break;
                try {
                    // Each pass needs the socket in state 4; in any other state the connection is
                    // closed and code 10058 is raised.
                    if (FSocket.getState() == 4) {
                        // sends the unsent tail of the buffer; the out parameter receives the number of bytes written
                        int []sentOut = new int[1]; sentOut[0] = Sent;
                        ErrorCode = FSocket.send(Buffer, Size - ToSend, ToSend, sentOut);
                        Sent = sentOut[0];
                        // Codes 0, 10035, 10056 and 10036 count as progress of Sent bytes and
                        // refresh the tick; any other code is raised as a lost connection. A pass
                        // that sends 0 bytes leaves ToSend unchanged and the loop tries again at
                        // once.
                        switch (ErrorCode) {
                            case 0:
                            case 10035:
                            case 10056:
                            case 10036:
                                ToSend = ToSend - Sent;
                                FLastOpTick = (int) SBUtils.getTickCount();
                                break;
                            default:
                                throw new EElSimpleSFTPClientError("Connection lost", ErrorCode);
                        }
                    } else {
                        doClose(true);
                        throw new EElSimpleSFTPClientError("Connection lost", 10058);
                    }
                } catch (EElSocketError e) {
                    doClose(true);
                    throw e;
                }
            }
        } else  {
            // External transport: the bytes go only to the OnSend handler; with none assigned they
            // are dropped.
            if (((TSSHSendEvent) FOnSend).method.code != null) {
                ((TSSHSendEvent) FOnSend).invoke(this, Buffer);
            }
        }
    }

    protected final void doPrivateKeyNeeded(TObject Sender, TElSSHKey Key, TSBBoolean Skip)
    {
        // Without a handler Skip is set to true, telling the SSH layer to pass over the key.
        if (((TSSHPrivateKeyNeededEvent) FOnPrivateKeyNeeded).method.code == null) {
            TSBBoolean.assign(true).fpcDeepCopy(Skip);
        } else {
            ((TSSHPrivateKeyNeededEvent) FOnPrivateKeyNeeded).invoke(this, Key, Skip);
        }
    }

    protected final void doPasswordChangeRequest(TObject Sender, String Prompt, TSBString NewPassword, TSBBoolean Cancel)
    {
        if (((TSSHPasswordChangeRequestEvent) FOnPasswordChangeRequest).method.code != null) {
            ((TSSHPasswordChangeRequestEvent) FOnPasswordChangeRequest).invoke(this, Prompt, NewPassword, Cancel);
        }
    }

    protected final void doKexInitReceived(TObject Sender, TElStringList KexLines)
    {
        if (((TSSHKexInitReceivedEvent) FOnKexInitReceived).method.code != null) {
            ((TSSHKexInitReceivedEvent) FOnKexInitReceived).invoke(this, KexLines);
        }
    }

    /**
     * Returns true when work should go on after a tunnel failure: always true with no handler,
     * otherwise the inverse of AbortConn, which starts as false. open() and
     * tryOpenSFTPConnectionIndirectly use a true result to try the next way of starting SFTP.
     */
    protected final boolean doTunnelOpenFailed(TElCustomSSHTunnel Tunnel)
    {
        TSBBoolean AbortConn;
        boolean result = false;
        AbortConn = new TSBBoolean();
        if (((TSBSftpTunnelOpenFailedEvent) FOnTunnelOpenFailed).method.code == null) {
            result = true;
        } else {
            TSBBoolean.assign(false).fpcDeepCopy(AbortConn);
            ((TSBSftpTunnelOpenFailedEvent) FOnTunnelOpenFailed).invoke(this, Tunnel, AbortConn);
            result = TSBBoolean.not( AbortConn);
        }
        return result;
    }

    protected final void handleAbsolutePath(TObject Sender, String Path)
    {
        // Stores the resolved path for requestAbsolutePath; the keep-alive request also lands here
        // and overwrites the value.
        FOpStrParams = Path;
    }

    protected final void handleAttributes(TObject Sender, TElSftpFileAttributes Attributes)
    {
        // Only the operation with ordinal 13 copies the received attributes into FOpParams; during
        // any other operation the attribute reply is ignored.
        if (FCurOp.fpcOrdinal() == 13) {
            Attributes.copyTo(((TElSftpFileAttributes) FOpParams));
        }
    }

    protected final void handleSFTPError(TObject Sender, int ErrorCode, String Comment)
    {
        // Only records the code, which the connection loops poll; nothing else is done here.
        FErrorCode = ErrorCode;
    }

    protected final void handleDirectoryListing(TObject Sender, TElSftpFileInfo []Listing)
    {
        TElSftpFileInfo Info;
        int I, J;
        TElSftpFileInfo []infos;
        // Works on a shallow copy of Listing. For the collecting case each entry is copied into a
        // fresh TElSftpFileInfo, so the ArrayList holds objects separate from the SFTP layer's
        // array; the list's owner frees them, as removeDirectorySubtree and recursiveDownloadFiles
        // do.
        infos = new TElSftpFileInfo[Listing != null ? Listing.length : 0];
        system.fpc_copy_shallow_array(Listing, infos, -1, -1);
        Listing = infos;
        I = 0;
        Info = null;
        // operations 8 and 18 take the first entry, operation 7 collects every entry
        if (FCurOp.fpcOrdinal() == 8 || FCurOp.fpcOrdinal() == 18) {
            Listing[0].copyTo(((TElSftpFileInfo) FOpParams));
        } else if (FCurOp.fpcOrdinal() == 7) {
            J = (Listing != null ? Listing.length : 0) - 1;
            I = 0;
            if (J >= I) {
                do {
                    I++;
                    Info = new TElSftpFileInfo();
                    Listing[I - 1].copyTo(Info);
                    ((ArrayList) FOpParams).add(Info);
                } while (J >= I);
            }
        }
    }

    protected final void handleSftpData(TObject Sender, byte []Buffer)
    {
        // Only the operation with ordinal 6 delivers data here. While a download is running the
        // bytes go to the stream; otherwise they are copied into FDataBuf from index 0.
        if (FCurOp.fpcOrdinal() == 6) {
            if (FDownloading && FDownloadStream != null) {
                FDownloadStream.write(Buffer, 0, (Buffer != null ? Buffer.length : 0));
            } else if (FDataBuf != Buffer && ((FDataBuf != null ? FDataBuf.length : 0) > 0)) {
                SBUtils.sbMove(Buffer, 0, FDataBuf, 0, (Buffer != null ? Buffer.length : 0));
            }
        }
    }

    protected final void handleSftpExtendedReply(TObject Sender, byte []Buffer)
    {
        // Extended replies go to the stream that extensionCmd attached; outside that call the
        // field is null and the reply is dropped.
        if (FExtendedResponseStream != null) {
            FExtendedResponseStream.write(Buffer, 0, (Buffer != null ? Buffer.length : 0));
        }
    }

    protected final void handleSftpOpen(TObject Sender)
    {
        // The open loops poll FOpened; this callback is the only place that sets it.
        FOpened = true;
    }

	protected final void handleSftpClose(TObject Sender)
	{
		FOpened = false;
	}

	/**
	 * Turns the SFTP layer's per-request counts into whole-transfer progress. For an upload of
	 * 10000 bytes where earlier blocks reached offset 4000 and the current write() has finished
	 * 1000 bytes, a callback Current of 500 becomes 500 + 1000 + 4000 = 5500 of 10000.
	 */
	protected final void handleSftpProgress(TObject Sender, long Total, long Current, TSBBoolean Cancel)
	{
		if (!(FUploading))
		{
			if (FDownloading)
			{
				Total = FTotalDownloadSize;
				Current += FCurrDownloadOffset;
			}
		} else
					{
			Total = FTotalUploadSize;
			Current += FCurrUploadDelta + FCurrUploadOffset;
		}
		// A known Total smaller than Current is raised to Current so progress does not exceed 100
		// percent; an unknown Total of -1 is left unchanged.
		if ((Total < Current) && (Total >= 0))
			Total = Current;
		// Without a handler Cancel is cleared, so the transfer continues.
		if (FOnProgress.method.code == null)
			(TSBBoolean.assign(false)).fpcDeepCopy(Cancel);
		else
						FOnProgress.invoke(this, Total, Current, Cancel);
	}

	/**
	 * Installed as FSFTPClient's message loop, so every synchronous SFTP wait pumps the socket and
	 * applies the timeout and caller hook of doMessageLoop.
	 */
	protected final boolean handleSftpMessageLoop()
	{
		boolean result = false;
		result = doMessageLoop();
		return result;
	}

	protected final void handleSftpFileHash(TObject Sender, TElSftpCheckFileReply Reply, TSBBoolean Cont)
	{
		((TElSftpCheckFileReply)(FOpParams)).assign(Reply);
		(TSBBoolean.assign(false)).fpcDeepCopy(Cont);
	}

	protected final void handleSftpAvailableSpace(TObject Sender, TElSftpSpaceAvailableReply AvailSpace)
	{
		((TElSftpSpaceAvailableReply)(FOpParams)).assign(AvailSpace);
	}

	protected final void handleSftpStatVFS(TObject Sender, TElSftpStatVFSReply StatVFS)
	{
		((TElSftpStatVFSReply)(FOpParams)).assign(StatVFS);
	}

	protected final void handleSftpName(TObject Sender, TElSftpFileInfo FileInfo)
	{
		// Copies the name reply into the TElSftpFileInfo that queryHomeDirectory,
		// requestTempFolder or makeTempFolder put in FOpParams.
		FileInfo.copyTo((TElSftpFileInfo)(FOpParams));
	}

	protected final void handleSftpBlockTransferPrepared(TObject Sender, long Offset, long Size, TSBSftpTransferDirection Direction, boolean TextMode, 
		TSBInteger BlockSize, TSBInteger PipelineLength)
	{
		// BlockSize and PipelineLength are passed by reference, so the caller's handler can change
		// them for the block about to be transferred.
		if (FOnBlockTransferPrepared.method.code != null)
			FOnBlockTransferPrepared.invoke(this, Offset, Size, Direction, TextMode, BlockSize, PipelineLength);
	}

	// Removes all subdirectories first, then the directory itself
	protected final void removeDirectorySubtree(String Path)
	{
		byte[] dirHandle = new byte[0];
		String dirName = "";
		ArrayList listing = null;
		int i = 0;
		dirHandle = SBUtils.emptyArray();
		try 
		{
			// Path must end with '/' because child names are appended to it directly;
			// removeDirectory(Path, true) makes sure of that before calling.
			dirHandle = openDirectory(Path);
			try 
			{
				listing = new ArrayList();
				try 
				{
					readDirectory(dirHandle, listing);
					// Only subdirectories are visited. Files are not removed here, which is why
					// removeDirectory(Path, true) deletes them with removeFiles first.
					for (i = 0; i <= listing.getCount() - 1; i++)
					{
						if ((system.fpc_unicodestr_compare_equal((((TElSftpFileInfo)(listing.getItem(i))).getName()), (".")) == 0) || (system.fpc_unicodestr_compare_equal((((TElSftpFileInfo)(listing.getItem(i))).getName()), ("..")) == 0))
							continue;
						if (!(((TElSftpFileInfo)(listing.getItem(i))).getAttributes().getDirectory()))
							continue;

						String[] tempVar = new String[1];
						system.fpc_initialize_array_unicodestring(tempVar, 0);
						tempVar[0] = dirName;
						system.fpc_unicodestr_concat(tempVar, Path, ((TElSftpFileInfo)(listing.getItem(i))).getName());
						dirName = tempVar[0];
						// Child paths get a trailing '/' so the recursive call can append its own
						// children the same way; for Path "/a/" and child "b" the call receives
						// "/a/b/".
						if ((((dirName == null) ? 0 : dirName.length()) > 0) && (dirName.charAt((((dirName == null) ? 0 : dirName.length()) - 1)) != '/'))
						{
							String[] tempVar_2 = new String[1];
							system.fpc_initialize_array_unicodestring(tempVar_2, 0);
							tempVar_2[0] = dirName;
							system.fpc_unicodestr_concat(tempVar_2, dirName, "/");
							dirName = tempVar_2[0];
						}
						removeDirectorySubtree(dirName);
					}
					// The entries are freed here and the list itself in the finally block below.
					int i2 = 0;
					for (i2 = 0; i2 <= listing.getCount() - 1; i2++)
						((TElSftpFileInfo)(listing.getItem(i2))).Free();
				}
				finally 
				{
					{
						Object[] tempVar = new Object[1];
						tempVar[0] = listing;
						SBUtils.freeAndNil(tempVar);
						listing = (ArrayList)tempVar[0];
					}
				}
			}
			finally 
			{
				// The directory handle is closed before the removal of Path is attempted.
				closeHandle(dirHandle);
			}
			removeDirectory(Path);
		}
		catch (Exception e)
		{
			// A failure ends only this subtree unless error handling ordinal 1 is chosen or
			// defaultExceptionHandler asks to rethrow; the parent then still tries to remove its
			// own directory.
			if ((getOperationErrorHandling().fpcOrdinal()) == 1 || SBUtils.defaultExceptionHandler(e))
				throw e;
		}
	}

	protected final void handleDNSKeyNeeded(TObject Sender, String Owner, short keyTag, byte algorithm, TElDNSPublicKeyRecord[] Key, 
		TSBBoolean ReleaseKey)
	{
		int keyTagValue = 0;
		short algorithmValue = 0;
		// The masks widen the key tag and algorithm as unsigned values and the casts below narrow
		// them back to the same bits, so the handler receives them unchanged; for a key tag of -1
		// the mask gives 65535 and the cast gives -1 again.
		keyTagValue = keyTag & 0xFFFF;
		algorithmValue = (short)(algorithm & 0xFF);
		if (FOnDNSKeyNeeded.method.code != null)
		{
			TSBDNSKeyNeededEvent tempVal_2 = FOnDNSKeyNeeded;
			// Key goes through a one-element box so a record the handler assigns is written back
			// into Key[0] for the socket.
			TElDNSPublicKeyRecord[] tempVal_3 = new TElDNSPublicKeyRecord[1];
			tempVal_3[0] = Key[0];
			tempVal_2.invoke(this, Owner, (short)keyTagValue, (byte)algorithmValue, tempVal_3, ReleaseKey);
			Key[0] = tempVal_3[0];
		}
	}

	protected final void handleDNSKeyValidate(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
	{
		// Without a handler the lookup fails with error 42832 instead of accepting the key.
		if (FOnDNSKeyValidate.method.code == null)
			throw new EElSimpleSFTPClientError("DNS key validation handler is not assigned. Please handle the OnDNSKeyValidate event and implement proper key validation code there.",
                    42832);
		FOnDNSKeyValidate.invoke(this, Key, Valid);
	}

	protected final void handleDNSResolve(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int result, byte SecurityStatus)
	{
		short securityStatus = 0;
		// The status byte round-trips unchanged through the mask and the cast back.
		securityStatus = (short)(SecurityStatus & 0xFF);
		if (FOnDNSResolve.method.code != null)
			FOnDNSResolve.invoke(this, HostName, Response, result, (byte)securityStatus);
	}

	protected final void handleSecChannelTunnelOpen(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		// Notifies the caller, then binds the connection's data, extended-data, error and close
		// events to this object so the command's output and end reach internalExecuteCommand's
		// state.
		if (FOnSecondaryChannelOpen.method.code != null)
			FOnSecondaryChannelOpen.invoke(this, TunnelConnection.getTunnel());
		TunnelConnection.setOnData(new TSSHDataEvent(this, "handleSecChannelTunnelConnData", new Class[]{TObject.class, byte[].class}));
		TunnelConnection.setOnExtendedData(new TSSHDataEvent(this, "handleSecChannelTunnelConnExtData", new Class[]{TObject.class, byte[].class}));
		TunnelConnection.setOnError(new TSSHErrorEvent(this, "handleSecChannelTunnelConnError", new Class[]{TObject.class, int.class}));
		TunnelConnection.setOnClose(new TSSHChannelCloseEvent(this, "handleSecChannelTunnelConnClose", new Class[]{TObject.class, TSSHCloseType.class}));
	}

	protected final void handleSecChannelTunnelClose(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		// Channel close ends the wait loop in internalExecuteCommand and records the remote exit
		// status, signal and message for the getSecondaryChannelExit* getters.
		FSecChannelActive = false;
		FSecChannelExitStatus = TunnelConnection.getExitStatus();
		FSecChannelExitSignal = TunnelConnection.getExitSignal();
		FSecChannelExitMessage = TunnelConnection.getExitMessage();
	}

	protected final void handleSecChannelTunnelError(TObject Sender, int Error, TObject Data)
	{
		// Tunnel-level errors are reported to the caller with the tunnel, then end the wait and
		// record the code, which makes internalExecuteCommand throw after storing the output.
		if (FOnSecondaryChannelError.method.code != null)
			FOnSecondaryChannelError.invoke(this, (TElCustomSSHTunnel) Data, Error);
		FSecChannelActive = false;
		FSecChannelError = Error;
	}

	protected final void handleSecChannelTunnelConnData(TObject Sender, byte[] Buffer)
	{
		byte[] previous = new byte[0];
		byte[] chunk = new byte[0];
		// Each arrival stamps the activity tick, which resets the command idle timeout, and
		// appends to stdout; the previous buffer is released after the concatenation.
		FSecChannelLastActivityMoment = (int) SBUtils.getTickCount();
		previous = FSecChannelStdOutData;
		chunk = Buffer;
		FSecChannelStdOutData = SBUtils.sbConcatArrays(previous, chunk);
		byte[][] tempVar = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar, 0);
		tempVar[0] = previous;
		SBUtils.releaseArray(tempVar);
		previous = tempVar[0];
	}

	protected final void handleSecChannelTunnelConnExtData(TObject Sender, byte[] Buffer)
	{
		byte[] previous = new byte[0];
		byte[] chunk = new byte[0];
		FSecChannelLastActivityMoment = (int) SBUtils.getTickCount();
		// With redirection off, stderr bytes get their own buffer; with it on they are appended to
		// stdout in arrival order.
		if (!(FSecChannelRedirectStdErr))
		{
			previous = FSecChannelStdErrData;
			chunk = Buffer;
			FSecChannelStdErrData = SBUtils.sbConcatArrays(previous, chunk);
			byte[][] tempVar_2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar_2, 0);
			tempVar_2[0] = previous;
			SBUtils.releaseArray(tempVar_2);
			previous = tempVar_2[0];
		} else
					{
			previous = FSecChannelStdOutData;
			chunk = Buffer;
			FSecChannelStdOutData = SBUtils.sbConcatArrays(previous, chunk);
			byte[][] tempVar_4 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar_4, 0);
			tempVar_4[0] = previous;
			SBUtils.releaseArray(tempVar_4);
			previous = tempVar_4[0];
		}
	}

	protected final void handleSecChannelTunnelConnError(TObject Sender, int ErrorCode)
	{
		// Connection errors end the wait and record the code, like tunnel errors.
		FSecChannelActive = false;
		FSecChannelError = ErrorCode;
	}

	protected final void handleSecChannelTunnelConnClose(TObject Sender, TSSHCloseType CloseType)
	{
		// A closed connection only ends the wait; the exit details come from
		// handleSecChannelTunnelClose.
		FSecChannelActive = false;
	}

	/**
	 * Timer callback. It does nothing before FKeepInProgressEvent exists or while disconnected,
	 * and sends only after the link has been idle for at least the keep-alive period; with a
	 * period of 30000 and the last command 31000 ticks ago, it sends.
	 */
	protected final void doSendKeepAlive(TObject Sender)
	{
		try 
		{
			if ((FKeepInProgressEvent == null) || (!getActive()))
				return;
			// The tick difference is masked to an unsigned value so a difference across a counter
			// wrap is not read as negative.
			if ((SBUtils.tickDiff(FLastOpTick, (int) SBUtils.getTickCount()) & 0xFFFFFFFFL) >= FKeepAlive)
			{
				// waitOne(1) succeeds only while no keep-alive is running; the event is then reset
				// so a second timer tick skips, and close and Destroy wait until it is set again.
				if (FKeepInProgressEvent.waitOne(1))
				{
					FKeepInProgressEvent.reset();
					try 
					{
						// A request for the absolute path of "." serves as the keep-alive; it
						// takes FSR like any other command and refreshes FLastOpTick.
						requestAbsolutePath(".");
					}
					finally 
					{
						FKeepInProgressEvent.set();
					}
				}
			}
		}
		catch(Exception e)
		{
			// Failures of the keep-alive are dropped unless defaultExceptionHandler asks to
			// rethrow.
			if ((SBUtils.defaultExceptionHandler(e)))
				throw e;
		}
	}

	protected final void waitKeepAliveComplete()
	{
		FKeepInProgressEvent.waitOne();
	}

	protected final void doProgress(long Total, long Current, TSBBoolean Cancel)
	{
		// Forwards unchanged; unlike handleSftpProgress it leaves Cancel as it was when no handler
		// is assigned, so callers clear Cancel first.
		if (FOnProgress.method.code != null)
			FOnProgress.invoke(this, Total, Current, Cancel);
	}

	protected final void doFileOperation(TSBSftpFileOperation Operation, String RemotePath, String LocalPath, TSBBoolean Skip, TSBBoolean Cancel)
	{
		TElFileOperationEventParams Params = null;
		// The handler gets a fresh parameter object and its Skip and Cancel are copied back; with
		// no handler both stay as the caller set them, which is why every caller clears them
		// first.
		Params = new TElFileOperationEventParams();
		if (FOnFileOperation.method.code != null)
		{
			FOnFileOperation.invoke(this, Operation, RemotePath, LocalPath, Params);
			(TSBBoolean.assign(Params.Skip)).fpcDeepCopy(Skip);
			(TSBBoolean.assign(Params.Cancel)).fpcDeepCopy(Cancel);
		}
	}

	protected final void doFileOperationResult(TSBSftpFileOperation Operation, String RemotePath, String LocalPath, int ErrorCode, String Comment, 
		TSBBoolean Cancel)
	{
		// The result handler may set Cancel; callers read it afterwards to stop a multi-file
		// operation.
		if (FOnFileOperationResult.method.code != null)
			FOnFileOperationResult.invoke(this, Operation, RemotePath, LocalPath, ErrorCode, Comment, 
				Cancel);
	}

	protected final TElCustomFileSystemAdapter currentFSAdapter()
	{
		TElCustomFileSystemAdapter result = null;
		// The caller's adapter wins; the disk adapter created by the constructor is the fallback.
		if (FFileSystemAdapter != null)
			result = FFileSystemAdapter;
		else
						result = FDefaultFSAdapter;
		return result;
	}

	/**
	 * Fallback when the subsystem tunnel could not open: each configured server executable is
	 * started through FCmdTunnel until an SFTP session is active or the tunnel-failure handler
	 * asks to stop. Each attempt resets FErrorCode and FOpened, pumps until the channel opens or
	 * errs, and runs the SFTP handshake under FSR.
	 */
	protected final void tryOpenSFTPConnectionIndirectly()
	{
		int i = 0;
		if (FSFTPServerExecutableLocations.getCount() > 0)
		{
			FCmdTunnel.setRequestTerminal(false);
			FCmdTunnel.setTunnelList(FTunnelList);
			FSFTPClient.setTunnel(FCmdTunnel);
			for (i = 0; i <= FSFTPServerExecutableLocations.getCount() - 1; i++)
			{
				FErrorCode = 0;
				FOpened = false;
				FCmdTunnel.setCommand(FSFTPServerExecutableLocations.getString(i));
				FCmdTunnel.open(null);
				while ((!FOpened) && (FErrorCode == 0))
				{
					if (!doMessageLoop())
					{
						// A false from the caller's message hook aborts the whole fallback with an
						// exception carrying FErrorCode.
						throw new EElSimpleSFTPClientError("Failed to establish SFTP connection", FErrorCode);
					}
				}
				if (FOpened && (FErrorCode == 0))
				{
					FSR.waitToWrite();
					try 
					{
						FSFTPClient.open();
					}
					finally 
					{
						FSR.done();
					}
				}
				// The loop stops after a success, or after a failure when the handler chose to
				// abort; otherwise the next location is tried. With no handler every location is
				// tried until one works.
				if ((FSFTPClient.getActive()) || (!doTunnelOpenFailed(FCmdTunnel)))
				{
					break;
				}
			}
		}
	}

    /**
     * Runs one command on a fresh command tunnel and returns its stdout once the channel closes,
     * errs or stays idle past FCommandTimeout; output collected before a timeout is returned as it
     * stands. StdErrData[0] receives stderr, empty when RedirectStdErr merged it into stdout. The
     * tunnel is freed on every exit.
     */
    protected final byte[] internalExecuteCommand(String Cmd, byte[][] StdErrData, boolean RedirectStdErr) {
        byte[] result = new byte[0];
        Object o = null;
        int Diff = 0;
        result = SBUtils.emptyArray();
        StdErrData[0] = SBUtils.emptyArray();
        FSecChannelExitStatus = -1;
        FSecChannelExitSignal = "";
        FSecChannelExitMessage = "";
        TElCommandSSHTunnel CmdTunnel = new TElCommandSSHTunnel();
        try {
            ((TElCustomSSHTunnel) CmdTunnel).setTunnelList(FTunnelList);
            CmdTunnel.setRequestTerminal(false);
            CmdTunnel.setCommand(Cmd);
            // The prepared event lets the caller adjust the tunnel before it opens.
            if (((TSBSftpSecondaryChannelEvent) FOnSecondaryChannelPrepared).method.code != null) {
                ((TSBSftpSecondaryChannelEvent) FOnSecondaryChannelPrepared).invoke(this, CmdTunnel);
            }
            Class[] objArray8 = { TObject.class, TElSSHTunnelConnection.class }; // class references
            ((TElCustomSSHTunnel) CmdTunnel).setOnOpen((TTunnelEvent) new TTunnelEvent(this, "handleSecChannelTunnelOpen", objArray8));
            Class[] objArray9 = { TObject.class, TElSSHTunnelConnection.class }; // class references
            ((TElCustomSSHTunnel) CmdTunnel).setOnClose((TTunnelEvent) new TTunnelEvent(this, "handleSecChannelTunnelClose", objArray9));
            Class[] objArray10 = { TObject.class, int.class, TObject.class }; // class references
            ((TElCustomSSHTunnel) CmdTunnel).setOnError((TTunnelErrorEvent) new TTunnelErrorEvent(this, "handleSecChannelTunnelError", objArray10));
            // The state is reset before the open because the channel handlers start writing to it
            // as soon as the tunnel opens.
            FSecChannelActive = true;
            FSecChannelError = 0;
            FSecChannelRedirectStdErr = RedirectStdErr;
            FSecChannelStdOutData = SBUtils.emptyArray();
            FSecChannelStdErrData = SBUtils.emptyArray();
            ((TElCustomSSHTunnel) CmdTunnel).open(CmdTunnel);
            // Idle time is measured from this tick, which every data arrival refreshes.
            FSecChannelLastActivityMoment = (int) SBUtils.getTickCount();
            while (FSecChannelActive) {
                if (!doMessageLoop()) {
                    throw new EElSimpleSFTPClientError("SFTP Connection closed by user");
                }
                Diff = SBUtils.tickDiff(FSecChannelLastActivityMoment, (int) SBUtils.getTickCount());
                // Unsigned comparison: with the default of 60000, a command silent for 60001 ticks
                // ends the wait.
                if (FCommandTimeout > 0 && Integer.compareUnsigned(FCommandTimeout, Diff) < 0) {
                    break;
                }
                // poll less often the longer the channel stays idle
                if (Integer.compareUnsigned(Diff, 4000) <= 0) {
                    // Up to 1000 idle ticks the loop only yields, up to 4000 it sleeps 50, beyond
                    // that 500; at an idle time of 2500 it sleeps 50.
                    if (Integer.compareUnsigned(Diff, 1000) <= 0) {
                        SBThreading.sleep(0);
                    } else {
                        SBThreading.sleep(50);
                    }
                } else {
                    SBThreading.sleep(500);
                }
            }
            // The output is handed over before the error check, so the caller's array holds stderr
            // even when an exception follows.
            result = FSecChannelStdOutData;
            StdErrData[0] = FSecChannelStdErrData;
            if (FSecChannelError == 0) {
                Diff = 0;
                return result;
            }
            Object[] os = { FSecChannelError };
            throw new EElSimpleSFTPClientError("Command tunnel error {0}", os);
        } finally {
            Object[] os = { CmdTunnel };
            SBUtils.freeAndNil(os);
            CmdTunnel = (TElCommandSSHTunnel) os[0];
        }
    }

    /**
     * One pump plus the checks every waiting loop needs. It returns false when the caller's hook
     * asks to stop. With the internal socket and a positive timeout, idle time beyond the timeout
     * raises socket error 10060 instead; with a timeout of 60000 and 61000 ticks since
     * FLastOpTick, the call throws.
     */
    protected final boolean doMessageLoop() {
        int i = 0;
        boolean result = intMessageLoop();
        if (!result || !FDoUseInternalSocket || getSocketTimeout() <= 0 || Integer.compareUnsigned(getSocketTimeout(), SBUtils.tickDiff(FLastOpTick, (int) SBUtils.getTickCount())) >= 0) {
            if (result) {
                if (((TSBSftpMessageLoopEvent) FMessageLoop).method.code != null) {
                    result = ((TSBSftpMessageLoopEvent) FMessageLoop).invoke();
                }
            }
            return result;
        } else {
            throw new EElSocketError("Connection timeout", 10060);
        }
    }

    public final boolean getActive() {
        int i = 0;
        // Active means the SFTP session is up, not merely the SSH link.
        boolean result = FSFTPClient.getActive();
        return result;
    }

    public final String getAddress() {
        String result = "";
        // Address and port are kept on FSocket even when an external transport is used.
        result = FSocket.getAddress();
        return result;
    }

    public final int getAuthenticationTypes() {
        int i = 0;
        // The algorithm, compression and key getters and setters in this part pass straight
        // through to the SSH client.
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
        short result = ((TElSSHClass) FClient).getKexAlgorithm();
        return result;
    }

    public final TElSSHCustomKeyStorage getKeyStorage() {
        Object o = null;
        TElSSHCustomKeyStorage result = ((TElSSHClass) FClient).getKeyStorage();
        return result;
    }

    public final String getLastSyncComment() {
        String result = "";
        // Server messages for the two GSS codes are held by the SSH client, so for those codes the
        // comment comes from FClient; every other case asks the SFTP layer.
        if (FErrorCode != SBSSHConstants.ERROR_SSH_GSSKEX_SERVER_ERROR_MESSAGE && FErrorCode != SBSSHConstants.ERROR_SSH_GSSAPI_SERVER_ERROR_MESSAGE) {
            result = FSFTPClient.getLastSyncComment();
        } else {
            result = FClient.getErrorString();
        }
        return result;
    }

    public final int getLastSyncError() {
        int result = 0;
        // Same split: the two GSS codes return FErrorCode, all others the SFTP layer's last error.
        if (FErrorCode != SBSSHConstants.ERROR_SSH_GSSKEX_SERVER_ERROR_MESSAGE && FErrorCode != SBSSHConstants.ERROR_SSH_GSSAPI_SERVER_ERROR_MESSAGE) {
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
        short result = ((TElSSHClass) FClient).getPublicKeyAlgorithm();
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
        // Buffer size, block sizes, pipeline length and text conventions live in the SFTP layer;
        // this class only relays them.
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

    /**
     * downloadStream changes the pipeline length and block auto-adjustment temporarily in some
     * cases and restores them afterwards.
     */
    public final void setDownloadBlockSize(int Value) {
        FSFTPClient.setDownloadBlockSize(Value);
    }

    public final void setUploadBlockSize(int Value) {
        FSFTPClient.setUploadBlockSize(Value);
    }

    public final void setAddress(String Value) {
        // The trimmed address is compared with the current one, so setting the same address while
        // connected is allowed; a different one while active throws.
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
        // Same rule as setAddress: a different port while connected throws.
        if (FSocket.getPort() != Value) {
            if (getActive()) {
                throw new EElSimpleSFTPClientError("SFTP Connection already established");
            }
            FSocket.setPort(Value);
        }
    }

    public final void setSftpBufferSize(int Value) {
        // Changes are ignored without error while active and for zero or negative sizes.
        if (FSFTPClient.getSftpBufferSize() != Value) {
            if (!getActive()) {
                if (Value > 0) {
                    FSFTPClient.setSftpBufferSize(Value);
                }
            }
        }
    }

    public final void setSocketTimeout(int Value) {
        // Negative values are ignored; zero turns the idle check off.
        if (FSocketTimeout != Value) {
            if (Value >= 0) {
                FSocketTimeout = Value;
            }
        }
    }

    public final void setSoftwareName(String Value) {
        ((TElSSHClass) FClient).setSoftwareName(Value);
    }

    public final void setUseInternalSocket(boolean Value) {
        // Takes effect at the next open(), which derives FDoUseInternalSocket from it.
        if (FUseInternalSocket != Value) {
            FUseInternalSocket = Value;
        }
    }

    public final void setUsername(String Value) {
        ((TElSSHClass) FClient).setUserName(Value);
    }

    public final void setUseSocks(boolean Value) {
        // SOCKS and web tunneling exclude each other: enabling one disables the other. The mutual
        // calls end because the false call does not call back.
        FUseSocks = Value;
        if (Value) {
            setUseWebTunneling(false);
        }
    }

    public final void setUseWebTunneling(boolean Value) {
        // Mirror of setUseSocks.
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
        // Zero and negative lengths are ignored.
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
        // A null value sends local operations back to the built-in disk adapter.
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
        // Same rule as setAddress: changing it while connected throws.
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
        // The given settings are copied into the socket's own DNS object rather than kept.
        FSocket.getDNS().assign(AValue);
    }

    protected final void setKeepAliveTimeOut(long TimeOut) {
        // The period is also the timer interval, truncated to int; a positive value starts the
        // timer and zero or less stops it.
        FKeepAlive = TimeOut;
        FKeepAliveTimer.setInterval((int) TimeOut);
        FKeepAliveTimer.setEnabled(TimeOut > 0);
    }

    public final String getLocalAddress() {
        String result = "";
        // Local address and port live in FSocketBinding, which open() hands to the socket.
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

    /**
     * Error handling mode read by every multi-file method: ordinal 1 lets item errors propagate at
     * once, ordinal 2 suppresses the summary exception raised at the end.
     */
    public final TSBOperationErrorHandling getOperationErrorHandling() {
        TSBOperationErrorHandling oehTryAllItems = TSBOperationErrorHandling.oehTryAllItems;
        TSBOperationErrorHandling result = oehTryAllItems;
        result = FSFTPClient.getOperationErrorHandling();
        return result;
    }

    public final void setOperationErrorHandling(TSBOperationErrorHandling Value) {
        FSFTPClient.setOperationErrorHandling(Value);
    }

  /**
   * Adds to FileList the full paths of files under Path whose names match Mask, searching
   * subdirectories when Recursive. A mask starting with "expr:" is evaluated per file, "regex:" is
   * rejected, and anything else is split on "|" into wildcard masks of which any one may match.
   * Paths are joined with '/'.
   */
  protected final void getFilenamesMatchingTheMask(final String Path, final String Mask, final boolean CaseSensitive, final boolean Recursive, final TElStringList FileList) {
    String PathName = "";
    String RemoteName = "";
    byte[] DirHandle = new byte[0];
    String RegexValue = "";
    String ExprValue = "";
    ArrayList Listing = null;
    int i = 0;
    int j = 0;
    TElSftpFileInfo Info = null;
    boolean MaskMatched = false;
    TElStringList MaskList = null;
    TElStringTokenizer Tokenizer = null;
    TElBuiltinExpressionEvaluator Evaluator = null;
    Evaluator = null;
    if (!SBStrUtils.stringStartsWith(Mask, "expr:", true)) {
    	if (SBStrUtils.stringStartsWith(Mask, "regex:", true)) {
    		throw new EElSimpleSFTPClientError("Regular expressions in masks are not supported in this version of compiler / platform");
    	}
    	RegexValue = "";
    	Tokenizer = new TElStringTokenizer();
    	Tokenizer.setDelimiters("|");
    	Tokenizer.setSourceString(Mask);
    	MaskList = Tokenizer.getAll();
    } else {
    	// stringSubstring is 1-based, as dirExists shows, so start 6 and length len - 5 drop the
    	// five-character prefix: "expr:FileSize > 10" yields "FileSize > 10".
    	ExprValue = SBStrUtils.stringSubstring(Mask, 6, Mask.length() - 5);
    	Evaluator = new TElBuiltinExpressionEvaluator();
    	Evaluator.setExpression(ExprValue);
    }
    try {
    	// A non-empty Path gets a trailing '/', so "/data" is opened as "/data/" and a match is
    	// reported as "/data/report.txt"; an empty Path is used as it is.
    	if (Path != null && Path.length() > 0) {
    		if (Path.charAt(Path.length() - 1) != (char)47) {
    			PathName = Path + "/";
    		}
    		else {
    			PathName = Path;
    		}
    	}
    	else {
    		PathName = Path;
    	}
    	DirHandle = openDirectory(PathName);
    	try {
    		Listing = new ArrayList();
    		try {
    			readDirectory(DirHandle, Listing);
    			for (i = 0; i <= Listing.getCount() - 1; i++) {
    				Info = (TElSftpFileInfo)Listing.getItem(i);
    				if ((".".equals(Info.getName())) || ("..".equals(Info.getName()))) {
    					continue;
    				}
    				if (!Info.getAttributes().getDirectory()) {
    					if (!SBStrUtils.stringIsEmpty(ExprValue)) {
    						// The variables are rebuilt for each file; FileSize, FileCTime and
    						// FileMTime are added only when the listing carries them (attribute
    						// bits 1, 256 and 128).
    						Evaluator.getVariables().clear();
    						Evaluator.getVariables().add("CurrentTime", (Object)SBUtils.utcNow());
    						Evaluator.getVariables().add("FileName", (Object)Info.getName());
    						if (Info.getAttributes().isAttributeIncluded(1)) {
    							Evaluator.getVariables().add("FileSize", (Object)Integer.valueOf((int)((TElSftpFileInfo)Listing.getItem(i)).getAttributes().getSize()));
    						}
    						if (Info.getAttributes().isAttributeIncluded(256)) {
    							Evaluator.getVariables().add("FileCTime", (Object)Info.getAttributes().getCTime());
    						}
    						if (Info.getAttributes().isAttributeIncluded(128)) {
    							Evaluator.getVariables().add("FileMTime", (Object)Info.getAttributes().getMTime());
    						}
    						// The evaluator's result is cast to Boolean, so the expression must
    						// produce one.
    						MaskMatched = (Boolean)Evaluator.getResultValue();
    					}
    					else {
    						if (!SBStrUtils.stringIsEmpty(RegexValue)) {
    							MaskMatched = false;
    						}
    						else {
    							MaskMatched = false;
    							for (j = 0; j <= MaskList.getCount() - 1; j++) {
    								if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(j), CaseSensitive)) {
    									MaskMatched = true;
    									break;
    								}
    							}
    						}
    					}
    					if (MaskMatched) {
    						FileList.add(PathName + Info.getName());
    					}
    				}
    				else if (Recursive) {
    					// Subdirectories are only searched, never matched against the mask
    					// themselves.
    					RemoteName = PathName + Info.getName();
    					getFilenamesMatchingTheMask(RemoteName, Mask, CaseSensitive, Recursive, FileList);
    				}
    			}
    			// The entries are freed here and the list in the finally block.
    			for (i = 0; i <= Listing.getCount() - 1; i++) {
    				((TElSftpFileInfo)Listing.getItem(i)).Free();
    			}
    		}
    		finally {
    			Object[] tempRef_Obj0 = new Object[1];
    			tempRef_Obj0[0] = Listing;
    			SBUtils.freeAndNil(tempRef_Obj0);
    			Listing = (ArrayList)tempRef_Obj0[0];
    		}
    	}
    	finally {
    		closeHandle(DirHandle);
    	}
    }
    finally {
    	// The evaluator, tokenizer and mask list are freed whichever parse branch created them.
    	Object[] tempRef_Obj1 = new Object[1];
    	tempRef_Obj1[0] = Evaluator;
    	SBUtils.freeAndNil(tempRef_Obj1);
    	Evaluator = (TElBuiltinExpressionEvaluator)tempRef_Obj1[0];
    	Object[] tempRef_Obj2 = new Object[1];
    	tempRef_Obj2[0] = Tokenizer;
    	SBUtils.freeAndNil(tempRef_Obj2);
    	Tokenizer = (TElStringTokenizer)tempRef_Obj2[0];
    	Object[] tempRef_Obj3 = new Object[1];
    	tempRef_Obj3[0] = MaskList;
    	SBUtils.freeAndNil(tempRef_Obj3);
    	MaskList = (TElStringList)tempRef_Obj3[0];
    	String[] tempRef_String0 = new String[1];
    	tempRef_String0[0] = ExprValue;
    	SBUtils.releaseString(tempRef_String0);
    	ExprValue = tempRef_String0[0];
    	String[] tempRef_String1 = new String[1];
    	tempRef_String1[0] = RegexValue;
    	SBUtils.releaseString(tempRef_String1);
    	RegexValue = tempRef_String1[0];
    }
  }
  

  public final String getKbdIntName() {
    String result = "";
    result = FClient.getKbdIntName();
    return result;
  }
  
  public final String getKbdIntInstruction() {
    String result = "";
    result = FClient.getKbdIntInstruction();
    return result;
  }
  
  public final boolean getRequestPasswordChange() {
    boolean result = false;
    result = FClient.getRequestPasswordChange();
    return result;
  }
  
  public final void setRequestPasswordChange(boolean Value) {
    FClient.setRequestPasswordChange(Value);
  }
  
  public final int getAuthAttempts() {
    int result = 0;
    result = FClient.getAuthAttempts();
    return result;
  }
  
  public final void setAuthAttempts(int Value) {
    FClient.setAuthAttempts(Value);
  }
  
  public final TElSSHCustomKeyStorage getTrustedKeys() {
    TElSSHCustomKeyStorage result = null;
    result = ((TElSSHClass)FClient).getTrustedKeys();
    return result;
  }
  
  public final void setTrustedKeys(TElSSHCustomKeyStorage Value) {
    ((TElSSHClass)FClient).setTrustedKeys(Value);
  }
  
  public final TElSSHKey getServerKey() {
    TElSSHKey result = null;
    result = ((TElSSHClass)FClient).getServerKey();
    return result;
  }
  
  public final int getDefaultWindowSize() {
    int result = 0;
    result = FClient.getDefaultWindowSize();
    return result;
  }
  
  public final void setDefaultWindowSize(int Value) {
    FClient.setDefaultWindowSize(Value);
  }
  
  public final int getMinWindowSize() {
    int result = 0;
    result = FClient.getMinWindowSize();
    return result;
  }
  
  public final void setIncomingSpeedLimit(int Value) {
    FIncomingSpeedLimit = Value;
    FSocket.setIncomingSpeedLimit(Value);
  }
  
  public final void setMinWindowSize(int Value) {
    FClient.setMinWindowSize(Value);
  }
  
  public final void setOutgoingSpeedLimit(int Value) {
    FOutgoingSpeedLimit = Value;
    FSocket.setOutgoingSpeedLimit(Value);
  }
  
  public final void setSocketBinding(TElClientSocketBinding Value) {
    FSocketBinding.assign(Value);
  }
  
  public final int getMaxSSHPacketSize() {
    int result = 0;
    result = FClient.getMaxSSHPacketSize();
    return result;
  }
  
  public final void setMaxSSHPacketSize(int Value) {
    FClient.setMaxSSHPacketSize(Value);
  }
  
  public final TElCustomCryptoProviderManager getCryptoProviderManager() {
    TElCustomCryptoProviderManager result = null;
    result = ((TElSSHClass)FClient).getCryptoProviderManager();
    return result;
  }
  
  public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value) {
    ((TElSSHClass)FClient).setCryptoProviderManager(Value);
  }
  
  public final long getTotalBytesSent() {
    long result = 0;
    result = ((TElSSHClass)FClient).getTotalBytesSent();
    return result;
  }
  
  public final long getTotalBytesReceived() {
    long result = 0;
    result = ((TElSSHClass)FClient).getTotalBytesReceived();
    return result;
  }
  
  public final boolean getObfuscateHandshake() {
    boolean result = false;
    result = ((TElSSHClass)FClient).getObfuscateHandshake();
    return result;
  }
  
  public final void setObfuscateHandshake(boolean Value) {
    ((TElSSHClass)FClient).setObfuscateHandshake(Value);
  }
  
  public final String getObfuscationPassword() {
    String result = "";
    result = ((TElSSHClass)FClient).getObfuscationPassword();
    return result;
  }
  
  public final void setObfuscationPassword(String Value) {
    ((TElSSHClass)FClient).setObfuscationPassword(Value);
  }
  
  public final void setPortKnock(TElPortKnock Value) {
    FPortKnock = Value;
  }
  
  /**
   * Asks the operation handler about deleting a local source after its upload, deletes it through
   * the adapter and reports the outcome. The error state is passed in one-element arrays so the
   * caller's running ErrorHappened, LastOpFailed, LastErrCode and LastErrMsg are updated in place.
   */
  protected final void postTransferDeleteLocalFile(final TElCustomFileSystemAdapter FileSystemAdapter, String FileName, boolean[] ErrorHappened, boolean[] LastOpFailed, int[] LastErrCode, String[] LastErrMsg, TSBBoolean Skip, TSBBoolean Cancel) {
    int ErrCode = 0;
    this.doFileOperation(TSBSftpFileOperation.sfoDeleteFile, "", FileName, Skip, Cancel);
    // Returns without deleting or reporting when the handler set Cancel or Skip.
    if (TSBBoolean.assign(Cancel) || !TSBBoolean.not(Skip)) {
    	return;
    }
    LastOpFailed[0] = false;
    try {
    	ErrCode = FileSystemAdapter.fileDelete(FileName);
    	if (ErrCode != 0) {
    		SBCustomFSAdapter.raiseVFSAdapterError(ErrCode, FileName);
    	}
    } catch (Exception e) {
    	// Error handling ordinal 1 or a rethrow verdict from defaultExceptionHandler propagates
    	// the failure; otherwise it is recorded and the result event still fires.
    	if (this.getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
    		throw e;
    	}
    	LastOpFailed[0] = true;
    	ErrorHappened[0] = true;
    	LastErrMsg[0] = e.getMessage();
    	if (!(e instanceof EObnoRixError)) {
    		// Exceptions that are not EObnoRixError are reported with code -1.
    		LastErrCode[0] = -1;
    	}
    	else {
    		LastErrCode[0] = ((EObnoRixError)e).getErrorCode();
    	}
    }
    // Cancel is cleared before the result event, so what the caller finds in it afterwards is only
    // the result handler's answer.
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    if (!LastOpFailed[0]) {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoDeleteFile, "", FileName, 0, "", Cancel);
    } else {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoDeleteFile, "", FileName, LastErrCode[0], LastErrMsg[0], Cancel);
    }
    if (!TSBBoolean.assign(Cancel)) {
    }
  }
  
  /**
   * Remote counterpart: removes a downloaded file from the server. A failure that is not a library
   * error keeps LastErrCode at its previous value.
   */
  protected final void postTransferDeleteRemoteFile(String FileName, boolean[] ErrorHappened, boolean[] LastOpFailed, int[] LastErrCode, String[] LastErrMsg, TSBBoolean Skip, TSBBoolean Cancel) {
    this.doFileOperation(TSBSftpFileOperation.sfoDeleteFile, FileName, "", Skip, Cancel);
    if (TSBBoolean.assign(Cancel) || !TSBBoolean.not(Skip)) {
    	return;
    }
    LastOpFailed[0] = false;
    try {
    	this.removeFile(FileName);
    } catch (Exception e) {
    	if (this.getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
    		throw e;
    	}
    	LastOpFailed[0] = true;
    	ErrorHappened[0] = true;
    	LastErrMsg[0] = e.getMessage();
    	if (e instanceof EObnoRixError) {
    		LastErrCode[0] = ((EObnoRixError)e).getErrorCode();
    	}
    }
    // As in the local variant, only the result handler's Cancel answer survives.
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    if (!LastOpFailed[0]) {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoDeleteFile, FileName, "", 0, "", Cancel);
    } else {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoDeleteFile, FileName, "", LastErrCode[0], LastErrMsg[0], Cancel);
    }
    if (!TSBBoolean.assign(Cancel)) {
    }
  }
  
/**
 * Creates RemotePath, including intermediate directories, after the operation event allows it.
 * Skip and Cancel are reset first, so only this call's event decides. LastErrCode starts at -1, so
 * a failure that is not an EObnoRixError is reported as -1.
 */
protected final void conditionallyCreateRemoteDirectory(String RemotePath, TSBBoolean Skip, TSBBoolean Cancel) {
    String LastErrMsg = "";
    int LastErrCode = 0;
    boolean Success = false;
    TSBBoolean.assign(false).fpcDeepCopy(Skip);
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    Success = false;
    LastErrCode = -1;
    this.doFileOperation(TSBSftpFileOperation.sfoMakeDir, RemotePath, "", Skip, Cancel);
    if (TSBBoolean.or(Cancel, Skip)) {
    	return;
    }
    try {
    	// createDirectoryPath also creates every missing parent.
    	this.createDirectoryPath(RemotePath);
    	Success = true;
    } catch (Exception e) {
    	if (this.getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
    		throw e;
    	}
    	LastErrMsg = e.getMessage();
    	if (e instanceof EObnoRixError) {
    		LastErrCode = ((EObnoRixError)e).getErrorCode();
    	}
    }
    // Both outcomes reach the result event; callers read Cancel afterwards.
    if (!Success) {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoMakeDir, RemotePath, "", LastErrCode, LastErrMsg, Cancel);
    } else {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoMakeDir, RemotePath, "", 0, "", Cancel);
    }
  }
  
/**
 * Local counterpart of conditionallyCreateRemoteDirectory: the same operation event, then
 * directoryMake on the adapter. Skip and Cancel are cleared first, and LastErrCode starts at -1
 * for failures that carry no code.
 */
protected final void conditionallyCreateLocalDirectory(String LocalPath, final TElCustomFileSystemAdapter FSAdapter, TSBBoolean Skip, TSBBoolean Cancel) {
    String LastErrMsg = "";
    int LastErrCode = 0;
    boolean Success = false;
    TSBBoolean.assign(false).fpcDeepCopy(Skip);
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    Success = false;
    LastErrCode = -1;
    this.doFileOperation(TSBSftpFileOperation.sfoMakeDir, "", LocalPath, Skip, Cancel);
    if (TSBBoolean.or(Cancel, Skip)) {
    	return;
    }
    try {
    	FSAdapter.directoryMake(LocalPath);
    	Success = true;
    } catch (Exception e) {
    	if (this.getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(e)) {
    		throw e;
    	}
    	LastErrMsg = e.getMessage();
    	if (e instanceof EObnoRixError) {
    		LastErrCode = ((EObnoRixError)e).getErrorCode();
    	}
    }
    if (!Success) {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoMakeDir, "", LocalPath, LastErrCode, LastErrMsg, Cancel);
    } else {
    	this.doFileOperationResult(TSBSftpFileOperation.sfoMakeDir, "", LocalPath, 0, "", Cancel);
    }
  }

    /**
     * Downloads the files of RemotePath that match RemoteMask into LocalPath and, when Recursive,
     * each subdirectory into a local subdirectory named after it with the case conversion applied.
     * Matching names are collected first; each is then offered to the operation event, downloaded
     * by internalDownloadFile and reported to the result event. Cancellation travels as
     * EElInternalMultipleFileOperationCancellationException, which downloadFiles catches. An empty
     * RemotePath does nothing.
     */
    protected final void recursiveDownloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive) {
        ArrayList finfos = null;
        int i = 0;
        TElBuiltinExpressionEvaluator eval = null;
        TElStringList toDelete;
        String rfile = RemotePath, lpath, tmp, lname;
        byte[] dirhandle = {};
        TElStringTokenizer masks = null;
        TElStringList flist = null;
        String expr = "";String regex = "";

        lname = "";
        rfile = "";
        TSBBoolean skip = new TSBBoolean();
        TSBBoolean cancel = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(skip);
        TSBBoolean.assign(false).fpcDeepCopy(cancel);
        tmp = "";
        int errcode = 0;
        boolean error = false;
        boolean failed = false;
        boolean ok = false;
        regex = "";
        lpath = "";
        dirhandle = SBUtils.emptyArray();
        eval = null;
        expr = "";
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        if ((((RemotePath == null) ? 0 : RemotePath.length())) != 0) {
            // we are making an assumption that if the first characters of the remote mask are "expr:", the remaining part of the mask should be an expression
            if (SBStrUtils.stringStartsWith(RemoteMask, "expr:", true)) {
                // Same 1-based substring as in getFilenamesMatchingTheMask: the five-character
                // prefix is dropped.
                expr = SBStrUtils.stringSubstring(RemoteMask, 6, ((RemoteMask == null) ? 0 : RemoteMask.length()) - 5);
                eval = new TElBuiltinExpressionEvaluator();
                ((TElCustomExpressionEvaluator) (eval)).setExpression(expr);
            } else if (SBStrUtils.stringStartsWith(RemoteMask, "regex:", true)) {
                throw new EElSimpleSFTPClientError("Regular expressions in masks are not supported in this version of compiler / platform");
            } else {
                regex = "";
                masks = new TElStringTokenizer();
                masks.setDelimiters("|");
                masks.setSourceString(RemoteMask);
                flist = masks.getAll();
            }
            // Copy mode ordinal 2 defers deletion: downloaded remote names are collected in
            // toDelete and removed after every file of the directory is done.
            if (CopyMode.fpcOrdinal() == 2) {
                toDelete = new TElStringList();
            } else {
                toDelete = null;
            }
            // creating directory if needed
            if (FCopyEmptyDirs) {
                // With FCopyEmptyDirs the local directory is made before listing, even if nothing
                // will be downloaded into it; a skip from the handler ends this directory quietly.
                if (!(FSAdapter.directoryExists(LocalPath))) {
                    TSBBoolean.assign(false).fpcDeepCopy(skip);
                    TSBBoolean.assign(false).fpcDeepCopy(cancel);
                    conditionallyCreateLocalDirectory(LocalPath, FSAdapter, skip, cancel);
                    if (TSBBoolean.assign(skip)) {
                        return;
                    }
                    if (TSBBoolean.assign(cancel)) {
                        throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                    }
                }
            }
            TElStringList NameList = new TElStringList();
            try {
                // rfile becomes the directory path with a trailing '/', which is what gets opened.
                if (SBStrUtils.stringEndsWith(RemotePath, "/")) {
                    rfile = RemotePath;
                } else {
                    String[] dirName = new String[] { rfile };
                    system.fpc_unicodestr_concat(dirName, RemotePath, "/");
                    rfile = dirName[0];
                }
                dirhandle = openDirectory(rfile);
                try {
                    finfos = new ArrayList();
                    try {
                        readDirectory(dirhandle, finfos);
                        for (i = 0; i <= finfos.getCount() - 1; i++) {
                            // Names containing '/' or the local separator are passed over, as are
                            // "." and "..", so each accepted name maps to one entry directly
                            // inside LocalPath.
                            if ((system.fpc_unicodestr_compare_equal(((TElSftpFileInfo) finfos.getItem(i)).getName(), ".") != 0) && (system.fpc_unicodestr_compare_equal(((TElSftpFileInfo) finfos.getItem(i)).getName(), "..") != 0) && isSingleEntryName(((TElSftpFileInfo) finfos.getItem(i)).getName(), FSAdapter.getPathSeparator())) {
                                if (!((((TElSftpFileInfo) finfos.getItem(i)).getAttributes().getDirectory()))) {
                                    if (!(SBStrUtils.stringIsEmpty(expr))) {
                                        eval.getVariables().clear();
                                        eval.getVariables().add("CurrentTime", (Object) SBUtils.utcNow());
                                        eval.getVariables().add("FileName", (Object) ((TElSftpFileInfo) finfos.getItem(i)).getName());
                                        if (((TElSftpFileInfo) finfos.getItem(i)).getAttributes().isAttributeIncluded(1)) {
                                            eval.getVariables().add("FileSize", (Object) Integer.valueOf((int) ((TElSftpFileInfo) finfos.getItem(i)).getAttributes().getSize()));
                                        }
                                        if (((TElSftpFileInfo) finfos.getItem(i)).getAttributes().isAttributeIncluded(256)) {
                                            eval.getVariables().add("FileCTime", (Object) ((TElSftpFileInfo) finfos.getItem(i)).getAttributes().getCTime());
                                        }
                                        if (((TElSftpFileInfo) finfos.getItem(i)).getAttributes().isAttributeIncluded(128)) {
                                            eval.getVariables().add("FileMTime", (Object) ((TElSftpFileInfo) finfos.getItem(i)).getAttributes().getMTime());
                                        }
                                        // The evaluator's result is unboxed as a boolean, so the
                                        // expression must produce one.
                                        ok = ((boolean)(Object) ((TElCustomExpressionEvaluator) (eval)).getResultValue());
                                    } else if (!(SBStrUtils.stringIsEmpty(regex))) {
                                        ok = false;

                                    } else {
                                        ok = false;
                                        for (int i1 = 0; i1 <= flist.getCount() - 1; i1++) {
                                            if (SBStrUtils.filenameMatchesMask(((TElSftpFileInfo) finfos.getItem(i)).getName(), flist.getString(i1), CaseSensitive)) {
                                                ok = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (ok) {
                                        NameList.add(((TElSftpFileInfo) finfos.getItem(i)).getName());
                                    }
                                } else {
                                    // this is a directory, and we should go into it
                                    if (Recursive) {
                                        lname = ((TElSftpFileInfo) finfos.getItem(i)).getName();
                                        // Ordinal 2 upper-cases and ordinal 1 lower-cases only the
                                        // local name; the remote path keeps the server's spelling.
                                        switch (CaseConversion.fpcOrdinal()) {
                                            case 2:
                                                lname = SBStrUtils.upperCase(lname);
                                                break;
                                            case 1:
                                                lname = SBStrUtils.lowerCase(lname);
                                                break;
                                        }
                                        String[] subDir = new String[] { rfile };
                                        // A remote path without a trailing '/' gets one before the
                                        // name, so "/pub" and "docs" give "/pub/docs".
                                        if (((((RemotePath == null) ? 0 : RemotePath.length()) <= 0) || SBStrUtils.stringEndsWith(RemotePath, "/"))) {
                                            system.fpc_unicodestr_concat(subDir, RemotePath, ((TElSftpFileInfo) finfos.getItem(i)).getName());
                                        } else {
                                            system.fpc_unicodestr_concat_multi(subDir, new String[] { RemotePath, "/", ((TElSftpFileInfo) finfos.getItem(i)).getName() });
                                        }
                                        rfile = subDir[0];
                                        String[] localSubDir = new String[] { "" };
                                        system.fpc_unicodestr_concat_multi(localSubDir, new String[] { LocalPath, system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator()), lname });
                                        // The recursion runs while the listing is being walked,
                                        // before any file of this directory is downloaded.
                                        recursiveDownloadFiles(rfile, RemoteMask, localSubDir[0], Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
                                    }
                                }
                            }
                        }
                    } finally {
                        for (int i1 = 0; i1 <= finfos.getCount() - 1; i1++) {
                            ((TElSftpFileInfo) finfos.getItem(i1)).Free();
                        }
                        Object[] freedListing = new Object[] { finfos };
                        SBUtils.freeAndNil(freedListing);
                        finfos = (ArrayList) freedListing[0];
                    }
                } finally {
                    closeHandle(dirhandle);
                }
                error = false;
                errcode = 0;
                tmp = "";
                // Without FCopyEmptyDirs the local directory is created only once at least one
                // file is known to go into it.
                if (!FCopyEmptyDirs && ((NameList.getCount() > 0) && !(FSAdapter.directoryExists(LocalPath)))) {
                    TSBBoolean.assign(false).fpcDeepCopy(skip);
                    TSBBoolean.assign(false).fpcDeepCopy(cancel);
                    conditionallyCreateLocalDirectory(LocalPath, FSAdapter, skip, cancel);
                    if (TSBBoolean.assign(skip)) {
                        return;
                    }
                    if (TSBBoolean.assign(cancel)) {
                        throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                    }
                }
                // and now we have a full list of files which will be downloaded
                for (int i1 = 0; i1 <= NameList.getCount() - 1; i1++) {
                    switch (CaseConversion.fpcOrdinal()) {
                        case 2:
                            lname = SBStrUtils.upperCase(NameList.getString(i1));
                            break;
                        case 1:
                            lname = SBStrUtils.lowerCase(NameList.getString(i1));
                            break;
                        default:
                            lname = NameList.getString(i1);
                            break;
                    }
                    TSBBoolean.assign(false).fpcDeepCopy(skip);
                    TSBBoolean.assign(false).fpcDeepCopy(cancel);
                    // skip / cancel indicates the user's decision on the operation
                    String[] remoteName = new String[] { rfile };
                    if (((((RemotePath == null) ? 0 : RemotePath.length()) <= 0) || SBStrUtils.stringEndsWith(RemotePath, "/"))) {
                        system.fpc_unicodestr_concat(remoteName, RemotePath, NameList.getString(i1));
                    } else {
                        system.fpc_unicodestr_concat_multi(remoteName, new String[] { RemotePath, "/", NameList.getString(i1) });
                    }
                    rfile = remoteName[0];
                    String[] localName = new String[] { lpath };
                    // The local name gets the adapter's separator unless LocalPath already ends
                    // with it: "C:\in" and "a.txt" with separator '\' give "C:\in\a.txt".
                    if ((((LocalPath == null) ? 0 : LocalPath.length()) <= 0) || (FSAdapter.getPathSeparator() != LocalPath.charAt(((LocalPath == null) ? 0 : LocalPath.length()) - 1))) {
                        system.fpc_unicodestr_concat_multi(localName, new String[] { LocalPath, system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator()), lname });
                    } else {
                        system.fpc_unicodestr_concat(localName, LocalPath, lname);
                    }
                    lpath = localName[0];
                    // The handler sees the final remote and local names and can skip this file or
                    // cancel the whole operation.
                    doFileOperation(TSBSftpFileOperation.sfoDownloadFile, rfile, lpath, skip, cancel);
                    if (TSBBoolean.assign(cancel)) {
                        throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                    }
                    if (TSBBoolean.not(skip)) {
                        failed = false;
                        try {
                            // RestartFrom -1 means no resume offset; the true flag turns a
                            // cancelled folder creation inside the download into the internal
                            // cancellation exception.
                            internalDownloadFile(rfile, lpath, Mode, -1L, true);
                        } catch (EElInternalMultipleFileOperationCancellationException e) {
                            throw e;

                        } catch (Exception e) {
                            // The internal cancellation passed straight through above; other
                            // errors propagate under error handling ordinal 1 or when
                            // defaultExceptionHandler says so, and are otherwise remembered for
                            // the final report.
                            if ((getOperationErrorHandling().fpcOrdinal() == 1) || SBUtils.defaultExceptionHandler(e)) {
                                throw e;
                            } else {
                                failed = true;
                                error = true;
                                tmp = e.getMessage();
                                if ((e instanceof EObnoRixError)) {
                                    errcode = ((EObnoRixError) e).getErrorCode();
                                }

                            }
                        }
                        TSBBoolean.assign(false).fpcDeepCopy(cancel);
                        // internalDownloadFile returns without an exception when it skips a file
                        // and leaves 120837 in FErrorCode; the file is then reported as failed
                        // with that code but error stays unset, so no final exception results from
                        // it.
                        if (FErrorCode == 120837) {
                            failed = true;
                            errcode = FErrorCode;
                        }
                        String[] resultPath = new String[] { "" };
                        // The result event gets LocalPath, a separator and the name joined again,
                        // without the trailing-separator check used for lpath.
                        system.fpc_unicodestr_concat_multi(resultPath, new String[] { LocalPath, system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator()), lname });
                        if (!(failed)) {
                            doFileOperationResult(TSBSftpFileOperation.sfoDownloadFile, rfile, resultPath[0], 0, "", cancel);
                        } else {
                            doFileOperationResult(TSBSftpFileOperation.sfoDownloadFile, rfile, resultPath[0], errcode, tmp, cancel);
                        }
                        if (TSBBoolean.assign(cancel)) {
                            throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
                        }
                        if (!(failed)) {
                            // Copy mode ordinal 1 deletes each remote file right after its
                            // download; a cancel in that step returns normally, skipping the final
                            // error report.
                            switch (CopyMode.fpcOrdinal()) {
                                case 2:
                                    toDelete.add(rfile);
                                    break;
                                case 1:
                                    boolean[] errorRef = new boolean[] { error };
                                    boolean[] failedRef = new boolean[] { failed };
                                    int[] errcodeRef = new int[] { errcode };
                                    String[] tmpRef = new String[] { tmp };
                                    postTransferDeleteRemoteFile(rfile, errorRef, failedRef, errcodeRef, tmpRef, skip, cancel);
                                    error = errorRef[0];
                                    failed = failedRef[0];
                                    errcode = errcodeRef[0];
                                    tmp = tmpRef[0];
                                    if (TSBBoolean.assign(cancel)) {
                                        return;
                                    }
                                    break;
                            }
                        }
                    }
                }
                // deleting files which we were told to move
                if (CopyMode.fpcOrdinal() == 2) {
                    // Deferred deletions run only after every download of this directory; a cancel
                    // there also returns normally.
                    for (int i1 = 0; i1 <= toDelete.getCount() - 1; i1++) {
                        rfile = toDelete.getString(i1);
                        boolean[] errorRef = new boolean[] { error };
                        boolean[] failedRef = new boolean[] { failed };
                        int[] errcodeRef = new int[] { errcode };
                        String[] tmpRef = new String[] { tmp };
                        postTransferDeleteRemoteFile(rfile, errorRef, failedRef, errcodeRef, tmpRef, skip, cancel);
                        error = errorRef[0];
                        failed = failedRef[0];
                        errcode = errcodeRef[0];
                        tmp = tmpRef[0];
                        if (TSBBoolean.assign(cancel)) {
                            return;
                        }
                    }
                }
            } finally {
                // The evaluator, lists and tokenizer are freed on every exit, including the
                // cancellation exception.
                Object[] freed = new Object[] { eval };
                SBUtils.freeAndNil(freed);
                eval = (TElBuiltinExpressionEvaluator) freed[0];
                freed = new Object[] { NameList };
                SBUtils.freeAndNil(freed);
                NameList = (TElStringList) freed[0];
                freed = new Object[] { flist };
                SBUtils.freeAndNil(freed);
                flist = (TElStringList) freed[0];
                freed = new Object[] { masks };
                SBUtils.freeAndNil(freed);
                masks = (TElStringTokenizer) freed[0];
                String[] released = new String[] { expr };
                SBUtils.releaseString(released);
                expr = released[0];
                released = new String[] { regex };
                SBUtils.releaseString(released);
                regex = released[0];
                if (CopyMode.fpcOrdinal() == 2) {
                    freed = new Object[] { toDelete };
                    SBUtils.freeAndNil(freed);
                    toDelete = (TElStringList) freed[0];
                }
            }
            // an error of any transfer is raised once all files have been processed
            if (error && (getOperationErrorHandling().fpcOrdinal() != 2)) {
                // Error handling ordinal 2 suppresses this exception. Because it is raised per
                // directory and the recursive call is not caught, the first directory with a
                // failure ends the whole walk.
                throw new EElSimpleSFTPClientError(tmp, errcode);
            }
        }
    }

    /**
     * True for a name that stays a single path component: non-empty, free of '/' and of the given
     * separator, and neither "." nor "..". "a.txt" passes; "../x" and "sub/a" do not.
     */
    private static boolean isSingleEntryName(String name, char separator) {
        if (name == null || name.length() == 0) {
            return false;
        }
        if (name.indexOf('/') >= 0 || name.indexOf(separator) >= 0) {
            return false;
        }
        return !".".equals(name) && !"..".equals(name);
    }

    /* TElSimpleSFTPClient.InternalDownloadFile */
    protected final void internalDownloadFile(String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation)
    {
        // Downloads one file to the local adapter according to Mode, then fixes the file times.
        // Mode ordinal 1 refuses an existing local file and ordinal 4 skips when local and remote
        // sizes are equal, both by storing 120837 and returning; ordinals 5 and 6 ask
        // FOnFileNameChangeNeeded for another name; ordinals 2 and 3 reopen an existing file
        // instead of creating it anew.
        String NewFileName = "";
        TElStream Stream = null;
        boolean SetNewName = false;
        boolean NewFileCreated = false;
        long Received = 0L;
        boolean SaveOldFileTimes = false;
        TElVFSFileTimes OldTimes = new TElVFSFileTimes();
        int errcode = 0;
        TElSftpFileAttributes Attrs = null;
        String DestFolder = "";
        TSBBoolean Force = new TSBBoolean();
        TSBBoolean Skip = new TSBBoolean();
        TSBBoolean Cancel = new TSBBoolean();
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        TElVFSEntryInformation EntryInfo = null;
        long LocalSize = 0L;
        long RemoteSize = 0L;
        TElVFSOutputFileStream SRef = null;
        SaveOldFileTimes = false;
        FErrorCode = 0;
        if (Mode.fpcOrdinal() == 1 && FSAdapter.fileExists(LocalFileName))
        {
            FErrorCode = 120837;
            return;
        }
        // Only a regular local file can be compared; a directory or other entry of that name
        // raises 120836.
        if (Mode.fpcOrdinal() == 4 && FSAdapter.fileExists(LocalFileName) && this.fileExists(RemoteFileName))
        {
            //checking sizes to determine if download is needed at all
            EntryInfo = new TElVFSEntryInformation();
            try {
                FSAdapter.getEntryInformation(LocalFileName, EntryInfo);
                if (EntryInfo.getFileType().fpcOrdinal() != 1)
                    throw new EElSimpleSFTPClientError("Destination entry exists and is not a file - can not override", 120836);
                LocalSize = EntryInfo.getSize();
                RemoteSize = this.getFileSize(RemoteFileName);
                if (RemoteSize == LocalSize)
                {
                    FErrorCode = 120837;
                    return;
                }
            } finally {
                Object[] ref = new Object[] { EntryInfo };
                SBUtils.freeAndNil(ref);
                EntryInfo = (TElVFSEntryInformation) ref[0];
            }
        }
        //ensuring if destination folder exists
        DestFolder = SBStrUtils.sbExtractFilePath(SBStrUtils.expandFileName(LocalFileName));
        if (!FSAdapter.directoryExists(DestFolder))
        {
            TSBBoolean.assign(false).fpcDeepCopy(Skip);
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            conditionallyCreateLocalDirectory(DestFolder, FSAdapter, Skip, Cancel);
            if (TSBBoolean.assign(Skip))
                return;
            if (TSBBoolean.assign(Cancel))
            {
                if (!CalledWithinMultiFileOperation)
                    return;
                else
                    throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
            }
        }
        // checking whether the local file name is already taken
        NewFileName = LocalFileName;

        // Mode ordinal 6 asks the handler for names until one is free or Force is set; an empty
        // name gives up. Without a handler, or after giving up, the method returns without
        // downloading.
        if (Mode.fpcOrdinal() == 6 && FSAdapter.fileExists(NewFileName))
        {
            SetNewName = false;
            TSBBoolean.assign(false).fpcDeepCopy(Force);
            if (FOnFileNameChangeNeeded.method.code != null) {
                do
                {
                    String[] nameBox = new String[1];
                    system.fpc_initialize_array_unicodestring(nameBox, 0);
                    String[] nameRef = nameBox;
                    nameRef[0] = NewFileName;
                    FOnFileNameChangeNeeded.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0)
                        break;
                    if (TSBBoolean.or(!FSAdapter.fileExists(NewFileName), Force))
                        SetNewName = true;
                }
                while (!(SetNewName));
                if (NewFileName != null && NewFileName.length() != 0)
                {
                    // the existing local file is moved to the new name, the download goes to the original name
                    if (system.fpc_unicodestr_compare_equal(LocalFileName, NewFileName) != 0)
                    {
                        if (TSBBoolean.and(Force, FSAdapter.fileExists(NewFileName)))
                        {
                            FSAdapter.fileDelete(NewFileName);
                        }
                        FSAdapter.fileMove(LocalFileName, NewFileName);
                    }
                    NewFileName = LocalFileName;
                }
            }
            if (!SetNewName)
                return;
        }
        else if (Mode.fpcOrdinal() == 5 && FSAdapter.fileExists(NewFileName))
        {
            // Mode ordinal 5 asks the same way, but the data then goes to the accepted name and
            // the existing file is left alone; Force accepts a name that is already taken.
            SetNewName = false;
            TSBBoolean.assign(false).fpcDeepCopy(Force);
            if (FOnFileNameChangeNeeded.method.code != null) {
                do
                {
                    String[] nameBox = new String[1];
                    system.fpc_initialize_array_unicodestring(nameBox, 0);
                    String[] nameRef = nameBox;
                    nameRef[0] = NewFileName;
                    FOnFileNameChangeNeeded.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0)
                        break;
                    if (TSBBoolean.or(!FSAdapter.fileExists(NewFileName), Force))
                        SetNewName = true;
                }
                while (!(SetNewName));
            }
            if (!SetNewName)
                return;
        }
        NewFileCreated = false;
        //creating destination stream
        SRef = new TElVFSOutputFileStream();
        // Existing times are read only when the file is there and FPreserveExistingFileTimes is
        // set; a failed read leaves SaveOldFileTimes false, so the remote times are used instead
        // if enabled.
        if (FSAdapter.fileExists(NewFileName) && FPreserveExistingFileTimes)
        {
            errcode = FSAdapter.fileGetTimes(NewFileName, OldTimes);
            if (errcode == 0)
                SaveOldFileTimes = true;
        }
        // the file is written anew unless an existing one is appended to or resumed
        if ((Mode.fpcOrdinal() != 2 && Mode.fpcOrdinal() != 3) || !FSAdapter.fileExists(NewFileName))
        {
            // A new or overwritten file is opened with adapter mode 4, the append and resume paths
            // with mode 10; a nonzero code raises the adapter error before anything is requested
            // from the server.
            errcode = FSAdapter.getFileStream(NewFileName, 4, TSBFileShareMode.ssmDenyWrite, SRef);
            Stream = SRef.Stream;
            if (errcode != 0)
            {
                SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
            }
            NewFileCreated = true;
        }
        else if (Mode.fpcOrdinal() == 3)
        {
            errcode = FSAdapter.getFileStream(NewFileName, 10, TSBFileShareMode.ssmDenyWrite, SRef);
            Stream = SRef.Stream;
            if (errcode != 0)
            {
                SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
            }
            // A resume offset beyond the local file's size is rejected with 120833 after the
            // stream is freed; for a 500-byte file, RestartFrom 800 fails and 400 continues.
            if ((RestartFrom != -1) && !(FSAdapter.fileGetSize(Stream) >= RestartFrom))
            {
                Object[] ref = new Object[] { Stream };
                SBUtils.freeAndNil(ref);
                Stream = (TElStream) ref[0];
                throw new EElSimpleSFTPClientError("Resume offset is too large", 120833);
            }
        }
        else if (Mode.fpcOrdinal() == 2)
        {
            errcode = FSAdapter.getFileStream(NewFileName, 10, TSBFileShareMode.ssmDenyWrite, SRef);
            Stream = SRef.Stream;
            if (errcode != 0)
            {
                SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, NewFileName);
            }
        }
        else
            return;
        // Received is taken from the stream position in the finally below, before the stream is
        // freed, so the catch knows whether any byte reached the file.
        Received = -1L;
        try
        {
            try
            {
                this.downloadStream(RemoteFileName, Stream, Mode, RestartFrom);
            }
            finally
            {
                Received = Stream.getPosition();
                Object[] ref = new Object[] { Stream };
                SBUtils.freeAndNil(ref);
                Stream = (TElStream) ref[0];
            }
        }
        catch (Exception Err)
        {
            // removing the newly created file if nothing was received
            if (NewFileCreated && FDeleteFailedDownloads && Received == 0)
            {
                // Only a file this call created is deleted, so an existing file opened for append
                // or resume is kept even when nothing was added.
                FSAdapter.fileDelete(NewFileName);
            }
            throw Err;
        }
        // Preserved times win over FAdjustFileTimes; the two are never both applied.
        if (!SaveOldFileTimes)
        {
            // copying the remote file times to the local file
            if (FAdjustFileTimes)
            {
                Attrs = new TElSftpFileAttributes();
                try
                {
                    // Missing modification or access times make the step fail; a missing creation
                    // time is replaced by the modification time.
                    Attrs.setIncludedAttributes(448);
                    this.requestAttributes(RemoteFileName, true, Attrs);
                    if ((Attrs.getMTimeCardinal()) == 0 || (Attrs.getATimeCardinal()) == 0)
                        throw new EElSimpleSFTPClientError("Failed to read file attributes");
                    if ((Attrs.getCTimeCardinal()) == 0)
                        Attrs.setCTimeCardinal(Attrs.getMTimeCardinal());
                    errcode = FSAdapter.fileSetTimes(NewFileName, Attrs.getCTime(), Attrs.getMTime(), Attrs.getATime());
                    if (errcode != 0)
                    {
                        throw new EElSimpleSFTPClientError("Failed to write file attributes", 120834);
                    }
                }
                finally
                {
                    Object[] ref = new Object[] { Attrs };
                    SBUtils.freeAndNil(ref);
                    Attrs = (TElSftpFileAttributes) ref[0];
                }
            }
        }
        else
        {
            // Restores the times the local file had before this download overwrote it; a nonzero
            // adapter code raises 120834.
            errcode = FSAdapter.fileSetTimes(NewFileName, OldTimes.CreationTime, OldTimes.ModificationTime, OldTimes.LastAccessTime);
            if (errcode != 0)
            {
                throw new EElSimpleSFTPClientError("Failed to write file attributes", 120834);
            }
        }
    }

    /* TElSimpleSFTPClient.InternalUploadFile */
    protected final void internalUploadFile(String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation)
    {
        // Uploads one local file to RemoteFileName, mirroring internalDownloadFile with the roles
        // swapped: mode ordinal 4 skips equal sizes with 120837, ordinal 6 moves the existing
        // remote file aside, ordinal 5 uploads under a new name. The data itself is sent by
        // internalUploadStream, and the remote times are then restored or copied from the local
        // file.
        TElStream Stream = null;
        boolean SetNewName = false;
        Date TC = null;
        Date TA = null;
        Date TM = null;
        Date OldCTime = null;
        Date OldMTime = null;
        Date OldATime = null;
        boolean SaveOldFileTimes = false;
        TElSftpFileAttributes Attrs = null;
        int i = 0;
        TElVFSOutputFileStream SRef = null;
        TElVFSFileTimes TmRef = null;
        String NewFileName = "";
        TSBBoolean Force = new TSBBoolean();
        TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
        TElVFSEntryInformation EntryInfo = null;
        long LocalSize = 0L;
        long RemoteSize = 0L;
        SRef = new TElVFSOutputFileStream();
        TmRef = new TElVFSFileTimes();
        SaveOldFileTimes = false;
        FErrorCode = 0;
        if (Mode.fpcOrdinal() == 4 && this.fileExists(RemoteFileName) && FSAdapter.fileExists(LocalFileName))
        {
            //checking sizes to determine if uploading is needed at all
            EntryInfo = new TElVFSEntryInformation();
            try {
                FSAdapter.getEntryInformation(LocalFileName, EntryInfo);
                // A local source that is not a regular file raises 120835.
                if (EntryInfo.getFileType().fpcOrdinal() != 1)
                    throw new EElSimpleSFTPClientError("Source entry exists and is not a file - can not read", 120835);
                LocalSize = EntryInfo.getSize();
                RemoteSize = this.getFileSize(RemoteFileName);
                if (RemoteSize == LocalSize)
                {
                    FErrorCode = 120837;
                    return;
                }
            } finally {
                Object[] ref = new Object[] { EntryInfo };
                SBUtils.freeAndNil(ref);
                EntryInfo = (TElVFSEntryInformation) ref[0];
            }
        }
        // checking whether the remote file name is already taken
        NewFileName = RemoteFileName;
        // Mode ordinal 6 asks the handler for names until one is free on the server or Force is
        // set; without a handler, or after an empty name, nothing is uploaded.
        if (Mode.fpcOrdinal() == 6 && this.fileExists(NewFileName))
        {
            SetNewName = false;
            if (FOnFileNameChangeNeeded.method.code != null) {
                do
                {
                    String[] nameBox = new String[1];
                    system.fpc_initialize_array_unicodestring(nameBox, 0);
                    String[] nameRef = nameBox;
                    nameRef[0] = NewFileName;
                    FOnFileNameChangeNeeded.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0)
                        break;
                    if (TSBBoolean.or(!this.fileExists(NewFileName), Force))
                        SetNewName = true;
                }
                while (!(SetNewName));
                if (NewFileName != null && NewFileName.length() != 0)
                {
                    // the existing remote file is moved to the new name, the upload goes to the original name
                    if (system.fpc_unicodestr_compare_equal(RemoteFileName, NewFileName) != 0)
                    {
                        if (TSBBoolean.and(Force, this.fileExists(NewFileName)))
                        {
                            this.removeFile(NewFileName);
                        }
                        this.renameFile(RemoteFileName, NewFileName);
                    }
                    NewFileName = RemoteFileName;
                }
            }
            if (!SetNewName)
                return;
        }
        else if (Mode.fpcOrdinal() == 5 && this.fileExists(NewFileName))
        {
            // Mode ordinal 5 uploads under the accepted name and leaves the existing remote file
            // untouched.
            SetNewName = false;
            if (FOnFileNameChangeNeeded.method.code != null) {
                do
                {
                    String[] nameBox = new String[1];
                    system.fpc_initialize_array_unicodestring(nameBox, 0);
                    String[] nameRef = nameBox;
                    nameRef[0] = NewFileName;
                    FOnFileNameChangeNeeded.invoke(this, nameRef, Force);
                    NewFileName = nameRef[0];
                    if (NewFileName == null || NewFileName.length() == 0)
                        break;
                    if (TSBBoolean.or(!this.fileExists(NewFileName), Force))
                        SetNewName = true;
                }
                while (!(SetNewName));
            }
            if (!SetNewName)
                return;
        }
        // Preserving File Times
        if (FPreserveExistingFileTimes)
        {
            // The remote times are captured before the upload, which overwrites the file.
            if (this.fileExists(NewFileName))
            {
                Attrs = new TElSftpFileAttributes();
                try
                {
                    Attrs.setIncludedAttributes(448);
                    this.requestAttributes(NewFileName, true, Attrs);
                    OldCTime = Attrs.getCTime();
                    OldMTime = Attrs.getMTime();
                    OldATime = Attrs.getATime();
                    SaveOldFileTimes = true;
                }
                finally
                {
                    Object[] ref = new Object[] { Attrs };
                    SBUtils.freeAndNil(ref);
                    Attrs = (TElSftpFileAttributes) ref[0];
                }
            }
        }

        // creating a file stream
        i = FSAdapter.getFileStream(LocalFileName, 1, TSBFileShareMode.ssmDenyWrite, SRef);
        Stream = SRef.Stream;
        // The source is opened with adapter mode 1; a failure raises the adapter error before any
        // data is sent.
        if (i != 0)
        {
            SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, i, LocalFileName);
        }
        try
        {
            // The stream is freed in the finally, even when the upload fails.
            this.internalUploadStream(Stream, NewFileName, Mode, RestartFrom, CalledWithinMultiFileOperation);
        }
        finally
        {
            Object[] ref = new Object[] { Stream };
            SBUtils.freeAndNil(ref);
            Stream = (TElStream) ref[0];
        }
        // Local times are converted to Unix seconds and truncated to int before setAttributes
        // sends them.
        if (!SaveOldFileTimes)
        {
            if (FAdjustFileTimes)
            {
                i = FSAdapter.fileGetTimes(LocalFileName, TmRef);
                TC = TmRef.CreationTime;
                TM = TmRef.ModificationTime;
                TA = TmRef.LastAccessTime;
                if (i != 0)
                    throw new EElSimpleSFTPClientError("Failed to read file attributes");
                Attrs = new TElSftpFileAttributes();
                try
                {
                    Attrs.setIncludedAttributes(448);
                    Attrs.setATimeCardinal((int) SBUtils.dateTimeToUnixTime(TA));
                    Attrs.setMTimeCardinal((int) SBUtils.dateTimeToUnixTime(TM));
                    Attrs.setCTimeCardinal((int) SBUtils.dateTimeToUnixTime(TC));
                    this.setAttributes(NewFileName, Attrs);
                }
                finally
                {
                    Object[] ref = new Object[] { Attrs };
                    SBUtils.freeAndNil(ref);
                    Attrs = (TElSftpFileAttributes) ref[0];
                }
            }
        }
        else
        {
            Attrs = new TElSftpFileAttributes();
            try
            {
                Attrs.setIncludedAttributes(448);
                Attrs.setATimeCardinal((int) SBUtils.dateTimeToUnixTime(OldATime));
                Attrs.setMTimeCardinal((int) SBUtils.dateTimeToUnixTime(OldMTime));
                Attrs.setCTimeCardinal((int) SBUtils.dateTimeToUnixTime(OldCTime));
                this.setAttributes(NewFileName, Attrs);
            }
            finally
            {
                Object[] ref = new Object[] { Attrs };
                SBUtils.freeAndNil(ref);
                Attrs = (TElSftpFileAttributes) ref[0];
            }
        }
    }

/*% This class implements an SFTP client. %*/


	protected final void internalUploadStream(TElStream LocalStream, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation) {
		// Core upload used by uploadStream and internalUploadFile. It checks the remote file
		// according to Mode, builds the open flags, creates the remote directory if needed, then
		// sends the stream in 256 KiB blocks at increasing remote offsets with a progress event
		// after each block. CalledWithinMultiFileOperation turns a cancelled directory creation
		// into the internal cancellation exception instead of a quiet return.
		TSBBoolean Cancel = new TSBBoolean();
		TSBBoolean Skip = new TSBBoolean();
		byte[] Handle = new byte[0];
		byte[] Buffer = new byte[0];
		String DirName = "";
		int Recv = 0;
		long Total = 0;
		int BlockSize = 0;
		int TextFlag = 0;
		TElSftpFileAttributes Attrs= null ;
		long Offset = 0;
		boolean Process = false;
		boolean NoFile = false;

		Handle = SBUtils.emptyArray();
		NoFile = false;
		Offset = 0;
		BlockSize = 262144;
		try {
			// Binary uploads start from flags 26 and text uploads from 90; the two differ only in
			// bit 0x40, which is the bit the resume check below tests.
			if (!FASCIIMode)
				TextFlag = 26;
			else
				TextFlag = 90;
			if (Mode.fpcOrdinal() == 3)
			{
				if ((TextFlag & 0x40) != 0)
					throw new EElSimpleSFTPClientError("Resume is not available with ASCII transfers");
			}
			Process = true;
			// Only mode ordinals 1, 2 and 3 ask the server about an existing file. Ordinal 1 skips
			// it, ordinal 2 appends at its size, and ordinal 3 resumes from RestartFrom or its
			// size, skipping when the remote file is already at least as long as the stream.
			if ((Mode.fpcOrdinal() == 1) || (Mode.fpcOrdinal() == 2) || (Mode.fpcOrdinal() == 3))
			{
				try {
					Attrs = new TElSftpFileAttributes();
					try {
						Attrs.setIncludedAttributes(1);
						requestAttributes(RemoteFileName, true, Attrs);
						if ((Attrs.getIncludedAttributes() & 1) == 1)
						{
							switch (Mode.fpcOrdinal()) {
								case 1:
									Process = false;
									break;
								case 2:
									Offset = Attrs.getSize();
									Process = true;
									break;
								case 3:
									if (Attrs.getSize() >= LocalStream.getLength())
										Process = false;
									else
										Process = true;
									if (RestartFrom != -1)
										Offset = RestartFrom;
									else
										Offset = Attrs.getSize();
									// A resume offset past the remote end is rejected; with a
									// 1000-byte remote file, RestartFrom 1200 fails.
									if (Attrs.getSize() < Offset)
										throw new EElSimpleSFTPClientError("Resume offset is too large");
									break;
							}
						}
					}
					finally
					{
						Object[] AttrsRef = new Object[] { Attrs };
						SBUtils.freeAndNil(AttrsRef);
						Attrs = (TElSftpFileAttributes) AttrsRef[0];
					}
				}
				catch ( EElSFTPError E)
				{

					// Error code 2 means there is no remote file, so the upload proceeds from
					// offset 0 with the flags unchanged; other errors propagate.
					if (E.getErrorCode() == 2)
					{
						NoFile = true;
						Process = true;
					}
					else
						throw E;
				}

				if ((Mode.fpcOrdinal() == 2) && Process && !NoFile)
				{
					// For an existing file the 0x18 bits are cleared and 0x84 or 0x80 set: binary
					// append turns 26 into 2 and then 134, binary resume turns 26 into 2 and then
					// 130.
					TextFlag = TextFlag - (TextFlag & 0x18);
					TextFlag = TextFlag | 0x84;
				}
				else if ((Mode.fpcOrdinal() == 3) && Process && !NoFile)
				{
					TextFlag = TextFlag - (TextFlag & 0x18);
					TextFlag = TextFlag | 0x80;
				}
			}


			// clear the truncate flag unless it is explicitly requested
			if ((Mode.fpcOrdinal() == 0) && !FUseTruncateFlagOnUpload)
				TextFlag = TextFlag - (TextFlag & 0x10);

			// A skipped file returns here with no remote change, leaving FErrorCode at 0.
			if (Process)
			{
				try {
					DirName = SBStrUtils.sbExtractFilePath(RemoteFileName);
					// A missing parent directory is created after a trailing '/' is added; a skip
					// ends the upload quietly, and so does a cancel outside a multi-file
					// operation.
					if (!dirExists(DirName))
					{
						TSBBoolean.assign(false).fpcDeepCopy(Skip);
						TSBBoolean.assign(false).fpcDeepCopy(Cancel);
						if ((DirName == null ? 0 : DirName.length()) > 0 && !SBStrUtils.stringEndsWith(DirName, "/"))
							DirName = DirName + "/";
						conditionallyCreateRemoteDirectory(DirName, Skip, Cancel);
						if (TSBBoolean.assign(Skip))
							return;
						else if (TSBBoolean.assign(Cancel))
							if (!CalledWithinMultiFileOperation)
								return;
							else
								throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
					}
				}
				catch ( EElInternalMultipleFileOperationCancellationException E)
				{
					throw E;
				}
				catch (Exception E)
				{

					// Other errors while checking or creating the directory are dropped unless
					// defaultExceptionHandler asks to rethrow; the open below is attempted anyway.
					if (SBUtils.defaultExceptionHandler(E))
						throw E;
				}
				try {
					Handle = openFile(RemoteFileName, TextFlag, null);
				}
				catch ( EElSFTPError E)
				{

					// For a plain overwrite that the server rejects with code 2, an existing file
					// is removed and the open is retried with bit 0x20 added.
					if ((E.getErrorCode() == 2) && (Mode.fpcOrdinal() == 0))
					{
						if (fileExists(RemoteFileName))
							removeFile(RemoteFileName);
						Handle = openFile(RemoteFileName, TextFlag | 0x20, null);
					}
					else
						throw E;
				}


				FUploading = true;
				try {
					// An empty handle skips the transfer without an error.
					if ((Handle == null ? 0 : Handle.length) != 0)
					{
						FCurrUploadDelta = 0;
						FCurrUploadOffset = Offset;
						// The local stream moves to the resume offset; in append mode it keeps its
						// position because the offset is the remote end, not a place in the
						// source.
						if ((Offset != 0) && (Mode.fpcOrdinal() != 2))
							LocalStream.setPosition(Offset);

						try {
							FTotalUploadSize = LocalStream.getLength();
						}
						catch (Exception E)
						{

							if (SBUtils.defaultExceptionHandler(E))
								throw E;
							else
								FTotalUploadSize = -1; // unknown size 
						}
						// One reusable 256 KiB buffer; write() splits each block further into 128
						// KiB requests.
						Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[BlockSize], false, true);
						// Total is the remote write offset, so an append to a 5000-byte remote
						// file writes its first block at 5000.
						Total = Offset;
						TSBBoolean.assign(false).fpcDeepCopy(Cancel);
						doProgress(FTotalUploadSize, 0, Cancel);
						if (!TSBBoolean.assign(Cancel))
						{
							do
							{
								try {
									Recv = LocalStream.read(Buffer, 0, BlockSize);
								}
								catch (Exception E)
								{

									if (SBUtils.defaultExceptionHandler(E))
										throw E;
									else
										Recv = 0;
								}


								if (Recv > 0)
								{
									write(Handle, Total, Buffer, 0, Recv);
									Total += Recv;
									FCurrUploadOffset += Recv;
								}
								// A read of zero bytes ends the loop whether or not the length is
								// known; read errors count as zero bytes when
								// defaultExceptionHandler lets them pass.
								if ((FTotalUploadSize == -1) && (Recv == 0))
									break;


								else if ((FTotalUploadSize >= 0) && (Recv == 0))
									break;


								// Cancel is cleared before each progress event; a handler that
								// sets it aborts with EElOperationCancelledError.
								TSBBoolean.assign(false).fpcDeepCopy(Cancel);
								doProgress(FTotalUploadSize, Total, Cancel);
								if (TSBBoolean.assign(Cancel))
									throw new EElOperationCancelledError("Synchronous operation has been cancelled");
							}
							while (true);
							// Text uploads are finished with finalizeTextWrite after the last
							// block.
							if (FASCIIMode)
								finalizeTextWrite(Handle);
							
						}

						else
							throw new EElOperationCancelledError("Synchronous operation has been cancelled");
					}
				}
				finally
				{
					FUploading = false;
					// The handle is closed only while the connection is usable, so a close attempt
					// on a dead link does not replace the exception that ended the upload.
					if (getActive() && (!(getUseInternalSocket()) || (getUseInternalSocket() && (FSocket.getState() == 4))))
						closeHandle(Handle);
				}
				
			}

		}
		finally
		{
			byte[][] BufferRef = new byte[][] { Buffer };
			// The block buffer is released on every exit.
			SBUtils.releaseArray(BufferRef);
			Buffer = BufferRef[0];
		}
	
	}

	public final boolean getCompressionAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		// The indexed algorithm switches and priorities below pass straight through to the SSH
		// client.
		result = ((TElSSHClass)FClient).getCompressionAlgorithm(Index);
		return result;
	}

	public final boolean getEncryptionAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getEncryptionAlgorithm(Index);
		return result;
	}

	public final boolean getKexAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getKexAlgorithm(Index);
		return result;
	}

	public final boolean getMACAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getMACAlgorithm(Index);
		return result;
	}

	public final boolean getPublicKeyAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getPublicKeyAlgorithm(Index);
		return result;
	}

	public final void setCompressionAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setCompressionAlgorithm(Index,Value);
	}

	public final void setEncryptionAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setEncryptionAlgorithm(Index,Value);
	}

	public final void setKexAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setKexAlgorithm(Index,Value);
	}

	public final void setMACAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setMACAlgorithm(Index,Value);
	}

	public final void setPublicKeyAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setPublicKeyAlgorithm(Index,Value);
	}

	public final int getEncryptionAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getEncryptionAlgorithmPriorities(Index);
		return result;
	}

	public final int getCompressionAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getCompressionAlgorithmPriorities(Index);
		return result;
	}

	public final int getMACAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getMacAlgorithmPriorities(Index);
		return result;
	}

	public final void setEncryptionAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setEncryptionAlgorithmPriorities(Index,Value);
	}

	public final void setCompressionAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setCompressionAlgorithmPriorities(Index,Value);
	}

	public final void setMACAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setMacAlgorithmPriorities(Index,Value);
	}

	public final int getKexAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getKexAlgorithmPriorities(Index);
		return result;
	}

	public final void setKexAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setKexAlgorithmPriorities(Index,Value);
	}

	public final int getPublicKeyAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getPublicKeyAlgorithmPriorities(Index);
		return result;
	}

	public final void setPublicKeyAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setPublicKeyAlgorithmPriorities(Index,Value);
	}

	public final int getAuthTypePriority(int Index) {
		int result;
		int Tmp = 0;

		result = FClient.getAuthTypePriority(Index);
		return result;
	}

	public final void setAuthTypePriority(int Index, int Value) {
		FClient.setAuthTypePriorities(Index,Value);
	}

	public final void addAuthHandler(TElSSHAuthHandler Handler) {
		((IElSSHAuthHandlerContainer)FClient).addAuthHandler(Handler);
	}

	public final void removeAuthHandler(TElSSHAuthHandler Handler) {
		((IElSSHAuthHandlerContainer)FClient).removeAuthHandler(Handler);
	}

	public final TElSSHAuthHandler getAuthHandler(int index) {
		TElSSHAuthHandler result;
		Object Tmp = null;

		// Authentication handlers are kept by the SSH client; this class only relays them.
		result = ((IElSSHAuthHandlerContainer)FClient).getAuthHandler(index);
		return result;
	}

	/*%  This is a re-export from TElSSHClient %*/
	public final TElSSHClass getControl() {
		TElSSHClass result= null ;

		// Returns the internal SSH client itself, so settings changed through it affect this
		// connection directly.
		result = FClient;
		return result;
	}
  
	public TElSimpleSFTPClient()
	{
		super();
    try {
    // Every event holder is created empty first, so the do* and handle* methods can test
    // method.code without null checks.
    FMessageLoop = new TSBSftpMessageLoopEvent();
    FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
    FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
    FOnDNSResolve = new TSBDNSResolveEvent();
    FOnProgress = new TSBProgressEvent();
    FOnFileOperation = new TElSftpFileOperationEvent();
    FOnFileOperationResult = new TElSftpFileOperationResultEvent();
    FOnBlockTransferPrepared = new TSBSftpBlockTransferPreparedEvent();
    FOnAuthenticationFailed = new TSSHAuthenticationFailedEvent();
    FOnAuthenticationKeyboard = new TSSHAuthenticationKeyboardEvent();
    FOnAuthenticationSuccess = new TNotifyEvent();
    FOnBanner = new TSSHBannerEvent();
    FOnCloseConnection = new TSSHCloseConnectionEvent();
    FOnError = new TSSHErrorEvent();
    FOnKeyValidate = new TSSHKeyValidateEvent();
    FOnReceive = new TSSHReceiveEvent();
    FOnSend = new TSSHSendEvent();
    FOnCiphersNegotiated = new TNotifyEvent();
    FOnPasswordChangeRequest = new TSSHPasswordChangeRequestEvent();
    FOnPrivateKeyNeeded = new TSSHPrivateKeyNeededEvent();
    FOnAuthenticationStart = new TSSHAuthenticationStartEvent();
    FOnAuthenticationAttempt = new TSSHAuthenticationAttemptEvent();
    FOnTunnelOpenFailed = new TSBSftpTunnelOpenFailedEvent();
    FOnSecondaryChannelPrepared = new TSBSftpSecondaryChannelEvent();
    FOnSecondaryChannelOpen = new TSBSftpSecondaryChannelEvent();
    FOnSecondaryChannelError = new TSBSftpSecondaryChannelErrorEvent();
    FOnFileNameChangeNeeded = new TSBSftpFileNameChangeNeededEvent();
    FOnKexInitReceived = new TSSHKexInitReceivedEvent();
    // The SSH client's callbacks are bound by method name to the do* methods of this object, which
    // is how traffic and events reach the socket and the caller.
    FClient = new TElSSHClient();
    FClient.setVersions((short)2);
    ((TElSSHClass)FClient).setOnError(new TSSHErrorEvent(this, "doError", new Class[] { TObject.class, int.class }));
    ((TElSSHClass)FClient).setOnAuthenticationFailed(new TSSHAuthenticationFailedEvent(this, "doAuthenticationFailed", new Class[] { TObject.class, int.class }));
    ((TElSSHClass)FClient).setOnAuthenticationSuccess(new TNotifyEvent(this, "doAuthenticationSuccess", new Class[] { TObject.class }));
    ((TElSSHClass)FClient).setOnAuthenticationKeyboard(new TSSHAuthenticationKeyboardEvent(this, "doAuthenticationKeyboard", new Class[] { TObject.class, TElStringList.class, boolean[].class, TElStringList.class }));
    ((TElSSHClass)FClient).setOnAuthenticationStart(new TSSHAuthenticationStartEvent(this, "doAuthenticationStart", new Class[] { TObject.class, int.class }));
    ((TElSSHClass)FClient).setOnAuthenticationAttempt(new TSSHAuthenticationAttemptEvent(this, "doAuthenticationAttempt", new Class[] { TObject.class, int.class, TObject.class }));
    ((TElSSHClass)FClient).setOnCloseConnection(new TSSHCloseConnectionEvent(this, "doCloseConnection", new Class[] { TObject.class }));
    ((TElSSHClass)FClient).setOnSend(new TSSHSendEvent(this, "doSend", new Class[] { TObject.class, byte[].class }));
    ((TElSSHClass)FClient).setOnReceive(new TSSHReceiveEvent(this, "doReceive", new Class[] { TObject.class, byte[].class, int.class, TSBInteger.class }));
    ((TElSSHClass)FClient).setOnKeyValidate(new TSSHKeyValidateEvent(this, "doKeyValidate", new Class[] { TObject.class, TElSSHKey.class, TSBBoolean.class }));
    ((TElSSHClass)FClient).setOnBanner(new TSSHBannerEvent(this, "doBanner", new Class[] { TObject.class, byte[].class, byte[].class }));
    FClient.setOnPrivateKeyNeeded(new TSSHPrivateKeyNeededEvent(this, "doPrivateKeyNeeded", new Class[] { TObject.class, TElSSHKey.class, TSBBoolean.class }));
    ((TElSSHClass)FClient).setOnCiphersNegotiated(new TNotifyEvent(this, "doCiphersNegotiated", new Class[] { TObject.class }));
    FClient.setOnPasswordChangeRequest(new TSSHPasswordChangeRequestEvent(this, "doPasswordChangeRequest", new Class[] { TObject.class, String.class, TSBString.class, TSBBoolean.class }));
    ((TElSSHClass)FClient).setOnKexInitReceived(new TSSHKexInitReceivedEvent(this, "doKexInitReceived", new Class[] { TObject.class, TElStringList.class }));
    // One tunnel list joins the SSH client and the subsystem tunnel; the command tunnel is
    // attached only when the fallback needs it.
    FTunnelList = new TElSSHTunnelList();
    ((TElSSHClass)FClient).setTunnelList((TElSSHTunnelList)FTunnelList);
    FTunnel = new TElSubsystemSSHTunnel();
    ((TElCustomSSHTunnel)FTunnel).setTunnelList((TElSSHTunnelList)FTunnelList);
    FCmdTunnel = new TElCommandSSHTunnel();
    FSFTPClient = new TElSftpClient();
    // The SFTP layer runs synchronously over the subsystem tunnel, and its replies are bound to
    // the handle* methods below.
    FSFTPClient.setSynchronousMode(true);
    FSFTPClient.setTunnel(FTunnel);
    ((TElSftpClient)FSFTPClient).setOnDirectoryListing(new TSBSftpDirectoryListingEvent(this, "handleDirectoryListing", new Class[] { TObject.class, TElSftpFileInfo[].class }));
    ((TElSftpClient)FSFTPClient).setOnOpenConnection(new TNotifyEvent(this, "handleSftpOpen", new Class[] { TObject.class }));
    ((TElSftpClient)FSFTPClient).setOnCloseConnection(new TNotifyEvent(this, "handleSftpClose", new Class[] { TObject.class }));
    ((TElSftpClient)FSFTPClient).setOnAbsolutePath(new TSBSftpAbsolutePathEvent(this, "handleAbsolutePath", new Class[] { TObject.class, String.class }));
    ((TElSftpClient)FSFTPClient).setOnError(new TSBSftpErrorEvent(this, "handleSFTPError", new Class[] { TObject.class, int.class, String.class }));
    ((TElSftpClient)FSFTPClient).setOnFileAttributes(new TSBSftpFileAttributesEvent(this, "handleAttributes", new Class[] { TObject.class, TElSftpFileAttributes.class }));
    ((TElSftpClient)FSFTPClient).setOnData(new TSBSftpDataEvent(this, "handleSftpData", new Class[] { TObject.class, byte[].class }));
    ((TElSftpClient)FSFTPClient).setOnProgress(new TSBProgressEvent(this, "handleSftpProgress", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class }));
    ((TElSftpClient)FSFTPClient).setOnExtendedReply(new TSBSftpDataEvent(this, "handleSftpExtendedReply", new Class[] { TObject.class, byte[].class }));
    ((TElSftpClient)FSFTPClient).setOnFileHash(new TSBSftpFileHashEvent(this, "handleSftpFileHash", new Class[] { TObject.class, TElSftpCheckFileReply.class, TSBBoolean.class }));
    ((TElSftpClient)FSFTPClient).setOnAvailableSpace(new TSBSftpAvailableSpaceEvent(this, "handleSftpAvailableSpace", new Class[] { TObject.class, TElSftpSpaceAvailableReply.class }));
    ((TElSftpClient)FSFTPClient).setOnStatVFS(new TSBSftpStatvfsEvent(this, "handleSftpStatVFS", new Class[] { TObject.class, TElSftpStatVFSReply.class }));
    ((TElSftpClient)FSFTPClient).setOnName(new TSBSftpNameEvent(this, "handleSftpName", new Class[] { TObject.class, TElSftpFileInfo.class }));
    ((TElSftpClient)FSFTPClient).setOnBlockTransferPrepared((TSBSftpBlockTransferPreparedEvent)new TSBSftpBlockTransferPreparedEvent(this, "handleSftpBlockTransferPrepared", new Class[] { TObject.class, long.class, long.class, TSBSftpTransferDirection.class, boolean.class, TSBInteger.class, TSBInteger.class }));
    FSFTPClient.setSBB3Compatible(false);
    // The SFTP layer's own loop is bound here; the next statement resets the caller's FMessageLoop
    // to empty, so doMessageLoop calls no hook until the caller sets one.
    FSFTPClient.setMessageLoop(new TSBSftpMessageLoopEvent(this, "handleSftpMessageLoop", new Class[] {  }));
    (new TSBSftpMessageLoopEvent()).fpcDeepCopy(FMessageLoop);
    FSocket = new TElSocket();
    FSocket.setSocketType((byte)0);
    // Port 22 and an empty address are the defaults; open() refuses the internal socket until an
    // address is set.
    FSocket.setPort(22);
    FSocket.setAddress("");
    ((TElSocket)FSocket).setOnDNSKeyNeeded(new TSBDNSKeyNeededEvent(this, "handleDNSKeyNeeded", new Class[] { TObject.class, String.class, short.class, byte.class, TElDNSPublicKeyRecord[].class, TSBBoolean.class }));
    ((TElSocket)FSocket).setOnDNSKeyValidate(new TSBDNSKeyValidateEvent(this, "handleDNSKeyValidate", new Class[] { TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class }));
    ((TElSocket)FSocket).setOnDNSResolve(new TSBDNSResolveEvent(this, "handleDNSResolve", new Class[] { TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class }));
    FSocketSettings = new TElSocketSettings(FSocket);
    FUseInternalSocket = true;
    FUseSocks = false;
    FSocksPort = 1080;
    FSocksUserCode = "";
    FSocksPassword = "";
    FSocksVersion = 1;
    FWebTunnelPort = 3128;
    FProxyResult = 0;
    // Socket and command timeouts both start at 60000.
    FSocketTimeout = 60000;
    FWebTunnelResponseBody = "";
    FDefaultFSAdapter = new TElDiskFileSystemAdapter();
    setAuthenticationTypes(22);
    FDownloading = false;
    FUploading = false;
    FASCIIMode = false;
    FExtendedResponseStream = null;
    FSR = new TElSharedResource();
    // The keep-alive event starts set, meaning no keep-alive is running; the timer stays off until
    // a period is set.
    FKeepInProgressEvent = new ManualResetEvent(false);
    FKeepInProgressEvent.set();
    FKeepAlive = 0;
    FKeepAliveTimer = new TElTimer();
    FKeepAliveTimer.setRecreateThreads(true);
    FKeepAliveTimer.setEnabled(false);
    FKeepAliveTimer.setInterval(0);
    FKeepAliveTimer.setOnTimer(new TNotifyEvent(this, "doSendKeepAlive", new Class[] { TObject.class }));
    FSocketBinding = new TElClientSocketBinding();
    FAdjustFileTimes = false;
    FPreserveExistingFileTimes = false;
    FUseTruncateFlagOnUpload = true;
    FTreatZeroSizeAsUndefined = true;
    FWebTunnelRequestHeaders = new TElStringList();
    FWebTunnelResponseHeaders = new TElStringList();
    FSFTPServerExecutableLocations = new TElStringList();
    // Default server paths, tried in this order by tryOpenSFTPConnectionIndirectly.
    FSFTPServerExecutableLocations.add("/usr/lib/openssh/sftp-server");
    FSFTPServerExecutableLocations.add("/usr/lib/sftp-server");
    FSFTPServerExecutableLocations.add("/usr/libexec/sftp-server");
    FCommandTimeout = 60000;
    FCopyEmptyDirs = false;
    FDeleteFailedDownloads = false;
    } catch (Throwable undeclared) {
      // Any throwable raised while building the object is passed to rethrow, and whatever that
      // returns is thrown.
      throw rethrow(undeclared);
    }
  }


	@Override
    public void Destroy()
	{
		// A running timer is stopped and any keep-alive in flight awaited before the objects it
		// uses are freed.
		if (FKeepAliveTimer.getEnabled())
		{
			FKeepAliveTimer.setEnabled(false);
			waitKeepAliveComplete();
		}
		{
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FKeepInProgressEvent;
				SBUtils.freeAndNil(tempVar);
				FKeepInProgressEvent = (ManualResetEvent) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FWebTunnelRequestHeaders;
				SBUtils.freeAndNil(tempVar);
				FWebTunnelRequestHeaders = (TElStringList) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FWebTunnelResponseHeaders;
				SBUtils.freeAndNil(tempVar);
				FWebTunnelResponseHeaders = (TElStringList) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FKeepAliveTimer;
				SBUtils.freeAndNil(tempVar);
				FKeepAliveTimer = (TElTimer) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				// The SSH client goes before the tunnels and the SFTP layer that were wired to it.
				tempVar[0] = FClient;
				SBUtils.freeAndNil(tempVar);
				FClient = (TElSSHClient) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FTunnelList;
				SBUtils.freeAndNil(tempVar);
				FTunnelList = (TElSSHTunnelList) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FTunnel;
				SBUtils.freeAndNil(tempVar);
				FTunnel = (TElSubsystemSSHTunnel) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FCmdTunnel;
				SBUtils.freeAndNil(tempVar);
				FCmdTunnel = (TElCommandSSHTunnel) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSFTPClient;
				SBUtils.freeAndNil(tempVar);
				FSFTPClient = (TElSftpClient) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSR;
				SBUtils.freeAndNil(tempVar);
				FSR = (TElSharedResource) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FDefaultFSAdapter;
				SBUtils.freeAndNil(tempVar);
				FDefaultFSAdapter = (TElCustomFileSystemAdapter) (Object) tempVar[0];
			}
			// the adapter given to setFileSystemAdapter stays the caller's and is not freed
			FFileSystemAdapter = null;
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSFTPServerExecutableLocations;
				SBUtils.freeAndNil(tempVar);
				FSFTPServerExecutableLocations = (TElStringList) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSocket;
				SBUtils.freeAndNil(tempVar);
				FSocket = (TElSocket) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSocketBinding;
				SBUtils.freeAndNil(tempVar);
				FSocketBinding = (TElClientSocketBinding) (Object) tempVar[0];
			}
			{
				Object[] tempVar =  new Object[1];
				tempVar[0] = FSocketSettings;
				SBUtils.freeAndNil(tempVar);
				FSocketSettings = (TElSocketSettings) (Object) tempVar[0];
			}
		}
		super.Destroy();
	}

	public final void extensionCmd(String Extension, byte[] DataBuffer, TElStream ResponseStream)
	{
		// Extended replies during this call are written to ResponseStream; the stream is detached
		// in the finally, even when the command fails.
		FSR.waitToWrite();
		try
		{
			FExtendedResponseStream = ResponseStream;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.extensionCmdSync(Extension, DataBuffer);
		}
		finally
		{
    		FExtendedResponseStream = null;
    		FSR.done();
		}
	}

	public final void extensionCmd(String Extension, TElStream ResponseStream)
	{
		FSR.waitToWrite();
		try
		{
			FExtendedResponseStream = ResponseStream;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.extensionCmdSync(Extension);
		}
		finally
		{
			FExtendedResponseStream = null;
			FSR.done();
		}
	}

	public final void block(byte[] Handle, long Offset, long Length, int LockMask)
	{
		// Like the other single-request methods below: take FSR, stamp FLastOpTick so the
		// keep-alive and the idle timeout see activity, record the operation, and run the Sync
		// call, releasing FSR in the finally.
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soBlock;
			FSFTPClient.blockSync(Handle, Offset, Length, LockMask);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void unblock(byte[] Handle, long Offset, long Length)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soUnblock;
			FSFTPClient.unblockSync(Handle, Offset, Length);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void sendVendorID(TElSftpVendorIDExtension VendorID)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.sendVendorIDSync(VendorID);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void requestFileHash(String FileName, long StartOffset, long Length, int BlockSize, TElSftpCheckFileReply FileHash)
	{
		FSR.waitToWrite();
		try
		{
			// handleSftpFileHash fills FileHash while the call runs.
			FOpParams = FileHash;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.requestFileHashSync(FileName, StartOffset, Length, BlockSize);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void requestFileHashByHandle(byte[] Handle, long StartOffset, long Length, int BlockSize, TElSftpCheckFileReply FileHash)
	{
		FSR.waitToWrite();
		try
		{
			FOpParams = FileHash;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.requestFileHashByHandleSync(Handle, StartOffset, Length, BlockSize);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void queryAvailableSpace(String Path, TElSftpSpaceAvailableReply AvailSpace)
	{
		FSR.waitToWrite();
		try
		{
			// handleSftpAvailableSpace fills AvailSpace while the call runs.
			FOpParams = AvailSpace;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.queryAvailableSpaceSync(Path);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void queryStatVFS(String Path, TElSftpStatVFSReply StatVFS)
	{
		FSR.waitToWrite();
		try
		{
			// handleSftpStatVFS fills StatVFS while the call runs.
			FOpParams = StatVFS;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.queryStatVFSSync(Path);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void queryHomeDirectory(String Username, TElSftpFileInfo HomeDir)
	{
		FSR.waitToWrite();
		try
		{
			// handleSftpName fills HomeDir while the call runs.
			FOpParams = HomeDir;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.queryHomeDirectorySync(Username);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void copyRemoteFile(String Source, String Destination, boolean Overwrite)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.copyRemoteFileSync(Source, Destination, Overwrite);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void copyRemoteData(byte[] ReadFrom, long ReadFromOffset, byte[] WriteTo, long WriteToOffset, long DataLength)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.copyRemoteDataSync(ReadFrom, ReadFromOffset, WriteTo, WriteToOffset, DataLength);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void requestTempFolder(TElSftpFileInfo TempFolder)
	{
		FSR.waitToWrite();
		try
		{
			// handleSftpName fills TempFolder while the call runs.
			FOpParams = TempFolder;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.requestTempFolderSync();
		}
		finally
		{
			FSR.done();
		}
	}

	public final void makeTempFolder(TElSftpFileInfo TempFolder)
	{
		FSR.waitToWrite();
		try
		{
			FOpParams = TempFolder;
			FLastOpTick = (int)(SBUtils.getTickCount());
			FCurOp = TElSftpOperation.soExtension;
			FSFTPClient.makeTempFolderSync();
		}
		finally
		{
			FSR.done();
		}
	}

	/**
	 * Only the size attribute is requested; a reply means the path exists, error code 2 means it
	 * does not, and any other error propagates.
	 */
	public final boolean fileExists(String Path)
	{
		boolean result;
		TElSftpFileAttributes Attrs;
		Attrs = null;
		result = false;
		try
		{
			Attrs = new TElSftpFileAttributes();
			try
			{
				Attrs.setIncludedAttributes(1);
				requestAttributes(Path, true, Attrs);
				result = true;
			}
			finally
			{
				{
					Object[] tempVar =  new Object[1];
					tempVar[0] = Attrs;
					SBUtils.freeAndNil(tempVar);
					Attrs = (TElSftpFileAttributes) (Object) tempVar[0];
				}
			}
		}
		catch (EElSFTPError e)
		{
			if (((EObnoRixError)e).getErrorCode() == 2)
			{
				result = false;
			}
			else
			{
				throw e;
			}
		}
		return result;
	}

	/**
	 * Returns the reported size, or -1 for a missing file (error code 2); other errors propagate.
	 */
	public final long getFileSize(String Path)
	{
		long result;
		TElSftpFileAttributes Attrs;
		Attrs = null;
		result = 0L;
		try
		{
			Attrs = new TElSftpFileAttributes();
			try
			{
				Attrs.setIncludedAttributes(1);
				requestAttributes(Path, true, Attrs);
				result = Attrs.getSize();
			}
			finally
			{
				{
					Object[] tempVar =  new Object[1];
					tempVar[0] = Attrs;
					SBUtils.freeAndNil(tempVar);
					Attrs = (TElSftpFileAttributes) (Object) tempVar[0];
				}
			}
		}
		catch (EElSFTPError e)
		{
			if (((EObnoRixError)e).getErrorCode() == 2)
			{
				result = -1;
			}
			else
			{
				throw e;
			}
		}
		return result;
	}

	public final boolean dirExists(String Path)
	{
		String WorkPath;
		boolean result;
		TElSftpFileAttributes Attrs;
		Attrs = null;
		WorkPath = "";
		result = false;
		// A trailing '/' is dropped first, so "/data/" is checked as "/data".
		if (!SBStrUtils.stringEndsWith(Path, "/"))
		{
			WorkPath = Path;
		}
		else
		{
			WorkPath = SBStrUtils.stringSubstring(Path, 1, ((Path == null) ?  0 : Path.length()) - 1);
		}
		Attrs = new TElSftpFileAttributes();
		try
		{
			try
			{
				// No attribute fields are requested; any path whose attributes can be read counts,
				// whether or not it is a directory.
				Attrs.setIncludedAttributes(0);
				requestAttributes(WorkPath, true, Attrs);
				result = true;
			}
			finally
			{
				{
					Object[] tempVar =  new Object[1];
					tempVar[0] = Attrs;
					SBUtils.freeAndNil(tempVar);
					Attrs = (TElSftpFileAttributes) (Object) tempVar[0];
				}
			}
		}
		catch (EElSFTPError e)
		{
			// Codes 2 and 10 both mean absent; anything else propagates.
			if ((((EObnoRixError)e).getErrorCode() == 2) || (((EObnoRixError)e).getErrorCode() == 10))
			{
				result = false;
			}
			else
			{
				throw e;
			}
		}
		return result;
	}

	public final void interrupt()
	{
		// Force-closes the internal socket when its state is 4 or above; with an external
		// transport it does nothing.
		if (getUseInternalSocket())
		{
			if (FSocket.getState() >= 4)
			{
				FSocket.close(true);
			}
		}
	}

	/**
	 * Order: the SSH layer is closed first with the silent flag set for doCloseConnection, then
	 * the keep-alive timer stops, the socket is closed if still open, the closing port knock is
	 * sent, and the method waits for a keep-alive still in flight. Failures in the first two steps
	 * are dropped unless defaultExceptionHandler says otherwise.
	 */
	public final void close(boolean Silent)
	{
		try
		{
			if (((TElSSHClass) FClient).getActive())
			{
				FSocketSilentClose = Silent;
				try
				{
					FClient.close(Silent);
				}
				finally
				{
					// The silent flag is cleared again so later closes driven by the SSH layer use
					// the default.
					FSocketSilentClose = false;
				}
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
		}
		try
		{
			if (FKeepAliveTimer.getEnabled())
			{
				FKeepAliveTimer.setEnabled(false);
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
		}
		if (getUseInternalSocket())
		{
			if (FSocket.getState() >= 4)
			{
				FSocket.close(Silent);
			}
		}
		// The closing knock is sent only when open() knocked, and the flag is cleared either way.
		if (FKnockedToOpen && (FPortKnock != null))
		{
			FPortKnock.knock(FSocket.getAddress(), true);
		}
		FKnockedToOpen = false;
		waitKeepAliveComplete();
	}

	public final void closeHandle(byte[] Handle)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.closeHandleSync(Handle);
		}
		finally
		{
			FSR.done();
		}
	}

	public final byte[] createFile(String Filename)
	{
		byte[] result;
		result = new byte[0];
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			// Returns the server handle of the new file; callers close it with closeHandle.
			result = FSFTPClient.createFileSync(Filename);
		}
		finally
		{
			FSR.done();
		}
		return result;
	}

	public final void createSymLink(String LinkPath, String TargetPath)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.createSymLinkSync(LinkPath, TargetPath);
		}
		finally
		{
			FSR.done();
		}
	}

	public final void createHardLink(String LinkPath, String TargetPath)
	{
		FSR.waitToWrite();
		try
		{
			FLastOpTick = (int)(SBUtils.getTickCount());
			FSFTPClient.createHardLinkSync(LinkPath, TargetPath);
		}
		finally
		{
			FSR.done();
		}
	}

	/**
	 * Downloads files from a remote folder to a local one.
	 * @param RemotePath Remote folder
	 * @param RemoteMask Mask of the remote files
	 * @param LocalPath Local folder
	 * @param Mode Transfer mode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be downloaded too.
	 */
	public final void downloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{
		// The simple overloads use copy mode fcmCopy; the DeleteFiles variant chooses
		// fcmCopyAndDeleteOnCompletion instead.
		downloadFiles(RemotePath, RemoteMask, LocalPath, Mode, TSBFileCopyMode.fcmCopy, CaseSensitive, CaseConversion, Recursive);
	}

	/**
	 * Downloads files from a remote folder to a local one.
	 * @param RemotePath Remote folder
	 * @param RemoteMask Mask of the remote files
	 * @param LocalPath Local folder
	 * @param Mode Transfer mode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be downloaded too.
	 * @param DeleteFiles Delete files on remote system after download
	 */
	public final void downloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive, boolean DeleteFiles)
	{
		TSBFileCopyMode CopyMode;
		CopyMode = TSBFileCopyMode.fcmCopy;
		if (!DeleteFiles)
		{
			CopyMode = TSBFileCopyMode.fcmCopy;
		}
		else
		{
			CopyMode = TSBFileCopyMode.fcmCopyAndDeleteOnCompletion;
		}
		downloadFiles(RemotePath, RemoteMask, LocalPath, Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
	}

	/**
	 * Downloads files from a remote folder to a local one.
	 * @param RemotePath Remote folder
	 * @param RemoteMask Mask of the remote files
	 * @param LocalPath Local folder
	 * @param Mode Transfer mode
	 * @param CopyMode Copy mode. @see TSBFileCopyMode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be downloaded too.
	 */
	public final void downloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{
		try
		{
			// All work happens in recursiveDownloadFiles; files downloaded before a cancel stay in
			// place.
			recursiveDownloadFiles(RemotePath, RemoteMask, LocalPath, Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
		}
		catch (EElInternalMultipleFileOperationCancellationException e)
		{
			// a cancelled operation ends quietly
		}
		catch (Exception e)
		{
			// Every other exception reaches the caller unchanged.
			throw e;
		}
	}

	/**
	 * Uploads file(s) to the remote server.
	 * @param LocalPath Local folder
	 * @param LocalMask Mask of the local files
	 * @param RemotePath Remote folder
	 * @param Mode Transfer mode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be uploaded too
	 */
	public final void uploadFiles(String LocalPath, String LocalMask, String RemotePath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{
		uploadFiles(LocalPath, LocalMask, RemotePath, Mode, TSBFileCopyMode.fcmCopy, CaseSensitive, CaseConversion, Recursive);
	}

	/**
	 * Uploads file(s) to the remote server.
	 * @param LocalPath Local folder
	 * @param LocalMask Mask of the local files
	 * @param RemotePath Remote folder
	 * @param Mode Transfer mode
	 * @param CaseSensitive Should the mask be case sensitive
	 * @param CaseConversion Case conversion applied to the file names
	 * @param Recursive Should subfolders be uploaded too
	 * @param DeleteFiles Delete local files after they are uploaded
	 */
	public final void uploadFiles(String LocalPath, String LocalMask, String RemotePath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive, boolean DeleteFiles)
	{
		TSBFileCopyMode CopyMode;
		CopyMode = TSBFileCopyMode.fcmCopy;
		if (!DeleteFiles)
		{
			CopyMode = TSBFileCopyMode.fcmCopy;
		}
		else
		{
			CopyMode = TSBFileCopyMode.fcmCopyAndDeleteOnCompletion;
		}
		uploadFiles(LocalPath, LocalMask, RemotePath, Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
	}
	
	/**
	 * Uploads every local entry under LocalPath that matches LocalMask, recursively if asked, to
	 * RemotePath. Phases: enumerate entries, collect directory names, keep only non-empty ones
	 * unless FCopyEmptyDirs, create the remote directories (a skipped one prunes its subtree),
	 * upload each file with the operation and result events, then delete sources in the deferred
	 * copy mode. The last error is raised at the end unless error handling ordinal 2 is set.
	 */
	public final void uploadFiles(String LocalPath, String LocalMask, String RemotePath
		, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive
		, TSBCaseConversion CaseConversion, boolean Recursive) {
		TSBBoolean Skip = new TSBBoolean();
		TSBSimpleSftpUploadFilesVars nestedVars = new TSBSimpleSftpUploadFilesVars(); 
		String LocalPathCorrected = "";
		String LocalName = "";
		String OrigLocalName = "";
		String RemoteName = "";
		String LastErrMsg = "";
		int i = 0;
		int j = 0;
		boolean ErrorHappened = false;
		boolean LastOpFailed = false;
		int LastErrCode = 0;
		TSBBoolean Cancel = new TSBBoolean();
		TElVFSEntryInformationList EntryInfos = null;
		int ErrCode = 0;
		TElStringList DirList = null;
		TElStringList NonEmptyDirList = null;
		TElStringList ToDeleteList = null;
		TElStringList WorkList = null;
		nestedVars.hiddenFSAdapter = null;
		OrigLocalName = "";
		RemoteName = "";
		TSBBoolean.assign(false).fpcDeepCopy(Skip);
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		ErrorHappened = false;
		LastOpFailed = false;
		LastErrCode = 0;
		LastErrMsg = "";
		ErrCode = 0;
		EntryInfos = new TElVFSEntryInformationList();
		nestedVars.FSAdapter = currentFSAdapter();
		// The entries' full names are treated below as relative to LocalPath and joined to it; a
		// nonzero adapter code raises before anything is sent.
		ErrCode = nestedVars.FSAdapter.enumDirectoryEntries(LocalPath, LocalMask, Recursive, EntryInfos);
		if (ErrCode != 0) {
			SBCustomFSAdapter.raiseVFSAdapterError(ErrCode, LocalPath);
		}
		if (CopyMode.fpcOrdinal() != 2) {
			ToDeleteList = null;
		}   else {
			ToDeleteList = new TElStringList();
		}
		DirList = new TElStringList();
		NonEmptyDirList = new TElStringList();
		try {
			ErrorHappened = false;
			LastErrCode = 0;
			LastErrMsg = "";
			// check whether there is at least one destination directory on the
			// destination side for the uploaded data
			if (EntryInfos.getCount() == 0 && FCopyEmptyDirs) {
				TSBBoolean.assign(false).fpcDeepCopy(Skip);
				TSBBoolean.assign(false).fpcDeepCopy(Cancel);
				// With nothing to upload and FCopyEmptyDirs set, only the remote root is created;
				// a skip or cancel ends the call.
				if (!this.dirExists(RemotePath)) {
					conditionallyCreateRemoteDirectory(RemotePath, Skip, Cancel);
				}
				if (TSBBoolean.or(Skip, Cancel)) {
					return;
				}
			}
			// collect the directory entries
			{
				i = 0;
				int stop = EntryInfos.getCount() - 1;
				if (stop >= i) {
					do {
						++i;
						// File type ordinal 2 marks directories. Each name is stored with a
						// trailing separator so the prefix tests below do not match a sibling with
						// a longer name.
						if (EntryInfos.getItem(i - 1).getFileType().fpcOrdinal() == 2) {
							LocalName = EntryInfos.getItem(i - 1).getFullName();
							// append a path separator to the directory name if it has none
							if (!SBStrUtils.stringEndsWith(LocalName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator())) && !SBStrUtils.stringEndsWith(LocalName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator2()))) {
								LocalName = LocalName + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator());
							}
							// add directory name to the list
							DirList.add(LocalName);
						}
					}
					while (!(i >= EntryInfos.getCount()));
				}
			}
			// filter the contents of DirList array
			if (!getCopyEmptyDirs()) {
				{
					i = 0;
					int stop = DirList.getCount() - 1;
					if (stop >= i) {
						do {
							++i;
							{
								j = 0;
								int stop2 = EntryInfos.getCount() - 1;
								if (stop2 >= j) {
									do {
										++j;
										// stringIndexOf returns 1 for a prefix match, so a
										// directory is kept when some entry's name starts with it:
										// "sub\" is kept if "sub\a.txt" exists. An empty
										// subdirectory also starts with the prefix, so its parent
										// is kept.
										if (SBStrUtils.stringIndexOf(EntryInfos.getItem(j - 1).getFullName(), DirList.getString(i - 1)) == 1) {
											NonEmptyDirList.add(DirList.getString(i - 1));
											break;
										}
									}
									while (!(j >= EntryInfos.getCount()));
								}
							}
						}
						while (!(i >= DirList.getCount()));
					}
				}
			}
			
			if (!FCopyEmptyDirs) {
				WorkList = NonEmptyDirList;
			}   else {
				WorkList = DirList;
			}
			// first create the directory hierarchy
			i = 0;
			// Directories are created in WorkList order, so a skipped directory can remove later
			// entries of its subtree before they are reached.
			while (i < WorkList.getCount()) {
				OrigLocalName = WorkList.getString(i);
				// make desired case change
				if (CaseConversion.fpcOrdinal() == 1) {
					LocalName = SBStrUtils.lowerCase(OrigLocalName);
				}   else {
					if (CaseConversion.fpcOrdinal() == 2) {
						LocalName = SBStrUtils.upperCase(OrigLocalName);
					}   else {
						LocalName = OrigLocalName;
					}
				}
				// make target file path
				if (!SBStrUtils.stringEndsWith(RemotePath, "/")) {
					// RemotePath and the relative name are joined with one '/', then local
					// separators become '/': "/up" and "sub\a.txt" give "/up/sub/a.txt".
					RemoteName = RemotePath + "/" + LocalName;
				}   else {
					RemoteName = RemotePath + LocalName;
				}
				if (nestedVars.FSAdapter.getPathSeparator() != '/') {
					RemoteName = SBStrUtils.stringReplace(RemoteName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()), "/");
				}
				TSBBoolean.assign(false).fpcDeepCopy(Skip);
				TSBBoolean.assign(false).fpcDeepCopy(Cancel);
				// first - create remote dir if needed
				if (!dirExists(RemoteName)) {
					conditionallyCreateRemoteDirectory(RemoteName, Skip, Cancel);
				}
				// A cancel during directory creation returns at once, without the final error
				// report.
				if (TSBBoolean.assign(Cancel)) {
					return;
				}
				// if user decided to skip - filter out all descendant items of
				// the current directory
				if (TSBBoolean.assign(Skip)) {
					// A skipped directory removes every entry and later directory under it, so
					// those files are neither uploaded nor reported.
					j = 0;
					while (j < EntryInfos.getCount()) {
						if (elementBelongsToSubtree(nestedVars, EntryInfos.getItem(j), OrigLocalName)) {
							EntryInfos.remove(j);
						}   else {
							j++;
						}
					}
					j = i + 1;
					while (j < WorkList.getCount()) {
						if (directoryElementBelongsToSubtree(nestedVars, WorkList.getString(j), OrigLocalName)) {
							WorkList.removeAt(j);
						}   else {
							j++;
						}
					}
				}
				i++;
			}
			// traverse file entries array and perform upload of all files in it
			{
				i = 0;
				int stop = EntryInfos.getCount() - 1;
				if (stop >= i) {
					do {
						++i;
						// perform upload of all files, skipping dir names
						if (EntryInfos.getItem(i - 1).getFileType().fpcOrdinal() != 2) {
							OrigLocalName = EntryInfos.getItem(i - 1).getFullName();
							// make desired case change
							if (CaseConversion.fpcOrdinal() == 1) {
								LocalName = SBStrUtils.lowerCase(OrigLocalName);
							}   else {
								if (CaseConversion.fpcOrdinal() == 2) {
									LocalName = SBStrUtils.upperCase(OrigLocalName);
								}   else {
									LocalName = OrigLocalName;
								}
							}
							// make target file path
							if (!SBStrUtils.stringEndsWith(RemotePath, "/")) {
								RemoteName = RemotePath + "/" + LocalName;
							}   else {
								RemoteName = RemotePath + LocalName;
							}
							if (nestedVars.FSAdapter.getPathSeparator() != '/') {
								RemoteName = SBStrUtils.stringReplace(RemoteName, system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()), "/");
							}
							TSBBoolean.assign(false).fpcDeepCopy(Skip);
							TSBBoolean.assign(false).fpcDeepCopy(Cancel);
							// join the local path and the entry name with a single separator
							if (LocalPath != null && LocalPath.length() > 0 && nestedVars.FSAdapter.getPathSeparator() == LocalPath.charAt(LocalPath.length() - 1)) {
								LocalPathCorrected = LocalPath + OrigLocalName;
							}   else {
								LocalPathCorrected = LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName;
							}
							// The handler sees the final remote and local paths and can skip the
							// file or end the whole upload.
							doFileOperation(TSBSftpFileOperation.sfoUploadFile, RemoteName, LocalPathCorrected, Skip, Cancel);
							if (TSBBoolean.assign(Cancel)) {
								return;
							}
							if (TSBBoolean.not(Skip)) { // check the skip flag
								LastOpFailed = false;
								try {
									// -1 means no resume offset; the true flag makes a cancelled
									// directory creation raise the internal exception, which ends
									// the whole upload here.
									internalUploadFile(LocalPathCorrected, RemoteName, Mode, -1, true);
								}   catch (EElInternalMultipleFileOperationCancellationException eCancelled) {
									// the whole operation was cancelled
									return;
								}   catch (Exception E) {
									// Error handling ordinal 1 or a rethrow verdict from
									// defaultExceptionHandler stops the upload; otherwise the
									// error is remembered and the next file follows.
									if (getOperationErrorHandling().fpcOrdinal() == 1 || SBUtils.defaultExceptionHandler(E)) {
										throw E;
									}   else {
										// remember error code and message 
										LastOpFailed = true;
										ErrorHappened = true;
										LastErrMsg = E.getMessage();
										if (!((Object) E instanceof EObnoRixError)) {
											LastErrCode = -1;
										}   else {
											LastErrCode = ((EObnoRixError)(Object)E).getErrorCode();
										}
									}
								}
								TSBBoolean.assign(false).fpcDeepCopy(Cancel);
								// internalUploadFile resets FErrorCode and leaves 120837 when it
								// skips a file; such a file is reported as failed with that code
								// without setting ErrorHappened.
								if (FErrorCode == 120837) {
									LastOpFailed = true;
									LastErrCode = FErrorCode;
								}
								if (!LastOpFailed) {
									doFileOperationResult(TSBSftpFileOperation.sfoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, 0, "", Cancel);
								}   else {
									doFileOperationResult(TSBSftpFileOperation.sfoUploadFile, RemoteName, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, LastErrCode, LastErrMsg, Cancel);
								}
								if (TSBBoolean.assign(Cancel)) {
									return;
								}
								if (!LastOpFailed) {
									// if moving - add file name to delete list, will delete later
									if (CopyMode.fpcOrdinal() == 2) {
										// The deferred mode collects sources and deletes them only
										// after every file is uploaded.
										ToDeleteList.add(LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName);
									}   else {
										// Copy mode ordinal 1 deletes each source right after its
										// upload; a cancel from that step returns without the
										// final report.
										if (CopyMode.fpcOrdinal() == 1) {
											boolean[] errorHappenedRef = {ErrorHappened};
											boolean[] lastOpFailedRef = {LastOpFailed};
											int[] lastErrCodeRef = {LastErrCode};
											String[] lastErrMsgRef = {LastErrMsg};
											postTransferDeleteLocalFile(nestedVars.FSAdapter, LocalPath + system.fpc_uchar_to_unicodestr(nestedVars.FSAdapter.getPathSeparator()) + OrigLocalName, 
												errorHappenedRef, lastOpFailedRef, lastErrCodeRef, lastErrMsgRef, Skip, Cancel);
											ErrorHappened = errorHappenedRef[0];
											LastOpFailed = lastOpFailedRef[0];
											LastErrCode = lastErrCodeRef[0];
											LastErrMsg = lastErrMsgRef[0];
											if (TSBBoolean.assign(Cancel)) {
												return;
											}
										}
									}
								}
							}
						}
					}
					while (!(i >= EntryInfos.getCount()));
				}
			}
			// delete the uploaded local files when moving
			if (CopyMode.fpcOrdinal() == 2) {
				{
					i = 0;
					int stop = ToDeleteList.getCount() - 1;
					if (stop >= i) {
						do {
							++i;
							boolean[] errorHappenedRef = {ErrorHappened};
							boolean[] lastOpFailedRef = {LastOpFailed};
							int[] lastErrCodeRef = {LastErrCode};
							String[] lastErrMsgRef = {LastErrMsg};
							// Deletion failures add to the same error state that the final report
							// raises.
							postTransferDeleteLocalFile(nestedVars.FSAdapter, ToDeleteList.getString(i - 1), errorHappenedRef, lastOpFailedRef, lastErrCodeRef, lastErrMsgRef, Skip, Cancel);
							ErrorHappened = errorHappenedRef[0];
							LastOpFailed = lastOpFailedRef[0];
							LastErrCode = lastErrCodeRef[0];
							LastErrMsg = lastErrMsgRef[0];
							if (TSBBoolean.assign(Cancel)) {
								return;
							}
						}
						while (!(i >= ToDeleteList.getCount()));
					}
				}
			}
		}
		finally{
			Object[] aobj0 = {EntryInfos};
			SBUtils.freeAndNil(aobj0);
			EntryInfos = (TElVFSEntryInformationList)aobj0[0];
			Object[] aobj = {DirList};
			SBUtils.freeAndNil(aobj);
			DirList = (TElStringList)aobj[0];
			Object[] aobj2 = {NonEmptyDirList};
			SBUtils.freeAndNil(aobj2);
			NonEmptyDirList = (TElStringList)aobj2[0];
			if (CopyMode.fpcOrdinal() == 2) {
				Object[] aobj3 = {ToDeleteList};
				SBUtils.freeAndNil(aobj3);
				ToDeleteList = (TElStringList)aobj3[0];
			}
		}
		// check whether it was success or failure, and in case of failure, what 
		// was that exactly 
		if (ErrorHappened && getOperationErrorHandling().fpcOrdinal() != 2) {
			// raise the last remembered error
			throw new EElSimpleSFTPClientError(LastErrMsg, LastErrCode);
		}
	}


	/**
	 * True when Entry lies under DirName, which ends with a separator. Directory entries get a
	 * separator appended first, so the directory "sub" itself matches "sub\" and is pruned too,
	 * while "sub2\x" does not match.
	 */
	public static final boolean elementBelongsToSubtree(TSBSimpleSftpUploadFilesVars parentFp, TElVFSEntryInformation Entry, String DirName)
	{
		String EntryPath = "";
		boolean result = false;
		EntryPath = Entry.getFullName();
		// directory entries get a trailing separator before being matched against DirName
		if ((Entry.getFileType().fpcOrdinal())==2)
		{
			if (((!(SBStrUtils.stringEndsWith(Entry.getFullName(), system.fpc_uchar_to_unicodestr(parentFp.FSAdapter.getPathSeparator())))) && (!(SBStrUtils.stringEndsWith(Entry.getFullName(), system.fpc_uchar_to_unicodestr(parentFp.FSAdapter.getPathSeparator2()))))))
			{
				String[] pathHolder = new String[1];
				system.fpc_initialize_array_unicodestring(pathHolder, 0);
				String[] pathRef = pathHolder;
				pathRef[0] = EntryPath;
				system.fpc_unicodestr_concat(pathRef, EntryPath, system.fpc_uchar_to_unicodestr(parentFp.FSAdapter.getPathSeparator()));
				EntryPath = pathRef[0];
			}
		}
		if ((SBStrUtils.stringIndexOf(EntryPath, DirName))!=1)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public static final boolean directoryElementBelongsToSubtree(TSBSimpleSftpUploadFilesVars parentFp, String EntryName, String DirName)
	{
		boolean result = false;
		// WorkList names already end with a separator, so a plain prefix test is enough.
		if ((SBStrUtils.stringIndexOf(EntryName, DirName))!=1)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public final void downloadFile(String RemoteFileName, String LocalFileName)
	{
		// The two-argument download and upload overwrite the target.
		downloadFile(RemoteFileName, LocalFileName, TSBFileTransferMode.ftmOverwrite);
	}

	/**
	 * With SuppressAdditionalOperations the file is streamed directly: no mode checks, no rename
	 * prompts and no file-time handling, only destination folder creation, where a skip or cancel
	 * just returns. Without it the call is an ordinary overwrite download.
	 */
	public final void downloadFile(String RemoteFileName, String LocalFileName, boolean SuppressAdditionalOperations)
	{
		TSBBoolean Skip = new TSBBoolean();
		TSBBoolean Cancel = new TSBBoolean();
		String DestFolder = "";
		TElStream Stream = null;
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream SRef = null;
		long Received = 0L;
		if (!SuppressAdditionalOperations)
		{
			downloadFile(RemoteFileName, LocalFileName, TSBFileTransferMode.ftmOverwrite);
		}
		else
		{
			FSAdapter = currentFSAdapter();
			FErrorCode = 0;
			DestFolder = SBStrUtils.sbExtractFilePath(SBStrUtils.expandFileName(LocalFileName));
			if (FSAdapter.directoryExists(DestFolder))
			{
			}
			else
			{
				TSBBoolean.assign(false).fpcDeepCopy(Skip);
				TSBBoolean.assign(false).fpcDeepCopy(Cancel);
				conditionallyCreateLocalDirectory(DestFolder, FSAdapter, Skip, Cancel);
				if (((TSBBoolean.assign(Skip)) || (TSBBoolean.assign(Cancel))))
				{
					return;
				}
			}
			SRef = new TElVFSOutputFileStream();
			errcode = FSAdapter.getFileStream(LocalFileName, 4, TSBFileShareMode.ssmDenyWrite, SRef);
			Stream = SRef.Stream;
			if (errcode==0)
			{
			}
			else
			{
				SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, LocalFileName);
			}
			Received = -1L;
			try
			{
				try
				{
					downloadStream(RemoteFileName, Stream, SuppressAdditionalOperations);
				}
				finally
				{
					Received = Stream.getPosition();
					Object[] holder = new Object[1];
					holder[0] = Stream;
					SBUtils.freeAndNil(holder);
					Stream = (TElStream)holder[0];
				}
			}
			catch (Exception e)
			{
				// Unlike internalDownloadFile, this path deletes the target whether or not it
				// existed before, when nothing was received and FDeleteFailedDownloads is set.
				if ((FDeleteFailedDownloads) && (Received==0L))
				{
					FSAdapter.fileDelete(LocalFileName);
				}
				throw e;
			}
		}
	}

	public final void uploadFile(String LocalFileName, String RemoteFileName)
	{
		uploadFile(LocalFileName, RemoteFileName, TSBFileTransferMode.ftmOverwrite);
	}

	public final void uploadFile(String LocalFileName, String RemoteFileName, boolean SuppressAdditionalOperations)
	{
		TElStream Stream = null;
		int ErrCode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream SRef = null;
		// The suppressed path opens the source and hands it to the bare uploadStream; otherwise
		// this is an ordinary overwrite upload.
		if (!SuppressAdditionalOperations)
		{
			uploadFile(LocalFileName, RemoteFileName, TSBFileTransferMode.ftmOverwrite);
		}
		else
		{
			FSAdapter = currentFSAdapter();
			SRef = new TElVFSOutputFileStream();
			FErrorCode = 0;
			ErrCode = FSAdapter.getFileStream(LocalFileName, 1, TSBFileShareMode.ssmDenyWrite, SRef);
			Stream = SRef.Stream;
			if (ErrCode==0)
			{
			}
			else
			{
				SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, ErrCode, LocalFileName);
			}
			try
			{
				uploadStream(Stream, RemoteFileName, SuppressAdditionalOperations);
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = Stream;
				SBUtils.freeAndNil(holder);
				Stream = (TElStream)holder[0];
			}
		}
	}

	public final void downloadFile(String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode)
	{
		downloadFile(RemoteFileName, LocalFileName, Mode, -1L);
	}

	public final void uploadFile(String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode)
	{
		uploadFile(LocalFileName, RemoteFileName, Mode, -1L);
	}

	public final void downloadFile(String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode, long RestartFrom)
	{
		internalDownloadFile(RemoteFileName, LocalFileName, Mode, RestartFrom, false);
	}

	public final void uploadFile(String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom)
	{
		internalUploadFile(LocalFileName, RemoteFileName, Mode, RestartFrom, false);
	}

	public final void downloadStream(String RemoteFileName, TElStream LocalStream, TSBFileTransferMode Mode)
	{
		downloadStream(RemoteFileName, LocalStream, Mode, -1L);
	}

	/**
	 * Downloads into LocalStream according to Mode: ordinal 2 appends at the stream end, ordinal 3
	 * resumes from RestartFrom or the stream length, and the others write at the current position.
	 * A known remote size bounds the reads and drives progress. readSync gets no buffer;
	 * handleSftpData is the method here that writes to FDownloadStream while FDownloading is set.
	 */
	public final void downloadStream(String RemoteFileName, TElStream LocalStream, TSBFileTransferMode Mode, long RestartFrom)
	{
		TSBBoolean Cancel = new TSBBoolean();
		byte[] Handle = new byte[0];
		TElSftpFileAttributes Attrs = null;
		long Offset = 0L;
		long FileSize = 0L;
		int OldPipelineLength = 0;
		boolean OldAutoAdjust = false;
		int TextFlag = 0;
		boolean Process = false;
		long ReqSize = 0L;
		int Sz = 0;
		boolean SizeObtained = false;
		Handle = SBUtils.emptyArray();
		Offset = 0L;
		Process = true;
		FileSize = -1L;
		SizeObtained = false;
		try
		{
			Attrs = new TElSftpFileAttributes();
			try
			{
				Attrs.setIncludedAttributes(1);
				requestAttributes(RemoteFileName, true, Attrs);
				// The size counts only when the server sent it; a size of 0 is ignored while
				// FTreatZeroSizeAsUndefined is set, so such files are read until the server sends
				// no more.
				if (((Attrs.getIncludedAttributes()) & 1)==1)
				{
					if (((Attrs.getSize())>0L) || (!(FTreatZeroSizeAsUndefined)))
					{
						FileSize = Attrs.getSize();
						SizeObtained = true;
					}
				}
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = Attrs;
				SBUtils.freeAndNil(holder);
				Attrs = (TElSftpFileAttributes)holder[0];
			}
		}
		catch (Exception e)
		{
			// A failed attribute request is tolerated unless defaultExceptionHandler asks to
			// rethrow; the download then runs with an unknown size.
			if (!(SBUtils.defaultExceptionHandler(e)))
			{
			}
			else
			{
				throw e;
			}
		}
		if (!(SizeObtained))
		{
			FTotalDownloadSize = -1L;
		}
		else
		{
			FTotalDownloadSize = FileSize;
		}
		FErrorCode = 0;
		if (!(FASCIIMode))
		{
			TextFlag = 0;
		}
		else
		{
			TextFlag = 64;
		}
		// Resume requests fail in ASCII mode.
		if (((Mode.fpcOrdinal())==3) && (TextFlag!=0))
		{
			throw new EElSimpleSFTPClientError("Resume is not available with ASCII transfers");
		}
		if ((Mode.fpcOrdinal())==2)
		{
			LocalStream.seek(0L, TSBSeekOrigin.soFromEnd);
		}
		else
		{
			if ((Mode.fpcOrdinal())==3)
			{
				// For a 3000-byte local stream and RestartFrom -1, reading starts at remote offset
				// 3000 with the stream at its end; an explicit RestartFrom beyond the stream
				// length throws.
				if (RestartFrom==-1L)
				{
					Offset = LocalStream.getLength();
				}
				else
				{
					Offset = RestartFrom;
				}
				if ((LocalStream.getLength())<Offset)
				{
					throw new EElSimpleSFTPClientError("Resume offset is too large");
				}
				if (RestartFrom==-1L)
				{
					LocalStream.seek(0L, TSBSeekOrigin.soFromEnd);
				}
				else
				{
					LocalStream.seek(RestartFrom, TSBSeekOrigin.soFromBeginning);
				}
				// With a known size the download is skipped when the remote file is no longer than
				// the offset.
				if (!(SizeObtained))
				{
					Process = true;
				}
				else
				{
					if ((FileSize)<=Offset)
					{
						Process = false;
					}
					else
					{
						Process = true;
					}
				}
			}
		}
		if (Process)
		{
			Handle = openFile(RemoteFileName, (1 | TextFlag), null);
			// Known-size binary downloads keep the pipeline settings; otherwise a single request
			// is kept in flight without block auto-adjustment, restored in the finally. The
			// placeholder 1 in the first branch is never written back, because the restore runs
			// only in the other case.
			if ((!(FASCIIMode)) && (SizeObtained))
			{
				OldPipelineLength = 1;
				OldAutoAdjust = getAutoAdjustTransferBlock();
			}
			else
			{
				OldPipelineLength = getPipelineLength();
				OldAutoAdjust = getAutoAdjustTransferBlock();
				setPipelineLength(1);
				setAutoAdjustTransferBlock(false);
			}
			try
			{
				FDownloading = true;
				FDownloadStream = LocalStream;
				FCurrDownloadOffset = Offset;
				// An empty handle skips the transfer without an error.
				if ((Handle != null ? Handle.length : 0)==0)
				{
				}
				else
				{
					TSBBoolean.assign(false).fpcDeepCopy(Cancel);
					doProgress(FTotalDownloadSize, 0L, Cancel);
					if (TSBBoolean.assign(Cancel))
					{
						throw new EElOperationCancelledError("Synchronous operation has been cancelled");
					}
					FCurOp = TElSftpOperation.soRead;
					if ((TextFlag)!=64)
					{
						if (!(SizeObtained))
						{
							do
							{
								// Unknown size: 65535-byte requests, advancing by what each
								// returns, until a read returns 0.
								ReqSize = 65535L;
								FSR.waitToWrite();
								try
								{
									FCurOp = TElSftpOperation.soRead;
									Sz = FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
								}
								finally
								{
									FSR.done();
								}
								Offset += Sz;
								FCurrDownloadOffset = Offset;
							}
							while (!((Sz)==0));
						}
						else
						{
							while ((FileSize)>(long)(0))
							{
								// Known size: requests of up to 33554432 bytes, so a 73400320-byte
								// file takes two full requests and one of 6291456. The offset
								// advances by the requested amount, not by what arrived.
								ReqSize = SBUtils.min(FileSize, 33554432L);
								FSR.waitToWrite();
								try
								{
									FCurOp = TElSftpOperation.soRead;
									FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
								}
								finally
								{
									FSR.done();
								}
								Offset += ReqSize;
								FileSize -= ReqSize;
								FCurrDownloadOffset = Offset;
							}
						}
					}
					else
					{
						do
						{
							// Text mode: 32768-byte requests, advancing by the layer's last read
							// count, until a read returns 0.
							ReqSize = 32768L;
							FSR.waitToWrite();
							try
							{
								FCurOp = TElSftpOperation.soRead;
								Sz = FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
							}
							finally
							{
								FSR.done();
							}
							Offset += FSFTPClient.getLastReadCount();
							FileSize -= FSFTPClient.getLastReadCount();
							FCurrDownloadOffset = Offset;
						}
						while (!((Sz)==0));
					}
				}
			}
			finally
			{
				// Settings are restored and the handle closed on every exit; the close is
				// attempted only while the connection is still usable.
				FDownloading = false;
				if ((FASCIIMode) || (!(SizeObtained)))
				{
					setPipelineLength(OldPipelineLength);
					setAutoAdjustTransferBlock(OldAutoAdjust);
				}
				if ((getActive()) && ((!(getUseInternalSocket())) || ((getUseInternalSocket()) && ((FSocket.getState())==4))))
				{
					closeHandle(Handle);
				}
			}
		}
	}

	/**
	 * Suppressed variant: the size is never requested, so FTotalDownloadSize stays -1, the
	 * single-request pipeline is forced and the read loop runs until the server returns 0 bytes;
	 * Mode and resume offsets play no part.
	 */
	public final void downloadStream(String RemoteFileName, TElStream LocalStream, boolean SuppressAdditionalOperations)
	{
		TSBBoolean Cancel = new TSBBoolean();
		byte[] Handle = new byte[0];
		long Offset = 0L;
		long FileSize = 0L;
		int OldPipelineLength = 0;
		boolean OldAutoAdjust = false;
		int TextFlag = 0;
		long ReqSize = 0L;
		int Sz = 0;
		boolean SizeObtained = false;
		Handle = SBUtils.emptyArray();
		if (!SuppressAdditionalOperations)
		{
			downloadStream(RemoteFileName, LocalStream, TSBFileTransferMode.ftmOverwrite, -1L);
		}
		else
		{
			Offset = 0L;
			FileSize = -1L;
			SizeObtained = false;
			FTotalDownloadSize = -1L;
			FErrorCode = 0;
			if (!(FASCIIMode))
			{
				TextFlag = 0;
			}
			else
			{
				TextFlag = 64;
			}
			Handle = openFile(RemoteFileName, (1 | TextFlag), null);
			if ((!(FASCIIMode)) && (SizeObtained))
			{
				OldPipelineLength = 1;
				OldAutoAdjust = getAutoAdjustTransferBlock();
			}
			else
			{
				OldPipelineLength = getPipelineLength();
				OldAutoAdjust = getAutoAdjustTransferBlock();
				setPipelineLength(1);
				setAutoAdjustTransferBlock(false);
			}
			try
			{
				FDownloading = true;
				FDownloadStream = LocalStream;
				FCurrDownloadOffset = Offset;
				if ((Handle != null ? Handle.length : 0)==0)
				{
				}
				else
				{
					TSBBoolean.assign(false).fpcDeepCopy(Cancel);
					doProgress(FTotalDownloadSize, 0L, Cancel);
					if (TSBBoolean.assign(Cancel))
					{
						throw new EElOperationCancelledError("Synchronous operation has been cancelled");
					}
					FCurOp = TElSftpOperation.soRead;
					if ((TextFlag)!=64)
					{
						if (!(SizeObtained))
						{
							do
							{
								ReqSize = 65535L;
								FSR.waitToWrite();
								try
								{
									FCurOp = TElSftpOperation.soRead;
									Sz = FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
								}
								finally
								{
									FSR.done();
								}
								Offset += Sz;
								FCurrDownloadOffset = Offset;
							}
							while (!((Sz)==0));
						}
						else
						{
							while ((FileSize)>(long)(0))
							{
								ReqSize = SBUtils.min(FileSize, 33554432L);
								FSR.waitToWrite();
								try
								{
									FCurOp = TElSftpOperation.soRead;
									FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
								}
								finally
								{
									FSR.done();
								}
								Offset += ReqSize;
								FileSize -= ReqSize;
								FCurrDownloadOffset = Offset;
							}
						}
					}
					else
					{
						do
						{
							ReqSize = 32768L;
							FSR.waitToWrite();
							try
							{
								FCurOp = TElSftpOperation.soRead;
								Sz = FSFTPClient.readSync(Handle, Offset, null, 0, (int)(ReqSize));
							}
							finally
							{
								FSR.done();
							}
							Offset += FSFTPClient.getLastReadCount();
							FileSize -= FSFTPClient.getLastReadCount();
							FCurrDownloadOffset = Offset;
						}
						while (!((Sz)==0));
					}
				}
			}
			finally
			{
				FDownloading = false;
				if ((FASCIIMode) || (!(SizeObtained)))
				{
					setPipelineLength(OldPipelineLength);
					setAutoAdjustTransferBlock(OldAutoAdjust);
				}
				if ((getActive()) && ((!(getUseInternalSocket())) || ((getUseInternalSocket()) && ((FSocket.getState())==4))))
				{
					closeHandle(Handle);
				}
			}
		}
	}

	public final void uploadStream(TElStream LocalStream, String RemoteFileName, TSBFileTransferMode Mode)
	{
		uploadStream(LocalStream, RemoteFileName, Mode, -1L);
	}

	public final void uploadStream(TElStream LocalStream, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom)
	{
		internalUploadStream(LocalStream, RemoteFileName, Mode, RestartFrom, false);
	}


    /**
     * Bare upload without Mode handling: the remote file is opened with the default flags, no
     * directory is created, and the stream is sent from its current position to remote offset 0
     * onward in 256 KiB blocks.
     */
    public final void uploadStream(TElStream LocalStream, String RemoteFileName, boolean SuppressAdditionalOperations) { TSBBoolean Cancel = new TSBBoolean();
byte[] Handle = new byte[0];
byte[] Buffer = new byte[0];
int Recv = 0;
long Total = 0;
int BlockSize = 0;
int TextFlag = 0;
if (!SuppressAdditionalOperations) uploadStream(LocalStream, RemoteFileName, TSBFileTransferMode.ftmOverwrite, - 1);
else
{
    BlockSize = 256 * 1024;
    try
    {
        // Binary starts at 26 and text at 90; with truncation off, the 0x10 bit is cleared below,
        // giving 10 and 74.
        if (!FASCIIMode) TextFlag = 26;
        else TextFlag = 90;
        // 0x10 is the truncate flag
        if (!FUseTruncateFlagOnUpload) TextFlag = TextFlag & ~0x10;
        Handle = new byte[0];
        try
        {
            Handle = openFile(RemoteFileName, TextFlag, null);
        }
        catch (EElSFTPError E)
        {
            // Same retry as internalUploadStream: on code 2 an existing file is removed and the
            // open repeated with bit 0x20.
            if (((EObnoRixError)E).getErrorCode() == 2)
            {
                if (fileExists(RemoteFileName)) removeFile(RemoteFileName);
                Handle = openFile(RemoteFileName, TextFlag | 0x20, null);
            }
            else
            throw E;
        }
        FUploading = true;
        try
        {
            if ((Handle != null ? Handle.length : 0) != 0)
            {
                FCurrUploadDelta = 0;
                FCurrUploadOffset = 0;
                try
                {
                    FTotalUploadSize = LocalStream.getLength();
                }
                catch (Exception E)
                {
                    if (SBUtils.defaultExceptionHandler(E)) throw E;
                    FTotalUploadSize = - 1;
                }
                Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[BlockSize], false, true);
                Total = 0;
                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                doProgress(FTotalUploadSize, 0, Cancel);
                if (TSBBoolean.assign(Cancel)) throw new EElOperationCancelledError("Synchronous operation has been cancelled");
                do
                {
                    try
                    {
                        Recv = LocalStream.read(Buffer, 0, BlockSize);
                    }
                    catch (Exception E)
                    {
                        if (SBUtils.defaultExceptionHandler(E)) throw E;
                        else Recv = 0;
                    }
                    if (Recv > 0)
                    {
                        write(Handle, Total, Buffer, 0, Recv);
                        Total = Total + Recv;
                        FCurrUploadOffset = FCurrUploadOffset + Recv;
                    }
                    if ((FTotalUploadSize == - 1) && (Recv == 0)) break;
                    if ((FTotalUploadSize >= 0) && (Recv == 0)) break;
                    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                    doProgress(FTotalUploadSize, Total, Cancel);
                    if (TSBBoolean.assign(Cancel)) throw new EElOperationCancelledError("Synchronous operation has been cancelled");
                } while (true);
                if (FASCIIMode) finalizeTextWrite(Handle);
            }
        }
        finally
        {
            FUploading = false;
            // socket state 4 means connected
            if (getActive() && ((!getUseInternalSocket()) || ((getUseInternalSocket()) && (FSocket.getState() == 4)))) closeHandle(Handle);
        }
    }
    finally
    {
        byte[][] bufferRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufferRef, 0);
        byte[][] bufferRefCopy = bufferRef;
        bufferRefCopy[0] = Buffer;
        SBUtils.releaseArray(bufferRefCopy);
        Buffer = bufferRefCopy[0];
    }
}
}

/**
 * Creates one directory; the parent must exist, unlike in createDirectoryPath.
 */
public final void makeDirectory(String Path, TElSftpFileAttributes Attributes) { FSR.waitToWrite();
try
{
    FLastOpTick = (int)SBUtils.getTickCount();
    FSFTPClient.makeDirectorySync(Path, Attributes);
}
finally
{
    FSR.done();
}
}

/**
 * Creates Path and any missing parents, top-down. A trailing '/' is dropped, the parent is created
 * first by recursion, and recursion stops at an empty last component, as for "/" or "": for
 * "/a/b/" with only "/a" present, "/a/b" is made.
 */
public final void createDirectoryPath(String Path) { String WorkPath = "";
Object [] ref = new Object[1];
boolean Exists = false;
if (!SBStrUtils.stringEndsWith(Path, "/")) WorkPath = Path;
else
{
    int pathLength;
    if (Path == null) pathLength = 0;
    else
    pathLength = Path.length();
    WorkPath = SBStrUtils.stringSubstring(Path, 1, pathLength - 1);
}
ref[0] = SBStrUtils.sbExtractFileName(WorkPath);
int nameLength;
if (ref[0] == null) nameLength = 0;
else
nameLength = ((String)ref[0]).length();
if (nameLength != 0)
{
    TElSftpFileAttributes Attrs = new TElSftpFileAttributes();
    try
    {
        try
        {
            Attrs.setIncludedAttributes(0);
            requestAttributes(WorkPath, true, Attrs);
            Exists = true;
        }
        finally
        {
	ref[0] = Attrs;
        SBUtils.freeAndNil(ref);
        Attrs = (TElSftpFileAttributes)ref[0];
        }
    }
    catch (EElSFTPError E)
    {
        // Codes 2 and 10 mean the directory is missing; anything else propagates.
        if ((((EObnoRixError)E).getErrorCode() == 2) || (((EObnoRixError)E).getErrorCode() == 10)) Exists = false;
        else
        throw E;
    }
    if (!Exists)
    {
        createDirectoryPath(SBStrUtils.sbExtractFilePath(WorkPath));
        makeDirectory(WorkPath, null);
    }
}
}

/**
 * Connects and starts SFTP. It needs an SFTP-enabled license and, for the internal socket, an
 * address. Steps: attach the subsystem tunnel, configure and connect the socket with an optional
 * port knock, open SSH and pump until it is active or an error arrives, wait for the SFTP channel,
 * then run the SFTP handshake under FSR. Calling it while active throws.
 */
public final void open() { int errCode = 0;
SBUtils.checkLicenseKey();
if (!SBUtils.getLicense().contains(TSBLicenseType.ltSFTP)) throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
if (!getActive())
{
    if (FUseInternalSocket)
    {
        String address;
        address = FSocket.getAddress();
        int addressLength;
        if (address == null) addressLength = 0;
        else
        addressLength = address.length();
        if (addressLength == 0) throw new EElSimpleSFTPClientError("Address property is not set");
    }
    ((TElCustomSSHTunnel)FCmdTunnel).setTunnelList(null);
    ((TElCustomSSHTunnel)FTunnel).setTunnelList(FTunnelList);
    // The command tunnel was just detached and the subsystem tunnel attached, so SFTP starts on
    // the subsystem tunnel; the fallback attaches the command tunnel again.
    FSFTPClient.setTunnel(FTunnel);
    if (FUseInternalSocket)
    {
        String address;
        address = FSocket.getAddress();
        int addressLength;
        if (address == null) addressLength = 0;
        else
        addressLength = address.length();
            if (addressLength > 0) FDoUseInternalSocket = true;
            else
            FDoUseInternalSocket = false;
    }
    else
    FDoUseInternalSocket = false;
    // Proxy and tunnel settings are copied from this object onto the socket now, so changes after
    // this point apply only to the next connection.
    if (FDoUseInternalSocket)
    {
        try
        {
            FSocket.setUseSocks(getUseSocks());
            FSocket.setSocksAuthentication(getSocksAuthentication());
            FSocket.setSocksPassword(getSocksPassword());
            FSocket.setSocksUserCode(getSocksUserCode());
            FSocket.setSocksPort(getSocksPort());
            FSocket.setSocksResolveAddress(getSocksResolveAddress());
            FSocket.setSocksServer(getSocksServer());
            FSocket.setSocksPort(getSocksPort());
            FSocket.setSocksVersion(getSocksVersion());
            FSocket.setSocksUseIPv6(FSocksUseIPv6);
            FSocket.setUseWebTunneling(getUseWebTunneling());
            FSocket.setWebTunnelAddress(getWebTunnelAddress());
            FSocket.setWebTunnelPort(getWebTunnelPort());
            FSocket.setWebTunnelAuthentication(getWebTunnelAuthentication());
            FSocket.setWebTunnelUserId(getWebTunnelUserId());
            FSocket.setWebTunnelPassword(getWebTunnelPassword());
            FSocket.getWebTunnelRequestHeaders().assign(getWebTunnelRequestHeaders());
            FSocket.setOutgoingLocalBinding(getSocketBinding());
            FProxyResult = 0;
            try
            {
                if (FPortKnock != null)
                {
                    // The flag is set before knocking, so a later close() sends the closing
                    // sequence even if the connect fails.
                    FKnockedToOpen = true;
                    FPortKnock.knock(FSocket.getAddress(), false);
                }
                errCode = FSocket.connect(getSocketTimeout());
                if (errCode != 0) throw new EElSimpleSFTPClientError(errCode, "Connection error (%d)", errCode);
            }
            finally
            {
                // The proxy outcome and web tunnel response are captured whether the connect
                // succeeds or not.
                FProxyResult = FSocket.getProxyResult();
                FWebTunnelResponseHeaders.assign(FSocket.getWebTunnelResponseHeaders());
                FWebTunnelResponseBody = FSocket.getWebTunnelResponseBody();
            }
            FLastOpTick = (int)SBUtils.getTickCount();
        }
        catch (EElSocketError E)
        {
            throw E;
        }
    }
    // Error state and secondary-channel results are reset before the SSH open so stale values
    // cannot end the loops early.
    FErrorCode = 0;
    FSecChannelExitStatus = - 1;
    FSecChannelExitSignal = "";
    FSecChannelExitMessage = "";
    FClient.open();
    // Pumps until SSH is active or doError recorded a code; a false from the caller's hook aborts
    // with an exception.
    while ((!FClient.getActive()) && (FErrorCode == 0))
    {
        if (!doMessageLoop()) throw new EElSimpleSFTPClientError("SFTP Connection closed by user");
    }
    if (FClient.getActive())
    {
        // Then waits for handleSftpOpen or an error, pumping the same way.
        do
        {
            if ((FOpened) || (FErrorCode != 0)) break;
            if (!doMessageLoop()) throw new EElSimpleSFTPClientError("Failed to establish SFTP connection", FErrorCode);
        } while (!FOpened && (FErrorCode == 0));
        if (!FOpened)
        {
            // error 102: the subsystem tunnel could not be opened
            if ((FClient.getActive()) && (FErrorCode == 102) && (doTunnelOpenFailed(FTunnel))) tryOpenSFTPConnectionIndirectly();
        }
        else
        {
            FSR.waitToWrite();
            try
            {
                FSFTPClient.open();
            }
            finally
            {
                FSR.done();
            }
        }
        // Every path that leaves SFTP inactive ends in an exception carrying FErrorCode.
        if (!FSFTPClient.getActive()) throw new EElSimpleSFTPClientError("Failed to establish SFTP connection", FErrorCode);
    }
    if (!FClient.getActive()) throw new EElSimpleSFTPClientError("Connection error (%d)", FErrorCode);
}
else
throw new EElSimpleSFTPClientError("SFTP Connection already established");
}

public final byte[] openDirectory(String Path) { byte[] result = new byte[0];
FSR.waitToWrite();
try
{
    FLastOpTick = (int)SBUtils.getTickCount();
    // Returns the server handle of the directory; callers close it with closeHandle.
    result = FSFTPClient.openDirectorySync(Path);
}
finally
{
    FSR.done();
}
return result;
}

public final byte[] openFile(String Filename, int Modes, TElSftpFileAttributes Attributes) { byte[] result = new byte[0];
FSR.waitToWrite();
try
{
    FLastOpTick = (int)SBUtils.getTickCount();
    result = FSFTPClient.openFileSync(Filename, Modes, Attributes);
}
finally
{
    FSR.done();
}
return result;
}

public final byte[] openFile(String Filename, int Modes, int Access, TElSftpFileAttributes Attributes) { byte[] result = new byte[0];
FSR.waitToWrite();
try
{
    FLastOpTick = (int)SBUtils.getTickCount();
    result = FSFTPClient.openFileSync(Filename, Modes, Access, Attributes);
}
finally
{
    FSR.done();
}
return result;
}

/**
 * openStream calls the SFTP layer directly, without FSR or a tick update.
 */
public final TElSftpStream openStream(String Filename, int Modes) { TElSftpStream result = FSFTPClient.openStream(Filename, Modes);
return result;
}

/**
 * Repeats readDirectorySync until it reports the end; each batch goes to handleDirectoryListing,
 * which appends copies to Listing through FOpParams. The handle stays open for the caller to
 * close.
 */
public final void readDirectory(byte[] Handle, ArrayList Listing) { FSR.waitToWrite();
try
{
    FCurOp = TElSftpOperation.soReadDirectory;
    FOpParams = Listing;
    FLastOpTick = (int)SBUtils.getTickCount();
    while (FSFTPClient.readDirectorySync(Handle))
    {
    }
}
finally
{
    FSR.done();
}
}

/**
 * The single-mask overload passes Mask for both masks.
 */
public final void readDirectory(byte[] Handle, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories) { readDirectory(Handle, Listing, Mask, Mask, CaseSensitive, IncludeFiles, IncludeDirectories);
}

/**
 * Filters the entries of an open directory into Listing. An entry is kept when its kind is
 * included and its name matches Mask under the same "expr:" and "|" rules as
 * getFilenamesMatchingTheMask; the rest are freed.
 */
public final void readDirectory(byte[] Handle, ArrayList Listing, String Mask, String DirectoryMask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories) { String RegexValue = "";
String ExprValue = "";
ArrayList Lst = null;
int forLoopCounter = 0;
int maskLoopCounter = 0;
int I = 0;
int J = 0;
TElSftpFileInfo Info = null;
boolean MaskMatched = false;
TElStringList MaskList = null;
TElStringTokenizer Tokenizer = null;
TElBuiltinExpressionEvaluator Evaluator = null;
Object[] ref = new Object[1];
Evaluator = null;
if (SBStrUtils.stringStartsWith(Mask, "expr:", true))
{
    int maskLength;
    if (Mask == null) maskLength = 0;
    else
    maskLength = Mask.length();
    ExprValue = SBStrUtils.stringSubstring(Mask, 6, maskLength - 5);
    Evaluator = new TElBuiltinExpressionEvaluator();
    Evaluator.setExpression(ExprValue);
}
else
{
if (SBStrUtils.stringStartsWith(Mask, "regex:", true)) throw new EElSimpleSFTPClientError("Regular expressions in masks are not supported in this version of compiler / platform");
else
{
RegexValue = "";
Tokenizer = new TElStringTokenizer();
Tokenizer.setDelimiters("|");
Tokenizer.setSourceString(Mask);
MaskList = Tokenizer.getAll();
}
}
try
{
    Lst = new ArrayList();
    try
    {
        readDirectory(Handle, Lst);
        forLoopCounter = Lst.getCount() - 1;
        I = 0;
        if (forLoopCounter >= 0)
        {
            for (I = 0; I <= forLoopCounter; I++)
            {
                Info = (TElSftpFileInfo)Lst.getItem(I);
                // An entry of an excluded kind counts as unmatched and is freed.
                if ((((!Info.getAttributes().getDirectory()) && (IncludeFiles))) || ((Info.getAttributes().getDirectory()) && (IncludeDirectories)))
                {
                    if (!SBStrUtils.stringIsEmpty(ExprValue))
                    {
                        Evaluator.getVariables().clear();
                        Evaluator.getVariables().add("CurrentTime", (Object)SBUtils.utcNow());
                        Evaluator.getVariables().add("FileName", (Object)Info.getName());
                        if (Info.getAttributes().isAttributeIncluded(1)) Evaluator.getVariables().add("FileSize", (Object)Integer.valueOf((int)Info.getAttributes().getSize()));
                        if (Info.getAttributes().isAttributeIncluded(256)) Evaluator.getVariables().add("FileCTime", (Object)Info.getAttributes().getCTime());
                        if (Info.getAttributes().isAttributeIncluded(128)) Evaluator.getVariables().add("FileMTime", (Object)Info.getAttributes().getMTime());
                        MaskMatched = (Boolean)Evaluator.getResultValue();
                    }
                    else
                    {
                        if (!SBStrUtils.stringIsEmpty(RegexValue)) MaskMatched = false;
                        else
                        {
                            MaskMatched = false;
                            maskLoopCounter = MaskList.getCount() - 1;
                            J = 0;
                            if (maskLoopCounter >= 0)
                            {
                                for (J = 0; J <= maskLoopCounter; J++)
                                {
                                    if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(J), CaseSensitive))
                                    {
                                        MaskMatched = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                MaskMatched = false;
                // Matched entries are moved to Listing, which the caller then owns.
                if (!MaskMatched)
                {
                    ref[0] = Info;
                    SBUtils.freeAndNil(ref);
                    Info = (TElSftpFileInfo)ref[0];
                }
                else
                Listing.add(Info);
            }
        }
    }
    finally
    {
        ref[0] = Lst;
        SBUtils.freeAndNil(ref);
        Lst = (ArrayList)ref[0];
    }
}
finally
{
    ref[0] = Evaluator;
    SBUtils.freeAndNil(ref);
    Evaluator = (TElBuiltinExpressionEvaluator)ref[0];
    ref[0] = Tokenizer;
    SBUtils.freeAndNil(ref);
    Tokenizer = (TElStringTokenizer)ref[0];
    ref[0] = MaskList;
    SBUtils.freeAndNil(ref);
    MaskList = (TElStringList)ref[0];
    String[] exprHolder = new String[1];
    system.fpc_initialize_array_unicodestring(exprHolder, 0);
    String[] exprHolderCopy = exprHolder;
    exprHolderCopy[0] = ExprValue;
    SBUtils.releaseString(exprHolderCopy);
    ExprValue = exprHolderCopy[0];
    String[] regexHolder = new String[1];
    system.fpc_initialize_array_unicodestring(regexHolder, 0);
    String[] regexHolderCopy = regexHolder;
    regexHolderCopy[0] = RegexValue;
    SBUtils.releaseString(regexHolderCopy);
    RegexValue = regexHolderCopy[0];
}
}

	/**
	 * Recursive filtered read: each subdirectory other than "." and ".." is opened and searched
	 * before the entry itself is filtered, and each kept entry gets Path set to its directory with
	 * a trailing '/'.
	 */
	public final void readDirectory(byte[] Handle, ArrayList Listing, String Mask, String DirectoryMask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories, boolean Recursive, String Path) {
		String RegexValue = "";
		String ExprValue = "";

		byte[] AHandle = null;
		String SubPath = "";
		ArrayList Lst = null;
		int I = 0;
		int J = 0;

		TElSftpFileInfo Info = null;
		boolean MaskMatched = false;
		TElStringList MaskList = null;
		TElStringTokenizer Tokenizer = null;
		TElBuiltinExpressionEvaluator Evaluator = null;
		Evaluator = null;
		if (SBStrUtils.stringStartsWith(Mask, "expr:", true)) {
			// the text after the "expr:" prefix is evaluated as an expression for each entry
			ExprValue = SBStrUtils.stringSubstring(Mask, 6, ((Mask == null) ? 0 : Mask.length()) - 5);
			Evaluator = new TElBuiltinExpressionEvaluator();
			Evaluator.setExpression(ExprValue);
		} else if (SBStrUtils.stringStartsWith(Mask, "regex:", true)) {
			throw new EElSimpleSFTPClientError("Regular expressions in masks are not supported in this version of compiler / platform");
		} else {
			RegexValue = "";
			Tokenizer = new TElStringTokenizer();
			Tokenizer.setDelimiters("|");
			Tokenizer.setSourceString(Mask);
			MaskList = Tokenizer.getAll();
		}

		try {
			Lst = new ArrayList();
			try {
				readDirectory(Handle, Lst);
				int count = Lst.getCount() - 1;
				if (count >= 0) {
					for (int index = 0; index <= count; ++index) {
						I = index;
						Info = (TElSftpFileInfo) Lst.getItem(I);
						if (Recursive) {
							if ((Info.getAttributes().getDirectory()) && (system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0) && (system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0)) {
								// "/" and "x" give "/x"; "/data" and "x" give "/data/x". The child
								// handle is closed in the finally even if the nested read fails.
								if (system.fpc_unicodestr_compare_equal(Path, "/") == 0) {
									String[] subPathBuf = new String[1];
									system.fpc_initialize_array_unicodestring(subPathBuf, 0);
									subPathBuf[0] = SubPath;
									system.fpc_unicodestr_concat(subPathBuf, Path, Info.getName());
									SubPath = subPathBuf[0];
								} else {
									String[] subPathBuf = new String[1];
									system.fpc_initialize_array_unicodestring(subPathBuf, 0);
									subPathBuf[0] = SubPath;
									String[] parts = new String[3];
									system.fpc_initialize_array_unicodestring(parts, 0);
									parts[0] = Path;
									parts[1] = "/";
									parts[2] = Info.getName();
									system.fpc_unicodestr_concat_multi(subPathBuf, parts);
									SubPath = subPathBuf[0];
								}

								AHandle = openDirectory(SubPath);
								try {
									readDirectory(AHandle, Listing, Mask, DirectoryMask, CaseSensitive, IncludeFiles, IncludeDirectories, Recursive, SubPath);
								} finally {
									closeHandle(AHandle);
								}

							}

						}

						if ((!Info.getAttributes().getDirectory()) && (IncludeFiles) || (Info.getAttributes().getDirectory()) && (IncludeDirectories)) {
							if (!SBStrUtils.stringIsEmpty(ExprValue)) {
								Evaluator.getVariables().clear();
								Evaluator.getVariables().add("CurrentTime", (Object) SBUtils.utcNow());
								Evaluator.getVariables().add("FileName", (Object) Info.getName());
								if (Info.getAttributes().isAttributeIncluded(1)) {
									Evaluator.getVariables().add("FileSize", (Object) Integer.valueOf((int) Info.getAttributes().getSize()));
								}

								if (Info.getAttributes().isAttributeIncluded(256)) {
									Evaluator.getVariables().add("FileCTime", (Object) Info.getAttributes().getCTime());
								}

								if (Info.getAttributes().isAttributeIncluded(128)) {
									Evaluator.getVariables().add("FileMTime", (Object) Info.getAttributes().getMTime());
								}

								MaskMatched = (Boolean) Evaluator.getResultValue();
							} else if (!SBStrUtils.stringIsEmpty(RegexValue)) {
								MaskMatched = false;
							} else {
								MaskMatched = false;
								int maskCount = MaskList.getCount() - 1;
								if (maskCount >= 0) {
									for (int maskIndex = 0; maskIndex <= maskCount; ++maskIndex) {
										J = maskIndex;
										if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(J), CaseSensitive)) {
											MaskMatched = true;
											break;
										}

									}

								}

							}

						} else {
							MaskMatched = false;
						}

						if (!MaskMatched) {
							Object[] infoRef = new Object[1];
							infoRef[0] = Info;
							SBUtils.freeAndNil(infoRef);
							Info = (TElSftpFileInfo) infoRef[0];
						} else {
							// Path "/" is kept as it is; any other gets a '/' appended, so entries
							// found in "/data" carry "/data/".
							Info.setPath(Path);
							if (system.fpc_unicodestr_compare_equal(Path, "/") != 0) {
								String pathWithSlash = "";
								String[] pathBuf = new String[1];
								system.fpc_initialize_array_unicodestring(pathBuf, 0);
								pathBuf[0] = pathWithSlash;
								system.fpc_unicodestr_concat(pathBuf, Info.getPath(), "/");
								Info.setPath(pathBuf[0]);
							}

							Listing.add(Info);
						}

					}

				}

			} finally {
				Object[] lstRef = new Object[1];
				lstRef[0] = Lst;
				SBUtils.freeAndNil(lstRef);
				Lst = (ArrayList) lstRef[0];
			}

		} finally {
			Object[] evaluatorRef = new Object[1];
			evaluatorRef[0] = Evaluator;
			SBUtils.freeAndNil(evaluatorRef);
			Evaluator = (TElBuiltinExpressionEvaluator) evaluatorRef[0];
			Object[] tokenizerRef = new Object[1];
			tokenizerRef[0] = Tokenizer;
			SBUtils.freeAndNil(tokenizerRef);
			Tokenizer = (TElStringTokenizer) tokenizerRef[0];
			Object[] maskListRef = new Object[1];
			maskListRef[0] = MaskList;
			SBUtils.freeAndNil(maskListRef);
			MaskList = (TElStringList) maskListRef[0];
			String[] exprRef = new String[1];
			system.fpc_initialize_array_unicodestring(exprRef, 0);
			exprRef[0] = ExprValue;
			SBUtils.releaseString(exprRef);
			ExprValue = exprRef[0];
			String[] regexRef = new String[1];
			system.fpc_initialize_array_unicodestring(regexRef, 0);
			regexRef[0] = RegexValue;
			SBUtils.releaseString(regexRef);
			RegexValue = regexRef[0];
		}

	}

	/**
	 * Opens Path, reads every entry into Listing and closes the handle even if reading fails.
	 */
	public final void listDirectory(String Path, ArrayList Listing) {
		try {
			byte[] AHandle = null;

			if (Listing != null) {
				AHandle = openDirectory(Path);
				try {
					readDirectory(AHandle, Listing);
				} finally {
					closeHandle(AHandle);
				}

			} else {
				throw new Exception("Listing argument shouldn't be equal to null");
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}

	}

	/**
	 * Recursive listing: every entry except "." and ".." is added with its directory path set, and
	 * each subdirectory is listed after being added. In non-recursive mode the raw entries go to
	 * Listing unchanged.
	 */
	public final void listDirectory(String Path, ArrayList Listing, boolean Recursive) {
		try {
			String SubPath = "";

			byte[] AHandle = new byte[0];
			int I = 0;
			ArrayList Lst = null;
			TElSftpFileInfo Info = null;

			// A null Listing is rejected before any handle is opened. Checked exceptions leave
			// through rethrow.
			if (Listing != null) {
				try {
					AHandle = openDirectory(Path);
					if (!Recursive) {
						readDirectory(AHandle, Listing);
					} else {
						Lst = new ArrayList();
						try {
							readDirectory(AHandle, Lst);
							int count = Lst.getCount() - 1;
							if (count >= 0) {
								for (int index = 0; index <= count; ++index) {
									I = index;
									Info = (TElSftpFileInfo) Lst.getItem(I);
									if ((system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0) && (system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0)) {
										if (!Info.getAttributes().getDirectory()) {
											Info.setPath(Path);
											if (system.fpc_unicodestr_compare_equal(Path, "/") != 0) {
												String pathWithSlash = "";
												String[] pathBuf = new String[1];
												system.fpc_initialize_array_unicodestring(pathBuf, 0);
												pathBuf[0] = pathWithSlash;
												system.fpc_unicodestr_concat(pathBuf, Info.getPath(), "/");
												Info.setPath(pathBuf[0]);
											}

											Listing.add(Info);
										} else {
											Info.setPath(Path);
											if (system.fpc_unicodestr_compare_equal(Path, "/") != 0) {
												String pathWithSlash = "";
												String[] pathBuf = new String[1];
												system.fpc_initialize_array_unicodestring(pathBuf, 0);
												pathBuf[0] = pathWithSlash;
												system.fpc_unicodestr_concat(pathBuf, Info.getPath(), "/");
												Info.setPath(pathBuf[0]);
											}

											Listing.add(Info);
											if (system.fpc_unicodestr_compare_equal(Path, "/") == 0) {
												String[] subPathBuf = new String[1];
												system.fpc_initialize_array_unicodestring(subPathBuf, 0);
												subPathBuf[0] = SubPath;
												system.fpc_unicodestr_concat(subPathBuf, Path, Info.getName());
												SubPath = subPathBuf[0];
											} else {
												String[] subPathBuf = new String[1];
												system.fpc_initialize_array_unicodestring(subPathBuf, 0);
												subPathBuf[0] = SubPath;
												String[] parts = new String[3];
												system.fpc_initialize_array_unicodestring(parts, 0);
												parts[0] = Path;
												parts[1] = "/";
												parts[2] = Info.getName();
												system.fpc_unicodestr_concat_multi(subPathBuf, parts);
												SubPath = subPathBuf[0];
											}

											listDirectory(SubPath, Listing, true);
										}

									}

								}

							}

						} finally {
							Object[] lstRef = new Object[1];
							lstRef[0] = Lst;
							SBUtils.freeAndNil(lstRef);
							Lst = (ArrayList) lstRef[0];
						}

					}

				} finally {
					// The handle is closed on every exit.
					closeHandle(AHandle);
				}

			} else {
				throw new Exception("Listing argument shouldn't be equal to null");
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}

	}

	/**
	 * Masked listing of one directory, closing the handle even if the filter fails.
	 */
	public final void listDirectory(String Path, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories) {
		try {
			byte[] AHandle = null;

			if (Listing != null) {
				AHandle = openDirectory(Path);
				try {
					readDirectory(AHandle, Listing, Mask, CaseSensitive, IncludeFiles, IncludeDirectories);
				} finally {
					closeHandle(AHandle);
				}

			} else {
				throw new Exception("Listing argument shouldn't be equal to null");
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}

	}

	/**
	 * Path is passed both as the directory to open and as the path stamped on the kept entries.
	 */
	public final void listDirectory(String Path, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories, boolean Recursive) {
		try {
			byte[] AHandle = null;

			if (Listing != null) {
				AHandle = openDirectory(Path);
				try {
					readDirectory(AHandle, Listing, Mask, Mask, CaseSensitive, IncludeFiles, IncludeDirectories, Recursive, Path);
				} finally {
					closeHandle(AHandle);
				}

			} else {
				throw new Exception("Listing argument shouldn't be equal to null");
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}

	}

	/**
	 * The link target arrives in Info through FOpParams while the call runs.
	 */
	public final void readSymLink(String Path, TElSftpFileInfo Info) {
		FSR.waitToWrite();
		try {
			FCurOp = TElSftpOperation.soReadSymLink;
			FOpParams = Info;
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.readSymLinkSync(Path);
		} finally {
			FSR.done();
		}

	}

	/**
	 * Buffer[0] is the destination; the result is the number of bytes the SFTP layer reports as
	 * read.
	 */
	public final int read(byte[] Handle, long Offset, byte[][] Buffer, int Length) {
		int result = 0;
		FSR.waitToWrite();
		try {
			FCurOp = TElSftpOperation.soRead;
			FLastOpTick = (int)SBUtils.getTickCount();
			result = FSFTPClient.readSync(Handle, Offset, Buffer[0], 0, Length);
		} finally {
			FSR.done();
		}

		return result;
	}

	public final int read(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Count) {
		int result = 0;
		FSR.waitToWrite();
		try {
			FCurOp = TElSftpOperation.soRead;
			FLastOpTick = (int)SBUtils.getTickCount();
			result = FSFTPClient.readSync(Handle, Offset, Buffer, StartIndex, Count);
		} finally {
			FSR.done();
		}

		return result;
	}

	public final void removeDirectory(String Path) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.removeDirectorySync(Path);
		} finally {
			FSR.done();
		}

	}

	/**
	 * An empty path does nothing. Recursively, the path gets a trailing '/', every file in the
	 * tree is deleted with mask "*" (case-insensitive), and the directories are then removed
	 * bottom-up by removeDirectorySubtree.
	 */
	public final void removeDirectory(String Path, boolean Recursive) {
		String PathName = "";

		if (((Path == null) ? 0 : Path.length()) != 0) {
			if (!Recursive) {
				removeDirectory(Path);
			} else {
				if (Path.charAt(Path.length() - 1) != '/') {
					String[] pathBuf = new String[1];
					system.fpc_initialize_array_unicodestring(pathBuf, 0);
					pathBuf[0] = PathName;
					system.fpc_unicodestr_concat(pathBuf, Path, "/");
					PathName = pathBuf[0];
				} else {
					PathName = Path;
				}

				removeFiles(PathName, "*", false, true);
				removeDirectorySubtree(PathName);
			}

		}

	}

	public final void removeFile(String Filename) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.removeFileSync(Filename);
		} finally {
			FSR.done();
		}

	}

	/**
	 * Matching names are collected first, each listing taking FSR per request, then removed in one
	 * removeFilesSync call under FSR. An empty Path does nothing.
	 */
	public final void removeFiles(String Path, String Mask, boolean CaseSensitive, boolean Recursive) {
		TElStringList FileList = null;

		if (((Path == null) ? 0 : Path.length()) != 0) {
			FileList = new TElStringList();
			try {
				getFilenamesMatchingTheMask(Path, Mask, CaseSensitive, Recursive, FileList);
				FSR.waitToWrite();
				try {
					FLastOpTick = (int)SBUtils.getTickCount();
					FSFTPClient.removeFilesSync(FileList);
				} finally {
					FSR.done();
				}

			} finally {
				Object[] fileListRef = new Object[1];
				fileListRef[0] = FileList;
				SBUtils.freeAndNil(fileListRef);
				FileList = (TElStringList) fileListRef[0];
			}

		}

	}

	public final void removeFiles(TElStringList List) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.removeFilesSync(List);
		} finally {
			FSR.done();
		}

	}

	public final void removeFiles(String[] List) {
		// The array is copied and wrapped in a list for the list overload.
		String[] listCopy = new String[(List == null) ? 0 : List.length];
		system.fpc_initialize_array_unicodestring(listCopy, 0);
		system.fpc_copy_shallow_array(List, listCopy, -1, -1);
		List = listCopy;
		int I = 0;
		TElStringList Lst = null;
		Lst = new TElStringList();
		try {
			int count = ((List == null) ? 0 : List.length) - 1;
			if (count >= 0) {
				for (int index = 0; index <= count; ++index) {
					I = index;
					Lst.add(List[I]);
				}

			}

			removeFiles(Lst);
		} finally {
			Object[] lstRef = new Object[1];
			lstRef[0] = Lst;
			SBUtils.freeAndNil(lstRef);
			Lst = (TElStringList) lstRef[0];
		}

	}

	public final void renameFile(String OldPath, String NewPath) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.renameFileSync(OldPath, NewPath);
		} finally {
			FSR.done();
		}

	}

	/**
	 * The result is read from FOpStrParams after FSR is released.
	 */
	public final String requestAbsolutePath(String Path) {
		String result = "";
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FCurOp = TElSftpOperation.soRequestAbsolutePath;
			FSFTPClient.requestAbsolutePathSync(Path);
		} finally {
			FSR.done();
		}

		result = FOpStrParams;
		return result;
	}

	public final String requestAbsolutePathEx(String Path, TSBSftpRealpathControl Control, TElStringList ComposePath) {
		String result = "";
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FCurOp = TElSftpOperation.soRequestAbsolutePath;
			FSFTPClient.requestAbsolutePathExSync(Path, Control, ComposePath);
		} finally {
			FSR.done();
		}

		result = FOpStrParams;
		return result;
	}

	public final void requestAttributes(String Path, boolean FollowSymLinks, TElSftpFileAttributes Attributes) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FCurOp = TElSftpOperation.soRequestAttributes;
			// FOpParams is set to Attributes before the call so handleAttributes can fill it.
			FOpParams = Attributes;
			FSFTPClient.requestAttributesSync(Path, FollowSymLinks);
		} finally {
			FSR.done();
		}

	}

	public final void requestAttributes(byte[] Handle, TElSftpFileAttributes Attributes) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FCurOp = TElSftpOperation.soRequestAttributes;
			FOpParams = Attributes;
			FSFTPClient.requestAttributesSync(Handle);
		} finally {
			FSR.done();
		}

	}


    public final void setAttributes(String Path, TElSftpFileAttributes Attributes) {
        FSR.waitToWrite();
        try {
            FLastOpTick = (int)(SBUtils.getTickCount());
            FSFTPClient.setAttributesSync(Path, Attributes);
        }
        finally {
            FSR.done();
        }

    }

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
     * Sends Buffer in 128 KiB requests at increasing offsets, each under its own FSR hold, so
     * keep-alives and other callers can run between chunks; 300 KiB goes as 128, 128 and 44 KiB.
     * FCurrUploadDelta tracks the bytes sent in this call for progress.
     */
    public final void write(byte[] Handle, long Offset, byte[] Buffer) {
        int ChunkSize = 0;
        int BlockSize = 0;
        int BufOffset = 0;
        int BufSize = 0;
        byte[] TmpBuf = new byte[0];

        BlockSize = 128 * 1024;
        FCurrUploadDelta = 0;
        BufOffset = 0;
        BufSize = (Buffer != null ? Buffer.length : 0);

        try {

            while (BufSize > BufOffset) {
                ChunkSize = SBUtils.min(BufSize - BufOffset, BlockSize);
                // Each chunk is copied into its own array because writeSync takes a whole array.
                TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[ChunkSize], false, true);
                SBUtils.sbMove(Buffer, BufOffset, TmpBuf, 0, ChunkSize);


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
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = TmpBuf;
            SBUtils.releaseArray(holder);
            TmpBuf = holder[0];
        }

    }

    /**
     * Same as above but starting at Buffer[StartIndex] for Count bytes; a Count of 0 sends
     * nothing.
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
                ChunkSize = SBUtils.min(Count, BlockSize);
                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[ChunkSize], false, true);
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
        // Passes straight through, without FSR or a tick update.
        FSFTPClient.finalizeTextWriteSync(Handle);
    }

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
     * Starts a key re-exchange and pumps until doCiphersNegotiated sets FRenegDone or an error
     * arrives; an error ends the wait without an exception, leaving the code in FErrorCode.
     */
    public final void renegotiateCiphers() {
        if (!getActive()) {
            throw new EElSimpleSFTPClientError("Connection not present");
        }
        FErrorCode = 0;
        FRenegDone = false;

        FClient.renegotiateCiphers();

        while (true) {
            if (FRenegDone || FErrorCode != 0) {
                break;
            }
            else if (!doMessageLoop()) {
                throw new EElSimpleSFTPClientError("SFTP Connection closed by user");
            }
        }

    }

    /**
     * Stderr is merged into stdout, and the separate stderr buffer is released.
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
     * The caller chooses redirection, but the separate stderr buffer is released either way.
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
     * Stderr is returned in StdErrData[0] and never merged into stdout.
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

    public final short getCompressionAlgorithmClientToServer() {
        int i = 0;
        // Public names for the protected algorithm getters above.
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
        // Settings wrapper around FSocket, created in the constructor.
        result = FSocketSettings;
        return result;
    }

    public TSBSftpExtendedAttribute[] getSFTPExt() {
        TSBSftpExtendedAttribute[] result = new TSBSftpExtendedAttribute[0];
        result = FSFTPExt;
        return result;
    }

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

    public TSSHAuthenticationFailedEvent getOnAuthenticationFailed() {
        // Event getters return a copy of the stored handler and setters copy the given one in, so
        // later changes to either object do not affect the other; the pairs below all work this
        // way.
        TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
        ((FpcBaseProcVarType)FOnAuthenticationFailed).fpcDeepCopy(result);
        return result;
    }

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

public TSSHPrivateKeyNeededEvent getOnPrivateKeyNeeded() {
    TSSHPrivateKeyNeededEvent result = new TSSHPrivateKeyNeededEvent();
    ((FpcBaseProcVarType)FOnPrivateKeyNeeded).fpcDeepCopy(result);
    return result;
}
public void setOnPrivateKeyNeeded(TSSHPrivateKeyNeededEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnPrivateKeyNeeded);
}
public TSSHAuthenticationStartEvent getOnAuthenticationStart() {
    TSSHAuthenticationStartEvent result = new TSSHAuthenticationStartEvent();
    ((FpcBaseProcVarType)FOnAuthenticationStart).fpcDeepCopy(result);
    return result;
}
public void setOnAuthenticationStart(TSSHAuthenticationStartEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnAuthenticationStart);
}
public TSSHAuthenticationAttemptEvent getOnAuthenticationAttempt() {
    TSSHAuthenticationAttemptEvent result = new TSSHAuthenticationAttemptEvent();
    ((FpcBaseProcVarType)FOnAuthenticationAttempt).fpcDeepCopy(result);
    return result;
}
public void setOnAuthenticationAttempt(TSSHAuthenticationAttemptEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnAuthenticationAttempt);
}
public TSBSftpMessageLoopEvent getMessageLoop() {
    // Copies like the event pairs; a hook set here is called by doMessageLoop after every pump.
    TSBSftpMessageLoopEvent result = new TSBSftpMessageLoopEvent();
    ((FpcBaseProcVarType)FMessageLoop).fpcDeepCopy(result);
    return result;
}
public void setMessageLoop(TSBSftpMessageLoopEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FMessageLoop);
}
public TSBSftpTunnelOpenFailedEvent getOnTunnelOpenFailed() {
    TSBSftpTunnelOpenFailedEvent result = new TSBSftpTunnelOpenFailedEvent();
    ((FpcBaseProcVarType)FOnTunnelOpenFailed).fpcDeepCopy(result);
    return result;
}
public void setOnTunnelOpenFailed(TSBSftpTunnelOpenFailedEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnTunnelOpenFailed);
}
public TSBSftpSecondaryChannelEvent getOnSecondaryChannelPrepared() {
    TSBSftpSecondaryChannelEvent result = new TSBSftpSecondaryChannelEvent();
    ((FpcBaseProcVarType)FOnSecondaryChannelPrepared).fpcDeepCopy(result);
    return result;
}
public void setOnSecondaryChannelPrepared(TSBSftpSecondaryChannelEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnSecondaryChannelPrepared);
}
public TSBSftpSecondaryChannelEvent getOnSecondaryChannelOpen() {
    TSBSftpSecondaryChannelEvent result = new TSBSftpSecondaryChannelEvent();
    ((FpcBaseProcVarType)FOnSecondaryChannelOpen).fpcDeepCopy(result);
    return result;
}
public void setOnSecondaryChannelOpen(TSBSftpSecondaryChannelEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnSecondaryChannelOpen);
}
public TSBSftpSecondaryChannelErrorEvent getOnSecondaryChannelError() {
    TSBSftpSecondaryChannelErrorEvent result = new TSBSftpSecondaryChannelErrorEvent();
    ((FpcBaseProcVarType)FOnSecondaryChannelError).fpcDeepCopy(result);
    return result;
}
public void setOnSecondaryChannelError(TSBSftpSecondaryChannelErrorEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnSecondaryChannelError);
}
public TSBSftpFileNameChangeNeededEvent getOnFileNameChangeNeeded() {
    TSBSftpFileNameChangeNeededEvent result = new TSBSftpFileNameChangeNeededEvent();
    ((FpcBaseProcVarType)FOnFileNameChangeNeeded).fpcDeepCopy(result);
    return result;
}
public void setOnFileNameChangeNeeded(TSBSftpFileNameChangeNeededEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnFileNameChangeNeeded);
}
public TSSHKexInitReceivedEvent getOnKexInitReceived() {
    TSSHKexInitReceivedEvent result = new TSSHKexInitReceivedEvent();
    ((FpcBaseProcVarType)FOnKexInitReceived).fpcDeepCopy(result);
    return result;
}
public void setOnKexInitReceived(TSSHKexInitReceivedEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnKexInitReceived);
}
public TSBDNSKeyNeededEvent getOnDNSKeyNeeded() {
    TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent();
    ((FpcBaseProcVarType)FOnDNSKeyNeeded).fpcDeepCopy(result);
    return result;
}
public void setOnDNSKeyNeeded(TSBDNSKeyNeededEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnDNSKeyNeeded);
}
public TSBDNSKeyValidateEvent getOnDNSKeyValidate() {
    TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent();
    ((FpcBaseProcVarType)FOnDNSKeyValidate).fpcDeepCopy(result);
    return result;
}
public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnDNSKeyValidate);
}
public TSBDNSResolveEvent getOnDNSResolve() {
    TSBDNSResolveEvent result = new TSBDNSResolveEvent();
    ((FpcBaseProcVarType)FOnDNSResolve).fpcDeepCopy(result);
    return result;
}
public void setOnDNSResolve(TSBDNSResolveEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnDNSResolve);
}
public final void setPort(int Value) {
    // Changing the port while connected throws, as setPortValue checks.
    setPortValue(Value);
}
public int getSocketTimeout() {
    int result = 0;
    result = FSocketTimeout;
    return result;
}
public int getSocksAuthentication() {
    int result = 0;
    result = FSocksAuthentication;
    return result;
}
public void setSocksAuthentication(int value) {
    FSocksAuthentication = value;
}
public String getSocksPassword() {
    String result = "";
    result = FSocksPassword;
    return result;
}
public void setSocksPassword(String value) {
    FSocksPassword = value;
}
public int getSocksPort() {
    int result = 0;
    result = FSocksPort;
    return result;
}
public void setSocksPort(int value) {
    FSocksPort = value;
}
public boolean getSocksResolveAddress() {
    boolean result = false;
    result = FSocksResolveAddress;
    return result;
}
public void setSocksResolveAddress(boolean value) {
    FSocksResolveAddress = value;
}
public String getSocksServer() {
    String result = "";
    result = FSocksServer;
    return result;
}
public void setSocksServer(String value) {
    FSocksServer = value;
}
public String getSocksUserCode() {
    String result = "";
    result = FSocksUserCode;
    return result;
}
public void setSocksUserCode(String value) {
    FSocksUserCode = value;
}
public int getSocksVersion() {
    int result = 0;
    result = FSocksVersion;
    return result;
}
public void setSocksVersion(int value) {
    FSocksVersion = value;
}
public boolean getUseInternalSocket() {
    boolean result = false;
    result = FUseInternalSocket;
    return result;
}
public boolean getSocksUseIPv6() {
    boolean result = false;
    result = FSocksUseIPv6;
    return result;
}
public void setSocksUseIPv6(boolean value) {
    FSocksUseIPv6 = value;
}
public boolean getUseSocks() {
    boolean result = false;
    result = FUseSocks;
    return result;
}
public boolean getUseWebTunneling() {
    boolean result = false;
    result = FUseWebTunneling;
    return result;
}
public String getWebTunnelAddress() {
    String result = "";
    result = FWebTunnelAddress;
    return result;
}
public void setWebTunnelAddress(String value) {
    FWebTunnelAddress = value;
}
public int getWebTunnelAuthentication() {
    int result = 0;
    result = FWebTunnelAuthentication;
    return result;
}
public void setWebTunnelAuthentication(int value) {
    FWebTunnelAuthentication = value;
}
public String getWebTunnelPassword() {
    String result = "";
    result = FWebTunnelPassword;
    return result;
}
public void setWebTunnelPassword(String value) {
    FWebTunnelPassword = value;
}
public int getWebTunnelPort() {
    int result = 0;
    result = FWebTunnelPort;
    return result;
}
public void setWebTunnelPort(int value) {
    FWebTunnelPort = value;
}
public String getWebTunnelUserId() {
    String result = "";
    result = FWebTunnelUserId;
    return result;
}
public void setWebTunnelUserId(String value) {
    FWebTunnelUserId = value;
}
public TElStringList getWebTunnelRequestHeaders() {
    TElStringList result = null;
    result = FWebTunnelRequestHeaders;
    return result;
}
public TElStringList getWebTunnelResponseHeaders() {
    TElStringList result = null;
    result = FWebTunnelResponseHeaders;
    return result;
}
public String getWebTunnelResponseBody() {
    String result = "";
    result = FWebTunnelResponseBody;
    return result;
}
public int getIncomingSpeedLimit() {
    int result = 0;
    result = FIncomingSpeedLimit;
    return result;
}
public int getOutgoingSpeedLimit() {
    int result = 0;
    result = FOutgoingSpeedLimit;
    return result;
}
public TElClientSocketBinding getSocketBinding() {
    TElClientSocketBinding result = null;
    result = FSocketBinding;
    return result;
}
public long getKeepAlivePeriod() {
    long result = 0;
    result = FKeepAlive;
    return result;
}
public final void setKeepAlivePeriod(long TimeOut) {
    // Restarts or stops the keep-alive timer through setKeepAliveTimeOut.
    setKeepAliveTimeOut(TimeOut);
}
public final boolean getThreadSafe() {
    boolean result = false;
    result = fGetThreadSafe();
    return result;
}
public final void setThreadSafe(boolean Value) {
    // Switches FSR's locking for every single-request method.
    fSetThreadSafe(Value);
}
public boolean getAdjustFileTimes() {
    boolean result = false;
    result = FAdjustFileTimes;
    return result;
}
public void setAdjustFileTimes(boolean value) {
    FAdjustFileTimes = value;
}
public boolean getPreserveExistingFileTimes() {
    boolean result = false;
    result = FPreserveExistingFileTimes;
    return result;
}
public void setPreserveExistingFileTimes(boolean value) {
    FPreserveExistingFileTimes = value;
}
public boolean getUseTruncateFlagOnUpload() {
    boolean result = false;
    result = FUseTruncateFlagOnUpload;
    return result;
}
public void setUseTruncateFlagOnUpload(boolean value) {
    FUseTruncateFlagOnUpload = value;
}
public boolean getTreatZeroSizeAsUndefined() {
    boolean result = false;
    result = FTreatZeroSizeAsUndefined;
    return result;
}
public void setTreatZeroSizeAsUndefined(boolean value) {
    FTreatZeroSizeAsUndefined = value;
}
public TElStringList getSFTPServerExecutableLocations() {
    TElStringList result = null;
    result = FSFTPServerExecutableLocations;
    return result;
}
public int getCommandTimeout() {
    int result = 0;
    result = FCommandTimeout;
    return result;
}
public void setCommandTimeout(int value) {
    FCommandTimeout = value;
}
/**
 * Casts the throwable to the inferred type T and throws it, so a checked exception can propagate
 * without a throws clause. The method never returns normally. The RuntimeException return type
 * only lets a caller write "throw rethrow(e)" to satisfy the compiler's flow analysis.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
}
}
