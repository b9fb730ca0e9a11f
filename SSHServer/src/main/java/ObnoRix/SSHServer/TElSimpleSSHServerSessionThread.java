/*
 * Runs one SSH server session over a single accepted socket. The no-argument constructor builds a
 * TElSSHServer, setupServer binds each of its events to a doSrv* method here, and internalExecute
 * opens it and then feeds socket data into it until the session ends. Most doSrv* methods set a
 * default answer from the owner's settings or user list. They then pass the call to the owner's
 * matching event with this thread as sender, so the owner's handler has the last word. Subsystem
 * threads and forwarding listener threads are kept in two lists, each behind its own shared
 * resource; the threads remove themselves, and internalServe waits for both lists to empty before
 * it returns.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElUsers;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHPublicKeyAttributes;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSBSSHPublicKeyAddEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyListAttributesEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyListEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyRemoveEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyStatusEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHCloseConnectionEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHOpenConnectionEvent;
import ObnoRix.SSHCommon.TSSHReceiveEvent;
import ObnoRix.SSHCommon.TSSHSendEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The no-argument constructor passes true to the base class, so the thread starts suspended and
 * the owner and socket can be set before it is resumed.
 */
public class TElSimpleSSHServerSessionThread extends TElCustomSessionThread

{
	
	/**
	 * Read by nearly every handler without a null check, so it must be set before the SSH server
	 * raises any event.
	 */
	protected TElSimpleSSHServer FOwner;
	/**
	 * Carries the SSH byte stream in both directions for doSrvSend and doSrvReceive; internalServe
	 * keeps serving only while its state is 4.
	 */
	protected TElSocket FSocket;
	/**
	 * Created by the no-argument constructor and freed in Destroy; the boolean constructor leaves
	 * it and the four fields below null.
	 */
	protected TElSSHServer FSSHServer;
	/**
	 * Holds the subsystem threads started by doSrvOpenSubsystem and doSrvOpenClientForwarding;
	 * each thread leaves the list through onThreadTerminate, and it is touched only under
	 * FSubsystemThreadsAccess.
	 */
	protected ArrayList FSubsystemThreads;
	protected TElSharedResource FSubsystemThreadsAccess;
	/**
	 * Writers take waitToWrite; the cancel scan, the shutdown scan and the emptiness polls take
	 * waitToRead.
	 */
	protected TElSharedResource FServerForwardingsAccess;
	/**
	 * Listening threads for accepted server-forwarding requests, found again by stored address and
	 * bound port when a cancel arrives.
	 */
	protected ArrayList FServerForwardings;
	
	protected final void doSrvAuthAttempt(TObject Sender, String Username, int AuthType, TSBBoolean Accept)

	{
		// Writes true into the caller's Accept holder, so with no owner handler every attempt goes
		// on to the method-specific check.
		TSBBoolean.assign(true).fpcDeepCopy(Accept);
		if (FOwner.getOnAuthAttempt().method.code != null) FOwner.getOnAuthAttempt().invoke(this, Username, AuthType, Accept);
	}
	
	
	protected final void doSrvAuthFailed(TObject Sender, int AuthenticationType)

	{
		if (FOwner.getOnAuthFailed().method.code != null) FOwner.getOnAuthFailed().invoke(this, AuthenticationType);
	}
	
	
	protected final void doSrvAuthPublicKey(TObject Sender, String Username, TElSSHKey Key, TSBBoolean Accept)

	{
		// The default answer is the user list's isValidSSHKey verdict for this user and key; the
		// owner's handler sees that verdict and may overwrite it.
		TSBBoolean.assign(FOwner.getUsers().isValidSSHKey(Username, Key)).fpcDeepCopy(Accept);
		if (FOwner.getOnAuthPublicKey().method.code != null) FOwner.getOnAuthPublicKey().invoke(this, Username, Key, Accept);
	}
	
	
	protected final void doSrvAuthHostbased(TObject Sender, String Username, String ClientUsername, String ClientHostname, TElSSHKey Key, TSBBoolean Accept)

	{
		// Host-based logins are refused unless the owner's handler sets Accept to true.
		TSBBoolean.assign(false).fpcDeepCopy(Accept);
		if (FOwner.getOnAuthHostbased().method.code != null) FOwner.getOnAuthHostbased().invoke(this, Username, ClientUsername, ClientHostname, Key, Accept);
	}
	
	
	protected final void doSrvAuthPassword(TObject Sender, String Username, String Password, TSSHAuthPasswordEventParams Params)

	{
		// Preset from the user list's password check before the owner's handler may change Params.
		Params.Accept = ((TElUsers) FOwner.getUsers()).isValidPassword(Username, Password);
		if (FOwner.getOnAuthPassword().method.code != null) FOwner.getOnAuthPassword().invoke(this, Username, Password, Params);
	}
	
	
	protected final void doSrvAuthKeyboard(TObject Sender, String Username, TElStringList Submethods, TSBString Name, TSBString Instruction, TElStringList Requests, TElBits Echoes)

	{
		// No default is written here; the lists and strings reach the owner exactly as the SSH
		// server passed them.
		if (FOwner.getOnAuthKeyboard().method.code != null) FOwner.getOnAuthKeyboard().invoke(this, Username, Submethods, Name, Instruction, Requests, Echoes);
	}
	
	
	protected final void doSrvAuthKeyboardResponse(TObject Sender, TElStringList Requests, TElStringList Responses, TSBString Name, TSBString Instruction, TElStringList NewRequests, TElBits Echoes, TSBBoolean Accept)

	{
		// Keyboard-interactive responses are refused unless the owner's handler accepts them.
		TSBBoolean.assign(false).fpcDeepCopy(Accept);
		if (FOwner.getOnAuthKeyboardResponse().method.code != null) FOwner.getOnAuthKeyboardResponse().invoke(this, Requests, Responses, Name, Instruction, NewRequests, Echoes, Accept);
	}
	
	
	protected final void doSrvAuthBanner(TObject Sender, String Username, int AuthType, TSBString Banner, byte[] LanguageTag)

	{
		if (FOwner.getOnAuthBanner().method.code != null) FOwner.getOnAuthBanner().invoke(this, Username, AuthType, Banner, LanguageTag);
	}
	
	
	/**
	 * Pushes the whole buffer to the socket, looping over partial sends. It waits in 1 ms sleeps
	 * while canSend(0) is false and returns once the socket state is no longer 4. A send that
	 * returns nonzero with no bytes moved closes the socket with close(true). Example: a 100-byte
	 * buffer sent as 60 then 40 moves CurSend 0→60→100 while Size goes 100→40→0.
	 */
	protected final void doSrvSend(TObject Sender, byte[] Buffer)

	{
		
		int Sent = 0;
		int Res = 0;
		int CurSend = 0;
		int Size = 0;
		
		// A null buffer counts as empty, so nothing is sent.
		Size = Buffer != null ? Buffer.length : 0;
		CurSend = 0;
		// With no socket the data is dropped without error.
		if (FSocket == null) return;
		while (Size > 0)
		{
			if (FSocket.getState() != 4) return;
			if (!FSocket.canSend(0))
			{
				SBThreading.sleep(1);
				continue;
			}
			int[] SentRef = new int[] { Sent };
			int SendResult = FSocket.send(Buffer, CurSend, Size, SentRef);
			Sent = SentRef[0];
			// A nonzero result that still moved bytes is not treated as failure; the loop goes on
			// with the rest.
			if (SendResult != 0 && (Res != 0 || Sent == 0))
			{
				FSocket.close(true);
				return;
			}
			CurSend = CurSend + Sent;
			Size -= Sent;
		}
	}
	
	
	/**
	 * Non-blocking read: when canReceive(0) is false, Written is left as it was and the call
	 * returns at once. A nonzero result or a read of zero bytes is taken as the peer being gone,
	 * and the socket is closed with close(true).
	 */
	protected final void doSrvReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)

	{
		int Res = 0;
		if (FSocket.canReceive(0))
		{
			Res = FSocket.receive(Buffer, MaxSize, Written);
			if (Res != 0 || TSBInteger.equal(Written, 0)) FSocket.close(true);
		}
	}
	
	
	protected final void doSrvOpen(TObject Sender)

	{
		if (FOwner.getOnOpenConnection().method.code != null)
		{
			FOwner.getOnOpenConnection().invoke(this);
		}
	}
	
	
	protected final void doSrvClose(TObject Sender)

	{
		
		// Closes with close(false) only while the state is still 4; the state change also ends
		// internalServe's loop.
		if (FSocket != null && FSocket.getState() == 4)
		{
			FSocket.close(false);
		}
		if (FOwner.getOnCloseConnection().method.code != null) FOwner.getOnCloseConnection().invoke(this);
	}
	
	
	protected final void doSrvError(TObject Sender, int ErrCode)

	{
		if (FOwner.getOnError().method.code != null) FOwner.getOnError().invoke(this, ErrCode);
	}
	
	
	protected final void doSrvOpenShell(TObject Sender, TElSSHTunnelConnection Conn)

	{
		if (FOwner.getOnOpenShell().method.code != null) FOwner.getOnOpenShell().invoke(this, Conn);
	}
	
	
	protected final void doSrvOpenCommand(TObject Sender, TElSSHTunnelConnection Conn, String Command)

	{
		if (FOwner.getOnOpenCommand().method.code != null) FOwner.getOnOpenCommand().invoke(this, Conn, Command);
	}
	
	
	/**
	 * Names that getInternalSubsystem knows run on a thread managed here; any other name is handed
	 * to the owner's OnOpenSubsystem instead.
	 */
	protected void doSrvOpenSubsystem(TObject Sender, TElSSHTunnelConnection Conn, String Subsystem)

	{
		TElSSHSubsystemThread Thread = null;
		
		Thread = getInternalSubsystem(Conn, Subsystem);
		if (Thread == null)
		{
			if (FOwner.getOnOpenSubsystem().method.code != null) FOwner.getOnOpenSubsystem().invoke(this, Conn, Subsystem);
		}
		else
		{
			// The thread frees itself on ending and calls onThreadTerminate, which removes it from
			// FSubsystemThreads.
			Thread.setOnTerminateSubsystem(new TNotifyEvent(this, "onThreadTerminate", new Class[] { TObject.class }));
			Thread.setFreeOnTerminate(true);
			// Added under the write lock before resume, so the thread is already listed when it
			// could end, and internalServe's wait sees it.
			FSubsystemThreadsAccess.waitToWrite();
			try
			{
				FSubsystemThreads.add(Thread);
			}
			finally {
				FSubsystemThreadsAccess.done();
			}
			Thread.resume();
		}
	}
	
	
	protected final void doSrvBeforeOpenClientForwarding(TObject Sender, String DestHost, int DestPort, String SrcHost, int SrcPort, TSBBoolean Accept)

	{
		// The default comes from the owner's AllowClientForwarding, which its handler may
		// override.
		TSBBoolean.assign(FOwner.getAllowClientForwarding()).fpcDeepCopy(Accept);
		if (FOwner.getOnBeforeOpenClientForwarding().method.code != null) FOwner.getOnBeforeOpenClientForwarding().invoke(this, DestHost, DestPort, SrcHost, SrcPort, Accept);
	}
	
	
	protected final void doSrvBeforeOpenShell(TObject Sender, TElSSHTunnelConnection Connection, TSBBoolean Accept)

	{
		// The default comes from the owner's AllowShell.
		TSBBoolean.assign(FOwner.getAllowShell()).fpcDeepCopy(Accept);
		if (FOwner.getOnBeforeOpenShell().method.code != null) FOwner.getOnBeforeOpenShell().invoke(this, Connection, Accept);
	}
	
	
	protected final void doSrvOpenClientForwarding(TObject Sender, TElSSHTunnelConnection Connection, String DestHost, int DestPort, String SrcHost, int SrcPort)

	{
		TElSSHSubsystemThread Thread = null;
		
		// The handler gets the requested destination host and port. The thread is tracked and
		// started like an internal subsystem before the owner is told, so the owner's event fires
		// with the forwarding already running.
		Thread = new TElSSHSubsystemThread(new TElClientTCPForwardingSSHSubsystemHandler(Connection, true), Connection, true);
		((TElClientTCPForwardingSSHSubsystemHandler) Thread.getHandler()).setHost(DestHost);
		((TElClientTCPForwardingSSHSubsystemHandler) Thread.getHandler()).setPort(DestPort);
		Thread.setOnTerminateSubsystem(new TNotifyEvent(this, "onThreadTerminate", new Class[] { TObject.class }));
		Thread.setFreeOnTerminate(true);
		FSubsystemThreadsAccess.waitToWrite();
		try
		{
			FSubsystemThreads.add(Thread);
		}
		finally {
			FSubsystemThreadsAccess.done();
		}
		Thread.resume();
		if (FOwner.getOnOpenClientForwarding().method.code != null) FOwner.getOnOpenClientForwarding().invoke(this, Connection, DestHost, DestPort, SrcHost, SrcPort);
	}
	
	
	/**
	 * The channel's Data must hold the forwarding session thread. It is given its connection
	 * before resume so that the channel is in place when it runs.
	 */
	protected final void doSrvOpenServerForwarding(TObject Sender, TElSSHTunnelConnection Connection)

	{
		((TElSimpleSSHServerForwardingSessionThread) Connection.getData()).setConnection(Connection);
		((TElSimpleSSHServerForwardingSessionThread) Connection.getData()).resume();
		if (FOwner.getOnOpenServerForwarding().method.code != null) FOwner.getOnOpenServerForwarding().invoke(this, Connection);
	}
	
	
	protected final void doSrvServerForwardingFailed(TObject Sender, TObject Data)

	{
		// The forwarding's thread has not started (it makes its handler once the channel is
		// open): it is told to end and started, so that it frees its socket and leaves its
		// listener's list.
		((TElSimpleSSHServerForwardingSessionThread) Data).terminate();
		((TElSimpleSSHServerForwardingSessionThread) Data).resume();
		if (FOwner.getOnServerForwardingFailed().method.code != null) FOwner.getOnServerForwardingFailed().invoke(this, Data);
	}
	
	
	protected final void doSrvServerForwardingRequest(TObject Sender, String Address, int Port, TSBBoolean Accept, TSBInteger RealPort)

	{
		TElSimpleSSHServerForwardingListeningThread NewForwarding = null;
		
		TSBBoolean.assign(FOwner.getAllowServerForwarding()).fpcDeepCopy(Accept);
		if (FOwner.getOnServerForwardingRequest().method.code != null) FOwner.getOnServerForwardingRequest().invoke(this, Address, Port, Accept, RealPort);
		// Accept starts from AllowServerForwarding, and the owner's handler may change it before
		// this check. Only an accepted request gets a listening thread. Its socket is bound here,
		// so that a port that can't be bound is refused and RealPort holds the port bound (the
		// one the answer to a request for port 0 names).
		if (TSBBoolean.assign(Accept))
		{
			NewForwarding = new TElSimpleSSHServerForwardingListeningThread();
			try
			{
				// getOwner returns this thread's FOwner.
				NewForwarding.setOwner(getOwner());
				NewForwarding.getSocket().setListenAddress(Address);
				NewForwarding.getSocket().setListenPort(Port);
				if (NewForwarding.getSocket().bind() != 0 || NewForwarding.getSocket().listen() != 0)
					throw new EElSSHError("Failed to bind server socket");
				TSBInteger.assign(NewForwarding.getSocket().getBoundPort()).fpcDeepCopy(RealPort);
				// The address as asked and the port bound, which cancel requests and the forwarded
				// channels name.
				NewForwarding.getSocket().setAddress(Address);
				NewForwarding.getSocket().setPort(RealPort.value);
				NewForwarding.setFreeOnTerminate(true);
				NewForwarding.setSSHServer(FSSHServer);
				// The listener leaves FServerForwardings through onForwardingListenerTerminate
				// when it ends.
				NewForwarding.setOnSessionTerminate(new TNotifyEvent(this, "onForwardingListenerTerminate", new Class[] { TObject.class }));
				FServerForwardingsAccess.waitToWrite();
				try
				{
					FServerForwardings.add(NewForwarding);
				}
				finally {
					FServerForwardingsAccess.done();
				}
				NewForwarding.resume();
			}
			catch (Throwable E)
			{
				// Any exception in the setup frees the thread object and writes false into Accept,
				// so the client's request is refused.
				Object[] ref = new Object[] { NewForwarding };
				SBUtils.freeAndNil(ref);
				NewForwarding = (TElSimpleSSHServerForwardingListeningThread) ref[0];
				TSBBoolean.assign(false).fpcDeepCopy(Accept);
			}
		}
	}
	
	
	/**
	 * Only the first listener whose stored address and port match is told to terminate. It leaves
	 * the list itself later, so a read lock is enough for the scan. Example: a forward asked for
	 * port 0 and bound to 40000 is matched only by a cancel naming 40000, since the bound port is
	 * what setPort stored. The owner's event fires whether or not anything matched.
	 */
	protected final void doSrvServerForwardingCancel(TObject Sender, String Address, int Port)

	{
		int i = 0;
		FServerForwardingsAccess.waitToRead();
		try
		{
			for (int last = FServerForwardings.getCount() - 1, index = 0; index <= last; index++)
			{
				i = index;
				if (system.fpc_unicodestr_compare_equal(((TElSimpleSSHServerForwardingListeningThread) FServerForwardings.getItem(i)).getSocket().getAddress(), Address) == 0 &&
					((TElSimpleSSHServerForwardingListeningThread) FServerForwardings.getItem(i)).getSocket().getPort() == Port)
				{
					((TElSimpleSSHServerForwardingListeningThread) FServerForwardings.getItem(i)).terminate();
					break;
				}
			}
		}
		finally {
			FServerForwardingsAccess.done();
		}
		if (FOwner.getOnServerForwardingCancel().method.code != null) FOwner.getOnServerForwardingCancel().invoke(this, Address, Port);
	}
	
	
	protected final void doSrvFurtherAuthNeeded(TObject Sender, String Username, TSBBoolean Needed)

	{
		if (FOwner.getOnFurtherAuthNeeded().method.code != null) FOwner.getOnFurtherAuthNeeded().invoke(this, Username, Needed);
	}
	
	
	protected final void doSrvBeforeOpenSubsystem(TObject Sender, String Subsystem, TElSSHTunnelConnection Connection, TSBBoolean Accept)

	{
		// Subsystems are accepted by default here; which names the server lets through is also set
		// by AllowedSubsystems in setupServer.
		TSBBoolean.assign(true).fpcDeepCopy(Accept);
		if (FOwner.getOnBeforeOpenSubsystem().method.code != null) FOwner.getOnBeforeOpenSubsystem().invoke(this, Subsystem, Connection, Accept);
	}
	
	
	protected final void doSrvBeforeOpenCommand(TObject Sender, TElSSHTunnelConnection Connection, String Command, TSBBoolean Accept)

	{
		// The default comes from the owner's AllowCommand.
		TSBBoolean.assign(FOwner.getAllowCommand()).fpcDeepCopy(Accept);
		if (FOwner.getOnBeforeOpenCommand().method.code != null) FOwner.getOnBeforeOpenCommand().invoke(this, Connection, Command, Accept);
	}
	
	
	protected final void doSrvOpenSession(TObject Sender, TElSSHTunnelConnection Connection)

	{
		if (FOwner.getOnOpenSession().method.code != null) FOwner.getOnOpenSession().invoke(this, Connection);
	}
	
	
	protected final void doSrvAuthPasswordChange(TObject Sender, String Username, String OldPassword, String NewPassword, TSBBoolean Accept)

	{
		// Password changes are refused unless the owner's handler accepts them.
		TSBBoolean.assign(false).fpcDeepCopy(Accept);
		if (FOwner.getOnAuthPasswordChange().method.code != null) FOwner.getOnAuthPasswordChange().invoke(this, Username, OldPassword, NewPassword, Accept);
	}
	
	
	protected final void doSrvSpecialMessage(TObject Sender, int Code, byte[] Buffer, int Size)

	{
		if (FOwner.getOnSpecialMessageReceived().method.code != null) FOwner.getOnSpecialMessageReceived().invoke(this, Code, Buffer, Size);
	}
	
	
	protected final void doSrvBeforeOpenSession(TObject Sender, TSBBoolean Accept)

	{
		// No default is written; Accept reaches the owner as the SSH server set it.
		if (FOwner.getOnBeforeOpenSession().method.code != null) FOwner.getOnBeforeOpenSession().invoke(this, Accept);
	}
	
	
	protected final void doSrvKexInitReceived(TObject Sender, TElStringList KexLines)

	{
		if (FOwner.getOnKexInitReceived().method.code != null) FOwner.getOnKexInitReceived().invoke(this, KexLines);
	}
	
	
	/**
	 * Called by an ending subsystem thread, with the thread as Sender. The write lock matters
	 * because internalServe polls the list's count from the session thread at the same time.
	 */
	protected final void onThreadTerminate(TObject Sender)

	{
		FSubsystemThreadsAccess.waitToWrite();
		try
		{
			FSubsystemThreads.remove(Sender);
		}
		finally {
			FSubsystemThreadsAccess.done();
		}
	}
	
	
	/**
	 * Same removal for forwarding listeners, under their own lock.
	 */
	protected final void onForwardingListenerTerminate(TObject Sender)

	{
		FServerForwardingsAccess.waitToWrite();
		try
		{
			FServerForwardings.remove(Sender);
		}
		finally {
			FServerForwardingsAccess.done();
		}
	}
	
	
	/**
	 * Returns a new, unstarted thread for the two publickey subsystem names and null for any
	 * other. Each public-key request of that handler's server is routed to the matching doPubKey*
	 * method here. If the wiring throws, the half-built thread is freed and the exception
	 * rethrown, so the caller gets either a complete thread or an exception.
	 */
	protected TElSSHSubsystemThread getInternalSubsystem(TElSSHTunnelConnection Conn, String Subsystem)

	{
		TElSSHSubsystemThread result = null;
		result = null;
		try
		{
			if (SBUtils.compareStr(Subsystem, "publickey") == 0 ||
				SBUtils.compareStr(Subsystem, "publickey@vandyke.com") == 0)
			{
				result = new TElSSHSubsystemThread(new TElPublicKeySSHSubsystemHandler(Conn, true), Conn, true);
				((TElPublicKeySSHSubsystemHandler) result.getHandler()).getServer().setOnOpen(new TNotifyEvent(this, "doPubKeyOpen", new Class[] { TObject.class }));
				((TElPublicKeySSHSubsystemHandler) result.getHandler()).getServer().setOnClose(new TNotifyEvent(this, "doPubKeyClose", new Class[] { TObject.class }));
				((TElPublicKeySSHSubsystemHandler) result.getHandler()).getServer().setOnStatus(new TSBSSHPublicKeyStatusEvent(this, "doPubKeyStatus", new Class[] { TObject.class, int.class, String.class, String.class }));
				((TElPublicKeySSHSubsystemHandler) result.getHandler()).getServer().setOnAdd(new TSBSSHPublicKeyAddEvent(this, "doPubKeyAdd", new Class[] { TObject.class, TElSSHKey.class, TElSSHPublicKeyAttributes.class, boolean.class, TSBInteger.class, TSBString.class }));
				((TElPublicKeySSHSubsystemHandler) result.getHandler()).getServer().setOnRemove(new TSBSSHPublicKeyRemoveEvent(this, "doPubKeyRemove", new Class[] { TObject.class, TElSSHKey.class, TSBInteger.class, TSBString.class }));
				((TElPublicKeySSHSubsystemHandler) result.getHandler()).getServer().setOnList(new TSBSSHPublicKeyListEvent(this, "doPubKeyList", new Class[] { TObject.class, ArrayList.class, ArrayList.class, TSBInteger.class, TSBString.class }));
				((TElPublicKeySSHSubsystemHandler) result.getHandler()).getServer().setOnListAttributes(new TSBSSHPublicKeyListAttributesEvent(this, "doPubKeyListAttributes", new Class[] { TObject.class, TElStringList.class, TElBits.class, TSBInteger.class, TSBString.class }));
			}
		}
		catch (Throwable E)
		{
			Object[] ref = new Object[] { result };
			SBUtils.freeAndNil(ref);
			result = (TElSSHSubsystemThread) ref[0];
			throw E;
		}
		return result;
	}
	
	
	/**
	 * Binds every FSSHServer event to a handler here by method name and parameter types. Renaming
	 * a handler or changing its parameters therefore needs the matching entry here changed too.
	 * After the bindings it copies the owner's settings onto the server.
	 */
	protected void setupServer()

	{
		
		// Set first so that the owner's SoftwareName replaces it further down only when that name
		// is not empty.
		FSSHServer.setSoftwareName("SSHBlackbox");
		FSSHServer.setOnAuthAttempt(new TSSHAuthAttemptEvent(this, "doSrvAuthAttempt", new Class[] { TObject.class, String.class, int.class, TSBBoolean.class }));
		FSSHServer.setOnAuthFailed(new TSSHAuthenticationFailedEvent(this, "doSrvAuthFailed", new Class[] { TObject.class, int.class }));
		FSSHServer.setOnAuthPassword(new TSSHAuthPasswordEvent(this, "doSrvAuthPassword", new Class[] { TObject.class, String.class, String.class, TSSHAuthPasswordEventParams.class }));
		FSSHServer.setOnAuthPublicKey(new TSSHAuthPublicKeyEvent(this, "doSrvAuthPublicKey", new Class[] { TObject.class, String.class, TElSSHKey.class, TSBBoolean.class }));
		FSSHServer.setOnAuthKeyboard(new TSSHAuthKeyboardEvent(this, "doSrvAuthKeyboard", new Class[] { TObject.class, String.class, TElStringList.class, TSBString.class, TSBString.class, TElStringList.class, TElBits.class }));
		FSSHServer.setOnAuthKeyboardResponse(new TSSHAuthKeyboardResponseEvent(this, "doSrvAuthKeyboardResponse", new Class[] { TObject.class, TElStringList.class, TElStringList.class, TSBString.class, TSBString.class, TElStringList.class, TElBits.class, TSBBoolean.class }));
		FSSHServer.setOnAuthBanner(new TSSHAuthBannerEvent(this, "doSrvAuthBanner", new Class[] { TObject.class, String.class, int.class, TSBString.class, byte[].class }));
		FSSHServer.setOnAuthHostbased(new TSSHAuthHostbasedEvent(this, "doSrvAuthHostbased", new Class[] { TObject.class, String.class, String.class, String.class, TElSSHKey.class, TSBBoolean.class }));
		FSSHServer.setOnAuthPasswordChange(new TSSHAuthPasswordChangeEvent(this, "doSrvAuthPasswordChange", new Class[] { TObject.class, String.class, String.class, String.class, TSBBoolean.class }));
		FSSHServer.setOnFurtherAuthNeeded(new TSSHFurtherAuthNeededEvent(this, "doSrvFurtherAuthNeeded", new Class[] { TObject.class, String.class, TSBBoolean.class }));
		FSSHServer.setOnSend(new TSSHSendEvent(this, "doSrvSend", new Class[] { TObject.class, byte[].class }));
		FSSHServer.setOnReceive(new TSSHReceiveEvent(this, "doSrvReceive", new Class[] { TObject.class, byte[].class, int.class, TSBInteger.class }));
		FSSHServer.setOnOpenConnection(new TSSHOpenConnectionEvent(this, "doSrvOpen", new Class[] { TObject.class }));
		FSSHServer.setOnCloseConnection(new TSSHCloseConnectionEvent(this, "doSrvClose", new Class[] { TObject.class }));
		FSSHServer.setOnError(new TSSHErrorEvent(this, "doSrvError", new Class[] { TObject.class, int.class }));
		FSSHServer.setOnOpenShell(new TSSHOpenShellEvent(this, "doSrvOpenShell", new Class[] { TObject.class, TElSSHTunnelConnection.class }));
		FSSHServer.setOnOpenCommand(new TSSHOpenCommandEvent(this, "doSrvOpenCommand", new Class[] { TObject.class, TElSSHTunnelConnection.class, String.class }));
		FSSHServer.setOnOpenSubsystem(new TSSHOpenSubsystemEvent(this, "doSrvOpenSubsystem", new Class[] { TObject.class, TElSSHTunnelConnection.class, String.class }));
		FSSHServer.setOnBeforeOpenClientForwarding(new TSSHBeforeOpenClientForwardingEvent(this, "doSrvBeforeOpenClientForwarding", new Class[] { TObject.class, String.class, int.class, String.class, int.class, TSBBoolean.class }));
		FSSHServer.setOnOpenClientForwarding(new TSSHOpenClientForwardingEvent(this, "doSrvOpenClientForwarding", new Class[] { TObject.class, TElSSHTunnelConnection.class, String.class, int.class, String.class, int.class }));
		FSSHServer.setOnOpenServerForwarding(new TSSHOpenServerForwardingEvent(this, "doSrvOpenServerForwarding", new Class[] { TObject.class, TElSSHTunnelConnection.class }));
		FSSHServer.setOnServerForwardingFailed(new TSSHServerForwardingFailedEvent(this, "doSrvServerForwardingFailed", new Class[] { TObject.class, TObject.class }));
		FSSHServer.setOnServerForwardingRequest(new TSSHServerForwardingRequestEvent(this, "doSrvServerForwardingRequest", new Class[] { TObject.class, String.class, int.class, TSBBoolean.class, TSBInteger.class }));
		FSSHServer.setOnServerForwardingCancel(new TSSHServerForwardingCancelEvent(this, "doSrvServerForwardingCancel", new Class[] { TObject.class, String.class, int.class }));
		FSSHServer.setOnBeforeOpenShell(new TSSHBeforeOpenShellEvent(this, "doSrvBeforeOpenShell", new Class[] { TObject.class, TElSSHTunnelConnection.class, TSBBoolean.class }));
		FSSHServer.setOnBeforeOpenSubsystem(new TSSHBeforeOpenSubsystemEvent(this, "doSrvBeforeOpenSubsystem", new Class[] { TObject.class, String.class, TElSSHTunnelConnection.class, TSBBoolean.class }));
		FSSHServer.setOnBeforeOpenCommand(new TSSHBeforeOpenCommandEvent(this, "doSrvBeforeOpenCommand", new Class[] { TObject.class, TElSSHTunnelConnection.class, String.class, TSBBoolean.class }));
		FSSHServer.setOnOpenSession(new TSSHOpenSessionEvent(this, "doSrvOpenSession", new Class[] { TObject.class, TElSSHTunnelConnection.class }));
		FSSHServer.setOnSpecialMessageReceived(new TSSHSpecialMessageEvent(this, "doSrvSpecialMessage", new Class[] { TObject.class, int.class, byte[].class, int.class }));
		FSSHServer.setOnBeforeOpenSession(new TSSHBeforeOpenSessionEvent(this, "doSrvBeforeOpenSession", new Class[] { TObject.class, TSBBoolean.class }));
		FSSHServer.setOnKexInitReceived(new TSSHKexInitReceivedEvent(this, "doSrvKexInitReceived", new Class[] { TObject.class, TElStringList.class }));
		// The owner's KeyStorage is used only when it exists and holds at least one key; otherwise
		// the owner's internal key storage is used.
		if (FOwner.getKeyStorage() == null || FOwner.getKeyStorage().getCount() <= 0)
		{
			FSSHServer.setKeyStorage(FOwner.getInternalKeyStorage());
		}
		else
		{
			FSSHServer.setKeyStorage(FOwner.getKeyStorage());
		}
		// These are the same two names getInternalSubsystem handles, so requests for them reach
		// doSrvOpenSubsystem's thread path.
		FSSHServer.getAllowedSubsystems().add("publickey");
		FSSHServer.getAllowedSubsystems().add("publickey@vandyke.com");
		// With ForceCompression, algorithm index 0 is turned off and indices 1 and 2 on; without
		// it the server's own settings stay.
		if (FOwner.getForceCompression())
		{
			FSSHServer.setCompressionAlgorithm((short) 0,false);
			FSSHServer.setCompressionAlgorithm((short) 1,true);
			FSSHServer.setCompressionAlgorithm((short) 2,true);
		}
		FSSHServer.setSSHAuthOrder(FOwner.getSSHAuthOrder());
		if (!SBStrUtils.stringIsEmpty(FOwner.getSoftwareName())) FSSHServer.setSoftwareName(FOwner.getSoftwareName());
		FSSHServer.setCompressionLevel(FOwner.getCompressionLevel());
		FSSHServer.setAuthenticationTypes(FOwner.getAuthenticationTypes());
		FSSHServer.setCloseIfNoActiveTunnels(FOwner.getCloseIfNoActiveTunnels());
		FSSHServer.setUseUTF8(FOwner.getUseUTF8());
		FSSHServer.setCryptoProviderManager(FOwner.getCryptoProviderManager());
		FSSHServer.setRemoteCharset(FOwner.getRemoteCharset());
		FSSHServer.setObfuscateHandshake(FOwner.getObfuscateHandshake());
		FSSHServer.setObfuscationPassword(FOwner.getObfuscationPassword());
	}
	
	
	protected final void doPubKeyOpen(TObject Sender)

	{
		if (FOwner.getOnPubKeyOpen().method.code != null) FOwner.getOnPubKeyOpen().invoke(this);
	}
	
	
	protected final void doPubKeyClose(TObject Sender)

	{
		if (FOwner.getOnPubKeyClose().method.code != null) FOwner.getOnPubKeyClose().invoke(this);
	}
	
	
	protected final void doPubKeyStatus(TObject Sender, int Status, String Descr, String Tag)

	{
		if (FOwner.getOnPubKeyStatus().method.code != null) FOwner.getOnPubKeyStatus().invoke(this, Status, Descr, Tag);
	}
	
	
	protected final void doPubKeyAdd(TObject Sender, TElSSHKey Key, TElSSHPublicKeyAttributes Attrs, boolean Overwrite, TSBInteger ErrCode, TSBString ErrComment)

	{
		// With no owner handler the request gets error code 1 and the comment "Unsupported" rather
		// than succeeding silently; otherwise the handler fills ErrCode and ErrComment.
		if (FOwner.getOnPubKeyAdd().method.code == null)
		{
			TSBInteger.assign(1).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
		{
			FOwner.getOnPubKeyAdd().invoke(this, Key, Attrs, Overwrite, ErrCode, ErrComment);
		}
	}
	
	
	protected final void doPubKeyRemove(TObject Sender, TElSSHKey Key, TSBInteger ErrCode, TSBString ErrComment)

	{
		// Same fallback as doPubKeyAdd when no owner handler is set.
		if (FOwner.getOnPubKeyRemove().method.code == null)
		{
			TSBInteger.assign(1).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
		{
			FOwner.getOnPubKeyRemove().invoke(this, Key, ErrCode, ErrComment);
		}
	}
	
	
	protected final void doPubKeyList(TObject Sender, ArrayList Keys, ArrayList Attrs, TSBInteger ErrCode, TSBString ErrComment)

	{
		// Same fallback as doPubKeyAdd; Keys and Attrs are left as passed.
		if (FOwner.getOnPubKeyList().method.code == null)
		{
			TSBInteger.assign(1).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
		{
			FOwner.getOnPubKeyList().invoke(this, Keys, Attrs, ErrCode, ErrComment);
		}
	}
	
	
	protected final void doPubKeyListAttributes(TObject Sender, TElStringList Names, TElBits Compulsories, TSBInteger ErrCode, TSBString ErrComment)

	{
		// Same fallback as doPubKeyAdd; Names and Compulsories are left as passed.
		if (FOwner.getOnPubKeyListAttributes().method.code == null)
		{
			TSBInteger.assign(1).fpcDeepCopy(ErrCode);
			TSBString.assign("Unsupported").fpcDeepCopy(ErrComment);
		}
		else
		{
			FOwner.getOnPubKeyListAttributes().invoke(this, Names, Compulsories, ErrCode, ErrComment);
		}
	}
	
	
	protected void internalExecute()

	{
		
		// If open throws, internalServe is not reached and none of its cleanup runs.
		FSSHServer.open();
		internalServe();
	}
	
	
	/** The work of internalExecute once FSSHServer is open (past its licence check). */
	final void internalServe()

	{
		while (true)
		{
			// The loop ends on termination, on the socket leaving state 4 (as doSrvClose,
			// doSrvSend or doSrvReceive may cause), or on any exception.
			if (getTerminated() || FSocket.getState() != 4) break;
			try
			{
				// Waits up to 50 ms for input; dataAvailable then reads it through doSrvReceive.
				if (FSocket.canReceive(50))
				{
					FSSHServer.dataAvailable();
				}
				else
				{
					SBThreading.sleep(1);
				}
			}
			catch (Throwable E)
			{
				// any failure while serving ends the session loop
				break;
			}
		}
		try
		{
			// The server is closed while the socket is still in state 4 or the server is still
			// active; the argument is true when the socket has already left state 4.
			if (FSocket.getState() == 4 || FSSHServer.getActive())
			{
				FSSHServer.close(FSocket.getState() != 4);
			}
			if (FSocket.getState() == 4)
			{
				FSocket.close(false);
			}
		}
		catch (Throwable E)
		{
		}
		// Waits in 1 ms steps for every subsystem thread to end and remove itself, before the
		// forwarding listeners are stopped.
		while (true)
		{
			FSubsystemThreadsAccess.waitToRead();
			try
			{
				if (FSubsystemThreads.getCount() == 0) break;
			}
			finally {
				FSubsystemThreadsAccess.done();
			}
			SBThreading.sleep(1);
		}
		// Listeners are only told to terminate here; they remove themselves through
		// onForwardingListenerTerminate, which the following loop waits for.
		FServerForwardingsAccess.waitToRead();
		try
		{
			for (int last = FServerForwardings.getCount() - 1, i = 0; i <= last; i++)
			{
				((TElSimpleSSHServerForwardingListeningThread) FServerForwardings.getItem(i)).terminate();
			}
		}
		finally {
			FServerForwardingsAccess.done();
		}
		while (true)
		{
			FServerForwardingsAccess.waitToRead();
			try
			{
				if (FServerForwardings.getCount() == 0) break;
			}
			finally {
				FServerForwardingsAccess.done();
			}
			SBThreading.sleep(1);
		}
	}
	
	public TElSimpleSSHServerSessionThread()

	{
		super(true);
		// Builds the server, both lists and both locks that setupServer, the handlers and
		// internalServe rely on.
		FSSHServer = new TElSSHServer();
		FSubsystemThreads = new ArrayList();
		FSubsystemThreadsAccess = new TElSharedResource();
		FServerForwardings = new ArrayList();
		FServerForwardingsAccess = new TElSharedResource();
	}
	
	
	/**
	 * Frees the locks, the lists and the server. The threads once listed are not freed here, since
	 * each frees itself on ending.
	 */
	public void Destroy()

	{
		
		Object[] ref = new Object[] { FServerForwardingsAccess };
		SBUtils.freeAndNil(ref);
		FServerForwardingsAccess = (TElSharedResource) ref[0];
		ref = new Object[] { FServerForwardings };
		SBUtils.freeAndNil(ref);
		FServerForwardings = (ArrayList) ref[0];
		ref = new Object[] { FSubsystemThreadsAccess };
		SBUtils.freeAndNil(ref);
		FSubsystemThreadsAccess = (TElSharedResource) ref[0];
		ref = new Object[] { FSubsystemThreads };
		SBUtils.freeAndNil(ref);
		FSubsystemThreads = (ArrayList) ref[0];
		ref = new Object[] { FSSHServer };
		SBUtils.freeAndNil(ref);
		FSSHServer = (TElSSHServer) ref[0];
		super.Destroy();
	}
	
	
	public TElSimpleSSHServer getOwner()

	{
		TElSimpleSSHServer result = null;
		result = FOwner;
		return result;
	}
	
	
	public void setOwner(TElSimpleSSHServer value)

	{
		FOwner = value;
	}
	
	
	public TElSocket getSocket()

	{
		TElSocket result = null;
		result = FSocket;
		return result;
	}
	
	
	public void setSocket(TElSocket value)

	{
		FSocket = value;
	}
	
	
	public TElSSHServer getSSHServer()

	{
		TElSSHServer result = null;
		result = FSSHServer;
		return result;
	}
	
	
	/**
	 * Builds none of FSSHServer, the lists or the locks, unlike the no-argument constructor.
	 */
	public TElSimpleSSHServerSessionThread(boolean CreateSuspended)

	{
		super(CreateSuspended);
	}
	
	
	/**
	 * Reached from create by reflection; it resumes the new thread unless CreateSuspended is true.
	 */
	public static TElSimpleSSHServerSessionThread create__fpcvirtualclassmethod__(Class c, boolean CreateSuspended)

	{
		TElSimpleSSHServerSessionThread result = null;
		result = new TElSimpleSSHServerSessionThread(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}
	
	
	public static TElSimpleSSHServerSessionThread create(Class c, boolean CreateSuspended)

	{
		TElSimpleSSHServerSessionThread result = null;
		// dispatch to the creation helper declared by the requested class
		CreateProcVar pv = new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, boolean.class });
		result = pv.invoke(CreateSuspended);
		return result;
	}
	
	
	/**
	 * Calls a static helper found by name and parameter types, and casts the object it returns to
	 * this class.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		
		{
			super(inst, methodName, argTypes);
		}
		
		
		public final TElSimpleSSHServerSessionThread invoke(boolean CreateSuspended)
		
		{
			TElSimpleSSHServerSessionThread result = null;
			result = (TElSimpleSSHServerSessionThread) invokeObjectFunc(new Object[] { CreateSuspended });
			return result;
		}
	}

}
