package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElSocketError;
import ObnoRix.Base.ManualResetEvent;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElTimer;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpFileOperationEvent;
import ObnoRix.SFTPCommon.TElSftpFileOperationResultEvent;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TSBSftpBlockTransferPreparedEvent;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SFTPCommon.TSBSftpFileNameChangeNeededEvent;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelEvent;
import ObnoRix.SFTPCommon.TSBSftpTunnelOpenFailedEvent;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import ObnoRix.SSHCommon.TSSHAuthenticationAttemptEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationKeyboardEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationStartEvent;
import ObnoRix.SSHCommon.TSSHBannerEvent;
import ObnoRix.SSHCommon.TSSHCloseConnectionEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHCommon.TSSHPasswordChangeRequestEvent;
import ObnoRix.SSHCommon.TSSHPrivateKeyNeededEvent;
import ObnoRix.SSHCommon.TSSHReceiveEvent;
import ObnoRix.SSHCommon.TSSHSendEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Blocking SFTP client that wraps TElSSHClient and TElSftpClient. It can use its own socket
 * (FDoUseInternalSocket) or route traffic through the OnSend and OnReceive events. FCurOp decides
 * how incoming SFTP callbacks fill FOpParams.
 */
public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer
{
    protected TElSftpOperation FCurOp;
    protected Object FOpParams;
    protected String FOpStrParams;
    protected boolean FOpened;
    protected int FErrorCode;
    protected TElSftpClient FSFTPClient;
    protected TElSSHClient FClient;
    protected TElSSHTunnelList FTunnelList;
    protected TElSubsystemSSHTunnel FTunnel;
    protected TElCommandSSHTunnel FCmdTunnel;
    protected TSBSftpExtendedAttribute []FSFTPExt;
    protected byte []FDataBuf;
    protected TSBSftpMessageLoopEvent FMessageLoop;
    protected TElSocket FSocket;
    protected TElSocketSettings FSocketSettings;
    protected boolean FUseInternalSocket;
    protected boolean FDoUseInternalSocket;
    protected boolean FRenegDone;
    protected int FLastOpTick;
    protected long FKeepAlive;
    protected TElTimer FKeepAliveTimer;
    protected TElSharedResource FSR;
    protected ManualResetEvent FKeepInProgressEvent;
    protected boolean FDownloading;
    protected boolean FUploading;
    protected TElStream FDownloadStream;
    protected long FCurrUploadOffset;
    protected long FCurrUploadDelta;
    protected long FTotalUploadSize;
    protected long FTotalDownloadSize;
    protected long FCurrDownloadOffset;
    protected boolean FASCIIMode;
    protected TElStream FExtendedResponseStream;
    protected TElClientSocketBinding FSocketBinding;
    protected boolean FAdjustFileTimes;
    protected boolean FPreserveExistingFileTimes;
    protected int FIncomingSpeedLimit;
    protected int FOutgoingSpeedLimit;
    protected int FSocketTimeout;
    protected int FSocksAuthentication;
    protected String FSocksPassword;
    protected int FSocksPort;
    protected boolean FSocksResolveAddress;
    protected String FSocksServer;
    protected String FSocksUserCode;
    protected int FSocksVersion;
    protected boolean FUseSocks;
    protected boolean FSocksUseIPv6;
    protected boolean FUseWebTunneling;
    protected String FWebTunnelAddress;
    protected int FWebTunnelAuthentication;
    protected String FWebTunnelPassword;
    protected int FWebTunnelPort;
    protected String FWebTunnelUserId;
    protected TElStringList FWebTunnelRequestHeaders;
    protected TElStringList FWebTunnelResponseHeaders;
    protected String FWebTunnelResponseBody;
    protected int FProxyResult;
    protected boolean FUseTruncateFlagOnUpload;
    protected boolean FTreatZeroSizeAsUndefined;
    protected TElStringList FSFTPServerExecutableLocations;
    protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
    protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
    protected TSBDNSResolveEvent FOnDNSResolve;
    protected TElCustomFileSystemAdapter FDefaultFSAdapter;
    protected TElCustomFileSystemAdapter FFileSystemAdapter;
    protected boolean FCopyEmptyDirs;
    protected boolean FDeleteFailedDownloads;
    protected boolean FKnockedToOpen;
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
    protected TSSHPrivateKeyNeededEvent FOnPrivateKeyNeeded;
    protected TSSHAuthenticationStartEvent FOnAuthenticationStart;
    protected TSSHAuthenticationAttemptEvent FOnAuthenticationAttempt;
    protected TSBSftpTunnelOpenFailedEvent FOnTunnelOpenFailed;
    protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelPrepared;
    protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelOpen;
    protected TSBSftpSecondaryChannelErrorEvent FOnSecondaryChannelError;
    protected TSBSftpFileNameChangeNeededEvent FOnFileNameChangeNeeded;
    protected TSSHKexInitReceivedEvent FOnKexInitReceived;
    protected boolean FSecChannelActive;
    protected int FSecChannelError;
    protected boolean FSecChannelRedirectStdErr;
    protected byte []FSecChannelStdOutData;
    protected byte []FSecChannelStdErrData;
    protected int FSecChannelLastActivityMoment;
    protected int FSecChannelExitStatus;
    protected String FSecChannelExitSignal;
    protected String FSecChannelExitMessage;
    protected int FCommandTimeout;
    protected boolean FSocketSilentClose;

    static {
        fpc_init_typed_consts_helper();
    }

    protected final boolean fGetThreadSafe()
    {
        // Thread safety is the enabled state of the shared resource FSR; setting it only toggles
        // FSR.
        boolean result = FSR.getEnabled();
        return result;
    }

    protected final void fSetThreadSafe(boolean Value)
    {
        FSR.setEnabled(Value);
    }

    protected final boolean intMessageLoop()
    {
        // This always returns true after a single poll.
        boolean result = false;
        dataAvailable();
        result = true;
        return result;
    }

    protected final void dataAvailable()
    {
        int Time;
        Time = 0;
        if (!FDoUseInternalSocket) {
            FClient.dataAvailable();
        } else {
            // When a socket timeout is set, each poll waits at most 200 ms, so the loop regains
            // control between reads. Otherwise -1 is passed to canReceive.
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

    protected final void doAuthenticationFailed(TObject Sender, int AuthenticationType)
    {
        if (((TSSHAuthenticationFailedEvent) FOnAuthenticationFailed).method.code != null) {
            ((TSSHAuthenticationFailedEvent) FOnAuthenticationFailed).invoke(this, AuthenticationType);
        }
    }

    protected final void doAuthenticationKeyboard(TObject Sender, TElStringList Prompts, boolean []Echo, TElStringList Responses)
    {
        boolean []copy;
        // Echo is copied into a new array before the handler runs. Changes the handler makes to
        // Echo do not reach the caller's array.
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

    protected final void doCloseConnection(TObject Sender)
    {
        // The internal socket is closed before OnCloseConnection fires, so the handler never sees
        // it still open.
        if (FDoUseInternalSocket) {
            try {
                FSocket.close(FSocketSilentClose);
            } catch (Exception e) {
                // The exception is rethrown only when defaultExceptionHandler returns true;
                // otherwise the close failure is dropped.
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

    protected final void doCiphersNegotiated(TObject Sender)
    {
        // FRenegDone is set before the handler runs, so the handler already sees negotiation as
        // done.
        FRenegDone = true;
        if (((TNotifyEvent) FOnCiphersNegotiated).method.code != null) {
            ((TNotifyEvent) FOnCiphersNegotiated).invoke(this);
        }
    }

    protected final void doClose(boolean Force)
    {
        // The SSH client is closed first. The socket is then force-closed only in states 4 or 6,
        // and left alone in any other state.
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

    protected final void doError(TObject Sender, int ErrorCode)
    {
        // The code is stored before the socket is closed and before OnError runs, so the handler
        // can read it.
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

    protected final void doKeyValidate(TObject Sender, TElSSHKey aServerKey, TSBBoolean Validate)
    {
        // With no OnKeyValidate handler, a missing trusted key list raises an error. If a list
        // exists, Validate is set to false here, and the key is not accepted by this method.
        if (((TSSHKeyValidateEvent) FOnKeyValidate).method.code == null) {
            if (getTrustedKeys() == null) {
                throw new EElSimpleSFTPClientError("Key validation handler is not assigned. Please handle the OnKeyValidate event and implement proper key validation code there.");
            }
            TSBBoolean.assign(false).fpcDeepCopy(Validate);
        } else {
            ((TSSHKeyValidateEvent) FOnKeyValidate).invoke(this, aServerKey, Validate);
        }
    }

    protected final void doReceive(TObject Sender, byte []Buffer, int MaxSize, TSBInteger Written)
    {
        // Without the internal socket, an unassigned OnReceive reports zero bytes written instead
        // of failing.
        if (!FDoUseInternalSocket) {
            if (((TSSHReceiveEvent) FOnReceive).method.code == null) {
                TSBInteger.assign(0).fpcDeepCopy(Written);
            } else {
                ((TSSHReceiveEvent) FOnReceive).invoke(this, Buffer, MaxSize, Written);
            }
        } else  {
            FLastOpTick = (int) SBUtils.getTickCount();
            // A receive that returns zero bytes is treated as a lost connection, the same as an
            // error code from the socket.
            if (FSocket.receive(Buffer, MaxSize, Written) != 0 || TSBInteger.equal(Written, 0)) {
                throw new EElSimpleSFTPClientError("Connection lost", FSocket.LastNetError);
            }
            // The tick is recorded again after the receive, so a long blocking wait still leaves
            // the time the data actually arrived.
            FLastOpTick = (int) SBUtils.getTickCount();
        }
    }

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
                    if (FSocket.getState() == 4) {
                        // sends the unsent tail of the buffer; the out parameter receives the number of bytes written
                        int []sentOut = new int[1]; sentOut[0] = Sent;
                        // The write starts at offset Size - ToSend, the first unsent byte. With
                        // Size 100 and 60 bytes sent on the first pass, ToSend becomes 40 and the
                        // next call sends 40 bytes from offset 60.
                        ErrorCode = FSocket.send(Buffer, Size - ToSend, ToSend, sentOut);
                        Sent = sentOut[0];
                        // Codes 0, 10035, 10056 and 10036 all count as progress: whatever Sent
                        // reports is subtracted and the loop tries again. Any other code ends the
                        // send with "Connection lost".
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
            if (((TSSHSendEvent) FOnSend).method.code != null) {
                ((TSSHSendEvent) FOnSend).invoke(this, Buffer);
            }
        }
    }

    protected final void doPrivateKeyNeeded(TObject Sender, TElSSHKey Key, TSBBoolean Skip)
    {
        // With no handler assigned, every private key request is skipped.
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

    protected final boolean doTunnelOpenFailed(TElCustomSSHTunnel Tunnel)
    {
        TSBBoolean AbortConn;
        boolean result = false;
        AbortConn = new TSBBoolean();
        // With no handler, a failed tunnel open returns true. AbortConn is preset to false, so a
        // handler that leaves it untouched also yields true. Only setting it to true makes the
        // result false.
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
        // The resolved path is left in FOpStrParams for the caller to read once the operation
        // returns.
        FOpStrParams = Path;
    }

    protected final void handleAttributes(TObject Sender, TElSftpFileAttributes Attributes)
    {
        // Attributes are kept only during operation 13, and FOpParams must then be a
        // TElSftpFileAttributes to receive them.
        if (FCurOp.fpcOrdinal() == 13) {
            Attributes.copyTo(((TElSftpFileAttributes) FOpParams));
        }
    }

    protected final void handleSFTPError(TObject Sender, int ErrorCode, String Comment)
    {
        // Only the code is kept; the server's comment text is dropped.
        FErrorCode = ErrorCode;
    }

    protected final void handleDirectoryListing(TObject Sender, TElSftpFileInfo []Listing)
    {
        TElSftpFileInfo Info;
        int I, J;
        TElSftpFileInfo []infos;
        // The listing array is copied, but only the array. The entry objects are still shared with
        // the caller.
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
                    // Each entry is copied into a new TElSftpFileInfo, so the collected list does
                    // not share entry objects with the listing passed in.
                    Info = new TElSftpFileInfo();
                    Listing[I - 1].copyTo(Info);
                    ((ArrayList) FOpParams).add(Info);
                } while (J >= I);
            }
        }
    }

    protected final void handleSftpData(TObject Sender, byte []Buffer)
    {
        // Data is only consumed during operation 6. A download goes to FDownloadStream. Otherwise
        // it is copied into FDataBuf, which must be at least as long as Buffer.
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
        // Extended replies are discarded when no response stream is set.
        if (FExtendedResponseStream != null) {
            FExtendedResponseStream.write(Buffer, 0, (Buffer != null ? Buffer.length : 0));
        }
    }

    protected final void handleSftpOpen(TObject Sender)
    {
        FOpened = true;
    }
}
