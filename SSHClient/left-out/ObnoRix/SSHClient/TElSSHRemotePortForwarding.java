/*
 * Configures remote port forwarding: createSession gives each session a
 * TElSSHRemotePortForwardingSession tied to this object, and the destination DNS and IPv6 flags
 * are read and written through inherited state. The default-bind-address flag is held by the first
 * tunnel in FTunnels, which its getter and setter create when the list is empty. The proxy flag
 * for forwarded connections is kept only in a field here.
 */
package ObnoRix.SSHClient;

public class TElSSHRemotePortForwarding extends TElSSHCustomForwarding
{
	boolean FUseProxySettingsForForwardedConnections = false;

	static
	{
		fpc_init_typed_consts_helper();
	}

	protected TElSSHForwardingSession createSession()
	{
		TElSSHForwardingSession result = null;
		result = new TElSSHRemotePortForwardingSession(this);
		return result;
	}

	public final boolean getUseDefaultBindAddress()
	{
		boolean result = false;
		// Reading the flag can add a tunnel, because an empty FTunnels gets entry 0 created before
		// the lookup; the setter does the same.
		if (FTunnels.getCount() == 0)
			FTunnels.add(new TElSSHForwardingTunnel(this));
		result = ((TElSSHForwardingTunnel) FTunnels.getItem(0)).getUseDefaultBindAddress();
		return result;
	}

	public final void setUseDefaultBindAddress(boolean Value)
	{
		if (FTunnels.getCount() == 0)
			FTunnels.add(new TElSSHForwardingTunnel(this));
		((TElSSHForwardingTunnel) FTunnels.getItem(0)).setUseDefaultBindAddress(Value);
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

	public void setDestUseDNS(boolean value)
	{
		FDestUseDNS = value;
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

	public void setUseProxySettingsForForwardedConnections(boolean value)
	{
		FUseProxySettingsForForwardedConnections = value;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
