/*
 * Configures local port forwarding: createSession supplies a local port forwarding session, and
 * the class holds handler slots for accepted sockets and SOCKS negotiation. The dynamic-forwarding
 * options live on the first tunnel of the inherited tunnel list. The accessors for those options
 * add a tunnel when the list is empty, so even reading an option can change the list. The
 * listening thread reads FOnAccept straight from this object when it decides whether to reject a
 * connection.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TElSSHLocalPortForwarding extends TElSSHCustomForwarding 
{
    /**
     * Invoked by the listening thread with the accepted socket and a reject flag the handler may
     * set, and only when the intercept has not already rejected.
     */
    protected TSBSSHSocketAcceptEvent FOnAccept;
    protected TSBSSHSocksAuthMethodChooseEvent FOnConnectionSocksAuthMethodChoose;
    protected TSBSSHSocksAuthPasswordEvent FOnConnectionSocksAuthPassword;
    protected TSBSSHSocksConnectEvent FOnConnectionSocksConnect;
    /**
     * Reset to false by initCustomProperties; this class only stores and returns it.
     */
    protected boolean FReportRealClientLocationToServer;
    
    /**
     * Gives the session type that the listening thread casts its owner to when it finishes.
     */
    protected TElSSHForwardingSession createSession()
    { 	
        TElSSHForwardingSession __Result = null;
        
        __Result = new TElSSHLocalPortForwardingSession(this);
        return __Result;
    }
    
    /**
     * Tunnel 0 holds the setting; if no tunnel exists, one is created for this object first, so
     * even this getter leaves the list with one entry.
     */
    public final boolean getUseDynamicForwarding()
    {
        boolean result = false;
        if (super.FTunnels.getCount()==0)
            super.FTunnels.add(new TElSSHForwardingTunnel(this));
        result = ((TElSSHForwardingTunnel)super.FTunnels.getItem(0)).getUseDynamicForwarding();
        return result;
    }

    /**
     * Same lazy creation as the getter; the value applies only to the first tunnel, not to any
     * tunnels added later.
     */
    public final void setUseDynamicForwarding(boolean Value)
    {
        if (super.FTunnels.getCount()==0)
            super.FTunnels.add(new TElSSHForwardingTunnel(this));
        ((TElSSHForwardingTunnel)super.FTunnels.getItem(0)).setUseDynamicForwarding(Value);

    }

    /**
     * Protected pair behind the public ResolveDynamicForwardingAddresses accessors, following the
     * same first-tunnel rule.
     */
    protected final boolean getResolveDynForwardingAddresses()
    {
        boolean result = false;
        if (super.FTunnels.getCount()==0)
            super.FTunnels.add(new TElSSHForwardingTunnel(this));
		result = ((TElSSHForwardingTunnel)super.FTunnels.getItem(0)).getResolveDynamicForwardingAddresses();
        return result;
    }

    protected final void setResolveDynForwardingAddresses(boolean Value)
    {
        if (super.FTunnels.getCount()==0)
            super.FTunnels.add(new TElSSHForwardingTunnel(this));
             ((TElSSHForwardingTunnel)super.FTunnels.getItem(0)).setResolveDynamicForwardingAddresses(Value);
    }
    
    protected void initCustomProperties()
    {
        FReportRealClientLocationToServer = false;
    }
    
    public TElSSHLocalPortForwarding()
    {
        FOnAccept = new TSBSSHSocketAcceptEvent();
        FOnConnectionSocksAuthMethodChoose = new TSBSSHSocksAuthMethodChooseEvent();
        FOnConnectionSocksAuthPassword = new TSBSSHSocksAuthPasswordEvent();
        FOnConnectionSocksConnect = new TSBSSHSocksConnectEvent();
    }

    /**
     * These three accessors only delegate to the inherited IPv6 accessors.
     */
    public boolean getForwardedUsingIPv6()
    {
        boolean result = false;
        result = super.getForwardedUsingIPv6();
        return result;
    }
    
    public boolean getForwardedUseIPv6()
    {
        boolean result = false;
        result = super.getForwardedUseIPv6();
        return result;
    }

    public void setForwardedUseIPv6(boolean Value)
    {
        super.setForwardedUseIPv6(Value);
    }
    public boolean getReportRealClientLocationToServer()
    {
        boolean result = false;
        result = FReportRealClientLocationToServer;
        return result;
    }

    public void setReportRealClientLocationToServer(boolean value)
    {
        FReportRealClientLocationToServer = value;
    }
    
    /**
     * Public wrappers around the protected pair above.
     */
    public final boolean getResolveDynamicForwardingAddresses()
    {
        boolean result = false;
        result = getResolveDynForwardingAddresses();
        return result;
    }

    public final void setResolveDynamicForwardingAddresses(boolean Value)
    {
        setResolveDynForwardingAddresses(Value);
    }
  
	/**
	 * Returns a deep copy of the handler; the setter copies into the existing field, so the object
	 * the listening thread checks is kept.
	 */
	public TSBSSHSocketAcceptEvent getOnAccept()
    {
    	TSBSSHSocketAcceptEvent result = new TSBSSHSocketAcceptEvent();
		((FpcBaseProcVarType)FOnAccept).fpcDeepCopy(result);
		return result;
    }
	public void setOnAccept(TSBSSHSocketAcceptEvent value)
    {
		value.fpcDeepCopy(FOnAccept);
    }
	/**
	 * The SOCKS handlers below follow the same copy-in, copy-out pattern and are only stored here.
	 */
	public TSBSSHSocksAuthMethodChooseEvent getOnConnectionSocksAuthMethodChoose()
    {
    	TSBSSHSocksAuthMethodChooseEvent result = new TSBSSHSocksAuthMethodChooseEvent();
		((FpcBaseProcVarType)FOnConnectionSocksAuthMethodChoose).fpcDeepCopy(result);
		return result;
    }
	public void setOnConnectionSocksAuthMethodChoose(TSBSSHSocksAuthMethodChooseEvent value)
    {
		value.fpcDeepCopy(FOnConnectionSocksAuthMethodChoose);
    }
	public TSBSSHSocksAuthPasswordEvent getOnConnectionSocksAuthPassword()
    {
    	TSBSSHSocksAuthPasswordEvent result = new TSBSSHSocksAuthPasswordEvent();
		((FpcBaseProcVarType)FOnConnectionSocksAuthPassword).fpcDeepCopy(result);
		return result;
    }
	public void setOnConnectionSocksAuthPassword(TSBSSHSocksAuthPasswordEvent value)
    {
		value.fpcDeepCopy(FOnConnectionSocksAuthPassword);
    }
	public TSBSSHSocksConnectEvent getOnConnectionSocksConnect()
    {
    	TSBSSHSocksConnectEvent result = new TSBSSHSocksConnectEvent();
		((FpcBaseProcVarType)FOnConnectionSocksConnect).fpcDeepCopy(result);
		return result;
    }
	public void setOnConnectionSocksConnect(TSBSSHSocksConnectEvent value)
    {
		value.fpcDeepCopy(FOnConnectionSocksConnect);
    }
}
