/*
 * Keeps a snapshot of a forwarding tunnel's settings, the tunnel it came from, and an FActive flag
 * that starts false. import_ copies the host, port, IPv6 and proxy values. matches compares only
 * the forwarded and destination hosts and ports, so two tunnels that differ only in IPv6 or proxy
 * flags count as a match.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElSSHTunnelState extends TSBBaseObject
{
  protected boolean FActive;
  protected String FForwardedHost;
  protected int FForwardedPort;
  protected String FDestHost;
  protected int FDestPort;
  protected boolean FDestUseIPv6;
  protected boolean FForwardedUseIPv6;
  protected int FBoundPort;
  protected boolean FUseProxySettingsForForwardedConnections;
  
  protected TElSSHForwardingTunnel FFwdTunnel;
  
  protected void import_(TElSSHForwardingTunnel Tunnel)
  {
    FForwardedHost = Tunnel.getForwardedHost();
    FForwardedPort = Tunnel.getForwardedPort();
    FDestHost = Tunnel.getDestHost();
    FDestPort = Tunnel.getDestPort();
    FDestUseIPv6 = Tunnel.getDestUseIPv6();
    FForwardedUseIPv6 = Tunnel.getForwardedUseIPv6();
    FUseProxySettingsForForwardedConnections = Tunnel.getUseProxySettingsForForwardedConnections();
  }
  
  protected boolean matches(TElSSHForwardingTunnel Tunnel)
  {
    boolean result = false;
    if (SBUtils.compareStr(FForwardedHost, Tunnel.getForwardedHost()) != 0 || Tunnel.getForwardedPort() != FForwardedPort || 
      SBUtils.compareStr(FDestHost, Tunnel.getDestHost()) != 0 || 
      Tunnel.getDestPort() != FDestPort)
      
      result = false;
    else
      result = true;
    return result;
  }
  
  public TElSSHTunnelState(TElSSHForwardingTunnel Tunnel) {
    super();
    FFwdTunnel = Tunnel;
    // FBoundPort starts at 0, and import_ here does not change it.
    FBoundPort = 0;
    FActive = false;
  }
  
  public TElSSHTunnelState() {
    super();
  }
  
  
}
