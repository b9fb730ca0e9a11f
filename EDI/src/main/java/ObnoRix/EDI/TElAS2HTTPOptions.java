/*
 * A view onto a TElHTTPSClient's HTTP settings: every getter and setter reads or writes the
 * wrapped client, or its request parameters for user name, password and user agent. The options
 * keep no values of their own, so any other holder of the same client sees each change at once.
 * assign copies the settings from another options object's client into this one's.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy;

public class TElAS2HTTPOptions extends TSBBaseObject {
    /**
     * This is the client whose settings the accessors expose. Only the one-argument constructor
     * sets it; after the no-argument constructor it is null, and every accessor then throws
     * NullPointerException.
     */
    TElHTTPSClient FClient;

    public final TSBHTTPVersion getVersion() {
        // The initial value is overwritten by the client's version; it is not a default.
        TSBHTTPVersion result = TSBHTTPVersion.hvHTTP10;
        result = FClient.getHTTPVersion();
        return result;
    }

    /**
     * Package-private keep-alive accessor; outside code reaches it through getKeepAlivePolicy,
     * which just calls it.
     */
    final TSBHTTPKeepAlivePolicy getKeepAlive() {
        TSBHTTPKeepAlivePolicy result = TSBHTTPKeepAlivePolicy.kapStandardDefined;
        result = FClient.getKeepAlivePolicy();
        return result;
    }

    public final int getMaxRedirections() {
        int result = 0;
        result = FClient.getMaxRedirections();
        return result;
    }

    public final String getPassword() {
        String result = "";
        // The user name, password and user agent live on the client's request parameters.
        result = FClient.getRequestParameters().getPassword();
        return result;
    }

    public final boolean getUseDigestAuth() {
        boolean result = false;
        result = FClient.getUseDigestAuth();
        return result;
    }

    public final void setVersion(TSBHTTPVersion Value) {
        FClient.setHTTPVersion(Value);
    }

    final void setKeepAlive(TSBHTTPKeepAlivePolicy Value) {
        FClient.setKeepAlivePolicy(Value);
    }

    public final void setMaxRedirections(int Value) {
        FClient.setMaxRedirections(Value);
    }

    public final void setPassword(String Value) {
        FClient.getRequestParameters().setPassword(Value);
    }

    public final void setUseDigestAuth(boolean Value) {
        FClient.setUseDigestAuth(Value);
    }

    public final String getUserAgent() {
        String result = "";
        result = FClient.getRequestParameters().getUserAgent();
        return result;
    }

    public final String getUserName() {
        String result = "";
        result = FClient.getRequestParameters().getUsername();
        return result;
    }

    public final void setUserAgent(String Value) {
        FClient.getRequestParameters().setUserAgent(Value);
    }

    public final void setUserName(String Value) {
        FClient.getRequestParameters().setUsername(Value);
    }

    public final boolean getUseCompression() {
        boolean result = false;
        result = FClient.getUseCompression();
        return result;
    }

    public final void setUseCompression(boolean Value) {
        FClient.setUseCompression(Value);
    }

    public TElAS2HTTPOptions(TElHTTPSClient AClient) {
        FClient = AClient;
    }

    /**
     * Copies the HTTP version, keep-alive policy, redirection limit, compression and digest flags,
     * user agent, user name and password from Source's client into this client. Source must have a
     * client; when both objects share one client, each setting is written back onto itself.
     */
    public final void assign(TElAS2HTTPOptions Source) {
        FClient.setHTTPVersion(Source.FClient.getHTTPVersion());
        FClient.setKeepAlivePolicy(Source.FClient.getKeepAlivePolicy());
        FClient.setMaxRedirections(Source.FClient.getMaxRedirections());
        FClient.setUseCompression(Source.FClient.getUseCompression());
        FClient.setUseDigestAuth(Source.getUseDigestAuth());
        FClient.getRequestParameters().setUserAgent((Source.FClient.getRequestParameters()).getUserAgent());
        FClient.getRequestParameters().setUsername(Source.FClient.getRequestParameters().getUsername());
        FClient.getRequestParameters().setPassword(Source.FClient.getRequestParameters().getPassword());
    }

    /**
     * Public route to the package-private getKeepAlive, returning the client's policy unchanged.
     */
    public final TSBHTTPKeepAlivePolicy getKeepAlivePolicy() {
        TSBHTTPKeepAlivePolicy result = TSBHTTPKeepAlivePolicy.kapStandardDefined;
        result = this.getKeepAlive();
        return result;
    }

    public final void setKeepAlivePolicy(TSBHTTPKeepAlivePolicy Value) {
        this.setKeepAlive(Value);
    }

    /**
     * Leaves FClient unset; see the note on that field.
     */
    public TElAS2HTTPOptions() {
    }
}
