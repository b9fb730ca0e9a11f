/*
 * Runs remote port forwarding for an SSH session. Each tunnel that is opened becomes a
 * remote-tunnel state: its callbacks are wired to this session, it is stored in a locked list and
 * then opened. When the server forwards a connection, onTunnelOpen builds a forwarded-connection
 * thread that connects to the tunnel's target, links it both ways with the SSH channel and starts
 * it. Close and error callbacks find that thread through the channel data and tell it the channel
 * is closed. On disconnect, connections are told to terminate before states are closed, freed and
 * cleared.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TThreadMethod;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElRemotePortForwardSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;

import java.util.ArrayList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElSSHRemotePortForwardingSession extends TElSSHForwardingSession
{
	static 
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Runs for each channel the server opens on a remote-forwarded port. Cache and socket buffer
	 * sizes come from the forwarding tunnel only when the matching state has one.
	 */
	final void onTunnelOpen(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		TElSSHForwardedConnection Conn = null;
		Conn = new TElSSHForwardedConnection(this);
		Conn.FTunnel = findStateByTunnel((TElRemotePortForwardSSHTunnel)(Sender)).FFwdTunnel;
		if (Conn.FTunnel != null)
		{
			Conn.setMaxCacheSize(Conn.FTunnel.getMaxCacheSize());
			Conn.setSocketReadBufSize(Conn.FTunnel.getSocketReadBufSize());
			Conn.setSocketWriteBufSize(Conn.FTunnel.getSocketWriteBufSize());
		}
		((TElThread)(Conn)).setFreeOnTerminate(true);
		Conn.setAutoAdjustPriority(super.FOwner.getAutoAdjustPriority());
		Conn.setKeepAlivePeriod(super.FOwner.getKeepAlivePeriod());
		// The connection thread opens its own socket to the tunnel's ToHost and ToPort, which are
		// set just below.
		Conn.setEstablishSocketConnection(true);
		Conn.setHost(((TElRemotePortForwardSSHTunnel)(Sender)).getToHost());
		Conn.setPort(((TElRemotePortForwardSSHTunnel)(Sender)).getToPort());
		// Keeps the bound port, the forwarded listen host and port, and the destination on the
		// connection so they can be reported later.
		Conn.FBoundPort = ((TElRemotePortForwardSSHTunnel)(Sender)).getBoundPort();
		Conn.FForwardedHost = ((TElRemotePortForwardSSHTunnel)(Sender)).getHost();
		Conn.FForwardedPort = ((TElRemotePortForwardSSHTunnel)(Sender)).getPort();
		Conn.FDestHost = ((TElRemotePortForwardSSHTunnel)(Sender)).getToHost();
		Conn.FDestPort = ((TElRemotePortForwardSSHTunnel)(Sender)).getToPort();
		Conn.setUseOwnerProxySettings(((TElSSHRemotePortForwarding)(super.FOwner)).getUseProxySettingsForForwardedConnections());
		Conn.setConnection(TunnelConnection);
		// Storing the connection as channel data is how onTunnelClose finds it again.
		TunnelConnection.setData(Conn);
		// The connection is listed and the intercept is told before resume, so both happen before
		// the thread starts running.
		addConnectionToList(Conn);
		if ((super.FOwner != null) && (super.FOwner.FIntercept != null))
		{
			super.FOwner.FIntercept.channelOpen(Conn);
		}
		((TElThread)(Conn)).resume();
	}

	final void onTunnelClose(TObject Sender, TElSSHTunnelConnection TunnelConnection)
	{
		TElSSHForwardedConnection Fwd = null;
		Fwd = (TElSSHForwardedConnection)(TunnelConnection.getData());
		if (Fwd != null)
		{
			// Clearing the data first means a second close callback for the same channel finds
			// null and does nothing.
			TunnelConnection.setData(null);
			Fwd.connClosed();
		}
	}

	final void onTunnelError(TObject Sender, int Error, TObject Data)
	{
		TElSSHForwardedConnection Fwd = null;
		// The error data is read as the forwarded connection, or null when there is none.
		Fwd = (TElSSHForwardedConnection)(Data);
		if (Fwd != null)
			Fwd.connClosed();
	}

	final void onTunnelSetupSucceeded(TObject Sender)
	{
		TElSSHTunnelState State = null;
		State = findStateByTunnel((TElRemotePortForwardSSHTunnel)(Sender));
		if (State != null)
		{
			State.FActive = true;
			if (State.FFwdTunnel != null)
				State.FFwdTunnel.doTunnelOpened(((TElRemotePortForwardSSHTunnel)(Sender)).getBoundPort());
			// The owner's open event is raised only when a handler is assigned. The GUI lock is
			// held from setting FLastFwdTunnel through the synchronized call, so a concurrent open
			// or close cannot overwrite the tunnel that doTunnelOpenSync reads.
			if ((super.FOwner != null) && (((TSBSSHTunnelEvent)super.FOwner.FOnTunnelOpen).method.code != null))
			{
				super.FGuiCS.acquire();
				try
				{
					super.FLastFwdTunnel = State.FFwdTunnel;
					{
						doSynchronize(new TThreadMethod(this, "doTunnelOpenSync", new Class[]{}));
					}
				}
				finally
				{
					super.FGuiCS.release();
				}
			}
		}
	}

	final void onTunnelSetupFailed(TObject Sender)
	{
		TElSSHTunnelState State = null;
		State = findStateByTunnel((TElRemotePortForwardSSHTunnel)(Sender));
		if (State != null)
		{
			State.FActive = false;
			// A failed setup is reported as non-fatal error 502, and the flag is then reset.
			onClientNonFatalError(this, 502);
			super.FNonFatalError = false;
		}
	}

	/**
	 * Linear search under the states lock that returns the first state whose tunnel matches, or
	 * null. The early return still releases the lock through finally.
	 */
	final TElSSHTunnelState findStateByTunnel(TElRemotePortForwardSSHTunnel Tunnel)
	{
		TElSSHTunnelState result = null;
		int I = 0;
		result = null;
		super.FStatesCS.acquire();
		try
		{
			for (I = 0; I <= (super.FStates.getCount() - 1); I++)
			{
				if (((TElSSHRemoteTunnelState)super.FStates.getItem(I)).FTunnel == Tunnel)
				{
					result = (TElSSHRemoteTunnelState)super.FStates.getItem(I);
					return result;
				}
			}
		}
		finally
		{
			super.FStatesCS.release();
		}
		return result;
	}

	/**
	 * Handlers are wired and the state is added to the list before open, so callbacks fired by
	 * open can find it through findStateByTunnel.
	 */
	protected void openTunnel(TElSSHForwardingTunnel Tunnel)
	{
		TElSSHRemoteTunnelState State = null;
		State = new TElSSHRemoteTunnelState(Tunnel);
		((TElCustomSSHTunnel)(State.FTunnel)).setTunnelList(super.FTunnelList);
		State.FTunnel.setOnOpen(new TTunnelEvent(this, "onTunnelOpen", new Class[]{TObject.class, TElSSHTunnelConnection.class}));
		State.FTunnel.setOnClose(new TTunnelEvent(this, "onTunnelClose", new Class[]{TObject.class, TElSSHTunnelConnection.class}));
		State.FTunnel.setOnError(new TTunnelErrorEvent(this, "onTunnelError", new Class[]{TObject.class, Integer.TYPE, TObject.class}));
		State.FTunnel.setOnSetupSucceeded(new TNotifyEvent(this, "onTunnelSetupSucceeded", new Class[]{TObject.class}));
		State.FTunnel.setOnSetupFailed(new TNotifyEvent(this, "onTunnelSetupFailed", new Class[]{TObject.class}));
		State.import_(Tunnel);
		super.FStatesCS.acquire();
		try
		{
			super.FStates.add(State);
		}
		finally
		{
			super.FStatesCS.release();
		}
		// Opening holds FCS, the same lock internalCloseTunnel takes while closing.
		super.FCS.acquire();
		try
		{
			((TElCustomSSHTunnel)(State.FTunnel)).open(null);
		}
		finally
		{
			super.FCS.release();
		}
	}

	protected void internalCloseTunnel(TElSSHTunnelState State)
	{
		TElSSHRemoteTunnelState St = null;
		int I = 0;
		St = (TElSSHRemoteTunnelState)(State);
		super.FCS.acquire();
		try
		{
			// A close request is sent only if setup succeeded and the owner is still active. The
			// local connections are closed in either case.
			if (St.FActive && ((super.FOwner != null) && super.FOwner.getActive()))
				St.FTunnel.close();
			for (I = 0; I <= (((TElCustomSSHTunnel)(St.FTunnel)).getConnectionCount() - 1); I++)
				((TElCustomSSHTunnel)(St.FTunnel)).getConnectionsIntPrp(I).close(false);
		}
		finally
		{
			super.FCS.release();
		}
		// Same guarded hand-off as in onTunnelSetupSucceeded, this time to doTunnelCloseSync.
		if ((super.FOwner != null) && (((TSBSSHTunnelEvent)super.FOwner.FOnTunnelClose).method.code != null))
		{
			super.FGuiCS.acquire();
			try
			{
				super.FLastFwdTunnel = State.FFwdTunnel;
				{
					doSynchronize(new TThreadMethod(this, "doTunnelCloseSync", new Class[]{}));
				}
			}
			finally
			{
				super.FGuiCS.release();
			}
		}
		// The forwarding tunnel is told last, after the owner's close event.
		if (State.FFwdTunnel != null)
			State.FFwdTunnel.doTunnelClosed();
	}

	protected void initialize()
	{
		// Do nothing
	}

	protected void finalizeSession()
	{
		// Do nothing
	}

	protected void beforeConnecting()
	{
		// Do nothing
	}

	protected void sessionConnected()
	{
		int I = 0;
		// Only tunnels marked AutoOpen are opened when the session connects.
		for (I = 0; I <= (super.FOwner.getTunnelCount() - 1); I++)
			if (super.FOwner.getTunnels(I).getAutoOpen())
				openTunnel(super.FOwner.getTunnels(I));
	}

	protected void sessionDisconnected()
	{
		int I = 0;
		TElSSHTunnelState State = null;
		super.FConnListCS.acquire();
		try
		{
			// Connections are told to terminate first, with FFlushCachedData deciding whether
			// cached data is flushed.
			for (I = 0; I <= (super.FConnections.getCount() - 1); I++)
				((TElSSHForwardedConnection)super.FConnections.getItem(I)).startTermination(super.FFlushCachedData);
		}
		finally
		{
			super.FConnListCS.release();
		}
		super.FStatesCS.acquire();
		try
		{
			// Each state is closed and then freed while the states lock is held. freeAndNil takes
			// a one-element array, and the element is read back into State.
			for (I = 0; I <= (super.FStates.getCount() - 1); I++)
			{
				State = (TElSSHTunnelState)super.FStates.getItem(I);
				internalCloseTunnel(State);
				Object[] os = new Object[]{State};
				SBUtils.freeAndNil(os);
				State = (TElSSHTunnelState)os[0];
			}
			((ArrayList)super.FStates).clear();
		}
		finally
		{
			super.FStatesCS.release();
		}
	}

	protected void socketDisconnected()
	{
		// Do nothing
	}

	public TElSSHRemotePortForwardingSession(TElSSHCustomForwarding Owner)
	{
		super(Owner);
	}

	public TElSSHRemotePortForwardingSession()
	{
	}

	public TElSSHRemotePortForwardingSession(boolean CreateSuspended)
	{
		super(CreateSuspended);
	}

	/**
	 * Looks up create__fpcvirtualclassmethod__ by name on the class c and invokes it. The instance
	 * built therefore depends on c's version of that method.
	 */
	public static TElSSHRemotePortForwardingSession create(Class<? extends TElSSHRemotePortForwardingSession> c, final boolean CreateSuspended)
	{
		__fpc_virtualclassmethod_pv_t1041 pv = new __fpc_virtualclassmethod_pv_t1041();
		TElSSHRemotePortForwardingSession result = null;
		new __fpc_virtualclassmethod_pv_t1041(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, Boolean.TYPE}).fpcDeepCopy(pv);
		result = ((__fpc_virtualclassmethod_pv_t1041)pv).invoke(CreateSuspended);
		return result;
	}

	public static TElSSHRemotePortForwardingSession create__fpcvirtualclassmethod__(Class<? extends TElSSHRemotePortForwardingSession> c, boolean CreateSuspended)
	{
		TElSSHRemotePortForwardingSession result = null;
		result = new TElSSHRemotePortForwardingSession(CreateSuspended);
		// A session not created suspended is resumed at once.
		if (!CreateSuspended)
			result.resume();
		return result;
	}

	protected static void fpc_init_typed_consts_helper()
	{
	}

	private static final class __fpc_virtualclassmethod_pv_t1041 extends FpcBaseProcVarType 
	{
		public __fpc_virtualclassmethod_pv_t1041(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public __fpc_virtualclassmethod_pv_t1041(TMethod meth)
		{
			super(meth);
		}

		public __fpc_virtualclassmethod_pv_t1041()
		{
			super();
		}

		/**
		 * Boxes the flag and casts the reflective result to the session type.
		 */
		public final TElSSHRemotePortForwardingSession invoke(boolean CreateSuspended)
		{
			TElSSHRemotePortForwardingSession result = null;
			result = (TElSSHRemotePortForwardingSession)invokeObjectFunc(new Object[]{CreateSuspended});
			return result;
		}
	}
}
