/*
 * Runs one SSH client session on its own thread for a forwarding owner. It copies the owner's
 * settings onto a socket and an SSH client, connects, and drives the handshake. It then pumps
 * incoming data, keepalive and queued ignore messages until an error, termination or inactivity
 * ends the loop, and it tears everything down in nested finally blocks. Client and socket
 * callbacks store their arguments in shared FLast* fields while holding FGuiCS, then call matching
 * do* methods that forward to the owner's handlers and copy by-reference results back. FCS
 * serializes use of the client, FConnListCS guards the forwarded-connection list and FStatesCS the
 * tunnel states. Several hooks have empty bodies here and are overridable.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElDNSSECError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCriticalSection;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TThreadMethod;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElShellSSHTunnel;
import ObnoRix.SSHCommon.TSSHAuthenticationAttemptEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationKeyboardEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationStartEvent;
import ObnoRix.SSHCommon.TSSHBannerEvent;
import ObnoRix.SSHCommon.TSSHCloseConnectionEvent;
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

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The session is a thread: the owner-taking constructor creates it suspended, and execute holds
 * the whole connect, run and teardown sequence.
 */
public class TElSSHForwardingSession extends TElThread 
{
	/**
	 * Stored and exposed through getOnReceive/setOnReceive; the client's own receive callback is
	 * bound to onClientReceive instead.
	 */
	TSSHReceiveEvent FOnReceive;

	TSSHSendEvent FOnSend;

	/**
	 * Set by onClientNonFatalError and reset to false at the start of execute; unlike FError it
	 * does not end the session loop.
	 */
	protected boolean FNonFatalError;
	
	protected int FLastNonFatalError;
	
	protected TSBSSHConnectionEvent FOnConnectionOpen;

	protected TSBSSHConnectionEvent FOnConnectionChange;

	protected TSBSSHConnectionEvent FOnConnectionRemove;

	/**
	 * Serializes every callback that passes data through the shared FLast* fields, so one callback
	 * cannot overwrite another's arguments before its do* method has read them.
	 */
	protected TElCriticalSection FGuiCS;

	/**
	 * Guards calls into the client (dataAvailable, sendIgnore, renegotiateCiphers) and the
	 * scheduled-message list; the constructor sets the client's ThreadSafe to false, so this lock
	 * is what keeps those calls apart.
	 */
	protected TElCriticalSection FCS;

	/**
	 * Guards FConnections; add and remove take it before FGuiCS, and any new code that needs both
	 * locks should keep that order so the two cannot wait on each other.
	 */
	protected TElCriticalSection FConnListCS;

	protected boolean FFlushCachedData;

	/**
	 * Read only at teardown when close was requested on a socket still in state 4; its negation is
	 * the argument passed to FSocket.close.
	 */
	protected boolean FCloseWait;

	/**
	 * When false, execute closes the socket with close(true) whatever FCloseWait says.
	 */
	protected boolean FCloseCalled;

	/**
	 * Tick of the last socket send or receive; the keepalive and inactivity checks in execute
	 * measure elapsed time from it.
	 */
	protected int FLastActivityTick;

	/**
	 * Four slots filled once by initTypedConsts; setupSSHClient reads indices 0 to 3 as the keys
	 * for the client's auth-type priorities.
	 */
	static int[] authTypeConsts = new int[4];

	/**
	 * Deep-copies the method reference first, so the call uses a snapshot, then passes it to the
	 * thread's synchronize.
	 */
	protected final void mySynchronize(TThreadMethod method)
	{
		TThreadMethod AMethod;
		AMethod = new TThreadMethod();
		method.fpcDeepCopy(AMethod);
		synchronize(AMethod);
	}

	/**
	 * Deep-copies the method reference and invokes it directly on the calling thread; every
	 * callback in this class goes through this one rather than mySynchronize.
	 */
	protected final void doSynchronize(TThreadMethod method)
	{
		TThreadMethod Func;
		Func = new TThreadMethod();
		method.fpcDeepCopy(Func);
		Func.invoke();
	}

	/**
	 * This field and the FLast* fields below are scratch slots: an onX callback writes them under
	 * FGuiCS and the matching doX method reads them, so they only hold meaningful values while
	 * that lock is held.
	 */
	TElSSHKey FLastKey;

	int FLastInt;

	int FLastInt2;

	TElStringList FLastStrList1;

	TElStringList FLastStrList2;

	boolean[] FLastBits;

	TSBBoolean FLastBool = new TSBBoolean();

	TObject FLastObj;

	String FLastStr1;

	TSBString FLastStr2 = new TSBString();

	byte[] FLastBuf1;

	byte[] FLastBuf2;

	/**
	 * Forwarded connections currently alive; Destroy waits until it is empty before freeing
	 * anything.
	 */
	ArrayList FConnections;

	TElSSHForwardedConnection FLastConn;

	TElSSHForwardingTunnel FLastFwdTunnel;

	/**
	 * Refreshes the owner's server software name first, so a key-validation handler can read it.
	 * The Validate flag is copied into FLastBool, handed to doKeyValidate, and copied back, which
	 * lets the owner's handler change the client's decision.
	 */
	protected final void onClientKeyValidate(TObject Sender, TElSSHKey ServerKey, TSBBoolean Validate)
	{
		String serverSoftwareName;
		if (FOwner != null)
		{
			serverSoftwareName = FClient.getServerSoftwareName();
			FOwner.FServerSoftwareName = serverSoftwareName;
		}
		// Every on* callback checks whether the owner's handler has code before taking FGuiCS;
		// with no handler assigned, nothing is stored and by-reference flags keep the client's
		// value.
		if (((TSSHKeyValidateEvent)FOwner.FOnKeyValidate).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastKey = ServerKey;
				Validate.fpcDeepCopy(FLastBool);
				doSynchronize(new TThreadMethod(this, "doKeyValidate", new Class[0]));
				FLastBool.fpcDeepCopy(Validate);
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onClientAuthSuccess(TObject Sender)
	{
		if (((TNotifyEvent)FOwner.FOnAuthenticationSuccess).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				doSynchronize(new TThreadMethod(this, "doAuthSuccess", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onClientAuthFailed(TObject Sender, int AuthType)
	{
		if (((TSSHAuthenticationFailedEvent)FOwner.FOnAuthenticationFailed).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastInt = AuthType;
				doSynchronize(new TThreadMethod(this, "doAuthFailed", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Writes the whole buffer even when the socket accepts it in pieces. For example, with 100
	 * bytes, if the first send takes 60, Ptr becomes 60 and Size 40, and the next send covers the
	 * rest.
	 */
	protected final void onClientSend(TObject Sender, byte[] Buffer)
	{
		int Sent = 0;
		int Ptr = 0;
		int Size = 0;
		Sent = 0;
		try
		{
			// Nothing is written unless the socket reports state 4, and the activity tick is then
			// left unchanged.
			if (FSocket.getState() == 4)
			{
				Size = (Buffer != null ? Buffer.length : 0);
				Ptr = 0;
				while (Size > 0)
				{
					// Waits up to 200 ms for the socket to be writable; on a timeout it yields and
					// tries again without counting a failure.
					if (!FSocket.canSend(200))
					{
						SBThreading.sleep(0);
						continue;
					}
					int[] sentHolder = new int[1];
					sentHolder[0] = Sent;
					FSocket.send(Buffer, Ptr, Size, sentHolder);
					Sent = sentHolder[0];
					// A send that accepts zero bytes would loop forever, so it marks the session
					// failed and stops.
					if (Sent == 0)
					{
						FError = true;
						break;
					}
					Ptr += Sent;
					Size -= Sent;
				}
				FLastActivityTick = (int)SBUtils.getTickCount();
			}
		}
		catch (Exception e)
		{
			// defaultExceptionHandler decides whether the exception propagates; otherwise the
			// failure only sets FError, which the run loop in execute checks.
			if (SBUtils.defaultExceptionHandler(e))
					throw e;
			FError = true;
		}
	}

	/**
	 * Fills Buffer with at most MaxSize bytes and reports the count through Written.
	 */
	protected final void onClientReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
	{
		// Written starts at 0, so the client sees zero bytes if receive throws before setting it.
		TSBInteger.assign(0).fpcDeepCopy(Written);
		try
		{
			if (FSocket.receive(Buffer, MaxSize, Written) != 0)
				FError = true;
			else
			{
				// A successful read of zero bytes also sets FError; the activity tick is still
				// refreshed in that case.
				if (TSBInteger.equal(Written, 0))
					FError = true;
				FLastActivityTick = (int)SBUtils.getTickCount();
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
					throw e;
			FError = true;
		}
	}

	/**
	 * The client closing its connection only raises FError; execute's loops see it and run the
	 * teardown.
	 */
	protected final void onClientClose(TObject Sender)
	{
		FError = true;
	}

	/**
	 * FError is set only inside this branch, so it depends on the owner having an error handler.
	 */
	protected final void onClientError(TObject Sender, int ErrorCode)
	{
		if (((TSSHErrorEvent)FOwner.FOnError).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastInt = ErrorCode;
				doSynchronize(new TThreadMethod(this, "doError", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
			FError = true;
		}
	}

	/**
	 * Uses the same owner error handler as onClientError but sets FNonFatalError, leaving the
	 * session running.
	 */
	protected final void onClientNonFatalError(TObject Sender, int ErrorCode)
	{
		if (((TSSHErrorEvent)FOwner.FOnError).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastInt = ErrorCode;
				doSynchronize(new TThreadMethod(this, "doError", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
			FNonFatalError = true;
		}
	}

	protected String FKbdIntName;

	protected String FKbdIntInstruction;

	/**
	 * The echo flags are copied into a new array before use, so the handler works on that copy and
	 * changes to it never reach the client's array.
	 */
	protected final void onClientAuthKeyboard(TObject Sender, TElStringList Prompts, boolean[] Echo, TElStringList Responses)
	{
		boolean[] echoCopy = new boolean[Echo != null ? Echo.length : 0];
		system.fpc_copy_shallow_array(Echo, echoCopy, -1, -1);
		Echo = echoCopy;
		if (((TSSHAuthenticationKeyboardEvent)FOwner.FOnAuthenticationKeyboard).method.code != null)
		{
			// Name and instruction are read from the client before locking and kept in fields of
			// their own, not in the FLast* slots.
			FKbdIntName = FClient.getKbdIntName();
			FKbdIntInstruction = FClient.getKbdIntInstruction();
			FGuiCS.acquire();
			try
			{
				FLastStrList1 = Prompts;
				FLastStrList2 = Responses;
				FLastBits = (boolean[])Echo;
				doSynchronize(new TThreadMethod(this, "doAuthKeyboard", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onClientAuthStart(TObject Sender, int SupportedAuths)
	{
		if (((TSSHAuthenticationStartEvent)FOwner.FOnAuthenticationStart).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastInt = SupportedAuths;
				doSynchronize(new TThreadMethod(this, "doAuthStart", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onClientAuthAttempt(TObject Sender, int AuthType, TObject AuthParam)
	{
		if (((TSSHAuthenticationAttemptEvent)FOwner.FOnAuthenticationAttempt).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastInt = AuthType;
				FLastObj = AuthParam;
				doSynchronize(new TThreadMethod(this, "doAuthAttempt", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Both buffers are cloned, so the handler gets arrays it owns rather than the client's.
	 */
	protected final void onClientBanner(TObject Sender, byte[] Text, byte[] Language)
	{
		if (((TSSHBannerEvent)FOwner.FOnBanner).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastBuf1 = SBUtils.cloneArray(Text);
				FLastBuf2 = SBUtils.cloneArray(Language);
				doSynchronize(new TThreadMethod(this, "doBanner", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onClientDebugData(TObject Sender, byte[] Buffer)
	{
		if (((TSSHDataEvent)FOwner.FOnDebugData).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastBuf1 = SBUtils.cloneArray(Buffer);
				doSynchronize(new TThreadMethod(this, "doDebugData", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Skip goes through FLastBool and is copied back afterwards, so the owner's handler can tell
	 * the client to skip this key.
	 */
	protected final void onClientPrivateKeyNeeded(TObject Sender, TElSSHKey Key, TSBBoolean Skip)
	{
		if (((TSSHPrivateKeyNeededEvent)FOwner.FOnPrivateKeyNeeded).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastKey = Key;
				Skip.fpcDeepCopy(FLastBool);
				doSynchronize(new TThreadMethod(this, "doPrivateKeyNeeded", new Class[0]));
				FLastBool.fpcDeepCopy(Skip);
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onClientCiphersNegotiated(TObject Sender)
	{
		if (((TNotifyEvent)FOwner.FOnCiphersNegotiated).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				doSynchronize(new TThreadMethod(this, "doCiphersNegotiated", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Both the new password and the cancel flag are copied in before the handler runs and copied
	 * back after it, so the handler can fill in one and set the other.
	 */
	protected final void onClientPasswordChangeRequest(TObject Sender, String Prompt, TSBString NewPassword, TSBBoolean Cancel)
	{
		if (((TSSHPasswordChangeRequestEvent)FOwner.FOnPasswordChangeRequest).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastStr1 = Prompt;
				NewPassword.fpcDeepCopy(FLastStr2);
				Cancel.fpcDeepCopy(FLastBool);
				doSynchronize(new TThreadMethod(this, "doPasswordChangeRequest", new Class[0]));
				FLastStr2.fpcDeepCopy(NewPassword);
				FLastBool.fpcDeepCopy(Cancel);
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onClientKexInitReceived(TObject Sender, TElStringList KexLines)
	{
		if (((TSSHKexInitReceivedEvent)FOwner.FOnKexInitReceived).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastStrList1 = KexLines;
				doSynchronize(new TThreadMethod(this, "doKexInitReceived", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Reads the owner's handler through getOnConnectionError for the check; doConnectionError
	 * invokes it with the session, not the owner, as sender.
	 */
	protected final void onConnectionError(TElSSHForwardedConnection Conn, int ErrorCode)
	{
		if (((TSBSSHConnectionErrorEvent)FOwner.getOnConnectionError()).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastConn = Conn;
				FLastInt = ErrorCode;
				doSynchronize(new TThreadMethod(this, "doConnectionError", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onDNSError(int ErrorCode)
	{
		if (((TSSHErrorEvent)FOwner.FOnDNSError).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastInt = ErrorCode;
				doSynchronize(new TThreadMethod(this, "doDNSError", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Widens the signed tag and algorithm to unsigned ints for the int scratch slots. For example,
	 * a tag of (short)-1 becomes 65535 and an algorithm byte of (byte)-1 becomes 255;
	 * doDNSKeyNeeded masks them back to short and byte.
	 */
	protected final void onDNSKeyNeeded(TObject Sender, String Owner, short Tag, byte Alg, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey)
	{
		int KeyTag = (Tag & 0xFFFF) & 0xFFFF;
		short Algorithm = (short)((Alg & 0xFF) & 0xFF);
		if (((TSBDNSKeyNeededEvent)FOwner.getOnDNSKeyNeeded()).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastStr1 = Owner;
				FLastInt = KeyTag;
				FLastInt2 = Algorithm;
				// The key travels through FLastObj so the handler can supply or replace the
				// record; whatever it leaves there is written back into Key[0] for the socket.
				FLastObj = Key[0];
				ReleaseKey.fpcDeepCopy(FLastBool);
				doSynchronize(new TThreadMethod(this, "doDNSKeyNeeded", new Class[0]));
				Key[0] = (TElDNSPublicKeyRecord)FLastObj;
				FLastBool.fpcDeepCopy(ReleaseKey);
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void onDNSKeyValidate(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
	{
		if (((TSBDNSKeyValidateEvent)FOwner.FOnDNSKeyValidate).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastObj = Key;
				Valid.fpcDeepCopy(FLastBool);
				doSynchronize(new TThreadMethod(this, "doDNSKeyValidate", new Class[0]));
				FLastBool.fpcDeepCopy(Valid);
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Status is widened to 0..255 for FLastInt2, and doDNSResolve masks it back to a byte.
	 */
	protected final void onDNSResolve(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int ResolveResult, byte Status)
	{
		short SecurityStatus = (short)((Status & 0xFF) & 0xFF);
		if (((TSBDNSResolveEvent)FOwner.FOnDNSResolve).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastStr1 = HostName;
				FLastObj = Response;
				FLastInt = ResolveResult;
				FLastInt2 = SecurityStatus;
				doSynchronize(new TThreadMethod(this, "doDNSResolve", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Bound as the shell tunnel's open, close and error handlers by openShellChannel; all three
	 * have empty bodies here.
	 */
	protected final void onShellTunnelOpen(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		
	}

	protected final void onShellTunnelClose(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		
	}

	protected final void onShellTunnelError(TObject Sender, int Error, TObject Data)
	{
		
	}

	/**
	 * This and the following do* methods run through doSynchronize and only forward the FLast*
	 * slots to the owner's handler, with the owner as sender; they assume the caller has checked
	 * that the handler is assigned.
	 */
	protected final void doOpen()
	{
		((TNotifyEvent)FOwner.FOnOpen).invoke(FOwner);
	}

	protected final void doClose()
	{
		((TNotifyEvent)FOwner.FOnClose).invoke(FOwner);
	}

	protected final void doKeyValidate()
	{
		((TSSHKeyValidateEvent)FOwner.FOnKeyValidate).invoke(FOwner, FLastKey, FLastBool);
	}

	protected final void doAuthSuccess()
	{
		((TNotifyEvent)FOwner.FOnAuthenticationSuccess).invoke(FOwner);
	}

	protected final void doAuthFailed()
	{
		((TSSHAuthenticationFailedEvent)FOwner.FOnAuthenticationFailed).invoke(FOwner, FLastInt);
	}

	protected final void doAuthKeyboard()
	{
		((TSSHAuthenticationKeyboardEvent)FOwner.FOnAuthenticationKeyboard).invoke(FOwner, FLastStrList1, FLastBits, FLastStrList2);
	}

	protected final void doAuthStart()
	{
		((TSSHAuthenticationStartEvent)FOwner.FOnAuthenticationStart).invoke(FOwner, FLastInt);
	}

	protected final void doAuthAttempt()
	{
		((TSSHAuthenticationAttemptEvent)FOwner.FOnAuthenticationAttempt).invoke(FOwner, FLastInt, FLastObj);
	}

	protected final void doBanner()
	{
		((TSSHBannerEvent)FOwner.FOnBanner).invoke(FOwner, FLastBuf1, FLastBuf2);
	}

	protected final void doDebugData()
	{
		((TSSHDataEvent)FOwner.FOnDebugData).invoke(FOwner, FLastBuf1);
	}

	protected final void doPrivateKeyNeeded()
	{
		((TSSHPrivateKeyNeededEvent)FOwner.FOnPrivateKeyNeeded).invoke(FOwner, FLastKey, FLastBool);
	}

	protected final void doCiphersNegotiated()
	{
		((TNotifyEvent)FOwner.FOnCiphersNegotiated).invoke(FOwner);
	}

	protected final void doPasswordChangeRequest()
	{
		((TSSHPasswordChangeRequestEvent)FOwner.FOnPasswordChangeRequest).invoke(FOwner, FLastStr1, FLastStr2, FLastBool);
	}

	protected final void doKexInitReceived()
	{
		((TSSHKexInitReceivedEvent)FOwner.FOnKexInitReceived).invoke(FOwner, FLastStrList1);
	}

	protected final void doError()
	{
		((TSSHErrorEvent)FOwner.FOnError).invoke(FOwner, FLastInt);
	}

	/**
	 * Unlike the other forwarders, this one checks the handler itself and passes the session, not
	 * the owner, as sender.
	 */
	protected final void doConnectionWork(TElSSHForwardedConnection Conn)
	{
		if (((TSBSSHConnectionEvent)FOwner.FOnConnectionWork).method.code != null)
		{
			((TSBSSHConnectionEvent)FOwner.FOnConnectionWork).invoke(this, Conn);
		}
	}

	/**
	 * Gives the owner's handler the client and socket before connectViaSocket applies the owner's
	 * settings to the socket.
	 */
	protected final void doBeforeConnecting()
	{
		((TSBSSHBeforeConnectingEvent)FOwner.FOnBeforeConnecting).invoke(FOwner, FClient, FSocket);
	}

	/**
	 * Adds the connection and reports it to the owner while still holding FConnListCS, so a
	 * concurrent removal cannot report the close before the open.
	 */
	protected final void addConnectionToList(TElSSHForwardedConnection Conn)
	{
		FConnListCS.acquire();
		try
		{
			FConnections.add(Conn);
			if (((TSBSSHConnectionEvent)FOwner.FOnConnectionOpen).method.code != null)
			{
				FGuiCS.acquire();
				try
				{
					FLastConn = Conn;
					doSynchronize(new TThreadMethod(this, "doConnectionOpenSync", new Class[0]));
				}
				finally
				{
					FGuiCS.release();
				}
			}
		}
		finally
		{
			FConnListCS.release();
		}
	}

	/**
	 * The close is reported before the connection leaves the list, so the handler still sees it
	 * listed; removal empties FConnections over time, which Destroy waits for.
	 */
	protected final void removeConnectionFromList(TElSSHForwardedConnection Conn)
	{
		FConnListCS.acquire();
		try
		{
			if (((TSBSSHConnectionEvent)FOwner.FOnConnectionClose).method.code != null)
			{
				FGuiCS.acquire();
				try
				{
					FLastConn = Conn;
					doSynchronize(new TThreadMethod(this, "doConnectionCloseSync", new Class[0]));
				}
				finally
				{
					FGuiCS.release();
				}
			}
			((java.util.ArrayList)FConnections).remove(Conn);
		}
		finally
		{
			FConnListCS.release();
		}
	}

	/**
	 * Reports a change in a connection's state to the owner without touching the list.
	 */
	protected final void refreshConnection(TElSSHForwardedConnection Conn)
	{
		if (((TSBSSHConnectionEvent)FOwner.FOnConnectionChange).method.code != null)
		{
			FGuiCS.acquire();
			try
			{
				FLastConn = Conn;
				doSynchronize(new TThreadMethod(this, "doConnectionChangeSync", new Class[0]));
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected final void refreshConnectionList()
	{
		
	}

	protected final void doConnectionOpenSync()
	{
		((TSBSSHConnectionEvent)FOwner.FOnConnectionOpen).invoke(FOwner, FLastConn);
	}

	protected final void doConnectionChangeSync()
	{
		((TSBSSHConnectionEvent)FOwner.FOnConnectionChange).invoke(FOwner, FLastConn);
	}

	protected final void doConnectionCloseSync()
	{
		((TSBSSHConnectionEvent)FOwner.FOnConnectionClose).invoke(FOwner, FLastConn);
	}

	protected final void doConnectionsRefreshSync()
	{
		((TNotifyEvent)FOwner.FOnConnectionsRefresh).invoke(FOwner);
	}

	protected final void doTunnelOpenSync()
	{
		((TSBSSHTunnelEvent)FOwner.FOnTunnelOpen).invoke(FOwner, FLastFwdTunnel);
	}

	protected final void doTunnelCloseSync()
	{
		((TSBSSHTunnelEvent)FOwner.FOnTunnelClose).invoke(FOwner, FLastFwdTunnel);
	}

	/**
	 * Invoked with the session as sender, matching doConnectionWork.
	 */
	protected final void doConnectionError()
	{
		((TSBSSHConnectionErrorEvent)FOwner.FOnConnectionError).invoke(this, FLastConn, FLastInt);
	}

	protected String FUsername;

	protected String FPassword;

	protected int FForwardedPort;

	protected String FDestHost;

	protected int FDestPort;

	/**
	 * The common exit flag: send and receive failures, client errors, timeouts and closeTunnel set
	 * it, and every loop in execute stops when it is true.
	 */
	protected boolean FError;

	/**
	 * The forwarding component that supplies settings and event handlers; most callbacks
	 * dereference it.
	 */
	protected TElSSHCustomForwarding FOwner;

	protected TElSSHClient FClient;

	protected TElSocket FSocket;

	protected TElSSHTunnelList FTunnelList;

	/**
	 * Copies the owner's algorithm tables, priorities and session settings onto the client; the
	 * constructor calls it before initialize.
	 */
	protected final void setupSSHClient()
	{
		int index = 0;
		// Each loop starts index at -1 and increments before use, so the body covers 0 through the
		// bound inclusive. For example, with a bound of 18, index takes 0..18, which is 19
		// entries.
		for(index = 0, index--; index < 18;) {
			index++;
			FClient.setMACAlgorithm((short)index, FOwner.getMACAlgorithm((short)index));
			FClient.setMacAlgorithmPriorities((short)index, FOwner.getMACAlgorithmPriority((short)index));
		}
		for(index = 0, index--; index < 19;) {
			index++;
			FClient.setKexAlgorithm((short)index, FOwner.getKexAlgorithm((short)index));
			FClient.setKexAlgorithmPriorities((short)index, FOwner.getKexAlgorithmPriority((short)index));
		}
		for(index = 0, index--; index < 20;) {
			index++;
			FClient.setPublicKeyAlgorithm((short)index, FOwner.getPublicKeyAlgorithm((short)index));
			FClient.setPublicKeyAlgorithmPriorities((short)index, FOwner.getPublicKeyAlgorithmPriority((short)index));
		}
		for(index = 0, index--; index < 2;) {
			index++;
			FClient.setCompressionAlgorithm((short)index, FOwner.getCompressionAlgorithm((short)index));
			FClient.setCompressionAlgorithmPriorities((short)index, FOwner.getCompressionAlgorithmPriority((short)index));
		}
		for(index = 0, index--; index < 36;) {
			index++;
			FClient.setEncryptionAlgorithm((short)index, FOwner.getEncryptionAlgorithm((short)index));
			FClient.setEncryptionAlgorithmPriorities((short)index, FOwner.getEncryptionAlgorithmPriority((short)index));
		}
		FClient.setKeyStorage(FOwner.getKeyStorage());
		FClient.setAuthenticationTypes(FOwner.getAuthenticationTypes());
		FClient.setVersions(FOwner.getVersions());
		FClient.setClientUserName(FOwner.getClientUsername());
		FClient.setClientHostName(FOwner.getClientHostname());
		FClient.setUserName(FOwner.getUsername());
		FClient.setPassword(FOwner.getPassword());
		FClient.setSoftwareName(FOwner.getSoftwareName());
		FClient.setForceCompression(FOwner.getForceCompression());
		FClient.setCompressionLevel(FOwner.getCompressionLevel());
		FClient.setAutoAdjustCiphers(FOwner.getAutoAdjustCiphers());
		// The client is told not to close on its own when tunnels end; closeTunnel applies the
		// owner's FCloseIfNoActiveTunnels rule itself.
		FClient.setCloseIfNoActiveTunnels(false);
		FClient.setUseUTF8(FOwner.getUseUTF8());
		FClient.setRequestPasswordChange(FOwner.getRequestPasswordChange());
		FClient.setAuthAttempts(FOwner.getAuthAttempts());
		FClient.setSSHAuthOrder(FOwner.FSSHAuthOrder);
		FClient.setTrustedKeys(FOwner.FTrustedKeys);
		FClient.setCryptoProviderManager(FOwner.FCryptoProviderManager);
		FClient.setDefaultWindowSize(FOwner.FDefaultWindowSize);
		FClient.setMinWindowSize(FOwner.FMinWindowSize);
		FClient.setMaxSSHPacketSize(FOwner.FMaxSSHPacketSize);
		FClient.setCertAuthMode(FOwner.FCertAuthMode);
		FClient.setObfuscateHandshake(FOwner.getObfuscateHandshake());
		FClient.setObfuscationPassword(FOwner.getObfuscationPassword());
		// Runs index 0..3, covering all four entries of authTypeConsts.
		for(index = 0, index--; index < 3;) {
			index++;
			FClient.setAuthTypePriorities(authTypeConsts[index], FOwner.getAuthTypePrioritiesInt(authTypeConsts[index]));
		}
	}

	/**
	 * Taken under FCS because execute's loop feeds the same client under that lock.
	 */
	protected final void renegotiateCiphers()
	{
		FCS.acquire();
		try
		{
			FClient.renegotiateCiphers();
		}
		finally
		{
			FCS.release();
		}
	}

	/**
	 * Records the algorithms and protocol version the client negotiated on the owner; execute
	 * calls it only after the client became active.
	 */
	protected final void copySessionInfo()
	{
		short kex, compressionAlgorithmClientToServer, compressionAlgorithmServerToClient, encryptionAlgorithmClientToServer, encryptionAlgorithmServerToClient, macAlgorithmClientToServer, macAlgorithmServerToClient, publicKey, version;
		if (FOwner != null)
		{
			kex = FClient.getKexAlgorithm();
			FOwner.FKexAlgorithm = kex;
			compressionAlgorithmClientToServer = FClient.getCompressionAlgorithmClientToServer();
			FOwner.FCompressionAlgorithmCS = compressionAlgorithmClientToServer;
			compressionAlgorithmServerToClient = FClient.getCompressionAlgorithmServerToClient();
			FOwner.FCompressionAlgorithmSC = compressionAlgorithmServerToClient;
			encryptionAlgorithmClientToServer = FClient.getEncryptionAlgorithmClientToServer();
			FOwner.FEncryptionAlgorithmCS = encryptionAlgorithmClientToServer;
			encryptionAlgorithmServerToClient = FClient.getEncryptionAlgorithmServerToClient();
			FOwner.FEncryptionAlgorithmSC = encryptionAlgorithmServerToClient;
			macAlgorithmClientToServer = FClient.getMacAlgorithmClientToServer();
			FOwner.FMacAlgorithmCS = macAlgorithmClientToServer;
			macAlgorithmServerToClient = FClient.getMacAlgorithmServerToClient();
			FOwner.FMacAlgorithmSC = macAlgorithmServerToClient;
			publicKey = FClient.getPublicKeyAlgorithm();
			FOwner.FPublicKeyAlgorithm = publicKey;
			version = FClient.getVersion();
			FOwner.FVersion = version;
		}
	}

	/**
	 * Execute calls this before checking for failure, so the owner gets the server key and
	 * software name even when the connection then fails. Ref wraps the owner's key holder, and the
	 * client's server key copies itself into it.
	 */
	protected final void copyNegotiationInfo()
	{
		String serverSoftwareName;
		TSBObject Ref;
		Ref = new TSBObject();
		if (FOwner != null)
		{
			TSBObject.assign(FOwner.FServerKey).fpcDeepCopy(Ref);
			FClient.getServerKey().copy(Ref);
			serverSoftwareName = FClient.getServerSoftwareName();
			FOwner.FServerSoftwareName = serverSoftwareName;
		}
	}

	/**
	 * Empty here; closeTunnel and internalCloseTunnel handle the other half of a tunnel's life.
	 */
	protected void openTunnel(TElSSHForwardingTunnel Tunnel)
	{
		
	}

	/**
	 * Finds and removes the first state that matches the tunnel while holding FStatesCS. Closing
	 * and freeing happen after the lock is released.
	 */
	protected void closeTunnel(TElSSHForwardingTunnel Tunnel)
	{
		TElSSHTunnelState State;
		int I, Index;
		State = null;
		Index = -1;
		FStatesCS.acquire();
		try
		{
			for (I = 0; I <= FStates.getCount() - 1; I++)
			{
				if (((TElSSHTunnelState)FStates.getItem(I)).matches(Tunnel))
				{
					State = (TElSSHTunnelState)FStates.getItem(I);
					Index = I;
					break;
				}
			}
			if (Index >= 0)
				FStates.removeAt(Index);
		}
		finally
		{
			FStatesCS.release();
		}
		// State is null when no state matched, and then nothing further happens.
		if (State != null)
		{
			internalCloseTunnel(State);
			State.FFwdTunnel = null;
			Object[] holder = new Object[1];
			holder[0] = State;
			SBUtils.freeAndNil(holder);
			State = (TElSSHTunnelState)holder[0];
			// Ending the last active tunnel ends the whole session when the owner asks for that,
			// by raising FError for execute's loop.
			if (!activeTunnelsExist() && FOwner.FCloseIfNoActiveTunnels)
				FError = true;
		}
	}

	protected void internalCloseTunnel(TElSSHTunnelState State)
	{
		
	}

	/**
	 * These setters write straight through to the client and do not change FUsername or FPassword.
	 */
	protected final void setAuthAttempts(int Value)
	{
		FClient.setAuthAttempts(Value);
	}

	public final void setUsername(String Value)
	{
		FClient.setUserName(Value);
	}

	public final void setPassword(String Value)
	{
		FClient.setPassword(Value);
	}

	/**
	 * Binds the shell tunnel to this session's tunnel list and handlers before opening it; execute
	 * calls this only when the owner sets FEstablishShellChannel.
	 */
	protected final void openShellChannel()
	{
		FShellTunnel.setTunnelList(FTunnelList);
		FShellTunnel.setOnOpen(new TTunnelEvent(this, "onShellTunnelOpen", new Class[] {TObject.class, TElSSHTunnelConnection.class}));
		FShellTunnel.setOnClose(new TTunnelEvent(this, "onShellTunnelClose", new Class[] {TObject.class, TElSSHTunnelConnection.class}));
		FShellTunnel.setOnError(new TTunnelErrorEvent(this, "onShellTunnelError", new Class[] {TObject.class, int.class, TObject.class}));
		FShellTunnel.open(null);
	}

	/**
	 * Closes only the first shell connection, and only if one exists, so it can run when the
	 * channel was never opened.
	 */
	protected final void closeShellChannel()
	{
		if (FShellTunnel.getConnectionCount() > 0)
			( FShellTunnel.getConnectionsIntPrp(0)).close(false);
	}

	protected final void doDNSError()
	{
		((TSSHErrorEvent)FOwner.FOnDNSError).invoke(FOwner, FLastInt);
	}

	/**
	 * Wraps FLastObj in a one-element array for the handler and stores the handler's result back
	 * in FLastObj for onDNSKeyNeeded to return.
	 */
	protected final void doDNSKeyNeeded()
	{
		TElDNSPublicKeyRecord Key;
		Key = null;
		Key = (TElDNSPublicKeyRecord)FLastObj;
		TElDNSPublicKeyRecord[] keyHolder = new TElDNSPublicKeyRecord[] {Key};
		((TSBDNSKeyNeededEvent)FOwner.FOnDNSKeyNeeded).invoke(FOwner, FLastStr1, (short)(FLastInt & 0xFFFF), (byte)(FLastInt2 & 0xFF), keyHolder, FLastBool);
		Key = keyHolder[0];
		FLastObj = Key;
	}

	protected final void doDNSKeyValidate()
	{
		((TSBDNSKeyValidateEvent)FOwner.FOnDNSKeyValidate).invoke(FOwner, (TElDNSPublicKeyRecord)FLastObj, FLastBool);
	}

	protected final void doDNSResolve()
	{
		((TSBDNSResolveEvent)FOwner.FOnDNSResolve).invoke(FOwner, FLastStr1, (TElDNSResourceRecordSet)FLastObj, FLastInt, (byte)(FLastInt2 & 0xFF));
	}

	/**
	 * Queues a message under FCS; execute's loop sends and clears the queue on a later pass.
	 */
	protected final void scheduleSpecialMessage(int Code, byte[] Buffer, int StartIndex, int Count)
	{
		FCS.acquire();
		try
		{
			FScheduledSpecialMessages.add(new TElSSHScheduledSpecialMessage(Code, Buffer, StartIndex, Count));
		}
		finally
		{
			FCS.release();
		}
	}

	/**
	 * Frees each queued message and then empties the list; execute calls it while already holding
	 * FCS, and so does Destroy.
	 */
	protected final void clearScheduledSpecialMessages()
	{
		int I;
		FCS.acquire();
		try
		{
			for (I = 0; I <= FScheduledSpecialMessages.getCount() - 1; I++)
				((TElSSHScheduledSpecialMessage)FScheduledSpecialMessages.getItem(I)).Free();
			((java.util.ArrayList)FScheduledSpecialMessages).clear();
		}
		finally
		{
			FCS.release();
		}
	}

	/**
	 * Applies the owner's address, proxy, web-tunnel and socket settings, then connects within the
	 * owner's socket timeout. A nonzero result becomes an EElSSHForwardingError carrying the code,
	 * for example "SSH connection error (5)" for 5.
	 */
	protected final void connectViaSocket()
	{
		int err = 0;
		FSocket.setAddress(FOwner.getAddress());
		FSocket.setPort(FOwner.getPort());
		FSocket.setUseIPv6(FOwner.getUseIPv6());
		FSocket.getDNS().assign(FOwner.getDNS());
		FSocket.setUseSocks(FOwner.getUseSocks());
		FSocket.setSocksAuthentication(FOwner.getSocksAuthentication());
		FSocket.setSocksPassword(FOwner.getSocksPassword());
		FSocket.setSocksUserCode(FOwner.getSocksUserCode());
		FSocket.setSocksPort(FOwner.getSocksPort());
		FSocket.setSocksResolveAddress(FOwner.getSocksResolveAddress());
		FSocket.setSocksServer(FOwner.getSocksServer());
		FSocket.setSocksPort(FOwner.getSocksPort());
		FSocket.setSocksVersion(FOwner.getSocksVersion());
		FSocket.setSocksUseIPv6(FOwner.getSocksUseIPv6());
		FSocket.setUseWebTunneling(FOwner.getUseWebTunneling());
		FSocket.setWebTunnelAddress(FOwner.getWebTunnelAddress());
		FSocket.setWebTunnelPort(FOwner.getWebTunnelPort());
		FSocket.setWebTunnelAuthentication(FOwner.getWebTunnelAuthentication());
		FSocket.setWebTunnelUserId(FOwner.getWebTunnelUserId());
		FSocket.setWebTunnelPassword(FOwner.getWebTunnelPassword());
		FSocket.getWebTunnelRequestHeaders().assign(FOwner.getWebTunnelRequestHeaders());
		FSocket.applySettings(FOwner.FSocketSettings);
		// FKnockedToOpen is set before knocking, so execute's teardown sends the matching closing
		// knock even if the connect below fails.
		if (FOwner.FPortKnock != null)
		{
			FOwner.FKnockedToOpen = true;
			FOwner.FPortKnock.knock(FSocket.getAddress(), false);
		}
		err = FSocket.connect(FOwner.getSocketTimeout());
		if (err == 0)
			return ;
		Object[] holder = new Object[1];
		holder[0] = err;
		throw new EElSSHForwardingError(SBStrUtils.format("SSH connection error (%d)", holder));
	}

	/**
	 * Runs the session from connecting to teardown. Any exception ends up at the outer catch,
	 * where defaultExceptionHandler decides whether it escapes the thread.
	 */
	protected void execute()
	{
		int ConnStart = 0;
		int Curr = 0;
		int I = 0;
		try
		{
			try
			{
				// The owner's before-connecting handler runs before the flags are reset and before
				// any socket settings are applied.
				beforeConnecting();
				FError = false;
				FNonFatalError = false;
				FChannelCount = 0;
				// DNSSEC failures are reported through the DNS error event and any other connect
				// failure through onClientError with the TCP-failure code; both are then rethrown,
				// so the inner finally blocks never run for a failed connect.
				try
				{
					connectViaSocket();
				}
				catch (EElDNSSECError EX)
				{
					onDNSError(((EObnoRixError) EX).getErrorCode());
					throw EX;
				}
				catch (Exception ER)
				{
					onClientError(this, SBSSHForwarding.ERROR_SSH_TCP_CONNECTION_FAILED);
					throw ER;
				}
				try
				{
					// Start tick for the handshake timeout.
					ConnStart = (int)SBUtils.getTickCount();
					FClient.open();
					// With the handshake option on, the client is fed once right away, before
					// anything has arrived from the server.
					if (FClient.getObfuscateHandshake())
						FClient.dataAvailable();
					// Drives the handshake until the client becomes active, an error is flagged or
					// the thread is terminated.
					while (!FClient.getActive() && !FError && !getTerminated())
					{
						if (FSocket.canReceive(FOwner.getSocketTimeout()))
							FClient.dataAvailable();
						// A session timeout of 0 disables the limit. Otherwise, for example with a
						// 10000 timeout, an elapsed value of 10001 sets FError and ends the loop.
						if (FOwner.FSessionTimeout == 0)
							continue;
						Curr = (int)SBUtils.getTickCount();
						// flipping the sign bit makes the comparison unsigned
						if ((FOwner.FSessionTimeout ^ 0x80000000) >= (SBUtils.tickDiff(ConnStart, Curr) ^ 0x80000000))
							continue;
						FError = true;
					}
					copyNegotiationInfo();
					if (FError || !FClient.getActive())
						throw new EElSSHForwardingError("SSH connection failed");
					copySessionInfo();
					// The shell channel is opened before sessionConnected and the open event, so
					// both can rely on it.
					if (FOwner.FEstablishShellChannel)
						openShellChannel();
					sessionConnected();
					if (((TNotifyEvent)FOwner.FOnOpen).method.code != null)
					{
						FGuiCS.acquire();
						try
						{
							doSynchronize(new TThreadMethod(this, "doOpen", new Class[0]));
						}
						finally
						{
							FGuiCS.release();
						}
					}
					try
					{
						// Runs while the client is active, the socket is in state 4, no error is
						// flagged and the thread is not terminated; the inactivity check below can
						// also break out.
						while (FClient.getActive() && FSocket.getState() == 4 && !FError && !getTerminated())
						{
							// Waits at most 500 ms for data, so the keepalive, queue and
							// inactivity checks run at least that often.
							if (FSocket.canReceive(500))
							{
								FCS.acquire();
								try
								{
									FClient.dataAvailable();
								}
								finally
								{
									FCS.release();
								}
							}
							// With a period of 30000, an ignore message is sent once more than
							// 30000 ticks have passed since the last socket activity; sending
							// refreshes the tick through onClientSend.
							if (FOwner.FGlobalKeepAlivePeriod > 0)
							{
								if ((FOwner.FGlobalKeepAlivePeriod ^ 0x80000000) < (SBUtils.tickDiff(FLastActivityTick, (int)SBUtils.getTickCount()) ^ 0x80000000))
								{
									FCS.acquire();
									try
									{
										FClient.sendIgnore();
									}
									finally
									{
										FCS.release();
									}
								}
							}
							// The count is checked without the lock as a quick test; sending and
							// clearing then happen under FCS.
							if (FScheduledSpecialMessages.getCount() > 0)
							{
								FCS.acquire();
								try
								{
									try
									{
										for (I = 0; I <= FScheduledSpecialMessages.getCount() - 1; I++)
										{
											// Only messages with FCode 2 are sent, as ignore
											// messages with their data; every queued message is
											// cleared in the finally below whether it was sent or
											// not.
											if (((TElSSHScheduledSpecialMessage)FScheduledSpecialMessages.getItem(I)).FCode == 2)
												FClient.sendIgnore(((TElSSHScheduledSpecialMessage)FScheduledSpecialMessages.getItem(I)).FData, 0, (((TElSSHScheduledSpecialMessage)FScheduledSpecialMessages.getItem(I)).FData != null ? ((TElSSHScheduledSpecialMessage)FScheduledSpecialMessages.getItem(I)).FData.length : 0));
										}
									}
									finally
									{
										clearScheduledSpecialMessages();
									}
								}
								finally
								{
									FCS.release();
								}
							}
							// A period of 0 or less disables the check. Otherwise the loop ends
							// once idle time exceeds the period, for example an idle time of 60001
							// against a period of 60000.
							if (FOwner.FInactivityPeriod <= 0)
								continue;
							if ((FOwner.FInactivityPeriod ^ 0x80000000) >= (SBUtils.tickDiff(FLastActivityTick, (int)SBUtils.getTickCount()) ^ 0x80000000))
								continue;
							break;
						}
					}
					finally
					{
						// Runs however the loop ended, so the sessionDisconnected hook always
						// comes before the shell channel is closed.
						sessionDisconnected();
						closeShellChannel();
					}
				}
				finally
				{
					// Closes the client if it is still active, then the socket, then sends the
					// closing port knock, and calls the socketDisconnected hook last.
					if (FClient.getActive())
						FClient.close(true);
					// The argument to close depends on FCloseCalled, FCloseWait and the socket
					// state.
					if (!FCloseCalled || FSocket.getState() != 4)
						FSocket.close(true);
					else
						FSocket.close(!FCloseWait);
					if (FOwner.FKnockedToOpen && FOwner.FPortKnock != null)
						FOwner.FPortKnock.knock(FSocket.getAddress(), true);
					socketDisconnected();
				}
			}
			finally
			{
				// Runs even when connecting threw: the owner is told the session ended, then its
				// close handler runs.
				if (FOwner != null)
				{
					FOwner.onSessionTerminate(this);
					if (((TNotifyEvent)FOwner.FOnClose).method.code != null)
					{
						FGuiCS.acquire();
						try
						{
							doSynchronize(new TThreadMethod(this, "doClose", new Class[0]));
						}
						finally
						{
							FGuiCS.release();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Nothing is rethrown from the thread unless defaultExceptionHandler asks for it.
			if (SBUtils.defaultExceptionHandler(e))
					throw e;
		}
	}
	
	protected void initialize()
	{
		
	}
	
	protected void finalizeSession()
	{
		
	}
	
	/**
	 * Does nothing without an owner or without an assigned handler; otherwise it calls
	 * doBeforeConnecting while holding FGuiCS.
	 */
	protected void beforeConnecting()
	{
		if (FOwner != null)
		{
			if (((TSBSSHBeforeConnectingEvent)FOwner.FOnBeforeConnecting).method.code != null)
			{
				FGuiCS.acquire();
				try
				{
					doSynchronize(new TThreadMethod(this, "doBeforeConnecting", new Class[0]));
				}
				finally
				{
					FGuiCS.release();
				}
			}
		}
	}
	
	protected void sessionConnected()
	{
		
	}
	
	protected void sessionDisconnected()
	{
		
	}
	
	protected void socketDisconnected()
	{
		
	}
	
	/**
	 * Returns true as soon as any state has FActive set; returns false for an empty list.
	 */
	protected final boolean activeTunnelsExist()
	{
		boolean result = false;
		int I = 0;
		result = false;
		FStatesCS.acquire();
		try
		{
			for (I = 0; I <= FStates.getCount() - 1; I++)
			{
				if (((TElSSHTunnelState)FStates.getItem(I)).FActive)
				{
					result = true;
					break;
				}
			}
		}
		finally
		{
			FStatesCS.release();
		}
		return result;
	}

	/**
	 * Reset to 0 at the start of execute.
	 */
	protected int FChannelCount;

	static
	{
		initTypedConsts();
	}

	/**
	 * Tunnel states, read and changed only while holding FStatesCS.
	 */
	ArrayList FStates;

	TElCriticalSection FStatesCS;

	TElShellSSHTunnel FShellTunnel;

	/**
	 * Pending special messages, guarded by FCS.
	 */
	ArrayList FScheduledSpecialMessages;

	/**
	 * Builds the client, socket, locks and lists, binds every client and socket callback to this
	 * session, then copies the owner's settings.
	 */
	public TElSSHForwardingSession(TElSSHCustomForwarding Owner)
	{
		// The thread is created suspended, so nothing runs until it is resumed.
		super(true);
		try
		{
			FOnReceive = new TSSHReceiveEvent();
			FOnSend = new TSSHSendEvent();
			FLastBool = new TSBBoolean();
			FLastStr2 = new TSBString();
			FOnConnectionOpen = new TSBSSHConnectionEvent();
			FOnConnectionChange = new TSBSSHConnectionEvent();
			FOnConnectionRemove = new TSBSSHConnectionEvent();
			FTunnelList = new TElSSHTunnelList();
			FClient = new TElSSHClient();
			FClient.setTunnelList(FTunnelList);
			// Handlers are bound by method name and parameter classes, so these strings and class
			// arrays must match the handler signatures exactly, or binding fails at run time.
			FClient.setOnKeyValidate(new TSSHKeyValidateEvent(this, "onClientKeyValidate", new Class[] {TObject.class, TElSSHKey.class, TSBBoolean.class}));
			FClient.setOnAuthenticationSuccess(new TNotifyEvent(this, "onClientAuthSuccess", new Class[] {TObject.class}));
			FClient.setOnAuthenticationKeyboard(new TSSHAuthenticationKeyboardEvent(this, "onClientAuthKeyboard", new Class[] {TObject.class, TElStringList.class, Class.forName("[Z"), TElStringList.class}));
			FClient.setOnAuthenticationFailed(new TSSHAuthenticationFailedEvent(this, "onClientAuthFailed", new Class[] {TObject.class, int.class}));
			FClient.setOnAuthenticationStart(new TSSHAuthenticationStartEvent(this, "onClientAuthStart", new Class[] {TObject.class, int.class}));
			FClient.setOnAuthenticationAttempt(new TSSHAuthenticationAttemptEvent(this, "onClientAuthAttempt", new Class[] {TObject.class, int.class, TObject.class}));
			FClient.setOnBanner(new TSSHBannerEvent(this, "onClientBanner", new Class[] {TObject.class, Class.forName("[B"), Class.forName("[B")}));
			FClient.setOnSend(new TSSHSendEvent(this, "onClientSend", new Class[] {TObject.class, Class.forName("[B")}));
			FClient.setOnReceive(new TSSHReceiveEvent(this, "onClientReceive", new Class[] {TObject.class, Class.forName("[B"), int.class, TSBInteger.class}));
			FClient.setOnCloseConnection(new TSSHCloseConnectionEvent(this, "onClientClose", new Class[] {TObject.class}));
			FClient.setOnError(new TSSHErrorEvent(this, "onClientError", new Class[] {TObject.class, int.class}));
			FClient.setOnDebugData(new TSSHDataEvent(this, "onClientDebugData", new Class[] {TObject.class, Class.forName("[B")}));
			FClient.setOnPrivateKeyNeeded(new TSSHPrivateKeyNeededEvent(this, "onClientPrivateKeyNeeded", new Class[] {TObject.class, TElSSHKey.class, TSBBoolean.class}));
			FClient.setOnCiphersNegotiated(new TNotifyEvent(this, "onClientCiphersNegotiated", new Class[] {TObject.class}));
			FClient.setOnPasswordChangeRequest(new TSSHPasswordChangeRequestEvent(this, "onClientPasswordChangeRequest", new Class[] {TObject.class, String.class, TSBString.class, TSBBoolean.class}));
			FClient.setOnKexInitReceived(new TSSHKexInitReceivedEvent(this, "onClientKexInitReceived", new Class[] {TObject.class, TElStringList.class}));
			FClient.setCloseIfNoActiveTunnels(false);
			// The client does no locking of its own; FCS is taken around each call into it from
			// the run loop and renegotiateCiphers.
			FClient.setThreadSafe(false);
			FSocket = new TElSocket();
			FSocket.setSocketType(0);
			FSocket.setIncomingSpeedLimit(Owner.FIncomingSpeedLimit);
			FSocket.setOutgoingSpeedLimit(Owner.FOutgoingSpeedLimit);
			// DNS callbacks from the socket go to the onDNS* methods, which use the same FGuiCS
			// pattern as the client callbacks.
			FSocket.setOnDNSKeyNeeded(new TSBDNSKeyNeededEvent(this, "onDNSKeyNeeded", new Class[] {TObject.class, String.class, short.class, byte.class, TElDNSPublicKeyRecord[].class, TSBBoolean.class}));
			FSocket.setOnDNSKeyValidate(new TSBDNSKeyValidateEvent(this, "onDNSKeyValidate", new Class[] {TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class}));
			FSocket.setOnDNSResolve(new TSBDNSResolveEvent(this, "onDNSResolve", new Class[] {TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class}));
			FLastActivityTick = (int)SBUtils.getTickCount();
			FGuiCS = new TElCriticalSection();
			FCS = new TElCriticalSection();
			FConnListCS = new TElCriticalSection();
			FOwner = Owner;
			FConnections = new ArrayList();
			FStates = new ArrayList();
			FStatesCS = new TElCriticalSection();
			FKbdIntName = "";
			FKbdIntInstruction = "";
			FFlushCachedData = true;
			FCloseCalled = false;
			FCloseWait = true;
			FShellTunnel = new TElShellSSHTunnel();
			FScheduledSpecialMessages = new ArrayList();
			// setupSSHClient needs FOwner, so it runs after the assignment above; initialize is
			// called last so a subclass sees a fully built session.
			setupSSHClient();
			initialize();
		}
		catch (Throwable e)
		{
			// Class.forName can throw checked exceptions, and rethrow lets any Throwable leave the
			// constructor unchanged.
			throw rethrow(e);
		}
	}

	public String getUsername()
	{
		String result;
		result = "";
		result = FUsername;
		return result;
	}

	public String getPassword()
	{
		String result;
		result = "";
		result = FPassword;
		return result;
	}

	public int getForwardedPort()
	{
		int result;
		result = 0;
		result = FForwardedPort;
		return result;
	}

	public void setForwardedPort(int value)
	{
		FForwardedPort = value;
	}

	public String getDestHost()
	{
		String result;
		result = "";
		result = FDestHost;
		return result;
	}

	public void setDestHost(String value)
	{
		FDestHost = value;
	}

	public int getDestPort()
	{
		int result;
		result = 0;
		result = FDestPort;
		return result;
	}

	public void setDestPort(int value)
	{
		FDestPort = value;
	}

	/**
	 * Getters return a deep copy, and setters copy into the existing field, so callers never hold
	 * the stored event object.
	 */
	public TSBSSHConnectionEvent getOnConnectionOpen()
	{
		TSBSSHConnectionEvent result = new TSBSSHConnectionEvent();
		FOnConnectionOpen.fpcDeepCopy(result);
		return result;
	}

	public void setOnConnectionOpen(TSBSSHConnectionEvent value)
	{
		value.fpcDeepCopy(FOnConnectionOpen);
	}

	public TSBSSHConnectionEvent getOnConnectionChange()
	{
		TSBSSHConnectionEvent result = new TSBSSHConnectionEvent();
		FOnConnectionChange.fpcDeepCopy(result);
		return result;
	}

	public void setOnConnectionChange(TSBSSHConnectionEvent value)
	{
		value.fpcDeepCopy(FOnConnectionChange);
	}

	public TSBSSHConnectionEvent getOnConnectionRemove()
	{
		TSBSSHConnectionEvent result = new TSBSSHConnectionEvent();
		FOnConnectionRemove.fpcDeepCopy(result);
		return result;
	}

	public void setOnConnectionRemove(TSBSSHConnectionEvent value)
	{
		value.fpcDeepCopy(FOnConnectionRemove);
	}

	public TSSHReceiveEvent getOnReceive()
	{
		TSSHReceiveEvent result = new TSSHReceiveEvent();
		FOnReceive.fpcDeepCopy(result);
		return result;
	}

	public void setOnReceive(TSSHReceiveEvent value)
	{
		value.fpcDeepCopy(FOnReceive);
	}

	public TSSHSendEvent getOnSend()
	{
		TSSHSendEvent result = new TSSHSendEvent();
		FOnSend.fpcDeepCopy(result);
		return result;
	}

	public void setOnSend(TSSHSendEvent value)
	{
		value.fpcDeepCopy(FOnSend);
	}

	/**
	 * Unlike the owner-taking constructor, this and the next one create only the event objects;
	 * client, socket, locks and lists stay null.
	 */
	public TElSSHForwardingSession()
	{
		FOnReceive = new TSSHReceiveEvent();
		FOnSend = new TSSHSendEvent();
		FLastBool = new TSBBoolean();
		FLastStr2 = new TSBString();
		FOnConnectionOpen = new TSBSSHConnectionEvent();
		FOnConnectionChange = new TSBSSHConnectionEvent();
		FOnConnectionRemove = new TSBSSHConnectionEvent();

	}

	public TElSSHForwardingSession(boolean CreateSuspended)
	{
		super(CreateSuspended);
		FOnReceive = new TSSHReceiveEvent();
		FOnSend = new TSSHSendEvent();
		FLastBool = new TSBBoolean();
		FLastStr2 = new TSBString();
		FOnConnectionOpen = new TSBSSHConnectionEvent();
		FOnConnectionChange = new TSBSSHConnectionEvent();
		FOnConnectionRemove = new TSBSSHConnectionEvent();

	}

	/**
	 * Clears the message queue, waits for every forwarded connection to remove itself, runs
	 * finalizeSession, then frees the lists, tunnels, client, socket and locks.
	 */
	@Override
	public void Destroy()
	{
		clearScheduledSpecialMessages();
		// Spins with sleep(0) until FConnections is empty; each connection must reach
		// removeConnectionFromList, or this never returns.
		while (FConnections.getCount() > 0)
			SBThreading.sleep(0);
		// The hook runs before anything is freed, so an override can still use the client and
		// socket.
		finalizeSession();
		Object[] holder = new Object[1];
		holder[0] = FScheduledSpecialMessages;
		SBUtils.freeAndNil(holder);
		FScheduledSpecialMessages = (ArrayList)holder[0];
		Object[] holder1 = new Object[1];
		holder1[0] = FConnections;
		SBUtils.freeAndNil(holder1);
		FConnections = (ArrayList)holder1[0];
		Object[] holder2 = new Object[1];
		holder2[0] = FStates;
		SBUtils.freeAndNil(holder2);
		FStates = (ArrayList)holder2[0];
		Object[] holder3 = new Object[1];
		holder3[0] = FStatesCS;
		SBUtils.freeAndNil(holder3);
		FStatesCS = (TElCriticalSection)holder3[0];
		Object[] holder4 = new Object[1];
		holder4[0] = FTunnelList;
		SBUtils.freeAndNil(holder4);
		FTunnelList = (TElSSHTunnelList)holder4[0];
		Object[] holder5 = new Object[1];
		holder5[0] = FClient;
		SBUtils.freeAndNil(holder5);
		FClient = (TElSSHClient)holder5[0];
		Object[] holder6 = new Object[1];
		holder6[0] = FSocket;
		SBUtils.freeAndNil(holder6);
		FSocket = (TElSocket)holder6[0];
		Object[] holder7 = new Object[1];
		holder7[0] = FShellTunnel;
		SBUtils.freeAndNil(holder7);
		FShellTunnel = (TElShellSSHTunnel)holder7[0];
		Object[] holder8 = new Object[1];
		holder8[0] = FConnListCS;
		SBUtils.freeAndNil(holder8);
		FConnListCS = (TElCriticalSection)holder8[0];
		Object[] holder9 = new Object[1];
		holder9[0] = FGuiCS;
		SBUtils.freeAndNil(holder9);
		FGuiCS = (TElCriticalSection)holder9[0];
		Object[] holder10 = new Object[1];
		holder10[0] = FCS;
		SBUtils.freeAndNil(holder10);
		FCS = (TElCriticalSection)holder10[0];
		// The three locks are freed last, after everything that might take them.
		super.Destroy();
	}

	/**
	 * Virtual class constructors, emulation of Pascal virtual constructors
	 */
	public static TElSSHForwardingSession create__fpcvirtualclassmethod__(java.lang.Class<? extends TElSSHForwardingSession> c, boolean CreateSuspended)
	{
		// Always builds this class through the CreateSuspended constructor, whatever c names, and
		// resumes the thread when it was not asked to stay suspended.
		TElSSHForwardingSession result = null;
		result = new TElSSHForwardingSession(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}

	/**
	 * Resolves the factory method by name through VirtualClassMethodPv and calls it with
	 * CreateSuspended.
	 */
	public static TElSSHForwardingSession create(java.lang.Class<? extends TElSSHForwardingSession> c, boolean CreateSuspended)
	{
		VirtualClassMethodPv pv;
		TElSSHForwardingSession result = null;
		pv = new VirtualClassMethodPv(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class});
		result = pv.invoke(CreateSuspended);
		return result;
	}

	/**
	 * A procedure-variable type whose invoke returns a session; the base class binds it to a
	 * method by name and parameter classes.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType
	{

		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodPv(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodPv()
		{
		}

		/**
		 * Passes CreateSuspended as the only argument and casts the result to a session.
		 */
		public final TElSSHForwardingSession invoke(boolean CreateSuspended)
		{
			TElSSHForwardingSession result = null;
			result = (TElSSHForwardingSession)invokeObjectFunc(new Object[] {CreateSuspended});
			return result;
		}

	}

	/**
	 * Type init functions
	 */
	static private void initTypedConsts()
	{
		// Fills the four slots of authTypeConsts read by setupSSHClient; it runs once, from the
		// static initializer.
		system.fpc_tcon_longint_array_from_string("", authTypeConsts, 0, 4);
	}

	/**
	 * The unchecked cast lets any Throwable, checked or not, leave a method that does not declare
	 * it; the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
