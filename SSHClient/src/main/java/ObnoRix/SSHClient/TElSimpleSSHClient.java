/*
 * Wraps a TElSSHClient into a blocking, call-and-wait SSH client that runs a shell, a command list
 * or a subsystem over one session. open() first builds the tunnel. It then connects the owned
 * TElSocket, directly or through SOCKS or a web tunnel and optionally after a port knock, and
 * pumps doMessageLoop until the session is active and a channel connection arrives. Callbacks
 * record failures in FErrorCode and FTunnelErrorCode, which every wait loop checks. Bytes go
 * through doSend and doReceive, over the internal socket or the OnSend/OnReceive events. Channel
 * data is appended by onTunnelData and onTunnelExtData and drained by receiveData and the text and
 * command helpers built on it.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.EElSocketError;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomSocketBinding;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElShellSSHTunnel;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import ObnoRix.SSHCommon.TElTerminalInfo;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSSHAuthenticationAttemptEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationKeyboardEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationStartEvent;
import ObnoRix.SSHCommon.TSSHBannerEvent;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHCloseConnectionEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHCommandExecutionEvent;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHCommon.TSSHMessageLoopEvent;
import ObnoRix.SSHCommon.TSSHPasswordChangeRequestEvent;
import ObnoRix.SSHCommon.TSSHPrivateKeyNeededEvent;
import ObnoRix.SSHCommon.TSSHReceiveEvent;
import ObnoRix.SSHCommon.TSSHSendEvent;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Implements IElSSHAuthHandlerContainer by forwarding each handler call to FClient, so handlers
 * registered here end up on the wrapped SSH client.
 */
public class TElSimpleSSHClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {
  /**
   * Last value given to setIncomingSpeedLimit; the setter pushes the same value into FSocket at
   * once, so this copy only serves the getter.
   */
  int FIncomingSpeedLimit;
  int FOutgoingSpeedLimit;
  int FSocketTimeout;
  /**
   * Proxy settings are only held here; open() copies them into FSocket before connecting, so
   * changing them on a live session does not affect the socket until the next open().
   */
  int FSocksAuthentication;
  String FSocksPassword;
  int FSocksPort;
  boolean FSocksResolveAddress;
  String FSocksServer;
  String FSocksUserCode;
  int FSocksVersion;
  boolean FUseSocks;
  boolean FSocksUseIPv6;
  /**
   * Overall limit in milliseconds for internalExecuteCommand, 60000 by default; it is compared
   * there as an unsigned value.
   */
  int FCommandTimeout;
  /**
   * FUseWebTunneling and FUseSocks are kept mutually exclusive by their setters.
   */
  boolean FUseWebTunneling;
  String FWebTunnelAddress;
  int FWebTunnelAuthentication;
  String FWebTunnelPassword;
  int FWebTunnelPort;
  String FWebTunnelUserId;
  TElStringList FWebTunnelRequestHeaders;
  /**
   * Refilled from FSocket after each connect attempt in open(), together with
   * FWebTunnelResponseBody and FProxyResult, even when the connect throws.
   */
  TElStringList FWebTunnelResponseHeaders;
  String FWebTunnelResponseBody;
  int FProxyResult;
  /**
   * Taken from FClient just before the keyboard-interactive handler runs, so the handler can read
   * them through getKbdIntName and getKbdIntInstruction.
   */
  String FKbdIntName;
  String FKbdIntInstruction;
  protected TElSSHClient FClient;
  protected TElSSHTunnelList FTunnelList;
  /**
   * Tunnel created by open(); its type follows FSubsystem and FCommands, and it is freed by
   * releaseTunnel on the next open() or close().
   */
  protected TElCustomSSHTunnel FTunnel;
  /**
   * Current channel; set by onTunnelOpen and cleared by onTunnelClose, so the wait loops treat a
   * non-null value as an open channel.
   */
  protected TElSSHTunnelConnection FConnection;
  /**
   * Nonzero after doError or a cancelled message loop; every wait loop stops on it, and open() and
   * renegotiateCiphers reset it to zero.
   */
  protected int FErrorCode;
  /**
   * Nonzero after handleTunnelError; a zero code from the tunnel is stored as the open-failed
   * constant, so this field never stays zero once an error has arrived.
   */
  protected int FTunnelErrorCode;
  /**
   * Set by doCiphersNegotiated; renegotiateCiphers clears it and then waits for it.
   */
  protected boolean FRenegDone;
  protected TElTerminalInfo FTerminalInfo;
  protected TElStringList FEnvironment;
  /**
   * Channel stdout bytes. Only the first FDataLen bytes are valid, and the array length never
   * drops below FDataLen. FExtDataBuf and FExtDataLen follow the same rule for extended data.
   */
  protected byte[] FDataBuf;
  protected int FDataLen;
  protected byte[] FExtDataBuf;
  protected int FExtDataLen;
  /**
   * Extended-data type of the most recent extended packet; it starts at 1 and changes only when
   * the sender is a TElSSHClientTunnelConnection.
   */
  protected int FExtDataType;
  /**
   * receiveData sets this to true before waiting, and doReceive clears it when a read returns
   * nothing, which ends receiveData's wait loop.
   */
  protected boolean FDataReceived;
  protected TElClientSocketBinding FSocketBinding;
  protected TElStringList FCommands;
  protected String FSubsystem;
  protected TElSocket FSocket;
  /**
   * FUseInternalSocket is the user setting; FDoUseInternalSocket is what open() decided for the
   * current session, and the I/O paths test only the latter.
   */
  protected boolean FUseInternalSocket;
  protected boolean FDoUseInternalSocket;
  /**
   * True only while close() shuts down an inactive session; doCloseConnection passes it to
   * FSocket.close.
   */
  protected boolean FSocketSilentClose;
  protected TElSocketSettings FSocketSettings;
  /**
   * Set when open() sends the opening knock; doCloseConnection and interrupt send the closing
   * knock and reset it, so each opening knock is followed by at most one closing knock.
   */
  protected boolean FKnockedToOpen;
  protected TElPortKnock FPortKnock;
  protected TSSHCloseConnectionEvent FOnCloseConnection;
  protected TSSHAuthenticationFailedEvent FOnAuthenticationFailed;
  protected TSSHAuthenticationKeyboardEvent FOnAuthenticationKeyboard;
  protected TNotifyEvent FOnAuthenticationSuccess;
  protected TSSHAuthenticationStartEvent FOnAuthenticationStart;
  protected TSSHAuthenticationAttemptEvent FOnAuthenticationAttempt;
  protected TSSHBannerEvent FOnBanner;
  protected TSSHErrorEvent FOnError;
  protected TSSHErrorEvent FOnTunnelError;
  protected TSSHKeyValidateEvent FOnKeyValidate;
  protected TSSHReceiveEvent FOnReceive;
  protected TSSHSendEvent FOnSend;
  protected TSSHPrivateKeyNeededEvent FOnPrivateKeyNeeded;
  protected TSSHCommandExecutionEvent FOnSendCommandRequest;
  protected TNotifyEvent FOnCiphersNegotiated;
  protected TSSHPasswordChangeRequestEvent FOnPasswordChangeRequest;
  protected TSSHKexInitReceivedEvent FOnKexInitReceived;
  protected TSSHMessageLoopEvent FMessageLoop;
  /**
   * Tick of the last send, receive or successful connect; doMessageLoop measures idle time from it
   * against the socket timeout.
   */
  protected int FLastOpTick;
  protected boolean FRequestTerminal;
  protected int FExitStatus;
  protected String FExitSignal;
  protected String FExitMessage;
  /**
   * When true, onTunnelOpen half-closes command and subsystem channels right after they open.
   */
  protected boolean FSendCommandEOF;
  /**
   * Enables the sleep back-off between empty reads in internalExecuteCommand.
   */
  protected boolean FThrottleControl;
  protected boolean FRaiseExceptionOnCommandTimeout;
  protected boolean FRaiseExceptionOnTunnelFailure;
  /**
   * When true, the sendData overloads process any readable socket data right after each send.
   */
  protected boolean FCheckForIncomingDataOnSend;
  protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
  protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
  protected TSBDNSResolveEvent FOnDNSResolve;

  /**
   * Always returns true. With NoPeek false it first lets FClient process data that has arrived;
   * receiveData passes true because it calls FClient.dataAvailable itself right afterwards.
   */
  protected final boolean intMessageLoop(boolean NoPeek) {
    boolean result = false;
    if (!NoPeek) {
      dataAvailable();
    }
    result = true;
    return result;
  }

  /**
   * With an external transport, FClient pulls bytes through doReceive on its own. With the
   * internal socket it first waits in canReceive, passing 200 when a socket timeout is set and -1
   * when it is zero, and calls FClient.dataAvailable only if that wait succeeds.
   */
  protected final void dataAvailable() {
    int Time = 0;
    if (!FDoUseInternalSocket) {
      FClient.dataAvailable();
    } else {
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
   * The do* forwarders share one pattern: the event object is never null, and a null method.code
   * means no user handler, so the call is skipped. The Sender passed on is this simple client, not
   * FClient.
   */
  protected final void doAuthenticationFailed(TObject Sender, int AuthenticationType) {
    if (((TSSHAuthenticationFailedEvent) FOnAuthenticationFailed).method.code != null) {
      ((TSSHAuthenticationFailedEvent) FOnAuthenticationFailed).invoke(this, AuthenticationType);
    }
  }

  /**
   * Stores the prompt name and instruction for the getters first. It then hands the handler an
   * array of Echo's length, filled through fpc_copy_shallow_array, instead of the caller's array.
   */
  protected final void doAuthenticationKeyboard(TObject Sender, TElStringList Prompts, boolean[] Echo, TElStringList Responses) {
    boolean[] zs = new boolean[Echo != null ? Echo.length : 0];
    system.fpc_copy_shallow_array(Echo, zs, -1, -1);
    Echo = zs;
    FKbdIntName = FClient.getKbdIntName();
    FKbdIntInstruction = FClient.getKbdIntInstruction();
    if (((TSSHAuthenticationKeyboardEvent) FOnAuthenticationKeyboard).method.code != null) {
      ((TSSHAuthenticationKeyboardEvent) FOnAuthenticationKeyboard).invoke(this, Prompts, Echo, Responses);
    }
  }

  protected final void doAuthenticationSuccess(TObject Sender) {
    if (((TNotifyEvent) FOnAuthenticationSuccess).method.code != null) {
      ((TNotifyEvent) FOnAuthenticationSuccess).invoke(this);
    }
  }

  protected final void doAuthenticationStart(TObject Sender, int SupportedAuths) {
    if (((TSSHAuthenticationStartEvent) FOnAuthenticationStart).method.code != null) {
      ((TSSHAuthenticationStartEvent) FOnAuthenticationStart).invoke(this, SupportedAuths);
    }
  }

  protected final void doAuthenticationAttempt(TObject Sender, int AuthType, TObject AuthParam) {
    if (((TSSHAuthenticationAttemptEvent) FOnAuthenticationAttempt).method.code != null) {
      ((TSSHAuthenticationAttemptEvent) FOnAuthenticationAttempt).invoke(this, AuthType, AuthParam);
    }
  }

  /**
   * Runs when FClient reports the connection closed. It closes the internal socket, silently when
   * FSocketSilentClose is set, sends the closing port knock if an opening knock was made, then
   * notifies the user. Errors from the close are rethrown only when
   * SBUtils.defaultExceptionHandler returns true.
   */
  protected final void doCloseConnection(TObject Sender) {
    if (FDoUseInternalSocket) {
      try {
        FSocket.close(FSocketSilentClose);
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e)) {
          throw e;
        }
      }
    }
    if (FKnockedToOpen && (FPortKnock != null)) {
      FPortKnock.knock(FSocket.getAddress(), true);
    }
    FKnockedToOpen = false;
    if (((TSSHCloseConnectionEvent) FOnCloseConnection).method.code != null) {
      ((TSSHCloseConnectionEvent) FOnCloseConnection).invoke(this);
    }
  }

  /**
   * Stores the exit status, signal and message of the channel that closed; onTunnelOpen attaches
   * this as the connection's close event, which is why Sender can be cast to a connection.
   */
  protected final void doConnClosed(TObject Sender, TSSHCloseType CloseType) {
    copyExitInfo((TElSSHTunnelConnection) Sender);
  }

  /**
   * Records ErrorCode first, so the wait loops in open, prepareTunnel, close and
   * renegotiateCiphers stop on their next check. It then force-closes the internal socket and
   * fires OnError.
   */
  protected final void doError(TObject Sender, int ErrorCode) {
    FErrorCode = ErrorCode;
    if (FDoUseInternalSocket) {
      try {
        FSocket.close(true);
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e)) {
          throw e;
        }
      }
    }
    if (((TSSHErrorEvent) FOnError).method.code != null) {
      ((TSSHErrorEvent) FOnError).invoke(this, ErrorCode);
    }
  }

  protected final void doTunnelError(TObject Sender, int ErrorCode) {
    if (((TSSHErrorEvent) FOnTunnelError).method.code != null) {
      ((TSSHErrorEvent) FOnTunnelError).invoke(this, ErrorCode);
    }
  }

  /**
   * With neither an OnKeyValidate handler nor trusted keys there is nothing to decide with, so
   * connecting fails here. With trusted keys but no handler, Validate is left as passed in.
   */
  protected final void doKeyValidate(TObject Sender, TElSSHKey ServerKey, TSBBoolean Validate) {
    if (((TSSHKeyValidateEvent) FOnKeyValidate).method.code == null) {
      if (getTrustedKeys() == null) {
        throw new EElSimpleSSHClientError("Key validation handler is not assigned. Please handle the OnKeyValidate event and implement proper key validation code there.");
      }
    } else {
      ((TSSHKeyValidateEvent) FOnKeyValidate).invoke(this, ServerKey, Validate);
    }
  }

  protected final void doBanner(TObject Sender, byte[] Text, byte[] Language) {
    if (((TSSHBannerEvent) FOnBanner).method.code != null) {
      ((TSSHBannerEvent) FOnBanner).invoke(this, Text, Language);
    }
  }

  /**
   * Closes FClient, then closes the internal socket only when its state is 4 or 6; other states
   * are left alone. doReceive and doSend call this with Force true when the transport fails.
   */
  protected final void doClose(boolean Force) {
    FClient.close(Force);
    if (FDoUseInternalSocket) {
      try {
        int state = FSocket.getState();
        if ((state == 4) || (state == 6)) {
          FSocket.close(true);
        }
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e)) {
          throw e;
        }
      }
    }
  }

  /**
   * Supplies FClient with incoming bytes. In external mode it asks OnReceive, or reports 0 bytes
   * when no handler is set. In internal mode it waits at most 1 ms; no data gives 0, while a
   * receive error or a zero-byte read after the socket reported readiness is treated as a lost
   * connection.
   */
  protected final void doReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written) {
    if (!FDoUseInternalSocket) {
      if (((TSSHReceiveEvent) FOnReceive).method.code == null) {
        TSBInteger.assign(0).fpcDeepCopy(Written);
      } else {
        ((TSSHReceiveEvent) FOnReceive).invoke(this, Buffer, MaxSize, Written);
      }
    } else {
      try {
        // wait until data arrival
        if (!FSocket.canReceive(1)) {
          TSBInteger.assign(0).fpcDeepCopy(Written);
        } else if ((FSocket.receive(Buffer, MaxSize, Written) != 0) || TSBInteger.equal(Written, 0)) {
          throw new EElSimpleSSHClientError("Connection lost", FSocket.LastNetError);
        }
      } catch (EElSocketError e) {
        FErrorCode = SBSSHConstants.ERROR_SSH_CONNECTION_LOST; // connection lost
        TSBInteger.assign(0).fpcDeepCopy(Written);
        doClose(true);
        throw e;
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e)) {
          throw e;
        }
        FErrorCode = SBSSHConstants.ERROR_SSH_CONNECTION_LOST; // connection lost
        TSBInteger.assign(0).fpcDeepCopy(Written);
        doClose(true);
        throw new EElSimpleSSHClientError("Connection lost", FErrorCode);
      }
    }
    // A nonzero read refreshes the idle timer. An empty read clears FDataReceived, which tells
    // receiveData's loop that nothing more has come in for now.
    if (!TSBInteger.equal(Written, 0)) {
      FLastOpTick = (int) SBUtils.getTickCount();
    } else {
      FDataReceived = false;
    }
  }

  /**
   * Pushes FClient's outgoing bytes. Internal mode writes until the whole buffer is gone, resuming
   * each time at offset Size - ToSend. For example, 100 bytes with a first send of 60 leave ToSend
   * at 40, and the next send starts at offset 60.
   */
  protected final void doSend(TObject Sender, byte[] Buffer) {
    int ToSend = 0;
    int Sent = 0;
    int Size = 0;
    if (FDoUseInternalSocket) {
      Sent = 0;
      Size = Buffer != null ? Buffer.length : 0;
      ToSend = Size;
      while (ToSend > 0) {
		try {
          // Sends only while the socket state is 4; any other state force-closes the session and
          // raises the socket-closed error.
          if (FSocket.getState() == 4) {
            // A socket timeout of zero or less skips the writability wait. Otherwise a wait that
            // expires raises the timeout error, which the catch below turns into a forced close.
            if ((getSocketTimeout() <= 0) || FSocket.canSend(getSocketTimeout())) {
              TElSocket socket = FSocket;
              int[] sentHolder = new int[1];
			  sentHolder[0] = Sent;
              int send = socket.send(Buffer, Size - ToSend, ToSend, sentHolder);
              Sent = sentHolder[0];
              if (send != 0) {
                throw new EElSimpleSSHClientError("Connection lost", FSocket.LastNetError);
              } else {
                ToSend -= Sent;
                // A zero-byte send leaves ToSend unchanged, and the loop tries again without
                // touching the idle timer.
                if (Sent <= 0) {
                  continue;
                }
                FLastOpTick = (int) SBUtils.getTickCount();
              }
            } else {
              throw new EElSocketError("", 10060);  // connection timed out
            }
          } else {
            doClose(true);
            throw new EElSimpleSSHClientError("Connection lost", 10058);  // socket was closed
          }
        } catch (EElSocketError e) {
          doClose(true);
          throw e;
        }
      }
    } else {
      if (((TSSHSendEvent) FOnSend).method.code != null) {
        ((TSSHSendEvent) FOnSend).invoke(this, Buffer);
      }
    }
  }

  /**
   * Without a handler, Skip is set to true, so FClient is told to skip this key.
   */
  protected final void doPrivateKeyNeeded(TObject Sender, TElSSHKey Key, TSBBoolean Skip) {
    if (((TSSHPrivateKeyNeededEvent) FOnPrivateKeyNeeded).method.code == null) {
      TSBBoolean.assign(true).fpcDeepCopy(Skip);
    } else {
      ((TSSHPrivateKeyNeededEvent) FOnPrivateKeyNeeded).invoke(this, Key, Skip);
    }
  }

  /**
   * Clears the exit fields after the user event and before the command runs, so values left by a
   * previous command do not carry over to this one.
   */
  protected final void doSendCommandRequest(TObject Sender, String Command, int CommandIdx) {
    if (((TSSHCommandExecutionEvent) FOnSendCommandRequest).method.code != null) {
      ((TSSHCommandExecutionEvent) FOnSendCommandRequest).invoke(this, Command, CommandIdx);
    }
    FExitStatus = 0;
    FExitSignal = "";
    FExitMessage = "";
  }

  /**
   * Without a handler, NewPassword and Cancel are left exactly as FClient passed them.
   */
  protected final void doPasswordChangeRequest(TObject Sender, String Prompt, TSBString NewPassword, TSBBoolean Cancel) {
    if (((TSSHPasswordChangeRequestEvent) FOnPasswordChangeRequest).method.code != null) {
      ((TSSHPasswordChangeRequestEvent) FOnPasswordChangeRequest).invoke(this, Prompt, NewPassword, Cancel);
    }
  }

  protected final void doKexInitReceived(TObject Sender, TElStringList KexLines) {
    if (((TSSHKexInitReceivedEvent) FOnKexInitReceived).method.code != null) {
      ((TSSHKexInitReceivedEvent) FOnKexInitReceived).invoke(this, KexLines);
    }
  }

  /**
   * Adopts the new channel. The connection is cast to TElSSHClientTunnelConnection, and its data,
   * extended-data and close events are bound to this object by method name. With FSendCommandEOF
   * set, a command or subsystem channel is closed locally at once.
   */
  protected final void onTunnelOpen(TObject Sender, TElSSHTunnelConnection Conn) {
    try {
      FConnection = (TElSSHClientTunnelConnection)Conn;
      FConnection.setOnData((TSSHDataEvent)new TSSHDataEvent(this,"onTunnelData", new Class[] {TObject.class, Class.forName("[B")}));
      FConnection.setOnExtendedData((TSSHDataEvent)new TSSHDataEvent(this,"onTunnelExtData", new Class[] {TObject.class, Class.forName("[B")}));
      FConnection.setOnClose((TSSHChannelCloseEvent)new TSSHChannelCloseEvent(this,"doConnClosed", new Class[] {TObject.class, TSSHCloseType.class}));
      if (((FConnection.getTunnel() instanceof TElCommandSSHTunnel) || (FConnection.getTunnel() instanceof TElSubsystemSSHTunnel)) && FSendCommandEOF) {
        FConnection.closeLocal(false);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Saves the exit information before dropping the connection. Clearing FConnection is what lets
   * close(true) and internalExecuteCommand notice that the channel has ended.
   */
  protected final void onTunnelClose(TObject Sender, TElSSHTunnelConnection Conn) {
    if (Conn != null) {
      copyExitInfo(Conn);
    }
    FConnection = null;
  }

  /**
   * Tunnel failures only record a code and notify. Whether they become an exception is decided in
   * open() and prepareTunnel by FRaiseExceptionOnTunnelFailure. The user event receives the raw
   * Code, even when it is zero.
   */
  protected final void handleTunnelError(TObject Sender, int Code, TObject Data) {
    if (Code == 0) {
      FTunnelErrorCode = SBSSHConstants.SSH_TUNNEL_ERROR_OPEN_FAILED;  // tunnel open failed
    } else {
      FTunnelErrorCode = Code;
    }
    if (((TSSHErrorEvent) FOnTunnelError).method.code != null) {
      ((TSSHErrorEvent) FOnTunnelError).invoke(this, Code);
    }
  }

  /**
   * Setting FRenegDone before the user event lets renegotiateCiphers finish even if the handler
   * itself pumps messages.
   */
  protected final void doCiphersNegotiated(TObject Sender) {
    FRenegDone = true;
    if (((TNotifyEvent) FOnCiphersNegotiated).method.code != null) {
      ((TNotifyEvent) FOnCiphersNegotiated).invoke(this);
    }
  }

  /**
   * Appends channel data, growing the array to exactly FDataLen + Size when it is too short. For
   * example, 30 bytes held in a 30-byte array plus 20 new bytes grow it to 50, and the new bytes
   * land at offset 30.
   */
  protected final void onTunnelData(TObject Sender, byte[] Buffer) {
    int Size = 0;
    Size = Buffer != null ? Buffer.length : 0;
    if (((FDataBuf != null ? FDataBuf.length : 0)) < (Size + FDataLen)) {
      byte[][] bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      byte[][] bs2 = bs;
      bs2[0] = FDataBuf;
      SBUtils.setLength(bs2, Size + FDataLen);
      FDataBuf = bs2[0];
    }
    SBUtils.sbMove(Buffer, 0, FDataBuf, FDataLen, Size);
    FDataLen += Size;
  }

  /**
   * Uses the same append scheme for extended data. The recorded type is that of the latest packet,
   * so stderr bytes from different types are not told apart in the buffer.
   */
  protected final void onTunnelExtData(TObject Sender, byte[] Buffer) {
    int Size = 0;
    Size = Buffer != null ? Buffer.length : 0;
    if (((FExtDataBuf != null ? FExtDataBuf.length : 0)) < (Size + FExtDataLen)) {
      byte[][] bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      byte[][] bs2 = bs;
      bs2[0] = FExtDataBuf;
      SBUtils.setLength(bs2, Size + FExtDataLen);
      FExtDataBuf = bs2[0];
    }
    SBUtils.sbMove(Buffer, 0, FExtDataBuf, FExtDataLen, Size);
    FExtDataLen += Size;
    if (Sender instanceof TElSSHClientTunnelConnection) {
      FExtDataType = ((TElSSHClientTunnelConnection)Sender).getExtendedDataType();
    }
  }

  /**
   * Widens the tag and algorithm to unsigned values and narrows them back, so the handler gets the
   * values unchanged. For example, tag 65535 arrives as short -1, becomes 65535, and is passed
   * back as -1. The key travels in a one-element holder and is written back, so the handler can
   * supply a key.
   */
  protected final void handleDNSKeyNeeded(TObject Sender, String Owner, short s, byte b, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey) {
    int KeyTag = s & 0xffff;
    short Algorithm = (short) (b & 0xff);
    if (((TSBDNSKeyNeededEvent) FOnDNSKeyNeeded).method.code != null) {
      TSBDNSKeyNeededEvent event = (TSBDNSKeyNeededEvent) FOnDNSKeyNeeded;
      TElDNSPublicKeyRecord[] records = new TElDNSPublicKeyRecord[1];
      records[0] = Key[0];
      event.invoke(this, Owner, (short) KeyTag, (byte) Algorithm, records, ReleaseKey);
      Key[0] = records[0];
    }
  }

  /**
   * DNS key validation has no fallback: without a handler, the lookup fails with error 42832.
   */
  protected final void handleDNSKeyValidate(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid) {
    if (((TSBDNSKeyValidateEvent) FOnDNSKeyValidate).method.code == null) {
      throw new EElSimpleSSHClientError("DNS key validation handler is not assigned. Please handle the OnDNSKeyValidate event and implement proper key validation code there.", 42832);
    } else {
      ((TSBDNSKeyValidateEvent) FOnDNSKeyValidate).invoke(this, Key, Valid);
    }
  }

  /**
   * Passes the resolve result straight through, treating the security status as an unsigned byte.
   */
  protected final void handleDNSResolve(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int aResult, byte b) {
    short SecurityStatus = (short) (b & 0xff);
    if (((TSBDNSResolveEvent) FOnDNSResolve).method.code != null) {
      ((TSBDNSResolveEvent) FOnDNSResolve).invoke(this, HostName, Response, aResult, (byte) SecurityStatus);
    }
  }

  /**
   * Every wait loop calls this. With the internal socket and a positive socket timeout, it raises
   * error 10060 when the ticks since FLastOpTick exceed the timeout; for example, timeout 60000
   * and 60001 idle ms. Otherwise the user MessageLoop handler, if set, decides the result. A false
   * result makes callers record ERROR_SSH_CONNECTION_CANCELLED_BY_USER.
   */
  protected final boolean doMessageLoop(boolean NoPeek) {
    boolean result = false;

    result = intMessageLoop(NoPeek);
    // The XOR with 0x80000000 turns both sides into an unsigned comparison, so a tick difference
    // that overflowed int still compares as a large elapsed time.
    if (result && FDoUseInternalSocket && ((getSocketTimeout() > 0) && ((getSocketTimeout() ^ 0x80000000) < (SBUtils.tickDiff(FLastOpTick, (int) SBUtils.getTickCount()) ^ 0x80000000)))) {
      throw new EElSocketError("Connection timeout", 10060); // socket error
    } else if (result) {
      if (((TSSHMessageLoopEvent) FMessageLoop).method.code != null) {
        result = ((TSSHMessageLoopEvent) FMessageLoop).invoke();
      }
    }

    return result;
  }

  /**
   * Conn must not be null; doConnClosed casts Sender, and onTunnelClose checks for null before
   * calling.
   */
  protected final void copyExitInfo(TElSSHTunnelConnection Conn) {
    FExitStatus = Conn.getExitStatus();
    FExitSignal = Conn.getExitSignal();
    FExitMessage = Conn.getExitMessage();
  }

  /**
   * Detaches FTunnel from FTunnelList before freeing it, then stores back what freeAndNil leaves
   * in the holder.
   */
  protected final void releaseTunnel() {
    if (FTunnel != null) {
      FTunnel.setTunnelList(null);
      Object[] os = new Object[1];
      os[0] = FTunnel;
      SBUtils.freeAndNil(os);
      FTunnel = (TElCustomSSHTunnel) os[0];
    }
  }

  /**
   * Same release for a tunnel that the caller holds in a one-element array; internalExecuteCommand
   * uses it for tunnels made by prepareTunnel.
   */
  protected final void releaseTunnel(TElCustomSSHTunnel[] Tunnel) {
    if (Tunnel[0] != null) {
      Tunnel[0].setTunnelList(null);
      Object[] os = new Object[1];
      os[0] = Tunnel[0];
      SBUtils.freeAndNil(os);
      Tunnel[0] = (TElCustomSSHTunnel) os[0];
    }
  }

  /**
   * Opens an extra command channel over an established session and waits for it. It copies
   * terminal and environment settings as open() does and wires the same three tunnel events. Only
   * FTunnelErrorCode is reset here; FErrorCode keeps its value.
   */
  protected final TElCustomSSHTunnel prepareTunnel(String Cmd) {
    TElCustomSSHTunnel result = null;

    FTunnelErrorCode = 0;
    result = new TElCommandSSHTunnel();
    ((TElCommandSSHTunnel)result).setRequestTerminal(FRequestTerminal);
    ((TElCommandSSHTunnel)result).getEnvironment().assign(FEnvironment);
    ((TElCommandSSHTunnel)result).setTerminalInfo(FTerminalInfo);
    ((TElCommandSSHTunnel)result).setCommand(Cmd);
    result.setAutoOpen(false);
    result.setTunnelList(FTunnelList);
    result.setOnOpen((TTunnelEvent) new TTunnelEvent(this, "onTunnelOpen", new Class[] {
        TObject.class, TElSSHTunnelConnection.class
    })); // onTunnelOpen(Object Sender, TElSSHTunnelConnection Conn);
    result.setOnClose((TTunnelEvent) new TTunnelEvent(this, "onTunnelClose", new Class[] {
        TObject.class, TElSSHTunnelConnection.class
    })); // onTunnelClose(Object Sender, TElSSHTunnelConnection Conn);
    result.setOnError((TTunnelErrorEvent) new TTunnelErrorEvent(this, "handleTunnelError", new Class[] {
        TObject.class, int.class, TObject.class
    })); // handleTunnelError(Object Sender, int Code, Object Data);
    // AutoOpen is off, so the channel is requested explicitly, and only after the events are
    // attached, so onTunnelOpen can capture the connection.
    result.open(null);
    // Waits until a connection is present or either error code is set; a message loop that returns
    // false records a cancellation, which ends the wait.
    while (true) {
      if ((FConnection != null) || (FErrorCode != 0) || (FTunnelErrorCode != 0)) {
        break;
      }
      if (!doMessageLoop(false)) {
        FErrorCode = SBSSHConstants.ERROR_SSH_CONNECTION_CANCELLED_BY_USER;  // error in message loop
        doError(this, FErrorCode);
      }
      if (FTunnelErrorCode == 0) {
        continue;
      }
      if (getRaiseExceptionOnTunnelFailure()) 
        break;
    }
    // A session error always raises. A tunnel error raises only with
    // FRaiseExceptionOnTunnelFailure; otherwise the tunnel is returned anyway and the code stays
    // in FTunnelErrorCode.
    if (FErrorCode == 0) {
      if ((FTunnelErrorCode == 0) || !getRaiseExceptionOnTunnelFailure()) {
        return result;
      } else {
        throw new EElSimpleSSHClientError("Failed to open SSH tunnel", FTunnelErrorCode);
      }
    } else {
      throw new EElSimpleSSHClientError("SSH connection failed due to error", FErrorCode);
    }
  }

  /**
   * The property accessors from here on mostly pass straight through to FClient, often via a
   * TElSSHClass cast, or to FSocket, and keep no state of their own.
   */
  public final short getVersions() {
    short result = 0;
    result = FClient.getVersions();
    return result;
  }

  public final void setVersions(short Value) {
    FClient.setVersions(Value);
  }

  public final String getPassword() {
    String result = "";
    result = ((TElSSHClass)FClient).getPassword();
    return result;
  }

  public final void setPassword(String Value) {
    ((TElSSHClass)FClient).setPassword(Value);
  }

  public final String getUsername() {
    String result = "";
    result = ((TElSSHClass)FClient).getUserName();
    return result;
  }

  public final void setUsername(String Value) {
    ((TElSSHClass)FClient).setUserName(Value);
  }

  public final String getClientHostname() {
    String result = "";
    result = FClient.getClientHostName();
    return result;
  }

  public final void setClientHostname(String Value) {
    FClient.setClientHostName(Value);
  }

  public final String getClientUsername() {
    String result = "";
    result = FClient.getClientUserName();
    return result;
  }

  public final void setClientUsername(String Value) {
    FClient.setClientUserName(Value);
  }

  public final String getSoftwareName() {
    String result = "";
    result = ((TElSSHClass)FClient).getSoftwareName();
    return result;
  }

  public final void setSoftwareName(String Value) {
    ((TElSSHClass)FClient).setSoftwareName(Value);
  }

  public final boolean getForceCompression() {
    boolean result = false;
    result = ((TElSSHClass)FClient).getForceCompression();
    return result;
  }

  public final void setForceCompression(boolean Value) {
    ((TElSSHClass)FClient).setForceCompression(Value);
  }

  public final int getCompressionLevel() {
    int result = 0;
    result = ((TElSSHClass)FClient).getCompressionLevel();
    return result;
  }

  public final void setCompressionLevel(int Value) {
    ((TElSSHClass)FClient).setCompressionLevel(Value);
  }

  public final int getAuthenticationTypes() {
    int result = 0;
    result = ((TElSSHClass)FClient).getAuthenticationTypes();
    return result;
  }

  public final void setAuthenticationTypes(int Value) {
    ((TElSSHClass)FClient).setAuthenticationTypes(Value);
  }

  /**
   * A shell or subsystem session counts as active while FClient is active and a channel connection
   * exists.
   */
  public final boolean getActive() {
    boolean result = false;
    if (!(FTunnel instanceof TElCommandSSHTunnel)) {
      if (!((TElSSHClass)FClient).getActive() || (FConnection == null)) {
        result = false;
      } else {
        result = true;
      }
    } else if (!((TElSSHClass)FClient).getActive() || ((FConnection == null) && (((TElCommandSSHTunnel)FTunnel).getActiveCommand() >= ((TElCommandSSHTunnel)FTunnel).getCommands().getCount()))) {
      // a command tunnel stays active while commands remain to be run
      result = false;
    } else {
      result = true;
    }
    return result;
  }

  /**
   * Address, port, IPv6 and DNS settings live on the internal socket, so they are stored there
   * even when an external transport is used.
   */
  public final String getAddress() {
    String result = "";
    result = FSocket.getAddress();
    return result;
  }

  public final String getServerSoftwareName() {
    String result = "";
    result = FClient.getServerSoftwareName();
    return result;
  }

  public final short getVersion() {
    short result = 0;
    result = FClient.getVersion();
    return result;
  }

  public final String getServerCloseReason() {
    String result = "";
    result = FClient.getServerCloseReason();
    return result;
  }

  protected final short getEncryptionAlgorithmSC() {
    short result = 0;
    result = ((TElSSHClass)FClient).getEncryptionAlgorithmServerToClient();
    return result;
  }

  protected final short getEncryptionAlgorithmCS() {
    short result = 0;
    result = ((TElSSHClass)FClient).getEncryptionAlgorithmClientToServer();
    return result;
  }

  protected final short getCompressionAlgorithmSC() {
    short result = 0;
    result = ((TElSSHClass)FClient).getCompressionAlgorithmServerToClient();
    return result;
  }

  protected final short getCompressionAlgorithmCS() {
    short result = 0;
    result = ((TElSSHClass)FClient).getCompressionAlgorithmClientToServer();
    return result;
  }

  protected final short getMacAlgorithmSC() {
    short result = 0;
    result = ((TElSSHClass)FClient).getMacAlgorithmServerToClient();
    return result;
  }

  protected final short getMacAlgorithmCS() {
    short result = 0;
    result = ((TElSSHClass)FClient).getMacAlgorithmClientToServer();
    return result;
  }

  public final short getKexAlgorithm() {
    short result = 0;
    result = ((TElSSHClass)FClient).getKexAlgorithm();
    return result;
  }

  public final short getPublicKeyAlgorithm() {
    short result = 0;
    result = ((TElSSHClass)FClient).getPublicKeyAlgorithm();
    return result;
  }

  public final boolean getUseIPv6() {
    boolean result = false;
    result = FSocket.getUseIPv6();
    return result;
  }

  public final void setUseIPv6(boolean Value) {
    FSocket.setUseIPv6(Value);
  }

  public final boolean getUsingIPv6() {
    boolean result = false;
    result = FSocket.getUsingIPv6();
    return result;
  }

  public final TElDNSSettings getDNS() {
    TElDNSSettings result = null;
    result = FSocket.getDNS();
    return result;
  }

  public final void setDNS(TElDNSSettings AValue) {
    FSocket.getDNS().assign(AValue);
  }

  /**
   * Single-command view of FCommands: returns the first entry, or an empty string when the list is
   * empty.
   */
  public final String getCommand() {
    String result = "";
    if (FCommands.getCount() <= 0) {
      result = "";
    } else {
      result = FCommands.getString(0);
    }
    return result;
  }

  /**
   * A null or empty value clears every command. Otherwise only the first entry is replaced or
   * added, and later commands stay in place.
   */
  public final void setCommand(String Value) {
    int i = Value == null ? 0 : Value.length();
    if (i <= 0) {
      FCommands.clear();
    } else if (FCommands.getCount() <= 0) {
      FCommands.add(Value);
    } else {
      FCommands.setString(0, Value);
    }
  }

  public final TElSSHCustomKeyStorage getKeyStorage() {
    TElSSHCustomKeyStorage result = null;
    result = ((TElSSHClass)FClient).getKeyStorage();
    return result;
  }

  public final int getPort() {
    int result = 0;
    result = FSocket.getPort();
    return result;
  }

  public final void setKeyStorage(TElSSHCustomKeyStorage Value) {
    ((TElSSHClass)FClient).setKeyStorage(Value);
  }

  /**
   * Also pushes the value into the current shell or command tunnel; a subsystem tunnel is left
   * untouched.
   */
  public final void setTerminalInfo(TElTerminalInfo Value) {
    FTerminalInfo = Value;
    if (FTunnel != null) {
      if (FTunnel instanceof TElShellSSHTunnel) {
        ((TElShellSSHTunnel)FTunnel).setTerminalInfo(Value);
      } else if (FTunnel instanceof TElCommandSSHTunnel) {
        ((TElCommandSSHTunnel)FTunnel).setTerminalInfo(Value);
      }
    }
  }

  /**
   * Changing the address is refused while active, but setting the same address again is allowed at
   * any time; setPortValue follows the same rule for the port.
   */
  public final void setAddress(String Value) {
    if (system.fpc_unicodestr_compare_equal(FSocket.getAddress(), Value) != 0) {
      if (getActive()) {
        throw new EElSimpleSSHClientError("Connection already established");
      }
      FSocket.setAddress(Value);
    }
  }

  protected final void setPortValue(int Value) {
    if (FSocket.getPort() != Value) {
      if (getActive()) {
        throw new EElSimpleSSHClientError("Connection already established");
      }
      FSocket.setPort(Value);
    }
  }

  public final void setUseInternalSocket(boolean Value) {
    if (FUseInternalSocket != Value) {
      FUseInternalSocket = Value;
    }
  }

  /**
   * Negative values are ignored. Zero is accepted and turns off the idle check in doMessageLoop
   * and the writability wait in doSend, both of which test for a positive timeout.
   */
  public final void setSocketTimeout(int Value) {
    if ((FSocketTimeout != Value) && (Value >= 0)) {
      FSocketTimeout = Value;
    }
  }

  /**
   * Turning one proxy mode on turns the other off; the recursion ends because the nested call
   * passes false.
   */
  public final void setUseSocks(boolean Value) {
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

  public final String getErrorString() {
    String result = "";
    result = FClient.getErrorString();
    return result;
  }

  /**
   * The port-knock object is only referenced, not owned; Destroy does not free it.
   */
  public final void setPortKnock(TElPortKnock Value) {
    FPortKnock = Value;
  }

  /**
   * Algorithm flags and priorities are indexed by the algorithm constants FClient uses and are
   * forwarded unchanged.
   */
  public final boolean getEncryptionAlgorithm(short Index) {
    boolean result = false;
    result = ((TElSSHClass)FClient).getEncryptionAlgorithm(Index);
    return result;
  }

  public final void setEncryptionAlgorithm(short Index, boolean Value) {
    ((TElSSHClass)FClient).setEncryptionAlgorithm(Index, Value);
  }

  public final boolean getCompressionAlgorithm(short Index) {
    boolean result = false;
    result = ((TElSSHClass)FClient).getCompressionAlgorithm(Index);
    return result;
  }

  public final void setCompressionAlgorithm(short Index, boolean Value) {
    ((TElSSHClass)FClient).setCompressionAlgorithm(Index, Value);
  }

  public final boolean getMACAlgorithm(short Index) {
    boolean result = false;
    result = ((TElSSHClass)FClient).getMACAlgorithm(Index);
    return result;
  }

  public final void setMACAlgorithm(short Index, boolean Value) {
    ((TElSSHClass)FClient).setMACAlgorithm(Index, Value);
  }

  public final boolean getKexAlgorithm(short Index) {
    boolean result = false;
    result = ((TElSSHClass)FClient).getKexAlgorithm(Index);
    return result;
  }

  public final void setKexAlgorithm(short Index, boolean Value) {
    ((TElSSHClass)FClient).setKexAlgorithm(Index, Value);
  }

  public final boolean getPublicKeyAlgorithm(short Index) {
    boolean result = false;
    result = ((TElSSHClass)FClient).getPublicKeyAlgorithm(Index);
    return result;
  }

  public final void setPublicKeyAlgorithm(short Index, boolean Value) {
    ((TElSSHClass)FClient).setPublicKeyAlgorithm(Index, Value);
  }

  public final int getEncryptionAlgorithmPriority(short Index) {
    int result = 0;
    result = ((TElSSHClass)FClient).getEncryptionAlgorithmPriorities(Index);
    return result;
  }

  public final int getCompressionAlgorithmPriority(short Index) {
    int result = 0;
    result = ((TElSSHClass)FClient).getCompressionAlgorithmPriorities(Index);
    return result;
  }

  public final int getMACAlgorithmPriority(short Index) {
    int result = 0;
    result = ((TElSSHClass)FClient).getMacAlgorithmPriorities(Index);
    return result;
  }

  public final void setEncryptionAlgorithmPriority(short Index, int Value) {
    ((TElSSHClass)FClient).setEncryptionAlgorithmPriorities(Index, Value);
  }

  public final void setCompressionAlgorithmPriority(short Index, int Value) {
    ((TElSSHClass)FClient).setCompressionAlgorithmPriorities(Index, Value);
  }

  public final void setMACAlgorithmPriority(short Index, int Value) {
    ((TElSSHClass)FClient).setMacAlgorithmPriorities(Index, Value);
  }

  public final int getKexAlgorithmPriority(short Index) {
    int result = 0;
    result = ((TElSSHClass)FClient).getKexAlgorithmPriorities(Index);
    return result;
  }

  public final void setKexAlgorithmPriority(short Index, int Value) {
    ((TElSSHClass)FClient).setKexAlgorithmPriorities(Index, Value);
  }

  public final int getPublicKeyAlgorithmPriority(short Index) {
    int result = 0;
    result = ((TElSSHClass)FClient).getPublicKeyAlgorithmPriorities(Index);
    return result;
  }

  public final void setPublicKeyAlgorithmPriority(short Index, int Value) {
    ((TElSSHClass)FClient).setPublicKeyAlgorithmPriorities(Index, Value);
  }

  /**
   * Frees the owned helper objects and releases strings and buffers; FPortKnock and the event
   * objects are not in this list. Each release goes through a one-element holder, and the result
   * is stored back in the field.
   */
  @Override
  public void Destroy() {
    Object[] os = new Object[1];
    os[0] = FWebTunnelRequestHeaders;
    SBUtils.freeAndNil(os);
    FWebTunnelRequestHeaders = (TElStringList) os[0];
    os = new Object[1];
    os[0] = FWebTunnelResponseHeaders;
    SBUtils.freeAndNil(os);
    FWebTunnelResponseHeaders = (TElStringList) os[0];
    os = new Object[1];
    os[0] = FEnvironment;
    SBUtils.freeAndNil(os);
    FEnvironment = (TElStringList) os[0];
    os = new Object[1];
    os[0] = FClient;
    SBUtils.freeAndNil(os);
    FClient = (TElSSHClient) os[0];
    os = new Object[1];
    os[0] = FTunnelList;
    SBUtils.freeAndNil(os);
    FTunnelList = (TElSSHTunnelList) os[0];
    os = new Object[1];
    os[0] = FTunnel;
    SBUtils.freeAndNil(os);
    FTunnel = (TElCustomSSHTunnel) os[0];
    os = new Object[1];
    os[0] = FCommands;
    SBUtils.freeAndNil(os);
    FCommands = (TElStringList) os[0];
    os = new Object[1];
    os[0] = FSocket;
    SBUtils.freeAndNil(os);
    FSocket = (TElSocket) os[0];
    os = new Object[1];
    os[0] = FSocketSettings;
    SBUtils.freeAndNil(os);
    FSocketSettings = (TElSocketSettings) os[0];
    os = new Object[1];
    os[0] = FSocketBinding;
    SBUtils.freeAndNil(os);
    FSocketBinding = (TElClientSocketBinding) os[0];
    String[] ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    String[] ss2 = ss;
    ss2[0] = FSocksPassword;
    SBUtils.releaseString(ss2);
    FSocksPassword = ss2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FSocksServer;
    SBUtils.releaseString(ss2);
    FSocksServer = ss2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FSocksUserCode;
    SBUtils.releaseString(ss2);
    FSocksUserCode = ss2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FWebTunnelAddress;
    SBUtils.releaseString(ss2);
    FWebTunnelAddress = ss2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FWebTunnelPassword;
    SBUtils.releaseString(ss2);
	FWebTunnelPassword = ss2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FWebTunnelUserId;
    SBUtils.releaseString(ss2);
	FWebTunnelUserId = ss2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FWebTunnelResponseBody;
    SBUtils.releaseString(ss2);
	FWebTunnelResponseBody = ss2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FKbdIntName;
    SBUtils.releaseString(ss2);
	FKbdIntName = ss2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FKbdIntInstruction;
    SBUtils.releaseString(ss2);
	FKbdIntInstruction = ss2[0];
    byte[][] bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = FDataBuf;
    SBUtils.releaseArray(bs2);
    FDataBuf = bs2[0];
    bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    bs2 = bs;
    bs2[0] = FExtDataBuf;
    SBUtils.releaseArray(bs2);
    FExtDataBuf = bs2[0];
    ss = new String[1];
    system.fpc_initialize_array_unicodestring(ss, 0);
    ss2 = ss;
    ss2[0] = FSubsystem;
    SBUtils.releaseString(ss2);
	FSubsystem = ss2[0];
    super.Destroy();
  }

  /**
   * Aborts from outside a wait by closing the internal socket directly, bypassing FClient, when
   * its state is 4 or above; it then sends the closing port knock. Only the user setting
   * FUseInternalSocket is tested here.
   */
  public final void interrupt() {
    if (FUseInternalSocket && (FSocket.getState() >= 4)) {
      FSocket.close(true);
      if (FKnockedToOpen && (FPortKnock != null)) {
        FPortKnock.knock(FSocket.getAddress(), true);
      }
      FKnockedToOpen = false;
    }
  }

  /**
   * Closing an inactive session sets FSocketSilentClose while FClient.close runs, so
   * doCloseConnection, if it runs meanwhile, closes the socket silently; the finally resets the
   * flag. The tunnel is then freed and both receive buffers emptied, discarding unread data.
   */
  public final void close() {
    if (!getActive()) {
      FSocketSilentClose = true;
    } else {
      FSocketSilentClose = false;
    }
    try {
      FClient.close(FSocketSilentClose);
    } finally {
      FSocketSilentClose = false;
    }
    releaseTunnel();
    FDataLen = 0;
    byte[][] bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = FDataBuf;
    SBUtils.setLength(bs2, 0);
    FDataBuf = bs2[0];
    FExtDataLen = 0;
    bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    bs2 = bs;
    bs2[0] = FExtDataBuf;
    SBUtils.setLength(bs2, 0);
    FExtDataBuf = bs2[0];
  }

  /**
   * With flushing on, keeps pumping while the channel still has unsent data, the session is active
   * and no error is set; a cancelled message loop records an error, which ends the wait.
   */
  public final void close(boolean FlushPendingData) {
    if (FlushPendingData) {
      while (((FConnection != null) && FConnection.getHasUnsentData()) && ((TElSSHClass) FClient).getActive() && (FErrorCode == 0)) {
        if (!doMessageLoop(false)) {
          FErrorCode = SBSSHConstants.ERROR_SSH_CONNECTION_CANCELLED_BY_USER;  // error in message loop
          doError(this, FErrorCode);
        }
      }
      close();
    } else {
      close();
    }
  }

  /**
   * Blocking connect. State is reset and the old tunnel released. The new tunnel is built and its
   * events wired before anything connects. The socket is configured and connected, and only then
   * does FClient.open start the SSH session. Calling it while already active raises.
   */
  public final void open() {
    int Index = 0;
    int err = 0;

    if (!((TElSSHClass) FClient).getActive()) {
      if (FUseInternalSocket) {
        String address = FSocket.getAddress();
        if (address == null) {
          address = "";
        }
        // Only internal-socket mode needs an address; with an external transport the bytes flow
        // through OnSend and OnReceive.
        if (address.length() == 0) {
          throw new EElSimpleSSHClientError("Address property is not set");
        }
      }
      FErrorCode = 0;
      FTunnelErrorCode = 0;
      FConnection = null;
      FProxyResult = 0;
      FExitStatus = 0;
      FExitSignal = "";
      FExitMessage = "";
      FKbdIntName = "";
      FKbdIntInstruction = "";
      releaseTunnel();
      ((TElSSHClass) FClient).setCloseIfNoActiveTunnels(true);
      // Tunnel choice: a non-empty subsystem wins, then a non-empty command list, and with neither
      // a shell tunnel is used. Subsystem tunnels get no terminal settings.
      int i = FSubsystem == null ? 0 : FSubsystem.length();
      if (i <= 0) {
        if (getCommands().getCount() != 0) {
          FTunnel = new TElCommandSSHTunnel();
          // Copies every command in order. With three commands, i is 2 and Index runs 0, 1, 2;
          // Index starts at -1 because the do loop increments before the first copy.
          i = getCommands().getCount() - 1;
          Index = 0;
          if (i >= Index) {
            Index--;
            do {
              Index++;
              ((TElCommandSSHTunnel)FTunnel).getCommands().add(getCommands().getString(Index));
            } while (i > Index);
          }
          ((TElCommandSSHTunnel)FTunnel).getEnvironment().assign(FEnvironment);
          ((TElCommandSSHTunnel)FTunnel).setTerminalInfo(FTerminalInfo);
          ((TElCommandSSHTunnel)FTunnel).setRequestTerminal(FRequestTerminal);
        } else {
          FTunnel = new TElShellSSHTunnel();
          ((TElShellSSHTunnel)FTunnel).getEnvironment().assign(FEnvironment);
          ((TElShellSSHTunnel)FTunnel).setTerminalInfo(FTerminalInfo);
          ((TElShellSSHTunnel)FTunnel).setRequestTerminal(FRequestTerminal);
        }
      } else {
        FTunnel = new TElSubsystemSSHTunnel();
        ((TElSubsystemSSHTunnel)FTunnel).setSubsystem(FSubsystem);
        ((TElSubsystemSSHTunnel)FTunnel).getEnvironment().assign(FEnvironment);
      }
      // Attaching the tunnel to FTunnelList and wiring its events must happen before FClient.open,
      // so the channel that opens is reported through onTunnelOpen.
      FTunnel.setTunnelList(FTunnelList);
      FTunnel.setOnOpen((TTunnelEvent) new TTunnelEvent(this, "onTunnelOpen", new Class[] {
          TObject.class, TElSSHTunnelConnection.class
      })); // onTunnelOpen(Object Sender, TElSSHTunnelConnection Conn);
      FTunnel.setOnClose((TTunnelEvent) new TTunnelEvent(this, "onTunnelClose", new Class[] {
          TObject.class, TElSSHTunnelConnection.class
      })); // onTunnelClose(Object Sender, TElSSHTunnelConnection Conn);
      FTunnel.setOnError((TTunnelErrorEvent) new TTunnelErrorEvent(this, "handleTunnelError", new Class[] {
          TObject.class, int.class, TObject.class
      })); // handleTunnelError(Object Sender, int Code, Object Data);

      // After the address check at the top, this ends with FDoUseInternalSocket equal to
      // FUseInternalSocket. The decision then holds for the whole session, even if the setting
      // changes later.
      if (FUseInternalSocket) {
        String address = FSocket.getAddress();
        if (address == null) {
          address = "";
        }
        if (address.length() > 0) {
          FDoUseInternalSocket = true;
        } else {
          FDoUseInternalSocket = false;
        }
      } else {
        FDoUseInternalSocket = false;
      }
      if (FDoUseInternalSocket) {
        try {
          // Copies every proxy and web-tunnel setting into the socket at connect time; later
          // changes reach the socket only on the next open().
          FSocket.setSocketType(0);
          FSocket.setUseSocks(getUseSocks());
          FSocket.setSocksAuthentication(getSocksAuthentication());
          FSocket.setSocksPassword(getSocksPassword());
          FSocket.setSocksUserCode(getSocksUserCode());
          FSocket.setSocksPort(getSocksPort());
          FSocket.setSocksResolveAddress(getSocksResolveAddress());
          FSocket.setSocksServer(getSocksServer());
          FSocket.setSocksPort(getSocksPort());
          FSocket.setSocksVersion(getSocksVersion());
          FSocket.setSocksUseIPv6(getSocksUseIPv6());
          FSocket.setUseWebTunneling(getUseWebTunneling());
          FSocket.setWebTunnelAddress(getWebTunnelAddress());
          FSocket.setWebTunnelPort(getWebTunnelPort());
          FSocket.setWebTunnelAuthentication(getWebTunnelAuthentication());
          FSocket.setWebTunnelUserId(getWebTunnelUserId());
          FSocket.setWebTunnelPassword(getWebTunnelPassword());
          FSocket.getWebTunnelRequestHeaders().assign(getWebTunnelRequestHeaders());
          // Passes the owned binding, so setLocalAddress and setLocalPort made before open() take
          // effect here.
          FSocket.setOutgoingLocalBinding(FSocketBinding);
          // FKnockedToOpen is set before the knock, so later close paths send the closing knock.
          if (FPortKnock != null) {
            FKnockedToOpen = true;
            FPortKnock.knock(FSocket.getAddress(), false);
          }
          try {
            err = FSocket.connect(getSocketTimeout());
		  } finally {
			FProxyResult = FSocket.getProxyResult();
            FWebTunnelResponseHeaders.assign(FSocket.getWebTunnelResponseHeaders());
            FWebTunnelResponseBody = FSocket.getWebTunnelResponseBody();
          }
          // A nonzero err is raised as an SSH connection error carrying that code; success starts
          // the idle timer.
          if (err == 0) {
            FLastOpTick = (int) SBUtils.getTickCount();
          } else {
            throw new EElSimpleSSHClientError("SSH connection error", err);
          }
        } catch (EElSocketError e) {
          throw e;
        }
      }
      FClient.open();
      // First wait: until FClient is active or an error is recorded. A tunnel error ends it early
      // only with FRaiseExceptionOnTunnelFailure.
      while (!((TElSSHClass) FClient).getActive() && (FErrorCode == 0)) {
        if (!doMessageLoop(false)) {
          FErrorCode = SBSSHConstants.ERROR_SSH_CONNECTION_CANCELLED_BY_USER;  // error in message loop
          doError(this, FErrorCode);
        }
        if ((FTunnelErrorCode != 0) && getRaiseExceptionOnTunnelFailure()) 
          break;
      }
      // Second wait: until the channel connection arrives or a session error is recorded. A tunnel
      // error ends it only with FRaiseExceptionOnTunnelFailure; otherwise pumping continues.
      do {
        if ((FConnection != null) || (FErrorCode != 0)) {
          break;
        }
        if (!doMessageLoop(false)) {
          FErrorCode = SBSSHConstants.ERROR_SSH_CONNECTION_CANCELLED_BY_USER;  // error in message loop
          doError(this, FErrorCode);
        }
      } while ((FTunnelErrorCode == 0) || !getRaiseExceptionOnTunnelFailure());
      // As in prepareTunnel, a tunnel error without FRaiseExceptionOnTunnelFailure returns
      // normally, and FTunnelErrorCode keeps the code.
      if (FErrorCode == 0) {
        if ((FTunnelErrorCode == 0) || !getRaiseExceptionOnTunnelFailure()) {
          return;
        } else {
          throw new EElSimpleSSHClientError("Failed to open SSH tunnel", FTunnelErrorCode);
        }
      } else {
        throw new EElSimpleSSHClientError("SSH connection failed due to error", FErrorCode);
      }
    } else {
      throw new EElSimpleSSHClientError("Connection already established");
    }
  }

  /**
   * Starts a key re-exchange and blocks until doCiphersNegotiated sets FRenegDone or an error is
   * recorded.
   */
  public final void renegotiateCiphers() {
    if (!((TElSSHClass) FClient).getActive()) {
      throw new EElSimpleSSHClientError("SSH component not connected");
    }
    FErrorCode = 0;
    FRenegDone = false;
    FClient.renegotiateCiphers();
    while (!FRenegDone && (FErrorCode == 0)) {
      if (!doMessageLoop(false)) {
        FErrorCode = SBSSHConstants.ERROR_SSH_CONNECTION_CANCELLED_BY_USER;  // error in message loop
        doError(this, FErrorCode);
      }
    }
  }

  /**
   * Sends Size bytes from offset 0 on the current channel; nothing is sent when no channel is
   * open, yet the idle timer is still refreshed.
   */
  public final void sendData(byte[] Buffer, int Size) {  
    if (!((TElSSHClass) FClient).getActive()) {
      throw new EElSimpleSSHClientError("SSH component not connected");
    }
    FLastOpTick = (int) SBUtils.getTickCount();
    if (FConnection != null) {
      FConnection.sendData(Buffer, 0, Size);
    }
    if (FCheckForIncomingDataOnSend && FDoUseInternalSocket) {
     // try to receive any data before this, otherwise the buffer may overflow and the connection will be lost
      while (FSocket.canReceive(0)) {
        FClient.dataAvailable();
      }
    }   
  }

  /**
   * Sends the whole array; a null array counts as zero bytes.
   */
  public final void sendData(byte[] Buffer) {
    sendData(Buffer, 0, Buffer != null ? Buffer.length : 0);
  }

  /**
   * Unlike the two-argument overload, this one does not check that FClient is active before
   * sending.
   */
  public final void sendData(byte[] Buffer, int StartIndex, int Count) {
    FLastOpTick = (int) SBUtils.getTickCount();
    if (FConnection != null) {
      FConnection.sendData(Buffer, StartIndex, Count);
    }
    if (FCheckForIncomingDataOnSend && FDoUseInternalSocket) {
    // try to receive any data before this, otherwise the buffer may overflow and the connection will be lost
      while (FSocket.canReceive(0)) {
        FClient.dataAvailable();
      }
    }  
  }

  /**
   * Blocking read of both streams: Size and StdErrSize go in as capacities and come out as byte
   * counts. It waits only while both buffers are empty, the session is active and the last read
   * delivered data. It then copies from the front of each buffer and moves the rest down.
   */
  public final void receiveData(byte[] Buffer, TSBInteger Size, byte[] StdErrBuffer, TSBInteger StdErrSize) {
    int ToWrite = 0;
    FLastOpTick = (int) SBUtils.getTickCount();
    FDataReceived = true;
    while ((FDataLen == 0) && (FExtDataLen == 0) && FDataReceived) {
      if (!((TElSSHClass) FClient).getActive()) {
        break;
      }
      // NoPeek is true because the next step calls FClient.dataAvailable itself. A false result
      // from the message loop raises here instead of recording an error.
      if (!doMessageLoop(true)) {
        throw new EElSimpleSSHClientError("SSH connection error", SBSSHConstants.ERROR_SSH_CONNECTION_CANCELLED_BY_USER);  // error in message loop
      } else {
        try {
          FClient.dataAvailable();
        } catch (EElSimpleSSHClientError e) {
          break;
        }
      }
    }
    if (FDataLen <= 0) {
      TSBInteger.assign(0).fpcDeepCopy(Size);
    } else {
      // With capacity 10 and 25 buffered bytes, 10 are copied, the remaining 15 are moved to the
      // front and FDataLen becomes 15. A capacity of 30 would copy all 25, report 25 and empty the
      // buffer.
      ToWrite = SBUtils.min(TSBInteger.assign(Size), FDataLen);
      // A zero capacity or an empty destination reports 0 and keeps the data buffered for a later
      // call.
      if ((ToWrite > 0) && ((Buffer != null ? Buffer.length : 0) != 0)) {
        SBUtils.sbMove(FDataBuf, 0, Buffer, 0, ToWrite);
        if (!TSBInteger.lower(Size, FDataLen)) {
          TSBInteger.assign(FDataLen).fpcDeepCopy(Size);
          FDataLen = 0;
        } else {
          SBUtils.sbMove(FDataBuf, TSBInteger.assign(Size), FDataBuf, 0, TSBInteger.assign(TSBInteger.minus(FDataLen, Size)));  // move rest data to buffer start

          TSBInteger integer = Size;
          TElSimpleSSHClient client = this;
          int value = integer.value;
          client.FDataLen -= value;
        }
        // Shrinks the array when less than half of it is in use. A 25-byte array holding 5 bytes
        // is cut to 5, while one holding 15 is kept, since 25 >>> 1 is 12.
        if ((FDataBuf != null ? FDataBuf.length : 0) >>> 1 > FDataLen) {
          byte[][] bs = new byte[1][];
		  system.fpc_initialize_array_dynarr(bs, 0);
          byte[][] bs2 = bs;
          bs2[0] = FDataBuf;
          SBUtils.setLength(bs2, FDataLen);
          FDataBuf = bs2[0];
        }
      } else {
        TSBInteger.assign(0).fpcDeepCopy(Size);
      }
    }
    // The stderr side repeats the same steps with StdErrBuffer and StdErrSize; a capacity of 0
    // leaves stderr bytes buffered.
    if (FExtDataLen <= 0) {
      TSBInteger.assign(0).fpcDeepCopy(StdErrSize);
    } else {
      ToWrite = SBUtils.min(TSBInteger.assign(StdErrSize), FExtDataLen);
      if ((ToWrite > 0) && ((StdErrBuffer != null ? StdErrBuffer.length : 0) != 0)) {
        SBUtils.sbMove(FExtDataBuf, 0, StdErrBuffer, 0, ToWrite);
        if (!TSBInteger.lower(StdErrSize, FExtDataLen)) {
          TSBInteger.assign(FExtDataLen).fpcDeepCopy(StdErrSize);
          FExtDataLen = 0;
        } else {
          SBUtils.sbMove(FExtDataBuf, TSBInteger.assign(StdErrSize), FExtDataBuf, 0, TSBInteger.assign(TSBInteger.minus(FExtDataLen, StdErrSize)));  // move rest data to buffer start

          TSBInteger integer = StdErrSize;
          TElSimpleSSHClient client = this;
          int value = integer.value;
          client.FExtDataLen -= value;
        }
        if ((FExtDataBuf != null ? FExtDataBuf.length : 0) >>> 1 > FExtDataLen) {
          byte[][] bs = new byte[1][];
		  system.fpc_initialize_array_dynarr(bs, 0);
          byte[][] bs2 = bs;
          bs2[0] = FExtDataBuf;
          SBUtils.setLength(bs2, FExtDataLen);
          FExtDataBuf = bs2[0];
        }
      } else {
        TSBInteger.assign(0).fpcDeepCopy(StdErrSize);
      }
    }
  }

  /**
   * Copies up to Count stdout bytes into Buffer at StartIndex and returns how many were copied.
   * The stderr capacity is zero, so stderr bytes stay buffered for another call.
   */
  public final int receiveData(byte[] Buffer, int StartIndex, int Count, boolean ReadAll) {
    TSBInteger Len = new TSBInteger();
    TSBInteger LenErr = new TSBInteger();
    byte[] Buf = new byte[0];
    byte[] BufErr = new byte[0];

    int result = 0;
    TSBInteger.assign(Count).fpcDeepCopy(Len);
    TSBInteger.assign(0).fpcDeepCopy(LenErr);
    byte[][] bs = new byte[1][];
	system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = Buf;
    SBUtils.setLength(bs2, TSBInteger.assign(Len));
    Buf = bs2[0];

    try {
      receiveData(Buf, Len, BufErr, LenErr);
      result = TSBInteger.assign(Len);
      SBUtils.sbMove(Buf, 0, Buffer, StartIndex, TSBInteger.assign(Len));
    } finally {
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = Buf;
      SBUtils.releaseArray(bs2);
      Buf = bs2[0];
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = BufErr;
      SBUtils.releaseArray(bs2);
      BufErr = bs2[0];
    }

    return result;
  }

  /**
   * Encodes S according to getUseUTF8 and sends the bytes through sendData.
   */
  public final void sendText(String S) {
    sendData(SBSSHCommon.sshEncodeString(S, getUseUTF8(), null));
  }

  /**
   * Reads up to 32768 bytes from each stream, trims both buffers to the counts actually received,
   * and decodes them with the same UTF-8 setting that sendText uses.
   */
  public final void receiveText(TSBString Text, TSBString StdErrText) {
    TSBInteger Len = new TSBInteger();
    TSBInteger LenErr = new TSBInteger();
    Text.fpcInitializeRec();
    StdErrText.fpcInitializeRec();
    byte[] Buf = new byte[0];
    byte[] BufErr = new byte[0];

    TSBInteger.assign(32768).fpcDeepCopy(Len);
    TSBInteger.assign(32768).fpcDeepCopy(LenErr);
    byte[][] bs = new byte[1][];
	system.fpc_initialize_array_dynarr(bs, 0);
	byte[][] bs2 = bs;
    bs2[0] = Buf;
    SBUtils.setLength(bs2, TSBInteger.assign(Len));
    Buf = bs2[0];
    bs = new byte[1][];
	system.fpc_initialize_array_dynarr(bs, 0);
    bs2 = bs;
    bs2[0] = BufErr;
    SBUtils.setLength(bs2, TSBInteger.assign(LenErr));
    BufErr = bs2[0];
    try {
      receiveData(Buf, Len, BufErr, LenErr);

      // Trimming keeps the unused tail of each 32768-byte buffer out of the decoded text.
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = Buf;
      SBUtils.setLength(bs2, TSBInteger.assign(Len));
      Buf = bs2[0];
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = BufErr;
      SBUtils.setLength(bs2, TSBInteger.assign(LenErr));
      BufErr = bs2[0];
      TSBString.assign(SBSSHCommon.sshDecodeString(Buf, getUseUTF8(), null)).fpcDeepCopy(Text);
      TSBString.assign(SBSSHCommon.sshDecodeString(BufErr, getUseUTF8(), null)).fpcDeepCopy(StdErrText);
    } finally {
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = Buf;
      SBUtils.releaseArray(bs2);
      Buf = bs2[0];
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = BufErr;
      SBUtils.releaseArray(bs2);
      BufErr = bs2[0];
    }
  }

  /**
   * Reads stdout only, up to 32768 bytes; the stderr capacity of 0 leaves those bytes buffered.
   */
  public final String receiveText() {
    TSBInteger Len = new TSBInteger();
    TSBInteger LenErr = new TSBInteger();
    String result = "";
    byte[] Buf = new byte[0];
    byte[] BufErr = new byte[0];

    TSBInteger.assign(32768).fpcDeepCopy(Len);
    TSBInteger.assign(0).fpcDeepCopy(LenErr);
    byte[][] bs = new byte[1][];
	system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = Buf;
    SBUtils.setLength(bs2, TSBInteger.assign(Len));
    Buf = bs2[0];

    try {
      receiveData(Buf, Len, BufErr, LenErr);
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = Buf;
      SBUtils.setLength(bs2, TSBInteger.assign(Len));
      Buf = bs2[0];
      result = SBSSHCommon.sshDecodeString(Buf, getUseUTF8(), null);
    } finally {
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = Buf;
      SBUtils.releaseArray(bs2);
      Buf = bs2[0];
      bs = new byte[1][];
      system.fpc_initialize_array_dynarr(bs, 0);
      bs2 = bs;
      bs2[0] = BufErr;
      SBUtils.releaseArray(bs2);
      BufErr = bs2[0];
    }

    return result;
  }

  /**
   * Buffered data answers at once. With an external transport, only the buffers are checked. With
   * the internal socket, a nonzero Timeout pumps FClient until data lands or the time runs out,
   * each wait limited to the remaining time; Timeout 500 after 300 ms waits at most 200 more. A
   * zero Timeout processes whatever the socket already holds while its state is 4.
   */
  public final boolean canReceive(int Timeout) {
    boolean result = false;
    int Elapsed = 0;
    int StartTime = 0;
    if (!FDoUseInternalSocket) {
      if ((FDataLen > 0) || (FExtDataLen > 0)) {
        result = true;
      } else {
        result = false;
      }
    } else {
      if ((FDataLen > 0) || (FExtDataLen > 0)) {
        result = true;
      } else {
        result = false;
      }
      if (!result) {
        if (Timeout != 0) {
          Elapsed = 0;
          StartTime = (int) SBUtils.getTickCount();
          // Compared as unsigned, so a negative Timeout behaves as a very large one.
          while (((Timeout ^ 0x80000000) > (Elapsed ^ 0x80000000)) && FSocket.canReceive(Timeout - Elapsed)) {
            FClient.dataAvailable();
            if ((FDataLen > 0) || (FExtDataLen > 0)) {
              break;
            }
            Elapsed = SBUtils.tickDiff(StartTime, (int) SBUtils.getTickCount());
          }
        } else {
          while ((FSocket.getState() == 4) && FSocket.canReceive(0)) {
            FClient.dataAvailable();
          }
        }
        if ((FDataLen > 0) || (FExtDataLen > 0)) {
          result = true;
        } else {
          result = false;
        }
      }
    }

    return result;
  }

  /**
   * Sends a keep-alive on the current channel only when the session is active and a channel
   * exists; otherwise it does nothing.
   */
  public final void sendKeepAlive() {
    if (((TElSSHClass) FClient).getActive() && (FConnection != null)) {
      FClient.sendKeepAlive(FConnection);
    }
  }

  /**
   * One-argument form: stdout and stderr are merged into the result, and the connection is closed
   * afterwards.
   */
  public final byte[] executeCommand(String Cmd) {
    byte[] result = new byte[0];
    byte[] DummyStdErr = new byte[0];

    byte[][] bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = DummyStdErr;
    result = internalExecuteCommand(Cmd, bs2, true, false);
    DummyStdErr = bs2[0];

    byte[][] bs3 = new byte[1][];
    system.fpc_initialize_array_dynarr(bs3, 0);
    byte[][] bs4 = bs3;
    bs4[0] = DummyStdErr;
    SBUtils.releaseArray(bs4);
    DummyStdErr = bs4[0];

    return result;
  }

  /**
   * With RedirectStdErr false, stderr is collected into a local array and then released, so it is
   * dropped.
   */
  public final byte[] executeCommand(String Cmd, boolean RedirectStdErr) {
    byte[] result = new byte[0];
    byte[] DummyStdErr = new byte[0];

    byte[][] bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = DummyStdErr;
    result = internalExecuteCommand(Cmd, bs2, RedirectStdErr, false);
    DummyStdErr = bs2[0];

    byte[][] bs3 = new byte[1][];
    system.fpc_initialize_array_dynarr(bs3, 0);
    byte[][] bs4 = bs3;
    bs4[0] = DummyStdErr;
    SBUtils.releaseArray(bs4);
    DummyStdErr = bs4[0];

    return result;
  }

  /**
   * Collects stderr separately into StdErrData[0], replacing its previous content; the connection
   * is closed afterwards.
   */
  public final byte[] executeCommand(String Cmd, byte[][] StdErrData) {
    byte[] result = new byte[0];
    byte[][] bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = StdErrData[0];
    result = internalExecuteCommand(Cmd, bs2, false, false);
    StdErrData[0] = bs2[0];
    return result;
  }

  /**
   * KeepConnectionOpen true leaves the session open for further commands; stderr is handled as in
   * the two-argument form.
   */
  public final byte[] executeCommand(String Cmd, boolean RedirectStdErr, boolean KeepConnectionOpen) {
    byte[] result = new byte[0];
    byte[] DummyStdErr = new byte[0];

    byte[][] bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = DummyStdErr;
    result = internalExecuteCommand(Cmd, bs2, RedirectStdErr, KeepConnectionOpen);
    DummyStdErr = bs2[0];

    byte[][] bs3 = new byte[1][];
    system.fpc_initialize_array_dynarr(bs3, 0);
    byte[][] bs4 = bs3;
    bs4[0] = DummyStdErr;
    SBUtils.releaseArray(bs4);
    DummyStdErr = bs4[0];

    return result;
  }

  public final byte[] executeCommand(String Cmd, byte[][] StdErrData, boolean KeepConnectionOpen) {
    byte[] result = new byte[0];
    byte[][] bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = StdErrData[0];
    result = internalExecuteCommand(Cmd, bs2, false, KeepConnectionOpen);
    StdErrData[0] = bs2[0];
    return result;
  }

  /**
   * Closes the channel locally with closeLocal(true) and refreshes the idle timer; with no
   * channel, only the activity check is done.
   */
  public final void sendEOF() {
    if (!((TElSSHClass) FClient).getActive()) {
      throw new EElSimpleSSHClientError("SSH component not connected");
    }
    FLastOpTick = (int) SBUtils.getTickCount();
    if (FConnection != null) {
      FConnection.closeLocal(true);
    }
  }

  /**
   * Public wrappers over the protected per-direction algorithm getters.
   */
  public final short getEncryptionAlgorithmServerToClient() {
    short result = 0;
    result = getEncryptionAlgorithmSC();
    return result;
  }

  public final short getEncryptionAlgorithmClientToServer() {
    short result = 0;
    result = getEncryptionAlgorithmCS();
    return result;
  }

  public final short getCompressionAlgorithmServerToClient() {
    short result = 0;
    result = getCompressionAlgorithmSC();
    return result;
  }

  public final short getCompressionAlgorithmClientToServer() {
    short result = 0;
    result = getCompressionAlgorithmCS();
    return result;
  }

  public final short getMacAlgorithmServerToClient() {
    short result = 0;
    result = getMacAlgorithmSC();
    return result;
  }

  public final short getMacAlgorithmClientToServer() {
    short result = 0;
    result = getMacAlgorithmCS();
    return result;
  }

  /**
   * Runs Cmd and collects its output. Without an active session it stores Cmd as the first command
   * and calls open(); with one, it opens an extra command channel through prepareTunnel. Output is
   * gathered in reads of up to 65536 bytes until the session ends, the channel goes away with
   * CloseIfNoActiveTunnels off, or FCommandTimeout expires.
   */
  protected final byte[] internalExecuteCommand(String Cmd, byte[][] StdErrData, boolean RedirectStdErr, boolean KeepConnectionOpen) {
    TSBInteger StdOutSize = new TSBInteger();
    TSBInteger StdErrSize = new TSBInteger();
    byte[] result = new byte[0];
    byte[] StdOutBuf = new byte[0];
    byte[] StdErrBuf = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    int CmdStart = 0;
    int DummyCalls = 0;
    int SleepPeriod = 0;
    boolean AlreadyConnected = false;
    TElCustomSSHTunnel Tunnel = null;
    boolean TerminatedByTimeout = false;

    Tunnel = null;
    byte[][] bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    byte[][] bs2 = bs;
    bs2[0] = StdOutBuf;
    SBUtils.setLength(bs2, 65536);
    StdOutBuf = bs2[0];
    bs = new byte[1][];
    system.fpc_initialize_array_dynarr(bs, 0);
    bs2 = bs;
    bs2[0] = StdErrBuf;
    SBUtils.setLength(bs2, 65536);
    StdErrBuf = bs2[0];
    result = SBUtils.emptyArray();
    StdErrData[0] = SBUtils.emptyArray();
    AlreadyConnected = getActive();
    TerminatedByTimeout = false;
    if (!AlreadyConnected) {
      setCommand(Cmd);
      open();
      if (KeepConnectionOpen) {
        ((TElSSHClass) FClient).setCloseIfNoActiveTunnels(false);
      }
    } else {
      Tunnel = prepareTunnel(Cmd);
    }
    try {
      try {
        DummyCalls = 0;
        CmdStart = (int) SBUtils.getTickCount();
        while (true) {
          // Compared as unsigned, so a negative FCommandTimeout acts as a very large limit. The
          // default 60000 ends the loop once more than 60000 ms have passed since CmdStart.
          if ((FCommandTimeout ^ 0x80000000) < (SBUtils.tickDiff(CmdStart, (int) SBUtils.getTickCount()) ^ 0x80000000)) {
            TerminatedByTimeout = true;
            break;
          }
          // Reads while the session looks active or while 500 ms of waiting finds buffered data;
          // when neither holds, the exit check below ends the loop.
          if (getActive() || canReceive(500)) {
            TSBInteger.assign(65536).fpcDeepCopy(StdOutSize);
            TSBInteger.assign(65536).fpcDeepCopy(StdErrSize);
            receiveData(StdOutBuf, StdOutSize, StdErrBuf, StdErrSize);
            if (TSBInteger.greater(StdOutSize, 0)) {
              Tmp1 = result;
              Tmp2 = SBUtils.cloneArray(StdOutBuf, 0, TSBInteger.assign(StdOutSize));
              result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
              bs = new byte[1][];
              system.fpc_initialize_array_dynarr(bs, 0);
              bs2 = bs;
              bs2[0] = Tmp1;
              SBUtils.releaseArray(bs2);
              Tmp1 = bs2[0];
              bs = new byte[1][];
              system.fpc_initialize_array_dynarr(bs, 0);
              bs2 = bs;
              bs2[0] = Tmp2;
              SBUtils.releaseArray(bs2);
              Tmp2 = bs2[0];
            }
            // With RedirectStdErr, stderr bytes are appended to the result in arrival order with
            // stdout; otherwise they go to StdErrData[0].
            if (TSBInteger.greater(StdErrSize, 0)) {
              if (!RedirectStdErr) {
                Tmp1 = StdErrData[0];
                Tmp2 = SBUtils.cloneArray(StdErrBuf, 0, TSBInteger.assign(StdErrSize));
                StdErrData[0] = SBUtils.sbConcatArrays(Tmp1, Tmp2);
                bs = new byte[1][];
			    system.fpc_initialize_array_dynarr(bs, 0);
                bs2 = bs;
                bs2[0] = Tmp1;
                SBUtils.releaseArray(bs2);
                Tmp1 = bs2[0];
                bs = new byte[1][];
                system.fpc_initialize_array_dynarr(bs, 0);
                bs2 = bs;
                bs2[0] = Tmp2;
                SBUtils.releaseArray(bs2);
                Tmp2 = bs2[0];
              } else {
                Tmp1 = result;
                Tmp2 = SBUtils.cloneArray(StdErrBuf, 0, TSBInteger.assign(StdErrSize));
                result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
                bs = new byte[1][];
			    system.fpc_initialize_array_dynarr(bs, 0);
                bs2 = bs;
                bs2[0] = Tmp1;
                SBUtils.releaseArray(bs2);
                Tmp1 = bs2[0];
                bs = new byte[1][];
			    system.fpc_initialize_array_dynarr(bs, 0);
                bs2 = bs;
                bs2[0] = Tmp2;
                SBUtils.releaseArray(bs2);
                Tmp2 = bs2[0];
              }
            }

            if (TSBInteger.greater(TSBInteger.plus(StdOutSize, StdErrSize), 0)) { // some stuff received => set inactivity calls counter back to zero
              DummyCalls = 0;
            } else {
              DummyCalls++;
            }
            // process Sleep(SleepPeriod)
            SleepPeriod = 0;
            // Back-off: after 21 to 120 consecutive empty reads each pass sleeps 50 ms, and beyond
            // 120 it sleeps 500 ms; any received byte resets the count to zero.
            if (FThrottleControl) {
              if (DummyCalls <= 120) {
                if (DummyCalls <= 20) {
                  SleepPeriod = 0;
                } else {
                  SleepPeriod = 50;
                }
              } else {
                SleepPeriod = 500;
              }
            }
          } else {
            SleepPeriod = 0;
          }
          // Exits when the session is no longer active. With CloseIfNoActiveTunnels off, it also
          // exits once the channel has closed and at least one read came back empty, so data that
          // arrived before the close is collected first.
          if ((!getActive()) || (!((TElSSHClass) FClient).getCloseIfNoActiveTunnels() && (DummyCalls > 0) && (FConnection == null))) {
            break;
          }
          SBThreading.sleep(SleepPeriod);
        }
      } finally {
        // Cleanup runs on every exit. The extra tunnel from prepareTunnel is freed, and unless
        // KeepConnectionOpen is set the session is closed with pending data flushed.
        if (AlreadyConnected) {
          TElCustomSSHTunnel[] tunnels = new TElCustomSSHTunnel[1];
          tunnels[0] = Tunnel;
          releaseTunnel(tunnels);
          Tunnel = tunnels[0];
        }
        if (!KeepConnectionOpen) {
          close(true);
        }
        bs = new byte[1][];
        system.fpc_initialize_array_dynarr(bs, 0);
        bs2 = bs;
        bs2[0] = StdOutBuf;
        SBUtils.releaseArray(bs2);
        StdOutBuf = bs2[0];
        bs = new byte[1][];
        system.fpc_initialize_array_dynarr(bs, 0);
        bs2 = bs;
        bs2[0] = StdErrBuf;
        SBUtils.releaseArray(bs2);
        StdErrBuf = bs2[0];
      }
    } catch (Exception e) {
      if (SBUtils.defaultExceptionHandler(e)) {
        throw e;
      }
    }
    // A timeout raises only with FRaiseExceptionOnCommandTimeout; otherwise the partial output is
    // returned and the timeout is silent.
    if (!TerminatedByTimeout || !FRaiseExceptionOnCommandTimeout) {
      return result;
    } else {
      throw new EElSimpleSSHClientError("Command execution timeout exceeded");
    }
  }

  /**
   * Local binding settings live in FSocketBinding, which open() hands to FSocket as the outgoing
   * binding.
   */
  public final String getLocalAddress() {
    String result = "";

    result = ((TElCustomSocketBinding)getSocketBinding()).getLocalIntfAddress();
    return result;
  }

  public final int getLocalPort() {
    int result = 0;
    result = ((TElCustomSocketBinding)getSocketBinding()).getPort();
    return result;
  }

  public final void setLocalAddress(String Value) {
    ((TElCustomSocketBinding)getSocketBinding()).setLocalIntfAddress(Value);
  }

  public final void setLocalPort(int Value) {
    ((TElCustomSocketBinding)getSocketBinding()).setPort(Value);
  }

  /**
   * Protected accessors; the public getSSHAuthOrder and setSSHAuthOrder pass through them.
   */
  protected final TSBSSHAuthOrder getAuthOrder() {
    TSBSSHAuthOrder result = TSBSSHAuthOrder.aoDefault;
    result = FClient.getSSHAuthOrder();
    return result;
  }

  protected final void setAuthOrder(TSBSSHAuthOrder Value) {
    FClient.setSSHAuthOrder(Value);
  }

  public final TSBSSHCertAuthMode getCertAuthMode() {
    TSBSSHCertAuthMode result = TSBSSHCertAuthMode.camAuto;
    result = FClient.getCertAuthMode();
    return result;
  }

  public final void setCertAuthMode(TSBSSHCertAuthMode Value) {
    FClient.setCertAuthMode(Value);
  }

  public final boolean getAutoAdjustCiphers() {
    boolean result = false;
    result = FClient.getAutoAdjustCiphers();
    return result;
  }

  public final void setAutoAdjustCiphers(boolean Value) {
    FClient.setAutoAdjustCiphers(Value);
  }

  public final boolean getUseUTF8() {
    boolean result = false;
    result = ((TElSSHClass)FClient).getUseUTF8();
    return result;
  }

  public final void setUseUTF8(boolean Value) {
    ((TElSSHClass)FClient).setUseUTF8(Value);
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

  public final int getAuthTypePriorities(int Index) {
    int result = 0;
    result = FClient.getAuthTypePriority(Index);
    return result;
  }

  public final void setAuthTypePriorities(int Index, int Value) {
    FClient.setAuthTypePriorities(Index, Value);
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


  /**
   * Stored for the getter and applied to FSocket at once; the outgoing limit below works the same
   * way.
   */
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

  /**
   * Passes Value to the owned binding's assign instead of replacing the field, so the object that
   * open() hands to FSocket stays the same.
   */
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
    long result = 0L;
    result = ((TElSSHClass)FClient).getTotalBytesSent();
    return result;
  }

  public final long getTotalBytesReceived() {
    long result = 0L;
    result = ((TElSSHClass)FClient).getTotalBytesReceived();
    return result;
  }

  /**
   * Exposes the wrapped client for settings not mirrored here.
   */
  public final TElSSHClass getControl() {
    TElSSHClass result = null;
    result = FClient;
    return result;
  }

  /**
   * Handler management is delegated to FClient through the container interface.
   */
  public final void addAuthHandler(TElSSHAuthHandler Handler) {
    ((IElSSHAuthHandlerContainer) (FClient)).addAuthHandler(Handler);
  }

  public final void removeAuthHandler(TElSSHAuthHandler Handler) {
    ((IElSSHAuthHandlerContainer) (FClient)).removeAuthHandler(Handler);
  }

  public final TElSSHAuthHandler getAuthHandler(int index) {
    TElSSHAuthHandler result = null;
    result = ((IElSSHAuthHandlerContainer) (FClient)).getAuthHandler(index);
    return result;
  }

  /**
   * Event fields first get empty event objects, so the null-code checks in the do* methods work
   * before any handler is assigned. Then FClient, the tunnel list and the socket are created, and
   * their callbacks are bound by method name to the do* and handle* methods.
   */
  public TElSimpleSSHClient() {
    FOnCloseConnection = new TSSHCloseConnectionEvent();
    FOnAuthenticationFailed = new TSSHAuthenticationFailedEvent();
    FOnAuthenticationKeyboard = new TSSHAuthenticationKeyboardEvent();
    FOnAuthenticationSuccess = new TNotifyEvent();
    FOnAuthenticationStart = new TSSHAuthenticationStartEvent();
    FOnAuthenticationAttempt = new TSSHAuthenticationAttemptEvent();
    FOnBanner = new TSSHBannerEvent();
    FOnError = new TSSHErrorEvent();
    FOnTunnelError = new TSSHErrorEvent();
    FOnKeyValidate = new TSSHKeyValidateEvent();
    FOnReceive = new TSSHReceiveEvent();
    FOnSend = new TSSHSendEvent();
    FOnPrivateKeyNeeded = new TSSHPrivateKeyNeededEvent();
    FOnSendCommandRequest = new TSSHCommandExecutionEvent();
    FOnCiphersNegotiated = new TNotifyEvent();
    FOnPasswordChangeRequest = new TSSHPasswordChangeRequestEvent();
    FOnKexInitReceived = new TSSHKexInitReceivedEvent();
    FMessageLoop = new TSSHMessageLoopEvent();
    FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
    FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
    FOnDNSResolve = new TSBDNSResolveEvent();
    try {
      FClient = new TElSSHClient();
      FTunnelList = new TElSSHTunnelList();
      ((TElSSHClass)FClient).setTunnelList(FTunnelList);
      FClient.setOnError((TSSHErrorEvent) new TSSHErrorEvent(this, "doError", new Class[] {
          TObject.class, int.class
      })); // onError(Object Sender, int ErrorCode);
      FClient.setOnAuthenticationFailed((TSSHAuthenticationFailedEvent) new TSSHAuthenticationFailedEvent(this, "doAuthenticationFailed", new Class[] {
          TObject.class, int.class
      })); // onAuthFailed(Object Sender, int AuthenticationType);
      FClient.setOnAuthenticationSuccess((TNotifyEvent) new TNotifyEvent(this, "doAuthenticationSuccess", new Class[] {TObject.class}));// OnSuccess(Object Sender);
      FClient.setOnAuthenticationKeyboard((TSSHAuthenticationKeyboardEvent) new TSSHAuthenticationKeyboardEvent(this, "doAuthenticationKeyboard", new Class[] {
          TObject.class, TElStringList.class, Class.forName("[Z"), TElStringList.class
      })); // OnKeyboard(Object Sender, TElStringList Prompts, array of boolean Echo, TElStringList Responses);
      FClient.setOnAuthenticationStart((TSSHAuthenticationStartEvent) new TSSHAuthenticationStartEvent(this, "doAuthenticationStart", new Class[] {
          TObject.class, int.class
      })); // OnAuthStart(Object Sender, int SupportedAuths);
      FClient.setOnAuthenticationAttempt((TSSHAuthenticationAttemptEvent) new TSSHAuthenticationAttemptEvent(this, "doAuthenticationAttempt", new Class[] {
          TObject.class, int.class, TObject.class
      })); // OnAuthAttempt(Object Sender, int AuthenticationType, Object Data);
      FClient.setOnCloseConnection((TSSHCloseConnectionEvent) new TSSHCloseConnectionEvent(this, "doCloseConnection", new Class[] {TObject.class}));// OnClose(Object Sender);
      FClient.setOnSend((TSSHSendEvent) new TSSHSendEvent(this, "doSend", new Class[] {
          TObject.class, Class.forName("[B")
      })); // onSocketSend(Object Sender, Data: array of Byte <- data to be sent
      FClient.setOnReceive((TSSHReceiveEvent) new TSSHReceiveEvent(this, "doReceive", new Class[] {
          TObject.class, Class.forName("[B"), int.class, TSBInteger.class
      })); // onSocketReceive(Object Sender, DestBuffer: array of Byte; MaxSize: cardinal; Out Written: Cardinal);
      FClient.setOnKeyValidate((TSSHKeyValidateEvent) new TSSHKeyValidateEvent(this, "doKeyValidate", new Class[] {
          TObject.class, TElSSHKey.class, TSBBoolean.class
      })); // onKeyValidate(Object Sender, ServerKey: TElSSHKey; var Validate: boolean);
      FClient.setOnBanner((TSSHBannerEvent) new TSSHBannerEvent(this, "doBanner", new Class[] {
          TObject.class, Class.forName("[B"), Class.forName("[B")
      })); // onBanner(Object Sender, Banner: array of Byte; Language: array of Byte);
      FClient.setOnPrivateKeyNeeded((TSSHPrivateKeyNeededEvent) new TSSHPrivateKeyNeededEvent(this, "doPrivateKeyNeeded", new Class[] {
          TObject.class, TElSSHKey.class, TSBBoolean.class
      })); // PrivateKeyNeeded(Object Sender, TElSSHKey Key, var Skip: boolean);
      FClient.setOnSendCommandRequest((TSSHCommandExecutionEvent) new TSSHCommandExecutionEvent(this, "doSendCommandRequest", new Class[] {
          TObject.class, String.class, int.class
      })); // OnSendCommandRequest(Sender: TObject; Command: string; CommandIdx: integer);
      FClient.setOnCiphersNegotiated((TNotifyEvent) new TNotifyEvent(this, "doCiphersNegotiated", new Class[] {TObject.class}));// onRenegotiate(Object Sender);
      FClient.setOnPasswordChangeRequest((TSSHPasswordChangeRequestEvent) new TSSHPasswordChangeRequestEvent(this, "doPasswordChangeRequest", new Class[] {
          TObject.class, String.class, TSBString.class, TSBBoolean.class
      })); // onPasswordChangeRequest(Sender: TObject; Prompt: string; out NewPassword: string; var Cancel: boolean);
      FClient.setOnKexInitReceived((TSSHKexInitReceivedEvent) new TSSHKexInitReceivedEvent(this, "doKexInitReceived", new Class[] {
          TObject.class, TElStringList.class
      }));
      FEnvironment = new TElStringList();
      FCommands = new TElStringList();
      // Defaults are internal socket on, the standard SSH port 22 and an empty address, so open()
      // raises until an address is set.
      FUseInternalSocket = true;
      FSocket = new TElSocket();
      FSocket.setSocketType(0);
      FSocket.setPort(22);
      FSocket.setAddress("");
      FSocket.setOnDNSKeyNeeded((TSBDNSKeyNeededEvent) new TSBDNSKeyNeededEvent(this, "handleDNSKeyNeeded", new Class[] {
          TObject.class, String.class, short.class, byte.class, Class.forName("[LObnoRix.Base.TElDNSPublicKeyRecord;"), TSBBoolean.class
      })); // OnKeyNeeded(Sender: TObject; Owner: string; KeyId: word; Algorithm: Byte; var aKey: TElDNSPublicKeyRecord; var ReleaseKey: boolean);
      FSocket.setOnDNSKeyValidate((TSBDNSKeyValidateEvent) new TSBDNSKeyValidateEvent(this, "handleDNSKeyValidate", new Class[] {
          TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class
      })); // OnKeyValidate(Sender: TObject; aKey: TElDNSPublicKeyRecord; var Valid: boolean);
      FSocket.setOnDNSResolve((TSBDNSResolveEvent) new TSBDNSResolveEvent(this, "handleDNSResolve", new Class[] {
          TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class
      })); // OnResolve(Sender: TObject; HostName: string; RRSet: TElDNSResourceRecordSet; Result: integer; SecurityStatus: Byte);
      // Settings wrapper over the owned socket; it is freed in Destroy.
      FSocketSettings = new TElSocketSettings(FSocket);
      FProxyResult = 0;
      setAuthenticationTypes(22);
      FRequestTerminal = true;
      FExitStatus = 0;
      FExitSignal = "";
      FExitMessage = "";
      // Extended-data type reported before any extended data has arrived.
      FExtDataType = 1;
      FSocketBinding = new TElClientSocketBinding();
      // Both timeouts are in milliseconds. Throttling and draining on send are on by default;
      // raising on command timeout or on tunnel failure is off.
      FCommandTimeout = 60000;
      FSocketTimeout = 60000;
      FSendCommandEOF = false;
      FThrottleControl = true;
      FRaiseExceptionOnCommandTimeout = false;
      FRaiseExceptionOnTunnelFailure = false;
      FCheckForIncomingDataOnSend = true;
      FWebTunnelRequestHeaders = new TElStringList();
      FWebTunnelResponseHeaders = new TElStringList();
      FWebTunnelResponseBody = "";
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public TElTerminalInfo getTerminalInfo() {
    TElTerminalInfo result = null;
    result = FTerminalInfo;
    return result;
  }

  /**
   * Filled by copyExitInfo when a channel closes, and reset by open() and by each command request.
   */
  public int getExitStatus() {
    int result = 0;
    result = FExitStatus;
    return result;
  }

  public String getExitSignal() {
    String result = "";
    result = FExitSignal;
    return result;
  }

  public String getExitMessage() {
    String result = "";
    result = FExitMessage;
    return result;
  }

  public String getKbdIntName() {
    String result = "";
    result = FKbdIntName;
    return result;
  }

  public String getKbdIntInstruction() {
    String result = "";
    result = FKbdIntInstruction;
    return result;
  }

  public int getExtendedDataType() {
    int result = 0;
    result = FExtDataType;
    return result;
  }

  public TElSocket getInternalSocket() {
    TElSocket result = null;
    result = FSocket;
    return result;
  }

  /**
   * The live list; edits take effect at the next open(), which copies the entries into a new
   * command tunnel.
   */
  public TElStringList getCommands() {
    TElStringList result = null;
    result = FCommands;
    return result;
  }

  public String getSubsystem() {
    String result = "";
    result = FSubsystem;
    return result;
  }

  /**
   * Takes effect at the next open(), where a non-empty subsystem overrides the command list.
   */
  public void setSubsystem(String value) {
    FSubsystem = value;
  }

  public boolean getSendCommandEOF() {
    boolean result = false;
    result = FSendCommandEOF;
    return result;
  }

  public void setSendCommandEOF(boolean value) {
    FSendCommandEOF = value;
  }

  /**
   * The live list; open() and prepareTunnel copy it into each new tunnel, so later edits do not
   * reach an existing one.
   */
  public TElStringList getEnvironment() {
    TElStringList result = null;
    result = FEnvironment;
    return result;
  }

  public boolean getRequestTerminal() {
    boolean result = false;
    result = FRequestTerminal;
    return result;
  }

  /**
   * Read by open() and prepareTunnel when building command and shell tunnels.
   */
  public void setRequestTerminal(boolean value) {
    FRequestTerminal = value;
  }

  public boolean getThrottleControl() {
    boolean result = false;
    result = FThrottleControl;
    return result;
  }

  public void setThrottleControl(boolean value) {
    FThrottleControl = value;
  }

  public boolean getRaiseExceptionOnCommandTimeout() {
    boolean result = false;
    result = FRaiseExceptionOnCommandTimeout;
    return result;
  }

  public void setRaiseExceptionOnCommandTimeout(boolean value) {
    FRaiseExceptionOnCommandTimeout = value;
  }

  public boolean getRaiseExceptionOnTunnelFailure() {
    boolean result = false;
    result = FRaiseExceptionOnTunnelFailure;
    return result;
  }

  public void setRaiseExceptionOnTunnelFailure(boolean value) {
    FRaiseExceptionOnTunnelFailure = value;
  }

  public TElClientSocketBinding getSocketBinding() {
    TElClientSocketBinding result = null;
    result = FSocketBinding;
    return result;
  }

  public TElPortKnock getPortKnock() {
    TElPortKnock result = null;
    result = FPortKnock;
    return result;
  }

  public TElSocketSettings getSocketSettings() {
    TElSocketSettings result = null;
    result = FSocketSettings;
    return result;
  }

  /**
   * The stored event objects are never replaced. Getters copy out into a new object through
   * fpcDeepCopy and setters copy into the field's object, so the callbacks always find a non-null
   * field.
   */
  public TSSHAuthenticationKeyboardEvent getOnAuthenticationKeyboard() {
    TSSHAuthenticationKeyboardEvent result = new TSSHAuthenticationKeyboardEvent();
    ((FpcBaseProcVarType) FOnAuthenticationKeyboard).fpcDeepCopy(result);
    return result;
  }

  public void setOnAuthenticationKeyboard(TSSHAuthenticationKeyboardEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnAuthenticationKeyboard);
  }

  public TSSHAuthenticationFailedEvent getOnAuthenticationFailed() {
    TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
    ((FpcBaseProcVarType) FOnAuthenticationFailed).fpcDeepCopy(result);
    return result;
  }

  public void setOnAuthenticationFailed(TSSHAuthenticationFailedEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnAuthenticationFailed);
  }

  public TNotifyEvent getOnAuthenticationSuccess() {
    TNotifyEvent result = new TNotifyEvent();
    ((FpcBaseProcVarType) FOnAuthenticationSuccess).fpcDeepCopy(result);
    return result;
  }

  public void setOnAuthenticationSuccess(TNotifyEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnAuthenticationSuccess);
  }

  public TSSHAuthenticationStartEvent getOnAuthenticationStart() {
    TSSHAuthenticationStartEvent result = new TSSHAuthenticationStartEvent();
    ((FpcBaseProcVarType) FOnAuthenticationStart).fpcDeepCopy(result);
    return result;
  }

  public void setOnAuthenticationStart(TSSHAuthenticationStartEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnAuthenticationStart);
  }

  public TSSHAuthenticationAttemptEvent getOnAuthenticationAttempt() {
    TSSHAuthenticationAttemptEvent result = new TSSHAuthenticationAttemptEvent();
    ((FpcBaseProcVarType) FOnAuthenticationAttempt).fpcDeepCopy(result);
    return result;
  }

  public void setOnAuthenticationAttempt(TSSHAuthenticationAttemptEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnAuthenticationAttempt);
  }

  public TSSHBannerEvent getOnBanner() {
    TSSHBannerEvent result = new TSSHBannerEvent();
    ((FpcBaseProcVarType) FOnBanner).fpcDeepCopy(result);
    return result;
  }

  public void setOnBanner(TSSHBannerEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBanner);
  }

  public TSSHCloseConnectionEvent getOnCloseConnection() {
    TSSHCloseConnectionEvent result = new TSSHCloseConnectionEvent();
    ((FpcBaseProcVarType) FOnCloseConnection).fpcDeepCopy(result);
    return result;
  }

  public void setOnCloseConnection(TSSHCloseConnectionEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCloseConnection);
  }

  public TSSHErrorEvent getOnError() {
    TSSHErrorEvent result = new TSSHErrorEvent();
    ((FpcBaseProcVarType) FOnError).fpcDeepCopy(result);
    return result;
  }

  public void setOnError(TSSHErrorEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnError);
  }

  public TSSHErrorEvent getOnTunnelError() {
    TSSHErrorEvent result = new TSSHErrorEvent();
    ((FpcBaseProcVarType) FOnTunnelError).fpcDeepCopy(result);
    return result;
  }

  public void setOnTunnelError(TSSHErrorEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnTunnelError);
  }

  public TSSHKeyValidateEvent getOnKeyValidate() {
    TSSHKeyValidateEvent result = new TSSHKeyValidateEvent();
    ((FpcBaseProcVarType) FOnKeyValidate).fpcDeepCopy(result);
    return result;
  }

  public void setOnKeyValidate(TSSHKeyValidateEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnKeyValidate);
  }

  public TSSHReceiveEvent getOnReceive() {
    TSSHReceiveEvent result = new TSSHReceiveEvent();
    ((FpcBaseProcVarType) FOnReceive).fpcDeepCopy(result);
    return result;
  }

  public void setOnReceive(TSSHReceiveEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnReceive);
  }

  public TSSHSendEvent getOnSend() {
    TSSHSendEvent result = new TSSHSendEvent();
    ((FpcBaseProcVarType) FOnSend).fpcDeepCopy(result);
    return result;
  }

  public void setOnSend(TSSHSendEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSend);
  }

  public TSSHPrivateKeyNeededEvent getOnPrivateKeyNeeded() {
    TSSHPrivateKeyNeededEvent result = new TSSHPrivateKeyNeededEvent();
    ((FpcBaseProcVarType) FOnPrivateKeyNeeded).fpcDeepCopy(result);
    return result;
  }

  public void setOnPrivateKeyNeeded(TSSHPrivateKeyNeededEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnPrivateKeyNeeded);
  }

  public TSSHCommandExecutionEvent getOnSendCommandRequest() {
    TSSHCommandExecutionEvent result = new TSSHCommandExecutionEvent();
    ((FpcBaseProcVarType) FOnSendCommandRequest).fpcDeepCopy(result);
    return result;
  }

  public void setOnSendCommandRequest(TSSHCommandExecutionEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSendCommandRequest);
  }

  public TNotifyEvent getOnCiphersNegotiated() {
    TNotifyEvent result = new TNotifyEvent();
    ((FpcBaseProcVarType) FOnCiphersNegotiated).fpcDeepCopy(result);
    return result;
  }

  public void setOnCiphersNegotiated(TNotifyEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCiphersNegotiated);
  }

  public TSSHPasswordChangeRequestEvent getOnPasswordChangeRequest() {
    TSSHPasswordChangeRequestEvent result = new TSSHPasswordChangeRequestEvent();
    ((FpcBaseProcVarType) FOnPasswordChangeRequest).fpcDeepCopy(result);
    return result;
  }

  public void setOnPasswordChangeRequest(TSSHPasswordChangeRequestEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnPasswordChangeRequest);
  }

  public TSSHKexInitReceivedEvent getOnKexInitReceived() {
    TSSHKexInitReceivedEvent result = new TSSHKexInitReceivedEvent();
    ((FpcBaseProcVarType) FOnKexInitReceived).fpcDeepCopy(result);
    return result;
  }

  public void setOnKexInitReceived(TSSHKexInitReceivedEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnKexInitReceived);
  }

  public TSSHMessageLoopEvent getMessageLoop() {
    TSSHMessageLoopEvent result = new TSSHMessageLoopEvent();
    ((FpcBaseProcVarType) FMessageLoop).fpcDeepCopy(result);
    return result;
  }

  public void setMessageLoop(TSSHMessageLoopEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FMessageLoop);
  }

  public TSBDNSKeyNeededEvent getOnDNSKeyNeeded() {
    TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent();
    ((FpcBaseProcVarType) FOnDNSKeyNeeded).fpcDeepCopy(result);
    return result;
  }

  public void setOnDNSKeyNeeded(TSBDNSKeyNeededEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnDNSKeyNeeded);
  }

  public TSBDNSKeyValidateEvent getOnDNSKeyValidate() {
    TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent();
    ((FpcBaseProcVarType) FOnDNSKeyValidate).fpcDeepCopy(result);
    return result;
  }

  public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnDNSKeyValidate);
  }

  public TSBDNSResolveEvent getOnDNSResolve() {
    TSBDNSResolveEvent result = new TSBDNSResolveEvent();
    ((FpcBaseProcVarType) FOnDNSResolve).fpcDeepCopy(result);
    return result;
  }

  public void setOnDNSResolve(TSBDNSResolveEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(FOnDNSResolve);
  }

  /**
   * Goes through setPortValue, which refuses a changed port while active.
   */
  public final void setPort(int Value) {
    setPortValue(Value);
  }

  public int getSocketTimeout() {
    int result = 0;
    result = FSocketTimeout;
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

  public boolean getSocksUseIPv6() {
    boolean result = false;
    result = FSocksUseIPv6;
    return result;
  }

  public void setSocksUseIPv6(boolean value) {
    FSocksUseIPv6 = value;
  }

  public boolean getUseInternalSocket() {
    boolean result = false;
    result = FUseInternalSocket;
    return result;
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

  /**
   * Proxy outcome from the last connect attempt in open(); reset to 0 at the start of each open().
   */
  public int getProxyResult() {
    int result = 0;
    result = FProxyResult;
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

  public boolean getCheckForIncomingDataOnSend() {
    boolean result = false;
    result = FCheckForIncomingDataOnSend;
    return result;
  }

  public void setCheckForIncomingDataOnSend(boolean value) {
    FCheckForIncomingDataOnSend = value;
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

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked under erasure, so the original Throwable propagates as it is; the
    // declared RuntimeException return is never produced but lets callers write throw rethrow(t).
    throw (T) thrown;
  }
}
