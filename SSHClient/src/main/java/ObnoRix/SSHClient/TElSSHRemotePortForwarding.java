/*
 * Configures client-side remote port forwarding. createSession hands out a
 * TElSSHRemotePortForwardingSession bound to this object. The bind-address flag lives on the first
 * entry of the inherited FTunnels list. The session reads the proxy flag for each forwarded
 * connection it opens.
 */
package ObnoRix.SSHClient;

public class TElSSHRemotePortForwarding extends TElSSHCustomForwarding
{
  boolean FUseProxySettingsForForwardedConnections;
  
  protected TElSSHForwardingSession createSession()
  {
    TElSSHForwardingSession result = null;
    result = new TElSSHRemotePortForwardingSession(this);
    return result;
  }
  
  public final boolean getUseDefaultBindAddress()
  {
    boolean result = false;
    // Both bind-address accessors add a default tunnel when the list is empty, so even a read can
    // grow FTunnels from zero to one entry. With several tunnels, only item 0 is read or changed.
    if (FTunnels.getCount() == 0)
      FTunnels.add(new TElSSHForwardingTunnel(this));
    result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getUseDefaultBindAddress();
    return result;
  }
  
  public final void setUseDefaultBindAddress(boolean Value)
  {
    if (FTunnels.getCount() == 0)
      FTunnels.add(new TElSSHForwardingTunnel(this));
    ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setUseDefaultBindAddress(Value);
  }
  
  public boolean getDestUsingIPv6()
  {
    boolean result = false;
    result = super.getDestUsingIPv6();
    return result;
  }
  
  public boolean getDestUseDNS()
  {
    boolean result = false;
      result = super.FDestUseDNS;
    return result;
  }
  
  public void setDestUseDNS(boolean Value)
  {
      super.FDestUseDNS = Value;
  }
  
  public boolean getDestUseIPv6()
  {
    boolean result = false;
    result = super.getDestUseIPv6();
    return result;
  }
  
  public void setDestUseIPv6(boolean Value)
  {
    super.setDestUseIPv6(Value);
  }
  
  public boolean getUseProxySettingsForForwardedConnections()
  {
    boolean result = false;
    result = FUseProxySettingsForForwardedConnections;
    return result;
  }
  
  public void setUseProxySettingsForForwardedConnections(boolean Value)
  {
    FUseProxySettingsForForwardedConnections = Value;
  }
  
}
