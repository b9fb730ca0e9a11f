/*
 * Configures local port forwarding: createSession builds TElSSHLocalPortForwardingSession objects
 * tied to this forwarding, and the dynamic-forwarding and address-resolution flags are stored on
 * the first tunnel in FTunnels, which the getters and setters create on first use. Handlers for
 * accepted sockets and SOCKS negotiation live in fields that the constructor creates and that
 * accessors copy in and out with fpcDeepCopy. TElSSHLPFListeningThread reads FOnAccept directly
 * from here for each incoming connection.
 */
package ObnoRix.SSHClient;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TElSSHLocalPortForwarding extends TElSSHCustomForwarding {
    /**
     * Invoked by TElSSHLPFListeningThread.execute with the owner, the accepted socket and a Reject
     * flag, and only when the intercept has not already rejected the socket.
     */
    protected TSBSSHSocketAcceptEvent FOnAccept;
    protected TSBSSHSocksAuthMethodChooseEvent FOnConnectionSocksAuthMethodChoose;
    protected TSBSSHSocksAuthPasswordEvent FOnConnectionSocksAuthPassword;
    protected TSBSSHSocksConnectEvent FOnConnectionSocksConnect;
    protected boolean FReportRealClientLocationToServer;

    /**
     * Each call returns a new session whose owner is this forwarding.
     */
    protected TElSSHForwardingSession createSession() {
        TElSSHForwardingSession result = null;

        result = new TElSSHLocalPortForwardingSession(this);

        return result;
    }

    public final boolean getUseDynamicForwarding() {
        boolean result = false;

        // Reading the flag on an object with no tunnels appends one, so FTunnels grows from 0 to 1
        // even on a read.
        if (this.FTunnels.getCount() == 0) {
            this.FTunnels.add(new TElSSHForwardingTunnel(this));
        }

        // Only tunnel 0 is consulted; flags on any further tunnels are not read or written by
        // these accessors.
        result = ((TElSSHForwardingTunnel)this.FTunnels.getItem(0)).getUseDynamicForwarding();

        return result;
    }

    public final void setUseDynamicForwarding(boolean Value) {
        if (this.FTunnels.getCount() == 0) {
            this.FTunnels.add(new TElSSHForwardingTunnel(this));
        }

        ((TElSSHForwardingTunnel)this.FTunnels.getItem(0)).setUseDynamicForwarding(Value);
    }

    /**
     * Protected pair behind the public get/setResolveDynamicForwardingAddresses, using the same
     * create-tunnel-0-on-demand rule.
     */
    protected final boolean getResolveDynForwardingAddresses() {
        boolean result = false;

        if (this.FTunnels.getCount() == 0) {
            this.FTunnels.add(new TElSSHForwardingTunnel(this));
        }

        result = ((TElSSHForwardingTunnel)this.FTunnels.getItem(0)).getResolveDynamicForwardingAddresses();

        return result;
    }

    protected final void setResolveDynForwardingAddresses(boolean Value) {
        if (this.FTunnels.getCount() == 0) {
            this.FTunnels.add(new TElSSHForwardingTunnel(this));
        }

        ((TElSSHForwardingTunnel)this.FTunnels.getItem(0)).setResolveDynamicForwardingAddresses(Value);
    }

    /**
     * Resets only the report flag; the event holders are created in the constructor instead.
     */
    protected void initCustomProperties() {
        this.FReportRealClientLocationToServer = false;
    }

    /**
     * These overrides only forward to the inherited IPv6 accessors.
     */
    public boolean getForwardedUsingIPv6() {
        boolean result = false;

        result = super.getForwardedUsingIPv6();

        return result;
    }

    public boolean getForwardedUseIPv6() {
        boolean result = false;

        result = super.getForwardedUseIPv6();

        return result;
    }

    public void setForwardedUseIPv6(boolean Value) {
        super.setForwardedUseIPv6(Value);
    }

    public boolean getReportRealClientLocationToServer() {
        boolean result = false;

        result = this.FReportRealClientLocationToServer;

        return result;
    }

    public void setReportRealClientLocationToServer(boolean value) {
        this.FReportRealClientLocationToServer = value;
    }

    public final boolean getResolveDynamicForwardingAddresses() {
        boolean result = false;

        result = this.getResolveDynForwardingAddresses();

        return result;
    }

    public final void setResolveDynamicForwardingAddresses(boolean Value) {
        this.setResolveDynForwardingAddresses(Value);
    }

    /**
     * Returns a fresh holder into which the stored handler is deep-copied, so changing the result
     * does not change this object's handler; use setOnAccept for that.
     */
    public TSBSSHSocketAcceptEvent getOnAccept() {
        TSBSSHSocketAcceptEvent result = new TSBSSHSocketAcceptEvent();

        this.FOnAccept.fpcDeepCopy(result);

        return result;
    }

    /**
     * Copies into the existing field rather than replacing it, so the listening thread keeps
     * reading the same holder; a null value throws NullPointerException on the dereference.
     */
    public void setOnAccept(TSBSSHSocketAcceptEvent value) {
        value.fpcDeepCopy(this.FOnAccept);
    }

    public TSBSSHSocksAuthMethodChooseEvent getOnConnectionSocksAuthMethodChoose() {
        TSBSSHSocksAuthMethodChooseEvent result = new TSBSSHSocksAuthMethodChooseEvent();

        this.FOnConnectionSocksAuthMethodChoose.fpcDeepCopy(result);

        return result;
    }

    public void setOnConnectionSocksAuthMethodChoose(TSBSSHSocksAuthMethodChooseEvent value) {
        value.fpcDeepCopy(this.FOnConnectionSocksAuthMethodChoose);
    }

    public TSBSSHSocksAuthPasswordEvent getOnConnectionSocksAuthPassword() {
        TSBSSHSocksAuthPasswordEvent result = new TSBSSHSocksAuthPasswordEvent();

        this.FOnConnectionSocksAuthPassword.fpcDeepCopy(result);

        return result;
    }

    public void setOnConnectionSocksAuthPassword(TSBSSHSocksAuthPasswordEvent value) {
        value.fpcDeepCopy(this.FOnConnectionSocksAuthPassword);
    }

    public TSBSSHSocksConnectEvent getOnConnectionSocksConnect() {
        TSBSSHSocksConnectEvent result = new TSBSSHSocksConnectEvent();

        this.FOnConnectionSocksConnect.fpcDeepCopy(result);

        return result;
    }

    public void setOnConnectionSocksConnect(TSBSSHSocksConnectEvent value) {
        value.fpcDeepCopy(this.FOnConnectionSocksConnect);
    }

    /**
     * Creating all four holders here lets the accessors and the listening thread dereference them,
     * including FOnAccept.method, without null checks.
     */
    public TElSSHLocalPortForwarding() {
        this.FOnAccept = new TSBSSHSocketAcceptEvent();
        this.FOnConnectionSocksAuthMethodChoose = new TSBSSHSocksAuthMethodChooseEvent();
        this.FOnConnectionSocksAuthPassword = new TSBSSHSocksAuthPasswordEvent();
        this.FOnConnectionSocksConnect = new TSBSSHSocksConnectEvent();
    }

    static {
        // Runs the empty typed-constant helper once when the class loads.
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
