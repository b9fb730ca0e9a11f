/*
 * Pairs a configured forwarding tunnel with its own TElRemotePortForwardSSHTunnel, created by the
 * Tunnel constructor and freed in Destroy. import_ fills the base fields first. It then copies the
 * forwarded and destination hosts and ports and the bind-address flag onto that tunnel before it
 * is opened.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.TElRemotePortForwardSSHTunnel;

public class TElSSHRemoteTunnelState extends TElSSHTunnelState
{
  protected TElRemotePortForwardSSHTunnel FTunnel;
  
  protected void import_(TElSSHForwardingTunnel Tunnel)
  {
    super.import_(Tunnel);
    FTunnel.setHost(Tunnel.FForwardedHost);
    FTunnel.setPort(Tunnel.FForwardedPort);
    FTunnel.setToHost(Tunnel.FDestHost);
    FTunnel.setToPort(Tunnel.FDestPort);
    FTunnel.setUseDefaultBindAddress(Tunnel.getUseDefaultBindAddress());
  }
  
  public TElSSHRemoteTunnelState(TElSSHForwardingTunnel Tunnel) {
    super(Tunnel);
    FTunnel = new TElRemotePortForwardSSHTunnel();
  }
  
  public void Destroy() {
    Object[] os = new Object[] {FTunnel};
    SBUtils.freeAndNil(os);
    FTunnel = (TElRemotePortForwardSSHTunnel)os[0];
    super.Destroy();
  }
  
  public TElSSHRemoteTunnelState() {
    super();
  }
  
  
}
