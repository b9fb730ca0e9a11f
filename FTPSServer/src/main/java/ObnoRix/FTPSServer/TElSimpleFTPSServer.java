/*
 * Runs an FTPS server. start binds and listens on a socket, then hands it to a listening thread,
 * which calls handleListenerNewConnection for each accepted socket. Each accepted connection
 * becomes a session thread, set up from this object's current settings, event handlers, message
 * table and template TLS server, and is stored in a shared list guarded by a reader/writer shared
 * resource. Sessions leave the list through handleSessionThreadClose. stop terminates the listener
 * and every session, then polls until the list is empty. Because settings are read when each
 * connection arrives, a change affects only sessions created afterwards.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TElSessionPool;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import ObnoRix.SSLServer.TSBServerSSLPredefinedConfiguration;

import org.freepascal.rtl.TObject;

public class TElSimpleFTPSServer extends TSBBaseObject {
	protected String FHost;
	/**
	 * Passed unchanged to each new session as its passive-mode address, whether empty or not.
	 */
	protected String FPassiveModeHost;
	/**
	 * Address each new session listens on for data connections. When it is empty or null, the
	 * address the control socket is bound to is used instead.
	 */
	protected String FDataHost;
	protected int FPort;
	protected boolean FUseIPv6;
	/**
	 * Together with FDataPortRangeTo this is copied into every session. Both start at 0, and the
	 * session decides what that means.
	 */
	protected int FDataPortRangeFrom;
	protected int FDataPortRangeTo;
	/**
	 * Handed to each new session. The constructor sets it to 360000, and its unit is whatever the
	 * session thread uses.
	 */
	protected int FSessionTimeout;
	protected boolean FActive;
	protected boolean FUseUTF8;
	protected boolean FImplicitSSL;
	protected boolean FAllowAnonymous;
	/**
	 * Non-null only between a successful start and stop. The thread frees itself on termination,
	 * so this field is only a handle.
	 */
	protected TElSimpleFTPSServerListeningThread FListeningThread;
	/**
	 * Sessions created by this server and not yet closed. The listening thread, every session's
	 * close handler and stop all touch it, so each access goes through FSharedResource.
	 */
	protected ArrayList FSessionThreads;
	protected TElFTPSServerMessageTable FMessageTable;
	/**
	 * Reader/writer guard for FSessionThreads. Writers hold it while adding, removing or
	 * terminating sessions, and stop's wait loop holds it for reading.
	 */
	protected TElSharedResource FSharedResource;
	protected String FRootDirectory;
	protected int FIncomingSpeedLimit;
	protected int FOutgoingSpeedLimit;
	protected boolean FReadOnly;
	protected TElFTPSUsers FUsers;
	/**
	 * Holds the TLS settings. Each accessor below forwards to it, and each new session copies its
	 * parameters from it through assignTLSParamsFromTemplate.
	 */
	protected TElSSLServer FTplServer;
	protected TElCustomFileSystemAdapter FDefaultFSAdapter;
	/**
	 * Adapter set by the caller. When it is null, currentFSAdapter falls back to
	 * FDefaultFSAdapter.
	 */
	protected TElCustomFileSystemAdapter FFileSystemAdapter;
	protected TSBSimpleFTPSServerBeforeNewConnectionEvent FOnBeforeNewConnection;
	protected TSBSimpleFTPSServerNewConnectionEvent FOnNewConnection;
	protected TSBSimpleFTPSServerCloseConnectionEvent FOnCloseConnection;
	protected TSBSimpleFTPSServerAuthAttemptEvent FOnAuthAttempt;
	protected TSBFTPSServerCommandReceivedEvent FOnCommandReceived;
	protected TSBFTPSServerCommandProcessedEvent FOnCommandProcessed;
	protected TSBFTPSServerTransferProgressEvent FOnTransferProgress;
	protected TNotifyEvent FOnTransferCompleted;
	protected TSBFTPSServerExceptionEvent FOnSessionException;
	protected TSBFTPSServerCommandUnhandledEvent FOnCommandUnhandled;
	protected TSBFTPSServerSiteCommandEvent FOnSiteCommand;
	protected TSBFTPSServerBeforeSendReplyEvent FOnBeforeSendReply;
	protected TSBFTPSServerFileAllocateEvent FOnFileAllocate;
	/**
	 * Outgoing binding given to every new session. setLocalBinding assigns into this object
	 * instead of replacing it, so getOutgoingLocalBinding keeps returning the same reference.
	 */
	protected TElClientSocketBinding FLocalBinding;
	/**
	 * Applied to every accepted socket before its session is built.
	 */
	protected TElSocketSettings FSocketSettings;

	// Bound by name as the listening thread's OnNewConnection handler.
	protected final void handleListenerNewConnection(TObject Sender, TElSocket Socket, TSBBoolean Reject) {
		TElSimpleFTPSServerSessionThread NewSession = null;

		// doBeforeNewConnection first resets Reject to false, so a connection is refused only if
		// the handler sets Reject to true.
		doBeforeNewConnection(Socket, Reject);

		// A rejected socket gets no session, and none of the session setup below runs for it.
		if (TSBBoolean.not(Reject)) {
			// The write lock covers building the session and adding it to FSessionThreads, so stop
			// cannot terminate or drop sessions while one is only half registered.
			FSharedResource.waitToWrite();
			try {
				// applying current default settings to the socket
				Socket.applySettings(FSocketSettings);

				// creating a new session
				NewSession = new TElSimpleFTPSServerSessionThread(Socket);
				NewSession.FOwner = this;

				// The session frees itself when it ends. Its one remaining trace here is its entry
				// in FSessionThreads, which handleSessionThreadClose removes.
				NewSession.setFreeOnTerminate(true);
				// The handler is resolved by method name and parameter types, so renaming
				// handleSessionThreadClose or changing its signature breaks session removal and
				// leaves stop waiting forever.
				NewSession.setOnClose(new TNotifyEvent(this, "handleSessionThreadClose", new Class[] { TObject.class }));
				NewSession.setOnAuthAttempt(FOnAuthAttempt);
				NewSession.setOnCommandReceived(FOnCommandReceived);
				NewSession.setOnCommandProcessed(FOnCommandProcessed);
				NewSession.setOnCommandUnhandled(FOnCommandUnhandled);
				NewSession.setOnTransferProgress(FOnTransferProgress);
				NewSession.setOnTransferCompleted(FOnTransferCompleted);
				NewSession.setOnException(FOnSessionException);
				NewSession.setOnSiteCommand(FOnSiteCommand);
				NewSession.setOnBeforeSendReply(FOnBeforeSendReply);
				NewSession.setOnFileAllocate(FOnFileAllocate);

				// With FDataHost empty, the session listens on the same local address the client
				// connected to. With FDataHost set, every session uses that fixed address.
				if (!((FDataHost != null ? FDataHost.length() : 0) > 0)) {
					NewSession.setListenAddress(Socket.getBoundAddress());
				} else {
					NewSession.setListenAddress(FDataHost);
				}

				NewSession.setPassiveModeAddress(FPassiveModeHost);
				NewSession.setAllowAnonymous(getAllowAnonymous());
				NewSession.setSessionTimeout(getSessionTimeout());
				NewSession.getFTPSServer().setMessageTable(FMessageTable); //using messages provided by the server
				NewSession.getFTPSServer().setImplicitSSL(FImplicitSSL);

				// The TLS parameters are taken from the template now, so later changes to the
				// template do not reach sessions that already exist.
				NewSession.getFTPSServer().assignTLSParamsFromTemplate(FTplServer);
				NewSession.getFTPSServer().setUseUTF8(FUseUTF8);
				NewSession.setRootDirectory(getRootDirectory());
				NewSession.setIncomingSpeedLimit(FIncomingSpeedLimit);
				NewSession.setOutgoingSpeedLimit(FOutgoingSpeedLimit);
				NewSession.setDataPortRangeFrom(FDataPortRangeFrom);
				NewSession.setDataPortRangeTo(FDataPortRangeTo);
				NewSession.setOutgoingLocalBinding(FLocalBinding);
				// From here on, stop can see and terminate this session.
				FSessionThreads.add(NewSession);
				int index = 0;
			} finally {
				FSharedResource.done();
			}
			// The new-connection handler runs after the lock is released and before the session
			// thread is resumed. The handler can therefore inspect or adjust the session before it
			// processes any command.
			doNewConnection(NewSession);
			// Until this call the session has not run. stop's second pass removes sessions that
			// never ran, because they would never fire OnClose.
			NewSession.resume();
		}
	}

	// Bound by name as each session thread's OnClose handler.
	protected final void handleSessionThreadClose(TObject Sender) {
		// The close event fires before the session is removed from the list, so the handler still
		// sees the session counted in FSessionThreads.
		doCloseConnection((TElSimpleFTPSServerSessionThread) (Sender));
		FSharedResource.waitToWrite();
		try {
			((java.util.ArrayList) FSessionThreads).remove(Sender);
			int index = 0;
		} finally {
			FSharedResource.done();
		}
	}

	protected final void doBeforeNewConnection(TElSocket Socket, TSBBoolean Reject) {
		// Reject is a shared holder, so writing false into it resets the caller's flag before the
		// handler runs.
		TSBBoolean.assign(false).fpcDeepCopy(Reject);

		// A null code pointer means no handler has been assigned, so the event is skipped.
		if (FOnBeforeNewConnection.method.code != null) {
			// The handler receives the remote address and the local port that accepted the
			// connection.
			FOnBeforeNewConnection.invoke(this, Socket.getRemoteAddress(), Socket.getBoundPort(), Reject);
		}
	}

	protected final void doNewConnection(TElSimpleFTPSServerSessionThread Session) {
		if (FOnNewConnection.method.code != null) {
			FOnNewConnection.invoke(this, Session);
		}
	}

	protected final void doCloseConnection(TElSimpleFTPSServerSessionThread Session) {
		if (FOnCloseConnection.method.code != null) {
			FOnCloseConnection.invoke(this, Session);
		}
	}

	/**
	 * Returns the caller's adapter when one is set, otherwise the disk adapter created in the
	 * constructor.
	 */
	protected final TElCustomFileSystemAdapter currentFSAdapter() {
		TElCustomFileSystemAdapter result = null;
		if (FFileSystemAdapter != null) {
			result = FFileSystemAdapter;
		} else {
			result = FDefaultFSAdapter;
		}
		return result;
	}

	public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value) {
		FFileSystemAdapter = Value;
	}

	protected final void setLocalBinding(TElClientSocketBinding Binding) {
		// Assigns into the existing FLocalBinding, which the constructor creates, so Binding must
		// be non-null here.
		FLocalBinding.assign(Binding);
	}

	/**
	 * Cipher, compression and version settings live on the TElSSLClass base of the template
	 * server, so they are read from and written to it.
	 */
	public final boolean getCipherSuite(short Index) {
		boolean result = false;
		result = FTplServer.getCipherSuite(Index);
		return result;
	}

	public final void setCipherSuite(short Index, boolean Value) {
		FTplServer.setCipherSuite(Index, Value);
	}

	public final int getCipherSuitePriority(short Index) {
		int result = 0;
		result = FTplServer.getCipherSuitePriority(Index);
		return result;
	}

	public final void setCipherSuitePriority(short Index, int Value) {
		FTplServer.setCipherSuitePriority(Index, Value);
	}

	public final boolean getCompressionAlgorithm(short Index) {
		boolean result = false;
		result = FTplServer.getCompressionAlgorithm(Index);
		return result;
	}

	public final void setCompressionAlgorithm(short Index, boolean Value) {
		FTplServer.setCompressionAlgorithm(Index, Value);
	}

	/**
	 * The value is forwarded to and read from the template server as is. This class does not
	 * interpret it.
	 */
	public final short getVersions() {
		short result = 0;
		result = FTplServer.getVersions();
		return result;
	}

	public final void setVersions(short Value) {
		FTplServer.setVersions(Value);
	}

	public final boolean getClientAuthentication() {
		boolean result = false;
		result = FTplServer.getClientAuthentication();
		return result;
	}

	public final void setClientAuthentication(boolean Value) {
		FTplServer.setClientAuthentication(Value);
	}

	/**
	 * The initial value is overwritten at once with the template server's current level.
	 */
	public final TSBAuthenticationLevel getAuthenticationLevel() {
		TSBAuthenticationLevel result = TSBAuthenticationLevel.alRequestCert;
		result = FTplServer.getAuthenticationLevel();
		return result;
	}

	public final void setAuthenticationLevel(TSBAuthenticationLevel Value) {
		FTplServer.setAuthenticationLevel(Value);
	}

	public final boolean getForceCertificateChain() {
		boolean result = false;
		result = FTplServer.getForceCertificateChain();
		return result;
	}

	public final void setForceCertificateChain(boolean Value) {
		FTplServer.setForceCertificateChain(Value);
	}

	public final TElCustomCertStorage getCertStorage() {
		TElCustomCertStorage result = null;
		result = FTplServer.getCertStorage();
		return result;
	}

	public final void setCertStorage(TElCustomCertStorage Value) {
		FTplServer.setCertStorage(Value);
	}

	public final TElCustomCertStorage getClientCertStorage() {
		TElCustomCertStorage result = null;
		result = FTplServer.getClientCertStorage();
		return result;
	}

	public final void setClientCertStorage(TElCustomCertStorage Value) {
		FTplServer.setClientCertStorage(Value);
	}

	public final TElSessionPool getSessionPool() {
		TElSessionPool result = null;
		result = FTplServer.getSessionPool();
		return result;
	}

	public final void setSessionPool(TElSessionPool Value) {
		FTplServer.setSessionPool(Value);
	}

	public TElSimpleFTPSServer() {
		super();
		// Each event field gets its own holder object. The get and set methods below then copy
		// handlers into and out of these holders, and never swap the objects.
		FOnBeforeNewConnection = new TSBSimpleFTPSServerBeforeNewConnectionEvent();
		FOnNewConnection = new TSBSimpleFTPSServerNewConnectionEvent();
		FOnCloseConnection = new TSBSimpleFTPSServerCloseConnectionEvent();
		FOnAuthAttempt = new TSBSimpleFTPSServerAuthAttemptEvent();
		FOnCommandReceived = new TSBFTPSServerCommandReceivedEvent();
		FOnCommandProcessed = new TSBFTPSServerCommandProcessedEvent();
		FOnTransferProgress = new TSBFTPSServerTransferProgressEvent();
		FOnTransferCompleted = new TNotifyEvent();
		FOnSessionException = new TSBFTPSServerExceptionEvent();
		FOnCommandUnhandled = new TSBFTPSServerCommandUnhandledEvent();
		FOnSiteCommand = new TSBFTPSServerSiteCommandEvent();
		FOnBeforeSendReply = new TSBFTPSServerBeforeSendReplyEvent();
		FOnFileAllocate = new TSBFTPSServerFileAllocateEvent();

		FActive = false;
		FImplicitSSL = false;
		FAllowAnonymous = false;
		// UTF-8 is on by default, while implicit TLS and anonymous login are off.
		FUseUTF8 = true;
		// Default control port. Host and port are read only when start binds the socket.
		FPort = 21;
		FDataPortRangeFrom = 0;
		FDataPortRangeTo = 0;
		FPassiveModeHost = "";
		FUseIPv6 = false;
		FHost = "";
		FDataHost = "";
		FSessionTimeout = 360000;
		FListeningThread = null;
		FSessionThreads = new ArrayList();
		FMessageTable = new TElFTPSServerMessageTable();
		// The default replies are filled in here. Every session is given this same table object.
		FMessageTable.setDefaults();
		FSharedResource = new TElSharedResource();
		FRootDirectory = "";
		FIncomingSpeedLimit = 0;
		FOutgoingSpeedLimit = 0;
		FFileSystemAdapter = null;
		FLocalBinding = new TElClientSocketBinding();
		// Fallback adapter used by currentFSAdapter while no custom adapter is set.
		FDefaultFSAdapter = new TElDiskFileSystemAdapter();

		// Copies a freshly created, empty event into each holder, so every one of these handlers
		// starts unassigned.
		new TSBSimpleFTPSServerBeforeNewConnectionEvent().fpcDeepCopy(FOnBeforeNewConnection);
		new TSBSimpleFTPSServerNewConnectionEvent().fpcDeepCopy(FOnNewConnection);
		new TSBSimpleFTPSServerCloseConnectionEvent().fpcDeepCopy(FOnCloseConnection);
		new TSBSimpleFTPSServerAuthAttemptEvent().fpcDeepCopy(FOnAuthAttempt);
		new TSBFTPSServerCommandReceivedEvent().fpcDeepCopy(FOnCommandReceived);
		new TSBFTPSServerCommandProcessedEvent().fpcDeepCopy(FOnCommandProcessed);
		new TSBFTPSServerTransferProgressEvent().fpcDeepCopy(FOnTransferProgress);
		new TNotifyEvent().fpcDeepCopy(FOnTransferCompleted);
		new TSBFTPSServerCommandUnhandledEvent().fpcDeepCopy(FOnCommandUnhandled);
		new TSBFTPSServerSiteCommandEvent().fpcDeepCopy(FOnSiteCommand);
		new TSBFTPSServerBeforeSendReplyEvent().fpcDeepCopy(FOnBeforeSendReply);
		new TSBFTPSServerFileAllocateEvent().fpcDeepCopy(FOnFileAllocate);
		FUsers = new TElFTPSUsers();
		FTplServer = new TElSSLServer();
		FSocketSettings = new TElSocketSettings(null);
	}

	@Override
	public void Destroy() {
		// Stopping first ends the listener and waits until no session remains in the list, so no
		// thread is still using the objects freed below.
		if (getActive()) {
			stop();
		}
		// freeAndNil takes a one-element holder. Reading the slot back stores what freeAndNil left
		// there, which lets it clear the field as well as free the object.
		Object[] usersHolder = new Object[1];
		usersHolder[0] = FUsers;
		SBUtils.freeAndNil(usersHolder);
		FUsers = (TElFTPSUsers) usersHolder[0];
		Object[] sessionThreadsHolder = new Object[1];
		sessionThreadsHolder[0] = FSessionThreads;
		SBUtils.freeAndNil(sessionThreadsHolder);
		FSessionThreads = (ArrayList) sessionThreadsHolder[0];
		Object[] defaultFSAdapterHolder = new Object[1];
		defaultFSAdapterHolder[0] = FDefaultFSAdapter;
		SBUtils.freeAndNil(defaultFSAdapterHolder);
		FDefaultFSAdapter = (TElCustomFileSystemAdapter) defaultFSAdapterHolder[0];
		Object[] fileSystemAdapterHolder = new Object[1];
		fileSystemAdapterHolder[0] = FFileSystemAdapter;
		SBUtils.freeAndNil(fileSystemAdapterHolder);
		FFileSystemAdapter = (TElCustomFileSystemAdapter) fileSystemAdapterHolder[0];
		Object[] localBindingHolder = new Object[1];
		localBindingHolder[0] = FLocalBinding;
		SBUtils.freeAndNil(localBindingHolder);
		FLocalBinding = (TElClientSocketBinding) localBindingHolder[0];
		Object[] messageTableHolder = new Object[1];
		messageTableHolder[0] = FMessageTable;
		SBUtils.freeAndNil(messageTableHolder);
		FMessageTable = (TElFTPSServerMessageTable) messageTableHolder[0];
		Object[] socketSettingsHolder = new Object[1];
		socketSettingsHolder[0] = FSocketSettings;
		SBUtils.freeAndNil(socketSettingsHolder);
		FSocketSettings = (TElSocketSettings) socketSettingsHolder[0];
		Object[] tplServerHolder = new Object[1];
		tplServerHolder[0] = FTplServer;
		SBUtils.freeAndNil(tplServerHolder);
		FTplServer = (TElSSLServer) tplServerHolder[0];
		// The shared resource is freed last, because stop, called above, still locks it.
		Object[] sharedResourceHolder = new Object[1];
		sharedResourceHolder[0] = FSharedResource;
		SBUtils.freeAndNil(sharedResourceHolder);
		FSharedResource = (TElSharedResource) sharedResourceHolder[0];
		super.Destroy();
	}

	public final void start() {
		TElSocket ListenSocket = null;

		// The license is checked before anything else. A license without the FTPS server feature
		// raises EElLicenseError and leaves the server unchanged.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltFTPSS)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}

		// Calling start on a running server restarts it, first shutting down the existing listener
		// and all sessions.
		if (getActive()) {
			stop();
		}

		ListenSocket = new TElSocket();
		ListenSocket.setSocketType(0);
		ListenSocket.setListenAddress(FHost);
		ListenSocket.setListenPort(FPort);
		ListenSocket.setUseIPv6(FUseIPv6);

		// bind and listen each return 0 on success. On any other result the socket is freed and an
		// error is thrown, and FActive stays false.
		if (ListenSocket.bind() == 0) {
			if (ListenSocket.listen() == 0) {
				FListeningThread = new TElSimpleFTPSServerListeningThread(this);
				FListeningThread.setFreeOnTerminate(true);
				// Binds handleListenerNewConnection by name and parameter types. Its signature
				// must match the three classes listed.
				FListeningThread.setOnNewConnection(
					new TSBSimpleFTPSListenerNewConnectionEvent(
						this,
						"handleListenerNewConnection",
						new Class[] { TObject.class, TElSocket.class, TSBBoolean.class }
					)
				);
				// From here the listening thread owns the socket. This method keeps no reference
				// to it.
				FListeningThread.setSocket(ListenSocket);
				FListeningThread.resume();
				// FActive is set only after the listener is running, so a failed start never makes
				// stop or Destroy try to shut anything down.
				FActive = true;
			} else {
				SBUtils.freeAndNil(new Object[] { ListenSocket });
				throw new EElSimpleFTPSServerError("Failed to listen on server socket");
			}
		} else {
			SBUtils.freeAndNil(new Object[] { ListenSocket });
			throw new EElSimpleFTPSServerError("Failed to bind server socket");
		}
	}

	public final void stop() {
		// Does nothing when the server is not active, so calling it twice is harmless.
		if (getActive()) {
			FListeningThread.terminate();
			// The listener frees itself once it ends, so only the reference is dropped here.
			FListeningThread = null;

			FSharedResource.waitToWrite();
			try {
				// Each session is only asked to terminate. Sessions that have run remove
				// themselves later through handleSessionThreadClose, which needs the write lock
				// released again below.
				for (int i = 0; i <= FSessionThreads.getCount() - 1; i++) {
					((TElSimpleFTPSServerSessionThread) FSessionThreads.getItem(i)).terminate();
				}
				int index = 0;
			} finally {
				FSharedResource.done();
			}

			// sessions that never started running are dropped here; running ones remove themselves on close
			FSharedResource.waitToWrite();
			try {
				int i = 0;
				// The index moves forward only when nothing is removed, because a removal shifts
				// the next item into slot i. For example, with [A not run, B run], i=0 removes A,
				// then B sits at i=0, counts as executed, and i becomes 1, which ends the loop.
				while (FSessionThreads.getCount() > i) {
					if (!((TElSimpleFTPSServerSessionThread) FSessionThreads.getItem(i)).getExecuted()) {
						((java.util.ArrayList) FSessionThreads).remove(FSessionThreads.getItem(i));
					} else {
						i++;
					}
				}
				int index = 0;
			} finally {
				FSharedResource.done();
			}

			boolean b = false;

			// Checks the count under a read lock every 10 ms until every session that ran has
			// fired OnClose and removed itself. There is no timeout, so a session that never
			// closes keeps stop waiting.
			while (!b) {
				FSharedResource.waitToRead();
				try {
					b = FSessionThreads.getCount() == 0;
				} finally {
					FSharedResource.done();
				}

				if (!b) {
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
						// An interrupt while sleeping is rethrown unchecked. The loop ends and
						// FActive stays true.
						throw rethrow(e);
					}
				}
			}

			FActive = false;
		}
	}

	/**
	 * Tpl's TLS parameters are copied into the internal template and reach only sessions created
	 * after this call.
	 */
	public final void assignTLSParamsFromTemplate(TElSSLServer Tpl) {
		FTplServer.assignFromTemplate(Tpl);
	}

	/**
	 * Applies a predefined configuration to the internal template. Sessions created afterwards
	 * take it over.
	 */
	public final void configureTLS(TSBServerSSLPredefinedConfiguration Configuration) {
		FTplServer.configure(Configuration);
	}

	public boolean getActive() {
		boolean result = false;
		result = FActive;
		return result;
	}

	public TElFTPSServerMessageTable getMessageTable() {
		TElFTPSServerMessageTable result = null;
		result = FMessageTable;
		return result;
	}

	public TElClientSocketBinding getOutgoingLocalBinding() {
		TElClientSocketBinding result = null;
		result = FLocalBinding;
		return result;
	}

	public final void setOutgoingLocalBinding(TElClientSocketBinding Binding) {
		setLocalBinding(Binding);
	}

	public TElSocketSettings getSocketSettings() {
		TElSocketSettings result = null;
		result = FSocketSettings;
		return result;
	}

	public String getHost() {
		String result = "";
		result = FHost;
		return result;
	}

	public void setHost(String value) {
		FHost = value;
	}

	public String getPassiveModeHost() {
		String result = "";
		result = FPassiveModeHost;
		return result;
	}

	public void setPassiveModeHost(String value) {
		FPassiveModeHost = value;
	}

	public String getDataHost() {
		String result = "";
		result = FDataHost;
		return result;
	}

	public void setDataHost(String value) {
		FDataHost = value;
	}

	public int getPort() {
		int result = 0;
		result = FPort;
		return result;
	}

	/**
	 * Takes effect only at the next start, because the port is read only when the listening socket
	 * is bound.
	 */
	public void setPort(int value) {
		FPort = value;
	}

	public int getDataPortRangeFrom() {
		int result = 0;
		result = FDataPortRangeFrom;
		return result;
	}

	public void setDataPortRangeFrom(int value) {
		FDataPortRangeFrom = value;
	}

	public int getDataPortRangeTo() {
		int result = 0;
		result = FDataPortRangeTo;
		return result;
	}

	public void setDataPortRangeTo(int value) {
		FDataPortRangeTo = value;
	}

	public boolean getUseIPv6() {
		boolean result = false;
		result = FUseIPv6;
		return result;
	}

	public void setUseIPv6(boolean value) {
		FUseIPv6 = value;
	}

	public int getSessionTimeout() {
		int result = 0;
		result = FSessionTimeout;
		return result;
	}

	/**
	 * Existing sessions keep the timeout they were given. The new value applies to later
	 * connections.
	 */
	public void setSessionTimeout(int value) {
		FSessionTimeout = value;
	}

	public String getRootDirectory() {
		String result = "";
		result = FRootDirectory;
		return result;
	}

	/**
	 * Each new session receives this directory through setRootDirectory.
	 */
	public void setRootDirectory(String value) {
		FRootDirectory = value;
	}

	public boolean getReadOnly() {
		boolean result = false;
		result = FReadOnly;
		return result;
	}

	public void setReadOnly(boolean value) {
		FReadOnly = value;
	}

	public int getIncomingSpeedLimit() {
		int result = 0;
		result = FIncomingSpeedLimit;
		return result;
	}

	/**
	 * Copied into each new session. Both limits start at 0, and the session thread decides what 0
	 * means.
	 */
	public void setIncomingSpeedLimit(int value) {
		FIncomingSpeedLimit = value;
	}

	public int getOutgoingSpeedLimit() {
		int result = 0;
		result = FOutgoingSpeedLimit;
		return result;
	}

	public void setOutgoingSpeedLimit(int value) {
		FOutgoingSpeedLimit = value;
	}

	public TElCustomFileSystemAdapter getFileSystemAdapter() {
		TElCustomFileSystemAdapter result = null;
		result = FFileSystemAdapter;
		return result;
	}

	public boolean getAllowAnonymous() {
		boolean result = false;
		result = FAllowAnonymous;
		return result;
	}

	public void setAllowAnonymous(boolean value) {
		FAllowAnonymous = value;
	}

	public boolean getImplicitSSL() {
		boolean result = false;
		result = FImplicitSSL;
		return result;
	}

	/**
	 * Read for each new connection, so switching it while running affects only later clients.
	 */
	public void setImplicitSSL(boolean value) {
		FImplicitSSL = value;
	}

	public boolean getUseUTF8() {
		boolean result = false;
		result = FUseUTF8;
		return result;
	}

	public void setUseUTF8(boolean value) {
		FUseUTF8 = value;
	}

	public TElFTPSUsers getUsers() {
		TElFTPSUsers result = null;
		result = FUsers;
		return result;
	}

	public TSBSimpleFTPSServerBeforeNewConnectionEvent getOnBeforeNewConnection() {
		// Returns a copy, so changing the result does not change the handler stored here. Use the
		// setter to change it.
		TSBSimpleFTPSServerBeforeNewConnectionEvent result = new TSBSimpleFTPSServerBeforeNewConnectionEvent();
		FOnBeforeNewConnection.fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeNewConnection(TSBSimpleFTPSServerBeforeNewConnectionEvent value) {
		// Copies the new handler into the existing holder instead of storing value itself, and
		// value must be non-null.
		value.fpcDeepCopy(FOnBeforeNewConnection);
	}

	public TSBSimpleFTPSServerNewConnectionEvent getOnNewConnection() {
		TSBSimpleFTPSServerNewConnectionEvent result = new TSBSimpleFTPSServerNewConnectionEvent();
		FOnNewConnection.fpcDeepCopy(result);
		return result;
	}

	public void setOnNewConnection(TSBSimpleFTPSServerNewConnectionEvent value) {
		value.fpcDeepCopy(FOnNewConnection);
	}

	public TSBSimpleFTPSServerCloseConnectionEvent getOnCloseConnection() {
		TSBSimpleFTPSServerCloseConnectionEvent result = new TSBSimpleFTPSServerCloseConnectionEvent();
		FOnCloseConnection.fpcDeepCopy(result);
		return result;
	}

	public void setOnCloseConnection(TSBSimpleFTPSServerCloseConnectionEvent value) {
		value.fpcDeepCopy(FOnCloseConnection);
	}

	public TSBSimpleFTPSServerAuthAttemptEvent getOnAuthAttempt() {
		TSBSimpleFTPSServerAuthAttemptEvent result = new TSBSimpleFTPSServerAuthAttemptEvent();
		FOnAuthAttempt.fpcDeepCopy(result);
		return result;
	}

	public void setOnAuthAttempt(TSBSimpleFTPSServerAuthAttemptEvent value) {
		value.fpcDeepCopy(FOnAuthAttempt);
	}

	/**
	 * Like the other event accessors, this works on a copy. New sessions get the server's holder
	 * object for this event when they are created.
	 */
	public TSBFTPSServerCommandReceivedEvent getOnCommandReceived() {
		TSBFTPSServerCommandReceivedEvent result = new TSBFTPSServerCommandReceivedEvent();
		FOnCommandReceived.fpcDeepCopy(result);
		return result;
	}

	public void setOnCommandReceived(TSBFTPSServerCommandReceivedEvent value) {
		value.fpcDeepCopy(FOnCommandReceived);
	}

	public TSBFTPSServerBeforeSendReplyEvent getOnBeforeSendReply() {
		TSBFTPSServerBeforeSendReplyEvent result = new TSBFTPSServerBeforeSendReplyEvent();
		FOnBeforeSendReply.fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeSendReply(TSBFTPSServerBeforeSendReplyEvent value) {
		value.fpcDeepCopy(FOnBeforeSendReply);
	}

	public TSBFTPSServerCommandProcessedEvent getOnCommandProcessed() {
		TSBFTPSServerCommandProcessedEvent result = new TSBFTPSServerCommandProcessedEvent();
		FOnCommandProcessed.fpcDeepCopy(result);
		return result;
	}

	public void setOnCommandProcessed(TSBFTPSServerCommandProcessedEvent value) {
		value.fpcDeepCopy(FOnCommandProcessed);
	}

	public TSBFTPSServerTransferProgressEvent getOnTransferProgress() {
		TSBFTPSServerTransferProgressEvent result = new TSBFTPSServerTransferProgressEvent();
		FOnTransferProgress.fpcDeepCopy(result);
		return result;
	}

	public void setOnTransferProgress(TSBFTPSServerTransferProgressEvent value) {
		value.fpcDeepCopy(FOnTransferProgress);
	}

	public TNotifyEvent getOnTransferCompleted() {
		TNotifyEvent result = new TNotifyEvent();
		FOnTransferCompleted.fpcDeepCopy(result);
		return result;
	}

	public void setOnTransferCompleted(TNotifyEvent value) {
		value.fpcDeepCopy(FOnTransferCompleted);
	}

	public TSBFTPSServerExceptionEvent getOnSessionException() {
		TSBFTPSServerExceptionEvent result = new TSBFTPSServerExceptionEvent();
		FOnSessionException.fpcDeepCopy(result);
		return result;
	}

	public void setOnSessionException(TSBFTPSServerExceptionEvent value) {
		value.fpcDeepCopy(FOnSessionException);
	}

	public TSBFTPSServerCommandUnhandledEvent getOnCommandUnhandled() {
		TSBFTPSServerCommandUnhandledEvent result = new TSBFTPSServerCommandUnhandledEvent();
		FOnCommandUnhandled.fpcDeepCopy(result);
		return result;
	}

	public void setOnCommandUnhandled(TSBFTPSServerCommandUnhandledEvent value) {
		value.fpcDeepCopy(FOnCommandUnhandled);
	}

	public TSBFTPSServerSiteCommandEvent getOnSiteCommand() {
		TSBFTPSServerSiteCommandEvent result = new TSBFTPSServerSiteCommandEvent();
		FOnSiteCommand.fpcDeepCopy(result);
		return result;
	}

	public void setOnSiteCommand(TSBFTPSServerSiteCommandEvent value) {
		value.fpcDeepCopy(FOnSiteCommand);
	}

	public TSBFTPSServerFileAllocateEvent getOnFileAllocate() {
		TSBFTPSServerFileAllocateEvent result = new TSBFTPSServerFileAllocateEvent();
		FOnFileAllocate.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Same copy-in pattern as the other event setters. Sessions receive this holder in
	 * handleListenerNewConnection.
	 */
	public void setOnFileAllocate(TSBFTPSServerFileAllocateEvent value) {
		value.fpcDeepCopy(FOnFileAllocate);
	}

	// Lets a checked exception pass through without being declared.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so any Throwable is thrown as is. The RuntimeException
		// return type lets a caller write "throw rethrow(e)" so the compiler knows that branch
		// ends.
		throw (T) thrown;
	}
}
