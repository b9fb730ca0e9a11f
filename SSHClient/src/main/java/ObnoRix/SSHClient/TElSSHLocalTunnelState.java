package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.TElLocalPortForwardSSHTunnel;

/**
 * Tunnel state that owns an SSH local-forward tunnel object and the thread that listens on the
 * forwarded address. The constructor creates the tunnel and Destroy frees it; FThread is set by
 * the session while its listener runs and cleared when the listener ends.
 */
public class TElSSHLocalTunnelState extends TElSSHTunnelState
{
  protected TElLocalPortForwardSSHTunnel FTunnel;
  protected volatile TElSSHLPFListeningThread FThread;

  /**
   * Host and Port take the forwarded (listening) address, while ToHost and ToPort take the
   * destination the server connects to.
   */
  protected void import_(TElSSHForwardingTunnel Tunnel)
  {
    super.import_(Tunnel);
    FTunnel.setHost(Tunnel.FForwardedHost);
    FTunnel.setPort(Tunnel.FForwardedPort);
    FTunnel.setToHost(Tunnel.FDestHost);
    FTunnel.setToPort(Tunnel.FDestPort);
  }

  public TElSSHLocalTunnelState(TElSSHForwardingTunnel Tunnel) {
    super(Tunnel);
    FTunnel = new TElLocalPortForwardSSHTunnel();
  }

  public void Destroy() {
    Object[] os = new Object[] {FTunnel};
    SBUtils.freeAndNil(os);
    FTunnel = (TElLocalPortForwardSSHTunnel)os[0];
    super.Destroy();
  }

  public TElSSHLocalTunnelState() {
    super();
  }
}
