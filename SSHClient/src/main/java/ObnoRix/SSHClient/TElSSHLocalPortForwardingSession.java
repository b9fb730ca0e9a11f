/*
 * Runs client-side local port forwarding. For each tunnel, whether auto-opened by sessionConnected
 * or opened through openTunnel, a state object wraps an SSH tunnel and a listening thread, and
 * openTunnel waits until that thread reports it is listening. Each accepted socket becomes a
 * self-freeing TElSSHForwardedConnection, which is linked back to its SSH channel by the tunnel
 * callbacks. Events raised on worker threads are staged in shared FLast* fields under FGuiCS and
 * run by the matching *Sync method through doSynchronize. sessionDisconnected starts termination
 * of every connection, then closes and frees every state.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TThreadMethod;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElLocalPortForwardSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;

import java.util.ArrayList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSSHLocalPortForwardingSession extends TElSSHForwardingSession
{
	/**
	 * Staging copy of the offered SOCKS auth methods, filled by doConnectionSocksAuthMethodChoose
	 * and read by its Sync method on the synchronized thread.
	 */
	int[] FLastAuthMethods;
	int FLastAuthMethod;

	/**
	 * Called when a listening thread ends. An active state is marked inactive, OnTunnelClose fires
	 * synchronized, and the forwarding tunnel is told it closed.
	 */
	final void onServerThreadTerminate(TObject Sender)
	{
		TElSSHLocalTunnelState State = null;
		State = (TElSSHLocalTunnelState) ((TElSSHLPFListeningThread) Sender).FState;
		try 
		{
			if (((TElSSHTunnelState) State).FActive)
			{
				((TElSSHTunnelState) State).FActive = false;
				if (FOwner != null && ((TSBSSHTunnelEvent)(FOwner.FOnTunnelClose)).method.code != null)
				{
					FGuiCS.acquire();
					try 
					{
						FLastFwdTunnel = ((TElSSHTunnelState) State).FFwdTunnel;
						Class[] argTypes = new Class[]{};
						doSynchronize(new TThreadMethod(this, "doTunnelCloseSync", argTypes));
					}
					finally
					{
						FGuiCS.release();
					}
				}
				if (((TElSSHTunnelState) State).FFwdTunnel != null)
				((TElSSHTunnelState) State).FFwdTunnel.doTunnelClosed();
			}
		}
		finally
		{
			// stopListeningThread polls FThread until it is null, so clearing it in finally is
			// what lets that wait end, even if a close handler throws.
			State.FThread = null;
		}
	}

	/**
	 * Builds a connection for each socket the listener accepts. It copies the owner's priority,
	 * keep-alive and IPv6 settings, plus the state's host, port and buffer settings, then
	 * registers and starts the connection.
	 */
	final void onServerThreadAccept(TObject Sender, TElSocket Socket)
	{
		String RemoteHost = "";
		TElSSHForwardedConnection Conn = null;
		TElLocalPortForwardSSHTunnel Tunnel = null;
		TElSSHLocalTunnelState State = null;
		int RemotePort = 0;
		Conn = new TElSSHForwardedConnection(this);
		((TElThread) Conn).setFreeOnTerminate(true);
		Conn.setAutoAdjustPriority(FOwner.FAutoAdjustPriority);
		Conn.setKeepAlivePeriod(FOwner.getKeepAlivePeriod());
		Conn.setSocket(Socket);
		Socket.setUseIPv6(FOwner.FUseIPv6);
		State = (TElSSHLocalTunnelState)((TElSSHLPFListeningThread) Sender).FState;
		Conn.FTunnel = ((TElSSHTunnelState) State).FFwdTunnel;
		if ((((TElSSHTunnelState) State).FFwdTunnel) != null)
		{
			Conn.setMaxCacheSize(((TElSSHTunnelState) State).FFwdTunnel.getMaxCacheSize());
			Conn.setSocketReadBufSize(((TElSSHTunnelState) State).FFwdTunnel.getSocketReadBufSize());
			Conn.setSocketWriteBufSize(((TElSSHTunnelState) State).FFwdTunnel.getSocketWriteBufSize());
		}
		Tunnel = State.FTunnel;
		Conn.FForwardedHost = ((TElSSHTunnelState) State).FForwardedHost;
		Conn.FForwardedPort = ((TElSSHTunnelState) State).FForwardedPort;
		Conn.FDestHost = ((TElSSHTunnelState) State).FDestHost;
		Conn.FDestPort = ((TElSSHTunnelState) State).FDestPort;
		Conn.FBoundPort = ((TElSSHLPFListeningThread) Sender).FBoundPort;
		Conn.FForwardedUsingIPv6 = ((TElSSHLPFListeningThread) Sender).FUsingIPv6;
		Conn.FUseDynamicForwarding = ((TElSSHTunnelState) State).FFwdTunnel.FUseDynamicForwarding;
		TSBBoolean.assign(((TElSSHTunnelState) State).FFwdTunnel.FResolveDynamicForwardingAddresses).fpcDeepCopy(Conn.FResolveDynamicForwardingAddresses);
		Conn.FDynForwardingTunnel = Tunnel;
		// The connection is added to the list before it starts, so sessionDisconnected can reach
		// it.
		addConnectionToList(Conn);
		Conn.resume();
		// With dynamic forwarding no channel is opened here; the connection only receives the
		// tunnel in FDynForwardingTunnel. FCS serializes opens with the close loop in
		// internalCloseTunnel.
		if (!(Conn.FUseDynamicForwarding))
		{
			FCS.acquire();
			try 
			{
				// When ReportRealClientLocationToServer is set, the accepted client's address and
				// port are passed to open; otherwise the plain overload is used.
				if (!(((TElSSHLocalPortForwarding) FOwner).getReportRealClientLocationToServer()))
					((TElCustomSSHTunnel) Tunnel).open(Conn);
				else
				{
					RemoteHost = Socket.getAddress();
					RemotePort = Socket.getPort();
					Tunnel.open(Conn, RemoteHost, RemotePort);
				}
			}
			finally
			{
				FCS.release();
			}
		}
	}

	/**
	 * Passes the bound port to the forwarding tunnel and records whether the listener ended up on
	 * IPv6.
	 */
	final void onServerThreadListeningStarted(TObject Sender)
	{
		TElSSHLocalTunnelState State = null;
		State = (TElSSHLocalTunnelState) ((TElSSHLPFListeningThread) Sender).FState;
		if ((State != null) && ((TElSSHTunnelState) State).FFwdTunnel != null)
		{
			((TElSSHTunnelState) State).FFwdTunnel.doTunnelOpened(((TElSSHLPFListeningThread) Sender).FBoundPort);
			TElSSHLPFListeningThread t = (TElSSHLPFListeningThread) Sender;
			((TElSSHTunnelState) State).FFwdTunnel.FUsingIPv6 = t.FUsingIPv6;
		}
	}

	/**
	 * The connection was passed as the data of Tunnel.open, so getData returns it; it is handed
	 * its SSH channel and then the intercept is told.
	 */
	final void onTunnelOpen(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		((TElSSHForwardedConnection) TunnelConnection.getData()).setConnection(TunnelConnection);
		if ((FOwner != null) && (FOwner.FIntercept != null))
			FOwner.FIntercept.channelOpen((TElSSHForwardedConnection) TunnelConnection.getData());
	}

	final void onTunnelClose(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		TElSSHForwardedConnection Fwd = null;
		Fwd = (TElSSHForwardedConnection) TunnelConnection.getData();
		if (Fwd != null)
		{
			// Data is cleared before connClosed, so a second close for the same channel finds null
			// and does nothing.
			TunnelConnection.setData(null);
			Fwd.connClosed();
		}
	}

	/**
	 * Data is the connection given to open; the error is reported and the connection closed.
	 */
	final void onTunnelError(TObject Sender, int Error, TObject Data)
	{
		TElSSHForwardedConnection Fwd = null;
		Fwd = (TElSSHForwardedConnection) Data;
		if (Fwd != null)
		{
			onConnectionError(Fwd, Error);
			Fwd.connClosed();
		}
	}

	/**
	 * The state is created, its tunnel callbacks are wired and settings imported, and it is added
	 * to FStates before the listener starts. A state whose listener fails therefore stays in
	 * FStates until sessionDisconnected frees it. FActive is set only if startListeningThread
	 * returns without throwing.
	 */
	protected void openTunnel(TElSSHForwardingTunnel Tunnel)
	{
		TElSSHLocalTunnelState State = null;
		State = new  TElSSHLocalTunnelState(Tunnel);
		((TElCustomSSHTunnel) (State.FTunnel)).setTunnelList(FTunnelList);
		State.FTunnel.setOnOpen(new TTunnelEvent(this, "onTunnelOpen", new Class[]{TObject.class, TElSSHTunnelConnection.class}));
		State.FTunnel.setOnClose(new TTunnelEvent(this, "onTunnelClose", new Class[]{TObject.class, TElSSHTunnelConnection.class}));
		State.FTunnel.setOnError(new TTunnelErrorEvent(this, "onTunnelError", new Class[]{TObject.class, int.class, TObject.class}));
		State.import_(Tunnel);
		FStatesCS.acquire();
		try
		{
		FStates.add(State);
		}
		finally
		{
			FStatesCS.release();
		}
		try 
		{
			startListeningThread(State);
			((TElSSHTunnelState) State).FActive = true;
		}
		catch (Exception e)
		{
			// When the default handler does not ask for a rethrow, the failure is non-fatal.
			// FLastNonFatalError is reported and both error fields are reset for the next attempt.
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			onClientNonFatalError(this, FLastNonFatalError);
			FNonFatalError = false;
			FLastNonFatalError = 0;
		}
	}

	/**
	 * Stops the listener first so no new sockets are accepted, then closes every connection on the
	 * tunnel under FCS, the lock that onServerThreadAccept holds while opening.
	 */
	protected void internalCloseTunnel(TElSSHTunnelState State)
	{
		TElSSHLocalTunnelState St = null;
		int I = 0;
		St = (TElSSHLocalTunnelState) State;
		if (St.FThread != null)
			stopListeningThread(St);
		FCS.acquire();
		try 
		{
			int last = ((TElCustomSSHTunnel) (St.FTunnel)).getConnectionCount() - 1;
			for (I = 0; I <= last; I++)
				((TElCustomSSHTunnel) (St.FTunnel)).getConnectionsIntPrp(I).close(false);
		}
		finally
		{
			FCS.release();
		}
	}

	/**
	 * The *Sync methods run via doSynchronize and read only the FLast* fields the caller filled
	 * while holding FGuiCS.
	 */
	protected final void doConnectionSocksAuthMethodChooseSync()
	{
		// the handler returns the chosen method through a one-element array
		int[] authMethod = new int[]{FLastAuthMethod};
		((TSBSSHSocksAuthMethodChooseEvent) ((TElSSHLocalPortForwarding) (FOwner)).FOnConnectionSocksAuthMethodChoose).invoke(FOwner, FLastConn, FLastAuthMethods, authMethod, FLastBool);
		// Copied back so the caller can read the choice after doSynchronize returns.
		FLastAuthMethod = authMethod[0];
	}

	/**
	 * The handler's verdict comes back only through FLastBool, which the caller copies into
	 * Accept.
	 */
	protected final void doConnectionSocksAuthPasswordSync()
	{
		((TSBSSHSocksAuthPasswordEvent) ((TElSSHLocalPortForwarding) (FOwner)).FOnConnectionSocksAuthPassword).invoke(FOwner, FLastConn, FLastStr1, TSBString.assign(FLastStr2), FLastBool);
	}

	protected final void doConnectionSocksConnectSync()
	{
		((TSBSSHSocksConnectEvent) ((TElSSHLocalPortForwarding) (FOwner)).FOnConnectionSocksConnect).invoke(FOwner, FLastConn, FLastStr1, FLastInt, FLastBool);
	}

	/**
	 * Does nothing without a handler, leaving AuthMethod and Cancel unchanged. FGuiCS stays held
	 * across doSynchronize, so another thread cannot overwrite the staged fields before the result
	 * is copied out.
	 */
	protected final void doConnectionSocksAuthMethodChoose(TElSSHForwardedConnection Conn, int[] AuthMethods, int[] AuthMethod, TSBBoolean Cancel)
	{
		int I1 = 0;
		if (((TSBSSHSocksAuthMethodChooseEvent) ((TElSSHLocalPortForwarding) (FOwner)).FOnConnectionSocksAuthMethodChoose).method.code != null)
		{
			FGuiCS.acquire();
			try 
			{
				FLastConn = Conn;
				// setLength works on an array slot, so FLastAuthMethods is placed in holder aa,
				// resized to the offered length, and taken back. For example, 3 offered methods
				// give length 3 and indexes 0..2 are copied. A null AuthMethods gives length 0 and
				// no copy.
				int[][] aa = new int[1][];
				system.fpc_initialize_array_dynarr(aa, 0);
				aa[0] = FLastAuthMethods;
				SBUtils.setLength(aa, AuthMethods != null ? AuthMethods.length : 0);
				FLastAuthMethods = aa[0];
				int last = (FLastAuthMethods != null ? FLastAuthMethods.length : 0) - 1;
				for (I1 = 0; I1 <= last; I1++)
					FLastAuthMethods[I1] = AuthMethods[I1];
				FLastAuthMethod = AuthMethod[0];
				Cancel.fpcDeepCopy(FLastBool);
				Class[] argTypes = new Class[]{};
				doSynchronize(new TThreadMethod(this, "doConnectionSocksAuthMethodChooseSync", argTypes));
				AuthMethod[0] = FLastAuthMethod;
				FLastBool.fpcDeepCopy(Cancel);
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * Username goes to FLastStr1 and Password is deep-copied into FLastStr2. Accept goes in and
	 * out through FLastBool, and is unchanged when no handler is set.
	 */
	protected final void doConnectionSocksAuthPassword(TElSSHForwardedConnection Conn, String Username, String Password, TSBBoolean Accept)
	{
		if (((TSBSSHSocksAuthPasswordEvent) ((TElSSHLocalPortForwarding) (FOwner)).FOnConnectionSocksAuthPassword).method.code != null)
		{
			FGuiCS.acquire();
			try 
			{
				FLastConn = Conn;
				FLastStr1 = Username;
				TSBString s = new TSBString();
				TSBString.assign(Password).fpcDeepCopy(s);
				s.fpcDeepCopy(FLastStr2);
				Accept.fpcDeepCopy(FLastBool);
				Class[] argTypes = new Class[]{};
				doSynchronize(new TThreadMethod(this, "doConnectionSocksAuthPasswordSync", argTypes));
				FLastBool.fpcDeepCopy(Accept);
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	/**
	 * DestHost and DestPort are staged in FLastStr1 and FLastInt. Allow goes in and out through
	 * FLastBool, and is unchanged when no handler is set.
	 */
	protected final void doConnectionSocksConnect(TElSSHForwardedConnection Conn, String DestHost, int DestPort, TSBBoolean Allow)
	{
		if (((TSBSSHSocksConnectEvent) ((TElSSHLocalPortForwarding) (FOwner)).FOnConnectionSocksConnect).method.code != null)
		{
			FGuiCS.acquire();
			try 
			{
				FLastConn = Conn;
				FLastStr1 = DestHost;
				FLastInt = DestPort;
				Allow.fpcDeepCopy(FLastBool);
				Class[] argTypes = new Class[]{};
				doSynchronize(new TThreadMethod(this, "doConnectionSocksConnectSync", argTypes));
				FLastBool.fpcDeepCopy(Allow);
			}
			finally
			{
				FGuiCS.release();
			}
		}
	}

	protected void initialize()
	{
	}

	protected void finalizeSession()
	{
	}

	protected void beforeConnecting()
	{
		super.beforeConnecting();
	}

	/**
	 * Opens the AutoOpen tunnels in index order. A listen failure is absorbed inside openTunnel
	 * unless the default handler rethrows, which ends the loop.
	 */
	protected void sessionConnected()
	{
		int I = 0;
		int last = FOwner.getTunnelCount() - 1;
		for (I = 0; I <= last; I++)
		  if (FOwner.getTunnels(I).getAutoOpen())
			  openTunnel(FOwner.getTunnels(I));
	}

	/**
	 * FConnListCS is released before FStatesCS is taken, so the two locks are never held together
	 * here.
	 */
	protected void sessionDisconnected()
	{
		int I = 0;
		TElSSHTunnelState State = null;
		FConnListCS.acquire();
		try 
		{
			int last = FConnections.getCount() - 1;
			for (I = 0; I <= last; I++)
				((TElSSHForwardedConnection) FConnections.getItem(I)).startTermination(FFlushCachedData);
		}
		finally
		{
			FConnListCS.release();
		}
		FStatesCS.acquire();
		try 
		{
			int last = FStates.getCount() - 1;
			for (I = 0; I <= last; I++)
			{
				State = (TElSSHTunnelState) FStates.getItem(I);
				internalCloseTunnel(State);
				Object[] o = new Object[]{State};
				// freeAndNil takes a one-element array so it can nil the slot; State is read back
				// from it.
				SBUtils.freeAndNil(o);
				State = (TElSSHTunnelState)o[0];
			}
			((ArrayList)FStates).clear();
		}
		finally
		{
			FStatesCS.release();
		}
	}

	protected void socketDisconnected()
	{
	}

	/**
	 * Starts the listening thread and polls every 10 ms until FError, FNonFatalError or
	 * FListeningStarted is set.
	 */
	protected final void startListeningThread(TElSSHLocalTunnelState State)
	{
		int Start = 0;
		int Timeout = 0;
		TElSSHLPFListeningThread ServerThread = null;
		ServerThread = new TElSSHLPFListeningThread(this, ((TElSSHTunnelState) State).FForwardedHost, ((TElSSHTunnelState) State).FForwardedPort, ((TElSSHTunnelState) State).FForwardedUseIPv6);
		ServerThread.setOnAccept(new TSBSSHLPFAcceptEvent(this, "onServerThreadAccept", new Class[]{TObject.class, TElSocket.class}));
		ServerThread.setOnListeningStarted(new TNotifyEvent(this, "onServerThreadListeningStarted", new Class[]{TObject.class}));
		ServerThread.FState = State;
		((TElThread) ServerThread).setFreeOnTerminate(true);
		State.FThread = ServerThread;
		Timeout = FOwner.getSocketTimeout();
		Start = (int) SBUtils.getTickCount();
		((TElThread) ServerThread).resume();
		// Cleared before the wait so an earlier value is not reported for this attempt.
		FLastNonFatalError = 0;
		
		while  (!(FError || FNonFatalError || ServerThread.FListeningStarted))
		{
			SBThreading.sleep(10);
			// With SocketTimeout 5000 and a start tick of 1000, the check first passes at tick
			// 6001 or later; the listener is then stopped and the wait ends. A timeout of 0 or
			// below waits with no limit.
			if (Timeout > 0 && (int) SBUtils.getTickCount() - Start > Timeout)
			{
				stopListeningThread(State);
				break;
			}
		}
		// Only FNonFatalError selects the error path; a wait ended by FError or by the timeout
		// still reaches the OnTunnelOpen branch.
		if (!FNonFatalError)
		{
			if (FOwner != null && ((TSBSSHTunnelEvent)(FOwner.FOnTunnelOpen)).method.code != null)
			{
				FGuiCS.acquire();
				try 
				{
					FLastFwdTunnel = ((TElSSHTunnelState) State).FFwdTunnel;
					Class[] argTypes = new Class[]{};
					doSynchronize(new TThreadMethod(this, "doTunnelOpenSync", argTypes));
				}
				finally
				{
					FGuiCS.release();
				}
			}
		}
		else
		{
			FNonFatalError = false;
			// FNonFatalError is reset before throwing, and openTunnel's catch reports
			// FLastNonFatalError.
			throw new EElSSHForwardingError("Listen error");
		}
	}

	/**
	 * Blocks until onServerThreadTerminate clears FThread, checking every 100 ms.
	 */
	protected final void stopListeningThread(TElSSHLocalTunnelState State)
	{
		if (State.FThread != null)
		{
			((TElThread) State.FThread).terminate();
			while (State.FThread != null)
			{
				SBThreading.sleep(100);
			}
		}
	}

	public TElSSHLocalPortForwardingSession(TElSSHCustomForwarding Owner)
	{
		super(Owner);
	}

	public TElSSHLocalPortForwardingSession()
	{
		super();
	}

	public TElSSHLocalPortForwardingSession(boolean CreateSuspended)
	{
		super(CreateSuspended);
	}

	/**
	 * Constructs the session and resumes it unless CreateSuspended is true.
	 */
	public static TElSSHLocalPortForwardingSession create__fpcvirtualclassmethod__(Class c, boolean CreateSuspended)
	{
		TElSSHLocalPortForwardingSession result = null;
		result = new TElSSHLocalPortForwardingSession(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}

	/**
	 * Builds a proc var that names create__fpcvirtualclassmethod__ on c and invokes it with
	 * CreateSuspended.
	 */
	public static TElSSHLocalPortForwardingSession create(Class c, boolean CreateSuspended)
	{
	   VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
	   TElSSHLocalPortForwardingSession result = null;
	    ((VirtualClassMethodProcVar) new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, boolean.class})).fpcDeepCopy(pv);
	    result = ((VirtualClassMethodProcVar) pv).invoke(CreateSuspended);
	   return result;
	}

	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

	public VirtualClassMethodProcVar(TMethod meth)
	{
		super(meth);
	}

	public VirtualClassMethodProcVar()
	{
		super();
	}

	/**
	 * Packs the flag into an argument array and casts invokeObjectFunc's result to the session
	 * type.
	 */
	public final TElSSHLocalPortForwardingSession invoke(boolean CreateSuspended)
	{
		TElSSHLocalPortForwardingSession result = null;
		Object[] args = new Object[] {CreateSuspended};
		result = (TElSSHLocalPortForwardingSession)(TElSSHLocalPortForwardingSession)invokeObjectFunc(args);
		return result;
	}
}

}
