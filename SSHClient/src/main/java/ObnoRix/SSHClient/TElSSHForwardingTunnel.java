package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCriticalSection;
import ObnoRix.Base.TSBBaseObject;

/**
 * Description for a single tunnel to be created during an SSH connection initialization.
 *
 */
public class TElSSHForwardingTunnel extends TSBBaseObject {


	/**
	 * See property ForwardedHost.
	 */
	protected String FForwardedHost;

    protected int FForwardedPort;

    protected String FDestHost;

    protected int FDestPort;

    protected boolean FDestUseIPv6;

    protected boolean FForwardedUseIPv6;

    protected boolean FUsingIPv6;

	/**
	 * See property BoundPort.
	 */
	protected int FBoundPort;

	/**
	 * See properties UseProxySettingsForForwardedConnections.
	 */
	protected boolean FUseProxySettingsForForwardedConnections;

	/**
	 * See property Active.
	 */
	protected boolean FActive;

	/**
	 * See property AutoOpen.
	 */
	protected boolean FAutoOpen;

	/**
	 * Stores the parent SSH component to call the server.
	 */
	protected TElSSHCustomForwarding FOwner;

	protected boolean FError;


	/**
	 * See property UseDefaultBindAddress.
	 */
	protected boolean FUseDefaultBindAddress;

	protected boolean FUseDynamicForwarding;

	protected boolean FResolveDynamicForwardingAddresses;

	/**
	 * Used to prevent simultaneous access to the property Active.
	 */
	protected TElCriticalSection FCS;

	/**
	 * See property SocketReadBufSize.
	 */
	protected int FSocketReadBufSize;

	/**
	 * See property SocketWriteBufSize.
	 */
	protected int FSocketWriteBufSize;

	/**
	 * See property MaxCacheSize.
	 */
	protected int FMaxCacheSize;


	/**
	 * Marks the tunnel as active and stores the bound port.
	 */
	protected final void doTunnelOpened(int BoundPort){
    // FActive and FBoundPort are set together under FCS, so a reader that also takes FCS never
    // sees an active tunnel with a stale port.
    FCS.acquire();
    try
    {
      FActive = true;
      FBoundPort = BoundPort;
    }
    finally
    {
      FCS.release();
    }
  }

	/**
	 * Marks the tunnel as inactive.
	 */
	protected final void doTunnelClosed(){
    // Only FActive is cleared; FBoundPort keeps the last bound port.
    FCS.acquire();
    try
    {
      FActive = false;
    }
    finally
    {
      FCS.release();
    }
  }


  /**
   * Owner is stored as given; open and close dereference it and its FSession.
   */
  public TElSSHForwardingTunnel(TElSSHCustomForwarding Owner)  {
		super();
		// By default the tunnel opens automatically on connect, binds to the default address, and
		// takes its buffer and cache sizes from SBSSHForwarding (512 KiB, 512 KiB, 1 MiB).
		FUseProxySettingsForForwardedConnections = false;
		FCS = new TElCriticalSection();
		FAutoOpen = true;
		FUseDefaultBindAddress = true;
		FUseDynamicForwarding = false;
		FResolveDynamicForwardingAddresses = false;
		FOwner = Owner;
		FSocketReadBufSize = SBSSHForwarding.SB_DEF_SOCKET_READ_BUFFER_SIZE;
		FSocketWriteBufSize = SBSSHForwarding.SB_DEF_SOCKET_WRITE_BUFFER_SIZE;
		FMaxCacheSize = SBSSHForwarding.SB_DEF_MAX_CACHE_SIZE;
	}

	@Override
	public void Destroy(){
		// freeAndNil works on an array slot: the array carries FCS in, and the cleared reference
		// is read back out.
		Object[] tempVar = new Object[1];
		tempVar[0] = FCS;
		SBUtils.freeAndNil(tempVar);
		FCS = (TElCriticalSection)tempVar[0];
		super.Destroy();
	}

  /**
   * Call this method to open the tunnel.
   */

  public final void open() {
    // Opening needs a session and an active owner; otherwise an EElSSHForwardingError with
    // SSSHConnectionNotFound is thrown.
    if ((FOwner.FSession == null) || (!FOwner.getActive()))
      throw new EElSSHForwardingError(SBSSHForwarding.SSSHConnectionNotFound);

    FOwner.FSession.openTunnel(this);
  }


  /**
   * Call this method to close the tunnel.
   */

  public final void close() {
    // This is the same precondition as in open.
    if ((FOwner.FSession == null) || (!FOwner.getActive()))
      throw new EElSSHForwardingError(SBSSHForwarding.SSSHConnectionNotFound);

    // publicMethodEnd runs in finally, so the pair stays balanced even if closeTunnel throws.
    FOwner.publicMethodStart();
    try
    {
      FOwner.FSession.closeTunnel(this);
    }
    finally
    {
      FOwner.publicMethodEnd();
    }
  }


	/**
	 * Indicates whether the tunnel is listening.
	 */
	public boolean getActive(){
		boolean result = false;
		TElCriticalSection cs = FCS;
		if (cs == null)
			return FActive;
		cs.acquire();
		try
		{
			result = FActive;
		}
		finally
		{
			cs.release();
		}
		return result;
	}


	/**
	 * The port to which the local server socket is bound.
	 */
	public int getBoundPort(){
		int result = 0;
		TElCriticalSection cs = FCS;
		if (cs == null)
			return FBoundPort;
		cs.acquire();
		try
		{
			result = FBoundPort;
		}
		finally
		{
			cs.release();
		}
		return result;
	}


	/**
	 * Use this property to determine if a dual-stack (IPv6) socket was opened when accepting an incoming connection.
	 */
	public boolean getUsingIPv6(){
		boolean result = false;
		result = FUsingIPv6;
		return result;
	}


	/**
	 * The host to which the client socket connects.
	 */
	public String getForwardedHost(){
		String result = "";
		result = FForwardedHost;
		return result;
	}

	public void setForwardedHost(String value){
		FForwardedHost = value;
	}


	public int getForwardedPort(){
		int result = 0;
		result = FForwardedPort;
		return result;
	}

	public void setForwardedPort(int value){
		FForwardedPort = value;
	}


	public String getDestHost(){
		String result = "";
		result = FDestHost;
		return result;
	}

	public void setDestHost(String value){
		FDestHost = value;
	}


	public int getDestPort(){
		int result = 0;
		result = FDestPort;
		return result;
	}

	public void setDestPort(int value){
		FDestPort = value;
	}


	public boolean getDestUseIPv6(){
		boolean result = false;
		result = FDestUseIPv6;
		return result;
	}

	public void setDestUseIPv6(boolean value){
		FDestUseIPv6 = value;
	}

  public boolean getForwardedUseIPv6(){
		boolean result = false;
		result = FForwardedUseIPv6;
		return result;
	}

	public void setForwardedUseIPv6(boolean value){
		FForwardedUseIPv6 = value;
	}

	/**
	 * Specifies whether to use proxy settings when connecting to
	 * the destination host.
	 */
	public boolean getUseProxySettingsForForwardedConnections(){
		boolean result = false;
		result = FUseProxySettingsForForwardedConnections;
		return result;
	}

	public void setUseProxySettingsForForwardedConnections(boolean value){
		FUseProxySettingsForForwardedConnections = value;
	}


	/**
	 * Defines whether to open the tunnel automatically when connecting to SSH
	 * host.
	 */
	public boolean getAutoOpen(){
		boolean result = false;
		result = FAutoOpen;
		return result;
	}

	public void setAutoOpen(boolean value){
		FAutoOpen = value;
	}


	/**
	 * Specifies whether the component should bind to all available addresses or to the specific address.
	 */
	public boolean getUseDefaultBindAddress(){
		boolean result = false;
		result = FUseDefaultBindAddress;
		return result;
	}

	public void setUseDefaultBindAddress(boolean value){
		FUseDefaultBindAddress = value;
	}


	/**
	 * Enables or disables a dynamic port forwarding SOCKS tunnel.
	*/
	public boolean getUseDynamicForwarding(){
		boolean result = false;
		result = FUseDynamicForwarding;
		return result;
	}

	public void setUseDynamicForwarding(boolean value){
		FUseDynamicForwarding = value;
	}


	/**
	 * Specifies whether to resolve addresses for dynamic port forwarding tunnels.
	 */
	public boolean getResolveDynamicForwardingAddresses(){
		boolean result = false;
		result = FResolveDynamicForwardingAddresses;
		return result;
	}

	public void setResolveDynamicForwardingAddresses(boolean value){
		FResolveDynamicForwardingAddresses = value;
	}


	/**
	 * Indicates the size of the buffer to be allocated by the socket for receiving data.
	 */
	public int getSocketReadBufSize(){
		int result = 0;
		result = FSocketReadBufSize;
		return result;
	}

	public void setSocketReadBufSize(int value){
		FSocketReadBufSize = value;
	}


	/**
	 * Indicates the size of the buffer for the outgoing data to the socket.
	 */
	public int getSocketWriteBufSize(){
		int result = 0;
		result = FSocketWriteBufSize;
		return result;
	}

	public void setSocketWriteBufSize(int value){
		FSocketWriteBufSize = value;
	}

	/**
	 * Indicates the maximum memory utilization by this channel outgoing data cache.
	 */
	public int getMaxCacheSize(){
		int result = 0;
		result = FMaxCacheSize;
		return result;
	}

	public void setMaxCacheSize(int value){
		FMaxCacheSize = value;
	}

  /**
   * This constructor sets no defaults: FCS and FOwner stay null, so open, close and the tunnel
   * events need the owner constructor.
   */
  public TElSSHForwardingTunnel()  {
		super();
	}

}
