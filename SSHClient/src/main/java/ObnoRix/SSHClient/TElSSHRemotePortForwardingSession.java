/*
 * Runs the client side of remote port forwarding. openTunnel wraps each configured tunnel in a
 * TElSSHRemoteTunnelState, routes the tunnel's open, close, error and setup callbacks back here,
 * and records the state in FStates. When a channel arrives, onTunnelOpen builds a
 * TElSSHForwardedConnection that connects to the tunnel's destination and starts its thread. Close
 * and error callbacks reach that connection through the tunnel connection's Data slot. FStatesCS
 * guards FStates, FConnListCS the connection list, FCS tunnel open and close, and FGuiCS the
 * FLastFwdTunnel value used by the synchronized owner events.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TThreadMethod;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElRemotePortForwardSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;

import java.util.ArrayList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElSSHRemotePortForwardingSession extends TElSSHForwardingSession
{
  
  final void onTunnelOpen(org.freepascal.rtl.TObject Sender, TElSSHTunnelConnection TunnelConnection)
  {
    TElSSHForwardedConnection Conn = null;
    Conn = new TElSSHForwardedConnection(this);
    // The configured tunnel is found through the state that wraps Sender. When it is null, the
    // cache and socket buffer sizes keep the connection's own values.
    Conn.FTunnel = findStateByTunnel((TElRemotePortForwardSSHTunnel)Sender).FFwdTunnel;
    if (Conn.FTunnel != null)
    {
      Conn.setMaxCacheSize(Conn.FTunnel.getMaxCacheSize());
      Conn.setSocketReadBufSize(Conn.FTunnel.getSocketReadBufSize());
      Conn.setSocketWriteBufSize(Conn.FTunnel.getSocketWriteBufSize());
    }
    // The connection thread frees itself when it ends, and takes its priority and keep-alive
    // settings from the owning forwarding object.
    Conn.setFreeOnTerminate(true);
    Conn.setAutoAdjustPriority(FOwner.getAutoAdjustPriority());
    Conn.setKeepAlivePeriod(FOwner.getKeepAlivePeriod());
    // The connection opens its own socket to the tunnel's ToHost and ToPort. The bound, forwarded
    // and destination values are copied onto it as well.
    Conn.setEstablishSocketConnection(true);
    Conn.setHost(((TElRemotePortForwardSSHTunnel)Sender).getToHost());
    Conn.setPort(((TElRemotePortForwardSSHTunnel)Sender).getToPort());
    Conn.FBoundPort = ((TElRemotePortForwardSSHTunnel)Sender).getBoundPort();
    Conn.FForwardedHost = ((TElRemotePortForwardSSHTunnel)Sender).getHost();
    Conn.FForwardedPort = ((TElRemotePortForwardSSHTunnel)Sender).getPort();
    Conn.FDestHost = ((TElRemotePortForwardSSHTunnel)Sender).getToHost();
    Conn.FDestPort = ((TElRemotePortForwardSSHTunnel)Sender).getToPort();
    // The cast holds when this session was made by TElSSHRemotePortForwarding.createSession.
    Conn.setUseOwnerProxySettings((((TElSSHRemotePortForwarding)FOwner).getUseProxySettingsForForwardedConnections()));
      
    // The link runs both ways so that onTunnelClose can find the connection through Data. The
    // connection joins the session list before the intercept sees it and before resume starts its
    // thread.
    Conn.setConnection(TunnelConnection);
    TunnelConnection.setData(Conn);
    addConnectionToList(Conn);
    
    if (FOwner != null && FOwner.FIntercept != null)
      FOwner.FIntercept.channelOpen(Conn);
      
    Conn.resume();
  }
  
  final void onTunnelClose(org.freepascal.rtl.TObject Sender, TElSSHTunnelConnection TunnelConnection)
  {
    TElSSHForwardedConnection Fwd = null;
    Fwd = (TElSSHForwardedConnection)(TunnelConnection.getData());
    if (Fwd != null)
    {
      // Data is cleared before connClosed, so a later close for the same tunnel connection finds
      // null and does not notify the connection twice.
      TunnelConnection.setData(null);
      Fwd.connClosed();
    }
  }
  
  final void onTunnelError(org.freepascal.rtl.TObject Sender, int Error, org.freepascal.rtl.TObject Data)
  {
    TElSSHForwardedConnection Fwd = null;
    Fwd = (TElSSHForwardedConnection)Data;
    if (Fwd != null)
      Fwd.connClosed();
  }
  
  final void onTunnelSetupSucceeded(org.freepascal.rtl.TObject Sender)
  {
    TElSSHTunnelState State = null;
    State = findStateByTunnel((TElRemotePortForwardSSHTunnel)Sender);
    if (State != null)
    {
      // FActive is what later lets internalCloseTunnel send a close request for this tunnel.
      State.FActive = true;
      if (State.FFwdTunnel != null)
        State.FFwdTunnel.doTunnelOpened(((TElRemotePortForwardSSHTunnel)Sender).getBoundPort());
      
      // The owner event runs only when a handler is set. FGuiCS spans both setting FLastFwdTunnel
      // and the synchronized call, so two tunnels reporting at once cannot swap the value in
      // between.
      if (FOwner != null && (((TSBSSHTunnelEvent)FOwner.FOnTunnelOpen).method.code) != null)
      {
        
        FGuiCS.acquire();
        try
        {
          FLastFwdTunnel = State.FFwdTunnel;
          doSynchronize(new TThreadMethod(this, "doTunnelOpenSync", new Class[0]));
        }
        finally
        {
          FGuiCS.release();
        }
        
      }
    }
  }
  
  final void onTunnelSetupFailed(org.freepascal.rtl.TObject Sender)
  {
    TElSSHTunnelState State = null;
    State = findStateByTunnel((TElRemotePortForwardSSHTunnel)Sender);
    if (State != null)
    {
      // A refused forward goes through the non-fatal error path with ERROR_SSH_FORWARD_DISALLOWED,
      // after which FNonFatalError is reset to false.
      State.FActive = false;
      onClientNonFatalError(this, SBSSHConstants.ERROR_SSH_FORWARD_DISALLOWED);
      FNonFatalError = false;
    }
  }
  
  final TElSSHTunnelState findStateByTunnel(TElRemotePortForwardSSHTunnel Tunnel)
  {
    TElSSHTunnelState result = null;
    result = null;
    FStatesCS.acquire();
    try
    {
      // This is a linear search, by identity of the wrapped tunnel, under FStatesCS. The early
      // return still releases the lock through finally, and no match yields null.
      for(int I = 0, stop_ = FStates.getCount() - 1; I <= stop_; I++)
        if (((TElSSHRemoteTunnelState)(FStates.getItem(I))).FTunnel == Tunnel)
        {
          result = ((TElSSHRemoteTunnelState)(FStates.getItem(I)));
          return result;
        }
        
    }
    finally
    {
      FStatesCS.release();
    }
      
    return result;
  }
  
  protected void openTunnel(TElSSHForwardingTunnel Tunnel)
  {
    TElSSHRemoteTunnelState State = null;
    State = new TElSSHRemoteTunnelState(Tunnel);
    State.FTunnel.setTunnelList(FTunnelList);
    // Handlers are set before open, so no setup result can arrive unhandled.
    State.FTunnel.setOnOpen(new TTunnelEvent(this, "onTunnelOpen", new Class[] {org.freepascal.rtl.TObject.class, TElSSHTunnelConnection.class}));
    State.FTunnel.setOnClose(new TTunnelEvent(this, "onTunnelClose", new Class[] {org.freepascal.rtl.TObject.class, TElSSHTunnelConnection.class}));
    State.FTunnel.setOnError(new TTunnelErrorEvent(this, "onTunnelError", new Class[] {org.freepascal.rtl.TObject.class, int.class, org.freepascal.rtl.TObject.class}));
    State.FTunnel.setOnSetupSucceeded(new TNotifyEvent(this, "onTunnelSetupSucceeded", new Class[] {org.freepascal.rtl.TObject.class}));
    State.FTunnel.setOnSetupFailed(new TNotifyEvent(this, "onTunnelSetupFailed", new Class[] {org.freepascal.rtl.TObject.class}));
    State.import_(Tunnel);
    // The state joins FStates before open, so findStateByTunnel can already find it when the setup
    // callbacks fire.
    FStatesCS.acquire();
    try
    {
      FStates.add(State);
    }
    finally
    {
      FStatesCS.release();
    }
    
    FCS.acquire();
    try
    {
      // open runs under FCS, the lock internalCloseTunnel holds while closing, so opening and
      // closing do not overlap.
      State.FTunnel.open(null);
    }
    finally
    {
      FCS.release();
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
  }
  
  protected void sessionConnected()
  {
    // Only tunnels with AutoOpen set are opened once the session is connected.
    for(int I = 0, stop_ = FOwner.getTunnelCount() - 1; I <= stop_; I++)
      if (FOwner.getTunnels(I).getAutoOpen())
        openTunnel(FOwner.getTunnels(I));
        
  }
  
  protected void sessionDisconnected()
  {
    TElSSHTunnelState State = null;
    FConnListCS.acquire();
    try
    {
      // Every forwarded connection is told to terminate first, with FFlushCachedData passed along.
      for(int I = 0, stop_ = FConnections.getCount() - 1; I <= stop_; I++)
        ((TElSSHForwardedConnection)(FConnections.getItem(I))).startTermination(FFlushCachedData);
         
    }
    finally
    {
      FConnListCS.release();
    }
    
    FStatesCS.acquire();
    try
    {
      for(int I = 0, stop_ = FStates.getCount() - 1; I <= stop_; I++)
      {
        // Each state is closed and freed, then the list is cleared, all under FStatesCS.
        // freeAndNil takes an array so it can nil the slot, and the result is read back into
        // State.
        State = (TElSSHTunnelState)FStates.getItem(I);
        internalCloseTunnel(State);
        Object[] os = new Object[] {State};
        SBUtils.freeAndNil(os);
        State = (TElSSHTunnelState)os[0];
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
  
  protected void internalCloseTunnel(TElSSHTunnelState State)
  {
    TElSSHRemoteTunnelState St = null;
    St = (TElSSHRemoteTunnelState)(State);
    FCS.acquire();
    try
    {
      // The close request is sent only for a tunnel whose setup succeeded while the owner is still
      // active. Its channel connections are closed in every case.
      if (St.FActive && FOwner != null && FOwner.getActive())
        St.FTunnel.close();
        
      for(int J = 0, stop_ = St.FTunnel.getConnectionCount() - 1; J <= stop_; J++)
        St.FTunnel.getConnectionsIntPrp(J).close(false);
        
    }
    finally
    {
      FCS.release();
    }
    
    // As on open, the close event is synchronized only when a handler is set, with FGuiCS guarding
    // FLastFwdTunnel.
    if (FOwner != null && (((TSBSSHTunnelEvent)FOwner.FOnTunnelClose).method.code) != null)
    {
      
      FGuiCS.acquire();
      try
      {
        FLastFwdTunnel = State.FFwdTunnel;
        doSynchronize(new TThreadMethod(this, "doTunnelCloseSync", new Class[0]));
      }
      finally
      {
        FGuiCS.release();
      }
      
    }
    
    if (State.FFwdTunnel != null)
      State.FFwdTunnel.doTunnelClosed();
      
  }
  
  public TElSSHRemotePortForwardingSession(TElSSHCustomForwarding Owner) {
    super(Owner);
  }
  
  public TElSSHRemotePortForwardingSession() {
    super();
  }
  
  public TElSSHRemotePortForwardingSession(boolean CreateSuspended) {
    super(CreateSuspended);
  }
  
  /**
   * VirtualCreateProc binds create__fpcvirtualclassmethod__ by name and is copied into pv. The
   * session built there is resumed at once unless CreateSuspended is true.
   */
  public static TElSSHRemotePortForwardingSession create(Class c, boolean CreateSuspended) {
    VirtualCreateProc pv = new VirtualCreateProc();
    new VirtualCreateProc(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class}).fpcDeepCopy(pv);
    return pv.invoke(CreateSuspended);
  }
  
  public static TElSSHRemotePortForwardingSession create__fpcvirtualclassmethod__(Class c, boolean CreateSuspended) {
    TElSSHRemotePortForwardingSession result = new TElSSHRemotePortForwardingSession(CreateSuspended);
    if (!CreateSuspended)
      result.resume();
    return result;
  }
  
  /**
   * This is a typed method reference whose invoke casts the returned object to a session.
   */
  private static final class VirtualCreateProc extends FpcBaseProcVarType {
    public VirtualCreateProc(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }
    
    public VirtualCreateProc(TMethod meth) {
      super(meth);
    }
    
    public TElSSHRemotePortForwardingSession invoke(boolean CreateSuspended) {
        return (TElSSHRemotePortForwardingSession)invokeObjectFunc(new Object[] {CreateSuspended});
    }
    
    public VirtualCreateProc() {
      super();
    }
    
  }
  
  
}
